/*
 * Wraps the update library: checkUpdate allows checks on any network, not only Wi-Fi, then asks
 * the library to check for this context.
 */
package factory;

import android.content.Context;

import com.umeng.update.UmengUpdateAgent;

/**
 * 检测软件升级（通过友盟自动更新，有新版本时由它提示下载）
 */
public class SoftUpdate {
	private Context mContext;

	public SoftUpdate(Context context) {
		this.mContext = context;
	}

	/**
	 * 检测升级
	 */
	public void checkUpdate() {
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(mContext);
	}
}
