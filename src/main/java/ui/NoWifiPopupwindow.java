/*
 * Full-screen popup on a gray background with a confirm button that opens the system wireless
 * settings screen when NetWorkUtils reports no network connection. It sets no focus and never
 * dismisses itself.
 */
package ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import hg.eht.com.ecarehg.R;

public class NoWifiPopupwindow extends PopupWindow {
	private View mMenuView;

	@SuppressLint("InflateParams")
	public NoWifiPopupwindow(final Context context) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.activity_popupwindow_loading_no_wifi, null);

		Button btn_confirm = (Button) mMenuView.findViewById(R.id.btn_confirm);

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

		// The listener captures context, which is why the constructor parameter is final; the same
		// context later starts the settings activity.
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				// 检测没有网络的情况
				if (!NetWorkUtils.isNetworkConnected(context)) {
					// Reached only when no connection is reported; otherwise the tap does nothing
					// and the popup stays open, since nothing here dismisses it.
					Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					context.startActivity(intent);
				}
			}
		});

	}

}
