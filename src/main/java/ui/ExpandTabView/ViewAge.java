/*
 * Age tab of the filter bar: passes its title and five label and value pairs to OptionListView,
 * which reports the tapped pair.
 */
package ui.ExpandTabView;

import android.content.Context;

/**
 * 年龄筛选：不限 -1，其余取值为“起始-结束”岁（请求里的beginAge、endAge）。
 */
public class ViewAge extends OptionListView {

	public ViewAge(Context context) {
		super(context, "年龄", new String[] { "不限", "20-30岁", "30-40岁", "40-50岁", "50-60岁" },
				new String[] { "-1", "20-30", "30-40", "40-50", "50-60" });
	}
}
