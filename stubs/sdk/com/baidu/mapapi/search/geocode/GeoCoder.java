// Stand-in for the Baidu search SDK (written from the app's calls). reverseGeoCode describes a
// point by the nearest place of the place list (PlaceList), if one is within 50 km: its address
// and address parts, with the places within 5 km, nearest first; otherwise RESULT_NOT_FOUND.
// The answer reaches the listener on the main thread, so a listener set right after the call
// still gets it.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GeoCoder {

	static final double ADDRESS_RANGE = 50000;
	static final double NEARBY_RANGE = 5000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (destroyed || option.location == null) {
			return false;
		}
		final ReverseGeoCodeResult result = describe(option.location);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}

	private static ReverseGeoCodeResult describe(final LatLng point) {
		List<PlaceList.Place> places = new ArrayList<PlaceList.Place>(PlaceList.all());
		Collections.sort(places, new Comparator<PlaceList.Place>() {
			@Override
			public int compare(PlaceList.Place a, PlaceList.Place b) {
				return Double.compare(PlaceList.distance(point, a.location), PlaceList.distance(point, b.location));
			}
		});
		if (places.isEmpty() || PlaceList.distance(point, places.get(0).location) > ADDRESS_RANGE) {
			return new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null, null);
		}
		PlaceList.Place nearest = places.get(0);
		ReverseGeoCodeResult.AddressComponent detail = new ReverseGeoCodeResult.AddressComponent();
		detail.city = nearest.city;
		detail.district = nearest.district;
		detail.street = nearest.street;
		List<PoiInfo> nearby = new ArrayList<PoiInfo>();
		for (PlaceList.Place place : places) {
			if (PlaceList.distance(point, place.location) <= NEARBY_RANGE) {
				nearby.add(place.toPoiInfo());
			}
		}
		return new ReverseGeoCodeResult(SearchResult.ERRORNO.NO_ERROR, nearest.city + nearest.address(), detail, nearby);
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
