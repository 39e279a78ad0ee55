/*
 * Holds four JSON list strings, each defaulting to "[]", kept in the private "status" preferences
 * file. sharedInstance reloads all four from preferences on every call, so in-memory edits that
 * were not saved are overwritten. savePhotoListPreference writes only the banner and advert lists,
 * and cachePhotoListPreference writes only the two cache lists.
 */
package hg.eht.com.ecarehg;

import android.app.Activity;
import android.content.SharedPreferences;

public class AppConfigPG {
	private static AppConfigPG _config;
	public String bannerList = "[]";
	public String advertList = "[]";
	public String bannerCacheList = "[]";
	public String advertCacheList = "[]";

	/**
	 * Creates the one instance lazily and then refreshes its fields, so the returned object always
	 * reflects what is stored now.
	 */
	public static AppConfigPG sharedInstance() {
		if (null == _config) {
			_config = new AppConfigPG();
		}
		SharedPreferences settings;
		settings = App.appContext.getSharedPreferences("status",
				Activity.MODE_PRIVATE);
		_config.bannerList = settings.getString("bannerList", "[]");
		_config.advertList = settings.getString("advertList", "[]");
		_config.bannerCacheList = settings.getString("bannerCacheList", "[]");
		_config.advertCacheList = settings.getString("advertCacheList", "[]");
		return _config;
	}

	public void savePhotoListPreference() {
		SharedPreferences settings = App.appContext.getSharedPreferences(
				"status", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("bannerList", bannerList);
		editor.putString("advertList", advertList);
		// commit writes synchronously and blocks the calling thread until the write finishes.
		editor.commit();
	}
	public void cachePhotoListPreference() {
		SharedPreferences settings = App.appContext.getSharedPreferences(
				"status", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("bannerCacheList", bannerCacheList);
		editor.putString("advertCacheList", advertCacheList);
		editor.commit();
	}
}
