/*
 * Lets the user set card surcharges, either one percentage for all cards or separate credit and
 * debit values, and stores them through SharedPreferencesManager. onCreate loads the stored
 * Account and Surcharge, binds the views, then asks in a non-cancelable dialog which mode to show.
 * That answer sets currentSurchargeViewTxt, which later decides what the save button writes and
 * which surcharge type is recorded on exit. In double mode two spinners drive the state: the card
 * type picks credit or debit, and the unit picks percentage or currency. Together they choose
 * which stored value fills the amount field and which setters saving calls, and a saved
 * credit-card percentage chains into dialogs for a minimum credit-card surcharge.
 */
package system.apps2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import system.apps2data.Account;
import system.apps2data.Extensions;
import system.apps2data.Surcharge;

public class SurchargeActivity extends Activity{

    private RelativeLayout singleSurLayout, doubleSurLayout;
    private Spinner cardTypeSpinner, surchargeInSpinner;
    private EditText singleSurAmountET, doubleSurAmountET;
    /**
     * Unit labels beside the double amount field. When the field is shown, exactly one of them is
     * visible, chosen by the unit spinner.
     */
    private TextView accountCurrencyTV, surchargePercentageTV;
    private Button saveBtn, menuBtn;

    // Pop-up Window
    private Dialog dlog;
    /**
     * Views of the minimum-surcharge dialog. They are looked up again each time a new dialog is
     * built, and saveMinimumSurchargeForCreditCards reads the most recent ones.
     */
    private EditText minSurAmountET;
    private TextView minSurCurrencyTV;
    private Button minSurSaveBtn;

    private Account account;
    /**
     * Loaded once in initialize and changed in place by every save. Each save writes the whole
     * object back through sharedPrefMgr.
     */
    private Surcharge surcharge;
    private SharedPreferencesManager sharedPrefMgr;


    /**
     * Index 0 of each array is a prompt entry, and the spinner listener treats position 0 as no
     * selection. The card-type labels are compared as literals by loadDoubleSurchargeViewWithData
     * and saveSurchargeInformation, so renaming them here changes which branches run.
     */
    private static String[] CardTypeArr = new String[] {"Select Card Type", "Credit Card", "Debit Card"};
    /**
     * Static and so shared by every instance. initializeSpinners overwrites index 2 with the
     * account's currency sign, and the load and save code compare the chosen unit against
     * currencySign rather than against this literal.
     */
    private static String[] SurchargeInArr = new String[] {"Select Surcharge", "%", "\u00a3"};

    /**
     * Null until the user answers the opening dialog; save and exit branch on it.
     */
    private String currentSurchargeViewTxt;      // either a "single" or "double"
    /**
     * Each holds the label picked on its spinner, or null while that spinner is on its prompt
     * entry.
     */
    private String selectedCardTypeTxt;
    private String selectedSurchargeInTxt;

    /**
     * Replaced in initialize only when the account currency is non-empty. It is used in the
     * labels, in the unit spinner and in every amount message.
     */
    private String currencySign = "\uFFFD";     // currency of the account


    /********************************************************
         ------ Activity Related Operations ------
     *********************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_surcharge);

        // initialize must run first, because the buttons of the mode dialog use the layouts,
        // spinners and surcharge that it sets up.
        initialize();
        loadSurchargeView();
    }


    // Initialize Objects and variables
    private void initialize() {

        sharedPrefMgr = new SharedPreferencesManager(this);
        // Both objects are read from preferences once per activity creation. Later changes live
        // only in these instances until a save writes them back.
        account = sharedPrefMgr.getAccount();
        surcharge = sharedPrefMgr.getSurcharge();

        // An empty currency leaves the default sign in place.
        if (!account.getCurrency().equals("")) {
            currencySign = account.getCurrency();
        }

        menuBtn = (Button) findViewById(R.id.menu_btn);
        saveBtn = (Button) findViewById(R.id.save_btn);

        cardTypeSpinner = (Spinner) findViewById(R.id.cardType_spinner);
        surchargeInSpinner = (Spinner) findViewById(R.id.surchargeIn_spinner);

        singleSurLayout = (RelativeLayout) findViewById(R.id.singleSurchargeView_layout);
        doubleSurLayout = (RelativeLayout) findViewById(R.id.doubleSurchargeView_layout);

        accountCurrencyTV = (TextView) findViewById(R.id.accountCurrency_textView);
        surchargePercentageTV = (TextView) findViewById(R.id.surchargePercentage_textView);
        accountCurrencyTV.setText(currencySign);

        singleSurAmountET = (EditText) findViewById(R.id.singleSurchargAmount_editText);
        doubleSurAmountET = (EditText) findViewById(R.id.doubleSurAmount_editText);

        singleSurAmountET.addTextChangedListener(new EditTextNumberFormatter(singleSurAmountET));
        doubleSurAmountET.addTextChangedListener(new EditTextNumberFormatter(doubleSurAmountET));
    }

    // Button Click Listeners
    public void handleClickEvent(View v) {

        // Views are matched by object identity against the two buttons found in initialize; any
        // other view is ignored.
        if(v == menuBtn) {
            navigateToMainMenu();
        }
        else if (v == saveBtn) {
            saveSurchargeInformation();
        }
    }

    //  Implementation for the event: when back button pressed
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key the mode is saved here and then again inside navigateToMainMenu, which
        // starts the main menu and finishes this activity. The event still falls through to
        // super.onKeyDown, and other keys go straight there.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                executeBeforeExitThePage();
                navigateToMainMenu();
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /********************************************************
         ------ Surcharge View Operations ------
     *********************************************************/

    // load either single surcharge view or double surcharge view according to user's choice
    private void loadSurchargeView() {

        // Non-cancelable, so a mode must be picked before the screen can be used. Yes leads to the
        // single view; No leads to the double view plus a summary of the stored credit and debit
        // values.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setCancelable(false);
        alertDialog.setTitle("- Surcharge");
        alertDialog.setMessage("Do you want single surcharge?");

        // If choose single surcharge
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                loadSingleSurchargeView();
            }
        });

        // If choose double surcharge
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                loadDoubleSurchargeView();
                // The summary is shown right after the double view is set up, and it is built only
                // from values already held in surcharge.
                displayDialogMessage("Current surcharge", getPreviousDoubleSurchargeInformationString());
            }
        });

        alertDialog.show();
    }


    // load single surcharge screen
    private void loadSingleSurchargeView() {

        // Only one layout is shown at a time, and GONE frees the hidden layout's space. The mode
        // text set here is what saving and exiting later branch on.
        singleSurLayout.setVisibility(RelativeLayout.VISIBLE);
        doubleSurLayout.setVisibility(RelativeLayout.GONE);
        currentSurchargeViewTxt = "single";

        loadSingleSurchargeViewWithData();
    }


    // load double surcharge screen
    private void loadDoubleSurchargeView() {

        singleSurLayout.setVisibility(RelativeLayout.GONE);
        doubleSurLayout.setVisibility(RelativeLayout.VISIBLE);
        currentSurchargeViewTxt = "double";

        // Spinners are set up only in double mode. The amount field and both unit labels start
        // hidden and appear once a unit is chosen.
        initializeSpinners();

        manageDoubleSurchargeInputFields(false);
    }


    // Initialize card types and surcharge in categories on Spinner
    private void initializeSpinners() {

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, CardTypeArr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        cardTypeSpinner.setAdapter(adapter);
        // Both spinners share one listener, which tells them apart by the parent view.
        cardTypeSpinner.setOnItemSelectedListener(onSpinnerItemSelectedListener);


        // The unit spinner stays non-clickable until a card type is chosen.
        surchargeInSpinner.setClickable(false);
        // Puts the account's sign in the last unit slot. The spinner shows that sign, and a picked
        // unit can then be compared to currencySign.
        SurchargeInArr[2] = currencySign;
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, SurchargeInArr);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        surchargeInSpinner.setAdapter(adapter);
        surchargeInSpinner.setOnItemSelectedListener(onSpinnerItemSelectedListener);

    }


    // load single and double surcharge screen with available data
    private void loadSingleSurchargeViewWithData() {

        // Shows the stored single percentage with two decimals in the default locale and puts the
        // cursor at the end. For example, 2.5 becomes "2.50" in an English locale.
        String amount = String.format(Locale.getDefault(), "%.2f", surcharge.getSingleSurPercentage());

        singleSurAmountET.setText(amount);
        singleSurAmountET.setSelection(amount.length());
    }


    private void loadDoubleSurchargeViewWithData() {

        // Starts from a formatted zero, which stays if no card type and unit pair matches. This is
        // reached only from the unit branch of the listener, which is usable only after a card
        // type is set. For example, Debit Card with "%" shows getDoubleSurPercentageDC, so 1.2
        // appears as "1.20".
        String amount = String.format(Locale.getDefault(), "%.2f", 0.00);

        if (selectedCardTypeTxt.equals("Credit Card")) {

            if (selectedSurchargeInTxt.equalsIgnoreCase("%")) {
                amount = String.format(Locale.getDefault(), "%.2f", surcharge.getDoubleSurPercentageCC());
            }
            else if (selectedSurchargeInTxt.equalsIgnoreCase(currencySign)) {
                amount = String.format(Locale.getDefault(), "%.2f", surcharge.getDoubleSurAmountCC());
            }
        }
        else if (selectedCardTypeTxt.equals("Debit Card")) {

            if (selectedSurchargeInTxt.equalsIgnoreCase("%")) {
                amount = String.format(Locale.getDefault(), "%.2f", surcharge.getDoubleSurPercentageDC());
            }
            else if (selectedSurchargeInTxt.equals(currencySign)) {
                amount = String.format(Locale.getDefault(), "%.2f", surcharge.getDoubleSurAmountDC());
            }
        }

        // The cursor is placed after the text so typing continues at the end.
        doubleSurAmountET.setText(amount);
        doubleSurAmountET.setSelection(amount.length());
    }



    // display/hide % or Amount symbol according to the user's choice
    private void manageDoubleSurchargeInputFields(boolean isVisible) {

        // When true, the symbol comes from the unit spinner's current position: "%" shows the
        // percent label, and any other entry shows the currency label. When false, the field and
        // both labels are hidden with INVISIBLE, so they keep their layout space.
        if (isVisible) {

            String symbol = SurchargeInArr[surchargeInSpinner.getSelectedItemPosition()];

            if (symbol.equals("%")) {
                accountCurrencyTV.setVisibility(TextView.INVISIBLE);
                surchargePercentageTV.setVisibility(TextView.VISIBLE);
            }
            else {
                accountCurrencyTV.setVisibility(TextView.VISIBLE);
                surchargePercentageTV.setVisibility(TextView.INVISIBLE);
            }

            doubleSurAmountET.setVisibility(EditText.VISIBLE);
        }
        else {
            accountCurrencyTV.setVisibility(TextView.INVISIBLE);
            surchargePercentageTV.setVisibility(TextView.INVISIBLE);
            doubleSurAmountET.setVisibility(EditText.INVISIBLE);
        }

    }


    // Implement operations according to the user's selection on card type spinner object
    private AdapterView.OnItemSelectedListener onSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Changing the card type always returns the unit spinner to its prompt and clears the
            // chosen unit. A double-mode save then writes nothing until a unit is picked again.
            if (parent == cardTypeSpinner) {

                // selected position must be (1) Credit Card or (2) Debit Card
                surchargeInSpinner.setSelection(0);
                selectedSurchargeInTxt = null;          // reset the previously selected surcharge value

                if (cardTypeSpinner.getSelectedItemPosition() != 0) {

                    // The position indexes CardTypeArr directly; for example, position 2 gives
                    // "Debit Card".
                    selectedCardTypeTxt = CardTypeArr[position];
                    surchargeInSpinner.setClickable(true);
                }
                else {

                    selectedCardTypeTxt = null;
                    surchargeInSpinner.setClickable(false);
                }
            }
            else if (parent == surchargeInSpinner) {

                // selected position must be (1) % (2) currency sign
                if (surchargeInSpinner.getSelectedItemPosition() != 0) {
                    // The field is shown and then filled, so the stored value for the current card
                    // type and unit appears as soon as the unit is picked. For example, Credit
                    // Card with the currency entry loads getDoubleSurAmountCC.
                    selectedSurchargeInTxt = SurchargeInArr[position];
                    manageDoubleSurchargeInputFields(true);
                    loadDoubleSurchargeViewWithData();
                }
                else {
                    // Going back to the prompt hides the amount field and labels again.
                    selectedSurchargeInTxt = null;
                    manageDoubleSurchargeInputFields(false);
                }
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };


    // Save surcharge information
    private void saveSurchargeInformation() {

        // Dispatches on the mode chosen at start. In double mode nothing is written while no unit
        // is selected.
        if (currentSurchargeViewTxt.equals("single")) {

            // The input is trimmed and parsed with the current locale, which matches the
            // locale-formatted text loadSingleSurchargeViewWithData puts in the field.
            double value = Extensions.parseDoubleWithCurrentLocale(singleSurAmountET.getText().toString().trim());
            surcharge.setSingleSurPercentage(value);
            sharedPrefMgr.save(surcharge);

            // This format call has no explicit locale, and %% prints a literal percent sign; for
            // example, 2.5 gives "2.50%".
            displayDialogMessage("- Surcharge", String.format("Successfully saved a single surcharge of %.2f%% for all card types.", value));
        }
        else if (currentSurchargeViewTxt.equals("double")) {

            if (selectedSurchargeInTxt != null) {

                // Each card type has its own percentage, amount and choice field. The choice
                // string, "percentage" or "amount", records which of the two values is in effect
                // and is read back by getPreviousDoubleSurchargeInformationString.
                double value = Extensions.parseDoubleWithCurrentLocale(doubleSurAmountET.getText().toString());

                if (selectedCardTypeTxt.equalsIgnoreCase("Credit Card")) {

                    if (selectedSurchargeInTxt.equalsIgnoreCase("%")) {

                        surcharge.setDoubleSurPercentageCC(value);
                        surcharge.setDoubleSurChoiceCC("percentage");
                        // Only this branch passes true, so only a saved credit-card percentage
                        // goes on to offer the minimum-surcharge prompt when OK is pressed.
                        displaySavedSurchargeInformation(
                                "- Surcharge",
                                String.format(
                                        Locale.getDefault(),
                                        "A surcharge percentage of %.2f%% have successfully saved for credit cards.",
                                        value),
                                true
                        );
                    }
                    // Amount units are recognised by comparing against currencySign, the value
                    // initializeSpinners placed in SurchargeInArr[2].
                    if (selectedSurchargeInTxt.equalsIgnoreCase(currencySign)) {

                        surcharge.setDoubleSurAmountCC(value);
                        surcharge.setDoubleSurChoiceCC("amount");
                        displaySavedSurchargeInformation(
                                "- Surcharge",
                                String.format(
                                        Locale.getDefault(),
                                        "A surcharge amount of %s%.2f have successfully saved for credit cards.",
                                        currencySign,
                                        value
                                ),
                                false
                        );
                    }
                }
                else if (selectedCardTypeTxt.equalsIgnoreCase("Debit Card")) {

                    if (selectedSurchargeInTxt.equalsIgnoreCase("%")) {

                        surcharge.setDoubleSurPercentageDC(value);
                        surcharge.setDoubleSurChoiceDC("percentage");
                        displaySavedSurchargeInformation(
                                "- Surcharge",
                                String.format(
                                        Locale.getDefault(),
                                        "A surcharge percentage of %.2f%% have successfully saved for debit cards.",
                                        value),
                                false
                        );
                    }
                    if (selectedSurchargeInTxt.equalsIgnoreCase(currencySign)) {

                        surcharge.setDoubleSurAmountDC(value);
                        surcharge.setDoubleSurChoiceDC("amount");
                        displaySavedSurchargeInformation(
                                "- Surcharge",
                                String.format(
                                        Locale.getDefault(),
                                        "A surcharge amount of %s%.2f have successfully saved for debit cards.",
                                        currencySign,
                                        value
                                ),
                                false
                        );
                    }
                }

                // save the surcharge information on the shared preference
                sharedPrefMgr.save(surcharge);
            }
        }
    }

    /********************************************************
     ---- Minimum surcharge related operations ----
     *********************************************************/

    // ask the user to set a minimum surcharge amount for credit card transactions
    private void setMinimumAmountForCreditCards() {

        // Reached only from the OK button after a credit-card percentage save. The title shows the
        // stored minimum, and No closes the dialog without changes.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(String.format(Locale.getDefault(), "Minimum surcharge for credit card is %s%.2f", currencySign, surcharge.getDoubleSurMinAmountCC()));
        alertDialog.setMessage("Do you want to set/reset a minimum surcharge for credit card transactions?");

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                double minimumAmount = surcharge.getDoubleSurMinAmountCC();

                // A new Dialog and new view references are created on every Yes, replacing the
                // fields that saveMinimumSurchargeForCreditCards reads.
                dlog = new Dialog(SurchargeActivity.this);
                dlog.setTitle("Minimum Surcharge");
                dlog.setContentView(R.layout.custom_minsurcharge_view);

                minSurAmountET = (EditText) dlog.findViewById(R.id.minimumSurAmt_editText);
                minSurAmountET.addTextChangedListener(new EditTextNumberFormatter(minSurAmountET));

                minSurSaveBtn = (Button) dlog.findViewById(R.id.minAmtSave_btn);
                minSurCurrencyTV = (TextView) dlog.findViewById(R.id.minSurCurrency_textView);
                minSurCurrencyTV.setText(currencySign);

                // Prefills the stored minimum with two decimals and puts the cursor at the end;
                // for example, 0.5 appears as "0.50".
                minSurAmountET.setText(String.format("%.2f", minimumAmount));
                minSurAmountET.setSelection(String.format("%.2f", minimumAmount).length());

                dlog.show();

                // The listener is attached after show(); it saves the value and then closes this
                // dialog.
                minSurSaveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveMinimumSurchargeForCreditCards();
                    }
                });
            }
        });

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();

    }


    // TextChange Listener for capturing and processing the text change event for the double surcharge edit text
    TextWatcher doubleSurAmountET_TextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Treats the field as a two-decimal number filled from the right. A single character
            // typed into an empty field, such as "5", becomes 5/100 and shows as "0.05" with the
            // cursor at 4.
            if (count == 1) {

                if (s.length() == 1 && start == 0) {

                    double amount = Double.parseDouble(doubleSurAmountET.getText().toString()) / 100;
                    doubleSurAmountET.setText(String.format("%.2f", amount));
                    doubleSurAmountET.setSelection(4);
                }
                else if (s.length() > 4){

                    // When a digit is added to a longer value, the dot is removed and the digits
                    // shift left. For example, "0.057" gives "0057", which is 57/100 and shows as
                    // "0.57".
                    double amount = Double.valueOf(doubleSurAmountET.getText().toString().replace(".", "")) / 100;
                    doubleSurAmountET.setText(String.format("%.2f", amount));
                    doubleSurAmountET.setSelection(doubleSurAmountET.getText().length());
                }

            }
            else if (before == 1) {

                // After a one-character deletion, "0.0" empties the field. Otherwise the digits
                // shift right: "0.5" gives "05", which is 5/100 and shows as "0.05".
                if (doubleSurAmountET.getText().toString().equals("0.0")) {
                    doubleSurAmountET.setText("");
                }
                else {
                    double amount = Double.valueOf(doubleSurAmountET.getText().toString().replace(".", "")) / 100;
                    doubleSurAmountET.setText(String.format("%.2f", amount));
                    doubleSurAmountET.setSelection(doubleSurAmountET.getText().length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // TextChange Listener for capturing and processing the text change event for the minimum surcharge edit text
    TextWatcher minSurAmountET_TextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (count == 1) {

                if (s.length() == 1 && start == 0) {

                    // Uses the same right-filled two-decimal scheme as the double watcher, applied
                    // to the minimum field: "5" becomes "0.05".
                    double amount = Double.parseDouble(minSurAmountET.getText().toString()) / 100;
                    minSurAmountET.setText(String.format("%.2f", amount));
                    minSurAmountET.setSelection(4);
                }
                else if (s.length() > 4){

                    double amount = Double.valueOf(minSurAmountET.getText().toString().replace(".", "")) / 100;
                    minSurAmountET.setText(String.format("%.2f", amount));
                    minSurAmountET.setSelection(minSurAmountET.getText().length());
                }

            }
            else if (before == 1) {

                // After a deletion, "0.0" clears the field; otherwise "0.5" re-parses as 5/100 and
                // shows as "0.05".
                if (minSurAmountET.getText().toString().equals("0.0")) {
                    minSurAmountET.setText("");
                }
                else {
                    double amount = Double.valueOf(minSurAmountET.getText().toString().replace(".", "")) / 100;
                    minSurAmountET.setText(String.format("%.2f", amount));
                    minSurAmountET.setSelection(minSurAmountET.getText().length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // TextChange Listener for capturing and processing the text change event for the single surcharge edit text
    TextWatcher singleSurAmountET_TextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (count == 1) {

                if (s.length() == 1 && start == 0) {

                    // The single scheme keeps one decimal. "5" becomes 5/10 and shows as "0.5"
                    // with the cursor at 3, while "0.57" becomes "057", which is 57/10 and shows
                    // as "5.7".
                    double amount = Double.parseDouble(singleSurAmountET.getText().toString()) / 10;
                    singleSurAmountET.setText(String.format("%.1f", amount));
                    singleSurAmountET.setSelection(3);
                }
                else if (s.length() > 3){

                    double amount = Double.valueOf(singleSurAmountET.getText().toString().replace(".", "")) / 10;
                    singleSurAmountET.setText(String.format("%.1f", amount));
                    singleSurAmountET.setSelection(singleSurAmountET.getText().length());
                }

            }
            else if (before == 1) {

                // After a deletion, "0." clears the field. Otherwise, for example, "5." gives "5",
                // which is 5/10 and shows as "0.5".
                if (singleSurAmountET.getText().toString().equals("0.")) {
                    singleSurAmountET.setText("");
                }
                else {
                    double amount = Double.valueOf(singleSurAmountET.getText().toString().replace(".", "")) / 10;
                    singleSurAmountET.setText(String.format("%.1f", amount));
                    singleSurAmountET.setSelection(singleSurAmountET.getText().length());
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // Save minimum surcharge information for credit card
    private void saveMinimumSurchargeForCreditCards() {

        // Parses with the current locale, stores the minimum, writes the whole surcharge, shows a
        // confirmation, then cancels the input dialog. dlog must be the dialog built by the Yes
        // handler.
        double value = Extensions.parseDoubleWithCurrentLocale(minSurAmountET.getText().toString().trim());
        surcharge.setDoubleSurMinAmountCC(value);
        sharedPrefMgr.save(surcharge);

        displayDialogMessage(
                "Success!",
                String.format(Locale.getDefault(), "The minimum surcharge for credit cards have set to %s%.2f", currencySign, value));

        dlog.cancel();
    }


    /********************************************************
      ------ Other operations ------
     *********************************************************/

    // performs some operations before exiting the page
    private void executeBeforeExitThePage() {

        // Records which mode was in use when leaving, and each call writes the whole surcharge
        // again. It needs currentSurchargeViewTxt to be set, which happens once the opening dialog
        // is answered.
        if (currentSurchargeViewTxt.equals("single")) {

            surcharge.setSurchargeType("single");
            sharedPrefMgr.save(surcharge);
        }
        else if (currentSurchargeViewTxt.equals("double")) {

            surcharge.setSurchargeType("double");
            sharedPrefMgr.save(surcharge);
        }
    }

    // get string that contains previous surcharge information
    private String getPreviousDoubleSurchargeInformationString() {

        StringBuilder prevSurchargeInfo = new StringBuilder();

        // String strings that hold the information
        String surChoiceCC = surcharge.getDoubleSurChoiceCC();
        String surChoiceDC = surcharge.getDoubleSurChoiceDC();

        String ccSurcharge;
        String dcSurcharge;

        // An empty choice means nothing was saved for that card type and shows as 0.00%. "amount"
        // shows the sign before the stored amount, and any other choice shows the stored
        // percentage; for example, "amount" with 1.5 gives the sign followed by "1.50".
        if (!surChoiceCC.equals("")) {

            if (surChoiceCC.equalsIgnoreCase("amount")) {
                ccSurcharge = String.format(Locale.getDefault(), "%s%.2f",
                        currencySign, surcharge.getDoubleSurAmountCC());
            } else {
                ccSurcharge = String.format(Locale.getDefault(), "%.2f%%",
                        surcharge.getDoubleSurPercentageCC());
            }
        } else {
            ccSurcharge = String.format(Locale.getDefault(), "%.2f%%", 0.0);
        }

        if (!surChoiceDC.equals("")) {

            if (surChoiceDC.equalsIgnoreCase("amount")) {
                dcSurcharge = String.format(Locale.getDefault(), "%s%.2f",
                        currencySign, surcharge.getDoubleSurAmountDC());
            } else {
                dcSurcharge = String.format(Locale.getDefault(), "%.2f%%",
                        surcharge.getDoubleSurPercentageDC());
            }
        } else {
            dcSurcharge = String.format(Locale.getDefault(), "%.2f%%", 0.0);
        }


        prevSurchargeInfo.append("- Credit card surcharge ");
        prevSurchargeInfo.append(ccSurcharge);
        prevSurchargeInfo.append("\n- Debit card surcharge ");
        prevSurchargeInfo.append(dcSurcharge);
        prevSurchargeInfo.append("\n- Minimum surcharge for credit card ");

        String minSurAmount;

        // The minimum is shown only while the credit-card choice is exactly "percentage";
        // otherwise 0.00 is shown, whatever minimum is stored.
        if (surcharge.getDoubleSurChoiceCC().equals("percentage")) {
            minSurAmount = String.format(Locale.getDefault(), "%s%.2f", currencySign, surcharge.getDoubleSurMinAmountCC());
        }
        else {
            minSurAmount = String.format(Locale.getDefault(), "%s%.2f", currencySign, 0.0);
        }

        prevSurchargeInfo.append(minSurAmount);

        return prevSurchargeInfo.toString();
    }

    // navigate the user to main menu
    private void navigateToMainMenu() {

        // Saves the mode first, then starts the main menu and finishes, so this screen leaves the
        // back stack.
        executeBeforeExitThePage();

        Intent mainMenu = new Intent(this, MainMenuActivity.class);
        startActivity(mainMenu);
        finish();
    }


    /********************************************************
     ------ Pop-up message related operations ------
     *********************************************************/

    // display saved surcharge information
    private void displaySavedSurchargeInformation(String title, String message, final boolean setMinSurcharge) {

        // Non-cancelable. setMinSurcharge is final so the OK listener can read it, and when it is
        // true OK opens the minimum prompt.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (setMinSurcharge) {
                    setMinimumAmountForCreditCards();
                }
            }
        });

        alertDialog.show();
    }

    // display dialog message
    private void displayDialogMessage(String title, String message) {

        // A plain non-cancelable notice whose OK button only dismisses it.
        AlertDialog.Builder alertDialog =  new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog.show();
    }
}
