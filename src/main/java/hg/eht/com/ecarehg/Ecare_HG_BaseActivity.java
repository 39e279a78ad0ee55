/*
 * Base class for order screens. It adds data for a single-group time wheel and an image grid with
 * camera capture. initProvinceDatas fills the start-time wheel. photo() starts the camera, and the
 * subclass reads the result in onActivityResult using TAKE_PICTURE.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.GridView;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;
import hg.eht.com.ecarehg.PhotoActivity.BasePhotoActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 下单页面的基类：弹窗和Handler字段（来自E_caer_Hg_Activity）、开始时间滚轮的数据、医嘱图片网格和拍照
 */
public class Ecare_HG_BaseActivity extends E_caer_Hg_Activity {
	// 拍照的请求码，子类在onActivityResult里按它取照片
	protected static final int TAKE_PICTURE = 9;

	// 图片网格“添加”格的图
	public Bitmap bimap;
	// 图片网格
	public GridView noScrollgridview;
	/**
	 * Adapter type from BasePhotoActivity, kept here for subclasses to create and attach to
	 * noScrollgridview.
	 */
	public BasePhotoActivity.GridAdapter adapter;

	// 滚轮的分组（只有“开始时间”一组）
	protected String[] mProvinceDatas;
	// 分组 -> 可选的开始时间
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	// 滚轮当前选中的开始时间
	protected String mCurrentCityName;

	/**
	 * 开始时间：08:00到20:00，每半小时一个
	 */
	protected void initProvinceDatas() {
		mProvinceDatas = new String[] { "开始时间" };
		// Twenty-five slots cover 08:00 to 20:00 at 30-minute steps: the last index, 24, gives 480
		// + 720 = 1200 minutes, which is 20:00.
		String[] times = new String[25];
		for (int i = 0; i < times.length; i++) {
			int minutes = 8 * 60 + i * 30;
			// For example, i = 3 gives 570 minutes, shown as "09:30".
			times[i] = String.format("%02d:%02d", minutes / 60, minutes % 60);
		}
		// The only group key is the single "开始时间" entry, so the wheel has one column of times.
		mCitisDatasMap.put(mProvinceDatas[0], times);
	}

	/**
	 * 打开相机拍照，结果带缩略图（extra "data"）回到onActivityResult，请求码9
	 */
	public void photo() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, TAKE_PICTURE);
	}
}
