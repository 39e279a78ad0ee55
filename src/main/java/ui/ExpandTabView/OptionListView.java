/*
 * Builds a one-column option list for a filter tab from two string arrays, one of labels and one
 * of values, paired by index. The labels feed a TextAdapter that the inflated ListView shows, and
 * a tap on row n passes value n and label n to the OnSelectListener. The label of the last tapped
 * row replaces the tab title that getShowText returns. The subclasses in this package only call
 * this constructor with their own arrays.
 */
package ui.ExpandTabView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import hg.eht.com.ecarehg.R;

import java.util.Arrays;
import java.util.List;

/**
 * 筛选标签下的一列选项：点一行，传出这一行的取值和文字。ViewLeft、ViewMiddle、ViewMiddles、ViewRight、
 * ViewSort、ViewAge 各给出自己的选项。
 */
public class OptionListView extends RelativeLayout implements ViewBaseAction {
	private OnSelectListener mOnSelectListener;
	private ListView mListView;
	private TextAdapter adapter;
	private List<String> items;
	private List<String> itemsVaule;
	/**
	 * 标签上显示的文字：未选过时是标签名，选过后是选中行的文字
	 */
	private String showText;

	/**
	 * Arrays.asList wraps the arrays without copying them, so a tap on row n reads values[n]; the
	 * values array must be at least as long as texts.
	 */
	protected OptionListView(Context context, String title, String[] texts, String[] values) {
		super(context);
		showText = title;
		items = Arrays.asList(texts);
		itemsVaule = Arrays.asList(values);
		init(context);
	}

	public String getShowText() {
		return showText;
	}

	private void init(Context context) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.activity_ecare_hg_areaname_list, this, true);
		setBackgroundResource(R.color.mytransparent);
		mListView = (ListView) findViewById(R.id.listView);
		adapter = new TextAdapter(context, items, R.drawable.choose_item_right, R.drawable.choose_eara_item_selector);
		adapter.setTextSize(14);
		// 默认选中第一行
		adapter.setSelectedPositionNoNotify(0);
		mListView.setAdapter(adapter);
		adapter.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// 传出同一行的取值和文字
				showText = items.get(position);
				if (mOnSelectListener != null) {
					mOnSelectListener.getValue(itemsVaule.get(position), showText);
				}
			}
		});
	}

	/**
	 * hide and show do nothing, so the list keeps its highlighted row and showText between
	 * openings.
	 */
	@Override
	public void hide() {
	}

	@Override
	public void show() {
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	/**
	 * Receives the value first and the label second; it is called only when a listener is set,
	 * after showText has been updated.
	 */
	public interface OnSelectListener {
		public void getValue(String value, String showText);
	}
}
