/*
 * More-sorting tab: four labels paired by index with the values 0 to 3, handed to OptionListView
 * for display.
 */
package ui.ExpandTabView;

import android.content.Context;

/**
 * 更多排序：默认 0，好评优先 1，接单量优先 2，从业年限优先 3（请求里的sortMore）。
 */
public class ViewRight extends OptionListView {

	public ViewRight(Context context) {
		super(context, "更多筛选", new String[] { "默认", "好评优先", "接单量优先", "从业年限优先" },
				new String[] { "0", "1", "2", "3" });
	}
}
