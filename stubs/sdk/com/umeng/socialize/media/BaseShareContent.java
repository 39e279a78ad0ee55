// Stand-in for the Umeng social share SDK (written from the app's calls): the content shared to
// one target (text, title, link, image), kept as set.
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {

	private String shareContent;
	private String title;
	private String targetUrl;
	private UMImage shareImage;

	// 此内容分享到的平台
	public abstract SHARE_MEDIA getTargetPlatform();

	public void setShareContent(String text) {
		this.shareContent = text;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTargetUrl(String url) {
		this.targetUrl = url;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setShareMedia(UMImage image) {
		this.shareImage = image;
	}

	public void setShareImage(UMImage image) {
		this.shareImage = image;
	}

	public UMImage getShareImage() {
		return shareImage;
	}
}
