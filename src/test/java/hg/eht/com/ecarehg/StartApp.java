package hg.eht.com.ecarehg;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import testutil.Screens;

/**
 * The start: runs the app in its host (Robolectric) from the launcher intent with the backend
 * replacement up, lets the splash delay pass, follows the screens the app opens by itself and
 * writes a PNG of each screen it reaches under target/screens/.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		testutil.ServerRule.ensureStarted();
		Intent intent = Screens.launcher();
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int n = 1; intent != null && n <= 10; n++) {
			Activity activity = Screens.open(intent);
			ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
			write(activity, new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"));
			System.out.println("screen " + n + ": " + activity.getClass().getName());
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void write(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
