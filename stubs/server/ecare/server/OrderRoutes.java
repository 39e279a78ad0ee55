package ecare.server;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单：下单、护工响应、选护工确认、支付信息、取消、完成、退款、评价、推荐；按护工搜索。
 *
 * 订单状态：0 待选服务人员，1 待支付，2 待服务，3 服务中，4 已完成（待评价），5 已评价，
 * -1 用户取消（待支付时），-2 服务人员取消，-3 退款中，-4 拒绝退款，-5 退款成功，-6 选人前取消。
 */
class OrderRoutes {

	/** 只在服务器里用、不回给应用的字段 */
	private static final String[] INTERNAL = { "offers", "prevStatus" };

	static void register(final EcareServer s) {
		s.route("service/order/createOrder", r -> create(s, r));
		s.route("service/order/createOrder1", r -> create(s, r));

		// 下单前的价格和可用优惠券数
		s.route("service/order/confirmUserOrderInfo", r -> {
			JSONObject u = s.user(r.str("userId"));
			JSONObject item = BasicRoutes.item(s, r.str("itemId"));
			int money = item.optInt("price");
			int count = WalletRoutes.usableCoupons(s, u.optString("userAccount"), item.optString("itemId"),
					r.str("cityCode", "310100"), money).size();
			return EcareServer.obj("orderMoney", String.valueOf(money), "totalCoupon", String.valueOf(count));
		});

		// 护工响应列表（个人中心入口只看有没有）
		s.route("service/order/queryOrderStaff", r -> staffPage(s, r));
		s.route("service/order/queryOrderStaff1", r -> staffPage(s, r));

		// 等待护工响应的页面：有没有未处理的订单，订单是否已有人响应
		s.route("service/order/queryOrderStaff2", r -> {
			JSONObject o = waitingOrder(s, s.user(r.str("userId")).optString("userId"));
			if (o == null) {
				return EcareServer.obj("isExistUntreated", "0");
			}
			JSONObject info = view(o);
			JSONArray staff = staffList(s, o, r);
			EcareServer.set(info, "orderStatus", staff.length() == 0 ? "0" : "1");
			EcareServer.set(info, "staffList", staff);
			return EcareServer.obj("isExistUntreated", "1", "orderInfo", info);
		});

		// 在选护工前取消订单
		s.route("service/order/userCancelService", r -> {
			JSONObject o = order(s, r.str("orderId"));
			state(o, 0);
			EcareServer.set(o, "orderStatus", -6);
			return null;
		});

		// 选定护工：订单金额取该护工的报价，可用一张优惠券
		s.route("service/order/userConfirmOrder", r -> {
			JSONObject o = order(s, r.str("orderId"));
			state(o, 0);
			JSONObject offer = null;
			JSONArray offers = o.optJSONArray("offers");
			for (int i = 0; i < offers.length(); i++) {
				if (offers.optJSONObject(i).optString("paramedicId").equals(r.str("paramedicId"))) {
					offer = offers.optJSONObject(i);
				}
			}
			if (offer == null) {
				throw EcareServer.fail("该服务人员没有响应这个订单");
			}
			int money = offer.optInt("quote");
			String couponId = r.str("couponId", o.isNull("couponId") ? null : o.optString("couponId"));
			int discount = 0;
			if (couponId != null && couponId.length() > 0) {
				JSONObject u = s.user(o.optString("userId"));
				JSONObject c = WalletRoutes.usableCoupon(s, couponId, u.optString("userAccount"),
						o.optString("itemId"), o.optString("cityCode"), money);
				discount = WalletRoutes.discount(c, money);
				EcareServer.set(c, "status", "1");
				EcareServer.set(o, "couponId", couponId);
			} else {
				EcareServer.set(o, "couponId", null);
			}
			EcareServer.set(o, "paramedicId", offer.optString("paramedicId"));
			EcareServer.set(o, "quote", money);
			EcareServer.set(o, "orderMoney", money);
			EcareServer.set(o, "discountMoney", discount);
			EcareServer.set(o, "actuallyPayMoney", Math.max(0, money - discount));
			EcareServer.set(o, "orderStatus", 1);
			return view(o);
		});

		s.route("service/order/queryPayOrderInfo", r -> view(order(s, r.str("orderId"))));

		// 我的订单：已选定服务人员的订单，新的在前（还在等选人的订单走 queryOrderStaff）
		s.route("service/order/queryUserOrder", r -> {
			String userId = s.user(r.str("userId")).optString("userId");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject o : s.orders.values()) {
				if (userId.equals(o.optString("userId")) && !o.isNull("paramedicId")) {
					list.add(0, view(o));
				}
			}
			return EcareServer.page(list, r.num("pageNo", 1), r.num("pageSize", 5));
		});

		s.route("service/order/queryUserOrderDetail", r -> detail(s, order(s, r.str("orderId"))));

		// 待支付时取消
		s.route("service/order/userCancelOrder", r -> {
			JSONObject o = order(s, r.str("orderId"));
			state(o, 1);
			if (!o.isNull("couponId")) {
				JSONObject c = s.coupons.get(o.optString("couponId"));
				if (c != null) {
					EcareServer.set(c, "status", "0");
				}
			}
			EcareServer.set(o, "orderStatus", -1);
			return null;
		});

		// 确认服务完成：送积分，邀请人得做单奖励
		s.route("service/order/userConfirmFinish", r -> {
			JSONObject o = order(s, r.str("orderId"));
			state(o, 2, 3);
			EcareServer.set(o, "orderStatus", 4);
			EcareServer.set(o, "finishDate", EcareServer.now());
			JSONObject w = worker(s, o.optString("paramedicId"));
			if (w != null) {
				EcareServer.set(w, "orderNumber", w.optInt("orderNumber") + 1);
			}
			WalletRoutes.orderFinished(s, o);
			return null;
		});

		s.route("service/order/findRefundMoney", r -> {
			JSONObject o = order(s, r.str("orderId"));
			state(o, 2, 3);
			return String.valueOf(refundable(o));
		});

		s.route("service/order/applyRefund", r -> {
			JSONObject o = order(s, r.str("orderId"));
			state(o, 2, 3);
			if (r.str("refundReason") == null) {
				throw EcareServer.fail("请选择退款理由");
			}
			EcareServer.set(o, "refundMoney", refundable(o));
			EcareServer.set(o, "refundReason", r.str("refundReason"));
			EcareServer.set(o, "refundDesc", r.str("refundDesc", ""));
			EcareServer.set(o, "applyDate", EcareServer.now());
			EcareServer.set(o, "prevStatus", o.optInt("orderStatus"));
			EcareServer.set(o, "orderStatus", -3);
			return null;
		});

		s.route("service/order/cancelApplyRefund", r -> {
			JSONObject o = order(s, r.str("orderId"));
			state(o, -3);
			EcareServer.set(o, "orderStatus", o.optInt("prevStatus"));
			EcareServer.set(o, "applyDate", null);
			return null;
		});

		s.route("service/order/findRefundInfo", r -> {
			JSONObject o = order(s, r.str("orderId"));
			if (o.isNull("applyDate")) {
				throw EcareServer.fail("该订单没有退款记录");
			}
			return EcareServer.obj("refundReason", o.opt("refundReason"), "refundMoney", o.opt("refundMoney"),
					"refundDate", o.opt("refundDate"), "applyDate", o.opt("applyDate"), "refundDesc",
					o.opt("refundDesc"));
		});

		s.route("service/order/orderEvaluation", r -> {
			JSONObject o = order(s, r.str("orderId"));
			state(o, 4);
			double rating = r.dbl("satisfaction", 0);
			if (rating <= 0) {
				throw EcareServer.fail("请为服务打分");
			}
			int type = r.num("evaluationType", 0);
			JSONObject e = EcareServer.obj("orderId", o.optString("orderId"), "userId", o.optString("userId"),
					"paramedicId", o.optString("paramedicId"), "itemName", o.optString("itemName"), "satisfaction",
					rating, "evaluationComment", r.str("evaluationComment", ""), "evaluationType", type,
					"evaluationDate", EcareServer.now());
			s.evaluations.add(0, e);
			EcareServer.set(o, "orderStatus", 5);
			JSONObject w = worker(s, o.optString("paramedicId"));
			if (w != null && type == 0) {
				EcareServer.set(w, "praise", w.optInt("praise") + 1);
			}
			return e;
		});

		s.route("service/orderEvaluation/list", r -> {
			String userId = s.user(r.str("userId")).optString("userId");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject e : s.evaluations) {
				if (userId.equals(e.optString("userId"))) {
					list.add(e);
				}
			}
			return EcareServer.page(list, r.num("pageNo", 1), r.num("pageSize", 5));
		});

		// 推荐订单的服务人员
		s.route("service/order/orderRecommend", r -> {
			JSONObject o = order(s, r.str("orderId"));
			String pid = r.str("paramedicId", "");
			if (!pid.equals(o.optString("paramedicId"))) {
				throw EcareServer.fail("该订单不是这位服务人员服务的");
			}
			for (JSONObject rec : s.recommends) {
				if (rec.optString("orderId").equals(o.optString("orderId"))) {
					throw EcareServer.fail("您已推荐过这位服务人员");
				}
			}
			JSONObject rec = EcareServer.obj("orderId", o.optString("orderId"), "userId", r.str("userId"),
					"paramedicId", pid, "createDate", EcareServer.now());
			s.recommends.add(rec);
			return rec;
		});

		// 按项目和地址找护工
		s.route("service/paramedic/search1", r -> {
			String itemId = r.str("itemId", "");
			if (BasicRoutes.findItem(s, itemId) == null) {
				throw EcareServer.fail("服务项目不存在");
			}
			int begin = -1, end = -1;
			if (r.str("beginAge") != null) {
				begin = r.num("beginAge", 0);
				end = r.num("endAge", 200);
			}
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray ws = s.data.optJSONArray("workers");
			for (int i = 0; i < ws.length(); i++) {
				JSONObject w = ws.optJSONObject(i);
				if (!serves(w, itemId)) {
					continue;
				}
				JSONObject v = workerView(s, w, itemId, 1, r.str("locationX"), r.str("locationY"));
				int age = v.optInt("age");
				if (begin >= 0 && (age < begin || age > end)) {
					continue;
				}
				list.add(v);
			}
			sort(list, r.str("sortMark"));
			// 这里的满意度按星数（整数）给
			for (JSONObject v : list) {
				EcareServer.set(v, "satisfaction", String.valueOf(Math.round(v.optDouble("satisfaction"))));
			}
			return EcareServer.page(list, r.num("pageNo", 1), r.num("pageSize", 5));
		});
	}

	/** 新订单（状态 0），服务该项目的护工随即响应 */
	private static JSONObject create(EcareServer s, Req r) {
		JSONObject u = s.user(r.str("userId"));
		JSONObject item = BasicRoutes.item(s, r.str("itemId"));
		// 服务日期：serviceDate，或只有日期列表 serviceDateStr（再次下单的居家订单）
		String date = r.str("serviceDate", r.str("serviceDateStr", ""));
		String[] required = { "fullName", "phoneNumber", "beginTime" };
		if (date.trim().length() == 0) {
			throw EcareServer.fail("带星号项为必填字段，请完善");
		}
		for (String f : required) {
			if (r.str(f, "").trim().length() == 0) {
				throw EcareServer.fail("带星号项为必填字段，请完善");
			}
		}
		boolean hospital = "0".equals(r.str("orderType"));
		if (hospital ? r.str("hospitalName", "").length() == 0 : r.str("address", "").length() == 0) {
			throw EcareServer.fail(hospital ? "请填写需要陪诊的医院" : "请输入准确地址");
		}
		String id = String.valueOf(s.nextId("order", 100001));
		JSONObject o = EcareServer.copy(r.body);
		EcareServer.set(o, "orderId", id);
		EcareServer.set(o, "userId", u.optString("userId"));
		EcareServer.set(o, "itemId", item.optInt("itemId"));
		EcareServer.set(o, "itemName", r.str("itemName", item.optString("itemName")));
		EcareServer.set(o, "orderType", hospital ? "0" : "1");
		EcareServer.set(o, "cityCode", r.str("cityCode", "310100"));
		EcareServer.set(o, "totalCount", Math.max(1, r.num("totalCount", 1)));
		if (!o.has("couponId")) {
			EcareServer.set(o, "couponId", null);
		}
		EcareServer.set(o, "orderStatus", 0);
		EcareServer.set(o, "orderMoney", 0);
		EcareServer.set(o, "discountMoney", 0);
		EcareServer.set(o, "actuallyPayMoney", 0);
		EcareServer.set(o, "paramedicId", null);
		EcareServer.set(o, "createDate", EcareServer.now());
		EcareServer.set(o, "applyDate", null);
		EcareServer.set(o, "offers", new JSONArray());
		s.orders.put(id, o);
		if (!s.holdAnswers) {
			workersAnswer(s, o);
		}
		return view(o);
	}

	/** 护工端替身：服务这个项目的护工各报一个价 */
	static void workersAnswer(EcareServer s, JSONObject o) {
		JSONArray ws = s.data.optJSONArray("workers");
		JSONArray offers = o.optJSONArray("offers");
		for (int i = 0; i < ws.length(); i++) {
			JSONObject w = ws.optJSONObject(i);
			if (serves(w, o.optString("itemId"))) {
				int single = singleQuote(s, w, o.optString("itemId"));
				offers.put(EcareServer.obj("paramedicId", String.valueOf(w.optInt("paramedicId")), "singleQuote",
						single, "quote", single * o.optInt("totalCount"), "answerTime", EcareServer.now()));
			}
		}
		System.out.println("[护工] 订单 " + o.optString("orderId") + " 有 " + offers.length() + " 位服务人员响应");
	}

	static boolean serves(JSONObject w, String itemId) {
		JSONArray items = w.optJSONArray("items");
		for (int j = 0; j < items.length(); j++) {
			if (String.valueOf(items.optInt(j)).equals(itemId)) {
				return true;
			}
		}
		return false;
	}

	/** 护工的单次报价：项目价乘护工系数，取整到元（分为单位） */
	static int singleQuote(EcareServer s, JSONObject w, String itemId) {
		int price = BasicRoutes.item(s, itemId).optInt("price");
		return (int) Math.round(price * w.optDouble("quoteRate", 1) / 100.0) * 100;
	}

	static JSONObject order(EcareServer s, String orderId) {
		JSONObject o = orderId == null ? null : s.orders.get(orderId);
		if (o == null) {
			throw EcareServer.fail("订单不存在");
		}
		return o;
	}

	/** 订单须处于这些状态之一 */
	static void state(JSONObject o, int... allowed) {
		int st = o.optInt("orderStatus");
		for (int a : allowed) {
			if (a == st) {
				return;
			}
		}
		throw new EcareServer.Fail(4, "订单当前状态为“" + statusName(st) + "”，不能进行此操作");
	}

	static String statusName(int st) {
		switch (st) {
		case 0:
			return "待选服务人员";
		case 1:
			return "待支付";
		case 2:
			return "待服务";
		case 3:
			return "服务中";
		case 4:
			return "已完成";
		case 5:
			return "已评价";
		case -1:
			return "已取消";
		case -2:
			return "服务人员取消订单";
		case -3:
			return "退款中";
		case -4:
			return "拒绝退款";
		case -5:
			return "退款成功";
		case -6:
			return "已取消";
		default:
			return String.valueOf(st);
		}
	}

	/** 可退金额：待服务全额，服务中退一半 */
	static int refundable(JSONObject o) {
		int paid = o.optInt("actuallyPayMoney");
		return o.optInt("orderStatus") == 3 ? paid / 2 : paid;
	}

	/** 回给应用的订单 */
	static JSONObject view(JSONObject o) {
		JSONObject v = EcareServer.copy(o);
		for (String f : INTERNAL) {
			v.remove(f);
		}
		return v;
	}

	/** 订单详情：订单加上服务人员的资料 */
	static JSONObject detail(EcareServer s, JSONObject o) {
		JSONObject v = view(o);
		JSONObject w = o.isNull("paramedicId") ? null : worker(s, o.optString("paramedicId"));
		EcareServer.set(v, "fieldAndValue", new JSONArray());
		if (w == null) {
			for (String f : new String[] { "realName", "paramedicSex", "paramedicPhone", "birthdate", "jobtitle",
					"headImage", "paramedicAge", "satisfaction", "adept", "pHospitalName", "quote" }) {
				if (!v.has(f)) {
					EcareServer.set(v, f, null);
				}
			}
			return v;
		}
		EcareServer.set(v, "realName", w.optString("realName"));
		EcareServer.set(v, "paramedicSex", String.valueOf(w.optInt("sex")));
		EcareServer.set(v, "paramedicPhone", w.optString("phone"));
		EcareServer.set(v, "birthdate", w.optString("birthdate"));
		EcareServer.set(v, "paramedicAge", age(w.optString("birthdate")));
		EcareServer.set(v, "jobtitle", String.valueOf(w.optInt("jobtitle")));
		EcareServer.set(v, "headImage", headImage(s, w));
		// 满意度按星数（整数）给，再次下单页按整数画星
		EcareServer.set(v, "satisfaction", String.valueOf(Math.round(w.optDouble("satisfaction"))));
		EcareServer.set(v, "adept", w.optString("adept"));
		EcareServer.set(v, "pHospitalName", w.optString("hospitalName"));
		return v;
	}

	/** 用户最近一个还在等选护工的订单 */
	static JSONObject waitingOrder(EcareServer s, String userId) {
		JSONObject found = null;
		for (JSONObject o : s.orders.values()) {
			if (userId.equals(o.optString("userId")) && o.optInt("orderStatus") == 0) {
				found = o;
			}
		}
		return found;
	}

	/** 响应了订单的护工，一页，带筛选和排序 */
	private static JSONObject staffPage(EcareServer s, Req r) {
		JSONObject o = waitingOrder(s, s.user(r.str("userId")).optString("userId"));
		if (o == null) {
			throw EcareServer.fail("您当前没有待选择服务人员的订单");
		}
		JSONObject v = view(o);
		JSONArray all = staffList(s, o, r);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < all.length(); i++) {
			list.add(all.optJSONObject(i));
		}
		EcareServer.set(v, "staffList", EcareServer.page(list, r.num("pageNo", 1), r.num("pageSize", 5)));
		EcareServer.set(v, "staffCount", list.size());
		return v;
	}

	/**
	 * 筛选：sex（0 女、1 男）、distance（公里以内）；排序：sortQuote（1 报价从低到高，2 从高到低），
	 * sortMore（见 sort）。
	 */
	private static JSONArray staffList(EcareServer s, JSONObject o, Req r) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray offers = o.optJSONArray("offers");
		String sex = r.str("sex");
		double maxKm = r.dbl("distance", -1);
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = offers.optJSONObject(i);
			JSONObject w = worker(s, offer.optString("paramedicId"));
			JSONObject v = workerView(s, w, o.optString("itemId"), o.optInt("totalCount"), o.optString("locationX"),
					o.optString("locationY"));
			EcareServer.set(v, "singleQuote", offer.optInt("singleQuote"));
			EcareServer.set(v, "quote", offer.optInt("quote"));
			if (sex != null && sex.length() > 0 && !sex.equals(String.valueOf(w.optInt("sex")))) {
				continue;
			}
			if (maxKm > 0 && (v.isNull("distance") || v.optDouble("distance") > maxKm)) {
				continue;
			}
			list.add(v);
		}
		String sq = r.str("sortQuote");
		if ("1".equals(sq)) {
			Collections.sort(list, Comparator.comparingInt((JSONObject x) -> x.optInt("singleQuote")));
		} else if ("2".equals(sq)) {
			Collections.sort(list, Comparator.comparingInt((JSONObject x) -> -x.optInt("singleQuote")));
		}
		sort(list, r.str("sortMore"));
		return EcareServer.array(list);
	}

	/** 排序（sortMore、sortMark）：1 好评优先，2 接单量优先，3 从业年限优先，均从高到低；其余值不排 */
	private static void sort(List<JSONObject> list, String mark) {
		final String key = "1".equals(mark) ? "satisfaction"
				: "2".equals(mark) ? "orderNumber" : "3".equals(mark) ? "workYear" : null;
		if (key != null) {
			Collections.sort(list, Comparator.comparingDouble((JSONObject x) -> -x.optDouble(key, 0)));
		}
	}

	static JSONObject worker(EcareServer s, String paramedicId) {
		JSONArray ws = s.data.optJSONArray("workers");
		for (int i = 0; i < ws.length(); i++) {
			JSONObject w = ws.optJSONObject(i);
			if (String.valueOf(w.optInt("paramedicId")).equals(paramedicId)) {
				return w;
			}
		}
		return null;
	}

	/** 护工资料（给列表和详情） */
	static JSONObject workerView(EcareServer s, JSONObject w, String itemId, int totalCount, String lng, String lat) {
		int single = singleQuote(s, w, itemId);
		StringBuilder names = new StringBuilder();
		JSONArray items = w.optJSONArray("items");
		for (int j = 0; j < items.length(); j++) {
			JSONObject it = BasicRoutes.findItem(s, String.valueOf(items.optInt(j)));
			if (it != null) {
				names.append(names.length() > 0 ? "," : "").append(it.optString("itemName"));
			}
		}
		return EcareServer.obj("paramedicId", String.valueOf(w.optInt("paramedicId")), "realName",
				w.optString("realName"), "sex", String.valueOf(w.optInt("sex")), "birthdate", w.optString("birthdate"),
				"age", age(w.optString("birthdate")), "jobtitle", String.valueOf(w.optInt("jobtitle")), "workYear",
				String.valueOf(w.optInt("workYear")), "satisfaction", String.valueOf(w.optDouble("satisfaction")),
				"praise", String.valueOf(w.optInt("praise")), "orderNumber", String.valueOf(w.optInt("orderNumber")),
				"headImage", headImage(s, w), "hospitalName", w.optString("hospitalName"), "adept",
				w.optString("adept"), "isItemElite", String.valueOf(w.optInt("isItemElite")), "serviceItems",
				names.toString(), "singleQuote", single, "quote", single * Math.max(1, totalCount), "distance",
				distance(w, lng, lat), "locationX", w.optDouble("locationX"), "locationY", w.optDouble("locationY"));
	}

	/** 护工头像：服务器生成的图片 */
	static String headImage(EcareServer s, JSONObject w) {
		return s.baseUrl() + "upload_images/staff/" + w.optInt("paramedicId") + ".png";
	}

	static int age(String birthdate) {
		try {
			return Period.between(LocalDate.parse(birthdate), LocalDate.now()).getYears();
		} catch (Exception e) {
			return 0;
		}
	}

	/** 护工到服务地址的直线距离（公里，一位小数）；没有坐标时为 null */
	static Object distance(JSONObject w, String lng, String lat) {
		double x, y;
		try {
			x = Double.parseDouble(lng);
			y = Double.parseDouble(lat);
		} catch (Exception e) {
			return null;
		}
		double r = 6371.0;
		double la1 = Math.toRadians(y), la2 = Math.toRadians(w.optDouble("locationY"));
		double dla = la2 - la1, dlo = Math.toRadians(w.optDouble("locationX") - x);
		double a = Math.sin(dla / 2) * Math.sin(dla / 2)
				+ Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		double km = 2 * r * Math.asin(Math.sqrt(a));
		return Math.round(km * 10) / 10.0;
	}
}
