/*
 * Base activity for fragment hosts: it holds public popup fields and a Handler for subclasses to
 * assign and use.
 */
package fragment.ParentsFragment;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import ui.MainDiaLogPopupwindow;
import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 放Fragment的页面的基类，与ParentsActivity.E_caer_Hg_Activity有同样的弹窗和Handler字段
 */
public class E_caer_Hg_FragmentActivity extends FragmentActivity {
	public loadingDiaLogPopupwindow mDialog = null;
	public loadingTimeoutPopupwindow mTimeout = null;
	public NoDataPopupwindow mData = null;
	public MainDiaLogPopupwindow Dialog = null;
	/**
	 * Created when the activity is constructed, so it runs on that thread's looper. Code that
	 * sends through this field uses whatever Handler the field holds at the moment of sending.
	 */
	public Handler mHandler = new Handler();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 换掉子类的Handler，退出后线程再发的消息不再进子类的处理
		mHandler = new Handler();
	}
}
