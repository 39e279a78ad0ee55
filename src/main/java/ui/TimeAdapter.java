package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 可多选的日期列表：每行一个日期和一个勾选框。
 * 勾选状态按行号存在静态的isSelected里，新建适配器时全部清为未选。
 */
public class TimeAdapter extends BaseAdapter {
	private ArrayList<String> list;
	private LayoutInflater inflater;
	/** 每行的勾选状态，键为行号 */
	private static Map<Integer, Boolean> isSelected;

	public TimeAdapter(ArrayList<String> list, Context context) {
		this.list = list;
		inflater = LayoutInflater.from(context);
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < list.size(); i++) {
			isSelected.put(i, false);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_ecare_hg_time_item, parent, false);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
			holder.cb = (CheckBox) convertView.findViewById(R.id.item_cb);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv.setText(list.get(position));
		Boolean selected = isSelected.get(position);
		holder.cb.setChecked(selected != null && selected);
		return convertView;
	}

	public static Map<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	/**
	 * 一行的控件，放在行视图的tag里
	 */
	public static class ViewHolder {
		public TextView tv;
		public CheckBox cb;
	}
}
