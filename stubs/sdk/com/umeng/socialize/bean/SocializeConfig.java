// Stand-in for the Umeng social share SDK (written from the app's calls): the share panel's
// settings, i.e. which targets it offers.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {

	private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();

	// 设置分享面板中的平台 (替换原有设置)
	public void setPlatforms(SHARE_MEDIA... medias) {
		platforms.clear();
		platforms.addAll(Arrays.asList(medias));
	}

	public List<SHARE_MEDIA> getPlatforms() {
		return new ArrayList<SHARE_MEDIA>(platforms);
	}
}
