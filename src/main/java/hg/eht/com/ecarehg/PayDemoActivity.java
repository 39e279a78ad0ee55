/*
 * Loads an order's payable amount on a worker thread, then lets the user pay it through the Alipay
 * PayTask. Both results come back through the inherited mHandler on the main thread. onCreate
 * starts OrderThread, and its reply fills the amount and enables the pay button, so PayThread only
 * runs after payMoney and itemName are set. A click on the pay button starts PayThread. The
 * trimmed resultStatus it posts under SDK_PAY_FLAG picks between opening the success page, a
 * pending toast and a failure toast.
 */
package hg.eht.com.ecarehg;

import org.json.JSONObject;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

/**
 * 订单支付：显示应付金额，通过支付宝付款；付款成功打开支付成功页
 */
public class PayDemoActivity extends E_caer_Hg_Activity implements View.OnClickListener {
	/**
	 * Message code for a payment result. It is distinct from 0 (order loaded) and -1 (request
	 * failed); -1 falls to the handler's default branch.
	 */
	private static final int SDK_PAY_FLAG = 1;

	TextView pay_money;
	TextView order_number;
	Button btn_pay;
	RelativeLayout back_button;
	private JSONExchange jsonExchange;
	String orderId;
	String itemName = "";
	String payMoney = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_demo);
		orderId = getIntent().getStringExtra("orderId");

		pay_money = (TextView) findViewById(R.id.pay_money);
		order_number = (TextView) findViewById(R.id.order_number);
		order_number.setText(orderId);
		btn_pay = (Button) findViewById(R.id.btn_pay);
		btn_pay.setOnClickListener(this);
		// Stays disabled until the order query succeeds, so PayThread never builds a payment
		// string with an empty amount.
		btn_pay.setEnabled(false);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		back_button.setOnClickListener(this);

		// Runs on the main thread: both worker threads post here, and only this code touches
		// views. Any exception while parsing the reply, such as a missing result or
		// actuallyPayMoney key, shows the generic network error toast.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 0:
						//订单的应付金额
						if (jsonExchange.ErrorCode == 0) {
							// getString makes the amount mandatory and throws if it is absent,
							// while optString lets itemName be missing and yields an empty string.
							JSONObject rObj = new JSONObject(jsonExchange.Message).getJSONObject("result");
							payMoney = rObj.getString("actuallyPayMoney");
							itemName = rObj.optString("itemName");
							pay_money.setText("￥" + FileUtil.formatPrice(payMoney));
							btn_pay.setEnabled(true);
						} else {
							Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
						}
						break;
					case SDK_PAY_FLAG:
						//支付宝的结果：9000 付款成功
						String resultStatus = (String) msg.obj;
						if ("9000".equals(resultStatus)) {
							Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(PayDemoActivity.this, E_caer_Hg_Pay_SuccessActivity.class);
							intent.putExtra("orderId", orderId);
							startActivity(intent);
							// Finishing here means going back from the success page does not
							// return to the paid order's payment screen.
							finish();
						} else if ("8000".equals(resultStatus)) {
							Toast.makeText(getApplicationContext(), "支付结果确认中", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), "支付失败", Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
						break;
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread(new OrderThread()).start();
	}

	/**
	 * 查询订单的应付金额
	 */
	public class OrderThread implements Runnable {
		public void run() {
			Message msg = new Message();
			try {
				JSONObject object = new JSONObject();
				object.put("orderId", orderId);
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)
						+ "service/order/queryPayOrderInfo", object);
				// A false State maps to -1, which the handler reports as a network error.
				// ErrorCode is only checked later, on the main thread.
				msg.what = jsonExchange.State ? 0 : -1;
			} catch (Exception e) {
				msg.what = -1;
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 调用支付宝付款，结果交给 mHandler
	 */
	public class PayThread implements Runnable {
		public void run() {
			String orderInfo = "out_trade_no=\"" + orderId + "\"&subject=\"" + itemName + "\"&total_fee=\""
					+ FileUtil.formatPrice(payMoney) + "\"";
			String result = new PayTask(PayDemoActivity.this).pay(orderInfo, true);
			Message msg = new Message();
			msg.what = SDK_PAY_FLAG;
			// Keeps the text between the braces after resultStatus=; for example
			// "resultStatus={9000};memo={}" gives "9000", because 14 is the length of
			// "resultStatus={".
			msg.obj = result.substring(result.indexOf("resultStatus={") + 14, result.indexOf("};memo="));
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pay:
			new Thread(new PayThread()).start();
			break;
		case R.id.back_button:
			finish();
			break;
		}
	}
}
