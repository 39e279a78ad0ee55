/*
 * Keeps one shared holder for two integer flags, backed by the private preferences file named
 * status, with -1 as the default.
 */
package hg.eht.com.ecarehg;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {
	private static AppConfig _config;
	public int status = -1;
	public int Onestatus = -1;
	
	public static AppConfig sharedInstance() {
		if (_config == null)
			_config = new AppConfig();
		
		// Each call reloads both fields from storage, which discards any unsaved changes;
		// savePreference writes them back synchronously with commit.
		SharedPreferences perf = App.appContext.getSharedPreferences("status", Context.MODE_PRIVATE);
		_config.status = perf.getInt("status", -1);
		_config.Onestatus = perf.getInt("Onestatus", -1);
		return _config;
	}

	public void savePreference() {
		SharedPreferences perf = App.appContext.getSharedPreferences("status", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = perf.edit();
		editor.putInt("status", status);
		editor.putInt("Onestatus", Onestatus);
		editor.commit();
	}
}
