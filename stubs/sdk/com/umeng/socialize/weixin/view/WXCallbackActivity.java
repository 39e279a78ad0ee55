// Stand-in for the Umeng social share SDK (written from the app's calls): the screen WeChat calls
// back after a share. No share was sent, so there is nothing to handle: it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
