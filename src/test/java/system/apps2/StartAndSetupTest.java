/*
 * Drives the app's screens under Robolectric: splash routing, account and company setup, the main
 * menu and the surcharge settings. Each step is checked by the screen it opens, the alert text it
 * shows and what SharedPreferencesManager holds afterwards. Tests that depend on an account seed
 * it with storeAccount before starting a screen, because the activities decide what to show from
 * the stored settings.
 */
package system.apps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static system.apps2.AppTestSupport.*;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import system.apps2data.Account;
import system.apps2data.ReceiptInformation;
import system.apps2data.Surcharge;

@RunWith(RobolectricTestRunner.class)
public class StartAndSetupTest {

	/**
	 * Reads the same preference store the activities write, so values saved by a screen can be
	 * checked here after its save button is clicked.
	 */
	private final SharedPreferencesManager prefs = new SharedPreferencesManager(RuntimeEnvironment.getApplication());

	@Test
	public void splashRoutesByStoredAccountAndCompany() throws InterruptedException {
		// With nothing stored, the splash screen sends the user to account setup.
		assertOpens(SetupAccountActivity.class, waitForNextScreen(start(SplashActivity.class)));

		// This account, with both trailing flags false, still counts as not set up, so the route
		// is the same as for an empty store.
		storeAccount(new Account("100001", "merchant", "secret1", "\u00a3", "ON", "ON", false, false));
		assertOpens(SetupAccountActivity.class, waitForNextScreen(start(SplashActivity.class)));

		storeAccount(SURCHARGE_ACCOUNT);
		// An accepted account with no stored company moves the route on to company setup.
		assertOpens(SetupCompanyActivity.class, waitForNextScreen(start(SplashActivity.class)));

		storeCompany("");
		// Once company details are stored, even an empty one, the splash goes straight to the main
		// menu.
		assertOpens(MainMenuActivity.class, waitForNextScreen(start(SplashActivity.class)));

		// turned while the timer runs: only the recreated splash opens the next screen
		SplashActivity turned = Robolectric.buildActivity(SplashActivity.class).setup().recreate().get();
		assertOpens(MainMenuActivity.class, waitForNextScreen(turned));
		waitUntil(turned::isFinishing);
		// The pause gives any timer left over from the first instance time to fire, so a second
		// screen start would show up in the check below.
		Thread.sleep(500);
		assertNull(shadowOf(turned).getNextStartedActivity());
	}

	/**
	 * Fills only the three credential fields, so spinner choices stay as they were on the screen.
	 */
	private static void fillAccount(SetupAccountActivity setup, String number, String user, String password) {
		((EditText) setup.findViewById(R.id.accountNumber_editText)).setText(number);
		((EditText) setup.findViewById(R.id.username_editText)).setText(user);
		((EditText) setup.findViewById(R.id.password_editText)).setText(password);
	}

	@Test
	public void accountSetupChecksTheAccountWithTheService() {
		SetupAccountActivity setup = start(SetupAccountActivity.class);
		setup.findViewById(R.id.save_btn).performClick();
		// An empty form is stopped before any account check, with an alert naming the required
		// fields.
		assertTrue(alertText().contains("are required"));

		fillAccount(setup, "100001", "merchant", "wrong");
		setup.findViewById(R.id.save_btn).performClick();
		// The rejection comes from the service check, so the test waits for the alert instead of
		// reading the latest dialog at once.
		assertEquals("- Account: Invalid account number, username or password.", waitForAlert(ShadowAlertDialog.getLatestAlertDialog()));
		// A rejected account is neither saved as valid nor followed by a screen change.
		assertFalse(prefs.getAccount().isValidGo2PayAccount());
		assertNull(shadowOf(setup).getNextStartedActivity());

		fillAccount(setup, "100001", "merchant", "secret1");
		((Spinner) setup.findViewById(R.id.currency_spinner)).setSelection(1);
		setup.findViewById(R.id.save_btn).performClick();
		assertOpens(SetupCompanyActivity.class, waitForNextScreen(setup));
		Account saved = prefs.getAccount();
		assertTrue(saved.isValidGo2PayAccount());
		assertTrue(saved.isEnableSurcharging());
		assertEquals("\u20ac", saved.getCurrency());

		// opened again from the main menu, it shows the stored values; receipts OFF lead to the menu
		setup = start(SetupAccountActivity.class);
		// A second start prefills the form from the stored account.
		assertEquals("merchant", ((EditText) setup.findViewById(R.id.username_editText)).getText().toString());
		((Spinner) setup.findViewById(R.id.receiptFunction_spinner)).setSelection(1);
		setup.findViewById(R.id.save_btn).performClick();
		assertOpens(MainMenuActivity.class, waitForNextScreen(setup));
		assertEquals("OFF", prefs.getAccount().getReceiptFunction());
	}

	@Test
	public void companySetupNeedsEveryFieldAndAValidEmail() {
		SetupCompanyActivity setup = start(SetupCompanyActivity.class);
		((EditText) setup.findViewById(R.id.companyName_editText)).setText("Acme Ltd");
		setup.findViewById(R.id.save_btn).performClick();
		// A company name alone is not enough; the same "are required" alert as in account setup
		// appears.
		assertTrue(alertText().contains("are required"));

		((EditText) setup.findViewById(R.id.contactName_editText)).setText("Ann Smith");
		((EditText) setup.findViewById(R.id.contactNumber_editText)).setText("01632 960001");
		((EditText) setup.findViewById(R.id.emailAddress_editText)).setText("ann@");
		setup.findViewById(R.id.save_btn).performClick();
		// "ann@" has no domain part, so the email check fails once all the other fields are
		// filled.
		assertEquals("- Company: Invalid Email Address.", alertText());

		((EditText) setup.findViewById(R.id.emailAddress_editText)).setText("ann@acme.example");
		((EditText) setup.findViewById(R.id.companyLogo_editText)).setText("/sdcard/logo.png");
		setup.findViewById(R.id.save_btn).performClick();
		// Unlike account setup, saving here starts the menu at once, so the started intent is read
		// without waiting.
		assertOpens(MainMenuActivity.class, shadowOf(setup).getNextStartedActivity());
		// Company details are stored and read back as ReceiptInformation.
		ReceiptInformation saved = prefs.getReceiptInformation();
		assertEquals("ann@acme.example", saved.getEmailAddress());
		assertEquals("/sdcard/logo.png", saved.getCompanyLogo());
	}

	/**
	 * Builds the row view the adapter gives for a position and checks its icon by the drawable
	 * resource it was created from. Returns the row label for the caller to compare.
	 */
	private static String menuItem(ListView list, int position, int icon) {
		View row = list.getAdapter().getView(position, null, list);
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.lstitem_img)).getDrawable()).getCreatedFromResId());
		return ((TextView) row.findViewById(R.id.lstitem_txt)).getText().toString();
	}

	@Test
	public void mainMenuOffersSurchargeOnlyWhenTheAccountAllowsIt() {
		storeAccount(SURCHARGE_ACCOUNT);
		MainMenuActivity menu = start(MainMenuActivity.class);
		ListView list = menu.findViewById(R.id.mainMenuList);
		// An account that allows surcharging gets 4 entries, with Surcharge at position 1 and
		// History at 3.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Surcharge", menuItem(list, 1, R.drawable.surcharge));
		assertEquals("History", menuItem(list, 3, R.drawable.history));
		list.performItemClick(null, 1, 1);
		assertOpens(SurchargeActivity.class, shadowOf(menu).getNextStartedActivity());

		storeAccount(WEBLINK_ACCOUNT);
		menu = start(MainMenuActivity.class);
		list = menu.findViewById(R.id.mainMenuList);
		// Without surcharging there are only 3 entries, so History moves from position 3 to 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Card Payment", menuItem(list, 0, R.drawable.cardpayment));
		assertEquals("Setup", menuItem(list, 1, R.drawable.setup));
		list.performItemClick(null, 2, 2);
		assertOpens(HistoryActivity.class, shadowOf(menu).getNextStartedActivity());

		menu.findViewById(R.id.info_btn).performClick();
		assertTrue(alertText().contains("Version: ConnectPay VT v1.0."));
		// The back key asks for confirmation instead of closing the menu at once.
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(alertText().endsWith("Do you want to exit the application?"));
	}

	@Test
	public void surchargeSettingsAreStoredAndShown() {
		storeAccount(SURCHARGE_ACCOUNT);
		SurchargeActivity surcharge = start(SurchargeActivity.class);
		// The positive answer to the opening question selects the single surcharge, as the stored
		// type "single" shows.
		answer(AlertDialog.BUTTON_POSITIVE);
		EditText single = surcharge.findViewById(R.id.singleSurchargAmount_editText);
		single.setText("");
		// The field reads digits as hundredths: typing "250" gives 2.50% on screen and 2.5 in the
		// store.
		type(single, "250");
		surcharge.findViewById(R.id.save_btn).performClick();
		assertEquals("- Surcharge: Successfully saved a single surcharge of 2.50% for all card types.", alertText());
		surcharge.findViewById(R.id.menu_btn).performClick();
		// The stored settings are checked only after leaving through the menu button.
		assertEquals("single", prefs.getSurcharge().getSurchargeType());
		assertEquals(2.5, prefs.getSurcharge().getSingleSurPercentage(), 0.001);

		surcharge = start(SurchargeActivity.class);
		// The negative answer selects the double surcharge. Its summary still shows 0.00% for
		// credit cards, since only a single surcharge was saved before.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(alertText().contains("- Credit card surcharge 0.00%"));
		Spinner cardType = surcharge.findViewById(R.id.cardType_spinner);
		Spinner unit = surcharge.findViewById(R.id.surchargeIn_spinner);
		EditText amount = surcharge.findViewById(R.id.doubleSurAmount_editText);

		cardType.setSelection(1);
		// The condition is already true. The call lets pending main-thread work, such as the
		// spinner selection handling, run before the next step.
		waitUntil(() -> true);
		// Card type 1 is credit and unit 1 is percentage, matching the stored "percentage" choice
		// for credit cards; "300" becomes 3.00%.
		unit.setSelection(1);
		waitUntil(() -> true);
		amount.setText("");
		type(amount, "300");
		surcharge.findViewById(R.id.save_btn).performClick();
		assertTrue(alertText().contains("A surcharge percentage of 3.00% have successfully saved for credit cards."));
		// The neutral button on the success alert leads to the question about a minimum surcharge.
		// The positive answer to that question opens a dialog with its own field and save button.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(alertText().contains("Do you want to set/reset a minimum surcharge"));
		answer(AlertDialog.BUTTON_POSITIVE);
		EditText minimum = ShadowDialog.getLatestDialog().findViewById(R.id.minimumSurAmt_editText);
		minimum.setText("");
		// Hundredths again: "50" becomes a minimum of £0.50, stored as 0.5.
		type(minimum, "50");
		ShadowDialog.getLatestDialog().findViewById(R.id.minAmtSave_btn).performClick();
		assertTrue(alertText().endsWith("The minimum surcharge for credit cards have set to \u00a30.50"));

		// Card type 2 is debit and unit 2 is a fixed amount, so "25" is saved as £0.25 with the
		// choice "amount".
		cardType.setSelection(2);
		waitUntil(() -> true);
		unit.setSelection(2);
		waitUntil(() -> true);
		amount.setText("");
		type(amount, "25");
		surcharge.findViewById(R.id.save_btn).performClick();
		assertTrue(alertText().contains("A surcharge amount of \u00a30.25 have successfully saved for debit cards."));
		surcharge.findViewById(R.id.menu_btn).performClick();

		Surcharge saved = prefs.getSurcharge();
		assertEquals("double", saved.getSurchargeType());
		assertEquals("percentage", saved.getDoubleSurChoiceCC());
		assertEquals(3.0, saved.getDoubleSurPercentageCC(), 0.001);
		assertEquals(0.5, saved.getDoubleSurMinAmountCC(), 0.001);
		assertEquals("amount", saved.getDoubleSurChoiceDC());
		assertEquals(0.25, saved.getDoubleSurAmountDC(), 0.001);

		surcharge = start(SurchargeActivity.class);
		answer(AlertDialog.BUTTON_NEGATIVE);
		// A fresh start reads all three double settings back from the store and lists them, one
		// per line, in the summary.
		assertEquals("Current surcharge: - Credit card surcharge 3.00%\n- Debit card surcharge \u00a30.25\n- Minimum surcharge for credit card \u00a30.50", alertText());
	}
}
