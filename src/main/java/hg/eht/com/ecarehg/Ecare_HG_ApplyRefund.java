/*
 * Lets the user apply for a refund on an order. One of five reason buttons, used like radio
 * buttons, sets a reason code, and the OK button opens a confirmation popup. Confirming runs
 * okListener, which starts ordersThread to post the order ID, reason and description to the
 * applyRefund service. The thread reports back through mHandler, which dismisses both popups and
 * either finishes with RESULT_OK or shows a toast. mDialog and mHandler are inherited fields that
 * init assigns.
 */
package hg.eht.com.ecarehg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.AlertPopupwindow;
import ui.loadingDiaLogPopupwindow;

/**
 * 申请退款界面
 */
public class Ecare_HG_ApplyRefund extends E_caer_Hg_Activity implements
		View.OnClickListener {

	/**
	 * Stays null until a reason button is tapped; okListener refuses to submit while it is null.
	 */
	String refundReason = null;
	Button btn_reason_1, btn_reason_2, btn_reason_3, btn_reason_4,
			btn_reason_5, btn_reason_6, btn_ok;
	EditText refund_base_text;
	JSONExchange jsonExchange;
	AlertPopupwindow alert;

	// 申请退款
	private View.OnClickListener okListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(refundReason==null){
				Toast.makeText(getApplicationContext(), "请选择退款理由", Toast.LENGTH_SHORT).show();
			}else{
				// The loading popup goes up before the thread starts; mHandler takes it down.
				mDialog.showAsDropDown(findViewById(R.id.title_view));
				ordersThread oThread = new ordersThread();
				new Thread(oThread).start();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ecare_hg_apply_refund);
		init();
	}

	private void init() {
		try {
			btn_ok = (Button) findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(this);

			findViewById(R.id.btn_cancel).setOnClickListener(this);
			findViewById(R.id.back_button).setOnClickListener(this);

			btn_reason_1 = (Button) findViewById(R.id.btn_reason_1);
			btn_reason_1.setOnClickListener(this);

			btn_reason_2 = (Button) findViewById(R.id.btn_reason_2);
			btn_reason_2.setOnClickListener(this);

			btn_reason_3 = (Button) findViewById(R.id.btn_reason_3);
			btn_reason_3.setOnClickListener(this);

			btn_reason_4 = (Button) findViewById(R.id.btn_reason_4);
			btn_reason_4.setOnClickListener(this);

			btn_reason_5 = (Button) findViewById(R.id.btn_reason_5);
			btn_reason_5.setOnClickListener(this);

			mDialog = new loadingDiaLogPopupwindow(this);
			// Built around okListener so that confirming in the popup starts the submission.
			alert = new AlertPopupwindow(this, okListener, "确认申请退款吗？");

			TextView apply_refund_money = (TextView) findViewById(R.id.apply_refund_money);
			// The amount comes from the "refundReasonMoney" extra, formatted by
			// FileUtil.formatPrice and prefixed with a yuan sign.
			apply_refund_money.setText("￥"
					+ FileUtil.formatPrice(getIntent().getStringExtra(
							"refundReasonMoney")));

			refund_base_text = (EditText) findViewById(R.id.refund_base_text);

			// ordersThread posts its single result message to this handler.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					mDialog.dismiss();
					alert.dismiss();
					switch (msg.what) {
					case 0:
						// what 0 means the HTTP exchange succeeded; ErrorCode 0 means the server
						// accepted the refund, and any other code shows the server's ErrorMessage.
						if (jsonExchange.ErrorCode == 0) {
							try {
								setResult(RESULT_OK);
								finish();
							} catch (Exception e) {
							}
						} else {
							Toast.makeText(getApplicationContext(),
									jsonExchange.ErrorMessage,
									Toast.LENGTH_SHORT).show();
						}
						break;
					// what 1 covers both a failed exchange and an exception while building or
					// sending the request.
					case 1:
						Toast.makeText(
								getApplicationContext(),
								getResources()
										.getString(R.string.ehutong_http_error),
								Toast.LENGTH_SHORT).show();
						break;
					}
				};
			};

		} catch (Exception e) {
			// Any failure during setup is only printed, so fields assigned later in init may
			// remain null.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_reason_1:
		case R.id.btn_reason_2:
		case R.id.btn_reason_3:
		case R.id.btn_reason_4:
		case R.id.btn_reason_5:
			// Resets all five buttons to the unselected style, then highlights the tapped one, so
			// only one reason looks selected.
			btn_reason_1
					.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
			btn_reason_2
					.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
			btn_reason_3
					.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
			btn_reason_4
					.setBackgroundResource(R.drawable.radiobutton_orange_false_style);
			btn_reason_5
					.setBackgroundResource(R.drawable.radiobutton_orange_false_style);

			btn_reason_1.setTextColor(getResources().getColor(R.color.myorange));
			btn_reason_2.setTextColor(getResources().getColor(R.color.myorange));
			btn_reason_3.setTextColor(getResources().getColor(R.color.myorange));
			btn_reason_4.setTextColor(getResources().getColor(R.color.myorange));
			btn_reason_5.setTextColor(getResources().getColor(R.color.myorange));
			v.setBackgroundResource(R.drawable.radiobutton_orange_style);
			((Button) v).setTextColor(getResources().getColor(R.color.white));
			// The reason code is the button number minus one; for example, btn_reason_1 gives "0"
			// and btn_reason_5 gives "4".
			switch (v.getId()) {
			case R.id.btn_reason_1:
				refundReason = "0";
				break;
			case R.id.btn_reason_2:
				refundReason = "1";
				break;
			case R.id.btn_reason_3:
				refundReason = "2";
				break;
			case R.id.btn_reason_4:
				refundReason = "3";
				break;
			case R.id.btn_reason_5:
				refundReason = "4";
				break;
			}
			break;
		case R.id.btn_ok:
			// Only shows the centred confirmation popup; the request is sent from okListener.
			alert.showAtLocation((View) findViewById(R.id.title_view), Gravity.CENTER,
					0, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * 申请退款操作 线程
	 */
	public class ordersThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				// The order ID comes from the launching intent.
				jsonObject.put("orderId",
						getIntent().getStringExtra("orderId"));
				jsonObject.put("refundReason", refundReason);
				// The free-text description is read on this background thread when the request is
				// built.
				jsonObject.put("refundDesc", refund_base_text.getText()
						.toString());

				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/order/applyRefund", jsonObject);
				if (jsonExchange.State) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			// Exactly one message is sent per run, whether the request succeeded or failed.
			mHandler.sendMessage(msg);
		}
	}
}
