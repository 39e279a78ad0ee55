/*
 * Base activity that holds popup fields, all null until other code assigns them, and a Handler
 * created with the activity on the constructing thread's Looper.
 */
package hg.eht.com.ecarehg.ParentsActivity;

import android.app.Activity;
import android.os.Handler;

import ui.MainDiaLogPopupwindow;
import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class E_caer_Hg_Activity extends Activity{
	public loadingDiaLogPopupwindow mDialog = null;
	public loadingTimeoutPopupwindow mTimeout = null;
	public NoDataPopupwindow mData = null;
	public MainDiaLogPopupwindow Dialog = null;
	public Handler mHandler = new Handler();
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After destruction, mHandler refers to a new Handler, not the instance created with the
		// activity.
		mHandler = new Handler();
	}
}
