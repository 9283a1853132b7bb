/*
 * Base class for the payment screens that gives each subclass three shared helpers: a key listener
 * that limits reference fields to ASCII letters and digits, a check for a connected network, and a
 * call that focuses a field and asks the input method to show the soft keyboard. It keeps no state
 * beyond that one listener instance.
 */
package system.apps2;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Base activity of the payment screens: network check, keyboard and the reference text key listener.
 */
public class ActivityConnectPay extends Activity
{
	//reference texts take letters and digits only
	protected KeyListener referenceTextETKeyListener = new NumberKeyListener()
	{
		@Override
		protected char[] getAcceptedChars()
		{
			return "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
		}
		
		@Override
		public int getInputType()
		{
			return InputType.TYPE_CLASS_TEXT;
		}
	};
	
	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		// A device with no active network gives null, and a network that exists but is not yet
		// connected also counts as unavailable.
		return networkInfo != null && networkInfo.isConnected();
	}
	
	public void loadKeyboard(EditText editText)
	{
		editText.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}
}
