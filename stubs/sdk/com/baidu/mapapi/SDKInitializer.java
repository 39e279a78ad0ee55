// Stand-in for the Baidu map SDK (written from the app's calls). The location and search
// stand-ins need no set-up and no key, so initializing does nothing.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private SDKInitializer() {
	}

	public static void initialize(Context context) {
	}
}
