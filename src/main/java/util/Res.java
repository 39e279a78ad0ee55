package util;

import android.content.Context;

/**
 * 选图页面取资源用的上下文，使用选图的页面在建网格前调用init
 */
public class Res {
	private static Context mContext;

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}
}
