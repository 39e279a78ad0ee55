/*
 * Base activity for other screens: on each creation it keeps the soft keyboard hidden and starts a
 * SoftUpdate update check. It also gives subclasses shared popup fields and a Handler for posting
 * work.
 */
package hg.eht.com.ecarehg.ParentsActivity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import factory.SoftUpdate;

import ui.MainDiaLogPopupwindow;
import ui.NoDataPopupwindow;
import ui.loadingDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 * 公共父类
 */
public class E_caer_Hg_UpActivity  extends Activity {
	public loadingDiaLogPopupwindow mDialog = null;
    public loadingTimeoutPopupwindow mTimeout = null;
    public NoDataPopupwindow mData = null;
    public MainDiaLogPopupwindow Dialog = null;
    public Handler mHandler = new Handler();
   @Override
   protected void onDestroy() {
	   super.onDestroy();
	   // The Handler is replaced rather than cleared, so callbacks already queued on the old one
	   // are not removed by this line.
	   mHandler = new Handler();
   }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        SoftUpdate manager = new SoftUpdate(this);  // 转入检测升级
        manager.checkUpdate();
    }
}
