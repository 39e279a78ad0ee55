/*
 * Animates a view inside a LinearLayout by sliding its bottom margin between 0 and minus its
 * height, then hides it if it was visible when the animation was built. The constructor reads the
 * start state. applyTransformation rewrites the shared LayoutParams each frame and asks for a new
 * layout.
 */
package factory;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * 展开/收起动画：收起的控件（底部边距为负的高度）展开到边距 0，展开的控件收起并隐藏
 */
public class ViewExpandAnimation extends Animation {
	/**
	 * The layout params object is edited in place, so each frame's margin reaches the view through
	 * requestLayout.
	 */
	private View mAnimationView;
	private LinearLayout.LayoutParams mViewLayoutParams;
	private int mStart;
	private int mEnd;
	// 动画前是展开的，结束后隐藏
	private boolean mIsVisibleAfter;
	/**
	 * applyTransformation can be called again after time reaches 1.0; this flag makes the final
	 * margin and hide step run once.
	 */
	private boolean mWasEndedAlready = false;

	public ViewExpandAnimation(View view) {
		setDuration(300);
		mAnimationView = view;
		// The cast requires the view's parent to be a LinearLayout; other params types throw
		// ClassCastException here.
		mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		mIsVisibleAfter = (view.getVisibility() == View.VISIBLE);
		mStart = mViewLayoutParams.bottomMargin;
		// A margin of 0 means expanded, so the target is minus the height. For example, height 200
		// and margin 0 give end -200. Any other margin animates back to 0.
		mEnd = (mStart == 0 ? (0 - view.getHeight()) : 0);
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			// Linear interpolation of the margin. With start 0, end -200 and time 0.5, the margin
			// is -100.
			mViewLayoutParams.bottomMargin = mStart + (int) ((mEnd - mStart) * interpolatedTime);
			mAnimationView.requestLayout();
		} else if (!mWasEndedAlready) {
			mViewLayoutParams.bottomMargin = mEnd;
			mAnimationView.requestLayout();
			if (mIsVisibleAfter) {
				mAnimationView.setVisibility(View.GONE);
			}
			mWasEndedAlready = true;
		}
	}
}
