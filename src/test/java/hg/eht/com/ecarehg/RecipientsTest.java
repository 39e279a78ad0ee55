/*
 * Robolectric tests for service recipients: the list reached from the personal centre,
 * swipe-to-delete, the add/edit form, picking a recipient into an order form, and the address
 * picker with current place, nearby places, saved addresses, search history and keyword search.
 * Each test gets a fresh registered user from newUser, so the server-side list starts empty. Data
 * is seeded through the server's add route by addRecipient and read back through the list route by
 * recipients, so the UI can be checked against what the server holds. The screens pass results to
 * each other by hand: a test takes the started intent with getNextStartedActivity, opens it, then
 * passes the picker's result code and intent back to the caller with receiveResult.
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

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import factory.AddressSqliteCRUD;
import factory.JsonObjectFactory;
import testutil.ServerRule;

/** 服务对象：列表、增改删、从下单页选取 */
@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {

	/**
	 * Counter behind the generated phone numbers; it is static, so numbers keep rising across all
	 * tests in this class within one JVM.
	 */
	private static int phones = 0;

	/** 一个新注册并已登录的用户 */
	private static String newUser() {
		// Tries 1360606 plus a zero-padded counter until the server has no user for that number;
		// for example, if 13606060001 is already registered, 13606060002 is tried next. Past 9999,
		// %04d gives five digits and the number grows longer.
		String phone;
		do {
			phone = "1360606" + String.format("%04d", ++phones);
		} while (ServerRule.ensureStarted().userId(phone) != null);
		return loggedIn(phone).getUserId();
	}

	/** 经服务器自己的新增路由存一个服务对象 */
	static void addRecipient(String userId, String name, int sex, String age, int ability, String address,
			String houseNumber) throws Exception {
		// sex and incapableStatus are sent as ints and age as a string; the phone and coordinates
		// are the same for every recipient added here.
		JSONObject o = new JSONObject();
		o.put("userId", userId);
		o.put("fullName", name);
		o.put("sex", sex);
		o.put("age", age);
		o.put("incapableStatus", ability);
		o.put("phoneNumber", "13812345678");
		o.put("address", address);
		o.put("houseNumber", houseNumber);
		o.put("locationX", "121.4621");
		o.put("locationY", "31.2110");
		// An ErrorCode of 0 means the server accepted the recipient; it is compared as an Integer.
		assertEquals(Integer.valueOf(0), JsonObjectFactory.HttpPostData(
				ServerRule.ensureStarted().baseUrl() + "service/userArchives/add", o).ErrorCode);
	}

	/**
	 * Clicks and then runs the main looper for a second, so posted work such as toasts and started
	 * activities has happened before the caller asserts.
	 */
	static void click(View v) {
		v.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void personalCentreListsRecipientsAndASwipeDeletesOne() throws Exception {
		String userId = newUser();
		addRecipient(userId, "张三", 1, "70", 2, "上海市黄浦区瑞金二路197号", "3号楼");
		addRecipient(userId, "李四", 0, "65", 1, "上海市静安区乌鲁木齐中路12号", "");
		Activity centre = open(Ecare_HG_Personalinformation.class);
		centre.findViewById(R.id.record_bnt).performClick();
		Activity list = open(waitForNext(centre));
		ListView lv = (ListView) list.findViewById(R.id.list_view);
		// The adapter count can reach 2 before the rows are laid out, so the looper is idled
		// before getChildAt is used.
		waitFor(() -> lv.getAdapter().getCount() == 2);
		ShadowLooper.idleMainLooper();
		View row = lv.getChildAt(0);
		// Rows follow insertion order: sex 1 shows the male title suffix, age "70" shows as 70
		// with the years suffix, and incapableStatus 2 shows the "cannot care for self" label.
		assertEquals("张三　男士", text(row, R.id.object_title));
		assertEquals("70岁", text(row, R.id.object_age_value));
		assertEquals("不能自理", text(row, R.id.object_ability_value));
		assertEquals("上海市黄浦区瑞金二路197号", text(row, R.id.object_address_value));
		assertEquals("李四　女士", text(lv.getChildAt(1), R.id.object_title));

		// Swiping the first row deletes it on the server; the wait needs both the success toast
		// and a one-row adapter, since the list reloads after the reply.
		swipe(lv, row);
		waitFor(() -> "删除服务对象成功".equals(ShadowToast.getTextOfLatestToast()) && lv.getAdapter().getCount() == 1);
		ShadowLooper.idleMainLooper();
		assertEquals("李四　女士", text(lv.getChildAt(0), R.id.object_title));
		assertEquals(1, recipients(userId).length());

		// 行里的编辑带着这一条打开表单，右上角的新增打开空表单
		click(lv.getChildAt(0).findViewById(R.id.btn_edit));
		// The form's isAdd flag travels as the string "false" or "true", not as a boolean.
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(Ecare_HG_ServiceObjectEdit.class.getName(), edit.getComponent().getClassName());
		assertEquals("false", edit.getStringExtra("isAdd"));
		assertEquals("李四", edit.getStringExtra("name"));
		click(list.findViewById(R.id.btn_agreement));
		assertEquals("true", shadowOf(list).getNextStartedActivity().getStringExtra("isAdd"));
		// 返回只关掉这一页
		list.findViewById(R.id.back_button).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void orderFormTakesAPickedRecipient() throws Exception {
		String userId = newUser();
		addRecipient(userId, "张三", 0, "70", 1, "上海市黄浦区瑞金二路197号", "3号楼");
		Intent order = new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_ServiceObject_Order.class);
		order.putExtra("itemName", "居家护理");
		order.putExtra("itemId", 2);
		Activity form = open(order);
		form.findViewById(R.id.btn_right).performClick();
		Intent listIntent = waitForNext(form);
		Activity list = open(listIntent);
		ListView lv = (ListView) list.findViewById(R.id.list_view);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		ShadowLooper.idleMainLooper();
		// Picking a row finishes the list with result code 1, not RESULT_OK, and the test forwards
		// exactly that code and intent to the order form.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(list.isFinishing());
		assertEquals(1, shadowOf(list).getResultCode());
		shadowOf(form).receiveResult(listIntent, 1, shadowOf(list).getResultIntent());
		assertEquals("张三", ((TextView) form.findViewById(R.id.user_name_text)).getText().toString());
		assertEquals("70", ((TextView) form.findViewById(R.id.user_year_text)).getText().toString());
		assertEquals("上海市黄浦区瑞金二路197号", ((TextView) form.findViewById(R.id.service_area_text)).getText().toString());
		assertEquals("3号楼", ((TextView) form.findViewById(R.id.service_address_text)).getText().toString());
		// Sex 0 checks the women radio, and incapableStatus 1 checks ability2_radio: a status n
		// maps to the radio numbered n + 1.
		assertTrue(((RadioButton) form.findViewById(R.id.women_radio)).isChecked());
		assertTrue(((RadioButton) form.findViewById(R.id.ability2_radio)).isChecked());
	}

	@Test
	public void anEmptyListSaysSo() throws Exception {
		newUser();
		Activity list = open(Ecare_HG_ServiceObjectList.class);
		View none = list.findViewById(R.id.no_data_view);
		waitFor(() -> none.getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) list.findViewById(R.id.list_view)).getAdapter().getCount());
	}

	@Test
	public void theFormAddsARecipientAndEditsItAndTheListFollows() throws Exception {
		String userId = newUser();
		// The location must be set before the picker opens, because the picker reads the current
		// place when it starts.
		standAt(31.2110, 121.4621);
		Activity list = open(Ecare_HG_ServiceObjectList.class);
		click(list.findViewById(R.id.btn_agreement));
		Intent addIntent = shadowOf(list).getNextStartedActivity();
		Activity form = open(addIntent);
		type(form, R.id.user_name_text, "赵六");
		type(form, R.id.user_year_text, "80");
		type(form, R.id.user_phone_text, "13911112222");
		((RadioButton) form.findViewById(R.id.women_radio)).setChecked(true);
		((RadioButton) form.findViewById(R.id.ability3_radio)).setChecked(true);
		pickCurrentPlace(form);
		assertEquals("上海市黄浦区瑞金二路197号", ((TextView) form.findViewById(R.id.service_area_text)).getText().toString());
		EditText house = (EditText) form.findViewById(R.id.service_address_text);
		// The house field already holds the street part of the picked place, so appending gives
		// the houseNumber asserted below.
		house.append("5号楼");
		click(form.findViewById(R.id.btn_save));
		waitFor(form::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		JSONObject saved = recipients(userId).getJSONObject(0);
		assertEquals("赵六", saved.getString("fullName"));
		// The women radio is saved as sex "0" and ability3_radio as incapableStatus "2", the same
		// n + 1 mapping read in reverse.
		assertEquals("0", saved.getString("sex"));
		assertEquals("2", saved.getString("incapableStatus"));
		assertEquals("上海市黄浦区瑞金二路5号楼", saved.getString("houseNumber"));
		assertEquals("121.4621", saved.getString("locationX"));

		// Returning RESULT_OK to the list makes it reload from the server, which is what the wait
		// below observes.
		shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
		ListView lv = (ListView) list.findViewById(R.id.list_view);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		ShadowLooper.idleMainLooper();
		assertEquals("赵六　女士", text(lv.getChildAt(0), R.id.object_title));

		click(lv.getChildAt(0).findViewById(R.id.btn_edit));
		Intent editIntent = shadowOf(list).getNextStartedActivity();
		Activity edit = open(editIntent);
		assertEquals("80", ((TextView) edit.findViewById(R.id.user_year_text)).getText().toString());
		assertTrue(((RadioButton) edit.findViewById(R.id.ability3_radio)).isChecked());
		type(edit, R.id.user_year_text, "81");
		click(edit.findViewById(R.id.btn_save));
		waitFor(edit::isFinishing);
		shadowOf(list).receiveResult(editIntent, Activity.RESULT_OK, null);
		// Each poll idles the looper, because the reloaded rows are only rebound after the reply
		// is handled; the check passes once the single row shows the new age.
		waitFor(() -> {
			ShadowLooper.idleMainLooper();
			return lv.getChildCount() == 1 && "81岁".equals(text(lv.getChildAt(0), R.id.object_age_value));
		});
		// Editing updates the existing recipient instead of adding a second one.
		assertEquals(1, recipients(userId).length());
	}

	@Test
	public void theFormChecksItsFieldsBeforeSaving() throws Exception {
		String userId = newUser();
		Intent add = new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_ServiceObjectEdit.class);
		add.putExtra("isAdd", "true");
		Activity form = open(add);
		View save = form.findViewById(R.id.btn_save);
		// Each save shows the first failing check, in order: missing fields, a name under two
		// characters, an age under 1, a bad phone number, then an address with no coordinates.
		click(save);
		assertEquals("信息填写不全，请补全", ShadowToast.getTextOfLatestToast());
		type(form, R.id.user_name_text, "赵");
		type(form, R.id.user_year_text, "0");
		type(form, R.id.user_phone_text, "1391111");
		type(form, R.id.service_address_text, "5号楼");
		((TextView) form.findViewById(R.id.service_area_text)).setText("静安寺");
		click(save);
		assertEquals("名称不能少于两个字符", ShadowToast.getTextOfLatestToast());
		type(form, R.id.user_name_text, "赵六");
		click(save);
		assertEquals("年龄不能小于1", ShadowToast.getTextOfLatestToast());
		type(form, R.id.user_year_text, "80");
		click(save);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(form, R.id.user_phone_text, "13911112222");
		click(save);
		// 地址要从选址页选来，带着坐标
		assertEquals("无法获取您的位置，请重试", ShadowToast.getTextOfLatestToast());
		assertEquals(0, recipients(userId).length());
	}

	// ---- 选址页 ----

	@Test
	public void thePickerShowsTheCurrentPlaceNearbyAndSavedAddresses() throws Exception {
		String userId = newUser();
		addRecipient(userId, "王五", 0, "60", 0, "上海市静安区乌鲁木齐中路12号", "5楼");
		standAt(31.2110, 121.4621);
		Activity picker = openPicker();
		ListView saved = (ListView) picker.findViewById(R.id.listview_object);
		// The saved-address list counts its header row, so one recipient gives a count of 2.
		waitFor(() -> saved.getAdapter().getCount() == 2);
		ShadowLooper.idleMainLooper();
		assertEquals("上海市黄浦区瑞金二路197号", ((TextView) picker.findViewById(R.id.tv_address)).getText().toString());
		assertEquals("上海市黄浦区瑞金二路", ((TextView) picker.findViewById(R.id.tv_area)).getText().toString());
		assertEquals("常用地址", text(saved.getChildAt(0), R.id.text));
		// A saved row shows name, sex title and phone on one line, and the address plus house
		// number, separated by a space, on the next.
		assertEquals("王五　女士　13812345678", text(saved.getChildAt(1), R.id.tv_address));
		assertEquals("上海市静安区乌鲁木齐中路12号 5楼", text(saved.getChildAt(1), R.id.tv_area));
		ListView nearby = (ListView) picker.findViewById(R.id.listview);
		assertEquals("附近地址", text(nearby.getChildAt(0), R.id.text));
		assertEquals("上海交通大学医学院附属瑞金医院", text(nearby.getChildAt(1), R.id.tv_address));

		// Picking a nearby place finishes the picker with RESULT_OK and returns name, address and
		// coordinates as strings.
		nearby.performItemClick(nearby.getChildAt(1), 1, 0);
		assertTrue(picker.isFinishing());
		Intent picked = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("上海交通大学医学院附属瑞金医院", picked.getStringExtra("name"));
		assertEquals("黄浦区瑞金二路197号", picked.getStringExtra("address"));
		assertEquals("121.4621", picked.getStringExtra("locationX"));
		// The latitude 31.2110 comes back as "31.211", the way Java prints that double.
		assertEquals("31.211", picked.getStringExtra("locationY"));
	}

	@Test
	public void recentAddressesComeBackAndCanBeCleared() throws Exception {
		newUser();
		standAt(31.2110, 121.4621);
		Activity first = openPicker();
		waitFor(() -> ((TextView) first.findViewById(R.id.tv_address)).length() > 0);
		// Picking the current place also records it as a recent address, which the second picker
		// then shows.
		click(first.findViewById(R.id.now_area_view));
		assertEquals("上海市黄浦区瑞金二路197号", shadowOf(first).getResultIntent().getStringExtra("name"));

		Activity picker = openPicker();
		ListView sug = (ListView) picker.findViewById(R.id.listview_sug);
		// Focusing the empty search box shows the history list with its header row.
		picker.findViewById(R.id.searchkey).requestFocus();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, sug.getVisibility());
		assertEquals("搜索历史", text(sug.getChildAt(0), R.id.text));
		assertEquals("上海市黄浦区瑞金二路197号", text(sug.getChildAt(1), R.id.tv_address));
		// Clearing empties both the adapter and the rows kept through AddressSqliteCRUD.
		click(picker.findViewById(R.id.btn_clear_all));
		assertEquals(0, sug.getAdapter().getCount());
		assertEquals(0, new AddressSqliteCRUD(picker).find().size());
	}

	@Test
	public void aKeywordSearchInTheCityReturnsThePickedPlace() throws Exception {
		newUser();
		standAt(31.2110, 121.4621);
		Activity picker = openPicker();
		EditText key = (EditText) picker.findViewById(R.id.searchkey);
		key.setText("华山");
		ShadowLooper.idleMainLooper();
		ListView sug = (ListView) picker.findViewById(R.id.listview_sug);
		// The keyword gives exactly one suggestion; clicking it returns that place as the picker's
		// result.
		assertEquals(1, sug.getAdapter().getCount());
		assertEquals("复旦大学附属华山医院", text(sug.getChildAt(0), R.id.tv_address));
		sug.performItemClick(sug.getChildAt(0), 0, 0);
		Intent picked = shadowOf(picker).getResultIntent();
		assertEquals("复旦大学附属华山医院", picked.getStringExtra("name"));
		assertEquals("静安区乌鲁木齐中路12号", picked.getStringExtra("address"));
		assertEquals("121.441", picked.getStringExtra("locationX"));
	}

	@Test
	public void searchAndLocationFailuresAreToldToTheUser() throws Exception {
		newUser();
		// No location was set for this test, so the picker opens with the location-failure toast.
		Activity picker = openPicker();
		assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
		((EditText) picker.findViewById(R.id.searchkey)).setText("火星基地");
		ShadowLooper.idleMainLooper();
		assertEquals("未找到结果", ShadowToast.getTextOfLatestToast());
		// A search with no results only shows a toast and leaves the picker open.
		assertFalse(picker.isFinishing());
	}

	@Test
	public void thePickerClosedBeforeItsWindowHadFocusIsDestroyed() throws Exception {
		newUser();
		// setup brings the picker up to resumed; it is finished at once and then driven through
		// pause, stop and destroy.
		org.robolectric.android.controller.ActivityController<Ecare_HG_Activity_PoiSearch> picker =
				org.robolectric.Robolectric.buildActivity(Ecare_HG_Activity_PoiSearch.class).setup();
		picker.get().finish();
		picker.pause().stop().destroy();
		assertTrue(picker.get().isDestroyed());
	}

	// ---- 工具 ----

	/** 从新增表单的“服务地址”打开选址页 */
	private static Activity openPicker() {
		// The picker is started from an add form's service-area button, so a form is opened first
		// and its started intent is taken.
		Intent add = new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_ServiceObjectEdit.class);
		add.putExtra("isAdd", "true");
		Activity form = open(add);
		form.findViewById(R.id.btn_service_area).performClick();
		Activity picker = open(shadowOf(form).getNextStartedActivity());
		assertEquals(Ecare_HG_Activity_PoiSearch.class, picker.getClass());
		// Idling for a second lets the picker's startup work run before the caller reads it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return picker;
	}

	/** 在表单上点“服务地址”，在选址页点当前位置，把结果交回表单 */
	private static void pickCurrentPlace(Activity form) {
		form.findViewById(R.id.btn_service_area).performClick();
		Intent pick = shadowOf(form).getNextStartedActivity();
		Activity picker = open(pick);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Waits until the current address is shown, since tapping now_area_view only returns a
		// place once one is known.
		waitFor(() -> ((TextView) picker.findViewById(R.id.tv_address)).length() > 0);
		click(picker.findViewById(R.id.now_area_view));
		// Passes the picker's own result code and intent back to the form, which fills in the area
		// and house fields from them.
		shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** 设备最近一次定位在这里 */
	private static void standAt(double lat, double lng) {
		// Grants both location permissions and sets a recent last-known network location, which is
		// what the picker reads at startup.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** 手指按住一行横滑过大半行宽再松开 */
	private static void swipe(ListView lv, View row) {
		// Touches at the row's vertical middle, starting at x=5, then moves to 40% and 80% of the
		// row width over 150 ms; for a 1000-pixel row, that is x=400 and x=800.
		int y = row.getTop() + row.getHeight() / 2;
		int w = row.getWidth();
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.4f, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, w * 0.8f, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, w * 0.8f, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Gets the recipient list from the server's list route, parses the Message body as JSON and
	 * returns its "result" array.
	 */
	private static JSONArray recipients(String userId) throws Exception {
		return new JSONObject(JsonObjectFactory.GET(
				ServerRule.ensureStarted().baseUrl() + "service/userArchives/list/" + userId).Message)
				.getJSONArray("result");
	}
}
