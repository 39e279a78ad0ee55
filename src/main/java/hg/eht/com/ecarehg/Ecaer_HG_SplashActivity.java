/*
 * Routes app start after a two-second splash: an AppConfig.status of -1 marks first launch and
 * leads to the guide, and a status of 1 leads to the home page.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Ecaer_HG_SplashActivity extends Activity {

    // 延迟 2秒
    private final int SPLASH_DISPLAY_LENGHT = 2000;

    /**
     * The delay in both branches is SPLASH_DISPLAY_LENGHT, in milliseconds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_splash);
        AppConfig config = AppConfig.sharedInstance();
        // -1 表示首次启动, 进入引导页
        if (config.status == -1) {
            // Status is set to 1 and saved before the delayed jump, so the next launch goes to the
            // home page even if the guide is left early.
            config.status = 1;
            config.savePreference();
            // The no-argument Handler binds to the main thread's looper; the runnable runs there
            // after the delay and finishes the splash, so back does not return to it.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent mainIntent = new Intent(
                            Ecaer_HG_SplashActivity.this,
                            Ecaer_HG_GuideActivity.class);
                    Ecaer_HG_SplashActivity.this.startActivity(mainIntent);
                    Ecaer_HG_SplashActivity.this.finish();
                }
            }, SPLASH_DISPLAY_LENGHT);
        } else if (config.status == 1) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent mainIntent = new Intent(
                            Ecaer_HG_SplashActivity.this,
                            Ecare_HG_HomePage.class);
                    Ecaer_HG_SplashActivity.this.startActivity(mainIntent);
                    Ecaer_HG_SplashActivity.this.finish();
                }
            }, SPLASH_DISPLAY_LENGHT);
        }
    }

}
