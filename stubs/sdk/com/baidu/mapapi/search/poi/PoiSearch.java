// Stand-in for the Baidu search SDK (written from the app's calls). searchInCity looks for the
// keyword in the names and addresses of the place list (PlaceList) of the option's city and hands
// the page asked for to the listener on the main thread: NO_ERROR with the places,
// RESULT_NOT_FOUND when none, AMBIGUOUS_KEYWORD when only places of another city match.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	static final int PAGE_CAPACITY = 10;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetPoiSearchResultListener listener;
	private boolean destroyed;

	private PoiSearch() {
	}

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	public boolean searchInCity(PoiCitySearchOption option) {
		if (destroyed) {
			return false;
		}
		final PoiResult result = search(option);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && listener != null) {
					listener.onGetPoiResult(result);
				}
			}
		});
		return true;
	}

	private static PoiResult search(PoiCitySearchOption option) {
		String keyword = option.keyword == null ? "" : option.keyword.trim();
		List<PoiInfo> found = new ArrayList<PoiInfo>();
		boolean elsewhere = false;
		if (keyword.length() > 0) {
			for (PlaceList.Place place : PlaceList.all()) {
				if (!place.name.contains(keyword) && !place.address().contains(keyword)) {
					continue;
				}
				if (place.inCity(option.city)) {
					found.add(place.toPoiInfo());
				} else {
					elsewhere = true;
				}
			}
		}
		int from = option.pageNum * PAGE_CAPACITY;
		if (from < 0 || from >= found.size()) {
			return new PoiResult(found.isEmpty() && elsewhere ? SearchResult.ERRORNO.AMBIGUOUS_KEYWORD
					: SearchResult.ERRORNO.RESULT_NOT_FOUND, null);
		}
		List<PoiInfo> page = new ArrayList<PoiInfo>(found.subList(from, Math.min(from + PAGE_CAPACITY, found.size())));
		return new PoiResult(SearchResult.ERRORNO.NO_ERROR, page);
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
