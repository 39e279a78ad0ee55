// Stand-in for the Umeng social share SDK (written from the app's calls): a target's sign-in
// handler with its app id and key; adding it only marks it added (there is no share service).
package com.umeng.socialize.sso;

import android.content.Context;

public class UMSsoHandler {

	private final String appId;
	private final String appKey;
	private boolean added;

	public UMSsoHandler(Context context, String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void addToSocialSDK() {
		added = true;
	}

	public boolean isAdded() {
		return added;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppKey() {
		return appKey;
	}
}
