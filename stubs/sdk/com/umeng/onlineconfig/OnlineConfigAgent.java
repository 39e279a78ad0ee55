// Stand-in for the Umeng online config SDK (written from the app's calls). There is no online
// config service here, so no parameter is set: every parameter reads as "".
package com.umeng.onlineconfig;

import android.content.Context;

public class OnlineConfigAgent {

	private static final OnlineConfigAgent INSTANCE = new OnlineConfigAgent();

	private OnlineConfigAgent() {
	}

	public static OnlineConfigAgent getInstance() {
		return INSTANCE;
	}

	// 更新在线参数: 没有参数可取
	public void updateOnlineConfig(Context context) {
	}

	// 未设置的参数返回 ""
	public String getConfigParams(Context context, String key) {
		return "";
	}
}
