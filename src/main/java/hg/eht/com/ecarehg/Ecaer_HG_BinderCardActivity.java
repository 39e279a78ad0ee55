/*
 * Lets a user bind a bank card: the real name comes from the local SQLite user record, the bank
 * name is picked on a separate screen and returned through onActivityResult, and the card number
 * is typed in. checkButton runs after every card-number edit and after each bank pick, and enables
 * confirm only when the number passes StringUtils.checkBankCard and the name, bank and city labels
 * are non-empty. Confirm shows the dialog and posts the data from a background thread. That thread
 * reports to mHandler with what 1 for failure or 2 for a server reply, and the handler closes the
 * dialog and opens the success screen or shows a toast.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.StringUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

public class Ecaer_HG_BinderCardActivity  extends E_caer_Hg_Activity{
    /**
     * Holds the last server reply; binderCardRunnable writes it on its worker thread, and mHandler
     * reads it only after message 2 arrives, so the read follows the write.
     */
    JSONExchange jsonExchange;
    /**
     * Stays null if the database query in init throws; binderCardRunnable reads its id and real
     * name.
     */
    UserClass userClass ;
    RelativeLayout back_button;
    LinearLayout linear_selectbank,linear_selectcity;
    TextView user_name,text_openbank,bank_city;
    EditText card_number;
    Button confirm_button;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_bindercard);
        // Dialog and mHandler are assigned here and in init rather than declared in this class;
        // Dialog is shown before each submit and dismissed by every handler message.
        Dialog= new MainDiaLogPopupwindow(this);
        linear_selectbank       = (LinearLayout) findViewById(R.id.linear_selectbank);
        back_button             = (RelativeLayout)findViewById(R.id.back_button);
        user_name               = (TextView)findViewById(R.id.user_name);
        confirm_button          = (Button)findViewById(R.id.confirm_button);
        text_openbank           = (TextView)findViewById(R.id.text_openbank);
        bank_city           = (TextView)findViewById(R.id.bank_city);
        card_number             = (EditText)findViewById(R.id.card_number);
        init();
    }
    Boolean isTimer=false;
    boolean cardNumberEdit=false;
    /**
     * Sent as the type extra to the success screen, where 1 selects the bind-card texts.
     */
    int binderCard=1;
    private  void init(){
        try {
            serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
            userClass = sqliteCRUD.query();
            // The name label is filled only when both id and real name exist; otherwise it keeps
            // the layout's text, and checkButton judges that text for emptiness.
            if(userClass.getUserId()!=null && userClass.getRealName()!=null){
                user_name.setText(userClass.getRealName());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        linear_selectbank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(Ecaer_HG_BinderCardActivity.this,Ecaer_HG_SelectBankActivity.class);
                // Request code 1, though onActivityResult branches only on the result code.
                startActivityForResult(intent,1);
            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });



        card_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-checked on each keystroke so the button tracks the current number; for
                // example, removing a digit makes checkBankCard fail and disables the button
                // again.
                checkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                // Network work runs off the main thread, and results reach the UI only through
                // mHandler.
                new Thread(new binderCardRunnable()).start();

            }
        });
        mHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Dismissed before the switch, so the dialog closes on both the failure and the
                // reply path.
                Dialog.dismiss();
                switch (msg.what) {
                    case 1:
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.ehutong_http_error),Toast.LENGTH_SHORT).show();
                        isTimer=false;
                        break;
                    case 2:
                        isTimer=false;
                        // ErrorCode 0 means the server accepted the card; any other code shows the
                        // server's ErrorMessage instead.
                        if (jsonExchange.ErrorCode==0){
                            Intent intent = new Intent(Ecaer_HG_BinderCardActivity.this,Ecaer_HG_BinderCardSuccessActivity.class);
                            intent.putExtra("type",binderCard);
                            startActivity(intent);
                        } else {
                            Toast.makeText(Ecaer_HG_BinderCardActivity.this,jsonExchange.ErrorMessage,Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Builds the JSON body from the stored user, the typed card number and the chosen bank name,
     * then posts it to the service/userBank/add path under the base URL resource.
     */
    public  class binderCardRunnable implements Runnable {

        @Override
        public void run() {
            try {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("userId",userClass.getUserId());
                jsonObject.put("realName",userClass.getRealName());
                jsonObject.put("bankNumber",card_number.getText().toString().trim());
                jsonObject.put("bankName",text_openbank.getText().toString().trim());
                // The city is sent as a fixed literal, not read from bank_city.
                jsonObject.put("bankCity","上海");
                jsonExchange  =JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+"service/userBank/add",jsonObject);
                // State false means no usable reply came back, so message 1 shows the generic
                // network error; true sends message 2 whatever the ErrorCode.
                if(jsonExchange.State){
                    if (jsonExchange.ErrorCode==0){
                    }
                    Message msg=new Message();
                    msg.what=2;
                    mHandler.sendMessage(msg);
                    return;
                }else{
                    Message msg=new Message();
                    msg.what=1;
                    mHandler.sendMessage(msg);
                    return;
                }
            }catch (Exception e){
                // Any exception while building or posting, including one from a null userClass,
                // ends in the same network-error message.
                mHandler.sendEmptyMessage(1);
            }

        }
    };

    /**
     * Public with a View parameter so the layout can bind it as a click handler; opens the
     * card-binding agreement page in the web screen.
     */
    public void btnCardUrl(View view){
        Intent intent = new Intent(this,E_care_HG_WebActivity.class);
        intent.putExtra("title","绑定银行卡服务协议");
        intent.putExtra("isLoad",true);
        intent.putExtra("url",getResources().getString(R.string.ehutong_url) + "mobile/procotol/procotol_card.html");
        startActivity(intent);
    }


    private void checkButton(){
        // Stays false for an empty number, so checkBankCard is never called with an empty string.
        boolean info=false;
        //////////填写完用户注册信息后方可完成验证
        if(card_number.getText().toString().length()>0){
            info= StringUtils.checkBankCard(card_number.getText().toString());
        }
        if(info && user_name.getText().toString().length()>0 && text_openbank.getText().toString().length()>0&& bank_city.getText().toString().length()>0){
            confirm_button.setBackgroundResource(R.drawable.e_button_style);
            confirm_button.setEnabled(true);
        }else{
            confirm_button.setBackgroundResource(R.drawable.e_button_disable_style);
            confirm_button.setEnabled(false);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK carries a selection; its bank extra fills the bank label and re-runs
        // checkButton, so the button can enable without another keystroke.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle bundle = data.getExtras();
                text_openbank.setText(bundle.getString("bank"));
                checkButton();
                break;
            case Activity.RESULT_FIRST_USER:
                break;
            case Activity.RESULT_CANCELED:
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }




}
