/*
 * Robolectric tests that drive the retailer app's offers and complaint screens against the backend
 * that TestSupport.backend() returns, then check both the views and the backend's stored "support"
 * data. Each test logs a user in with TestSupport.loginAs before building MainActivity or
 * NewComplaint, opens pages by clicking drawer rows, and uses TestSupport.waitFor to poll until
 * asynchronous loading or submission has finished. The helpers at the end fill the complaint form,
 * accept the date picker, find an open alert by its message and read complaints out of the store.
 */
package com.welvatec.C4uRetailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvatec.C4uRetailer.activity.FeedbackChatActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.NewComplaint;
import com.welvatec.C4uRetailer.fragment.FeedbackFragment;
import com.welvatec.C4uRetailer.fragment.OffersFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Offers and complaints (support), driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class SupportJobsTest {
    /**
     * A fresh backend is assigned for each test in setUp; assertions read its store to see what
     * the screens actually sent.
     */
    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    /**
     * Logs in before the activity is built, so the screen starts as that user. It then waits until
     * cableTvOperators has entries, so drawer clicks made afterwards act on a screen that has
     * finished its first load.
     */
    private MainActivity home(String uId) {
        TestSupport.loginAs(app, uId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> main.cableTvOperators.size() > 0);
        return main;
    }

    /**
     * The drawer row is a position in that user's drawer list, which is why the same
     * FeedbackFragment is row 10 for the retailer and row 5 for the dealer. The method waits until
     * the container holds a fragment of the requested type, so the cast that follows cannot fail.
     */
    private static <T> T page(MainActivity main, int drawerRow, Class<T> type) {
        shadowOf((ListView) main.findViewById(R.id.activity_main_drawerList)).performItemClick(drawerRow);
        TestSupport.waitFor(() -> type.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container)));
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container));
    }

    // ---- jobs ----

    @Test
    public void offersPageListsTheServedOfferImages() {
        TestSupport.loginAs(app, TestSupport.RETAILER);
        // The controller is kept so the same screen can be recreated later, as on a rotation.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        TestSupport.waitFor(() -> main.cableTvOperators.size() > 0);
        OffersFragment offers = page(main, 7, OffersFragment.class);
        ListView list = offers.getView().findViewById(R.id.offers_images_lv);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(server.store().files.containsKey("offer1.png"));

        // turning the device keeps the retained page, which shows the offers in its new list
        MainActivity turned = screen.recreate().get();
        assertEquals(offers, turned.getSupportFragmentManager().findFragmentById(R.id.activity_main_container));
        ListView turnedList = offers.getView().findViewById(R.id.offers_images_lv);
        TestSupport.waitFor(() -> turnedList.getAdapter() != null);
        assertEquals(2, turnedList.getAdapter().getCount());
    }

    @Test
    public void myComplaintsListAndThreadWithAReply() throws Exception {
        MainActivity main = home(TestSupport.RETAILER);
        FeedbackFragment page = page(main, 10, FeedbackFragment.class);
        ListView list = page.getView().findViewById(R.id.feedback_listView);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Builds the first row straight from the adapter with no recycled view, so no layout pass
        // is needed.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("C#Number : CMP1001", ((TextView) row.findViewById(R.id.feedback_cnoTv)).getText().toString());
        assertEquals("C#Status : Resolved", ((TextView) row.findViewById(R.id.feedback_cstatusTv)).getText().toString());
        row.findViewById(R.id.feedback_viewBtn).performClick();

        // Robolectric records the started intent instead of launching it, so the chat screen is
        // built by hand from that intent and receives the same extras.
        Intent open = shadowOf(main).getNextStartedActivity();
        FeedbackChatActivity chat = Robolectric.buildActivity(FeedbackChatActivity.class, open).setup().get();
        assertEquals("Recharge is in processing", ((TextView) chat.findViewById(R.id.feedback_chat_cname)).getText().toString());
        ListView thread = chat.findViewById(R.id.feedback_chat_listView);
        assertEquals(2, thread.getAdapter().getCount());
        // Row 0 is the retailer's own message, shown in the right-hand text; row 1 is the reply,
        // shown on the left with the right-hand text hidden.
        View mine = thread.getAdapter().getView(0, null, thread), theirs = thread.getAdapter().getView(1, null, thread);
        assertEquals("Please check this recharge", ((TextView) mine.findViewById(R.id.chat_item_rightTv)).getText().toString());
        assertEquals("The recharge is successful now", ((TextView) theirs.findViewById(R.id.chat_item_leftTv)).getText().toString());
        assertEquals(View.GONE, theirs.findViewById(R.id.chat_item_rightTv).getVisibility());

        ((EditText) chat.findViewById(R.id.feedback_chat_msgEdt)).setText("Customer still has no balance");
        chat.findViewById(R.id.feedback_chat_sendBtn).performClick();
        // The new message is in the adapter right after the click, with no wait, while the backend
        // update is asynchronous and has to be polled below.
        assertEquals(3, thread.getAdapter().getCount());
        // The object is fetched only once, so the wait sees the new remarks only if the store
        // updates this same JSONObject in place. The message is expected to be appended to the
        // existing remarks with the ",Rec:" prefix.
        JSONObject stored = complaint("CMP1001");
        TestSupport.waitFor(() -> stored.optString("remarks").endsWith(",Rec:Customer still has no balance"));
    }

    @Test
    public void registerARechargeComplaintFromMyComplaints() throws Exception {
        MainActivity main = home(TestSupport.RETAILER);
        FeedbackFragment page = page(main, 10, FeedbackFragment.class);
        page.getView().findViewById(R.id.feedback_addNewBtn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NewComplaint.class.getName(), open.getComponent().getClassName());
        NewComplaint form = Robolectric.buildActivity(NewComplaint.class, open).setup().get();
        fill(form, "Wrong amount Recharge", "Recharged 100 instead of 10", "9876512345", "100");
        form.findViewById(R.id.feedback_submitBtn).performClick();
        // Pressing OK on the success alert is what closes the form, as the isFinishing wait then
        // shows.
        AlertDialog done = waitShown("Complaint registered Successfully");
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(form::isFinishing);
        // A registration is appended to the complaints array, so the last entry is the one just
        // sent.
        JSONObject c = last();
        assertEquals("RECHARGES", c.getString("compType"));
        assertEquals("9876512345", c.getString("rechargeNumber"));
        assertEquals("100", c.getString("rechargeAmount"));
        assertEquals("Open", c.getString("status"));
    }

    @Test
    public void registerAComplaintOfEachOtherType() throws Exception {
        TestSupport.loginAs(app, TestSupport.RETAILER);
        // Columns are the radio button, the expected compType, a spinner subject, the number, the
        // amount, and the date label to expect, where null skips that check. An empty number or
        // amount means that field is hidden for the type; for example MONEYTRANSFER has no number
        // and an amount of 2500, so only the amount field is visible.
        Object[][] cases = {
                {R.id.feedback_complaint_tickets_rb, "TICKETS", "Ticket not booked", "PNR4455", "", "Booking Date"},
                {R.id.feedback_complaint_wallets_rb, "WALLETS", "Wallet amount not updated", "REF7788", "", "Transaction Date"},
                {R.id.feedback_complaint_moneytobank_rb, "MONEYTRANSFER", "Transaction is in pending", "", "2500", "Transaction Date"},
                {R.id.feedback_complaint_others_rb, "OTHERS", "KYC not approved", "", "", null}};
        for (Object[] k : cases) {
            // A new form is built for each case and without an intent.
            NewComplaint form = Robolectric.buildActivity(NewComplaint.class).setup().get();
            ((RadioButton) form.findViewById((Integer) k[0])).setChecked(true);
            EditText number = form.findViewById(R.id.feedback_numberEdt), amount = form.findViewById(R.id.feedback_amountEdt);
            assertEquals(k[3].toString().isEmpty() ? View.GONE : View.VISIBLE, number.getVisibility());
            assertEquals(k[4].toString().isEmpty() ? View.GONE : View.VISIBLE, amount.getVisibility());
            if (k[5] != null) {
                assertEquals(k[5], ((TextView) form.findViewById(R.id.feedback_complaint_dateHintTv)).getText().toString());
            }
            fill(form, (String) k[2], "Details of the problem", (String) k[3], (String) k[4]);
            form.findViewById(R.id.feedback_submitBtn).performClick();
            // The alert is dismissed rather than confirmed, because each loop starts from a new
            // form anyway.
            waitShown("Complaint registered Successfully").dismiss();
            JSONObject c = last();
            assertEquals(k[1], c.getString("compType"));
            assertEquals(k[2], c.getString("subject"));
            // Hidden fields are still sent, as empty strings.
            assertEquals(k[3], c.getString("rechargeNumber"));
            assertEquals(k[4], c.getString("rechargeAmount"));
        }
    }

    // ---- rules ----

    @Test
    public void newComplaintChecksItsFieldsPerType() {
        TestSupport.loginAs(app, TestSupport.RETAILER);
        NewComplaint form = Robolectric.buildActivity(NewComplaint.class).setup().get();
        EditText text = form.findViewById(R.id.feedback_textEdt);
        EditText number = form.findViewById(R.id.feedback_numberEdt), amount = form.findViewById(R.id.feedback_amountEdt);
        View submit = form.findViewById(R.id.feedback_submitBtn);
        // The checks run in a fixed order (type, details, date, amount, number), so each click
        // below fixes one field and expects the next message.
        submit.performClick();
        waitShown("Please select a complaint type").dismiss();
        ((Spinner) form.findViewById(R.id.feedback_typeSpinner)).setSelection(1, false);
        text.setText("short");
        submit.performClick();
        // Five characters are refused while "Recharge not received" passes, so the details field
        // has a minimum length.
        assertEquals("Please enter all the details", text.getError());
        text.setText("Recharge not received");
        submit.performClick();
        waitShown("Please select date").dismiss();
        pickToday(form);
        submit.performClick();
        assertEquals("Please enter amount", amount.getError());
        amount.setText("50");
        submit.performClick();
        assertEquals("Please enter number", number.getError());

        ((RadioButton) form.findViewById(R.id.feedback_complaint_moneytobank_rb)).setChecked(true);
        ((Spinner) form.findViewById(R.id.feedback_typeSpinner)).setSelection(1, false);
        pickToday(form);
        // The amount and its old error are cleared, so the assertion can only pass if the click
        // sets the error again.
        amount.setText("");
        amount.setError(null);
        submit.performClick();
        assertEquals("Please enter amount", amount.getError());

        ((RadioButton) form.findViewById(R.id.feedback_complaint_wallets_rb)).setChecked(true);
        assertFalse(((RadioButton) form.findViewById(R.id.feedback_complaint_moneytobank_rb)).isChecked());
        assertEquals("DD/MM/YYYY", ((TextView) form.findViewById(R.id.feedback_complaint_dateTv)).getText().toString());
        ((Spinner) form.findViewById(R.id.feedback_typeSpinner)).setSelection(1, false);
        pickToday(form);
        number.setError(null);
        submit.performClick();
        assertEquals("Please enter number", number.getError());
        // Only the single seeded complaint exists, so none of the refused clicks reached the
        // backend.
        assertEquals(1, complaints().length());
    }

    @Test
    public void registrationRefusedByTheServerKeepsTheForm() throws Exception {
        TestSupport.loginAs(app, TestSupport.RETAILER);
        // Overwrites the stored ret_id after login, so the submission goes out under an id the
        // backend refuses.
        app.getSharedPreferences("C4UR", Context.MODE_PRIVATE).edit().putString("ret_id", "9999").commit();
        NewComplaint form = Robolectric.buildActivity(NewComplaint.class).setup().get();
        ((RadioButton) form.findViewById(R.id.feedback_complaint_others_rb)).setChecked(true);
        fill(form, "Customer care", "Nobody answers the phone", "", "");
        form.findViewById(R.id.feedback_submitBtn).performClick();
        AlertDialog failed = waitShown("Complaint registration is failed");
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !failed.isShowing());
        // A refused registration leaves the form open and adds nothing to the store.
        assertFalse(form.isFinishing());
        assertEquals(1, complaints().length());
    }

    @Test
    public void dealerWithNoComplaintsGetsAnEmptyList() {
        MainActivity main = home(TestSupport.DEALER);
        FeedbackFragment page = page(main, 5, FeedbackFragment.class);
        ListView list = page.getView().findViewById(R.id.feedback_listView);
        // A dealer with no complaints gets a hidden list, and no adapter is ever set on it.
        TestSupport.waitFor(() -> list.getVisibility() == View.GONE);
        assertNull(list.getAdapter());
    }

    // ---- helpers ----

    /** Picks the spinner entry, types the details, number and amount, and picks today as the date. */
    private static void fill(NewComplaint form, String subject, String details, String number, String amount) {
        Spinner types = form.findViewById(R.id.feedback_typeSpinner);
        // Selects the entry equal to the subject without animation; if no entry matches, nothing
        // is selected and the next assertion fails.
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            if (subject.equals(types.getAdapter().getItem(i))) types.setSelection(i, false);
        }
        assertEquals(subject, types.getSelectedItem().toString());
        ((EditText) form.findViewById(R.id.feedback_textEdt)).setText(details);
        ((EditText) form.findViewById(R.id.feedback_numberEdt)).setText(number);
        ((EditText) form.findViewById(R.id.feedback_amountEdt)).setText(amount);
        // The date is always today, since the picker's preset date is accepted unchanged.
        pickToday(form);
    }

    private static void pickToday(NewComplaint form) {
        form.findViewById(R.id.feedback_complaint_dateTv).performClick();
        // The click opens the picker, which is then the newest dialog; its positive button accepts
        // the preset date.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !picker.isShowing());
    }

    private static AlertDialog shown(String message) {
        // Looks through every dialog shown so far, skipping dismissed ones. String.valueOf turns a
        // null message into "null", so the equals check never throws and returns null when nothing
        // matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    private static AlertDialog waitShown(String message) {
        // Polls until the alert appears, then looks it up once more to return it.
        TestSupport.waitFor(() -> shown(message) != null);
        return shown(message);
    }

    private JSONArray complaints() {
        // optJSONArray gives null when the "support" data has no complaints array.
        return server.store().data("support").optJSONArray("complaints");
    }

    private JSONObject last() throws Exception {
        return complaints().getJSONObject(complaints().length() - 1);
    }

    private JSONObject complaint(String referenceNo) throws Exception {
        // A linear scan by referenceno that re-reads the array on each step and returns null when
        // no complaint matches.
        for (int i = 0; i < complaints().length(); i++) {
            if (complaints().getJSONObject(i).getString("referenceno").equals(referenceNo)) return complaints().getJSONObject(i);
        }
        return null;
    }
}
