/*
 * Handles push messages by opening the alert screen, and Ecare_HGclinics registers this class with
 * the push agent. Unlike MyPushIntentService, it forwards only the two extra values. It reads them
 * straight from extra without a JSONObject step or getString, and passes no title, text or body.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.umeng.common.message.Log;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

/**
 * Opens Ecare_HG_AlertDialog for every push body that parses as a UMessage, with the status code and
 * room id of its extra.
 */
public class MyapplyPushIntentService extends UmengBaseIntentService {
	private static final String TAG = MyapplyPushIntentService.class.getName();

	Handler mhandler;

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);

		try {
			String message = intent.getStringExtra("body"); // 获取message
			UMessage msg = new UMessage(new JSONObject(message));
			Intent dialogIntent = new Intent();
			// Starting from a service needs NEW_TASK, and CLEAR_TASK replaces whatever task held
			// the alert.
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			dialogIntent.setClass(context, Ecare_HG_AlertDialog.class);
			dialogIntent.putExtra("statusCode", msg.extra.get("statusCode"));
			dialogIntent.putExtra("chatroomId", msg.extra.get("chatroomId"));
			startActivity(dialogIntent);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

}
