// Stand-in for the Baidu search SDK (written from the app's calls): what is at a point: its
// address, the parts of that address, and the places near it. Only error is set unless it is
// NO_ERROR.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class ReverseGeoCodeResult extends SearchResult {

	// 地址的组成部分
	public static class AddressComponent {
		public String city;
		public String district;
		public String street;
	}

	private final String address;
	private final AddressComponent addressDetail;
	private final List<PoiInfo> poiList;

	public ReverseGeoCodeResult(ERRORNO error, String address, AddressComponent addressDetail, List<PoiInfo> poiList) {
		this.error = error;
		this.address = address;
		this.addressDetail = addressDetail;
		this.poiList = poiList;
	}

	public String getAddress() {
		return address;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}
