/*
 * Turns a list of strings into plain TextView rows for a ListView and tracks one selected row
 * index. Each row carries its position as a tag, and one shared click listener reads that tag,
 * stores it as the selection, redraws the list so the highlight moves, and then forwards the view
 * and position to the OnItemClickListener.
 */
package ui.ExpandTabView;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 下拉选项的文字列表：选中行用selectedDrawble做底，其余行用normalDrawbleId，
 * 点一行即选中它并回调OnItemClickListener。
 */
public class TextAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mListData;
	/**
	 * -1 matches no row, so nothing is highlighted until a position is set or a row is tapped.
	 */
	private int selectedPos = -1;
	private int selectedDrawble;
	private int normalDrawbleId;
	private float textSize = 14;
	private OnItemClickListener mOnItemClickListener;
	private View.OnClickListener onClickListener;

	public TextAdapter(Context context, List<String> listData, int sId, int nId) {
		mContext = context;
		mListData = listData;
		selectedDrawble = sId;
		normalDrawbleId = nId;
		// One listener serves all rows; it relies on getView tagging each row with its position,
		// which stays right for recycled rows because the tag is reset on every call.
		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectedPos = (Integer) view.getTag();
				notifyDataSetChanged();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(view, selectedPos);
				}
			}
		};
	}

	/** 设置选中行，不刷新列表 */
	public void setSelectedPositionNoNotify(int pos) {
		// The highlight shows only on the next getView pass, e.g. when the adapter is first
		// attached or after notifyDataSetChanged.
		selectedPos = pos;
	}

	/** 设置文字大小（sp） */
	public void setTextSize(float tSize) {
		textSize = tSize;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	@Override
	public int getCount() {
		return mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		// New rows get 12dp of padding converted to pixels, doubled on the left (24dp left, 12dp
		// elsewhere), and full-width params; recycled rows keep these.
		if (convertView == null) {
			view = new TextView(mContext);
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
					mContext.getResources().getDisplayMetrics());
			view.setPadding(padding * 2, padding, padding, padding);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			view = (TextView) convertView;
		}
		// Text, size, colours and background are set on every call because a recycled row may
		// still show another position's state.
		view.setTag(position);
		view.setText(mListData.get(position));
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		// The selected row gets selectedDrawble and the highlight text colour; every other row
		// gets normalDrawbleId and the other text colour.
		if (position == selectedPos) {
			view.setBackgroundResource(selectedDrawble);
			view.setTextColor(Color.parseColor("#1BB99A"));
		} else {
			view.setBackgroundResource(normalDrawbleId);
			view.setTextColor(Color.parseColor("#333333"));
		}
		view.setOnClickListener(onClickListener);
		return view;
	}

	/**
	 * 列表行的点击回调
	 */
	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
}
