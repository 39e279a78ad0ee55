/*
 * Robolectric tests for the invitation QR and share screen, the four reward lists and the
 * real-name certification forms, run against the shared EcareServer. Helpers build the data the
 * screens need: inviter stores a user with the server's invitation code, registerInvited adds
 * invitees, and finishedOrder drives an order through the server's endpoints and hooks. Tests then
 * open the screens and poll with waitFor, because requests answer on other threads. rows counts
 * list entries and pull imitates a pull-to-refresh. photo, fill and the submit helpers work the
 * certification forms. serverDown swaps the backend for no server or a status-only one and always
 * restarts it, so later tests keep their backend.
 */
package hg.eht.com.ecarehg;

import static hg.eht.com.ecarehg.WalletTest.row;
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
import java.net.InetSocketAddress;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import ecare.server.EcareServer;
import factory.FileUtil;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;
import testutil.Screens;
import testutil.ServerRule;

/** The QR and share screen, the four reward lists, real-name certification. */
@RunWith(RobolectricTestRunner.class)
public class RewardsCertificationTest {

	private static final String ID = "11010519491231002X"; // 倒数第二位 2：女

	/**
	 * Each test instance starts the shared server or reuses it before any helper calls it.
	 */
	private final EcareServer server = ServerRule.ensureStarted();

	/** A logged-in user whose stored row carries the invitation code, as the login stores it. */
	private UserClass inviter(String phone) {
		UserClass user = loggedIn(phone);
		serveSqliteCRUD crud = new serveSqliteCRUD(RuntimeEnvironment.getApplication());
		// The row is deleted and inserted again so the stored user carries the invitation code
		// read from the server; the QR, share and reward screens use that code.
		crud.delete(user.getUserId());
		user.setInvitationCode(server.userInfo(user.getUserId()).optString("invitationCode"));
		crud.insert(user);
		return user;
	}

	private static JSONObject post(String path, JSONObject body) throws Exception {
		// Fails the test with the exchange's ErrorMessage when ErrorCode is not 0; otherwise
		// parses the reply body.
		factory.JSONExchange x = JsonObjectFactory.HttpPostData(ServerRule.ensureStarted().baseUrl() + path, body);
		assertEquals(x.ErrorMessage, 0, (int) x.ErrorCode);
		return new JSONObject(x.Message);
	}

	/** The invitee books a home visit, picks the first care worker, pays, is served and confirms. */
	private void finishedOrder(String inviteeId, String phone) throws Exception {
		// Order matters: create, confirm the first offered worker, pay, start the service, then
		// the user confirms the finish.
		post("service/order/createOrder", new JSONObject().put("userId", inviteeId).put("itemId", "2").put("orderType", "1")
				.put("serviceDate", "2026-12-30").put("fullName", "李四").put("phoneNumber", phone).put("beginTime", "09:00")
				.put("address", "上海市徐汇区"));
		// The server hook supplies the new order's id, which createOrder's reply is not read for.
		String orderId = server.latestOrderId(inviteeId);
		String worker = post("service/order/queryOrderStaff2", new JSONObject().put("userId", inviteeId)).getJSONObject("result")
				.getJSONObject("orderInfo").getJSONArray("staffList").getJSONObject(0).getString("paramedicId");
		post("service/order/userConfirmOrder", new JSONObject().put("orderId", orderId).put("paramedicId", worker));
		// Payment and the start of service are server hooks, not user requests.
		server.paymentNotice(orderId);
		server.workerStartsService(orderId);
		post("service/order/userConfirmFinish", new JSONObject().put("orderId", orderId));
	}

	private static int rows(Activity list) {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		// A list not yet loaded has no adapter and counts 0; footer views are left out of the
		// count.
		return view.getAdapter() == null ? 0 : view.getAdapter().getCount() - view.getFooterViewsCount();
	}

	@Test
	public void qrScreenShowsTheCodeAndSharesTheInvitationLink() throws Exception {
		UserClass user = inviter("13800001101");
		Activity centre = open(Ecare_HG_Personalinformation.class);
		centre.findViewById(R.id.QR_Code).performClick();
		Activity rewards = open(next(centre));
		assertEquals(Ecaer_HG_RewardsActivity.class, rewards.getClass());
		ImageView qr = (ImageView) rewards.findViewById(R.id.image);
		// Waits until the image holds a drawable with an intrinsic width of 232.
		waitFor(() -> qr.getDrawable() != null && qr.getDrawable().getIntrinsicWidth() == 232);
		UMSocialService share = UMServiceFactory.getUMSocialService("hg.eht.com.ecarehg");
		// The count before the click lets the check require exactly one more opened share.
		int opened = share.getOpenShareCount();
		rewards.findViewById(R.id.Share).performClick();
		assertEquals(opened + 1, share.getOpenShareCount());
		// The link is the share_url string, the role page path and the user's invitation code;
		// each of the four media must target it.
		String link = rewards.getString(R.string.share_url) + "mobile/select_role.html?recommendCode=" + user.getInvitationCode();
		for (SHARE_MEDIA media : new SHARE_MEDIA[] { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE }) {
			assertEquals(link, share.getShareMedia(media).getTargetUrl());
		}
	}

	/** Six people register with the code (pages of five); one of them finishes an order. */
	@Test
	public void rewardListsPageTheInviteesAndTheirOrders() throws Exception {
		UserClass user = inviter("13800001102");
		String firstInvitee = null;
		for (int i = 0; i < 6; i++) {
			// Phones run 13900001100 to 13900001105; the first id is kept for the order later.
			String id = server.registerInvited("1390000110" + i, "123456", user.getInvitationCode());
			firstInvitee = firstInvitee == null ? id : firstInvitee;
		}
		Activity people = open(Ecaer_HG_RePriceActivity.class);
		// The first page holds five rows; load-more brings the sixth and then disables itself.
		waitFor(() -> rows(people) == 5);
		Button more = (Button) people.findViewById(R.id.loadMoreButton);
		more.performClick();
		waitFor(() -> rows(people) == 6);
		assertFalse(more.isEnabled());
		// Row 0 is the newest invitee: 13900001105 masked as 139****1105.
		assertEquals("139****1105", ((TextView) ((ListView) people.findViewById(android.R.id.list)).getChildAt(0)
				.findViewById(R.id.name)).getText().toString());
		// 下拉刷新从第一页重新取：新邀请的人排在最前
		server.registerInvited("13900001106", "123456", user.getInvitationCode());
		// A refresh fetches page one again, five rows with 13900001106 first, and load-more is
		// enabled again; one more page gives all seven.
		pull((ListView) people.findViewById(android.R.id.list));
		waitFor(() -> rows(people) == 5 && "139****1106".equals(((TextView) ((ListView) people.findViewById(android.R.id.list))
				.getChildAt(0).findViewById(R.id.name)).getText().toString()));
		assertTrue(more.isEnabled());
		more.performClick();
		waitFor(() -> rows(people) == 7);
		people.findViewById(R.id.hostory_text).performClick();
		Activity peopleHistory = open(next(people));
		assertEquals(Ecaer_HG_RePriceHTActivity.class, peopleHistory.getClass());
		// Nothing has moved to history yet, so the empty marker shows.
		waitFor(() -> peopleHistory.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);

		// One finished order by the first invitee gives one row in the order rewards.
		finishedOrder(firstInvitee, "13900001100");
		Activity orders = open(Ecaer_HG_RewardPriceActivity.class);
		waitFor(() -> rows(orders) == 1);
		orders.findViewById(R.id.hostory_text).performClick();
		Activity orderHistory = open(next(orders));
		assertEquals(Ecaer_HG_HTRewardPriceActivity.class, orderHistory.getClass());
		waitFor(() -> orderHistory.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
	}

	/** 加载更多连点两下（第一下的请求还没回来），等下一页和可能跟来的第二个答复 */
	private static void loadMoreTwice(Activity list) throws Exception {
		// The count is taken before the two quick clicks so growth can be seen.
		int before = rows(list);
		Button more = (Button) list.findViewById(R.id.loadMoreButton);
		more.performClick();
		more.performClick();
		waitFor(() -> rows(list) > before);
		// After the first page lands, a short wait and an idle let any second reply arrive before
		// the caller checks that only one page was added.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
	}

	/** 推荐列表和（月份翻过后的）推荐历史每页只取一次；历史下拉后又能加载更多 */
	@Test
	public void peopleListsLoadEachPageOnceAndMoveToTheHistoryWhenTheMonthTurns() throws Exception {
		UserClass user = inviter("13800001107");
		for (int i = 0; i < 6; i++) {
			server.registerInvited("1390000120" + i, "123456", user.getInvitationCode());
		}
		Activity people = open(Ecaer_HG_RePriceActivity.class);
		waitFor(() -> rows(people) == 5);
		loadMoreTwice(people);
		assertEquals(6, rows(people));
		// The month hook moves this user's invitees to the history list.
		server.monthPasses(user.getUserId());
		Activity history = open(Ecaer_HG_RePriceHTActivity.class);
		waitFor(() -> rows(history) == 5);
		loadMoreTwice(history);
		assertEquals(6, rows(history));
		Button more = (Button) history.findViewById(R.id.loadMoreButton);
		assertFalse(more.isEnabled());
		pull((ListView) history.findViewById(android.R.id.list));
		waitFor(() -> rows(history) == 5);
		assertTrue(more.isEnabled());
		more.performClick();
		waitFor(() -> rows(history) == 6);
	}

	/** 被邀请人做完六单：做单奖励每页只取一次；月份翻过后历史记录里是订单收入 */
	@Test
	public void orderRewardListsLoadEachPageOnceAndTheHistoryShowsTheOrderIncome() throws Exception {
		UserClass user = inviter("13800001108");
		// One invitee finishes six orders, six reward rows in pages of five.
		String invitee = server.registerInvited("13900001210", "123456", user.getInvitationCode());
		for (int i = 0; i < 6; i++) {
			finishedOrder(invitee, "13900001210");
		}
		Activity orders = open(Ecaer_HG_RewardPriceActivity.class);
		waitFor(() -> rows(orders) == 5);
		loadMoreTwice(orders);
		assertEquals(6, rows(orders));
		// The latest order's actuallyPayMoney, formatted by FileUtil.formatPrice with a "¥ "
		// prefix, must be what row 0 shows.
		String income = server.orderInfo(server.latestOrderId(invitee)).getString("actuallyPayMoney");
		assertEquals("¥ " + FileUtil.formatPrice(income), row((ListActivity) orders, 0, R.id.money));

		// After the month turns the same income appears at the top of the history.
		server.monthPasses(user.getUserId());
		Activity history = open(Ecaer_HG_HTRewardPriceActivity.class);
		waitFor(() -> rows(history) == 5);
		assertEquals("¥ " + FileUtil.formatPrice(income), row((ListActivity) history, 0, R.id.money));
		loadMoreTwice(history);
		assertEquals(6, rows(history));
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		long t = android.os.SystemClock.uptimeMillis();
		// Down at y 10, moves to 200 and 600, up at 600, 50 ms apart at x 100: a drag downward
		// from the top.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { 10, 200, 600, 600 };
		for (int i = 0; i < actions.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0));
		}
	}

	/** The camera leaves its photo where the screen told it to; the screen shows it. */
	private static void photo(Activity screen, int card, String side) throws Exception {
		// The card opens a popup whose photo button starts the camera for a result.
		screen.findViewById(card).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.btn_headphoto).performClick();
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The same intent is also in the plain started queue; taking it here keeps later next
		// calls from seeing the camera.
		shadowOf(screen).getNextStartedActivity();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// Writes a 320 by 200 JPEG as idcard_photo_<side>.jpg in the public pictures folder, "a"
		// for the front card and "b" for the back.
		FileOutputStream out = new FileOutputStream(new File(dir, "idcard_photo_" + side + ".jpg"));
		Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		// The result carries no data, so the form has to read the file it named.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static void fill(Activity form, String name, String id) throws Exception {
		((EditText) form.findViewById(R.id.name_text)).setText(name);
		((EditText) form.findViewById(R.id.dentity_card_text)).setText(id);
		// The women radio is clicked again on every fill, so the sex stays the same across
		// refills.
		form.findViewById(R.id.women_radio).performClick();
	}

	private static Activity certifyFromTheEditor() {
		Activity editor = open(Ecare_HG_Personalinformation_Edit.class);
		// Waits for both statuses so the click happens after they load; the rejection test shows
		// the click leads to another screen once the status says rejected.
		waitFor(() -> "未认证".equals(((TextView) editor.findViewById(R.id.approve_text)).getText().toString())
				&& "未绑定".equals(((TextView) editor.findViewById(R.id.cardstatus_text)).getText().toString()));
		editor.findViewById(R.id.name_approve).performClick();
		return open(next(editor));
	}

	@Test
	public void certifyWithPhotosThenTheWalletShowsItPendingAndTheDetailsShowIt() throws Exception {
		Screens.mediaStore();
		UserClass user = loggedIn("13800001103");
		Activity form = certifyFromTheEditor();
		assertEquals(Ecaer_HG_QualificationCertification_Many_Activity.class, form.getClass());
		fill(form, "王芳", ID);
		photo(form, R.id.identity_card_z, "a");
		photo(form, R.id.identity_card_f, "b");
		form.findViewById(R.id.submit_bnt).performClick();
		// A successful submit opens the success screen; the server record is then pending with
		// audit status "0".
		Intent done = waitForNext(form);
		assertEquals(Ecaer_HG_BinderCardSuccessActivity.class.getName(), done.getComponent().getClassName());
		JSONObject auth = post("service/userAuth/getAuth1/" + user.getUserId(), new JSONObject()).getJSONObject("result");
		assertEquals("0", auth.getString("auditStatus"));
		assertEquals("0", auth.getString("sex"));
		// Both stored photo names must be uploaded files on the server.
		assertNotNull(server.uploaded(auth.getString("idCardObverse")));
		assertNotNull(server.uploaded(auth.getString("idCardReverse")));

		Activity wallet = open(Ecare_HG_Personalinformation_MyMoney.class);
		// The wallet shows the pending status before the details screen is opened from it.
		waitFor(() -> "审核中".equals(((TextView) wallet.findViewById(R.id.approve_text)).getText().toString()));
		Activity details = open(new Intent(wallet, Ecaer_HG_QualificationCertification_Many_DetailsActivity.class));
		waitFor(() -> "王芳".equals(((TextView) details.findViewById(R.id.name_text)).getText().toString()));
		assertEquals("审核中", ((TextView) details.findViewById(R.id.status_text)).getText().toString());
		assertEquals(ID, ((TextView) details.findViewById(R.id.dentity_card_text)).getText().toString());
		assertEquals("女", ((TextView) details.findViewById(R.id.sex_text)).getText().toString());
		waitFor(() -> ((ImageView) details.findViewById(R.id.img1)).getDrawable() != null
				&& ((ImageView) details.findViewById(R.id.img2)).getDrawable() != null);
	}

	/** Submit is on only for a valid ID number and a name; without both photos nothing is sent. */
	@Test
	public void idNumberCheckAndMissingPhotoAreRefused() throws Exception {
		UserClass user = loggedIn("13800001104");
		Activity form = open(Ecaer_HG_QualificationCertification_Many_Activity.class);
		Button submit = (Button) form.findViewById(R.id.submit_bnt);
		// The same number with another last character fails its check, so submit stays off.
		fill(form, "王芳", "110105194912310021"); // 校验位不对
		assertFalse(submit.isEnabled());
		// Seventeen characters are too short.
		fill(form, "王芳", "11010519491231002");
		assertFalse(submit.isEnabled());
		fill(form, "王芳", ID);
		assertTrue(submit.isEnabled());
		submit.performClick();
		// A valid form without photos only shows the toast.
		assertEquals("请上传图片信息", ShadowToast.getTextOfLatestToast());
		// The wait gives a late screen or request time to appear before checking that neither did;
		// the auth status stays -1.
		Thread.sleep(300);
		assertNull(next(form));
		assertEquals(-1, new JSONObject(JsonObjectFactory.GET(server.baseUrl() + "service/user/" + user.getUserId()).Message)
				.getJSONObject("result").getInt("authStatus"));
	}

	/** The backend can't be reached (status 0), or something before it answers each request with the status and no body. */
	private void serverDown(int status, Runnable steps) throws Exception {
		// Status 0 leaves the port empty; any other status starts a server on EcarServer's port
		// that answers each request with that status and no body.
		server.stop();
		HttpServer other = status == 0 ? null : HttpServer.create(new InetSocketAddress("127.0.0.1", EcareServer.PORT), 0);
		if (other != null) {
			other.createContext("/", ex -> {
				// The body is read before answering so the client finishes sending.
				ex.getRequestBody().readAllBytes();
				ex.sendResponseHeaders(status, -1);
				ex.close();
			});
			other.start();
		}
		try {
			steps.run();
		} finally {
			if (other != null) {
				// The temporary server must free the port before the real one binds it again.
				other.stop(0);
			}
			server.start();
		}
	}

	/** Submit shows the toast with the loading popup closed; the upload ends before the popup is laid out. */
	private static void submitSays(Ecaer_HG_QualificationCertification_Many_Activity form, String toast) {
		// Cleared so the wait below sees only this submit's toast.
		ShadowToast.reset();
		form.findViewById(R.id.submit_bnt).performClick();
		// Polls up to 500 times 20 ms, ten seconds, until the upload's result is queued on
		// fileHandler as message 0.
		for (int i = 0; i < 500 && !form.fileHandler.hasMessages(0); i++) {
			LockSupport.parkNanos(20000000);
		}
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		// The toast must come with the loading popup already closed.
		assertFalse(form.Dialog.isShowing());
	}

	/** No backend, an error status, photos gone before the upload, a one-character name: the form says so. */
	@Test
	public void aFailedOrRefusedSubmitSaysWhy() throws Exception {
		Screens.mediaStore();
		loggedIn("13800001111");
		Ecaer_HG_QualificationCertification_Many_Activity form = open(Ecaer_HG_QualificationCertification_Many_Activity.class);
		// The one-character name is refused only after an upload succeeds, so the network and file
		// errors show first.
		fill(form, "王", ID);
		photo(form, R.id.identity_card_z, "a");
		photo(form, R.id.identity_card_f, "b");
		// With nothing listening and with a 503 the form says the request failed; the longer text
		// must also have been shown at least once.
		serverDown(0, () -> submitSays(form, "请求失败"));
		serverDown(503, () -> submitSays(form, "请求失败"));
		assertTrue(ShadowToast.showedToast("请求失败...."));
		File back = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "idcard_photo_b.jpg");
		// The back photo is deleted between steps so the upload finds no file.
		assertTrue(back.delete());
		submitSays(form, "没有收到上传的文件");
		// With the photo restored the upload goes through and only the name check is left.
		photo(form, R.id.identity_card_f, "b");
		submitSays(form, "请输入真实姓名");
		// No screen starts from any of these submits.
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	/** A picked picture that the media store gives no path for is refused with a word; a photo taken while the form was recreated shows. */
	@Test
	public void aPictureWithoutAPathAndAPhotoAfterTheFormWasRecreated() throws Exception {
		Screens.mediaStore();
		loggedIn("13800001112");
		ActivityController<Ecaer_HG_QualificationCertification_Many_Activity> screen = Robolectric
				.buildActivity(Ecaer_HG_QualificationCertification_Many_Activity.class).setup();
		Activity form = screen.get();
		form.findViewById(R.id.identity_card_z).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_selector_photo).performClick();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		// The media store gives no path for this picture, so the form refuses it and shows
		// nothing.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals("图片保存失败!", ShadowToast.getTextOfLatestToast());
		assertNull(((ImageView) form.findViewById(R.id.img1)).getDrawable());

		form.findViewById(R.id.identity_card_f).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_headphoto).performClick();
		// The photo is written before the recreation; the new instance gets the result with
		// request code 1 and no data and must still find the file.
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "idcard_photo_b.jpg"));
		Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		screen.recreate();
		screen.get().onActivityResult(1, Activity.RESULT_OK, null);
		assertNotNull(((ImageView) screen.get().findViewById(R.id.img2)).getDrawable());
	}

	@Test
	public void rejectedThenResubmittedThroughTheFailScreen() throws Exception {
		Screens.mediaStore();
		UserClass user = loggedIn("13800001105");
		Activity form = certifyFromTheEditor();
		fill(form, "王芳", ID);
		photo(form, R.id.identity_card_z, "a");
		photo(form, R.id.identity_card_f, "b");
		form.findViewById(R.id.submit_bnt).performClick();
		// The first submit must finish before the rejection hook runs.
		waitForNext(form);
		server.rejectAuth(user.getUserId(), "照片不清晰");

		Activity editor = open(Ecare_HG_Personalinformation_Edit.class);
		// Once rejected the editor's status click leads to the fail screen with the reason.
		waitFor(() -> "驳回审核".equals(((TextView) editor.findViewById(R.id.approve_text)).getText().toString()));
		editor.findViewById(R.id.name_approve).performClick();
		Activity fail = open(next(editor));
		assertEquals(Ecaer_HG_Qualification_FailActivity.class, fail.getClass());
		waitFor(() -> "照片不清晰".equals(((TextView) fail.findViewById(R.id.text_rejectReason)).getText().toString()));
		fail.findViewById(R.id.re_upload).performClick();
		Intent again = waitForNext(fail);
		// Re-upload opens the form with ifAdd false and the existing authId.
		assertFalse(again.getBooleanExtra("ifAdd", true));
		Activity second = open(again);
		fill(second, "王芳芳", ID);
		photo(second, R.id.identity_card_z, "a");
		photo(second, R.id.identity_card_f, "b");
		second.findViewById(R.id.submit_bnt).performClick();
		waitForNext(second);
		JSONObject auth = post("service/userAuth/getAuth1/" + user.getUserId(), new JSONObject()).getJSONObject("result");
		assertEquals("0", auth.getString("auditStatus"));
		assertEquals("王芳芳", auth.getString("realName"));
		// The resubmission updates the same record: same authId, the new name, pending again.
		assertEquals(again.getStringExtra("authId"), auth.getString("authId"));
	}

	/** The fail screen first opened without a network still re-uploads once the network is back. */
	@Test
	public void theFailScreenOpenedWithoutANetworkStillReUploads() throws Exception {
		UserClass user = loggedIn("13800001109");
		// The certification is created and rejected through the server, so the test starts at the
		// fail screen.
		post("service/userAuth/auth", new JSONObject().put("userId", user.getUserId()).put("realName", "王芳").put("idCard", ID)
				.put("sex", "0").put("idCardObverse", "a.jpg").put("idCardReverse", "b.jpg"));
		server.rejectAuth(user.getUserId(), "照片不清晰");
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = network.getActiveNetworkInfo();
		// The fail screen opens with no network; the network is back before the click.
		shadowOf(network).setActiveNetworkInfo(null);
		Activity fail = open(Ecaer_HG_Qualification_FailActivity.class);
		shadowOf(network).setActiveNetworkInfo(was);
		fail.findViewById(R.id.re_upload).performClick();
		Intent again = waitForNext(fail);
		assertEquals(Ecaer_HG_QualificationCertification_Many_Activity.class.getName(), again.getComponent().getClassName());
		assertFalse(again.getBooleanExtra("ifAdd", true));
	}

	/** The older twin's submit shows the toast with its loading dialog closed. */
	private static void againSays(Activity again, String toast) {
		ShadowToast.reset();
		again.findViewById(R.id.submit_bnt).performClick();
		// Waits for both the toast and the latest dialog being closed.
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The older twin re-submits a rejected certification; its photos come from the gallery and the crop. */
	@Test
	public void olderTwinResubmitsARejectedCertification() throws Exception {
		UserClass user = loggedIn("13800001106");
		post("service/userAuth/auth", new JSONObject().put("userId", user.getUserId()).put("realName", "王芳").put("idCard", ID)
				.put("sex", "0").put("idCardObverse", "a.jpg").put("idCardReverse", "b.jpg"));
		server.rejectAuth(user.getUserId(), "姓名有误");
		Activity again = open(Ecaer_HG_QualificationCertification_Many_Again_Activity.class);
		// For each card the gallery result is followed by a crop request, whose result carries the
		// bitmap in the "data" extra.
		for (int card : new int[] { R.id.identity_card_z, R.id.identity_card_f }) {
			again.findViewById(card).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
					.findViewById(R.id.btn_selector_photo).performClick();
			Intent pick = shadowOf(again).getNextStartedActivityForResult().intent;
			shadowOf(again).receiveResult(pick, Activity.RESULT_OK,
					new Intent().setData(android.net.Uri.parse("content://media/external/images/media/3")));
			Intent crop = shadowOf(again).getNextStartedActivityForResult().intent;
			shadowOf(again).receiveResult(crop, Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		}
		// Clears the pick and crop intents so waitForNext below finds only the success screen.
		shadowOf(again).clearNextStartedActivities();
		File front = new File(Environment.getExternalStorageDirectory(), "E_head/z_head.jpg");
		File aside = new File(front.getPath() + ".bak");
		// With the front crop moved aside the upload finds no file; it is moved back afterwards.
		assertTrue(front.renameTo(aside));
		fill(again, "王小芳", ID);
		// A 200 answer with no body still counts as a failed request.
		serverDown(200, () -> againSays(again, "请求失败"));
		againSays(again, "没有收到上传的文件");
		assertTrue(aside.renameTo(front));
		// The one-character name is caught once the photos upload.
		fill(again, "王", ID);
		againSays(again, "请输入真实姓名");
		fill(again, "王小芳", ID);
		assertTrue(again.findViewById(R.id.submit_bnt).isEnabled());
		again.findViewById(R.id.submit_bnt).performClick();
		// The final submit opens the success screen and the server holds the new name and the
		// uploaded back photo.
		assertEquals(Ecaer_HG_BinderCardSuccessActivity.class.getName(), waitForNext(again).getComponent().getClassName());
		JSONObject auth = post("service/userAuth/getAuth1/" + user.getUserId(), new JSONObject()).getJSONObject("result");
		assertEquals("0", auth.getString("auditStatus"));
		assertEquals("王小芳", auth.getString("realName"));
		assertNotNull(server.uploaded(auth.getString("idCardReverse")));
	}

	/** The older twin shows a crop that comes back after the screen was recreated. */
	@Test
	public void olderTwinShowsACropAfterTheScreenWasRecreated() {
		loggedIn("13800001110");
		ActivityController<Ecaer_HG_QualificationCertification_Many_Again_Activity> screen = Robolectric
				.buildActivity(Ecaer_HG_QualificationCertification_Many_Again_Activity.class).setup();
		screen.get().findViewById(R.id.identity_card_f).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_selector_photo).performClick();
		// The screen is recreated between choosing the gallery and the crop result; request code 2
		// with a bitmap must still fill the back image.
		screen.recreate();
		screen.get().onActivityResult(2, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		assertNotNull(((ImageView) screen.get().findViewById(R.id.img2)).getDrawable());
	}
}
