/*
 * Draws a horizontal row of star ImageViews from a StarLayoutParams. setStarParams rebuilds every
 * child from the params and then calls updateStars to assign images. When the params are
 * selectable, a tap on a star writes a new selected count back into that same params object and
 * repaints. updateStars depends on mParams, so setStarParams must run first.
 */
package factory.test;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 星级控件：横排totalStarNum颗星，前selectedStarNum颗用选中图，其余用未选中图；
 * 可点选时点第i颗星即选中前i颗。
 */
public class StarLinearLayout extends LinearLayout {
	/**
	 * This is the caller's object, not a copy; taps change its selectedStarNum.
	 */
	private StarLayoutParams mParams;

	public StarLinearLayout(Context context) {
		super(context);
		init();
	}

	public StarLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	/**
	 * 按参数重新摆放星星
	 */
	public void setStarParams(StarLayoutParams params) {
		mParams = params;
		// Old stars are removed first, so calling this again replaces the row instead of appending
		// to it.
		removeAllViews();
		int space = params.getStarHorizontalSpace();
		for (int i = 0; i < params.getTotalStarNum(); i++) {
			ImageView star = new ImageView(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			if (i > 0) {
				// Spacing goes only on the left of stars after the first, so there is no gap
				// before the first star or after the last.
				lp.leftMargin = space;
			}
			// The tag stores the star's 0-based index, which the click handler reads to learn
			// which star was tapped.
			star.setTag(i);
			if (params.isSelectable()) {
				star.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping index 2 sets the count to 3, so stars 0, 1 and 2 show as
						// selected.
						mParams.setSelectedStarNum((Integer) v.getTag() + 1);
						updateStars();
					}
				});
			}
			addView(star, lp);
		}
		updateStars();
	}

	/**
	 * Each star's index is compared with the selected count; the first count stars get the
	 * selected image and the rest get the normal one.
	 */
	private void updateStars() {
		for (int i = 0; i < getChildCount(); i++) {
			ImageView star = (ImageView) getChildAt(i);
			// 同一个Drawable给多颗星用时各自复制一份状态
			if (i < mParams.getSelectedStarNum()) {
				star.setImageDrawable(copy(mParams.getSelectedStar()));
			} else {
				star.setImageDrawable(copy(mParams.getNormalStar()));
			}
		}
	}

	/**
	 * A null drawable, or one without constant state, is returned unchanged and may then be shared
	 * between stars. Otherwise mutate() gives each star its own state.
	 */
	private static Drawable copy(Drawable d) {
		if (d == null || d.getConstantState() == null) {
			return d;
		}
		return d.getConstantState().newDrawable().mutate();
	}
}
