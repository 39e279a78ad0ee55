/*
 * Runs the second step of the password reset: the user types a new password twice, and the
 * password is sent to the server together with the number passed from the previous screen.
 * SmbitThread posts the request as JSON on a background thread. mHandler handles replies the
 * server returned, and handler handles failed requests and exceptions; each closes the loading
 * dialog. An error code of 0 shows a success toast and calls exit on the App instance.
 */
package hg.eht.com.ecarehg;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import factory.JSONExchange;
import factory.JsonObjectFactory;

import org.json.JSONObject;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;

public class Ecare_HG_Edit_Password_Set extends Ecare_HG_EditView {

	/**
	 * phoneText comes from the intent extra named phoneText; passwordText is captured on submit
	 * and read by SmbitThread.
	 */
	private String phoneText,passwordText;
	private EditText editpassword,editpassword_new;
	private Button loginButton;
	private RelativeLayout login_clear_1,login_clear_2;
	MainDiaLogPopupwindow mDialog;
	JSONExchange jsonExchange;
	/**
	 * arg1 carries the server's error code; 0 means the update succeeded, and any other value
	 * shows a toast instead.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mDialog.dismiss();
			if (msg.arg1 == 0) {
				Toast.makeText(getApplicationContext(),"密码修改成功，请登录", Toast.LENGTH_SHORT).show();
				App.getInstances().exit();
			} else {
				Toast.makeText(getApplicationContext(),"验证码不正确", Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * SmbitThread sets what=1, but this handler ignores the message content and always shows the
	 * network error.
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
		// Must precede setContentView, which is why it sits between the dialog setup and the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog=new MainDiaLogPopupwindow(this);
		setContentView(R.layout.activity_ecare_hg_edit_password_set);
		init();
		
	}

	private void init() {
		login_clear_1= (RelativeLayout) findViewById(R.id.btn_clear_1);
		login_clear_2= (RelativeLayout) findViewById(R.id.btn_clear_2);
		login_clear_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editpassword.setText("");
			}
		});
		login_clear_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editpassword_new.setText("");
			}
		});
		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// This is the number the previous screen held when the server accepted the code.
		phoneText=getIntent().getStringExtra("phoneText");
		editpassword=(EditText) findViewById(R.id.password_text);
		editpassword_new=(EditText) findViewById(R.id.new_password_text);
		editpassword.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editpassword.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
				// Submit is enabled only when both fields hold at least six characters; the two
				// fields need not match yet at this point.
				if(editpassword.getText().length()>5&&editpassword_new.getText().length()>5)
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
		editpassword.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if (hasfocus && editpassword.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
			}
		});
		editpassword_new.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editpassword_new.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
				}
				if(editpassword.getText().length()>5&&editpassword_new.getText().length()>5)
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
		editpassword_new.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if (hasfocus && editpassword_new.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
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
						// Only the first field is checked for emptiness. The two entries are
						// compared after trimming, so " abc123" and "abc123" count as equal, while
						// passwordText keeps the untrimmed first entry.
						if(editpassword.getText().toString().length()>0)
						{
							if(editpassword_new.getText().toString().trim().equals(editpassword.getText().toString().trim()))
							{

								passwordText=editpassword.getText().toString();
								// The dialog stays visible until mHandler or handler dismisses it.
								mDialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
								new Thread(new SmbitThread()).start();
							}
							else
							{
								Toast.makeText(getApplicationContext(),"两次输入密码不一致", Toast.LENGTH_SHORT).show();
							}
						}
						else
						{
							Toast.makeText(getApplicationContext(),"密码不能为空", Toast.LENGTH_SHORT).show();
						}
					}
				});

			}
		});
	}
	/**
	 * Builds a JSON object with userAccount and password and posts it to the service base URL plus
	 * the updatePassword path. It then routes the result the same way as the code check on the
	 * first screen: an accepted reply goes to mHandler, and anything else goes to handler.
	 */
	public class SmbitThread implements Runnable{
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userAccount", phoneText);
				jsonObject.put("password", passwordText);
				jsonExchange = JsonObjectFactory.HttpPostData(
						getResources().getString(R.string.ehutong_url)+"/service/user/updatePassword",
						jsonObject);
				// A false State or any exception while building or sending the request ends in the
				// generic network error message.
				if (jsonExchange.State) {
					Message msg = new Message();
					msg.arg1=jsonExchange.ErrorCode;
					mHandler.sendMessage(msg);
				} else if (!jsonExchange.State) {
					Message msg = new Message();
					msg.what=1;
					handler.sendMessage(msg);
				}
			} catch (Exception ex) {
				Message msg = new Message();
				msg.what=1;
				handler.sendMessage(msg);
			}
		}

	}
}
