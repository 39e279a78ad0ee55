/*
 * Shows the user's wallet screen (balance, coupon count, real-name authentication status and
 * bank-card binding) and sends taps on its rows to related screens. init wires the views, reads
 * the user from the local SQLite store, shows the default labels and builds mHandler. The first
 * window focus, a result code of 1 or the timeout retry starts SmbitThread, which fetches the
 * wallet for the user's id off the main thread and stores the reply in jsonExchange. A completed
 * request is posted to mHandler, which parses it and refreshes the labels together with authStatus
 * and bindingBank. A failed one is posted to handler2, which shows the timeout popup whose button
 * retries. onClick uses those two fields to decide whether withdrawing and card binding are
 * allowed.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;
import ui.loadingTimeoutPopupwindow;

public class Ecare_HG_Personalinformation_MyMoney extends Ecare_HG_EditView
		implements View.OnClickListener {
	private RelativeLayout back_button;
	private LinearLayout money_details, take_money, btn_mybankcard,btn_userauth,Mydiscount_coupon;
	private JSONExchange jsonExchange;
	private TextView discount_count, text_money,approve_text,cardstatus_text;
	private String amount;
	private UserClass userClass;
	/**
	 * authStatus follows the labels set in init: -1, 0, 1 or 2. bindingBank is 0 (unbound) or 1
	 * (bound). The defaults hold until a reply arrives.
	 */
	private int authStatus=-1,bindingBank=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_mymoney);
		App.getInstances().addActivity(this);
		init();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// A non-null Dialog doubles as the "already loaded" flag, so only the first focus gain
		// fetches (when connected). Later reloads come from onActivityResult or the timeout retry,
		// so the popups are made on that first focus even without a connection.
		if (hasFocus && this.Dialog == null) {
			// With no stored user id nothing is built, so Dialog stays null and each later focus
			// gain checks again.
			if (userClass.getUserId()==null) {
			} else {
				this.Dialog = new MainDiaLogPopupwindow(Ecare_HG_Personalinformation_MyMoney.this);
				this.mTimeout=new loadingTimeoutPopupwindow(Ecare_HG_Personalinformation_MyMoney.this, updateListener);
				if (JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_MyMoney.this,findViewById(R.id.title_list))) {
					this.Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0,0);
					new Thread(new SmbitThread()).start();
				}
			}
		}
	}

	private void init() {
		discount_count = (TextView) findViewById(R.id.discount_count);
		Mydiscount_coupon=(LinearLayout) findViewById(R.id.Mydiscount_coupon);
		back_button = (RelativeLayout) findViewById(R.id.back_button);
		money_details = (LinearLayout) findViewById(R.id.money_details);
		take_money = (LinearLayout) findViewById(R.id.take_money);
		btn_mybankcard = (LinearLayout) findViewById(R.id.btn_mybankcard);
		btn_userauth=(LinearLayout) findViewById(R.id.btn_userauth);
		cardstatus_text=(TextView) findViewById(R.id.cardstatus_text);
		text_money = (TextView) findViewById(R.id.text_money);
		approve_text=(TextView) findViewById(R.id.approve_text);
		back_button.setOnClickListener(this);
		money_details.setOnClickListener(this);
		take_money.setOnClickListener(this);
		btn_mybankcard.setOnClickListener(this);
		btn_userauth.setOnClickListener(this);
		Mydiscount_coupon.setOnClickListener(this);		
		try {
			// The stored user supplies the id that SmbitThread appends to the wallet URL.
			serveSqliteCRUD sqliteCRUD =new serveSqliteCRUD(getApplicationContext());
			userClass=sqliteCRUD.query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Shows the labels for the current field values before any reply arrives. With the
		// defaults this picks the -1 case and the 0 case.
		switch (authStatus) {
		case -1:
			approve_text.setText("未认证");
			break;
		case 0:
			approve_text.setText("审核中");
			break;
		case 1:
			approve_text.setText("已认证");			
			break;
		case 2:
			approve_text.setText("认证失败");
			approve_text.setTextColor(Color.RED);
			break;
		}
		
		switch (bindingBank) {
		case 0:
			cardstatus_text.setText("未绑定");			
			break;
		case 1:
			cardstatus_text.setText("已绑定");			
			break;
		}
		// The handler is created on the main thread, so handleMessage runs where the views may be
		// touched. SmbitThread posts to it only after jsonExchange has been assigned.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				try {
						Ecare_HG_Personalinformation_MyMoney.this.Dialog.dismiss();
						Ecare_HG_Personalinformation_MyMoney.this.mTimeout.dismiss();
					// A completed request can still be refused by the server. Only an ErrorCode of
					// 0 is parsed; any other code just shows ErrorMessage.
					if (jsonExchange.ErrorCode ==0) {
						JSONObject jsonObject;
						// "result" is turned into a string and parsed again. For
						// {"result":{"amount":"12.5","authStatus":1,"bindingBank":0,"userCouponCount":3}}
						// the screen shows the formatted 12.5 and 3 coupons, with the
						// authenticated and unbound labels.
						JSONObject jsonObj = new JSONObject(jsonExchange.Message);
						jsonObject = new JSONObject(jsonObj.get("result").toString());
						amount = jsonObject.get("amount").toString();
						authStatus=Integer.parseInt(jsonObject.get("authStatus").toString());
						bindingBank=Integer.parseInt(jsonObject.get("bindingBank").toString());						
						text_money.setText(FileUtil.formatPrice(amount));
						discount_count.setText(jsonObject.get("userCouponCount").toString()+"张");
						// A value outside -1..2 leaves the label unchanged, while authStatus keeps
						// the new value.
						switch (authStatus) {
						case -1:
							authStatus=-1;
							approve_text.setText("未认证");
							break;
						case 0:
							authStatus=0;
							approve_text.setText("审核中");
							break;
						case 1:
							authStatus=1;
							approve_text.setText("已认证");			
							break;
						case 2:
							authStatus=2;
							approve_text.setText("认证失败");
							approve_text.setTextColor(Color.RED);
							break;
						}
						
						// Any value other than 0 or 1 likewise keeps the old card label but stores
						// the new number.
						switch (bindingBank) {
						case 0:
							bindingBank=0;
							cardstatus_text.setText("未绑定");			
							break;
						case 1:
							bindingBank=1;
							cardstatus_text.setText("已绑定");			
							break;
						}
					} else {
						Toast.makeText(getApplicationContext(),	jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();					
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 triggers a reload, whatever the request code.
		switch (resultCode) {
		case 1:
			Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0,0);
			new Thread(new SmbitThread()).start();
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.money_details:
			Intent intent;
			intent = new Intent(this, Ecare_HG_Personalinformation_MyMoneyDetails.class);
			startActivity(intent);
			break;
		case R.id.take_money:
			// The withdraw screen receives the displayed, already formatted balance text as
			// "money".
			if (bindingBank==1) {
				intent = new Intent(this, Ecare_HG_Personalinformation_TakeMyMoney.class);
				intent.putExtra("money", text_money.getText().toString());
				startActivity(intent);	
			}else {
				Toast.makeText(getApplicationContext(),"请先绑定银行卡。", Toast.LENGTH_SHORT).show();	
			}			
			break;
		case R.id.btn_mybankcard:
			// Only an authStatus of 1, or a value outside -1..2, gets through to the card screens.
			// bindingBank then chooses between binding a card and viewing the bound one.
			if ((authStatus==-1)||(authStatus==2)||(authStatus==0)) {
				Toast.makeText(getApplicationContext(),"请先通过实名认证再来绑定银行卡。", Toast.LENGTH_SHORT).show();	
			}else {
				switch (bindingBank) {
				case 0:
					intent = new Intent(this, Ecaer_HG_BinderCardActivity.class);
					startActivity(intent);
					break;
				case 1:
					intent = new Intent(this, Ecaer_HG_QueryCardStatusActivity.class);
					startActivity(intent);
					break;
				}				
			}			
			break;
		case R.id.Mydiscount_coupon:
			intent =new Intent(this, Ecare_HG_CouponAll_List.class);
			// Request code 5 is not checked later. A reload depends only on the coupon screen
			// returning result code 1.
			startActivityForResult(intent,5);
			break;		
		case R.id.btn_userauth:
			switch (authStatus) {
			case -1:
				//未认证
				intent=new Intent(this,Ecaer_HG_QualificationCertification_Many_Activity.class);
				startActivity(intent);
				break;
			case 0:
				//认证审核中
				intent=new Intent(this,Ecaer_HG_QualificationCertification_Many_DetailsActivity.class);
				startActivity(intent);
				break;
			case 1:
				//认证成功
				intent=new Intent(this,Ecaer_HG_QualificationCertification_Many_DetailsActivity.class);
				startActivity(intent);
				break;
			case 2:
				//认证失败
				intent=new Intent(this,Ecaer_HG_Qualification_FailActivity.class);
				startActivity(intent);
				break;
			}
			break;
		}
	}
	/**
	 * Retry button of the timeout popup: it closes both popups and, if a connection exists, shows
	 * loading below the title and fetches again.
	 */
	private View.OnClickListener updateListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Ecare_HG_Personalinformation_MyMoney.this.Dialog.dismiss();
			Ecare_HG_Personalinformation_MyMoney.this.mTimeout.dismiss();
			if (JsonObjectFactory.isHttpConnected(Ecare_HG_Personalinformation_MyMoney.this,findViewById(R.id.title_list))) {
				Ecare_HG_Personalinformation_MyMoney.this.Dialog.showAsDropDown(findViewById(R.id.title_list));
				new Thread(new SmbitThread()).start();
			}
		}
	};
	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			try {
				// Runs on the worker thread. The URL is the ehutong_url resource, then the wallet
				// path, then the user id.
				jsonExchange = JsonObjectFactory.GET((getResources().getString(R.string.ehutong_url)) + "service/user/myWallet/" + userClass.getUserId());
				// A State of false and any thrown exception both end in handler2, so the user
				// always gets a way to retry.
				if (jsonExchange.State == true) {
					Message msg = new Message();
					mHandler.sendMessage(msg);
				} else if (jsonExchange.State == false) {
					Message msg = new Message();
					handler2.sendMessage(msg);
				}
			} catch (Exception e) {
				Message msg = new Message();
				handler2.sendMessage(msg);
			}
		}
	}
	/**
	 * Created while the activity is constructed on the main thread. It swaps the loading popup for
	 * the timeout popup anchored under the title.
	 */
	final Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			
			Ecare_HG_Personalinformation_MyMoney.this.Dialog.dismiss();
			Ecare_HG_Personalinformation_MyMoney.this.mTimeout.
			showAsDropDown(findViewById(R.id.title_list));			
			super.handleMessage(msg);
		}
	};
}
