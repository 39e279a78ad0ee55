// Stand-in for the Umeng social share SDK (written from the app's calls): the share targets.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
