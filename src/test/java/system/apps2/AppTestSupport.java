package system.apps2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import system.apps2data.Account;
import system.apps2data.ReceiptInformation;

/** Drives the app's screens as a user and the host would, for the tests. */
public class AppTestSupport {

	// the stand-in's merchant accounts (stubs/payment_data.json)
	static final Account SURCHARGE_ACCOUNT = new Account("100001", "merchant", "secret1", "\u00a3", "ON", "ON", true, true);
	static final Account WEBLINK_ACCOUNT = new Account("100003", "weblink", "secret3", "\u00a3", "OFF", "OFF", false, true);

	static void storeAccount(Account account) {
		new SharedPreferencesManager(RuntimeEnvironment.getApplication()).save(account);
	}

	static void storeCompany(String logo) {
		ReceiptInformation info = new ReceiptInformation();
		info.setCompanyName("Acme Ltd");
		info.setContactName("Ann Smith");
		info.setContactNumber("01632 960001");
		info.setEmailAddress("ann@acme.example");
		info.setCompanyLogo(logo);
		new SharedPreferencesManager(RuntimeEnvironment.getApplication()).save(info);
	}

	static <T extends Activity> T start(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, as background replies arrive. */
	static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	static Intent waitForNextScreen(Activity activity) {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for an alert other than the previous one and the progress dialogs. */
	static String waitForAlert(AlertDialog previous) {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return alertText();
	}

	static String alertText() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
	}

	static void assertOpens(Class<?> screen, Intent intent) {
		assertNotNull(intent);
		assertTrue(intent.toString(), intent.getComponent().getClassName().equals(screen.getName()));
	}

	/** Presses a button of the latest alert, as the user would. */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text one key at a time, so the field's watchers see each key. */
	static void type(EditText field, String text) {
		for (char c : text.toCharArray()) {
			field.append(String.valueOf(c));
		}
	}
}
