/*
 * Static information screen whose only behavior is the back button, wired in init to close the
 * activity.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class Ecaer_Hg_AboutWeActivity extends Activity {

	// 设置返回键
	RelativeLayout back_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecaer__hg__about_we);
		// 拿返回键
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		init();
	}

	/**
	 * Must run after back_button is looked up in onCreate, or the listener call hits null.
	 */
	public void init() {
		back_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
