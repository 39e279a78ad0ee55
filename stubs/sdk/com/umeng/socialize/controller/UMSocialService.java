// Stand-in for the Umeng social share SDK (written from the app's calls). It records the content
// set for each target and each opening of the share panel, and shares nothing: there is no
// share service here. What was set stays readable (getShareMedia, getOpenShareCount).
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;

import java.util.EnumMap;
import java.util.Map;

public class UMSocialService {

	private final String descriptor;
	private final SocializeConfig config = new SocializeConfig();
	private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<SHARE_MEDIA, BaseShareContent>(SHARE_MEDIA.class);
	private int openShareCount;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public String getDescriptor() {
		return descriptor;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	// 设置某一平台的分享内容 (同一平台后设置的替换先设置的)
	public void setShareMedia(BaseShareContent content) {
		contents.put(content.getTargetPlatform(), content);
	}

	public BaseShareContent getShareMedia(SHARE_MEDIA media) {
		return contents.get(media);
	}

	// 打开分享面板: 只记录次数, 不分享
	public void openShare(Activity activity, boolean forceLogin) {
		openShareCount++;
	}

	public int getOpenShareCount() {
		return openShareCount;
	}
}
