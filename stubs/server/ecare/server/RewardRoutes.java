package ecare.server;

import org.json.JSONObject;

/**
 * 推广奖励和实名认证。
 */
class RewardRoutes {

	static void register(final EcareServer s) {
	}

	/** 用户的邀请链接（二维码图片由它生成） */
	static String shareLink(EcareServer s, JSONObject u) {
		return s.baseUrl() + "mobile/select_role.html?recommendCode=" + u.optString("invitationCode");
	}
}
