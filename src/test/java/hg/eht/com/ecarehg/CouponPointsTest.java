/*
 * Checks coupons, promo-code exchange and points against the test server. Codes are exchanged
 * either on the exchange page or by posting to the exchange endpoint directly. Finished orders
 * come from walking one escort order through every server step. The wallet, coupon list, coupon
 * picker and points list are then opened and checked. Wallet-screen, row-text, URL and
 * list-scrolling helpers come from WalletTest, so both suites drive lists the same way. Each test
 * logs in with its own phone number, so the coupons and points it counts belong to that user
 * alone.
 */
package hg.eht.com.ecarehg;

import static hg.eht.com.ecarehg.WalletTest.clickNext;
import static hg.eht.com.ecarehg.WalletTest.row;
import static hg.eht.com.ecarehg.WalletTest.url;
import static hg.eht.com.ecarehg.WalletTest.wallet;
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
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ecare.server.EcareServer;
import factory.JsonObjectFactory;
import factory.UserClass;
import hg.eht.com.ecarehg.ParentsActivity.E_caer_Hg_ListActivity;
import testutil.ServerRule;

/** 优惠券、兑换码和积分 */
@RunWith(RobolectricTestRunner.class)
public class CouponPointsTest {

	/** 网页页面的地址能从后台取到，内容含有这段文字 */
	private static void assertPage(Intent web, String text) throws Exception {
		// Beyond checking the target screen, this fetches the url extra and reads the body as
		// UTF-8, so the page must really be served and contain the text.
		assertEquals(E_care_HG_WebActivity.class.getName(), web.getComponent().getClassName());
		try (InputStream in = new URL(web.getStringExtra("url")).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(text));
		}
	}

	private static void exchange(UserClass user, String code) throws Exception {
		JSONObject body = new JSONObject().put("phoneNumber", user.getUserAccount()).put("promoCode", code);
		// An empty ErrorMessage means the server accepted the code for this phone number.
		assertEquals("", JsonObjectFactory.HttpPostData(url("service/promoCode/exchange"), body).ErrorMessage);
	}

	private static Button footer(Activity coupons) {
		return (Button) coupons.findViewById(R.id.loadMoreButton);
	}

	/** 在兑换页输入兑换码并提交，返回提示 */
	private static String redeem(Activity page, String code) {
		((EditText) page.findViewById(R.id.ExchangeText)).setText(code);
		page.findViewById(R.id.next_button).performClick();
		// Captured after the click, so the wait below ends only once the page's reply toast
		// replaces whatever toast was showing.
		String before = ShadowToast.getTextOfLatestToast();
		waitFor(() -> ShadowToast.shownToastCount() > 0 && ShadowToast.getTextOfLatestToast() != before);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void redeemAPromoCodeAndTheCouponLists() throws Exception {
		loggedIn("13800002001");
		Activity wallet = wallet();
		wallet.findViewById(R.id.Mydiscount_coupon).performClick();
		// The intent is kept so that the list's result can be handed back to the wallet later.
		Intent listIntent = shadowOf(wallet).getNextStartedActivityForResult().intent;
		ListActivity coupons = (ListActivity) open(listIntent);
		// The footer switches to this text only after a load returns nothing more, so the wait
		// also covers the empty first load.
		waitFor(() -> "没有更多优惠劵".equals(footer(coupons).getText().toString()));
		assertEquals(0, coupons.getListAdapter().getCount());
		coupons.findViewById(R.id.btn_explain).performClick();
		assertPage(shadowOf(coupons).getNextStartedActivity(), "规则");

		coupons.findViewById(R.id.btn_exchange).performClick();
		Intent exchangeIntent = shadowOf(coupons).getNextStartedActivityForResult().intent;
		Activity page = open(exchangeIntent);
		page.findViewById(R.id.exchange_rule).performClick();
		assertPage(shadowOf(page).getNextStartedActivity(), "兑换");
		// 不存在、已过期的兑换码被拒，页面留着
		assertEquals("兑换码不存在", redeem(page, "NOPE1"));
		assertEquals("兑换码已过期", redeem(page, "OLD2015"));
		assertEquals("兑换成功", redeem(page, "EHT2026"));
		assertTrue(page.isFinishing());
		// Hands the exchange page's result to the list, which reloads and shows the new coupon.
		shadowOf(coupons).receiveResult(exchangeIntent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		waitFor(() -> coupons.getListAdapter().getCount() == 1);
		assertEquals("新人立减券", row(coupons, 0, R.id.type_text));
		assertEquals("20", row(coupons, 0, R.id.money_text));
		assertEquals("满100元可用", row(coupons, 0, R.id.other_text));
		assertEquals("限全部类项目使用，限上海使用", row(coupons, 0, R.id.explain_text));
		// 用过的兑换码再兑换被拒
		Activity again = open(exchangeIntent);
		assertEquals("该兑换码已使用", redeem(again, "EHT2026"));

		// 看失效券：没有；回到钱包，券数更新
		coupons.findViewById(R.id.stausButton).performClick();
		waitFor(() -> "没有更多失效优惠劵".equals(footer(coupons).getText().toString()));
		assertEquals(0, coupons.getListAdapter().getCount());
		coupons.findViewById(R.id.back_button).performClick();
		// Leaving sets result code 1; delivering it to the wallet makes it recount its coupons to
		// 1张.
		assertEquals(1, shadowOf(coupons).getResultCode());
		shadowOf(wallet).receiveResult(listIntent, 1, null);
		TextView count = (TextView) wallet.findViewById(R.id.discount_count);
		waitFor(() -> "1张".equals(count.getText().toString()));
	}

	@Test
	public void pickerHandsBackTheChosenCouponOrNone() throws Exception {
		UserClass user = loggedIn("13800002002");
		exchange(user, "EHT2026");
		exchange(user, "HULI50");
		exchange(user, "PEIZHEN9");
		// 订单确认页这样打开它：200 元的陪诊（项目 1）订单，上海
		Intent intent = new Intent(wallet(), Ecare_HG_CouponAll_List.class).putExtra("meetAmount", 20000)
				.putExtra("itemId", "1").putExtra("cityCode", "310100");
		ListActivity picker = (ListActivity) open(intent);
		// 满 300 元的券不列出
		waitFor(() -> picker.getListAdapter().getCount() == 2);
		assertEquals("陪诊九折券", row(picker, 0, R.id.type_text));
		// Clicking row 0 finishes with the chosen coupon's type, rate, amount and id in the result
		// intent.
		picker.getListView().performItemClick(null, 0, 0);
		Intent chosen = shadowOf(picker).getResultIntent();
		assertEquals("2", chosen.getStringExtra("couponType"));
		assertEquals("1", chosen.getStringExtra("discountRate"));
		assertEquals("0", chosen.getStringExtra("discountAmount"));
		assertTrue(chosen.getStringExtra("id").length() > 0);

		ListActivity again = (ListActivity) open(intent);
		waitFor(() -> again.getListAdapter().getCount() == 2);
		again.getListView().performItemClick(null, 1, 1);
		assertEquals("2000", shadowOf(again).getResultIntent().getStringExtra("discountAmount"));
		ListActivity none = (ListActivity) open(intent);
		// Cancelling hands back couponType -1 and amount 0, meaning no coupon is used.
		none.findViewById(R.id.btn_cancel).performClick();
		assertEquals("0", shadowOf(none).getResultIntent().getStringExtra("discountAmount"));
		assertEquals("-1", shadowOf(none).getResultIntent().getStringExtra("couponType"));
	}
	/** 优惠券页打开时没有网络：连上后点加载更多，券照样列出 */
	@Test
	public void couponsOpenedOfflineLoadFromTheFooterOnceConnected() throws Exception {
		exchange(loggedIn("13800002004"), "EHT2026");
		// setup() creates and resumes the screen while the network is up. The network is removed
		// only for the first window focus, then restored before the footer is clicked. Idling 500
		// ms runs the delayed work queued on the main looper.
		ActivityController<Ecare_HG_CouponAll_List> c = Robolectric.buildActivity(Ecare_HG_CouponAll_List.class).setup();
		ConnectivityManager network = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		c.windowFocusChanged(true);
		shadowOf(network).setActiveNetworkInfo(info);
		footer(c.get()).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		waitFor(() -> c.get().getListAdapter().getCount() == 1);
	}

	private static JSONObject post(String path, JSONObject body) throws Exception {
		factory.JSONExchange x = JsonObjectFactory.HttpPostData(url(path), body);
		// The reply body is the assertion message, so a failed call shows what the server said.
		assertEquals(x.Message, "", x.ErrorMessage);
		return new JSONObject(x.Message);
	}

	/** 一张走完的陪诊订单（下单、选护工、付款、服务、确认完成） */
	private static void finishedOrder(UserClass user) throws Exception {
		// Each step the order needs, in order: create, fetch the staff list, confirm the first
		// worker, payment notice, service start, and the user confirming completion. The tests
		// count on each finished order adding points.
		EcareServer server = ServerRule.ensureStarted();
		post("service/order/createOrder", new JSONObject().put("userId", user.getUserId()).put("itemId", "1")
				.put("serviceDate", "2027-01-05").put("beginTime", "09:00").put("fullName", "张三")
				.put("phoneNumber", user.getUserAccount()).put("orderType", "0").put("hospitalName", "瑞金医院"));
		String orderId = server.latestOrderId(user.getUserId());
		JSONObject staff = post("service/order/queryOrderStaff1", new JSONObject().put("userId", user.getUserId()))
				.getJSONObject("result").getJSONArray("staffList").getJSONObject(0);
		post("service/order/userConfirmOrder",
				new JSONObject().put("orderId", orderId).put("paramedicId", staff.getString("paramedicId")));
		server.paymentNotice(orderId);
		server.workerStartsService(orderId);
		post("service/order/userConfirmFinish", new JSONObject().put("orderId", orderId));
	}

	@Test
	public void pointsShowTheTotalAndTheHistoryFiveAPage() throws Exception {
		UserClass user = loggedIn("13800002003");
		for (int i = 0; i < 6; i++) {
			// Six finished orders with five records per page: the first page holds five, and the
			// total must be six times one record's points.
			finishedOrder(user);
		}
		Activity centre = open(Ecare_HG_Personalinformation.class);
		centre.findViewById(R.id.btn_my_integral).performClick();
		Intent intent = waitForNext(centre);
		assertEquals(Ecare_HG_Integral_List.class.getName(), intent.getComponent().getClassName());
		ListActivity points = (ListActivity) open(intent);
		String total = ((TextView) points.findViewById(R.id.integral_text)).getText().toString();
		WalletTest.listLoaded((E_caer_Hg_ListActivity) points);
		assertEquals(5, points.getListAdapter().getCount());
		assertEquals("订单交易", row(points, 0, R.id.content_title));
		int each = Integer.parseInt(row(points, 0, R.id.object_title));
		assertTrue(each > 0);
		assertEquals(String.valueOf(6 * each), total);
		// The first footer stop loads the sixth record; a second stop finds nothing more, and the
		// no-data note stays hidden.
		WalletTest.scrollToFooter(points);
		waitFor(() -> points.getListAdapter().getCount() == 6);
		WalletTest.scrollToFooter(points);
		assertEquals(6, points.getListAdapter().getCount());
		assertEquals(View.GONE, points.findViewById(R.id.no_data).getVisibility());

		points.findViewById(R.id.btn_shop).performClick();
		assertEquals("即将开放", ShadowToast.getTextOfLatestToast());
		// Reset so the second check reads the toast from the exchange button and not the one left
		// by the shop button.
		ShadowToast.reset();
		points.findViewById(R.id.btn_exchange).performClick();
		assertEquals("即将开放", ShadowToast.getTextOfLatestToast());
	}

	/** 每页 5 条、正好 10 条：到底部两次只加载一页；空的第三页不弹“暂无数据”，也不再请求 */
	@Test
	public void pointsLoadEachPageOnceAndAnEmptyPageEndsThem() throws Exception {
		UserClass user = loggedIn("13800002007");
		for (int i = 0; i < 10; i++) {
			finishedOrder(user);
		}
		E_caer_Hg_ListActivity points = (E_caer_Hg_ListActivity) open(
				new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_Integral_List.class));
		WalletTest.listLoaded(points);
		// Exactly ten records: two footer stops load page two only once. Later stops get an empty
		// third page, and mData must not be showing after either.
		WalletTest.footerTwice(points);
		assertEquals(10, points.getListAdapter().getCount());
		WalletTest.scrollToFooter(points);
		assertFalse(points.mData.isShowing());
		WalletTest.scrollToFooter(points);
		assertFalse(points.mData.isShowing());
		assertEquals(10, points.getListAdapter().getCount());
	}

	/** 首次得到焦点时没有网络：网络回来后下拉刷新照常加载 */
	@Test
	public void pointsOpenedWithoutNetworkLoadOnPullToRefresh() throws Exception {
		loggedIn("13800002005");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No network at the first focus, so nothing loads; a pull after the network returns loads
		// the list, and an empty one shows the no-data note.
		shadowOf(cm).setActiveNetworkInfo(null);
		ListActivity points = (ListActivity) open(new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_Integral_List.class));
		shadowOf(cm).setActiveNetworkInfo(network);
		WalletTest.pull(points);
		waitFor(() -> points.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
	}

	/** 没有积分时显示“暂无积分记录”；有了积分再下拉刷新，列出记录，提示收起 */
	@Test
	public void pointsRefreshedAfterAnEmptyListHideTheNoDataNote() throws Exception {
		UserClass user = loggedIn("13800002006");
		ListActivity points = (ListActivity) open(new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_Integral_List.class));
		waitFor(() -> points.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
		// Finishing an order after the empty list was shown gives one record; refreshing must list
		// it and hide the no-data note.
		finishedOrder(user);
		WalletTest.pull(points);
		waitFor(() -> points.getListAdapter() != null && points.getListAdapter().getCount() == 1);
		assertEquals(View.GONE, points.findViewById(R.id.no_data).getVisibility());
	}
}
