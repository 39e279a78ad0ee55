// Stand-in for the Baidu search SDK's data (no such class there): the small place list of
// Shanghai that the search stand-ins search, read once from the class-path resource
// com/baidu/mapapi/search/places.json.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the place list on the first call to all(), under the class lock, as an unmodifiable list;
 * a missing or malformed resource throws IllegalStateException. Place turns each entry into a
 * PoiInfo and matches cities while ignoring a trailing 市, and distance gives the haversine
 * distance in metres on a 6371 km sphere.
 */
public class PlaceList {

	// 一个地点: 名称, 城市, 区, 街道, 门牌号, 坐标
	public static class Place {
		public final String name;
		public final String city;
		public final String district;
		public final String street;
		public final String number;
		public final LatLng location;

		Place(JSONObject json) {
			name = json.optString("name");
			city = json.optString("city");
			district = json.optString("district");
			street = json.optString("street");
			number = json.optString("number");
			location = new LatLng(json.optDouble("lat"), json.optDouble("lng"));
		}

		// 区 + 街道 + 门牌号
		public String address() {
			return district + street + number;
		}

		public PoiInfo toPoiInfo() {
			PoiInfo info = new PoiInfo();
			info.name = name;
			info.address = address();
			info.location = location;
			return info;
		}

		// 同一城市 ("上海" 与 "上海市" 相同)
		public boolean inCity(String cityName) {
			return cityName != null && trimCity(city).equals(trimCity(cityName.trim()));
		}

		private static String trimCity(String s) {
			return s.endsWith("市") ? s.substring(0, s.length() - 1) : s;
		}
	}

	private static List<Place> places;

	private PlaceList() {
	}

	public static synchronized List<Place> all() {
		if (places == null) {
			List<Place> list = new ArrayList<Place>();
			try {
				InputStream in = PlaceList.class.getResourceAsStream("/com/baidu/mapapi/search/places.json");
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				in.close();
				JSONArray array = new JSONArray(out.toString("UTF-8"));
				for (int i = 0; i < array.length(); i++) {
					list.add(new Place(array.getJSONObject(i)));
				}
			} catch (Exception e) {
				throw new IllegalStateException("places.json unreadable", e);
			}
			places = Collections.unmodifiableList(list);
		}
		return places;
	}

	// 两点间的距离 (米)
	public static double distance(LatLng a, LatLng b) {
		double r = 6371000;
		double dLat = Math.toRadians(b.latitude - a.latitude);
		double dLng = Math.toRadians(b.longitude - a.longitude);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.sqrt(h));
	}
}
