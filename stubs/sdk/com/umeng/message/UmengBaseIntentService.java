// Stand-in for the Umeng push SDK (written from the app's calls): the push service base. Each
// intent delivered to it (see PushAgent.deliver) is handed to onMessage on its worker thread.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.umeng.common.message.Log;

public class UmengBaseIntentService extends IntentService {

	private static final String TAG = UmengBaseIntentService.class.getName();

	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			onMessage(this, intent);
		}
	}

	// 收到一条消息; 子类覆盖时先调用 super
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "message: " + intent.getStringExtra("body"));
	}
}
