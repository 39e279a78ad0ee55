package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hg.eht.com.ecarehg.R;

import java.util.ArrayList;

/**
 * 陪诊日期列表：每行一个日期，只选一天（点行即选，由列表的点击监听处理）。
 */
public class TimeDiagnosisdapter extends BaseAdapter {
	private ArrayList<String> list;
	private LayoutInflater inflater;

	public TimeDiagnosisdapter(ArrayList<String> list, Context context) {
		this.list = list;
		inflater = LayoutInflater.from(context);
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
			convertView = inflater.inflate(R.layout.activity_ecare_hg_time_diagnosis_item, parent, false);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.item_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv.setText(list.get(position));
		return convertView;
	}

	static class ViewHolder {
		TextView tv;
	}
}
