/*
 * Gender tab: three labels paired by index with three value strings, handed to OptionListView
 * unchanged.
 */
package ui.ExpandTabView;

import android.content.Context;

/**
 * 性别筛选：不限，男 1，女 0（请求里的sex）。
 */
public class ViewMiddle extends OptionListView {

	public ViewMiddle(Context context) {
		super(context, "性别", new String[] { "不限", "男", "女" },
				new String[] { "", "1", "0" });
	}
}
