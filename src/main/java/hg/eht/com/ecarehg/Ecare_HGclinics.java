/*
 * Lets the user fetch a chat token with one button. The tap shows a loading dialog, and a worker
 * thread requests the token. On success mHandler stores the token in the local database and opens
 * Ecare_HGItemActivity, and on failure handler shows a short toast. Setup also enables push
 * delivery through MyapplyPushIntentService.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.message.PushAgent;

import factory.JSONExchange;
import factory.JsonObjectFactory;
import factory.LoadingProgress;
import factory.SqliteCRUD;
import factory.serve;

import org.json.JSONObject;

public class Ecare_HGclinics extends Activity {
	private EditText editphone;
	Button clinics_bnt;
	private String PhoneText;
	private LoadingProgress dialog;
	JSONExchange jsonExchange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecare__hgclinics);

		init();
		// 加载推送代码
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.enable();
		mPushAgent.setPushIntentServiceClass(MyapplyPushIntentService.class);

	}

	@SuppressWarnings("deprecation")
	public void init() {
		clinics_bnt = (Button) findViewById(R.id.clinics_bnt);
		clinics_bnt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap makes a new dialog in the shared field, so the handlers dismiss the one
				// from the latest tap.
				dialog = new LoadingProgress(Ecare_HGclinics.this,
						R.style.LoadingProgressStyle);
				dialog.show();
				new Thread(new SmbitThread()).start();
			}
		});
	}

	/**
	 * Gets the token as msg.obj, and a null obj would be stored as the text "null".
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			dialog.dismiss();
			SqliteCRUD crud = new SqliteCRUD(Ecare_HGclinics.this);
			serve serveInfo = new serve();
			serveInfo.setServetoken(msg.obj + "");
			crud.insert(serveInfo);
			Toast.makeText(Ecare_HGclinics.this, serveInfo.getServetoken() + "", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Ecare_HGclinics.this,Ecare_HGItemActivity.class);
			startActivity(intent);
		}
	};

	public class SmbitThread implements Runnable {
		public void run() {
			try {
				jsonExchange = JsonObjectFactory
						.GET(getResources().getString(R.string.ehutong_url) + "service/chatroom/getToken?userId='C5'&namme=''");
				// A failed request goes to handler, which shows a toast and closes the dialog.
				if (jsonExchange.State) {
					// The token is the "result" value of the reply body parsed as JSON. A body
					// that isn't JSON, or that lacks this value, throws and goes to handler.
					JSONObject reply = new JSONObject(jsonExchange.Message);
					String token = reply.get("result").toString();
					Message msg = new Message();
					msg.obj = token;
					mHandler.sendMessage(msg);
				} else if (!jsonExchange.State) {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Only closes the dialog and shows a toast. It reads neither what nor the message content.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Toast.makeText(Ecare_HGclinics.this.getApplicationContext(), "45",
					Toast.LENGTH_SHORT).show();
			dialog.dismiss();
			super.handleMessage(msg);
		};
	};

}
