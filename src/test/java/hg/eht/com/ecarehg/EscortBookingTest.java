package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;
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
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ecare.server.EcareServer;
import testutil.ServerRule;

/** Hospital escort booking (陪诊) and the pickers it uses. */
@RunWith(RobolectricTestRunner.class)
public class EscortBookingTest {

	/** Picks row `row` of a list screen and hands its result back to the screen that opened it. */
	static void pick(Activity caller, Intent started, Activity picker, ListView list, int row) {
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > row);
		shadowOf(list).performItemClick(row);
		shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void bookAnEscortFromTheHomePage() throws Exception {
		String userId = loggedIn("13800000801").getUserId();
		EcareServer server = ServerRule.ensureStarted();
		Activity home = open(Ecare_HG_HomePage.class);
		home.findViewById(R.id.item_1).performClick();
		Activity web = open(next(home));
		web.findViewById(R.id.btn_right).performClick();
		Activity form = open(next(web));
		assertEquals(Ecare_HG_ServiceObject_DiagnosisOrder.class, form.getClass());

		((EditText) form.findViewById(R.id.user_name_text)).setText("张三丰");
		((EditText) form.findViewById(R.id.user_year_text)).setText("70");
		((EditText) form.findViewById(R.id.user_phone_text)).setText("13800000802");

		// hospital: narrowed to 徐汇区 in the district picker
		form.findViewById(R.id.location_lin).performClick();
		Intent locIntent = next(form);
		Activity loc = open(locIntent);
		loc.findViewById(R.id.locatoin).performClick();
		Intent districtIntent = next(loc);
		Activity district = open(districtIntent);
		ListView areas = (ListView) district.findViewById(android.R.id.list);
		pick(loc, districtIntent, district, areas, 2);
		assertEquals("上海-徐汇区", ((TextView) loc.findViewById(R.id.locatoin1)).getText().toString());
		ListView hospitals = ((android.app.ListActivity) loc).getListView();
		waitFor(() -> hospitals.getAdapter() != null && hospitals.getAdapter().getCount() == 2);
		pick(form, locIntent, loc, hospitals, 1);
		assertEquals("上海市第六人民医院", ((TextView) form.findViewById(R.id.tv_hospitalName)).getText().toString());

		// date: the first of the next seven days; start time: the wheel's first entry
		form.findViewById(R.id.select_serve_time).performClick();
		ListView days = (ListView) popup().findViewById(R.id.listView);
		assertEquals(7, days.getAdapter().getCount());
		String day = (String) days.getAdapter().getItem(0);
		shadowOf(days).performItemClick(0);
		form.findViewById(R.id.btn_service_time).performClick();
		popup().findViewById(R.id.btn_confirm).performClick();
		assertEquals("07:00", ((TextView) form.findViewById(R.id.time_start_text)).getText().toString());

		form.findViewById(R.id.btn_confirm).performClick();
		waitFor(() -> popup().findViewById(R.id.tv_toolbar) != null);
		View summary = popup();
		assertEquals("无需耗材。请带好身份证、医保卡和既往病历。", ((TextView) summary.findViewById(R.id.tv_toolbar)).getText().toString());
		assertEquals(day, ((TextView) summary.findViewById(R.id.tv_time)).getText().toString());
		summary.findViewById(R.id.btn_confirm).performClick();
		assertEquals(Ecare_HG_ServicePersonnel_List.class.getName(), waitForNext(form).getComponent().getClassName());
		JSONObject order = server.orderInfo(server.latestOrderId(userId));
		assertEquals("上海市第六人民医院", order.getString("hospitalName"));
		assertEquals(day, order.getString("serviceDate"));
		assertEquals("07:00", order.getString("beginTime"));
	}

	@Test
	public void pickACity() throws Exception {
		Activity cities = open(Ecaer_HG_SelectCityActivity.class);
		ListView list = (ListView) cities.findViewById(R.id.listview_city);
		waitFor(() -> list.getAdapter().getCount() == 6);
		assertEquals("上海", list.getAdapter().getItem(0));
		shadowOf(list).performItemClick(1);
		assertEquals(200, shadowOf(cities).getResultCode());
		assertEquals("北京", shadowOf(cities).getResultIntent().getStringExtra("city"));
	}
}
