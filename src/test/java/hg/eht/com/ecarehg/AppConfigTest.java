package hg.eht.com.ecarehg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

	@Test
	public void firstRunFlagIsSavedAndUnsavedChangesAreDropped() {
		AppConfig config = AppConfig.sharedInstance();
		assertEquals(-1, config.status);

		config.status = 1;
		config.savePreference();
		assertEquals(1, AppConfig.sharedInstance().status);

		// a change that is not saved is replaced by the stored value on the next read
		AppConfig.sharedInstance().status = 5;
		assertEquals(1, AppConfig.sharedInstance().status);
	}
}
