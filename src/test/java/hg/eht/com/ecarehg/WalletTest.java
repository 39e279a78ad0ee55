/*
 * Drives the wallet screens end to end against the one shared test backend. Each test registers
 * its own user under a distinct phone number, so tests that share the server never see each
 * other's data. Tests set up balance, verification or card state either directly on the server
 * object or through the app's own HTTP endpoints. They then open activities, click views, and
 * check the shown text and the next started intent. List screens are driven by calling their
 * scroll listener directly, or by dispatching touch events for pull-to-refresh. Every check after
 * an action goes through waitFor or waitForNext, because the app's requests answer on the main
 * looper rather than at once.
 */
package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.loggedIn;
import static testutil.Screens.open;
import static testutil.Screens.waitFor;
import static testutil.Screens.waitForNext;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.ListActivity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ecare.server.EcareServer;
import factory.JsonObjectFactory;
import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_Activity;
import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;
import factory.UserClass;
import factory.serveSqliteCRUD;
import testutil.ServerRule;

/** 钱包：余额、收支明细、提现、银行卡 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/**
	 * The tests use this handle to change state that the app itself cannot: crediting money,
	 * approving or rejecting verification, and approving withdrawals.
	 */
	private final EcareServer server = ServerRule.ensureStarted();

	/** 认证页提交的实名认证 */
	private static void submitAuth(UserClass user) throws Exception {
		// An empty ErrorMessage counts as success, so a refused request fails the test here rather
		// than later on a status text; until the server approves or rejects, the user stays in the
		// pending state.
		JSONObject body = new JSONObject().put("userId", user.getUserId()).put("realName", "张三")
				.put("idCard", "110101199003071234").put("idCardObverse", "a.jpg").put("idCardReverse", "b.jpg");
		assertEquals("", JsonObjectFactory.HttpPostData(url("service/userAuth/auth"), body).ErrorMessage);
	}

	/**
	 * The Dialog != null check keeps the wait from passing before the first load has even shown
	 * its dialog; the closed dialog is taken as the sign that the load has answered.
	 */
	static Activity wallet() {
		E_caer_Hg_Activity wallet = open(Ecare_HG_Personalinformation_MyMoney.class);
		waitFor(() -> wallet.Dialog != null && !wallet.Dialog.isShowing());
		return wallet;
	}

	/** 点一下（id 为 0 时不点），返回它打开的页面 */
	static String clickNext(Activity a, int id) {
		// With id 0 nothing is clicked, so a caller can collect an intent that an earlier action
		// already started, as after the success screen's confirm button.
		if (id != 0) {
			a.findViewById(id).performClick();
		}
		// getNextStartedActivity removes the intent it returns, so each call sees only what was
		// started since the previous one; null lets a test assert that a click opened nothing.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	static String url(String path) {
		// The base address is read from the app's own string resource, so test requests reach the
		// same server the screens call.
		return RuntimeEnvironment.getApplication().getString(R.string.ehutong_url) + path;
	}

	/** 认证通过、本地存了真实姓名的用户，如认证页和个人中心所做 */
	private UserClass certified(String phone) throws Exception {
		UserClass user = loggedIn(phone);
		submitAuth(user);
		server.approveAuth(user.getUserId());
		user.setRealName("张三");
		// The server approval alone does not change the local user row, so the real name is
		// written there as well before the card screens read it.
		new serveSqliteCRUD(RuntimeEnvironment.getApplication()).updaterz(user, user.getUserId());
		return user;
	}

	/** 从银行列表选一家，把结果交回打开它的页面 */
	private static void pickBank(Activity form, String bank) {
		// The bank row is started for a result, so its intent is taken from the for-result queue.
		form.findViewById(R.id.linear_selectbank).performClick();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		// 也从“下一个打开的界面”里取走，免得之后的 waitForNext 先拿到它
		shadowOf(form).getNextStartedActivity();
		// Robolectric does not launch activities that are started, so the bank list is opened by
		// hand from the captured intent, and its result is delivered back below.
		Activity banks = open(pick);
		ListView list = (ListView) banks.findViewById(R.id.listview_bank);
		int position = 0;
		// The search has no bound, so the bank name must be in the adapter's items.
		while (!bank.equals(list.getAdapter().getItem(position))) {
			position++;
		}
		// 滚动时复用的行（这里是第一行的）也显示这一行的银行
		View reused = list.getAdapter().getView(position, list.getAdapter().getView(0, null, list), list);
		assertEquals(bank, ((TextView) reused.findViewById(R.id.bank_name)).getText().toString());
		// The view argument is null; only the position and id reach the list's click handling,
		// which must then finish the list with a result.
		list.performItemClick(null, position, position);
		assertTrue(banks.isFinishing());
		// Hands the list's result code and data to the form, as the system would when the list
		// closes.
		shadowOf(form).receiveResult(pick, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
	}

	/** 银行卡页上的服务协议链接：打开后台的协议页 */
	private static void assertAgreementLink(Activity form) throws Exception {
		ArrayList<View> links = new ArrayList<View>();
		// The first view whose text contains the label is taken. Its URL is then fetched over real
		// HTTP, so this checks both the intent and the page the backend serves.
		form.getWindow().getDecorView().findViewsWithText(links, "服务协议", View.FIND_VIEWS_WITH_TEXT);
		links.get(0).performClick();
		Intent web = shadowOf(form).getNextStartedActivity();
		assertEquals(E_care_HG_WebActivity.class.getName(), web.getComponent().getClassName());
		try (InputStream in = new URL(web.getStringExtra("url")).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("银行卡服务协议"));
		}
	}

	@Test
	public void cardNumberMustPassTheBankCardCheck() throws Exception {
		certified("13800001005");
		// 从资料编辑页进入
		Activity edit = open(Ecare_HG_Personalinformation_Edit.class);
		edit.findViewById(R.id.band_card).performClick();
		Activity bind = open(shadowOf(edit).getNextStartedActivity());
		assertEquals(Ecaer_HG_BinderCardActivity.class, bind.getClass());
		Button confirm = (Button) bind.findViewById(R.id.confirm_button);
		EditText number = (EditText) bind.findViewById(R.id.card_number);
		// 没选银行时卡号对也不能提交
		number.setText("6225880137001237");
		// A valid number alone must not enable the button; the only thing checked is the enabled
		// state, and no request is sent.
		assertFalse(confirm.isEnabled());
		pickBank(bind, "交通银行");
		assertTrue(confirm.isEnabled());
		// 校验位错、含字母、太短都不行
		for (String wrong : new String[] { "6225880137001238", "622588013700123A", "62258801", "" }) {
			number.setText(wrong);
			assertFalse(wrong, confirm.isEnabled());
		}
	}

	@Test
	public void bindACardThenChangeIt() throws Exception {
		UserClass user = certified("13800001002");
		Activity wallet = wallet();
		assertEquals("已认证", ((TextView) wallet.findViewById(R.id.approve_text)).getText().toString());
		// A verified user is sent to the details screen instead of the form; clickNext also drains
		// that intent so it cannot be mistaken for the next click's.
		assertEquals(Ecaer_HG_QualificationCertification_Many_DetailsActivity.class.getName(), clickNext(wallet, R.id.btn_userauth));
		wallet.findViewById(R.id.btn_mybankcard).performClick();
		Activity bind = open(shadowOf(wallet).getNextStartedActivity());
		assertEquals(Ecaer_HG_BinderCardActivity.class, bind.getClass());
		assertEquals("张三", ((TextView) bind.findViewById(R.id.user_name)).getText().toString());
		assertAgreementLink(bind);
		Button confirm = (Button) bind.findViewById(R.id.confirm_button);
		assertFalse(confirm.isEnabled());
		pickBank(bind, "招商银行");
		assertEquals("招商银行", ((TextView) bind.findViewById(R.id.text_openbank)).getText().toString());
		((EditText) bind.findViewById(R.id.card_number)).setText("6225880137001237");
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		// Binding is a network request, so the success screen's intent is waited for on the
		// looper.
		Intent done = waitForNext(bind);
		assertEquals(Ecaer_HG_BinderCardSuccessActivity.class.getName(), done.getComponent().getClassName());
		Activity success = open(done);
		assertEquals("绑定银行卡成功", ((TextView) success.findViewById(R.id.text_type)).getText().toString());
		success.findViewById(R.id.confirm_button).performClick();
		// Id 0: the confirm click above already started the wallet, and this only collects that
		// intent.
		assertEquals(Ecare_HG_Personalinformation_MyMoney.class.getName(), clickNext(success, 0));

		// A fresh wallet is opened because its statuses are read when it loads.
		wallet = wallet();
		assertEquals("已绑定", ((TextView) wallet.findViewById(R.id.cardstatus_text)).getText().toString());
		wallet.findViewById(R.id.btn_mybankcard).performClick();
		E_caer_Hg_Activity query = (E_caer_Hg_Activity) open(shadowOf(wallet).getNextStartedActivity());
		assertEquals(Ecaer_HG_QueryCardStatusActivity.class, query.getClass());
		EditText number = (EditText) query.findViewById(R.id.card_number);
		// The query screen fills the number after its request answers. The display keeps the first
		// and last four digits of the bound 16-digit number and masks the rest.
		waitFor(() -> number.getText().length() > 0);
		assertEquals("6225 ***** 1237", number.getText().toString());
		assertEquals("招商银行", ((TextView) query.findViewById(R.id.text_openbank)).getText().toString());
		assertAgreementLink(query);
		pickBank(query, "中国银行");
		number.setText("6217001234567890122");
		query.findViewById(R.id.confirm_button).performClick();
		done = waitForNext(query);
		// Type 2 marks this result as a change of card; the intent's toString becomes the failure
		// message. The wallet that opened the flow must have been finished.
		assertEquals(done.toString(), 2, done.getIntExtra("type", 0));
		assertTrue(wallet.isFinishing());
		// This checks the server record, not only the screen: the new bank and the full unmasked
		// number must have replaced the old card.
		JSONObject card = new JSONObject(JsonObjectFactory.GET(url("service/userBank/" + user.getUserId())).Message)
				.getJSONObject("result");
		assertEquals("中国银行", card.getString("bankName"));
		assertEquals("6217001234567890122", card.getString("bankNumber"));
		// 资料编辑页看到已绑定，进入的是查看页
		Activity edit = open(Ecare_HG_Personalinformation_Edit.class);
		TextView status = (TextView) edit.findViewById(R.id.cardstatus_text);
		// The edit page loads the card status asynchronously; once the status reads bound,
		// band_card leads to the query screen instead of the bind form.
		waitFor(() -> "已绑定".equals(status.getText().toString()));
		assertEquals(Ecaer_HG_QueryCardStatusActivity.class.getName(), clickNext(edit, R.id.band_card));
	}

	@Test
	public void walletShowsBalanceAndOpensTheScreensItsStatusesAllow() throws Exception {
		UserClass user = loggedIn("13800001001");
		// 12345 is shown as 123.45, so credited amounts are in hundredths: 12345 / 100 = 123.45.
		server.credit(user.getUserId(), 12345, 4, "订单收入");
		Activity wallet = wallet();
		assertEquals("123.45", ((TextView) wallet.findViewById(R.id.text_money)).getText().toString());
		assertEquals("0张", ((TextView) wallet.findViewById(R.id.discount_count)).getText().toString());
		assertEquals("未认证", ((TextView) wallet.findViewById(R.id.approve_text)).getText().toString());
		assertEquals("未绑定", ((TextView) wallet.findViewById(R.id.cardstatus_text)).getText().toString());
		assertEquals(Ecare_HG_Personalinformation_MyMoneyDetails.class.getName(), clickNext(wallet, R.id.money_details));
		assertEquals(Ecare_HG_CouponAll_List.class.getName(), clickNext(wallet, R.id.Mydiscount_coupon));
		assertEquals(Ecaer_HG_QualificationCertification_Many_Activity.class.getName(), clickNext(wallet, R.id.btn_userauth));
		// Without verification the card button starts nothing and only shows a toast; withdrawal
		// is likewise refused until a card is bound.
		assertEquals(null, clickNext(wallet, R.id.btn_mybankcard));
		assertEquals("请先通过实名认证再来绑定银行卡。", ShadowToast.getTextOfLatestToast());
		assertEquals(null, clickNext(wallet, R.id.take_money));
		assertEquals("请先绑定银行卡。", ShadowToast.getTextOfLatestToast());

		// Each status is checked on a newly opened wallet, since the wallet reads the statuses
		// only when it loads.
		submitAuth(user);
		wallet = wallet();
		assertEquals("审核中", ((TextView) wallet.findViewById(R.id.approve_text)).getText().toString());
		assertEquals(Ecaer_HG_QualificationCertification_Many_DetailsActivity.class.getName(), clickNext(wallet, R.id.btn_userauth));
		assertEquals(null, clickNext(wallet, R.id.btn_mybankcard));

		server.rejectAuth(user.getUserId(), "照片不清楚");
		wallet = wallet();
		assertEquals("认证失败", ((TextView) wallet.findViewById(R.id.approve_text)).getText().toString());
		// A rejected verification sends the verification button to the failure screen instead of
		// the details screen.
		assertEquals(Ecaer_HG_Qualification_FailActivity.class.getName(), clickNext(wallet, R.id.btn_userauth));
	}
	/** 列表页第一页（或刷新）答复之后 */
	static void listLoaded(E_caer_Hg_ListActivity a) {
		// The dialog must exist and be closed, which is taken as the first page or a refresh
		// having answered.
		waitFor(() -> a.mDialog != null && !a.mDialog.isShowing());
	}

	/** 一行的某个文字 */
	static String row(ListActivity a, int position, int id) {
		// The row is built with no recycled view, so it shows the adapter's current data rather
		// than whatever is on screen.
		View row = a.getListAdapter().getView(position, null, a.getListView());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** 把列表滚到底部的“加载更多”并停住，等下一页答复 */
	static void scrollToFooter(ListActivity a) throws Exception {
		int rows = a.getListAdapter().getCount();
		AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) a;
		// The arguments make the last visible item the footer. For example, with rows = 10: first
		// visible is 6, five are visible (items 6 to 10), and the total is 11, so item 10 is the
		// footer. The idle state then triggers the page load.
		l.onScroll(a.getListView(), rows - 4, 5, rows + 1);
		l.onScrollStateChanged(a.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The sleep gives the request thread time to answer; waitFor(() -> true) then runs the
		// main looper once so the answer is applied.
		Thread.sleep(300);
		waitFor(() -> true);
	}

	/** 回到列表顶部，往下拉再松手 */
	static void pull(ListActivity a) {
		ListView list = a.getListView();
		list.setSelection(0);
		// The pull is only sent once nothing lies above the first row, so the drag starts from the
		// top.
		waitFor(() -> !list.canScrollVertically(-1));
		long t = SystemClock.uptimeMillis();
		// Down at y 0, a move to 800 and then 820, and an up at 820 form a long downward drag and
		// release; events are 10 ms apart from one shared down time, and each is recycled after
		// dispatch.
		int[] ys = { 0, 800, 820, 820 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], 50, ys[i], 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** 滚到底部停住两次，其间主线程不空闲（第一次的请求还没答复），等答复 */
	static void footerTwice(ListActivity a) throws Exception {
		int rows = a.getListAdapter().getCount();
		AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) a;
		l.onScroll(a.getListView(), rows - 4, 5, rows + 1);
		l.onScrollStateChanged(a.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second idle comes with no looper run in between, so the first page request is still
		// unanswered; the caller then checks that only one extra page arrived.
		l.onScrollStateChanged(a.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Thread.sleep(300);
		// rows was counted before the scroll, so this waits for at least one page to arrive.
		waitFor(() -> a.getListAdapter().getCount() > rows);
	}

	private void bindCardOnServer(UserClass user) throws Exception {
		JSONObject body = new JSONObject().put("userId", user.getUserId()).put("realName", "张三")
				.put("bankNumber", "6225880137001237").put("bankName", "招商银行").put("bankCity", "上海");
		// The card is bound straight on the server, skipping the bind screens, for tests that only
		// need a bound card.
		assertEquals("", JsonObjectFactory.HttpPostData(url("service/userBank/add"), body).ErrorMessage);
	}

	@Test
	public void withdrawUpToTheBalanceThenTheLogShowsItsAudit() throws Exception {
		UserClass user = certified("13800001003");
		bindCardOnServer(user);
		server.credit(user.getUserId(), 12345, 4, "订单收入");
		Activity wallet = wallet();
		wallet.findViewById(R.id.take_money).performClick();
		Intent take = shadowOf(wallet).getNextStartedActivity();
		// The wallet passes its balance to the form as a string extra, formatted as shown on
		// screen.
		assertEquals("123.45", take.getStringExtra("money"));
		Activity form = open(take);
		assertEquals("￥123.45", ((TextView) form.findViewById(R.id.money_text)).getText().toString());
		EditText amount = (EditText) form.findViewById(R.id.take_money_text);
		Button confirm = (Button) form.findViewById(R.id.confirm_button);
		// 不能超过余额
		amount.setText("123.46");
		assertFalse(confirm.isEnabled());
		amount.setText("0");
		assertFalse(confirm.isEnabled());
		amount.setText("50");
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		// After submitting, the form opens the withdrawal log and finishes itself.
		Intent logIntent = waitForNext(form);
		assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());

		E_caer_Hg_ListActivity log = (E_caer_Hg_ListActivity) open(logIntent);
		assertEquals(Ecare_HG_Personalinformation_TakeMyMoneyLog.class, log.getClass());
		listLoaded(log);
		assertEquals(1, log.getListAdapter().getCount());
		// The withdrawn 50 is shown negated with two decimals, and stays pending until the server
		// approves it.
		assertEquals("-50.00", row(log, 0, R.id.type_money));
		assertEquals("审核中", row(log, 0, R.id.staus_text));
		// The test has only this user's one withdrawal, so index 0 is it; pulling refreshes the
		// list to show the new status.
		server.approveWithdrawal(server.withdrawalIds(user.getUserId()).get(0));
		pull(log);
		waitFor(() -> "成功".equals(row(log, 0, R.id.staus_text)));

		// 123.45 − 50 = 73.45, read from a freshly opened wallet.
		assertEquals("73.45", ((TextView) wallet().findViewById(R.id.text_money)).getText().toString());
	}

	@Test
	public void cashFlowPagesTenAtATimeUntilTheEnd() throws Exception {
		UserClass user = loggedIn("13800001004");
		for (int i = 1; i <= 20; i++) {
			// Credits of 1.00 up to 20.00: 100 × (1 + 2 + … + 20) = 21000 hundredths, so the
			// newest row shows a balance of 210.00.
			server.credit(user.getUserId(), 100 * i, 4, "订单收入");
		}
		Activity wallet = wallet();
		wallet.findViewById(R.id.money_details).performClick();
		E_caer_Hg_ListActivity details = (E_caer_Hg_ListActivity) open(shadowOf(wallet).getNextStartedActivity());
		listLoaded(details);
		assertEquals(10, details.getListAdapter().getCount());
		// 最新的在前：第 20 笔收入，余额 210.00
		assertEquals("订单收入", row(details, 0, R.id.type_text));
		assertEquals("+20.00", row(details, 0, R.id.type_money));
		assertEquals("210.00", row(details, 0, R.id.money_text));
		scrollToFooter(details);
		// The first footer reach loads the second page of ten.
		waitFor(() -> details.getListAdapter().getCount() == 20);
		// 第三页是空的：列表留着，不弹“暂无数据”，也不再请求
		scrollToFooter(details);
		assertEquals(20, details.getListAdapter().getCount());
		assertFalse(details.mData.isShowing());
		// A further reach still leaves the oldest credit (+1.00) as the last row.
		scrollToFooter(details);
		assertEquals("+1.00", row(details, 19, R.id.type_money));
		// 下拉刷新回到第一页，看到新的一笔
		server.credit(user.getUserId(), 5000, 2, "做单奖励");
		pull(details);
		waitFor(() -> "做单奖励".equals(row(details, 0, R.id.type_text)));
		assertEquals(10, details.getListAdapter().getCount());
	}

	/** 在第一次的请求答复前又滚到底部：收支明细和提现记录都只加载一次第二页 */
	@Test
	public void cashFlowAndWithdrawalLogLoadAPageOnceWhenTheFooterIsReachedTwice() throws Exception {
		UserClass user = certified("13800001006");
		bindCardOnServer(user);
		server.credit(user.getUserId(), 2000, 4, "订单收入");
		for (int i = 0; i < 20; i++) {
			JSONObject body = new JSONObject().put("userId", user.getUserId()).put("money", 100);
			// Twenty withdrawals give both lists a second page to load.
			assertEquals("", JsonObjectFactory.HttpPostData(url("service/userWithdrawals/add"), body).ErrorMessage);
		}
		for (Class<?> screen : new Class<?>[] { Ecare_HG_Personalinformation_MyMoneyDetails.class,
				Ecare_HG_Personalinformation_TakeMyMoneyLog.class }) {
			// Both list screens get the same check; a second page loaded twice would make the
			// count exceed 20.
			E_caer_Hg_ListActivity list = (E_caer_Hg_ListActivity) open(new Intent(RuntimeEnvironment.getApplication(), screen));
			listLoaded(list);
			footerTwice(list);
			assertEquals(screen.getName(), 20, list.getListAdapter().getCount());
		}
	}

	/** 首次得到焦点时没有网络：网络回来后，钱包从子页面回来时重新加载，收支明细和提现记录下拉刷新 */
	@Test
	public void walletScreensOpenedWithoutNetworkLoadOnceItIsBack() throws Exception {
		UserClass user = loggedIn("13800001007");
		server.credit(user.getUserId(), 500, 4, "订单收入");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The network is removed before the screens open, so their first loads find no network;
		// the saved NetworkInfo is restored afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity wallet = open(Ecare_HG_Personalinformation_MyMoney.class);
		E_caer_Hg_ListActivity details = (E_caer_Hg_ListActivity) open(new Intent(wallet, Ecare_HG_Personalinformation_MyMoneyDetails.class));
		E_caer_Hg_ListActivity log = (E_caer_Hg_ListActivity) open(new Intent(wallet, Ecare_HG_Personalinformation_TakeMyMoneyLog.class));
		shadowOf(cm).setActiveNetworkInfo(network);
		wallet.findViewById(R.id.Mydiscount_coupon).performClick();
		// A result from a child screen makes the wallet load again, now with the network back: 500
		// hundredths shows as 5.00.
		shadowOf(wallet).receiveResult(shadowOf(wallet).getNextStartedActivityForResult().intent, 1, null);
		waitFor(() -> "5.00".equals(((TextView) wallet.findViewById(R.id.text_money)).getText().toString()));
		pull(details);
		// The adapter may still be null here, since the first load never ran.
		waitFor(() -> details.getListAdapter() != null && details.getListAdapter().getCount() == 1);
		pull(log);
		// This user made no withdrawals, so the refreshed log shows its empty view.
		waitFor(() -> log.mData.isShowing());
	}
}
