// Stand-in for the Umeng push SDK (written from the app's calls). enable() switches push on (and
// makes the device token); a message arrives through deliver(body), which starts the push
// service set by setPushIntentServiceClass with the message JSON in the extra "body", as Umeng
// does. The switch and the service class are kept in SharedPreferences.
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PushAgent {

	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_SERVICE = "intent_service_class";

	private final Context context;

	private PushAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public static PushAgent getInstance(Context context) {
		return new PushAgent(context);
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(UmengRegistrar.PREFS, Context.MODE_PRIVATE);
	}

	// 开启推送并注册设备
	public void enable() {
		UmengRegistrar.getRegistrationId(context);
		prefs().edit().putBoolean(KEY_ENABLED, true).commit();
	}

	public boolean isEnabled() {
		return prefs().getBoolean(KEY_ENABLED, false);
	}

	// 自定义消息交给此服务处理
	public void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> serviceClass) {
		prefs().edit().putString(KEY_SERVICE, serviceClass.getName()).commit();
	}

	/**
	 * Delivers one push message (its JSON, see UMessage): starts the set push service with the
	 * body in the extra "body". Returns false, delivering nothing, when push is not enabled or no
	 * service class is set.
	 */
	public boolean deliver(String body) {
		String serviceClass = prefs().getString(KEY_SERVICE, null);
		if (!isEnabled() || serviceClass == null) {
			return false;
		}
		Intent intent = new Intent();
		intent.setClassName(context, serviceClass);
		intent.putExtra("body", body);
		return context.startService(intent) != null;
	}
}
