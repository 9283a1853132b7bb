package system.apps2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import system.apps2data.Account;
import system.apps2data.ConnectPayHelper;
import system.apps2data.Extensions;
import system.apps2data.ReceiptInformation;
import system.apps2data.Surcharge;
import system.apps2data.TransactionHistory;

/**
 * Confirm Activity class
 *
 */
public class ConfirmActivity extends ActivityConnectPay {

    /**
     * Matched in onRequestPermissionsResult to recognise the storage permission result.
     */
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 101;
    private Account account;
    private ReceiptInformation receiptInfo;
    private Surcharge surcharge;
    private EditText referenceTextET;
    private TextView transactionAmountTV;
    private TextView surchargeTV;
    private TextView surchargedAmountTV;
    private RelativeLayout layoutSurchargeInfo;
    private TextView tvSurchargeNotPermittedForCardTypeMsg;
    private Button transactionViewBtn;
    private Button cancelBtn;
    private Button backBtn;
    private Button submitBtn;
    private String enteredCardNumStr;
    private String enteredExpiryDateStr;
    private String enteredTransactionValStr;
    private String enteredSecurityCodeStr;
    private String paymentCardTypeStr;
    private String currencySign;

    private String referenceText;
    /**
     * This field and the response fields below are filled by evaluateServerResponse from the
     * latest server response.
     */
    private String serverResTxt;
    private String transactionStatusTxt;
    private double transactionAmount;
    private double surchargedAmount;
    private String surchargeTypeAndValueStr;
    private Drawable originalBackground_ReferenceTextET;
    private boolean isSurchargeEnabledCard;
    private SharedPreferencesManager sharedPrefMgr;
    /**
     * Stays false until the permission check or the request result grants it. On API below 23 it
     * is set true without asking.
     */
    private boolean writeExternalStoragePermissionGranted = false;
    private TransactionHistory transactionHistory;
    private ProgressDialog progressDialog;
    private String fullPaymentResponseStr;

    private String sessionIdTxt;
    private String authCodeTxt;
    private String MPosIdTxt;
    private String errorCodeTxt;
    private String partialCardNumTxt;

    /**
     * Set before a request starts and cleared by the response handler.
     */
    private boolean paymentInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm);

        initialize();
        loadPageWithData();
        // The permission flag is only read later, when a receipt is offered after a successful
        // payment.
        checkExternalStorageAccessPermission();
    }

    /**
     * This is a method that is used to initialize the variables used in this
     * class.
     *
     */
    private void initialize() {

        // get extra from previous activity.
        isSurchargeEnabledCard = this.getIntent().getBooleanExtra("isSurchargeEnabledCard", false);
        enteredCardNumStr = this.getIntent().getStringExtra("cardNumber");
        enteredExpiryDateStr = this.getIntent().getStringExtra("expiryDate");
        enteredTransactionValStr = this.getIntent().getStringExtra("transactionVal");
        enteredSecurityCodeStr = this.getIntent().getStringExtra("securityCode");
        paymentCardTypeStr = this.getIntent().getStringExtra("paymentCardType");
        sharedPrefMgr = new SharedPreferencesManager(this);
        account = sharedPrefMgr.getAccount();
        receiptInfo = sharedPrefMgr.getReceiptInformation();
        surcharge = sharedPrefMgr.getSurcharge();

        // An empty currency falls back to the pound sign. getCurrency must not return null.
        currencySign = !account.getCurrency().equals("") ? account.getCurrency() : "£";
        layoutSurchargeInfo = (RelativeLayout) findViewById(R.id.layoutSurchargeInfo);
        transactionViewBtn = (Button) findViewById(R.id.transaction_btn);
        cancelBtn = (Button) findViewById(R.id.cancel_btn);
        backBtn = (Button) findViewById(R.id.back_btn);
        submitBtn = (Button) findViewById(R.id.submit_btn);
        tvSurchargeNotPermittedForCardTypeMsg = (TextView) findViewById(R.id.tvSurchargeNotPermittedForCardTypeMsg);

        referenceTextET = (EditText) findViewById(R.id.referenceText_editText);
        // The drawable is kept because disabling the field replaces it with a flat colour.
        originalBackground_ReferenceTextET = referenceTextET.getBackground(); // get the original background of the edit text, to restore it when the edit text is re-enabled.

        transactionAmountTV = (TextView) findViewById(R.id.enteredAmount_textView);
        surchargeTV = (TextView) findViewById(R.id.surcharge_textView);
        surchargedAmountTV = (TextView) findViewById(R.id.surchargedAmount_textView);

        // The listener object is defined in the parent activity.
        referenceTextET.setKeyListener(referenceTextETKeyListener);
    }

    //<editor-fold desc="EVENT HANDLERS">

    /**
     * this method is the Event handler for all the button clicks
     *
     * @param v - View
     */
    public void handleClickEvent(View v) {

        // The transaction button and the back button both return to the transaction view for
        // editing.
        if (v == transactionViewBtn)
            navigateToTransactionView(); // navigate to transaction view to edit the transaction details.
        else if (v == cancelBtn)
            navigateToMainMenu();
        else if (v == backBtn)
            navigateToTransactionView();
        else if (v == submitBtn)
            continueToSubmitPayment();
    }
    //</editor-fold>

    //<editor-fold desc="CONTROL NAVIGATION">

    /**
     * this is the method that populates the page with the relevant data.
     *
     */
    private void loadPageWithData() {

        // The currency sign is stripped before the locale-aware parse. For example "£12.50"
        // becomes 12.5. The transactionVal extra must be present.
        transactionAmount = Extensions.parseDoubleWithCurrentLocale(enteredTransactionValStr.replace(currencySign, ""));
        // perform a "get surcharge info"
        getSurchargeInformation(transactionAmount);
        transactionAmountTV.setText(enteredTransactionValStr);
        surchargeTV.setText(surchargeTypeAndValueStr);
        surchargedAmountTV.setText(String.format(Locale.getDefault(), "%s%.2f", currencySign, surchargedAmount));
        // The surcharge block shows only when surcharging is on and the card qualifies.
        layoutSurchargeInfo.setVisibility(account.isEnableSurcharging() && isSurchargeEnabledCard ? View.VISIBLE : View.GONE);
        // The not-permitted message shows only when surcharging is on but the card does not
        // qualify. Both views are hidden when surcharging is off.
        tvSurchargeNotPermittedForCardTypeMsg.setVisibility(!account.isEnableSurcharging() || isSurchargeEnabledCard ? View.GONE : View.VISIBLE);
    }

    /**
     * Works out the surcharge text to display and the amount including the surcharge
     * for the given transaction value.
     *
     * @param value - the transaction amount without surcharge
     */
    private void getSurchargeInformation(final double value) {

        // These defaults mean no surcharge: the total equals the entered value and the surcharge
        // text reads 0.00.
        surchargeTypeAndValueStr = String.format(Locale.getDefault(), "%.2f", 0.00);
        surchargedAmount = value;

        // A surcharge is added only if all four conditions hold. Any other surcharge type, card
        // type or choice keeps the defaults set above.
        if (account.isEnableSurcharging() && isSurchargeEnabledCard && surcharge != null && !surcharge.getSurchargeType().equals("")) {

            // single surcharge -----------------------------------------------------------------------------------------------------------------------------------------------------------------
            if (surcharge.getSurchargeType().equals("single")) {

                surchargeTypeAndValueStr = String.format("%.2f%%", surcharge.getSingleSurPercentage());
                // For example, a 2.5% single surcharge on 40.00 gives 41.00.
                surchargedAmount = value + ((surcharge.getSingleSurPercentage() / 100.0) * value);
            }
            // double surcharge -----------------------------------------------------------------------------------------------------------------------------------------------------------------
            else if (surcharge.getSurchargeType().equals("double")) {

                // debit card -----------------------------------------------------------------------------------------------------------------------------------------------------------------
                if (paymentCardTypeStr.equals("DebitCard")) {

                    if (surcharge.getDoubleSurChoiceDC().equalsIgnoreCase("percentage")) { // percentage
                        // For example, a 1.5% debit-card surcharge on 20.00 gives 20.30.
                        surchargedAmount = value + ((surcharge.getDoubleSurPercentageDC() / 100.0) * value);
                        surchargeTypeAndValueStr = String.valueOf(surcharge.getDoubleSurPercentageDC()) + "%";
                    } else if (surcharge.getDoubleSurChoiceDC().equalsIgnoreCase("amount")) { // amount
                        // A fixed amount is added regardless of the value. For example, 0.50 on
                        // 20.00 gives 20.50.
                        surchargedAmount = value + surcharge.getDoubleSurAmountDC();
                        surchargeTypeAndValueStr = String.format("%s%.2f", currencySign, surcharge.getDoubleSurAmountDC());
                    }
                }
                // credit card -----------------------------------------------------------------------------------------------------------------------------------------------------------------
                else if (paymentCardTypeStr.equals("CreditCard")) {

                    // percentage -----------------------------------------------------------------------------------------------------------------------------------------------------------------
                    if (surcharge.getDoubleSurChoiceCC().equalsIgnoreCase("Percentage")) {

                        Double calculatedSurcharge = (surcharge.getDoubleSurPercentageCC() / 100.0) * value;
                        Double minimumSurchargeAmount = surcharge.getDoubleSurMinAmountCC();
                        // A credit-card percentage surcharge never drops below the minimum amount.
                        // For example, 2% of 10.00 is 0.20; with a minimum of 0.50 the total is
                        // 10.50.
                        surchargedAmount = value + (calculatedSurcharge < minimumSurchargeAmount ? minimumSurchargeAmount : calculatedSurcharge);
                        // When the minimum applies, the fixed minimum amount is shown instead of
                        // the percentage.
                        surchargeTypeAndValueStr = (calculatedSurcharge < minimumSurchargeAmount) ? String.format("%s%.2f", currencySign, surcharge.getDoubleSurMinAmountCC()) : String.format("%.2f%%", surcharge.getDoubleSurPercentageCC());
                    }
                    // amount -----------------------------------------------------------------------------------------------------------------------------------------------------------------
                    else if (surcharge.getDoubleSurChoiceCC().equalsIgnoreCase("Amount")) {

                        surchargedAmount = value + surcharge.getDoubleSurAmountCC();
                        surchargeTypeAndValueStr = String.format("%s%.2f", currencySign, surcharge.getDoubleSurAmountCC());
                    }
                }
            }
        }
    }

    /**
     * This is a method that is used to verify that it is ready to process the
     * payment request or not.
     *
     */
    private void continueToSubmitPayment() {

        boolean isReadyToPay;

        referenceText = referenceTextET.getText().toString().trim();
        // Only emptiness after trimming is checked here.
        isReadyToPay = referenceText.length() != 0;

        if (!isReadyToPay) {
            displayDialogMessage("- Reference number", "You must enter a reference number up to 20 alphanumeric characters.");
            return;
        }

        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // All three checks must pass before a request is sent. A missing network info object
        // counts as offline.
        if (connectivity.getActiveNetworkInfo() == null || !connectivity.getActiveNetworkInfo().isAvailable() || !connectivity.getActiveNetworkInfo().isConnected()) {
            displayDialogMessage("- No Internet connection", "Currently you have no internet access. please wait until you have a connection and try again.");
            return;
        }

        // go for payment processing
        if (!paymentInProgress) {

            paymentInProgress = true;
            continueTransaction();
        }
    }

    /**
     * This method sends the payment request to the payment server in the background
     * and hands the response over to the payment response handler.
     *
     */
    private void continueTransaction() {

        progressDialog = ProgressDialog.show(this, "", "Loading, please wait...");
        // Cleared before each request. If the request fails or returns no entity, the handler then
        // sees null and shows the no-response message instead of reusing an earlier response.
        fullPaymentResponseStr = null;

        // run this part in background thread
        new Thread() {
            @Override
            public void run() {
                HttpEntity resEntity;
                // Both amounts are formatted to two decimals with the default locale before
                // conversion. Per the comment below, 5.00 is sent as 500.
                String amountStr = String.valueOf(Extensions.toMoneyInt(String.format(Locale.getDefault(), "%.2f", transactionAmount)));
                String surchargedAmountStr = String.valueOf(Extensions.toMoneyInt(String.format(Locale.getDefault(), "%.2f", surchargedAmount)));
                // The expiry string must be at least five characters, with the month at 0-1 and
                // the year at 3-4. For example "07/26" gives "07" and "26".
                String expMonth = enteredExpiryDateStr.substring(0, 2);
                String expYear = enteredExpiryDateStr.substring(3, 5);

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://gateway.example/services/smartpos/mpos_xpospay.ashx");
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<>();
                    nameValuePairs.add(new BasicNameValuePair("uid", account.getUsername()));
                    LogzManager.writeLog("uid           : " + account.getUsername());
                    nameValuePairs.add(new BasicNameValuePair("pwd", account.getPassword()));

                    nameValuePairs.add(new BasicNameValuePair("accountid", account.getAccountNumber()));
                    LogzManager.writeLog("accountid     : " + account.getAccountNumber());
                    // The profile id is always the account number with a fixed suffix.
                    nameValuePairs.add(new BasicNameValuePair("profileid", account.getAccountNumber() + "_PAY0001")); // (can be blank)
                    LogzManager.writeLog("profileid     : " + account.getAccountNumber() + "_PAY0001");
                    // The reference text entered on this screen is sent as the session id.
                    nameValuePairs.add(new BasicNameValuePair("sessionid", referenceText)); // unique for each payment request
                    LogzManager.writeLog("sessionid     : " + referenceText);
                    nameValuePairs.add(new BasicNameValuePair("amount", amountStr)); // e.g. 500 is equivalent to £5.00
                    LogzManager.writeLog("amount        : " + amountStr);
                    nameValuePairs.add(new BasicNameValuePair("amountwithsurcharge", surchargedAmountStr)); // e.g. 500 is equivalent to £5.00
                    LogzManager.writeLog("amountwithsur : " + surchargedAmountStr);
                    nameValuePairs.add(new BasicNameValuePair("cardno", enteredCardNumStr));
                    nameValuePairs.add(new BasicNameValuePair("expmonth", expMonth));
                    LogzManager.writeLog("expmonth      : " + expMonth);
                    nameValuePairs.add(new BasicNameValuePair("expyear", expYear));
                    LogzManager.writeLog("expyear       : " + expYear);
                    nameValuePairs.add(new BasicNameValuePair("cvv", enteredSecurityCodeStr));
                    LogzManager.writeLog("______________");
                    // Parameters are sent form-encoded in UTF-8.
                    UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
                    httpPost.setEntity(formEntity);

                    HttpResponse response = httpClient.execute(httpPost);
                    resEntity = response.getEntity();
                    if (resEntity != null) {
                        fullPaymentResponseStr = EntityUtils.toString(resEntity);
                        LogzManager.writeLog("Server res [Original]:--> " + fullPaymentResponseStr);
                    }
                } catch (ClientProtocolException e) {
                    LogzManager.writeLog("Client protocol Exception:---> " + e.getMessage());
                } catch (Exception e) {
                    LogzManager.writeLog("Exception:---> " + e.getMessage());
                } finally {
                    // This runs whether the request succeeded, threw, or returned no entity, so
                    // the handler always gets a message and can reset paymentInProgress. The
                    // handler was created on the main thread, so its callback runs there and can
                    // touch views.
                    paymentResponseHandler.sendEmptyMessage(0);
                    progressDialog.dismiss();
                }
            }
        }.start();
    }

    // </editor-fold>

    // <editor-fold desc="EMAIL RECEIPT">

    /**
     * This is a method that evaluates the account setting for the receipt function setting and carries out task accordingly.
     */
    private void manageReceiptFunction() {

        // A receipt is offered only when the receipt setting is "ON" and storage permission was
        // granted. Otherwise the flow goes straight to the main menu.
        if (account.getReceiptFunction().equals("ON") && writeExternalStoragePermissionGranted) {

            AlertDialog.Builder emailReceiptDialog = new AlertDialog.Builder(this);
            emailReceiptDialog.setCancelable(false);
            emailReceiptDialog.setTitle("Email");
            emailReceiptDialog.setMessage("Do you want to email a receipt to the customer?");
            emailReceiptDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEmailWithReceipt(transactionHistory);
                }
            });
            emailReceiptDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    navigateToMainMenu();
                }
            });
            emailReceiptDialog.show();
        } else navigateToMainMenu();
    }

    /**
     * This is the mailing service that attaches the pdf file created to an email and,
     * launches any installed mailing application (e.g. Gmail) to process the mail.
     *
     * @param tHistory = transactionHistory - this object holds information about the transaction
     */
    private void sendEmailWithReceipt(TransactionHistory tHistory) {

        File receiptFile;
        String mailSubject;
        String noCCRecipientAddr = "";
        String noBCCRecipientAddr = "";
        String path = Environment.getExternalStorageState();
        LogzManager.writeLog("SD CARD STATUS::: " + path.equals(Environment.MEDIA_MOUNTED));
        // The PDF is created before the mail intent is built, and the file it returns is shared
        // through the provider below.
        receiptFile = ReceiptCreator.createReceiptPDF(this, tHistory, false);

        try {
            mailSubject = String.format("%s Payment Receipt", paymentCardTypeStr);
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("application/pdf");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
            emailIntent.putExtra(android.content.Intent.EXTRA_CC, noCCRecipientAddr);
            emailIntent.putExtra(android.content.Intent.EXTRA_BCC, noBCCRecipientAddr);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailSubject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            // This authority string must match the FileProvider authority declared for the app, or
            // getUriForFile throws.
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "system.apps2.provider", receiptFile));
            // Request code 0 ties this launch to onActivityResult, which returns to the main menu
            // whatever the result.
            startActivityForResult(emailIntent, 0); // this method allows you to start an activity and get back a result when it is done.

        } catch (ActivityNotFoundException e) {
            Toast.makeText(ConfirmActivity.this, "Please set up an email client application to send emails.", Toast.LENGTH_LONG).show();

        } catch (NullPointerException e) { // for devices that do not support external storage cards.. this will cause the method to throw a null pointer exception.
            Toast.makeText(this, "You must have a SD card in the phone to create and send a receipt from the phone", Toast.LENGTH_LONG).show();
            // return the user to the main menu.
            navigateToMainMenu();
        } catch (Exception e) {
            Toast.makeText(this, "The receipt could not be sent: " + e.getMessage(), Toast.LENGTH_LONG).show();
            navigateToMainMenu();
        }
    }

    /* the mail client is launched using startActivityForResult; when it is closed,
    the user is returned to the main menu. */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0, the mail client, is handled. Other codes fall through without
        // navigation.
        switch (requestCode) {
            case 0:
                navigateToMainMenu();
                break;
        }
    }

    //</editor-fold>

    //<editor-fold desc="CONTROL INCIDENT FOLLOWING PAYMENT REQUEST">

    /**
     * this method populates a TransactionHistory object with information from the
     * current transaction and passes it to the Handle Records object of this activity.
     *
     * @param transactionStatus - string parameter used as message description in the activity history list view
     */
    private void saveTransactionInformationInHistory(String transactionStatus) {

        // get date and time of transaction.
        Calendar calendar = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.UK);
        String transactionDateAndTime = simpleDateFormat.format(calendar.getTime());

        HistoryRecordsHandle historyRecordsHandle = new HistoryRecordsHandle(this);

        transactionHistory = new TransactionHistory();
        transactionHistory.setTransactionStatus(transactionStatus);
        transactionHistory.setCardType(paymentCardTypeStr);
        // The history stores the surcharged total, formatted with the UK locale, so its decimal
        // separator does not follow the device locale.
        transactionHistory.setAmount(String.format(Locale.UK, "%s %.2f", currencySign, surchargedAmount));
        transactionHistory.setTransactionDateTime(transactionDateAndTime);
        transactionHistory.setAuthCode(authCodeTxt); // this auth code is the auth code of a successful transaction
        transactionHistory.setMPOSId(MPosIdTxt);
        transactionHistory.setReferenceText(referenceText);
        transactionHistory.setPartialCardNum(partialCardNumTxt);
        transactionHistory.setServerResponse(serverResTxt);
        transactionHistory.setSupplierName(receiptInfo.getCompanyName());
        transactionHistory.setSupplierContactNum(receiptInfo.getContactNumber());
        transactionHistory.setSupplierContactName(receiptInfo.getContactName());
        transactionHistory.setSupplierEmailAddr(receiptInfo.getEmailAddress());
        transactionHistory.setPathToSupplierLogo(receiptInfo.getCompanyLogo());
        // A history record is written for success, fail, syserr and duplicate results only.
        historyRecordsHandle.insertTransactionRecord(transactionHistory);
    }

    Handler paymentResponseHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            try {
                // display the returned message text of the server response:
                // e.g. status=1&sessionid=1414628843508&authcode=2365402&response=The transaction was approved&cardno=000000***0000
                if (fullPaymentResponseStr == null || fullPaymentResponseStr.length() == 0) {
                    displayDialogMessage("Server Response", "There was no response from the Payment Server. Please contact the Example Payments team on 01000 000000 or look in your merchant admin facility to see the results of the payment request.");
                    paymentInProgress = false;
                    return false;
                }
                // The field is re-enabled once any response arrives. Only the status-unavailable
                // branch below locks it again.
                disableReferenceTextEditText(false);
                // check the returned server response message
                evaluateServerResponse(fullPaymentResponseStr);
                // A player is created for every response, but it is started only on success with
                // sounds turned on.
                MediaPlayer mediaPlayer = MediaPlayer.create(getBaseContext(), R.raw.cashreg);
                // "0" is a failure, and the error code picks the history status. "11109" and
                // "11110" are mapped explicitly; any other code is a plain fail.
                if (transactionStatusTxt.equalsIgnoreCase("0")) { // transaction unsuccessfully.
                    if (errorCodeTxt.equals("11109")) { // duplicate transaction

                        displayTransactionResult("Duplicate Transaction", serverResTxt, "syserr");
                        saveTransactionInformationInHistory("duplicate");
                    } else if (errorCodeTxt.equals("11110")) { // system error

                        displayTransactionResult("Unsuccessful", serverResTxt, "syserr");
                        saveTransactionInformationInHistory("syserr");
                    } else {
                        displayTransactionResult("Unsuccessful", serverResTxt, "fail");
                        saveTransactionInformationInHistory("fail");
                    }
                } else if (transactionStatusTxt.equalsIgnoreCase("1")) { // transaction successful.
                    // play the transaction response noise/tone, only if the sound option in enabled.
                    if (account.getSoundsFunction().equals("ON"))
                        mediaPlayer.start();

                    displayTransactionResult("Success", serverResTxt, "success");
                    saveTransactionInformationInHistory("success");
                } else { // indicates that the transaction status message is unavailable

                    // A status other than "0" or "1", including a missing status read as "", locks
                    // the reference field. A re-submit then sends the same reference as sessionid,
                    // and no history record is written.
                    disableReferenceTextEditText(true);
                    displayDialogMessage("Response Unavailable", "Please re-submit to check the result of your payment.");
                }
                // The player is released once its tone has played, or at once when it is not played.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                } else if (mediaPlayer != null) mediaPlayer.release();
            } catch (Exception e) {
                displayDialogMessage("Error", e.getMessage());
            }
            paymentInProgress = false;
            return false;
        }
    });
    // </editor-fold>

    // <editor-fold desc="HANDLE SERVER RESPONSE">

    /**
     * this method is used to take a given server response and read out the
     * information returned in the server response.
     *
     * @param serverResponse -- the full server response
     * @throws UnsupportedEncodingException
     */
    private void evaluateServerResponse(String serverResponse) throws UnsupportedEncodingException {
        HashMap<String, String> returnedData = ConnectPayHelper.parseEncodedQueryString(serverResponse, true);

        // Every missing key becomes "" rather than null, so the equals checks in the response
        // handler cannot fail on an absent field.
        sessionIdTxt = (returnedData.get("sessionid") != null) ? returnedData.get("sessionid") : "";
        transactionStatusTxt = (returnedData.get("status") != null) ? returnedData.get("status") : "";
        authCodeTxt = (returnedData.get("authcode") != null) ? returnedData.get("authcode") : "";
        MPosIdTxt = (returnedData.get("mposid") != null) ? returnedData.get("mposid") : "";
        errorCodeTxt = (returnedData.get("errorcode") != null) ? returnedData.get("errorcode") : "";
        serverResTxt = (returnedData.get("response") != null) ? returnedData.get("response") : "";
        partialCardNumTxt = (returnedData.get("cardno") != null) ? returnedData.get("cardno") : "";
    }
    // </editor-fold>

    //<editor-fold desc="DISPLAY NOTIFICATIONS">

    /**
     * this method is used to disable the edit text and alter its state by
     * changing its background colour depending on the boolean parameter passed
     * to this method.
     *
     * @param isDisabled -- boolean
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void disableReferenceTextEditText(boolean isDisabled) {
        if (isDisabled) {
            referenceTextET.setEnabled(false);
            referenceTextET.setBackgroundColor(Color.parseColor("#33BEBEBE")); // grey background to indicate the editText is disabled.
        } else {
            referenceTextET.setEnabled(true);
            // setBackground exists only from API 16, so older devices use the deprecated setter to
            // restore the saved drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                referenceTextET.setBackgroundDrawable(originalBackground_ReferenceTextET);
            else
                referenceTextET.setBackground(originalBackground_ReferenceTextET);
        }
    }

    /**
     * this method is used to navigate to the main menu of the app
     */
    private void navigateToMainMenu() {
        // Finishing here keeps this confirm screen, with its card details, off the back stack.
        startActivity(new Intent(this, MainMenuActivity.class));
        finish();
    }

    /**
     * this method is used to navigate to the transaction view of the app
     */
    private void navigateToTransactionView() {

        Intent transactionViewIntent = new Intent(this, TransactionActivity.class);
        // The card number, expiry, value and security code go back so the transaction screen can
        // refill them. The card type and surcharge flag are not passed.
        transactionViewIntent.putExtra("NavigateBack", true);
        // @formatter:off
        transactionViewIntent.putExtra("cardNumber", enteredCardNumStr);
        transactionViewIntent.putExtra("expiryDate", enteredExpiryDateStr);
        transactionViewIntent.putExtra("transactionVal", enteredTransactionValStr);
        transactionViewIntent.putExtra("securityCode", enteredSecurityCodeStr);
        // @formatter:off
        startActivity(transactionViewIntent);
        // This activity is finished, so going back to edit always rebuilds the confirm screen with
        // fresh extras.
        finish();
    }

    /**
     * This method is used to display a custom Dialog box to display the information
     * returned by the payment server after processing.
     *
     * @param titleStr              - String indicating the title message to display
     * @param serverResponseMessage - Server Response field of the server response.
     * @param statusMessageStr      - status message of the transaction result
     */
    private void displayTransactionResult(String titleStr, String serverResponseMessage, String statusMessageStr) {

        int colouringCode;
        // Success, fail and every other status, such as syserr and duplicate, each get their own
        // colour.
        final Dialog dlog = new Dialog(this);
        dlog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // determine the colour of the alert dialog.
        if (statusMessageStr.equals("success"))
            colouringCode = Color.parseColor("#359E28");
        else if (statusMessageStr.equals("fail"))
            colouringCode = Color.parseColor("#EF2B2D");
        else
            colouringCode = Color.parseColor("#EFB22D");
        // The dialog cannot be cancelled, so the OK button is the only way out. On success that
        // button starts the receipt flow.
        dlog.setCancelable(false);
        dlog.setContentView(R.layout.custom_dialogmessage);
        dlog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        LinearLayout mainLayout_linearLayout = (LinearLayout) dlog.findViewById(R.id.mainLayout_linearLayout);
        mainLayout_linearLayout.setBackgroundColor(colouringCode);
        Button ok_btn = (Button) dlog.findViewById(R.id.ok_btn);
        TextView titleTV = (TextView) dlog.findViewById(R.id.title_textView);
        titleTV.setText(titleStr);
        TextView msgBodyTV = (TextView) dlog.findViewById(R.id.msg_textView);
        msgBodyTV.setText(serverResponseMessage);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlog.dismiss();
                // if the transaction request was successful, provide the option to email the details to the customer.
                if (statusMessageStr.equals("success"))
                    manageReceiptFunction();
            }
        });
        dlog.show();
    }

    //</editor-fold>

    /**
     * This is a method that is used to enquire about the external storage access
     * permission. This method is only useful for Device OS API 23 (Marshmallow)
     * or higher.
     */
    private void checkExternalStorageAccessPermission() {
        // runtime permissions only apply from API 23 onwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A prior grant skips the request entirely.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // permission already gained .. set permission grant to true.
                writeExternalStoragePermissionGranted = true;
            } else {
                // permission not granted yet. Ask for permission, explaining why first if the system suggests it.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // create a new dialog to explain the permission request.
                    AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this);
                    // <editor-fold desc="DIALOG BODY">
                    permissionDialog.setTitle("Permission").setMessage("This app requires permission to access your external storage to enable the Email Receipt functionality. Do you want to continue?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // call request permissions
                                    ActivityCompat.requestPermissions(ConfirmActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // set the permission boolean to false.
                                    writeExternalStoragePermissionGranted = false;
                                    // dismiss the dialog
                                    dialog.dismiss();
                                }
                            });
                    // </editor-fold>
                    final AlertDialog explainPermissionRationale = permissionDialog.create();
                    explainPermissionRationale.show();
                } else { // ask for permission without communicating why extra permissions are required.
                    // call request permissions
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
                }
            }
        } else // for Android devices with OS versions prior to 6.0. - the device will use the manifest permissions if they are ticked, or else the permissions are denied.
            writeExternalStoragePermissionGranted = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // check which request we're responding to
        switch (requestCode) {
            // Any denial, including a cancelled request, leaves receipts disabled for this screen.
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION: {
                // if request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // external storage access permission was granted
                    writeExternalStoragePermissionGranted = true;
                } else {
                    // access permission denied
                    writeExternalStoragePermissionGranted = false;
                }
            }
            break;
        }
    }

    /**
     * This is a method that is used to display a Dialog box to give quick
     * summary information or notification to a user.
     *
     * @param titleStr
     * @param bodyText
     */
    private void displayDialogMessage(String titleStr, String bodyText) {

        // Not cancellable, so the message must be acknowledged. The Ok button only closes the
        // dialog.
        AlertDialog.Builder dlogBuilder = new AlertDialog.Builder(this);
        dlogBuilder.setCancelable(false);
        dlogBuilder.setTitle(titleStr);
        dlogBuilder.setMessage(bodyText);
        dlogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlogBuilder.show();
    }
    //</editor-fold>

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // this overrides the back key button press
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The hardware back key behaves like the back button, returning to the transaction
            // view.
            navigateToTransactionView();
        }
        return super.onKeyDown(keyCode, event);
    }
}
