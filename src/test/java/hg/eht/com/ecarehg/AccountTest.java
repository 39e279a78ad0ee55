package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.open;
import static testutil.Screens.waitFor;
import static testutil.Screens.waitForNext;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ecare.server.EcareServer;
import factory.UserClass;
import factory.serveSqliteCRUD;
import testutil.ServerRule;

/** The account jobs against the server: log in, register, reset a forgotten password, web pages. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private final EcareServer server = ServerRule.ensureStarted();

	/** A click as a user makes it: the click animation (~160 ms) runs before the click takes effect. */
	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static UserClass storedUser() {
		return new serveSqliteCRUD(RuntimeEnvironment.getApplication()).query();
	}

	private static Activity loginScreen() {
		Activity home = open(Ecare_HG_HomePage.class);
		home.findViewById(R.id.item_2).performClick();
		Activity login = open(shadowOf(home).getNextStartedActivity());
		assertEquals(Ecare_HG_Login.class, login.getClass());
		return login;
	}

	private static Activity logIn(Activity login, String phone, String password) {
		type(login, R.id.phoneText, phone);
		type(login, R.id.password_text, password);
		tap(login, R.id.login_button);
		return login;
	}

	/** Asks for an SMS code on a screen with newcode_button and waits for the countdown. */
	private String smsCode(Activity a, String phone) {
		type(a, R.id.phoneText, phone);
		tap(a, R.id.newcode_button);
		waitFor(() -> text(a, R.id.newcode_button).startsWith("已发送("));
		assertEquals("验证码已发送到手机" + phone, text(a, R.id.show_title));
		assertFalse(a.findViewById(R.id.newcode_button).isEnabled());
		return server.smsCode(phone);
	}

	@Test
	public void logInStoresTheUserAndTheHomeItemsOpen() throws Exception {
		String userId = server.addUser("13912340001", "secret1");
		Activity login = logIn(loginScreen(), "13912340001", "secret1");
		Intent home = waitForNext(login);
		assertEquals(Ecare_HG_HomePage.class.getName(), home.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
		assertEquals(userId, storedUser().getUserId());
		assertEquals("13912340001", storedUser().getUserAccount());

		Activity page = open(home);
		page.findViewById(R.id.item_2).performClick();
		Intent item = shadowOf(page).getNextStartedActivity();
		assertEquals(E_care_HG_HomeWebActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(2, item.getIntExtra("itemId", 0));
	}

	@Test
	public void logInNeedsAMobileNumberAndSixCharactersAndTheRightPassword() throws Exception {
		server.addUser("13912340002", "secret2");
		Activity login = loginScreen();
		Button button = (Button) login.findViewById(R.id.login_button);
		String[][] refused = { { "13912340002", "12345" }, { "1391234000", "secret2" }, { "12912340002", "secret2" },
				{ "16912340002", "secret2" } };
		for (String[] entry : refused) {
			type(login, R.id.phoneText, entry[0]);
			type(login, R.id.password_text, entry[1]);
			assertFalse(entry[0] + "/" + entry[1], button.isEnabled());
		}
		type(login, R.id.password_text, "secret2");
		type(login, R.id.phoneText, "13912340002");
		assertTrue(button.isEnabled());

		logIn(login, "13912340002", "wrong22");
		waitForToast("密码错误");
		logIn(login, "13912349999", "secret2");
		waitForToast("该账号不存在");
		ConnectivityManager network = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(network).setActiveNetworkInfo(null);
		logIn(login, "13912340002", "secret2");
		assertEquals("手机当前状态没有网络,请设置您的网络", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(storedUser().getUserId());
	}

	@Test
	public void registerWithAnSmsCodeFromTheLogin() throws Exception {
		Activity login = loginScreen();
		tap(login, R.id.register_button);
		Activity register = open(shadowOf(login).getNextStartedActivity());
		assertEquals(Ecare_HG_Registered_Code.class, register.getClass());

		String code = smsCode(register, "13912340003");
		type(register, R.id.code_text, code);
		type(register, R.id.password_text, "secret3");
		tap(register, R.id.register_button);
		Intent home = waitForNext(register);
		assertEquals(Ecare_HG_HomePage.class.getName(), home.getComponent().getClassName());
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(server.userId("13912340003"), storedUser().getUserId());
		assertEquals("secret3", server.userInfo(server.userId("13912340003")).optString("password"));
	}

	@Test
	public void registerRefusesATakenPhoneAndAWrongCode() throws Exception {
		server.addUser("13912340004", "secret4");
		Activity register = open(Ecare_HG_Registered_Code.class);
		type(register, R.id.phoneText, "13912340004");
		tap(register, R.id.newcode_button);
		waitForToast("该手机号码已注册");
		assertEquals("获取验证码", text(register, R.id.newcode_button));

		String code = smsCode(register, "13912340005");
		type(register, R.id.code_text, code.equals("000000") ? "111111" : "000000");
		type(register, R.id.password_text, "secret5");
		tap(register, R.id.register_button);
		waitForToast("验证码错误");
		assertNull(server.userId("13912340005"));
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void theAgreementLinkShowsItsPage() throws Exception {
		Activity register = open(Ecare_HG_Registered_Code.class);
		withText(register.getWindow().getDecorView(), "注册即表示同意《在线服务协议》").performClick();
		Activity web = open(shadowOf(register).getNextStartedActivity());
		assertEquals(E_care_HG_WebActivity.class, web.getClass());
		assertEquals("在线服务协议", text(web, R.id.title_text));
		String url = shadowOf((WebView) web.findViewById(R.id.yinlian_web)).getLastLoadedUrl();
		assertEquals(server.baseUrl() + "mobile/procotol/procotol_user.html", url);
	}

	@Test
	public void theRegisteredScreenChecksThePhoneBeforeTheCode() throws Exception {
		server.addUser("13912340006", "secret6");
		Activity check = open(Ecare_HG_Registered.class);
		type(check, R.id.phoneText, "13912340006");
		tap(check, R.id.register_button);
		waitForToast("手机号码已经被注册");
		type(check, R.id.phoneText, "13912340007");
		tap(check, R.id.register_button);
		Intent next = waitForNext(check);
		assertEquals(Ecare_HG_Registered_Code.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void aForgottenPasswordIsResetWithAnSmsCode() throws Exception {
		server.addUser("13912340008", "oldpass");
		Activity login = loginScreen();
		tap(login, R.id.changepassword);
		Activity forgot = open(shadowOf(login).getNextStartedActivity());
		assertEquals(Ecare_HG_Edit_Password.class, forgot.getClass());
		type(forgot, R.id.code_text, smsCode(forgot, "13912340008"));
		tap(forgot, R.id.next_button);
		Activity set = open(waitForNext(forgot));
		assertEquals(Ecare_HG_Edit_Password_Set.class, set.getClass());
		type(set, R.id.password_text, "newpass");
		type(set, R.id.new_password_text, "newpass");
		tap(set, R.id.next_button);
		waitForToast("密码修改成功，请登录");
		assertTrue(set.isFinishing());
		assertTrue(forgot.isFinishing());

		logIn(login, "13912340008", "oldpass");
		waitForToast("密码错误");
		logIn(login, "13912340008", "newpass");
		assertEquals(Ecare_HG_HomePage.class.getName(), waitForNext(login).getComponent().getClassName());
	}

	@Test
	public void resetRefusesAnUnknownPhoneAWrongCodeAndUnequalPasswords() throws Exception {
		server.addUser("13912340009", "oldpass");
		Activity forgot = open(Ecare_HG_Edit_Password.class);
		type(forgot, R.id.phoneText, "13912349998");
		tap(forgot, R.id.newcode_button);
		waitForToast("你的手机号码还没注册");
		assertEquals("你的手机号码13912349998还未注册", text(forgot, R.id.show_title));

		String code = smsCode(forgot, "13912340009");
		type(forgot, R.id.code_text, code.equals("000000") ? "111111" : "000000");
		tap(forgot, R.id.next_button);
		waitForToast("验证码不正确");
		assertNull(shadowOf(forgot).getNextStartedActivity());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_Edit_Password_Set.class);
		intent.putExtra("phoneText", "13912340009");
		Activity set = open(intent);
		type(set, R.id.password_text, "newpass");
		type(set, R.id.new_password_text, "newpas2");
		tap(set, R.id.next_button);
		assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
		// without a passed SMS check the server keeps the password
		type(set, R.id.new_password_text, "newpass");
		tap(set, R.id.next_button);
		waitForToast("验证码不正确");
		assertEquals("oldpass", server.userInfo(server.userId("13912340009")).optString("password"));
	}

	@Test
	public void theWebScreenShowsAnItemsInstructions() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), E_care_HG_WebActivity.class);
		intent.putExtra("title", "导尿管护理");
		intent.putExtra("itemId", "2");
		Activity web = open(intent);
		WebView view = (WebView) web.findViewById(R.id.yinlian_web);
		waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
		assertEquals(server.baseUrl() + "page/instructions/2.html", shadowOf(view).getLastLoadedUrl());
		assertEquals("导尿管护理", text(web, R.id.title_text));

		intent.putExtra("itemId", "99");
		open(intent);
		waitForToast("服务项目不存在");
	}
}
