/*
 * Hosts the retailer's service tabs in a ViewPager, shows the account balance and a banner
 * message, and sends recharge and bill-payment requests. Bill payments run in three steps:
 * submitBillPayment fetches the bill, showConfirmDialog shows it, and the proceed button calls
 * submitRecharge once the amount fits the cached balance. State is shared through the "C4UR"
 * SharedPreferences: fetchBalance and showBalance write the balance, session key, banner and
 * support number, and onResume and the dialog read them back. The lifecycle sets the call order:
 * onCreateView inflates the layout and opens the preferences, then onActivityCreated binds views
 * and builds the tabs before onResume fills them.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.adapter.CallbackListener;
import com.welvatec.C4uRetailer.adapter.PagerSlidingTabStrip;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargesFragment extends UiQueueFragment implements CallbackListener, ViewPager.OnPageChangeListener {

    /**
     * Static handle assigned in onCreateView, so it points at the most recently created view of
     * this fragment and is null before the first one.
     */
    public static RechargesFragment    instance;

    private View rootView;
    AdView adView, adView2;
    public View headerView;
    public TextView messageTv, amountTv, supportNumberTv;
    ProgressBar progressBar;
    private PagerSlidingTabStrip tabStrip;
    public ViewPager viewPager;
    LinearLayout noInternetLayout;

    /**
     * If any of these four flags is true, the next onResume shows cached preference values instead
     * of calling the server, and then clears all four. refreshSkipped is set by onCreate when a
     * page argument exists, and by showConfirmDialog.
     */
    boolean refreshSkipped = false, pickingContact = false, browsingPlans = false, pollSkipped = false;
    /**
     * Index into pageTitles of the tab opened first; 0 selects Mobile.
     */
    int initialPage = 0;

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;

    /**
     * The order of these titles must match the position switch in RechargePagerAdapter.getItem,
     * because the adapter takes its page count and titles from this list.
     */
    ArrayList<String> pageTitles = new ArrayList<>();


    /**
     * Stores the requested tab under "pageNo"; onCreate reads it back into initialPage.
     */
    public static RechargesFragment newInstance(int initialPage){

        RechargesFragment fragment = new RechargesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("pageNo",initialPage);
        fragment.setArguments(bundle);

        return fragment;
    }


    /**
     * Posts a "DoRecharge" request with the retailer id and session key from preferences, both
     * defaulting to "0" when missing. On success it shows the outcome, stores any returned
     * balance, and clears the input form of the child fragment matching type.
     */
    public void submitRecharge(final String number, final String op, final String amount, final String accnum, final String type){


        if(NetworkUtils.isConnected(getActivity())){

            JSONObject param = new JSONObject();
            try {
                param.put("method","DoRecharge");
                param.put("rNum",number);
                param.put("rOpt",op);
                param.put("rAmt",amount);
                param.put("rANum",accnum);
                param.put("uId",prefs.getString("ret_id","0"));
                param.put("uKey",prefs.getString("retkey","0"));

            } catch (JSONException e) {

            }

            // Executor choice at the end lets this request run alongside other AsyncTasks instead
            // of queueing behind them on the default serial executor.
            DeflatePostTask task = new DeflatePostTask(param, getActivity(),"AF");
            task.setOnResultListener(new DeflatePostTask.ResultListener() {
                @Override
                public void onResult(String result) {

                    try{
                        JSONObject res = new JSONObject(result);

                        // Only ResultStatus 1 leads to reading Result. Any other status, or a
                        // response that fails to parse, falls through to the generic messages
                        // further down.
                        if(res.getInt("ResultStatus")==1){

                            String title = "Recharge";

                            // The dialog title depends on type. For example, "Water" with amount
                            // "250" and a Result value R gives "Bill payment with Rs.250 is R".
                            // Mobile, DTH, Fastag and other unlisted types keep "Recharge".
                            if(type.equals("Postpaid") || type.equals("LandLine") || type.equals("Electricity") || type.equals("Insurance") ||
                                    type.equals("Gas") || type.equals("BroadBand") || type.equals("Water") || type.equals("CableTV")){
                                title = "Bill payment";
                            }else if(type.equals("Donation")){
                                title = "Donation";
                            }else if(type.equals("LPGGas")){
                                title = "Gas Cylinder";
                            }

                            String eMsg = res.getString("Result");

                            // These Result codes are matched case-insensitively and get fixed
                            // texts. Any other Result is treated as the order status and shown
                            // through showMessageWithOrderStatus.
                            if(eMsg.equalsIgnoreCase("unAuth")){

                                AppUtils.showMessage("Your session expired, please close and reopen the App once", getActivity());
                            }else if(eMsg.equalsIgnoreCase("noData")){

                                AppUtils.showMessage("Invalid Details are passed", getActivity());
                            }else if(eMsg.equalsIgnoreCase("noFunds")){

                                AppUtils.showMessage("Your account has insufficient amount to process your request", getActivity());
                            }
                            else if(eMsg.equalsIgnoreCase("fraud")){

                                AppUtils.showMessage("", getActivity());
                            }
                            else{
                                AppUtils.showMessageWithOrderStatus(title+" with Rs."+amount+" is "+res.getString("Result"), getActivity());
                            }

                            // if the response has a key named balAmt, get & show it
                            if(res.has("balAmt")){
                                String newBal = res.getString("balAmt");
                                showBalance(newBal);

                                // Forms are reset only when the response carries balAmt. Each
                                // child is reached through its static handle, and types with no
                                // case here, such as money transfer, leave their form untouched.
                                switch (type) {
                                    case "Mobile":

                                        MobileFragment.instance.resetForm();
                                        break;

                                    case "DTH":

                                        DthFragment.currentInstance.clearInput();
                                        break;

                                    case "Postpaid":

                                        PostpaidFragment.instance.resetFields();
                                        break;

                                    case "LandLine":

                                        LandlineFragment.instance.resetForm();
                                        break;

                                    case "Electricity":

                                        ElectricityFragment.instance.resetFields();
                                        break;

                                    case "Insurance":

                                        InsuranceFragment.instance.resetForm();
                                        break;

                                    case "Gas":

                                        GasFragment.instance.resetForm();
                                        break;
                                    case "BroadBand":
                                        BroadbandFragment.instance.resetForm();
                                        break;
                                    case "Water":
                                        WaterFragment.instance.resetFields();
                                        break;
                                    case "Donation":
                                        DonationFragment.instance.clearAmount();
                                        break;
                                    case "Fastag":
                                        FastagFragment.instance.resetForm();
                                        break;
                                    case "CableTV":
                                        CableTvFragment.currentInstance.clearInput();
                                        break;
                                    case "LPGGas":
                                        GasCylinderFragment.instance.resetForm();
                                        break;
                                }
                            }
                        }else{

                            AppUtils.showMessage("", getActivity());
                        }

                    }catch (Exception ex){

                        AppUtils.showMessage("", getActivity());
                    }
                }
            });
            // See the note in submitRecharge: this uses the thread-pool executor, so the request
            // is not serialised behind other AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{

            AppUtils.showMessage("No Internet Connection",getActivity());
        }

    }

    /**
     * Asks the server for the bill of a biller with the "EBill" method; no amount is sent.
     * billerID travels as rNum and shortcode as rOpt, matching the fields that submitRecharge
     * later fills with the same values.
     */
    public void submitBillPayment(final String operatorName, final String billerID, final String shortcode,
                                  final String accnum, final String type) {

        AppUtils.hideKeyboard(getView(), getActivity());

        if (NetworkUtils.isConnected(getActivity())) {

            JSONObject jsonObject = new JSONObject();

            try {

                jsonObject.put("method", "EBill");
                jsonObject.put("rNum", billerID);
                jsonObject.put("rOpt", shortcode);
                jsonObject.put("rANum", accnum);
                jsonObject.put("uId", prefs.getString("ret_id", "0"));
                jsonObject.put("uKey", prefs.getString("retkey", "0"));

            } catch (JSONException e) {


            }

            DeflatePostTask task = new DeflatePostTask(jsonObject, getActivity(), "AF");
            task.setOnResultListener(new DeflatePostTask.ResultListener() {
                @Override
                public void onResult(String result) {

                    try {

                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.getInt("ResultStatus") ==  1) {

                            // The amount is read as a double and handed to the dialog as amount +
                            // "". For example, 450 becomes "450.0", so the dialog shows "Rs.450.0"
                            // and submitRecharge sends "450.0" as rAmt.
                            double amount = jsonObject.getDouble("amount");

                            // Any amount below 1, for example 0.5, counts as no pending bill, and
                            // no dialog opens.
                            if (amount < 1) {

                                AppUtils.showMessage("There is no pending amount to pay the bill", getActivity());

                            } else {

                                // Code 0 is passed for the plan type, and billerID fills the
                                // number slot, so it appears in the number row of the dialog.
                                showConfirmDialog(operatorName, 0, amount + "", billerID, shortcode, accnum, jsonObject.getString("bDate"), jsonObject.getString("dDate"), jsonObject.getString("name"), type);

                            }

                        }else{

                            // For a failed status the server's own ErrorMessage text is shown as
                            // it stands.
                            AppUtils.showMessage(jsonObject.getString("ErrorMessage"), getActivity());

                        }

                    } catch (Exception ex) {

                        AppUtils.showMessage("", getActivity());
                    }


                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {

            AppUtils.showMessage("No Internet Connection", getActivity());

        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // a page passed as argument skips the balance refresh on the first resume
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("pageNo")) {
            initialPage = arguments.getInt("pageNo");
            refreshSkipped = true;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Opens the preferences in private mode. The editor is kept for the fragment's lifetime
        // and committed by showBalance and fetchBalance.
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_recharges, container, false);

        // Set here rather than in onCreate, so instance is only non-null once a view exists.
        instance = RechargesFragment.this;

        return rootView;
    }

    /**
     * Needs rootView from onCreateView, so it is called from onActivityCreated. loadRechargeTabs
     * must run afterwards, because it uses viewPager and tabStrip.
     */
    public void bindViews(){

        headerView = rootView.findViewById(R.id.header);

        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        progressBar = (ProgressBar) rootView.findViewById(R.id.recharges_progressBar);
        // Keeps up to eight pages on each side of the current tab alive. With fourteen tabs, most
        // pages are never destroyed while the user swipes.
        viewPager.setOffscreenPageLimit(8);
        tabStrip.setOnPageChangeListener(this);

        amountTv = (TextView) rootView.findViewById(R.id.recharges_amountTv);
        messageTv = (TextView) rootView.findViewById(R.id.recharges_eMsgTv);
        supportNumberTv = (TextView) rootView.findViewById(R.id.recharges_support_number);
        // The banner is kept on one unwrapped line and marked selected, which a TextView needs
        // before it runs a marquee scroll.
        messageTv.setHorizontallyScrolling(true);
        messageTv.setSelected(true);

        adView = (AdView) rootView.findViewById(R.id.recharges_adview);
        adView2 = (AdView) rootView.findViewById(R.id.recharges_adview2);

        noInternetLayout = (LinearLayout) rootView.findViewById(R.id.recharges_no_internet);
    }

    /**
     * Updates the label and saves the value under "balance". The confirm dialog compares amounts
     * against that key, and commit writes it synchronously. Any exception is swallowed; if
     * amountTv is still null before bindViews, the balance is not stored either.
     */
    public void showBalance(final String balance){

        try{

            amountTv.setText(balance);
            prefsEditor.putString("balance",balance);
            prefsEditor.commit();

        }catch (Exception ex){}
    }

    /**
     * Clears the list first so that repeated calls do not duplicate tabs. The listener is set
     * before setAdapter, so every page the adapter creates receives it.
     */
    public void loadRechargeTabs(){

        pageTitles.clear();
        pageTitles.add("Mobile");
        pageTitles.add("DTH");
        pageTitles.add("Postpaid");
        pageTitles.add("LandLine");
        pageTitles.add("BroadBand");
        pageTitles.add("Money Transfer");
        pageTitles.add("Electricity");
        pageTitles.add("Insurance");
        pageTitles.add("Gas");
        pageTitles.add("Water");
        pageTitles.add("DTH Subscription");
        pageTitles.add("Fastag");
        pageTitles.add("CableTV");
        pageTitles.add("Gas Cylinder");

        RechargePagerAdapter pagerAdapter = new RechargePagerAdapter(getChildFragmentManager());
        pagerAdapter.setListener(RechargesFragment.this);
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        // Moves to initialPage with a smooth scroll; the value was taken from the "pageNo"
        // argument in onCreate.
        viewPager.setCurrentItem(initialPage,true);
    }

    /**
     * The page callbacks below are empty; the tab strip registers this fragment but no page-change
     * behaviour is attached.
     */
    @Override
    public void onPageScrolled(int position, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * This method shows a confirm dialog to proceed recharge / billpayment
     *
     * @param operatorName operator name
     * @param code         id of the selected plan type radio button
     * @param number       mobile number
     * @param amount       amount
     */
    public void showConfirmDialog(String operatorName, final int code, final String amount, final String number, final String shortcode, final String accnum, String bDate, String dDate, String nameOrStationName, final String type) {

        // Makes the next onResume show cached values instead of calling fetchBalance.
        refreshSkipped = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View confirmView = getActivity().getLayoutInflater().inflate(R.layout.dialog_recharge_confirm, null);
        builder.setView(confirmView);

        TextView numberTv = (TextView) confirmView.findViewById(R.id.confirm_number_tv);
        TextView amountTv = (TextView) confirmView.findViewById(R.id.confirm_amount_tv);
        TextView opTv = (TextView) confirmView.findViewById(R.id.confirm_operator_tv);
        Button cancelBtn = (Button) confirmView.findViewById(R.id.confirm_cancelBtn);
        Button proceedBtn = (Button) confirmView.findViewById(R.id.confirm_proceedBtn);


        // set of code to handle the operator name for tata/bsnl & other operators
        String correctop = operatorName;

        // TATA DOCOMO and BSNL names get a suffix: " Special" when code equals the special radio
        // button id, otherwise " Topup". The bill flow passes code 0, so it shows " Topup" unless
        // that id happens to be 0. Other operators are shown unchanged.
        if (operatorName.equalsIgnoreCase("TATA DOCOMO") || operatorName.equalsIgnoreCase("BSNL")) {

            if (code == R.id.tab1_radio_special) {

                correctop = operatorName + " Special";

            } else {

                correctop = operatorName + " Topup";
            }

        } else {

            correctop = operatorName;

        }

        numberTv.setText(number);
        amountTv.setText("Rs." + amount);
        opTv.setText(correctop);


        // Each optional row stays hidden unless its value is non-empty.
        if (accnum.length() > 0) {

            LinearLayout accnumLayout = (LinearLayout) confirmView.findViewById(R.id.confirm_accnum_layout);
            accnumLayout.setVisibility(View.VISIBLE);

            TextView accnumTV = (TextView) confirmView.findViewById(R.id.confirm_accnum_tv);
            accnumTV.setText(accnum);
        }


        if (bDate.length() > 0) {

            // Bill and due dates that contain "9999" or "0001" are not shown.
            if (!bDate.contains("9999") && !bDate.contains("0001")) {

                LinearLayout billDateLayout = (LinearLayout) confirmView.findViewById(R.id.confirm_bDate_layout);
                billDateLayout.setVisibility(View.VISIBLE);
                TextView billDateTv = (TextView) confirmView.findViewById(R.id.confirm_bDate_tv);
                billDateTv.setText(bDate);
            }
        }

        if (dDate.length() > 0) {



            // For LPGGas the due-date row is skipped, because the same dDate string is shown as
            // the distributor row further down.
            if (!dDate.contains("9999") && !dDate.contains("0001") && !type.equalsIgnoreCase("LPGGas") ) {

                LinearLayout dueDateLayout = (LinearLayout) confirmView.findViewById(R.id.confirm_dDate_layout);
                dueDateLayout.setVisibility(View.VISIBLE);
                TextView dueDateTv = (TextView) confirmView.findViewById(R.id.confirm_dDate_tv);
                dueDateTv.setText(dDate);
            }
        }

        if (nameOrStationName.length() > 0) {

            LinearLayout nameLayout = (LinearLayout) confirmView.findViewById(R.id.confirm_name_layout);
            nameLayout.setVisibility(View.VISIBLE);
            TextView nameTv = (TextView) confirmView.findViewById(R.id.confirm_name_tv);
            nameTv.setText(nameOrStationName);
        }

        if (dDate.length() > 0 && type.equalsIgnoreCase("LPGGas")) {

            LinearLayout nameLayout = (LinearLayout) confirmView.findViewById(R.id.confirm_dstname_layout);
            nameLayout.setVisibility(View.VISIBLE);
            TextView nameTv = (TextView) confirmView.findViewById(R.id.confirm_dstname_tv);
            nameTv.setText(dDate);
        }


        // The dialog is created before the listeners are attached, so both click handlers can
        // refer to the final alertDialog.
        final AlertDialog alertDialog = builder.create();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (alertDialog != null) alertDialog.dismiss();

            }
        });
        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.hideKeyboard(getView(), getActivity());

                // The check uses the cached "balance" preference, not a fresh server value. A
                // missing key reads as "0", so any positive amount is refused. For example,
                // "450.0" against a stored "300" shows the insufficient-balance message and sends
                // nothing.
                double opBalance = Double.parseDouble(prefs.getString("balance", "0"));

                if (Double.parseDouble(amount) <= opBalance) {

                    submitRecharge(number, shortcode, amount, accnum, type);

                } else {

                    AppUtils.showMessage("You have insufficient balance to proceed", getActivity());

                }

                // The dialog closes whether or not the request was sent.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }


    /**
     * Hides the balance behind the spinner, then posts "UserBal" with the stored id, phone and
     * password. A valid user gets the label, banner and support number filled, and the preferences
     * refreshed. That includes the new "retkey", which submitRecharge later sends as uKey.
     */
    public void fetchBalance() {

        progressBar.setVisibility(View.VISIBLE);
        amountTv.setVisibility(View.GONE);

        JSONObject jsonObject = new JSONObject();

        try {

            jsonObject.put("method", "UserBal");
            jsonObject.put("uId", prefs.getString("ret_id", "0"));
            jsonObject.put("uL", prefs.getString("ret_phone", "0"));
            jsonObject.put("uP", prefs.getString("password", "0"));

        } catch (JSONException e) {

        }

        DeflatePostTask task = new DeflatePostTask(jsonObject, getActivity(), "AF", false);
        task.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {

                try {

                    JSONObject jsonObject = new JSONObject(result);

                    if (jsonObject.getInt("ResultStatus") == 1) {

                        JSONObject uData = jsonObject.getJSONObject("uData");

                        boolean isValidUser = uData.getBoolean("isValidUser");

                        if (isValidUser) {


                            String uTotal = uData.getString("uTotal");
                            String eMsg = uData.getString("eMsg");


                            amountTv.setText(uTotal);
                            progressBar.setVisibility(View.GONE);
                            amountTv.setVisibility(View.VISIBLE);

                            // From API 24 (N) on, the flag-taking fromHtml is used; older devices
                            // use the single-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                                messageTv.setText(Html.fromHtml(eMsg, Html.FROM_HTML_MODE_LEGACY));

                            } else {

                                messageTv.setText(Html.fromHtml(eMsg));
                            }

                            // Here the banner is shown only for text longer than five characters.
                            // onResume shows any non-empty cached text, so the two paths can
                            // differ for short messages.
                            if (eMsg.length() > 5) {
                                messageTv.setVisibility(View.VISIBLE);
                            }else{
                                messageTv.setVisibility(View.GONE);
                            }


                            // These keys feed later screens and requests. "balance" is read by the
                            // confirm dialog, and "eMsg", "balance" and "supportNo" are read by
                            // onResume when it skips the network.
                            prefsEditor.putString("retkey", uData.getString("uKey"));
                            prefsEditor.putString("balance", uTotal);
                            prefsEditor.putString("ip", "-");
                            prefsEditor.putString("eMsg", eMsg);
                            prefsEditor.putString("supportNo", uData.getString("supportPhone"));
                            prefsEditor.putString("mtcommission", uData.getString("mt1"));
                            prefsEditor.putString("mtcommission2", uData.getString("mt2"));
                            prefsEditor.putInt("kycStatus", uData.getInt("uKycStatus"));
                            prefsEditor.putInt("kycAadharStatus", uData.getInt("uKycAStatus"));
                            prefsEditor.putInt("kycIdproofStatus", uData.getInt("uKycIStatus"));

                            prefsEditor.putInt("donationFlag", uData.getInt("donFlag"));
                            prefsEditor.putString("donationTitle", uData.getString("donTitle"));
                            prefsEditor.putString("donationImage", uData.getString("donImg"));
                            prefsEditor.putString("ret_percentage", uData.getString("uPercent"));

                            prefsEditor.commit();


                            supportNumberTv.setText("Customer Care Number: +91 "+uData.getString("supportPhone"));


                        } else {


                            // Both an invalid user and a non-1 status open the
                            // account-inaccessible dialog, which is also given the editor.
                            AppUtils.showAccountInaccessibleDialog(getActivity(), prefsEditor);
                        }


                    } else {


                        AppUtils.showAccountInaccessibleDialog(getActivity(), prefsEditor);
                    }


                } catch (Exception e) {

                    // After a failure the spinner is hidden, but amountTv stays hidden as set at
                    // the start.
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showMessage("", getActivity());
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binding views has to come before loading tabs, since loadRechargeTabs uses viewPager and
     * tabStrip.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        loadRechargeTabs();

        if (NetworkUtils.isConnected(getActivity())) {

            // Ads are requested right after initialize is called, without waiting for its empty
            // completion callback. Both ad views are hidden when there is no connection.
            MobileAds.initialize(getActivity(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);

            AdRequest adRequest2 = new AdRequest.Builder().build();
            adView2.loadAd(adRequest2);
            adView2.setVisibility(View.VISIBLE);
        } else {

            adView.setVisibility(View.GONE);
            adView2.setVisibility(View.GONE);

        }
    }

    /**
     * If any skip flag is set, the fragment redraws from cached preferences, clears the flags and
     * makes no request. Otherwise it fetches the balance when online and shows the no-internet
     * panel when offline; the panel is only updated on this branch. While the fragment is visible,
     * the window pans for the keyboard instead of resizing.
     */
    @Override
    public void onResume() {
        super.onResume();


        if (refreshSkipped || pickingContact || browsingPlans || pollSkipped) {

            refreshSkipped = false;
            pickingContact = false;
            browsingPlans = false;
            pollSkipped = false;

            String latestEMsg = prefs.getString("eMsg", "");
            String balance = prefs.getString("balance", "");
            String supportNumber = prefs.getString("supportNo", "");

            if (latestEMsg.length() > 0) {


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    messageTv.setText(Html.fromHtml(latestEMsg, Html.FROM_HTML_MODE_LEGACY));

                } else {

                    messageTv.setText(Html.fromHtml(latestEMsg));
                }

                messageTv.setVisibility(View.VISIBLE);
            }else{
                messageTv.setText("");
                messageTv.setVisibility(View.GONE);
            }

            // An empty cached balance leaves the label and spinner as they were.
            if (balance.length() > 0) {

                amountTv.setText(balance);
                progressBar.setVisibility(View.GONE);
                amountTv.setVisibility(View.VISIBLE);

            }

            if(supportNumber.length()>0){

                supportNumberTv.setText("Customer Care Number: +91 "+supportNumber);
            }

        }else{

            if(NetworkUtils.isConnected(getActivity())){

                fetchBalance();
                noInternetLayout.setVisibility(View.GONE);
            }else{

                noInternetLayout.setVisibility(View.VISIBLE);

            }

        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Restores resize behaviour for the keyboard, undoing the pan mode set in onResume.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Builds the tab pages. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page
     * reaches the resumed state; pages to the side stop at started.
     */
    public class RechargePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

        private CallbackListener                                    listener;
        /**
         * Records each page created, keyed by position. When a page is recreated, the new fragment
         * replaces the old entry.
         */
        private androidx.collection.SparseArrayCompat<CallbackListener> fragmentCache = new androidx.collection.SparseArrayCompat<>();

        RechargePagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        }

        @Override
        public Fragment getItem(int position) {

            CallbackFragment fragment;

            // Positions follow the order of pageTitles. Position 0, and any position without a
            // case, falls to MobileFragment in the default branch.
            switch (position) {

                case 1:

                    fragment = new DthFragment();

                    break;

                case 2:

                    fragment = new PostpaidFragment();

                    break;

                case 3:

                    fragment = new LandlineFragment();

                    break;

                case 4:

                    fragment = new BroadbandFragment();

                    break;

                case 5:

                    fragment = new MoneyTransferFragment();

                    break;
                case 6:

                    fragment = new ElectricityFragment();

                    break;

                case 7:

                    fragment = new InsuranceFragment();

                    break;

                case 8:

                    fragment = new GasFragment();

                    break;

                case 9:

                    fragment = new WaterFragment();

                    break;
                case 10:

                    fragment = new DthSubPlansFragment();
                    break;
                case 11:

                    fragment = new FastagFragment();
                    break;
                case 12:

                    fragment = new CableTvFragment();
                    break;
                case 13:

                    fragment = new GasCylinderFragment();
                    break;
                default:
                    fragment = new MobileFragment();
            }

            // The page is recorded in the cache and given the listener each time the pager asks
            // for it, including when it is rebuilt after being destroyed.
            fragmentCache.put(position, fragment);

            if (listener != null) {

                fragment.setListener(listener);
            }

            return fragment;

        }

        @Override
        public int getCount() {

            // The count comes from pageTitles, so adding a title without a matching case in
            // getItem yields an extra MobileFragment page.
            return pageTitles.size();

        }

        @Override
        public CharSequence getPageTitle(int position) {

            return pageTitles.get(position);
        }

        /**
         * Set in loadRechargeTabs before the adapter is attached, so that pages created afterwards
         * receive the listener.
         */
        void setListener(CallbackListener listener) {

            this.listener = listener;

        }
    }
}
