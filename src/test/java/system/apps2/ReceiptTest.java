/*
 * Checks PDF receipts end to end, both after an approved payment and from a history row. In each
 * case the email intent must carry the receipt as a FileProvider content URI, and the PDF written
 * to external storage is read back with PDFBox and searched for the expected lines. A third test
 * builds receipts directly to check the title for each card type.
 */
package system.apps2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static system.apps2.AppTestSupport.*;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import system.apps2data.TransactionHistory;

@RunWith(RobolectricTestRunner.class)
public class ReceiptTest {

	@Before
	public void forgetStorageOfEarlierTests() {
		// FileProvider keeps its roots in a static cache, while each test has its own storage folder
		((HashMap<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	private static String pdfText(File pdf) throws Exception {
		try (PDDocument document = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(document);
		}
	}

	/** The email intent carries the receipt through the app's FileProvider; returns its text. */
	private static String emailedReceipt(Intent email) throws Exception {
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("application/pdf", email.getType());
		Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// The URI path and the file opened next name the same receipt under external storage, so
		// the text read back is the one attached.
		assertEquals("content://system.apps2.provider/pdf/Customer_Receipt.pdf", stream.toString());
		return pdfText(new File(Environment.getExternalStorageDirectory(), "pdf/Customer_Receipt.pdf"));
	}

	@Test
	public void approvedPaymentEmailsTheReceipt() throws Exception {
		// Approval plays the till sound, which Robolectric plays only when given its media info.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://system.apps2/" + R.raw.cashreg), new ShadowMediaPlayer.MediaInfo(500, 0));
		storeAccount(SURCHARGE_ACCOUNT);
		storeCompany("");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmActivity.class);
		intent.putExtra("cardNumber", "4111111111111111");
		intent.putExtra("expiryDate", "12/30");
		intent.putExtra("transactionVal", "\u00a312.50");
		intent.putExtra("securityCode", "123");
		intent.putExtra("paymentCardType", "CreditCard");
		ConfirmActivity confirm = start(ConfirmActivity.class, intent);

		// the user allows storage when asked
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(confirm).getLastRequestedPermission().requestedPermissions[0]);
		// Drops the intent already queued at start-up, so the next intent read after paying is the
		// email.
		shadowOf(confirm).getNextStartedActivity();
		// Request code 101 is passed back as the screen's permission result, granting storage.
		confirm.onRequestPermissionsResult(101, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

		((android.widget.EditText) confirm.findViewById(R.id.referenceText_editText)).setText("RCPT001");
		confirm.findViewById(R.id.submit_btn).performClick();
		// The result dialog's OK button is present once the payment reply has arrived.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
		// Closing the result asks whether to email the customer, and the positive answer starts
		// the email intent.
		assertTrue(alertText().endsWith("Do you want to email a receipt to the customer?"));
		answer(AlertDialog.BUTTON_POSITIVE);

		String receipt = emailedReceipt(shadowOf(confirm).getNextStartedActivity());
		TransactionHistory row = new HistoryRecordsHandle(confirm).getTransactionHistoryInformation().get(0);
		assertTrue(receipt, receipt.contains("Credit Card Payment Receipt"));
		assertTrue(receipt, receipt.contains("Supplier Name: Acme Ltd"));
		assertTrue(receipt, receipt.contains("Transaction Amount: \u00a3 12.50"));
		assertTrue(receipt, receipt.contains("Card Number: 411111******1111"));
		// The printed supplier reference is the id stored with the history row, so it is read back
		// from the history.
		assertTrue(receipt, receipt.contains("Supplier Transaction Ref: " + row.getMPOSId()));
		assertTrue(receipt, receipt.contains("Customer Transaction Ref No: RCPT001"));
	}

	/**
	 * Builds a stored-style record with a fixed amount, card and reference; only the status and
	 * the card type vary.
	 */
	private static TransactionHistory transaction(String status, String cardType) {
		return new TransactionHistory(status, cardType, "\u00a3 20.00", "01-02-2026 10:11:12", "123456", "MP00000042", "REF042",
				"446200******0003", "The transaction was approved", "Acme Ltd", "01632 960001", "Ann Smith", "ann@acme.example", "");
	}

	@Test
	public void historyRowSendsADuplicateReceipt() throws Exception {
		storeAccount(SURCHARGE_ACCOUNT);
		HistoryRecordsHandle records = new HistoryRecordsHandle(RuntimeEnvironment.getApplication());
		records.insertTransactionRecord(transaction("success", "DebitCard"));
		records.insertTransactionRecord(transaction("fail", "DebitCard"));
		HistoryActivity history = start(HistoryActivity.class);
		ListView list = history.findViewById(R.id.historyList);
		// A failed row's receipt button is hidden but keeps its space in the layout.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.sendReceipt_Btn).getVisibility());

		View receiptButton = list.getAdapter().getView(0, null, list).findViewById(R.id.sendReceipt_Btn);
		assertEquals(View.VISIBLE, receiptButton.getVisibility());
		// The click goes through the history screen's handler, which builds the duplicate receipt
		// from this row alone, with no payment involved.
		receiptButton.performClick();

		String receipt = emailedReceipt(shadowOf(history).getNextStartedActivity());
		assertTrue(receipt, receipt.contains("Duplicate Debit Card Payment Receipt"));
		assertTrue(receipt, receipt.contains("Transaction Amount: \u00a3 20.00"));
		assertTrue(receipt, receipt.contains("Card Number: 446200******0003"));
		assertTrue(receipt, receipt.contains("Customer Transaction Ref No: REF042"));
	}

	@Test
	public void receiptTitleNamesTheCardType() throws Exception {
		// An empty card type leaves just the generic title.
		String[][] cases = {{"DebitCard", "Debit Card Payment Receipt"}, {"CreditCard", "Credit Card Payment Receipt"}, {"", "Card Payment Receipt"}};
		for (String[] c : cases) {
			// With the flag false, the title has no Duplicate prefix and starts with the card
			// type's wording.
			File pdf = ReceiptCreator.createReceiptPDF(RuntimeEnvironment.getApplication(), transaction("success", c[0]), false);
			assertTrue(pdfText(pdf).startsWith(c[1]));
		}
	}
}
