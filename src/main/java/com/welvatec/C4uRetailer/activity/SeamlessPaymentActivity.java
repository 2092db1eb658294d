/*
 * Lets a retailer pay the amount given by the caller through one of four tabbed payment methods,
 * and on success resumes the bus or flight booking that opened it. On creation it loads the
 * net-banking options in the background into netBankingOptions, then builds a ViewPager whose
 * fragments collect the input for each method. The confirm dialog calls startPayment, which fills
 * PaymentParams from stored retailer preferences and asks the server for a hash. When the hash
 * arrives, the chosen fragment's input is copied into the params and PayUPaymentsActivity is
 * launched with request code 100. onActivityResult parses the returned response, and only a
 * success status calls into the static instance of the calling booking activity.
 */
package com.welvatec.C4uRetailer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.Bus.BusReviewBookingActivity;
import com.welvatec.C4uRetailer.activity.Flight.FlightReviewBookingActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.adapter.CallbackListener;
import com.welvatec.C4uRetailer.adapter.PagerSlidingTabStrip;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.fragment.CardFragment;
import com.welvatec.C4uRetailer.fragment.NetBankingFragment;
import com.welvatec.C4uRetailer.fragment.UpiFragment;
import com.welvatec.C4uRetailer.fragment.WalletsFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.payu.india.Model.PayuConfig;
import com.payu.india.Payu.Payu;
import com.payu.paymentparamhelper.PaymentParams;
import com.payu.paymentparamhelper.PaymentPostParams;
import com.payu.paymentparamhelper.PostData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SeamlessPaymentActivity extends AppCompatActivity implements CallbackListener, ViewPager.OnPageChangeListener {

    /**
     * Static handle to the live activity, set in onCreate so that fragments can reach it. The
     * PayOptions request is also built with it as its context.
     */
    public static SeamlessPaymentActivity instance;
    public View header;
    public ViewPager pager;
    private PagerSlidingTabStrip tabs;
    ArrayList<String> tabTitles = new ArrayList<>();

    WebView paymentWebView;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String retailerId = "";
    String retailerName = "";
    String retailerEmail = "";
    String retailerPhone = "";
    String transactionId;
    String merchantId;


    PaymentParams paymentParams;
    PostData paymentParamsResult;
    /**
     * Holds the key/value pairs from the server's netbanking object. It is filled from a
     * background reply, so it can still be empty when the net-banking tab is first created.
     */
    public HashMap<String, String> netBankingOptions = new HashMap<>();
    String separator = "";

    Bundle metaData;
    /**
     * Copied from the stored "kycStatus" preference, which is 0 when absent.
     */
    public int kycStatus = 0;
    /**
     * Method code chosen in the confirm dialog; this class recognizes "NB", "CC", "DC", "UPI" and
     * "CASH". requestPayHash sends it for hashing and afterwards may rewrite "DC" to "CC".
     */
    String paymentMode = "";
    PayuConfig payuConfig;

    ImageView headerBackImage;
    TextView amountTv;
    String amount;
    /**
     * Comes from the "CallingMtd" extra; "Bus" or "Flight" selects which booking is resumed after
     * a successful payment.
     */
    String callingMethod="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_seamless);

        prefs = getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        kycStatus = prefs.getInt("kycStatus", 0);


        // Must be assigned before fetchPayOptions runs, because that request is created with
        // instance as its context.
        instance = this;
        separator = "-";
        Payu.setInstance(this);

        // Started before the tabs exist; if the reply arrives after the net-banking fragment has
        // been created, the callback asks that fragment to repopulate.
        fetchPayOptions();

        initViews();
        setupTabs();

        retailerId = prefs.getString("ret_id", "");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sends the payment fields, paymentMode, and the stored user id and key in a "PayHash"
     * request. On ResultStatus 1 it stores the hash, copies the active fragment's input for the
     * mode, and builds the post data. Only a post-data code of 0 opens the payment screen; an
     * error reply, another code or an exception shows a message instead. paymentParams, payuConfig
     * and paymentMode must already be set by startPayment.
     */
    private void requestPayHash() {
        JSONObject eObj = new JSONObject();
        try {
            eObj.put("method", "PayHash");
            eObj.put("pAmt", paymentParams.getAmount());
            eObj.put("txnId", paymentParams.getTxnId());
            eObj.put("pInfo", paymentParams.getProductInfo());
            eObj.put("pMode", paymentMode);
            eObj.put("fName", paymentParams.getFirstName());
            eObj.put("email", paymentParams.getEmail());
            eObj.put("udf1", paymentParams.getUdf1());
            eObj.put("udf2", paymentParams.getUdf2());
            eObj.put("udf3", paymentParams.getUdf3());
            eObj.put("udf4", paymentParams.getUdf4());
            eObj.put("udf5", paymentParams.getUdf5());
            eObj.put("uId", prefs.getString("ret_id", "0"));
            eObj.put("uKey", prefs.getString("retkey", "0"));

        } catch (JSONException e) {
        }

        DeflatePostTask postTask = new DeflatePostTask(eObj, this, "AF");
        postTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String resultStr) {

                try {
                    JSONObject responseObj = new JSONObject(resultStr);
                    int resultCode = responseObj.getInt("ResultStatus");

                    if (resultCode == 1) {
                        paymentParams.setHash(responseObj.getString("PayHash"));
                        paymentParams.setStoreCard(0);
                        // Card input is read from the static CardFragment instance. Debit cards
                        // are then posted as "CC", so both card types share one post path,
                        // although the hash was requested with the original mode.
                        if (paymentMode.equalsIgnoreCase("CC") || paymentMode.equalsIgnoreCase("DC")) {
                            // Spaces typed for grouping are stripped, e.g. "4111 1111" becomes
                            // "41111111".
                            paymentParams.setCardNumber(CardFragment.currentInstance.cardNumberEdt.getText().toString().replace(" ", ""));
                            paymentParams.setNameOnCard(CardFragment.currentInstance.nameEdt.getText().toString());
                            paymentParams.setExpiryMonth(CardFragment.currentInstance.expiryMonthEdt.getText().toString());
                            paymentParams.setExpiryYear(CardFragment.currentInstance.expiryYearEdt.getText().toString());
                            paymentParams.setCvv(CardFragment.currentInstance.cvvEdt.getText().toString());
                            paymentMode = "CC";
                        } else if (paymentMode.equalsIgnoreCase("NB")) {
                            paymentParams.setBankCode(NetBankingFragment.instance.selectedBankCode);
                        } else if (paymentMode.equalsIgnoreCase("UPI")) {
                            // For UPI the bank code is the mode string itself, and the VPA comes
                            // from the UPI fragment.
                            paymentParams.setBankCode(paymentMode);
                            paymentParams.setVpa(UpiFragment.currentInstance.vpa);
                        } else if (paymentMode.equalsIgnoreCase("CASH")) {
                            paymentParams.setBankCode(WalletsFragment.currentInstance.selectedWallet);
                        }

                        paymentParamsResult = new PaymentPostParams(paymentParams, paymentMode).getPaymentPostParams();
                        // Code 0 means the helper accepted the params. In that case the result
                        // string is the post body handed to the payment screen inside payuConfig.
                        if (paymentParamsResult != null && paymentParamsResult.getCode() == 0) {
                            payuConfig.setData(paymentParamsResult.getResult());
                            Intent intent = new Intent(SeamlessPaymentActivity.this, PayUPaymentsActivity.class);
                            intent.putExtra("payuConfig", payuConfig);
                            startActivityForResult(intent, 100);
                        } else {
                            // For a non-zero code, the result carries the helper's message; a null
                            // result shows an empty message.
                            AppUtils.showMessage(paymentParamsResult != null ? paymentParamsResult.getResult() : "", SeamlessPaymentActivity.this);
                        }

                    } else if (responseObj.has("ErrMsg")) {
                        AppUtils.showMessage(responseObj.getString("ErrMsg"), SeamlessPaymentActivity.this);
                    } else {
                        AppUtils.showMessage("", SeamlessPaymentActivity.this);
                    }
                } catch (Exception ex) {
                    AppUtils.showMessage("", SeamlessPaymentActivity.this);
                }
            }
        });
        // Runs on the shared thread-pool executor rather than AsyncTask's serial default, so it
        // can overlap other tasks such as the PayOptions fetch.
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Requests the payment options with the stored user id and key, then copies every pair under
     * PayOptions.netbanking into netBankingOptions. A repeated key overwrites the earlier value. A
     * status other than 1, or any parse failure, leaves the map unchanged and shows nothing.
     */
    private void fetchPayOptions() {
        JSONObject eObj = new JSONObject();
        try {
            eObj.put("method", "PayOptions");
            eObj.put("uId", prefs.getString("ret_id", "0"));
            eObj.put("uKey", prefs.getString("retkey", "0"));
        } catch (JSONException e) {
        }

        DeflatePostTask postTask = new DeflatePostTask(eObj, instance, "AF", false);
        postTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String resultStr) {
                try {
                    JSONObject responseObj = new JSONObject(resultStr);
                    int resultCode = responseObj.getInt("ResultStatus");

                    if (resultCode == 1) {
                        JSONObject nbObj = responseObj.getJSONObject("PayOptions").getJSONObject("netbanking");

                        Iterator<String> iter = nbObj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            netBankingOptions.put(key, nbObj.getString(key));
                        }
                        // Skipped when the net-banking fragment has not been created yet.
                        if (NetBankingFragment.instance != null) {
                            NetBankingFragment.instance.populateBanks();
                        }
                    }
                } catch (Exception e) {

                }
            }
        });

        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Binds the header, tabs and pager, and reads the amount and calling module from the launching
     * intent. The amount stays the caller's string and is later sent unchanged as the payment
     * amount.
     */
    public void initViews() {
        header = findViewById(R.id.header);
        paymentWebView = (WebView) findViewById(R.id.payment_webview);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        // A limit of 4 is more than any page's neighbours, so all four payment fragments stay
        // attached and input typed on one tab survives switching tabs.
        pager.setOffscreenPageLimit(4);
        tabs.setOnPageChangeListener(SeamlessPaymentActivity.this);

        amountTv = (TextView) findViewById(R.id.seamless_amountTv);


        //Header bar
        headerBackImage = (ImageView) findViewById(R.id.header_back_img);
        headerBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        Intent intent = getIntent();
        amount = intent.getStringExtra("AmountToPay");
        callingMethod = intent.getStringExtra("CallingMtd");

        amountTv.setText("₹" + amount);

    }

    /**
     * Titles must stay in the same order as the positions in PaymentPagerAdapter.getItem, because
     * getCount and getPageTitle read this list while getItem maps positions 0 to 3 to fixed
     * fragments.
     */
    public void setupTabs() {
        tabTitles.clear();
        tabTitles.add("Net Banking");
        tabTitles.add("Credit/Debit Cards");
        tabTitles.add("Wallets");
        tabTitles.add("UPI");

        PaymentPagerAdapter adapter = new PaymentPagerAdapter(getSupportFragmentManager());
        adapter.setListener(this);
        pager.setAdapter(adapter);
        tabs.setViewPager(pager);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Fragments call this through the listener installed in setupTabs. The argument is ignored,
     * and every call hides the keyboard.
     */
    @Override
    public void onCallback(int i) {
        AppUtils.hideKeyboard(getCurrentFocus(), this);
    }

    /**
     * Fills paymentParams from the amount, the retailer fields loaded in startPayment and stored
     * preferences, then requests the hash. It relies on startPayment having just created fresh
     * paymentParams and payuConfig.
     */
    private void setupPaymentParams() {

        // A prefix plus the current epoch milliseconds, e.g. 1700000000000 gives
        // "ARTP1700000000000".
        transactionId = "ARTP" + System.currentTimeMillis();

        paymentParams.setKey(merchantId);
        paymentParams.setAmount(this.amount);
        // For retailer id 42 with no stored name this gives "RTicket-42:Retailer".
        paymentParams.setProductInfo("RTicket-" + this.retailerId + ":" + this.retailerName);
        paymentParams.setFirstName(this.retailerName);
        paymentParams.setEmail(retailerEmail);
        paymentParams.setPhone(retailerPhone);
        paymentParams.setTxnId(transactionId);
        paymentParams.setSurl("https://retailer.payments.example/PaymentResponseApp");
        paymentParams.setFurl("https://retailer.payments.example/PaymentResponseApp");
        paymentParams.setUdf1("udf1");
        paymentParams.setUdf2(prefs.getString("ret_id", "0"));
        paymentParams.setUdf3("ticket");

        // udf4 becomes "udf4new" when the mode is CC, DC or NB and that mode's gateway preference
        // (CC_PG, DC_PG or NB_PG) is missing or equals its default. For example, NB with no NB_PG
        // saved gives "udf4new". UPI and CASH always get "udf4".
        if ((paymentMode.equalsIgnoreCase("CC") && prefs.getString("CC_PG", "hdfc").equalsIgnoreCase("hdfc")) ||
                (paymentMode.equalsIgnoreCase("DC") && prefs.getString("DC_PG", "hdfc").equalsIgnoreCase("hdfc")) ||
                (paymentMode.equalsIgnoreCase("NB") && prefs.getString("NB_PG", "hdfc").equalsIgnoreCase("hdfc"))) {
            paymentParams.setUdf4("udf4new");
        } else {
            paymentParams.setUdf4("udf4");
        }
        // Carries the stored retailer key, which is also sent as uKey in the hash request.
        paymentParams.setUdf5(prefs.getString("retkey", "0"));
        paymentParams.setUserCredentials("default");

        payuConfig.setEnvironment(0);
        requestPayHash();
    }

    /**
     * Records the mode, reloads the retailer name, email and phone with fallbacks, and creates
     * fresh PaymentParams and PayuConfig so that nothing carries over from an earlier attempt. The
     * merchant key comes from the manifest metadata "payu_merchant_id". If the package lookup
     * fails, nothing further happens and no message is shown.
     */
    public void startPayment(String paymentMode) {
        this.paymentMode = paymentMode;
        paymentParamsResult = null;
        retailerName = prefs.getString("ret_name", "Retailer");
        retailerEmail = prefs.getString("ret_email", "retailer@payments.example");
        retailerPhone = prefs.getString("ret_phone", "0000000000");

        AppUtils.hideKeyboard(getCurrentFocus(), this);
        paymentParams = new PaymentParams();
        payuConfig = new PayuConfig();
        try {
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            metaData = ai.metaData;
            merchantId = metaData.getString("payu_merchant_id");
            setupPaymentParams();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }


    /**
     * Shows the amount, a readable mode name and the stored "ip" preference. Only Proceed starts
     * the payment; Cancel just dismisses the dialog.
     */
    public void showConfirmDialog(String paymentMode) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.instance);
        final View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_payment_confirm, null);
        alertDialogBuilder.setView(dialogView);

        TextView amountTv = (TextView) dialogView.findViewById(R.id.confirm_amount_tv);
        TextView modeTv = (TextView) dialogView.findViewById(R.id.confirm_mode_tv);
        TextView ipTv = (TextView) dialogView.findViewById(R.id.confirm_ip_tv);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.confirm_cancelBtn);
        Button proceedBtn = (Button) dialogView.findViewById(R.id.confirm_proceedBtn);


        String ip = prefs.getString("ip", "0");
        // Any code other than NB, UPI or CASH, including CC and DC, is labelled "Card".
        String modeName = paymentMode.equalsIgnoreCase("NB") ? "NetBanking" : (paymentMode.equalsIgnoreCase("UPI") ? "UPI" : (paymentMode.equalsIgnoreCase("CASH") ? "Wallets" : "Card"));

        modeTv.setText(modeName);
        amountTv.setText("₹" + this.amount);
        ipTv.setText(ip);

        final AlertDialog confirmDialog = alertDialogBuilder.create();

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmDialog != null) {
                    confirmDialog.dismiss();
                }
            }
        });

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getCurrentFocus(), SeamlessPaymentActivity.this);
                // The listener uses the method's paymentMode parameter, not the field.
                startPayment(paymentMode);
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();

    }

    /**
     * Handles the return from the payment screen for request 100. A response whose status is
     * "success" resumes the calling booking and finishes the activity. Any other status reports
     * failure, and an unparsable response or a null Intent reports cancellation.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            if (data != null) {
                String payResponse = "no", result = "no";
                try {
                    payResponse = data.getStringExtra("payu_response");
                } catch (Exception e) {
                }
                try {
                    result = data.getStringExtra("result");
                } catch (Exception e) {
                }
                if (payResponse.length() <= 0) {
                    payResponse = "{}";
                    try {
                        // Rebuilds JSON from "&amp;"-separated key=value text, e.g.
                        // "status=success&amp;txnid=A1" becomes {"status":"success","txnid":"A1"}.
                        payResponse = "{\"" + result.replaceAll("&amp;", "\",\"").replaceAll("=", "\":\"") + "\"}";
                    } catch (Exception e) {
                    }
                }

                try {
                    final JSONObject payObj = new JSONObject(payResponse);
                    if (payObj.getString("status").equalsIgnoreCase("success")) {

                        // The booking continues in the static instance of the screen that opened
                        // this one. If neither module matches, or its instance is gone, the
                        // activity still finishes.
                        if (this.callingMethod.equalsIgnoreCase("Bus") && BusReviewBookingActivity.instance != null) {
                            BusReviewBookingActivity.instance.bookingStarted = true;
                            BusReviewBookingActivity.instance.bookSeats();
                        } else if (this.callingMethod.equalsIgnoreCase("Flight") && FlightReviewBookingActivity.instance != null) {
                            FlightReviewBookingActivity.instance.proceedStarted = true;
                            FlightReviewBookingActivity.instance.submitBooking();
                        }
                        finish();

                    } else {
                        AppUtils.showMessage("Payment Failed, please try with other payment option", this);
                    }

                } catch (JSONException e) {
                    AppUtils.showMessage("Payment Cancelled, please try with other payment option", this);
                }

            } else {
                AppUtils.showMessage("Payment Cancelled, please try with other payment option", this);
            }
        }
    }

    /***********ADAPTERS************************/
    public class PaymentPagerAdapter extends FragmentStatePagerAdapter {
        private CallbackListener listener;
        /**
         * Records the fragment created for each position; a later call for the same position
         * replaces the entry.
         */
        private SparseArrayCompat<CallbackListener> fragmentMap = new SparseArrayCompat<>();

        PaymentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position);
        }

        /**
         * Maps positions 0 to 3 to the net banking, card, wallets and UPI fragments, in the same
         * order as tabTitles. Each fragment gets the listener if one has been set. Positions come
         * from getCount, which is the size of tabTitles.
         */
        @Override
        public Fragment getItem(int position) {
            CallbackFragment fragment = null;

            if (position == 0) {
                fragment = NetBankingFragment.newInstance("SeamlessPayActivity");
            } else if (position == 1) {
                fragment = CardFragment.newInstance("SeamlessPayActivity");
            } else if (position == 2) {
                fragment = WalletsFragment.newInstance("SeamlessPayActivity");
            } else if (position == 3) {
                fragment = UpiFragment.newInstance("SeamlessPayActivity");
            }
            fragmentMap.put(position, fragment);
            if (listener != null) fragment.setListener(listener);
            return fragment;
        }

        public void setListener(CallbackListener listener) {
            this.listener = listener;
        }
    }

}
