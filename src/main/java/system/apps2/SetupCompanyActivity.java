/*
 * Edits the supplier details printed on receipts, reading and writing them through the shared
 * preferences manager as one ReceiptInformation. Saving builds a fresh object from the trimmed
 * fields. It checks that the four contact fields are filled and that the email is well formed.
 * Only then does it store the object and replace this screen with the main menu.
 */
package system.apps2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import system.apps2data.ConnectPayHelper;
import system.apps2data.ReceiptInformation;

public class SetupCompanyActivity extends Activity {

	private EditText companyNameET, contactNameET, contactNumberET, emailAddressET, companyLogoET;
	private Button saveBtn;

	private SharedPreferencesManager sharedPrefMgr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_company);

		initialize();
	}

	// connect to the layout and show the stored company details
	private void initialize() {

		sharedPrefMgr = new SharedPreferencesManager(this);
		// The stored details pre-fill the form, so saving without edits stores the same values
		// again.
		ReceiptInformation receiptInfo = sharedPrefMgr.getReceiptInformation();

		companyNameET = (EditText) findViewById(R.id.companyName_editText);
		contactNameET = (EditText) findViewById(R.id.contactName_editText);
		contactNumberET = (EditText) findViewById(R.id.contactNumber_editText);
		emailAddressET = (EditText) findViewById(R.id.emailAddress_editText);
		companyLogoET = (EditText) findViewById(R.id.companyLogo_editText);
		saveBtn = (Button) findViewById(R.id.save_btn);

		companyNameET.setText(receiptInfo.getCompanyName());
		contactNameET.setText(receiptInfo.getContactName());
		contactNumberET.setText(receiptInfo.getContactNumber());
		emailAddressET.setText(receiptInfo.getEmailAddress());
		companyLogoET.setText(receiptInfo.getCompanyLogo());
	}

	public void handleClickEvent(View v) {

		if (v == saveBtn) {
			saveCompanyInformation();
		}
	}

	// all fields but the logo are required; the logo is the path of an image file
	private void saveCompanyInformation() {

		ReceiptInformation receiptInfo = new ReceiptInformation();
		receiptInfo.setCompanyName(companyNameET.getText().toString().trim());
		receiptInfo.setContactName(contactNameET.getText().toString().trim());
		receiptInfo.setContactNumber(contactNumberET.getText().toString().trim());
		receiptInfo.setEmailAddress(emailAddressET.getText().toString().trim());
		receiptInfo.setCompanyLogo(companyLogoET.getText().toString().trim());

		// The logo is left out of this check and may be empty.
		if (receiptInfo.getCompanyName().equals("") || receiptInfo.getContactName().equals("")
				|| receiptInfo.getContactNumber().equals("") || receiptInfo.getEmailAddress().equals("")) {
			displayDialogMessage("- Company", "Company name, contact name, contact number and email address are required.");
			return;
		}

		// The format check runs only once every required field is present, so an empty address
		// gets the required-fields message instead.
		if (!ConnectPayHelper.isValidEmailAddress(receiptInfo.getEmailAddress())) {
			displayDialogMessage("- Company", "Invalid Email Address.");
			return;
		}

		// Nothing is stored if either check fails; the early returns leave the screen open with
		// the user's input intact.
		sharedPrefMgr.save(receiptInfo);

		startActivity(new Intent(this, MainMenuActivity.class));
		// finish keeps this screen off the back stack, so pressing back from the menu does not
		// reopen it.
		finish();
	}

	private void displayDialogMessage(String title, String message) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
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
