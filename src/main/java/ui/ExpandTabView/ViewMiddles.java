/*
 * Distance tab: five labels paired by index with five value strings, handed to OptionListView for
 * display and selection.
 */
package ui.ExpandTabView;

import android.content.Context;

/**
 * 距离筛选，取值是公里数（请求里的distance）。
 */
public class ViewMiddles extends OptionListView {

	public ViewMiddles(Context context) {
		super(context, "距离", new String[] { "不限", "1公里以内", "3公里以内", "5公里以内", "10公里以内" },
				new String[] { "", "1", "3", "5", "10" });
	}
}
