/*
 * Sort tab: four labels paired by index with the values -1, 1, 2 and 3, handed to OptionListView
 * unchanged.
 */
package ui.ExpandTabView;

import android.content.Context;

/**
 * 排序：默认排序 -1（不排序），好评优先 1，接单量优先 2，从业年限优先 3（请求里的sortMark）。
 */
public class ViewSort extends OptionListView {

	public ViewSort(Context context) {
		super(context, "排序", new String[] { "默认排序", "好评优先", "接单量优先", "从业年限优先" },
				new String[] { "-1", "1", "2", "3" });
	}
}
