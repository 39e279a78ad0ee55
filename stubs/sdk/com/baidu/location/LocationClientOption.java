// Stand-in for the Baidu location SDK (written from the app's calls): the location settings.
// scanSpan is the interval in ms between fixes; below 1000 only one fix is given.
package com.baidu.location;

public class LocationClientOption {

	private boolean openGps;
	private String coorType = "gcj02";
	private int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public boolean isOpenGps() {
		return openGps;
	}

	// 坐标类型; 此处的位置按 Android 给出的坐标原样交出, 不作换算
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public String getCoorType() {
		return coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}
}
