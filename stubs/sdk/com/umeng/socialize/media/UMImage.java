// Stand-in for the Umeng social share SDK (written from the app's calls): an image to share,
// from a drawable resource or from an address.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final int resId;
	private final String url;

	public UMImage(Context context, int resId) {
		this.resId = resId;
		this.url = null;
	}

	public UMImage(Context context, String url) {
		this.resId = 0;
		this.url = url;
	}

	// 资源图片的 id (地址图片为 0)
	public int getResId() {
		return resId;
	}

	// 地址图片的地址 (资源图片为 null)
	public String toUrl() {
		return url;
	}
}
