// Stand-in for the Baidu search SDK (written from the app's calls): the suggestions for a
// partial keyword.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {

	// 一条建议: 建议的地点名
	public static class SuggestionInfo {
		public String key;
	}

	private final List<SuggestionInfo> suggestions;

	public SuggestionResult(ERRORNO error, List<SuggestionInfo> suggestions) {
		this.error = error;
		this.suggestions = suggestions;
	}

	public List<SuggestionInfo> getAllSuggestions() {
		return suggestions;
	}
}
