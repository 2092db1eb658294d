/*
 * Robolectric tests for wallet top-up through the Add Money page and its five tabs, for the bank
 * deposit form, and for the ticket payment screen started for a bus booking, checked against the
 * backend store and the PayU request the app builds. setUp clears the static instance fields of
 * the payment fragments and activities, because topUp and ticketPayment wait for those fields to
 * be set and a value left from an earlier test would end the wait too soon. It also wraps the
 * backend's PayHash method so each hash request is recorded before the original handler answers. A
 * test logs in with home, opens a page, fills a tab, and then confirmAndPay proceeds, runs the
 * PayU activity the app starts and hands its result back.
 */
package com.welvatec.C4uRetailer;

import static com.welvatec.C4uRetailer.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.payu.custombrowser.CustomBrowser;
import com.payu.india.Model.PayuConfig;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.PayUPaymentsActivity;
import com.welvatec.C4uRetailer.activity.SeamlessPaymentActivity;
import com.welvatec.C4uRetailer.activity.Bus.BusReviewBookingActivity;
import com.welvatec.C4uRetailer.activity.Flight.FlightReviewBookingActivity;
import com.welvatec.C4uRetailer.fragment.BankTransferFragment;
import com.welvatec.C4uRetailer.fragment.CardFragment;
import com.welvatec.C4uRetailer.fragment.HomeFragment;
import com.welvatec.C4uRetailer.fragment.NetBankingFragment;
import com.welvatec.C4uRetailer.fragment.OrdersFragment;
import com.welvatec.C4uRetailer.fragment.PaymentSeamlessFragment;
import com.welvatec.C4uRetailer.fragment.UpiFragment;
import com.welvatec.C4uRetailer.fragment.WalletsFragment;
import com.welvatec.C4uRetailer.widget.DatePickerFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;
import backend.Method;

/**
 * Wallet top-up (Add Money: drawer row 6 / home money tile), its bank deposit report tab, and the
 * bus/flight ticket shortfall payment, against the backend replacement
 * (stubs/server/backend/PaymentMethods.java, data stubs/data/payments.json) and the PayU stand-in
 * (stubs/payu), which answers every payment unpaid unless a test calls
 * CustomBrowser.answerNextPaymentPaid(true).
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * The message shown after a payment comes back unpaid; tests wait for it to know the result
     * has been handled.
     */
    private static final String FAILED = "Payment Failed, please try with other payment option";

    /**
     * The backend whose store holds balances and transactions, and whose method table setUp
     * patches and tearDown restores.
     */
    private BackendServer backend;
    private Context app;
    private MainActivity main;
    /**
     * The original PayHash handler, kept so the recording wrapper can delegate to it and tearDown
     * can put it back.
     */
    private Method payHash;
    /** PayHash requests the app sent, in order. */
    private final List<JSONObject> hashRequests = new ArrayList<>();

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // These fields are static, so they outlive a test; clearing them makes the waits below see
        // only fragments made in this test.
        PaymentSeamlessFragment.activeInstance = null;
        BankTransferFragment.instance = null;
        CardFragment.currentInstance = null;
        NetBankingFragment.instance = null;
        UpiFragment.currentInstance = null;
        WalletsFragment.currentInstance = null;
        SeamlessPaymentActivity.instance = null;
        BusReviewBookingActivity.instance = null;
        FlightReviewBookingActivity.instance = null;
        payHash = backend.methods.get("PayHash");
        // The wrapper records the request under the list's lock and then returns whatever the
        // original handler returns, so the app sees no difference.
        backend.methods.put("PayHash", (req, store) -> {
            synchronized (hashRequests) {
                hashRequests.add(req);
            }
            return payHash.call(req, store);
        });
    }

    @After
    public void tearDown() {
        // Sets the next PayU answer back to unpaid so a paid answer left unused by a test does not
        // carry into the next one.
        CustomBrowser.answerNextPaymentPaid(false);
        // Checked for null because setUp may have failed before saving the handler.
        if (payHash != null) backend.methods.put("PayHash", payHash);
    }

    // ---- driving the screens ----

    private static String text(View root, int id) {
        // Reads the text of a TextView found under root; the cast fails if the id belongs to
        // another kind of view.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitMessage(String expected) {
        // Polls until the latest message equals the expected text exactly, so a message that only
        // begins the same way does not match.
        TestSupport.waitFor(() -> expected.equals(TestSupport.latestMessage()));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private Fragment container() {
        // The fragment shown in the main container, used to see which page is open.
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /** Logs the user in and waits for home, whose balance call stores the session key and KYC state. */
    private void home(String user) {
        TestSupport.loginAs(app, user);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty stored key means home's balance call has not answered yet, so pages that depend
        // on the session or KYC state would not be ready.
        TestSupport.waitFor(() -> container() instanceof HomeFragment
                && app.getSharedPreferences("C4UR", 0).getString("retkey", "").length() > 0);
        // Each call takes one started-for-result intent off the queue, so the loop empties it and
        // confirmAndPay later finds only the PayU start.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // the phone-state permission request
        }
    }

    /** Opens Add Money (drawer row 6 or the home money tile); waits for its pages and PayOptions. */
    private PaymentSeamlessFragment topUp(boolean fromDrawer) {
        // Drawer row 6 and the home money tile both lead to the same page; tests use both paths.
        if (fromDrawer) ((ListView) main.findViewById(R.id.activity_main_drawerList)).performItemClick(null, 6, 6);
        else main.findViewById(R.id.home_money_LinearLayout).performClick();
        // Waits for every tab to exist, the net banking spinner to have banks, and the bank
        // percentage label to show its first value, which shows that PayOptions has answered.
        TestSupport.waitFor(() -> container() instanceof PaymentSeamlessFragment && BankTransferFragment.instance != null
                && CardFragment.currentInstance != null && WalletsFragment.currentInstance != null
                && UpiFragment.currentInstance != null && banks(NetBankingFragment.instance) > 0
                && "3.25%".equals(text(main.getWindow().getDecorView(), R.id.seamless_bank_percentageTv)));
        return (PaymentSeamlessFragment) container();
    }

    private static int banks(NetBankingFragment nb) {
        // Zero while the net banking tab has no view or no adapter yet, so the wait above keeps
        // polling.
        if (nb == null || nb.getView() == null) return 0;
        Spinner spinner = nb.getView().findViewById(R.id.nb_banks_spinner);
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    /** Taps a tab of the strip in the activity. */
    private static void tab(Activity a, int i) {
        ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(i).performClick();
        idle();
    }

    private static void amount(EditText field, String value) {
        // Focus comes first so that the text change is handled as user input on that field.
        field.requestFocus();
        field.setText(value);
        idle();
    }

    /**
     * Checks the confirm dialog, proceeds, and runs the PayU screen the host starts; its answer goes
     * back to the host as the system would return it. Returns the payment the PayU screen got.
     */
    private PayuConfig confirmAndPay(Activity host, String shownAmount, String shownMode) {
        // The confirm dialog is a custom layout, read through its window's decor view.
        View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(shownAmount, text(confirm, R.id.confirm_amount_tv));
        assertEquals(shownMode, text(confirm, R.id.confirm_mode_tv));
        confirm.findViewById(R.id.confirm_proceedBtn).performClick();
        // The app starts PayU for a result; peeking first means the intent is not taken off the
        // queue before it has arrived.
        TestSupport.waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(PayUPaymentsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The PayU configuration travels in the intent as a parcelable extra; it holds the form
        // post the app built.
        PayuConfig config = started.intent.getParcelableExtra("payuConfig");
        // Only create() runs, which is enough for this activity to answer and finish, as the next
        // assertion checks.
        PayUPaymentsActivity payu = Robolectric.buildActivity(PayUPaymentsActivity.class, started.intent).create().get();
        assertTrue(payu.isFinishing());
        // The PayU activity's result code and data are delivered to the host as its
        // onActivityResult.
        shadowOf(host).receiveResult(started.intent, shadowOf(payu).getResultCode(), shadowOf(payu).getResultIntent());
        idle();
        return config;
    }

    private JSONObject lastHashRequest() {
        synchronized (hashRequests) {
            // The newest PayHash request; it throws if the app has sent none.
            return hashRequests.get(hashRequests.size() - 1);
        }
    }

    /** Types the card number digit by digit, as a person does (the BIN lookup runs at six digits). */
    private static void typeCard(CardFragment card, String digits) {
        // Appending one character at a time makes the field's watcher see each length, so
        // formatting and the lookup at six digits run as they do for a person.
        for (char c : digits.toCharArray()) card.cardNumberEdt.append(String.valueOf(c));
        idle();
    }

    /** Opens the expiry picker from the month field and sets a month and year. */
    private static void pickExpiry(Activity a, CardFragment card, int month, int year) {
        card.expiryMonthEdt.performClick();
        idle();
        FragmentManager fm = ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager();
        // The expiry picker is a dialog fragment tagged "DatePicker" holding two NumberPickers,
        // not a framework date picker.
        Dialog d = ((DatePickerFragment) fm.findFragmentByTag("DatePicker")).getDialog();
        ((NumberPicker) d.findViewById(R.id.card_expiry_month_picker)).setValue(month);
        ((NumberPicker) d.findViewById(R.id.card_expiry_year_picker)).setValue(year);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A Maestro card of a BIN that needs no expiry or CVV: the post builder refuses it, with its reason. */
    private static void refusedWithoutExpiry(CardFragment card) {
        typeCard(card, "5047740000000000001");
        // The pay button is enabled for this number without expiry or CVV, so the refusal has to
        // come later, from the post builder after proceed.
        assertTrue(card.getView().findViewById(R.id.card_paynow_btn).isEnabled());
        card.getView().findViewById(R.id.card_paynow_btn).performClick();
        // Proceeding from the confirm dialog is what reaches the post builder and its refusal.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_proceedBtn).performClick();
        waitMessage("Card number and expiry are required");
        press(DialogInterface.BUTTON_POSITIVE);
        // Clears the number so the caller can type the next card from an empty field.
        card.cardNumberEdt.setText("");
    }

    private static String category(CardFragment card) {
        try {
            // cardCategory is private, so reflection reads the value the BIN lookup stored.
            java.lang.reflect.Field f = CardFragment.class.getDeclaredField("cardCategory");
            f.setAccessible(true);
            return (String) f.get(card);
        } catch (ReflectiveOperationException e) {
            // A missing field or denied access fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    private static int thisYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    private static String postValue(PayuConfig config, String name) {
        // Splits the form post on "&" and returns the raw, still URL-encoded value of the named
        // field, or null when the field is absent.
        for (String pair : config.getData().split("&")) if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        return null;
    }

    /** The ticket payment screen, started with the extras the bus review screen sends. */
    private SeamlessPaymentActivity ticketPayment(String amount) {
        // These two extras are what the screen reads for the amount due and where the payment came
        // from.
        Intent intent = new Intent(app, SeamlessPaymentActivity.class).putExtra("AmountToPay", amount).putExtra("CallingMtd", "Bus");
        SeamlessPaymentActivity pay = Robolectric.buildActivity(SeamlessPaymentActivity.class, intent).setup().get();
        // The ticket screen has no bank transfer tab, so that fragment is not waited for.
        TestSupport.waitFor(() -> banks(NetBankingFragment.instance) > 0 && CardFragment.currentInstance != null
                && UpiFragment.currentInstance != null && WalletsFragment.currentInstance != null);
        return pay;
    }

    // ---- jobs ----

    @Test
    public void topUpPagePreviewsBonusAndShowsBankOffers() {
        home(TestSupport.RETAILER);
        PaymentSeamlessFragment page = topUp(true);
        View v = page.getView();
        String[] titles = {"Bank Transfer", "Net Banking", "Credit/Debit Cards", "Wallets", "UPI"};
        // The pager's titles fix the tab order that tab(main, i) relies on: 1 net banking, 2
        // cards, 3 wallets, 4 UPI.
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], page.viewPager.getAdapter().getPageTitle(i));

        // online at the user's percentage (3), bank transfer at the 50000-99999 slab (3.5)
        amount(v.findViewById(R.id.seamless_amount), "60000");
        // 60000 × 3% = 1800 bonus, so the total is 61800.
        assertEquals("3.0%", text(v, R.id.seamless_percentageTv));
        assertEquals("₹1800.0", text(v, R.id.seamless_bonusTv));
        assertEquals("₹61800.0", text(v, R.id.seamless_totalAmtTv));
        // each label stands in the row of its values
        View total = v.findViewById(R.id.seamless_totalAmtTv);
        // The labels are the first column of the table row, and each value sits at the same index
        // in its own column.
        ViewGroup column = (ViewGroup) total.getParent();
        ViewGroup labels = (ViewGroup) ((ViewGroup) column.getParent()).getChildAt(0);
        assertEquals("Total", ((TextView) labels.getChildAt(column.indexOfChild(total))).getText().toString());
        assertEquals("3.5%", text(v, R.id.seamless_bank_percentageTv));
        // The bank transfer column uses its own slab: 60000 × 3.5% = 2100, total 62100.
        assertEquals("₹2100.0", text(v, R.id.seamless_bank_bonusTv));
        assertEquals("₹62100.0", text(v, R.id.seamless_bank_totalAmtTv));
        // The amount typed on the page is copied into the bank transfer form.
        assertEquals("60000", text(BankTransferFragment.instance.getView(), R.id.bTransfer_amount));
        // below 1000 the lowest slab applies; the Net Banking tab shows only the online column
        amount(v.findViewById(R.id.seamless_amount), "800");
        assertEquals("3.25%", text(v, R.id.seamless_bank_percentageTv));
        // 800 falls below the first slab, so the lowest rate applies: 800 × 3.25% = 26.
        assertEquals("₹26.0", text(v, R.id.seamless_bank_bonusTv));
        tab(main, 1);
        // On the net banking tab the bank transfer column is hidden but keeps its space, as
        // INVISIBLE does.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.seamless_bankTv).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.seamless_onlineTv).getVisibility());

        v.findViewById(R.id.seamless_viewOffers_layout).performClick();
        idle();
        View offers = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TableLayout table = offers.findViewById(R.id.bOffers_tableLayout);
        // A header row plus one row for each of the five slabs.
        assertEquals(1 + 5, table.getChildCount());
        ViewGroup row = (ViewGroup) table.getChildAt(2);
        // Row 2 is the second slab; columns 0, 2 and 4 hold its lower bound, upper bound and rate.
        assertEquals("Rs. 50000", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Rs. 99999", ((TextView) row.getChildAt(2)).getText().toString());
        assertEquals("3.5%", ((TextView) row.getChildAt(4)).getText().toString());
        // Picking a bank in the offers dialog shows that bank's details there.
        offers.findViewById(R.id.bOffers_radio_SBI).performClick();
        assertTrue(text(offers, R.id.bOffers_bankDetailsTv).contains("SBIN0000002"));
        // the same company bank is chosen on the Bank Transfer tab
        View bt = BankTransferFragment.instance.getView();
        // The choice is also made on the bank transfer tab; the two views show different account
        // details for the same bank.
        assertTrue(((RadioButton) bt.findViewById(R.id.bTransfer_radio_SBI)).isChecked());
        assertTrue(text(bt, R.id.bTransfer_bankDetailsTv).contains("SBIN0007955"));
        offers.findViewById(R.id.bOffers_closeBtn).performClick();
        idle();
        // The close button dismisses the offers dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cardPaymentEndsUnpaidAndOrderStatusOpensStatement() throws Exception {
        home(TestSupport.RETAILER);
        PaymentSeamlessFragment page = topUp(false);
        amount(page.getView().findViewById(R.id.seamless_amount), "5000");
        tab(main, 2);
        CardFragment card = CardFragment.currentInstance;
        View v = card.getView();
        Button pay = v.findViewById(R.id.card_paynow_btn);
        // A card refused for missing expiry is tried first, so the later success also shows the
        // form recovers from that refusal.
        refusedWithoutExpiry(card);
        typeCard(card, "4111111111111111");
        // The number is shown in groups of four, while the post further down carries it without
        // spaces.
        assertEquals("4111 1111 1111 1111", card.cardNumberEdt.getText().toString());
        // Card category "CC" comes back from the BIN lookup a while after the sixth digit, so it
        // is waited for.
        TestSupport.waitFor(() -> "CC".equals(category(card)));   // the BIN lookup's answer
        pickExpiry(main, card, 12, thisYear() + 2);
        assertEquals("12", card.expiryMonthEdt.getText().toString());
        assertEquals(String.valueOf(thisYear() + 2), card.expiryYearEdt.getText().toString());
        // The button stays disabled until CVV and name are filled as well.
        assertFalse(pay.isEnabled());
        card.cvvEdt.setText("123");
        card.nameEdt.setText("Ravi Kumar");
        assertTrue(pay.isEnabled());

        pay.performClick();
        PayuConfig config = confirmAndPay(main, "Rs.5000", "Card");
        JSONObject req = lastHashRequest();
        // The hash request carries the payment mode, the amount and a udf3 of "wallet" for a
        // top-up.
        assertEquals("CC", req.getString("pMode"));
        assertEquals("5000", req.getString("pAmt"));
        assertEquals("wallet", req.getString("udf3"));
        assertEquals("4111111111111111", postValue(config, "ccnum"));
        assertEquals("12", postValue(config, "ccexpmon"));
        // The post's hash is 128 lowercase hex digits.
        assertTrue(postValue(config, "hash").matches("[0-9a-f]{128}"));

        waitMessage(FAILED);
        // An unpaid answer leaves the balance at its starting 5000.
        assertEquals(5000.0, backend.store().balance(backend.store().user(TestSupport.RETAILER)), 0.001);
        // The negative button of the failure dialog opens the order status page.
        press(DialogInterface.BUTTON_NEGATIVE);   // Show Order Status
        TestSupport.waitFor(() -> container() instanceof OrdersFragment);
        // That page is the history fragment, started with the account statement as its type.
        assertEquals("AccountStatement", container().getArguments().getString("ordersType"));
    }

    @Test
    public void netBankingPaymentEndsUnpaid() throws Exception {
        home(TestSupport.RETAILER);
        PaymentSeamlessFragment page = topUp(true);
        amount(page.getView().findViewById(R.id.seamless_amount), "2500");
        tab(main, 1);
        View v = NetBankingFragment.instance.getView();
        Spinner spinner = v.findViewById(R.id.nb_banks_spinner);
        // Ten banks from PayOptions, in the order the spinner lists them.
        assertEquals(10, spinner.getAdapter().getCount());
        assertEquals("Axis Bank", spinner.getAdapter().getItem(0));
        spinner.setSelection(8);   // "Union Bank of India"
        // The selection is also passed to the listener directly, so the fragment records the bank
        // without depending on the spinner to fire it.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 8, 8);
        v.findViewById(R.id.nb_paynow_btn).performClick();
        PayuConfig config = confirmAndPay(main, "Rs.2500", "NetBanking");
        assertEquals("NB", postValue(config, "pg"));
        // The chosen bank's code is posted with pg NB.
        assertEquals("UBIB", postValue(config, "bankcode"));
        waitMessage(FAILED);

        // a quick tile pays at once with its bank
        v.findViewById(R.id.nb_hdfc_layout).performClick();
        config = confirmAndPay(main, "Rs.2500", "NetBanking");
        assertEquals("HDFB", postValue(config, "bankcode"));
        waitMessage(FAILED);
    }

    @Test
    public void walletPaymentEndsUnpaid() throws Exception {
        home(TestSupport.RETAILER);
        PaymentSeamlessFragment page = topUp(true);
        amount(page.getView().findViewById(R.id.seamless_amount), "1500");
        tab(main, 3);
        View v = WalletsFragment.currentInstance.getView();
        // The phone field is prefilled with the user's mobile.
        assertEquals("9876543210", text(v, R.id.wallets_phone_edt));
        v.findViewById(R.id.wallets_paynow_btn).performClick();
        // Pay with no wallet picked is refused before any confirm dialog.
        waitMessage("Please select a wallet to pay");
        press(DialogInterface.BUTTON_POSITIVE);
        v.findViewById(R.id.wallets_radio_phonepe).performClick();
        v.findViewById(R.id.wallets_paynow_btn).performClick();
        PayuConfig config = confirmAndPay(main, "Rs.1500", "Wallets");
        // Wallets are posted as pg CASH with the wallet's code as bankcode.
        assertEquals("CASH", postValue(config, "pg"));
        assertEquals("PHONEPE", postValue(config, "bankcode"));
        waitMessage(FAILED);
    }

    @Test
    public void upiPaymentEndsUnpaid() throws Exception {
        home(TestSupport.RETAILER);
        PaymentSeamlessFragment page = topUp(true);
        amount(page.getView().findViewById(R.id.seamless_amount), "3000");
        tab(main, 4);
        View v = UpiFragment.currentInstance.getView();
        v.findViewById(R.id.upi_paynow_btn).performClick();
        waitMessage("Please Enter VPA");
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) v.findViewById(R.id.upi_vpa_edt)).setText("ravi@ok@bank");
        v.findViewById(R.id.upi_paynow_btn).performClick();
        waitMessage("Please Enter Valid VPA");
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) v.findViewById(R.id.upi_vpa_edt)).setText("ravi.kumar@okaxis");
        v.findViewById(R.id.upi_paynow_btn).performClick();
        PayuConfig config = confirmAndPay(main, "Rs.3000", "UPI");
        // The hash request uses the lower-case mode "upi", while the post's pg is "UPI".
        assertEquals("upi", lastHashRequest().getString("pMode"));
        assertEquals("UPI", postValue(config, "pg"));
        // The VPA is URL-encoded in the post, so it is decoded before comparing.
        assertEquals("ravi.kumar@okaxis", java.net.URLDecoder.decode(postValue(config, "vpa"), "UTF-8"));
        waitMessage(FAILED);
    }

    /** The bank deposit form: bank picker, transfer type, id, date picker, amount. */
    private static void fillDeposit(View bt, String bank, String txnId, int daysAgo, String amount) {
        // A null bank keeps the bank already chosen on the form.
        if (bank != null) {
            bt.findViewById(R.id.bTransfer_bankNameBtn).performClick();
            idle();
            ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            int pos = 0;
            while (!bank.equals(list.getAdapter().getItem(pos))) pos++;
            list.performItemClick(null, pos, pos);
            idle();
        }
        RadioButton neft = bt.findViewById(R.id.bTransfer_radio_NEFT);
        // The NEFT radio asks whether the transfer was already made only when it is being checked;
        // once checked, the step is skipped.
        if (!neft.isChecked()) {
            neft.performClick();
            idle();
            assertEquals("Did you already paid the amount to our HDFC/ICICI/SBI/ANDB account and received the "
                    + "transaction id?", TestSupport.latestMessage());
            press(DialogInterface.BUTTON_POSITIVE);   // "Yes, I have"
        }
        ((EditText) bt.findViewById(R.id.bTransfer_bankTxnIdEdt)).setText(txnId);
        // Zero days ago skips the date picker and leaves whatever date the form holds, or none.
        if (daysAgo > 0) {
            bt.findViewById(R.id.bTransfer_txnDateTv).performClick();
            idle();
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, -daysAgo);
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DAY_OF_MONTH));
            idle();
            // The label shows the date as dd-MMM-yyyy in US month names, unlike the yyyy-MM-dd
            // used elsewhere.
            assertEquals(new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(c.getTime()), text(bt, R.id.bTransfer_txnDateTv));
        }
        ((EditText) bt.findViewById(R.id.bTransfer_amount)).setText(amount);
        // Submits at the end; callers check the message or the field error the submit produces.
        bt.findViewById(R.id.bTransfer_submitBtn).performClick();
        idle();
    }

    @Test
    public void bankDepositReportSuccessThenExists() throws Exception {
        home(TestSupport.RETAILER);
        topUp(false);
        View bt = BankTransferFragment.instance.getView();
        // An empty form is refused first for the bank name.
        bt.findViewById(R.id.bTransfer_submitBtn).performClick();
        waitMessage("Please select your bank name");
        press(DialogInterface.BUTTON_POSITIVE);
        fillDeposit(bt, "State Bank of India", "NEFT20240612", 1, "900");
        // 900 is under the Rs.1000 minimum, so the submit leaves an error on the amount field
        // instead of a dialog.
        assertEquals("Amount Shouldn't be less than Rs.1000", String.valueOf(((EditText) bt.findViewById(R.id.bTransfer_amount)).getError()));

        ((EditText) bt.findViewById(R.id.bTransfer_amount)).setText("25000");
        bt.findViewById(R.id.bTransfer_submitBtn).performClick();
        // The amount is replaced and the form submitted again; the wait ends on the message's
        // opening words because the reference id is not known yet.
        TestSupport.waitFor(() -> TestSupport.latestMessage() != null && TestSupport.latestMessage().startsWith("Bank Transaction details"));
        // The deposit is the newest transaction, stored as a pending "P" row with the bank id as
        // opTxnId; its txnId is the reference given to the user.
        JSONObject row = backend.store().txns.get(0);
        assertEquals("P", row.getString("txnType"));
        assertEquals("pending", row.getString("txnStatus"));
        assertEquals("25000.00", row.getString("txnAmt"));
        assertEquals("NEFT20240612", row.getString("opTxnId"));
        String refId = row.getString("txnId");
        assertEquals("Bank Transaction details are submitted successfully, we will topup your account shortly. "
                + "Your reference id for this transaction is: " + refId, TestSupport.latestMessage());
        // A pending deposit does not change the balance.
        assertEquals(5000.0, backend.store().balance(backend.store().user(TestSupport.RETAILER)), 0.001);
        press(DialogInterface.BUTTON_POSITIVE);
        // the form is cleared: bank and date must be chosen again
        assertEquals("-- Select Your Bank --", text(bt, R.id.bTransfer_bankNameBtn));
        bt.findViewById(R.id.bTransfer_submitBtn).performClick();
        waitMessage("Please select your bank name");
        press(DialogInterface.BUTTON_POSITIVE);
        fillDeposit(bt, "State Bank of India", "neft20240612", 0, "25000");
        // With the date skipped the form asks for it, which shows the date was cleared too.
        waitMessage("Please select transferred date");
        press(DialogInterface.BUTTON_POSITIVE);

        // the same deposit again: the earlier reference
        fillDeposit(bt, null, "neft20240612", 2, "25000");
        waitMessage("Transaction details are already submitted with us, please be patient we will topup your account "
                + "shortly. Your reference id is: " + refId);
        // Only one pending row exists for that id, compared without case, so the repeat was not
        // stored.
        assertEquals(1, backend.store().txns.stream().filter(t -> "P".equals(t.optString("txnType"))
                && "NEFT20240612".equalsIgnoreCase(t.optString("opTxnId"))).count());
    }

    @Test
    public void ticketShortfallUnpaidLeavesBookingUnmade() throws Exception {
        home(TestSupport.RETAILER);
        SeamlessPaymentActivity pay = ticketPayment("350.0");
        // The amount due is shown as given in the extra, and the first tab is net banking.
        assertEquals("₹350.0", text(pay.getWindow().getDecorView(), R.id.seamless_amountTv));
        assertEquals("Net Banking", pay.pager.getAdapter().getPageTitle(0));
        // Count of transactions before paying, so an unpaid ticket can be shown to add none.
        int txns = backend.store().txns.size();
        // a debit card (BIN 400000): the ticket screen posts it as a card payment too
        tab(pay, 1);
        CardFragment card = CardFragment.currentInstance;
        refusedWithoutExpiry(card);
        typeCard(card, "4000000000000002");
        pickExpiry(pay, card, 1, thisYear() + 1);
        card.cvvEdt.setText("456");
        card.getView().findViewById(R.id.card_paynow_btn).performClick();
        PayuConfig config = confirmAndPay(pay, "₹350.0", "Card");
        // The hash request names the card a debit card and udf3 "ticket", yet the post uses pg CC
        // as for any card.
        assertEquals("DC", lastHashRequest().getString("pMode"));
        assertEquals("ticket", lastHashRequest().getString("udf3"));
        assertEquals("CC", postValue(config, "pg"));
        assertEquals("4000000000000002", postValue(config, "ccnum"));

        waitMessage(FAILED);
        // Unpaid, the ticket screen stays open and neither the store nor the balance changes.
        assertFalse(pay.isFinishing());
        assertEquals(txns, backend.store().txns.size());
        assertEquals(5000.0, backend.store().balance(backend.store().user(TestSupport.RETAILER)), 0.001);
    }

    // ---- rules ----

    @Test
    public void cardNumberAndExpiryChecks() {
        home(TestSupport.RETAILER);
        topUp(true);
        tab(main, 2);
        CardFragment card = CardFragment.currentInstance;
        View v = card.getView();
        // A number whose prefix matches no card type is still formatted in groups of four.
        typeCard(card, "2221000000000009");   // a prefix of no known type is kept, though not valid
        assertEquals("2221 0000 0000 0009", card.cardNumberEdt.getText().toString());
        card.cardNumberEdt.setText("");
        typeCard(card, "4111111111111112");   // fails the Luhn check
        // A number failing the Luhn check shows the error icon and keeps the pay button disabled.
        assertEquals(R.drawable.ic_error, shadowOf(((android.widget.ImageView) v.findViewById(R.id.card_type_img))
                .getDrawable()).getCreatedFromResId());
        assertFalse(v.findViewById(R.id.card_paynow_btn).isEnabled());

        // The card methods are called directly: a 15-digit AMEX number is valid, one digit less is
        // not, and a 4-digit CVV passes only for AMEX.
        assertEquals("AMEX", card.detectCardType("378282246310005"));
        assertTrue(card.isValidCardNumber("378282246310005"));
        assertFalse(card.isValidCardNumber("37828224631000"));
        assertEquals("MAST", card.detectCardType("5555555555554444"));
        assertTrue(card.isValidCvv("378282246310005", "1234"));
        assertFalse(card.isValidCvv("4111111111111111", "1234"));

        int year = thisYear(), month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        // The current month is still valid; last year, month 13 and a two-digit year are not.
        assertTrue(card.isValidExpiry(month, year));
        assertTrue(card.isValidExpiry(1, year + 1));
        assertFalse(card.isValidExpiry(12, year - 1));
        assertFalse(card.isValidExpiry(13, year + 1));
        assertFalse(card.isValidExpiry(6, (year + 1) % 100));   // a two-digit year
        // The previous month of this year has passed; skipped in January, when it would fall in
        // last year.
        if (month > 1) assertFalse(card.isValidExpiry(month - 1, year));
        // the picker offers months 1-12 and four-digit years from this one
        card.expiryYearEdt.performClick();
        idle();
        Dialog d = ((DatePickerFragment) main.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog();
        NumberPicker months = d.findViewById(R.id.card_expiry_month_picker), years = d.findViewById(R.id.card_expiry_year_picker);
        assertEquals(1, months.getMinValue());
        assertEquals(12, months.getMaxValue());
        // The year picker starts at this year, so a past year cannot be picked.
        assertEquals(year, years.getMinValue());
    }

    @Test
    public void topUpBelowThousandIsRefused() {
        home(TestSupport.RETAILER);
        PaymentSeamlessFragment page = topUp(true);
        amount(page.getView().findViewById(R.id.seamless_amount), "999");
        tab(main, 1);
        NetBankingFragment.instance.getView().findViewById(R.id.nb_sbi_layout).performClick();
        // The amount check runs only after proceed, in the confirm dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_proceedBtn).performClick();
        // 999 is under the Rs.1000 minimum.
        waitMessage("Amount shouldn't be less than Rs.1000");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The refusal comes before any hash request or PayU start.
        assertTrue(hashRequests.isEmpty());
    }

    @Test
    public void payButtonsNeedVerifiedKyc() {
        // NEW_KYC's KYC is not verified, so every pay button is hidden and the KYC message shown.
        home(TestSupport.NEW_KYC);
        topUp(true);
        View[] pages = {CardFragment.currentInstance.getView(), NetBankingFragment.instance.getView(),
                WalletsFragment.currentInstance.getView(), UpiFragment.currentInstance.getView()};
        int[] buttons = {R.id.card_paynow_btn, R.id.nb_paynow_btn, R.id.wallets_paynow_btn, R.id.upi_paynow_btn};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(View.VISIBLE, pages[i].findViewById(R.id.kyc_msg).getVisibility());
            assertEquals(View.GONE, pages[i].findViewById(buttons[i]).getVisibility());
        }
        // a quick bank tile does nothing either
        tab(main, 1);
        Dialog before = ShadowDialog.getLatestDialog();
        pages[1].findViewById(R.id.nb_icici_layout).performClick();
        idle();
        // The latest dialog is the same object as before, so the tile opened nothing.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void paidAnswersCompleteTopUpAndTicket() throws Exception {
        home(TestSupport.RETAILER);
        PaymentSeamlessFragment page = topUp(true);
        amount(page.getView().findViewById(R.id.seamless_amount), "5000");
        tab(main, 1);
        // The paid answer applies to the next payment, which is the one started by confirmAndPay
        // below.
        CustomBrowser.answerNextPaymentPaid(true);
        NetBankingFragment.instance.getView().findViewById(R.id.nb_axis_img).performClick();
        confirmAndPay(main, "Rs.5000", "NetBanking");
        // A paid top-up ends with the success message, and its button goes back to home.
        waitMessage("Payment with Rs. 5000 has been processed Successfully");
        press(DialogInterface.BUTTON_POSITIVE);   // Ok-Close goes home
        TestSupport.waitFor(() -> container() instanceof HomeFragment);

        SeamlessPaymentActivity pay = ticketPayment("120.0");
        tab(pay, 3);
        ((EditText) UpiFragment.currentInstance.getView().findViewById(R.id.upi_vpa_edt)).setText("ravi@okaxis");
        UpiFragment.currentInstance.getView().findViewById(R.id.upi_paynow_btn).performClick();
        // Set after the pay button but before proceed, which is still before the payment starts.
        CustomBrowser.answerNextPaymentPaid(true);
        confirmAndPay(pay, "₹120.0", "UPI");
        // A paid ticket closes the payment screen, unlike the unpaid case.
        assertTrue(pay.isFinishing());
    }

    @Test
    public void leavingTopUpTakesItsPagesAlong() {
        home(TestSupport.RETAILER);
        topUp(true);
        // Switching the container to another page.
        main.showFragment(23, true);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The tab fragments must leave with the top-up page; the message names any class
            // found.
            assertFalse(f.getClass().getSimpleName(), f instanceof CardFragment || f instanceof BankTransferFragment);
        }
        // Cleared so the wait in topUp sees the card fragment made for the new page.
        CardFragment.currentInstance = null;
        topUp(true);
        // The new card tab is a child of the top-up page, not of the activity.
        assertTrue(CardFragment.currentInstance.getParentFragment() instanceof PaymentSeamlessFragment);
    }

    @Test
    public void bankListIsNotRepeatedWhenTheTabIsRebuilt() {
        home(TestSupport.RETAILER);
        topUp(true);
        BankTransferFragment bt = BankTransferFragment.instance;
        FragmentManager fm = bt.getParentFragmentManager();
        // Detaching and attaching rebuilds the tab's view, running its view creation a second
        // time.
        fm.beginTransaction().detach(bt).commitNow();
        fm.beginTransaction().attach(bt).commitNow();
        bt.getView().findViewById(R.id.bTransfer_bankNameBtn).performClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The bank picker holds one list's worth of entries after the rebuild, not two.
        assertEquals(51, list.getAdapter().getCount());
    }
}
