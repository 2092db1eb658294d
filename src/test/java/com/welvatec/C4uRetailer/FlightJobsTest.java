/*
 * Robolectric tests that book flights two ways: by tapping through the app's screens, and by
 * posting JSON requests straight to the backend. The screen helpers chain together: openFlightTab
 * feeds search, search feeds details, and details leads to review and then book. Each helper taps
 * a view, then waits until the next screen is visible or a message appears, and returns that
 * screen for the next step. Before a tap, the static instance fields are cleared so that the wait
 * sees only the newly opened screen. The backend helpers also chain: quote must price a result
 * before ticket can book it, and both use the uKey that quote stores on the retailer. Many tests
 * first change the backend store (balance, trace expiry, fare data) so the screens read that
 * state.
 */
package com.welvatec.C4uRetailer;

import static com.welvatec.C4uRetailer.TestSupport.date;
import static com.welvatec.C4uRetailer.TestSupport.idle;
import static com.welvatec.C4uRetailer.TestSupport.next;
import static com.welvatec.C4uRetailer.TestSupport.pickDate;
import static com.welvatec.C4uRetailer.TestSupport.started;
import static com.welvatec.C4uRetailer.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.SeamlessPaymentActivity;
import com.welvatec.C4uRetailer.activity.WebViewActivity;
import com.welvatec.C4uRetailer.activity.Flight.FlightDetailsActivity;
import com.welvatec.C4uRetailer.activity.Flight.FlightFareRulesActivity;
import com.welvatec.C4uRetailer.activity.Flight.FlightFiltersActivity;
import com.welvatec.C4uRetailer.activity.Flight.FlightListActivity;
import com.welvatec.C4uRetailer.activity.Flight.FlightReviewBookingActivity;
import com.welvatec.C4uRetailer.activity.Flight.FlightTravellerInfoActivity;
import com.welvatec.C4uRetailer.fragment.FlightSearchFragment;
import com.welvatec.C4uRetailer.pojos.FlightItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * Flight booking from the travel hub's Flight tab (home tile showFragment(92)) to the ticket in
 * the history, against the backend replacement (stubs/server/backend/FlightMethods.java, data
 * stubs/data/flight.json: Hyderabad → Delhi has, per adult in Economy, SpiceJet via Mumbai 3875,
 * IndiGo 06:10 4200, IndiGo 21:40 4525, Vistara 17:45 4795 (3 seats, +262.5 when quoted) and
 * Air India 09:30 6090 (GST details needed); Hyderabad → Dubai has flydubai with extra baggage).
 */
@RunWith(RobolectricTestRunner.class)
public class FlightJobsTest {
    /**
     * Each constant is the full suggestion text as the origin and destination fields show it. The
     * direct backend calls use bare codes such as "HYD" instead.
     */
    private static final String HYD = "Hyderabad(HYD),IN", DEL = "Delhi(DEL),IN", DXB = "Dubai(DXB),AE";
    /**
     * The backend set up for each test. Its store is read to check bookings and changed to set
     * balances, expire traces or break replies.
     */
    private BackendServer backend;
    private Context app;
    /**
     * The home screen most recently built. The text(main, …) checks read the flight form through
     * it, because the form fragment sits inside it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The backend is taken before logging in, so the login and every later call in the test
        // reach this same instance.
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loginAs(app, TestSupport.RETAILER);
    }

    // ---- driving the screens ----

    /** Presses OK on the message shown. */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's queued work run before the caller checks the screen again.
        idle();
    }

    private static int seconds(String mmss) {
        // The input must be exactly "mm:ss" with two-digit minutes. For example, "06:50" gives 6 ×
        // 60 + 50 = 410.
        return Integer.parseInt(mmss.substring(0, 2)) * 60 + Integer.parseInt(mmss.substring(3));
    }

    /** Home (its balance call issues the session key), then the Flight tile; waits for the airports. */
    private View openFlightTab() {
        // A new MainActivity is built each time. Its balance call stores "retkey" in the "C4UR"
        // preferences, and the wait below needs that key before the tile is tapped.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> app.getSharedPreferences("C4UR", 0).getString("retkey", "").length() > 0
                && main.findViewById(R.id.home_flight_LinearLayout) != null);
        // Clearing the static instance makes the next wait hold until the fragment created by this
        // tap sets it. Otherwise a fragment left over from an earlier test would pass the check.
        FlightSearchFragment.instance = null;
        main.findViewById(R.id.home_flight_LinearLayout).performClick();
        // The fragment is ready only once its main layout is visible, meaning the airport list has
        // loaded. Tests read the form through the returned root view.
        TestSupport.waitFor(() -> FlightSearchFragment.instance != null && FlightSearchFragment.instance.getView() != null
                && FlightSearchFragment.instance.getView().findViewById(R.id.flight_mainLayout).getVisibility() == View.VISIBLE);
        return FlightSearchFragment.instance.getView();
    }

    /** Types a suggestion's text and picks it, as a tap on the suggestion does. */
    private static void pick(View form, int field, String entry) {
        AutoCompleteTextView f = form.findViewById(field);
        // The false argument sets the text without filtering. The item-click listener is then
        // called directly at position 0, which depends on the listener reading the field's text
        // and not the adapter row.
        f.setText(entry, false);
        f.getOnItemClickListener().onItemClick(null, f, 0, 0);
        idle();
    }

    /** Taps a travellers-dialog button n times. */
    private static void tap(Dialog d, int id, int n) {
        // Each tap is a separate click, so the dialog's own limits apply to every step.
        // searchFormFieldsAndSearch relies on this when the third infant tap is refused.
        for (int i = 0; i < n; i++) d.findViewById(id).performClick();
    }

    /** Fills the form (extra adults, children, infants) and searches; waits for the list or a message. */
    private FlightListActivity search(String from, String to, int adults, int children, int infants) {
        View form = openFlightTab();
        pick(form, R.id.flight_origin_actv, from);
        pick(form, R.id.flight_destination_actv, to);
        pickDate(3);
        // The dialog starts at one adult, so it is opened only when the counts differ from 1
        // adult, 0 children and 0 infants.
        if (adults != 1 || children > 0 || infants > 0) {
            form.findViewById(R.id.flight_travellersInfo_tv).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // More than one adult taps plus (adults − 1) times. Zero adults taps minus once,
            // because |0 − 1| = 1, leaving children to search alone for passengerCountsAndAges.
            tap(d, adults > 1 ? R.id.flight_adults_plus_btn : R.id.flight_adults_minus_btn, Math.abs(adults - 1));
            tap(d, R.id.flight_children_plus_btn, children);
            tap(d, R.id.flight_infants_plus_btn, infants);
            d.findViewById(R.id.flight_done_btn).performClick();
        }
        // The list instance is cleared before searching, so later checks such as isFinishing refer
        // to the list this search opens.
        FlightListActivity.instance = null;
        form.findViewById(R.id.flight_search_btn).performClick();
        FlightListActivity list = next(FlightListActivity.class);
        // The wait also ends on a message, because a rejected or unreadable search shows a dialog
        // and the list layout never becomes visible.
        TestSupport.waitFor(() -> list.findViewById(R.id.flight_list_mainLayout).getVisibility() == View.VISIBLE
                || TestSupport.latestMessage() != null);
        return list;
    }

    private static List<String> flights(FlightListActivity list) {
        // The adapter's order is the order shown on screen, so sort and filter checks compare
        // these lists directly.
        ListAdapter adapter = ((ListView) list.findViewById(R.id.flight_list_items_listView)).getAdapter();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            FlightItem f = (FlightItem) adapter.getItem(i);
            // The key is airline code, a dash and flight number, for example "6E-2031". A
            // connecting flight's number holds both legs, as in "SG-1012,8150".
            codes.add(f.getAirlineCode() + "-" + f.getFlightNumber());
        }
        return codes;
    }

    /** Taps the flight's row and opens its details; waits for the quoted fare. */
    private static FlightDetailsActivity details(FlightListActivity list, String code) {
        ListView lv = list.findViewById(R.id.flight_list_items_listView);
        // The row is found by its index in flights(list). A row view is built from the adapter and
        // clicked, which runs the same listener as a tap on the list.
        lv.getAdapter().getView(flights(list).indexOf(code), null, lv).performClick();
        FlightDetailsActivity d = next(FlightDetailsActivity.class);
        // Like search, this also returns on a message. That lets tests check a changed fare or an
        // expired session.
        TestSupport.waitFor(() -> d.findViewById(R.id.flight_details_main_layout).getVisibility() == View.VISIBLE
                || TestSupport.latestMessage() != null);
        return d;
    }

    private static View form(FlightTravellerInfoActivity t, int i) {
        // Traveller forms are children of one layout in the order they are shown. Index 0 is the
        // lead adult, and later indexes follow the counts searched.
        return ((ViewGroup) t.findViewById(R.id.flight_traveller_info_layout)).getChildAt(i);
    }

    /** Fills traveller i: title, names and (when shown) the date of birth picked years ago. */
    private static void fill(FlightTravellerInfoActivity t, int i, int title, String first, String last, int yearsAgo) {
        View f = form(t, i);
        ((RadioButton) f.findViewById(title)).setChecked(true);
        ((EditText) f.findViewById(R.id.traveller_flight_firstname_edt)).setText(first);
        ((EditText) f.findViewById(R.id.traveller_flight_lastname_edt)).setText(last);
        // Zero skips the date-of-birth picker, for forms where that field is hidden.
        if (yearsAgo > 0) {
            f.findViewById(R.id.traveller_flight_dob_tv).performClick();
            // The offset counts days back from today: 365 per year plus 30 more days. For example,
            // 6 years gives −2220, and 35 years gives −12805.
            pickDate(-365 * yearsAgo - 30);
        }
    }

    private static FlightReviewBookingActivity proceed(FlightTravellerInfoActivity t) {
        t.findViewById(R.id.flight_traveller_proceed_btn).performClick();
        // The review screen is reached only if the traveller form passes its checks. The
        // internationalTravellersWithBaggageAndPassports test shows a refused proceed that stays
        // on the form.
        return next(FlightReviewBookingActivity.class);
    }

    /** One adult on the flight, through details and travellers to the review screen. */
    private FlightReviewBookingActivity review(String code) {
        // The search is always Hyderabad to Delhi for one adult, so only flights on that route can
        // be passed as the code.
        FlightDetailsActivity d = details(search(HYD, DEL, 1, 0, 0), code);
        d.findViewById(R.id.flight_details_continue_btn).performClick();
        FlightTravellerInfoActivity t = next(FlightTravellerInfoActivity.class);
        fill(t, 0, R.id.traveller_flight_adult_radio_mr, "Ravi", "Kumar", 0);
        return proceed(t);
    }

    private static void book(FlightReviewBookingActivity review) {
        review.findViewById(R.id.flight_review_proceed_btn).performClick();
        // Booking ends one of two ways: the confirm layout appears (booked or failed) or the
        // screen finishes. Waiting for either keeps the helper from hanging.
        TestSupport.waitFor(() -> review.findViewById(R.id.flight_review_confirm_layout).getVisibility() == View.VISIBLE
                || review.isFinishing());
    }

    // ---- the backend directly ----

    private JSONObject call(String method, Object... keysAndValues) throws Exception {
        // The uKey sent is fixed, so the backend accepts it only after quote or a test has stored
        // the same key on the retailer.
        JSONObject req = new JSONObject().put("method", method).put("uId", TestSupport.RETAILER).put("uKey", "flight-test-key");
        // Arguments come in key–value pairs. An odd count would read past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) req.put((String) keysAndValues[i], keysAndValues[i + 1]);
        // The reply is turned into text and parsed again, so it must be a JSON object whatever
        // type backend.call returns.
        return new JSONObject(String.valueOf(backend.call(req)));
    }

    /** Searches and quotes the flight: {TraceId, ResultIndex}. */
    private String[] quote(String from, String to, String code, int adults, int children, int infants) throws Exception {
        // Storing the key here is what lets call() be accepted. Any later call in the same test
        // relies on it.
        backend.store().user(TestSupport.RETAILER).put("uKey", "flight-test-key");
        JSONObject found = call("FlightSearch", "Origin", from, "Destination", to, "ClassType", 2, "DepartDate", date(3, "yyyy-MM-dd"),
                "AdultCount", adults, "ChildCount", children, "InfantCount", infants);
        // FlightList is an array of arrays. Only the first inner array is read, matching the
        // one-way searches used here.
        JSONArray list = found.getJSONArray("FlightList").getJSONArray(0);
        String index = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            // Matching uses the airline code and the flight number of the first segment only. If
            // nothing matches, index stays null. If several match, the last one wins.
            if ((f.getString("AirlineCode") + "-" + f.getJSONArray("Segments").getJSONArray(0).getJSONObject(0)
                    .getJSONObject("Airline").getString("FlightNumber")).equals(code)) index = f.getString("ResultIndex");
        }
        String[] r = {found.getString("TraceId"), index};
        // The fare quote must succeed (ResultStatus 1). failedTicketing shows that a result never
        // quoted cannot be ticketed.
        assertEquals(1, call("FareQuote", "TraceId", r[0], "ResultIndex", r[1]).getInt("ResultStatus"));
        return r;
    }

    private static JSONObject pax(int type, String title, String first, String dob, boolean lead) throws Exception {
        JSONObject p = new JSONObject().put("Title", title).put("FirstName", first).put("LastName", "Kumar").put("PaxType", type)
                .put("Gender", title.matches("Mr|Master") ? 1 : 2).put("IsLeadPax", lead);
        // A date of birth is sent only when given, with "T00:00:00" added. Adults here always pass
        // null.
        if (dob != null) p.put("DateOfBirth", dob + "T00:00:00");
        // Only the lead passenger carries contact details. The resend message in the history test
        // reports the lead's number.
        if (lead) p.put("ContactNo", "9876543210").put("Email", "ravi@example.com");
        return p;
    }

    private JSONObject ticket(String[] r, JSONObject... passengers) throws Exception {
        // The passengers go into a JSON array in the order given, so the adult is always first and
        // is the lead.
        return call("FlightTicketing", "TraceId", r[0], "ResultIndex", r[1], "Passengers", new JSONArray(List.of(passengers)));
    }


    // ---- jobs ----

    @Test
    public void flightTabLoadsTheAirports() {
        View form = openFlightTab();
        android.widget.ArrayAdapter<?> origins = (android.widget.ArrayAdapter<?>)
                ((AutoCompleteTextView) form.findViewById(R.id.flight_origin_actv)).getAdapter();
        // Nine airports are expected. Once an origin is picked, the destination list shows one
        // fewer, as searchFormFieldsAndSearch checks.
        assertEquals(9, origins.getCount());
        assertEquals(View.GONE, form.findViewById(R.id.container_progress).getVisibility());
        // a country's name suggests its airports too
        origins.getFilter().filter("emirates");
        // Filtering runs in the background, so the count is waited for instead of read straight
        // away.
        TestSupport.waitFor(() -> origins.getCount() == 1);
        assertTrue(String.valueOf(origins.getItem(0)).startsWith("Dubai(DXB)"));
    }

    @Test
    public void searchFormFieldsAndSearch() {
        View form = openFlightTab();
        FlightSearchFragment f = FlightSearchFragment.instance;
        form.findViewById(R.id.flight_search_btn).performClick();
        // Searching with an empty form is refused at the origin check first, before any other
        // field.
        assertEquals("Enter A Valid Origin City", TestSupport.latestMessage());
        pick(form, R.id.flight_origin_actv, DEL);
        assertEquals("DEL", text(main, R.id.flight_origin_codeTv));
        // the picked origin is no destination suggestion
        assertEquals(8, ((AutoCompleteTextView) form.findViewById(R.id.flight_destination_actv)).getAdapter().getCount());
        pick(form, R.id.flight_destination_actv, HYD);
        pickDate(3);
        assertEquals(date(3, "yyyy-MM-dd"), text(main, R.id.flight_departureDate_tv));
        // Swapping exchanges both the field text and the code labels. The origin becomes Hyderabad
        // and the destination code becomes DEL.
        form.findViewById(R.id.flight_doubleArrow_Img).performClick();
        assertEquals(HYD, text(main, R.id.flight_origin_actv));
        assertEquals("DEL", text(main, R.id.flight_destination_codeTv));

        ((RadioButton) form.findViewById(R.id.flight_radio_roundTrip)).setChecked(true);
        // The round-trip choice is refused with a message, and one-way stays checked.
        assertEquals("This feature will be enabled soon", TestSupport.latestMessage());
        assertTrue(((RadioButton) form.findViewById(R.id.flight_radio_oneway)).isChecked());

        form.findViewById(R.id.flight_cabinClass_btn).performClick();
        AlertDialog cabins = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(cabins).clickOnItem(3);
        assertEquals("Business", text(main, R.id.flight_cabinClass_btn));
        // Tapping list position 3 leaves cabinClassIndex at 4, one above the tapped position.
        assertEquals(4, f.cabinClassIndex);

        form.findViewById(R.id.flight_travellersInfo_tv).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        tap(d, R.id.flight_adults_plus_btn, 1);
        tap(d, R.id.flight_children_plus_btn, 1);
        // After three infant taps with two adults, the third is refused. That is why the label
        // below shows 2 infants.
        tap(d, R.id.flight_infants_plus_btn, 3);
        assertEquals("Infant count shouldn't be more than Adults count", TestSupport.latestMessage());
        d.findViewById(R.id.flight_done_btn).performClick();
        assertEquals("2 Adults, 1 Children, 2 Infants", text(main, R.id.flight_travellersInfo_tv));

        form.findViewById(R.id.flight_search_btn).performClick();
        FlightListActivity list = next(FlightListActivity.class);
        TestSupport.waitFor(() -> list.findViewById(R.id.flight_list_mainLayout).getVisibility() == View.VISIBLE);
        // Air India alone flies Business; two adults and a child fill three seats
        assertEquals(List.of("AI-541"), flights(list));
        assertEquals(HYD, text(list, R.id.flight_header_from_tv));
        assertEquals(date(3, "dd MMM yyyy"), text(list, R.id.flight_header_date_tv));
    }

    @Test
    public void listSortAndFilters() {
        FlightListActivity list = search(HYD, DEL, 1, 0, 0);
        assertEquals("5 Flight(s) Found", text(list, R.id.flight_header_opcount_tv));
        // With no sort picked, the list is in fare order from the lowest, 3875, to the highest,
        // 6090.
        assertEquals(List.of("SG-1012,8150", "6E-2031", "6E-6154", "UK-879", "AI-541"), flights(list));
        ListView lv = list.findViewById(R.id.flight_list_items_listView);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("₹3875.0", ((TextView) row.findViewById(R.id.flight_item_price_tv)).getText().toString());
        assertEquals("Via BOM", ((TextView) row.findViewById(R.id.flight_item_stops_tv)).getText().toString());
        assertEquals("05h 20m", ((TextView) row.findViewById(R.id.flight_item_duration_time_tv)).getText().toString());
        assertEquals("07:00", ((TextView) row.findViewById(R.id.flight_item_depart_time_tv)).getText().toString());
        // The fare was already the order in use, so tapping price reverses it and the highest fare
        // comes first.
        list.findViewById(R.id.flight_header_price_btn).performClick();
        assertEquals("AI-541", flights(list).get(0));
        list.findViewById(R.id.flight_header_timings_btn).performClick();
        // Timings sorts by departure time: 06:10, then 07:00, 09:30, 17:45 and 21:40.
        assertEquals(List.of("6E-2031", "SG-1012,8150", "AI-541", "UK-879", "6E-6154"), flights(list));
        list.findViewById(R.id.flight_header_duration_btn).performClick();
        // Duration puts the shortest non-stop first and the one-stop connection, 05h 20m, last.
        assertEquals("UK-879", flights(list).get(0));
        assertEquals("SG-1012,8150", flights(list).get(4));
        list.findViewById(R.id.flight_header_operator_btn).performClick();
        // The operator order is not the order of the codes themselves, since AI comes before 6E
        // here.
        assertEquals(List.of("AI", "6E", "6E", "SG", "UK"), airlines(list));

        list.findViewById(R.id.flight_header_filter_img).performClick();
        FlightFiltersActivity filters = next(FlightFiltersActivity.class);
        filters.findViewById(R.id.flight_filters_stops_nonstop_btn).performClick();
        filters.findViewById(R.id.flight_filters_depart_second_btn).performClick();
        filters.findViewById(R.id.flight_filters_apply_btn).performClick();
        // non-stop, leaving 6 AM - 12 PM
        assertEquals(List.of("AI-541", "6E-2031"), flights(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.flight_header_filter_applied_img).getVisibility());
        // A second filters screen is built to reset, and the reset still empties the filters on
        // the list that stays open. So the filter state is kept where both screens can reach it.
        filters = Robolectric.buildActivity(FlightFiltersActivity.class).setup().get();
        filters.findViewById(R.id.flight_filters_reset_tv).performClick();
        assertEquals(5, flights(list).size());
        assertEquals(View.GONE, list.findViewById(R.id.flight_header_filter_applied_img).getVisibility());
    }

    private static List<String> airlines(FlightListActivity list) {
        List<String> out = new ArrayList<>();
        for (String f : flights(list)) out.add(f.substring(0, 2));
        return out;
    }

    @Test
    public void detailsRecheckTheFareAndShowTheRules() {
        FlightDetailsActivity d = details(search(HYD, DEL, 1, 0, 0), "UK-879");
        // the airline's fare moved since the search: base +250, its 5% GST +12.5
        assertEquals("Fare is changed by 262.5 INR per Adult", TestSupport.latestMessage());
        // The new total is 4795 + 262.5 = 5057.5. The tax of 707.5 includes the 12.5 rise in GST.
        assertEquals("₹5057.5", text(d, R.id.flight_details_total_tv));
        assertEquals("₹707.5", text(d, R.id.flight_details_tax_tv));
        assertEquals("Adult X 1", text(d, R.id.flight_details_adult_fare_hint_tv));
        assertEquals(1, ((ViewGroup) d.findViewById(R.id.flight_details_segments_layout)).getChildCount());

        d.findViewById(R.id.flight_details_fare_rule_layout).performClick();
        FlightFareRulesActivity rules = next(FlightFareRulesActivity.class);
        assertEquals("UK", text(rules, R.id.flight_farerules_airlineCode));
        assertEquals("HYD", text(rules, R.id.flight_farerules_sourceCity));
        assertEquals("VPROMO", text(rules, R.id.flight_farerules_fareBasisCode));
        assertTrue(text(rules, R.id.flight_farerules_fareData).startsWith("Cancellation"));
    }

    @Test
    public void reviewTimerAndBookFromWallet() throws Exception {
        FlightReviewBookingActivity review = review("6E-2031");
        assertEquals("₹4200.0", text(review, R.id.flight_review_total_tv));
        // Balance after booking is the starting wallet of 5000 minus 4200. passengerCountsAndAges
        // shows the same starting balance of 5000.
        assertEquals("₹800.0", text(review, R.id.flight_review_walletafterbal_tv));
        assertEquals("Mr", ((TextView) ((ViewGroup) review.findViewById(R.id.flight_review_travellers_layout)).getChildAt(0)
                .findViewById(R.id.traveller_details_title_tv)).getText().toString());
        // seven minutes to book
        int left = seconds(text(review, R.id.flight_review_timeleft_tv));
        // Seven minutes is 420 seconds. The lower limit of 410 allows up to ten seconds to pass
        // before the first read.
        assertTrue(left > 410 && left <= 420);
        // Running the main looper forward 61 seconds moves the countdown without real waiting. The
        // next check expects exactly 61 fewer seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(left - 61, seconds(text(review, R.id.flight_review_timeleft_tv)));
        book(review);
        assertEquals("Flight Booking is Confirmed", text(review, R.id.flight_review_confirm_tv));
        assertEquals("₹4200.0", text(review, R.id.flight_review_total_paid_tv));
        // A confirmed booking also finishes the list behind it, so Back cannot return to stale
        // results.
        assertTrue(FlightListActivity.instance.isFinishing());
        assertEquals(800.0, TestSupport.balance(), 0.001);
        JSONObject row = backend.store().txns.get(0);
        assertEquals("Flight", row.getString("rOpt"));
        assertEquals("4200.00", row.getString("txnAmt"));
        // Bookings are stored under the PNR that the transaction row records as rNum.
        JSONObject booking = backend.store().data("flightState").getJSONObject("bookings").getJSONObject(row.getString("rNum"));
        JSONObject lead = booking.getJSONArray("passengers").getJSONObject(0);
        assertEquals("Ravi", lead.getString("FirstName"));
        // The fares stored for the lead passenger add back up to the 4200 charged.
        assertEquals(4200.0, lead.getJSONObject("Fare").getDouble("BaseFare") + lead.getJSONObject("Fare").getDouble("Tax"), 0.001);
        // IndiGo is a low-cost carrier: meal and baggage keys are sent, empty
        assertTrue(lead.has("MealDynamic") && lead.isNull("MealDynamic"));
        // The PNR appears in what the backend sent out after booking.
        assertTrue(backend.store().sent.toString().contains(row.getString("rNum")));
    }

    @Test
    public void shortBalanceGoesToPayment() throws Exception {
        backend.store().user(TestSupport.RETAILER).put("balance", 1000.0);
        FlightReviewBookingActivity review = review("6E-2031");
        // The amount short is the 4200 fare minus the wallet's 1000. The same amount is sent to
        // the payment screen as AmountToPay.
        assertEquals("₹3200.0", text(review, R.id.flight_review_walletinsufBal_tv));
        assertEquals("Proceed To Pay (₹3200.0)", text(review, R.id.flight_review_proceed_btn));
        review.findViewById(R.id.flight_review_proceed_btn).performClick();
        Intent pay = started(SeamlessPaymentActivity.class);
        assertEquals("3200.0", pay.getStringExtra("AmountToPay"));
        assertEquals("Flight", pay.getStringExtra("CallingMtd"));
        // Moving to payment leaves the wallet untouched.
        assertEquals(1000.0, TestSupport.balance(), 0.001);
    }

    @Test
    public void internationalTravellersWithBaggageAndPassports() throws Exception {
        backend.store().user(TestSupport.RETAILER).put("balance", 50000.0);
        // One adult and one child to Dubai, which puts passport and date-of-birth fields on every
        // form.
        FlightDetailsActivity d = details(search(HYD, DXB, 1, 1, 0), "FZ-436");
        d.findViewById(R.id.flight_details_continue_btn).performClick();
        FlightTravellerInfoActivity t = next(FlightTravellerInfoActivity.class);
        // flydubai offers extra baggage: the free option is kept for every traveller
        TestSupport.waitFor(() -> field(t, "baggage") != null);
        assertEquals(View.VISIBLE, form(t, 0).findViewById(R.id.traveller_flight_passport_layout).getVisibility());
        assertEquals(View.VISIBLE, form(t, 0).findViewById(R.id.traveller_flight_dob_layout).getVisibility());
        assertEquals("Child Details", ((TextView) form(t, 1).findViewById(R.id.traveller_flight_count_tv)).getText().toString());
        fill(t, 0, R.id.traveller_flight_adult_radio_mrs, "Lakshmi", "Devi", 35);
        fill(t, 1, R.id.traveller_flight_child_radio_master, "Arjun", "Devi", 6);
        t.findViewById(R.id.flight_traveller_proceed_btn).performClick();
        // The child form is checked after the adult has passed. Its missing passport expiry is the
        // first error reported.
        assertEquals("Arjun passport expiry date should't be empty", TestSupport.latestMessage());
        for (int i = 0; i < 2; i++) {
            ((EditText) form(t, i).findViewById(R.id.traveller_flight_passportNo_edt)).setText("K123456" + i);
            form(t, i).findViewById(R.id.traveller_flight_passportExp_tv).performClick();
            // Each expiry is set 900 days ahead.
            pickDate(900);
        }
        FlightReviewBookingActivity review = proceed(t);
        book(review);
        assertEquals("Flight Booking is Confirmed", text(review, R.id.flight_review_confirm_tv));
        JSONObject row = backend.store().txns.get(0);
        JSONArray pax = backend.store().data("flightState").getJSONObject("bookings").getJSONObject(row.getString("rNum"))
                .getJSONArray("passengers");
        assertEquals("NoBaggage", pax.getJSONObject(1).getJSONObject("Baggage").getString("Code"));
        assertEquals("K1234561", pax.getJSONObject(1).getString("PassportNo"));
        assertEquals("Master", pax.getJSONObject(1).getString("Title"));
        // PaxType follows the pax() helper's numbering: 1 for an adult, 2 for a child, 3 for an
        // infant.
        assertEquals(2, pax.getJSONObject(1).getInt("PaxType"));
    }

    /** A field the screen keeps to itself (the special-services reply has no view of its own). */
    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void historyTicketDetailsResendAndCancelInfo() throws Exception {
        // The ticket is booked through the backend, not the screens, so this test covers only the
        // history list.
        String[] r = quote("HYD", "DEL", "6E-2031", 1, 0, 0);
        assertEquals(1, ticket(r, pax(1, "Mr", "Ravi", null, true)).getInt("ResultStatus"));
        JSONObject row = backend.store().txns.get(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This waits only for the session key. Unlike openFlightTab, it does not wait for the
        // flight tile.
        TestSupport.waitFor(() -> app.getSharedPreferences("C4UR", 0).getString("retkey", "").length() > 0);
        // Fragment 3 is the orders history. Its list is ready once the list view has an adapter.
        main.showFragment(3, false);
        TestSupport.waitFor(() -> main.findViewById(R.id.orders_listView) != null
                && ((ListView) main.findViewById(R.id.orders_listView)).getAdapter() != null);
        ListView list = main.findViewById(R.id.orders_listView);
        View ticket = null;
        // Rows are built one by one until the row whose PNR label matches the booked rNum is
        // found.
        for (int i = 0; i < list.getAdapter().getCount() && ticket == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView pnr = v.findViewById(R.id.orders_rechargeLayout_mobileNumTv);
            if (("PNR: " + row.getString("rNum")).equals(pnr.getText().toString())) ticket = v;
        }
        assertNotNull(ticket);
        assertEquals("Flight TICKET", ((TextView) ticket.findViewById(R.id.orders_rechargeLayout_orderMode)).getText().toString());

        ticket.findViewById(R.id.orders_busOrderLayout_details_btn).performClick();
        Intent web = started(WebViewActivity.class);
        // The details button opens a web view whose ticket text includes the PNR.
        assertTrue(web.getStringExtra("ticketStr").contains(row.getString("rNum")));

        ticket.findViewById(R.id.orders_busOrderLayout_resend_btn).performClick();
        // Resending is asynchronous, so the wait is on the message and not on the state right
        // after the click.
        TestSupport.waitFor(() -> "Ticket details has been sent to 9876543210".equals(TestSupport.latestMessage()));

        ticket.findViewById(R.id.orders_busOrderLayout_cancel_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure to cancel the flight ticket?", shadowOf(confirm).getTitle().toString());
        // Confirming the cancel dialog gives a message instead of a cancellation.
        ok();
        assertEquals("Please contact our customer care for Flight Cancellation / Re-schedule", TestSupport.latestMessage());
    }

    // ---- rules ----

    @Test
    public void passengerCountsAndAges() throws Exception {
        // the form lets children search alone; the airline does not
        FlightListActivity list = search(HYD, DEL, 0, 1, 0);
        assertEquals("At least one adult must travel, children can not travel alone", TestSupport.latestMessage());
        ok();
        // Closing the backend's refusal also finishes the list that opened for it.
        assertTrue(list.isFinishing());
        backend.store().user(TestSupport.RETAILER).put("uKey", "flight-test-key");
        // Six adults plus four children make ten travellers, one over the limit of nine.
        assertEquals("Maximum of 9 travellers (adults and children) can be booked at a time",
                call("FlightSearch", "Origin", "HYD", "Destination", "DEL", "ClassType", 2, "DepartDate", date(3, "yyyy-MM-dd"),
                        "AdultCount", 6, "ChildCount", 4, "InfantCount", 0).optString("ErrorMessage"));
        // Vistara has 3 seats: four travellers don't find it, an infant on a lap needs none
        assertNull(quoteIndex("UK-879", 2, 2, 0));
        assertNotNull(quoteIndex("UK-879", 2, 1, 2));

        // One adult, one child and one infant are quoted once. The three ticketing attempts below
        // reuse this quote.
        String[] r = quote("HYD", "DEL", "6E-2031", 1, 1, 1);
        JSONObject adult = pax(1, "Mrs", "Lakshmi", null, true);
        // The child is about 13 years old and the infant 200 days old, so only the child fails the
        // age check.
        assertEquals("A child must be 2 to 12 years old on the day of travel, please check the Date of Birth of Arjun Kumar",
                ticket(r, adult, pax(2, "Master", "Arjun", date(-365 * 13, "yyyy-MM-dd"), false), pax(3, "Miss", "Sita", date(-200, "yyyy-MM-dd"), false))
                        .getString("ErrorMessage"));
        // The child is now about 5 years old, but the infant is two years and ten days old, so the
        // infant is refused.
        assertEquals("An infant must be under 2 years old on the day of travel, please check the Date of Birth of Sita Kumar",
                ticket(r, adult, pax(2, "Master", "Arjun", date(-365 * 5, "yyyy-MM-dd"), false), pax(3, "Miss", "Sita", date(-365 * 2 - 10, "yyyy-MM-dd"), false))
                        .getString("ErrorMessage"));
        // An adult is sent where the search had a child, so the travellers no longer match the
        // counts quoted.
        assertEquals("The travellers do not match the search (1 adults, 1 children, 1 infants)",
                ticket(r, adult, pax(1, "Mr", "Arjun", null, false), pax(3, "Miss", "Sita", date(-200, "yyyy-MM-dd"), false))
                        .getString("ErrorMessage"));
        // None of the three refused attempts took money from the starting wallet of 5000.
        assertEquals(5000.0, TestSupport.balance(), 0.001);
        // Raising the wallet to 10000 covers the 9415 total of the next ticket.
        backend.store().user(TestSupport.RETAILER).put("balance", 10000.0);
        assertEquals(1, ticket(r, adult, pax(2, "Master", "Arjun", date(-365 * 5, "yyyy-MM-dd"), false),
                pax(3, "Miss", "Sita", date(-200, "yyyy-MM-dd"), false)).getInt("ResultStatus"));
        // adult 4200, child 3875, infant 1340
        assertEquals(585.0, TestSupport.balance(), 0.001);
    }

    private String quoteIndex(String code, int adults, int children, int infants) throws Exception {
        JSONArray list = call("FlightSearch", "Origin", "HYD", "Destination", "DEL", "ClassType", 2, "DepartDate", date(3, "yyyy-MM-dd"),
                "AdultCount", adults, "ChildCount", children, "InfantCount", infants).getJSONArray("FlightList").getJSONArray(0);
        for (int i = 0; i < list.length(); i++) {
            // Only the two-letter airline code is compared, and the first match is returned. Null
            // means no flight of that airline was listed, and no fare quote is made here.
            if (list.getJSONObject(i).getString("AirlineCode").equals(code.substring(0, 2))) return list.getJSONObject(i).getString("ResultIndex");
        }
        return null;
    }

    @Test
    public void expiredSessionClosesTheFlow() throws Exception {
        FlightListActivity list = search(HYD, DEL, 1, 0, 0);
        // The search just made left one trace. Setting its expiry in the past makes the next fare
        // recheck run against an expired session.
        JSONObject traces = backend.store().data("flightState").getJSONObject("traces");
        JSONObject trace = traces.getJSONObject(traces.keys().next());
        trace.put("expires", System.currentTimeMillis() - 1);
        details(list, "6E-2031");
        assertEquals("Your session is expired.", TestSupport.latestMessage());
        // The expired session finishes the list as well as showing its message.
        assertTrue(list.isFinishing());
    }

    @Test
    public void closeFaresAndUnreadableReplies() throws Exception {
        // Air India priced half a rupee below the 6E-2031 fare it is listed after
        JSONObject ai = backend.store().data("flight").getJSONArray("flights").getJSONObject(1)
                .getJSONObject("Classes").getJSONObject("Economy").getJSONObject("Fares").getJSONObject("Adult");
        // After this change the sort places AI-541 between SG-1012,8150 and 6E-2031 instead of
        // last.
        ai.put("BaseFare", 3600).put("YQTax", 300).put("OtherTaxes", 119.5);
        assertEquals(List.of("SG-1012,8150", "AI-541", "6E-2031", "6E-6154", "UK-879"), flights(search(HYD, DEL, 1, 0, 0)));

        // a reply that can't be read closes the list after its message
        String sorry = "Sorry we are unable to process your request at the moment, Please try later.";
        // Removing one field from the first flight is enough for the app to treat the whole search
        // reply as unreadable.
        backend.store().data("flight").getJSONArray("flights").getJSONObject(0).remove("IsRefundable");
        FlightListActivity list = search(HYD, DEL, 1, 0, 0);
        assertEquals(sorry, TestSupport.latestMessage());
        ok();
        // After the message is accepted, the list screen finishes.
        assertTrue(list.isFinishing());

        // no airport list: the progress view gives way to the message
        backend.store().data("flight").remove("airports");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.home_flight_LinearLayout) != null);
        // The instance is cleared here for the same reason as in openFlightTab. The wait then ends
        // on the error message instead of on the layout.
        FlightSearchFragment.instance = null;
        main.findViewById(R.id.home_flight_LinearLayout).performClick();
        TestSupport.waitFor(() -> FlightSearchFragment.instance != null && sorry.equals(TestSupport.latestMessage()));
        assertEquals(View.GONE, FlightSearchFragment.instance.getView().findViewById(R.id.container_progress).getVisibility());
    }

    @Test
    public void screensRestartedAloneClose() {
        // For each of the three screens, the static instances of the list and details screens are
        // cleared first. With no parent screen alive, each screen finishes as soon as it starts.
        for (Class<? extends Activity> c : List.of(FlightDetailsActivity.class, FlightFiltersActivity.class, FlightTravellerInfoActivity.class)) {
            FlightListActivity.instance = null;
            FlightDetailsActivity.instance = null;
            // An empty FlightItem is enough for the extra. The screen must close even though the
            // extra is there.
            Intent kept = new Intent(app, c).putExtra("flightItem", new FlightItem());  // the extras outlive the process
            assertTrue(c.getSimpleName(), Robolectric.buildActivity(c, kept).setup().get().isFinishing());
        }
    }

    @Test
    public void insufficientBalanceFailsTheBooking() throws Exception {
        FlightReviewBookingActivity review = review("6E-2031");
        // the wallet was spent elsewhere after the screen read the cached balance
        backend.store().user(TestSupport.RETAILER).put("balance", 300.0);
        book(review);
        // The failure is shown on the review screen's confirm layout, and the paid-total row is
        // hidden.
        assertEquals("Flight Booking is Failed", text(review, R.id.flight_review_confirm_tv));
        assertEquals("Insufficient balance in your wallet, Rs.4200.00 is needed for this booking.",
                text(review, R.id.flight_review_confirm_remarks_tv));
        assertEquals(View.GONE, review.findViewById(R.id.flight_review_total_paid_layout).getVisibility());
        // The failed booking leaves the lowered balance of 300 unchanged.
        assertEquals(300.0, TestSupport.balance(), 0.001);
        assertFalse("Flight".equals(backend.store().txns.get(0).optString("rOpt")));
    }

    @Test
    public void failedTicketing() throws Exception {
        backend.store().user(TestSupport.RETAILER).put("balance", 50000.0);
        String[] r = quote("HYD", "DEL", "UK-879", 2, 0, 0);
        // Two adult passengers, one the lead, are built once and reused for both traces.
        JSONObject a = pax(1, "Mr", "Ravi", null, true), b = pax(1, "Mrs", "Lakshmi", null, false);
        // no title chosen on the form
        assertEquals("Please select the title of Ravi Kumar", ticket(r, pax(1, "", "Ravi", null, true), b).getString("ErrorMessage"));
        // another booking takes two of the three seats first
        String[] other = quote("HYD", "DEL", "UK-879", 2, 0, 0);
        // The second quote for two adults books first and takes two of the three seats.
        assertEquals(1, ticket(other, a, b).getInt("ResultStatus"));
        // Ticketing the same trace again is refused, and the refusal names the PNR already issued.
        assertEquals("This flight has already been booked, PNR " + backend.store().txns.get(0).getString("rNum"),
                ticket(other, a, b).getString("ErrorMessage"));
        double left = TestSupport.balance();
        // The first quote asks for two seats but only one is left, so ticketing it fails.
        assertEquals("Sorry, the seats on this flight are no longer available, please book another flight.",
                ticket(r, a, b).getString("ErrorMessage"));
        // The seat failure charges nothing.
        assertEquals(left, TestSupport.balance(), 0.001);
        // a result that was never priced can't be ticketed
        JSONObject found = call("FlightSearch", "Origin", "HYD", "Destination", "DEL", "ClassType", 2, "DepartDate", date(3, "yyyy-MM-dd"),
                "AdultCount", 1, "ChildCount", 0, "InfantCount", 0);
        // "OB1" comes from a fresh search that was never quoted, so ticketing it is refused.
        assertEquals("Please check the fare of this flight before booking",
                call("FlightTicketing", "TraceId", found.getString("TraceId"), "ResultIndex", "OB1",
                        "Passengers", new JSONArray().put(a)).getString("ErrorMessage"));
    }
}
