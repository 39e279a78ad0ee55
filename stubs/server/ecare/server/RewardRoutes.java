package ecare.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推广奖励和实名认证。
 *
 * 奖励来自用邀请码注册的人（注册奖励）和他们完成的订单（做单奖励），记入邀请人的余额。
 * 本月的奖励在 list / queryOrderReward，更早的在 historyList / queryHistoryOrderReward。
 * 认证状态 auditStatus：0 审核中，1 已通过，2 已驳回（没有记录时为 -1）。
 */
class RewardRoutes {

	static void register(final EcareServer s) {
		s.route("service/PromotionReward/queryOrderReward",
				r -> rewards(s, r, "invitationCode", "order", true));
		s.route("service/PromotionReward/queryHistoryOrderReward",
				r -> rewards(s, r, "invitationCode", "order", false));
		s.route("service/PromotionReward/list", r -> rewards(s, r, "recommendCode", "register", true));
		s.route("service/PromotionReward/historyList", r -> rewards(s, r, "recommendCode", "register", false));

		s.route("service/audit/checkAuditStatus", r -> {
			String userId = s.user(r.str("paramedicId")).optString("userId");
			JSONObject a = s.auths.get(userId);
			JSONArray list = new JSONArray();
			list.put(EcareServer.obj("id", a == null ? "0" : a.optString("authId"), "typeId", "1", "typeName", "实名认证",
					"auditStatus", a == null ? "-1" : a.optString("auditStatus"), "expirationTime",
					a == null ? null : a.opt("expirationTime"), "rejectReason", a == null ? "" : a.optString("rejectReason")));
			return list;
		});

		s.route("service/userAuth/auth", r -> {
			JSONObject u = s.user(r.str("userId"));
			JSONObject a = s.auths.get(u.optString("userId"));
			if (a != null && !"2".equals(a.optString("auditStatus"))) {
				throw EcareServer.fail("您已提交过实名认证");
			}
			a = EcareServer.obj("authId", null, "userId", u.optString("userId"), "rejectReason", "", "expirationTime",
					null);
			fillAuth(r, a);
			EcareServer.set(a, "authId", String.valueOf(s.nextId("auth", 1)));
			s.auths.put(u.optString("userId"), a);
			return a;
		});

		// 被驳回后重新提交（按 authId，也可带 userId）
		s.route("service/userAuth/afreshAuth", r -> {
			JSONObject a = null;
			for (JSONObject x : s.auths.values()) {
				if (x.optString("authId").equals(r.str("authId"))) {
					a = x;
				}
			}
			if (a == null && r.str("userId") != null) {
				a = s.auths.get(r.str("userId"));
			}
			if (a == null) {
				throw EcareServer.fail("没有找到认证记录");
			}
			if (!"2".equals(a.optString("auditStatus"))) {
				throw EcareServer.fail("当前认证状态不能重新提交");
			}
			fillAuth(r, a);
			EcareServer.set(a, "rejectReason", "");
			return a;
		});

		s.route("service/userAuth/getAuth1/{}", r -> {
			JSONObject a = s.auths.get(s.user(r.param(0)).optString("userId"));
			if (a == null) {
				throw EcareServer.fail("您还没有提交实名认证");
			}
			return a;
		});
	}

	private static void fillAuth(Req r, JSONObject a) {
		String name = r.str("realName", "").trim();
		if (name.length() < 2) {
			throw EcareServer.fail("请输入真实姓名");
		}
		String id = r.str("idCard", "").trim().toUpperCase();
		if (!id.matches("\\d{17}[\\dX]")) {
			throw EcareServer.fail("身份证号码不正确");
		}
		String front = r.str("idCardObverse", ""), back = r.str("idCardReverse", "");
		if (front.length() == 0 || back.length() == 0) {
			throw EcareServer.fail("请上传身份证正反面照片");
		}
		EcareServer.set(a, "realName", name);
		EcareServer.set(a, "idCard", id);
		EcareServer.set(a, "birthdate", r.str("birthdate",
				id.substring(6, 10) + "-" + id.substring(10, 12) + "-" + id.substring(12, 14)));
		EcareServer.set(a, "sex", r.str("sex", "1"));
		EcareServer.set(a, "idCardObverse", front);
		EcareServer.set(a, "idCardReverse", back);
		EcareServer.set(a, "auditStatus", "0");
		EcareServer.set(a, "submitDate", EcareServer.now());
	}

	private static JSONArray rewards(EcareServer s, Req r, String codeKey, String type, boolean thisMonth) {
		JSONObject inviter = byCode(s, r.str(codeKey));
		if (inviter == null) {
			throw EcareServer.fail("邀请码不存在");
		}
		String month = LocalDate.now().toString().substring(0, 7);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject x : s.rewards) {
			if (!type.equals(x.optString("type")) || !inviter.optString("userId").equals(x.optString("inviterId"))) {
				continue;
			}
			String date = x.optString("order".equals(type) ? "createDate" : "activationDate");
			if (date.startsWith(month) == thisMonth) {
				list.add(0, x);
			}
		}
		return EcareServer.page(list, r.num("pageNo", 1), r.num("pageSize", 5));
	}

	static JSONObject byCode(EcareServer s, String code) {
		for (JSONObject u : s.users.values()) {
			if (u.optString("invitationCode").equals(code)) {
				return u;
			}
		}
		return null;
	}

	/** 138****5678 */
	static String masked(String phone) {
		return phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone;
	}

	/** 被邀请人注册：邀请人得注册奖励 */
	static void registerReward(EcareServer s, JSONObject inviter, JSONObject invitee) {
		int money = s.data.optJSONObject("rules").optInt("registerReward");
		s.rewards.add(EcareServer.obj("type", "register", "inviterId", inviter.optString("userId"), "inviteeId",
				invitee.optString("userId"), "promotionName", masked(invitee.optString("userAccount")), "recommendRole",
				"1", "status", "2", "rewardMoney", String.valueOf(money), "activationDate", EcareServer.nowMillis()));
		WalletRoutes.cash(s, inviter, money, 1, "邀请注册奖励");
	}

	/** 被邀请人完成订单：邀请人按比例得做单奖励 */
	static void orderReward(EcareServer s, JSONObject u, JSONObject o, int income) {
		if (u.isNull("recommender")) {
			return;
		}
		JSONObject inviter = s.users.get(u.optString("recommender"));
		int money = income * s.data.optJSONObject("rules").optInt("orderRewardPercent") / 100;
		if (inviter == null || money <= 0) {
			return;
		}
		s.rewards.add(EcareServer.obj("type", "order", "inviterId", inviter.optString("userId"), "orderId",
				o.optString("orderId"), "promotionName", masked(u.optString("userAccount")) + " " + o.optString("itemName"),
				"orderIncome", String.valueOf(income), "rewardMoney", String.valueOf(money), "createDate",
				EcareServer.nowMillis()));
		WalletRoutes.cash(s, inviter, money, 2, "邀请用户做单奖励");
	}

	/** 用户的邀请链接（二维码图片由它生成） */
	static String shareLink(EcareServer s, JSONObject u) {
		return s.baseUrl() + "mobile/select_role.html?recommendCode=" + u.optString("invitationCode");
	}
}
