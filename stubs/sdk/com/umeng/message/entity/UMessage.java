// Stand-in for the Umeng push SDK (written from the app's calls): one push message parsed from its
// JSON, e.g. {"msg_id":"..","display_type":"custom","body":{"title":"..","text":"..",
// "custom":".."},"extra":{"statusCode":"..","chatroomId":".."}}. Missing keys read as null
// (extra as an empty map).
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {

	public String msg_id;
	public String display_type;
	public String title;
	public String text;
	public String ticker;
	public String custom;
	public Map<String, String> extra = new HashMap<String, String>();

	public UMessage(JSONObject json) throws JSONException {
		msg_id = opt(json, "msg_id");
		display_type = opt(json, "display_type");
		JSONObject body = json.optJSONObject("body");
		if (body != null) {
			title = opt(body, "title");
			text = opt(body, "text");
			ticker = opt(body, "ticker");
			custom = opt(body, "custom");
		}
		JSONObject ext = json.optJSONObject("extra");
		if (ext != null) {
			Iterator<String> keys = ext.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				extra.put(key, ext.getString(key));
			}
		}
	}

	private static String opt(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
	}
}
