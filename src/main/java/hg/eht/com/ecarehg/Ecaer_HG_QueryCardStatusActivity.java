/*
 * Bank card binding screen that first loads the user's stored card and then lets the user submit
 * new details. The first window focus starts a GET whose reply, posted to mHandler as code 3 (or 4
 * on failure), fills the name, masked card number, bank, city and bankId. Typing in the card field
 * or picking a bank re-runs checkButton, which enables submit only when every field is filled and
 * the number passes the bank card check. Submitting posts the details on a background thread: code
 * 1 with ErrorCode 0 opens the success screen, and code 2 reports a network error. The background
 * threads and the handler share the jsonExchange field.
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
import ui.loadingTimeoutPopupwindow;

public class Ecaer_HG_QueryCardStatusActivity extends E_caer_Hg_Activity {
    RelativeLayout back_button;
    TextView bank_city;
    Button confirm_button;
    LinearLayout linear_selectbank,linear_selectcity;
    TextView text_openbank;
    EditText card_number;
    JSONExchange jsonExchange;
    Boolean isTimer =  false;
    UserClass userClass;
    /**
     * Set only from the loaded card record and sent back as-is on submit; it stays null if the
     * load did not succeed.
     */
    String bankId;
    TextView user_name;
    boolean cardNumberEdit=false;
    int status;
    /**
     * Passed as the "type" extra to the success screen.
     */
    int binderCard=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_bindercard);
        linear_selectbank= (LinearLayout) findViewById(R.id.linear_selectbank);
        back_button= (RelativeLayout) findViewById(R.id.back_button);
        user_name= (TextView) findViewById(R.id.user_name);
        confirm_button= (Button) findViewById(R.id.confirm_button);
        text_openbank= (TextView) findViewById(R.id.text_openbank);
        bank_city= (TextView) findViewById(R.id.bank_city);
        card_number= (EditText) findViewById(R.id.card_number);
        init();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // The popups are created once, on the first focus gain. No connectivity or user-id
            // check runs before this fetch; a failure comes back as code 4.
            if (Dialog==null){
                Dialog = new MainDiaLogPopupwindow(Ecaer_HG_QueryCardStatusActivity.this);
                mTimeout=new loadingTimeoutPopupwindow(Ecaer_HG_QueryCardStatusActivity.this,updateListener);
                Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                new Thread(new SmbitThread()).start();
            }
        }
    }

    private void init(){
        try {
            serveSqliteCRUD sqliteCRUD =new serveSqliteCRUD(getApplicationContext());
            userClass=sqliteCRUD.query();
            // The name is shown only when both the id and the real name exist. If the query
            // throws, the exception is printed and userClass keeps its previous value, null on
            // first run.
            if (userClass.getUserId()!=null&&userClass.getRealName()!=null){
                user_name.setText(userClass.getRealName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // onTextChanged also fires for programmatic setText, so the masked number written by the
        // load reply re-runs checkButton too.
        card_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        linear_selectbank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Ecaer_HG_QueryCardStatusActivity.this,Ecaer_HG_SelectBankActivity.class);
                // Request code 1; onActivityResult ignores the request code and reacts only to
                // RESULT_OK.
                startActivityForResult(intent, 1);
            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading popup shown here is dismissed by code 1, and by code 2 while it is
                // still showing.
                Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                new Thread(new binderCardRunnable()).start();
            }
        });
        mHandler=new Handler(){
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case 1:
                        Dialog.dismiss();
                        isTimer = false;
                        // ErrorCode 0 opens the success screen and then calls App's exit; any
                        // other code shows the server's error message.
                        if (jsonExchange.ErrorCode == 0) {
                            Intent intent = new Intent(Ecaer_HG_QueryCardStatusActivity.this,Ecaer_HG_BinderCardSuccessActivity.class);
                            intent.putExtra("type",binderCard);
                            startActivity(intent);
                            App.getInstances().exit();
                        }else{
                            Toast.makeText(Ecaer_HG_QueryCardStatusActivity.this, jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;

                    case 2:
                        // The error is reported only while the loading popup is up, so a failure
                        // message arriving after it was dismissed shows nothing.
                        if (Dialog.isShowing()){
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                            Dialog.dismiss();
                            isTimer = false;
                        }
                        break;

                    case 3:
                        try {
                            Dialog.dismiss();
                            mTimeout.dismiss();
                            if (jsonExchange.ErrorCode==0){
                                JSONObject jsonObj=new JSONObject(jsonExchange.Message);
                                JSONObject jsonObject=new JSONObject(jsonObj.get("result").toString());

                                // Masks the card number as the first four digits, a space, one
                                // asterisk per middle digit minus three, a space, then the last
                                // four. For 6222021234567890 (16 digits) the middle is 8 digits,
                                // giving 5 asterisks: "6222 ***** 7890". A number shorter than 8
                                // characters makes substring throw before any view is set; the
                                // catch prints it and the fields stay unchanged.
                                String four_number=jsonObject.get("bankNumber").toString().substring(0,4);
                                String number=jsonObject.get("bankNumber").toString().substring(4,jsonObject.get("bankNumber").toString().length()-4);
                                StringBuffer stringBuffer=new StringBuffer();
                                stringBuffer.append(four_number);
                                stringBuffer.append(" ");
                                for (int i=0;i<number.length()-3;i++){
                                    stringBuffer.append("*");
                                }
                                stringBuffer.append(" ");
                                String number_four=jsonObject.get("bankNumber").toString().substring(jsonObject.get("bankNumber").toString().length()-4,jsonObject.get("bankNumber").toString().length());
                                stringBuffer.append(number_four);

                                // Setting card_number triggers the TextWatcher, so checkButton
                                // re-evaluates against the masked text.
                                user_name.setText(jsonObject.get("realName").toString());
                                card_number.setText(stringBuffer.toString());
                                text_openbank.setText(jsonObject.get("bankName").toString());
                                bank_city.setText(jsonObject.get("bankCity").toString());
                                // Kept for the update request that the confirm button sends.
                                bankId=jsonObject.get("bankId").toString();
                            }else {
                                Toast.makeText(getApplicationContext(),jsonExchange.ErrorMessage,Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        // Load failure: both popups are dismissed before the fixed network message
                        // is shown.
                        Dialog.dismiss();
                        mTimeout.dismiss();
                        Toast.makeText(getApplicationContext(), "网络不通，请检查您的网络", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    private void checkButton(){
        // info stays false for empty card text, so StringUtils.checkBankCard runs only on
        // non-empty input. The button is enabled only when info is true and the name, bank and
        // city views all hold text; otherwise it gets the disabled style.
        boolean info = false;
        if (card_number.getText().toString().length()>0){
            info = StringUtils.checkBankCard(card_number.getText().toString());
        }
        if (info && user_name.getText().toString().length()>0 && text_openbank.getText().toString().length()>0  && bank_city.getText().toString().length()>0){
            confirm_button.setBackgroundResource(R.drawable.e_button_style);
            confirm_button.setEnabled(true);
        }else {
            confirm_button.setBackgroundResource(R.drawable.e_button_disable_style);
            confirm_button.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, so a cancelled picker leaves the bank text unchanged. On
        // RESULT_OK the "bank" extra replaces the bank name and the button state is rechecked.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle bundle = data.getExtras();
                text_openbank.setText(bundle.getString("bank"));
                checkButton();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 共用的银行卡布局上的服务协议链接
    public void btnCardUrl(View view){
        // Opens the card service agreement page in the in-app web screen. The public (View)
        // signature matches what an XML android:onClick handler requires.
        Intent intent = new Intent(this,E_care_HG_WebActivity.class);
        intent.putExtra("title","绑定银行卡服务协议");
        intent.putExtra("isLoad",true);
        intent.putExtra("url",getResources().getString(R.string.ehutong_url) + "mobile/procotol/procotol_card.html");
        startActivity(intent);
    }

    public class binderCardRunnable implements Runnable {
        @Override
        public void run() {
            // Posts bankId from the loaded record, the real name from the local user, the trimmed
            // card number and bank name, and a fixed city string instead of the bank_city text.
            // Code 1 is sent whenever the exchange completes, whatever its ErrorCode, and the
            // handler checks that code. State false or any exception sends 2.
            try {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("bankId",bankId);
                jsonObject.put("realName",userClass.getRealName());
                jsonObject.put("bankNumber",card_number.getText().toString().trim());
                jsonObject.put("bankName",text_openbank.getText().toString().trim());
                jsonObject.put("bankCity","上海");
                jsonExchange= JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userBank/update",jsonObject);
                if (jsonExchange.State) {
                    if (jsonExchange.ErrorCode==0){

                    }
                    Message msg=new Message();
                    msg.what=1;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg=new Message();
                    msg.what=2;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                mHandler.sendEmptyMessage(2);
            }
        }
    }

    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            try {
                // Loads the stored card with a GET to userBank followed by the user id. State true
                // posts 3; State false or an exception posts 4.
                jsonExchange= JsonObjectFactory.HttpGet(getResources().getString(R.string.ehutong_url) + "service/userBank/"+userClass.getUserId());
                if (jsonExchange.State) {
                    Message msg=new Message();
                    msg.what=3;
                    mHandler.sendMessage(msg);
                }else if (!jsonExchange.State){
                    Message msg=new Message();
                    msg.what=4;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg=new Message();
                msg.what=4;
                mHandler.sendMessage(msg);
            }
        }
    }

    //loadingTimeoutPopupwindow点击事件
    private View.OnClickListener updateListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Retry for the timeout popup: only when connected does it show the loading popup and
            // re-run the card load.
            if (JsonObjectFactory.isHttpConnected(Ecaer_HG_QueryCardStatusActivity.this,  findViewById(R.id.title_list))) {
                Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                new Thread(new SmbitThread()).start();
            }
        }
    };
}
