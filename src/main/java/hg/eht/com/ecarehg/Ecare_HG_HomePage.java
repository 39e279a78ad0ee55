/*
 * Runs the home screen: on creation it refreshes the online config, enables push, loads the stored
 * user, applies the update policy and wires the avatar and twelve service tiles. Every tap
 * re-reads the stored user, sends a visitor without a user id to login, and otherwise opens
 * personal information or the web page for the tapped tile. Analytics page and session events
 * follow onResume and onPause while a user id is known. Back must be pressed twice within two
 * seconds to exit.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.ta.utdid2.android.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;

import factory.EWMrSqliteCRUD;
import factory.JSONExchange;
import factory.LoadingProgress;
import factory.UserClass;
import factory.serveSqliteCRUD;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Ecare_HG_HomePage extends Activity implements View.OnClickListener{

	/**
	 * Created in initView and dismissed by mHandler, so a message must not reach the handler
	 * before onCreate has finished.
	 */
	private LoadingProgress dialog;
	Context mContext;

	UserClass userClass;
	serveSqliteCRUD sqliteCRUD;
	JSONExchange jsonExchange;
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			// what 1 with ErrorCode 0 opens the order screen: the reply's "result" string is
			// parsed as JSON, and only a non-empty object adds the raw reply as "obj" and the code
			// as "state"; a result of "{}" opens the screen without extras. A reply that fails to
			// parse is swallowed and nothing opens.
			if (msg.what == 1) {
				if (jsonExchange.ErrorCode==0) {
					Intent intent = new Intent(Ecare_HG_HomePage.this,Ecare_HG_ServiceObject_Order.class);
					try{
						JSONObject jsonObject=new JSONObject(jsonExchange.Message);
						JSONObject json=new JSONObject(jsonObject.getString("result"));
						if(json.length()>0){
							intent.putExtra("obj", jsonExchange.Message);
							intent.putExtra("state", jsonExchange.ErrorCode);
						}
						startActivity(intent);
					}catch (Exception e){}
				} else {
					Toast.makeText(getApplicationContext(),
							jsonExchange.ErrorMessage, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.ehutong_http_error), Toast.LENGTH_SHORT).show();
			}
		}
	};


	String []mUpdateModeArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare_hg_home_page);
		mContext=this;
		OnlineConfigAgent.getInstance().updateOnlineConfig(getApplicationContext());

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();
		sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		userClass = sqliteCRUD.query();

		prepare4UmengUpdate();

		initView();

	}

	/*************************************友盟更新**********************************************************/
	private void prepare4UmengUpdate() {
		// upgrade_mode comes from the online config refreshed in onCreate; if it is missing or
		// empty nothing below runs and no update check happens.
		String update_mode = OnlineConfigAgent.getInstance().getConfigParams(getApplicationContext(), "upgrade_mode");
		if (!StringUtils.isEmpty(update_mode)) {
			UmengUpdateAgent.setUpdateOnlyWifi(false);
			// The update check runs for any non-empty policy and over any network; the loop below
			// only decides whether it is forced.
			UmengUpdateAgent.update(this);
			String curr_version_name = null;
			try {
				mUpdateModeArray = update_mode.trim().split(",");
				curr_version_name = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// pairs of version name and update mode; "F" forces the update
			for (int i = 0; i < mUpdateModeArray.length; i += 2) {
				// Matching is by substring of the entry, and the first match returns. With
				// "1.0.3,F,1.0.4,N" and current version 1.0.3, index 0 matches and index 1 holds
				// F, so the update is forced; a current version of "1.0" would also match the
				// "1.0.3" entry.
				if (mUpdateModeArray[i].contains(curr_version_name)) {
					if (mUpdateModeArray[i + 1].contains("F")) {
						UmengUpdateAgent.forceUpdate(this);
						// One dialog outcome clears local data and deletes the stored user before
						// updating; the other shows a notice and kills the process, so the app
						// cannot be used without updating.
						UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {

									@Override
									public void onClick(int status) {
										switch (status) {
											case 5: // update chosen
												delet();
												sqliteCRUD.delete(userClass.getUserId());
												break;
											case 6: // update declined
												Toast.makeText(getApplicationContext(),"非常抱歉，您需要更新应用才能继续使用",Toast.LENGTH_LONG).show();
												android.os.Process.killProcess(android.os.Process.myPid());
												System.exit(0);
												break;
										}
									}
								});
					}
					return;
				}
			}
		}
	}


	private void initView() {
		findViewById(R.id.headPhoto).setOnClickListener(this);
		findViewById(R.id.item_1).setOnClickListener(this);
		findViewById(R.id.item_2).setOnClickListener(this);
		findViewById(R.id.item_3).setOnClickListener(this);
		findViewById(R.id.item_4).setOnClickListener(this);
		findViewById(R.id.item_5).setOnClickListener(this);
		findViewById(R.id.item_6).setOnClickListener(this);
		findViewById(R.id.item_7).setOnClickListener(this);
		findViewById(R.id.item_8).setOnClickListener(this);
		findViewById(R.id.item_9).setOnClickListener(this);
		findViewById(R.id.item_10).setOnClickListener(this);
		findViewById(R.id.item_11).setOnClickListener(this);
		findViewById(R.id.item_12).setOnClickListener(this);
		dialog = new LoadingProgress(this, R.style.LoadingProgressStyle);
	}

	/**
	 * Calls EWMrSqliteCRUD.delete with "yes"; any exception is swallowed, so the dialog callback
	 * still goes on to delete the stored user.
	 */
	public void delet() {
		try {
			EWMrSqliteCRUD crud;
			crud = new EWMrSqliteCRUD(getApplicationContext());
			crud.delete("yes");
		} catch (Exception e) {

		}
	}
	@Override
	public void onClick(View v) {
		// The user is re-read on every tap so a login or logout made on another screen is seen;
		// this refreshed userClass is also what onResume and onPause check later.
		sqliteCRUD = new serveSqliteCRUD(getApplicationContext());
		userClass = sqliteCRUD.query();
		if(userClass.getUserId()==null){
			Intent intent=new Intent(this,Ecare_HG_Login.class);
			startActivity(intent);
		}else {
			switch (v.getId()) {
			case R.id.headPhoto:
				Intent intent = new Intent(this,Ecare_HG_Personalinformation.class);
				startActivity(intent);
				break;
			// Each tile logs its own analytics event id, then opens the same web activity, telling
			// it which service to show through the name in itemName and the number 1 to 12 in
			// itemId.
			case R.id.item_1:
				MobclickAgent.onEvent(mContext,"item_1");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","陪诊");
				intent.putExtra("itemId", 1);
				startActivity(intent);
				break;
			case R.id.item_2:
				MobclickAgent.onEvent(mContext,"item_2");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","导尿管护理");
				intent.putExtra("itemId", 2);
				startActivity(intent);
				break;
			case R.id.item_3:
				MobclickAgent.onEvent(mContext,"item_3");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","造口换药护理");
				intent.putExtra("itemId", 3);
				startActivity(intent);
				break;
			case R.id.item_4:
				MobclickAgent.onEvent(mContext,"item_4");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","足部护理");
				intent.putExtra("itemId", 4);
				startActivity(intent);
				break;
			case R.id.item_5:
				MobclickAgent.onEvent(mContext,"item_5");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","排药");
				intent.putExtra("itemId", 5);
				startActivity(intent);
				break;
			case R.id.item_6:
				MobclickAgent.onEvent(mContext,"item_6");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","鼻饲护理");
				intent.putExtra("itemId", 6);
				startActivity(intent);
				break;
			case R.id.item_7:
				MobclickAgent.onEvent(mContext,"item_7");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","口腔护理");
				intent.putExtra("itemId", 7);
				startActivity(intent);
				break;
			case R.id.item_8:
				MobclickAgent.onEvent(mContext,"item_8");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","骨折康复及指导");
				intent.putExtra("itemId", 8);
				startActivity(intent);
				break;
			case R.id.item_9:
				MobclickAgent.onEvent(mContext,"item_9");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","新生儿沐浴");
				intent.putExtra("itemId", 9);
				startActivity(intent);
				break;
			case R.id.item_10:
				MobclickAgent.onEvent(mContext,"item_10");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","产后乳房护理");
				intent.putExtra("itemId", 10);
				startActivity(intent);
				break;
			case R.id.item_11:
				MobclickAgent.onEvent(mContext,"item_11");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","新生儿脐带护理");
				intent.putExtra("itemId", 11);
				startActivity(intent);
				break;
			case R.id.item_12:
				MobclickAgent.onEvent(mContext,"item_12");
				intent =new Intent(this,E_care_HG_HomeWebActivity.class);
				intent.putExtra("itemName","新生儿便秘护理");
				intent.putExtra("itemId", 12);
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// userClass is the one loaded in onCreate or by the last tap, so a login finished
		// elsewhere is not reported here until a tile or the avatar is tapped again.
		if(userClass.getUserId()!=null) {
			MobclickAgent.onPageStart("Ecare_HG_HomePage");
			MobclickAgent.onResume(mContext);
			MobclickAgent.onProfileSignIn(userClass.getUserId());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(userClass.getUserId()!=null) {
			MobclickAgent.onPageEnd("Ecare_HG_HomePage");
			MobclickAgent.onPause(mContext);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unlike onPause, these run whether or not a user id is known.
		MobclickAgent.onProfileSignOff();
		// onPageEnd 在 onPause 之前调用
		MobclickAgent.onPageEnd("Ecare_HG_HomePage");
		MobclickAgent.onPause(mContext);
	}

	boolean exit = false;

	/**
	 * The first press arms exit and shows the hint, and a Timer thread clears the flag after 2000
	 * ms. Presses at 0 s and 1.5 s finish and end the process with System.exit(0); presses at 0 s
	 * and 2.5 s only show the hint again.
	 */
	public void onBackPressed() {
		if (!exit) {
			exit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出", Toast.LENGTH_SHORT).show();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					exit = false;
				}
			}, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}

	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;
}
