/*
 * Shows the password-change success screen, where the next button and the back area each just
 * finish the activity and return to the screen beneath it.
 */
package hg.eht.com.ecarehg;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

public class Ecare_HG_Edit_Password_SetSuccess extends Ecare_HG_EditView{
    RelativeLayout back_button;
    Button next_button;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstances().addActivity(this);
        // The no-title feature has to be requested before setContentView, since Android throws
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_edit_password_success);
        next_button=(Button)findViewById(R.id.next_button);
        back_button=(RelativeLayout)findViewById(R.id.back_button);
        next_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
