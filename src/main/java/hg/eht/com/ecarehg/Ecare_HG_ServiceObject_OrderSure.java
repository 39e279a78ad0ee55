/*
 * Confirms a repeat home-care order. onCreate loads the stored user and city, fills the summary
 * from intent extras, and starts SmbitThread to ask confirmUserOrderInfo for the price and coupon
 * count; that reply goes to handler. The coupon row opens the coupon list with request code 3, and
 * its result stores the coupon and requests the price again. Confirm builds jsonObject and posts
 * createOrder1 on OrderThread, whose reply goes to mHandler. Both threads write the shared
 * jsonExchange field just before messaging their own handler. On failure, the timeout popup's
 * retry fetches the price again if none was loaded, and otherwise resubmits the order.
 */
package hg.eht.com.ecarehg;

import java.util.ArrayList;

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

/**
 * 居家护理订单确认（再次下单）：显示订单信息、价格和优惠券，确认后提交订单（createOrder1）
 */
public class Ecare_HG_ServiceObject_OrderSure extends E_caer_Hg_Activity implements
        View.OnClickListener {
    private ImageView jiantou_img;
    private LinearLayout couponInfo_lin;
    private TextView pay_money, order_money, couponInfo_tv;
    /**
     * orderMoney holds the integer price text from the server, parsed with Integer.parseInt.
     * couponId and discountRate come from the coupon list result.
     */
    private String couponId, discountRate, orderMoney, itemId;
    /**
     * The defaults "0" and "-1" mean no coupon is chosen, which sends handler to its no-coupon
     * branch. totalCoupon stays null until a price reply succeeds.
     */
    private String discountAmount = "0", couponType = "-1", totalCoupon;
    /**
     * The amount to pay, which handler computes and then shows in pay_money.
     */
    private int pay;
    /**
     * Reused on every confirm tap, so keys from an earlier tap, such as couponId, remain unless
     * they are overwritten.
     */
    private JSONObject jsonObject = new JSONObject();
    /**
     * Shared by both worker threads. Each handler reads whatever the most recent thread wrote.
     */
    private JSONExchange jsonExchange = new JSONExchange();
    private UserClass userClass;
    private CityInfo cityInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_serviceobject_order_detaail);
        userClass = new serveSqliteCRUD(getApplicationContext()).query();
        cityInfo = new CitySqliteCRUD(getApplication()).query();
        // Sent both with the price request and as "itemId" in the order body.
        itemId = getIntent().getStringExtra("itemId");
        findViewById(R.id.back_button).setOnClickListener(this);
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //选择优惠券后重新计算应付金额
        if (requestCode == 3 && data != null) {
            discountAmount = data.getStringExtra("discountAmount");
            couponId = data.getStringExtra("id");
            couponType = data.getStringExtra("couponType");
            discountRate = data.getStringExtra("discountRate");
            new Thread(new SmbitThread()).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("unchecked")
    public void init() {
        Dialog = new MainDiaLogPopupwindow(this);
        mTimeout = new loadingTimeoutPopupwindow(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs only when JsonObjectFactory.isHttpConnected passes for this activity.
                if (JsonObjectFactory.isHttpConnected(Ecare_HG_ServiceObject_OrderSure.this, findViewById(R.id.title_view))) {
                    //价格还没取到时重试取价格，不下单
                    if (totalCoupon == null) {
                        new Thread(new SmbitThread()).start();
                        return;
                    }
                    // Reaching here means a price was loaded earlier, so the retry resubmits the
                    // jsonObject already built by the last confirm tap.
                    Dialog.showAtLocation((View) findViewById(R.id.title_view), Gravity.TOP, 0, 0);
                    new Thread(new OrderThread()).start();
                }
            }
        });
        couponInfo_lin = (LinearLayout) findViewById(R.id.couponInfo_lin);
        // Disabled until a price reply reports at least one coupon, which also guarantees
        // orderMoney is set before the row can be tapped.
        couponInfo_lin.setEnabled(false);
        couponInfo_lin.setOnClickListener(this);
        jiantou_img = (ImageView) findViewById(R.id.jiantou_img);
        ((Button) findViewById(R.id.btn_confirm)).setOnClickListener(this);
        pay_money = (TextView) findViewById(R.id.pay_money);
        couponInfo_tv = (TextView) findViewById(R.id.couponInfo_tv);
        order_money = (TextView) findViewById(R.id.order_money);

        ((TextView) findViewById(R.id.tv_itemName)).setText(getIntent().getStringExtra("itemName"));
        ((TextView) findViewById(R.id.tv_name)).setText(getIntent().getStringExtra("fullName"));
        ((TextView) findViewById(R.id.tv_age)).setText(getIntent().getStringExtra("age"));
        ((TextView) findViewById(R.id.tv_sex)).setText("0".equals(getIntent().getStringExtra("sex")) ? "女" : "男");
        ((TextView) findViewById(R.id.tv_phone)).setText(getIntent().getStringExtra("phoneNumber"));
        ((TextView) findViewById(R.id.tv_address)).setText(getIntent().getStringExtra("address"));
        ((TextView) findViewById(R.id.tv_time)).setText(getIntent().getStringExtra("serviceDateStr") + "  "
                + getIntent().getStringExtra("beginTime"));
        // A missing or empty situation is shown as "无" instead of a blank line.
        String situation = getIntent().getStringExtra("patientSituation");
        ((TextView) findViewById(R.id.user_other_text)).setText(situation != null && situation.length() > 0 ? situation : "无");
        ((TextView) findViewById(R.id.tv_medicalHistory)).setText(getIntent().getStringExtra("medicalHistory"));
        //服务项目要求填写的内容，按行显示
        ArrayList<String> keylist = (ArrayList<String>) getIntent().getSerializableExtra("keylist");
        ArrayList<String> vaulelist = (ArrayList<String>) getIntent().getSerializableExtra("vaulelist");
        StringBuilder fields = new StringBuilder();
        // Pairs stop at the shorter list. For example, keys [身高, 体重] with values [170] show only
        // "身高：170". A missing list shows nothing.
        for (int i = 0; keylist != null && vaulelist != null && i < keylist.size() && i < vaulelist.size(); i++) {
            fields.append(keylist.get(i)).append("：").append(vaulelist.get(i)).append("\n");
        }
        ((TextView) findViewById(R.id.tv_needField)).setText(fields.toString().trim());

        // The price thread reports to handler, not mHandler, so starting it before mHandler is
        // assigned below does not lose its message.
        new Thread(new SmbitThread()).start();

        // Handles only order replies. Both popups are closed first, whatever the outcome.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mTimeout.dismiss();
                Dialog.dismiss();
                switch (msg.what) {
                    case 0:
                        if (jsonExchange.ErrorCode == 0) {
                            Intent intent = new Intent(getApplication(), Ecare_HG_OrderDispose_fragment.class);
                            // CLEAR_TASK drops this screen and the rest of the ordering flow from
                            // the back stack when the order page opens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case -1:
                        // A failed order keeps totalCoupon set, so the retry in mTimeout resubmits
                        // the order instead of reloading the price.
                        mTimeout.showAsDropDown(findViewById(R.id.title_view));
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.couponInfo_lin:
                Intent intent = new Intent(getApplication(), Ecare_HG_CouponAll_List.class);
                // orderMoney is already set here, because this row is enabled only after a price
                // reply; it is passed as an int threshold for filtering coupons.
                intent.putExtra("meetAmount", Integer.parseInt(orderMoney));
                intent.putExtra("itemId", itemId);
                intent.putExtra("cityCode", cityInfo.getCitycode());
                startActivityForResult(intent, 3);
                break;
            case R.id.btn_confirm:
                try {
                    Intent in = getIntent();
                    String situation = in.getStringExtra("patientSituation");
                    // patientSituation is added only when it is non-empty, and couponId only once
                    // a coupon has been chosen.
                    if (situation != null && situation.length() > 0) {
                        jsonObject.put("patientSituation", situation);
                    }
                    jsonObject.put("sex", in.getStringExtra("sex"));
                    jsonObject.put("age", in.getStringExtra("age"));
                    jsonObject.put("phoneNumber", in.getStringExtra("phoneNumber"));
                    jsonObject.put("fullName", in.getStringExtra("fullName"));
                    jsonObject.put("beginTime", in.getStringExtra("beginTime"));
                    jsonObject.put("userId", userClass.getUserId());
                    jsonObject.put("serviceDateStr", in.getStringExtra("serviceDateStr"));
                    // orderType, totalCount and orderChannel are fixed at "1" for this screen.
                    jsonObject.put("orderType", "1");
                    jsonObject.put("address", in.getStringExtra("address"));
                    jsonObject.put("locationX", in.getStringExtra("locationX"));
                    jsonObject.put("locationY", in.getStringExtra("locationY"));
                    jsonObject.put("itemId", itemId);
                    jsonObject.put("itemName", in.getStringExtra("itemName"));
                    jsonObject.put("paramedicId", in.getStringExtra("paramedicId"));
                    jsonObject.put("medicalHistory", in.getStringExtra("medicalHistory"));
                    jsonObject.put("needField", in.getStringExtra("needField"));
                    jsonObject.put("totalCount", "1");
                    jsonObject.put("cityCode", cityInfo.getCitycode());
                    jsonObject.put("orderChannel", "1");
                    jsonObject.put("grabFlag", in.getStringExtra("grabFlag"));
                    if (couponId != null) {
                        jsonObject.put("couponId", couponId);
                    }
                    Dialog.showAtLocation((View) findViewById(R.id.title_view), Gravity.TOP, 0, 0);
                    new Thread(new OrderThread()).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public class OrderThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)
                        + "service/order/createOrder1", jsonObject);
                // A true State means a reply arrived and goes to mHandler as 0 for the ErrorCode
                // check; a false State or an exception means -1, the timeout popup.
                msg.what = jsonExchange.State ? 0 : -1;
            } catch (Exception e) {
                msg.what = -1;
            }
            mHandler.sendMessage(msg);
        }
    }

    //价格和优惠券数量；选了优惠券时算出应付金额
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mTimeout.dismiss();
            try {
                switch (msg.what) {
                    case 0:
                        if (jsonExchange.ErrorCode == 0) {
                            // Reads totalCoupon and orderMoney from the "result" object of the
                            // reply body.
                            JSONObject rObj = new JSONObject(jsonExchange.Message).getJSONObject("result");
                            totalCoupon = rObj.getString("totalCoupon");
                            orderMoney = rObj.getString("orderMoney");
                            order_money.setText("¥" + FileUtil.formatPrice(orderMoney));
                            // This branch runs once a coupon has been chosen: either a non-zero
                            // discountAmount, or couponType "2".
                            if (!discountAmount.equals("0") || couponType.equals("2")) {
                                // For type "2", orderMoney 200 and discountRate 8 give 200 * 8 /
                                // 10 = 160, so pay is 40. Integer division truncates: 25 * 3 / 10
                                // = 7. For other types, discountAmount "30" with orderMoney 200
                                // gives a pay of 170.
                                int discount = couponType.equals("2")
                                        ? Integer.parseInt(orderMoney) * Integer.parseInt(discountRate) / 10
                                        : Integer.parseInt(discountAmount);
                                pay = Integer.parseInt(orderMoney) - discount;
                                couponInfo_tv.setText("-¥" + FileUtil.formatPrice("" + discount));
                            } else {
                                // With no coupon chosen, a count of "0" disables the row and hides
                                // its arrow; otherwise the count is shown and the row is enabled.
                                if (totalCoupon.equals("0")) {
                                    couponInfo_lin.setEnabled(false);
                                    jiantou_img.setVisibility(View.INVISIBLE);
                                    couponInfo_tv.setText("无");
                                    couponInfo_tv.setTextColor(Color.parseColor("#666666"));
                                } else {
                                    couponInfo_tv.setText("您有优惠券" + totalCoupon + "张");
                                    couponInfo_lin.setEnabled(true);
                                }
                                pay = Integer.parseInt(orderMoney);
                            }
                            // A discount larger than the price, such as 30 off 20, gives a pay of
                            // -10, which is shown as ¥0.
                            pay_money.setText(pay < 0 ? "¥0" : "¥" + FileUtil.formatPrice("" + pay));
                        } else {
                            Toast.makeText(getApplication(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case -1:
                        // Clearing totalCoupon makes the timeout retry reload the price instead of
                        // submitting an order.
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

    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                JSONObject object = new JSONObject();
                object.put("itemId", itemId);
                object.put("userId", userClass.getUserId());
                object.put("cityCode", cityInfo.getCitycode());
                // The price query fixes orderType at "1" and orderMode at "0"; the coupon choice
                // is not sent and is applied locally in handler.
                object.put("orderType", "1");
                object.put("orderMode", "0");
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)
                        + "service/order/confirmUserOrderInfo", object);
                msg.what = jsonExchange.State ? 0 : -1;
            } catch (Exception e) {
                msg.what = -1;
            }
            handler.sendMessage(msg);
        }
    }
}
