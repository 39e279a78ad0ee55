/*
 * Full-screen popup built from an inflated layout with two buttons: confirm runs the caller's
 * listener and cancel dismisses the popup. The constructor only configures the window; the caller
 * shows it.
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

import hg.eht.com.ecarehg.R;

/**
 * 全屏半透明的“没有合适的护工”弹窗：“直接下单”执行传入的监听（由它关闭弹窗），“取消”只关闭弹窗。
 */
public class NoServePopupwindow extends PopupWindow {
	private View mMenuView;

	@SuppressLint("InflateParams")
	public NoServePopupwindow(Context context, View.OnClickListener itemsOnClick) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.activity_popupwindow_no_serve, null);

		Button btn_confirm = (Button) mMenuView.findViewById(R.id.btn_confirm);
		// The listener receives the confirm Button as its view, so a listener shared with other
		// views can tell it apart by its id.
		btn_confirm.setOnClickListener(itemsOnClick);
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
