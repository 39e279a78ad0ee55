/*
 * Runs the first registration step: checks the phone number as it is typed, then asks the server
 * whether the number is already taken. Each edit shows the clear button when there is text and
 * enables the register button only when FileUtil.isMobileNO accepts the number. A click checks
 * again with this class's isMobileNO, stores PhoneText, shows mDialog and starts SmbitThread. The
 * thread signals mHandler when the request went through and handler when it failed, and both
 * dismiss the dialog.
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
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;

public class Ecare_HG_Registered extends Ecare_HG_EditView {
    JSONExchange jsonExchange;
    private RelativeLayout login_clear_1;
    private EditText editphone;
    private Button register_button;
    /**
     * Created in onCreate before init, because both handlers and the click path use it.
     */
    MainDiaLogPopupwindow mDialog;
    /**
     * Set before SmbitThread starts; the thread builds the request from it and mHandler passes it
     * to the next screen.
     */
    private String PhoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstances().addActivity(this);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
        setContentView(R.layout.activity_ecare_hg_register);
        mDialog = new MainDiaLogPopupwindow(Ecare_HG_Registered.this);
        init();
    }

    private void init() {
        login_clear_1 = (RelativeLayout) findViewById(R.id.btn_clear_1);
        login_clear_1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                editphone.setText("");
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        editphone = (EditText) findViewById(R.id.phoneText);
        register_button = (Button) findViewById(R.id.register_button);
        editphone.addTextChangedListener(new TextWatcher() {

            // The clear button follows whether there is text, and the register button follows the
            // FileUtil check on each edit.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editphone.getText().length() > 0) {
                    login_clear_1.setVisibility(View.VISIBLE);
                } else {
                    login_clear_1.setVisibility(View.GONE);
                }
                if (FileUtil.isMobileNO(editphone.getText().toString())) {
                    register_button.setEnabled(true);
                    register_button.setBackgroundResource(R.drawable.e_button_style);
                } else {
                    register_button.setEnabled(false);
                    register_button.setBackgroundResource(R.drawable.e_button_disable_style);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        editphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // The clear button shows only while the field has focus and holds text.
                if (hasFocus && editphone.getText().length() > 0) {
                    login_clear_1.setVisibility(View.VISIBLE);
                } else {
                    login_clear_1.setVisibility(View.GONE);
                }
            }
        });
        register_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {
                    @Override
                    public void onClick(View v) {
                        // An empty field and a bad format each show their own toast and start no
                        // request.
                        if (editphone.getText().toString().length() > 0) {
                            if (isMobileNO(editphone.getText().toString())) {
                                PhoneText = editphone.getText().toString();
                                mDialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                                new Thread(new SmbitThread()).start();
                            } else
                                Toast.makeText(getApplicationContext(), "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getApplicationContext(), "手机号码不能为空", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    public boolean isMobileNO(String mobiles) {
        // matches() tests the whole string, so an accepted number is exactly 11 digits: a 1, then
        // 3, 5, 7 or 8, then nine more digits; an extra digit fails.
        String telRegex = "[1][3578]\\d{9}";// "[1]"代表第1位为数字1，"[3578]"代表第二位可以为3、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字
        // Null or empty input is rejected before the regex runs.
        if (TextUtils.isEmpty(mobiles))
            return false;
        else
            return mobiles.matches(telRegex);
    }

    /**
     * Gets the reply when the request went through; ErrorCode 0 means the number is free and opens
     * the code screen with it under "phoneText", and every other code is shown as the number
     * already being registered.
     */
    Handler mHandler = new Handler() {
        // 覆写这个方法，处理消息
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mDialog.dismiss();
            if (jsonExchange.ErrorCode == 0) {
                Intent intent = new Intent(Ecare_HG_Registered.this, Ecare_HG_Registered_Code.class);
                intent.putExtra("phoneText", PhoneText);
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), "手机号码已经被注册", Toast.LENGTH_SHORT).show();
            }

        }
    };
    /**
     * Gets the failure path from SmbitThread, both a false State and an exception, and shows a
     * generic network error.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
            mDialog.dismiss();
            super.handleMessage(msg);
        }
    };


    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            try {
                // The number is appended as is to the URL path.
                jsonExchange = JsonObjectFactory.GET(getResources().getString(R.string.ehutong_url) + "service/user/validateRepeat/" + PhoneText);
                if (jsonExchange.State) {
                    // The messages carry no data; the reply is told apart only by which handler
                    // gets the message.
                    Message msg = new Message();
                    mHandler.sendMessage(msg);
                } else if (!jsonExchange.State) {
                    Message msg = new Message();
                    handler.sendMessage(msg);
                }
            } catch (Exception ex) {
                Message msg = new Message();
                handler.sendMessage(msg);
            }
        }
    }
}
