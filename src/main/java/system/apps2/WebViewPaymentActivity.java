/*
 * Runs a hosted card payment in an embedded browser and records its outcome. onCreate reads the
 * order id, payment link and order reference from the launching Intent, loads the stored account
 * and receipt details, and opens the link with the return URL appended. When the browser finishes
 * loading that return URL, the WebViewClient hides the page and calls queryPaymentResult once.
 * That method asks the payment service for the order on a worker thread, then on the UI thread
 * saves a TransactionHistory row and shows the result. Every dialog path, including cancelling
 * through the button or the Back key, ends in navigateToMainMenu.
 */
package system.apps2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import system.apps2data.Account;
import system.apps2data.AppConfig;
import system.apps2data.ConnectPayHelper;
import system.apps2data.Extensions;
import system.apps2data.ReceiptInformation;
import system.apps2data.ServiceHelper;
import system.apps2data.TransactionHistory;

public class WebViewPaymentActivity extends ActivityConnectPay
{
	private Account account;
	private ReceiptInformation receiptInfo;
	private WebView webViewGo2Pay;
	
	//private variables
	private int go2PayOrderID;
	/**
	 * May be null; it is shown as-is in the result message and stored as an empty string in
	 * history when null.
	 */
	private String orderRef;
	private String go2PayPaymentLink;
	
	private String currencySign;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview_payment);
		
		try
		{
			go2PayOrderID = getIntent().getIntExtra("Go2PayOrderID", 0);
			go2PayPaymentLink = getIntent().getStringExtra("Go2payPaymentLink");
			orderRef = getIntent().getStringExtra("orderRef");
			
			// A missing extra yields 0, which is treated as invalid; the thrown message is shown
			// in the error dialog below.
			if(go2PayOrderID == 0)
				throw new RuntimeException("Invalid Go2Pay OrderID");
				
			account = new SharedPreferencesManager(this).getAccount();
			receiptInfo = new SharedPreferencesManager(this).getReceiptInformation();
			// Uses the account's currency unless it is empty, otherwise a fixed sign; the value
			// prefixes the amounts saved to history.
			currencySign = (!account.getCurrency().equals("") ? account.getCurrency() : "\u00a3");
			
			webViewGo2Pay = (WebView)findViewById(R.id.webViewGo2Pay);
			// The client is set before loadUrl so the first page and every redirect pass through
			// it.
			webViewGo2Pay.setWebViewClient(go2PayWebViewClient);
			webViewGo2Pay.getSettings().setJavaScriptEnabled(true);
			
			//set the return URL for the link
	        String go2PayPaymentLinkWithReturnUrl = go2PayPaymentLink + "&" + ConnectPayHelper.urlEncode(AppConfig.GO2PAY_RETURN_URL);
			webViewGo2Pay.loadUrl(go2PayPaymentLinkWithReturnUrl);
		}
		catch(Exception ex)
		{
			// Any failure during setup, such as a missing order id, lands here; the dialog cannot
			// be dismissed except by OK, which leaves for the main menu.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setTitle("Error");
			alert.setMessage("Sorry, we cannot proceed with payment at this time. Please check the message below and try again later.\n\n" + ex.getMessage());
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					navigateToMainMenu();
				}
			});
			alert.show();
		}
	}
	
	public void btnCancel_OnClick(View view)
	{
		confirmAndCancelPayment();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			//let the confirmation dialog decide whether to leave
			confirmAndCancelPayment();
			// Consuming Back keeps the activity open until the user confirms in the dialog.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Keeps navigation inside this WebView so the return URL can be detected; its counter lives in
	 * this one anonymous instance per activity.
	 */
	WebViewClient go2PayWebViewClient = new WebViewClient()
	{
		// Limits result queries to one, so a repeated load of the return URL does not query and
		// save a second record.
		private int queryAttempts = 0;
		
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app, so onPageFinished sees the return URL.
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) 
        {
        	// The match is exact, so a loaded URL with an extra path or query string does not
        	// count as the return page.
        	if(url.equals(AppConfig.GO2PAY_RETURN_URL))
        	{
         		// Hides the return page so the user does not see it while the query runs.
         		webViewGo2Pay.setVisibility(View.INVISIBLE);
         		
         		//execute query service
         		if(queryAttempts < 1)
         		{
         			queryAttempts++;
         			queryPaymentResult();
         		}
        	}
        }
	};
	
	private void queryPaymentResult()
	{
		// Shown on the UI thread before the network call and dismissed on the UI thread once the
		// reply is handled.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Loading, please wait...");
		new Thread(new Runnable() 
		{
			public void run() 
			{
				String qryServiceResponse = "";
				try
				{
					// Runs off the UI thread; on failure the response stays empty and the "No
					// Server Response." path reports it.
					qryServiceResponse = ServiceHelper.queryGo2PayPayment(account, go2PayOrderID);
				}
				catch(Exception e)
				{
					//do nothing at this point
					//the same error will trigger an exception in the next catch block as well
				}
				
				// Copied into a final local so the UI-thread Runnable can read it.
				final String serviceResponse = qryServiceResponse;
								
				//display the output
				WebViewPaymentActivity.this.runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						if(progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
							
						String status, response, description;
						String paid = "0", amount = "0"; 
						String authCode, mposId, cardNo, transactionDateTime, partialCardNum;
						TransactionHistory item;
								
						//parse the service response
						try
						{
							//make sure we do have a service response
							if(serviceResponse == null || serviceResponse.length() == 0)
								throw new RuntimeException("No Server Response.");
							
							//parse the JSON response string 
							JSONObject jsonObj = new JSONObject(serviceResponse);
							
							//check service result
							String result = (jsonObj.has("Result") ? jsonObj.getString("Result") : "");
							// Any Result other than OK, in any case, becomes the error message; an
							// absent Result becomes "Unknown Service Response.".
							if(!result.toUpperCase(Locale.UK).equals("OK"))
							{
								result = (result.equals("") ? "Unknown Service Response." : result); 
								throw new RuntimeException(result);
							}
							else
							{
								status = (jsonObj.has("Status") ? jsonObj.getString("Status") : "");
								response = (jsonObj.has("Response") ? jsonObj.getString("Response") : "");
								description = (jsonObj.has("Description") ? jsonObj.getString("Description") : "");
								// Paid and Amount default to "0" so the parseInt calls below
								// succeed when absent; a non-numeric value throws and its message
								// becomes the shown result.
								paid = (jsonObj.has("Paid") ? jsonObj.getString("Paid") : "0");
								amount = (jsonObj.has("Amount") ? jsonObj.getString("Amount") : "0");
								authCode = (jsonObj.has("AuthCode") ? jsonObj.getString("AuthCode") : "");
								cardNo = (jsonObj.has("CardNo") ? jsonObj.getString("CardNo") : "");
								mposId = (jsonObj.has("MPOSID") ? jsonObj.getString("MPOSID") : "");
								
								//set transaction date-time
								String sourceDateTime = (jsonObj.has("TransactionDate") ? jsonObj.getString("TransactionDate") : "");
								// Keeps the first two and last four digits, e.g.
								// "1234567890123456" gives "12/3456"; numbers shorter than six
								// digits store an empty string.
								if(cardNo != null && cardNo.length() >= 6)
									partialCardNum = String.format("%s/%s", cardNo.substring(0, 2), cardNo.substring(cardNo.length() - 4));
								else
									partialCardNum = "";
								
								//convert source into dtDestination
								SimpleDateFormat inDateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.UK);
								// Converts slashes to dashes; a missing or unparseable date leaves
								// transactionDateTime empty instead of stopping the save.
								SimpleDateFormat outDateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.UK);
								transactionDateTime = "";
								try
								{
									Date dtSource = inDateFormatter.parse(sourceDateTime);
									transactionDateTime = outDateFormatter.format(dtSource);
								}
								catch(Exception ex)
								{
									//do nothing
								}
								
								//save the transaction record into the History table
								String transactionStatus = "syserr";
								// Status "1" maps to success and "-1" to fail; any other or
								// missing value is stored as syserr.
								if(status.equals("1"))
									transactionStatus = "success";
								else if(status.equals("-1"))
									transactionStatus = "fail";
								
								item = new TransactionHistory();
								item.setTransactionStatus(transactionStatus);
								item.setCardType("");
								// A successful payment records the amount actually paid, others
								// the requested amount; both are minor units, so paid "1250" is
								// stored as the currency sign followed by "12.50".
								if(status.equals("1"))
									item.setAmount(String.format(Locale.UK, "%s %.2f", currencySign, (double)Integer.parseInt(paid) / 100));
								else
									item.setAmount(String.format(Locale.UK, "%s %.2f", currencySign, (double)Integer.parseInt(amount) / 100));
								item.setTransactionDateTime(transactionDateTime);
								item.setAuthCode((authCode != null ? authCode : ""));
								item.setMPOSId((mposId != null ? mposId : ""));
								item.setReferenceText(orderRef != null ? orderRef : "");
								item.setPartialCardNum(partialCardNum);
								item.setServerResponse(response);
								item.setSupplierName(receiptInfo.getCompanyName());
								item.setSupplierContactNum(receiptInfo.getContactNumber());
								item.setSupplierContactName(receiptInfo.getContactName());
								item.setSupplierEmailAddr(receiptInfo.getEmailAddress());
								item.setPathToSupplierLogo(receiptInfo.getCompanyLogo());
								// Saved before the message is built, so the record stays even if
								// the parsing in the message lines below throws.
								new HistoryRecordsHandle(WebViewPaymentActivity.this).insertTransactionRecord(item);
																							
								//display the payment response
								StringBuilder sb = new StringBuilder(description);
								// Extensions.toMoney formats with the device locale, unlike the
								// history amount, which always uses Locale.UK.
								sb.append("\nAmount: " + Extensions.toMoney(Integer.parseInt(amount)));
								sb.append("\nAmount Paid: " + Extensions.toMoney(Integer.parseInt(paid)));
								sb.append("\nOrder Ref: " + orderRef);
								// Card details are added only for a successful payment.
								if(status.equals("1"))
								{
									sb.append("\nAuth Code: " + authCode);
									sb.append("\nMPOSID: " + mposId);
									sb.append("\nCard Number: " + cardNo);
								}
								displayPaymentResponse(sb.toString());
							}
						}
						catch(Exception ex)
						{
							// Every parse, service or format failure goes to the same result
							// dialog, so the user always leaves through its OK button.
							displayPaymentResponse(ex.getMessage());
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Non-cancellable, so OK, which leaves the screen, is the only way out.
	 */
	private void displayPaymentResponse(String responseMsg)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(WebViewPaymentActivity.this);
		alert.setCancelable(false);
		alert.setTitle("Payment Result");
		alert.setMessage(responseMsg);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				navigateToMainMenu();
			}
		});
		alert.show();
	}
	
	private void navigateToMainMenu()
	{
		Intent intent = new Intent(WebViewPaymentActivity.this, MainMenuActivity.class);
		startActivity(intent);
		// finish removes this activity so Back from the menu cannot return to a completed or
		// abandoned payment page.
		finish();
	}
	
	/**
	 * Shared by the Cancel button and the Back key; Yes leaves without querying the payment
	 * status, while No only closes the dialog and keeps the page open.
	 */
	private void confirmAndCancelPayment()
	{
		//payment cancelled, display ok-cancel message box
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(false);
		alert.setTitle("Cancel Payment");
		alert.setMessage("Are you sure you want to cancel the payment?");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				navigateToMainMenu();
			}
		});
		alert.setNegativeButton("No", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				//do nothing
			}			
		});
		alert.show();
	}
}
