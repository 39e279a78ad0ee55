/*
 * Robolectric tests drive the escort booking form, its hospital picker with a district filter, and
 * the city list against a local test server started by ServerRule. They then check both what the
 * screens show and what the server stored. Each screen is opened from the intent the previous one
 * started. A picker's result is handed back to its caller through receiveResult, because
 * Robolectric does not deliver activity results on its own. waitFor polls until asynchronous loads
 * have filled the adapters. The tests share one server, so those that log in each use a different
 * phone number to keep their orders apart.
 */
package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.loggedIn;
import static testutil.Screens.next;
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
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import ecare.server.EcareServer;
import factory.JsonObjectFactory;
import testutil.ServerRule;

/** Hospital escort booking (陪诊) with its hospital and district pickers; the city list. */
@RunWith(RobolectricTestRunner.class)
public class EscortBookingTest {

	/** Picks row `row` of a list screen and hands its result back to the screen that opened it. */
	static void pick(Activity caller, Intent started, Activity picker, ListView list, int row) {
		// The adapter is filled asynchronously, so the row must exist before the click; `row` has
		// to be below the count that finally arrives, or the wait never ends.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
		shadowOf(list).performItemClick(row);
		// Copies the picker's result code and intent into the caller's onActivityResult, which is
		// where the caller updates its fields.
		shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/**
	 * Reads the most recently shown popup, so call it right after the action that opens the popup
	 * you want; a later popup replaces it.
	 */
	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void bookAnEscortFromTheHomePage() throws Exception {
		// The user id is kept to look up the order the server stored for this login.
		String userId = loggedIn("13800000801").getUserId();
		EcareServer server = ServerRule.ensureStarted();
		Activity home = open(Ecare_HG_HomePage.class);
		home.findViewById(R.id.item_1).performClick();
		// item_1 opens its instructions page, and that page's right button opens the booking form.
		Activity web = open(next(home));
		web.findViewById(R.id.btn_right).performClick();
		Activity form = open(next(web));
		// The escort item must reach the diagnosis form rather than the general home-nursing order
		// form.
		assertEquals(Ecare_HG_ServiceObject_DiagnosisOrder.class, form.getClass());

		((EditText) form.findViewById(R.id.user_name_text)).setText("张三丰");
		((EditText) form.findViewById(R.id.user_year_text)).setText("70");
		((EditText) form.findViewById(R.id.user_phone_text)).setText("13800000802");

		// hospital: narrowed to 徐汇区 in the district picker
		form.findViewById(R.id.location_lin).performClick();
		// The intent is kept because receiveResult needs the exact intent the form started.
		Intent locIntent = next(form);
		Activity loc = open(locIntent);
		loc.findViewById(R.id.locatoin).performClick();
		Intent districtIntent = next(loc);
		Activity district = open(districtIntent);
		ListView areas = (ListView) district.findViewById(android.R.id.list);
		// Picking row 2 of the district list changes the picker label to the city and district,
		// and reloads the hospitals for that district.
		pick(loc, districtIntent, district, areas, 2);
		assertEquals("上海-徐汇区", ((TextView) loc.findViewById(R.id.locatoin1)).getText().toString());
		ListView hospitals = ((android.app.ListActivity) loc).getListView();
		// Waiting for exactly two rows shows that the filtered list, not the unfiltered one, has
		// arrived before a row is picked.
		waitFor(() -> hospitals.getAdapter() != null && hospitals.getAdapter().getCount() == 2);
		// Row 1 of the filtered list is the hospital the server later records with hospitalId 4.
		pick(form, locIntent, loc, hospitals, 1);
		assertEquals("上海市第六人民医院", ((TextView) form.findViewById(R.id.tv_hospitalName)).getText().toString());

		// date: the first of the next seven days; start time: the wheel's first entry
		form.findViewById(R.id.select_serve_time).performClick();
		ListView days = (ListView) popup().findViewById(R.id.listView);
		// The date popup offers seven days; the first one's text is kept, because the summary and
		// the stored order must repeat it exactly.
		assertEquals(7, days.getAdapter().getCount());
		String day = (String) days.getAdapter().getItem(0);
		shadowOf(days).performItemClick(0);
		// Confirming the time wheel without moving it takes its first entry, which the next line
		// expects to be 07:00.
		form.findViewById(R.id.btn_service_time).performClick();
		popup().findViewById(R.id.btn_confirm).performClick();
		assertEquals("07:00", ((TextView) form.findViewById(R.id.time_start_text)).getText().toString());

		form.findViewById(R.id.btn_confirm).performClick();
		// The summary popup appears only after validation and a load, so the test waits until its
		// toolbar text view exists.
		waitFor(() -> popup().findViewById(R.id.tv_toolbar) != null);
		View summary = popup();
		assertEquals("无需耗材。请带好身份证、医保卡和既往病历。", ((TextView) summary.findViewById(R.id.tv_toolbar)).getText().toString());
		assertEquals(day, ((TextView) summary.findViewById(R.id.tv_time)).getText().toString());
		summary.findViewById(R.id.btn_confirm).performClick();
		// Confirming the summary creates the order and then starts the care-worker list;
		// waitForNext polls for that start.
		assertEquals(Ecare_HG_ServicePersonnel_List.class.getName(), waitForNext(form).getComponent().getClassName());
		// latestOrderId finds the order just created for this user, and every stored field must
		// match what the form showed.
		JSONObject order = server.orderInfo(server.latestOrderId(userId));
		assertEquals("上海市第六人民医院", order.getString("hospitalName"));
		// optString reads the id as text, whatever JSON type the server stored it as.
		assertEquals("4", order.optString("hospitalId"));
		assertEquals(day, order.getString("serviceDate"));
		assertEquals("07:00", order.getString("beginTime"));
	}

	@Test
	public void pickACity() throws Exception {
		ServerRule.ensureStarted();
		// The city list needs no login.
		Activity cities = open(Ecaer_HG_SelectCityActivity.class);
		ListView list = (ListView) cities.findViewById(R.id.listview_city);
		// The server's city list has six entries.
		waitFor(() -> list.getAdapter().getCount() == 6);
		assertEquals("上海", list.getAdapter().getItem(0));
		// 滚动时复用的行（这里是第一行的）也显示这一行的城市
		View reused = list.getAdapter().getView(3, list.getAdapter().getView(0, null, list), list);
		// Building row 3 into row 0's recycled view must still show row 3's city, so the adapter
		// has to overwrite a reused row's text.
		assertEquals("深圳", ((TextView) reused.findViewById(R.id.city_name)).getText().toString());
		// Tapping row 1 sets result code 200 with the chosen city in the "city" extra.
		shadowOf(list).performItemClick(1);
		assertEquals(200, shadowOf(cities).getResultCode());
		assertEquals("北京", shadowOf(cities).getResultIntent().getStringExtra("city"));
	}

	/**
	 * Opens the escort form directly with the extras the instructions page would pass, skipping
	 * the home and instructions screens.
	 */
	static Activity form(String phone) {
		loggedIn(phone);
		return open(new Intent(RuntimeEnvironment.getApplication(), Ecare_HG_ServiceObject_DiagnosisOrder.class)
				.putExtra("itemName", "陪诊").putExtra("itemId", 1));
	}

	/**
	 * Each refused confirm shows one toast, so the latest toast names the first field that failed.
	 */
	static void confirmRefused(Activity form, String toast) {
		form.findViewById(R.id.btn_confirm).performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMissingStarredFieldIsRefusedInTheCodesOrder() throws Exception {
		Activity form = form("13800000803");
		// userId looks up the server's id for this phone number, so the last check can confirm no
		// order was created.
		String userId = ServerRule.ensureStarted().userId("13800000803");
		// With every field empty, the name-length check is the first to fail.
		confirmRefused(form, "名称不能小于两个字符");
		((EditText) form.findViewById(R.id.user_name_text)).setText("王五");
		// Once a name is given, the missing hospital is the next refusal.
		confirmRefused(form, "请填写需要陪诊的医院");
		form.findViewById(R.id.location_lin).performClick();
		Intent locIntent = shadowOf(form).getNextStartedActivity();
		Activity loc = open(locIntent);
		// Any hospital will do here; row 5 needs at least six rows, and the unfiltered list has
		// eight.
		pick(form, locIntent, loc, ((android.app.ListActivity) loc).getListView(), 5);
		((EditText) form.findViewById(R.id.user_phone_text)).setText("1380000");
		// Seven digits is too short for a phone number.
		confirmRefused(form, "请输入正确的手机号码");
		((EditText) form.findViewById(R.id.user_phone_text)).setText("13800000804");
		// With a valid phone, the missing service date is refused next.
		confirmRefused(form, "请选择服务日期");
		form.findViewById(R.id.select_serve_time).performClick();
		// Picks the last of the seven days.
		shadowOf((ListView) popup().findViewById(R.id.listView)).performItemClick(6);
		// With a date chosen, the missing age and start time are covered by one generic
		// starred-field toast.
		confirmRefused(form, "带星号项为必填字段，请完善");
		((EditText) form.findViewById(R.id.user_year_text)).setText("66");
		// Even with the age filled, the unset start time still gives the same generic toast.
		confirmRefused(form, "带星号项为必填字段，请完善");
		// No refused confirm may create an order.
		assertEquals(null, ServerRule.ensureStarted().latestOrderId(userId));
	}

	@Test
	public void aSavedRecipientFillsThePatient() throws Exception {
		Activity form = form("13800000805");
		String userId = ServerRule.ensureStarted().userId("13800000805");
		// Stores a recipient archive straight through the server's endpoint, so the recipient list
		// has one row to pick.
		JsonObjectFactory.HttpPostData(ServerRule.ensureStarted().baseUrl() + "service/userArchives/add",
				new JSONObject().put("userId", userId).put("fullName", "赵奶奶").put("sex", "0").put("age", "81")
						.put("phoneNumber", "13911112223").put("address", "静安寺").put("houseNumber", "5号602")
						.put("locationX", "121.445").put("locationY", "31.223").put("incapableStatus", "2"));
		// The title bar's right button opens the saved recipients list for a result.
		form.findViewById(R.id.btn_right).performClick();
		Intent listIntent = shadowOf(form).getNextStartedActivity();
		Activity recipients = open(listIntent);
		pick(form, listIntent, recipients, (ListView) recipients.findViewById(R.id.list_view), 0);
		assertEquals("赵奶奶", ((EditText) form.findViewById(R.id.user_name_text)).getText().toString());
		assertEquals("81", ((EditText) form.findViewById(R.id.user_year_text)).getText().toString());
		// An archive with sex "0" checks the women radio button.
		assertTrue(((RadioButton) form.findViewById(R.id.women_radio)).isChecked());
	}

	@Test
	public void theDistrictNarrowsTheHospitalList() throws Exception {
		// Without a district filter, the picker shows all eight hospitals.
		android.app.ListActivity loc = (android.app.ListActivity) open(E_caer_Hg_LocChooseActivity.class);
		waitFor(() -> loc.getListAdapter() != null && loc.getListAdapter().getCount() == 8);
		// Two passes run: first a district with no hospitals, then the entry that lifts the
		// filter, which makes the label show only the city.
		String[] districts = { "宝山区", "不限" };
		String[] shown = { "上海-宝山区", "上海" };
		for (int i = 0; i < districts.length; i++) {
			loc.findViewById(R.id.locatoin).performClick();
			Intent pickDistrict = shadowOf(loc).getNextStartedActivity();
			Activity district = open(pickDistrict);
			ListView areas = ((android.app.ListActivity) district).getListView();
			// The district screen lists eleven entries.
			waitFor(() -> areas.getAdapter() != null && areas.getAdapter().getCount() == 11);
			int row = 0;
			// Rows are maps, so the district is found by its areaName rather than by a fixed row
			// number.
			while (!districts[i].equals(((java.util.Map<?, ?>) areas.getAdapter().getItem(row)).get("areaName"))) {
				row++;
			}
			pick(loc, pickDistrict, district, areas, row);
			assertEquals(shown[i], ((TextView) loc.findViewById(R.id.locatoin1)).getText().toString());
			// The first district has no hospitals, so the empty-data view appears; lifting the
			// filter hides it again.
			int visible = i == 0 ? View.VISIBLE : View.GONE;
			waitFor(() -> loc.findViewById(R.id.no_data).getVisibility() == visible);
		}
		// Lifting the filter brings back the full list of eight hospitals.
		waitFor(() -> loc.getListAdapter().getCount() == 8);
	}

	@Test
	public void aDistrictPickedAfterAnOfflineStartLoadsItsHospitals() throws Exception {
		ServerRule.ensureStarted();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is saved so it can be put back after the picker opens.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, the picker's first hospital load finds nothing to connect to.
		shadowOf(cm).setActiveNetworkInfo(null);
		android.app.ListActivity loc = (android.app.ListActivity) open(E_caer_Hg_LocChooseActivity.class);
		// The network is back before the district is chosen, so the district pick itself must
		// trigger a load that now succeeds.
		shadowOf(cm).setActiveNetworkInfo(network);
		loc.findViewById(R.id.locatoin).performClick();
		Intent pickDistrict = shadowOf(loc).getNextStartedActivity();
		Activity district = open(pickDistrict);
		pick(loc, pickDistrict, district, ((android.app.ListActivity) district).getListView(), 2);
		// Row 2 is the same district as in the booking test, which has two hospitals.
		waitFor(() -> loc.getListAdapter() != null && loc.getListAdapter().getCount() == 2);
	}
}
