/*
 * Full-screen, transparent, non-focusable popup that shows an animated image and closes itself
 * after a countdown. Each show sets a fresh animation and starts a thread that resets count to 10
 * and lowers it once per second, posting a message each time. The handler is bound to the Looper
 * of the thread that built the popup, and it dismisses the popup once it sees count at or below
 * zero.
 */
package ui;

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

public class MainDiaLogPopupwindow extends PopupWindow {
	Context mContext;
	ImageView img_show_ex;
	private View mMenuView;
	/**
	 * Written by the countdown thread and read by the handler when each message is delivered.
	 */
	int count = 10;//10S倒计时
	
	public MainDiaLogPopupwindow(Context context) {
		super(context);

		mContext = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.activity_popupwindow_main_dialog, null);
		
		img_show_ex = (ImageView)mMenuView.findViewById(R.id.img_show_ex);

		//初始化加载的动画效果
		Animation operatingAnim = AnimationUtils.loadAnimation(context , R.anim.e_loading_has);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		img_show_ex.setAnimation(operatingAnim);
		//设置不获取焦点
		this.setFocusable(false);
		//设置view
		this.setContentView(mMenuView);
		//设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		//设置弹出窗体的高
		this.setHeight(LayoutParams.MATCH_PARENT);
		//实例化一个ColorDrawable颜色为全透明
		ColorDrawable dw = new ColorDrawable(0x00000000);
		//设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
	}
	
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// A new Animation is set before every show so the image animates from the start each time.
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext , R.anim.e_loading_has);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		img_show_ex = (ImageView)mMenuView.findViewById(R.id.img_show_ex);
		img_show_ex.setAnimation(operatingAnim);
		
		// Each show starts another thread, and all of them reset and lower this same count.
		Thread t = new Thread(new CloseTrueThread());
		t.start();
		
		super.showAtLocation(parent, gravity, x, y);
	}
	
	@Override
	public void showAsDropDown(View anchor) {
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext , R.anim.e_loading_has);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		img_show_ex = (ImageView)mMenuView.findViewById(R.id.img_show_ex);
		img_show_ex.setAnimation(operatingAnim);
		
		Thread t = new Thread(new CloseTrueThread());
		t.start();
		
		super.showAsDropDown(anchor);
	}
	
	//倒计时结束后关闭弹出窗体
	final Handler CodeTrueHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Reads the shared count, not msg.arg1, so messages sent at count 10 through 1 do
			// nothing; the one sent at 0, about ten seconds in, dismisses.
			if (count <= 0) {
				try {
					MainDiaLogPopupwindow.this.dismiss();
				} catch (Exception e) {}
			}
			super.handleMessage(msg);
		}
	};
	
	public class CloseTrueThread implements Runnable
	{	 	
		public void run()
		{
			count = 10;
			
			// Sends eleven messages and ends when count reaches -1; an exception skips the
			// decrement, so that count value is sent again.
			while(count >= 0)
			{
				try
				{
					Message message = new Message();
					message.arg1 = count;
					CodeTrueHandler.sendMessage(message);

					Thread.sleep(1000);
					count--;
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
