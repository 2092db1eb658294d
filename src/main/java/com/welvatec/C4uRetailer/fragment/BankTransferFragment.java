/*
 * Collects a retailer's report of a bank payment already made into one of the app's receiving
 * accounts, and posts it to the server as a "BankTxn" request. onCreateView inflates the form,
 * fills the payer-bank list and wires every listener. Those listeners write shared fields
 * (selectedBank, txnType, creditBank, calendar, dateSelected), which the submit handler then
 * validates and sends. Picking a transfer type can raise a confirmation dialog whose "No" path
 * opens the chosen bank's site through openBankWebsite. A successful server reply clears most of
 * the form, and the transactionSubmitted flag is used around that reset of the transfer-type
 * group.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retained fragment, as set in onCreate: its fields outlive view recreation, while onCreateView
 * rebuilds the widgets and re-registers all listeners each time it runs.
 */
public class BankTransferFragment extends CallbackFragment {
    private View rootView;
    /**
     * Reassigned to the current instance each time onCreateView runs.
     */
    public static BankTransferFragment instance;
    Button bankNameButton,submitButton;
    DatePickerDialog.OnDateSetListener dateSetListener;
    ArrayList<String> bankNames = new ArrayList<String>();
    Calendar calendar;
    TextView bankDetailsText,txnDateText;
    RadioGroup bankGroup,payTypeGroup;
    EditText txnIdField;
    EditText amountField;
    String retId = "";
    /**
     * Set to true just before the post-submit reset clears the transfer-type group. That group's
     * listener sets it back to false when it sees the cleared selection.
     */
    boolean transactionSubmitted = false;
    /**
     * Submit checks this instead of the label text, because the label holds placeholder text until
     * a date is picked.
     */
    boolean dateSelected = false;
    /**
     * An empty selectedBank or txnType means nothing is chosen yet, and submit rejects it.
     * creditBank starts equal to the code the first branch of the receiving-account listener
     * assigns, so a submit with that radio group untouched still sends a code.
     */
    String selectedBank = "", txnType = "", creditBank="HDFC";
    /**
     * Opened from the "C4UR" private preferences file in onCreateView. Submit reads it again for
     * the user id and key.
     */
    SharedPreferences prefs;

    /**
     * Called from both date paths after they write year, month and day into calendar. Locale.US
     * keeps the formatted text the same on any device locale. Black replaces the light grey
     * placeholder colour set after a submit. Setting dateSelected lets submit pass its date check.
     */
    private void updateDateLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.DATE_PATTERN, Locale.US);
        txnDateText.setText(sdf.format(calendar.getTime()));
        txnDateText.setTextColor(Color.BLACK);
        dateSelected = true;
    }

    public void loadBankNames(){
        // Clears first because the instance is retained and onCreateView calls this again on every
        // view recreation; without the clear, each recreation would append a second copy of every
        // name.
        bankNames.clear();
        bankNames.add("Airtel Payments Bank");
        bankNames.add("Andhra Bank");
        bankNames.add("AXIS Bank");
        bankNames.add("Bank of India");
        bankNames.add("Bank of Maharashtra");
        bankNames.add("Canara Bank");
        bankNames.add("Catholic Syrian Bank");
        bankNames.add("Central Bank Of India");
        bankNames.add("Citibank Netbanking");
        bankNames.add("City Union Bank");
        bankNames.add("Corporation Bank");
        bankNames.add("Cosmos Bank");
        bankNames.add("DCB Bank");
        bankNames.add("Dena Bank");
        bankNames.add("Deutsche Bank");
        bankNames.add("Dhanlaxmi Bank");
        bankNames.add("Federal Bank");
        bankNames.add("HDFC Bank");
        bankNames.add("ICICI Netbanking");
        bankNames.add("IDBI Bank");
        bankNames.add("IDFC Netbanking");
        bankNames.add("Indian Bank");
        bankNames.add("Indian Overseas Bank");
        bankNames.add("IndusInd Bank");
        bankNames.add("Jammu and Kashmir Bank");
        bankNames.add("Janata Sahakari Bank Pune");
        bankNames.add("Karnataka Bank");
        bankNames.add("Karur Vysya - Corporate Netbanking");
        bankNames.add("Karur Vysya - Retail Netbanking");
        bankNames.add("Kotak Mahindra Bank");
        bankNames.add("Lakshmi Vilas Bank - Corporate Netbanking");
        bankNames.add("Lakshmi Vilas Bank - Retail Netbanking");
        bankNames.add("Oriental Bank of Commerce");
        bankNames.add("Punjab And Maharashtra Co-operative Bank Limited");
        bankNames.add("Punjab And Sind Bank");
        bankNames.add("Punjab National Bank - Corporate Banking");
        bankNames.add("Punjab National Bank - Retail Banking");
        bankNames.add("Saraswat Bank");
        bankNames.add("Shamrao Vithal Co-operative Bank Ltd.");
        bankNames.add("South Indian Bank");
        bankNames.add("State Bank of India");
        bankNames.add("Syndicate Bank");
        bankNames.add("Tamilnad Mercantile Bank");
        bankNames.add("The Bharat Co-op. Bank Ltd");
        bankNames.add("The Nainital Bank");
        bankNames.add("UCO Bank");
        bankNames.add("Union Bank - Corporate Netbanking");
        bankNames.add("Union Bank - Retail Netbanking");
        bankNames.add("United Bank Of India");
        bankNames.add("Vijaya Bank");
        bankNames.add("Yes Bank");
    }

    /**
     * Picks a web address by comparing selectedBank, ignoring case, against the same strings
     * loadBankNames adds. It is only called from the "No" button of the confirmation dialog, and
     * only when a bank has been picked.
     */
    public void openBankWebsite(){
        String webLink = "";

        if(selectedBank.equalsIgnoreCase("State Bank of India")){
            webLink ="https://retail.onlinesbi.com/retail/login.htm";

        }else if(selectedBank.equalsIgnoreCase("Andhra Bank")){
            webLink ="https://www.onlineandhrabank.net.in/";

        }else if(selectedBank.equalsIgnoreCase("AXIS Bank")){
            webLink ="https://www.axisbank.com/";

        }else if(selectedBank.equalsIgnoreCase("Bank of India")){
            webLink ="http://www.bankofindia.co.in/english/home.aspx";

        }else if(selectedBank.equalsIgnoreCase("Bank of Maharashtra")){
            webLink ="https://www.mahaconnect.in/jsp/index.html";

        }else if(selectedBank.equalsIgnoreCase("Canara Bank")){
            webLink ="https://netbanking.canarabank.in/entry/ENULogin.jsp";

        }else if(selectedBank.equalsIgnoreCase("Catholic Syrian Bank")){
            webLink ="http://www.csb.co.in/net-banking";

        }else if(selectedBank.equalsIgnoreCase("Central Bank Of India")){
            webLink ="https://www.centralbankofindia.co.in/English/onlinebanking.aspx";

        }else if(selectedBank.equalsIgnoreCase("Citibank Netbanking")){
            webLink ="https://www.online.citibank.co.in/products-services/online-services/internet-banking.htm";
        }else if(selectedBank.equalsIgnoreCase("City Union Bank")){
            webLink ="https://www.onlinecub.net/";
        }else if(selectedBank.equalsIgnoreCase("Dena Bank")){
            webLink ="https://www.denabank.com/viewsection.jsp?lang=0&id=0,9,347";
        }else if(selectedBank.equalsIgnoreCase("Deutsche Bank")){
            webLink ="https://www.deutschebank.co.in/online_banking.html";
        }else if(selectedBank.equalsIgnoreCase("Dhanlaxmi Bank")){
            webLink ="https://netbank.dhanbank.in/DBRetailBank/";
        }else if(selectedBank.equalsIgnoreCase("Federal Bank")){
            webLink ="https://www.federalbank.co.in/internet-banking";

        }else if(selectedBank.equalsIgnoreCase("IDBI Bank")){
            webLink ="https://www.idbi.com/idbi-bank-internet-banking.asp";

        }else if(selectedBank.equalsIgnoreCase("IDFC Netbanking")){
            webLink ="http://www.idfcbank.com/personal-banking/online-services/internet-banking-services.html";

        }else if(selectedBank.equalsIgnoreCase("Indian Bank")){
            webLink ="https://www.indianbank.net.in/jsp/startIB.jsp;INTBKSESSONID=yw04ZbyTyDLsZ4fQs1vpnf81D20hvwvPXBvRwfnJhlJXpnTrcCX2!-907915485";

        }else if(selectedBank.equalsIgnoreCase("Indian Overseas Bank")){
            webLink ="https://www.iobnet.co.in/index.html";

        }else if(selectedBank.equalsIgnoreCase("IndusInd Bank")){
            webLink ="https://indusnet.indusind.com/corp/BANKAWAY?Action.RetUser.Init.001=Y&AppSignonBankId=234&AppType=corporate&";

        }else if(selectedBank.equalsIgnoreCase("Jammu and Kashmir Bank")){
            webLink ="https://www.jkbankonline.com/";

        }else if(selectedBank.equalsIgnoreCase("Janata Sahakari Bank Pune")){
            webLink ="https://www.janatabankpune.com/jsbnet/index.html";

        }else if(selectedBank.equalsIgnoreCase("Karnataka Bank")){
            webLink ="https://www.karnatakabank.com/ktk/InternetBanking.jsp";

        }else if(selectedBank.equalsIgnoreCase("Karur Vysya - Retail Netbanking")){
            webLink ="http://www.kvb.co.in/personal/internet_banking.html";

        }else if(selectedBank.equalsIgnoreCase("Karur Vysya - Corporate Netbanking")){
            webLink ="http://ilogin.kvb.co.in/ui/kvb-corporate-safe-online-banking.aspx";

        }else if(selectedBank.equalsIgnoreCase("Lakshmi Vilas Bank - Corporate Netbanking")){
            webLink ="https://www.lvbankonline.in/lvbcorp/CorporateLogin.html";

        }else if(selectedBank.equalsIgnoreCase("Lakshmi Vilas Bank - Retail Netbanking")){
            webLink ="https://www.lvbankonline.in/lvbretail/RetailLogin.html";

        }else if(selectedBank.equalsIgnoreCase("Oriental Bank of Commerce")){
            webLink ="https://www.obcindia.co.in/obcnew/site/internet_banking.aspx";

        }else if(selectedBank.equalsIgnoreCase("Punjab And Maharashtra Co-operative Bank Limited")){
            webLink ="https://www.pmcbank.com/english/home.aspx#";

        }else if(selectedBank.equalsIgnoreCase("Punjab And Sind Bank")){
            webLink ="https://www.psbindia.com/";

        }else if(selectedBank.equalsIgnoreCase("Punjab National Bank - Corporate Banking")){
            webLink ="https://www.pnbindia.in/corporate-internet-banking.html";

        }else if(selectedBank.equalsIgnoreCase("Punjab National Bank - Retail Banking")){
            webLink ="https://www.pnbindia.in/retail-Internet-banking.html";

        }else if(selectedBank.equalsIgnoreCase("Saraswat Bank")){
            webLink ="http://www.saraswatbank.com/home/page/Internet-Banking-m-EN";

        }else if(selectedBank.equalsIgnoreCase("South Indian Bank")){
            webLink ="https://www.southindianbank.com/content/viewContent.aspx?linkIdLvl2=52&linkId=193";

        }else if(selectedBank.equalsIgnoreCase("Syndicate Bank")){
            webLink ="https://www.syndicatebank.in/english/InternetBanking.aspx";

        }else if(selectedBank.equalsIgnoreCase("The Bharat Co-op. Bank Ltd")){
            webLink ="http://www.co-operativebank.co.uk/onlinebanking";

        }else if(selectedBank.equalsIgnoreCase("UCO Bank")){
            webLink ="https://www.ucoebanking.com/";

        }else if(selectedBank.equalsIgnoreCase("Union Bank - Retail Netbanking")){
            webLink ="https://www.unionbankonline.co.in/corp/BANKAWAY?Action.RetUser.Init.001=Y&AppSignonBankId=026&AppType=corporate";

        }else if(selectedBank.equalsIgnoreCase("Union Bank - Corporate Netbanking")){
            webLink ="https://www.unionbankonline.co.in/corp/BANKAWAY?Action.CorpUser.Init.001=Y&AppSignonBankId=026&AppType=corporate";

        }else if(selectedBank.equalsIgnoreCase("United Bank Of India")){
            webLink ="http://www.unitedbankofindia.com/English/EBanking.aspx";

        }else if(selectedBank.equalsIgnoreCase("Vijaya Bank")){
            webLink ="https://www.vijayabank.com/Digital-Banking/Net-Banking";

        }else if(selectedBank.equalsIgnoreCase("Yes Bank")){
            webLink ="https://www.yesbank.in/digital-banking/secure-banking";

        }else if(selectedBank.equalsIgnoreCase("The Nainital Bank")){
            webLink ="http://www.nainitalbank.co.in/english/internet_banking.aspx";

        }else if(selectedBank.equalsIgnoreCase("Tamilnad Mercantile Bank")){
            webLink ="http://www.tmb.in/";

        }else if(selectedBank.equalsIgnoreCase("Shamrao Vithal Co-operative Bank Ltd.")){
            webLink ="http://www.svcbank.com/";

        }else if(selectedBank.equalsIgnoreCase("Kotak Mahindra Bank")){
            webLink ="http://www.kotak.com/personal-banking/convenience-banking/net-banking.html";

        }else if(selectedBank.equalsIgnoreCase("HDFC Bank")){
            webLink ="https://netbanking.hdfcbank.com/netbanking/";

        }else if(selectedBank.equalsIgnoreCase("Airtel Payments Bank")){
            webLink ="https://www.airtel.in/bank";

        }else if(selectedBank.equalsIgnoreCase("ICICI Netbanking")){
            webLink ="https://www.icicibank.com/";

        }
        // Some names in the picker list have no branch above, so webLink stays empty for them and
        // no view intent is launched.
        if(webLink.length() > 0){
            Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
            startActivity(openLink);
        }
    }


    /**
     * Shows bankNames as a single-choice list dialog. The clicked index maps straight into
     * bankNames because the adapter is built over that same list.
     */
    public void showBankPicker(){
        AppUtils.hideKeyboard(getView(),getActivity());
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, bankNames);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("SELECT YOUR BANK");
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // selectedBank feeds the submit check, the uBank payload field and
                // openBankWebsite. The button label is the only visible record of the choice.
                selectedBank = bankNames.get(which);
                bankNameButton.setText(selectedBank);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this object, and so selectedBank, txnType, creditBank and calendar, across
        // configuration changes; the views are still recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        rootView = inflater.inflate(R.layout.fragment_bank_transfer, container, false);
        prefs = this.getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        // Falls back to an empty string when no id is stored.
        retId = prefs.getString("ret_id","");

        loadBankNames();

        bankNameButton = (Button)rootView.findViewById(R.id.bTransfer_bankNameBtn);
        submitButton = (Button) rootView.findViewById(R.id.bTransfer_submitBtn);
        payTypeGroup = (RadioGroup)rootView.findViewById(R.id.bTransfer_payTypeRadio);
        txnIdField = (EditText)rootView.findViewById(R.id.bTransfer_bankTxnIdEdt);
        amountField= (EditText) rootView.findViewById(R.id.bTransfer_amount);

        bankGroup = (RadioGroup)rootView.findViewById(R.id.bTransfer_bankRadioGroup);
        bankDetailsText = (TextView)rootView.findViewById(R.id.bTransfer_bankDetailsTv);

        txnDateText = (TextView)rootView.findViewById(R.id.bTransfer_txnDateTv);
        bankNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBankPicker();
            }
        });

        // One Calendar is shared by both date callbacks and the picker's starting position. It
        // starts at the current time, so the first picker opens on today and later pickers reopen
        // on the last chosen date.
        calendar = Calendar.getInstance();

        // Shows the receiving account's details and sets creditBank to that account's code. An id
        // matching no branch changes neither. The post-submit reset leaves this group alone, so
        // the receiving account carries over to the next entry.
        bankGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.bTransfer_radio_HDFC){
                    bankDetailsText.setText("Ac.No :   10000000000001(Current)\nName :   Example Trading Co\nIFSC    :   HDFC0009062");
                    creditBank = "HDFC";
                }else if(checkedId == R.id.bTransfer_radio_SBI){
                    bankDetailsText.setText("Ac.No :   10000000002(Current)\nName :   Example Trading Co\nIFSC    :   SBIN0007955");
                    creditBank = "SBI";
                }else if(checkedId == R.id.bTransfer_radio_ICICI){

                    bankDetailsText.setText("Ac.No :   100000000003(Current)\nName :   Example Trading Co\nIFSC    :   ICIC0006306");
                    creditBank = "ICICI";
                }else if(checkedId == R.id.bTransfer_radio_ANDB){
                    bankDetailsText.setText("Ac.No :   100000000000004(Current)\nName :   Example Trading Co\nIFSC    :   UBIN0803430");
                    creditBank = "ANDB";
                }
            }
        });

        payTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Emptied first, so any id other than the four type buttons leaves txnType empty
                // and takes the else branch. That includes -1 when the group is cleared after a
                // successful submit.
                txnType = "";
                txnIdField.requestFocus();
                if(checkedId == R.id.bTransfer_radio_RTGS){
                    txnType = "RTGS";
                }else if(checkedId == R.id.bTransfer_radio_IMPS){
                    txnType = "IMPS";
                }else if(checkedId == R.id.bTransfer_radio_NEFT){
                    txnType = "NEFT";
                }else if(checkedId == R.id.bTransfer_radio_CASH){
                    txnType = "CASH";
                }

                // No confirmation when the change comes from clearing the form after a submit
                if(txnType.length() > 0 && !transactionSubmitted) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Not cancelable, so the dialog can only be left through its two buttons.
                    builder.setCancelable(false);
                    builder.setTitle("Confirm Transaction Details").setMessage("Did you already paid the amount to our HDFC/ICICI/SBI/ANDB account and received the transaction id?");
                    builder.setPositiveButton("Yes, I have",null);
                    builder.setNegativeButton("No, I do now",null);
                    builder.create();
                    // getButton returns null until the dialog is shown, so the styling and click
                    // handlers below must come after show().
                    final AlertDialog dialog = builder.show();
                    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    positiveButton.setBackgroundResource(R.drawable.appbutton_green);
                    positiveButton.setTextColor(Color.parseColor("#ffffff"));
                    // One LayoutParams object with 5-pixel margins is shared by both buttons.
                    LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    positiveButtonLL.setMargins(5, 5, 5, 5);
                    positiveButton.setLayoutParams(positiveButtonLL);
                    negativeButton.setLayoutParams(positiveButtonLL);
                    // Setting the button's own click listener after show() bypasses the dialog's
                    // automatic dismiss, which is why both handlers call dismiss() themselves.
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            txnIdField.requestFocus();
                            AppUtils.showKeyboard(txnIdField,getActivity());
                        }
                    });
                    negativeButton.setBackgroundResource(R.drawable.appbutton_red);
                    negativeButton.setTextColor(Color.parseColor("#ffffff"));
                    // Like the positive button, this moves focus to the id field and shows the
                    // keyboard. It also opens the payer's bank website when a bank has already
                    // been picked; with no bank picked, only the focus and keyboard steps run.
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            txnIdField.requestFocus();
                            AppUtils.showKeyboard(txnIdField,getActivity());
                            if(selectedBank.length() > 0){
                                openBankWebsite();
                            }
                        }
                    });

                }else{
                    // Reached with an empty txnType, as on the clear after a successful submit, or
                    // when transactionSubmitted is true. Either way the flag ends false, so the
                    // next real type choice shows the dialog again.
                    transactionSubmitted = false;

                }
            }
        });

        // Clears the amount error when the field gains focus. On submit, requestFocus runs before
        // setError for this field, so the error just set is not wiped by this listener.
        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    amountField.setError(null);
                }
            }
        });

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Forwards amount edits to PaymentSeamlessFragment only while an instance is
                // active and this field has focus. Text set from code while focus is elsewhere is
                // therefore not forwarded.
                if ((PaymentSeamlessFragment.activeInstance != null) && (amountField.hasFocus())) {
                    PaymentSeamlessFragment.activeInstance.syncAmount(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String enteredTxnId = txnIdField.getText().toString();
                String enteredAmt = amountField.getText().toString();
                // Sends whatever text the label shows. The dateSelected check below keeps the
                // placeholder text from being sent.
                String txnDate = txnDateText.getText().toString();

                // Checks run in a fixed order and stop at the first failure: bank, type,
                // transaction id, date, empty amount, then an amount below 1000. For example,
                // "999" fails the last check, while "1000" passes and is sent.
                if(selectedBank.length() <= 0){
                    AppUtils.showMessage("Please select your bank name",getActivity());
                }else if(txnType.length() <= 0){
                    AppUtils.showMessage("Please Select Transaction Type",getActivity());
                } else if(enteredTxnId.length() <= 0){
                    txnIdField.setError("Transaction Id Shouldn't be empty");
                    txnIdField.requestFocus();
                }else if(!dateSelected){
                    AppUtils.showMessage("Please select transferred date",getActivity());
                } else if(enteredAmt.length() <= 0){
                    amountField.requestFocus();
                    amountField.setError("Amount Shouldn't be empty");
                }else if(Integer.parseInt(enteredAmt) < 1000){
                    amountField.requestFocus();
                    amountField.setError("Amount Shouldn't be less than Rs.1000");
                }else{
                    AppUtils.hideKeyboard(getView(),getActivity());
                    // Every value goes in as a string, including the amount and date. The user id
                    // and key are read from preferences at submit time and fall back to "0" when
                    // missing.
                    JSONObject bankTxnData = new JSONObject();
                    try {
                        bankTxnData.put("method", "BankTxn");
                        bankTxnData.put("pAmt", enteredAmt);
                        bankTxnData.put("txnId", enteredTxnId);
                        bankTxnData.put("cBank", creditBank);
                        bankTxnData.put("uBank", selectedBank);
                        bankTxnData.put("txnType", txnType);
                        bankTxnData.put("txnDate", txnDate);

                        bankTxnData.put("uId", prefs.getString("ret_id","0"));
                        bankTxnData.put("uKey", prefs.getString("retkey","0"));
                    }catch (JSONException e){


                    }
                    // The task is built with the payload, the hosting activity and "AF", and the
                    // result listener is attached before the task is started.
                    DeflatePostTask deflatePostTask = new DeflatePostTask(bankTxnData,getActivity(),"AF");
                    deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
                        @Override
                        public void onResult(String asyncResult) {
                            try{
                                // Only a ResultStatus of 1 leads to a message; any other status
                                // shows nothing. A reply that isn't valid JSON, or lacks a key
                                // read here, ends in the catch below, also with no message.
                                JSONObject jsonObj = new JSONObject( asyncResult);

                                int status = jsonObj.getInt("ResultStatus");
                                if(status == 1){
                                    String resultStr =  jsonObj.getString("Result");
                                    if(resultStr.equalsIgnoreCase("success")){
                                        // Resets the payer bank, type, transaction id, amount and
                                        // date. clearCheck fires the type listener at once with no
                                        // selection, and that listener empties txnType and sets
                                        // transactionSubmitted back to false.
                                        bankNameButton.setText("-- Select Your Bank --");
                                        selectedBank = "";
                                        transactionSubmitted = true;
                                        payTypeGroup.clearCheck();
                                        txnIdField.setText("");
                                        amountField.setText("");
                                        // The date label shows the pattern text itself in light
                                        // grey as a placeholder. With dateSelected false, the next
                                        // submit asks for a date again. calendar keeps the last
                                        // date, so the next picker opens there.
                                        txnDateText.setText(DateUtils.DATE_PATTERN);
                                        txnDateText.setTextColor(Color.LTGRAY);
                                        dateSelected = false;
                                        AppUtils.showMessageWithOrderStatus("Bank Transaction details are submitted successfully, we will topup your account shortly. Your reference id for this transaction is: "+ jsonObj.getString("refId"),getActivity());
                                    }else if(resultStr.equalsIgnoreCase("exists")){
                                        // An "exists" reply leaves the form as filled in, and
                                        // "noData" or any other Result value only shows a message.
                                        AppUtils.showMessageWithOrderStatus("Transaction details are already submitted with us, please be patient we will topup your account shortly. Your reference id is: "+ jsonObj.getString("refId"),getActivity());
                                    }else if(resultStr.equalsIgnoreCase("noData")){
                                        AppUtils.showMessage("Invalid Transaction details.",getActivity());
                                    } else{
                                        AppUtils.showMessage("Transaction details are not submitted, Please contact our customer care for support.",getActivity());
                                    }
                                }


                            }catch (Exception e){

                            }
                        }
                    });
                    // THREAD_POOL_EXECUTOR runs this post in parallel, instead of queueing it
                    // behind other AsyncTasks on the default serial executor.
                    deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        txnDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on calendar's current date and is given dateSetListener, which
                // is only assigned further down. That works because this click can only happen
                // after onCreateView has returned.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH)) {
                    // Takes the date as soon as it is picked and closes the dialog
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month, int day) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        updateDateLabel();
                        dismiss();
                    }
                };
                // Caps the picker at the current moment so no future date can be chosen. Past
                // dates are not limited.
                datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                datePickerDialog.show();
            }
        });
        // Runs when the picker's confirm button is pressed. This covers the case where the user
        // accepts the shown date without changing it, since the override above only fires on a
        // change.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateLabel();
            }

        };




        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops this field's reference to the destroyed view hierarchy, since the retained
        // instance outlives it.
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }
}
