/*
 * Sends a recommendation for an order: the ids come in as Intent extras, and the OK button posts
 * them to the orderRecommend service on a worker thread. SmbitThread stores the reply in
 * jsonExchange and sends a Message to mHandler, which closes the loading dialog, shows the outcome
 * and, on success, opens the order list. The back button, the cancel button and the Back key also
 * open the order list, in a new cleared task, instead of returning to the previous screen.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;

import org.json.JSONObject;

public class Ecaer_HG_RecommendActivity extends Activity {

    JSONExchange jsonExchange;
    /**
     * Read from the launching Intent in init; a missing extra is null, and JSONObject.put with a
     * null value leaves that key out of the request.
     */
    private String paramedicId, userId, orderId;
    private LoadingProgress dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecaer_hg_recommend_show);
        init();
    }

    public void init() {
        try {
            // Created before the buttons are wired, since the OK handler shows it.
            dialog = new LoadingProgress(this, R.style.LoadingProgressStyle);

            paramedicId = getIntent().getStringExtra("paramedicId");
            userId = getIntent().getStringExtra("userId");
            orderId = getIntent().getStringExtra("orderId");

            findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                    new Thread(new SmbitThread()).start();
                }
            });
            findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Ecaer_HG_RecommendActivity.this, Ecare_HG_My_Order_List.class);
                    // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from the
                    // order list cannot return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
            findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Ecaer_HG_RecommendActivity.this, Ecare_HG_My_Order_List.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        } catch (Exception e) {

        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Dismissed for every reply, failures included, since SmbitThread sends a Message even
            // after an exception.
            dialog.dismiss();
            switch (msg.what) {
                case 0:
                    // ErrorCode 0 means success: the toast shows and the order list replaces the
                    // task; otherwise the server's message is shown and the screen stays.
                    if (jsonExchange.ErrorCode == 0) {
                        Toast.makeText(getApplicationContext(), "推荐成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Ecaer_HG_RecommendActivity.this, Ecare_HG_My_Order_List.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    // what 1 covers both a reply with State false and any exception raised while
                    // building or sending the request.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    public class SmbitThread implements Runnable {

        @Override
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("paramedicId", paramedicId);
                jsonObject.put("userId", userId);
                jsonObject.put("orderId", orderId);
                // 发送Http请求
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/orderRecommend", jsonObject);
                if (jsonExchange.State == true) {
                    msg.what = 0;
                } else if (jsonExchange.State == false) {
                    msg.what = 1;
                }
            } catch (Exception e) {
                msg.what = 1;
            }
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is intercepted so it leads to the order list rather than the previous screen.
            Intent intent = new Intent(this, Ecare_HG_My_Order_List.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


}
