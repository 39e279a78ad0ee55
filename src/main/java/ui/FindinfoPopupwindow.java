/*
 * Full-screen popup that shows a given title and body text in an inflated layout, with one button
 * that dismisses it. The constructor only builds and configures the window; the caller still has
 * to show it, for example with showAtLocation.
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
 * 全屏半透明的说明弹窗：显示一个填写项的名称和说明，“知道了”关闭。
 */
public class FindinfoPopupwindow extends PopupWindow {
	private View mMenuView;

	@SuppressLint("InflateParams")
	public FindinfoPopupwindow(Context context, String title, String content) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the root layout params of the layout are ignored and the
		// popup size comes from setWidth and setHeight below.
		mMenuView = inflater.inflate(R.layout.activity_popupwindow_findinfo, null);

		TextView info_title_text = (TextView) mMenuView.findViewById(R.id.info_title_text);
		info_title_text.setText(title);
		TextView info_content_text = (TextView) mMenuView.findViewById(R.id.info_content_text);
		info_content_text.setText(content);

		Button btn_confirm = (Button) mMenuView.findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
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
