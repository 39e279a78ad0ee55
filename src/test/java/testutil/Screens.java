package testutil;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import factory.UserClass;
import factory.serveSqliteCRUD;

/** Drives screens as a user would: opens what an intent names, waits for the app's requests. */
public final class Screens {

	private Screens() {
	}

	/**
	 * Builds, creates, starts and resumes the activity that the intent names, and gives its window
	 * the focus, as the system would.
	 */
	public static Activity open(Intent intent) {
		try {
			return Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup()
					.windowFocusChanged(true).get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().windowFocusChanged(true).get();
	}

	public static Intent launcher() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
	}

	/** The screen the activity opened next, after letting its delays (up to 3 s) pass. */
	public static Intent next(Activity activity) {
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Runs the main looper until the condition holds (the app's requests run on their own threads
	 * and answer through handlers); fails after 10 s.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the activity opens another screen, and returns its intent. */
	public static Intent waitForNext(Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A user registered on the server (password 123456) and stored as logged in, as the login does. */
	public static UserClass loggedIn(String phone) {
		String userId = ServerRule.ensureStarted().addUser(phone, "123456");
		UserClass user = new UserClass();
		user.setUserId(userId);
		user.setUserAccount(phone);
		user.setNickName("无名氏");
		new serveSqliteCRUD(RuntimeEnvironment.getApplication()).insert(user);
		return user;
	}

	/**
	 * The system's media store, which Robolectric lacks: when a screen hands the camera a file://
	 * output, the system first asks it to scan that file. It finds nothing, so the file URI stays.
	 * The album reads the given pictures from it, in that order.
	 */
	public static void mediaStore(String... pictures) {
		ContentProvider media = new ContentProvider() {
			@Override
			public Bundle call(String method, String arg, Bundle extras) {
				return new Bundle();
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
				if (pictures.length == 0) {
					return null;
				}
				MatrixCursor c = new MatrixCursor(projection);
				for (int i = 0; i < pictures.length; i++) {
					c.addRow(new Object[] { i + 1, pictures[i] });
				}
				return c;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		media.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
	}
}
