/*
 * Lets the logged-in user rate a carer for an order and post that rating to the server. The order,
 * carer and avatar URL arrive as intent extras, and the user id comes from the local user table;
 * the avatar is fetched on a background thread at startup. Choosing good or poor sets the rating
 * bar, whose listener stores the score and enables submit. Submitting shows the inherited popup
 * and starts SmbitThread, which posts the form and reports to the inherited mHandler with what 0
 * or 1; on an accepted evaluation the handler returns RESULT_OK and finishes.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RatingBar;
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

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;

public class Ecare_HG_Evaluation extends E_caer_Hg_Activity {
    String orderId, userId, paramedicId;
    JSONExchange jsonExchange;
    private Button btn_canel, btn_submit;
    RatingBar mRatingBar1;
    /**
     * Last rating reported by the bar and sent as satisfaction; it stays 0 until the bar changes,
     * and the bar's listener keeps submit disabled while it is 0.
     */
    float currentRating1;
    EditText base_text;
    /**
     * Sent as evaluationType: 0 after choosing good, 1 after choosing poor, and 0 if neither radio
     * was ever picked.
     */
    int isGod;
    RadioGroup group1;
    ImageView user_head;
    String headUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_evaluation);
        init();
    }

    private void init() {
        try {
            getIntent();
            // Dialog and mHandler are not declared in this class, so they come from
            // E_caer_Hg_Activity; both must be set here before submit is tapped, because the click
            // and the worker thread use them.
            Dialog=new MainDiaLogPopupwindow(this);
            serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
                    getApplicationContext());
            UserClass userClass = sqliteCRUD.query();
            userId = userClass.getUserId();
            paramedicId=getIntent().getStringExtra("paramedicId");
            orderId=getIntent().getStringExtra("orderId");
            headUrl=getIntent().getStringExtra("headImage");
            user_head=(ImageView)findViewById(R.id.user_head);
            group1=(RadioGroup) findViewById(R.id.praise_radiogroup);
            // setRating also fires the rating bar's listener, so picking good sets the score to 3
            // and poor to 1, and either choice enables submit through RatingBarChange1.
            // mRatingBar1 is bound a few lines later, which works because this callback only runs
            // on a tap after init returns.
            group1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.god_radio:
                            mRatingBar1.setRating(3.0f);
                            isGod=0;
                            break;

                        case R.id.poor_radio:
                            mRatingBar1.setRating(1.0f);
                            isGod=1;
                            break;
                    }
                }
            });
            base_text= (EditText) findViewById(R.id.base_text);
            findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            btn_submit = (Button) findViewById(R.id.confirm_button);
            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is anchored below the title list and stays until mHandler
                    // dismisses it; the worker thread always sends exactly one message, so it
                    // always closes.
                    Dialog.showAsDropDown(findViewById(R.id.title_list));
                    new Thread(new SmbitThread()).start();
                }
            });
            btn_submit = (Button) findViewById(R.id.confirm_button);
            mRatingBar1 = (RatingBar) findViewById(R.id.room_ratingbar3);
            mRatingBar1.setOnRatingBarChangeListener(new RatingBarChange1());
            new Thread(loadHttpImageRunnable).start();
            // 页面信息返回处理Handler
            mHandler = new Handler() {
                // Runs on the main thread and dismisses the popup first for either outcome. what 0
                // means the HTTP exchange succeeded, but the server may still reject the
                // evaluation with a nonzero ErrorCode, whose ErrorMessage is shown while the
                // screen stays open.
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Dialog.dismiss();
                    switch (msg.what) {
                        case 0: // 成功
                            if (jsonExchange.ErrorCode == 0) {
                                Toast.makeText(getApplicationContext(),
                                        "评价成功",
                                        Toast.LENGTH_SHORT).show();

                                // RESULT_OK tells a caller that started this screen for a result
                                // that the evaluation was saved.
                                Ecare_HG_Evaluation.this.setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        jsonExchange.ErrorMessage,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                            case 1: // 失败
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
        } catch (Exception e) {

        }
    }

    public class SmbitThread implements Runnable {
        public void run() {
            // One Message is built here and sent at the end whatever happens, so the handler
            // always receives what 0 or 1.
            Message msg = new Message();

            try {
                JSONObject jsonObject = new JSONObject();


                jsonObject.put("orderId", orderId);
                jsonObject.put("userId", userId);
                jsonObject.put("paramedicId", paramedicId);
                jsonObject.put("satisfaction", currentRating1);
                // The comment is trimmed before sending: "  clean room  " goes out as "clean
                // room", and a comment of only spaces goes out as an empty string.
                if (base_text.getText().toString().trim().length() > 0) {
                    jsonObject.put("evaluationComment", base_text.getText().toString().trim());
                } else {
                    jsonObject.put("evaluationComment", "");
                }
                // jsonExchange is written here on the worker thread and read by mHandler only
                // after the message is sent.
                jsonObject.put("evaluationType", isGod);
                // 执行提交数据
                jsonExchange = JsonObjectFactory.HttpPostData(
                        getResources().getString(R.string.ehutong_url)
                                + "service/order/orderEvaluation", jsonObject);

                // A false State and any thrown exception, from the network or from building the
                // JSON, both end as what 1, the generic network error toast.
                if (jsonExchange.State) { // 提交成功
                    msg.what = 0;
                } else if (!jsonExchange.State) { // 提交失败
                    msg.what = 1;
                }

            } catch (Exception e) {
                msg.what = 1;
            }
            mHandler.sendMessage(msg);
        }
    }



    private class RatingBarChange1 implements RatingBar.OnRatingBarChangeListener {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating,
                                    boolean fromUser) {
            // Submit is enabled only for a positive rating: 3.0 or 1.0 from the radios, or any
            // nonzero value the user drags, turns it green; 0 greys it with text color #666666 and
            // disables it.
            currentRating1 = rating;
            if (currentRating1 > 0) {
                btn_submit.setTextColor(Color.WHITE);
                btn_submit.setEnabled(true);
                btn_submit.setBackgroundResource(R.drawable.e_button_green_style);
            } else {
                btn_submit.setTextColor(Color.parseColor("#666666"));
                btn_submit.setEnabled(false);
                btn_submit.setBackgroundResource(R.drawable.e_button_disable_style);
            }


        }

    }



    /**
     * Downloads headUrl with a 6000 ms connect timeout. It rounds the image with a corner radius
     * equal to its height, so a 120-pixel-high image gets 120-pixel corners, and shows it on the
     * main thread. Any failure, including a stream that does not decode, is only logged. The order
     * detail hands headUrl over as the extra "headImage"; the order list has none to give.
     */
    Runnable loadHttpImageRunnable = new Runnable() {
        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                URL myFileURL;
                myFileURL = new URL(headUrl);
                //获得连接
                HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
                conn.setConnectTimeout(6000);//设置超时
                conn.setDoInput(true);
                conn.setUseCaches(false);//不缓存
                InputStream is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
                bitmap=ImageFactory.toRoundCorner(bitmap,bitmap.getHeight());
                is.close();
                // The bitmap is copied to a final local so the anonymous Runnable can capture it,
                // and setImageBitmap is posted through runOnUiThread because views may only be
                // touched on the main thread.
                final Bitmap head = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        user_head.setImageBitmap(head);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
