/*
 * Polls the server for the logged-in user's current order and swaps the screen content by its
 * status. After the first focus with a network, it shows a popup and runs SmbitThread at once,
 * then every 10 s through timeRunnable until onDestroy removes it. SmbitThread sets msg.what to 3
 * when an untreated order exists and to 1 on failure; otherwise it leaves 0. mHandler dismisses
 * the popup on every message, shows the error for 1, and for 3 reads orderStatus and puts the
 * matching fragment into android.R.id.content.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import fragment.Nurse_RespondFragment;
import fragment.ParentsFragment.E_caer_Hg_FragmentActivity;
import fragment.WaitingFragment;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

public class Ecare_HG_OrderDispose_fragment extends E_caer_Hg_FragmentActivity implements
		OnClickListener {
	private JSONExchange jsonExchange;
	private UserClass userClass;
	private boolean isStart = true;
	private Handler timeHandler = new Handler();
	/**
	 * Set false once WaitingFragment has been shown, so later polls with status "0" leave it in
	 * place.
	 */
	private Boolean waitingNotShown = true;
	private String orderStatus;
	private FragmentTransaction ft;
	private FragmentManager fm;

	// 每10秒查询一次订单
	Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				new Thread(new SmbitThread()).start();
				// The runnable reposts itself, so it repeats until onDestroy removes it; each run
				// starts a new request thread.
				timeHandler.postDelayed(this, 10000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderdispose_fragment);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
		userClass = sqliteCRUD.query();
		init();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// isStart makes this first query run only once, on first focus, and only when the network
		// check passes; the 10 s refresh starts with it.
		if (isStart && hasFocus && Dialog == null) {
			if (JsonObjectFactory.isHttpConnected(this,
					findViewById(R.id.title_list))) {
				isStart = false;
				Dialog = new MainDiaLogPopupwindow(this);
				Dialog.showAtLocation((View) findViewById(R.id.title_list),
						Gravity.TOP, 0, 0);
				new Thread(new SmbitThread()).start();
				timeHandler.postDelayed(timeRunnable, 10000);
			}
		}
	}

	protected void onDestroy() {
		timeHandler.removeCallbacks(timeRunnable);
		super.onDestroy();
	}

	public void init() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every reply, including each periodic poll, dismisses the popup created on first
				// focus.
				Dialog.dismiss();
				switch (msg.what) {
				case 1:
					Toast.makeText(
							Ecare_HG_OrderDispose_fragment.this.getApplication(),
							jsonExchange.ErrorMessage, Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					try {
						// The reply nests orderStatus inside result.orderInfo, and each level is
						// taken as a string and parsed again.
						JSONObject resultObj = new JSONObject(
								jsonExchange.Message);
						String orderInfo = new JSONObject(resultObj.get(
								"result").toString()).get("orderInfo")
								.toString();
						JSONObject orderInfoObj = new JSONObject(orderInfo);
						orderStatus = orderInfoObj.getString("orderStatus");
						fm = getSupportFragmentManager();
						ft = fm.beginTransaction();
						// waitingNotShown lets WaitingFragment replace the content only the first time
						// status "0" is seen. Status "1" replaces it with Nurse_RespondFragment on
						// every message.
						if (orderStatus.equals("0") && waitingNotShown) {
							waitingNotShown = false;
							WaitingFragment waitingFragment = new WaitingFragment();
							// 使用当前Fragment的布局替代id为content的控件
							ft.replace(android.R.id.content, waitingFragment)
									.commit();
						}
						if (orderStatus.equals("1")) {
							Nurse_RespondFragment respondFragment = new Nurse_RespondFragment();
							ft.replace(android.R.id.content, respondFragment)
									.commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns to the home page in a fresh task, since CLEAR_TASK drops this activity
			// and everything under it; it returns false instead of calling super.
			Intent intent = new Intent(Ecare_HG_OrderDispose_fragment.this,
					Ecare_HG_HomePage.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			// A new Message is made on every run, because a Message that has been sent cannot be
			// sent again.
			Message msg = new Message();
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userId", userClass.getUserId());
				// Always asks for page 1 with size 5, both sent as strings.
				jsonObject.put("pageNo", "1");
				jsonObject.put("pageSize", "5");
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)
								+ "service/order/queryOrderStaff2", jsonObject);
				if (jsonExchange.State) {
					JSONObject resultObj = new JSONObject(
							jsonExchange.Message);
					JSONObject jsonObj = new JSONObject(resultObj.get(
							"result").toString());
					// Only isExistUntreated "1" yields what 3; any other value leaves what 0, so
					// the handler just closes the popup.
					if(jsonObj.getString("isExistUntreated").equals("1")){
						msg.what = 3;
					}
				} else if (!jsonExchange.State)
					msg.what = 1;
			} catch (Exception e) {
				msg.what = 1;
			}
			mHandler.sendMessage(msg);
		}
	}

}
