/*
 * Shows that real-name verification passed and displays the expiry text passed in
 * "expirationTime"; the back button finishes the screen.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * 实名认证已通过：显示认证状态与有效期（extra "expirationTime"）
 */
public class Ecaer_HG_Qualification_SuccessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_qualification_success_certification);
        TextView text_expirationTime = (TextView) findViewById(R.id.text_expirationTime);
        // The extra is shown exactly as passed, with no date formatting.
        text_expirationTime.setText(getIntent().getStringExtra("expirationTime"));
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
