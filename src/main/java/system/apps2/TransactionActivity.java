/*
 * Collects card or order details for a payment, checks them, and passes them on to the next
 * screen. On a fresh start, an async call refreshes the account first. The account's interface ID
 * then picks one of two layouts: card entry, or amount plus order reference and email. When the
 * activity is reopened with the NavigateBack extra, that refresh is skipped and the previous card
 * inputs are restored from the intent. Three text watchers reformat input as it is typed; the card
 * watcher keeps the real digits in cardNoList while the field shows a masked copy. Continue
 * validates for the active flow, then runs a service call on a background thread and moves to the
 * confirmation or web-view screen on the UI thread.
 */
package system.apps2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import system.apps2data.Account;
import system.apps2data.ConnectPayHelper;
import system.apps2data.Extensions;
import system.apps2data.ServiceHelper;
import system.apps2data.Surcharge;

public class TransactionActivity extends ActivityConnectPay {
	private SharedPreferencesManager sharedPrefMgr;
    private Account account;
    private Surcharge surcharge;
    private ProgressDialog progressDialog;
    /**
     * Set in initialize from the account currency, with a fixed fallback when that currency is
     * empty; used for hints, money formatting and stripping the sign before parsing.
     */
    private String currencySign = null;
    
    private Button menuBtn;
    private Button continueBtn;

    private LinearLayout layoutCardNumber;
	private LinearLayout layoutExpiryDate;
	private LinearLayout layoutAmount;
	private LinearLayout layoutSecurityCode;
	private LinearLayout layoutOrderReference;
	private LinearLayout layoutEmailAddress;
	
    private EditText cardNumberET;
    private EditText expiryDateET;
    private EditText transactionValET;
    private EditText securityCodeET; 
    private EditText orderReferenceET;
    private EditText emailAddressET;

    /**
     * Filled from the card-info response ("surchargeable" equal to Y) and forwarded to the
     * confirmation screen.
     */
    private boolean isSurchargeEnabledCard = false;
    /**
     * Read from the NavigateBack intent extra; when true, onCreate restores inputs instead of
     * refreshing the account.
     */
    private boolean isNavigateBack = false;
    /**
     * Text length last handled by the card watcher. It is set before the watcher rewrites the
     * field, so the re-entrant callback from that setText sees an unchanged length and does
     * nothing.
     */
    private int previousCardNumCharacterLen = 0;
    
    /**
     * Real card digits in field order, because cardNumberET shows all but the last four as
     * asterisks. The card watcher, loadPageWithData and validateUserInputsForAppPayment all read
     * or edit it.
     */
    private ArrayList<Character> cardNoList = new ArrayList<Character>();
    
    /**
     * Working copies of the inputs. continuePayment clears them, the validators fill them, and the
     * background callbacks read them when building intent extras.
     */
    private String transactionValStr;
    private String securityCodeStr;
    private String expiryDateStr;
    private String cardNumberStr;
    private String orderReferenceStr;
    private String emailAddressStr;
    private String cardTypeStr;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        
        // initialize must run first, since both branches below use the views and the account it
        // loads.
        initialize();
        
        // Restore the values passed back in the intent extras when navigating back
        if(isNavigateBack)
    	{
    		loadPageWithData();
    		loadKeyboard(cardNumberET);
    	}
    	else { 
    		// Load page with user account information  
    		updateAccountWithGo2Pay(); 
    	}
    }
	
    private void initialize()
    {
    	// Load the account and surcharge settings before anything reads the account currency or
    	// interface ID.
    	this.isNavigateBack = this.getIntent().getBooleanExtra("NavigateBack", false);
        this.sharedPrefMgr = new SharedPreferencesManager(this);
    	this.account = this.sharedPrefMgr.getAccount();
    	this.surcharge = this.sharedPrefMgr.getSurcharge();	
    	
    	// Retrieve transaction value currency sign
    	this.currencySign = !this.account.getCurrency().equals("") ? this.account.getCurrency() : "£";
    	
    	this.menuBtn = (Button)this.findViewById(R.id.menu_btn);
    	this.continueBtn = (Button)this.findViewById(R.id.continue_Btn);
    	
    	this.layoutCardNumber = (LinearLayout)this.findViewById(R.id.layoutCardNumber);
    	this.layoutExpiryDate = (LinearLayout)this.findViewById(R.id.layoutExpiryDate);
    	this.layoutAmount = (LinearLayout)this.findViewById(R.id.layoutAmount);
    	this.layoutSecurityCode = (LinearLayout)this.findViewById(R.id.layoutSecurityCode);
    	this.layoutOrderReference = (LinearLayout)this.findViewById(R.id.layoutOrderReference);
    	this.layoutEmailAddress = (LinearLayout)this.findViewById(R.id.layoutEmailAddress);
    	
    	this.cardNumberET = (EditText)findViewById(R.id.cardNumber_editText);
        this.expiryDateET = (EditText)findViewById(R.id.expiryDate_editText);
        this.transactionValET = (EditText)findViewById(R.id.transactionValue_editText);
        this.securityCodeET = (EditText)findViewById(R.id.securityCode_editText);
        this.orderReferenceET = (EditText)findViewById(R.id.orderReference_editText);
        this.emailAddressET = (EditText)findViewById(R.id.emailAddress_editText);
        // This plain hint is replaced by the coloured hint set a few lines below.
        this.transactionValET.setHint(this.currencySign);
        
        // The order reference field gets a key listener, not a watcher; that listener is inherited
        // and its behaviour is defined outside this class.
        this.cardNumberET.addTextChangedListener(cardNumberET_TextWatcher);
        this.expiryDateET.addTextChangedListener(expDateET_TextWatcher);
        this.transactionValET.addTextChangedListener(transactionValueET_TextWatcher);
        this.orderReferenceET.setKeyListener(this.referenceTextETKeyListener);
        
        // Set hint text color
        this.cardNumberET.setHint(Html.fromHtml("<font color='#BEBEBE'>Insert card number</font> "));
        this.expiryDateET.setHint(Html.fromHtml("<font color='#BEBEBE'>mm/yy</font> "));
        this.transactionValET.setHint(Html.fromHtml("<font color='#BEBEBE'>"+this.currencySign+"</font> "));
        
        // Start with the card-entry layout; updateAccountWithGo2Pay switches to the web-view
        // layout after the account refresh if needed.
        this.layoutCardNumber.setVisibility(View.VISIBLE);
        this.layoutExpiryDate.setVisibility(View.VISIBLE);
        this.layoutAmount.setVisibility(View.VISIBLE);
        this.layoutSecurityCode.setVisibility(View.VISIBLE);
        this.layoutOrderReference.setVisibility(View.GONE);
        this.layoutEmailAddress.setVisibility(View.GONE);
    }
    
    /**
     * Handler for both buttons, matched by view identity; any other view is ignored.
     */
    public void handleClickEvent(View view) {
        if(view == menuBtn) {
            navigateToMainMenu();
        }
        else if(view == continueBtn) {
            continuePayment();
        }
    }

    // Restore the values passed back in the intent extras when navigating back
    private void loadPageWithData() {
    	// These keys match the extras continueAppPayment puts on the confirmation intent, so a
    	// round trip returns the same values. A missing extra becomes an empty field.
    	this.cardNumberStr = getIntent().getStringExtra("cardNumber");
        this.expiryDateStr = getIntent().getStringExtra("expiryDate");
        this.transactionValStr = getIntent().getStringExtra("transactionVal");
        this.securityCodeStr = getIntent().getStringExtra("securityCode");
        this.cardNumberET.setText(this.cardNumberStr == null ? "" : this.cardNumberStr);
        this.expiryDateET.setText(this.expiryDateStr == null ? "" : this.expiryDateStr);
        this.transactionValET.setText(this.transactionValStr == null ? "" : this.transactionValStr);
        this.securityCodeET.setText(this.securityCodeStr == null ? "" : this.securityCodeStr);
    
        if(this.cardNumberStr != null) {
            // setText above has already fired the card watcher, which stored the restored number
            // in cardNoList. Clearing and refilling here makes the list match it exactly.
            cardNoList.clear();
            
            for(int i = 0; i < this.cardNumberStr.length(); i++) {
                cardNoList.add(this.cardNumberStr.charAt(i));
            }
        }
    }
    
    /**
     * Masks the card number as it is typed and mirrors each change into cardNoList. For example,
     * with 1234 in the field, typing 5 gives s = 12345. The 5 is stored at index 4 and the field
     * is rewritten to *2345. Typing 6 next stores it at index 5 and shows **3456.
     */
    TextWatcher cardNumberET_TextWatcher = new TextWatcher() {
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
               
            // Equal lengths mean a same-length rewrite, such as the masking setText below, which
            // must not touch cardNoList a second time.
            if( previousCardNumCharacterLen != s.toString().length() ) {

                // Characters were inserted
                if(before == 0) {
                    // Above four characters the text is rewritten so only the last four stay
                    // visible. At four or fewer it is left as typed.
                    if ( s.toString().length()>4 ) {

                        // Save credit card number into cardNoList, every inserted character (a paste or
                        // autofill inserts them all at once)
                        for(int i = start; i < start + count; i++) {
                            // Inserting at the change position, not appending, keeps the list in
                            // field order when a digit is typed in the middle.
                            cardNoList.add(i, s.toString().charAt(i));
                        }
                        
                        // Mask all but the last four digits
                        String stars = "";
                        for(int i=0; i<s.toString().length()-4; i++) {
                            stars += "*";
                        }
                            
                        // Record the new length before setText, because setText fires this watcher
                        // again at once with the same length.
                        previousCardNumCharacterLen = s.toString().length();
                        cardNumberET.setText(stars + s.toString().substring(s.toString().length()-4));
                        // Move the cursor to the end, since setText resets the selection.
                        cardNumberET.setSelection(s.toString().length());
                    } else {
                        previousCardNumCharacterLen = s.toString().length();
                        
                        // Save credit card number into cardNoList (no masking for up to four digits)
                        for(int i = start; i < start + count; i++) {
                            cardNoList.add(i, s.toString().charAt(i));
                        }
                    }
                } else {
                    // Remove the deleted characters from cardNoList, one for backspace or all of a
                    // deleted selection
                    cardNoList.subList(start, start + before).clear();
                    
                    previousCardNumCharacterLen = s.toString().length();
                }
                
            }
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        public void afterTextChanged(Editable s) {
            
        }
    };
    
    /**
     * Inserts the slash after the month and clears the field when that slash is backspaced. Typing
     * 1 then 2 gives s = 12 with start 1, and the field becomes 12/. Deleting the slash from 12/
     * gives s = 12 with start 2, which empties the field.
     */
    TextWatcher expDateET_TextWatcher = new TextWatcher() {
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(s.length() == 2 && start == 1) {
                // The setText here re-enters the watcher with length 3, which matches neither
                // branch, so there is no loop.
                expiryDateET.setText(expiryDateET.getText().toString() + "/");
                expiryDateET.setSelection(expiryDateET.getText().length());
            }
            else if(s.length() == 2 && start == 2) {
                expiryDateET.setText("");
            }
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        public void afterTextChanged(Editable s) {
            
        }
    };
    
    /**
     * Formats the amount as a sign plus two decimals, treating the digits as pence-style units
     * that shift left. Typing 5 shows 0.05. Typing 3 next gives 0.053; removing the sign and
     * separator leaves 0053, which divided by 100 shows 0.53. Backspace on 0.53 reverses that to
     * 0.05.
     */
    TextWatcher transactionValueET_TextWatcher = new TextWatcher() {
        
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Uses the separator of the default locale, matching String.format below, which also
            // formats with the default locale.
            DecimalFormat dcFormat = (DecimalFormat) DecimalFormat.getInstance();
            DecimalFormatSymbols dcFormatSymbol = dcFormat.getDecimalFormatSymbols();
            String sep = Character.toString(dcFormatSymbol.getDecimalSeparator());   
            
            // count of 1 means one character was typed. Lengths from 2 to 5 match neither inner
            // branch and are left unchanged.
            if(count == 1) {
                if ( s.length() == 1 && start == 0 ) {
                    // First digit in an empty field: its value divided by 100 becomes the whole
                    // amount, for example 7 shows as 0.07 after the sign.
                    Double moneyValue = Double.parseDouble(transactionValET.getText().toString());
                    
                    transactionValET.setText(currencySign + String.format("%.2f",moneyValue/100 ));
                    // Index 5 is the end of the text when the sign is one character followed by a
                    // form like 0.07.
                    transactionValET.setSelection(5);
                    
                } else if ( s.length() > 5 ) {
                    // Strip the sign and the decimal separator, then divide by 100, so every new
                    // digit shifts the amount one place left.
                    Double moneyValue = Double.valueOf(transactionValET.getText().toString().replace(currencySign, "").replace(sep, ""))/100;
                    transactionValET.setText(currencySign + String.format("%.2f", moneyValue));
                    transactionValET.setSelection(transactionValET.getText().length());
                }
            
            }
            else {
                
                // A single character was deleted
                if( before == 1 ) {

                    // Backspace from 0.05 leaves the sign, 0, separator, 0. That pattern is
                    // matched and the field is emptied rather than showing a zero amount.
                    if( transactionValET.getText().toString().equals(String.format("%s0%s0",currencySign, sep)) ) {
                        transactionValET.setText("");
                    }
                    else {
                        // Any other one-character deletion is reparsed the same way, shifting the
                        // digits one place right.
                        double moneyValue = Double.valueOf(transactionValET.getText().toString().replace(currencySign, "").replace(sep, ""))/100;
                        transactionValET.setText(currencySign + String.format("%.2f", moneyValue));
                        transactionValET.setSelection(transactionValET.getText().length());
                    }
                }
            }
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        public void afterTextChanged(Editable s) {
        }
    };
    
    /**
     * Checks the card-flow inputs in a fixed order and shows a dialog for the first failure. It
     * also rebuilds cardNumberStr from cardNoList so the real digits are checked, not the masked
     * text.
     */
    private boolean validateUserInputsForAppPayment() {
        
        this.cardNumberStr = "";
        
        for(Character character : cardNoList) {
            this.cardNumberStr += character;
        }
        
        this.expiryDateStr = this.expiryDateET.getText().toString().trim();
    	this.transactionValStr = this.transactionValET.getText().toString().trim();
    	this.securityCodeStr = this.securityCodeET.getText().toString().trim();
          
        // The 13-digit minimum also guarantees that continueAppPayment can take a six-character
        // prefix.
        if(this.cardNumberStr.length() < 13) {
            displayDialogMessage("Card number too short","Credit card number must be at least 13 digits.");
            return false;
        }
    	
        boolean isValidCardNo = CardValidation.isValidPaymentCardNumber(cardNumberStr);
        
    	if (!isValidCardNo){
    	    displayDialogMessage("Invalid card number","Please check the card number and try again.");
			return false;
    	}
    	
    	// Needs at least five characters with the slash at index 2, for example 08/27, before the
    	// date check is called.
    	if (expiryDateStr.length() < 5 || !expiryDateStr.substring(2, 3).equals("/")) {
    	    displayDialogMessage("Invalid expiry date","Please check the expiry date and try again");
    	    return false;
    	}
    	else {
    	    boolean isValidDate = CardValidation.isValidDate(expiryDateStr);	
    		
    	    if (!isValidDate) {
    	    	displayDialogMessage("Invalid expiry date","Please check the expiry date and try again");
    	        return false;
    	    }
    	}
    		
    	if (transactionValStr.length() == 0) {
            displayDialogMessage("Amount","Amount is required.");
    		return false;
    	}
    		    		
    	// The sign is removed before conversion; an amount that converts to 0 is rejected below.
    	int amount = Extensions.toMoneyInt(transactionValStr.replace(this.currencySign, ""));
    	
    	if (amount == 0) {    		    
    	    displayDialogMessage("Amount", String.format("Amount can NOT be %s%.2f", this.currencySign, 0.00));
    	    return false;
    	}
    		 
    	// Only a minimum of three is checked here; the exact length depends on the card type,
    	// which is known only after the card-info call.
    	if (securityCodeStr.length() < 3) {
            displayDialogMessage("Invalid security code", "Please check the security code.");
            return false;
        }    	
          
        return true;
    }
    
    /**
     * Validates the order flow: amount and order reference are required. Email is optional but
     * must pass the address check when given.
     */
    private boolean validateUserInputsForWebViewPayment() {

    	this.transactionValStr = this.transactionValET.getText().toString().trim();
    	this.orderReferenceStr = this.orderReferenceET.getText().toString().trim();
    	this.emailAddressStr = this.emailAddressET.getText().toString().trim();
    	
    	if (transactionValStr.length() == 0) {
    	    displayDialogMessage("Amount", "Amount is required.");
    		return false;
    	}
    		    		
    	int amount = Extensions.toMoneyInt(transactionValStr.replace(this.currencySign, ""));
    	
    	if (amount == 0) {    		    
    	    displayDialogMessage("Amount", String.format("Amount can NOT be %s%.2f", this.currencySign, 0.00));
    	    return false;
    	}
    		
    	if (orderReferenceStr.length() == 0) {
    	    displayDialogMessage("Order Reference", "Order Reference is required.");
    		return false;
    	}
    		
    	if (emailAddressStr.length() != 0) {
    		if (!ConnectPayHelper.isValidEmailAddress(emailAddressStr)) {
    			displayDialogMessage("Email Address", "Invalid Email Address.");
    			return false;
    		}
    	}
    	
        return true;
    }
    
    /**
     * Clears all working strings so nothing from an earlier attempt reaches the next screen.
     * Interface ID C (case-insensitive, trimmed) selects the order flow; any other value selects
     * the card flow.
     */
    private void continuePayment() {
        
        // Re-initialize local datas
    	this.cardNumberStr = "";
    	this.expiryDateStr = "";
    	this.transactionValStr = "";
    	this.securityCodeStr = "";
    	this.orderReferenceStr = "";
    	this.emailAddressStr = "";
    	this.cardTypeStr = "";
        
    	if(account.getInterfaceID().toUpperCase(Locale.UK).trim().equals("C")) {
    		if(validateUserInputsForWebViewPayment()) {
    			continueWebViewPayment();
    		}
    	}
    	else {
    		if(validateUserInputsForAppPayment()) {
    			continueAppPayment();
    		}
    	}
    }
    
    /**
     * Looks up the card type from the first six digits on a background thread. The result is
     * handled on the UI thread, which dismisses the progress dialog and then either opens the
     * confirmation screen or shows an error dialog.
     */
    private void continueAppPayment() {
    	
    	try{	
           if(!isNetworkAvailable()) { 
               // Caught by the outer catch below, which shows the message in a plain error dialog.
               throw new RuntimeException("No Internet Connection.");
           }
           
           this.progressDialog = ProgressDialog.show(TransactionActivity.this, "", "Please wait...");
    
           new Thread(new Runnable() {
               String serviceResponse = "";

               public void run() {
                   try {
                       String cardPrefix = cardNumberStr.substring(0,6);
                       // An exception here is only printed; serviceResponse stays empty, which the
                       // UI step reports as No Server Response.
                       serviceResponse = ServiceHelper.getCardInfo(account, cardPrefix);
                   } catch (Exception e) {
                       e.printStackTrace();
                   }

                   runOnUiThread(new Runnable() {
                       public void run() {
                           if (progressDialog != null && progressDialog.isShowing())
                           {
                               progressDialog.dismiss();
                           }
                    
                           try {
                    	    if (serviceResponse == null || serviceResponse.length() == 0) {
                    	        throw new Exception("No Server Response.");
                    	    }
                    
                    	    // The response is an encoded query string. status 1 means success,
                    	    // status 0 carries a message in error, and anything else is treated as
                    	    // unknown.
                    	    HashMap<String, String> returnedData = ConnectPayHelper.parseEncodedQueryString(serviceResponse, true);
                    
                    	    String responseStatus = returnedData.get("status") != null ? returnedData.get("status") : "";
                    	    String errMsg = returnedData.get("error") != null ? returnedData.get("error") : "";
                    
                    	    if (responseStatus.equals("1")) {
                    
                    		String cardTypeCode = returnedData.get("code") != null ? returnedData.get("code") : "";
                    	    String paymentCardType = returnedData.get("type") != null ? returnedData.get("type") : "";
                    		String surchargeable = returnedData.get("surchargeable") != null ? returnedData.get("surchargeable") : "";
                    
                    		// A code of AM requires a four-character security code; every other
                    		// type requires exactly three.
                    		boolean isAmexCard = cardTypeCode.toUpperCase(Locale.UK).equals("AM");
                    		// Any type other than DEBIT is passed on as CreditCard.
                    		cardTypeStr = paymentCardType.toUpperCase(Locale.UK).equals("DEBIT") ? "DebitCard" : "CreditCard";
                    		isSurchargeEnabledCard = surchargeable.toUpperCase(Locale.UK).equals("Y");
                    		
                    		// Check whether the cvv field contain correct length of characters base on types of cards
                    		// Amex Card cvv field should contain 4 characters
                    		if(isAmexCard && securityCodeStr.length() != 4) {
                    			throw new Exception("The security code must be 4 characters for Amex Card.");
                    		}else if(!isAmexCard && securityCodeStr.length() != 3){
                    			throw new Exception("The security code must be 3 characters.");
                    		}
                    		
                    		// Navigate to confirmation page
                    		Intent intent = new Intent(TransactionActivity.this, ConfirmActivity.class);
                    		intent.putExtra("isSurchargeEnabledCard", isSurchargeEnabledCard);
                    		intent.putExtra("cardNumber", cardNumberStr);
                    		intent.putExtra("expiryDate", expiryDateStr);
                    		intent.putExtra("transactionVal", transactionValStr);
                    		intent.putExtra("securityCode", securityCodeStr);
                            intent.putExtra("paymentCardType", cardTypeStr);

                    	    startActivity(intent);
                    
                    	    // Finishing removes this screen from the back stack; the confirmation
                    	    // screen can reopen it with NavigateBack and these extras.
                    	    finish();
                    	    
                    
                    	    } else if (responseStatus.equals("0")) {
                    	        throw new Exception(errMsg);
                    	    } else 
                    	    	throw new Exception("Unknown server response.");
                    	}
                    	catch (Exception e) {
                    	    // Every failure in this block, including parse errors and the
                    	    // security-code checks, ends here and leaves the user on this screen.
                    	    String errMsg = e.getMessage();
                    
                    	    displayDialogMessage("Online card check error", errMsg);
                    	}
                       }
                   });
               }
           }).start();
    	}
    	catch (Exception e) {
    		displayDialogMessage("Error", e.getMessage());
    	}
	}
    
    /**
     * Creates an order for the amount, order reference and email on a background thread, then on
     * the UI thread reads the JSON reply. On success it opens the web-view payment screen;
     * otherwise it shows an error.
     */
    private void continueWebViewPayment() {

 		try {
            if(!isNetworkAvailable()) { 
                throw new RuntimeException("No Internet Connection.");
            }
             
            this.progressDialog = ProgressDialog.show(TransactionActivity.this, "", "Please wait...");
		
            new Thread(new Runnable() {
                String serviceResponse = "";
                	
                public void run() {
            		try {
            			// The amount is sent as the integer from Extensions.toMoneyInt, with the
            			// sign removed, as in validation.
            			int amount = Extensions.toMoneyInt(transactionValStr.replace(currencySign, ""));
            		 	serviceResponse = ServiceHelper.createGo2PayOrder(account, amount, orderReferenceStr, emailAddressStr);
            		} catch (Exception e) {
            		 	e.printStackTrace();
            		}
            	    
            		runOnUiThread(new Runnable() {
            		    public void run() {
            		        if (progressDialog != null && progressDialog.isShowing()){
            		            progressDialog.dismiss();
            	            }
                    
            		        try {
            		            if (serviceResponse == null || serviceResponse.length() == 0)  {
                                    throw new Exception("No Server Response.");
                                }
                       
            		            JSONObject jsonObj = new JSONObject(serviceResponse);
                       
            		            String resultStr = jsonObj.has("Result") ? jsonObj.getString("Result") : "";
            		            String go2PayOrderID = jsonObj.has("ID") ? jsonObj.getString("ID") : "";
            		            String go2payPaymentlink = jsonObj.has("SMS") ? jsonObj.getString("SMS") : "";                       
                       
            		            // Only a Result of OK, in any case, counts as success; ID and SMS
            		            // default to empty strings when absent.
            		            if (resultStr.toUpperCase(Locale.UK).equals("OK")) {
            		                
            		                Intent intent = new Intent(TransactionActivity.this, WebViewPaymentActivity.class);
            		                
            		                // A missing or non-numeric ID makes parseInt throw, and the
            		                // catch below shows that as an error dialog.
            		                intent.putExtra("Go2PayOrderID", Integer.parseInt(go2PayOrderID));
            		                intent.putExtra("Go2payPaymentLink", go2payPaymentlink);
            		                intent.putExtra("orderRef", orderReferenceStr);
                            	    
            		                startActivity(intent);
                                	
            		                finish();
            		            }
            		            else {
            		                // A non-OK Result is shown as the error text itself; an empty
            		                // Result gets a generic message.
            		                String errMsg = resultStr.equals("") ? "Unknown Service Response." : resultStr;
                                   
            		                throw new RuntimeException(errMsg);
            		            }
            		        }
            		        catch (Exception e) {
            		            String errMsg = e.getMessage();	                       
                       
            		            displayDialogMessage("Error", errMsg);
            		        }
            		    }
            		});
                }
            }).start();
            
            }catch (Exception e) {
				displayDialogMessage("Error", e.getMessage());
		}
 		
    }
    
    /**
     * Refreshes the account from the service and then chooses the layout. Without a network, or
     * when the refresh fails, it shows a non-cancelable dialog whose only button returns to the
     * main menu.
     */
    private void updateAccountWithGo2Pay() {
		// Get Account Details From The Service
    	 if(!isNetworkAvailable()) {

             AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
             alertDialog.setCancelable(false);
             alertDialog.setTitle("Error");
             alertDialog.setMessage("Sorry, we cannot proceed with payment at this time. Please check the message below and try again later.\n\nNo Internet Connection.");
             alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                     navigateToMainMenu();
                 }});
             alertDialog.show();
    	 }
    	 else {
                	 
             AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                 // A separate dialog from the activity field, local to this task and dismissed in
                 // onPostExecute.
                 private ProgressDialog progressDialog;
                 String serverResponse = null;
                 
                 @Override
                 protected void onPreExecute() {
                     super.onPreExecute();
                     progressDialog = ProgressDialog.show(TransactionActivity.this, "", "Loading, please wait...");
                 }

                 @Override
                 protected String doInBackground(Void... params) {
                     // doInBackground returns null on success and an error text on failure;
                     // onPostExecute uses that value to choose its path.
                     String requestError = null;

                     try {
                         serverResponse = ServiceHelper.getGo2PayAccount(account);
                     } catch (Exception e) {
                         e.printStackTrace();
                         requestError = "No Server Response";
                     }
                     
                     return requestError;
                 }

                 @Override
                 protected void onPostExecute(final String requestError) {
                     super.onPostExecute(requestError);
                     if (progressDialog != null && progressDialog.isShowing())
                     {
                         progressDialog.dismiss();
                     }
                     
                     try {
                         if(requestError != null) {
                             throw new Exception(requestError);
                         }
                     
                         
                         // The refresh result is passed to the account update helper; a false
                         // return is treated as a failure.
                         if(!Account.updateAccountWithGo2PayService(TransactionActivity.this, account, false, serverResponse)) {
                             throw new Exception("Account Update Failed");
                         }
                         
                     	// The interface ID is read after the update call, so the layout follows
                     	// the account object as it stands after that call.
                     	if(account.getInterfaceID().toUpperCase(Locale.UK).trim().equals("C")) {
                    		prepareUiForWebViewPayment();
                    		loadKeyboard(transactionValET);
                     	}
                     	else {
                    		prepareUiForAppPayment();
                    		loadKeyboard(cardNumberET);
                     	}
                     } 
                     catch(Exception e) {
                    	// Empty or null exception messages are replaced so the dialog always ends
                    	// with a reason.
                    	String errMsg = (e.getMessage() != null && e.getMessage().length() != 0) ? e.getMessage() : "An Unknown Error.";
                         
                         AlertDialog.Builder alertDialog = new AlertDialog.Builder(TransactionActivity.this);
                         alertDialog.setCancelable(false);
                         alertDialog.setTitle("Go2Pay");
                         alertDialog.setMessage("Sorry, we cannot proceed with payment at this time. Please check the message below and try again later.\n\n" + errMsg);
                         alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 navigateToMainMenu();
                             }});
                         alertDialog.show();
                     }
                 }
             };
             task.execute();
    	 }
    }
    
    /**
     * Opens the main menu and finishes this activity; used for the menu button, Back and the
     * blocking error dialogs.
     */
    private void navigateToMainMenu() {
    	// Navigate to MainMenu
    	Intent intent = new Intent(this, MainMenuActivity.class);
	 	startActivity(intent);
	 	this.finish();
    }
    
    /**
     * Same visibility set as initialize: the card fields are shown, and order reference and email
     * are hidden.
     */
    private void prepareUiForAppPayment() {
    	this.layoutCardNumber.setVisibility(View.VISIBLE);
    	this.layoutExpiryDate.setVisibility(View.VISIBLE);
    	this.layoutAmount.setVisibility(View.VISIBLE);
    	this.layoutSecurityCode.setVisibility(View.VISIBLE);
    	this.layoutOrderReference.setVisibility(View.GONE);
    	this.layoutEmailAddress.setVisibility(View.GONE);
    }
    
    /**
     * The order flow needs only the amount, order reference and email, so the card fields are
     * hidden.
     */
    private void prepareUiForWebViewPayment() {
    	this.layoutCardNumber.setVisibility(View.GONE);
    	this.layoutExpiryDate.setVisibility(View.GONE);
    	this.layoutAmount.setVisibility(View.VISIBLE);
    	this.layoutSecurityCode.setVisibility(View.GONE);
    	this.layoutOrderReference.setVisibility(View.VISIBLE);
    	this.layoutEmailAddress.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a non-cancelable dialog whose Ok button only closes it, leaving the entered data in
     * place for correction.
     */
    private void displayDialogMessage(String title, String message) {
        AlertDialog.Builder messageDialog = new AlertDialog.Builder(TransactionActivity.this);
        
        messageDialog.setCancelable(false);
        messageDialog.setTitle(title);
        messageDialog.setMessage(message);
        messageDialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the main menu and finishes, then the key is still passed to the superclass
        // handler.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.navigateToMainMenu();
        }
            
        return super.onKeyDown(keyCode, event);
    }
}
