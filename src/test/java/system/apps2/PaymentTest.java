/*
 * Runs the payment screens end to end under Robolectric, talking to the account and payment
 * services. It covers card entry and its checks, the confirm screen's results and history rows,
 * surcharges worked out from stored rules, and the web-link flow through a payment page. Each test
 * first stores a merchant account, because the screens read it from shared preferences when they
 * start. Background replies are awaited by idling the main looper until a dialog, an alert or the
 * next screen appears.
 */
package system.apps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static system.apps2.AppTestSupport.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import system.apps2data.Surcharge;
import system.apps2data.TransactionHistory;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	/**
	 * The create listener fills this list, so a test can read the state of the most recently
	 * created player.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void hostPlaysTheTillSound() {
		// the host's media part: Robolectric plays a sound only when given its media info
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://system.apps2/" + R.raw.cashreg), new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/**
	 * Returns once the latest dialog, the progress dialog shown during the refresh, is no longer
	 * showing.
	 */
	private static TransactionActivity openPaymentScreen() {
		TransactionActivity transaction = start(TransactionActivity.class);
		// the account is refreshed from the account service first
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return transaction;
	}

	/**
	 * Card, expiry and amount are typed one key at a time so their watchers format them; the
	 * security code is set whole.
	 */
	private static TransactionActivity enterCard(String card, String expiry, String amount, String cvv) {
		TransactionActivity transaction = openPaymentScreen();
		type(transaction.findViewById(R.id.cardNumber_editText), card);
		type(transaction.findViewById(R.id.expiryDate_editText), expiry);
		type(transaction.findViewById(R.id.transactionValue_editText), amount);
		((EditText) transaction.findViewById(R.id.securityCode_editText)).setText(cvv);
		transaction.findViewById(R.id.continue_Btn).performClick();
		return transaction;
	}

	@Test
	public void cardEntryChecksTheCardAndOpensConfirm() {
		storeAccount(SURCHARGE_ACCOUNT);
		// The typed digits come out formatted: 1230 becomes the expiry 12/30, and 1250 shifts in
		// as cents to give 12.50 with the account's pound sign.
		TransactionActivity transaction = enterCard("4462000000000003", "1230", "1250", "123");
		// The field shows only the last four digits, while the full number still reaches the
		// confirm screen's extras.
		assertEquals("************0003", ((EditText) transaction.findViewById(R.id.cardNumber_editText)).getText().toString());
		Intent confirm = waitForNextScreen(transaction);
		assertOpens(ConfirmActivity.class, confirm);
		assertEquals("4462000000000003", confirm.getStringExtra("cardNumber"));
		assertEquals("12/30", confirm.getStringExtra("expiryDate"));
		assertEquals("\u00a312.50", confirm.getStringExtra("transactionVal"));
		assertEquals("DebitCard", confirm.getStringExtra("paymentCardType"));
		assertTrue(confirm.getBooleanExtra("isSurchargeEnabledCard", false));
	}

	private static String continueWithCard(TransactionActivity transaction) {
		type(transaction.findViewById(R.id.expiryDate_editText), "1230");
		type(transaction.findViewById(R.id.transactionValue_editText), "1250");
		((EditText) transaction.findViewById(R.id.securityCode_editText)).setText("123");
		transaction.findViewById(R.id.continue_Btn).performClick();
		return waitForNextScreen(transaction).getStringExtra("cardNumber");
	}

	@Test
	public void cardNumberFieldKeepsPastedAndRetypedNumbers() {
		storeAccount(SURCHARGE_ACCOUNT);
		// pasted or autofilled in one change
		TransactionActivity transaction = openPaymentScreen();
		EditText card = transaction.findViewById(R.id.cardNumber_editText);
		// setText delivers all sixteen digits in a single change rather than one key at a time,
		// and the masking must still handle that.
		card.setText("4462000000000003");
		assertEquals("************0003", card.getText().toString());
		assertEquals("4462000000000003", continueWithCard(transaction));

		// typed, selected whole and deleted, then typed again
		transaction = openPaymentScreen();
		card = transaction.findViewById(R.id.cardNumber_editText);
		type(card, "4111111111111111");
		// Deleting the whole text in one change before retyping checks that no digit of the first
		// number survives into the second.
		card.getText().delete(0, card.length());
		type(card, "4462000000000003");
		assertEquals("4462000000000003", continueWithCard(transaction));
	}

	@Test
	public void cardEntryStopsEachBadInputWithItsMessage() {
		storeAccount(SURCHARGE_ACCOUNT);
		// Twelve digits fall below the thirteen-digit minimum named in the message.
		enterCard("411111111111", "1230", "1250", "123");
		assertEquals("Card number too short: Credit card number must be at least 13 digits.", alertText());
		// Under the Luhn rule, 4111111111111111 sums to 30. Changing its last digit to 2 makes the
		// sum 31, which does not end in 0.
		enterCard("4111111111111112", "1230", "1250", "123");
		assertEquals("Invalid card number: Please check the card number and try again.", alertText());
		// 0120 becomes 01/20, a month that has already passed.
		enterCard("4111111111111111", "0120", "1250", "123");
		assertEquals("Invalid expiry date: Please check the expiry date and try again", alertText());
		enterCard("4111111111111111", "1230", "", "123");
		assertEquals("Amount: Amount is required.", alertText());
		// The last case is answered online, so the wait must ignore both the alert left by the
		// previous case and any progress dialog.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A 15-digit number with a three-digit code passes the local checks and is then rejected
		// by the online check.
		enterCard("378282246310005", "1230", "1250", "123");
		assertEquals("Online card check error: The security code must be 4 characters for Amex Card.", waitForAlert(before));
	}

	/**
	 * Builds the extras the card entry screen passes on, so a test can start the confirm screen
	 * directly without entering a card.
	 */
	private static Intent confirmIntent(String card, String expiry, String amount, String cardType, boolean surchargeable) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmActivity.class);
		intent.putExtra("cardNumber", card);
		intent.putExtra("expiryDate", expiry);
		intent.putExtra("transactionVal", amount);
		intent.putExtra("securityCode", "123");
		intent.putExtra("paymentCardType", cardType);
		intent.putExtra("isSurchargeEnabledCard", surchargeable);
		return intent;
	}

	private static String pay(ConfirmActivity confirm, String reference) {
		// Remembering the latest dialog lets the wait tell the new result dialog apart from
		// earlier ones. Requiring the title view also skips the progress dialog.
		Object before = ShadowDialog.getLatestDialog();
		((EditText) confirm.findViewById(R.id.referenceText_editText)).setText(reference);
		confirm.findViewById(R.id.submit_btn).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.title_textView) != null);
		View result = ShadowDialog.getLatestDialog().findViewById(R.id.mainLayout_linearLayout);
		return ((TextView) result.findViewById(R.id.title_textView)).getText() + ": " + ((TextView) result.findViewById(R.id.msg_textView)).getText();
	}

	private static List<TransactionHistory> history() {
		return new HistoryRecordsHandle(RuntimeEnvironment.getApplication()).getTransactionHistoryInformation();
	}

	@Test
	public void confirmPaysAndStoresEachResultInTheHistory() {
		storeAccount(SURCHARGE_ACCOUNT);
		storeCompany("");
		ConfirmActivity confirm = start(ConfirmActivity.class, confirmIntent("4111111111111111", "12/30", "\u00a312.50", "CreditCard", true));

		assertEquals("Success: The transaction was approved", pay(confirm, "REF001"));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		// Reusing REF001 is reported as a duplicate and still adds a history row.
		assertEquals("Duplicate Transaction: Duplicate transaction: session id already used.", pay(confirm, "REF001"));

		confirm = start(ConfirmActivity.class, confirmIntent("4111111111111111", "01/20", "\u00a35.00", "CreditCard", true));
		assertEquals("Unsuccessful: Declined: card expired", pay(confirm, "REF002"));

		List<TransactionHistory> rows = history();
		// Each result, whether approved, duplicate or declined, adds one row, and the rows come
		// back in the order the payments were made.
		assertEquals(3, rows.size());
		assertEquals("success", rows.get(0).getTransactionStatus());
		// The stored amount has a space after the currency sign, unlike the amount extra that was
		// passed in.
		assertEquals("\u00a3 12.50", rows.get(0).getAmount());
		// Rows keep the first six and the last four digits of the card number.
		assertEquals("411111******1111", rows.get(0).getPartialCardNum());
		assertEquals("Acme Ltd", rows.get(0).getSupplierName());
		assertEquals("duplicate", rows.get(1).getTransactionStatus());
		assertEquals("fail", rows.get(2).getTransactionStatus());

		// "transaction" goes back to the entry screen with the values refilled
		confirm.findViewById(R.id.transaction_btn).performClick();
		Intent back = shadowOf(confirm).getNextStartedActivity();
		TransactionActivity transaction = start(TransactionActivity.class, back);
		assertEquals("01/20", ((EditText) transaction.findViewById(R.id.expiryDate_editText)).getText().toString());
		assertEquals("\u00a35.00", ((EditText) transaction.findViewById(R.id.transactionValue_editText)).getText().toString());
	}

	/**
	 * Returns the surcharge label and the surcharged total as the confirm screen shows them,
	 * joined by a space.
	 */
	private static String surchargeShown(String amount, String cardType) {
		ConfirmActivity confirm = start(ConfirmActivity.class, confirmIntent("4111111111111111", "12/30", amount, cardType, true));
		return ((TextView) confirm.findViewById(R.id.surcharge_textView)).getText() + " "
				+ ((TextView) confirm.findViewById(R.id.surchargedAmount_textView)).getText();
	}

	@Test
	public void surchargeFollowsTheStoredRules() {
		storeAccount(SURCHARGE_ACCOUNT);
		SharedPreferencesManager prefs = new SharedPreferencesManager(RuntimeEnvironment.getApplication());
		Surcharge surcharge = prefs.getSurcharge();
		surcharge.setSurchargeType("single");
		surcharge.setSingleSurPercentage(2.5);
		prefs.save(surcharge);
		// Single rule: 2.5% of 40.00 is 1.00, so the total is 41.00.
		assertEquals("2.50% \u00a341.00", surchargeShown("\u00a340.00", "CreditCard"));

		surcharge.setSurchargeType("double");
		surcharge.setDoubleSurChoiceDC("amount");
		surcharge.setDoubleSurAmountDC(0.5);
		surcharge.setDoubleSurChoiceCC("percentage");
		surcharge.setDoubleSurPercentageCC(2);
		surcharge.setDoubleSurMinAmountCC(0.5);
		prefs.save(surcharge);
		// Double rule, debit card: a fixed 0.50 added to 20.00 gives 20.50.
		assertEquals("\u00a30.50 \u00a320.50", surchargeShown("\u00a320.00", "DebitCard"));
		// Credit card: 2% of 10.00 is 0.20, which is below the 0.50 minimum. The minimum is
		// charged instead and shown as an amount, not a percentage.
		assertEquals("\u00a30.50 \u00a310.50", surchargeShown("\u00a310.00", "CreditCard"));
		// 2% of 50.00 is 1.00, above the minimum, so the percentage is shown and 51.00 is charged.
		assertEquals("2.00% \u00a351.00", surchargeShown("\u00a350.00", "CreditCard"));
	}

	/**
	 * Without a form it fetches the page and returns its body. With a form it posts it and returns
	 * the redirect target from the Location header.
	 */
	private static String send(String url, String form) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header of the post's reply stays readable.
		connection.setInstanceFollowRedirects(false);
		if (form != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return form == null ? page : connection.getHeaderField("Location");
		}
	}

	@Test
	public void webLinkPaymentRunsThroughThePaymentPage() throws Exception {
		storeAccount(WEBLINK_ACCOUNT);
		storeCompany("");
		TransactionActivity transaction = openPaymentScreen();
		// Web-link accounts hide the card number fields, because the customer enters card details
		// on the payment page.
		assertEquals(View.GONE, transaction.findViewById(R.id.layoutCardNumber).getVisibility());
		type(transaction.findViewById(R.id.transactionValue_editText), "1500");
		((EditText) transaction.findViewById(R.id.orderReference_editText)).setText("ORDER7");
		transaction.findViewById(R.id.continue_Btn).performClick();
		Intent order = waitForNextScreen(transaction);

		WebViewPaymentActivity payment = start(WebViewPaymentActivity.class, order);
		WebView webView = payment.findViewById(R.id.webViewGo2Pay);
		// The back key asks before leaving, and answering no keeps the payment page open.
		payment.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Cancel Payment: Are you sure you want to cancel the payment?", alertText());
		answer(AlertDialog.BUTTON_NEGATIVE);
		// the host's part: the customer pays on the page the link opens, which returns to the app
		String link = shadowOf(webView).getLastLoadedUrl();
		// The loaded link ends with the URL-encoded return address, which the page redirects to
		// after payment.
		assertTrue(link.endsWith("&http%3A%2F%2Fexit.to.app%2F"));
		assertTrue(send(link, null).contains("Order ORDER7: 15.00"));
		// The order id comes from the extra the entry screen put in the intent, which ties the
		// posted payment to this order.
		String returnUrl = send("https://payments.example/Pay", "id=" + order.getIntExtra("Go2PayOrderID", 0)
				+ "&return=http%3A%2F%2Fexit.to.app%2F&cardno=5500000000000004&expiry=12%2F30&cvv=321");
		assertEquals("http://exit.to.app/", returnUrl);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Calling onPageFinished with the return URL does what the WebView would do on reaching
		// it, and this leads to the result alert.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, returnUrl);

		String result = waitForAlert(before);
		assertTrue(result, result.startsWith("Payment Result: Order ORDER7: The transaction was approved\nAmount: 15.00\nAmount Paid: 15.00"));
		TransactionHistory row = history().get(0);
		assertEquals("success", row.getTransactionStatus());
		assertEquals("\u00a3 15.00", row.getAmount());
		// Web-link rows keep only the first two and the last four card digits, joined by a slash.
		assertEquals("55/0004", row.getPartialCardNum());
	}
}
