/*
 * Robolectric tests that drive the retailer app's recharge screens through their real views
 * against an in-process backend, then check what the user would see and what the backend stored.
 * Each test starts from the home page built in startAtHome, opens a hub from a home tile or a
 * drawer row, and fills forms, list dialogs and confirmation dialogs. Work that finishes
 * asynchronously is awaited with TestSupport.waitFor, wrapped by the helpers hub, page, open and
 * message. The backend's store is read to check balances, transactions and requests. Its method
 * map is swapped for one call at a time and restored in a finally block.
 */
package com.welvatec.C4uRetailer;

import static com.welvatec.C4uRetailer.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welvatec.C4uRetailer.activity.BrowsePlansActivity;
import com.welvatec.C4uRetailer.activity.DTHSubActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.fragment.DthFragment;
import com.welvatec.C4uRetailer.fragment.DthSubPlansFragment;
import com.welvatec.C4uRetailer.fragment.HomeFragment;
import com.welvatec.C4uRetailer.fragment.MobileFragment;
import com.welvatec.C4uRetailer.fragment.RechargesFragment;
import com.welvatec.C4uRetailer.fragment.RechargesFragment2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import backend.BackendServer;

/** Recharge hub, travel hub header, mobile / DTH recharge with plans, DTH new connection. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {
    /**
     * Fresh backend for each test. Its store starts the retailer at a balance of 5000, which the
     * assertions on remaining balance subtract from.
     */
    private BackendServer server;
    private MainActivity main;

    /**
     * Order matters here: the backend and login come first, so the activity's first requests reach
     * this test's server under the retailer's account.
     */
    @Before
    public void startAtHome() {
        server = TestSupport.backend();
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.loginAs(app, TestSupport.RETAILER);
        // These static fields outlive a test in the same JVM. Without clearing them before the
        // activity is built, page() could return a fragment of an earlier test's activity at once
        // instead of waiting for this activity's page.
        MobileFragment.instance = null;
        DthFragment.currentInstance = null;
        DthSubPlansFragment.instance = null;
        RechargesFragment.instance = null;
        RechargesFragment2.instance = null;
        // setup() takes the activity through create, start and resume, so the home fragment's
        // requests are already under way when the wait starts.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // home shown, operators loaded, session key stored by the home page's UserBal
        TestSupport.waitFor(() -> container() instanceof HomeFragment && main.dthSubOperators.size() > 0
                && app.getSharedPreferences("C4UR", 0).getString("retkey", "").length() > 0);
    }

    /**
     * The DTH subscription tile opens the hub on page 10, which is "DTH Subscription" in the
     * titles below. The balance shows as 5000.00 with two decimals.
     */
    @Test
    public void rechargeHubShowsBalanceFourteenTabsAndBanners() throws Exception {
        main.findViewById(R.id.home_dthsub_LinearLayout).performClick();
        RechargesFragment hub = hub();
        assertEquals(10, hub.viewPager.getCurrentItem());
        assertEquals("5000.00", hub.amountTv.getText().toString());
        // The tab strip's first child holds one view per page in pager order, so child i carries
        // the title of page i.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) hub.getView().findViewById(R.id.tabs)).getChildAt(0);
        String[] titles = {"Mobile", "DTH", "Postpaid", "LandLine", "BroadBand", "Money Transfer", "Electricity",
                "Insurance", "Gas", "Water", "DTH Subscription", "Fastag", "CableTV", "Gas Cylinder"};
        assertEquals(titles.length, hub.viewPager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
        // Child 11 is the "Fastag" tab. idle() lets the pager act on the click before its current
        // item is read.
        tabs.getChildAt(11).performClick();
        idle();
        assertEquals(11, hub.viewPager.getCurrentItem());
        // banners from the layout, loading with the network up
        AdView banner = hub.getView().findViewById(R.id.recharges_adview);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(AdSize.BANNER, banner.getAdSize());
        assertEquals("ca-app-pub-0000000000000000/0000000000", banner.getAdUnitId());

        // drawer row 0: a fresh hub fetches the balance
        server.store().user(TestSupport.RETAILER).put("balance", 4321.5);
        drawer(0);
        // The new hub is a different instance, and its amount view may not exist yet when the
        // drawer click returns. So all three conditions are polled together.
        TestSupport.waitFor(() -> RechargesFragment.instance != hub && RechargesFragment.instance.amountTv != null
                && "4321.50".equals(RechargesFragment.instance.amountTv.getText().toString()));
        assertEquals("Customer Care Number: +91 9000012345", RechargesFragment.instance.supportNumberTv.getText().toString());
        // the pages belong to their hub: none of the replaced hub's pages stays in the activity
        assertEquals(1, main.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void travelHubShowsBalanceAndHotelPage() throws Exception {
        // The hotel tile opens the travel hub on page 2. That page's title and placeholder text
        // are checked through texts(), which only reads views that are visible.
        main.findViewById(R.id.home_hotel_LinearLayout).performClick();
        TestSupport.waitFor(() -> RechargesFragment2.instance != null && RechargesFragment2.instance.pager != null
                && RechargesFragment2.instance.pager.getAdapter() != null);
        RechargesFragment2 travel = RechargesFragment2.instance;
        assertEquals(2, travel.pager.getCurrentItem());
        assertEquals("5000.00", travel.amountText.getText().toString());
        assertEquals("Hotel", travel.pager.getAdapter().getPageTitle(2).toString());
        assertTrue(texts(travel.pager).contains("This feature will be enabled soon"));

        // A stored balance of 1200 is expected as "1200.00" on the hub that drawer row 1 creates.
        server.store().user(TestSupport.RETAILER).put("balance", 1200);
        drawer(1);
        TestSupport.waitFor(() -> RechargesFragment2.instance != travel
                && "1200.00".equals(RechargesFragment2.instance.amountText.getText().toString()));

        // a balance reply without its user data stops the spinner and says so
        backend.Method userBal = server.methods.get("UserBal");
        // This reply carries a success status but no user data. The finally block restores the
        // real handler even when the assertion fails, so later steps use the normal balance call
        // again.
        server.methods.put("UserBal", (req, store) -> new JSONObject().put("ResultStatus", 1));
        try {
            assertEquals("Sorry we are unable to process your request at the moment, Please try later.", message(() -> drawer(1)));
        } finally {
            server.methods.put("UserBal", userBal);
        }
        // Read after the error message appears, so the spinner must already have been hidden on
        // this path.
        assertEquals(View.GONE, RechargesFragment2.instance.getView().findViewById(R.id.recharges_progressBar).getVisibility());
    }

    @Test
    public void prepaidSpecialRechargeWithBrowsedPlan() throws Exception {
        // A mobile number, operator BSNL and the "special" recharge type are set before browsing
        // plans. The type radios only become visible once BSNL is chosen.
        main.findViewById(R.id.home_prepaid_LinearLayout).performClick();
        RechargesFragment hub = hub();
        MobileFragment mobile = page(() -> MobileFragment.instance);
        View form = mobile.getView();
        mobile.mobileEditText.setText("9876512345");
        form.findViewById(R.id.tab1_operators).performClick();
        choose("BSNL");
        assertEquals(View.VISIBLE, form.findViewById(R.id.tab1_rechargetyperadio).getVisibility());
        form.findViewById(R.id.tab1_radio_special).performClick();

        form.findViewById(R.id.tab1_browsePlansBtn).performClick();
        // The plans screen opens with BSNL already set, but with no circle. Plans are only fetched
        // after a circle is picked and the browse button is pressed.
        BrowsePlansActivity plans = open(BrowsePlansActivity.class);
        assertEquals("BSNL", ((TextView) plans.findViewById(R.id.browse_operators)).getText().toString());
        plans.findViewById(R.id.browse_circle).performClick();
        choose("Andhra Pradesh");
        ViewPager pager = plans.findViewById(R.id.browse_pager);
        plans.findViewById(R.id.browse_browsePlansBtn).performClick();
        // The pager has no adapter until the plan reply arrives, so the wait doubles as a wait for
        // the server.
        TestSupport.waitFor(() -> pager.getAdapter() != null);
        assertEquals("Special", pager.getAdapter().getPageTitle(1).toString());
        ((ViewGroup) ((ViewGroup) plans.findViewById(R.id.browse_tabs)).getChildAt(0)).getChildAt(1).performClick();
        idle();
        View row = row(plans, 1, 0);
        assertEquals("Rs 187", ((TextView) row.findViewById(R.id.plan_item_amountBtn)).getText().toString());
        // Picking a plan copies its amount (187) into the mobile form and finishes the plans
        // screen.
        row.findViewById(R.id.plan_item_amountBtn).performClick();
        assertEquals("187", mobile.amountEditText.getText().toString());
        assertTrue(plans.isFinishing());

        form.findViewById(R.id.tab1_proceed).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("BSNL Special", text(confirm, R.id.confirm_operator_tv));
        assertEquals("9876512345", text(confirm, R.id.confirm_number_tv));
        assertEquals("Rs.187", text(confirm, R.id.confirm_amount_tv));
        // The confirmation dialog labels the operator with the recharge type ("BSNL Special") and
        // shows the amount as "Rs.187". The success message follows the server's reply.
        assertEquals("Recharge with Rs.187 is Success", message(() -> confirm.findViewById(R.id.confirm_proceedBtn).performClick()));
        // 5000 - 187 = 4813, shown on the same hub instance. After success the form's operator
        // label returns to its placeholder.
        assertEquals("4813.00", hub.amountTv.getText().toString());
        assertEquals("Mobile Operator", ((TextView) form.findViewById(R.id.tab1_operators)).getText().toString());
        // The first stored transaction holds the number, the operator and the amount with two
        // decimals (187.00).
        JSONObject txn = server.store().txns.get(0);
        assertEquals("9876512345 BSNL 187.00", txn.getString("rNum") + " " + txn.getString("rOpt") + " " + txn.getString("txnAmt"));
    }

    @Test
    public void dthRechargeWithPlanAndChannelList() throws Exception {
        // The DTH tile opens the hub on page 1, where DthFragment is the form.
        main.findViewById(R.id.home_dth_LinearLayout).performClick();
        RechargesFragment hub = hub();
        assertEquals(1, hub.viewPager.getCurrentItem());
        DthFragment dth = page(() -> DthFragment.currentInstance);
        View form = dth.getView();
        dth.customerIdField.setText("1023456789");
        form.findViewById(R.id.tab2_dthproviders).performClick();
        choose("Tata Play");

        form.findViewById(R.id.tab2_browsePlansBtn).performClick();
        BrowsePlansActivity plans = open(BrowsePlansActivity.class);
        assertEquals("Tata Play", ((TextView) plans.findViewById(R.id.browse_operators)).getText().toString());
        plans.findViewById(R.id.browse_circle).performClick();
        choose("South India");
        // This edits the stored plan data before the fetch: the third South India plan under key
        // "51" loses its language field. The fetched list therefore includes a plan without one,
        // alongside the three titles checked below.
        server.store().data("recharge").getJSONObject("dthPlans").getJSONObject("51").getJSONArray("SI")
                .getJSONObject(2).remove("package_language");
        ViewPager pager = plans.findViewById(R.id.browse_pager);
        plans.findViewById(R.id.browse_browsePlansBtn).performClick();
        TestSupport.waitFor(() -> pager.getAdapter() != null);
        assertEquals("Telugu Tamil Common", pager.getAdapter().getPageTitle(0) + " " + pager.getAdapter().getPageTitle(1)
                + " " + pager.getAdapter().getPageTitle(2));
        View row = row(plans, 0, 0);
        assertEquals("Telugu Basic HD", ((TextView) row.findViewById(R.id.dth_plan_item_pkgNameTv)).getText().toString());

        // The latest dialog is remembered so the wait below can tell the channel dialog apart from
        // earlier dialogs and from a progress dialog with no list.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        row.findViewById(R.id.dth_plan_item_showChannelsBtn).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.channels_listView) != null);
        AlertDialog channels = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter list = ((ListView) channels.findViewById(R.id.channels_listView)).getAdapter();
        // The plan's channel list has two entries. Entry 1 shows name and genre separately, joined
        // here with a space.
        assertEquals(2, list.getCount());
        View channel = list.getView(1, null, null);
        assertEquals("TV9 Telugu News", ((TextView) channel.findViewById(R.id.channel_item_nameTV)).getText() + " "
                + ((TextView) channel.findViewById(R.id.channel_item_genreTV)).getText());
        ImageView logo = channel.findViewById(R.id.channel_item_logoIV);
        // The logo is loaded asynchronously, so its drawable is polled instead of read at once.
        TestSupport.waitFor(() -> logo.getDrawable() != null);
        channels.findViewById(R.id.channels_closeBtn).performClick();
        assertTrue(!channels.isShowing());

        // Choosing the plan copies 285 into the DTH form and finishes the plans screen. 5000 - 285
        // = 4715 is then expected after the recharge.
        row.findViewById(R.id.dth_plan_item_amountBtn).performClick();
        assertEquals("285", dth.amountField.getText().toString());
        assertTrue(plans.isFinishing());
        form.findViewById(R.id.tab2_proceedbtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tata Play", text(confirm, R.id.confirm_operator_tv));
        assertEquals("Recharge with Rs.285 is Success", message(() -> confirm.findViewById(R.id.confirm_proceedBtn).performClick()));
        assertEquals("4715.00", hub.amountTv.getText().toString());
        // A successful DTH recharge clears the customer id field.
        assertEquals("", dth.customerIdField.getText().toString());
    }

    @Test
    public void dthNewConnectionByBoxTypeAndForm() throws Exception {
        // The subscription tile opens the hub on DthSubPlansFragment, the new-connection page.
        main.findViewById(R.id.home_dthsub_LinearLayout).performClick();
        hub();
        DthSubPlansFragment sub = page(() -> DthSubPlansFragment.instance);
        View page = sub.getView();
        // Before the operator is picked, the fourth stored plan under "61" gets a package name
        // with no validity part. The assertion below shows its validity view stays empty.
        server.store().data("recharge").getJSONObject("dthSubPlans").getJSONArray("61").getJSONObject(3)
                .put("sub_product", "Tamil Basic");
        page.findViewById(R.id.dthsub_providers).performClick();
        choose("Tata Play");
        // The box-type selector is hidden until the operator's plans arrive, so its visibility is
        // polled.
        TestSupport.waitFor(() -> page.findViewById(R.id.dthsub_boxtype).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.dthsub_boxtype).performClick();
        ListAdapter boxTypes = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals("HD Box SD Box", boxTypes.getItem(0) + " " + boxTypes.getItem(1));
        // Choosing "SD Box" narrows the list to that box's two plans. Row 0 is then clicked to
        // open the order form.
        choose("SD Box");
        ListView planList = page.findViewById(R.id.dthsub_planslist);
        assertEquals(2, planList.getAdapter().getCount());
        View plan = planList.getAdapter().getView(0, null, planList);
        assertEquals("Hindi Basic", ((TextView) plan.findViewById(R.id.dthplan_item_packageTv)).getText().toString());
        View noValidity = planList.getAdapter().getView(1, null, planList);
        assertEquals("Tamil Basic", ((TextView) noValidity.findViewById(R.id.dthplan_item_packageTv)).getText().toString()
                + ((TextView) noValidity.findViewById(R.id.dthplan_item_validityTv)).getText());
        plan.performClick();

        DTHSubActivity form = open(DTHSubActivity.class);
        assertEquals("SD Box", ((TextView) form.findViewById(R.id.dthsub_boxTypeTv)).getText().toString());
        assertEquals("Rs 1499", ((TextView) form.findViewById(R.id.dthsub_amountTv)).getText().toString());
        // Name, mobile, address and pincode all pass the form's checks. The success reply is
        // stored as a request with the plan's package key.
        fill(form, "Kiran Rao", "9876512345", "1 Main Road, Vijayawada", "520001");
        assertEquals("DTH Subscription processed successfully, DTH operator will contact you for further process.",
                message(() -> form.findViewById(R.id.dthsub_confirmBtn).performClick()));
        // The positive button finishes the form. After idle() the page has hidden the box-type
        // selector again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertEquals(View.GONE, page.findViewById(R.id.dthsub_boxtype).getVisibility());
        JSONObject request = server.store().data("dthsub_requests").getJSONArray("requests").getJSONObject(0);
        assertEquals("TP-SD-01 Kiran Rao 520001", request.getString("packageKey") + " " + request.getString("fullName")
                + " " + request.getString("pincode"));
        // 5000 - 1499 = 3501: the new connection is charged to the retailer's stored balance.
        assertEquals(3501.0, server.store().balance(server.store().user(TestSupport.RETAILER)), 0.001);
    }

    @Test
    public void paymentIsRefusedForBalanceSessionAndDetails() throws Exception {
        main.findViewById(R.id.home_prepaid_LinearLayout).performClick();
        hub();
        // The app reads its own balance and session key from the "C4UR" preferences, so editing
        // them drives the refusal paths without touching the server.
        android.content.SharedPreferences prefs = main.getSharedPreferences("C4UR", 0);
        int before = server.store().txns.size();
        prefs.edit().putString("balance", "100").commit();
        // With 100 stored and 299 asked, the app refuses with its own wording.
        assertEquals("You have insufficient balance to proceed", payMobile("299"));
        prefs.edit().putString("balance", "99999").commit();
        // With 99999 stored, the request gets past the app's check. 6000 is above the store's
        // 5000, so the refusal then comes with different wording.
        assertEquals("Your account has insufficient amount to process your request", payMobile("6000"));
        String key = prefs.getString("retkey", "");
        // A session key the server does not know is refused with the session message. The real key
        // is put back so the DTH request below is judged on its details alone.
        prefs.edit().putString("retkey", "stale").commit();
        assertEquals("Your session expired, please close and reopen the App once", payMobile("299"));
        prefs.edit().putString("retkey", key).commit();
        // a customer id the operator does not use
        DthFragment dth = page(() -> DthFragment.currentInstance);
        // A two-digit customer id passes the form's checks, which only require a non-empty value
        // and an amount of at least 1. It is refused after confirmation.
        dth.customerIdField.setText("12");
        dth.amountField.setText("200");
        dth.getView().findViewById(R.id.tab2_dthproviders).performClick();
        choose("Dish TV");
        dth.getView().findViewById(R.id.tab2_proceedbtn).performClick();
        assertEquals("Invalid Details are passed", message(() -> ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.confirm_proceedBtn).performClick()));
        // None of the four refused payments added a transaction or changed the stored balance.
        assertEquals(before, server.store().txns.size());
        assertEquals(5000.0, server.store().balance(server.store().user(TestSupport.RETAILER)), 0.001);
    }

    @Test
    public void formsShowValidationMessages() throws Exception {
        main.findViewById(R.id.home_prepaid_LinearLayout).performClick();
        hub();
        MobileFragment mobile = page(() -> MobileFragment.instance);
        View proceed = mobile.getView().findViewById(R.id.tab1_proceed);
        // Each proceed click stops at the first failing check, so the fields are fixed one at a
        // time: number, then empty amount, then an amount under 1, then the operator.
        mobile.mobileEditText.setText("12345");
        proceed.performClick();
        assertEquals("Not a valid Phone Number", mobile.mobileEditText.getError().toString());
        mobile.mobileEditText.setText("9876512345");
        proceed.performClick();
        assertEquals("Amount should't be empty", mobile.amountEditText.getError().toString());
        mobile.amountEditText.setText("0");
        proceed.performClick();
        assertEquals("Amount should't be less than Rs.1", mobile.amountEditText.getError().toString());
        mobile.amountEditText.setText("10");
        assertEquals("Select a mobile operator", message(proceed::performClick));

        DthFragment dth = page(() -> DthFragment.currentInstance);
        View dthProceed = dth.getView().findViewById(R.id.tab2_proceedbtn);
        // The DTH form checks the customer id first, then an empty amount, then an amount under 1,
        // then the operator.
        dthProceed.performClick();
        assertEquals("Enter Customer Id", dth.customerIdField.getError().toString());
        dth.customerIdField.setText("1023456789");
        dthProceed.performClick();
        assertEquals("Enter Amount", dth.amountField.getError().toString());
        dth.amountField.setText("0");
        dthProceed.performClick();
        assertEquals("Amount should't be less than Rs.1", dth.amountField.getError().toString());
        dth.amountField.setText("100");
        assertEquals("Select a DTH operator", message(dthProceed::performClick));

        // browse plans: selection checks, and an operator without plans
        mobile.getView().findViewById(R.id.tab1_browsePlansBtn).performClick();
        BrowsePlansActivity plans = open(BrowsePlansActivity.class);
        // The plans screen checks its selections with toasts, operator before circle.
        plans.findViewById(R.id.browse_browsePlansBtn).performClick();
        assertEquals("Please Select an Operator", ShadowToast.getTextOfLatestToast());
        plans.findViewById(R.id.browse_operators).performClick();
        choose("AIRCEL");
        plans.findViewById(R.id.browse_browsePlansBtn).performClick();
        assertEquals("Please Select a Circle", ShadowToast.getTextOfLatestToast());
        plans.findViewById(R.id.browse_circle).performClick();
        // AIRCEL in Delhi Metro has no plans. The selection view stays visible so another choice
        // can be made.
        choose("Delhi Metro");
        assertEquals("Sorry, No Plans available for now, Please try again later",
                message(() -> plans.findViewById(R.id.browse_browsePlansBtn).performClick()));
        assertEquals(View.VISIBLE, plans.findViewById(R.id.browse_view_selection).getVisibility());
        backend.Method rechargePlans = server.methods.get("RechargePlans");
        // A reply with a success status but no plan data gets the same message as an empty plan
        // list. The finally block restores the real handler.
        server.methods.put("RechargePlans", (req, store) -> new JSONObject().put("ResultStatus", 1));
        try {
            assertEquals("Sorry, No Plans available for now, Please try again later",
                    message(() -> plans.findViewById(R.id.browse_browsePlansBtn).performClick()));
        } finally {
            server.methods.put("RechargePlans", rechargePlans);
        }
        assertEquals(View.VISIBLE, plans.findViewById(R.id.browse_view_selection).getVisibility());

        // the new-connection form
        String plan = "{\"parent_name\":\"HD Box\",\"sub_product\":\"Hindi Smart HD|1 Month\",\"description\":\"\","
                + "\"amount\":\"1899\",\"package_key\":\"TP-HD-01\"}";
        // The order form is built directly from a plan JSON string, in the shape the plans list
        // passes on. Its amount of 1899 is used for the balance check at the end.
        DTHSubActivity form = Robolectric.buildActivity(DTHSubActivity.class,
                DTHSubActivity.createIntent(main, plan)).setup().get();
        View confirm = form.findViewById(R.id.dthsub_confirmBtn);
        // Each row breaks only field i, and its last column is the error expected on fields[i].
        // The fields are checked from name to pincode.
        String[][] cases = {{"Ki", "9876512345", "Road", "520001", "Name should't be less than 3 chars"},
                {"Kiran", "12345", "Road", "520001", "Invalid Phone Number"},
                {"Kiran", "9876512345", "", "520001", "Address should't be empty"},
                {"Kiran", "9876512345", "Road", "5200", "Invalid PinCode"}};
        int[] fields = {R.id.dthsub_nameEdt, R.id.dthsub_mobileEdt, R.id.dthsub_addressEdt, R.id.dthsub_pincodeEdt};
        for (int i = 0; i < cases.length; i++) {
            fill(form, cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
            confirm.performClick();
            assertEquals(cases[i][4], ((EditText) form.findViewById(fields[i])).getError().toString());
        }
        fill(form, "Kiran", "9876512345", "Road", "520001");
        // With 1000 stored and the plan costing 1899, the form refuses before sending anything.
        main.getSharedPreferences("C4UR", 0).edit().putString("balance", "1000").commit();
        assertEquals("You have insufficient balance to proceed", message(confirm::performClick));
    }

    @Test
    public void offlineHubHidesBannersAndShowsNotice() {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before drawer row 0 builds a new hub, so that hub sees no
        // connection from the start.
        shadowOf(cm).setActiveNetworkInfo(null);
        drawer(0);
        RechargesFragment hub = hub();
        View page = hub.getView();
        assertEquals(View.GONE, page.findViewById(R.id.recharges_adview).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.recharges_adview2).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.recharges_no_internet).getVisibility());
    }

    /** Fills the mobile form for Jio and confirms; returns the message shown. */
    private String payMobile(String amount) {
        MobileFragment mobile = page(() -> MobileFragment.instance);
        mobile.mobileEditText.setText("9876512345");
        mobile.amountEditText.setText(amount);
        mobile.getView().findViewById(R.id.tab1_operators).performClick();
        choose("Jio");
        mobile.getView().findViewById(R.id.tab1_proceed).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        return message(() -> confirm.findViewById(R.id.confirm_proceedBtn).performClick());
    }

    /**
     * Sets the four input fields of the new-connection form in the order its checks run: name,
     * mobile, address, pincode.
     */
    private static void fill(Activity form, String name, String mobile, String address, String pincode) {
        ((EditText) form.findViewById(R.id.dthsub_nameEdt)).setText(name);
        ((EditText) form.findViewById(R.id.dthsub_mobileEdt)).setText(mobile);
        ((EditText) form.findViewById(R.id.dthsub_addressEdt)).setText(address);
        ((EditText) form.findViewById(R.id.dthsub_pincodeEdt)).setText(pincode);
    }

    private Fragment container() {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /**
     * Clicks a drawer row with position and id both set to row. idle() lets the click's work run,
     * such as a fragment replacement.
     */
    private void drawer(int row) {
        ListView list = main.findViewById(R.id.activity_main_drawerList);
        // No row view is passed, so only the list's item-click listener receives position and id.
        list.performItemClick(null, row, row);
        idle();
    }

    /** The recharge hub shown in the main container, once its tabs are set up. */
    private RechargesFragment hub() {
        // The hub's pager and adapter are set up after the fragment is attached, so all three are
        // polled.
        TestSupport.waitFor(() -> container() instanceof RechargesFragment && ((RechargesFragment) container()).viewPager != null
                && ((RechargesFragment) container()).viewPager.getAdapter() != null);
        return (RechargesFragment) container();
    }

    /** The page a static field of its class points at, once the pager has created it. */
    private static <T> T page(Supplier<T> instance) {
        // Pager pages are created lazily. Polling the supplier waits until the wanted page has set
        // its static field.
        TestSupport.waitFor(() -> instance.get() != null);
        return instance.get();
    }

    /** Starts the activity main (or a page of it) asked for last, as the system would. */
    private <T extends Activity> T open(Class<T> type) {
        T activity = TestSupport.next(type);
        // idle() runs the new activity's pending work before callers read its views.
        idle();
        return activity;
    }

    /** Row of the plans list on a page of the browse-plans pager. */
    private static View row(BrowsePlansActivity plans, int page, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>". For page 1
        // of the browse pager that is "android:switcher:" + R.id.browse_pager + ":1".
        Fragment tab = plans.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.browse_pager + ":" + page);
        ListView list = tab.getView().findViewById(R.id.planTab_plans_ListView);
        // A fresh row view is built from the adapter, so clicks on it reach the listeners the
        // adapter attaches there.
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks the entry named item in the list dialog shown last. */
    private static void choose(String item) {
        // Works only on the list dialog shown last. Items are compared through their string form,
        // so the adapter may hold any type whose text matches.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (item.equals(String.valueOf(adapter.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        // Fails the test when no entry matches, naming the missing item.
        fail(item + " is not offered");
    }

    /** Runs action and returns the message of the dialog it leads to (after any server reply). */
    private static String message(Runnable action) {
        // The dialog shown before the action is remembered, so an older dialog with a message is
        // never taken as the answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        // The wait ends only on a newer dialog with a non-empty message. The assertNotSame below
        // repeats that check once the wait has returned.
        TestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // (the "Please wait..." progress dialog has no message)
            return d != before && d != null && shadowOf(d).getMessage() != null && shadowOf(d).getMessage().length() > 0;
        });
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(before, shown);
        return shadowOf(shown).getMessage().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        // Reads a TextView inside a dialog's custom layout, such as the operator, number and
        // amount on the confirmation dialog.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Texts of the visible TextViews under view. */
    private static String texts(View view) {
        // A view that is not visible contributes nothing, and neither do its children. Text on a
        // hidden page therefore cannot satisfy a contains check.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder all = new StringBuilder();
        // Each TextView adds its text plus a newline, and groups add their children's texts in
        // child order.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

}
