/*
 * Robolectric tests for the advert splash, the second guide, the crash screens, the gift tabs,
 * chat-room applications, push handling, the WeChat entry, the area filter and the loading popup.
 * Each test opens a screen through Screens.open and acts on it with clicks, key events or touch
 * events. It then advances the main looper or polls with waitFor so timers and background requests
 * can finish, and checks the next started activity or the shown views. Tests that need the backend
 * share the EcareServer from ServerRule.ensureStarted. Push tests go through runPushService, which
 * runs the service the delivery started and collects the screen it opens.
 */
package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.next;
import static testutil.Screens.open;
import static testutil.Screens.waitFor;
import static testutil.Screens.waitForNext;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.umeng.message.PushAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;

import factory.UserClass;
import factory.UserSqliteCRUD;
import hg.eht.com.ecarehg.wxapi.AppRegister;
import hg.eht.com.ecarehg.wxapi.WXEntryActivity;
import ecare.server.EcareServer;
import testutil.Screens;
import testutil.ServerRule;
import ui.loadingDiaLogPopupwindow;
import ui.ExpandTabView.ViewLeftArea;

/**
 * The advert splash, the second guide, crash screens, gifts, chat rooms, push and WeChat; the area
 * filter list and the loading popup.
 */
@RunWith(RobolectricTestRunner.class)
public class RemainingScreensTest {

	/**
	 * One advert as JSON; the first test wraps it in brackets as a one-element cached list, taps
	 * through to its httpUrl and reads back its shareContent.
	 */
	private static final String AD = "{\"imageUrl\":\"http://127.0.0.1:18080/ad.jpg\",\"httpUrl\":\"http://127.0.0.1:18080/mobile/procotol/agreement.html\","
			+ "\"isClick\":\"0\",\"isShare\":\"0\",\"shareTitle\":\"e护通\",\"shareContent\":\"居家护理上门服务\",\"shareIcon\":\"\",\"shareUrl\":\"http://127.0.0.1:18080/\"}";

	/**
	 * The shadow of this application records activities and services started from outside a
	 * particular activity, such as the crash screen and the push service.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void advertSplashTakesTheNewerAdvertCountsDownAndGoesToLogin() throws Exception {
		// The cache is written and saved before the splash opens, so the splash finds a cached
		// list that differs from the shown one.
		AppConfigPG config = AppConfigPG.sharedInstance();
		config.advertCacheList = "[" + AD + "]";
		config.cachePhotoListPreference();

		Activity splash = open(Ecare_HG_SplashAdActivity.class);
		// the cached list differs from the shown one, so it becomes the shown one and is kept
		assertEquals("[" + AD + "]", AppConfigPG.sharedInstance().advertList);
		// Advancing the looper clock two seconds runs the countdown's posted ticks; at that point
		// the skip label must read 3.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("跳过 3", ((TextView) splash.findViewById(R.id.next_button)).getText().toString());
		// A further 3.5 s, 5.5 s in all, lets the countdown end; with no stored user it starts the
		// login screen.
		ShadowLooper.idleMainLooper(3500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(Ecare_HG_Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// a tap on the advert opens its page, which shares it through the social stand-in
		Activity again = open(Ecare_HG_SplashAdActivity.class);
		again.findViewById(R.id.next_detail).performClick();
		Intent adPage = shadowOf(again).getNextStartedActivity();
		assertEquals("http://127.0.0.1:18080/mobile/procotol/agreement.html", adPage.getStringExtra("url"));
		Activity web = open(adPage);
		// The right bar button shares the advert; the check reads the content set for the WEIXIN
		// medium of the service with that descriptor.
		web.findViewById(R.id.btn_right_bar).performClick();
		assertEquals("居家护理上门服务", UMServiceFactory.getUMSocialService("hg.eht.com.serve")
				.getShareMedia(SHARE_MEDIA.WEIXIN).getShareContent());
	}

	@Test
	public void advertSplashWithAStoredUserSkipsStraightHome() {
		// A stored user makes the skip button lead home with the extra key "yes" instead of to
		// login.
		Screens.loggedIn("13900000120");
		Activity splash = open(Ecare_HG_SplashAdActivity.class);
		splash.findViewById(R.id.next_button).performClick();
		Intent home = shadowOf(splash).getNextStartedActivity();
		assertEquals(Ecare_HG_HomePage.class.getName(), home.getComponent().getClassName());
		assertEquals("yes", home.getStringExtra("key"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void advertScreensLeaveOnTheBackKeyOnlyAndTheCountdownWaitsWhileTheSplashIsAway() {
		// A controller keeps the same splash instance so it can be paused, stopped and brought
		// back.
		ActivityController<Ecare_HG_SplashAdActivity> controller = Robolectric.buildActivity(Ecare_HG_SplashAdActivity.class).setup();
		Activity splash = controller.get();
		// Volume-up is ignored: no screen starts, so only the back key leaves.
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(shadowOf(splash).getNextStartedActivity());
		// the home key stops the countdown; it goes on when the splash comes back
		controller.pause().stop();
		// Six seconds is more than the 5.5 s that finished the countdown in the first test, so
		// nothing starting here shows that the countdown is held while the splash is stopped.
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(shadowOf(splash).getNextStartedActivity());
		controller.restart().resume();
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(Ecare_HG_Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

		// The advert page is opened directly with its url extra; back is the key that starts login
		// and finishes it.
		Activity web = open(new Intent(app, E_care_HG_AdWebActivity.class).putExtra("url", "http://127.0.0.1:18080/mobile/procotol/agreement.html"));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(web.isFinishing());
		assertNull(shadowOf(web).getNextStartedActivity());
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Ecare_HG_Login.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
		assertTrue(web.isFinishing());
	}

	@Test
	public void secondGuideLeadsHomeFromTheRightOfItsLastPage() {
		Activity guide = open(Ecaer_HG_OneGuideActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		// The guide has two pages; the touch below is made on the second one.
		assertEquals(2, pager.getAdapter().getCount());
		// Jumps without animation, then idles so the pager settles on the last page before the
		// touch.
		pager.setCurrentItem(1, false);
		ShadowLooper.idleMainLooper();
		long now = SystemClock.uptimeMillis();
		// A touch that starts at x 310 and moves right to 320 on the last page.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 310, 100, 0));
		// the rest of the same touch opens no second home page
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 320, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 320, 100, 0));
		// next takes the one home intent; the empty queue afterwards shows the move and up events
		// started no second home page.
		assertEquals(Ecare_HG_HomePage.class.getName(), next(guide).getComponent().getClassName());
		assertNull(shadowOf(guide).getNextStartedActivity());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void aCrashOpensTheCrashScreenWhoseButtonRestartsAtHome() throws Exception {
		// The exception is thrown on its own thread so it goes uncaught; join waits for it, so the
		// crash screen's intent is already recorded on the application before the check.
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("测试崩溃");
		});
		worker.start();
		worker.join();
		Intent crash = shadowOf(app).getNextStartedActivity();
		assertEquals(E_care_HG_CrashView.class.getName(), crash.getComponent().getClassName());
		Activity view = open(crash);
		view.findViewById(R.id.btn_confirm).performClick();
		assertEquals(Ecare_HG_HomePage.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

		// The second crash screen has its own button, which leads to the splash rather than home.
		Activity twin = open(Ecaer_HG_ProgramCrash.class);
		twin.findViewById(R.id.btn_cancel).performClick();
		assertEquals(Ecaer_HG_SplashActivity.class.getName(), shadowOf(twin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void giftTabsSwitchTheirFragments() {
		FragmentActivity gifts = (FragmentActivity) open(Ecare_HG_SendgiftActivity.class);
		android.support.v4.app.FragmentManager fm = gifts.getSupportFragmentManager();
		((RadioButton) gifts.findViewById(R.id.sendgift)).setChecked(true);
		ShadowLooper.idleMainLooper();
		// "sendgift" hides the search fragment and shows the setting one; "Mygift" does the
		// reverse.
		assertTrue(fm.findFragmentById(R.id.fragement_search).isHidden());
		assertFalse(fm.findFragmentById(R.id.fragement_setting).isHidden());
		((RadioButton) gifts.findViewById(R.id.Mygift)).setChecked(true);
		ShadowLooper.idleMainLooper();
		assertFalse(fm.findFragmentById(R.id.fragement_search).isHidden());
		assertTrue(fm.findFragmentById(R.id.fragement_setting).isHidden());
	}

	@Test
	public void chatRoomApplicationIsAnsweredByAPushThatOpensTheDialog() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		UserClass user = Screens.loggedIn("13900000121");
		Activity clinics = open(Ecare_HGclinics.class);
		clinics.findViewById(R.id.clinics_bnt).performClick();
		Intent items = waitForNext(clinics);
		// The click has stored a 32-character server token for the logged-in user before the next
		// screen opens.
		assertEquals(32, new UserSqliteCRUD(app).query().getServetoken().length());

		Activity departments = open(items);
		ListView list = ((android.app.ListActivity) departments).getListView();
		// Row 1's search finishes first, so the second search below starts after a completed one.
		list.performItemClick(list.getChildAt(1), 1, 1);
		waitForNext(departments);
		// a second search lists only its own department's rooms
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity rooms = open(waitForNext(departments));
		ListView roomList = ((android.app.ListActivity) rooms).getListView();
		// Two rooms belong to the department at row 0.
		assertEquals(2, roomList.getAdapter().getCount());
		roomList.getChildAt(0).findViewById(R.id.consulting_join).performClick();
		// the loading dialog shows while the application is sent, and the reply closes it
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Waits for both: the server has the application and the loading dialog has closed.
		waitFor(() -> !server.chatApplications().isEmpty() && !loading.isShowing());
		JSONObject apply = server.chatApplications().get(0);
		assertEquals(user.getUserId(), apply.getString("fromUserId"));

		// the chat-room side answers; the push stand-in delivers it to the service clinics set
		String body = server.answerChat(apply.getString("chatroomId"), user.getUserId(), "1");
		// deliver returns true when the message is accepted and the clinics' push service is
		// started.
		assertTrue(PushAgent.getInstance(app).deliver(body));
		Activity dialog = open(runPushService());
		// The dialog text is the status "1" followed by the room id.
		assertEquals("1" + apply.getString("chatroomId"), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void aFailedTokenRequestClosesTheLoadingDialog() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		Activity clinics = open(Ecare_HGclinics.class);
		// Stopped after the screen opens so only the token request fails; the finally block
		// restarts it for later tests sharing the server.
		server.stop();
		try {
			clinics.findViewById(R.id.clinics_bnt).performClick();
			android.app.Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			waitFor(() -> !loading.isShowing());
			// A failed request closes the dialog and opens no screen.
			assertNull(shadowOf(clinics).getNextStartedActivity());
		} finally {
			server.start();
		}
	}

	@Test
	public void aPushWithoutStatusAndRoomOpensNothing() throws Exception {
		PushAgent agent = PushAgent.getInstance(app);
		// Without enabling and naming the service class, a delivered message starts no
		// MyPushIntentService.
		agent.enable();
		agent.setPushIntentServiceClass(MyPushIntentService.class);
		agent.deliver("{\"body\":{\"title\":\"通知\",\"text\":\"无字段\"},\"extra\":{}}");
		// With no statusCode or chatroomId in extra, runPushService waits its three seconds and
		// returns null.
		assertNull(runPushService());
		agent.deliver("{\"body\":{\"title\":\"通知\"},\"extra\":{\"statusCode\":\"0\",\"chatroomId\":\"7\"}}");
		Intent shown = runPushService();
		// Both extra fields are passed on unchanged as intent extras.
		assertEquals("0", shown.getStringExtra("statusCode"));
		assertEquals("7", shown.getStringExtra("chatroomId"));
	}

	@Test
	public void weChatEntryAndRegisterReceiverAreDeclaredAndRun() {
		// The manifest must declare AppRegister for this action within the app's own package.
		List<android.content.pm.ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
				new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP").setPackage(app.getPackageName()), 0);
		assertEquals(AppRegister.class.getName(), receivers.get(0).activityInfo.name);
		// An empty intent must not make the receiver throw.
		new AppRegister().onReceive(app, new Intent());
		Activity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
		// The entry activity finishes itself during setup.
		assertTrue(entry.isFinishing());
	}

	@Test
	public void areaFilterListShowsTheCityDistrictsOnceFetched() {
		ServerRule.ensureStarted();
		// This screen only hosts the area view, which replaces its content.
		Activity screen = open(Ecaer_Hg_AboutWeActivity.class);
		ViewLeftArea area = new ViewLeftArea(screen);
		screen.setContentView(area);
		ListView list = (ListView) area.findViewById(R.id.listView);
		// Eleven rows: "不限" at row 0, then ten districts fetched from the server.
		waitFor(() -> list.getCount() == 11);
		ShadowLooper.idleMainLooper();
		String[] picked = new String[2];
		// An array collects both values because the lambda can write only to effectively final
		// variables.
		area.setOnSelectListener((value, text) -> {
			picked[0] = value;
			picked[1] = text;
		});
		list.getChildAt(1).performClick();
		// Row 1, the first district, gives the code 310101 with its name.
		assertEquals("310101 黄浦区", picked[0] + " " + picked[1]);
		assertEquals("不限", list.getAdapter().getItem(0));
	}

	/** Shown again 1.5 s after an early dismissal, the loading popup still stays its ten seconds. */
	@Test
	public void loadingPopupShownAgainClosesTenSecondsLater() {
		Activity screen = open(Ecaer_Hg_AboutWeActivity.class);
		View anchor = screen.getWindow().getDecorView();
		loadingDiaLogPopupwindow popup = new loadingDiaLogPopupwindow(screen);
		popup.showAtLocation(anchor, Gravity.TOP, 0, 0);
		// The popup's timer is measured by the wall clock, so the test waits in real time rather
		// than advancing the looper.
		waitMillis(1500);
		popup.dismiss();
		popup.showAtLocation(anchor, Gravity.TOP, 0, 0);
		long shown = System.currentTimeMillis();
		waitMillis(7000);
		assertTrue(popup.isShowing());
		waitFor(() -> !popup.isShowing());
		// Allows 500 ms of slack under ten seconds, counted from the second showing.
		assertTrue(System.currentTimeMillis() - shown >= 9500);
	}

	/**
	 * Blocks until the wall clock has passed millis from now, polling through waitFor.
	 */
	private static void waitMillis(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** Runs the push service that the stand-in started; returns the screen it opened, or null. */
	private Intent runPushService() throws Exception {
		// The delivered intent names the service class, loaded by reflection so any push service
		// can be run.
		Intent delivered = shadowOf(app).getNextStartedService();
		@SuppressWarnings("unchecked")
		Class<? extends android.app.Service> service = (Class<? extends android.app.Service>) Class
				.forName(delivered.getComponent().getClassName());
		// Creates the service with that intent and starts it once, with flags 0 and start id 1.
		Robolectric.buildService(service, delivered).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 3000;
		Intent opened;
		// Polls up to three seconds, idling the looper every 20 ms, since the service may open its
		// screen through posted work.
		while ((opened = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return opened;
	}
}
