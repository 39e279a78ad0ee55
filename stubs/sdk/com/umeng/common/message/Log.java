// Stand-in for the Umeng push SDK's log helper (written from the app's calls): writes to the
// Android log.
package com.umeng.common.message;

public class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
