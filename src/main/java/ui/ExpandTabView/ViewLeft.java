/*
 * Price sort tab: three labels paired by index with the values 0 to 2, handed to OptionListView.
 */
package ui.ExpandTabView;

import android.content.Context;

/**
 * 报价排序：默认 0，从低到高 1，从高到低 2（请求里的sortQuote）。
 */
public class ViewLeft extends OptionListView {

	public ViewLeft(Context context) {
		super(context, "报价", new String[] { "默认", "报价从低到高", "报价从高到低" },
				new String[] { "0", "1", "2" });
	}
}
