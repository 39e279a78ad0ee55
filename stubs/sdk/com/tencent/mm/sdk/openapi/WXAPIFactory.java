// Stand-in for the Tencent WeChat open SDK (written from the app's calls). WeChat is not installed
// here, so registering the app fails (returns false) and nothing is sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// 没有微信客户端可注册
				return false;
			}
		};
	}
}
