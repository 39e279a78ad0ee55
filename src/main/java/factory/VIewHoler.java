/*
 * Holds the TextView of one list row, so the row's view is found once.
 */
package factory;

import android.widget.TextView;

/**
 * 科室列表一行的控件
 */
public class VIewHoler {
	private TextView test_list;

	public TextView getTest_list() {
		return test_list;
	}

	public void setTest_list(TextView test_list) {
		this.test_list = test_list;
	}
}
