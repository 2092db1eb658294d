/*
 * Robolectric tests that drive the retailer app's money screens with real clicks and typed text:
 * bank money transfer, dealer registration, sending money to a dealer, deducting from, re-rating
 * and deleting dealers, and the history and receipt pages. Each test then checks the outcome on
 * screen and in the backend's in-memory store. setUp takes the backend from TestSupport, logs in
 * as the test retailer and waits until the home screen has saved the session key under "retkey",
 * because both the screens and the call helper send that key. The rule tests skip the screens and
 * post JSON requests straight to the backend through call and reply. Dialogs are found through
 * Robolectric's ShadowDialog.
 */
package com.welvatec.C4uRetailer;

import static com.welvatec.C4uRetailer.TestSupport.date;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.WebViewActivity;
import com.welvatec.C4uRetailer.adapter.OrdersAdapter;
import com.welvatec.C4uRetailer.fragment.AddDealerFragment;
import com.welvatec.C4uRetailer.fragment.MoneyTransferFragment;
import com.welvatec.C4uRetailer.fragment.MtReportFragment;
import com.welvatec.C4uRetailer.fragment.OrdersFragment;
import com.welvatec.C4uRetailer.fragment.SendMoneyToDealerFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.BackendServer;

/** Money transfer, dealers and the history pages, driven through the screens; then the server's rules. */
@RunWith(RobolectricTestRunner.class)
public class MoneyJobsTest {
    /**
     * Backend whose store the tests read for balances, users, sent SMS and transactions, and whose
     * call method the rule tests post to directly.
     */
    private BackendServer server;
    /**
     * The activity every screen test drives; helpers look up fragments in its container and its
     * drawer list.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The backend is fetched before login so the login and the activity's first calls go to
        // this instance.
        server = TestSupport.backend();
        TestSupport.loginAs(RuntimeEnvironment.getApplication(), TestSupport.RETAILER);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the session key because MoneyTransfer and the other calls need it; a test run
        // before it is stored would get refused replies.
        TestSupport.waitFor(() -> main.getSharedPreferences("C4UR", 0).contains("retkey"));
    }

    // ---- jobs ----

    @Test
    public void transferToABankAccountAndSeeItInTheMtReport() throws Exception {
        // The home tile opens the transfer form, and the fragment is reached through its static
        // instance field rather than the container.
        MoneyTransferFragment form = open(R.id.home_mt_LinearLayout, () -> MoneyTransferFragment.instance);
        fillTransfer(form, "State Bank of India", "123456789012", "sbin0001234", "500");
        click(form, R.id.mt_proceed_btn);
        // The confirm dialog shows the IFSC in upper case although it was typed in lower case, so
        // the app normalises it before showing it.
        AlertDialog confirm = message(m -> m.contains("IFSC : SBIN0001234"));
        // 1% of 500 is below the least charge of Rs.10 (UserBal mt1 1.00, mt2 10.00)
        assertTrue(msg(confirm).contains("Charge : Rs.10.0\nTotal : Rs.510.0"));
        // Proceeding from the confirm dialog is what sends the transfer; until then neither the
        // balance nor the report changes.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog done = message(m -> m.startsWith("Money transfer of Rs.500 to A/c 123456789012 is success. BRef: "));
        done.dismiss();
        // The starting balance is 5000, so 5000 - 500 - 10 leaves 4490. The balance stored in
        // preferences is updated too, with two decimals.
        assertEquals(4490.0, balance(TestSupport.RETAILER), 0.001);
        assertEquals("4490.00", main.getSharedPreferences("C4UR", 0).getString("balance", ""));
        // A successful transfer clears the account number field; the refused case in
        // transferNeedsTheAmountPlusChargeInTheWallet keeps it.
        assertEquals("", text(form, R.id.mt_accNum_edt));

        // Drawer row 5 opens the money transfer report, which is reached through page() because it
        // replaces the container's fragment.
        drawer(5);
        MtReportFragment report = page(MtReportFragment.class);
        ListView list = report.getView().findViewById(R.id.mtreport_listView);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The report row shows the total with the charge (500 + 10), not the amount typed.
        assertEquals("₹510.0", text(row, R.id.mtreport_amountTv));
        assertEquals("State Bank of India", text(row, R.id.mtreport_txnId));
        assertEquals("SUCCESS", text(row, R.id.mtreport_statusTv));
        // The success message ends with the bank reference, so the row's reference text, less its
        // "BRef:" prefix, must match the end of that message.
        assertTrue(msg(done).endsWith(text(row, R.id.mt_report_nameTv).substring("BRef:".length())));
    }

    @Test
    public void addADealerThenTheDealersPageListsHim() throws Exception {
        // Drawer row 8 is the add-dealer form.
        drawer(8);
        AddDealerFragment form = page(AddDealerFragment.class);
        type(form, R.id.addDealer_name_edt, "Kiran Rao");
        type(form, R.id.addDealer_shopname_edt, "Kiran Mobiles");
        type(form, R.id.addDealer_email_edt, "kiran@example.com");
        type(form, R.id.addDealer_mobile_edt, "9123456780");
        type(form, R.id.addDealer_percentage_edt, "3.5");
        type(form, R.id.addDealer_address_edt, "5 Canal Road, Eluru");
        // A lone "." replaces the valid 3.5 to check that a percentage which is not a number is
        // refused before the limit check.
        type(form, R.id.addDealer_percentage_edt, ".");
        click(form, R.id.addDealer_register_btn);
        assertEquals("Invalid percentage", error(form, R.id.addDealer_percentage_edt));
        type(form, R.id.addDealer_percentage_edt, "3.5");
        click(form, R.id.addDealer_register_btn);
        // 3.5 is above the retailer's own 3%, so it is refused with a message naming both values;
        // the next attempt uses 2.5, which is below it.
        assertEquals("Dealer's percentage(3.5%) should be less than your percentage(3%)", error(form, R.id.addDealer_percentage_edt));
        type(form, R.id.addDealer_percentage_edt, "2.5");
        click(form, R.id.addDealer_register_btn);
        // The success dialog is dismissed so later waits do not match it again.
        message(m -> m.equals("Registered successfully, Login Password has been send to Dealer's Mobile")).dismiss();

        // The new dealer is stored under the retailer as parent, with the accepted percentage kept
        // as text.
        JSONObject dealer = server.store().userByLogin("kiran@example.com");
        assertEquals(TestSupport.RETAILER, dealer.getString("parentId"));
        assertEquals("2.5", dealer.getString("uPercent"));
        // The last SMS in the store's sent list goes to the dealer's mobile and carries the
        // generated password, as the success message promises.
        JSONObject sms = server.store().sent.get(server.store().sent.size() - 1);
        assertEquals("9123456780", sms.getString("to"));
        assertTrue(sms.getString("text").contains(dealer.getString("uPwd")));

        // The dealers page is taken from whatever fragment the container now holds; the form's
        // success leads there without a drawer click.
        SendMoneyToDealerFragment dealers = page(SendMoneyToDealerFragment.class);
        Spinner spinner = dealers.getView().findViewById(R.id.sendMoney_dealersListSpinner);
        // Two entries: the dealer from the seed data and the one just added, which is second. The
        // wait covers the list arriving after the page opens.
        TestSupport.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == 2);
        assertEquals("20" + dealer.getString("uId") + " : Kiran Rao", spinner.getAdapter().getItem(1));
    }

    @Test
    public void sendMoneyWithCommissionToAPickedDealer() throws Exception {
        // Opens drawer row 9 and waits until the page's main layout is visible, meaning the dealer
        // list has loaded.
        SendMoneyToDealerFragment page = dealersPage();
        Spinner spinner = page.getView().findViewById(R.id.sendMoney_dealersListSpinner);
        assertEquals("201002 : Suresh Reddy", spinner.getAdapter().getItem(0));
        // The retailer's own row, which DealersList also returns (see
        // aDeletedDealerLeavesTheListAndCannotLogIn), is not offered in the spinner.
        assertEquals(1, spinner.getAdapter().getCount()); // own row left out
        // The picked dealer's percentage (2) and balance (1500.00) come from the dealer list
        // reply.
        assertEquals("2", text(page.getView(), R.id.sendMoney_percentageTv));
        assertEquals("1500.00", text(page.getView(), R.id.sendMoney_balTv));
        type(page, R.id.sendMoney_amount_edt, "1000");
        // Commission is amount times the dealer's percentage: 1000 × 2% = 20.0, shown as soon as
        // the amount is typed.
        assertEquals("20.0", text(page.getView(), R.id.sendMoney_commissionTv));
        // The confirm dialog shows amount plus commission, 1020.0.
        sendAndConfirm(page, "1020.0");
        message(m -> m.equals("Rs 1020.0 Transferred successfully to dealer 201002. Your Charge4u Current balance is Rs.3980.0")).dismiss();
        // The retailer pays the full 1020 (5000 - 1020 = 3980) and the dealer receives all of it
        // (1500 + 1020 = 2520).
        assertEquals(3980.0, balance(TestSupport.RETAILER), 0.001);
        assertEquals(2520.0, balance(TestSupport.DEALER), 0.001);
        // The page reloads the dealer list after sending, so the shown balance changes to the new
        // figure.
        TestSupport.waitFor(() -> "2520.00".equals(text(page.getView(), R.id.sendMoney_balTv)));
    }

    /** Presses send, checks the total in the confirm dialog and proceeds. */
    private static void sendAndConfirm(SendMoneyToDealerFragment page, String total) {
        // Sending does not happen on this click; it opens a custom dialog, found by the proceed
        // button it contains.
        click(page, R.id.sendMoney_sentMoney_btn);
        // The confirm is a plain Dialog with its own layout, not an AlertDialog, so message()
        // could not find it.
        Dialog confirm = shownDialog(R.id.sendMoneyDialog_proceedBtn);
        assertEquals(total, text(confirm.findViewById(R.id.sendMoneyDialog_amount_tv)));
        confirm.findViewById(R.id.sendMoneyDialog_proceedBtn).performClick();
    }

    @Test
    public void deductMoneyFromADealer() throws Exception {
        SendMoneyToDealerFragment page = dealersPage();
        // 1600 is more than the dealer's 1500 balance, so the deduction is refused on the field
        // before any dialog appears.
        type(page, R.id.sendMoney_amount_edt, "1600");
        click(page, R.id.sendMoney_deductMoney_btn);
        assertEquals("Amount Should be less than or Equal to Rs.1500.0", error(page, R.id.sendMoney_amount_edt));
        type(page, R.id.sendMoney_amount_edt, "500");
        click(page, R.id.sendMoney_deductMoney_btn);
        // The deduction asks a yes/no question in the dialog title, so it is matched with titled
        // rather than by message.
        AlertDialog ask = titled("Are you sure to deduct money from the dealer(201002)?");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deducting moves money back: the retailer goes from 5000 to 5500 and the dealer from 1500
        // to 1000.
        message(m -> m.equals("Rs 500.0 Deducted successfully from dealer 201002. Your Charge4u Current balance is Rs.5500.0")).dismiss();
        assertEquals(1000.0, balance(TestSupport.DEALER), 0.001);
        // The deduction is the first entry in the store's transaction list and is typed as a
        // debit.
        assertEquals("dr", server.store().txns.get(0).getString("txnType"));
    }

    @Test
    public void changeADealersPercentagePermanently() throws Exception {
        SendMoneyToDealerFragment page = dealersPage();
        // The edit button opens a dialog with two choices, "for now" and "permanently"; this test
        // uses the permanent one.
        click(page, R.id.sendMoney_edit_btn);
        Dialog edit = shownDialog(R.id.editPercentage_permanentlyBtn);
        EditText percent = edit.findViewById(R.id.editPercentage_percentageEdt);
        percent.setText("4");
        edit.findViewById(R.id.editPercentage_permanentlyBtn).performClick();
        // 4 is above the retailer's 3%, so the dialog keeps the error on its field and stays open
        // for the next value.
        assertEquals("Dealer's percentage(4%) should be less than your percentage(3%)", percent.getError());
        percent.setText("2.5");
        edit.findViewById(R.id.editPercentage_permanentlyBtn).performClick();
        message(m -> m.equals("Dealer(201002)'s percentage is updated successfully to 2.5%")).dismiss();
        // A permanent change is written to the dealer's user record in the store.
        assertEquals("2.5", server.store().user(TestSupport.DEALER).getString("uPercent"));
        type(page, R.id.sendMoney_amount_edt, "200");
        // The page then uses the new rate: 200 + 200 × 2.5% = 205.0.
        assertEquals("205.0", text(page.getView(), R.id.sendMoney_totalAmtTv));
    }

    @Test
    public void sendTakesDecimalAmountsAndRefusesAPercentageThatIsNoNumber() throws Exception {
        SendMoneyToDealerFragment page = dealersPage();
        // Amounts may have decimals: 112.5 × 2% = 2.25, so the total is 114.75.
        type(page, R.id.sendMoney_amount_edt, "112.5");
        assertEquals("2.25", text(page.getView(), R.id.sendMoney_commissionTv));
        sendAndConfirm(page, "114.75");
        message(m -> m.startsWith("Rs 114.75 Transferred successfully")).dismiss();
        // 5000 - 114.75 = 4885.25 for the retailer, and the dealer's 1500 becomes 1614.75 once the
        // list reloads.
        assertEquals(4885.25, balance(TestSupport.RETAILER), 0.001);
        TestSupport.waitFor(() -> "1614.75".equals(text(page.getView(), R.id.sendMoney_balTv)));   // list reloaded

        click(page, R.id.sendMoney_edit_btn);
        Dialog edit = shownDialog(R.id.editPercentage_forNowBtn);
        EditText percent = edit.findViewById(R.id.editPercentage_percentageEdt);
        // A lone "." must be refused by both buttons, each checking the value the same way.
        percent.setText(".");
        edit.findViewById(R.id.editPercentage_forNowBtn).performClick();
        // String.valueOf turns a null error into "null", so a missing error fails this comparison
        // rather than throwing.
        assertEquals("Invalid percentage", String.valueOf(percent.getError()));
        edit.findViewById(R.id.editPercentage_permanentlyBtn).performClick();
        assertEquals("Invalid percentage", String.valueOf(percent.getError()));
    }

    @Test
    public void deleteADealer() throws Exception {
        SendMoneyToDealerFragment page = dealersPage();
        // Deleting asks for confirmation in the dialog title, naming the dealer id.
        click(page, R.id.sendMoney_deleteDealer_btn);
        titled("Are you sure to delete the dealer(201002)?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        message(m -> m.equals("Dealer(201002) deleted successfully")).dismiss();
        Spinner spinner = page.getView().findViewById(R.id.sendMoney_dealersListSpinner);
        // With no dealers left, the spinner holds one placeholder text entry instead of becoming
        // empty, so the wait looks at item 0.
        TestSupport.waitFor(() -> spinner.getAdapter().getCount() > 0
                && "You Have No Dealers yet".equals(spinner.getAdapter().getItem(0)));
        click(page, R.id.sendMoney_sentMoney_btn);
        // Sending with only the placeholder left is refused with a message and no confirm dialog.
        message(m -> m.equals("You have no dealers Yet, please add a dealer to send money"));
    }

    @Test
    public void historyPagesKeepTheirKindsOfRows() throws Exception {
        // The home wallet history tile shows every kind of row: three recharges, one transfer and
        // one deposit from the seed data.
        main.findViewById(R.id.home_walletHistory_LinearLayout).performClick();
        assertEquals(List.of("RECHARGE", "RECHARGE", "RECHARGE", "TRANSFERRED", "DEPOSITED"), modes(rows()));
        drawer(3);
        // Drawer row 3 lists the same rows without the deposit.
        assertEquals(List.of("RECHARGE", "RECHARGE", "RECHARGE", "TRANSFERRED"), modes(rows()));
        drawer(2);
        List<View> payments = rows();
        // Drawer row 2 lists only deposits, shown in the payment layout with its remarks.
        assertEquals(List.of("DEPOSITED"), modes(payments));
        assertEquals("Bank deposit NEFT ref N123456789", text(payments.get(0), R.id.orders_paymentLayout_remarksTv));
    }

    @Test
    public void searchHistoryByDatesAccountAndReceiptNumber() throws Exception {
        drawer(4);
        OrdersFragment page = page(OrdersFragment.class);
        // Called only to wait until the first load has finished and to clear the adapter, so the
        // searches below are waited for.
        rows();
        Spinner accounts = page.getView().findViewById(R.id.orders_retailerIdSpinner);
        // The account spinner lists the retailer first and the dealer second; the selection
        // further down picks the dealer by index 1.
        assertEquals("201001 : Ravi Kumar", accounts.getAdapter().getItem(0));
        assertEquals("201002 : Suresh Reddy", accounts.getAdapter().getItem(1));

        // Choosing a from date also moves the to date, but never past today.
        pickDate(page, R.id.orders_fromDateTv, -5); // the to date follows, capped at today
        assertEquals(date(0, "yyyy-MM-dd"), text(page.getView(), R.id.orders_toDateTv));
        pickDate(page, R.id.orders_toDateTv, -3);
        click(page, R.id.orders_getReportsBtn);
        // Five to three days ago holds one recharge and one transfer of the seed data.
        assertEquals(List.of("RECHARGE", "TRANSFERRED"), modes(rows()));

        // A receipt number narrows the search to the matching recharge; the wider from date makes
        // sure the row falls inside the range.
        type(page, R.id.orders_rNum, "BR20931877");
        pickDate(page, R.id.orders_fromDateTv, -10);
        click(page, R.id.orders_getReportsBtn);
        List<View> found = rows();
        assertEquals(1, found.size());
        assertEquals("100234567", text(found.get(0), R.id.orders_rechargeLayout_mobileNumTv));

        type(page, R.id.orders_rNum, "");
        // setSelection alone may not reach the fragment, so the listener is called directly with
        // the same position.
        accounts.setSelection(1);
        accounts.getOnItemSelectedListener().onItemSelected(accounts, null, 1, 1);
        click(page, R.id.orders_getReportsBtn);
        List<View> dealerRows = rows();
        assertEquals(List.of("TRANSFERRED"), modes(dealerRows));
        // The dealer's history shows the transfer from the retailer, with a remark naming the
        // sender and the sender's id without its prefix.
        assertEquals("Received from Ravi Kumar (1001)", text(dealerRows.get(0), R.id.orders_paymentLayout_remarksTv));
    }

    @Test
    public void viewABillReceiptFromAHistoryRow() throws Exception {
        drawer(3);
        List<View> list = rows();
        View bill = list.get(1);
        // Only rows that have a bill show the receipt button; the first row of drawer row 3 has
        // none and the second has one.
        assertEquals(View.GONE, bill(list.get(0)).getVisibility());
        assertEquals(View.VISIBLE, bill(bill).getVisibility());
        bill(bill).performClick();
        // Clicking the receipt button starts WebViewActivity with the receipt HTML in the
        // "ticketStr" extra.
        Intent intent = TestSupport.started(WebViewActivity.class);
        String html = intent.getStringExtra("ticketStr");
        assertTrue(html.contains("<td>BSES Rajdhani</td>") && html.contains("<td>BR20931877</td>")
                && html.contains("<td>Rs.1250.00</td>"));
        // The receipt activity is built from the same intent to check that it loads that HTML into
        // its WebView.
        WebViewActivity receipt = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) receipt.findViewById(R.id.webview)).getLastLoadData().data
                .contains("BR20931877"));
    }

    // ---- rules ----

    @Test
    public void transferNeedsTheAmountPlusChargeInTheWallet() throws Exception {
        MoneyTransferFragment form = open(R.id.home_mt_LinearLayout, () -> MoneyTransferFragment.instance);
        fillTransfer(form, "HDFC Bank", "50100123456789", "HDFC0000123", "5000");
        click(form, R.id.mt_proceed_btn);
        // 1% of 5000 is 50, above the Rs.10 floor, so the charge is 50.0 and the total 5050.0.
        AlertDialog confirm = message(m -> m.contains("Charge : Rs.50.0\nTotal : Rs.5050.0"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The total of 5050 is more than the 5000 balance, so the server refuses after the confirm
        // and nothing is taken.
        message(m -> m.equals("Your account has insufficient amount to process your request")).dismiss();
        assertEquals(5000.0, balance(TestSupport.RETAILER), 0.001);
        // A refused transfer leaves the form filled in, unlike the successful one, which clears
        // the account field.
        assertEquals("50100123456789", text(form, R.id.mt_accNum_edt));
        // uKey is put after call() has set it, so "stale" replaces the real session key.
        JSONObject noSession = call("MoneyTransfer", "recBankName", "HDFC Bank", "accNum", "50100123456789",
                "ifsc", "HDFC0000123", "amt", "100").put("uKey", "stale");
        assertEquals("unAuth", reply(noSession).getString("Result"));
        // Neither the refused transfer nor the stale-key request left a row in the report.
        assertEquals(0, report().length());
    }

    @Test
    public void dealersPercentageCannotExceedTheParents() throws Exception {
        // A dealer above the parent's 3% is refused with status 0, and no user is created under
        // that login.
        assertEquals(0, reply(call("AddDealer", "fName", "Kiran Rao", "emailId", "kiran@example.com", "phNum", "9123456780",
                "address", "5 Canal Road", "shopName", "Kiran Mobiles", "percent", "3.5")).getInt("ResultStatus"));
        assertEquals(null, server.store().userByLogin("kiran@example.com"));
        // The limit is inclusive: 3.01 is invalid and exactly 3 succeeds.
        assertEquals("invalid", reply(call("EditDealerPercent", "dId", "1002", "percent", "3.01")).getString("Result"));
        assertEquals("success", reply(call("EditDealerPercent", "dId", "1002", "percent", "3")).getString("Result"));
        // A send that gives a percentage above the parent's is refused and does not touch the
        // balance.
        assertEquals("invalid", reply(call("SendMoneyToDealer", "dId", "1002", "amt", 100, "percent", 4)).getString("Result"));
        assertEquals(5000.0, balance(TestSupport.RETAILER), 0.001);
        // the total with commission must be in the wallet, as the app checks too
        assertEquals("noFunds", reply(call("SendMoneyToDealer", "dId", "1002", "amt", 5000, "percent", 2)).getString("Result"));
        assertEquals(1500.0, balance(TestSupport.DEALER), 0.001);
    }

    @Test
    public void aDeletedDealerLeavesTheListAndCannotLogIn() throws Exception {
        // NEW_KYC is not this retailer's dealer, so its deletion is refused with status 0.
        assertEquals(0, reply(call("DeleteDealer", "dId", TestSupport.NEW_KYC)).getInt("ResultStatus")); // not his dealer
        assertEquals(1, reply(call("DeleteDealer", "dId", TestSupport.DEALER)).getInt("ResultStatus"));
        JSONArray list = reply(call("DealersList")).getJSONArray("DealersList");
        // After the deletion, DealersList returns only the retailer's own row.
        assertEquals(1, list.length());
        assertEquals(TestSupport.RETAILER, list.getJSONObject(0).getString("uId"));
        // The deleted dealer's login is answered "blocked" rather than refused as a wrong
        // password.
        assertEquals("blocked", reply(call("VerifyLogin", "uLogin", "suresh@example.com", "uPwd", "suresh123")).getString("Result"));
        // Deductions from a deleted dealer, and viewing his wallet history, are both refused.
        assertEquals("invalid", reply(call("DeductMoneyFromDealer", "dId", TestSupport.DEALER, "amt", 10)).getString("Result"));
        assertEquals(0, reply(call("WalletTxns", "sId", TestSupport.DEALER)).getInt("ResultStatus"));
    }

    @Test
    public void refusedMtReportEndsTheSpinner() throws Exception {
        // A stale stored key makes the report request fail on the server.
        main.getSharedPreferences("C4UR", 0).edit().putString("retkey", "stale").commit();
        drawer(5);
        MtReportFragment report = page(MtReportFragment.class);
        // The refusal is shown as an empty result, not as an error.
        message(m -> m.equals("No Transactions found")).dismiss();
        // The page still hides its progress view and shows its empty view, so a refused call does
        // not leave it loading.
        assertEquals(View.GONE, report.getView().findViewById(R.id.container_progress).getVisibility());
        assertEquals(View.VISIBLE, report.getView().findViewById(R.id.container_empty).getVisibility());
    }

    @Test
    public void historyDatesAreInclusiveAndDefaultToFifteenDays() throws Exception {
        // A one-day range with from equal to to returns that day's row, so both ends of the range
        // are inclusive.
        JSONArray one = reply(call("WalletTxns", "sId", "", "fDate", date(-2, "yyyy-MM-dd"), "tDate", date(-2, "yyyy-MM-dd"), "rNum", "")).getJSONArray("txnData");
        assertEquals(1, one.length());
        assertEquals("90005", one.getJSONObject(0).getString("txnId"));
        // The seed data has nothing between thirty and seven days ago for this account.
        assertEquals(0, reply(call("WalletTxns", "sId", "1001", "fDate", date(-30, "yyyy-MM-dd"), "tDate", date(-7, "yyyy-MM-dd"), "rNum", ""))
                .getJSONArray("txnData").length());
        // Moves the fifth seeded row to sixteen days ago: with no dates given it drops out (four
        // rows), and with an explicit from date sixteen days back it comes back (five).
        server.store().txns.get(4).put("txnDate", date(-16, "yyyy-MM-dd"));
        assertEquals(4, reply(call("WalletTxns", "sId", "1001")).getJSONArray("txnData").length());
        assertEquals(5, reply(call("WalletTxns", "sId", "1001", "fDate", date(-16, "yyyy-MM-dd"), "tDate", date(0, "yyyy-MM-dd"), "rNum", ""))
                .getJSONArray("txnData").length());
    }

    @Test
    public void recycledHistoryRowShowsTheOperatorLineAgain() throws Exception {
        // A recharge row with operator "null" and an empty id is shown as a donation, with its
        // operator line hidden.
        JSONObject donation = row("R", "null", "").put("txnId", "");
        JSONObject transfer = row("MT", "State Bank of India", "123456789012").put("opTxnId", "2612160001").put("txnId", "7");
        ListView list = new ListView(main);
        // The adapter is built directly over two rows so that the view of the first can be handed
        // back for the second, as a ListView recycles rows.
        OrdersAdapter adapter = new OrdersAdapter(main, new JSONObject[]{donation, transfer});
        View view = adapter.getView(0, null, list);
        assertEquals("DONATION", text(view, R.id.orders_rechargeLayout_orderMode));
        assertEquals(View.GONE, view.findViewById(R.id.orders_rechargeLayout_operatorNameTv).getVisibility());
        // Passing the donation's view as convertView checks that a later row turns the hidden
        // operator line back on, rather than keeping the GONE it was left with.
        view = adapter.getView(1, view, list);
        assertEquals("MONEY TRANSFER", text(view, R.id.orders_rechargeLayout_orderMode));
        assertEquals(View.VISIBLE, view.findViewById(R.id.orders_rechargeLayout_operatorNameTv).getVisibility());
        // For a money transfer the operator line shows the account number given as rNum.
        assertEquals("123456789012", text(view, R.id.orders_rechargeLayout_operatorNameTv));
    }

    // ---- helpers ----

    private interface Get<T> {
        /**
         * A supplier the wait in open() polls until it returns the opened form.
         */
        T get();
    }

    private interface Check {
        /**
         * Test a dialog's message must pass for message() to return that dialog.
         */
        boolean ok(String message);
    }

    /**
     * Clicks a home tile and returns the form that tile opens, read through the form's static
     * instance.
     */
    private <T extends Fragment> T open(int tile, Get<T> form) {
        main.findViewById(tile).performClick();
        // The instance must belong to this activity and have its view, since the static field can
        // still hold a form from an earlier activity.
        TestSupport.waitFor(() -> form.get() != null && form.get().getActivity() == main && form.get().getView() != null);
        return form.get();
    }

    private void drawer(int position) {
        ListView drawer = main.findViewById(R.id.activity_main_drawerList);
        // performItemClick with a null view selects the drawer row by position alone.
        drawer.performItemClick(null, position, position);
        // The always-true condition means the wait returns at its first check; the call is made
        // only for what TestSupport.waitFor does before that check.
        TestSupport.waitFor(() -> true);
    }

    private <T extends Fragment> T page(Class<T> type) {
        // Waits until the container holds a fragment of the wanted type with its view created,
        // then returns it cast to that type.
        TestSupport.waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container))
                && main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container).getView() != null);
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container));
    }

    private SendMoneyToDealerFragment dealersPage() {
        drawer(9);
        SendMoneyToDealerFragment page = page(SendMoneyToDealerFragment.class);
        // The main layout becomes visible only once the dealer list has arrived, so callers can
        // read the spinner and balance at once.
        TestSupport.waitFor(() -> page.getView().findViewById(R.id.sendMoney_mainLayout).getVisibility() == View.VISIBLE);
        return page;
    }

    /** The rows of the history page now shown, once its transactions have arrived. */
    private List<View> rows() {
        OrdersFragment page = page(OrdersFragment.class);
        ListView list = page.getView().findViewById(R.id.orders_listView);
        // The adapter is set when transactions arrive; the empty view appears when there are none,
        // so either one ends the first wait.
        TestSupport.waitFor(() -> list.getAdapter() != null || page.getView().findViewById(R.id.container_empty).getVisibility() == View.VISIBLE);
        // The main layout shows only when loading is over, so the rows read below are the finished
        // result.
        TestSupport.waitFor(() -> page.getView().findViewById(R.id.orders_mainLayout).getVisibility() == View.VISIBLE);
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Each row is inflated fresh with a null convertView, so no row's view is reused for
        // another.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, list));
        list.setAdapter(null); // so the next search is waited for
        return rows;
    }

    private static List<String> modes(List<View> rows) {
        List<String> modes = new ArrayList<>();
        for (View r : rows) {
            // A row shows either its recharge layout or its payment layout; the mode is read from
            // the one that is visible.
            modes.add(r.findViewById(R.id.orders_rechargeLayout).getVisibility() == View.VISIBLE
                    ? text(r, R.id.orders_rechargeLayout_orderMode) : text(r, R.id.orders_paymentLayout_orderMode));
        }
        return modes;
    }

    private static View bill(View row) {
        // The receipt button of a history row; its visibility tells whether the row has a bill.
        return row.findViewById(R.id.orders_receiptBtn);
    }

    private static void pickDate(Fragment page, int label, int daysFromToday) {
        // The date label opens a DatePickerDialog, which is taken as the latest dialog.
        click(page, label);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Setting the date on the picker alone is enough: the page's picker handles the change and
        // closes the dialog, which the next wait relies on.
        picker.getDatePicker().updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        TestSupport.waitFor(() -> !picker.isShowing());
        // The label then shows the picked date as yyyy-MM-dd, the same form TestSupport.date
        // returns.
        assertEquals(date(daysFromToday, "yyyy-MM-dd"), text(page.getView(), label));
    }

    private static void fillTransfer(Fragment form, String bank, String account, String ifsc, String amount) {
        type(form, R.id.mt_bankName_edt, bank);
        type(form, R.id.mt_accNum_edt, account);
        type(form, R.id.mt_ifsc_edt, ifsc);
        type(form, R.id.mt_amount_edt, amount);
    }

    private static String text(View v) {
        // Reads any view as a TextView; it throws ClassCastException if the view is some other
        // kind.
        return ((TextView) v).getText().toString();
    }

    private static String text(View root, int id) {
        View v = root.findViewById(id);
        // Fails with a clear assertion when the id is not in this view tree, instead of a
        // NullPointerException in the cast.
        assertNotNull(v);
        return text(v);
    }

    private static String text(Fragment form, int id) {
        return text(form.getView(), id);
    }

    private static String error(Fragment form, int id) {
        // String.valueOf gives "null" when the field has no error, so tests compare with the
        // message itself.
        return String.valueOf(((EditText) form.getView().findViewById(id)).getError());
    }

    private static void type(Fragment form, int id, String value) {
        ((EditText) form.getView().findViewById(id)).setText(value);
    }

    private static void click(Fragment form, int id) {
        // The click's handler may post work, so the same always-true wait as in drawer() follows
        // it.
        form.getView().findViewById(id).performClick();
        TestSupport.waitFor(() -> true);
    }

    private static String msg(AlertDialog d) {
        // The message is read through the shadow and turned into a String, "null" when the dialog
        // has none.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Waits for a showing framework dialog whose message passes the test. */
    private static AlertDialog message(Check test) {
        // Polls until a matching dialog is showing, then looks it up again to return it.
        TestSupport.waitFor(() -> findMessage(test) != null);
        return findMessage(test);
    }

    private static AlertDialog findMessage(Check test) {
        // All dialogs shown so far are searched, not just the latest, because a later dialog may
        // sit over the one being waited for.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs are skipped, so a message dismissed earlier is not matched again.
            if (d instanceof AlertDialog && d.isShowing() && test.ok(msg((AlertDialog) d))) return (AlertDialog) d;
        }
        return null;
    }

    private static AlertDialog titled(String title) {
        TestSupport.waitFor(() -> {
            // Only the latest dialog is checked, so the title must belong to the dialog opened
            // last.
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Dialog shownDialog(int viewId) {
        // Matches the latest showing dialog that holds the given view, which finds the app's
        // custom-layout dialogs by one of their buttons.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    private double balance(String uId) {
        // optDouble gives NaN when the user has no balance field, which fails every balance
        // assertion.
        return server.store().user(uId).optDouble("balance");
    }

    /** A request of the logged-in retailer, with the session key the app holds. */
    private JSONObject call(String method, Object... keysAndValues) throws Exception {
        // Every request carries the retailer's id and the key the app stored, so it is made in the
        // same session as the screens.
        JSONObject req = new JSONObject().put("method", method).put("uId", TestSupport.RETAILER)
                .put("uKey", main.getSharedPreferences("C4UR", 0).getString("retkey", ""));
        // Arguments are key, value pairs; a key without a value at the end is dropped, and a later
        // pair overwrites an earlier one with the same key.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) req.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return req;
    }

    private JSONObject reply(JSONObject req) throws Exception {
        // The reply is written to text and parsed again, so the test reads a separate object
        // shaped as the app would receive it.
        return new JSONObject(server.call(req).toString());
    }

    private JSONArray report() throws Exception {
        // The retailer's money transfer report rows as the server returns them.
        return reply(call("MTReport")).getJSONArray("MTReport");
    }

    private static JSONObject row(String type, String operator, String number) throws Exception {
        // Builds a minimal history row with fixed amount, date, time, status and balance; callers
        // set the type, operator and number and add ids as needed.
        return new JSONObject().put("txnType", type).put("rOpt", operator).put("rNum", number).put("txnAmt", "100.00")
                .put("txnDate", "2025-01-05").put("txnTime", "10:00:00").put("txnStatus", "1").put("aftrBal", "900.00")
                .put("rType", "");
    }
}
