// Stand-in for the Baidu search SDK (written from the app's calls): the answer to an address
// lookup (the app asks for none).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
