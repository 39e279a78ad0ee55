/*
 * Loads the stored user's identity verification record and shows the name, sex, ID number, audit
 * status and the front and back ID card photos. When the window gains focus with a connection, it
 * shows the loading popup and starts SmbitThread, which posts to the getAuth1 service and reports
 * to mHandler with code 1 or 2. mHandler, on the main thread, parses the nested JSON into the
 * views, cleans the two photo URLs and starts two download threads. Each download stores its
 * bitmap in a field and tells imgHandler which ImageView to fill; updateListener, handed to the
 * timeout popup, repeats the request.
 */
package hg.eht.com.ecarehg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

/**
 *
 * 资质认证审核进度
 */
public class Ecaer_HG_QualificationCertification_Many_DetailsActivity extends E_caer_Hg_Activity {

    private JSONExchange jsonExchange;
    private RelativeLayout back_button ;
    private TextView submit_bnt;
    private UserClass userClass;
    private TextView name_text;
    private TextView dentity_card_text;
    TextView sex_text;
    private ImageView img1;
    private ImageView img2;
    private PopupWindow timePopupWindow = null;
    TextView status_text;
    private String pCurrentStr;
    //超时后重新加载
    private View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Retry path: quits if isHttpConnected reports no connection, otherwise reshows the
            // popup and reruns the request. It relies on Dialog existing, which holds because this
            // listener is only handed to mTimeout, created together with Dialog in
            // onWindowFocusChanged.
            if(!JsonObjectFactory.isHttpConnected(Ecaer_HG_QualificationCertification_Many_DetailsActivity.this,findViewById(R.id.title_list))) {
                return;
            }

            Dialog.showAtLocation((View) findViewById(R.id.title_list),
                    Gravity.TOP, 0, 0);

            new Thread(new SmbitThread()).start();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ecaer_hg_inservicen_info);
        // The user record is read once here; SmbitThread later takes the user id from it to build
        // the request path.
        serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
        userClass = sqliteCRUD.query();
        init();
        // Bound after init(), which works because only imgHandler uses them, and its messages are
        // handled after onCreate returns.
        img1 = (ImageView) findViewById(R.id.img1);
        img2 = (ImageView) findViewById(R.id.img2);
    }

    public void init() {

        sex_text = (TextView) findViewById(R.id.sex_text);
        status_text = (TextView) findViewById(R.id.status_text);
        back_button =  (RelativeLayout) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        name_text = (TextView) findViewById(R.id.name_text);
        dentity_card_text = (TextView) findViewById(R.id.dentity_card_text);
        /*
         * mHandler.sendMessage 消息处理 http请求返回结果 1 为请求成功 2 请求失败
         */
        // 实例化Handler
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Handles the SmbitThread outcome on the main thread; both popups are closed first
                // so every code leaves the screen usable.
                try {
                    // 窗口消失
                    Dialog.dismiss();
                    // 超时布局隐藏
                    mTimeout.dismiss();
                    switch (msg.what) {

                        case 1:

                            // Code 1 still requires ErrorCode 0; otherwise the server's
                            // ErrorMessage is shown and the views are left as they were.
                            if (jsonExchange.ErrorCode == 0) {
                                JSONObject obj =new JSONObject(jsonExchange.Message);

                                // The reply is nested: jsonExchange.Message is a JSON string whose
                                // result value is parsed again as a second object; a missing key
                                // throws, and the catch below only prints it, leaving later views
                                // unset.
                                String result = obj.get("result").toString();

                                JSONObject parent1 = new JSONObject(result);

                                String authId = parent1.get("authId").toString();
                                String realName = parent1.get("realName").toString();
                                String birthdate = parent1.get("birthdate").toString();
                                String sex = parent1.get("sex").toString();
                                String idCard = parent1.get("idCard").toString();
                                String idCardObverse = parent1.get("idCardObverse").toString();
                                String idCardReverse = parent1.get("idCardReverse").toString();
                                String auditStatus = parent1.get("auditStatus").toString();
                                // auditStatus 1, 0 and 2 map to verified, under review and failed;
                                // any other value leaves status_text unchanged.
                                if(auditStatus.equals("1")){
                                    status_text.setText("已认证");
                                }
                                else  if(auditStatus.equals("0")){
                                    status_text.setText("审核中");
                                }
                                else  if(auditStatus.equals("2")){
                                    status_text.setText("认证失败");
                                }
                                name_text.setText(realName);
                                // Only sex "0" shows female; any other value shows male.
                                if(sex.equals("0")){
                                    sex_text.setText("女");
                                }else{
                                    sex_text.setText("男");

                                }
                                dentity_card_text.setText(idCard);
                                // 去掉图片地址中的转义符、方括号和引号
                                String id_z = idCardObverse.replace("\\","");
                                // A value such as [\"a.jpg\"] becomes a.jpg after removing
                                // backslashes, then ], then [, then quotes; the reverse side is
                                // cleaned the same way into id_f3.
                                String id_z1= id_z.replace("]","");
                                String id_z2= id_z1.replace("[","");
                                id_z3=id_z2.replace("\"","");
                                String id_f = idCardReverse.replace("\\","");
                                String id_f1= id_f.replace("]","");
                                String id_f2= id_f1.replace("[","");
                                id_f3=id_f2.replace("\"","");
                                // Both photos download in parallel; id_z3 and id_f3 are set before
                                // the threads start, so each thread sees its URL.
                                new Thread(loadHttpImageRunnable).start();

                                new Thread(loadHttpImageRunnable1).start();
                            } else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
                                        .show();
                            }

                            break;
                        // Code 2 covers both a failed request and any exception in SmbitThread.
                        case 2:
                            Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Runs on every focus gain, but the Dialog null check limits the request to the first
            // gain with a connection; if isHttpConnected fails, Dialog stays null and the check
            // repeats on the next focus gain.
            if(Dialog == null){
                if(JsonObjectFactory.isHttpConnected(Ecaer_HG_QualificationCertification_Many_DetailsActivity.this,findViewById(R.id.title_list))){
                    Dialog = new MainDiaLogPopupwindow(
                            Ecaer_HG_QualificationCertification_Many_DetailsActivity.this);
                    //超时布局初始化
                    mTimeout = new loadingTimeoutPopupwindow(
                            Ecaer_HG_QualificationCertification_Many_DetailsActivity.this,
                            updateListener);
                    //显示窗口
                    //设置layout在PopupWindow中显示的位置
                    Dialog.showAtLocation((View) findViewById(R.id.title_list),
                            Gravity.TOP, 0, 0);

                    // Started only after Dialog and mTimeout exist, because mHandler dismisses
                    // both when the result arrives.
                    new Thread(new SmbitThread()).start();
                }
            }
        }
    }

    /**
     * Front and back photo URLs, written by mHandler before the download threads start.
     */
    String id_z3;
    String id_f3;
    Bitmap bitmap;
    Runnable loadHttpImageRunnable = new Runnable() {

        @Override
        public void run() {


            // Downloads the front photo from id_z3; once a status is read it reports code 1 to
            // imgHandler whether or not it is 200, and on a non-200 status bitmap keeps its
            // previous value.
            try {

                // 创建URL
                URL myFileURL = new URL(id_z3);
                // 建立连接
                HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
                // Only the connect timeout is set, 6000 ms; no read timeout is set here.
                conn.setConnectTimeout(6000);//设置超时间为6秒
                conn.setDoInput(true);  //设置允许输入
                conn.setUseCaches(false);  //设置不使用缓存
                //　获取输入流
                final InputStream is = conn.getInputStream();

                // The input stream is requested before the status check, so a failure that makes
                // getInputStream throw goes to the catch rather than the else branch.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //　这一步还是在new的线程中，下载图片发给handler，Android机的主线程进行显示
                    bitmap = BitmapFactory.decodeStream(is);
                    Message msg = new Message();
                    msg.what = 1;
                    imgHandler.sendMessage(msg);

                } else {
                    Message msg = new Message();
                    msg.what = 1;
                    imgHandler.sendMessage(msg);
                    Toast.makeText(getApplication(), "请求失败", Toast.LENGTH_SHORT).show();
                }
                is.close();//记得结束时关闭连接
            } catch (Exception e) {
                // On an exception no message is sent, so img1 is not filled and only the stack
                // trace is printed.
                e.printStackTrace();


            }

        }
    };

    Bitmap bitmap1;
    /**
     * Same download for the back photo: reads id_f3, fills bitmap1 and reports code 2.
     */
    Runnable loadHttpImageRunnable1 = new Runnable() {

        @Override
        public void run() {

            try {

                // 创建URL
                URL myFileURL = new URL(id_f3);
                // 建立连接
                HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
                conn.setConnectTimeout(6000);//设置超时间为6秒
                conn.setDoInput(true);  //设置允许输入
                conn.setUseCaches(false);  //设置不使用缓存
                //　获取输入流
                final InputStream is = conn.getInputStream();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //　这一步还是在new的线程中，下载图片发给handler，Android机的主线程进行显示
                    bitmap1 = BitmapFactory.decodeStream(is);
                    Message msg = new Message();
                    msg.what = 2;
                    imgHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = 2;
                    imgHandler.sendMessage(msg);
                    Toast.makeText(getApplication(), "请求失败", Toast.LENGTH_SHORT).show();
                }
                is.close();//记得结束时关闭连接
            } catch (Exception e) {
                e.printStackTrace();


            }
        }
    };

    /**
     * Created as a field while the activity is constructed on the main thread, so its messages run
     * there; bitmap and bitmap1 are written by the download threads before each sendMessage.
     */
    Handler imgHandler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Dialog.dismiss();
            // Code 1 fills the front image view and code 2 the back one; the popup is dismissed
            // again for each photo.
            switch (msg.what){
                case 1 :
                    img1.setImageBitmap(bitmap);
                    break;
                case 2 :
                    img2.setImageBitmap(bitmap1);
                    break;
                default: break;
            }

        }
    };



    /**
     * 获取认证信息
     */
    public class SmbitThread implements Runnable {

        @Override
        public void run() {
            try {

                JSONObject jsonObject = new JSONObject();

                // The request body is an empty JSON object; the user id travels in the path, after
                // getAuth1/.
                jsonExchange = JsonObjectFactory
                        .HttpPostData(
                                getResources().getString(
                                        R.string.ehutong_url)
                                        + "service/userAuth/getAuth1/"+userClass.getUserId(), jsonObject);
                // State true sends code 1 even when ErrorCode is non-zero; mHandler checks
                // ErrorCode itself.
                if (jsonExchange.State) {
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);

                } else {
                    if (!jsonExchange.State) {

                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);

                    }


                }
                //异常处理
            } catch (Exception e) {
                // Exceptions, such as userClass being null, are reported as code 2.
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }

        }
    }

    // 窗口退出
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = false;

        // Back closes the screen and returns false; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        } else {

            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }


}
