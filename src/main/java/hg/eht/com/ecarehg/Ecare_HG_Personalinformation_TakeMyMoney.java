/*
 * Withdrawal form. The "money" extra sets the balance. Each edit of the amount field calls
 * checkButton, which enables submit only for an amount above 0 and not above the balance. Submit
 * shows the Dialog popup and posts the amount, converted to fen, on SmbitThread. The thread stores
 * the reply in jsonExchange and messages mHandler, which closes the popup and either opens the
 * withdrawal log or shows an error.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import java.math.BigDecimal;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

/**
 * 提现：填写提现金额（不超过可提现余额），提交后打开提现记录
 */
public class Ecare_HG_Personalinformation_TakeMyMoney extends E_caer_Hg_Activity {

	/**
	 * Written by SmbitThread before it sends its message, and read by mHandler afterward.
	 */
	private JSONExchange jsonExchange;
	private UserClass userClass;
	private RelativeLayout back_button;
	private TextView money_text;        // 可提现余额
	private EditText take_money_text;   // 提现金额（元）
	private Button confirm_button;
	/**
	 * Set once in init and used as the upper bound in checkButton.
	 */
	private BigDecimal balance;         // 可提现余额（元）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_takemymoney);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		userClass = sqliteCRUD.query();
		// Must exist before a submit, because mHandler dismisses it for every message.
		Dialog = new MainDiaLogPopupwindow(this);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		money_text = (TextView) findViewById(R.id.money_text);
		take_money_text = (EditText) findViewById(R.id.take_money_text);
		confirm_button = (Button) findViewById(R.id.confirm_button);
		init();
	}

	private void init() {
		// "money" 是钱包页显示的余额（元）
		try {
			// A missing extra throws NullPointerException on trim, and non-numeric text throws
			// NumberFormatException; both are caught and give a balance of 0.
			balance = new BigDecimal(getIntent().getStringExtra("money").trim());
		} catch (Exception e) {
			balance = BigDecimal.ZERO;
		}
		// Display only: "12.345" is shown as ￥12.35, while checks use the unrounded value.
		money_text.setText("￥" + balance.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());

		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		take_money_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button state follows every edit, so it never stays enabled for an amount
				// that was later changed.
				checkButton();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		confirm_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View title_list = findViewById(R.id.title_list);
				// The popup is anchored at the top of title_list and stays until mHandler runs.
				Dialog.showAtLocation(title_list, Gravity.TOP, 0, 0);
				new Thread(new SmbitThread()).start();
			}
		});

		// Assigned in init, before any tap can start SmbitThread, so the thread's message reaches
		// this handler.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The popup closes for every message, whatever its outcome.
				Dialog.dismiss();
				switch (msg.what) {
				case 0:
					// State was true, so the server answered; ErrorCode 0 is treated as success,
					// and any other code shows the server's ErrorMessage.
					if (jsonExchange.ErrorCode == 0) {
						Toast.makeText(getApplicationContext(), "提现申请已提交", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(Ecare_HG_Personalinformation_TakeMyMoney.this,
								Ecare_HG_Personalinformation_TakeMyMoneyLog.class);
						startActivity(intent);
						// Finishing removes the form, so Back from the log skips it.
						finish();
					} else {
						Toast.makeText(getApplicationContext(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 输入的金额（元），不是数字时为 null
	 */
	private BigDecimal inputMoney() {
		try {
			// Empty or non-numeric text returns null.
			return new BigDecimal(take_money_text.getText().toString().trim());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 金额大于 0 且不超过可提现余额时才可提交
	 */
	private void checkButton() {
		BigDecimal money = inputMoney();
		// With a balance of 50: "50" enables the button; "50.001", "0", "-1" and "" disable it.
		if (money != null && money.signum() > 0 && money.compareTo(balance) <= 0) {
			confirm_button.setBackgroundResource(R.drawable.e_button_style);
			confirm_button.setEnabled(true);
		} else {
			confirm_button.setBackgroundResource(R.drawable.e_button_disable_style);
			confirm_button.setEnabled(false);
		}
	}

	/**
	 * 提交提现申请：userId 和提现金额 money（分）
	 */
	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", userClass.getUserId());
				// The amount is read again when the thread runs. Moving the point two places gives
				// fen, rounded half up: "12.345" becomes 1234.5, then 1235.
				jsonObject.put("money", inputMoney().movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).longValue());
				jsonExchange = JsonObjectFactory.HttpPostData(getResources().getString(R.string.ehutong_url)
						+ "service/userWithdrawals/add", jsonObject);
				// A false State, or any exception, reports 1 and the generic network error.
				if (jsonExchange.State) {
					msg.what = 0;
				} else {
					msg.what = 1;
				}
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}
}
