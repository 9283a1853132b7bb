/*
 * Shows the main menu and opens the screen the user picks. initialize loads the Account through
 * SharedPreferencesManager and builds the menu titles, adding "Surcharge" only when surcharging is
 * enabled. The same flag goes to MainMenuListViewAdapter to choose icons and is read again in
 * manageNavigation to map a tapped position to a screen, so titles, icons and navigation must stay
 * in the same order. Each navigation starts the target activity and finishes this one. The info
 * button opens a version dialog, and the back key opens a dialog asking whether to exit.
 */
package system.apps2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import system.apps2data.Account;

public class MainMenuActivity extends Activity {
	
	/**
	 * The field is static, so it is shared by all instances and is replaced each time initialize
	 * runs.
	 */
	private static String [] menuItems; // menu title list
	private ListView menuList; // menu item list view
	private Button infoBtn;
	
	private SharedPreferencesManager sharedPrefMgr;
	private Account account;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_menu);
		
		initialize();
	}

	// menu items depend on the account settings; Surcharge is included only when surcharging is enabled
	private void initialize() {
		
		// connect to layout
		menuList = (ListView) findViewById(R.id.mainMenuList);
		infoBtn = (Button) findViewById(R.id.info_btn);

		// create and load account
		sharedPrefMgr = new SharedPreferencesManager(MainMenuActivity.this);
		account = sharedPrefMgr.getAccount();
	
		// Enable surcharging
		final boolean enableSurcharge = account.isEnableSurcharging();

		if(enableSurcharge) {
			menuItems = new String[] {"Card Payment","Surcharge","Setup","History"};
		}else{
			menuItems = new String[] {"Card Payment","Setup","History"};
		}
		
		MainMenuListViewAdapter mainMenuAdapter = new MainMenuListViewAdapter(MainMenuActivity.this, menuItems, enableSurcharge);
		menuList.setAdapter(mainMenuAdapter);			
		menuList.setOnItemClickListener(menuListItemClickListener);
	}

	// handle all view clicks
	public void handleClickEvent(View v) {
		
		// Compares references with the button found in initialize; clicks from any other view are
		// ignored.
		if(v == infoBtn) { 
		
			displayAppInformation(); 
		}
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The exit dialog is shown and the key event is still passed on to the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			manageExitApplication();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	AdapterView.OnItemClickListener menuListItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			if(adapterView == menuList) {
				
				manageNavigation(position);
			}
		}
	};
		
	private void manageNavigation(int position) {

		// Reads the account again rather than keeping the flag from initialize. With surcharging
		// on, position 1 opens Surcharge and 2 opens Setup; with it off, position 1 opens Setup
		// and 2 opens History.
		if(account.isEnableSurcharging()) {
			
			switch (position) {
			case 0: navigateToTransactionPage();
			break;
			case 1: navigateToSurchargePage();
			break;
			case 2: navigateToSetupAccountPage();
			break;
			case 3: navigateToHistoryPage();
			break;
			}
			
		} else {
			
			switch (position) {
			case 0: navigateToTransactionPage();
			break;
			case 1: navigateToSetupAccountPage();
			break;
			case 2: navigateToHistoryPage();
			break;
			}			
		}
	}
	
	private void navigateToTransactionPage() {

		startActivity(new Intent(MainMenuActivity.this, TransactionActivity.class));
		// finish removes the menu from the back stack, so leaving the target screen does not
		// return here.
		finish();
	}
	
	private void navigateToSurchargePage() {

		startActivity(new Intent(MainMenuActivity.this, SurchargeActivity.class));
		finish();
	}
	
	private void navigateToSetupAccountPage() {

		startActivity(new Intent(MainMenuActivity.this, SetupAccountActivity.class));
		finish();
	}
	
	private void navigateToHistoryPage() {

		startActivity(new Intent(MainMenuActivity.this, HistoryActivity.class));
		finish();
	}
	
	private void displayAppInformation() {

		String strVersionName = "-";

		try {

			// If the package lookup fails, the version shown stays "-".
			strVersionName = MainMenuActivity.this.getPackageManager().getPackageInfo(MainMenuActivity.this.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {

		}
		
		AlertDialog.Builder alertBox = new AlertDialog.Builder(MainMenuActivity.this);		
		// Not cancelable, so the dialog closes only through its OK button.
		alertBox.setCancelable(false);

		alertBox.setTitle(" - Sample Vendor Inc. ");
		
		// The version name from the package manager fills the %s placeholder.
		String strInfo = String.format("Version: ConnectPay VT v%s.\nConnectPay VT is a part of the Sample Vendor range of payment solutions. \nFor help and further information call 01632 960000.", strVersionName);

		alertBox.setMessage(strInfo);

		alertBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		alertBox.show();
	}
	
	private void manageExitApplication() {
		
		AlertDialog.Builder alertBox = new AlertDialog.Builder(MainMenuActivity.this);		
		alertBox.setCancelable(false);
		
		alertBox.setTitle("ConnectPay");
		alertBox.setMessage("Do you want to exit the application?");

		alertBox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

				// finish runs on a new thread after a 500 ms sleep, so the activity closes about
				// half a second after Yes is tapped.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						finish();
					}
				}).start();
			}
		});

		// No only dismisses the dialog and leaves the menu open.
		alertBox.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		alertBox.show();		
	}
}
