/*
 * Shows a crash notice and returns the user to the splash screen from either the cancel button or
 * the Back key, each time starting a fresh task that clears the current one.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class Ecaer_HG_ProgramCrash extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_program_crash);

        init();
    }
    public void init(){
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Ecaer_HG_ProgramCrash.this, Ecaer_HG_SplashActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
            }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled by restarting the splash screen instead of finishing, yet the method
        // returns false for it; every other key gets the default handling.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Intent i = new Intent(Ecaer_HG_ProgramCrash.this, Ecaer_HG_SplashActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }else{
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
