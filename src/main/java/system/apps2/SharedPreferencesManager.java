/*
 * Stores and restores three data objects (Account, ReceiptInformation, Surcharge), each in its own
 * SharedPreferences file named after the type, under fixed keys. save checks the object's runtime
 * type and hands it to a private writer, and each get method builds a new object by reading those
 * same keys, with defaults for keys never written. Writer and reader must use identical file names
 * and keys, or values read back as defaults. On the read side any exception turns into a null
 * result; on the write side it turns into false, which save drops.
 */
package system.apps2;

import android.content.Context;
import android.content.SharedPreferences;

import system.apps2data.Account;
import system.apps2data.ReceiptInformation;
import system.apps2data.Surcharge;

public class SharedPreferencesManager {
	
	/* Class Variables */
	private Context context;
	
	public SharedPreferencesManager(Context context) {
		// Every read and write opens its preferences file through this context; with a null
		// context each getter returns null and each save writes nothing, because the resulting
		// exception is caught.
		this.context = context;
	}

	/* Class public methods
	 * Description: 
	 * 
	 * Save: Handle storing of different classes to the respective SharedPrefrences database
	 * getAccount: function will fetch the Account object stored
	 * getReceiptInformation: function will fetch the ReceiptInformation object stored
	 * getSurcharge: function will fetch the Surcharge object stored
	 * 
	 */
	
	public void save(Object object) {
		
		// Any other type, including null, matches none of the checks and is ignored. The boolean
		// from the private writers is discarded, so callers cannot tell whether a write happened.
		if (object instanceof Account) {
			saveAccountInSharedPreferences(object);
		} else if (object instanceof ReceiptInformation) {
			saveReceiptInformationInSharedPreferences(object);
		} else if (object instanceof Surcharge) {
			saveSurchargeInSharedPreferences(object);
		}
		
	}
	
	public Account getAccount() {
		Account account = null;
		
		// A never-saved account still comes back non-null: the string fields are empty, SoundsFunc
		// is "ON" and both flags are false. Callers must therefore test for empty strings, not
		// just for null.
		try {
			account = new Account();
			SharedPreferences settings = context.getSharedPreferences("Account", Context.MODE_PRIVATE);
			
			account.setAccountNumber(settings.getString("AccountNumber", ""));
			account.setUsername(settings.getString("UserName", ""));
			account.setPassword(settings.getString("Password", ""));
			account.setCurrency(settings.getString("Currency", ""));
			account.setReceiptFunction(settings.getString("ReceiptFunc", ""));
			account.setSoundsFunction(settings.getString("SoundsFunc", "ON"));
			account.setInterfaceID(settings.getString("InterfaceID", ""));
			account.setEnableSurcharging(settings.getBoolean("EnableSurcharging", false));
			account.setValidGo2PayAccount(settings.getBoolean("IsValidGo2PayAccount", false));
		} catch (Exception ex) {
			account = null;
		}
		
		return account;
	}
	
	public ReceiptInformation getReceiptInformation() {
		ReceiptInformation rcptInfo = null;
		
		try {
			rcptInfo = new ReceiptInformation();
			SharedPreferences settings = context.getSharedPreferences("ReceiptInformation", Context.MODE_PRIVATE);
			
			rcptInfo.setCompanyName(settings.getString("CompanyName", ""));
			rcptInfo.setContactName(settings.getString("ContactName", ""));
			rcptInfo.setContactNumber(settings.getString("ContactNumber", ""));
			rcptInfo.setEmailAddress(settings.getString("EmailAddress", ""));
			rcptInfo.setCompanyLogo(settings.getString("CompanyLogo", ""));
		}
		catch (Exception ex) {
			rcptInfo = null;
		}
		
		return rcptInfo;
	}
	
	public Surcharge getSurcharge() {
		Surcharge surcharge = null;
		
		try {
			surcharge = new Surcharge();
			SharedPreferences settings = context.getSharedPreferences("Surcharge", Context.MODE_PRIVATE);
			
			surcharge.setSurchargeType(settings.getString("SurchargeType", ""));
			// Numbers are kept as strings, so each one is parsed here. A stored value that is not
			// a valid number throws NumberFormatException. That is caught below and makes the
			// whole Surcharge null, not just that one field. An absent key gives "0.0", which
			// parses to 0.0.
			surcharge.setSingleSurPercentage(Double.valueOf(settings.getString("SingleSurPercentage", "0.0")));
			surcharge.setDoubleSurChoiceDC(settings.getString("DoubleSurChoiceDC", ""));
			surcharge.setDoubleSurPercentageDC(Double.valueOf(settings.getString("DoubleSurPercentageDC", "0.0")));
			surcharge.setDoubleSurAmountDC(Double.valueOf(settings.getString("DoubleSurAmountDC", "0.0")));
			surcharge.setDoubleSurChoiceCC(settings.getString("DoubleSurChoiceCC", ""));
			surcharge.setDoubleSurPercentageCC(Double.valueOf(settings.getString("DoubleSurPercentageCC", "0.0")));
			surcharge.setDoubleSurAmountCC(Double.valueOf(settings.getString("DoubleSurAmountCC", "0.0")));
			surcharge.setDoubleSurMinAmountCC(Double.valueOf(settings.getString("DoubleSurMinAmountCC", "0.0")));
		}
		catch (Exception ex) {
			surcharge = null;
		}
		
		return surcharge;
	}

	/* Class private methods
	 * Description: 
	 * 
	 * saveAccountInSharedPreferences: function will save account object data to the SharedPreferences
	 * saveReceiptInformationInSharedPreferences: function will save receiptinformation object data to the SharedPreferences
	 * saveSurchargeInSharedPreferences: function will save Surcharge object data to the SharedPreferences
	 * 
	 */	
	private boolean saveAccountInSharedPreferences(Object object) {
		boolean result = true;

		try {
			Account account = (Account) object;

			SharedPreferences settings = context.getSharedPreferences("Account", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// A null getter value passed to putString removes the key, so on the next getAccount
			// it reads back as that key's default.
			editor.putString("AccountNumber", account.getAccountNumber());
			editor.putString("UserName", account.getUsername());
			editor.putString("Password", account.getPassword());
			editor.putString("Currency", account.getCurrency());
			editor.putString("ReceiptFunc", account.getReceiptFunction());
			editor.putString("SoundsFunc", account.getSoundsFunction());
			editor.putString("InterfaceID", account.getInterfaceID());
			editor.putBoolean("EnableSurcharging", account.isEnableSurcharging());
			editor.putBoolean("IsValidGo2PayAccount", account.isValidGo2PayAccount());
			// commit writes synchronously, but its boolean return is ignored. The result only
			// turns false when an exception is thrown, such as a failed cast.
			editor.commit();
		} catch (Exception ex) {
			result = false;
		}

		return result;
	}

	private boolean saveReceiptInformationInSharedPreferences(Object object) {
		boolean result = true;

		try {
			ReceiptInformation item = (ReceiptInformation) object;

			SharedPreferences settings = context.getSharedPreferences("ReceiptInformation", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("CompanyName", item.getCompanyName());
			editor.putString("ContactName", item.getContactName());
			editor.putString("ContactNumber", item.getContactNumber());
			editor.putString("EmailAddress", item.getEmailAddress());
			editor.putString("CompanyLogo", item.getCompanyLogo());
			editor.commit();
		} catch (Exception ex) {
			result = false;
		}

		return result;
	}

	private boolean saveSurchargeInSharedPreferences(Object object) {
		boolean result = true;

		try {
			Surcharge item = (Surcharge) object;

			SharedPreferences settings = context.getSharedPreferences("Surcharge", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("SurchargeType", item.getSurchargeType());
			// Doubles are written with String.valueOf, so 2.5 is stored as "2.5" and parsed back
			// to 2.5 by getSurcharge. These keys must match the reader's exactly.
			editor.putString("SingleSurPercentage", String.valueOf(item.getSingleSurPercentage()));
			editor.putString("DoubleSurChoiceDC", item.getDoubleSurChoiceDC());
			editor.putString("DoubleSurPercentageDC", String.valueOf(item.getDoubleSurPercentageDC()));
			editor.putString("DoubleSurAmountDC", String.valueOf(item.getDoubleSurAmountDC()));
			editor.putString("DoubleSurChoiceCC", item.getDoubleSurChoiceCC());
			editor.putString("DoubleSurPercentageCC", String.valueOf(item.getDoubleSurPercentageCC()));
			editor.putString("DoubleSurAmountCC", String.valueOf(item.getDoubleSurAmountCC()));
			editor.putString("DoubleSurMinAmountCC", String.valueOf(item.getDoubleSurMinAmountCC()));
			editor.commit();
		} catch (Exception ex) {
			result = false;
		}

		return result;
	}
}
