/*
 * Confirms a finished payment. On creation it posts the orderId extra to the queryPayOrderInfo
 * service on a worker thread and fills the order summary views from the reply. The worker stores
 * the reply in jsonExchange and signals mHandler with what 0 when the request completed, or -1
 * when it failed or threw. The handler then reads jsonExchange on the main thread. The back
 * button, the success text and the back key all restart the home page as a fresh task and finish
 * this screen.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

public class E_caer_Hg_Pay_SuccessActivity extends E_caer_Hg_Activity implements
		View.OnClickListener {
	TextView order_money;
	TextView server_address;
	TextView tv_time;
	TextView tv_order_item;
	TextView order_number;

	TextView success_tv;

	TextView pay_money;
	RelativeLayout back_button;
	/**
	 * Set by SmbitThread before it sends its message and read by mHandler only after that message
	 * arrives.
	 */
	private JSONExchange jsonExchange;

	String address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pay_success);

		init();
	}

	public void init() {
		order_money = (TextView) findViewById(R.id.order_money);
		server_address = (TextView) findViewById(R.id.server_address);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_order_item = (TextView) findViewById(R.id.tv_order_item);
		order_number = (TextView) findViewById(R.id.order_number);
		success_tv = (TextView) findViewById(R.id.success_tv);
		success_tv.setOnClickListener(this);

		pay_money = (TextView) findViewById(R.id.pay_money);

		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);

		// The network query runs off the main thread. Its result comes back to mHandler, which
		// updates the views, so the handler is made before the thread starts.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				// A JSON error or missing key is swallowed by the catch below, so views set before
				// the failing read keep their new text and the rest stay as laid out.
				try {
					switch (msg.what) {
					case 0:
						// A true State only means the request completed; ErrorCode 0 is the
						// server's success, and any other code shows ErrorMessage as a toast.
						if (jsonExchange.ErrorCode == 0) {
							JSONObject resultObj = new JSONObject(
									jsonExchange.Message);
							// Message holds the whole reply; the order fields sit in its result
							// member, which is re-parsed here from its string form.
							JSONObject rObj = new JSONObject(resultObj.get(
									"result").toString());

							String serviceDate = rObj
									.getString("serviceDate");
							String orderId = rObj.getString("orderId");
							String actuallyPayMoney = rObj
									.getString("actuallyPayMoney");
							String beginTime = rObj.getString("beginTime");
							// An orderType of "0" shows the hospital name as the service place;
							// any other value shows the address field.
							if (rObj.getString("orderType").equals("0")) {
								address = rObj.getString("hospitalName");
							} else {
								address = rObj.getString("address");
							}
							String orderMoney = rObj.getString("orderMoney");
							// Amounts are shown as the yuan sign followed by FileUtil.formatPrice
							// of the raw string.
							order_money
									.setText("\u00a5" + FileUtil.formatPrice(orderMoney));
							server_address.setText(address);

							tv_time.setText(serviceDate + " " + beginTime);

							tv_order_item.setText(rObj.getString("itemName"));

							order_number.setText(orderId);

							pay_money.setText("\u00a5" + FileUtil.formatPrice(actuallyPayMoney));

						} else {
							Toast.makeText(getApplication(),
									jsonExchange.ErrorMessage,
									Toast.LENGTH_SHORT).show();
						}
						break;
					case -1:

						Toast.makeText(
								getApplication(),
								getResources().getString(
										R.string.ehutong_http_error),
								Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (Exception e) {
				}
				super.handleMessage(msg);
			};
		};
		new Thread(new SmbitThread()).start();

	}

	/**
	 * Runs off the main thread, so it touches no views and hands its outcome over through
	 * mHandler.
	 */
	public class SmbitThread implements Runnable {
		public void run() {
			Message msg = new Message();
			try {
				JSONObject object = new JSONObject();

				// A missing orderId extra makes toString throw, and the catch then reports -1.
				object.put("orderId", getIntent().getStringExtra("orderId")
						.toString());

				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/order/queryPayOrderInfo", object);
				if (jsonExchange.State) {
					msg.what = 0;
				} else if (!jsonExchange.State) {
					msg.what = -1;
				}
			} catch (Exception e) {
				msg.what = -1;
			}

			// Sent after both success and a caught exception, so the handler hears back once per
			// start.
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:

			Intent inte = new Intent(getApplication(),
					Ecare_HG_HomePage.class);
			// NEW_TASK with CLEAR_TASK drops every activity in the task, so going back from the
			// home page cannot return here.
			inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(inte);

			finish();

			break;
		case R.id.success_tv:

			Intent inte2 = new Intent(getApplication(),
					Ecare_HG_HomePage.class);
			inte2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(inte2);

			finish();
			break;

		default:
			break;
		}

	}

	/* 监听返回键 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent inte = new Intent(getApplication(),
					Ecare_HG_HomePage.class);
			inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(inte);

			finish();

			// The home page is started and this screen finished here, so the default back handling
			// in super is skipped.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
