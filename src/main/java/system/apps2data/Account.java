/*
 * Holds the merchant's login and Go2Pay settings and updates them from a Go2Pay account service
 * reply. updateAccountWithGo2PayService parses the JSON reply, copies the interface id and
 * surcharging flag into the Account, optionally sets the valid-account flag, and saves the Account
 * through SharedPreferencesManager. An OK result returns true, while other results and unparseable
 * replies throw, after saving the account as invalid when the caller asks for that.
 */
package system.apps2data;

import android.content.Context;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import system.apps2.SharedPreferencesManager;

public class Account 
{
	//private variables
	private String accountNumber;
	private String username;
	private String password;
	private String currency;
	private String receiptFunction;
	private String soundsFunction;
	/**
	 * Not set by either constructor, so it is null until a service reply or the setter fills it.
	 */
	private String interfaceID;
	private boolean enableSurcharging;
	/**
	 * updateAccountWithGo2PayService changes this only when its updateValidAccount argument is
	 * true.
	 */
	private boolean isValidGo2PayAccount;
	
	//default constructor
	public Account() {}
	
	//parameterised constructor
	public Account(String accountNumber, String username, String password, String currency, String receiptFunction, String soundsFunction, boolean enableSurcharging, boolean isValidGo2PayAccount)
    {
        this.accountNumber = accountNumber;
        this.username = username;
        this.password = password;
        this.currency = currency;
        this.receiptFunction = receiptFunction;
        this.soundsFunction = soundsFunction;
        this.enableSurcharging = enableSurcharging;
        this.isValidGo2PayAccount = isValidGo2PayAccount;
    }
	
	//getters and setters
	public String getAccountNumber() {
		return accountNumber;
	}
	
	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getReceiptFunction() {
		return receiptFunction;
	}

	public void setReceiptFunction(String receiptFunction) {
		this.receiptFunction = receiptFunction;
	}
	
	public String getSoundsFunction() {
		return soundsFunction;
	}
	
	public void setSoundsFunction(String soundsFunction) {
		this.soundsFunction = soundsFunction;
	}

	public String getInterfaceID() {
		return interfaceID;
	}

	public void setInterfaceID(String interfaceID) {
		this.interfaceID = interfaceID;
	}

	public boolean isEnableSurcharging() {
		return enableSurcharging;
	}

	public void setEnableSurcharging(boolean enableSurcharging) {
		this.enableSurcharging = enableSurcharging;
	}

	public boolean isValidGo2PayAccount() {
		return isValidGo2PayAccount;
	}

	public void setValidGo2PayAccount(boolean isValidGo2PayAccount) {
		this.isValidGo2PayAccount = isValidGo2PayAccount;
	}
	
	/**
	 * updateValidAccount decides whether the valid-account flag is touched; without it a failed
	 * reply saves nothing. A null or empty reply throws IllegalArgumentException before the
	 * account is changed.
	 */
	public static boolean updateAccountWithGo2PayService(Context context, Account account, boolean updateValidAccount, String serviceResponse) throws Exception
	{
        //local variables
        SharedPreferencesManager spManager = new SharedPreferencesManager(context);
        String serverErrorResponse = null;
        
        //make sure we have valid string response
        if(serviceResponse == null || serviceResponse.length() == 0)
            throw new IllegalArgumentException("No Server Response");
                    
        //parse the JSON response string
        try
        {
            // Only JSONException is handled below; other exceptions propagate to the caller
            // unchanged.
            JSONObject jsonObject = new JSONObject(serviceResponse);
            
            //Service response, Okay? If the call is successful then the Result string will return OK otherwise an error message will be returned
            String result = (jsonObject.has("Result") ? jsonObject.getString("Result") : "");
            // Compared case-insensitively, so "ok" also counts as success.
            if(result.toUpperCase(Locale.UK).equals("OK"))
            {
                //Is this payment terminal an interface?
                String interfaceID = (jsonObject.has("InterfaceID") ? jsonObject.getString("InterfaceID") : "");
                // An absent field stores an empty string, replacing any earlier id.
                account.setInterfaceID(interfaceID);
                
                //Is surcharging enabled?
                String enableSurcharging = (jsonObject.has("EnableSurcharging") ? jsonObject.getString("EnableSurcharging") : "");
                enableSurcharging = enableSurcharging.toLowerCase(Locale.UK);
                // Only the text "true", in any case, enables surcharging; a missing field or any
                // other value disables it.
                account.setEnableSurcharging(enableSurcharging.equals("true")); 
                
                //set the valid account flag
                if(updateValidAccount)
                    account.setValidGo2PayAccount(true);
                
                //save the data
                spManager.save(account);
                
                //indicate that we've successfully update the account information
                return true;
            }
            else
            {
                //account is not valid
                if(updateValidAccount)
                {
                    // On a rejected reply the account is saved as invalid before the error is
                    // thrown below.
                    account.setValidGo2PayAccount(false);
                    spManager.save(account);
                }
                
                //return the server error response
                serverErrorResponse = (result.equals("") ? "Unknown Service Response." : result);
            }
        }
        catch (JSONException ex)
        {
            //account is not valid
            if(updateValidAccount)
            {
                // A malformed reply is handled like a rejection: the flag is cleared and saved
                // when the caller requests it.
                account.setValidGo2PayAccount(false);
                spManager.save(account);
            }
            
            //return the error message
            serverErrorResponse = "JSON Error: " + ex.getMessage();
        }

        //if we have a valid error page
        if(serverErrorResponse != null)
            throw new Exception(serverErrorResponse);
        else
            return false;
	}
}
