package system.apps2;

import static org.junit.Assert.assertEquals;
import static system.apps2.AppTestSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import system.apps2data.Account;

@RunWith(RobolectricTestRunner.class)
public class StartAndSetupTest {

	@Test
	public void splashOpensAccountSetupWithoutAccount() {
		SplashActivity splash = start(SplashActivity.class);
		assertOpens(SetupAccountActivity.class, waitForNextScreen(splash));
	}
}
