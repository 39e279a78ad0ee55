package ecare.server;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天室咨询：取令牌、按科室查聊天室、申请加入。
 * 申请的答复由测试经 EcareServer.answerChat 生成推送内容，交给推送替身送达应用。
 */
class ChatRoutes {

	static void register(final EcareServer s) {
		// 聊天令牌：按 userId（可带引号）发一个，同一用户再取得同一个
		s.route("service/chatroom/getToken", r -> {
			String userId = r.query.getOrDefault("userId", "").replace("'", "");
			if (userId.length() == 0) {
				throw EcareServer.fail("缺少用户");
			}
			String token = s.chatTokens.get(userId);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
				s.chatTokens.put(userId, token);
			}
			return token;
		});

		s.route("service/chatroom/search/{}", r -> {
			JSONArray out = new JSONArray();
			JSONArray rooms = s.data.optJSONArray("chatrooms");
			for (int i = 0; i < rooms.length(); i++) {
				JSONObject room = rooms.optJSONObject(i);
				if (String.valueOf(room.optInt("deptId")).equals(r.param(0))) {
					out.put(room);
				}
			}
			return out;
		});

		s.route("service/chatroom/apply/{}", r -> {
			JSONObject room = room(s, r.param(0));
			if (room == null) {
				throw EcareServer.fail("聊天室不存在");
			}
			String from = r.query.get("fromUserId");
			s.user(from);
			int joined = 0;
			for (JSONObject a : s.chatApplies) {
				if (a.optString("chatroomId").equals(r.param(0))) {
					joined++;
					if (from.equals(a.optString("fromUserId"))) {
						throw EcareServer.fail("您已申请过这个聊天室");
					}
				}
			}
			if (joined >= room.optInt("onLineUsersLimit")) {
				throw EcareServer.fail("聊天室人数已满");
			}
			JSONObject a = EcareServer.obj("chatroomId", r.param(0), "fromUserId", from, "applyTime", EcareServer.now(),
					"statusCode", null);
			s.chatApplies.add(a);
			return a;
		});
	}

	static JSONObject room(EcareServer s, String id) {
		JSONArray rooms = s.data.optJSONArray("chatrooms");
		for (int i = 0; i < rooms.length(); i++) {
			if (String.valueOf(rooms.optJSONObject(i).optInt("id")).equals(id)) {
				return rooms.optJSONObject(i);
			}
		}
		return null;
	}
}
