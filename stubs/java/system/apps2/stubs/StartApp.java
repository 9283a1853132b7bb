package system.apps2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import system.apps2.SplashActivity;

/**
 * Start of the app under Robolectric, its host here: launches SplashActivity, waits out its timer
 * and prints the screen it opens (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		if (next == null) {
			throw new AssertionError("SplashActivity opened no screen");
		}
		Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
		System.out.println("SplashActivity opened " + next.getComponent().getShortClassName().substring(1));
	}
}
