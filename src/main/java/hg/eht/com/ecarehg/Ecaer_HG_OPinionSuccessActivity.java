/*
 * Shows a confirmation screen whose close button opens Ecare_HG_HomePage and finishes this screen,
 * so back does not return to it.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class Ecaer_HG_OPinionSuccessActivity extends Activity {
    Button opinion_close;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecaer_hg_opinion_success);
        opinion_close = (Button)findViewById(R.id.opinion_close);
        opinion_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Ecaer_HG_OPinionSuccessActivity.this,Ecare_HG_HomePage.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
