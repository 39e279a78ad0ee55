// Stand-in for the Baidu search SDK (written from the app's calls): the base of every search
// result, with its error code.
package com.baidu.mapapi.search.core;

public class SearchResult {

	public enum ERRORNO {
		// 检索成功
		NO_ERROR,
		// 没有找到结果
		RESULT_NOT_FOUND,
		// 本城市没有结果, 其他城市有
		AMBIGUOUS_KEYWORD
	}

	public ERRORNO error;
}
