/*
 * Turns each push body into a launch of Ecare_HG_AlertDialog. It passes the status code and room
 * id read from the message's extra, plus the raw body, custom field, title and text. All parsing
 * runs inside one try, so a body that is not JSON, or an extra lacking either key, starts nothing
 * and only logs the error.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;

import com.umeng.common.message.Log;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {
	private static final String TAG = MyPushIntentService.class.getName();

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		try {
			String message = intent.getStringExtra(
			"body");
			UMessage msg = new UMessage(new JSONObject(message));
			Intent dialogIntent = new Intent();
			// NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK also
			// clears that task first.
			dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			dialogIntent.setClass(context, Ecare_HG_AlertDialog.class);
			JSONObject jsonObject = new JSONObject(msg.extra);
			String statusCode = jsonObject.getString("statusCode");
			String chatroomId= jsonObject.getString("chatroomId");
	        dialogIntent.putExtra("statusCode", statusCode);
			dialogIntent.putExtra("chatroomId", chatroomId);
			dialogIntent.putExtra("message",message);
			dialogIntent.putExtra("custom",msg.custom);
			dialogIntent.putExtra("title",msg.title);
			dialogIntent.putExtra("text",msg.text);
			startActivity(dialogIntent);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

	}
}
