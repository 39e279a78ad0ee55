/*
 * Robolectric tests walk through home-nursing booking against the shared test server. They cover
 * the instructions page, the order form and its validation, a doctor's-advice photo from the
 * camera or the album, the care-worker list (pull-to-refresh, sort and filter tabs, paging,
 * auto-refresh), the confirm screen with a coupon, and payment. Many tests create their order
 * through the server's createOrder endpoint with placeOrder, so the list and payment tests start
 * from a known order instead of filling in the form. Picker and camera results are delivered with
 * receiveResult, popups are read from the latest popup window, and waitFor or waitForNext poll for
 * work that finishes on other threads. Tests that change server or payment state restore it in
 * finally blocks, so later tests see the defaults.
 */
package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.loggedIn;
import static testutil.Screens.next;
import static testutil.Screens.open;
import static testutil.Screens.waitFor;
import static testutil.Screens.waitForNext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;

import ecare.server.EcareServer;
import ui.loadingTimePopupwindow;
import ui.PickerView.WheelView;
import ui.ExpandTabView.ExpandTabView;
import testutil.Screens;
import testutil.ServerRule;

/** Booking home nursing: instructions page, the order form, care workers, confirm, pay. */
@RunWith(RobolectricTestRunner.class)
public class HomeNursingOrderTest {

	/**
	 * Returns the popup window itself, not its content, so tests can check its type and whether it
	 * is showing.
	 */
	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The home page's item opens its instructions page, whose order button opens the order form. */
	static Activity orderForm(Activity home, int item) {
		// The clicked home item opens its instructions page, whose right button opens the order
		// form for that item.
		home.findViewById(item).performClick();
		Activity web = open(next(home));
		home.finish();
		web.findViewById(R.id.btn_right).performClick();
		return open(next(web));
	}

	@Test
	public void instructionsPageLoadsAndItsOrderButtonOpensTheForm() {
		EcareServer server = ServerRule.ensureStarted();
		loggedIn("13900000701");
		Activity home = open(Ecare_HG_HomePage.class);
		// item_2 opens an instructions page titled for that item, which loads its HTML from the
		// server by item number.
		home.findViewById(R.id.item_2).performClick();
		Activity web = open(next(home));
		assertEquals(E_care_HG_HomeWebActivity.class, web.getClass());
		assertEquals("导尿管护理", ((TextView) web.findViewById(R.id.title_text)).getText().toString());
		WebView page = (WebView) web.findViewById(R.id.yinlian_web);
		// The WebView load happens after the activity starts, so the test waits until a URL has
		// been recorded.
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals(server.baseUrl() + "page/instructions/2.html", shadowOf(page).getLastLoadedUrl());
		web.findViewById(R.id.btn_right).performClick();
		Intent form = next(web);
		assertEquals(Ecare_HG_ServiceObject_Order.class.getName(), form.getComponent().getClassName());
		// The item number from the home page travels to the order form as the int extra "itemId".
		assertEquals(2, form.getIntExtra("itemId", 0));

		// item 1, the hospital escort, goes to its own form
		home.findViewById(R.id.item_1).performClick();
		Activity escort = open(next(home));
		escort.findViewById(R.id.btn_right).performClick();
		// The escort item leads to the diagnosis form instead of the general order form.
		assertEquals(Ecare_HG_ServiceObject_DiagnosisOrder.class.getName(), next(escort).getComponent().getClassName());
	}

	@Test
	public void filledFormShowsTheSummaryAndCreatesTheOrder() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		String userId = loggedIn("13900000702").getUserId();
		Activity form = orderForm(open(Ecare_HG_HomePage.class), R.id.item_3);
		type(form, R.id.user_name_text, "王阿姨");
		type(form, R.id.user_year_text, "78");
		type(form, R.id.user_phone_text, "13912345678");
		// The sex and ability radio buttons chosen here come back on the summary; ability2 shows
		// as the matching status text.
		form.findViewById(R.id.women_radio).performClick();
		form.findViewById(R.id.ability2_radio).performClick();
		type(form, R.id.user_other_text, "术后一周");
		// the address comes from the map picker
		form.findViewById(R.id.btn_service_area).performClick();
		// The address comes only from the map picker; its name and address extras are joined in
		// the stored order, as "人民广场" plus "3号楼201".
		Intent picker = next(form);
		assertEquals(Ecare_HG_Activity_PoiSearch.class.getName(), picker.getComponent().getClassName());
		shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("name", "人民广场")
				.putExtra("address", "3号楼201").putExtra("locationX", "121.4737").putExtra("locationY", "31.2304"));
		// two service days, then the start time from the wheel
		form.findViewById(R.id.select_serve_time).performClick();
		View days = popup().getContentView();
		ListView list = (ListView) days.findViewById(R.id.listView);
		// Idling lets the day list lay out its rows; before that getChildAt returns null.
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(0), 0, 0);
		// This form allows several days: picking rows 0 and 2 gives a totalCount of 2.
		list.performItemClick(list.getChildAt(2), 2, 2);
		days.findViewById(R.id.btn_confirm).performClick();
		form.findViewById(R.id.btn_service_time).performClick();
		((WheelView) popup().getContentView().findViewById(R.id.id_timedate)).setCurrentItem(3);
		// The wheel was moved to index 3, which the next line expects to show as 09:30.
		popup().getContentView().findViewById(R.id.btn_confirm).performClick();
		assertEquals("09:30", text(form, R.id.time_start_text));

		// the doctor's advice: a photo from the camera
		GridView photos = (GridView) form.findViewById(R.id.noScrollgridview);
		// Tapping the first grid slot opens the photo-source popup, and btn_headphoto chooses the
		// camera.
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		popup().getContentView().findViewById(R.id.btn_headphoto).performClick();
		Intent camera = next(form);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The bitmap goes in the "data" extra, which is where ACTION_IMAGE_CAPTURE returns its
		// thumbnail.
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		form.onWindowFocusChanged(true); // back on the form, the grid shows the photo
		// The grid now holds one item: the captured photo.
		assertEquals(1, photos.getAdapter().getCount());

		form.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> popup().getContentView().findViewById(R.id.tv_toolbar) != null);
		View summary = popup().getContentView();
		assertEquals("王阿姨", ((TextView) summary.findViewById(R.id.tv_name)).getText().toString());
		assertEquals("半自理", ((TextView) summary.findViewById(R.id.tv_status)).getText().toString());
		assertTrue(((TextView) summary.findViewById(R.id.tv_toolbar)).getText().length() > 0);
		// Confirming the summary uploads the photo and then creates the order; doctorAdvice stores
		// the uploaded file's name, which server.uploaded resolves.
		summary.findViewById(R.id.btn_confirm).performClick();
		assertEquals(Ecare_HG_ServicePersonnel_List.class.getName(), waitForNext(form).getComponent().getClassName());
		JSONObject order = server.orderInfo(server.latestOrderId(userId));
		assertEquals("人民广场3号楼201", order.getString("address"));
		assertEquals(2, order.getInt("totalCount"));
		assertEquals(3, order.getInt("itemId"));
		assertEquals("术后一周", order.getString("patientSituation"));
		assertEquals("09:30", order.getString("beginTime"));
		assertNotNull(server.uploaded(order.getString("doctorAdvice")));
	}

	@Test
	public void aFailedPhotoUploadClosesTheProgressPopup() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		String userId = loggedIn("13900000713").getUserId();
		// Opens the form directly for item 4, skipping the home and instructions screens.
		Activity form = open(new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_ServiceObject_Order.class)
				.putExtra("itemName", "足部护理").putExtra("itemId", 4));
		type(form, R.id.user_name_text, "王阿姨");
		type(form, R.id.user_year_text, "78");
		type(form, R.id.user_phone_text, "13912345678");
		form.findViewById(R.id.btn_service_area).performClick();
		// next(form) is the map picker's intent; its result supplies both the address and the
		// coordinates.
		shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, new Intent().putExtra("name", "人民广场")
				.putExtra("address", "3号楼201").putExtra("locationX", "121.4737").putExtra("locationY", "31.2304"));
		form.findViewById(R.id.select_serve_time).performClick();
		View days = popup().getContentView();
		ListView list = (ListView) days.findViewById(R.id.listView);
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(1), 1, 1);
		days.findViewById(R.id.btn_confirm).performClick();
		form.findViewById(R.id.btn_service_time).performClick();
		// Confirms the wheel's default start time.
		popup().getContentView().findViewById(R.id.btn_confirm).performClick();
		GridView photos = (GridView) form.findViewById(R.id.noScrollgridview);
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		popup().getContentView().findViewById(R.id.btn_headphoto).performClick();
		shadowOf(form).receiveResult(next(form), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
		form.onWindowFocusChanged(true);
		form.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> popup().getContentView().findViewById(R.id.tv_toolbar) != null);
		View summary = popup().getContentView();
		// The server stops only after the summary is shown, so only the upload and the order
		// creation meet a dead server; it restarts in finally so later tests can use it.
		server.stop();
		try {
			summary.findViewById(R.id.btn_confirm).performClick();
			waitFor(() -> "上传失败！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.start();
		}
		// After a failed upload the form's progress popup must be dismissed, and no order may
		// exist.
		assertFalse(((Ecare_HG_ServiceObject_Order) form).Dialog.isShowing());
		assertNull(server.latestOrderId(userId));
	}

	/** An order for the item (8: three care workers serve it, 12: six), placed as the order form places it. */
	static String placeOrder(String userId, int itemId) throws Exception {
		JSONObject o = new JSONObject().put("userId", userId).put("itemId", itemId)
				.put("fullName", "李伯伯").put("age", "70").put("sex", 1).put("phoneNumber", "13912345678")
				.put("address", "人民广场3号楼201").put("locationX", "121.4737").put("locationY", "31.2304")
				.put("beginTime", "09:00").put("serviceDate", "2027-01-04~2027-01-05")
				.put("serviceDateStr", "2027-01-04,2027-01-05").put("totalCount", "2").put("orderType", "1")
				.put("cityCode", "310100").put("incapableStatus", 0);
		// Posts the same JSON the order form sends for this item.
		factory.JSONExchange x = factory.JsonObjectFactory.HttpPostData(
				ServerRule.ensureStarted().baseUrl() + "service/order/createOrder", o);
		// The reply's Message is a JSON body whose result object holds the new orderId.
		return new JSONObject(x.Message).getJSONObject("result").getString("orderId");
	}

	/** The care-worker list as the personal centre's order menu opens it, with its first page loaded. */
	static ListActivity workerList() {
		// btn_order_sure opens the worker list only when the user has an order waiting for a
		// worker; otherwise it shows a toast.
		Activity menu = open(Ecare_HG_Personalinformation_Order_Menu.class);
		menu.findViewById(R.id.btn_order_sure).performClick();
		ListActivity list = (ListActivity) open(waitForNext(menu));
		// A 10 ms idle runs the list's first scheduled load, and the wait then needs more than one
		// adapter row.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		waitFor(() -> list.getListAdapter().getCount() > 1);
		return list;
	}

	static String rowName(ListActivity list, int row) {
		// Idling lays out the rows first; the child index counts only rows that are laid out.
		ShadowLooper.idleMainLooper();
		return ((TextView) list.getListView().getChildAt(row).findViewById(R.id.user_name_text)).getText().toString();
	}

	@Test
	public void careWorkersWhoAnsweredAreListedFilteredAndTheOrderCancelled() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		String orderId = placeOrder(loggedIn("13900000703").getUserId(), 8);
		ListActivity list = workerList();
		// The ListView count includes the footer row, so item 8's three workers give 4.
		assertEquals(3 + 1, list.getListView().getCount());
		// pulling the list down reloads it
		TextView updated = (TextView) list.findViewById(R.id.updated_at);
		assertEquals("暂未更新过", updated.getText().toString());
		View rows = list.getListView();
		// Starting just above the list's bottom edge and dragging 600 px down is enough to trigger
		// pull-to-refresh, which changes the label from never-updated to last-updated.
		int y = rows.getHeight() - 5; // below the rows
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, y }, { MotionEvent.ACTION_MOVE, y + 300 },
				{ MotionEvent.ACTION_MOVE, y + 600 }, { MotionEvent.ACTION_UP, y + 600 } }) {
			// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState, so each
			// event is at x 100 and the given y.
			rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
		waitFor(() -> updated.getText().toString().startsWith("上次更新于"));
		// the quote tab sorts from low to high: 赵强 1.0, 李建国 1.1, 刘海燕 1.5 times the price
		ExpandTabView tabs = (ExpandTabView) list.findViewById(R.id.expandtab_view);
		// Tab 0 is the quote tab, and its choice 1 sorts the workers from low to high price.
		tabs.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		ListView choices = (ListView) popup().getContentView().findViewById(R.id.listView);
		choices.getChildAt(1).performClick();
		// After sorting, the 1.0 worker comes first and the 1.5 worker comes third.
		waitFor(() -> "赵强".equals(rowName(list, 0)));
		assertEquals("刘海燕", rowName(list, 2));
		// the sex tab keeps the women only
		tabs.getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		((ListView) popup().getContentView().findViewById(R.id.listView)).getChildAt(2).performClick();
		waitFor(() -> list.getListAdapter().getCount() == 1);
		assertEquals("刘海燕", rowName(list, 0));
		// the title menu: the item's description page, then cancelling the order
		list.findViewById(R.id.btn_right_bar).performClick();
		// The title menu's item 1 opens the item's description page with the item id as a string
		// extra; item 0 cancels the order and returns home.
		ListView menu = (ListView) popup().getContentView().findViewById(R.id.title_popup_list);
		menu.performItemClick(null, 1, 1);
		Intent page = next(list);
		assertEquals(E_care_HG_WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("8", page.getStringExtra("itemId"));
		list.findViewById(R.id.btn_right_bar).performClick();
		menu.performItemClick(null, 0, 0);
		assertEquals(Ecare_HG_HomePage.class.getName(), waitForNext(list).getComponent().getClassName());
		assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
		// The server stores the cancelled order with status -6.
		assertEquals(-6, server.orderStatus(orderId));
	}

	static String text(Activity a, int id) {
		// Searching the decor view finds views anywhere in the activity's window.
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Picks the care worker in the list's row and confirms: the payment screen's intent. */
	static Intent confirmWorker(ListActivity list, int row) {
		// A row click opens the confirm screen, and its confirm button starts the payment screen;
		// the payment intent is returned without opening it.
		list.getListView().performItemClick(list.getListView().getChildAt(row), row, row);
		Activity confirm = open(waitForNext(list));
		confirm.findViewById(R.id.confirm_order_button).performClick();
		return waitForNext(confirm);
	}

	@Test
	public void pickedCareWorkerIsConfirmedWithACoupon() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		String orderId = placeOrder(loggedIn("13900000704").getUserId(), 8);
		// Exchanging the promo code for this phone number before the list opens gives the confirm
		// screen one usable coupon.
		factory.JsonObjectFactory.HttpPostData(server.baseUrl() + "service/promoCode/exchange",
				new JSONObject().put("phoneNumber", "13900000704").put("promoCode", "EHT2026"));
		ListActivity list = workerList();
		// In the default order, row 2 is the 1.0-priced worker, whose total is 400.00.
		list.getListView().performItemClick(list.getListView().getChildAt(2), 2, 2);
		Activity confirm = open(waitForNext(list));
		assertEquals("赵强", text(confirm, R.id.user_name_text));
		assertEquals("可用1张", text(confirm, R.id.coupon_count_value));
		assertEquals("￥400.00", text(confirm, R.id.all_money_value));
		// the coupon list in its picker mode returns the chosen coupon
		confirm.findViewById(R.id.btn_coupon).performClick();
		Intent pick = next(confirm);
		ListActivity coupons = (ListActivity) open(pick);
		// The coupon list loads asynchronously; the idle that follows lays out its rows so
		// getChildAt(0) exists.
		waitFor(() -> coupons.getListAdapter().getCount() > 0);
		ShadowLooper.idleMainLooper();
		coupons.getListView().performItemClick(coupons.getListView().getChildAt(0), 0, 0);
		shadowOf(confirm).receiveResult(pick, Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
		// The chosen coupon takes 20 off: 400.00 - 20 = 380.00.
		assertEquals("￥380.00", text(confirm, R.id.real_money_value));
		assertEquals("-￥20", text(confirm, R.id.coupon_count_value));
		confirm.findViewById(R.id.confirm_order_button).performClick();
		Intent pay = waitForNext(confirm);
		assertEquals(PayDemoActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(orderId, pay.getStringExtra("orderId"));
		JSONObject order = server.orderInfo(orderId);
		// The server stores money in cents: 380.00 is stored as 38000.
		assertEquals(38000, order.getInt("actuallyPayMoney"));
		// 206 is the id of the worker in row 2.
		assertEquals("206", order.getString("paramedicId"));
	}

	@Test
	public void paidOrderShowsThePaymentResult() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		String orderId = placeOrder(loggedIn("13900000705").getUserId(), 8);
		Activity pay = open(confirmWorker(workerList(), 0));
		waitFor(() -> text(pay, R.id.pay_money).length() > 0);
		// Row 0's worker costs 440.00, which is 1.1 times the 400.00 of the 1.0 worker.
		assertEquals("￥440.00", text(pay, R.id.pay_money));
		// the payment stand-in answers unpaid: the screen says so and stays
		pay.findViewById(R.id.btn_pay).performClick();
		waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertEquals(1, server.orderStatus(orderId));
		// This payer answers with result status 9000 and success "true"; finally puts back the
		// default so later tests see refusals again.
		PayTask.setPayer(info -> PayTask.result("9000", "", "success=\"true\""));
		try {
			pay.findViewById(R.id.btn_pay).performClick();
			Activity done = open(waitForNext(pay));
			// paymentNotice records the payment on the server, after which the result screen can
			// load the order's details and the status becomes 2.
			server.paymentNotice(orderId);
			waitFor(() -> text(done, R.id.order_number).length() > 0);
			assertEquals(orderId, text(done, R.id.order_number));
			assertEquals("骨折康复及指导", text(done, R.id.tv_order_item));
			assertEquals("¥440.00", text(done, R.id.pay_money));
			// The time shows the service date range followed by the start time.
			assertEquals("2027-01-04~2027-01-05 09:00", text(done, R.id.tv_time));
			done.findViewById(R.id.success_tv).performClick();
			assertEquals(Ecare_HG_HomePage.class.getName(), next(done).getComponent().getClassName());
			assertEquals(2, server.orderStatus(orderId));
		} finally {
			PayTask.setPayer(null);
		}
	}

	static String refusal(Activity form) {
		// Each confirm shows one toast, so the latest toast is this attempt's refusal.
		form.findViewById(R.id.btn_confirm).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void orderFormRefusesMissingFieldsInTurn() {
		EcareServer server = ServerRule.ensureStarted();
		String userId = loggedIn("13900000706").getUserId();
		Activity form = open(new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_ServiceObject_Order.class)
				.putExtra("itemName", "足部护理").putExtra("itemId", 4));
		type(form, R.id.user_name_text, "王");
		// This form checks in its own order: name length, detailed address, phone, coordinates,
		// date, and then the starred fields.
		assertEquals("名称不能小于两个字符", refusal(form));
		type(form, R.id.user_name_text, "王阿姨");
		assertEquals("请填写详细地址", refusal(form));
		type(form, R.id.service_address_text, "3号楼201");
		type(form, R.id.user_phone_text, "1391234");
		assertEquals("请输入正确的手机号码", refusal(form));
		type(form, R.id.user_phone_text, "13912345678");
		// A typed address without coordinates from the map picker is refused with the location
		// toast.
		assertEquals("无法获取您的位置，请重试", refusal(form));
		form.findViewById(R.id.btn_service_area).performClick();
		shadowOf(form).receiveResult(next(form), Activity.RESULT_OK, new Intent().putExtra("name", "人民广场")
				.putExtra("address", "3号楼201").putExtra("locationX", "121.4737").putExtra("locationY", "31.2304"));
		assertEquals("请选择服务时间", refusal(form));
		form.findViewById(R.id.select_serve_time).performClick();
		View days = popup().getContentView();
		ListView list = (ListView) days.findViewById(R.id.listView);
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(1), 1, 1);
		days.findViewById(R.id.btn_confirm).performClick();
		// no age, no start time
		assertEquals("带星号项为必填字段，请完善", refusal(form));
		// A one-second idle gives any delayed submission time to run, and still no order may
		// exist.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(server.latestOrderId(userId));
		// leaving asks first, then goes home
		form.findViewById(R.id.back_button).performClick();
		// The back button first asks for confirmation, because the typed input is not saved;
		// confirming goes home.
		assertEquals("退出编辑后将不会保存输入的内容", text(popup().getContentView(), R.id.alert_text));
		popup().getContentView().findViewById(R.id.btn_confirm).performClick();
		assertEquals(Ecare_HG_HomePage.class.getName(), next(form).getComponent().getClassName());
	}

	@Test
	public void withNoCareWorkerYetTheListWaitsThenLoadsThemPageByPage() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		String userId = loggedIn("13900000707").getUserId();
		Activity menu = open(Ecare_HG_Personalinformation_Order_Menu.class);
		menu.findViewById(R.id.btn_order_sure).performClick();
		// With no order waiting for a worker, the menu refuses with a toast and opens nothing.
		waitFor(() -> "您当前没有待选择服务人员的订单".equals(ShadowToast.getTextOfLatestToast()));
		// While answers are held, the new order gets no worker replies; finally releases the hold
		// even if placeOrder fails.
		server.holdWorkerAnswers(true);
		String orderId;
		try {
			orderId = placeOrder(userId, 12);
		} finally {
			server.holdWorkerAnswers(false);
		}
		menu.findViewById(R.id.btn_order_sure).performClick();
		ListActivity list = (ListActivity) open(waitForNext(menu));
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		// With no workers yet, the list shows the loading-time popup and stays empty.
		waitFor(() -> popup() instanceof loadingTimePopupwindow && popup().isShowing());
		PopupWindow waiting = popup();
		assertEquals(0, list.getListAdapter().getCount());
		// the workers answer; the list asks again every 20 s
		server.workersAnswer(orderId);
		// Idling 20 s fires the list's periodic re-query, which now finds item 12's workers: a
		// first page of 5.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		waitFor(() -> list.getListAdapter().getCount() == 5);
		assertFalse(waiting.isShowing());
		// the footer button loads the next page
		list.findViewById(R.id.loadMoreButton).performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> list.getListAdapter().getCount() == 6);
	}

	@Test
	public void twoStopsAtTheFooterLoadTheNextPageOnce() throws Exception {
		// Item 12 has six workers, shown five to a page.
		placeOrder(loggedIn("13900000710").getUserId(), 12);
		ListActivity list = workerList();
		assertEquals(5, list.getListAdapter().getCount());
		// Threads are snapshotted so that repliesSince waits only for work started after this
		// point.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		BookingScreensTest.stopAtTheFooter(list);
		BookingScreensTest.stopAtTheFooter(list);
		BookingScreensTest.repliesSince(before);
		// Two stops at the footer must load one page only: 5 + 1 = 6, not 7.
		assertEquals(6, list.getListAdapter().getCount());
	}

	@Test
	public void aRowTappedDuringTheAutoRefreshOpensWithItsCouponCount() throws Exception {
		placeOrder(loggedIn("13900000711").getUserId(), 8);
		Ecare_HG_ServicePersonnel_List list = (Ecare_HG_ServicePersonnel_List) workerList();
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Running the auto-refresh task by hand and tapping a row before its reply arrives must
		// neither duplicate the three rows nor drop the coupon reply the confirm screen receives.
		list.timeRunnable.run();
		list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
		BookingScreensTest.repliesSince(before);
		assertEquals(3, list.getListAdapter().getCount());
		Intent confirm = shadowOf(list).getNextStartedActivity();
		assertEquals("0", new JSONObject(confirm.getStringExtra("couponJson")).getString("result"));
	}

	@Test
	public void aCareWorkerWithAnUnknownSexAndTitleAndNoBirthdateIsShownInAReusedRow() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		placeOrder(loggedIn("13900000712").getUserId(), 8);
		// editWorker returns the old value, which finally writes back so other tests see the
		// worker unchanged.
		Object sex = server.editWorker("202", "sex", 2);
		Object title = server.editWorker("202", "jobtitle", 6);
		Object birthdate = server.editWorker("202", "birthdate", null);
		try {
			ListActivity list = workerList();
			int row = 0;
			while (!"李建国".equals(rowName(list, row))) {
				row++;
			}
			// Row (row + 1) % 3 is another of the three rows (for row 1, row 2); its view is
			// passed as the reused view, so the adapter must overwrite every field.
			View reused = list.getListAdapter().getView((row + 1) % 3, null, list.getListView());
			View shown = list.getListAdapter().getView(row, reused, list.getListView());
			assertEquals("李建国", text(shown, R.id.user_name_text));
			// Sex 2, job title 6 and no birthdate show as the unknown, none and "--" placeholders.
			assertEquals("未知", text(shown, R.id.sex_label));
			assertEquals("暂无", text(shown, R.id.jobtitle));
			assertEquals("--", text(shown, R.id.age_label));
		} finally {
			server.editWorker("202", "sex", sex);
			server.editWorker("202", "jobtitle", title);
			server.editWorker("202", "birthdate", birthdate);
		}
	}

	@Test
	public void albumPhotoIsShownAndTheGalleryRemovesIt() throws Exception {
		File picture = File.createTempFile("advice", ".jpg");
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				new FileOutputStream(picture));
		// The temporary JPEG is registered with the media store so the album screen lists it.
		Screens.mediaStore(picture.getPath());
		loggedIn("13900000708");
		Activity form = open(new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_ServiceObject_Order.class)
				.putExtra("itemName", "足部护理").putExtra("itemId", 4));
		GridView photos = (GridView) form.findViewById(R.id.noScrollgridview);
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		popup().getContentView().findViewById(R.id.btn_selector_photo).performClick();
		Activity album = open(next(form));
		GridView pictures = (GridView) album.findViewById(R.id.album_grid);
		ShadowLooper.idleMainLooper();
		pictures.performItemClick(pictures.getChildAt(0), 0, 0);
		// After one picture is picked, the done button shows the count 1/1.
		assertEquals("完成(1/1)", text(album, R.id.album_ok));
		album.findViewById(R.id.album_ok).performClick();
		assertTrue(album.isFinishing());
		form.onWindowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		// Returning focus to the form makes the grid show the album photo.
		assertEquals(1, photos.getAdapter().getCount());
		// the photo opens in the gallery, whose delete takes it off again
		photos.performItemClick(photos.getChildAt(0), 0, 0);
		Activity gallery = open(next(form));
		assertEquals("1/1", text(gallery, R.id.gallery_title));
		// Deleting in the gallery finishes it; the grid keeps one item, whose data is null.
		gallery.findViewById(R.id.gallery_del).performClick();
		assertTrue(gallery.isFinishing());
		form.onWindowFocusChanged(true);
		assertEquals(1, photos.getAdapter().getCount());
		assertNull(photos.getAdapter().getItem(0));
	}

	@Test
	public void savedRecipientFillsTheOrderForm() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		String userId = loggedIn("13900000709").getUserId();
		// Stores an archive with sex "0" and incapableStatus "2" for this user.
		factory.JsonObjectFactory.HttpPostData(server.baseUrl() + "service/userArchives/add",
				new JSONObject().put("userId", userId).put("fullName", "赵奶奶").put("sex", "0").put("age", "81")
						.put("phoneNumber", "13911112222").put("address", "静安寺").put("houseNumber", "5号602")
						.put("locationX", "121.445").put("locationY", "31.223").put("incapableStatus", "2"));
		Activity form = open(new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_ServiceObject_Order.class)
				.putExtra("itemName", "足部护理").putExtra("itemId", 4));
		form.findViewById(R.id.btn_right).performClick();
		Intent pick = next(form);
		Activity recipients = open(pick);
		ListView rows = (ListView) recipients.findViewById(R.id.list_view);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
		ShadowLooper.idleMainLooper();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		// Passes the recipient list's own result back to the form, which fills the patient fields
		// from it.
		shadowOf(form).receiveResult(pick, shadowOf(recipients).getResultCode(), shadowOf(recipients).getResultIntent());
		assertEquals("赵奶奶", text(form, R.id.user_name_text));
		assertEquals("81", text(form, R.id.user_year_text));
		assertEquals("13911112222", text(form, R.id.user_phone_text));
		assertEquals("静安寺", text(form, R.id.service_area_text));
		assertEquals("5号602", text(form, R.id.service_address_text));
		assertTrue(((RadioButton) form.findViewById(R.id.women_radio)).isChecked());
		// incapableStatus "2" checks the third ability radio button, and sex "0" checks the women
		// radio button.
		assertTrue(((RadioButton) form.findViewById(R.id.ability3_radio)).isChecked());
	}
}
