/*
 * Logs a user in with a phone number and password. Text watchers on both fields enable the login
 * button only for a number that passes FileUtil.isMobileNO and a password of at least six
 * characters. Tapping the button starts SmbitThread, which posts the account, password, device
 * type and push registration token to the user login service. On success, the returned user record
 * is stored in local SQLite and mHandler opens the home page in a cleared task. A service error
 * shows the server's message, and a transport failure or exception goes to handler, which shows
 * the network error. Whichever handler replies dismisses the loading popup shown before the worker
 * starts.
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
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.message.UmengRegistrar;

import factory.FileUtil;
import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;

import org.json.JSONObject;

import ui.ImageFactory;
import ui.MainDiaLogPopupwindow;
import ui.NetWorkUtils;

public class Ecare_HG_Login extends Ecare_HG_EditView implements
		View.OnClickListener {

	private EditText editphone;
	private EditText editpassword;

	private RelativeLayout login_clear_1;
	private RelativeLayout login_clear_2;

	private Button loginButton;

	private String PhoneText;
	private String PasswordText;

	MainDiaLogPopupwindow mDialog;

	JSONExchange jsonExchange;

	/**
	 * The push registration id. It is read at startup and read again in the worker if it was null
	 * then.
	 */
	String device_token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 标题栏
		setContentView(R.layout.activity_ecare_hg_login);

		mDialog = new MainDiaLogPopupwindow(Ecare_HG_Login.this);
		
		device_token = UmengRegistrar
				.getRegistrationId(getApplicationContext());

		init();
	}

	private void init() {
		login_clear_1 = (RelativeLayout) findViewById(R.id.btn_clear_1);
		login_clear_2 = (RelativeLayout) findViewById(R.id.btn_clear_2);
		login_clear_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editphone.setText("");
			}
		});
		login_clear_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editpassword.setText("");
			}
		});

		editphone = (EditText) findViewById(R.id.phoneText);
		// This watcher uses editpassword and loginButton, which are assigned later in init. It
		// only fires on later edits, after init has finished.
		editphone.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editphone.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
				// Once a valid number is typed and the password is still empty, focus moves to the
				// password field.
				if (editpassword.getText().length() == 0) {
					if (FileUtil.isMobileNO(editphone.getText().toString()))
						editpassword.requestFocus();
				}

				// A length over 5 means at least six characters: "12345" leaves the button
				// disabled, while "123456" with a valid number enables it.
				if (editpassword.getText().length() > 5
						&& FileUtil.isMobileNO(editphone.getText().toString())) {
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.e_button_style);
				} else {
					loginButton.setEnabled(false);
					loginButton.setBackgroundResource(R.drawable.e_button_disable_style);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {
			}
		});
		// The clear button shows only while the field has focus and text; losing focus hides it.
		editphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus && editphone.getText().length() > 0) {
					login_clear_1.setVisibility(View.VISIBLE);
				} else {
					login_clear_1.setVisibility(View.GONE);
				}
			}
		});

		editpassword = (EditText) findViewById(R.id.password_text);
		editpassword.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editpassword.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
				}
				// The same enabling rule is repeated here because an edit to either field can
				// change the outcome.
				if (editpassword.getText().length() > 5
						&& FileUtil.isMobileNO(editphone.getText().toString())) {
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.e_button_style);
				} else {
					loginButton.setEnabled(false);
					loginButton.setBackgroundResource(R.drawable.e_button_disable_style);
				}
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {

			}
		});
		editpassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus && editpassword.getText().length() > 0) {
					login_clear_2.setVisibility(View.VISIBLE);
				} else {
					login_clear_2.setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.register_button).setOnClickListener(this);
		findViewById(R.id.changepassword).setOnClickListener(this);

		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);
	}

	

	// 点击事件
	public void onClick(View v) {
		// The switch runs inside the click-animation callback, on the view that callback passes
		// in.
		ImageFactory.animateClickView(v, new ImageFactory.ClickAnimation() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.register_button:// 注册
					Intent intent = new Intent(Ecare_HG_Login.this,
							Ecare_HG_Registered_Code.class);
					startActivity(intent);
					break;
				case R.id.login_button:// 登陆
					if (!NetWorkUtils.isNetworkConnected(Ecare_HG_Login.this)) {
						Toast.makeText(getApplicationContext(),
								"手机当前状态没有网络,请设置您的网络", Toast.LENGTH_SHORT).show();
					} else {

						// Both fields are read on the main thread before the worker starts, so the
						// worker sends a fixed snapshot of the text.
						if ((editphone.getText().toString().length() > 0)
								&& (editpassword.getText().toString().length() > 0)) {
							PhoneText = editphone.getText().toString();
							PasswordText = editpassword.getText().toString();
							// The loading popup is anchored at the top of the title bar; mHandler
							// or handler dismisses it.
							mDialog.showAtLocation((View) findViewById(R.id.title_list), Gravity.TOP, 0, 0);
							Thread tt = new Thread(new SmbitThread());
							tt.start();

						} else {
							Toast.makeText(getApplicationContext(), "账户和密码不能为空",
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case R.id.changepassword:// 更新密码
					Intent intent2 = new Intent(Ecare_HG_Login.this,
							Ecare_HG_Edit_Password.class);
					startActivity(intent2);
					break;
				default:
					break;
				}
			}
		});

	}

	// 线程处理
	public class SmbitThread implements Runnable {
		@Override
		public void run() {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userAccount", PhoneText);
				jsonObject.put("password", PasswordText);
				jsonObject.put("deviceType", "android");
				if (device_token == null)
				{
					device_token = UmengRegistrar
					.getRegistrationId(getApplicationContext());
				}
					jsonObject.put("deviceToken", device_token);

				jsonExchange = JsonObjectFactory.HttpPostData(getResources()
						.getString(R.string.ehutong_url)
						+ "service/user/login", jsonObject);

				// State true means a reply arrived. ErrorCode 0 means the login was accepted, and
				// only then is the user record parsed and stored.
				if (jsonExchange.State) {
					if (jsonExchange.ErrorCode == 0) {

						JSONObject jsonObjectR = new JSONObject(
								jsonExchange.Message);
						JSONObject resultObj = new JSONObject(jsonObjectR
								.get("result").toString());

						serveSqliteCRUD sqliteCRUD = new serveSqliteCRUD(
								getApplicationContext());
						// Called with the returned userId before the fresh record is inserted at
						// the end of this block.
						sqliteCRUD.delete(resultObj.get("userId").toString());

						UserClass userClass = new UserClass();
						userClass.setUserId(resultObj.get("userId").toString());
						userClass.setInvitationCode(resultObj.get("invitationCode").toString());
						// The nickname is a fixed placeholder, not a value taken from the reply.
						userClass.setNickName("无名氏");

						// Null fields get defaults: an empty string for headImage and realName, 0
						// for age and sex. A non-numeric age or sex throws NumberFormatException,
						// which the catch below reports as a network error.
						if (resultObj.isNull("headImage")) {
							userClass.setHeadImage("");
						} else {
							userClass.setHeadImage(resultObj.get("headImage")
									.toString());
						}

						if (resultObj.isNull("realName")) {
							userClass.setRealName("");
						} else {
							userClass.setRealName(resultObj.get("realName")
									.toString());
						}

						userClass.setUserAccount(resultObj.get("userAccount")
								.toString());

						if (resultObj.isNull("age")) {
							userClass.setAge(0);
						} else {
							userClass.setAge(Integer.parseInt(resultObj.get(
									"age").toString()));
						}

						if (resultObj.isNull("sex")) {
							userClass.setSex(0);
						} else {
							userClass.setSex(Integer.parseInt(resultObj.get(
									"sex").toString()));
						}

						sqliteCRUD.insert(userClass);

					}

					Message msg = new Message();
					// arg1 carries the ErrorCode, and any nonzero value goes to the default case
					// in mHandler, which shows the server's message.
					msg.arg1 = jsonExchange.ErrorCode;
					mHandler.sendMessage(msg);

				} else if (!jsonExchange.State) {
					Message msg = new Message();
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// Exceptions, including a success reply whose result fails to parse, go to the
				// same handler as transport failures.
				Message msg = new Message();
				handler.sendMessage(msg);
			}
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mDialog.dismiss();
			switch (msg.arg1) {
			case 0:
				// 登录成功，进入主页并清空原有任务栈
				Intent intent = new Intent(Ecare_HG_Login.this,
						Ecare_HG_HomePage.class);
				// Clearing the task means the back key on the home page does not return to this
				// screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				break;
			default:

				Toast.makeText(Ecare_HG_Login.this.getApplicationContext(),
						jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Handles transport failures and exceptions from the worker. Every message it receives shows
	 * the same network-error text, whatever the message contains.
	 */
	final android.os.Handler handler = new android.os.Handler() {
		public void handleMessage(Message msg) {

			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.ehutong_http_error),
					Toast.LENGTH_SHORT).show();
			mDialog.dismiss();
			super.handleMessage(msg);
		}
	};

}
