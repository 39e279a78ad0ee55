package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.umeng.common.message.Log;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

/**
 * Opens Ecare_HG_AlertDialog for every push body that parses as a UMessage. None of its fields are
 * passed on.
 */
public class MyapplyPushIntentService extends UmengBaseIntentService {
	private static final String TAG = MyapplyPushIntentService.class.getName();

	Handler mhandler;

	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);

		try {
			String message = intent.getStringExtra("body"); // 获取message
			// The body is parsed only so that malformed JSON throws and skips the launch.
			UMessage msg = new UMessage(new JSONObject(message));
			Intent intent11 = new Intent();
			intent11.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent11.setClass(context, Ecare_HG_AlertDialog.class);
			startActivity(intent11);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

}
