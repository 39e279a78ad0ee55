package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.loggedIn;
import static testutil.Screens.open;
import static testutil.Screens.waitFor;
import static testutil.Screens.waitForNext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ecare.server.EcareServer;
import factory.JsonObjectFactory;
import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;
import factory.UserClass;
import factory.serveSqliteCRUD;
import testutil.ServerRule;

/** 钱包：余额、收支明细、提现、银行卡（issue 10） */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	private final EcareServer server = ServerRule.ensureStarted();

	/** 认证页提交的实名认证（认证页本身是 issue 11 的） */
	private static void submitAuth(UserClass user) throws Exception {
		JSONObject body = new JSONObject().put("userId", user.getUserId()).put("realName", "张三")
				.put("idCard", "110101199003071234").put("idCardObverse", "a.jpg").put("idCardReverse", "b.jpg");
		assertEquals("", JsonObjectFactory.HttpPostData(url("service/userAuth/auth"), body).ErrorMessage);
	}

	private static Activity wallet() {
		E_caer_Hg_Activity wallet = open(Ecare_HG_Personalinformation_MyMoney.class);
		waitFor(() -> wallet.Dialog != null && !wallet.Dialog.isShowing());
		return wallet;
	}

	/** 点一下（id 为 0 时不点），返回它打开的页面 */
	private static String clickNext(Activity a, int id) {
		if (id != 0) {
			a.findViewById(id).performClick();
		}
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static String url(String path) {
		return RuntimeEnvironment.getApplication().getString(R.string.ehutong_url) + path;
	}

	/** 认证通过、本地存了真实姓名的用户，如认证页和个人中心所做（认证页本身是 issue 11 的） */
	private UserClass certified(String phone) throws Exception {
		UserClass user = loggedIn(phone);
		submitAuth(user);
		server.approveAuth(user.getUserId());
		user.setRealName("张三");
		new serveSqliteCRUD(RuntimeEnvironment.getApplication()).updaterz(user, user.getUserId());
		return user;
	}

	/** 从银行列表选一家，把结果交回打开它的页面 */
	private static void pickBank(Activity form, String bank) {
		form.findViewById(R.id.linear_selectbank).performClick();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		Activity banks = open(pick);
		ListView list = (ListView) banks.findViewById(R.id.listview_bank);
		int position = 0;
		while (!bank.equals(list.getAdapter().getItem(position))) {
			position++;
		}
		list.performItemClick(null, position, position);
		assertTrue(banks.isFinishing());
		shadowOf(form).receiveResult(pick, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
	}

	@Test
	public void bindACardThenChangeIt() throws Exception {
		UserClass user = certified("13800001002");
		Activity wallet = wallet();
		assertEquals("已认证", ((TextView) wallet.findViewById(R.id.approve_text)).getText().toString());
		assertEquals(Ecaer_HG_QualificationCertification_Many_DetailsActivity.class.getName(), clickNext(wallet, R.id.btn_userauth));
		wallet.findViewById(R.id.btn_mybankcard).performClick();
		Activity bind = open(shadowOf(wallet).getNextStartedActivity());
		assertEquals(Ecaer_HG_BinderCardActivity.class, bind.getClass());
		assertEquals("张三", ((TextView) bind.findViewById(R.id.user_name)).getText().toString());
		Button confirm = (Button) bind.findViewById(R.id.confirm_button);
		pickBank(bind, "招商银行");
		assertEquals("招商银行", ((TextView) bind.findViewById(R.id.text_openbank)).getText().toString());
		((EditText) bind.findViewById(R.id.card_number)).setText("6225880137001237");
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		Intent done = waitForNext(bind);
		assertEquals(Ecaer_HG_BinderCardSuccessActivity.class.getName(), done.getComponent().getClassName());
		Activity success = open(done);
		assertEquals("绑定银行卡成功", ((TextView) success.findViewById(R.id.text_type)).getText().toString());
		success.findViewById(R.id.confirm_button).performClick();
		assertEquals(Ecare_HG_Personalinformation_MyMoney.class.getName(), clickNext(success, 0));

		wallet = wallet();
		assertEquals("已绑定", ((TextView) wallet.findViewById(R.id.cardstatus_text)).getText().toString());
		wallet.findViewById(R.id.btn_mybankcard).performClick();
		E_caer_Hg_Activity query = (E_caer_Hg_Activity) open(shadowOf(wallet).getNextStartedActivity());
		assertEquals(Ecaer_HG_QueryCardStatusActivity.class, query.getClass());
		EditText number = (EditText) query.findViewById(R.id.card_number);
		waitFor(() -> number.getText().length() > 0);
		assertEquals("6225 ***** 1237", number.getText().toString());
		assertEquals("招商银行", ((TextView) query.findViewById(R.id.text_openbank)).getText().toString());
		pickBank(query, "中国银行");
		number.setText("6217001234567890122");
		query.findViewById(R.id.confirm_button).performClick();
		done = waitForNext(query);
		assertEquals(2, done.getIntExtra("type", 0));
		assertTrue(wallet.isFinishing());
		JSONObject card = new JSONObject(JsonObjectFactory.GET(url("service/userBank/" + user.getUserId())).Message)
				.getJSONObject("result");
		assertEquals("中国银行", card.getString("bankName"));
		assertEquals("6217001234567890122", card.getString("bankNumber"));
	}

	@Test
	public void walletShowsBalanceAndOpensTheScreensItsStatusesAllow() throws Exception {
		UserClass user = loggedIn("13800001001");
		server.credit(user.getUserId(), 12345, 4, "订单收入");
		Activity wallet = wallet();
		assertEquals("123.45", ((TextView) wallet.findViewById(R.id.text_money)).getText().toString());
		assertEquals("0张", ((TextView) wallet.findViewById(R.id.discount_count)).getText().toString());
		assertEquals("未认证", ((TextView) wallet.findViewById(R.id.approve_text)).getText().toString());
		assertEquals("未绑定", ((TextView) wallet.findViewById(R.id.cardstatus_text)).getText().toString());
		assertEquals(Ecare_HG_Personalinformation_MyMoneyDetails.class.getName(), clickNext(wallet, R.id.money_details));
		assertEquals(Ecare_HG_CouponAll_List.class.getName(), clickNext(wallet, R.id.Mydiscount_coupon));
		assertEquals(Ecaer_HG_QualificationCertification_Many_Activity.class.getName(), clickNext(wallet, R.id.btn_userauth));
		assertEquals(null, clickNext(wallet, R.id.btn_mybankcard));
		assertEquals("请先通过实名认证再来绑定银行卡。", ShadowToast.getTextOfLatestToast());
		assertEquals(null, clickNext(wallet, R.id.take_money));
		assertEquals("请先绑定银行卡。", ShadowToast.getTextOfLatestToast());

		submitAuth(user);
		wallet = wallet();
		assertEquals("审核中", ((TextView) wallet.findViewById(R.id.approve_text)).getText().toString());
		assertEquals(Ecaer_HG_QualificationCertification_Many_DetailsActivity.class.getName(), clickNext(wallet, R.id.btn_userauth));
		assertEquals(null, clickNext(wallet, R.id.btn_mybankcard));

		server.rejectAuth(user.getUserId(), "照片不清楚");
		wallet = wallet();
		assertEquals("认证失败", ((TextView) wallet.findViewById(R.id.approve_text)).getText().toString());
		assertEquals(Ecaer_HG_Qualification_FailActivity.class.getName(), clickNext(wallet, R.id.btn_userauth));
	}
}
