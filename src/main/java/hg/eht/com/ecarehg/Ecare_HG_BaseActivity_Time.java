/*
 * Builds the data for a three-level date, start and end wheel. The subclass fills mProvinceDatas
 * with dates before calling initProvinceDatas. That call maps each date to the same start times,
 * each start to the later end times, and each end time to its digits without the colon. The
 * mCurrent fields hold the wheel's current choice.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 选服务时间段页面的基类：三级滚轮（日期 -> 开始时间 -> 结束时间）的数据。
 * 日期由子类放进mProvinceDatas，initProvinceDatas为每个日期配上开始时间，为每个开始时间配上其后的结束时间。
 */
public class Ecare_HG_BaseActivity_Time extends Activity {
	// 日期（子类填）
	protected String[] mProvinceDatas;
	// 日期 -> 开始时间
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	// 开始时间 -> 结束时间
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	// 结束时间 -> 去掉冒号的时间（如 08:30 -> 0830）
	protected Map<String, String> mZipcodeDatasMap = new HashMap<String, String>();

	// 当前选中的日期、开始时间、结束时间及其编码
	protected String mCurrentProviceName;
	protected String mCurrentCityName;
	/**
	 * Start as empty strings rather than null, so they can be read before the wheel reports a
	 * choice.
	 */
	protected String mCurrentDistrictName = "";
	protected String mCurrentZipCode = "";

	/**
	 * 开始时间08:00到19:30，结束时间为开始之后到20:00，均每半小时一个
	 */
	protected void initProvinceDatas() {
		ArrayList<String> times = new ArrayList<String>();
		// Builds 25 slots, from 08:00 through 20:00 inclusive.
		for (int minutes = 8 * 60; minutes <= 20 * 60; minutes += 30) {
			times.add(String.format("%02d:%02d", minutes / 60, minutes % 60));
		}
		// Dropping the last slot means no start can be 20:00, since no end would follow it. The
		// starts run from 08:00 to 19:30.
		String[] starts = times.subList(0, times.size() - 1).toArray(new String[0]);
		for (int i = 0; i < starts.length; i++) {
			// The ends are the slots after start i. "08:00" gets 24 ends from "08:30" to "20:00",
			// and "19:30" gets only "20:00".
			String[] ends = times.subList(i + 1, times.size()).toArray(new String[0]);
			mDistrictDatasMap.put(starts[i], ends);
			for (String end : ends) {
				// The same end time is put many times with the same value, so the map keeps one
				// entry per time.
				mZipcodeDatasMap.put(end, end.replace(":", ""));
			}
		}
		// If no dates were set before this call, the date map stays empty while the start and end
		// maps are still filled.
		if (mProvinceDatas != null) {
			for (String date : mProvinceDatas) {
				mCitisDatasMap.put(date, starts);
			}
		}
	}
}
