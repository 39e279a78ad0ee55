// Stand-in for the UTDID utility classes (written from the app's calls).
package com.ta.utdid2.android.utils;

public class StringUtils {

	private StringUtils() {
	}

	// null 或长度为 0
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
