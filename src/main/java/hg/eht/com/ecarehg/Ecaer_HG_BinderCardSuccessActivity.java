/*
 * Shows a result screen whose title and description are chosen by the integer type extra, and
 * sends every way out of it to the money screen. init maps type 0, 1 and 2 to their texts. The
 * back view, the confirm button and the hardware back key all start
 * Ecare_HG_Personalinformation_MyMoney with FLAG_ACTIVITY_CLEAR_TOP. If that screen is already in
 * the task, this flag finishes the activities above it instead of stacking a new copy on top.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Ecaer_HG_BinderCardSuccessActivity extends Activity{
    RelativeLayout back_button;
    Button confirm_button;
    TextView text_title,text_type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_bindercard_success);
        back_button=(RelativeLayout)findViewById(R.id.back_button);
        confirm_button=(Button)findViewById(R.id.confirm_button);
        text_title=(TextView)findViewById(R.id.text_title);  //标题
        text_type=(TextView)findViewById(R.id.text_type);   //说明
        init();
    }
    int type;
    private void init(){
        // A missing extra yields 4, which falls to the default branch and leaves both texts as the
        // layout defines them.
        type=getIntent().getIntExtra("type",4);
        switch (type){
            case 0:
                text_title.setText("实名认证");
                text_type.setText("上传身份证快照成功,等待审核");
                break;
            case 1:
                text_title.setText("绑定银行卡");
                text_type.setText("绑定银行卡成功");
                break;
            case 2:
                text_title.setText("绑定银行卡");
                text_type.setText("绑定银行卡修改成功");
                break;
            default:
                break;
        }
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent();
                intent.setClass(Ecaer_HG_BinderCardSuccessActivity.this,Ecare_HG_Personalinformation_MyMoney.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent();
                intent.setClass(Ecaer_HG_BinderCardSuccessActivity.this,Ecare_HG_Personalinformation_MyMoney.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent= new Intent();
            intent.setClass(this,Ecare_HG_Personalinformation_MyMoney.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Returning false after starting the money screen skips super.onKeyDown, so this
            // activity's default back handling does not run here.
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
