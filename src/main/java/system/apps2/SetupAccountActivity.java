/*
 * Edits the merchant account kept in shared preferences and confirms it with the account service
 * before moving on. onCreate loads the stored account into three text fields and three spinners.
 * Saving rebuilds an Account from them and stops early on an empty field or a missing network;
 * otherwise it calls the service on a worker thread and hands the reply back to the UI thread.
 * There the account is stored and the next screen opens: company setup when receipts are switched
 * on, otherwise the main menu.
 */
package system.apps2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import system.apps2data.Account;
import system.apps2data.ServiceHelper;

public class SetupAccountActivity extends ActivityConnectPay {

	// the two currencies the history understands, and the ON/OFF switches
	private static String[] CurrencyArr = new String[] {"\u00a3", "\u20ac"};
	/**
	 * The spinners show these array values directly, so the strings read back from them are
	 * exactly what gets stored and compared later.
	 */
	private static String[] OnOffArr = new String[] {"ON", "OFF"};

	private EditText accountNumberET, usernameET, passwordET;
	private Spinner currencySpinner, receiptFunctionSpinner, soundsFunctionSpinner;
	private Button saveBtn;

	private SharedPreferencesManager sharedPrefMgr;
	private Account account;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_account);

		initialize();
	}

	// connect to the layout and show the stored account
	private void initialize() {

		sharedPrefMgr = new SharedPreferencesManager(this);
		account = sharedPrefMgr.getAccount();

		accountNumberET = (EditText) findViewById(R.id.accountNumber_editText);
		usernameET = (EditText) findViewById(R.id.username_editText);
		passwordET = (EditText) findViewById(R.id.password_editText);
		currencySpinner = (Spinner) findViewById(R.id.currency_spinner);
		receiptFunctionSpinner = (Spinner) findViewById(R.id.receiptFunction_spinner);
		soundsFunctionSpinner = (Spinner) findViewById(R.id.soundsFunction_spinner);
		saveBtn = (Button) findViewById(R.id.save_btn);

		currencySpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CurrencyArr));
		receiptFunctionSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, OnOffArr));
		soundsFunctionSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, OnOffArr));

		accountNumberET.setText(account.getAccountNumber());
		usernameET.setText(account.getUsername());
		passwordET.setText(account.getPassword());
		// Only the second currency selects index 1; any other stored value, including an empty
		// one, shows the first.
		currencySpinner.setSelection(account.getCurrency().equals(CurrencyArr[1]) ? 1 : 0);
		// Any stored value other than OFF shows ON, here and for sounds.
		receiptFunctionSpinner.setSelection(account.getReceiptFunction().equals("OFF") ? 1 : 0);
		soundsFunctionSpinner.setSelection(account.getSoundsFunction().equals("OFF") ? 1 : 0);
	}

	public void handleClickEvent(View v) {

		if (v == saveBtn) {
			saveAccountInformation();
		}
	}

	// every field is required, then the account is checked with the account service
	private void saveAccountInformation() {

		final Account newAccount = new Account(
				accountNumberET.getText().toString().trim(),
				usernameET.getText().toString().trim(),
				passwordET.getText().toString().trim(),
				(String) currencySpinner.getSelectedItem(),
				(String) receiptFunctionSpinner.getSelectedItem(),
				(String) soundsFunctionSpinner.getSelectedItem(),
				false,
				false);

		// The fields were trimmed first, so input made only of spaces counts as empty.
		if (newAccount.getAccountNumber().equals("") || newAccount.getUsername().equals("") || newAccount.getPassword().equals("")) {
			displayDialogMessage("- Account", "Account number, username and password are required.");
			return;
		}

		if (!isNetworkAvailable()) {
			displayDialogMessage("- Account", "No Internet Connection.");
			return;
		}

		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Please wait...");

		new Thread(new Runnable() {
			public void run() {

				// If the call throws, the empty response still goes on to the account update,
				// which decides how to treat it.
				String response = "";
				try {
					response = ServiceHelper.getGo2PayAccount(newAccount);
				} catch (Exception e) {
					LogzManager.writeLog("Account service exception : " + e.getMessage());
				}

				final String serviceResponse = response;

				// Dialogs and activity starts must run on the main thread, so the reply is posted
				// back there.
				runOnUiThread(new Runnable() {
					public void run() {

						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						try {
							// saves the account and marks it valid or not
							Account.updateAccountWithGo2PayService(SetupAccountActivity.this, newAccount, true, serviceResponse);

							if (newAccount.getReceiptFunction().equals("ON")) {
								startActivity(new Intent(SetupAccountActivity.this, SetupCompanyActivity.class));
							} else {
								startActivity(new Intent(SetupAccountActivity.this, MainMenuActivity.class));
							}
							finish();
						} catch (Exception e) {
							displayDialogMessage("- Account", e.getMessage());
						}
					}
				});
			}
		}).start();
	}

	private void displayDialogMessage(String title, String message) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so only OK closes it. The empty listener needs no action
		// because the button already dismisses the dialog.
		alertDialog.setCancelable(false);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.show();
	}
}
