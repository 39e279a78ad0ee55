/*
 * Shows one order, passed in as a JSON string in the fragment arguments, as a single list row, and
 * lets the user start payment from it. onCreate parses the arguments into jsonObject, type and
 * orderStatus. onCreateView then builds the adapter, whose getView binds each order field and
 * starts a background download of the head image. A bottom popup offers two payment paths: one
 * opens PayDemoActivity directly, the other posts the order to the server on zhifuThread and
 * passes the reply through zhifuHandler, which opens YinlianActivity with the returned text.
 * jsonExchange and htmlText are written by the worker thread and read by the handler after its
 * message arrives.
 */
package fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;

import hg.eht.com.ecarehg.PayDemoActivity;
import hg.eht.com.ecarehg.R;
import hg.eht.com.ecarehg.YinlianActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

import ui.ImageFactory;

public class Ecare_HG_Fragment_Order_Detail extends ListFragment {

    private MyAdapter adapter;
    private LoadingProgress dialog;

    /**
     * Non-null only while the popup is showing. Each exit path dismisses it, sets it to null and
     * restores the window alpha, so the null and isShowing checks in the listeners stop a second
     * action on the same popup.
     */
    PopupWindow ConfirmPopupWindow;
    View popupWindow_view;
    /**
     * The parsed order stays null if the arguments are missing or hold invalid JSON; reads of it
     * then throw and are swallowed by the surrounding catch blocks.
     */
    JSONObject jsonObject;
    ListView listView;
    JSONExchange jsonExchange;
    /**
     * type 2 reveals the row's button area and orderStatus -3 or -4 reveals the call button; both
     * stay 0 when the arguments lack them or parsing fails first.
     */
    private int type, orderStatus;

    /**
     * Only its size matters to the adapter: it sets the row count, and getView never displays its
     * strings.
     */
    private ArrayList<String> titlelist = new ArrayList<String>();
    View view;
    /**
     * Filled by zhifuThread from the server's issuccess value and handed to YinlianActivity by
     * zhifuHandler.
     */
    private String htmlText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The popup content is inflated once here and reused by showConfirmPopupWindow, which only
        // wires listeners onto it.
        popupWindow_view = inflater.inflate(R.layout.activity_popupwindow_zhifu_bottom, null);
        view = inflater.inflate(R.layout.fragment_ecare_hg_fragment_order_staus, null);
        adapter = new MyAdapter(getActivity(), titlelist);
        setListAdapter(adapter);
        // Added after setListAdapter, which still shows up because the adapter holds this same
        // list object; this one entry gives the list one row for the order.
        titlelist.add("load");

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView in the fragment lifecycle, so jsonObject, type and orderStatus
        // are set before the adapter can bind a row.
        init();
    }

    private void init() {
        try {
            Bundle bundle = getArguments();
            // getArguments returns null if no arguments were set; that exception, and any JSON
            // error, is caught here and leaves the fields at their defaults.
            jsonObject = new JSONObject(bundle.getString("json"));
            type = bundle.getInt("type");
            orderStatus = bundle.getInt("orderStatus");
        } catch (Exception e) {

        }
    }


    /**
     * 共用弹出框
     *
     * @param v1
     */
    private void showConfirmPopupWindow(View v1) {
        // The height is 145 dp converted to pixels for the current screen and the width fills the
        // parent; the final true makes the popup focusable so it can receive the back key.
        ConfirmPopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.MATCH_PARENT, ImageFactory.dip2px(getActivity(), 145), true);

        // 设置动画片

        ConfirmPopupWindow.setAnimationStyle(R.style.AnimationFadeVertical);

        // 设置显示的位置

        ConfirmPopupWindow.showAtLocation(v1, Gravity.BOTTOM, 0, 0);

        // 设置背景半透明

        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // Dims the host window while the popup is open. Each dismiss path below sets alpha back to
        // 1f; skipping that would leave the activity dimmed.
        lp.alpha = 0.7f;
        getActivity().getWindow().setAttributes(lp);

        // 设置可以获取集点

        popupWindow_view.setFocusable(true);
        popupWindow_view.setFocusableInTouchMode(true);
        ConfirmPopupWindow.setFocusable(true);

        popupWindow_view.findViewById(R.id.zhifubao_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (ConfirmPopupWindow != null && ConfirmPopupWindow.isShowing()) {
                        // Passes both the amount and the order id, unlike the row's own
                        // zhifubao_confirm button, which sends only the order id.
                        Intent intent = new Intent(getActivity(), PayDemoActivity.class);
                        intent.putExtra("money", jsonObject.getString("orderMoney"));
                        intent.putExtra("orderId", jsonObject.getString("orderId"));
                        startActivity(intent);

                        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                        lp.alpha = 1f;
                        getActivity().getWindow().setAttributes(lp);
                        ConfirmPopupWindow.dismiss();
                        ConfirmPopupWindow = null;
                    }
                } catch (Exception e) {
                }
            }
        });

        popupWindow_view.findViewById(R.id.yinhangka_confirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (ConfirmPopupWindow != null && ConfirmPopupWindow.isShowing()) {
                        // The dialog is kept in a field because zhifuHandler dismisses it when the
                        // worker thread reports back.
                        dialog = new LoadingProgress(getActivity(), R.style.LoadingProgressStyle);
                        dialog.show();
                        // The post runs off the main thread, and the popup is dismissed at once
                        // without waiting for the reply.
                        new Thread(new zhifuThread()).start();

                        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                        lp.alpha = 1f;
                        getActivity().getWindow().setAttributes(lp);
                        ConfirmPopupWindow.dismiss();
                        ConfirmPopupWindow = null;
                    }
                } catch (Exception e) {
                }
            }
        });

        //dismiss监听
        popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isBack = false;
                // Consumes the back key only while the popup is showing; otherwise it returns
                // false so the key passes on.
                if (keyCode == KeyEvent.KEYCODE_BACK && ConfirmPopupWindow != null
                        && ConfirmPopupWindow.isShowing()) {
                    ConfirmPopupWindow.dismiss();
                    ConfirmPopupWindow = null;
                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                    lp.alpha = 1f;
                    getActivity().getWindow().setAttributes(lp);
                    isBack = true;
                }

                return isBack;
            }
        });


        // Dismisses on any touch that reaches the popup view itself. Returning false leaves the
        // event unconsumed.
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (ConfirmPopupWindow != null && ConfirmPopupWindow.isShowing()) {
                    ConfirmPopupWindow.dismiss();
                    ConfirmPopupWindow = null;
                    WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                    lp.alpha = 1f;
                    getActivity().getWindow().setAttributes(lp);
                }

                return false;
            }
        });
    }

    /**
     * Posts orderId, with orderMoney sent as price, to the topay endpoint and reports back through
     * zhifuHandler. It sends what 2 when State is true and the reply holds result.issuccess, and
     * what 1 when State is false or any step throws, including a missing key.
     */
    public class zhifuThread implements Runnable {

        @Override
        public void run() {
            // Exactly one message is sent after the try block on every outcome, so the loading
            // dialog is dismissed whether the call succeeds or fails.
            Message msg = new Message();
            JSONObject jsonObjectR;
            try {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("orderId", jsonObject.get("orderId"));
                jsonObject1.put("price", jsonObject.getString("orderMoney"));

                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/transaction/topay", jsonObject1);
                if (jsonExchange.State) {
                    jsonObjectR = new JSONObject(jsonExchange.Message);
                    JSONObject resultObj = new JSONObject(jsonObjectR.get("result").toString());
                    // Stored in a field before the message is sent, so zhifuHandler can read it
                    // when it runs.
                    htmlText = resultObj.get("issuccess").toString();
                    msg.what = 2;

                } else if (!jsonExchange.State) {
                    msg.what = 1;
                }
            } catch (Exception e) {
                msg.what = 1;
            }
            zhifuHandler.sendMessage(msg);
        }

    }

    /**
     * Created without a Looper, so it is bound to the looper of the thread that constructs the
     * fragment, and handleMessage runs there.
     */
    Handler zhifuHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                dialog.dismiss();
                if (msg.what == 1) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                } else if (msg.what == 2) {
                    // what 2 only means the HTTP exchange was parsed. The server's ErrorCode then
                    // decides: 0 opens the payment page, and any other value shows ErrorMessage.
                    if (jsonExchange.ErrorCode == 0) {
                        Intent intent = new Intent(getActivity().getApplicationContext(), YinlianActivity.class);
                        intent.putExtra("htmlText", htmlText);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
            }
        }

    };

    /**
     * Binds the single order row. getCount follows the shared titlelist, and the view fields below
     * are reassigned on each getView call.
     */
    public class MyAdapter extends BaseAdapter {

        private ArrayList<String> list;

        private ArrayList<String> contentlist;

        private Context context;

        TextView object_phone_text, user_name_text, user_title_value, user_level_value, gos_count_value, order_address;
        TextView order_date_count, order_start_time, order_end_time, order_all_money, order_deal_money, order_id, jobtitle;
        TextView order_time;
        ImageView user_head;
        LinearLayout button_view;
        Button zhifubao_confirm, btn_tousu;

        public MyAdapter(Context context, ArrayList<String> list) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.fragment_ecare_hg_fragment_order_detail, null);
            }
            try {
                user_head = (ImageView) view.findViewById(R.id.user_head);
                order_id = (TextView) view.findViewById(R.id.order_id);
                order_time = (TextView) view.findViewById(R.id.order_time);
                order_address = (TextView) view.findViewById(R.id.order_address);
                order_start_time = (TextView) view.findViewById(R.id.order_start_time);
                order_date_count = (TextView) view.findViewById(R.id.order_date_count);
                user_name_text = (TextView) view.findViewById(R.id.user_name_text);
                user_title_value = (TextView) view.findViewById(R.id.user_title_value);
                jobtitle = (TextView) view.findViewById(R.id.jobtitle);
                user_level_value = (TextView) view.findViewById(R.id.user_level_value);
                gos_count_value = (TextView) view.findViewById(R.id.gos_count_value);

                object_phone_text = (TextView) view.findViewById(R.id.object_phone_text);

                order_deal_money = (TextView) view.findViewById(R.id.order_deal_money);
                order_all_money = (TextView) view.findViewById(R.id.order_all_money);

                button_view = (LinearLayout) view.findViewById(R.id.button_view);
                zhifubao_confirm = (Button) view.findViewById(R.id.zhifubao_confirm);
                btn_tousu = (Button) view.findViewById(R.id.btn_tousu);
                // Nothing here hides button_view, so when type is not 2 it keeps whatever
                // visibility the layout gives it.
                if (type == 2) {
                    button_view.setVisibility(View.VISIBLE);
                }
                // Unlike button_view, the call button is set both ways, so its visibility always
                // matches the current orderStatus.
                if (orderStatus == -4 || orderStatus == -3) {
                    btn_tousu.setVisibility(View.VISIBLE);
                } else {
                    btn_tousu.setVisibility(View.GONE);
                }

                // The listeners are attached before the text binding, so they are in place even if
                // a missing JSON key aborts the rest of the try block.
                zhifubao_confirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(getActivity(), PayDemoActivity.class);
                            intent.putExtra("orderId", jsonObject.getString("orderId"));
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                });

                btn_tousu.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL places the call directly instead of only opening the dialer.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
                        startActivity(intent);
                    }
                });

                // A new download thread starts on every getView call. Each one sets its image on
                // user_head, as found by the latest binding.
                new Thread(loadHttpImageRunnable).start();

                order_id.setText(jsonObject.getString("orderId"));
                order_time.setText(jsonObject.getString("createDate"));
                // serviceDate separates start and end with ~. Replacing it puts them on two lines;
                // for example "a~b" shows as "a" above "b".
                order_start_time.setText(jsonObject.getString("serviceDate").replace("~", "\n"));
                order_date_count.setText(jsonObject.getString("totalHour"));
                user_name_text.setText(jsonObject.getString("realName"));
                // sex is a string holding a number. 1 picks one salutation and any other number
                // picks the other; a non-numeric value throws and skips the rest of the binding.
                if (Integer.parseInt(jsonObject.getString("sex")) == 1) {
                    user_title_value.setText("男士");
                } else {
                    user_title_value.setText("女士");
                }
                // Values 0 to 5 map to job titles. Any other value leaves the jobtitle text as the
                // layout sets it.
                switch (Integer.parseInt(jsonObject.getString("jobtitle"))) {
                    case 0:// 实习护士
                        jobtitle.setText("实习护士");
                        break;
                    case 1:// 护士
                        jobtitle.setText("护士");
                        break;
                    case 2:// 护师
                        jobtitle.setText("护师");
                        break;
                    case 3:// 主管护师
                        jobtitle.setText("主管护师");
                        break;
                    case 4:// 副主任护师
                        jobtitle.setText("副主任护师");
                        break;
                    case 5:// 主任护师
                        jobtitle.setText("主任护师");
                        break;
                }
                object_phone_text.setText("联系电话：" + jsonObject.getString("phoneNumber"));

                // Both amounts go through FileUtil.formatPrice and get a currency-sign prefix.
                order_all_money.setText("￥" + FileUtil.formatPrice(jsonObject.getString("orderMoney")));
                order_address.setText(jsonObject.getString("address"));
                user_level_value.setText("级");
                gos_count_value.setText("￥");
                order_deal_money.setText("￥" + FileUtil.formatPrice(jsonObject.getString("income")));

            } catch (Exception e) {
            }
            return view;
        }

        /**
         * Downloads headImage and passes the bitmap with its own height to
         * ImageFactory.toRoundCorner before showing it.
         */
        Runnable loadHttpImageRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // headImage must be an absolute URL. The connect timeout is 6000 ms. If
                    // decoding returns null, getHeight throws, the exception is caught and no
                    // image is set. The image is set on the main thread.
                    URL myFileURL = new URL(jsonObject.get("headImage").toString());
                    HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
                    conn.setConnectTimeout(6000);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    bitmap = ImageFactory.toRoundCorner(bitmap, bitmap.getHeight());
                    is.close();
                    final Bitmap head = bitmap;
                    getActivity().runOnUiThread(new Runnable() {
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
}
