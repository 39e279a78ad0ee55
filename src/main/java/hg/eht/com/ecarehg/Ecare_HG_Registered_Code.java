/*
 * Screen for signing up a new account with a phone number, an SMS code and a password. Tapping the
 * code button runs CodeThread off the UI thread to request an SMS for the entered number. On
 * success CodeTrueThread posts a once-per-second countdown to CodeTrueHandler; on failure
 * codeHandler restores the button. Registering posts the form on a worker thread, stores the
 * returned user in the local SQLite table, and reports back through mHandler or handler. Both
 * worker paths write the shared jsonExchange field, which the handlers later read for
 * ErrorMessage.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.message.UmengRegistrar;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import org.json.JSONObject;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;
import ui.NetWorkUtils;

/**
 * 用户注册
 */
public class Ecare_HG_Registered_Code extends Ecare_HG_EditView {
        private EditText phoneText,editpassword, editcode;
        private TextView showText;
        JSONExchange jsonExchange;             //对象实现接口返回类
        private Button CodeButton,register_button;
        MainDiaLogPopupwindow mDialog;
        /**
         * Snapshot of the code and password, taken on the UI thread just before the register
         * thread starts, so the request sends the values that passed validation at tap time.
         */
        private String CodeText,PasswordText;
        /**
         * Push registration id fetched in onCreate and sent as deviceToken; the register thread
         * fetches it again if it is still null.
         */
        String device_token;
        /**
         * Tappable areas that clear the code (1), password (2) and phone (3) fields; each is shown
         * or hidden by its field's watcher and focus listener.
         */
        private RelativeLayout login_clear_1,login_clear_2,login_clear_3;
        /**
         * Created during activity construction, so it runs on the UI thread; it receives the
         * registration result, with arg1 holding the server ErrorCode, where 0 means success.
         */
        Handler mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The progress popup shown before the request is dismissed on every reply, success
                // or not.
                mDialog.dismiss();
                if( msg.arg1==0){
                    Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
                    Intent intent=new Intent(Ecare_HG_Registered_Code.this, Ecare_HG_HomePage.class);
                    // NEW_TASK together with CLEAR_TASK drops this screen and everything beneath
                    // it from the back stack, so Back on the home page does not return to
                    // registration.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else
                {
                    // ErrorMessage comes from the jsonExchange the register thread wrote just
                    // before posting this message.
                    Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        };
        /**
         * Used when the registration request got no usable response (State false) or failed on
         * its reply. It shows the generic network error.
         */
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                mDialog.dismiss();
                super.handleMessage(msg);
            }
        };
        /**
         * Receives each countdown tick from CodeTrueThread, with arg1 as the seconds left. Ticks
         * 60 down to 1 show the remaining time, e.g. arg1=37 gives "已发送(37S)"; the tick with 0
         * restores the selected style, re-enables the button and offers a resend.
         */
        final Handler CodeTrueHandler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.arg1>0){
                    CodeButton.setText("已发送("+msg.arg1+"S)");
                    showText.setText("验证码已发送到手机"+phoneText.getText().toString());
                }
                else
                {
                    CodeButton.setBackgroundResource(R.drawable.code_button_selected_style);
                    CodeButton.setEnabled(true);
                    CodeButton.setText("重新发送");
                }
                super.handleMessage(msg);
            }
        };
        /**
         * Handles a failed SMS request. what=1 means no usable response or an exception, so the
         * generic network error is shown; what=2 means the server replied with a nonzero
         * ErrorCode, so its ErrorMessage is shown. Either way the button returns to its initial
         * enabled state so the user can retry.
         */
        final Handler codeHandler = new Handler() {
            public void handleMessage(Message msg) {
                if(msg.what==1)
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                }
                else if(msg.what==2)
                {
                    Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                }
                CodeButton.setBackgroundResource(R.drawable.code_button_selected_style);
                CodeButton.setEnabled(true);
                CodeButton.setText("获取验证码");
                super.handleMessage(msg);
            }
        };
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            App.getInstances().addActivity(this);
            // requestWindowFeature has to be called before setContentView; Android rejects it once
            // content has been set.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The popup is created before init so every click path and handler can show or dismiss
            // it.
            mDialog = new MainDiaLogPopupwindow(this);
            device_token= UmengRegistrar.getRegistrationId(this.getApplicationContext());
            setContentView(R.layout.activity_ecare_hg_register_code);
            // init looks views up by id, so it needs the layout set on the previous line.
            init();
        }
    /**
     * Looks up every view and attaches the listeners. Some watchers reference editpassword,
     * editcode and register_button, which are assigned further down this method; because listeners
     * only run on user input, all of them are set by then.
     */
    private void init(){
        login_clear_1=(RelativeLayout)findViewById(R.id.btn_clear_1);
        login_clear_2=(RelativeLayout)findViewById(R.id.btn_clear_2);
        login_clear_3=(RelativeLayout)findViewById(R.id.btn_clear_3);
        login_clear_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editcode.setText("");
            }
        });
        login_clear_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editpassword.setText("");
            }
        });
        login_clear_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneText.setText("");
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        phoneText=(EditText)findViewById(R.id.phoneText);
        phoneText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon tracks whether the field holds any text at all.
                if(phoneText.getText().length()>0){
                    login_clear_3.setVisibility(View.VISIBLE);
                }
                else
                {
                    login_clear_3.setVisibility(View.GONE);
                }
                // Shared enabling rule used by all three watchers: password and code each at least
                // six characters, and a valid mobile number. Example: a 6-character password with
                // a 4-character code leaves the button disabled until the code reaches six.
                if(editpassword.getText().length()>5 && editcode.getText().length()>5 && isMobileNO(phoneText.getText().toString())){
                    register_button.setEnabled(true);
                    register_button.setBackgroundResource(R.drawable.e_button_style);
                }
                else
                {
                    register_button.setEnabled(false);
                    register_button.setBackgroundResource(R.drawable.e_button_disable_style);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        phoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // On focus the phone clear icon appears only for a complete valid number, whereas
                // the text watcher shows it for any text; losing focus always hides it.
                if (hasFocus && isMobileNO(phoneText.getText().toString())) {
                    login_clear_3.setVisibility(View.VISIBLE);
                }
                else
                {
                    login_clear_3.setVisibility(View.GONE);
                }
            }
        });
        showText=(TextView)findViewById(R.id.show_title);


        editpassword=(EditText)findViewById(R.id.password_text);
        editpassword.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                if(editpassword.getText().length()>0){
                    login_clear_2.setVisibility(View.VISIBLE);
                }
                else
                {
                    login_clear_2.setVisibility(View.GONE);
                }
                // The rule is re-checked here because any of the three fields can be the last one
                // the user edits.
                if(editpassword.getText().length()>5 && editcode.getText().length()>5 && isMobileNO(phoneText.getText().toString())){
                    register_button.setEnabled(true);
                    register_button.setBackgroundResource(R.drawable.e_button_style);
                }
                else
                {
                    register_button.setEnabled(false);
                    register_button.setBackgroundResource(R.drawable.e_button_disable_style);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear icon appears only while the field is focused and not empty; losing
                // focus hides it.
                if (hasFocus && editpassword.getText().length()>0 ) {
                    login_clear_2.setVisibility(View.VISIBLE);
                }
                else
                {
                    login_clear_2.setVisibility(View.GONE);
                }
            }
        });
        editcode=(EditText)findViewById(R.id.code_text);
        CodeButton=(Button)findViewById(R.id.newcode_button);
        CodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty number is rejected before the format check so the user gets the more
                // specific message.
                if(phoneText.getText().toString().length()<=0){
                    Toast.makeText(getApplicationContext(),"手机号码不能为空",Toast.LENGTH_SHORT).show();
                }
                else {
                    if(isMobileNO(phoneText.getText().toString())){
                        // Disabling the button before the thread starts stops repeated taps from
                        // sending several SMS requests; codeHandler or the countdown's final tick
                        // enables it again.
                        CodeButton.setEnabled(false);
                        CodeButton.setText("发送中...");
                        CodeButton.setBackgroundResource(R.drawable.code_button_false_style);
                        // The network call runs off the UI thread; its outcome comes back through
                        // codeHandler or the countdown thread.
                        new Thread(new CodeThread()).start();
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(),"手机号码格式不正确",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        register_button=(Button)findViewById(R.id.register_button);

        editcode.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                if(editcode.getText().length()>0){
                    login_clear_1.setVisibility(View.VISIBLE);
                }
                else
                {
                    login_clear_1.setVisibility(View.GONE);
                }
                if(editpassword.getText().length()>5 && editcode.getText().length()>5 && isMobileNO(phoneText.getText().toString())){
                    register_button.setEnabled(true);
                    register_button.setBackgroundResource(R.drawable.e_button_style);
                }
                else
                {
                    register_button.setEnabled(false);
                    register_button.setBackgroundResource(R.drawable.e_button_disable_style);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus && editcode.getText().length()>0) {
                    login_clear_1.setVisibility(View.VISIBLE);
                }
                else
                {
                    login_clear_1.setVisibility(View.GONE);
                }
            }
        });

        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The real registration logic runs inside the animation callback that
                // ImageFactory.animateClickView invokes.
                ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {
                    @Override
                    public void onClick(View v) {
                        // The watchers' rule is checked again at tap time, before the field values
                        // are read.
                        if(editcode.getText().toString().length()>5 && editpassword.getText().toString().length()>5 && isMobileNO(phoneText.getText().toString()))
                        {
                            CodeText=editcode.getText().toString();
                            PasswordText=editpassword.getText().toString();
                            // Without a connection no popup or thread is started; only a toast is
                            // shown.
                            if(NetWorkUtils.isNetworkConnected(Ecare_HG_Registered_Code.this))
                            {
                                // Progress popup anchored at the top of the title view; every
                                // outcome below dismisses it through a handler.
                                mDialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP,0,0);
                                new Thread() {

                                    @Override
                                    public void run() {
                                        try {
                                            // Retries the push id lookup in case it was not yet
                                            // available when onCreate ran.
                                            if(device_token==null)
                                            {
                                                device_token=UmengRegistrar.getRegistrationId(getApplicationContext());
                                            }
                                            JSONObject jsonObject=new JSONObject();
                                            jsonObject.put("userAccount", phoneText.getText());
                                            jsonObject.put("smscode", CodeText);
                                            jsonObject.put("password", PasswordText);
                                            jsonObject.put("deviceType", "android");
                                            jsonObject.put("deviceToken", device_token);
                                            jsonObject.put("cityCode", "310100");
                                            // Blocking POST to the base URL from resources plus
                                            // the regist path; the result goes into the shared
                                            // jsonExchange that mHandler reads later.
                                            jsonExchange=JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)+"service/user/regist",jsonObject);

                                            if(jsonExchange.State)
                                            {
                                                // The reply is parsed only when ErrorCode is 0:
                                                // Message holds JSON whose "result" object carries
                                                // userId, invitationCode and userAccount.
                                                if(jsonExchange.ErrorCode==0)
                                                {
                                                    JSONObject jsonObjectR=new JSONObject(jsonExchange.Message);
                                                    JSONObject resultObj=new JSONObject(jsonObjectR.get("result").toString());
                                                    serveSqliteCRUD sqliteCRUD=new serveSqliteCRUD(getApplicationContext());
                                                    // Any existing row for this userId is deleted first,
                                                    // so the insert below leaves a single local record
                                                    // for the user.
                                                    sqliteCRUD.delete(resultObj.get("userId").toString());
                                                    UserClass userClass=new UserClass();
                                                    userClass.setUserId(resultObj.get("userId").toString());
                                                    userClass.setInvitationCode(resultObj.get("invitationCode").toString());
                                                    // Fields the server does not return get
                                                    // placeholders: an empty nickname and head image,
                                                    // and realName "未认证".
                                                    userClass.setNickName("");
                                                    userClass.setRealName("未认证");
                                                    userClass.setHeadImage("");
                                                    userClass.setUserAccount(resultObj.get("userAccount").toString());
                                                    sqliteCRUD.insert(userClass);
                                                }
                                                // Posted for success and for server-side errors
                                                // alike; mHandler branches on arg1.
                                                Message msg = new Message();
                                                msg.arg1 = jsonExchange.ErrorCode;
                                                mHandler.sendMessage(msg);
                                            }
                                            else if(!jsonExchange.State)
                                            {
                                                Message msg = new Message();
                                                handler.sendMessage(msg);
                                            }
                                        }
                                        catch(Exception err){
                                            Message msg = new Message();
                                            handler.sendMessage(msg);
                                        }
                                    }}.start();
                            }
                            else
                            {
                                Toast.makeText(getApplicationContext(), "手机当前状态没有网络,请设置您的网络",Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "验证码或手机号码格式不正确",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
    /**
     * Public with a single View parameter, the signature a layout onClick attribute needs. It
     * opens the user service agreement in E_care_HG_WebActivity, passing a title, the isLoad flag
     * and a URL built from the base URL resource.
     */
    public void RegisteredUrl(View v){
        Intent intent=new Intent(Ecare_HG_Registered_Code.this,E_care_HG_WebActivity.class);
        intent.putExtra("title","在线服务协议");
        intent.putExtra("isLoad",true);
        intent.putExtra("url", getResources().getString(R.string.ehutong_url)+"mobile/procotol/procotol_user.html");
        startActivity(intent);
    }

    public boolean isMobileNO(String mobiles){
            String telRegex = "[1][3578]\\d{9}";//"[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
            // Null or empty input returns false before any matching; matches() must cover the
            // whole string, so exactly 11 digits are needed. Example: "13812345678" passes, while
            // "14812345678" and "1381234567" fail.
            if (TextUtils.isEmpty(mobiles)) return false;
            else return mobiles.matches(telRegex);
    }
    /**
     * Requests an SMS code for the current number with a blocking GET and routes the outcome:
     * ErrorCode 0 starts the countdown thread, a nonzero ErrorCode posts what=2, and no usable
     * response or any exception posts what=1 to codeHandler.
     */
    public class CodeThread implements Runnable
    {
        public void run() {
            try {
                jsonExchange= JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url)+"service/user/sendSms/" + phoneText.getText().toString());
                if (jsonExchange.State) {
                    if (jsonExchange.ErrorCode == 0)
                    {
                        new Thread(new CodeTrueThread()).start();
                    }
                    else {
                        Message msg = new Message();
                        msg.what = 2;
                        codeHandler.sendMessage(msg);
                    }
                }
                else
                {
                    Message msg = new Message();
                    msg.what = 1;
                    codeHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 1;
                codeHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Posts 61 ticks one second apart, with arg1 = 60, 59, …, 0; the final tick of 0 is what makes
     * CodeTrueHandler enable the button again.
     */
    public class CodeTrueThread implements Runnable
    {
        public void run() {
            int count=60;
            // 计数只在一次成功的等待后减少
            while(count>=0) {
                try {

                    Message message = new Message();
                    message.arg1 = count;
                    CodeTrueHandler.sendMessage(message);
                    Thread.sleep(1000);
                    count--;
                } catch (Exception err) {

                }
            }
        }
    }
}
