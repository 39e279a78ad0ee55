/*
 * Shows why a qualification certification was rejected and lets the user restart it. On the first
 * window focus, a background thread fetches the reason, stores the reply in the shared
 * jsonExchange field and posts a code to mHandler. The handler runs on the main thread, reads that
 * field, and either fills the reason text or shows a toast. The re-upload button runs a second
 * request whose code 3 opens the certification form with the authId returned by the server.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecaer_HG_Qualification_FailActivity extends E_caer_Hg_Activity
{
    Button re_upload;
    TextView text_rejectReason;
    /**
     * Written by whichever request thread ran last and read by mHandler when its message arrives,
     * so a newer request can replace the reply before an older message is handled.
     */
    JSONExchange jsonExchange;
    RelativeLayout back_button;
    UserClass userClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecare_hg_qualification_unaccept_certification);
        re_upload = (Button) findViewById(R.id.re_upload);
        back_button = (RelativeLayout) findViewById(R.id.back_button);
        text_rejectReason = (TextView) findViewById(R.id.text_rejectReason);

        // The user record comes from the local SQLite store. Its user id goes into both request
        // URLs, and the focus handler skips the fetch when the id is null.
        serveSqliteCRUD sqliteCRUD=new serveSqliteCRUD(getApplicationContext());
        userClass=sqliteCRUD.query();

        // init creates mHandler, which the request threads started later from onWindowFocusChanged
        // post to.
        init();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // The popups are made on the first focus gain, so this runs once per activity. If
            // there is no connection or no user id then, the reason is not fetched.
            if (Dialog==null){
                Dialog = new MainDiaLogPopupwindow(Ecaer_HG_Qualification_FailActivity.this);
                mTimeout=new loadingTimeoutPopupwindow(Ecaer_HG_Qualification_FailActivity.this,updateListener);
                // Connectivity is checked before the loading popup is shown, so an offline device
                // gets neither the popup nor the request.
                if (JsonObjectFactory.isHttpConnected(Ecaer_HG_Qualification_FailActivity.this,  findViewById(R.id.title_list))) {
                    if (userClass.getUserId()!=null){
                        Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                        new Thread(new SmbitThread()).start();
                    }
                }
            }
        }
    }
    public void init(){
        re_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {
                    @Override
                    public void onClick(View v) {
                        // No loading popup is shown before this request, unlike the reason fetch;
                        // the handler still dismisses both popups when the reply arrives.
                        new Thread(new rzSmbitThread()).start();
                    }
                });
            }
        });

        findViewById(R.id.btn_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL dials the fixed number straight away instead of opening the dialer,
                // which on Android needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                startActivity(intent);
            }
        });

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Handles codes 1, 2 and 3 from the request threads. Both popups are dismissed first for
        // every code, and any JSON parsing failure is caught and only printed, leaving the screen
        // as it was.
        mHandler=new Handler(){
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                try {
                    Dialog.dismiss();
                    mTimeout.dismiss();
                    switch (msg.what) {
                        //获取认证信息失败原因
                        case 1:
                            // ErrorCode 0 means the server accepted the call. Message holds JSON
                            // text whose "result" member is converted to a string and parsed again
                            // as an object, and rejectReason is read from that object.
                            if (jsonExchange.ErrorCode == 0) {
                                JSONObject jsonObj = new JSONObject(jsonExchange.Message);
                                JSONObject jsonObject = new JSONObject(jsonObj.get("result").toString());
                                text_rejectReason.setText(jsonObject.get("rejectReason").toString());
                            }else {
                                Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;

                        // Sent when the request thread saw State false or threw, so the call did
                        // not complete.
                        case 2:
                            Toast.makeText(getApplicationContext(), "网络不通，请检查您的网络", Toast.LENGTH_SHORT).show();
                            break;

                        //重新提交认证
                        case 3:
                            if (jsonExchange.ErrorCode==0){
                                JSONObject jsonObj=new JSONObject(jsonExchange.Message);
                                JSONObject jsonObject=new JSONObject(jsonObj.get("result").toString());
                                // authId comes from the same nested "result" object shape that
                                // case 1 reads.
                                String authId= jsonObject.get("authId").toString();
                                Intent intent=new Intent(Ecaer_HG_Qualification_FailActivity.this,Ecaer_HG_QualificationCertification_Many_Activity.class);
                                intent.putExtra("ifAdd",false);
                                intent.putExtra("authId",authId);
                                startActivity(intent);
                            }else {
                                Toast.makeText(getApplicationContext(),jsonExchange.ErrorMessage,Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            };
        };

    }
    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            // Posts an empty JSON body to getAuth1 with the user id in the path. It posts 1 when
            // the exchange completed (State true), and 2 when it did not or threw. Server-side
            // errors still arrive as 1 and are sorted out through ErrorCode.
            try {
                JSONObject jsonObject=new JSONObject();
                jsonExchange= JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userAuth/getAuth1/"+userClass.getUserId(),jsonObject);
                if (jsonExchange.State) {
                    Message msg=new Message();
                    msg.what=1;
                    mHandler.sendMessage(msg);
                }else if (!jsonExchange.State){
                    Message msg=new Message();
                    msg.what=2;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg=new Message();
                msg.what=2;
                mHandler.sendMessage(msg);
            }
        }
    }
    public class rzSmbitThread implements Runnable {
        @Override
        public void run() {
            // Sends the same request to the same getAuth1 URL as SmbitThread; only the success
            // code differs. It posts 3, so the handler opens the form instead of showing the
            // reason.
            try {
                JSONObject jsonObject=new JSONObject();
                jsonExchange= JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/userAuth/getAuth1/"+userClass.getUserId(),jsonObject);
                if (jsonExchange.State) {
                    Message msg=new Message();
                    msg.what=3;
                    mHandler.sendMessage(msg);
                }else if (!jsonExchange.State){
                    Message msg=new Message();
                    msg.what=2;
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                Message msg=new Message();
                msg.what=2;
                mHandler.sendMessage(msg);
            }
        }
    }

    //loadingTimeoutPopupwindow点击事件
    private View.OnClickListener updateListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Retry action handed to the timeout popup: it re-checks connectivity, shows the
            // loading popup again and re-runs the reason fetch. When offline, nothing happens
            // here.
            if (JsonObjectFactory.isHttpConnected(Ecaer_HG_Qualification_FailActivity.this,  findViewById(R.id.title_list))) {
                Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
                new Thread(new SmbitThread()).start();
            }
        }
    };
}
