// Stand-in for the AigeStudio DatePicker library (written from the app's calls): a month grid.
// It opens on the current month; the arrows move between months, a tap on a day selects or
// unselects it (selections are kept across months), and the confirm button reports the selected
// dates ("yyyy-MM-dd", earliest first, in a new list) to the OnDateSelected listener.
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TreeSet;

import cn.aigestudio.datepicker.interfaces.OnDateSelected;

public class DatePicker extends LinearLayout {

	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int COLOR_SELECTED = Color.rgb(0x2E, 0xB8, 0x72);
	private static final int COLOR_TODAY = Color.rgb(0xF0, 0x8A, 0x24);
	private static final int COLOR_TEXT = Color.rgb(0x33, 0x33, 0x33);

	private final TreeSet<String> selected = new TreeSet<String>();
	private final TextView title;
	private final LinearLayout grid;
	private int year;
	private int month; // 1..12
	private OnDateSelected onDateSelected;

	public DatePicker(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		int pad = dp(8);
		setPadding(pad, pad, pad, pad);

		Calendar now = Calendar.getInstance();
		year = now.get(Calendar.YEAR);
		month = now.get(Calendar.MONTH) + 1;

		// 标题行: 上一月, 年月, 下一月
		LinearLayout head = new LinearLayout(context);
		head.setOrientation(HORIZONTAL);
		head.setGravity(Gravity.CENTER_VERTICAL);
		Button prev = new Button(context);
		prev.setText("<");
		prev.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(-1);
			}
		});
		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(18);
		title.setTextColor(COLOR_TEXT);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		Button next = new Button(context);
		next.setText(">");
		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(1);
			}
		});
		head.addView(prev, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		head.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		head.addView(next, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 星期行
		LinearLayout week = new LinearLayout(context);
		week.setOrientation(HORIZONTAL);
		for (String w : WEEK) {
			TextView tv = cell(context);
			tv.setText(w);
			tv.setTextColor(Color.GRAY);
			week.addView(tv, new LayoutParams(0, dp(32), 1));
		}
		addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 日期格: 6 行 7 列
		grid = new LinearLayout(context);
		grid.setOrientation(VERTICAL);
		for (int r = 0; r < 6; r++) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(HORIZONTAL);
			for (int c = 0; c < 7; c++) {
				TextView tv = cell(context);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Object date = v.getTag();
						if (date != null) {
							toggle((String) date);
						}
					}
				});
				row.addView(tv, new LayoutParams(0, dp(40), 1));
			}
			grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// 确定
		Button confirm = new Button(context);
		confirm.setText("确定");
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDateSelected != null) {
					onDateSelected.selected(new ArrayList<String>(selected));
				}
			}
		});
		addView(confirm, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		showMonth();
	}

	public void setOnDateSelected(OnDateSelected onDateSelected) {
		this.onDateSelected = onDateSelected;
	}

	private TextView cell(Context context) {
		TextView tv = new TextView(context);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(15);
		return tv;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	private void moveMonth(int step) {
		month += step;
		if (month < 1) {
			month = 12;
			year--;
		} else if (month > 12) {
			month = 1;
			year++;
		}
		showMonth();
	}

	private void toggle(String date) {
		if (!selected.remove(date)) {
			selected.add(date);
		}
		showMonth();
	}

	// 按当前年月填日期格
	private void showMonth() {
		title.setText(year + "年" + month + "月");
		Calendar cal = Calendar.getInstance();
		String today = String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		cal.clear();
		cal.set(year, month - 1, 1);
		int first = cal.get(Calendar.DAY_OF_WEEK) - 1;
		int days = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int i = 0; i < 42; i++) {
			TextView tv = (TextView) ((LinearLayout) grid.getChildAt(i / 7)).getChildAt(i % 7);
			int day = i - first + 1;
			if (day < 1 || day > days) {
				tv.setText("");
				tv.setTag(null);
				tv.setBackgroundColor(Color.TRANSPARENT);
				continue;
			}
			String date = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
			tv.setText(String.valueOf(day));
			tv.setTag(date);
			if (selected.contains(date)) {
				tv.setBackgroundColor(COLOR_SELECTED);
				tv.setTextColor(Color.WHITE);
			} else {
				tv.setBackgroundColor(Color.TRANSPARENT);
				tv.setTextColor(date.equals(today) ? COLOR_TODAY : COLOR_TEXT);
			}
		}
	}
}
