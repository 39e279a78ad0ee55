// Stand-in for the Tencent WeChat open SDK (written from the app's calls).
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	// 向微信注册应用; 返回是否成功
	boolean registerApp(String appId);
}
