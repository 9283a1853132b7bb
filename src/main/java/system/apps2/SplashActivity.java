package system.apps2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;

import system.apps2data.Account;
import system.apps2data.ReceiptInformation;

public class SplashActivity extends Activity {
	
	/* Class Variables */
	private volatile boolean active = true;
	/**
	 * Total splash delay in milliseconds, counted in 100 ms steps, so at most 20 sleeps.
	 */
	private int splashTime = 2000;
	private SharedPreferencesManager sharedPrefMgr;
	private Account account;
	private ReceiptInformation receiptInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		/* Initialize all necessary data in this instance */
		initialize();
		
		// thread for displaying the SplashScreen
		Thread splashThread = new Thread(new SplashExecutionThread());
		splashThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_splash, menu);
		return true;
	}

	/* Private methods
	 * 
	 * Initialize: method invoked by on Create method to intialize sharedPref
	 * manager, the stored account and the stored receipt information
	 * 
	 * controlNavigation: method that handles the navigation routing of the splash screen
	 * 
	 */

	private void initialize() {

		sharedPrefMgr = new SharedPreferencesManager(this);
		account = sharedPrefMgr.getAccount();
		receiptInfo = sharedPrefMgr.getReceiptInformation();

	}
	
	private void controlNavigation() {
		
		// An account missing its number, username or password, or one not marked valid, goes to
		// account setup.
		if ((this.account != null) 
			&& (! this.account.getAccountNumber().equals("")) 
			&& (! this.account.getUsername().equals(""))
			&& (! this.account.getPassword().equals(""))) {
			if (! this.account.isValidGo2PayAccount()) {
				this.navigateToSetUpAccountInformationPage();
			} else {
				// Incomplete company details only block the main menu when the receipt function is
				// "ON". The logo is not checked.
				if ((this.receiptInfo == null) 
						|| (this.receiptInfo.getCompanyName().equals("")) 
						|| (this.receiptInfo.getContactName().equals("")) 
						|| (this.receiptInfo.getContactNumber().equals("")) 
						|| (this.receiptInfo.getEmailAddress().equals(""))) {
					
					if (this.account.getReceiptFunction().equals("ON")) {
						this.navigateToSetUpCompanyInformationPage();
					} else {
						this.navigateToMainMenu();
					}
					
				} else {
					this.navigateToMainMenu();
				}
			}
		} else {
			
			this.navigateToSetUpAccountInformationPage();
			
		}
		 
	}
	
	public void navigateToMainMenu() {
		Intent mainMenuIntent = new Intent(this, MainMenuActivity.class);
        startActivity(mainMenuIntent);
        // finish removes the splash from the back stack.
        finish();
	}
	
	public void navigateToSetUpAccountInformationPage() {
		Intent setUpAccountIntent = new Intent(this, SetupAccountActivity.class);
        startActivity(setUpAccountIntent);
        finish();
	}
	
	public void navigateToSetUpCompanyInformationPage() {
		Intent setUpCompanyIntent = new Intent(this, SetupCompanyActivity.class);
		startActivity(setUpCompanyIntent);
		finish();
	}
	
	/* Default methods that are over-ridden */
	@Override
	protected void onDestroy() {
		// Ends the timer, so a splash destroyed by a rotation does not navigate as well.
		active = false;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Skipping super keeps Back from closing the splash while the timer runs.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			return false;
		}

		return super.onKeyDown(keyCode, event);

	}
	
	/* Private Class */
	private class SplashExecutionThread implements Runnable {
		@Override
		public void run() {
			try {
				synchronized (this) {
					int waited = 0;
					while (active && (waited < splashTime)) {
						Thread.sleep(100);

						// Once active is cleared, waited stops growing and the loop ends.
						if (active) {
							waited += 100;
						}
					}
				}
			} catch (InterruptedException ex) {

			} finally {

				// Reached on timeout and on interrupt alike, so navigation happens unless the splash
				// has been destroyed.
				active = false;
				if (!isDestroyed())
					controlNavigation();

			}
		}
	}

}
