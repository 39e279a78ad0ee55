/*
 * Holds the settings for StarLinearLayout, with defaults of 5 stars, none selected, selectable,
 * and no spacing. Each setter returns this so calls can be chained. The spacing is stored in dp
 * and converted to pixels only when read, using the display density from the inherited mContext.
 */
package factory.test;

import android.graphics.drawable.Drawable;

/**
 * 星级控件StarLinearLayout的参数：未选中、选中的星星图，是否可点选，选中数，总数，星星间距（dp）。
 * 各setter返回自身，可连写。
 */
public class StarLayoutParams extends BaseAttrs {
	private Drawable normalStar;
	private Drawable selectedStar;
	/**
	 * When false, StarLinearLayout attaches no click listeners, so the stars cannot be changed by
	 * tapping.
	 */
	private boolean selectable = true;
	/**
	 * StarLinearLayout draws the first this-many stars as selected; a value above totalStarNum
	 * simply selects them all.
	 */
	private int selectedStarNum = 0;
	private int totalStarNum = 5;
	/** 星星之间的距离，单位dp */
	private int starHorizontalSpace = INVAILD_VALUE;

	public StarLayoutParams() {
		super();
	}

	public Drawable getNormalStar() {
		return normalStar;
	}

	public StarLayoutParams setNormalStar(Drawable normalStar) {
		this.normalStar = normalStar;
		return this;
	}

	public Drawable getSelectedStar() {
		return selectedStar;
	}

	public StarLayoutParams setSelectedStar(Drawable selectedStar) {
		this.selectedStar = selectedStar;
		return this;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public StarLayoutParams setSelectable(boolean selectable) {
		this.selectable = selectable;
		return this;
	}

	public int getSelectedStarNum() {
		return selectedStarNum;
	}

	public StarLayoutParams setSelectedStarNum(int selectedStarNum) {
		this.selectedStarNum = selectedStarNum;
		return this;
	}

	public int getTotalStarNum() {
		return totalStarNum;
	}

	public StarLayoutParams setTotalStarNum(int totalStarNum) {
		this.totalStarNum = totalStarNum;
		return this;
	}

	/** 星星间距换算成像素；未设置时为0 */
	public int getStarHorizontalSpace() {
		// INVAILD_VALUE from BaseAttrs marks "never set", so an unset spacing is 0 px.
		if (starHorizontalSpace == INVAILD_VALUE) {
			return 0;
		}
		// Adding 0.5 before truncation rounds to the nearest pixel. For example, 5 dp at density
		// 1.5 is 7.5 + 0.5 = 8.0, which gives 8 px.
		return (int) (starHorizontalSpace * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	public StarLayoutParams setStarHorizontalSpace(int starHorizontalSpace) {
		this.starHorizontalSpace = starHorizontalSpace;
		return this;
	}
}
