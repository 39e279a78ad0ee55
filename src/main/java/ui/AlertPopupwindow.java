/*
 * Builds a full-screen confirm popup from a layout holding a message, a confirm button and a
 * cancel button. Both buttons dismiss the popup first. Confirm then forwards its click to the
 * caller's listener, if one was given, so the caller acts after the popup is gone.
 */
package ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import hg.eht.com.ecarehg.R;

/**
 * 全屏半透明的确认弹窗：显示提示文字，“确定”关闭弹窗后执行传入的监听，“取消”只关闭弹窗。
 */
public class AlertPopupwindow extends PopupWindow {
	private View mMenuView;

	/**
	 * Inflating with a null root is what raises the lint warning suppressed here.
	 */
	@SuppressLint("InflateParams")
	public AlertPopupwindow(Context context, final View.OnClickListener itemsOnClick, String text) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, because a PopupWindow has no container view to attach it to.
		mMenuView = inflater.inflate(R.layout.activity_popupwindow_alert, null);

		TextView alert_text = (TextView) mMenuView.findViewById(R.id.alert_text);
		alert_text.setText(text);

		Button btn_confirm = (Button) mMenuView.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (itemsOnClick != null) {
					itemsOnClick.onClick(v);
				}
			}
		});
		Button btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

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
	}

}
