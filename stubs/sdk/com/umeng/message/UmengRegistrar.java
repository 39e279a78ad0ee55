// Stand-in for the Umeng push SDK (written from the app's calls): the device token. It is made
// once, on the first call that needs it, and kept in the app's SharedPreferences.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class UmengRegistrar {

	static final String PREFS = "umeng_message_state";
	private static final String KEY_TOKEN = "device_token";
	private static final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	private UmengRegistrar() {
	}

	// 设备 token (44 位), 第一次调用时生成并保存
	public static synchronized String getRegistrationId(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = sp.getString(KEY_TOKEN, null);
		if (token == null) {
			SecureRandom random = new SecureRandom();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 44; i++) {
				sb.append(CHARS[random.nextInt(CHARS.length)]);
			}
			token = sb.toString();
			sp.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}
}
