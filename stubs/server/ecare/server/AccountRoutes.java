package ecare.server;

import org.json.JSONObject;

/**
 * 账号：登录、注册、短信验证码、找回密码、个人资料。
 */
class AccountRoutes {

	static boolean isMobile(String phone) {
		return phone != null && phone.matches("[1][3578]\\d{9}");
	}

	static void register(final EcareServer s) {
		s.route("service/user/login", r -> {
			JSONObject u = s.userByAccount(r.str("userAccount"));
			if (u == null) {
				throw EcareServer.fail("该账号不存在");
			}
			if (!u.optString("password").equals(r.str("password", ""))) {
				throw EcareServer.fail("密码错误");
			}
			EcareServer.set(u, "deviceToken", r.str("deviceToken"));
			return view(s, u);
		});

		// 注册时发验证码
		s.route("service/user/sendSms/{}", r -> {
			String phone = r.param(0);
			if (!isMobile(phone)) {
				throw EcareServer.fail("手机号码格式不正确");
			}
			if (s.userByAccount(phone) != null) {
				throw EcareServer.fail("该手机号码已注册");
			}
			s.makeSmsCode(phone);
			return "验证码已发送";
		});

		s.route("service/user/validateRepeat/{}", r -> {
			if (s.userByAccount(r.param(0)) != null) {
				throw EcareServer.fail("该手机号码已注册");
			}
			return null;
		});

		s.route("service/user/regist", r -> {
			String phone = r.str("userAccount");
			String password = r.str("password", "");
			if (!isMobile(phone)) {
				throw EcareServer.fail("手机号码格式不正确");
			}
			if (s.userByAccount(phone) != null) {
				throw EcareServer.fail("该手机号码已注册");
			}
			if (password.length() < 6) {
				throw EcareServer.fail("密码不能少于6位");
			}
			s.checkSmsCode(phone, r.str("smscode"));
			JSONObject u = create(s, phone, password, r.str("cityCode", "310100"));
			EcareServer.set(u, "deviceToken", r.str("deviceToken"));
			return EcareServer.obj("userId", u.optString("userId"), "invitationCode", u.optString("invitationCode"),
					"userAccount", phone);
		});

		// 找回密码时发验证码
		s.route("service/user/getSms/{}", r -> {
			String phone = r.param(0);
			if (s.userByAccount(phone) == null) {
				throw EcareServer.fail("该手机号码未注册");
			}
			s.makeSmsCode(phone);
			return "验证码已发送";
		});

		s.route("service/sms/verifySms", r -> {
			String phone = r.query.get("userAccount");
			if (s.userByAccount(phone) == null) {
				throw EcareServer.fail("该手机号码未注册");
			}
			s.checkSmsCode(phone, r.query.get("smscode"));
			s.smsVerified.put(phone, Boolean.TRUE);
			return null;
		});

		s.route("service/user/updatePassword", r -> {
			String phone = r.str("userAccount");
			JSONObject u = s.userByAccount(phone);
			if (u == null) {
				throw EcareServer.fail("该手机号码未注册");
			}
			if (s.smsVerified.remove(phone) == null) {
				throw EcareServer.fail("请先通过短信验证");
			}
			String password = r.str("password", "");
			if (password.length() < 6) {
				throw EcareServer.fail("密码不能少于6位");
			}
			EcareServer.set(u, "password", password);
			return null;
		});

		s.route("service/user/edit", r -> {
			JSONObject u = s.user(r.str("userId"));
			for (String key : new String[] { "headImage", "nickName" }) {
				if (r.str(key) != null) {
					EcareServer.set(u, key, r.str(key));
				}
			}
			if (r.str("sex") != null) {
				EcareServer.set(u, "sex", r.num("sex", 0));
			}
			if (r.str("age") != null) {
				EcareServer.set(u, "age", r.num("age", 0));
			}
			return view(s, u);
		});

		s.route("service/user/{}", r -> view(s, s.user(r.param(0))));

		// 意见反馈
		s.route("service/SuggestionFeedback/add", r -> {
			String content = r.str("feedbackContent", "").trim();
			if (content.length() == 0) {
				throw EcareServer.fail("反馈内容不能为空");
			}
			JSONObject f = EcareServer.obj("feedbackId", String.valueOf(s.nextId("feedback", 1)), "feedbackPerson",
					r.str("feedbackPerson"), "feedbackRole", r.str("feedbackRole", "1"), "feedbackContent", content,
					"feedbackPhone", r.str("feedbackPhone"), "createDate", EcareServer.now());
			s.feedback.add(f);
			return f;
		});
	}

	/** 新账号 */
	static JSONObject create(EcareServer s, String phone, String password, String cityCode) {
		String id = String.valueOf(s.nextId("user", 10001));
		JSONObject u = EcareServer.obj("userId", id, "userAccount", phone, "password", password, "invitationCode",
				"EHT" + id, "nickName", "", "headImage", null, "realName", null, "sex", null, "age", null, "cityCode",
				cityCode, "balance", 0, "registTime", EcareServer.now());
		s.users.put(id, u);
		return u;
	}

	/** 回给应用的用户资料：不带密码，加上积分总数、绑卡和认证状态 */
	static JSONObject view(EcareServer s, JSONObject u) {
		JSONObject v = EcareServer.copy(u);
		v.remove("password");
		v.remove("deviceToken");
		String id = u.optString("userId");
		int total = 0;
		for (JSONObject i : s.integrals) {
			if (id.equals(i.optString("userId"))) {
				total += i.optInt("integral");
			}
		}
		EcareServer.set(v, "totalIntegral", total);
		EcareServer.set(v, "bindingBank", s.banks.containsKey(id) ? 1 : 0);
		JSONObject auth = s.auths.get(id);
		EcareServer.set(v, "authStatus", auth == null ? -1 : auth.optInt("auditStatus"));
		return v;
	}
}
