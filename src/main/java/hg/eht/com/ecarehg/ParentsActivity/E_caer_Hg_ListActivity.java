/*
 * ListActivity counterpart of the plain base activity, with the same null popup fields and a
 * Handler created on the constructing thread's Looper.
 */
package hg.eht.com.ecarehg.ParentsActivity;

import android.app.ListActivity;
import android.os.Handler;

import ui.MainDiaLogPopupwindow;
import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class E_caer_Hg_ListActivity extends ListActivity{
	public loadingDiaLogPopupwindow mDialog = null;
	public loadingTimeoutPopupwindow mTimeout = null;
	public NoDataPopupwindow mData = null;
	public Handler mHandler = new Handler();
	public MainDiaLogPopupwindow Dialog = null;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After destruction, code reading mHandler gets a new Handler object.
		mHandler = new Handler();
	}
}
