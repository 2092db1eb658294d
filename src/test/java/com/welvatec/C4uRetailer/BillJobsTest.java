/*
 * Drives the main screen's bill-payment forms through Robolectric against the backend replacement.
 * Each job test opens a home tile, fills fields and picks a provider from its list dialog, then
 * presses proceed. It confirms the amount and waits for the result message, then checks the
 * retailer's balance in the server's store and that the form has reset. The rules tests check
 * field errors, message dialogs and server refusals, and that no payment happens in those cases.
 * setUp gives each test a fresh backend, a logged-in retailer and a MainActivity that already has
 * its key and cable operators. The helpers find forms through their static instance fields and
 * dialogs through Robolectric's shown-dialog lists, waiting through TestSupport.waitFor after each
 * step.
 */
package com.welvatec.C4uRetailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.fragment.BroadbandFragment;
import com.welvatec.C4uRetailer.fragment.CableTvFragment;
import com.welvatec.C4uRetailer.fragment.DonationFragment;
import com.welvatec.C4uRetailer.fragment.ElectricityFragment;
import com.welvatec.C4uRetailer.fragment.FastagFragment;
import com.welvatec.C4uRetailer.fragment.GasCylinderFragment;
import com.welvatec.C4uRetailer.fragment.GasFragment;
import com.welvatec.C4uRetailer.fragment.InsuranceFragment;
import com.welvatec.C4uRetailer.fragment.LandlineFragment;
import com.welvatec.C4uRetailer.fragment.PostpaidFragment;
import com.welvatec.C4uRetailer.fragment.WaterFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.Supplier;

import backend.BackendServer;

/** The bill-payment forms, the postpaid contact pick and the donation, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class BillJobsTest {
    /**
     * Read through store() for balances and recorded transactions. It is replaced in each setUp.
     */
    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        TestSupport.loginAs(RuntimeEnvironment.getApplication(), TestSupport.RETAILER);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens no form until the "retkey" entry is in the "C4UR" preferences and the cable
        // operator list has loaded.
        TestSupport.waitFor(() -> main.getSharedPreferences("C4UR", 0).contains("retkey")
                && main.cableTvOperators.size() > 0);
    }

    // ---- jobs ----

    @Test
    public void payPostpaidBillWithTypedAmount() throws Exception {
        PostpaidFragment form = open(R.id.home_postpaid_LinearLayout, () -> PostpaidFragment.instance);
        type(form, R.id.tab4_mobilenumber, "9876512345");
        type(form, R.id.tab4_amount, "199");
        pickProvider(view(form, R.id.tab4_operators), "Jio Postpaid");
        click(form, R.id.tab4_proceed);
        // A typed amount is shown as typed ("Rs.199"), while amounts from a fetched bill carry a
        // decimal, as in "Rs.899.0".
        payAndExpect("Rs.199", "Bill payment with Rs.199 is Success");
        // The retailer starts at 5000 (see the refusal test), so 5000 − 199 = 4801.
        assertEquals(4801.0, balance(), 0.001);
        assertEquals("", text(form, R.id.tab4_mobilenumber));
        // After success the number is cleared and the operator button is back to its placeholder
        // text.
        assertEquals("Postpaid Operator", text(form, R.id.tab4_operators));
    }

    @Test
    public void postpaidNumberFromContacts() {
        // Registers the Contacts provider below under the authority used in the result URI, so the
        // form's lookup of that URI reaches it.
        Robolectric.setupContentProvider(Contacts.class, "c4u.test.contacts");
        PostpaidFragment form = open(R.id.home_postpaid_LinearLayout, () -> PostpaidFragment.instance);
        click(form, R.id.tab4_contactImg);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
        // Delivers the pick result as if a contacts app returned row 1.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://c4u.test.contacts/data/1")));
        TestSupport.waitFor(() -> text(form, R.id.tab4_mobilenumber).length() > 0);
        // The provider holds "+91 98765-43210", and the field shows "9876543210": the country
        // code, spaces and hyphen are gone.
        assertEquals("9876543210", text(form, R.id.tab4_mobilenumber));
    }

    @Test
    public void payLandlineBill() throws Exception {
        LandlineFragment form = open(R.id.home_landline_LinearLayout, () -> LandlineFragment.instance);
        pickProvider(view(form, R.id.landline_provider), "Airtel Landline");
        // Picking this provider reveals the landline_v3 section, which holds the account field
        // typed next.
        assertEquals(View.VISIBLE, view(form, R.id.landline_v3).getVisibility());
        type(form, R.id.landline_number, "04023456789");
        type(form, R.id.landline_AccNumber, "1234567890");
        click(form, R.id.landline_proceedbtn);
        AlertDialog confirm = waitForConfirm();
        // The customer name and account number in the confirm dialog come from the bill fetch.
        assertEquals("Srinivas Murthy", ((TextView) confirm.findViewById(R.id.confirm_name_tv)).getText().toString());
        assertEquals("1234567890", ((TextView) confirm.findViewById(R.id.confirm_accnum_tv)).getText().toString());
        payAndExpect("Rs.899.0", "Bill payment with Rs.899.0 is Success");
        // 5000 − 899 = 4101.
        assertEquals(4101.0, balance(), 0.001);
        assertEquals("", text(form, R.id.landline_number));
        assertEquals("LandLine Provider", text(form, R.id.landline_provider));
    }

    @Test
    public void payBroadbandBill() throws Exception {
        BroadbandFragment form = open(R.id.home_bb_LinearLayout, () -> BroadbandFragment.instance);
        pickProvider(view(form, R.id.bb_provider), "Tikona");
        assertEquals(View.VISIBLE, view(form, R.id.bb_userName).getVisibility());
        type(form, R.id.bb_customerNumber, "1150123456");
        type(form, R.id.bb_userName, "9876512345");
        click(form, R.id.bb_proceedbtn);
        payAndExpect("Rs.999.0", "Bill payment with Rs.999.0 is Success");
        assertEquals("", text(form, R.id.bb_customerNumber));
    }

    @Test
    public void payElectricityBill() throws Exception {
        ElectricityFragment form = open(R.id.home_electricity_LinearLayout, () -> ElectricityFragment.instance);
        pickProvider(view(form, R.id.electricity_provider), "MSEDCL Maharashtra");
        // Picking MSEDCL relabels the account field's hint as "Billing Unit".
        assertEquals("Billing Unit", ((EditText) view(form, R.id.electricity_AccNumber)).getHint().toString());
        type(form, R.id.electricity_consumerNumber, "170012345678");
        type(form, R.id.electricity_AccNumber, "4637");
        click(form, R.id.electricity_proceedbtn);
        payAndExpect("Rs.1430.0", "Bill payment with Rs.1430.0 is Success");
        // 5000 − 1430 = 3570.
        assertEquals(3570.0, balance(), 0.001);
        assertEquals("", text(form, R.id.electricity_consumerNumber));

        // a biller without the account field sends no account left from the last one
        pickProvider(view(form, R.id.electricity_provider), "BSES Rajdhani");
        type(form, R.id.electricity_consumerNumber, "2100456789");
        click(form, R.id.electricity_proceedbtn);
        payAndExpect("Rs.1250.0", "Bill payment with Rs.1250.0 is Success");
        // Index 0 holds the BSES payment, the later of the two. Joining rNum and rANum with a
        // space gives "2100456789 " only when rANum is empty, so MSEDCL's "4637" was not carried
        // over.
        assertEquals("2100456789 ", server.store().txns.get(0).getString("rNum") + " " + server.store().txns.get(0).getString("rANum"));
    }

    @Test
    public void payPipedGasBill() throws Exception {
        GasFragment form = open(R.id.home_gas_LinearLayout, () -> GasFragment.instance);
        pickProvider(view(form, R.id.gas_provider), "Adani Total Gas");
        type(form, R.id.gas_customerNumber, "100023456");
        click(form, R.id.gas_proceedbtn);
        payAndExpect("Rs.640.0", "Bill payment with Rs.640.0 is Success");
        assertEquals("Gas Provider", text(form, R.id.gas_provider));
    }

    @Test
    public void bookGasCylinder() throws Exception {
        GasCylinderFragment form = open(R.id.home_lpg_linearLayout, () -> GasCylinderFragment.instance);
        pickProvider(view(form, R.id.gas_cylinder_provider), "Indane Gas");
        type(form, R.id.gas_cylinder_customerId, "9876543210");
        click(form, R.id.gas_cylinder_proceedbtn);
        AlertDialog confirm = waitForConfirm();
        assertEquals("Sri Sai Indane Gas Agency",
                ((TextView) confirm.findViewById(R.id.confirm_dstname_tv)).getText().toString());
        // The delivery-date row of the confirm dialog is hidden for this cylinder booking.
        assertEquals(View.GONE, confirm.findViewById(R.id.confirm_dDate_layout).getVisibility());
        payAndExpect("Rs.903.5", "Gas Cylinder with Rs.903.5 is Success");
        assertEquals("", text(form, R.id.gas_cylinder_customerId));
    }

    @Test
    public void payWaterBillWithSiteCode() throws Exception {
        WaterFragment form = open(R.id.home_water_LinearLayout, () -> WaterFragment.instance);
        pickProvider(view(form, R.id.water_provider), "HMWSSB Hyderabad");
        assertEquals(View.VISIBLE, view(form, R.id.water_siteCode).getVisibility());
        type(form, R.id.water_customerNumber, "014563214");
        type(form, R.id.water_siteCode, "SITE0123");
        click(form, R.id.water_proceedbtn);
        payAndExpect("Rs.245.0", "Bill payment with Rs.245.0 is Success");
        assertEquals("Water Supply Board", text(form, R.id.water_provider));
    }

    @Test
    public void waterProvidersArriveAfterAFetch() {
        // Emptying the list makes the provider button fetch operators instead of showing a dialog
        // at once.
        main.waterOperators.clear();
        WaterFragment form = open(R.id.home_water_LinearLayout, () -> WaterFragment.instance);
        click(form, R.id.water_provider); // no list yet: fetches the operators
        TestSupport.waitFor(() -> main.waterOperators.size() > 0);
        pickProvider(view(form, R.id.water_provider), "Delhi Jal Board");
        // Picking Delhi Jal Board relabels the customer number hint as "CAN Number".
        assertEquals("CAN Number", ((EditText) view(form, R.id.water_customerNumber)).getHint().toString());
    }

    @Test
    public void payInsurancePremiumWithDateOfBirth() throws Exception {
        InsuranceFragment form = open(R.id.home_insurance_LinearLayout, () -> InsuranceFragment.instance);
        pickProvider(view(form, R.id.insurance_provider), "Bajaj Allianz Life");
        type(form, R.id.insurance_policyNumber, "OG-21-1234");
        pickBirthDate(form, 1988, 10, 20);
        // DatePicker months are zero-based, so month 10 is November. With this provider picked,
        // the date shows as yyyyMMdd: 1988, 10, 20 becomes "19881120".
        assertEquals("19881120", text(form, R.id.insurance_dob_tv));
        click(form, R.id.insurance_proceedbtn);
        payAndExpect("Rs.4500.0", "Bill payment with Rs.4500.0 is Success");
        assertEquals("", text(form, R.id.insurance_policyNumber));
        // Success clears the date along with the policy number.
        assertEquals("", text(form, R.id.insurance_dob_tv));
    }

    @Test
    public void payFastagFetchedBill() throws Exception {
        FastagFragment form = open(R.id.home_fastag_LinearLayout, () -> FastagFragment.instance);
        pickProvider(view(form, R.id.fastag_provider), "ICICI Bank FASTag");
        type(form, R.id.fastag_vNumber, "AP16AB1234");
        click(form, R.id.fastag_proceedbtn);
        // FASTag's result says "Recharge", where the other billers say "Bill payment".
        payAndExpect("Rs.500.0", "Recharge with Rs.500.0 is Success");
        assertEquals("", text(form, R.id.fastag_vNumber));
    }

    @Test
    public void payCableTvBill() throws Exception {
        // The cable page is reached through currentInstance and handled as a plain Fragment.
        Fragment form = open(R.id.home_ct_linearLayout, () -> CableTvFragment.currentInstance);
        pickProvider(view(form, R.id.ct_provider), "Hathway Digital Cable");
        assertEquals("Account No/ VC No/ MAC ID/ VSC No/ RMN",
                ((EditText) view(form, R.id.ct_customerNumber)).getHint().toString());
        type(form, R.id.ct_customerNumber, "HW100234");
        click(form, R.id.ct_proceedbtn);
        payAndExpect("Rs.350.0", "Bill payment with Rs.350.0 is Success");
        assertEquals("", text(form, R.id.ct_customerNumber));
    }

    @Test
    public void donateFromTheHomeTile() throws Exception {
        DonationFragment form = open(R.id.home_donation_layout, () -> DonationFragment.instance);
        click(form, R.id.donation_donateBtn);
        // An empty amount stops at a field error before any dialog opens.
        assertEquals("Amount should not be empty", ((EditText) view(form, R.id.donation_amount)).getError());
        type(form, R.id.donation_amount, "100");
        click(form, R.id.donation_donateBtn);
        payAndExpect("Rs.100", "Donation with Rs.100 is Success");
        // 5000 − 100 = 4900.
        assertEquals(4900.0, balance(), 0.001);
        assertEquals("", text(form, R.id.donation_amount));
    }

    // ---- rules ----

    @Test
    public void billFetchRefusesUnknownAccountAndNothingDue() {
        LandlineFragment form = open(R.id.home_landline_LinearLayout, () -> LandlineFragment.instance);
        pickProvider(view(form, R.id.landline_provider), "Airtel Landline");
        type(form, R.id.landline_number, "04023456789");
        type(form, R.id.landline_AccNumber, "1111111111");
        // The server refuses account "1111111111" with the no-bill message.
        click(form, R.id.landline_proceedbtn);
        waitForMessage("No bill found for the given details, please check and try again");

        GasFragment gas = GasFragment.instance;
        pickProvider(view(gas, R.id.gas_provider), "Gujarat Gas");
        type(gas, R.id.gas_customerNumber, "500012345");
        click(gas, R.id.gas_proceedbtn);
        // Gujarat Gas returns nothing due for this customer, so the form shows a message instead
        // of a confirm dialog.
        waitForMessage("There is no pending amount to pay the bill");
        assertNull(confirmDialog());
        // Neither refusal moved money: the balance is still the starting 5000.
        assertEquals(5000.0, balance(), 0.001);
    }

    @Test
    public void formsStopAtTheirFirstMissingField() {
        LandlineFragment landline = open(R.id.home_landline_LinearLayout, () -> LandlineFragment.instance);
        click(landline, R.id.landline_proceedbtn);
        // The number is checked first. Once it and an account are filled, the missing provider is
        // reported in a message dialog rather than as a field error.
        assertEquals("LandLine Number should't be empty", ((EditText) view(landline, R.id.landline_number)).getError());
        type(landline, R.id.landline_number, "04023456789");
        type(landline, R.id.landline_AccNumber, "1");
        click(landline, R.id.landline_proceedbtn);
        waitForMessage("Select a LandLine Provider");

        PostpaidFragment postpaid = PostpaidFragment.instance;
        type(postpaid, R.id.tab4_mobilenumber, "12345");
        click(postpaid, R.id.tab4_proceed);
        // "12345" is refused as a phone number, and "9876512345" passes on to the amount check.
        assertEquals("Not a valid Phone Number", ((EditText) view(postpaid, R.id.tab4_mobilenumber)).getError());
        type(postpaid, R.id.tab4_mobilenumber, "9876512345");
        type(postpaid, R.id.tab4_amount, "0");
        click(postpaid, R.id.tab4_proceed);
        // "0" is refused as an amount; the smallest allowed is Rs.1.
        assertEquals("Amount should't be less than Rs.1", ((EditText) view(postpaid, R.id.tab4_amount)).getError());

        WaterFragment water = WaterFragment.instance;
        pickProvider(view(water, R.id.water_provider), "HMWSSB Hyderabad");
        type(water, R.id.water_customerNumber, "014563214");
        type(water, R.id.water_siteCode, "S12");
        click(water, R.id.water_proceedbtn);
        // "S12" is refused as a site code, where "SITE0123" is accepted in the payment test.
        assertEquals("Enter valid Site Code", ((EditText) view(water, R.id.water_siteCode)).getError());

        InsuranceFragment insurance = InsuranceFragment.instance;
        type(insurance, R.id.insurance_policyNumber, "OG-21-1234");
        click(insurance, R.id.insurance_proceedbtn);
        // A missing date of birth is reported in a message, and no confirm dialog follows.
        waitForMessage("Please select Date of Birth");
        assertNull(confirmDialog());
    }

    @Test
    public void birthDatePickedBeforeTheProviderTakesTheProvidersPattern() {
        InsuranceFragment form = open(R.id.home_insurance_LinearLayout, () -> InsuranceFragment.instance);
        pickBirthDate(form, 1990, 2, 5);
        // Before any provider is picked, the date shows as dd/MM/yyyy (month 2 is March). Picking
        // the provider rewrites it as "19900305".
        assertEquals("05/03/1990", text(form, R.id.insurance_dob_tv));
        pickProvider(view(form, R.id.insurance_provider), "Bajaj Allianz Life");
        assertEquals("19900305", text(form, R.id.insurance_dob_tv));
    }

    // ---- helpers ----

    /** Taps a home tile and waits until its page (found by the form's static instance) is up. */
    private <T extends Fragment> T open(int tile, Supplier<T> form) {
        main.findViewById(tile).performClick();
        // Checks that the static instance belongs to this activity and has a view, because a
        // static field can still hold a fragment of another activity.
        TestSupport.waitFor(() -> form.get() != null && form.get().getActivity() == main && form.get().getView() != null);
        return form.get();
    }

    private static View view(Fragment form, int id) {
        View v = form.getView().findViewById(id);
        // A missing id fails here with a clear assertion instead of a later NullPointerException.
        assertNotNull(v);
        return v;
    }

    private static String text(Fragment form, int id) {
        return ((TextView) view(form, id)).getText().toString();
    }

    private static void type(Fragment form, int id, String value) {
        ((EditText) view(form, id)).setText(value);
    }

    private static void click(Fragment form, int id) {
        view(form, id).performClick();
        // Passes an always-true condition to TestSupport.waitFor, the common settle step after
        // each click.
        TestSupport.waitFor(() -> true);
    }

    /** Opens the provider dialog from its button and taps the named entry. */
    private static void pickProvider(View button, String name) {
        button.performClick();
        // Waits for the latest alert dialog to be showing with a list view, because the list may
        // appear only after the operators arrive.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches entries with equals against the adapter's items, so the adapter must hold
            // strings equal to the given name.
            if (name.equals(items.getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
                TestSupport.waitFor(() -> true);
                // The button shows the picked name once the choice is taken.
                assertEquals(name, ((Button) button).getText().toString());
                return;
            }
        }
        fail("no provider " + name);
    }

    private static void pickBirthDate(InsuranceFragment form, int year, int month, int day) {
        click(form, R.id.insurance_dob_tv);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The wait finishes only when the form's picker closes after its date is updated.
        picker.getDatePicker().updateDate(year, month, day);
        TestSupport.waitFor(() -> !picker.isShowing());
    }

    private static AlertDialog confirmDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Searches every shown dialog for one containing confirm_proceedBtn, rather than
            // taking the latest dialog, which may be a message.
            if (d.isShowing() && d.findViewById(R.id.confirm_proceedBtn) != null) return (AlertDialog) d;
        }
        return null;
    }

    private static AlertDialog waitForConfirm() {
        TestSupport.waitFor(() -> confirmDialog() != null);
        return confirmDialog();
    }

    /** Checks the confirm dialog's amount, proceeds and waits for the payment's result message. */
    private static void payAndExpect(String amount, String result) {
        AlertDialog confirm = waitForConfirm();
        assertEquals(amount, ((TextView) confirm.findViewById(R.id.confirm_amount_tv)).getText().toString());
        confirm.findViewById(R.id.confirm_proceedBtn).performClick();
        waitForMessage(result);
    }

    private static AlertDialog message(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    private static void waitForMessage(String text) {
        TestSupport.waitFor(() -> message(text) != null);
        // Dismisses the message so it no longer counts as showing when later steps look for
        // messages or confirm dialogs.
        message(text).dismiss();
    }

    private double balance() {
        // optDouble yields NaN when the user has no balance, and NaN fails every balance
        // assertion.
        return server.store().user(TestSupport.RETAILER).optDouble("balance");
    }

    /** The phone's contacts: one entry, written with spaces, a country code and a hyphen. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns this one row in the DATA1 column, whatever the URI, projection
            // or selection.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Data.DATA1});
            c.addRow(new Object[]{"+91 98765-43210"});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
