package ui.ExpandTabView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 年龄筛选：不限 -1，其余取值为“起始-结束”岁（请求里的beginAge、endAge）。
 */
public class ViewAge extends RelativeLayout implements ViewBaseAction {
	private OnSelectListener mOnSelectListener;
	private ListView mListView;
	private TextAdapter adapter;
	private List<String> items = new ArrayList<String>(Arrays.asList("不限", "20-30岁", "30-40岁", "40-50岁", "50-60岁"));
	private List<String> itemsVaule = new ArrayList<String>(Arrays.asList("-1", "20-30", "30-40", "40-50", "50-60"));
	/**
	 * 标签上显示的文字：未选过时是“年龄”，选过后是选中行的文字
	 */
	private String showText = "年龄";

	public ViewAge(Context context) {
		super(context);
		init(context);
	}

	public ViewAge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ViewAge(Context context, AttributeSet attrs) {
		super(context, attrs);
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
		// 默认选中第一行“不限”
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

	@Override
	public void hide() {
	}

	@Override
	public void show() {
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		mOnSelectListener = onSelectListener;
	}

	public interface OnSelectListener {
		public void getValue(String distance, String showText);
	}
}
