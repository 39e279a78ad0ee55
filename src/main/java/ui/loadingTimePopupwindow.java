/*
 * Full-screen loading popup with an animated image on a gray background and no timer of its own.
 * Its content view consumes every touch, so taps on it do nothing. It sets no focus and has no
 * dismiss call of its own, so the code that shows it must close it.
 */
package ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import hg.eht.com.ecarehg.R;

public class loadingTimePopupwindow extends PopupWindow {
	private View mMenuView;

	@SuppressLint("InflateParams")
	public loadingTimePopupwindow(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.activity_popupwindow_loading_time, null);
		
		// Uses a different animation resource from the timed loading popups, and sets it only
		// once, here in the constructor.
		ImageView img_show_ex = (ImageView)mMenuView.findViewById(R.id.img_show_ex);
		
		//初始化加载的动画效果
        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.e_loading_tip);  
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        img_show_ex.setAnimation(operatingAnim);
		//设置view
		this.setContentView(mMenuView);
		//设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		//设置弹出窗体的高
		this.setHeight(LayoutParams.MATCH_PARENT);
		//用背景色实例化一个ColorDrawable
		ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.background_gary));
		//设置弹出窗体的背景
		this.setBackgroundDrawable(dw);        
		//拦截所有触摸事件，点击不关闭
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the event, so touching the content triggers neither a
				// click nor a dismissal.
				return true;
			}
		});
		
	}
}
