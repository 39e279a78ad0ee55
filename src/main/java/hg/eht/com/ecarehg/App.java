/*
 * Application entry point. onCreate stores a static instance and context, sets up the image loader
 * once, and installs a process-wide crash handler that opens E_care_HG_CrashView and then kills
 * the process. Activities registered with addActivity stay in a list until exit() finishes and
 * clears them all.
 */
package hg.eht.com.ecarehg;

import java.util.LinkedList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class App extends Application {
	/**
	 * Set in onCreate, so it is null before the Application has been created.
	 */
	public static Context appContext;
	private static App instance;
	/**
	 * Entries are removed only by exit(); an activity that finishes on its own stays in the list
	 * until then.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();
		//图片加载只初始化一次
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		//程序崩溃时打开崩溃提示页
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
				Intent intent = new Intent(appContext, E_care_HG_CrashView.class);
				// NEW_TASK is required to start an activity from the application context, and
				// CLEAR_TASK drops the crashed task's back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				// The process is killed right after the start request, so nothing after this
				// handler runs in the crashed process.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}

	/**
	 * Same as getInstances(); both return the object stored in onCreate.
	 */
	public static App instance() {
		return instance;
	}

	public static App getInstances() {
		return instance;
	}

	//记下要一起关闭的界面
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	//关闭记下的界面
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Clearing after the loop lets a later round of addActivity calls start from an empty
		// list.
		activityList.clear();
	}
}
