package ecare.server;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基础数据：城市、区县、医院、服务项目的说明页和耗材。
 */
class BasicRoutes {

	static void register(final EcareServer s) {
		s.route("service/basic/getCityNameList", r -> {
			JSONArray names = new JSONArray();
			JSONArray cities = s.data.optJSONArray("cities");
			for (int i = 0; i < cities.length(); i++) {
				names.put(cities.optJSONObject(i).optString("cityName"));
			}
			return names;
		});

		s.route("service/basic/getAreaList/{}", r -> {
			JSONArray areas = s.data.optJSONObject("areas").optJSONArray(r.param(0));
			if (areas == null) {
				throw EcareServer.fail("该城市暂未开通服务");
			}
			return areas;
		});

		// 医院列表：按城市，可再按区县筛选
		s.route("service/basic/getHospitalList", r -> {
			String city = r.str("cityCode", "310100");
			String area = r.str("areaCode");
			JSONArray out = new JSONArray();
			JSONArray all = s.data.optJSONArray("hospitals");
			for (int i = 0; i < all.length(); i++) {
				JSONObject h = all.optJSONObject(i);
				if (!city.equals(h.optString("cityCode"))) {
					continue;
				}
				if (area != null && area.length() > 0 && !area.equals(h.optString("areaCode"))) {
					continue;
				}
				out.put(h);
			}
			return out;
		});

		s.route("service/serviceItem/queryInstructionsUrl/{}", r -> {
			JSONObject item = item(s, r.param(0));
			return s.baseUrl() + "page/instructions/" + item.optInt("itemId") + ".html";
		});

		s.route("service/serviceItem/queryConsumable/{}", r -> item(s, r.param(0)).optString("consumable"));

		s.route("mobile/procotol/{}", r -> page(s, r.param(0)));

		// 邀请链接打开的页面
		s.route("mobile/select_role.html", r -> {
			JSONObject inviter = RewardRoutes.byCode(s, r.query.get("recommendCode"));
			if (inviter == null) {
				throw EcareServer.fail("邀请码不存在");
			}
			return html("诚邀您加入E护通大家庭", "E护通是您家的护理帮手,也是您为他人提供护理服务的平台。您的好友（"
					+ RewardRoutes.masked(inviter.optString("userAccount")) + "）邀请您注册，邀请码："
					+ inviter.optString("invitationCode"));
		});

		// 服务说明页
		s.route("page/instructions/{}", r -> {
			String id = r.param(0).replace(".html", "");
			JSONObject item = item(s, id);
			return html(item.optString("itemName"), item.optString("instructions") + "</p><p>参考价格："
					+ yuan(item.optInt("price")) + " 元/次</p><h3>所需耗材</h3><p>" + item.optString("consumable"));
		});
	}

	/** 协议、问答等网页（data.json 的 pages） */
	static EcareServer.Raw page(EcareServer s, String name) {
		JSONObject page = s.data.optJSONObject("pages").optJSONObject(name.replace(".html", ""));
		if (page == null) {
			throw EcareServer.fail("页面不存在");
		}
		return html(page.optString("title"), page.optString("body"));
	}

	static EcareServer.Raw html(String title, String body) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h2>"
				+ title + "</h2><p>" + body + "</p></body></html>";
		return new EcareServer.Raw(html.getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
	}

	static String yuan(int cents) {
		return cents % 100 == 0 ? String.valueOf(cents / 100) : String.format("%.2f", cents / 100.0);
	}

	/** 服务项目，没有则报错 */
	static JSONObject item(EcareServer s, String itemId) {
		JSONObject item = findItem(s, itemId);
		if (item == null) {
			throw EcareServer.fail("服务项目不存在");
		}
		return item;
	}

	static JSONObject findItem(EcareServer s, String itemId) {
		JSONArray items = s.data.optJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.optJSONObject(i);
			if (String.valueOf(it.optInt("itemId")).equals(itemId)) {
				return it;
			}
		}
		return null;
	}

	static JSONObject hospital(EcareServer s, String id) {
		JSONArray all = s.data.optJSONArray("hospitals");
		for (int i = 0; i < all.length(); i++) {
			JSONObject h = all.optJSONObject(i);
			if (String.valueOf(h.optInt("hospitalId")).equals(id)) {
				return h;
			}
		}
		return null;
	}
}
