/*
 * Text field that shows a clear icon at its right edge while it holds text, and clears itself when
 * a touch ends over that icon. A text watcher keeps the icon in step with every edit. init also
 * runs the update once, so the starting state is right.
 */
package factory;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带删除图标的输入框：有文字时右边显示删除图标，点图标清空
 */
public class EditTextWithDel extends EditText {
	private Drawable imgDel;

	public EditTextWithDel(Context context) {
		super(context);
		init();
	}

	public EditTextWithDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		imgDel = getContext().getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setDrawable();
			}
		});
		setDrawable();
	}

	// 有文字时显示删除图标
	private void setDrawable() {
		if (length() < 1) {
			setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		} else {
			setCompoundDrawablesWithIntrinsicBounds(null, null, imgDel, null);
		}
	}

	// 点在删除图标上时清空
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (imgDel != null && event.getAction() == MotionEvent.ACTION_UP) {
			// Raw coordinates are screen-based, so they are compared with the global visible rect.
			// The next lines narrow the hit area to the icon width plus the right padding,
			// measured from the right edge.
			int eventX = (int) event.getRawX();
			int eventY = (int) event.getRawY();
			Rect rect = new Rect();
			getGlobalVisibleRect(rect);
			rect.left = rect.right - imgDel.getIntrinsicWidth() - getPaddingRight();
			if (rect.contains(eventX, eventY) && length() > 0) {
				setText("");
			}
		}
		return super.onTouchEvent(event);
	}
}
