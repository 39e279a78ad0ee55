/*
 * Collects a feedback message, enables the submit button once the text has at least six
 * characters, and posts the message with the stored user's id and account to the feedback service.
 * A click shows the inherited loading popup and runs SmbitThread on a new thread; that thread
 * stores the reply in jsonExchange and reports the outcome to mHandler as code 1, 2 or 3. mHandler
 * is built by init() at the end of onCreate, so it exists before any click; it runs on the main
 * thread, opens the success screen or shows a toast, and then dismisses the popup.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.serveSqliteCRUD;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

public class Ecaer_HG_OpinionFBActivity extends Ecare_HG_EditView {
    ImageView back;
    Button fabiao;
    EditText mCustom_edittext;
    RelativeLayout back_button;
    private TextView other_char_hint ;
    serveSqliteCRUD sqliteCRUD;
    private JSONExchange jsonExchange;

    private TextView left_word_num ;
    /** 记录光标的位置 */
    private int editStart;
    private int editEnd;
    private CharSequence temp;
    private Boolean isTimer=false;
    private static final int MAX_INPUT_NUM = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ecaer__hg__opinion_fb);

        fabiao = (Button) findViewById(R.id.fabiao);
        mCustom_edittext = (EditText) findViewById(R.id.custom_edittext);
        other_char_hint = (TextView) findViewById(R.id.other_char_hint);
        back = (ImageView) findViewById(R.id.back);
        left_word_num = (TextView) findViewById(R.id.left_word_num);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //注册监听, 意见框字数监听
        mCustom_edittext.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private int selectionEnd;
            // 监听到的文本
            private CharSequence temp;

            // Both earlier callbacks refresh temp, so by afterTextChanged it holds the current
            // text whose length decides the button state.
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                temp = s;

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                temp = s;
            }

            @Override
            public void afterTextChanged(Editable s) {
                /** 得到光标开始和结束位置 */
                editStart = mCustom_edittext.getSelectionStart();
                editEnd = mCustom_edittext.getSelectionEnd();
                // 至少6个字符才能提交
                if(temp.length()>0&&temp.length()>=6) {
                    fabiao.setEnabled(true);
                    fabiao.setTextColor(Color.WHITE);
                    fabiao.setBackgroundResource(R.drawable.e_button_style);

                }else{
                    fabiao.setEnabled(false);
                    fabiao.setTextColor(Color.WHITE);
                    fabiao.setBackgroundResource(R.drawable.e_button_disable_style);

                }

            }
        });

        fabiao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trimmed before the check, so six spaces pass the watcher's length test and
                // enable the button, but a click then finds nothing and does nothing.
                String advice_info = mCustom_edittext.getText().toString().trim();
                if(advice_info.length() > 0){
                    // A new popup is made on every click and stored in the inherited Dialog field,
                    // which the handler dismisses when a result arrives.
                    Dialog = new MainDiaLogPopupwindow(Ecaer_HG_OpinionFBActivity.this);
                    //显示窗口
                    //设置layout在PopupWindow中显示的位置
                    Dialog.showAtLocation((View) findViewById(R.id.head),
                            Gravity.TOP, 0, 0);

                    // The HTTP post runs off the main thread; its result comes back only through
                    // mHandler messages.
                    new Thread(new SmbitThread()).start();


                }

            }
        });
        init();
    }

    public void init() {

        /*
         * mHandler.sendMessage 消息处理 http请求返回结果 1 为请求成功 2 请求超时
		 * 3 服务器返回错误
		 */
        // 实例化Handler
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Codes come from SmbitThread: 1 when the request succeeded with ErrorCode 0, 3
                // when the server answered with another error code, 2 when the request failed or
                // threw.
                switch (msg.what) {

                    case 1:
                        isTimer = false;
                        if (jsonExchange.ErrorCode == 0) {
                            Intent intent = new Intent(Ecaer_HG_OpinionFBActivity.this, Ecaer_HG_OPinionSuccessActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this form and everything below it,
                            // so Back from the success screen cannot return here.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            // 提示失败原因

                            Toast.makeText(Ecaer_HG_OpinionFBActivity.this,
                                    jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();

                        }
                        break;
                    case 2:
                        // The timeout toast appears only while the popup is still showing;
                        // otherwise the message only reaches the dismiss below.
                        if (Dialog.isShowing()) {
                            Toast.makeText(getApplicationContext(),
                                    "请求超时，请稍后再试", Toast.LENGTH_SHORT).show();
                            Dialog.dismiss();
                            isTimer = false;
                        }
                        break;
                    case 3:
                        Toast.makeText(getApplicationContext(),
                                jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
                // Runs after every code, so the popup closes whether the submission succeeded,
                // failed or timed out.
                Dialog.dismiss();
            }
        };

    }
    /**
     * 验证提交字符
     */
    private boolean isContentValid(String content) {

        for (int i = 0; i < content.length(); i++) {
            // Tests one char at a time and returns false at the first one that does not encode to
            // a single byte.
            String value = content.substring(i, i + 1);
            if (!isInputValid(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 只允许单字节字符
     */
    private boolean isInputValid(String s) {

        // getBytes() uses the platform default charset: under UTF-8, "a" gives one byte and
        // passes, while a Chinese character gives three bytes and fails.
        byte[] ch_array = s.getBytes();
        return ch_array.length == 1;
    }

    /**
     * 提交意见的http请求
     */
    public class   SmbitThread implements Runnable {

        @Override
        public void run() {
            try {
                // The local user record is queried twice, once for the id and once for the
                // account; if query() throws or returns null, the exception is caught below and
                // reported as code 2.
                sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("feedbackPerson",sqliteCRUD.query().getUserId());
                jsonObject.put("feedbackRole","1");
                // Trimmed the same way as in the click check, so the text sent is the text that
                // passed it.
                jsonObject.put("feedbackContent", mCustom_edittext.getText().toString().trim());
                jsonObject.put("feedbackPhone", sqliteCRUD.query().getUserAccount());
                // 调用http请求
                jsonExchange = JsonObjectFactory.HttpPostData(
                        getResources().getString(
                                R.string.ehutong_url)
                                + "service/SuggestionFeedback/add", jsonObject);
                //请求成功
                if (jsonExchange.State) {
                    //提交成功
                    if (jsonExchange.ErrorCode == 0) {
                        // Reached only when the POST to ehutong_url plus
                        // service/SuggestionFeedback/add completed and returned ErrorCode 0.
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        //提交失败
                        Message msg = new Message();
                        // The server answered but rejected the feedback; the handler shows
                        // jsonExchange.ErrorMessage.
                        msg.what = 3;
                        mHandler.sendMessage(msg);
                    }

                } else {
                    //请求出错
                    Message msg = new Message();
                    // State false means the request itself failed; the handler shows it as a
                    // timeout.
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                }
                //异常处理
            } catch (Exception e) {
                // Any exception, such as a JSON or user lookup failure, is reported like a failed
                // request.
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }
    }
}
