// Stand-in for the Umeng update SDK (written from the app's calls). There is no update service
// here: every check finds no update, so no dialog is shown and the dialog listener is never called.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	private static boolean updateOnlyWifi = true;
	private static UmengDialogButtonListener dialogListener;

	private UmengUpdateAgent() {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	// 检查更新: 没有新版本
	public static void update(Context context) {
	}

	// 强制检查更新: 没有新版本
	public static void forceUpdate(Context context) {
	}

	// 更新对话框的按钮监听 (没有对话框时不会被调用)
	public static void setDialogListener(UmengDialogButtonListener listener) {
		dialogListener = listener;
	}
}
