/*
 * Robolectric tests that drive the personal centre and the screens it opens: the profile editor,
 * avatar upload, real-name status, settings, feedback and the FAQ list. Each test first logs in
 * its own phone number through loggedIn, so server and local state from one test does not leak
 * into another. It then opens an activity, clicks views by id and checks one of three things: the
 * class named by the next started intent, the latest toast, or data kept on the EcareServer and in
 * the local user row. The avatar tests share pickAndCrop, which must run right after the click
 * that shows the photo popup.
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ecare.server.EcareServer;
import factory.JsonObjectFactory;
import factory.UserClass;
import factory.serveSqliteCRUD;
import testutil.ServerRule;

/** Personal centre, profile editor, settings menu, feedback and the screens beside them. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCentreTest {

	/**
	 * Clicks the view and returns the target class of the intent that next reports; a click that
	 * starts nothing, or starts an intent with no component, makes this throw instead of
	 * returning.
	 */
	private static String opened(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		return next(from).getComponent().getClassName();
	}

	/**
	 * Reads the user the app keeps locally through serveSqliteCRUD, so tests can compare what the
	 * app saved with what the server holds.
	 */
	private static UserClass stored() {
		return new serveSqliteCRUD(RuntimeEnvironment.getApplication()).query();
	}

	/** The popup's button starts the picker or camera; the crop returns a bitmap; the upload answers. */
	private static void pickAndCrop(Activity screen, int button, boolean camera) {
		// Takes the most recent popup window, so it only works when the caller's click has just
		// shown the photo popup.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(button).performClick();
		// Fetching the started intent also takes it off the queue, so the next fetch after
		// receiveResult returns the crop request that the result handler started.
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, chooser.getAction());
		// The camera branch answers with no data intent, while the gallery branch answers with a
		// content Uri; either way the screen is expected to go on to the crop step.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
				camera ? null : new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop answer carries a 300x300 bitmap under the "data" extra, which is what the
		// screen then uploads.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void personalCentreShowsThePhoneAndItsRowsOpenTheirScreens() throws Exception {
		UserClass user = loggedIn("13800000501");
		Activity centre = open(Ecare_HG_Personalinformation.class);
		assertEquals("13800000501", ((TextView) centre.findViewById(R.id.user_phone)).getText().toString());
		assertEquals(Ecare_HG_Personalinformation_Order_Menu.class.getName(), opened(centre, R.id.btn_order_management));
		assertEquals(Ecare_HG_ServiceObjectList.class.getName(), opened(centre, R.id.record_bnt));
		assertEquals(Ecare_HG_Personalinformation_MyMoney.class.getName(), opened(centre, R.id.My_money));
		assertEquals(Ecaer_HG_RewardsActivity.class.getName(), opened(centre, R.id.QR_Code));
		// The FAQ row gives its page through the "url" extra; the test fetches that URL itself, so
		// both the intent and the page body are checked.
		centre.findViewById(R.id.btn_common_problem).performClick();
		Intent faq = next(centre);
		assertEquals(E_care_HG_WebActivity.class.getName(), faq.getComponent().getClassName());
		assertTrue(new String(new java.net.URL(faq.getStringExtra("url")).openStream().readAllBytes(), "UTF-8").contains("常见问题"));
		assertEquals(Ecare_HG_Personalinformation_Set_Menu.class.getName(), opened(centre, R.id.btn_set_item));
		// 积分：总数来自 service/user/{userId}
		centre.findViewById(R.id.btn_my_integral).performClick();
		// waitForNext is used here because this click only starts the list after the points total
		// has come back from the server.
		Intent points = waitForNext(centre);
		assertEquals(Ecare_HG_Integral_List.class.getName(), points.getComponent().getClassName());
		// A newly registered user has no points, so the total arrives as the string "0".
		assertEquals("0", points.getStringExtra("totalIntegral"));
	}

	@Test
	public void centreAvatarIsUploadedKeptByTheServerAndShown() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		UserClass user = loggedIn("13800000502");
		Activity centre = open(Ecare_HG_Personalinformation.class);
		ImageView avatar = (ImageView) centre.findViewById(R.id.headPhoto);
		// Keeps the first drawable so the wait below can see that a new one has replaced it, by
		// comparing identity.
		Drawable before = avatar.getDrawable();
		centre.findViewById(R.id.btn_service_user).performClick();
		pickAndCrop(centre, R.id.btn_selector_photo2, false);
		// The upload and the redraw finish asynchronously, so the test polls until the server has
		// a headImage and the view shows something else.
		waitFor(() -> !server.userInfo(user.getUserId()).isNull("headImage")
				&& avatar.getDrawable() != before);
		String head = server.userInfo(user.getUserId()).getString("headImage");
		// The local row must hold the same key as the server, and the server must have stored a
		// file under that key.
		assertEquals(head, stored().getHeadImage());
		assertNotNull(server.uploaded(head));
	}

	@Test
	public void editorSavesSexAndAge() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		UserClass user = loggedIn("13800000503");
		// The editor is reached through the password screen: confirming there starts
		// Ecare_HG_Personalinformation_Edit.
		Activity passw = open(Ecaer_HG_PassWActivity.class);
		passw.findViewById(R.id.ok_button).performClick();
		Activity editor = open(next(passw));
		assertEquals(Ecare_HG_Personalinformation_Edit.class, editor.getClass());
		// The card-status text changes only once the user info has loaded, so waiting on it keeps
		// later edits from racing that load.
		waitFor(() -> "未绑定".equals(((TextView) editor.findViewById(R.id.cardstatus_text)).getText().toString()));
		assertEquals("13800000503", ((TextView) editor.findViewById(R.id.phone_text)).getText().toString());
		editor.findViewById(R.id.btn_sex).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.women).performClick();
		((EditText) editor.findViewById(R.id.age_text)).setText("35");
		editor.findViewById(R.id.btn_save).performClick();
		Intent back = waitForNext(editor);
		assertEquals(Ecare_HG_Personalinformation.class.getName(), back.getComponent().getClassName());
		JSONObject info = server.userInfo(user.getUserId());
		// Choosing "women" in the sex popup is stored on the server as sex 0.
		assertEquals(0, info.getInt("sex"));
		assertEquals(35, info.getInt("age"));
		assertEquals(35, stored().getAge());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editorAvatarFromTheCameraGoesToUploadTouxiang() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		UserClass user = loggedIn("13800000504");
		testutil.Screens.mediaStore();
		Activity editor = open(Ecare_HG_Personalinformation_Edit.class);
		ImageView avatar = (ImageView) editor.findViewById(R.id.headPhoto);
		Drawable before = avatar.getDrawable();
		editor.findViewById(R.id.btn_service_user).performClick();
		pickAndCrop(editor, R.id.btn_headphoto, true);
		// The key is only known once the server has it, so the local row and the view are checked
		// in a second wait that uses that key.
		waitFor(() -> !server.userInfo(user.getUserId()).isNull("headImage"));
		String head = server.userInfo(user.getUserId()).getString("headImage");
		waitFor(() -> head.equals(stored().getHeadImage()) && avatar.getDrawable() != before);
		assertNotNull(server.uploaded(head));
	}

	/** An upload that fails (the cropped picture can't be stored: E_head is a file) closes the progress dialog. */
	@Test
	public void editorAvatarUploadFailureClosesTheProgress() throws Exception {
		loggedIn("13800000509");
		// createNewFile returns false when the file already exists, so this also fails if an
		// earlier run left E_head behind.
		assertTrue(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "E_head").createNewFile());
		Activity editor = open(Ecare_HG_Personalinformation_Edit.class);
		waitFor(() -> "未绑定".equals(((TextView) editor.findViewById(R.id.cardstatus_text)).getText().toString()));
		editor.findViewById(R.id.btn_service_user).performClick();
		pickAndCrop(editor, R.id.btn_selector_photo, false);
		waitFor(() -> "头像保存失败！".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is the upload progress dialog; after the failure toast it must no
		// longer be showing.
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	/** The real-name row follows the audit status; the card row the binding from service/user. */
	@Test
	public void editorStatusRowsOpenTheMatchingScreens() throws Exception {
		EcareServer server = ServerRule.ensureStarted();
		UserClass user = loggedIn("13800000505");
		Activity editor = open(Ecare_HG_Personalinformation_Edit.class);
		TextView approve = (TextView) editor.findViewById(R.id.approve_text);
		// Waits for the load to finish before reading the approve text, which is filled in by the
		// same load.
		waitFor(() -> "未绑定".equals(((TextView) editor.findViewById(R.id.cardstatus_text)).getText().toString()));
		assertEquals("未认证", approve.getText().toString());
		assertEquals(Ecaer_HG_QualificationCertification_Many_Activity.class.getName(), opened(editor, R.id.name_approve));
		assertEquals(Ecaer_HG_BinderCardActivity.class.getName(), opened(editor, R.id.band_card));

		// Sends a real-name request straight to service/userAuth/auth, skipping the UI, so that
		// the audit becomes pending; each later stage opens a new editor because the status is
		// only read when the editor loads.
		JSONObject auth = new JSONObject().put("userId", user.getUserId()).put("realName", "张三")
				.put("idCard", "11010519491231002X").put("sex", "1").put("idCardObverse", "a.jpg").put("idCardReverse", "b.jpg");
		assertEquals(0, (int) JsonObjectFactory.HttpPostData(ServerRule.ensureStarted().baseUrl() + "service/userAuth/auth", auth).ErrorCode);
		Activity pending = open(Ecare_HG_Personalinformation_Edit.class);
		waitFor(() -> "审核中".equals(((TextView) pending.findViewById(R.id.approve_text)).getText().toString()));
		pending.findViewById(R.id.name_approve).performClick();
		assertEquals("正在审核中，请您耐心等待审核结果", ShadowToast.getTextOfLatestToast());

		// approveAuth moves the audit on in the server, so a newly opened editor shows the
		// approved status.
		server.approveAuth(user.getUserId());
		Activity approved = open(Ecare_HG_Personalinformation_Edit.class);
		waitFor(() -> "审核通过".equals(((TextView) approved.findViewById(R.id.approve_text)).getText().toString()));
		approved.findViewById(R.id.name_approve).performClick();
		Activity success = open(next(approved));
		assertEquals(Ecaer_HG_Qualification_SuccessActivity.class, success.getClass());
		// The expected expiry is one year after today, written in the yyyy-MM-dd form that
		// LocalDate.toString produces.
		assertEquals(java.time.LocalDate.now().plusYears(1).toString(), ((TextView) success.findViewById(R.id.text_expirationTime)).getText().toString());
	}

	@Test
	public void settingsMenuOpensAboutAndFeedbackAndLogsOut() throws Exception {
		loggedIn("13800000506");
		Activity menu = open(Ecare_HG_Personalinformation_Set_Menu.class);
		// clicked returns the same activity, so the click and the read of the started intent fit
		// in one expression.
		Activity about = open(next(clicked(menu, R.id.btn_about_we)));
		assertEquals(Ecaer_Hg_AboutWeActivity.class, about.getClass());
		about.findViewById(R.id.back_button).performClick();
		assertTrue(about.isFinishing());
		assertEquals(Ecaer_HG_OpinionFBActivity.class.getName(), opened(menu, R.id.btn_opinion));
		// Logging out leads home and clears the local user id; after that, tapping the avatar on
		// home starts the login screen.
		Activity home = open(next(clicked(menu, R.id.btn_logout)));
		assertEquals(Ecare_HG_HomePage.class, home.getClass());
		assertNull(stored().getUserId());
		home.findViewById(R.id.headPhoto).performClick();
		assertEquals(Ecare_HG_Login.class.getName(), next(home).getComponent().getClassName());
	}

	/**
	 * Clicks the view and returns the activity, so a call to next can follow on the same line.
	 */
	private static Activity clicked(Activity a, int id) {
		a.findViewById(id).performClick();
		return a;
	}

	@Test
	public void feedbackIsSentAndTheSuccessScreenGoesHome() throws Exception {
		loggedIn("13800000507");
		Activity form = open(Ecaer_HG_OpinionFBActivity.class);
		((EditText) form.findViewById(R.id.custom_edittext)).setText("护工很准时，服务周到");
		form.findViewById(R.id.fabiao).performClick();
		Activity success = open(waitForNext(form));
		assertEquals(Ecaer_HG_OPinionSuccessActivity.class, success.getClass());
		success.findViewById(R.id.opinion_close).performClick();
		assertEquals(Ecare_HG_HomePage.class.getName(), next(success).getComponent().getClassName());
		assertTrue(success.isFinishing());
	}

	@Test
	public void feedbackThatCannotReachTheServerSaysSo() throws Exception {
		loggedIn("13800000590");
		Activity form = open(Ecaer_HG_OpinionFBActivity.class);
		((EditText) form.findViewById(R.id.custom_edittext)).setText("护工很准时，服务周到");
		EcareServer server = ServerRule.ensureStarted();
		// With the server stopped the send cannot connect; the finally block restarts it, because
		// ensureStarted hands the same server to later tests.
		server.stop();
		try {
			form.findViewById(R.id.fabiao).performClick();
			waitFor(() -> "请求超时，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server.start();
		}
		// After the timeout toast the popup must be closed and no next screen started.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertNull(next(form));
	}

	/** Under six characters the button stays off; six blanks turn it on, but a blank text is not sent. */
	@Test
	public void emptyFeedbackIsRefused() throws Exception {
		loggedIn("13800000508");
		Activity form = open(Ecaer_HG_OpinionFBActivity.class);
		EditText text = (EditText) form.findViewById(R.id.custom_edittext);
		// Two characters keep the button disabled; six spaces are long enough to enable it.
		text.setText("太慢");
		assertFalse(form.findViewById(R.id.fabiao).isEnabled());
		text.setText("      ");
		assertTrue(form.findViewById(R.id.fabiao).isEnabled());
		form.findViewById(R.id.fabiao).performClick();
		// Gives any asynchronous send time to start a screen before asserting that nothing was
		// started.
		Thread.sleep(300);
		assertNull(next(form));
	}

	@Test
	public void commonProblemRowsExpand() throws Exception {
		// No login is needed; the FAQ list is opened directly with an explicit intent.
		Activity faq = open(new Intent(RuntimeEnvironment.getApplication(), Ecaer_HG_CommonProblemActivity.class));
		ListView list = (ListView) faq.findViewById(android.R.id.list);
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getChildAt(1);
		assertEquals(View.GONE, row.findViewById(R.id.Pchild_layout).getVisibility());
		// The item click expands the row; idling the main looper for a second runs whatever it
		// posted before visibility is checked.
		list.performItemClick(row, 1, 0);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, row.findViewById(R.id.Pchild_layout).getVisibility());
		assertTrue(((TextView) row.findViewById(R.id.text)).getText().toString().contains("如何修改密码"));
	}
}
