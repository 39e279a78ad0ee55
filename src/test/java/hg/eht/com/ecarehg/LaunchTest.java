/*
 * Drives the app's start screens through Robolectric, from the launcher intent to the login
 * screen. The first test goes from the splash screen to the paged guide and checks that every
 * guide page leads home. The second saves a non-first-run status and expects the splash screen to
 * go straight home. The last two tests cover the home page when no user is stored and the
 * two-press back exit. That exit is caught by a temporary SecurityManager.
 */
package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Screens.launcher;
import static testutil.Screens.next;
import static testutil.Screens.open;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** The start, from the launcher intent: splash, first-run guide, home page, login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstRunShowsTheGuideAfterTwoSecondsAndItsSkipGoesHome() throws Exception {
		Activity splash = open(launcher());
		assertEquals(Ecaer_HG_SplashActivity.class, splash.getClass());
		// Idling only 1900 ms shows that the splash screen starts nothing before the two-second
		// mark. The next call that follows is where the guide intent is expected to appear.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertNull("nothing opens before 2 s", shadowOf(splash).getNextStartedActivity());
		Intent guideIntent = next(splash);
		assertEquals(Ecaer_HG_GuideActivity.class.getName(), guideIntent.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Activity guide = open(guideIntent);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		// with the middle page current, all three pages are laid out; each skip button leads home
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		// ViewPager keeps one page on each side of the current one by default, so with item 1
		// current, pages 0, 1 and 2 are attached and there are three children.
		assertEquals(3, pager.getChildCount());
		// The first three page views are kept so that the loop below can find the fourth page by
		// exclusion, because child order is not page order.
		List<View> firstThree = new ArrayList<View>();
		for (int i = 0; i < 3; i++) {
			firstThree.add(pager.getChildAt(i));
			pager.getChildAt(i).findViewById(R.id.btn_skip).performClick();
			// Each skip click is checked on its own, so a page whose button leads elsewhere fails
			// at that page.
			assertEquals(Ecare_HG_HomePage.class.getName(), next(guide).getComponent().getClassName());
		}
		// with the third page current, the fourth is laid out too; its start button leads home
		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		// Moving to item 2 detaches page 0 and attaches page 3. The only child not seen before is
		// page 3, whose button is the one clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (!firstThree.contains(pager.getChildAt(i))) {
				pager.getChildAt(i).findViewById(R.id.btn_skip).performClick();
			}
		}
		assertEquals(Ecare_HG_HomePage.class.getName(), next(guide).getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void laterRunGoesStraightHome() throws Exception {
		AppConfig config = AppConfig.sharedInstance();
		// A saved status of 1 is what marks a later run.
		config.status = 1;
		config.savePreference();
		Activity splash = open(launcher());
		assertEquals(Ecare_HG_HomePage.class.getName(), next(splash).getComponent().getClassName());
	}

	@Test
	public void homeWithoutAStoredUserAsksForLogin() throws Exception {
		Activity home = open(Ecare_HG_HomePage.class);
		assertNotNull(home.findViewById(R.id.headPhoto));
		// With no stored user, each of the twelve grid items must send the user to the login
		// screen.
		int[] items = { R.id.item_1, R.id.item_2, R.id.item_3, R.id.item_4, R.id.item_5, R.id.item_6,
				R.id.item_7, R.id.item_8, R.id.item_9, R.id.item_10, R.id.item_11, R.id.item_12 };
		for (int id : items) {
			home.findViewById(id).performClick();
			assertEquals(Ecare_HG_Login.class.getName(), next(home).getComponent().getClassName());
		}
		home.findViewById(R.id.headPhoto).performClick();
		Activity login = open(next(home));
		assertEquals(Ecare_HG_Login.class, login.getClass());
		assertTrue(login.findViewById(R.id.phoneText) instanceof EditText);
		assertTrue(login.findViewById(R.id.password_text) instanceof EditText);
		assertTrue(login.findViewById(R.id.login_button) instanceof Button);
	}

	@Test
	public void doubleBackLeavesTheApp() throws Exception {
		Activity home = open(Ecare_HG_HomePage.class);
		home.onBackPressed();
		assertFalse(home.isFinishing());
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		SecurityManager old = System.getSecurityManager();
		// The replacement manager turns System.exit into a SecurityException whose message carries
		// the exit status. It allows every other permission, so the swap and the rest of the test
		// can run.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			home.onBackPressed();
		} catch (SecurityException exited) {
			assertEquals("exit 0", exited.getMessage());
		} finally {
			// The previous manager is restored in finally so that later tests in the same JVM can
			// exit normally.
			System.setSecurityManager(old);
		}
		assertTrue(home.isFinishing());
	}
}
