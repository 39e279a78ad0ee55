// Stand-in for the Baidu location SDK (written from the app's calls). After start() it hands
// Android's LocationManager's newest last known location (GPS only if the option opens it) to
// the listeners on the main thread, the first time FIRST_FIX_DELAY ms after start() (locating
// takes a moment), then once or every scanSpan ms until stop(). With no known
// location (or no permission) the fix is a failed one (Double.MIN_VALUE). Coordinates are passed
// on as Android gives them.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	// 启动后到第一次定位结果的时间 (毫秒)
	static final int FIRST_FIX_DELAY = 500;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = lastKnownLocation();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.getScanSpan() >= 1000) {
				handler.postDelayed(this, option.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		handler.postDelayed(locate, FIRST_FIX_DELAY);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(locate);
	}

	public boolean isStarted() {
		return started;
	}

	// 取各定位源中最新的已知位置
	private BDLocation lastKnownLocation() {
		Location best = null;
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : manager.getAllProviders()) {
				if (LocationManager.GPS_PROVIDER.equals(provider) && !option.isOpenGps()) {
					continue;
				}
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			best = null;
		}
		if (best == null) {
			return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE);
		}
		return new BDLocation(best.getLatitude(), best.getLongitude());
	}
}
