/*
 * Shows a hospital-accompaniment order built from intent extras, fetches its price and coupon
 * count from the server, lets the user pick a coupon, and submits the order. init fills the views
 * and starts SmbitThread, which reports to handler, and handler computes the amount to pay.
 * Picking a coupon returns through onActivityResult, which re-runs SmbitThread so handler
 * recomputes with the discount. The confirm button fills jsonObject and starts OrderThread, which
 * reports to mHandler, and mHandler opens the order screen on success. Both worker threads
 * overwrite the shared jsonExchange that the handlers then read, and totalCoupon being null tells
 * the timeout retry whether to fetch the price again or resend the order.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.CityInfo;
import factory.CitySqliteCRUD;
import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_Accompanying_OrderSure extends E_caer_Hg_Activity implements
        View.OnClickListener {
    private ImageView jiantou_img;
    private Button btn_confirm;
    private TextView tv_name, tv_age, tv_sex, tv_address, tv_phone, tv_time,
            user_other_text, tv_itemName;
    /**
     * sex starts at 1 and becomes 0 only for a "0" extra. pay is recomputed on every price reply
     * and may go negative.
     */
    private int sex = 1, pay;
    private TextView pay_money, order_money, couponInfo_tv;
    /**
     * couponId stays null until the coupon screen returns one, and orderMoney stays null until the
     * first successful price reply.
     */
    private String couponId, discountRate, orderMoney;
    /**
     * Keys put here persist across confirm clicks, because the object is created once per
     * activity.
     */
    private JSONObject jsonObject = new JSONObject();
    /**
     * Replaced by whichever worker thread finished last, and read by the handler that thread
     * messages.
     */
    private JSONExchange jsonExchange = new JSONExchange();
    /**
     * discountAmount "0" together with couponType "-1" means no coupon was chosen. totalCoupon is
     * null until a price reply arrives, and it is reset to null when a price fetch fails.
     */
    private String orderId, discountAmount = "0", couponType = "-1",
            totalCoupon;
    private UserClass userClass;
    private LinearLayout couponInfo_lin;
    private CityInfo cityInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature must run before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_ecare_hg_serviceobject_order_detaail);
            // userClass and cityInfo are read here and used later by both request threads. Because
            // init is inside the same try, a failure here leaves the screen without listeners or
            // data.
            serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
                    getApplicationContext());
            userClass = sqliteCRUD.query();
            CitySqliteCRUD citySqliteCRUD = new CitySqliteCRUD(getApplication());
            cityInfo = citySqliteCRUD.query();
            findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 3 matches the startActivityForResult call in the coupon row's click handler.
        switch (requestCode) {
            case 3:
                // Backing out without data keeps the previous coupon fields. Any result carrying
                // data is applied, whatever its resultCode.
                if (data != null) {
                    discountAmount = data.getStringExtra("discountAmount");

                    couponId = data.getStringExtra("id");
                    couponType = data.getStringExtra("couponType");
                    discountRate = data.getStringExtra("discountRate");

                    // Re-fetching the price makes handler take its discount branch, because
                    // discountAmount or couponType has now changed from its default.
                    new Thread(new SmbitThread()).start();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void init() {
        // Dialog, mTimeout and mHandler are not declared in this class, so these assign inherited
        // fields.
        Dialog = new MainDiaLogPopupwindow(this);
        // The timeout popup's retry action is updateListener.
        mTimeout = new loadingTimeoutPopupwindow(this, updateListener);
        couponInfo_lin = (LinearLayout) findViewById(R.id.couponInfo_lin);
        // Stays disabled until a price reply reports a coupon count other than "0". That reply
        // also sets orderMoney, which the click below parses.
        couponInfo_lin.setEnabled(false);
        couponInfo_lin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getApplication(),
                        Ecare_HG_CouponAll_List.class);
                // Passes the order amount as an int, so orderMoney must be an integer string.
                intent.putExtra("meetAmount", Integer.parseInt(orderMoney));
                intent.putExtra("itemId", "15");
                intent.putExtra("cityCode", cityInfo.getCitycode().toString());

                // The chosen coupon comes back in onActivityResult under request code 3.
                startActivityForResult(intent, 3);

            }
        });
        jiantou_img = (ImageView) findViewById(R.id.jiantou_img);

        orderId = getIntent().getStringExtra("orderId");
        user_other_text = (TextView) findViewById(R.id.user_other_text);
        btn_confirm = (Button) findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(this);
        pay_money = (TextView) findViewById(R.id.pay_money);

        couponInfo_tv = (TextView) findViewById(R.id.couponInfo_tv);

        order_money = (TextView) findViewById(R.id.order_money);

        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText(getIntent().getStringExtra("fullName"));
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_age.setText(getIntent().getStringExtra("age"));
        tv_sex = (TextView) findViewById(R.id.tv_sex);
        // Only "0" shows (and sends) female. Any other value shows male.
        if (getIntent().getStringExtra("sex").equals("0")) {
            tv_sex.setText("女");
            sex = 0;
        } else {
            tv_sex.setText("男");
        }
        // A null extra shows the placeholder, while an empty string shows blank. onClick leaves
        // both out of the order.
        if (getIntent().getStringExtra("patientSituation") != null) {
            user_other_text.setText(getIntent().getStringExtra(
                    "patientSituation"));
        } else {
            user_other_text.setText("无");
        }

        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_address.setText(getIntent().getStringExtra("hospitalName"));
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_phone.setText(getIntent().getStringExtra("phoneNumber"));
        tv_time = (TextView) findViewById(R.id.tv_time);
        // Date and start time are shown joined by two spaces.
        tv_time.setText(getIntent().getStringExtra("serviceDate") + "  "
                + getIntent().getStringExtra("beginTime"));
        tv_itemName = (TextView) findViewById(R.id.tv_itemName);
        tv_itemName.setText("医院陪诊");

        // SmbitThread reports to handler, which exists from construction, so starting it before
        // mHandler is assigned below does not lose its reply.
        new Thread(new SmbitThread()).start();

        // Created on the main thread inside init, so its messages, which come only from
        // OrderThread, are handled there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Both the loading dialog and the timeout popup are closed before the result is
                // acted on.
                mTimeout.dismiss();
                Dialog.dismiss();
                try {
                    switch (msg.what) {
                        case 0:
                            // what 0 means the HTTP exchange worked, and ErrorCode 0 means the
                            // server accepted the order.
                            if (jsonExchange.ErrorCode == 0) {
                                // 获取到从服务器返回来的消息，对消息进行拆分

                                JSONObject resultObj = new JSONObject(
                                        jsonExchange.Message);
                                // If Message does not parse as JSON, the exception is printed and
                                // no navigation happens.
                                Intent intent = new Intent(getApplication(),
                                        Ecare_HG_OrderDispose_fragment.class);
                                // NEW_TASK together with CLEAR_TASK drops the current task, so
                                // back does not return to this confirmation screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        jsonExchange.ErrorMessage,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case -1:
                            // totalCoupon is already set at this point, so the popup's retry
                            // resends the order rather than refetching the price.
                            mTimeout.showAsDropDown(findViewById(R.id.title_view));
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onClick(View v) {
        try {
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.btn_confirm:
                    // patientSituation is sent only when it is present and non-empty.
                    if (getIntent().getStringExtra("patientSituation") != null
                            && getIntent().getStringExtra("patientSituation").toString().length()>0) {
                        jsonObject.put(
                                "patientSituation",
                                getIntent().getStringExtra("patientSituation")
                                        .toString());
                    }


                    // Sent as the int 0 or 1 chosen in init.
                    jsonObject.put("sex", sex);
                    jsonObject.put("age",
                            getIntent().getStringExtra("age").toString());
                    jsonObject.put("phoneNumber",
                            getIntent().getStringExtra("phoneNumber")
                                    .toString());
                    jsonObject.put("fullName",
                            getIntent().getStringExtra("fullName").toString());
                    jsonObject.put("beginTime",
                            getIntent().getStringExtra("beginTime").toString());
                    jsonObject.put("userId",
                            getIntent().getStringExtra("userId").toString());
                    // The same service date goes out under both serviceDate and serviceDateStr.
                    jsonObject.put(
                            "serviceDate",
                            getIntent().getStringExtra("serviceDate")
                                    .toString());
                    jsonObject.put(
                            "serviceDateStr",
                            getIntent().getStringExtra("serviceDate")
                                    .toString());
                    // The fixed values below, including item id "15", match those used by
                    // SmbitThread and the coupon screen request.
                    jsonObject.put("orderType", "0");
                    jsonObject.put("hospitalName",
                            getIntent().getStringExtra("hospitalName"));
                    jsonObject.put("hospitalId",
                            getIntent().getStringExtra("hospitalId"));
                    jsonObject.put("itemId", "15");
                    jsonObject.put("itemName", "医院陪诊");
                    jsonObject.put("totalCount", "1");
                    jsonObject.put("cityCode", cityInfo.getCitycode().toString());
                    jsonObject.put("orderChannel", "1");
                    jsonObject.put("parentId", "1");
                    jsonObject.put("situationType", "0");
                    jsonObject.put("isAllowToGrab", "0");
                    jsonObject.put("grabFlag", "1");
                    // Only the coupon id is sent, not the discount amount or rate shown on screen.
                    if (couponId != null) {
                        jsonObject.put("couponId", couponId);
                    }
                    // The loading dialog stays up until mHandler dismisses it.
                    Dialog.showAtLocation((View) findViewById(R.id.title_view),
                            Gravity.TOP, 0, 0);
                    new Thread(new OrderThread()).start();

                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class OrderThread implements Runnable {
        @Override
        public void run() {
            // A new Message has what 0, but every path below sets it explicitly.
            Message msg = new Message();
            try {
                // Runs off the main thread. State reports whether the exchange succeeded, while
                // the server's verdict in ErrorCode is checked on the main thread.
                jsonExchange = JsonObjectFactory.HttpPostData(getResources()
                        .getString(R.string.ehutong_url)
                        + "service/order/createOrder1", jsonObject);
                if (jsonExchange.State == true) {
                    msg.what = 0;
                } else if (jsonExchange.State == false) {
                    msg.what = -1;
                }
            } catch (Exception e) {
                // A thrown exception is reported the same way as a failed exchange.
                msg.what = -1;
            }
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Constructed with the activity on the main thread, so price replies from SmbitThread are
     * handled there.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The timeout popup stays up while a retried price fetch runs.
            mTimeout.dismiss();
            try {
                switch (msg.what) {
                    case 0:
                        if (jsonExchange.ErrorCode == 0) {
                            // The reply's Message is JSON whose "result" object holds totalCoupon
                            // and orderMoney as strings.
                            JSONObject resultObj = new JSONObject(
                                    jsonExchange.Message);
                            JSONObject rObj = new JSONObject(resultObj.get(
                                    "result").toString());
                            totalCoupon = rObj.getString("totalCoupon");
                            orderMoney = rObj.getString("orderMoney");
                            order_money.setText("¥" + FileUtil.formatPrice(orderMoney));

                            // Takes the discount branch when a fixed amount was chosen or the
                            // coupon type is "2".
                            if (!discountAmount.equals("0")
                                    || couponType.equals("2")) {
                                if (couponType.equals("2")) {
                                    // Integer arithmetic, evaluated left to right. For orderMoney
                                    // "200" and discountRate "8", 200*8 = 1600 and 1600/10 = 160,
                                    // so pay = 40 and the label reads -¥ of 160.
                                    pay = Integer.parseInt(orderMoney)
                                            - Integer.parseInt(orderMoney)
                                            * Integer.parseInt(discountRate)
                                            / 10;

                                    couponInfo_tv.setText(
                                            "-¥" + FileUtil.formatPrice("" + Integer.parseInt(orderMoney)
                                                    * Integer.parseInt(discountRate)
                                                    / 10));
                                } else {
                                    // For orderMoney "100" and discountAmount "150", pay = -50 and
                                    // the display below shows ¥0.
                                    pay = Integer.parseInt(orderMoney)
                                            - Integer.parseInt(discountAmount);
                                    couponInfo_tv
                                            .setText("-¥" + FileUtil.formatPrice(discountAmount));
                                }

                                // Only the display is floored at zero, while pay keeps its
                                // negative value.
                                if (pay < 0) {
                                    pay_money.setText("¥0");
                                } else {
                                    pay_money.setText("¥"+ FileUtil.formatPrice("" + pay));
                                }

                            } else {

                                // With no coupon chosen, a count of "0" disables the row, hides
                                // the arrow and greys out "无". Otherwise the row shows the count
                                // and becomes clickable.
                                if (totalCoupon.equals("0")) {
                                    couponInfo_lin.setEnabled(false);
                                    jiantou_img.setVisibility(View.INVISIBLE);
                                    couponInfo_tv.setText("无");
                                    couponInfo_tv.setTextColor(Color
                                            .parseColor("#666666"));
                                } else {
                                    couponInfo_tv.setText("您有优惠券" + totalCoupon
                                            + "张");
                                    couponInfo_lin.setEnabled(true);
                                }

                                // Without a coupon, the full order amount is due.
                                pay = Integer.parseInt(orderMoney);
                                pay_money.setText("¥" + FileUtil.formatPrice("" + pay));
                            }
                        } else {
                            Toast.makeText(getApplication(),
                                    jsonExchange.ErrorMessage,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case -1:
                        // No price: the retry fetches it again instead of sending the order.
                        totalCoupon = null;
                        mTimeout.showAsDropDown(findViewById(R.id.title_view));
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Retry runs only when the connection check passes. It fetches the price again while no price
     * reply has arrived (totalCoupon is null), and resends the order through OrderThread otherwise.
     */
    private View.OnClickListener updateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The retry does nothing unless the connection check passes.
            if (JsonObjectFactory.isHttpConnected(Ecare_HG_Accompanying_OrderSure.this, findViewById(R.id.title_view))) {
                if (totalCoupon == null) {
                    new Thread(new SmbitThread()).start();
                    return;
                }
                // Only the order path shows the loading dialog. The price path above does not.
                Dialog.showAtLocation((View) findViewById(R.id.title_view),
                        Gravity.TOP, 0, 0);
                new Thread(new OrderThread()).start();

            }
        }
    };

    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                // Asks the server for this user's price and coupon count for item "15" in the
                // current city.
                JSONObject object = new JSONObject();

                object.put("itemId", "15");
                object.put("userId", userClass.getUserId());
                object.put("cityCode", cityInfo.getCitycode().toString());
                object.put("orderType", "0");
                object.put("orderMode", "0");

                jsonExchange = JsonObjectFactory.HttpPostData(getResources()
                        .getString(R.string.ehutong_url)
                        + "service/order/confirmUserOrderInfo", object);
                if (jsonExchange.State == true) {
                    msg.what = 0;
                } else if (jsonExchange.State == false) {
                    msg.what = -1;
                }
            } catch (Exception e) {
                msg.what = -1;
            }
            // Always sent to handler, never to mHandler.
            handler.sendMessage(msg);
        }
    }
}
