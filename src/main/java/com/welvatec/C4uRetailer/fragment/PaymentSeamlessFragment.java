/*
 * Runs a top-up screen where a retailer enters an amount, sees the fee and total under two rates,
 * picks one of five payment methods from tabbed child pages, and launches a hosted payment.
 * onCreateView loads stored retailer settings and fetches net-banking banks and bank-transfer
 * offer tiers, and syncAmount recomputes both rate rows each time the amount changes. A payment
 * goes through showConfirmDialog, startPayment, configurePayment and requestPayHash.
 * requestPayHash gets a hash from the server, fills method-specific fields from the current child
 * page's static instance, and starts PayUPaymentsActivity with request code 100, whose reply
 * onActivityResult turns into a result dialog.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.PayUPaymentsActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.adapter.CallbackListener;
import com.welvatec.C4uRetailer.adapter.PagerSlidingTabStrip;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Payu.Payu;
import com.payu.paymentparamhelper.PaymentParams;
import com.payu.paymentparamhelper.PaymentPostParams;
import com.payu.paymentparamhelper.PostData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the CallbackListener handed to each page the pager adapter creates, and as the
 * page-change listener given to the tab strip, so tab switches reach onPageSelected.
 */
public class PaymentSeamlessFragment extends UiQueueFragment implements CallbackListener, ViewPager.OnPageChangeListener {

    private View rootView;
    /**
     * Opened in onCreateView. It must be set before fetchPayOptions, onActivityCreated or any
     * payment call runs, since all of them read the retailer id and key from it.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    ArrayList<String> tabTitles = new ArrayList<>();
    private PagerSlidingTabStrip tabStrip;
    public ViewPager viewPager;

    public View headerView;
    LinearLayout viewOffersLayout;
    EditText amountEdit;
    TextView percentageTv, bankPercentageTv, bonusTv, bankBonusTv, totalAmtTv, bankTotalAmtTv, onlineTv, bankTv;

    /**
     * Filled from the server's netbanking object, one entry per key. It is never cleared here, so
     * a repeated fetch overwrites matching keys and keeps the rest.
     */
    HashMap<String, String> netBankingMap = new HashMap<>();
    WebView paymentWebView;

    /**
     * Set by startPayment and read by requestPayHash, which checks for CC, DC, NB, UPI and CASH;
     * after the hash reply, DC is rewritten to CC.
     */
    String payMode = "";
    String amountText, retId = "", retName = "", retEmail = "", retPhone = "", percentageSetting, placeholder = "";
    PaymentParams paymentParamsBuilder;
    PostData paymentParamsResult;
    /**
     * basePercentage comes from preferences and drives the online row. appliedPercentage drives
     * the bank row and starts at 3.25 until syncAmount picks a tier. Fees are whole rupees after
     * rounding.
     */
    double amount, basePercentage, appliedPercentage  = 3.25, baseTotal, offerTotal, baseFee, offerFee;
    /**
     * Lowest offer percentage from the server. fetchPayOptions resets it to 0 before scanning, so
     * with an empty offer list it stays 0 and amounts under 1000 show 0%.
     */
    double bankOfferRate = 3.25;
    JSONArray bankOffers =  new JSONArray();
    PayuConfig payuConfig;
    Bundle appMetaData;
    String merchantId, txnId;
    /**
     * Assigned in onCreateView and not cleared here; showResultDialog does nothing while it is
     * null.
     */
    public static PaymentSeamlessFragment activeInstance;
    int kycStatus = 0;

    /**
     * Scales by system display density and truncates toward zero. For example, 280 dp at density
     * 2.75 gives 770 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Must run only after configurePayment has filled the builder, because every field sent here
     * is read back from it. pMode still carries the mode the user chose, so DC is sent as DC.
     */
    private void requestPayHash(){
        JSONObject payHashJob = new JSONObject();
        try {
            payHashJob.put("method", "PayHash");
            payHashJob.put("pAmt",paymentParamsBuilder.getAmount());
            payHashJob.put("txnId",paymentParamsBuilder.getTxnId());
            payHashJob.put("pInfo",paymentParamsBuilder.getProductInfo());
            payHashJob.put("pMode",payMode);
            payHashJob.put("fName",paymentParamsBuilder.getFirstName());
            payHashJob.put("email",paymentParamsBuilder.getEmail());
            payHashJob.put("udf1",paymentParamsBuilder.getUdf1());
            payHashJob.put("udf2",paymentParamsBuilder.getUdf2());
            payHashJob.put("udf3",paymentParamsBuilder.getUdf3());
            payHashJob.put("udf4",paymentParamsBuilder.getUdf4());
            payHashJob.put("udf5",paymentParamsBuilder.getUdf5());
            // Retailer id and key from preferences, defaulting to "0" when absent.
            payHashJob.put("uId", prefs.getString("ret_id", "0"));
            payHashJob.put("uKey", prefs.getString("retkey", "0"));
        }
        catch (JSONException jsonEx){
        }
        // The request runs on the thread-pool executor, and the reply arrives in onResult below.
        DeflatePostTask deflatePostTask = new DeflatePostTask(payHashJob, getActivity(),"AF");
        deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only ResultStatus 1 carries a usable hash. Any other status shows ErrMsg
                    // when present, and an empty message otherwise.
                    if(jsonObject.getInt("ResultStatus") == 1){
                        paymentParamsBuilder.setHash(jsonObject.getString("PayHash"));
                        paymentParamsBuilder.setStoreCard(0);
                        if(payMode.equalsIgnoreCase("CC") || payMode.equalsIgnoreCase("DC")){
                            // Card fields are read from CardFragment's current instance when the
                            // reply arrives, so that page must exist. Spaces are stripped from the
                            // number, so "1234 5678" becomes "12345678".
                            paymentParamsBuilder.setCardNumber(CardFragment.currentInstance.cardNumberEdt.getText().toString().replace(" ", ""));
                            paymentParamsBuilder.setNameOnCard(CardFragment.currentInstance.nameEdt.getText().toString());
                            paymentParamsBuilder.setExpiryMonth(CardFragment.currentInstance.expiryMonthEdt.getText().toString());
                            paymentParamsBuilder.setExpiryYear(CardFragment.currentInstance.expiryYearEdt.getText().toString());
                            paymentParamsBuilder.setCvv(CardFragment.currentInstance.cvvEdt.getText().toString());
                            // Both card modes are posted as CC from here on, but the hash request
                            // above has already gone out with the original mode.
                            payMode = "CC";
                        }
                        else if(payMode.equalsIgnoreCase("NB")){
                            // The bank code is whatever the net-banking page has selected when the
                            // reply arrives.
                            paymentParamsBuilder.setBankCode(NetBankingFragment.instance.selectedBankCode);
                        }
                        else if(payMode.equalsIgnoreCase("UPI")){
                            // UPI passes its own mode string as the bank code, and the VPA comes
                            // from the UPI page.
                            paymentParamsBuilder.setBankCode(payMode);
                            paymentParamsBuilder.setVpa(UpiFragment.currentInstance.vpa);
                        }
                        else if(payMode.equalsIgnoreCase("CASH")){
                            // CASH is the wallet tab; the selected wallet code is used as the bank
                            // code.
                            paymentParamsBuilder.setBankCode(WalletsFragment.currentInstance.selectedWallet);
                        }

                        paymentParamsResult = new PaymentPostParams(paymentParamsBuilder, payMode).getPaymentPostParams();
                        // Only a built post with status 0 opens the payment activity. Any other
                        // status shows the error text the post builder gave.
                        if (null != paymentParamsResult && paymentParamsResult.getCode() == 0) {
                            payuConfig.setData(paymentParamsResult.getResult());
                            Intent intent = new Intent(getActivity(), PayUPaymentsActivity.class);
                            intent.putExtra("payuConfig", payuConfig);
                            // Request code 100 is the only one onActivityResult handles.
                            startActivityForResult(intent, 100);
                        } else {
                            AppUtils.showMessage(null != paymentParamsResult ? paymentParamsResult.getResult() : "", getActivity());
                        }

                    }
                    else{
                        if(jsonObject.has("ErrMsg")){
                            AppUtils.showMessage(jsonObject.getString("ErrMsg"), getActivity());
                        }
                        else{
                            AppUtils.showMessage("", getActivity());
                        }
                    }
                }
                catch (Exception ex){
                    // A bad reply, a missing key, or an absent child page instance all end here
                    // with an empty message.
                    AppUtils.showMessage("", getActivity());
                }
            }
        });
        deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called once from onCreateView. On failure it leaves the bank map and offer values as they
     * were, since the catch does nothing.
     */
    private void fetchPayOptions(){
        JSONObject payOptionsJob = new JSONObject();
        try {
            payOptionsJob.put("method", "PayOptions");
            payOptionsJob.put("uId", prefs.getString("ret_id", "0"));
            payOptionsJob.put("uKey", prefs.getString("retkey", "0"));
        }
        catch (JSONException jsonEx){
        }
        DeflatePostTask deflatePostTask = new DeflatePostTask(payOptionsJob, getActivity(),"AF", false);
        deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if(jsonObject.getInt("ResultStatus") == 1){
                        JSONObject payOptionsObject = jsonObject.getJSONObject("PayOptions");
                        JSONObject netBanksObject = payOptionsObject.getJSONObject("netbanking");
                        Iterator<String> iterator = netBanksObject.keys();
                        while(iterator.hasNext()){
                            String key = iterator.next();
                            netBankingMap.put(key, netBanksObject.getString(key));
                        }
                        // If the net-banking page already exists, it is told to rebuild its list
                        // from the newly filled map.
                        if(NetBankingFragment.instance != null){
                            NetBankingFragment.instance.populateBanks();
                        }

                        // Lowest offer percentage is shown until an amount is entered
                        bankOffers = jsonObject.getJSONArray("bOffers");
                        // Zero marks "not yet set", and the loop keeps the smallest rate. For
                        // offers of 3.5, 3.0 and 4.0, it holds 3.5, then 3.0, and shows 3.0%. An
                        // offer of exactly 0 would be replaced by the next one.
                        bankOfferRate = 0;
                        for(int i =0; i<bankOffers.length(); i++){
                            JSONObject offerObject = bankOffers.getJSONObject(i);
                            if(bankOfferRate == 0){
                                bankOfferRate = Double.parseDouble(offerObject.getString("OfferPerentage"));
                                bankPercentageTv.setText((bankOfferRate) + "%");
                            }
                            else{
                                double offerPercentage = Double.parseDouble(offerObject.getString("OfferPerentage"));
                                if(bankOfferRate > offerPercentage){
                                    bankOfferRate = offerPercentage;
                                    bankPercentageTv.setText((bankOfferRate) + "%");
                                }
                            }
                        }

                    }
                }
                catch (Exception ex){
                }
            }
        });
        deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called only from startPayment, after the builder, config and merchantId are ready. It sets
     * every field the hash covers, then asks for the hash.
     */
    private void configurePayment(){
        // The transaction id is a fixed prefix plus the current epoch milliseconds, so it differs
        // only between calls made in different milliseconds.
        txnId = "ARWP" + System.currentTimeMillis();

        paymentParamsBuilder.setKey(merchantId);
        paymentParamsBuilder.setAmount(amountText);
        paymentParamsBuilder.setProductInfo("Retailer-" + retId
                + ":" + retName);
        paymentParamsBuilder.setFirstName(retName);
        paymentParamsBuilder.setEmail(retEmail);
        paymentParamsBuilder.setPhone(retPhone);
        paymentParamsBuilder.setTxnId(txnId);
        paymentParamsBuilder.setSurl("https://retailer.payments.example/PaymentResponseApp");
        paymentParamsBuilder.setFurl("https://retailer.payments.example/PaymentResponseApp");

        // The values set from here to setUserCredentials are part of the data the hash covers.
        // requestPayHash sends them back through getUdf1() to getUdf5().
        paymentParamsBuilder.setUdf1("udf1");
        paymentParamsBuilder.setUdf2(prefs.getString("ret_id", "0"));
        paymentParamsBuilder.setUdf3("wallet");
        // For CC, DC and NB, udf4 becomes "udf4new" when that mode's gateway preference equals its
        // default value, or is missing. Any other value, and the UPI and CASH modes, get "udf4".
        if((payMode.equalsIgnoreCase("CC") && prefs.getString("CC_PG", "hdfc").equalsIgnoreCase("hdfc")) ||
                (payMode.equalsIgnoreCase("DC") && prefs.getString("DC_PG", "hdfc").equalsIgnoreCase("hdfc")) ||
                (payMode.equalsIgnoreCase("NB") && prefs.getString("NB_PG", "hdfc").equalsIgnoreCase("hdfc"))){
            paymentParamsBuilder.setUdf4("udf4new");
        }
        else{
            paymentParamsBuilder.setUdf4("udf4");
        }
        // udf5 carries the retailer key, and udf2 carries the retailer id.
        paymentParamsBuilder.setUdf5(prefs.getString("retkey", "0"));
        paymentParamsBuilder.setUserCredentials("default");

        payuConfig.setEnvironment(0);
        requestPayHash();
    }

    /**
     * The argument says which field holds the source: true copies the bank-transfer page's field
     * into amountEdit, false copies amountEdit outward, so both fields match. The text must parse
     * as a double; an empty field counts as 0.
     */
    public void syncAmount(boolean fromBanktransfer){
        if(fromBanktransfer){
            if(BankTransferFragment.instance != null){
                amountText = BankTransferFragment.instance.amountField.getText().toString().trim();
                amountEdit.setText(amountText);
            }
        }
        else{
            amountText = amountEdit.getText().toString().trim();
            if(BankTransferFragment.instance != null){
                BankTransferFragment.instance.amountField.setText(amountText);
            }
        }

        if(amountText.length() > 0){
            amount = Double.parseDouble(amountText);
        }
        else{
            amount = 0;
        }

        // Below 1000, the bank row uses the lowest offer rate, not a tier.
        if(amount < 1000){
            appliedPercentage = bankOfferRate;
        }
        else{
            if(bankOffers.length() > 0){
                try {
                    // Tiers are scanned in server order, and the first whose inclusive min..max
                    // holds the amount wins. With tiers 1000-49999 at 3.5 and 50000-99999 at 4, an
                    // amount of 120000 matches none and exceeds the last max, so it gets 4. An
                    // amount in a gap keeps the previous rate, and a non-integer bound silently
                    // stops the scan.
                    for(int i = 0; i< bankOffers.length(); i++){
                        JSONObject offerObject = bankOffers.getJSONObject(i);
                        if(amount >= Integer.parseInt(offerObject.getString("OfferMinAmount")) &&
                                    amount <= Integer.parseInt(offerObject.getString("OfferMaxAmount"))){
                            appliedPercentage = Double.parseDouble(offerObject.getString("OfferPerentage"));
                            break;
                        }
                        else if(i == (bankOffers.length() - 1) && amount > Integer.parseInt(offerObject.getString("OfferMaxAmount"))){
                            appliedPercentage = Double.parseDouble(offerObject.getString("OfferPerentage"));
                        }
                    }
                }
                catch (Exception ex){}
            }
            else{
                // With no offers, fixed tiers apply: 50000 gives 3.5, 100000 gives 4, 200000 gives
                // 4.5, and 300000 and up give 5. Amounts from 1000 to 49999 keep whatever rate was
                // last applied.
                if(amount >= 300000){
                    appliedPercentage = 5;
                }
                else if(amount >= 200000){
                    appliedPercentage = 4.5;
                }
                else if(amount >= 100000){
                    appliedPercentage = 4;
                }
                else if(amount >= 50000){
                    appliedPercentage = 3.5;
                }
            }
        }

        // For an amount of 10000 at 2% and 3.25%, the fees are 200 and 325 and the totals 10200
        // and 10325. The values are doubles, so the labels read like "₹200.0".
        baseFee = Math.round(amount * basePercentage / 100.0);
        offerFee = Math.round(amount * appliedPercentage / 100.0);
        baseTotal = amount + baseFee;
        offerTotal = amount + offerFee;
        percentageTv.setText(basePercentage + "%");
        bankPercentageTv.setText(appliedPercentage + "%");
        bonusTv.setText("₹" + baseFee);
        bankBonusTv.setText("₹" + offerFee);
        totalAmtTv.setText("₹" + baseTotal);
        bankTotalAmtTv.setText("₹" + offerTotal);
    }

    /**
     * Each attempt clears the amount and the previous post result, so a stale post cannot be
     * reused, and it reloads the retailer's name, email and phone with fixed fallbacks.
     */
    public void startPayment(String payMode) {
        this.payMode = payMode;
        amount = 0;
        paymentParamsResult = null;
        amountText = amountEdit.getText().toString();

        retName = prefs.getString("ret_name", "Retailer");
        retEmail = prefs.getString("ret_email", "retailer@payments.example");
        retPhone = prefs.getString("ret_phone", "9000000000");
        if(amountText.length() > 0){
            amount = Double.parseDouble(amountText);
        }
        // Amounts under 1000, including an empty field, are refused unless the stored retailer id
        // equals one of the two listed ids. The id must parse as an int, or this line throws.
        if(!(amount >= 1000) &&
                Integer.parseInt(prefs.getString("ret_id", "0")) != 77 &&
                Integer.parseInt(prefs.getString("ret_id", "0")) != 5587){
            AppUtils.showMessage("Amount shouldn't be less than Rs.1000", getActivity());
        }
        else{
            AppUtils.hideKeyboard(getView(), getActivity());
            // A fresh builder and config per attempt keep card, bank or VPA fields from an earlier
            // method out of the new post.
            paymentParamsBuilder = new PaymentParams();

            payuConfig = new PayuConfig();

            try {
                // The merchant key comes from the app manifest's meta-data. If the package lookup
                // fails, the payment silently stops here.
                ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
                appMetaData = ai.metaData;
                merchantId = appMetaData.getString("payu_merchant_id");
                configurePayment();
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    /**
     * INVISIBLE keeps the views' space, so the rows do not shift when one side is hidden.
     */
    public void hideBankViews(){
        bankTv.setVisibility(View.INVISIBLE);
        bankPercentageTv.setVisibility(View.INVISIBLE);
        bankBonusTv.setVisibility(View.INVISIBLE);
        bankTotalAmtTv.setVisibility(View.INVISIBLE);
    }

    public void hideOnlineViews(){
        onlineTv.setVisibility(View.INVISIBLE);
        percentageTv.setVisibility(View.INVISIBLE);
        bonusTv.setVisibility(View.INVISIBLE);
        totalAmtTv.setVisibility(View.INVISIBLE);
    }

    /**
     * Tab 0 (bank transfer) shows only the bank row, and the other tabs show only the online row.
     * Heights in dp: tab 0 is 490, tabs 1 and 4 are 310, tab 2 keeps 280, and tab 3 is 510.
     */
    @Override
    public void onPageSelected(int position) {
        int requiredHeightInDp = 280;
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();

        if(position == 0){
            requiredHeightInDp = 490;
            showBankViews();
            hideOnlineViews();
        }
        else{
            hideBankViews();
            showOnlineViews();
            requiredHeightInDp = 280;
        }
        if(position == 3){
            requiredHeightInDp = 510;
        }
        else if (position == 1 || position == 4){
            requiredHeightInDp = 310;
        }
        AppUtils.hideKeyboard(getView(), getActivity());
        // Changing the height on the existing LayoutParams takes effect only after requestLayout.
        params.height = dpToPx(requiredHeightInDp);
        viewPager.requestLayout();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void bindViews() {
        headerView = rootView.findViewById(R.id.header);

        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // A limit of 5 exceeds the four neighbours any of the five pages can have, so no page is
        // destroyed as tabs change and their static instances stay set.
        viewPager.setOffscreenPageLimit(5);
        tabStrip.setOnPageChangeListener(this);

        viewOffersLayout = (LinearLayout) rootView.findViewById(R.id.seamless_viewOffers_layout);
        amountEdit = (EditText) rootView.findViewById(R.id.seamless_amount);
        percentageTv = (TextView) rootView.findViewById(R.id.seamless_percentageTv);
        bankPercentageTv = (TextView) rootView.findViewById(R.id.seamless_bank_percentageTv);
        bonusTv = (TextView) rootView.findViewById(R.id.seamless_bonusTv);
        bankBonusTv = (TextView) rootView.findViewById(R.id.seamless_bank_bonusTv);
        totalAmtTv = (TextView) rootView.findViewById(R.id.seamless_totalAmtTv);
        bankTotalAmtTv = (TextView) rootView.findViewById(R.id.seamless_bank_totalAmtTv);
        onlineTv = (TextView) rootView.findViewById(R.id.seamless_onlineTv);
        bankTv = (TextView) rootView.findViewById(R.id.seamless_bankTv);
        paymentWebView = (WebView) rootView.findViewById(R.id.payment_webview);

        // Gaining focus clears any error shown on the amount field.
        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    amountEdit.setError(null);
                }
            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Syncs only when the user is typing here. When syncAmount(true) sets this field's
                // text, focus is elsewhere, so it does not echo back.
                if(amountEdit.hasFocus()){
                    syncAmount(false);
                }
                // Typing restores whichever rate row onPageSelected hid, so both totals show while
                // the amount changes.
                if(onlineTv.getVisibility() == View.INVISIBLE){
                    showOnlineViews();
                }
                if(bankTv.getVisibility() == View.INVISIBLE){
                    showBankViews();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        viewOffersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBankOffersDialog();
            }
        });
    }

    /**
     * Title order must match the positions in getItem and the heights in onPageSelected. The
     * starting height of 490 matches tab 0, which is shown first.
     */
    public void setupTabs() {
        tabTitles.clear();
        tabTitles.add("Bank Transfer");
        tabTitles.add("Net Banking");
        tabTitles.add("Credit/Debit Cards");
        tabTitles.add("Wallets");
        tabTitles.add("UPI");

        // The pages are nested in this fragment, so they go when it goes.
        PaymentPagerAdapter ppa = new PaymentPagerAdapter(getChildFragmentManager());
        ppa.setListener(this);
        viewPager.setAdapter(ppa);
        tabStrip.setViewPager(viewPager);

        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        int requiredHeightInDp = 490;
        params.height = dpToPx(requiredHeightInDp);
        viewPager.requestLayout();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindViews();
        setupTabs();
        retId = prefs.getString("ret_id", "");
        percentageSetting = prefs.getString("ret_percentage", "2");
        try {
            basePercentage = Double.parseDouble(percentageSetting);
        }
        catch (Exception ex){
            basePercentage = 3;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String result = "no";
        if (requestCode == 100) {
            String payuResponse = "no";
            if (data != null) {
                try {
                    payuResponse = data.getStringExtra("payu_response");
                } catch (Exception e) {
                }
                try {
                    result = data.getStringExtra("result");
                } catch (Exception e) {
                }

                // Without a JSON response, rebuild one from the key=value result string
                if(payuResponse.length() <= 2){
                    payuResponse = "{}";
                    try {
                        payuResponse = "{\"" + result.replaceAll("&amp;", "\",\"")
                                .replaceAll("=", "\":\"") + "\"}";
                    }
                    catch (Exception ex){}
                }

                try {
                    JSONObject payObject = new JSONObject(payuResponse);
                    // Only a case-insensitive "success" status counts as paid and echoes the
                    // returned amount; any other status is shown as a failure.
                    if (payObject.getString("status").equalsIgnoreCase("success")) {
                        showResultDialog("Payment with Rs. " + payObject.getString("amount") + " has been processed Successfully", true);
                    } else {
                        showResultDialog("Payment Failed, please try with other payment option", false);
                    }
                }
                catch (JSONException jsonE){
                    showResultDialog("Payment Cancelled, please try with other payment option", false);
                }
            }
            else {
                showResultDialog("Payment Cancelled, please try with other payment option", false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Preferences are opened here, before fetchPayOptions and onActivityCreated read them.
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        kycStatus = prefs.getInt("kycStatus", 0);

        rootView = inflater.inflate(R.layout.fragment_payment_seamless, container, false);
        activeInstance = this;

        placeholder = "-";

        // The SDK instance is set to this activity before the options fetch and before any
        // payment.
        Payu.setInstance(getActivity());
        fetchPayOptions();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The dialog cannot be dismissed without a button. Ok-Close switches to screen 23 only after a
     * success, and Show Order Status switches to screen 4 in every case.
     */
    public void showResultDialog(String dialogMessage, final boolean finishActivity) {
        if (activeInstance != null) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
            adb.setCancelable(false).setMessage(dialogMessage).setPositiveButton("Ok-Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(finishActivity){
                        if(MainActivity.instance != null) {
                            MainActivity.instance.showFragment(23, true);
                        }
                    }
                }
            }).setNegativeButton("Show Order Status", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(MainActivity.instance != null) {
                        MainActivity.instance.showFragment(4, false);
                    }
                }
            }).show();
        }
    }

    public void showBankViews(){
        bankTv.setVisibility(View.VISIBLE);
        bankPercentageTv.setVisibility(View.VISIBLE);
        bankBonusTv.setVisibility(View.VISIBLE);
        bankTotalAmtTv.setVisibility(View.VISIBLE);
    }

    public void showOnlineViews(){
        onlineTv.setVisibility(View.VISIBLE);
        percentageTv.setVisibility(View.VISIBLE);
        bonusTv.setVisibility(View.VISIBLE);
        totalAmtTv.setVisibility(View.VISIBLE);
    }

    /**
     * CC, DC and any unrecognised mode are labelled "Card". The amount shown is the raw field
     * text, and validation happens later in startPayment.
     */
    public void showConfirmDialog(String paymentMode){
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_payment_confirm, null);
        adb.setView(dialogView);

        TextView amountTv = (TextView) dialogView.findViewById(R.id.confirm_amount_tv);
        TextView modeTv = (TextView) dialogView.findViewById(R.id.confirm_mode_tv);
        TextView ipTv = (TextView) dialogView.findViewById(R.id.confirm_ip_tv);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.confirm_cancelBtn);
        Button proceedBtn = (Button) dialogView.findViewById(R.id.confirm_proceedBtn);

        amountText = amountEdit.getText().toString();
        String ipAddress = prefs.getString("ip", "0");

        String modeString = "Card";
        if(paymentMode.equalsIgnoreCase("NB")){
            modeString = "NetBanking";
        }
        else if(paymentMode.equalsIgnoreCase("UPI")){
            modeString = "UPI";
        }
        else if(paymentMode.equalsIgnoreCase("CASH")){
            modeString = "Wallets";
        }
        modeTv.setText(modeString);
        amountTv.setText("Rs." + amountText);
        ipTv.setText(ipAddress);

        final AlertDialog confirmDialog = adb.create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(confirmDialog != null){
                    confirmDialog.dismiss();
                }
            }
        });

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getView(), getActivity());
                // The dialog closes after startPayment returns, even when startPayment refused the
                // amount.
                startPayment(paymentMode);
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();
    }

    /**
     * Builds one table row per offer: min, a dash, max, a dash, and the percentage. The weights
     * 0.25, 0.125, 0.25, 0.125 and 0.25 add up to 1, and each is set just before its view takes
     * the params.
     */
    public void showBankOffersDialog(){
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_bank_offers, null);

        TableLayout bankOffersTable = (TableLayout) dialogView.findViewById(R.id.bOffers_tableLayout);
        Button closeBtn = (Button) dialogView.findViewById(R.id.bOffers_closeBtn);
        RadioGroup bankGroup = (RadioGroup) dialogView.findViewById(R.id.bOffers_bankRadioGroup);
        final TextView bankDetailsTv = (TextView) dialogView.findViewById(R.id.bOffers_bankDetailsTv);

        TableRow.LayoutParams params = new TableRow.LayoutParams();

        for(int i =0; i<bankOffers.length(); i++){
            JSONObject offerObject = null;
            TableRow offerRow = null;
            try {
                offerObject = bankOffers.getJSONObject(i);
                offerRow = new TableRow(getActivity());

                TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only the first row gets a top margin, so each pair of rows is separated by a
                // single 4 px gap.
                if(i == 0){
                    trParams.setMargins(4,4,4,4);
                }
                else{
                    trParams.setMargins(4,0,4,4);
                }
                offerRow.setLayoutParams(trParams);
                offerRow.setBackgroundResource(R.color.app_white);

                TextView minTv = new TextView(getActivity());
                TextView minMaxFiller = new TextView(getActivity());
                TextView maxTv = new TextView(getActivity());
                TextView percentFiller = new TextView(getActivity());
                TextView percentageTv = new TextView(getActivity());

                minTv.setText("Rs. " + offerObject.getString("OfferMinAmount"));
                minTv.setTextColor(Color.parseColor("#f57c00"));
                minTv.setTextSize(16);
                minTv.setTypeface(Typeface.DEFAULT_BOLD);
                params.weight = 0.25f;
                minTv.setLayoutParams(params);
                offerRow.addView(minTv);

                minMaxFiller.setText("-");
                minMaxFiller.setTextColor(Color.parseColor("#f57c00"));
                minMaxFiller.setTextSize(16);
                minMaxFiller.setTypeface(Typeface.DEFAULT_BOLD);
                params.weight = 0.125f;
                minMaxFiller.setLayoutParams(params);
                offerRow.addView(minMaxFiller);

                maxTv.setText("Rs. " + offerObject.getString("OfferMaxAmount"));
                maxTv.setTextColor(Color.parseColor("#f57c00"));
                maxTv.setTextSize(16);
                maxTv.setTypeface(Typeface.DEFAULT_BOLD);
                params.weight = 0.25f;
                maxTv.setLayoutParams(params);
                offerRow.addView(maxTv);

                percentFiller.setText("-");
                percentFiller.setTextColor(Color.parseColor("#f57c00"));
                percentFiller.setTextSize(16);
                percentFiller.setTypeface(Typeface.DEFAULT_BOLD);
                params.weight = 0.125f;
                percentFiller.setLayoutParams(params);
                offerRow.addView(percentFiller);

                percentageTv.setText(offerObject.getString("OfferPerentage") + "%");
                percentageTv.setTextColor(Color.parseColor("#f57c00"));
                percentageTv.setTextSize(16);
                percentageTv.setTypeface(Typeface.DEFAULT_BOLD);
                params.weight = 0.25f;
                percentageTv.setLayoutParams(params);
                offerRow.addView(percentageTv);

                bankOffersTable.addView(offerRow);

            } catch (Exception e) {
                // The first offer that cannot be read ends the table, and the rows already added
                // stay.
                break;
            }
        }

        TableLayout.LayoutParams trParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bankOffersTable.setLayoutParams(trParams);

        // Picking a bank shows its account details and, when the bank-transfer page exists, checks
        // the matching option there too.
        bankGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.bOffers_radio_HDFC){
                    bankDetailsTv.setText("Ac.No :   00000000000001(Current)\nName :   Example Payments Pvt Ltd\nIFSC    :   HDFC0000001");
                    if(BankTransferFragment.instance != null){
                        BankTransferFragment.instance.bankGroup.check(R.id.bTransfer_radio_HDFC);
                    }
                }
                else if(checkedId == R.id.bOffers_radio_SBI){
                    bankDetailsTv.setText("Ac.No :   00000000002(Current)\nName :   Example Payments Pvt Ltd\nIFSC    :   SBIN0000002");
                    if(BankTransferFragment.instance != null){
                        BankTransferFragment.instance.bankGroup.check(R.id.bTransfer_radio_SBI);
                    }
                }
                else if(checkedId == R.id.bOffers_radio_ICICI) {
                    bankDetailsTv.setText("Ac.No :   000000000003(Current)\nName :   Example Payments Pvt Ltd\nIFSC    :   ICIC0000003");
                    if(BankTransferFragment.instance != null){
                        BankTransferFragment.instance.bankGroup.check(R.id.bTransfer_radio_ICICI);
                    }
                }
                else if(checkedId == R.id.bOffers_radio_ANDB) {
                    bankDetailsTv.setText("Ac.No :   000000000000004(Current)\nName :   Example Payments Pvt Ltd\nIFSC    :   UBIN0000004");
                    if(BankTransferFragment.instance != null){
                        BankTransferFragment.instance.bankGroup.check(R.id.bTransfer_radio_ANDB);
                    }
                }
            }
        });

        adb.setView(dialogView);
        final AlertDialog offersDialog = adb.create();

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(offersDialog != null){
                    offersDialog.dismiss();
                }
            }
        });

        offersDialog.show();
    }

    /**
     * FragmentStatePagerAdapter on the child fragment manager. It creates each page on demand and
     * records it by position.
     */
    public class PaymentPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
        private CallbackListener listener;
        private androidx.collection.SparseArrayCompat<CallbackListener> fragmentCache = new androidx.collection.SparseArrayCompat<>();

        PaymentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // The page count follows tabTitles, so getItem only sees positions 0 to 4.
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int possition) {
            return tabTitles.get(possition);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0 to 4 would leave the fragment null, and the setListener call
            // below would throw.
            CallbackFragment fragment = null;
            if (position == 0) {   //Bank Transfer
                fragment = new BankTransferFragment();
            } else if (position == 1) {    //Net Banking
                fragment = new NetBankingFragment();
            } else if (position == 2) {    //Credit Card or Debit Card
                fragment = new CardFragment();
            } else if (position == 3) {    //Wallets
                fragment = new WalletsFragment();
            } else if (position == 4) {    //UPI
                fragment = new UpiFragment();
            }

            // A page recreated later replaces the earlier entry at the same position.
            fragmentCache.put(position, fragment);
            if (listener != null) {
                // The listener is this outer fragment, set in setupTabs before the adapter is
                // attached.
                fragment.setListener(listener);
            }
            return fragment;
        }

        void setListener(CallbackListener listener) {
            this.listener = listener;
        }
    }
}
