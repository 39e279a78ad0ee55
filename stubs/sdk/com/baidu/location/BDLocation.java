// Stand-in for the Baidu location SDK (written from the app's calls): one fix. A failed fix has
// latitude and longitude Double.MIN_VALUE, as in the Baidu SDK.
package com.baidu.location;

public class BDLocation {

	private final double latitude;
	private final double longitude;

	public BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
