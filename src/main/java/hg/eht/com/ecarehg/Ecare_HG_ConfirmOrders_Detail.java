/*
 * Shows a confirmation screen for a care-service order, filling its views from three JSON strings
 * passed in the launching Intent: nurse details, order details and a coupon count. The user may
 * pick a coupon in another activity, and its result changes the payable amount shown and the
 * couponId sent later. Confirming posts the order on a background thread, and the avatar downloads
 * on a second thread. Both threads report back to the UI thread through messages. The inherited
 * mHandler opens payment, shows a server error or sets the avatar, while the local handler shows a
 * generic HTTP error.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.SystemDateUtils;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;

/**
 * Dialog and mHandler are not declared here, so they come from E_caer_Hg_Activity.
 */
public class Ecare_HG_ConfirmOrders_Detail extends E_caer_Hg_Activity {
    /**
     * Copied from the "Obj" extra in init and sent back unchanged in the confirm request.
     */
    String orderId,itemId,totalCount,cityCode;
    private int quote;
    private String paramedicId,sex;
    private ImageView head;
    private String headImage;
    /**
     * Null means no coupon is applied; only then does the request omit itemId, couponId and
     * phoneNumber.
     */
    private String couponId = null;
    /**
     * Pre-discount total as a decimal string (singleQuote times totalCount). It is the meetAmount
     * for the coupon list and the base the discount is subtracted from.
     */
    private String tradingPrice = "";
    /**
     * Kept so the label can be restored when a coupon result carries no discount.
     */
    private String coupon_count_text = "";
    private TextView tv_object_name;
    private TextView tv_serve_address;
    private TextView tv_time_start;
    private TextView tv_item_name;
    private TextView user_name_text;
    private TextView tv_item_text;
    private TextView all_money_value;
    private TextView real_money_value;
    private TextView coupon_count_value;
    private TextView age_text;
    private TextView sex_label;
    private TextView jobtitle,god_count_value,order_count;
    LinearLayout button_view;
    Bitmap bitmap = null;
    JSONExchange jsonExchange;
    RatingBar ratingBar;
    UserClass userClass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_confirm_orders_detail);
        // Created before init because the confirm button and both handlers show or dismiss it.
        Dialog = new MainDiaLogPopupwindow(this);
        init();
    }
    /**
     * Any exception here, such as a missing extra, a missing key or a non-numeric value, reaches
     * the catch at the end and closes the activity.
     */
    private void init(){
        try {
            @SuppressWarnings("static-access")
            Intent intent = this.getIntent();
            JSONObject jsonObj=new JSONObject(intent.getStringExtra("jsonContent"));
            JSONObject orderObj=new JSONObject(intent.getStringExtra("Obj"));
            JSONObject couponJson = new JSONObject(intent.getStringExtra("couponJson"));
            ratingBar=(RatingBar)findViewById(R.id.room_ratingbar);
            head = (ImageView)findViewById(R.id.user_head);
            sex_label=(TextView)findViewById(R.id.sex_label);
            coupon_count_value = (TextView)findViewById(R.id.coupon_count_value);
            tv_object_name = (TextView)findViewById(R.id.tv_object_name);
            tv_serve_address = (TextView)findViewById(R.id.tv_serve_address);
            tv_time_start = (TextView)findViewById(R.id.tv_time_start);
            tv_item_name = (TextView)findViewById(R.id.tv_item_name);

            tv_item_text=(TextView)findViewById(R.id.tv_item_text);
            all_money_value= (TextView)findViewById(R.id.all_money_value);
            real_money_value= (TextView)findViewById(R.id.real_money_value);
            // The count arrives as a string, e.g. "3" gives "可用3张" (3 available); 0 or less gives
            // the no-coupons text.
            if(Integer.parseInt(couponJson.getString("result"))>0){
                coupon_count_text = "可用"+couponJson.getString("result")+"张";
            }else{
                coupon_count_text = "暂无可用优惠劵";
            }
            coupon_count_value.setText(coupon_count_text);
            orderId = orderObj.getString("orderId");
            itemId = orderObj.getString("itemId");
            totalCount = orderObj.getString("totalCount");
            cityCode = orderObj.getString("cityCode");
            quote = Integer.parseInt(jsonObj.get("quote").toString());
            button_view = (LinearLayout)findViewById(R.id.button_view);
            paramedicId=jsonObj.get("paramedicId").toString();//护士id
            // Sex code 1 maps to 男 (male) and any other value to 女; the care recipient below uses
            // the same rule.
            if(Integer.parseInt(jsonObj.get("sex").toString())== 1)
                sex="男";
            else sex="女";
            sex_label.setText(sex);
            if(Integer.parseInt(orderObj.get("sex").toString())==1)
                tv_object_name.setText("　　"+orderObj.get("fullName").toString()+"　"+orderObj.get("age").toString()+"岁　男");
            else
                tv_object_name.setText("　　"+orderObj.get("fullName").toString()+"　"+orderObj.get("age").toString()+"岁　女");
            tv_item_name.setText("　　"+orderObj.get("itemName").toString());
            // Unit price per visit followed by the visit count, e.g. "×3次".
            tv_item_text.setText(FileUtil.formatPrice(jsonObj.get("singleQuote").toString())+"元/次"+"　　"+"X"+totalCount+"次");
            // Item "1" shows the hospital name as the service place; every other item shows the
            // address.
            if(itemId.equals("1")){
                tv_serve_address.setText("　　"+orderObj.get("hospitalName").toString());
            }else {
                tv_serve_address.setText("　　"+orderObj.get("address").toString());
            }
            tv_time_start.setText(orderObj.get("serviceDate").toString());

            paramedicId=jsonObj.get("paramedicId").toString();//护士id
            headImage=jsonObj.get("headImage").toString();
            // E.g. singleQuote 5000 and totalCount 3 give "15000". Both amount views start equal
            // until a coupon is applied.
            tradingPrice = ""+Integer.parseInt(jsonObj.get("singleQuote").toString())*Integer.parseInt(totalCount);
            all_money_value.setText("￥"+ FileUtil.formatPrice(tradingPrice));
            real_money_value.setText("￥"+FileUtil.formatPrice(tradingPrice));

            order_count = (TextView)findViewById(R.id.order_count);
            order_count.setText(jsonObj.get("orderNumber").toString());//订单数量
            god_count_value = (TextView)findViewById(R.id.god_count_value);
            god_count_value.setText(jsonObj.get("praise").toString());//点赞数量
            user_name_text=(TextView)findViewById(R.id.user_name_text);
            user_name_text.setText(jsonObj.getString("realName"));
            jobtitle = (TextView)findViewById(R.id.jobtitle);
            // Codes 0 to 5 map to titles from intern nurse up to chief nurse; any other code
            // leaves the layout's text.
            switch (Integer.parseInt(jsonObj.getString("jobtitle"))){
                case 0:jobtitle.setText("实习护士");break;
                case 1:jobtitle.setText("护士");break;
                case 2:jobtitle.setText("护师");break;
                case 3:jobtitle.setText("主管护师");break;
                case 4:jobtitle.setText("副主任护师");break;
                case 5:jobtitle.setText("主任护师");break;
            }
            age_text = (TextView)findViewById(R.id.age_text);
            // Age is derived from birthdate only when present, and work years are appended only
            // when also present; otherwise "--".
            if(!jsonObj.isNull("birthdate")){
                Date birthday = SystemDateUtils.stringToDate(jsonObj.get("birthdate").toString());
                int age = SystemDateUtils.getAgeByBirthday(birthday);
                if(!jsonObj.isNull("workYear")) {
                    age_text.setText(age + "岁" + "　" + jsonObj.getString("workYear") + "年工龄");
                }else{
                    age_text.setText(age + "岁");
                }
            }else {
                age_text.setText("--");
            }
            ratingBar.setRating(Float.parseFloat(jsonObj.getString("satisfaction")));

            //返回按钮
            findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            //优惠劵按钮
            findViewById(R.id.btn_coupon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // Request code 5; the result is handled in onActivityResult. A parse
                        // failure is swallowed, so the tap does nothing.
                        Intent intent = new Intent(Ecare_HG_ConfirmOrders_Detail.this,Ecare_HG_CouponAll_List.class);
                        intent.putExtra("meetAmount",Integer.parseInt(tradingPrice));
                        intent.putExtra("itemId",itemId);
                        intent.putExtra("cityCode",cityCode);
                        startActivityForResult(intent, 5);
                    }catch (Exception e){ }
                }
            });

            //确认订单
            findViewById(R.id.confirm_order_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The popup stays up during the request; each reply path in the handlers
                        // dismisses it.
                        Dialog.showAtLocation((View) findViewById(R.id.title_view),
                                Gravity.TOP, 0, 0);
                        new Thread(new orderThread()).start();
                    } catch (Exception e) {
                    }
                }
            });

            // Locally stored user, whose account is sent as phoneNumber when a coupon is used.
            serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
            userClass = sqliteCRUD.query();
            // The avatar download reports with what = 1 through mHandler.
            new Thread(loadHttpImageRunnable).start();
            // what 0 arrives only after the server call returned State true. ErrorCode 0 then
            // opens payment with orderId, and anything else toasts ErrorMessage. what 1 shows the
            // rounded avatar.
            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Dialog.dismiss();
                    switch (msg.what) {
                        case 0:
                            if (jsonExchange.ErrorCode == 0) {
                                Intent intent = new Intent(Ecare_HG_ConfirmOrders_Detail.this, PayDemoActivity.class);
                                intent.putExtra("orderId", orderId);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            head.setImageBitmap(bitmap);
                            break;
                    }
                }
            };
        }catch (Exception e){
            this.finish();
        }
    }

    //请求失败提示
    final Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            Dialog.dismiss();
            ImageFactory.myToastErrorHTTP(getApplicationContext(),getResources().getString(R.string.ehutong_http_error));
            super.handleMessage(msg);
        }
    };
    //加载网络图片
    Runnable loadHttpImageRunnable = new Runnable()
    {
        @Override
        public void run() {
            try{
                URL myFileURL = new URL(headImage);
                HttpURLConnection conn = (HttpURLConnection)myFileURL.openConnection();//获得连接
                conn.setConnectTimeout(6000);//设置超时时间为6000毫秒
                conn.setDoInput(true);//连接设置获得数据流
                conn.setUseCaches(false);//不使用缓存
                InputStream is = conn.getInputStream();//得到数据流
                bitmap = BitmapFactory.decodeStream(is);//解析得到图片
                is.close();//关闭数据流
                // Only an HTTP 200 leads to rounding (radius equals the bitmap height) and posting
                // the image.
                if (conn.getResponseCode()==HttpURLConnection.HTTP_OK){
                    bitmap=ImageFactory.toRoundCorner(bitmap,bitmap.getHeight());
                    Message msg=new Message();
                    msg.what=1;
                    mHandler.sendMessage(msg);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK changes anything; a cancelled coupon screen keeps the previous coupon and
        // amounts.
        switch (resultCode){
            case RESULT_OK:
                // E.g. total "15000" minus discountAmount "2000" gives "13000" before formatting.
                real_money_value.setText("￥"+ FileUtil.formatPrice(""+(Integer.parseInt(tradingPrice)-Integer.parseInt(data.getStringExtra("discountAmount")))));
                if (Integer.parseInt(data.getStringExtra("discountAmount"))>0){
                    couponId = data.getStringExtra("id");
                    // Integer division by 100, so 2000 shows "-￥20" and 2050 also shows "-￥20".
                    coupon_count_value.setText("-￥"+Integer.parseInt(data.getStringExtra("discountAmount"))/100);
                    coupon_count_value.setTextColor(getResources().getColor(R.color.myred));
                }else {
                    // A zero or negative discount clears the coupon and restores the original
                    // label and colour.
                    couponId = null;
                    coupon_count_value.setText(coupon_count_text);
                    coupon_count_value.setTextColor(getResources().getColor(R.color.myvalue));

                }
                break;
        }
    };
    /**
     * Builds the request body from fields set in init and the latest coupon choice, then posts it.
     */
    public class orderThread implements Runnable {
        @Override
        public void run() {
            try {
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("orderId",orderId);
                jsonObject.put("totalCount",totalCount);
                jsonObject.put("paramedicId",paramedicId);
                jsonObject.put("quote",""+quote);
                jsonObject.put("cityCode", cityCode);
                if(couponId!=null){
                    jsonObject.put("itemId",itemId);
                    jsonObject.put("couponId", couponId);
                    jsonObject.put("phoneNumber", userClass.getUserAccount());
                }
                // Blocks this thread. The result is stored in jsonExchange, which mHandler reads
                // in case 0.
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/userConfirmOrder", jsonObject);
                // State decides the route: true goes to mHandler, where ErrorCode picks payment or
                // an error toast; false goes to the generic error handler.
                if (jsonExchange.State) {
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } else if (!jsonExchange.State) {
                    Message msg = new Message();
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                // Any failure while building or sending the request also ends in the generic error
                // toast.
                Message msg = new Message();
                handler.sendMessage(msg);
            }
        }
    }
}
