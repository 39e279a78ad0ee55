// Stand-in for the Umeng analytics SDK (written from the app's calls). There is no analytics
// service here, so every call sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	// 事件统计: 不发送
	public static void onEvent(Context context, String eventId) {
	}

	// 页面统计: 不发送
	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	// 会话统计: 不发送
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	// 账号统计: 不发送
	public static void onProfileSignIn(String userId) {
	}

	public static void onProfileSignOff() {
	}
}
