/*
 * Drives the booking screens under Robolectric against a shared in-process EcareServer. Earlier
 * orders are created through the same HTTP calls the order form uses. Screens are opened from
 * intents and clicked, and results are checked both on screen and in the server's stored orders.
 * Some tests hold the server's care-worker answers, stop and restart it, or edit a worker record,
 * and they undo each change in a finally block or the @After method. Helpers wrap the repeated
 * steps: opening the re-booking and worker-selection screens, picking dates and time wheels, and
 * driving list scrolling so paged loads happen. Replies arrive asynchronously, so tests poll with
 * waitFor or join the new request threads before asserting.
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

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.app.ListActivity;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ecare.server.EcareServer;
import factory.JsonObjectFactory;
import fragment.Nurse_RespondFragment;
import fragment.WaitingFragment;
import testutil.ServerRule;
import ui.loadingTimeoutPopupwindow;
import ui.PickerView.WheelView;

/** Re-booking from an earlier order and the screen that waits for care workers; choosing a care worker first; the service-time picker. */
@RunWith(RobolectricTestRunner.class)
public class BookingScreensTest {

	/**
	 * Every test instance gets the server from ServerRule. Each test logs in with its own phone
	 * number, so an order looked up by user id belongs to that test.
	 */
	private final EcareServer server = ServerRule.ensureStarted();

	/**
	 * Releases held answers even when a test fails after holdWorkerAnswers(true), so a later test
	 * is not left waiting for an answer that cannot come.
	 */
	@After
	public void answerAgain() {
		server.holdWorkerAnswers(false);
	}

	/** An earlier order of the user, made as the order form makes it. */
	static String earlierOrder(String userId, String orderType, String itemId) throws Exception {
		// The name, sex 0 and hospital set here are what later assertions expect to see carried
		// into a re-booked order, for example 李四 on the screen and "0" for sex.
		JSONObject o = new JSONObject().put("userId", userId).put("orderType", orderType).put("itemId", itemId)
				.put("fullName", "李四").put("age", "80").put("sex", 0).put("phoneNumber", "13800000812")
				.put("serviceDateStr", "2026-12-20").put("serviceDate", "2026-12-20").put("beginTime", "09:00")
				.put("address", "上海市徐汇区枫林路180号").put("hospitalName", "上海市第六人民医院")
				.put("locationX", "121.45").put("locationY", "31.19");
		// The base URL is taken from the same string resource the app reads, so the order is
		// created on the server the screens talk to.
		String url = RuntimeEnvironment.getApplication().getString(R.string.ehutong_url);
		// Reads result.orderId from the reply body; a failed creation leaves no such key, and the
		// JSONException surfaces in the calling test.
		return new JSONObject(JsonObjectFactory.HttpPostData(url + "service/order/createOrder", o).Message)
				.getJSONObject("result").getString("orderId");
	}

	/** Re-booking opened for an earlier order whose care worker (201) was chosen. */
	static Activity again(String orderId, String itemId, String itemName) throws Exception {
		// Confirming worker 201 on the earlier order gives the re-booking screen a chosen worker
		// to show; the home-nursing test expects that worker's name at the service_name field.
		JsonObjectFactory.HttpPostData(RuntimeEnvironment.getApplication().getString(R.string.ehutong_url)
				+ "service/order/userConfirmOrder", new JSONObject().put("orderId", orderId).put("paramedicId", "201"));
		// itemtime and itemtime1 carry the new date and start time (2026-12-28, 14:00), which
		// differ from the earlier order's 2026-12-20 09:00 so the test can tell which one the new
		// order took.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_AgainServiceObject_Order.class)
				.putExtra("orderId", orderId).putExtra("itemtime", "2026-12-28").putExtra("itemtime1", "14:00")
				.putExtra("itemid", itemId).putExtra("itemName", itemName).putExtra("paramedicId", "201")
				.putExtra("id", "4");
		Activity again = open(intent);
		TextView name = (TextView) again.findViewById(R.id.user_name_text);
		// The name only appears once the earlier order's details have loaded, so reaching it means
		// the screen is ready to be confirmed.
		waitFor(() -> "李四".equals(name.getText().toString()));
		return again;
	}

	/**
	 * Throws a NullPointerException while no fragment is attached yet, which is why callers first
	 * wait for findFragmentById to be non-null.
	 */
	static Class<?> content(Activity a) {
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(android.R.id.content).getClass();
	}

	@Test
	public void rebookAHomeNursingOrderAndWaitForCareWorkers() throws Exception {
		String userId = loggedIn("13800000811").getUserId();
		String old = earlierOrder(userId, "1", "2");
		Activity again = again(old, "2", "导尿管护理");
		assertEquals("上海市徐汇区枫林路180号", ((TextView) again.findViewById(R.id.service_area_text)).getText().toString());
		assertEquals("王秀英", ((TextView) again.findViewById(R.id.service_name)).getText().toString());
		again.findViewById(R.id.btn_confirm).performClick();
		Intent sureIntent = shadowOf(again).getNextStartedActivity();
		assertEquals(Ecare_HG_ServiceObject_OrderSure.class.getName(), sureIntent.getComponent().getClassName());

		Activity sure = open(sureIntent);
		TextView money = (TextView) sure.findViewById(R.id.order_money);
		waitFor(() -> money.getText().length() > 0);
		assertEquals("¥150.00", money.getText().toString());
		// Holding the answers keeps the new order unanswered, so the order-handling screen starts
		// on its waiting fragment instead of moving on straight away.
		server.holdWorkerAnswers(true);
		sure.findViewById(R.id.btn_confirm).performClick();
		Intent disposeIntent = waitForNext(sure);
		String orderId = server.latestOrderId(userId);
		JSONObject order = server.orderInfo(orderId);
		// The date and time come from the re-booking extras rather than from the earlier order,
		// which proves the new values replaced the old ones.
		assertEquals("2026-12-28", order.getString("serviceDateStr"));
		assertEquals("14:00", order.getString("beginTime"));

		Activity dispose = open(disposeIntent);
		waitFor(() -> ((FragmentActivity) dispose).getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
		assertEquals(WaitingFragment.class, content(dispose));
		// Lets the care workers answer this order, then runs ten seconds of queued main-looper
		// work so the waiting screen's timed checks see the answer and switch fragments.
		server.workersAnswer(orderId);
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		waitFor(() -> content(dispose) == Nurse_RespondFragment.class);
	}

	@Test
	public void rebookingAHospitalOrderGoesThroughTheEscortConfirmation() throws Exception {
		String userId = loggedIn("13800000813").getUserId();
		Activity again = again(earlierOrder(userId, "0", "1"), "15", "医院陪诊");
		again.findViewById(R.id.btn_confirm).performClick();
		Intent sureIntent = shadowOf(again).getNextStartedActivity();
		assertEquals(Ecare_HG_Accompanying_OrderSure.class.getName(), sureIntent.getComponent().getClassName());
		Activity sure = open(sureIntent);
		TextView money = (TextView) sure.findViewById(R.id.order_money);
		waitFor(() -> money.getText().length() > 0);
		sure.findViewById(R.id.btn_confirm).performClick();
		assertEquals(Ecare_HG_OrderDispose_fragment.class.getName(), waitForNext(sure).getComponent().getClassName());
		JSONObject order = server.orderInfo(server.latestOrderId(userId));
		assertEquals("上海市第六人民医院", order.getString("hospitalName"));
		assertEquals("0", order.getString("sex"));
		assertTrue(order.getString("itemName").contains("陪诊"));
	}

	static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Both confirmation screens (escort, home nursing): a retry after the price fetch failed fetches it again and orders nothing. */
	@Test
	public void aRetryAfterThePriceFailedFetchesThePriceAndOrdersNothing() throws Exception {
		// Each row holds the earlier order type, the earlier item id, the re-booked item id and
		// its name: first an escort order, then a home-nursing order.
		String userId = loggedIn("13800000815").getUserId();
		for (String[] item : new String[][] { { "0", "1", "15", "医院陪诊" }, { "1", "2", "2", "导尿管护理" } }) {
			String old = earlierOrder(userId, item[0], item[1]);
			Activity again = again(old, item[2], item[3]);
			again.findViewById(R.id.btn_confirm).performClick();
			Intent sureIntent = shadowOf(again).getNextStartedActivity();
			// With the server stopped, the confirmation screen's price fetch fails on open and its
			// timeout popup shows; restarting in finally keeps the server up for the other tests
			// even if that wait times out.
			server.stop();
			Activity sure;
			try {
				sure = open(sureIntent);
				waitFor(() -> latestPopup() instanceof loadingTimeoutPopupwindow && latestPopup().isShowing());
			} finally {
				server.start();
			}
			PopupWindow timeout = latestPopup();
			// Confirming the timeout popup retries; the price then loads and the popup closes, and
			// the latest order is still the earlier one, so no new order was created.
			timeout.getContentView().findViewById(R.id.btn_confirm).performClick();
			TextView money = (TextView) sure.findViewById(R.id.order_money);
			waitFor(() -> money.getText().length() > 0);
			assertFalse(timeout.isShowing());
			assertEquals(old, server.latestOrderId(userId));
		}
	}

	@Test
	public void backOnARebookingOpenedOfflineAsksBeforeLeavingAndItLoadsOnceOnline() throws Exception {
		String userId = loggedIn("13800000816").getUserId();
		String old = earlierOrder(userId, "1", "2");
		// Uses server.baseUrl() to reach the same confirm endpoint that again() calls through the
		// string resource.
		JsonObjectFactory.HttpPostData(server.baseUrl() + "service/order/userConfirmOrder",
				new JSONObject().put("orderId", old).put("paramedicId", "201"));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Clearing the active network makes the screen find no connection while it opens; the
		// saved network is put back right after, so a later load can succeed.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity again = open(new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_AgainServiceObject_Order.class)
				.putExtra("orderId", old).putExtra("itemid", "2").putExtra("itemName", "导尿管护理"));
		shadowOf(cm).setActiveNetworkInfo(network);
		// Even with nothing loaded, the back key asks before leaving; the popup's text is the
		// warning that input will not be kept.
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("退出编辑后将不会保存输入的内容",
				((TextView) latestPopup().getContentView().findViewById(R.id.alert_text)).getText().toString());
		latestPopup().dismiss();
		// A window-focus gain after the network returns is what starts the load that fills in the
		// earlier order's name.
		again.onWindowFocusChanged(true);
		waitFor(() -> "李四".equals(((TextView) again.findViewById(R.id.user_name_text)).getText().toString()));
	}

	/**
	 * Opens worker selection with everything the order form later needs: item, address, house
	 * number, coordinates, date, time and count.
	 */
	static Activity nurseSelection(String itemId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), E_caer_Hg_Nurse_SelectionActivity.class)
				.putExtra("itemid", itemId).putExtra("itemName", "造口换药护理").putExtra("address", "上海市徐汇区枫林路180号")
				.putExtra("houseNumber", "3号楼201").putExtra("locationX", "121.452").putExtra("locationY", "31.199")
				.putExtra("itemtime", "2026-12-28").putExtra("itemtime1", "09:00").putExtra("totalCount", "1");
		return open(intent);
	}

	static String rowName(ListActivity list, int row) {
		// Building the row with a null convertView reads the adapter's data directly, with no need
		// for the list to be laid out.
		View v = list.getListAdapter().getView(row, null, list.getListView());
		return ((TextView) v.findViewById(R.id.server_name)).getText().toString();
	}

	@Test
	public void chooseACareWorkerFirst() throws Exception {
		ListActivity selection = (ListActivity) nurseSelection("3");
		// For item 3 the server lists three workers; checking the count waits until the first page
		// has arrived.
		waitFor(() -> selection.getListAdapter() != null && selection.getListAdapter().getCount() == 3);
		// 好评优先: the best-rated worker first
		((ViewGroup) selection.findViewById(R.id.expandtab_view)).getChildAt(0).performClick();
		// Clicking the first tab shows its options in a popup window; row 1 of that list is the
		// best-rated-first sort.
		View sortTab = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView sorts = (ListView) sortTab.findViewById(R.id.listView);
		sorts.getAdapter().getView(1, null, sorts).performClick();
		waitFor(() -> rowName(selection, 0).startsWith("刘海燕"));

		// a row opens the worker's profile with the service tags from the fixed ids
		shadowOf(selection.getListView()).performItemClick(0);
		Activity detail = open(shadowOf(selection).getNextStartedActivity());
		assertEquals("刘海燕", ((TextView) detail.findViewById(R.id.user_name_text)).getText().toString());
		// The literal looked up on the next line must equal the generated id, so this fails first
		// if resource ids shift.
		assertEquals(R.id.tag_service_item1, 2131493236);
		assertTrue(((TextView) detail.findViewById(2131493236)).getText().length() > 0);
		// Opened from the selection list without an order, the profile hides its order buttons;
		// the test with ifShow and orderId sees them shown.
		assertEquals(View.GONE, detail.findViewById(R.id.button_view).getVisibility());

		// the row's order button opens the order form for this item and worker
		View row = selection.getListAdapter().getView(0, null, selection.getListView());
		// The order button sits inside the row, so a freshly built row is clicked rather than the
		// list item.
		row.findViewById(R.id.Selection_fw).performClick();
		Intent form = shadowOf(selection).getNextStartedActivity();
		assertEquals(Ecare_HG_ServiceObject_Order.class.getName(), form.getComponent().getClassName());
		// The default of 2 differs from the expected 3, so the assertion proves the extra was put
		// as an int.
		assertEquals(3, form.getIntExtra("itemId", 2));
		assertEquals("205", form.getStringExtra("paramedicId"));
	}

	/** The date `days` days from today, as the DatePicker stand-in names it. */
	static String day(int days) {
		// Formats with yyyy-MM-dd, the form the picker uses as its cell tags and the screen shows
		// in its date text.
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DATE, days);
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Picks the dates in a new date dialog and confirms them. */
	static void pickDates(Activity screen, String... dates) {
		screen.findViewById(R.id.select_serve_time).performClick();
		// The date dialog is the latest one shown, and its decor view holds the day cells and
		// buttons searched below.
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		for (String d : dates) {
			tapDay(picker, d);
		}
		java.util.ArrayList<View> ok = new java.util.ArrayList<View>();
		// Finds the confirm button by its text 确定 and clicks the first match.
		picker.findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
	}

	/** Opens the time popup, sets its three wheels (date, start, end) unless -1, and confirms. */
	static void setTimes(Activity screen, int date, int start, int end) {
		// The date wheel's item 0 is the all-dates choice and item n is the nth picked date. Start
		// times run in half-hour steps from 08:00, so item 2 is 09:00. End times begin half an
		// hour after the start, so with start 09:00, item 1 is 10:00 and item 3 is 11:00.
		screen.findViewById(R.id.btn_service_time).performClick();
		View wheels = latestPopup().getContentView();
		int[] ids = { R.id.id_timedate, R.id.id_city, R.id.id_district };
		int[] items = { date, start, end };
		for (int i = 0; i < 3; i++) {
			// A value of -1 leaves that wheel at whatever item it already shows.
			if (items[i] >= 0) {
				((WheelView) wheels.findViewById(ids[i])).setCurrentItem(items[i]);
			}
		}
		wheels.findViewById(R.id.btn_confirm).performClick();
	}

	/** Taps the day cell of the DatePicker stand-in, turning to the next month if needed. */
	static void tapDay(View picker, String day) {
		java.util.ArrayList<View> next = new java.util.ArrayList<View>();
		// The > button turns the calendar one month forward.
		picker.findViewsWithText(next, ">", View.FIND_VIEWS_WITH_TEXT);
		// Keeps turning months until a cell tagged with the wanted date exists, then taps it; the
		// tests ask for dates at most 40 days ahead.
		while (picker.findViewWithTag(day) == null) {
			next.get(0).performClick();
		}
		picker.findViewWithTag(day).performClick();
	}

	@Test
	public void pickServiceDatesAndATimeRangeEach() throws Exception {
		Activity screen = open(Ecare_HG_ServiceObject_SelectorTime.class);
		screen.findViewById(R.id.select_serve_time).performClick();
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.add(java.util.Calendar.DATE, 1);
		String d1 = f.format(c.getTime());
		c.add(java.util.Calendar.DATE, 2);
		String d2 = f.format(c.getTime());
		// Tapping the later day first still gives d1~d2 on the screen, so the range is shown in
		// date order, not in tap order.
		tapDay(picker, d2);
		tapDay(picker, d1);
		java.util.ArrayList<View> ok = new java.util.ArrayList<View>();
		picker.findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
		assertEquals(d1 + "~" + d2, ((TextView) screen.findViewById(R.id.time_text)).getText().toString());

		// 全部时间段相同: 09:00-10:00 for both days
		screen.findViewById(R.id.btn_service_time).performClick();
		// The view found here is used again after the second opening below, so both settings are
		// made on the same wheels.
		View wheels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((WheelView) wheels.findViewById(R.id.id_city)).setCurrentItem(2);
		((WheelView) wheels.findViewById(R.id.id_district)).setCurrentItem(1);
		wheels.findViewById(R.id.btn_confirm).performClick();
		// then the second day alone: 09:00-11:00
		screen.findViewById(R.id.btn_service_time).performClick();
		((WheelView) wheels.findViewById(R.id.id_timedate)).setCurrentItem(2);
		((WheelView) wheels.findViewById(R.id.id_district)).setCurrentItem(3);
		wheels.findViewById(R.id.btn_confirm).performClick();
		// The list holds one row beyond the two picked dates, hence the minus one.
		assertEquals(2, ((ListView) screen.findViewById(R.id.list_view)).getAdapter().getCount() - 1);

		screen.findViewById(R.id.btn_confirm).performClick();
		// Result code 1 carries the range, the per-day times, and totalHour 3.0, which is one hour
		// on the first day plus two on the second.
		assertEquals(1, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(d1 + "~" + d2, result.getStringExtra("serviceDate"));
		assertEquals(d1 + "~09:00-10:00," + d2 + "~09:00-11:00", result.getStringExtra("serviceDateStr"));
		assertEquals("3.0", result.getStringExtra("totalHour"));
	}

	@Test
	public void theAgeTabNarrowsTheWorkersAndNoServiceOrdersWithoutOne() throws Exception {
		ListActivity selection = (ListActivity) nurseSelection("3");
		waitFor(() -> selection.getListAdapter() != null && selection.getListAdapter().getCount() == 3);
		((ViewGroup) selection.findViewById(R.id.expandtab_view)).getChildAt(1).performClick();
		View ageTab = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView ages = (ListView) ageTab.findViewById(R.id.listView);
		ages.getAdapter().getView(3, null, ages).performClick();
		waitFor(() -> selection.getListAdapter().getCount() == 1);
		assertTrue(rowName(selection, 0).startsWith("王秀英"));

		// Ordering without choosing a worker asks first; after confirming, the order form gets
		// grabFlag "0".
		selection.findViewById(R.id.no_server_tv).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_confirm).performClick();
		Intent form = shadowOf(selection).getNextStartedActivity();
		assertEquals(Ecare_HG_ServiceObject_Order.class.getName(), form.getComponent().getClassName());
		assertEquals(3, form.getIntExtra("itemId", 2));
		assertEquals("0", form.getStringExtra("grabFlag"));
	}

	/** Lets the request threads started since {@code before} finish, then handles their replies. */
	static void repliesSince(Set<Thread> before) throws InterruptedException {
		// Joins each non-daemon thread that did not exist in the snapshot, waiting up to ten
		// seconds for each, so every request reply is in before the main looper runs the posted
		// updates.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && !t.isDaemon()) {
				t.join(10000);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Scrolling stops with the footer, the row after the five of page one, as the last one shown. */
	static void stopAtTheFooter(ListActivity list) {
		// The selection activity is its own scroll listener. onScroll with first 1, visible 5 and
		// total 6 puts the last visible row at index 5, the footer. The idle state change that
		// follows is what asks for the next page.
		AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) list;
		scroll.onScroll(list.getListView(), 1, 5, 6);
		scroll.onScrollStateChanged(list.getListView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void scrollingToTheFooterLoadsTheNextPage() throws Exception {
		// Item 12 has more workers than one page: five arrive first, and the sixth on page two.
		ListActivity selection = (ListActivity) nurseSelection("12");
		waitFor(() -> selection.getListAdapter() != null && selection.getListAdapter().getCount() == 5);
		// a second stop at the footer before the page comes asks for nothing more
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Stopping twice before any reply must still add exactly one worker, so the count ends at
		// 6 and not 7.
		stopAtTheFooter(selection);
		stopAtTheFooter(selection);
		repliesSince(before);
		assertEquals(6, selection.getListAdapter().getCount());
	}

	@Test
	public void anEmptyNextPageKeepsTheWorkersShown() throws Exception {
		// editWorker returns the previous value, which the finally block writes back. Emptying
		// worker 212's items makes the next page come back empty.
		Object items = server.editWorker("212", "items", new JSONArray());
		try {
			ListActivity selection = (ListActivity) nurseSelection("12");
			waitFor(() -> selection.getListAdapter() != null && selection.getListAdapter().getCount() == 5);
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			stopAtTheFooter(selection);
			repliesSince(before);
			assertEquals(5, selection.getListAdapter().getCount());
			// The first page's rows are still there, so the no-data note stays hidden.
			assertEquals(View.GONE, selection.findViewById(R.id.no_data).getVisibility());
		} finally {
			server.editWorker("212", "items", items);
		}
	}

	@Test
	public void aPullAfterAFirstFocusWithoutNetworkLoadsTheWorkers() throws Exception {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// Offline only while the screen opens; the finally block restores the network even if
		// opening throws.
		shadowOf(network).setActiveNetworkInfo(null);
		ListActivity selection;
		try {
			selection = (ListActivity) nurseSelection("3");
		} finally {
			shadowOf(network).setActiveNetworkInfo(connected);
		}
		View rows = selection.getListView();
		// Down at y 10, two 300-pixel moves down, and up at y 610, all at x 100: a pull-down
		// gesture on the list.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 310 },
				{ MotionEvent.ACTION_MOVE, 610 }, { MotionEvent.ACTION_UP, 610 } }) {
			rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
		waitFor(() -> selection.getListAdapter() != null && selection.getListAdapter().getCount() == 3);
	}

	@Test
	public void aWorkerWithAnUnknownTitleCodeShowsNoTitleInAReusedRow() throws Exception {
		// Gives worker 201 the title code 6, then restores the old value in finally.
		Object title = server.editWorker("201", "jobtitle", 6);
		try {
			ListActivity selection = (ListActivity) nurseSelection("3");
			waitFor(() -> selection.getListAdapter() != null && selection.getListAdapter().getCount() == 3);
			int row = 0;
			while (!rowName(selection, row).startsWith("王秀英")) {
				row++;
			}
			// Another row is built first and passed in as the convertView. The reused view already
			// holds a title, so 暂无 must overwrite it rather than keep it. (row + 1) % 3 picks a
			// different one of the three rows.
			View reused = selection.getListAdapter().getView((row + 1) % 3, null, selection.getListView());
			View shown = selection.getListAdapter().getView(row, reused, selection.getListView());
			assertEquals("暂无", ((TextView) shown.findViewById(R.id.server_grad)).getText().toString());
		} finally {
			server.editWorker("201", "jobtitle", title);
		}
	}

	@Test
	public void aProfileWithoutSexTitleOrRatingStillShowsItsItemsAndGoesBack() throws Exception {
		ListActivity selection = (ListActivity) nurseSelection("3");
		waitFor(() -> selection.getListAdapter() != null && selection.getListAdapter().getCount() == 3);
		shadowOf(selection.getListView()).performItemClick(0);
		Intent profile = shadowOf(selection).getNextStartedActivity();
		// The profile gets the worker as a JSON string extra; nulling sex, title and rating there
		// and reopening with it tests those gaps without touching the server.
		JSONObject content = new JSONObject(profile.getStringExtra("jsonContent"));
		content.getJSONObject("result").put("sex", JSONObject.NULL).put("jobtitle", JSONObject.NULL)
				.put("satisfaction", JSONObject.NULL);
		Activity detail = open(new Intent(profile).putExtra("jsonContent", content.toString()));
		assertTrue(((TextView) detail.findViewById(R.id.tag_service_item1)).getText().length() > 0);
		detail.findViewById(R.id.back_button).performClick();
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aProfileOpenedForAnOrderConfirmsTheWorkerOnlyIfHeAnswered() throws Exception {
		String userId = loggedIn("13800000814").getUserId();
		ListActivity selection = (ListActivity) nurseSelection("3");
		waitFor(() -> selection.getListAdapter() != null && selection.getListAdapter().getCount() == 3);
		shadowOf(selection.getListView()).performItemClick(0);
		// ifShow 1, together with an orderId, is what shows the profile's confirm button.
		Intent profile = shadowOf(selection).getNextStartedActivity().putExtra("ifShow", 1).putExtra("cityCode", "310100");

		// This order is created while answers are not held, so the worker has answered. Confirming
		// opens payment for it and the server moves it to status 1.
		String answered = earlierOrder(userId, "1", "3");
		Activity detail = open(new Intent(profile).putExtra("orderId", answered));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.button_view).getVisibility());
		detail.findViewById(R.id.confirm_order_button).performClick();
		Intent pay = waitForNext(detail);
		assertEquals(PayDemoActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(answered, pay.getStringExtra("orderId"));
		assertEquals(1, server.orderStatus(answered));

		// Held until @After releases them, so this second order gets no answer: confirming only
		// shows a toast and the status stays 0.
		server.holdWorkerAnswers(true);
		String waiting = earlierOrder(userId, "1", "3");
		Activity again = open(new Intent(profile).putExtra("orderId", waiting));
		again.findViewById(R.id.confirm_order_button).performClick();
		waitFor(() -> "该服务人员没有响应这个订单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.orderStatus(waiting));
	}

	@Test
	public void datesMustBeChosenFirstAndLieWithinThirtyDays() throws Exception {
		Activity screen = open(Ecare_HG_ServiceObject_SelectorTime.class);
		// Before any date is picked, both the confirm button and the time button refuse with a
		// toast.
		screen.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请选择服务日期", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_service_time).performClick();
		assertEquals("请先选择服务日期", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.select_serve_time).performClick();
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		java.util.Calendar c = java.util.Calendar.getInstance();
		// Forty days ahead is past the 30-day limit. The picker still takes the tap, but
		// confirming shows the limit toast, leaves the date text empty and keeps confirm disabled.
		c.add(java.util.Calendar.DATE, 40);
		tapDay(picker, new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
		java.util.ArrayList<View> ok = new java.util.ArrayList<View>();
		picker.findViewsWithText(ok, "确定", View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
		assertEquals("选择的日期只能是今天往后30天", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((TextView) screen.findViewById(R.id.time_text)).getText().length());
		assertFalse(screen.findViewById(R.id.btn_confirm).isEnabled());
		screen.findViewById(R.id.btn_confirm).performClick();
		assertEquals("请选择服务日期", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTimePopupOpensAgainAfterACancelAndKeepsTheRangeForAllDates() throws Exception {
		Activity screen = open(Ecare_HG_ServiceObject_SelectorTime.class);
		pickDates(screen, day(1), day(2));
		screen.findViewById(R.id.btn_service_time).performClick();
		PopupWindow cancelled = latestPopup();
		// Cancel discards this popup: the next opening creates a new one, as the assertion after
		// setTimes checks.
		cancelled.getContentView().findViewById(R.id.btn_canel).performClick();
		// 全部时间段相同 09:00-10:00, then opened again and confirmed as it stands
		setTimes(screen, -1, 2, 1);
		assertTrue(latestPopup() != cancelled);
		// Reopening and confirming without changes keeps 09:00-10:00 for both dates, so totalHour
		// is 2.0, one hour on each of two days.
		setTimes(screen, -1, -1, -1);
		screen.findViewById(R.id.btn_confirm).performClick();
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(day(1) + "~09:00-10:00," + day(2) + "~09:00-10:00", result.getStringExtra("serviceDateStr"));
		assertEquals("2.0", result.getStringExtra("totalHour"));
	}

	@Test
	public void datesPickedAgainReplaceTheEarlierOnesInThePopupAndTheHours() throws Exception {
		Activity screen = open(Ecare_HG_ServiceObject_SelectorTime.class);
		pickDates(screen, day(1), day(2));
		setTimes(screen, -1, -1, -1);
		// Picking dates again replaces days 1 and 2. Only the second new date is set, to
		// 09:00-11:00, so the first keeps the default 08:00-08:30. The total is 0.5 + 2 = 2.5
		// hours.
		pickDates(screen, day(4), day(5));
		// the second new date alone: 09:00-11:00
		setTimes(screen, 2, 2, 3);
		screen.findViewById(R.id.btn_confirm).performClick();
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(day(4) + "~08:00-08:30," + day(5) + "~09:00-11:00", result.getStringExtra("serviceDateStr"));
		assertEquals("2.5", result.getStringExtra("totalHour"));
	}
}
