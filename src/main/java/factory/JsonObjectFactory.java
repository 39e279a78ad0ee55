/*
 * Sends HTTP requests with HttpURLConnection and fills a JSONExchange with the outcome. POST and
 * GET each set up their connection and share readReply for the response. State is true only when
 * the status is 200 and the body parses as a JSON object. Any exception, including a timeout or a
 * non-JSON body, leaves State false. Also offers a network check that shows a popup, and a
 * comparison of two JSON arrays.
 */
package factory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.NetWorkUtils;
import ui.NoWifiPopupwindow;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * 访问服务器接口：提交 JSON、GET 请求，检查网络
 */
public class JsonObjectFactory {

	/**
	 * 以 POST 提交 JSON 数据
	 */
	public static JSONExchange HttpPostData(String url, JSONObject body) {
		JSONExchange jsonExchange = new JSONExchange();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Connect timeout is 5 s and read timeout 15 s; either one throws and ends in State
			// false.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			byte[] data = body.toString().getBytes("UTF-8");
			// The length is taken from the UTF-8 bytes, not the character count, so Chinese text
			// is measured correctly.
			conn.setRequestProperty("Content-Length", String.valueOf(data.length));
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			readReply(conn, jsonExchange);
		} catch (Exception e) {
			jsonExchange.State = false;
		}
		return jsonExchange;
	}

	/**
	 * GET 请求
	 */
	public static JSONExchange GET(String url) {
		JSONExchange jsonExchange = new JSONExchange();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			readReply(conn, jsonExchange);
		} catch (Exception e) {
			jsonExchange.State = false;
		}
		return jsonExchange;
	}

	/**
	 * GET 请求（同 GET）
	 */
	public static JSONExchange HttpGet(String url) {
		return GET(url);
	}

	// 读取回复：HTTP 200 且是 JSON 时请求才算完成
	private static void readReply(HttpURLConnection conn, JSONExchange jsonExchange) throws Exception {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			jsonExchange.State = false;
			conn.disconnect();
			return;
		}
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		is.close();
		conn.disconnect();
		String text = new String(out.toByteArray(), "UTF-8");
		// Parsing throws before any field is set, so a non-JSON body leaves Message null.
		JSONObject json = new JSONObject(text);
		jsonExchange.Message = text;
		// optInt returns 0 when errorCode is missing, the same value as success, and optString
		// returns an empty string when errorMessage is missing.
		jsonExchange.ErrorCode = json.optInt("errorCode");
		jsonExchange.ErrorMessage = json.optString("errorMessage");
		jsonExchange.State = true;
	}

	/**
	 * 检查网络；没有网络时在 view 处弹出提示并返回 false
	 */
	public static boolean isHttpConnected(Context context, View view) {
		if (NetWorkUtils.isNetworkConnected(context)) {
			return true;
		}
		NoWifiPopupwindow noWifi = new NoWifiPopupwindow(context);
		noWifi.showAtLocation(view, Gravity.TOP, 0, 0);
		return false;
	}

	/**
	 * 广告列表是否有更新：缓存的列表与正在用的不同（条数或任一条内容）时返回 true
	 */
	public static boolean isAdUpdate(JSONArray advertList, JSONArray advertCacheList) {
		// The lengths must match before items are compared, which keeps the index loop within both
		// arrays.
		if (advertList.length() != advertCacheList.length()) {
			return true;
		}
		for (int i = 0; i < advertList.length(); i++) {
			if (!advertList.opt(i).toString().equals(advertCacheList.opt(i).toString())) {
				return true;
			}
		}
		return false;
	}
}
