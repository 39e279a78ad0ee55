/*
 * Order menu screen with three buttons: back, my orders, and one that asks the server for order
 * staff before moving on. That button first checks for a network connection, then shows a loading
 * popup and runs SmbitThread, which posts the user id to the queryOrderStaff service and signals
 * mHandler. The handler closes the popup and opens the service-personnel list only when the call
 * succeeds with ErrorCode 0. Otherwise it shows the server's message, or a generic HTTP error
 * toast when the exchange failed. Both the back key and the back button start the
 * personal-information screen in a new, cleared task.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.NetWorkUtils;

public class Ecare_HG_Personalinformation_Order_Menu extends E_caer_Hg_Activity implements View.OnClickListener {
    UserClass userClass;
    JSONExchange jsonExchange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ecare_hg_personal_center_order_menu);
        initView();
    }

    private void initView() {
        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.btn_my_order).setOnClickListener(this);
        findViewById(R.id.btn_order_sure).setOnClickListener(this);
        serveSqliteCRUD sql = new serveSqliteCRUD(getApplicationContext());
        userClass = sql.query();
        // Built here so the handler can dismiss it even before the order button creates a new one.
        Dialog = new MainDiaLogPopupwindow(Ecare_HG_Personalinformation_Order_Menu.this);
        // Created in initView, so it exists before any SmbitThread can post to it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                Dialog.dismiss();
                switch (message.what) {
                    case 0:
                        // A zero ErrorCode is the only path to the personnel list; any other code
                        // shows the message returned by the server.
                        if (jsonExchange.ErrorCode == 0) {
                            Intent intent = new Intent(Ecare_HG_Personalinformation_Order_Menu.this, Ecare_HG_ServicePersonnel_List.class);
                            startActivity(intent);
                        } else
                            Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
                        break;
                    // Covers what 1, set by SmbitThread when State is false or the request throws.
                    default:
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this, Ecare_HG_Personalinformation.class);
            // NEW_TASK with CLEAR_TASK removes this screen and everything under it, so pressing
            // back here does not return to it; returning false skips the default back handling.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                Intent intent = new Intent(this, Ecare_HG_Personalinformation.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            case R.id.btn_my_order:
                Intent toOrder = new Intent(this, Ecare_HG_My_Order_List.class);
                startActivity(toOrder);
                break;
            case R.id.btn_order_sure:
                try {
                    if (NetWorkUtils.isNetworkConnected(Ecare_HG_Personalinformation_Order_Menu.this)) {
                        // A new popup for each tap, shown below the title bar while the request
                        // runs.
                        Dialog = new MainDiaLogPopupwindow(Ecare_HG_Personalinformation_Order_Menu.this);
                        Dialog.showAsDropDown(findViewById(R.id.title_view));
                        new Thread(new SmbitThread()).start();
                    } else {
                        Toast.makeText(Ecare_HG_Personalinformation_Order_Menu.this, getResources().getString(R.string.ehutong_wifi_error), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }


    /**
     * Does the network call off the main thread and passes the outcome to mHandler as what 0 or 1,
     * with the reply left in jsonExchange.
     */
    public class SmbitThread implements Runnable {
        @Override
        public void run() {
            Message msg = new Message();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userId", userClass.getUserId());
                // Page number and size go as the string "1", so at most one record is requested;
                // the reply body itself is never read, only ErrorCode and ErrorMessage.
                jsonObject.put("pageNo", "1");
                jsonObject.put("pageSize", "1");
                jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url) + "service/order/queryOrderStaff", jsonObject);
                if (jsonExchange.State) {
                    msg.what = 0;
                } else if (!jsonExchange.State) {
                    msg.what = 1;
                }
            } catch (Exception ex) {
                msg.what = 1;
            }
            mHandler.sendMessage(msg);
        }
    }

}
