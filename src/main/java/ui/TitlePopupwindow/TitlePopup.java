package ui.TitlePopupwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;

/**
 * 标题栏右上角的弹出菜单：在锚点控件下方右对齐弹出，点一项先收起再回调OnItemOnClickListener。
 */
public class TitlePopup extends PopupWindow {
	private Context mContext;
	private ListView mListView;
	private ArrayList<ActionItem> mActionItems = new ArrayList<ActionItem>();
	private OnItemOnClickListener mItemOnClickListener;
	private BaseAdapter mAdapter;

	@SuppressLint("InflateParams")
	public TitlePopup(Context context, int width, int height) {
		super(context);
		mContext = context;
		setWidth(width);
		setHeight(height);
		// 点外面或返回键收起
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));

		View view = LayoutInflater.from(context).inflate(R.layout.title_popup, null);
		setContentView(view);
		mListView = (ListView) view.findViewById(R.id.title_popup_list);
		mAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mActionItems.size();
			}

			@Override
			public Object getItem(int position) {
				return mActionItems.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView textView;
				if (convertView == null) {
					textView = new TextView(mContext);
					int padding = dip2px(10);
					textView.setPadding(padding, padding, padding, padding);
					textView.setGravity(Gravity.CENTER_VERTICAL);
					textView.setTextColor(Color.parseColor("#333333"));
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
					textView.setCompoundDrawablePadding(padding);
					textView.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				} else {
					textView = (TextView) convertView;
				}
				ActionItem item = mActionItems.get(position);
				textView.setText(item.mTitle);
				if (item.mDrawable != null) {
					int size = dip2px(20);
					item.mDrawable.setBounds(0, 0, size, size);
				}
				textView.setCompoundDrawables(item.mDrawable, null, null, null);
				return textView;
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (mItemOnClickListener != null) {
					mItemOnClickListener.onItemClick(mActionItems.get(position), position);
				}
			}
		});
	}

	/** 添加一项 */
	public void addAction(ActionItem action) {
		if (action != null) {
			mActionItems.add(action);
			mAdapter.notifyDataSetChanged();
		}
	}

	/** 在锚点控件下方、右边对齐处弹出 */
	public void show(View view) {
		View content = getContentView();
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int xoff = view.getWidth() - content.getMeasuredWidth();
		showAsDropDown(view, xoff, 0);
	}

	public void setItemOnClickListener(OnItemOnClickListener onItemOnClickListener) {
		mItemOnClickListener = onItemOnClickListener;
	}

	private int dip2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				mContext.getResources().getDisplayMetrics());
	}

	/**
	 * 菜单项的点击回调
	 */
	public static interface OnItemOnClickListener {
		public void onItemClick(ActionItem item, int position);
	}
}
