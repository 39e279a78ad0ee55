/*
 * On each touch-down, asks ImageFactory.isShouldHideInput about the focused view and the event,
 * and hides the soft input for that view's window when it returns true. Every event then goes on
 * to the superclass.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;

import ui.ImageFactory;

/**
 * 需要EditText的回收事件，继承此Activity
 */
public class Ecare_HG_EditListView extends E_caer_Hg_ListActivity {

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (ImageFactory.isShouldHideInput(v, ev)) {

				ImageFactory.hideSoftInput(v.getWindowToken(),
						getSystemService(Context.INPUT_METHOD_SERVICE));
			}
		}
		return super.dispatchTouchEvent(ev);
	}


}
