/*
 * Draws a horizontal row of equal-width toggle buttons, one per option view, and shows the
 * selected button's option view in a PopupWindow dropped below the row. setValue must be called
 * first. It wraps each option view in a white container in mViewArray and creates a matching
 * button in mToggleButton, so both lists share the same indexes. A click records selectedButton
 * and selectPosition, and startAnimation then shows or hides the popup according to the button's
 * checked state. onDismiss unchecks the button whenever the popup closes. Option views that
 * implement ViewBaseAction are told when they are shown or hidden.
 */
package ui.ExpandTabView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;

/**
 * 筛选栏：一排标签，点一个标签就在栏下展开它对应的选项视图，再点或点外面收起。
 */
public class ExpandTabView extends LinearLayout implements PopupWindow.OnDismissListener {

	/**
	 * The last clicked tab; null until the first click.
	 */
	private ToggleButton selectedButton;
	private ArrayList<String> mTextArray = new ArrayList<String>();
	private ArrayList<RelativeLayout> mViewArray = new ArrayList<RelativeLayout>();
	private ArrayList<ToggleButton> mToggleButton = new ArrayList<ToggleButton>();
	private Context mContext;
	private PopupWindow popupWindow;
	/**
	 * Index of selectedButton, read by hideOthers and onDismiss.
	 */
	private int selectPosition;

	public ExpandTabView(Context context) {
		super(context);
		init(context);
	}

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		setOrientation(LinearLayout.HORIZONTAL);
	}

	/**
	 * 取第position个标签的文字
	 */
	public String getTitle(int position) {
		// Positions past the last tab give an empty string.
		if (position < mToggleButton.size() && mToggleButton.get(position).getText() != null) {
			return mToggleButton.get(position).getText().toString();
		}
		return "";
	}

	/**
	 * 设置第position个标签的文字
	 */
	public void setTitle(String valueText, int position) {
		if (position < mToggleButton.size()) {
			ToggleButton button = mToggleButton.get(position);
			// Sets the on, off and current text, because a ToggleButton replaces its text with
			// textOn or textOff whenever its checked state changes.
			button.setTextOn(valueText);
			button.setTextOff(valueText);
			button.setText(valueText);
		}
	}

	/**
	 * 设置标签文字和各自的选项视图（个数相同，按顺序对应）
	 */
	public void setValue(ArrayList<String> textArray, ArrayList<View> viewArray) {
		if (mContext == null) {
			return;
		}
		// Clears the old tabs, so calling setValue again replaces them rather than appending.
		removeAllViews();
		mTextArray = textArray;
		mViewArray.clear();
		mToggleButton.clear();
		// Loops over viewArray, so textArray needs at least as many entries.
		for (int i = 0; i < viewArray.size(); i++) {
			// 每个选项视图放进一个容器，展开时作为弹窗的内容
			RelativeLayout r = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			View child = viewArray.get(i);
			// A view can have only one parent; detaching it first lets setValue be called again
			// with the same views.
			if (child.getParent() != null) {
				((ViewGroup) child.getParent()).removeView(child);
			}
			r.addView(child, rl);
			r.setBackgroundColor(Color.WHITE);
			mViewArray.add(r);

			ToggleButton tButton = new ToggleButton(mContext);
			// A width of 0 with weight 1 splits the row equally between the tabs.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			tButton.setBackgroundResource(R.drawable.expand_tab_toggle_selector);
			tButton.setTextColor(Color.parseColor("#333333"));
			tButton.setGravity(Gravity.CENTER);
			tButton.setTextOn(mTextArray.get(i));
			tButton.setTextOff(mTextArray.get(i));
			tButton.setText(mTextArray.get(i));
			// The tag carries the tab index back to the click handler.
			tButton.setTag(i);
			addView(tButton, lp);
			mToggleButton.add(tButton);
			tButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ToggleButton tButton = (ToggleButton) view;
					// By the time this runs, ToggleButton has already flipped the clicked tab's
					// checked state. This step only unchecks the previously selected tab when a
					// different one was clicked.
					if (selectedButton != null && selectedButton != tButton) {
						selectedButton.setChecked(false);
					}
					selectedButton = tButton;
					selectPosition = (Integer) selectedButton.getTag();
					startAnimation();
				}
			});
		}
	}

	/** 按选中标签的状态展开或收起它的选项视图 */
	private void startAnimation() {
		// Created lazily on the first click and then reused. Because it is not focusable, touches
		// outside it still reach the tab row.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(mContext);
			popupWindow.setWidth(LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(false);
			popupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
			popupWindow.setOnDismissListener(this);
		}
		// Checked means the tab was just opened. Dismissing another tab's popup would run
		// onDismiss and uncheck the newly selected button, so the listener is removed around that
		// dismiss.
		if (selectedButton.isChecked()) {
			if (popupWindow.isShowing()) {
				popupWindow.setOnDismissListener(null);
				popupWindow.dismiss();
				popupWindow.setOnDismissListener(this);
			}
			hideOthers();
			showPopup(selectPosition);
		} else {
			// Unchecked means the same tab was tapped again; this dismiss also runs onDismiss.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			hideView(selectPosition);
		}
	}

	private void showPopup(int position) {
		// Child 0 is the caller's option view inside the container built by setValue.
		View tView = mViewArray.get(position).getChildAt(0);
		if (tView instanceof ViewBaseAction) {
			((ViewBaseAction) tView).show();
		}
		popupWindow.setContentView(mViewArray.get(position));
		// Anchored to the whole row with no offset, so the popup opens directly below it at full
		// width.
		popupWindow.showAsDropDown(this, 0, 0);
	}

	private void hideView(int position) {
		View tView = mViewArray.get(position).getChildAt(0);
		if (tView instanceof ViewBaseAction) {
			((ViewBaseAction) tView).hide();
		}
	}

	private void hideOthers() {
		for (int i = 0; i < mViewArray.size(); i++) {
			if (i != selectPosition) {
				hideView(i);
			}
		}
	}

	/**
	 * 收起展开中的选项视图；原来是展开的返回true
	 */
	public boolean onPressBack() {
		// Lets the hosting screen use the back key to close the popup; true tells it the key was
		// used for that.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}
		return false;
	}

	/** 弹窗收起时取消标签的选中 */
	@Override
	public void onDismiss() {
		if (selectedButton != null) {
			selectedButton.setChecked(false);
		}
		// Also hides the option view here, since a dismiss from onPressBack or from a second tap
		// on the tab ends up in this method.
		hideView(selectPosition);
	}
}
