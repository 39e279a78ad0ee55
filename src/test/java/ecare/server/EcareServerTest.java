package ecare.server;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

import testutil.ServerRule;

/** 后台替身能起来，并在 HTTP 上走通注册和登录 */
public class EcareServerTest {

	private static JSONObject call(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/" + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return new JSONObject(out.toString("UTF-8"));
	}

	@Test
	public void registersWithTheSmsCodeAndLogsIn() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		String phone = "13700000001";
		assertEquals(0, call("service/user/sendSms/" + phone, null).getInt("errorCode"));
		JSONObject wrong = call("service/user/regist",
				"{\"userAccount\":\"" + phone + "\",\"smscode\":\"x\",\"password\":\"123456\"}");
		assertEquals("验证码错误", wrong.getString("errorMessage"));
		JSONObject reg = call("service/user/regist", "{\"userAccount\":\"" + phone + "\",\"smscode\":\""
				+ server.smsCode(phone) + "\",\"password\":\"123456\"}");
		assertEquals(0, reg.getInt("errorCode"));
		assertEquals("密码错误", call("service/user/login",
				"{\"userAccount\":\"" + phone + "\",\"password\":\"654321\"}").getString("errorMessage"));
		JSONObject login = call("service/user/login", "{\"userAccount\":\"" + phone + "\",\"password\":\"123456\"}");
		assertEquals(0, login.getInt("errorCode"));
		assertEquals(server.userId(phone), login.getJSONObject("result").getString("userId"));
	}
}
