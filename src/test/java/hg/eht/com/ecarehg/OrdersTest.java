/*
 * Tests the "my orders" screens against a local EcareServer, with a freshly logged-in user for
 * each test. The order helper creates an order through the same HTTP calls the app uses. It then
 * pushes the order to a chosen state with server-side actions, so each test starts from a known
 * status. Screens are built with Robolectric and given window focus, because their first load
 * waits for it. Rows are rebuilt from the list adapter each time they are read. Network and server
 * timing are controlled to cover offline starts, double taps and late replies.
 */
package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.loggedIn;
import static testutil.Screens.open;
import static testutil.Screens.waitFor;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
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
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import ecare.server.EcareServer;
import factory.JSONExchange;
import factory.FileUtil;
import factory.JsonObjectFactory;
import factory.UserClass;
import testutil.Screens;
import testutil.ServerRule;

/** My orders: list, detail, cancel, finish, refund, evaluate, recommend. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * The count is static, so it keeps rising across tests in the JVM and every setUp logs in with
	 * a new phone number. With %03d the first one is 13800009001, so orders from earlier tests
	 * never appear in a later test's lists.
	 */
	private static int phones;
	private EcareServer server;
	private UserClass user;

	@Before
	public void setUp() {
		server = ServerRule.ensureStarted();
		user = loggedIn(String.format("13800009%03d", ++phones));
	}

	/** 像应用那样下单、选响应的护工 201（王秀英），再由外部动作推到所要的状态（1 到 5，-3，-5） */
	private String order(int status) throws Exception {
		JSONObject body = new JSONObject().put("userId", user.getUserId()).put("itemId", 2).put("itemName", "导尿管护理")
				.put("fullName", "张三").put("sex", "1").put("age", "70").put("phoneNumber", "13900000000")
				.put("address", "上海市黄浦区南京东路1号").put("serviceDate", "2027-01-05~2027-01-06")
				.put("beginTime", "09:00").put("totalCount", "2").put("orderType", "1")
				.put("doctorAdvice", server.baseUrl() + "upload_images/staff/201.png");
		String orderId = post("service/order/createOrder", body).getString("orderId");
		server.workersAnswer(orderId);
		post("service/order/userConfirmOrder", new JSONObject().put("orderId", orderId).put("paramedicId", "201"));
		// Refund states are reached from a paid order, so payment runs for status 2 and up and for
		// -3 and -5. For example, order(-5) creates, answers, confirms, pays, applies for a refund
		// and approves it, and skips the start, finish and evaluate steps.
		if (status >= 2 || status <= -3) {
			server.paymentNotice(orderId);
		}
		if (status >= 3) {
			server.workerStartsService(orderId);
		}
		if (status >= 4) {
			post("service/order/userConfirmFinish", new JSONObject().put("orderId", orderId));
		}
		if (status == 5) {
			post("service/order/orderEvaluation", new JSONObject().put("orderId", orderId).put("satisfaction", 5));
		}
		if (status <= -3) {
			post("service/order/applyRefund", new JSONObject().put("orderId", orderId).put("refundReason", "3"));
		}
		if (status == -5) {
			server.approveRefund(orderId);
		}
		return orderId;
	}

	/**
	 * Fails the test with the server's error message when ErrorCode is not 0. It returns the
	 * "result" member only when that member is a JSON object, and null otherwise.
	 */
	private JSONObject post(String path, JSONObject body) throws Exception {
		JSONExchange x = JsonObjectFactory.HttpPostData(server.baseUrl() + path, body);
		assertEquals(x.ErrorMessage, 0L, (long) x.ErrorCode);
		Object result = new JSONObject(x.Message).opt("result");
		return result instanceof JSONObject ? (JSONObject) result : null;
	}

	/** 打开屏幕并给它窗口焦点（这些屏幕在第一次得到焦点时才加载） */
	private static <T extends Activity> T focused(Intent intent, Class<T> screen) {
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		c.windowFocusChanged(true);
		return c.get();
	}

	/** 从“订单”菜单打开我的订单，等第一页到达 */
	private Ecare_HG_My_Order_List myOrders() {
		Activity menu = open(Ecare_HG_Personalinformation_Order_Menu.class);
		menu.findViewById(R.id.btn_my_order).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		Ecare_HG_My_Order_List list = focused(next, Ecare_HG_My_Order_List.class);
		waitFor(() -> rows(list) > 0);
		return list;
	}

	private static int rows(Ecare_HG_My_Order_List list) {
		return list.getListAdapter().getCount();
	}

	/** 第 i 行（按列表的适配器做出来，按钮带着这一行的监听） */
	private static View row(ListActivity list, int i) {
		// Passing a null convertView makes the adapter build a new row each time. A view taken
		// before a reload therefore keeps old data, which is why the tests call row again after
		// each wait.
		return list.getListAdapter().getView(i, null, list.getListView());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static boolean shown(View parent, int id) {
		return parent.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** 在列表第 0 行点按钮，等列表重新加载出第 0 行所给的状态文字 */
	private static void clickAndReload(Ecare_HG_My_Order_List list, int button, String label) {
		row(list, 0).findViewById(button).performClick();
		// Waiting on the status text rather than the row count is needed because a reload after an
		// action leaves the count unchanged.
		waitFor(() -> label.equals(text(row(list, 0), R.id.order_staus_value)));
	}

	/** 手指在内容上从顶部往下拉过 y 像素再松开 */
	private static void pull(View content, int y) {
		content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Moves go in 100-pixel steps, with the looper idled after each one. pull(view, 1000)
		// sends moves at 100, 200 and so on up to 1000, then lifts at 1000. A y below 100 sends no
		// moves.
		for (int at = 100; at <= y; at += 100) {
			content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, at, 0));
			ShadowLooper.idleMainLooper();
		}
		content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, y, 0));
	}

	@Test
	public void myOrdersFromTheMenuFiveAPageLoadMoreAndPullToRefresh() throws Exception {
		// Six orders with five per page: the list is newest first, so the first order created is
		// the only row on page two, at index 5.
		String first = order(1);
		for (int i = 0; i < 5; i++) {
			order(1);
		}
		Ecare_HG_My_Order_List list = myOrders();
		assertEquals(5, rows(list));
		Button more = (Button) list.findViewById(R.id.loadMoreButton);
		more.performClick();
		waitFor(() -> rows(list) == 6);
		View last = row(list, 5);
		assertEquals(first, text(last, R.id.order_id_text));
		assertEquals("导尿管护理", text(last, R.id.service_type));
		// The fields are joined with two full-width spaces here. The detail screen uses one.
		assertEquals("张三　　男　　70岁", text(last, R.id.service_object_name));
		assertEquals("09:00", text(last, R.id.user_service_start_time));
		assertEquals("2027-01-05至2027-01-06(共2次)", text(last, R.id.user_service_day));
		int money = server.orderInfo(first).getInt("orderMoney");
		assertEquals("￥" + FileUtil.formatPrice(String.valueOf(money)), text(last, R.id.order_total_value));
		// A page with fewer than five rows ends paging, so the button is disabled.
		assertFalse("the last page ends paging", more.isEnabled());

		String newest = order(1);
		// Selecting row 0 puts the list at its top, so the drag is taken as pull-to-refresh.
		list.getListView().setSelection(0);
		ShadowLooper.idleMainLooper();
		pull(list.getListView(), 1000);
		// A refresh reloads only the first page, so the count drops back to five, with the newest
		// order on top and paging enabled again.
		waitFor(() -> rows(list) == 5);
		assertEquals(newest, text(row(list, 0), R.id.order_id_text));
		assertTrue(more.isEnabled());
	}

	/** 打开时没有网络：连上后下拉刷新，订单照样列出 */
	@Test
	public void myOrdersOpenedOfflineLoadOnAPullOnceConnected() throws Exception {
		String orderId = order(1);
		ActivityController<Ecare_HG_My_Order_List> c = Robolectric.buildActivity(Ecare_HG_My_Order_List.class).setup();
		ConnectivityManager network = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = network.getActiveNetworkInfo();
		// The active network is removed only around the first focus. The initial load therefore
		// sees no connection, and the pull that follows runs with the connection restored.
		shadowOf(network).setActiveNetworkInfo(null);
		c.windowFocusChanged(true);
		shadowOf(network).setActiveNetworkInfo(info);
		pull(c.get().getListView(), 1000);
		waitFor(() -> rows(c.get()) == 1);
		assertEquals(orderId, text(row(c.get(), 0), R.id.order_id_text));
	}

	/** 加载更多连点两下（第一下的请求还没回来）：下一页只取一次 */
	@Test
	public void loadMoreTappedTwiceBringsTheNextPageOnce() throws Exception {
		for (int i = 0; i < 6; i++) {
			order(1);
		}
		Ecare_HG_My_Order_List list = myOrders();
		Button more = (Button) list.findViewById(R.id.loadMoreButton);
		more.performClick();
		more.performClick();
		waitFor(() -> rows(list) > 5);
		// The pause and idle give a duplicate second request time to arrive. A duplicate would add
		// the sixth order again and make seven rows.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(6, rows(list));
	}

	@Test
	public void eachStateShowsItsLabelAndTheActionsItAllows() throws Exception {
		// The three orders pushed into end states are created first, so they are the oldest. The
		// ten orders in the table are created in array order, so the list, newest first, shows
		// table[9 - i] at row i. For example, row 0 is the order(-5) order.
		String cancelled = order(1);
		post("service/order/userCancelOrder", new JSONObject().put("orderId", cancelled));
		String byWorker = order(2);
		server.workerCancels(byWorker);
		String refused = order(-3);
		server.rejectRefund(refused);
		// 订单 → 状态标签、主按钮、副按钮（null 为不显示）
		Object[][] table = { { cancelled, "已取消", null, null }, { byWorker, "服务人员取消订单", null, null },
				{ refused, "拒绝退款", "联系客服", null }, { order(1), "待支付", "去支付", "取消订单" },
				{ order(2), "待服务", "确认完成", "申请退款" }, { order(3), "服务中", "确认完成", "申请退款" },
				{ order(4), "已完成", "去评价", null }, { order(5), "已完成", null, null },
				{ order(-3), "退款中", null, "取消申请退款" }, { order(-5), "退款成功", null, "查看退款" } };
		Ecare_HG_My_Order_List list = myOrders();
		// Ten orders take two pages, so load more is clicked once before checking.
		list.findViewById(R.id.loadMoreButton).performClick();
		waitFor(() -> rows(list) == 10);
		for (int i = 0; i < 10; i++) {
			Object[] want = table[9 - i];
			View r = row(list, i);
			assertEquals(want[0], text(r, R.id.order_id_text));
			assertEquals(want[1], text(r, R.id.order_staus_value));
			boolean bar = shown(r, R.id.tab_view);
			// A button counts as shown only when the bar is visible and the button itself is. The
			// status label is the failure message, which names the row that failed.
			assertEquals((String) want[1], want[2], bar && shown(r, R.id.btn_operation) ? text(r, R.id.btn_operation) : null);
			assertEquals((String) want[1], want[3], bar && shown(r, R.id.btn_operations) ? text(r, R.id.btn_operations) : null);
		}
	}

	@Test
	public void anUnpaidOrderGoesToPaymentOrIsCancelled() throws Exception {
		String orderId = order(1);
		Ecare_HG_My_Order_List list = myOrders();
		row(list, 0).findViewById(R.id.btn_operation).performClick();
		Intent pay = shadowOf(list).getNextStartedActivity();
		assertEquals(PayDemoActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(orderId, pay.getStringExtra("orderId"));

		// The second button on an unpaid order cancels it. The server then reports status -1.
		clickAndReload(list, R.id.btn_operations, "已取消");
		assertEquals(-1, server.orderStatus(orderId));
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void finishingTheServiceIsConfirmedInAPopupFirst() throws Exception {
		String orderId = order(3);
		Ecare_HG_My_Order_List list = myOrders();
		row(list, 0).findViewById(R.id.btn_operation).performClick();
		// Cancelling the popup must clear the field and leave the order in service (status 3).
		list.DialogPopupWindow.getContentView().findViewById(R.id.btn_canel).performClick();
		assertNull(list.DialogPopupWindow);
		assertEquals(3, server.orderStatus(orderId));

		row(list, 0).findViewById(R.id.btn_operation).performClick();
		list.DialogPopupWindow.getContentView().findViewById(R.id.btn_ok).performClick();
		// The first button's text changing to the evaluate action shows that the list has reloaded
		// with the finished state (4).
		waitFor(() -> "去评价".equals(text(row(list, 0), R.id.btn_operation)));
		assertEquals(4, server.orderStatus(orderId));
	}

	@Test
	public void refundIsAppliedWithAReasonAndCanBeWithdrawn() throws Exception {
		String orderId = order(3);
		Ecare_HG_My_Order_List list = myOrders();
		row(list, 0).findViewById(R.id.btn_operations).performClick();
		Intent intent = Screens.waitForNext(list);
		// 服务中退一半
		int half = server.orderInfo(orderId).getInt("actuallyPayMoney") / 2;
		assertEquals(String.valueOf(half), intent.getStringExtra("refundReasonMoney"));
		Ecare_HG_ApplyRefund apply = (Ecare_HG_ApplyRefund) open(intent);
		assertEquals("￥" + FileUtil.formatPrice(String.valueOf(half)), text(apply.getWindow().getDecorView(),
				R.id.apply_refund_money));
		apply.findViewById(R.id.btn_ok).performClick();
		// Confirming without a reason only shows the reason toast. The order stays at status 3.
		apply.alert.getContentView().findViewById(R.id.btn_confirm).performClick();
		assertEquals("请选择退款理由", ShadowToast.getTextOfLatestToast());
		assertEquals(3, server.orderStatus(orderId));

		// Reason buttons are stored as their number minus one: btn_reason_4 is saved as "3", and
		// btn_reason_1 further down is saved as "0".
		apply.findViewById(R.id.btn_reason_4).performClick();
		((EditText) apply.findViewById(R.id.refund_base_text)).setText("家里有事");
		apply.findViewById(R.id.btn_ok).performClick();
		apply.alert.getContentView().findViewById(R.id.btn_confirm).performClick();
		waitFor(apply::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
		JSONObject o = server.orderInfo(orderId);
		assertEquals(-3, o.getInt("orderStatus"));
		assertEquals("3", o.getString("refundReason"));
		assertEquals("家里有事", o.getString("refundDesc"));
		assertEquals(half, o.getInt("refundMoney"));

		// Feeding the refund screen's OK result back to the list is what makes the list reload and
		// show the refund state.
		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		waitFor(() -> "退款中".equals(text(row(list, 0), R.id.order_staus_value)));
		// Withdrawing the refund returns the order to in service, status 3.
		clickAndReload(list, R.id.btn_operations, "服务中");
		assertEquals(3, server.orderStatus(orderId));
	}

	@Test
	public void refundOutcomesShowTheirDetailsOrCallTheService() throws Exception {
		String refused = order(-3);
		server.rejectRefund(refused);
		// The refunded order is created last, so it is row 0 and the refused one is row 1.
		String refunded = order(-5);
		JSONObject o = server.orderInfo(refunded);
		Ecare_HG_My_Order_List list = myOrders();
		row(list, 0).findViewById(R.id.btn_operations).performClick();
		waitFor(() -> list.mFindRefundPopupwindow != null);
		View popup = list.mFindRefundPopupwindow.getContentView();
		assertTrue(list.mFindRefundPopupwindow.isShowing());
		assertEquals("￥" + FileUtil.formatPrice(o.getString("refundMoney")), text(popup, R.id.refund_money_text));
		// Reason code "3", set by order(), is shown as this text.
		assertEquals("暂不需要服务", text(popup, R.id.refund_info_text));
		assertEquals(o.getString("applyDate"), text(popup, R.id.submit_time_text));
		assertEquals(o.getString("refundDate"), text(popup, R.id.refund_time_text));

		row(list, 1).findViewById(R.id.btn_operation).performClick();
		Intent call = shadowOf(list).getNextStartedActivity();
		// The refused refund's first button places a phone call to customer service instead of
		// opening a screen.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4000000000", call.getDataString());
	}

	@Test
	public void aStaleRowShowsTheServersAnswer() throws Exception {
		String orderId = order(2);
		Ecare_HG_My_Order_List list = myOrders();
		// The worker cancels after the list has loaded, so the row still offers the old actions.
		// The server refuses the click with a toast, and no screen is started.
		server.workerCancels(orderId);
		row(list, 0).findViewById(R.id.btn_operations).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("订单当前状态为“服务人员取消订单”，不能进行此操作", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void aRowOpensTheWholeOrderWithItsActionsAndTheAdviceImage() throws Exception {
		String orderId = order(2);
		JSONObject o = server.orderInfo(orderId);
		Ecare_HG_My_Order_List list = myOrders();
		row(list, 0).findViewById(R.id.btn_detail).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(orderId, intent.getStringExtra("orderId"));
		Ecare_HG_MyOrder_Detail detail = focused(intent, Ecare_HG_MyOrder_Detail.class);
		View d = detail.getWindow().getDecorView();
		waitFor(() -> orderId.equals(text(d, R.id.tv_order_id)));
		assertEquals("待服务", text(d, R.id.tv_order_staus));
		assertEquals("上海市黄浦区南京东路1号", text(d, R.id.tv_address));
		assertEquals("张三　男　70岁", text(d, R.id.tv_object_info));
		assertEquals("2027-01-05至2027-01-06(共2次)", text(d, R.id.tv_time));
		assertEquals("￥" + FileUtil.formatPrice(o.getString("actuallyPayMoney")), text(d, R.id.real_money_value));
		assertEquals("王秀英", text(d, R.id.paramedic_name_text));
		assertEquals("女", text(d, R.id.sex_label));
		assertEquals("13911110201", text(d, R.id.paramedic_phone_text));
		assertEquals("确认完成", text(d, R.id.btn_operation));
		assertEquals("申请退款", text(d, R.id.btn_operations));

		// 医嘱图片
		d.findViewById(R.id.btn_doctor).performClick();
		Intent image = shadowOf(detail).getNextStartedActivity();
		// The image URL is the doctorAdvice value sent by order().
		assertEquals(o.getString("doctorAdvice"), image.getStringExtra("url"));
		Activity pager = open(image);
		waitFor(() -> ((ImageView) pager.findViewById(R.id.image_view)).getDrawable() != null);

		// 在详情里申请退款（弹出的退款框）
		d.findViewById(R.id.btn_operations).performClick();
		waitFor(() -> detail.ARPopupWindow != null);
		View popup = detail.ARPopupWindow.getContentView();
		// Before service starts, the popup offers the full actual payment, not the half offered
		// during service.
		assertEquals("￥" + FileUtil.formatPrice(o.getString("actuallyPayMoney")), text(popup, R.id.apply_refund_money));
		popup.findViewById(R.id.btn_reason_1).performClick();
		popup.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "退款中".equals(text(d, R.id.tv_order_staus)));
		assertEquals(-3, server.orderStatus(orderId));
		assertEquals("0", server.orderInfo(orderId).getString("refundReason"));
		assertEquals("取消申请退款", text(d, R.id.btn_operations));
		d.findViewById(R.id.back_button).performClick();
		// Going back reports OK, which the list uses as its cue to reload.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	/** 退款金额还在路上时离开了详情：答复到了也不在关掉的窗口上弹退款框 */
	@Test
	public void leavingTheDetailBeforeTheRefundAmountArrivesOpensNoPopup() throws Exception {
		String orderId = order(3);
		ActivityController<Ecare_HG_MyOrder_Detail> c = Robolectric.buildActivity(Ecare_HG_MyOrder_Detail.class,
				new Intent().putExtra("orderId", orderId)).setup();
		c.windowFocusChanged(true);
		View d = c.get().getWindow().getDecorView();
		waitFor(() -> "服务中".equals(text(d, R.id.tv_order_staus)));
		synchronized (server) { // 服务器忙着：答复在离开之后才到
			d.findViewById(R.id.btn_operations).performClick();
			// The screen is destroyed while the server is held, so the refund amount can only
			// arrive after it is gone. The sleep and idle below then deliver that late reply, and
			// the popup field must still be null.
			c.pause().stop().destroy();
		}
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertNull(c.get().ARPopupWindow);
	}

	@Test
	public void aFinishedOrderIsEvaluatedAndListedAmongMyEvaluations() throws Exception {
		String orderId = order(4);
		Ecare_HG_My_Order_List list = myOrders();
		row(list, 0).findViewById(R.id.btn_operation).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The paramedic id is the one chosen by userConfirmOrder in order().
		assertEquals("201", intent.getStringExtra("paramedicId"));
		Ecare_HG_Evaluation eval = (Ecare_HG_Evaluation) open(intent);
		Button submit = (Button) eval.findViewById(R.id.confirm_button);
		assertFalse("no stars, no submit", submit.isEnabled());
		((RadioButton) eval.findViewById(R.id.god_radio)).setChecked(true);
		// Checking this radio button sets the third rating bar to three stars and enables submit.
		// The rating is then changed to five before submitting.
		assertEquals(3.0f, ((RatingBar) eval.findViewById(R.id.room_ratingbar3)).getRating(), 0);
		assertTrue(submit.isEnabled());
		((RatingBar) eval.findViewById(R.id.room_ratingbar3)).setRating(5);
		((EditText) eval.findViewById(R.id.base_text)).setText("很细心");
		submit.performClick();
		waitFor(eval::isFinishing);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		assertEquals(5, server.orderStatus(orderId));

		shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
		// An evaluated order shows no action bar, matching the order(5) row in the state table.
		waitFor(() -> !shown(row(list, 0), R.id.tab_view));
		assertEquals("已完成", text(row(list, 0), R.id.order_staus_value));

		Ecare_HG_MyEvaluate_List mine = focused(new Intent(), Ecare_HG_MyEvaluate_List.class);
		waitFor(() -> mine.getListAdapter().getCount() == 1);
		View r = row(mine, 0);
		assertEquals("导尿管护理", text(r, R.id.item_name_text));
		assertEquals("很细心", text(r, R.id.content_text));
		assertEquals(5.0f, ((RatingBar) r.findViewById(R.id.room_ratingbar)).getRating(), 0);
	}

	/** 从详情去评价：评价页显示护理人员的头像 */
	@Test
	public void theEvaluationOpenedFromTheDetailShowsTheCareWorkersPhoto() throws Exception {
		String orderId = order(4);
		Ecare_HG_MyOrder_Detail detail = focused(new Intent().putExtra("orderId", orderId), Ecare_HG_MyOrder_Detail.class);
		View d = detail.getWindow().getDecorView();
		waitFor(() -> "去评价".equals(text(d, R.id.btn_operation)));
		d.findViewById(R.id.btn_operation).performClick();
		ImageView head;
		Drawable before;
		synchronized (server) { // 头像在记下原来的图之后才下载
			head = (ImageView) open(shadowOf(detail).getNextStartedActivityForResult().intent).findViewById(R.id.user_head);
			before = head.getDrawable();
		}
		// Drawables are compared by identity, so any new image set on the view ends the wait.
		waitFor(() -> head.getDrawable() != before);
	}

	/** 我的评价：加载更多连点两下（第一下的请求还没回来），下一页只取一次 */
	@Test
	public void myEvaluationsLoadMoreTappedTwiceBringsTheNextPageOnce() throws Exception {
		for (int i = 0; i < 6; i++) {
			order(5);
		}
		Ecare_HG_MyEvaluate_List mine = focused(new Intent(), Ecare_HG_MyEvaluate_List.class);
		waitFor(() -> mine.getListAdapter().getCount() == 5);
		Button more = (Button) mine.findViewById(R.id.loadMoreButton);
		more.performClick();
		more.performClick();
		// Advancing the main looper clock by 500 ms lets work posted with a delay run before the
		// wait starts.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		waitFor(() -> mine.getListAdapter().getCount() > 5);
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(6, mine.getListAdapter().getCount());
	}

	/** 我的评价打开时没有网络：连上后点加载更多，评价照样列出 */
	@Test
	public void myEvaluationsOpenedOfflineLoadFromTheFooterOnceConnected() throws Exception {
		order(5);
		ActivityController<Ecare_HG_MyEvaluate_List> c = Robolectric.buildActivity(Ecare_HG_MyEvaluate_List.class).setup();
		ConnectivityManager network = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		c.windowFocusChanged(true);
		shadowOf(network).setActiveNetworkInfo(info);
		// This screen is reloaded from its load-more footer rather than by a pull.
		c.get().findViewById(R.id.loadMoreButton).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		waitFor(() -> c.get().getListAdapter().getCount() == 1);
	}

	@Test
	public void theCareWorkerOfAnOrderIsRecommendedOnce() throws Exception {
		String orderId = order(5);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ecaer_HG_RecommendActivity.class)
				.putExtra("paramedicId", "201").putExtra("userId", user.getUserId()).putExtra("orderId", orderId);
		Activity recommend = open(intent);
		recommend.findViewById(R.id.ok_button).performClick();
		Intent back = Screens.waitForNext(recommend);
		assertEquals("推荐成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Ecare_HG_My_Order_List.class.getName(), back.getComponent().getClassName());
		// A second recommendation of the same worker for the same user is refused with a toast.
		recommend.findViewById(R.id.ok_button).performClick();
		waitFor(() -> "您已推荐过这位服务人员".equals(ShadowToast.getTextOfLatestToast()));

		// The refund screen's back button only has to finish it.
		Activity refund = open(E_caer_Hg_Refund_CLActivity.class);
		refund.findViewById(R.id.back_button).performClick();
		assertTrue(refund.isFinishing());
	}
}
