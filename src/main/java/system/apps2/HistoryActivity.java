/*
 * Lists the stored transactions and lets the user email a duplicate PDF receipt for one row, built
 * from that row's record and shared through a FileProvider content URI. The list loaded in
 * onCreate is kept in a field so that a receipt button's tag can index back into it. Both the menu
 * button and the back key replace this screen with the main menu.
 */
package system.apps2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import system.apps2data.TransactionHistory;

public class HistoryActivity extends Activity {

	private ListView historyList;
	private Button menuBtn;
	private ArrayList<TransactionHistory> transactionHistoryList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		menuBtn = (Button) findViewById(R.id.menu_btn);
		historyList = (ListView) findViewById(R.id.historyList);

		// the stored transactions, amounts shown in the account currency
		transactionHistoryList = new HistoryRecordsHandle(this).getTransactionHistoryInformation();
		historyList.setAdapter(new HistoryListViewAdapter(this, transactionHistoryList, new SharedPreferencesManager(this).getAccount()));
	}

	// handle the menu button and each row's receipt button, whose tag holds the row index
	public void handleClickEvent(View v) {

		if (v == menuBtn) {
			navigateToMainMenu();
		} else if (v.getId() == R.id.sendReceipt_Btn) {
			// The tag is unboxed to an int index, so each receipt button must carry an Integer tag
			// that lies within the list's range.
			sendDuplicateReceipt(transactionHistoryList.get((Integer) v.getTag()));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			navigateToMainMenu();
		}
		return super.onKeyDown(keyCode, event);
	}

	// attach the duplicate receipt to an email
	private void sendDuplicateReceipt(TransactionHistory tHistory) {

		// The true flag gives the PDF a title that begins with Duplicate.
		File receiptFile = ReceiptCreator.createReceiptPDF(this, tHistory, true);

		try {
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("application/pdf");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("Duplicate %s Payment Receipt", tHistory.getCardType()));
			// This string must name the app's FileProvider authority. The content URI it returns
			// is what the email app reads the attachment from.
			emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "system.apps2.provider", receiptFile));
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "Please set up an email client application to send emails.", Toast.LENGTH_LONG).show();
		} catch (NullPointerException e) {
			Toast.makeText(this, "You must have a SD card in the phone to create and send a receipt from the phone", Toast.LENGTH_LONG).show();
		}
	}

	private void navigateToMainMenu() {

		startActivity(new Intent(this, MainMenuActivity.class));
		// finish removes this screen, so pressing back from the main menu does not return here.
		finish();
	}
}
