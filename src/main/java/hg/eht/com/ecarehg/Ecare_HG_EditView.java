/*
 * Hides the soft keyboard when a touch starts somewhere ImageFactory.isShouldHideInput accepts for
 * the focused view, then lets normal touch dispatch continue for every subclass.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import ui.ImageFactory;

public class Ecare_HG_EditView extends E_caer_Hg_Activity {
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (ImageFactory.isShouldHideInput(v, ev)) {
                ImageFactory.hideSoftInput(v.getWindowToken(), getSystemService(Context.INPUT_METHOD_SERVICE));
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
