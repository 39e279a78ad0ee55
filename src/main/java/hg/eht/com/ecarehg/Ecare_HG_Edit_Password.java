/*
 * Runs the first step of a password reset: the user enters a mobile number, asks the server to
 * text a code, types the code and has the server check it before moving on. Network calls run on
 * plain background threads and report back through four Handlers, which are the only parts that
 * update the views. CodeThread requests the code; on success it starts CodeTrueThread, whose ticks
 * drive the resend button's countdown, and on failure codeHandler restores the button. The next
 * button sends the code for checking and, when the reply's error code is 0, opens the
 * password-setting screen with the number.
 */
package hg.eht.com.ecarehg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;

public class Ecare_HG_Edit_Password extends Ecare_HG_EditView{

	/**
	 * phoneText is captured when a code is requested or checked and is then read by the worker
	 * threads and handlers; CodeText holds the code sent for checking.
	 */
	private String phoneText,CodeText;
	private EditText editphone,editcode;
	private TextView showText;
	private Button CodeButton,loginButton;
	private RelativeLayout login_clear_1,login_clear_2;
	MainDiaLogPopupwindow mDialog;
	/**
	 * Holds the latest server reply, written by whichever worker thread finished last.
	 */
	JSONExchange jsonExchange;
	/**
	 * Built on the thread that creates the activity, so its messages run where views may be
	 * touched; arg1 is the server's error code, and 0 means the code matched.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mDialog.dismiss();
			if (msg.arg1 == 0) {
				Intent intent=new Intent(Ecare_HG_Edit_Password.this,Ecare_HG_Edit_Password_Set.class);
				intent.putExtra("phoneText",phoneText);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(),"验证码不正确", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Receives every failed request or exception from the checking thread; the message content is
	 * ignored and only the dialog is closed.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.ehutong_http_error),
					Toast.LENGTH_SHORT).show();
			mDialog.dismiss();
			super.handleMessage(msg);
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.getInstances().addActivity(this);
		// Must come before setContentView, because window features cannot be requested once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog=new MainDiaLogPopupwindow(this);
		setContentView(R.layout.activity_ecare_hg_edit_password);
		init();
		
	}

	private void init() {
		login_clear_1= (RelativeLayout) findViewById(R.id.btn_clear_1);
		login_clear_2= (RelativeLayout) findViewById(R.id.btn_clear_2);
		login_clear_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editphone.setText("");
			}
		});
		login_clear_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editcode.setText("");
			}
		});
		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		showText=(TextView) findViewById(R.id.show_title);
		editphone=(EditText) findViewById(R.id.phoneText);
		// These watchers refer to editcode and loginButton before those are looked up, which works
		// because they only fire on user edits after init has returned.
		editphone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editphone.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
				// Moves focus to the code field once the number is valid and no code has been
				// typed yet; this check uses FileUtil's test rather than the local isMobileNO.
				if(editcode.getText().length()==0&&FileUtil.isMobileNO(editphone.getText().toString()))
				{
					editcode.requestFocus();
				}
				// Enables next only when the number passes isMobileNO and the code has at least
				// six characters (length > 5); five typed digits leave it disabled.
				if(isMobileNO(editphone.getText().toString())&&editcode.getText().length()>5)
				{
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.e_button_style);
				}
				else
				{
					loginButton.setEnabled(false);
					loginButton.setBackgroundResource(R.drawable.e_button_disable_style);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		editphone.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				// The clear button shows only while the field has focus and holds text, so leaving
				// the field hides it.
				if (hasfocus && editphone.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
			}
		});
		editcode=(EditText) findViewById(R.id.code_text);
		editcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editcode.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
				}
				if(isMobileNO(editphone.getText().toString())&&editcode.getText().length()>5)
				{
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.e_button_style);
				}
				else
				{
					loginButton.setEnabled(false);
					loginButton.setBackgroundResource(R.drawable.e_button_disable_style);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		editcode.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if (hasfocus && editcode.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
				}
			}
		});

		CodeButton=(Button) findViewById(R.id.newcode_button);
		CodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The button is disabled before the thread starts so repeated taps cannot start
				// parallel requests; it is re-enabled either by codeHandler or by the countdown
				// reaching 0.
				if(isMobileNO(editphone.getText().toString()))
				{
					phoneText=editphone.getText().toString();
					CodeButton.setEnabled(false);
					CodeButton.setText("发送中...");
					CodeButton.setBackgroundResource(R.drawable.code_button_false_style);
					new Thread(new CodeThread()).start();
				}
				else
				{
					Toast.makeText(getApplicationContext(),"请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				}
			}
		});
		loginButton=(Button) findViewById(R.id.next_button);
		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View view) {
				ImageFactory.animateClickView(view, new ImageFactory.ClickAnimation() {
					@Override
					public void onClick(View view) {
						// Only a non-empty code is required here, even though the button itself is
						// enabled only at six characters.
						if(editcode.getText().toString().length()>0&&isMobileNO(editphone.getText().toString()))
						{
							CodeText=editcode.getText().toString();
							phoneText=editphone.getText().toString();
							// The dialog stays up until mHandler or handler dismisses it.
							mDialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
							new Thread() {
								@Override
								public void run() {
									try {
										jsonExchange = JsonObjectFactory
												.GET(getResources().getString(R.string.ehutong_url)+"service/sms/verifySms?userAccount="+phoneText+"&smscode="+URLEncoder.encode(CodeText, "UTF-8"));
										// A false State sends the request to the generic error
										// handler; otherwise ErrorCode decides between going on
										// and showing the mismatch toast.
										if (jsonExchange.State) {
											Message msg = new Message();
											msg.arg1=jsonExchange.ErrorCode;
											mHandler.sendMessage(msg);
										} else if (!jsonExchange.State) {
											Message msg = new Message();
											handler.sendMessage(msg);
										}
									} catch (Exception ex) {
										Message msg = new Message();
										handler.sendMessage(msg);
									}
								}
							}.start();	
						}
						else
						{
							Toast.makeText(getApplicationContext(),"验证码和手机号码都不能为空", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Accepts exactly 11 digits that start with 1 followed by 3, 5, 7 or 8. For example,
	 * "13000000000" matches, but "12000000000" fails on its second digit, and null or empty input
	 * returns false.
	 */
	public boolean isMobileNO(String mobiles) {
		String telRegex = "[1][3578]\\d{9}";
		if (TextUtils.isEmpty(mobiles))
			return false;
		else
			return mobiles.matches(telRegex);
	}
	/**
	 * Requests a code for phoneText. An error code of 0 starts the countdown, a successful reply
	 * with any other code sends what=2, and a failed request or an exception sends what=1.
	 */
	public class CodeThread implements Runnable{
		@Override
		public void run() {
			try {
				jsonExchange = JsonObjectFactory
						.GET(getResources().getString(R.string.ehutong_url)+"service/user/getSms/"+phoneText);
				if (jsonExchange.State) {
					if(jsonExchange.ErrorCode==0){
						new Thread(new CodeTrueThread()).start();
					}
					else
					{
						Message msg=new Message();
						msg.what=2;
						codeHandler.sendMessage(msg);
					}
				}
				else
				{
					Message msg=new Message();
					msg.what=1;
					codeHandler.sendMessage(msg);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Message msg=new Message();
				msg.what=1;
				codeHandler.sendMessage(msg);
			}
		}
	}
	// Sends a once-per-second countdown from 60 to 0 for the resend button
	public class CodeTrueThread implements Runnable{

		@Override
		public void run() {
			// Looping while count >= 0 from 60 sends 61 ticks. The values 60 down to 1 update the
			// label, and the final 0 re-enables the button about 60 seconds after the first tick.
			int count=60;
			while(count>=0)
			{
				try {
					Message message=new Message();
					message.arg1=count;
					CodeTrueHandler.sendMessage(message);
					Thread.sleep(1000);
					count--;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
		}

	}
	/**
	 * Any arg1 above 0 is shown as seconds remaining; 0 restores the button so the user can ask
	 * for a new code.
	 */
	final Handler CodeTrueHandler = new Handler(){
		@Override    
		public void handleMessage(Message msg) {
			try {
				if(msg.arg1>0)
				{
					CodeButton.setText("已发送("+msg.arg1+"S)");
					showText.setText("验证码已发送到手机"+phoneText);
				}
				else
				{
					CodeButton.setBackgroundResource(R.drawable.code_button_selected_style);
					CodeButton.setEnabled(true);
					CodeButton.setText("重新发送");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * what=1 shows the network error toast, and what=2 reports an unregistered number in the title
	 * and in a toast; in both cases the code button is restored for another try.
	 */
	final Handler codeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1)
			{
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.ehutong_http_error),Toast.LENGTH_SHORT).show();
			}
			if(msg.what==2)
			{
				showText.setText("你的手机号码"+phoneText+"还未注册");
				Toast.makeText(getApplication(),
						"你的手机号码还没注册",Toast.LENGTH_SHORT).show();
			}
			CodeButton.setBackgroundResource(R.drawable.code_button_selected_style);
			CodeButton.setEnabled(true);
			CodeButton.setText("重新发送");
			super.handleMessage(msg);
		}
	};
}
