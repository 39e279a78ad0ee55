/*
 * Redeems a promotion code for the logged-in user. The user is read from the local database in
 * onCreate, and the text watcher on the code field enables the submit button only while the field
 * has text. Pressing submit shows a dialog and runs SmbitThread, which posts the phone number and
 * code to the exchange service and sends message 0 or 1 to mHandler. The handler closes the
 * dialog. On success it reports RESULT_OK and finishes; otherwise it shows the server's message or
 * a network error toast.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;

import org.json.JSONObject;

import ui.MainDiaLogPopupwindow;

public class E_caer_Hg_Exchange_couponActivity extends E_caer_Hg_Activity {
	private JSONExchange jsonExchange;
	private EditText ExchangeText;  //兑换码
	private UserClass userClass;
	private RelativeLayout btn_clear_1;                 	// 清空文本框按钮
	private Button next_button;
	RelativeLayout exchange_rule;
	private RelativeLayout back_button;  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_coupon);
		serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(this);
        // userClass is read once here and used later on the worker thread. If it is null, the
        // resulting exception there becomes message 1.
        userClass= sqliteCRUD.query();	
        Dialog = new MainDiaLogPopupwindow(this);
		init();
	}

	public void init(){
		
		exchange_rule=(RelativeLayout)findViewById(R.id.exchange_rule);
		btn_clear_1=(RelativeLayout)findViewById(R.id.btn_clear_1);
		back_button =(RelativeLayout)findViewById(R.id.back_button);
		exchange_rule.setOnClickListener(new View.OnClickListener() { 
			
			@Override 
			public void onClick(View v) { 
				// Opens the exchange rules page in the in-app web activity, using a URL built from
				// the base service address.
				Intent intent = new Intent(E_caer_Hg_Exchange_couponActivity.this , E_care_HG_WebActivity.class);
				intent.putExtra("title","兑换规则");
				intent.putExtra("isLoad",true);
				intent.putExtra("url", getResources().getString(R.string.ehutong_url) + "mobile/procotol/procotol_coupcov.html");
				startActivity(intent);
			}
		});

		back_button.setOnClickListener(new View.OnClickListener() { 
			
			@Override 
			public void onClick(View v) { 
				// Unlike the back key, this button finishes without opening the money screen.
				finish();
			}
		});
		
		next_button=(Button)findViewById(R.id.next_button);
		ExchangeText=(EditText)findViewById(R.id.ExchangeText);
		btn_clear_1.setOnClickListener(new View.OnClickListener()	// 清空文本框 
		{
				@Override
				public void onClick(View v)
				{
					ExchangeText.setText("");
				}
		});
		
		ExchangeText.addTextChangedListener(new TextWatcher() {	// 监听文本框输入 
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count)
				{
					// 输入框有内容即显示清空按钮
					if (ExchangeText.getText().length() > 0) 
					{
						// The submit button is enabled and restyled in the same step that shows
						// the clear button, and the else branch undoes both, so clearing the field
						// disables submitting again.
						btn_clear_1.setVisibility(View.VISIBLE);		
			            next_button.setEnabled(true);	
			            next_button.setBackgroundResource(R.drawable.e_button_style);
					} 
					else
					{
						btn_clear_1.setVisibility(View.GONE);
						next_button.setEnabled(false);
						next_button.setBackgroundResource(R.drawable.e_button_disable_style);
					}

				}
				
				@Override
				public void afterTextChanged(Editable s)
				{

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after)
				{

				}
		});

		ExchangeText.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					// 获得焦点则判断是否有字
					if (hasFocus
							&& ExchangeText.getText().length() > 0)
					{
						btn_clear_1.setVisibility(View.VISIBLE);
						
					} 
					else
					{
						btn_clear_1.setVisibility(View.GONE);
					}
				}
		});
		
		
		
		next_button.setOnClickListener(new View.OnClickListener() { 
			
			@Override 
			public void onClick(View v) { 
				// The loading dialog is anchored at the top of the title bar view, and the handler
				// dismisses it whatever the outcome.
				Dialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
				new Thread(new SmbitThread()).start();
			} 
			});
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Dialog.dismiss();
				switch(msg.what){
				case 0: 
					// A reachable server can still reject the code. ErrorCode tells the two cases
					// apart, and on rejection the server's ErrorMessage is shown unchanged.
					if (jsonExchange.ErrorCode==0) {
						Toast.makeText(getApplication(), "兑换成功", Toast.LENGTH_SHORT).show(); 	 	
						setResult(RESULT_OK);		
						finish();
					} else{
						Toast.makeText(getApplication(), jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();		
					}
					break;
				case 1:
					Toast.makeText(getApplication(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show(); 
					break;
				default:
					break;
				}
			}
		};
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	if(keyCode==KeyEvent.KEYCODE_BACK){
			// The back key opens the money screen and then finishes, returning false so the
			// default back handling does not also run.
			Intent intent = new Intent(getApplication(), Ecare_HG_Personalinformation_MyMoney.class);
			startActivity(intent);
			finish();
		return false;
	}
	return super.onKeyDown(keyCode, event);
	}	
	
	// 异步线程解析数据 
	public class SmbitThread implements Runnable{ 
		public void run(){	
			   Message msg = new Message();	
		       try {		       
					JSONObject jsonObject = new JSONObject();  
					jsonObject.put("phoneNumber", userClass.getUserAccount());
					// The code is read on this worker thread when it runs, not at the moment the
					// button was pressed.
					jsonObject.put("promoCode", ExchangeText.getText().toString());
					jsonExchange = JsonObjectFactory.HttpPostData(getResources()
							.getString(R.string.ehutong_url)+"service/promoCode/exchange", jsonObject);
					// 判断是否请求正常 				
					if (jsonExchange.State) {				
						msg.what = 0; 
					} else if (jsonExchange.State==false) { 	      				
						// State false means the request itself failed, so the handler shows the
						// generic network error instead of a server message.
						msg.what = 1;		
					}			
			} catch (Exception e) {
				msg.what = 1;
			}
		    mHandler.sendMessage(msg);
		}	
	}
	
}
