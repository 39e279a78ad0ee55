package ecare.server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 钱包：余额和收支明细、提现、银行卡、优惠券和兑换码、积分。金额都以分为单位。
 *
 * 收支明细 sourceType：1 注册奖励，2 做单奖励，3 退款至余额，4 订单收入，5 提现。
 */
class WalletRoutes {

	static void register(final EcareServer s) {
		s.route("service/user/myWallet/{}", r -> {
			JSONObject u = s.user(r.param(0));
			JSONObject auth = s.auths.get(u.optString("userId"));
			return EcareServer.obj("amount", String.valueOf(u.optInt("balance")), "authStatus",
					auth == null ? -1 : auth.optInt("auditStatus"), "bindingBank",
					s.banks.containsKey(u.optString("userId")) ? 1 : 0, "userCouponCount",
					String.valueOf(mine(s, u.optString("userAccount"), "0").size()));
		});

		s.route("service/userCashflow/list", r -> {
			String userId = s.user(r.str("userId")).optString("userId");
			return EcareServer.page(ofUser(s.cashflows, userId), r.num("pageNo", 1), r.num("pageSize", 10));
		});

		s.route("service/userWithdrawals/list", r -> {
			String userId = s.user(r.str("userId")).optString("userId");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject w : s.withdrawals.values()) {
				if (userId.equals(w.optString("userId"))) {
					list.add(0, w);
				}
			}
			return EcareServer.page(list, r.num("pageNo", 1), r.num("pageSize", 10));
		});

		// 申请提现：金额（分）不超过余额，须已绑卡；余额即时扣除，等待审核
		s.route("service/userWithdrawals/add", r -> {
			JSONObject u = s.user(r.str("userId"));
			String userId = u.optString("userId");
			if (!s.banks.containsKey(userId)) {
				throw EcareServer.fail("请先绑定银行卡");
			}
			int money = r.num("money", 0);
			if (money <= 0) {
				throw EcareServer.fail("请输入提现金额");
			}
			if (money > u.optInt("balance")) {
				throw EcareServer.fail("提现金额不能大于余额");
			}
			String id = String.valueOf(s.nextId("withdrawal", 1));
			JSONObject w = EcareServer.obj("withdrawalsId", id, "userId", userId, "money", String.valueOf(money),
					"bankId", s.banks.get(userId).optString("bankId"), "auditStatus", "0", "rejectReason", "",
					"createDate", EcareServer.nowMillis());
			s.withdrawals.put(id, w);
			cash(s, u, -money, 5, "提现申请");
			return w;
		});

		s.route("service/userBank/add", r -> {
			JSONObject u = s.user(r.str("userId"));
			String userId = u.optString("userId");
			if (s.banks.containsKey(userId)) {
				throw EcareServer.fail("您已绑定过银行卡");
			}
			JSONObject b = EcareServer.obj("bankId", null, "userId", userId);
			fillBank(s, r, b, u);
			EcareServer.set(b, "bankId", String.valueOf(s.nextId("bank", 1)));
			s.banks.put(userId, b);
			return b;
		});

		s.route("service/userBank/update", r -> {
			JSONObject b = null;
			for (JSONObject x : s.banks.values()) {
				if (x.optString("bankId").equals(r.str("bankId"))) {
					b = x;
				}
			}
			if (b == null) {
				throw EcareServer.fail("银行卡不存在");
			}
			fillBank(s, r, b, s.user(b.optString("userId")));
			return b;
		});

		s.route("service/userBank/{}", r -> {
			JSONObject b = s.banks.get(s.user(r.param(0)).optString("userId"));
			if (b == null) {
				throw EcareServer.fail("您还没有绑定银行卡");
			}
			return b;
		});

		// 我的优惠券：status 0 可用，2 已失效；带 meetAmount 时只列这笔订单能用的
		s.route("service/userCoupon/myCoupon", r -> {
			String phone = r.str("phoneNumber", "");
			String status = r.str("status", "0");
			List<JSONObject> list;
			if ("0".equals(status) && r.num("meetAmount", 0) > 0) {
				list = usableCoupons(s, phone, r.str("useRange", ""), r.str("useArea", ""), r.num("meetAmount", 0));
			} else {
				list = mine(s, phone, status);
			}
			return EcareServer.page(list, r.num("pageNo", 1), r.num("pageSize", 5));
		});

		// 这笔订单能用的优惠券张数（meetAmount 不是数字时不看满额条件）
		s.route("service/userCoupon/myCouponCount", r -> String.valueOf(usableCoupons(s, r.str("phoneNumber", ""),
				r.str("useRange", ""), r.str("useArea", ""), r.num("meetAmount", -1)).size()));

		s.route("service/promoCode/exchange", r -> {
			String phone = r.str("phoneNumber", "");
			if (s.userByAccount(phone) == null) {
				throw EcareServer.fail("用户不存在");
			}
			String code = r.str("promoCode", "").trim();
			JSONObject promo = null;
			JSONArray all = s.data.optJSONArray("promoCodes");
			for (int i = 0; i < all.length(); i++) {
				if (all.optJSONObject(i).optString("promoCode").equalsIgnoreCase(code)) {
					promo = all.optJSONObject(i);
				}
			}
			if (promo == null) {
				throw EcareServer.fail("兑换码不存在");
			}
			if (promo.optInt("validDays") < 0) {
				throw EcareServer.fail("兑换码已过期");
			}
			for (JSONObject c : s.coupons.values()) {
				if (phone.equals(c.optString("phoneNumber")) && promo.optString("promoCode").equals(c.optString("promoCode"))) {
					throw EcareServer.fail("该兑换码已使用");
				}
			}
			String id = String.valueOf(s.nextId("coupon", 1));
			JSONObject c = EcareServer.copy(promo);
			c.remove("validDays");
			EcareServer.set(c, "id", id);
			EcareServer.set(c, "phoneNumber", phone);
			EcareServer.set(c, "status", "0");
			EcareServer.set(c, "useStartDate", EcareServer.today());
			EcareServer.set(c, "useOverDate", LocalDate.now().plusDays(promo.optInt("validDays")).toString());
			s.coupons.put(id, c);
			return c;
		});

		s.route("service/userIntegral/list/{}", r -> {
			String userId = s.user(r.param(0)).optString("userId");
			return EcareServer.page(ofUser(s.integrals, userId), r.num("pageNo", 1), r.num("pageSize", 5));
		});
	}

	private static void fillBank(EcareServer s, Req r, JSONObject b, JSONObject u) {
		String number = r.str("bankNumber", "").replace(" ", "");
		if (!number.matches("\\d{16,19}")) {
			throw EcareServer.fail("银行卡号不正确");
		}
		String bank = r.str("bankName", "");
		boolean known = false;
		JSONArray banks = s.data.optJSONArray("banks");
		for (int i = 0; i < banks.length(); i++) {
			known |= banks.optString(i).equals(bank);
		}
		if (!known) {
			throw EcareServer.fail("请选择开户银行");
		}
		String name = r.str("realName", u.isNull("realName") ? "" : u.optString("realName"));
		EcareServer.set(b, "bankNumber", number);
		EcareServer.set(b, "bankName", bank);
		EcareServer.set(b, "bankCity", r.str("bankCity", "上海"));
		EcareServer.set(b, "realName", name);
	}

	private static List<JSONObject> ofUser(List<JSONObject> all, String userId) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject x : all) {
			if (userId.equals(x.optString("userId"))) {
				list.add(0, x);
			}
		}
		return list;
	}

	/** 记一笔收支，改余额 */
	static void cash(EcareServer s, JSONObject u, int change, int sourceType, String remark) {
		int balance = u.optInt("balance") + change;
		EcareServer.set(u, "balance", balance);
		s.cashflows.add(EcareServer.obj("userId", u.optString("userId"), "cashType", change >= 0 ? "1" : "2", "money",
				String.valueOf(Math.abs(change)), "amount", String.valueOf(balance), "sourceType",
				String.valueOf(sourceType), "remark", remark, "createDate", EcareServer.nowMillis()));
	}

	/** 过了有效期的可用券变成已失效 */
	private static void expire(JSONObject c) {
		if ("0".equals(c.optString("status")) && LocalDate.parse(c.optString("useOverDate")).isBefore(LocalDate.now())) {
			EcareServer.set(c, "status", "2");
		}
	}

	static List<JSONObject> mine(EcareServer s, String phone, String status) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : s.coupons.values()) {
			expire(c);
			if (phone.equals(c.optString("phoneNumber")) && status.equals(c.optString("status"))) {
				list.add(0, c);
			}
		}
		return list;
	}

	/** 能用于这笔订单的券：项目、地区相符，满额（meetAmount < 0 时不看） */
	static List<JSONObject> usableCoupons(EcareServer s, String phone, String itemId, String area, int amount) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : mine(s, phone, "0")) {
			if (fits(c, itemId, area, amount)) {
				list.add(c);
			}
		}
		return list;
	}

	private static boolean fits(JSONObject c, String itemId, String area, int amount) {
		String range = c.optString("useRange");
		if (!"0".equals(range) && !range.equals(itemId)) {
			return false;
		}
		if (area != null && area.length() > 0 && !area.equals(c.optString("useArea"))) {
			return false;
		}
		return amount < 0 || c.optInt("meetAmount") <= amount;
	}

	/** 取一张能用于这笔订单的券，不能用时报错 */
	static JSONObject usableCoupon(EcareServer s, String id, String phone, String itemId, String area, int amount) {
		JSONObject c = s.coupons.get(id);
		if (c == null || !phone.equals(c.optString("phoneNumber"))) {
			throw EcareServer.fail("优惠券不存在");
		}
		expire(c);
		if (!"0".equals(c.optString("status"))) {
			throw EcareServer.fail("优惠券已使用或已失效");
		}
		if (!fits(c, itemId, area, amount)) {
			throw EcareServer.fail("该优惠券不适用于这笔订单");
		}
		return c;
	}

	/** 券的优惠金额：couponType 2 按 discountRate 成打折，其余直接减 discountAmount */
	static int discount(JSONObject c, int money) {
		if ("2".equals(c.optString("couponType"))) {
			return money * c.optInt("discountRate") / 10;
		}
		return Math.min(money, c.optInt("discountAmount"));
	}

	/** 订单完成：按实付金额送积分，邀请人得做单奖励 */
	static void orderFinished(EcareServer s, JSONObject o) {
		JSONObject u = s.user(o.optString("userId"));
		int paid = o.optInt("actuallyPayMoney");
		JSONObject rules = s.data.optJSONObject("rules");
		int points = paid / 100 * rules.optInt("integralPerYuan", 1);
		if (points > 0) {
			s.integrals.add(EcareServer.obj("userId", u.optString("userId"), "integralType", "0", "integralNumber",
					String.valueOf(points), "integral", points, "orderId", o.optString("orderId"), "integralDate",
					EcareServer.now()));
		}
		RewardRoutes.orderReward(s, u, o, paid);
	}
}
