/*
 * Shows a crash screen with no title bar whose confirm button restarts the app at the home page.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

public class E_care_HG_CrashView extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_popupwindow_crash);
            findViewById(R.id.btn_confirm).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	Intent intent = new Intent(E_care_HG_CrashView.this, Ecare_HG_HomePage.class);
                    // NEW_TASK with CLEAR_TASK discards the current task, so the home page becomes
                    // its only activity. NO_ANIMATION skips the transition.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
        	});
        }  catch (Exception e) {
		}
    }
}
