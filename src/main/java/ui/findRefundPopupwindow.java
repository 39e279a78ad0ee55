/*
 * Full-screen popup on a half-transparent dark background that shows a refund's amount, time, info
 * and submit time. The amount passes through FileUtil.formatPrice, and the other three strings are
 * set as given. The popup takes focus, so it receives key events while shown, and any touch on its
 * content closes it.
 */
package ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import factory.FileUtil;

import hg.eht.com.ecarehg.R;

public class findRefundPopupwindow extends PopupWindow {
	private View mMenuView;

	@SuppressLint("InflateParams")
	public findRefundPopupwindow(Context context, String refund_money, String refund_time, String refund_info, String submit_time) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.activity_popupwindow_find_refund, null);
		
		// Each field is found in mMenuView and filled before that view becomes the content. The
		// times and info text are not reformatted.
		TextView refund_money_text = (TextView) mMenuView.findViewById(R.id.refund_money_text);
		refund_money_text.setText(FileUtil.formatPrice(refund_money));
		
		TextView refund_time_text = (TextView) mMenuView.findViewById(R.id.refund_time_text);
		refund_time_text.setText(refund_time);
		
		TextView refund_info_text = (TextView) mMenuView.findViewById(R.id.refund_info_text);
		refund_info_text.setText(refund_info);
		
		TextView submit_time_text = (TextView) mMenuView.findViewById(R.id.submit_time_text);
		submit_time_text.setText(submit_time);
		
		//设置view
		this.setContentView(mMenuView);
		//设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		//设置弹出窗体的高
		this.setHeight(LayoutParams.MATCH_PARENT);
		//使其聚集
	    this.setFocusable(true);
		//实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0x80000000);
		//设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		//mMenuView添加OnTouchListener监听，触摸任意位置关闭
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			// Dismisses on any touch event, including the first down event, and returns true so
			// the touch is consumed and goes no further.
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return true;
			}
		});
		
	}
	
}
