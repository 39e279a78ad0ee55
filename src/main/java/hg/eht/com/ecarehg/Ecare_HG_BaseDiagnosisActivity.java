/*
 * Base class for accompanied-visit orders: it holds the popup and Handler fields inherited from
 * E_caer_Hg_Activity and a single-group start-time wheel, filled by initProvinceDatas.
 */
package hg.eht.com.ecarehg;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 陪诊下单等页面的基类：弹窗和Handler字段（来自E_caer_Hg_Activity）和陪诊开始时间滚轮的数据
 */
public class Ecare_HG_BaseDiagnosisActivity extends E_caer_Hg_Activity {
	// 滚轮的分组（只有“开始时间”一组）
	protected String[] mProvinceDatas;
	// 分组 -> 可选的开始时间
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	// 滚轮当前选中的开始时间
	protected String mCurrentCityName;

	/**
	 * 陪诊开始时间按医院门诊时间：07:00到17:00，每半小时一个
	 */
	protected void initProvinceDatas() {
		mProvinceDatas = new String[] { "开始时间" };
		// Twenty-one slots cover 07:00 to 17:00: index 20 gives 420 + 600 = 1020 minutes, which is
		// 17:00.
		String[] times = new String[21];
		for (int i = 0; i < times.length; i++) {
			int minutes = 7 * 60 + i * 30;
			times[i] = String.format("%02d:%02d", minutes / 60, minutes % 60);
		}
		// The only group key is the single "开始时间" entry, so the wheel has one column of times.
		mCitisDatasMap.put(mProvinceDatas[0], times);
	}
}
