/*
 * Shows the password-change confirmation screen, where the back button and the OK button both play
 * the shared click animation and then open the personal information edit screen.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ui.ImageFactory;

public class Ecaer_HG_PassWActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecaer_hg_password_ok_show);
        init();
    }
    public void init() {
        View back_button = findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Navigation runs in the animation's callback, so the press effect plays first;
                // NEW_TASK with CLEAR_TASK drops this screen and everything beneath it from the
                // back stack.
                ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Ecaer_HG_PassWActivity.this, Ecare_HG_Personalinformation_Edit.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                });

            }
        });
        // Same action as the back button; the screen offers no other destination.
        View ok_button = findViewById(R.id.ok_button);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(Ecaer_HG_PassWActivity.this, Ecare_HG_Personalinformation_Edit.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                });

            }
        });
    }

}
