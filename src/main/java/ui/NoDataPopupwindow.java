/*
 * Full-screen popup on a gray background whose single confirm button forwards clicks to the
 * caller's listener. It takes no focus and has no dismiss logic, so the listener or other code
 * must close it.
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

public class NoDataPopupwindow extends PopupWindow {
	private View mMenuView;

	@SuppressLint("InflateParams")
	public NoDataPopupwindow(android.content.Context context,View.OnClickListener itemsOnClick) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.activity_popupwindow_loading_no_data, null);
		
		// The button is found before setContentView, which works because it is a child of the
		// inflated mMenuView.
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

		// A null listener leaves the button without a click handler.
		btn_confirm.setOnClickListener(itemsOnClick);
		
	}
	
}
