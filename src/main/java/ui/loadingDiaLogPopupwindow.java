/*
 * Full-screen loading popup that shows an animated image on a gray background and dismisses itself
 * after a countdown. Each show sets a fresh animation, stores a new CloseTrueThread in closer and
 * starts it. That thread resets count to 10 and posts a message every second, and the handler
 * dismisses the popup once count is at or below zero. A newer show replaces closer, and the older
 * thread then stops without changing count.
 */
package ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import hg.eht.com.ecarehg.R;

public class loadingDiaLogPopupwindow extends PopupWindow {
	Context mContext;
	ImageView img_show_ex;
	private View mMenuView;
	/**
	 * Shared by all countdown threads and read by the handler, but only the thread stored in
	 * closer lowers it.
	 */
	int count = 10;//10S倒计时
	// 最近一次显示起的倒计时；再次显示后，旧的倒计时停下
	private volatile CloseTrueThread closer;
	
	@SuppressLint("InflateParams")
	public loadingDiaLogPopupwindow(Context context) {
		super(context);

		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.activity_popupwindow_loading_dialog, null);
		
		img_show_ex = (ImageView)mMenuView.findViewById(R.id.img_show_ex);

		//初始化加载的动画效果
		Animation operatingAnim = AnimationUtils.loadAnimation(context , R.anim.e_loading_has);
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
	}
	
	/**
	 * A fresh Animation restarts the spinner on every show; each show also starts a countdown
	 * thread that resets the shared count to 10 and stops the one before it.
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		//显示前重新设置动画效果
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext , R.anim.e_loading_has);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		img_show_ex.setAnimation(operatingAnim);
		
		// Assigning closer before start lets the new thread pass its loop check and makes any
		// older thread fail its next check.
		Thread t = new Thread(closer = new CloseTrueThread());
		t.start();
		
		super.showAtLocation(parent, gravity, x, y);
	}
	
	@Override
	public void showAsDropDown(View anchor) {
		//显示前重新设置动画效果
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext , R.anim.e_loading_has);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		img_show_ex.setAnimation(operatingAnim);
		
		Thread t = new Thread(closer = new CloseTrueThread());
		t.start();
		
		super.showAsDropDown(anchor);
	}
	
	//倒计时结束后关闭弹出窗体
	final Handler CodeTrueHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Reads the shared count rather than anything in the message, so messages sent at
			// count 10 through 1 do nothing; any exception from dismiss is swallowed.
			if (count <= 0) {
				try {
					loadingDiaLogPopupwindow.this.dismiss();
				} catch (Exception e) {}
			}
			super.handleMessage(msg);
		}
	};
	
	public class CloseTrueThread implements Runnable
	{	 	
		public void run()
		{
			// Resetting count here, rather than in the show methods, ties the ten seconds to when
			// this thread actually starts.
			count = 10;
			
			// Sends 11 messages, for count 10 down to 0, one per second; stops once count reaches
			// -1 or a later show has started its own countdown.
			while(count >= 0 && closer == this)
			{
				try
				{
					Message message = new Message();
					CodeTrueHandler.sendMessage(message);

					Thread.sleep(1000);
					// Example: shown at 0 s and again at 3 s; the new thread sets count to 10, and
					// the old one wakes, sees closer changed, skips the decrement and exits, so
					// the new countdown keeps its full ten seconds.
					if (closer == this)
						count--;
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
