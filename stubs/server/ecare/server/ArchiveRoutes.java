package ecare.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 服务对象档案：列表、新增、修改、删除。
 */
class ArchiveRoutes {

	private static final String[] FIELDS = { "fullName", "sex", "age", "phoneNumber", "address", "houseNumber",
			"locationX", "locationY", "incapableStatus" };

	static void register(final EcareServer s) {
		s.route("service/userArchives/list/{}", r -> {
			String userId = s.user(r.param(0)).optString("userId");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject a : s.archives.values()) {
				if (userId.equals(a.optString("userId"))) {
					list.add(a);
				}
			}
			return EcareServer.array(list);
		});

		s.route("service/userArchives/add", r -> {
			String userId = s.user(r.str("userId")).optString("userId");
			JSONObject a = EcareServer.obj("archivesId", null, "userId", userId);
			fill(r, a);
			String id = String.valueOf(s.nextId("archives", 1));
			EcareServer.set(a, "archivesId", id);
			s.archives.put(id, a);
			return a;
		});

		s.route("service/userArchives/update", r -> {
			JSONObject a = s.archives.get(r.str("archivesId", ""));
			if (a == null) {
				throw EcareServer.fail("服务对象不存在");
			}
			fill(r, a);
			return a;
		});

		s.route("service/userArchives/remove/{}", r -> {
			if (s.archives.remove(r.param(0)) == null) {
				throw EcareServer.fail("服务对象不存在");
			}
			return null;
		});
	}

	private static void fill(Req r, JSONObject a) {
		String name = r.str("fullName", "").trim();
		if (name.length() < 2) {
			throw EcareServer.fail("名称不能少于两个字符");
		}
		String phone = r.str("phoneNumber");
		if (!AccountRoutes.isMobile(phone)) {
			throw EcareServer.fail("请输入正确的手机号码");
		}
		for (String f : FIELDS) {
			if (r.str(f) != null) {
				EcareServer.set(a, f, r.str(f));
			} else if (!a.has(f)) {
				EcareServer.set(a, f, "");
			}
		}
	}
}
