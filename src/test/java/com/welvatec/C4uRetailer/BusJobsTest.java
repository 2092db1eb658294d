/*
 * Robolectric tests that drive the bus booking screens from the home tile through search, sorting,
 * filters, seat map, boarding points, traveller details, review and the order history, against an
 * in-process backend whose store the tests read and edit directly. Screen helpers chain together:
 * search opens the list, openBus opens the seat map, boarding and travellers step forward, and
 * review runs the whole path for the seater operator. Each helper clicks a view and then waits on
 * the next screen, so they must be called in journey order. A second group of helpers, call, block
 * and book, talks to the backend without the UI to prepare tickets or probe server rules. Static
 * fields on the bus screens are shared with the app, so several helpers clear them before they
 * wait.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.SeamlessPaymentActivity;
import com.welvatec.C4uRetailer.activity.WebViewActivity;
import com.welvatec.C4uRetailer.activity.Bus.BusBoardingPointsActivity;
import com.welvatec.C4uRetailer.activity.Bus.BusFiltersActivity;
import com.welvatec.C4uRetailer.activity.Bus.BusOnewayActivity;
import com.welvatec.C4uRetailer.activity.Bus.BusReviewBookingActivity;
import com.welvatec.C4uRetailer.activity.Bus.BusSeatLayoutActivity;
import com.welvatec.C4uRetailer.activity.Bus.BusTravellerInfoActivity;
import com.welvatec.C4uRetailer.fragment.BusSearchFragment;
import com.welvatec.C4uRetailer.pojos.BusResult;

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
import java.util.Iterator;
import java.util.List;

import backend.BackendServer;
import backend.Store;

/**
 * Bus booking from the travel hub's Bus tab (home tile showFragment(91)) to the ticket in the
 * history, against the backend replacement (stubs/server/backend/BusMethods.java, data
 * stubs/data/bus.json: Hyderabad → Vijayawada has Kaveri (seater 2+2, Rs.450, rupee policy),
 * Morning Star (seats Rs.600 + wide berths Rs.750), SRS (sleeper Rs.650) and Orange (sleeper
 * Rs.850, percent policy)).
 */
@RunWith(RobolectricTestRunner.class)
public class BusJobsTest {
    /**
     * In-process server from TestSupport. Tests change its store's users, data and transaction
     * rows to set up balances, departures and broken replies.
     */
    private BackendServer backend;
    /**
     * Application context used for the "C4UR" preferences, where the app keeps its session key
     * under "retkey".
     */
    private Context app;
    /**
     * Reassigned by every test that builds a fresh MainActivity; openBusTab sets it before
     * clicking the Bus tile.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Each test gets a backend from TestSupport and is logged in as the retailer before any
        // screen is built, so the first home load already has a user.
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.loginAs(app, TestSupport.RETAILER);
    }

    // ---- driving the screens ----

    private static <T extends View> T view(Activity a, int id) {
        // Generic so callers receive the view already typed as EditText, ListView and so on,
        // without a cast.
        return a.findViewById(id);
    }

    /** The message of the newest message dialog still showing (progress dialogs have none). */
    private static String latestMessage() {
        // Dialogs are walked newest first. Dismissed ones are skipped, and so is any dialog
        // without a standard message view, so a closed alert never masks a newer one.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView m = shown.get(i).isShowing() ? shown.get(i).findViewById(android.R.id.message) : null;
            if (m != null) return m.getText().toString();
        }
        return null;
    }

    private static void waitMessage(String expected) {
        // Polls through TestSupport.waitFor until the newest live message equals the expected
        // text; needed for replies that arrive after a backend round trip.
        TestSupport.waitFor(() -> expected.equals(latestMessage()));
    }

    /** Home (its balance call issues the session key), then the Bus tile; waits for the city list. */
    private BusSearchFragment openBusTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions must hold: the session key has been stored and the home tile exists. A
        // search sent before the key is stored would carry no key.
        TestSupport.waitFor(() -> app.getSharedPreferences("C4UR", 0).getString("retkey", "").length() > 0
                && main.findViewById(R.id.home_bus_LinearLayout) != null);
        // The static reference may still hold a fragment from an earlier test. Clearing it means
        // the wait below can only be met by the fragment this click creates.
        BusSearchFragment.currentInstance = null;
        main.findViewById(R.id.home_bus_LinearLayout).performClick();
        // The main layout turns visible only once the city list has loaded, so callers get a form
        // whose suggestions are filled.
        TestSupport.waitFor(() -> BusSearchFragment.currentInstance != null && BusSearchFragment.currentInstance.getView() != null
                && BusSearchFragment.currentInstance.getView().findViewById(R.id.bus_mainLayout).getVisibility() == View.VISIBLE);
        return BusSearchFragment.currentInstance;
    }

    /** Types a city name and picks it from the suggestions. */
    private static void pick(AutoCompleteTextView field, String city) {
        // The false argument sets the text without filtering, so no dropdown is shown. The field's
        // own item listener is then called with position 0, standing in for a tap on the first
        // suggestion.
        field.setText(city, false);
        field.getOnItemClickListener().onItemClick(null, field, 0, 0);
        // Lets the main looper run the work the listener posted, such as the date picker that the
        // destination field opens.
        idle();
    }

    /** Fills origin and destination, answers the date picker the destination opens, and searches. */
    private BusOnewayActivity search(String from, String to, int daysAhead) {
        View form = openBusTab().getView();
        pick(form.findViewById(R.id.bus_from_actv), from);
        pick(form.findViewById(R.id.bus_to_actv), to);
        // Answers the date picker that the destination pick opened, daysAhead days from today;
        // searching without it would fail the date check.
        pickDate(daysAhead);
        form.findViewById(R.id.bus_search_btn).performClick();
        BusOnewayActivity oneway = next(BusOnewayActivity.class);
        // Returns on either outcome, a visible result list or a message dialog, so an empty route
        // still hands back the activity and callers can assert on the message.
        TestSupport.waitFor(() -> oneway.findViewById(R.id.bus_oneway_mainLayout).getVisibility() == View.VISIBLE
                || latestMessage() != null);
        return oneway;
    }

    private static List<String> operators(BusOnewayActivity oneway) {
        ListAdapter adapter = ((ListView) view(oneway, R.id.bus_oneway_items_listView)).getAdapter();
        List<String> names = new ArrayList<>();
        // Reads the BusResult items in adapter order, so the list reflects the current sort or
        // filter and not the server's order.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((BusResult) adapter.getItem(i)).getOperatorName());
        return names;
    }

    /** Taps the operator's row and opens the seat screen it starts; waits for the seat map. */
    private static BusSeatLayoutActivity openBus(BusOnewayActivity oneway, String operator) {
        ListView list = view(oneway, R.id.bus_oneway_items_listView);
        // The operator must be in the current list: indexOf gives -1 otherwise and getView would
        // fail.
        int pos = operators(oneway).indexOf(operator);
        // The row is built by the adapter and clicked directly, because Robolectric does not lay
        // out list children. The click listener is attached in the adapter's getView.
        list.getAdapter().getView(pos, null, list).performClick();
        BusSeatLayoutActivity seats = next(BusSeatLayoutActivity.class);
        // The seat list gets its adapter only after the layout reply is parsed, so waiting on it
        // means the seat map is drawn.
        TestSupport.waitFor(() -> ((ListView) seats.findViewById(R.id.bus_seat_listview)).getAdapter() != null);
        return seats;
    }

    /**
     * Every slot a seat row can show: six seat buttons and one crosswise berth button.
     */
    private static final int[] SEAT_BUTTONS = {R.id.bus_seat_btn1, R.id.bus_seat_btn2, R.id.bus_seat_btn3,
            R.id.bus_seat_btn4, R.id.bus_seat_btn5, R.id.bus_seat_btn6, R.id.bus_berth_btn};

    /** The drawn button of a seat on a deck (rows made by the seat adapter as the list does). */
    private static Button seat(BusSeatLayoutActivity a, int deck, String name) {
        // deck is a ListView id: the lower list or the upper one.
        ListView list = view(a, deck);
        for (int r = 0; r < list.getAdapter().getCount(); r++) {
            // Each row is built anew with no recycled view. Its state comes only from the
            // adapter's data, the same as on screen.
            View row = list.getAdapter().getView(r, null, list);
            for (int id : SEAT_BUTTONS) {
                Button b = row.findViewById(id);
                // Hidden slots and hidden slot groups are skipped, so a name is matched only on a
                // button that the row really shows.
                if (b.getVisibility() == View.VISIBLE && ((View) b.getParent()).getVisibility() == View.VISIBLE
                        && b.getText().toString().equals(name)) return b;
            }
        }
        throw new AssertionError("no seat " + name);
    }

    private static void tap(BusSeatLayoutActivity a, String... names) {
        // Clicks go through the listener the adapter attached to each new button, which updates
        // the activity's selection. Tapping a selected seat again deselects it.
        for (String n : names) seat(a, R.id.bus_seat_listview, n).performClick();
        idle();
    }

    private static int background(View v) {
        // Returns the drawable resource id the background was inflated from, so tests can compare
        // seat and button states against R.drawable constants.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Proceeds from the seat screen and opens the boarding points; waits for the list. */
    private static BusBoardingPointsActivity boarding(BusSeatLayoutActivity seats) {
        // Proceeding with no seat selected shows a message instead of opening this screen, so at
        // least one seat must be tapped first.
        seats.findViewById(R.id.bus_seat_proceed_btn).performClick();
        BusBoardingPointsActivity b = next(BusBoardingPointsActivity.class);
        // The boarding list gets its adapter only after the boarding points reply arrives.
        TestSupport.waitFor(() -> ((ListView) b.findViewById(R.id.bus_boarding_listview)).getAdapter() != null);
        return b;
    }

    private static BusTravellerInfoActivity travellers(BusBoardingPointsActivity b) {
        ListView list = view(b, R.id.bus_boarding_listview);
        // Clicking the first point both selects it and opens the traveller screen.
        list.getAdapter().getView(0, null, list).performClick();
        return next(BusTravellerInfoActivity.class);
    }

    private static void fill(BusTravellerInfoActivity t, int form, int title, String name, String age) {
        // Traveller forms are children of the info layout in seat order, so form 0 belongs to the
        // first seat tapped.
        View f = ((ViewGroup) t.findViewById(R.id.bus_traveller_info_layout)).getChildAt(form);
        // A title of 0 leaves the current choice, for example the preset title on a ladies seat.
        if (title != 0) ((RadioButton) f.findViewById(title)).setChecked(true);
        ((EditText) f.findViewById(R.id.traveller_fullname_edt)).setText(name);
        ((EditText) f.findViewById(R.id.traveller_age_edt)).setText(age);
    }

    /** Kaveri seats (Rs.450 each) through boarding and travellers to the review screen. */
    private BusReviewBookingActivity review(String... seatNames) {
        // Journeys are searched three days ahead, the same date that block() searches, so UI and
        // direct backend calls see the same buses.
        BusSeatLayoutActivity seats = openBus(search("Hyderabad", "Vijayawada", 3), "Kaveri Travels");
        tap(seats, seatNames);
        BusTravellerInfoActivity t = travellers(boarding(seats));
        String[] names = {"Lakshmi Devi", "Kamala Rani"};
        // Ages become "30", "31" and so on. Only two names exist, so more than two seats would
        // overflow the names array.
        for (int i = 0; i < seatNames.length; i++) fill(t, i, R.id.traveller_radio_mrs, names[i], "3" + i);
        t.findViewById(R.id.bus_traveller_proceed_btn).performClick();
        return next(BusReviewBookingActivity.class);
    }

    // ---- the backend directly (setting up history and the server's rules) ----

    private JSONObject call(String method, Object... keysAndValues) throws Exception {
        // Every request carries the retailer id and the fixed key "bus-test-key". block() stores
        // that key on the user so the server accepts these calls.
        JSONObject req = new JSONObject().put("method", method).put("uId", TestSupport.RETAILER).put("uKey", "bus-test-key");
        // Arguments come in key and value pairs, e.g. call("SeatLayout", "TraceId", t,
        // "ResultIndex", i). An odd count would index past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) req.put((String) keysAndValues[i], keysAndValues[i + 1]);
        // String.valueOf turns whatever backend.call returns into text before it is parsed as
        // JSON.
        return new JSONObject(String.valueOf(backend.call(req)));
    }

    /** Searches Hyderabad → Vijayawada and blocks the seats of the operator: {TraceId, ResultIndex, TxnId}. */
    private String[] block(String operator, String... seatNames) throws Exception {
        // This overwrites the user's key. A test that opens the app afterwards must copy the app's
        // "retkey" back, as the history test does.
        backend.store().user(TestSupport.RETAILER).put("uKey", "bus-test-key");
        // The ids 101 and 102 are the ones the app sends for Hyderabad and Vijayawada (see
        // citiesDateSwapAndSearch).
        JSONObject found = call("BusSearch", "OriginId", "101", "DestinationId", "102", "JourneyDate", date(3, "dd-MMM-yyyy"));
        JSONArray buses = found.getJSONArray("BusList");
        String index = null;
        for (int i = 0; i < buses.length(); i++) {
            // The loop does not stop at a match, so the last bus with this name wins. If no bus
            // matches, index stays null.
            if (buses.getJSONObject(i).getString("TravelName").equals(operator)) index = buses.getJSONObject(i).getString("ResultIndex");
        }
        String trace = found.getString("TraceId");
        JSONArray rows = call("SeatLayout", "TraceId", trace, "ResultIndex", index).getJSONArray("SeatRowArray");
        JSONArray passengers = new JSONArray();
        // Seat objects come straight from the layout reply, so BlockSeats receives them exactly as
        // the server drew them. A name found nowhere adds no passenger.
        for (String name : seatNames) {
            for (int r = 0; r < rows.length(); r++) {
                for (int s = 0; s < rows.getJSONArray(r).length(); s++) {
                    JSONObject seat = rows.getJSONArray(r).getJSONObject(s);
                    if (!seat.getString("SeatName").equals(name)) continue;
                    // Only the first passenger added is marked lead, because passengers.length()
                    // is 0 only for that first entry.
                    passengers.put(new JSONObject().put("LeadPassenger", passengers.length() == 0).put("Title", "Mrs").put("Gender", 2)
                            .put("FirstName", "Asha").put("LastName", "Rao").put("Age", 40).put("Phoneno", "9876543210")
                            .put("Email", "ravi@example.com").put("Seat", seat));
                }
            }
        }
        String point = call("BoardingPoints", "TraceId", trace, "ResultIndex", index).getJSONArray("BoardingPoints")
                .getJSONObject(0).getString("CityPointIndex");
        // The first boarding point is used, with a dropping point id of 1. A ResultStatus other
        // than 1 fails here with the whole reply as the assertion message.
        JSONObject held = call("BlockSeats", "TraceId", trace, "ResultIndex", index, "BPointId", point, "DPointId", 1, "Passengers", passengers);
        assertEquals(held.toString(), 1, held.getInt("ResultStatus"));
        // Order of the result: trace id, result index, the hold's TxnId, and the boarding point,
        // which BookSeats needs again as BPointId.
        return new String[]{trace, index, held.getString("TxnId"), point};
    }

    /** Blocks and books; returns the ticket's wallet row. */
    private JSONObject book(String operator, String... seatNames) throws Exception {
        String[] h = block(operator, seatNames);
        // Books the hold that block() created, by the same trace, index, TxnId and boarding point.
        JSONObject booked = call("BookSeats", "TraceId", h[0], "ResultIndex", h[1], "TxnId", h[2], "BPointId", h[3]);
        assertEquals(booked.toString(), 1, booked.getInt("ResultStatus"));
        // The store keeps its newest row at index 0; the refund check in
        // cancelRefundFollowsThePolicy relies on the same order.
        return backend.store().txns.get(0);
    }

    /** The review timer's "0m:ss" in seconds. */
    private static int secondsLeft(BusReviewBookingActivity review) {
        // Example: "06:58" splits into 6 and 58, giving 6 * 60 + 58 = 418 seconds.
        String[] t = text(review, R.id.bus_review_timeleft_tv).split(":");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }


    // ---- jobs ----

    @Test
    public void busTabLoadsTheCityList() {
        View form = openBusTab().getView();
        AutoCompleteTextView from = form.findViewById(R.id.bus_from_actv);
        // The city list from the bus data holds five entries. A hidden progress view shows that
        // loading has ended.
        assertEquals(5, from.getAdapter().getCount());
        assertEquals(View.GONE, form.findViewById(R.id.container_progress).getVisibility());
    }

    @Test
    public void citiesDateSwapAndSearch() {
        BusSearchFragment search = openBusTab();
        View form = search.getView();
        // Searching with empty fields checks the origin first.
        form.findViewById(R.id.bus_search_btn).performClick();
        assertEquals("Please enter a valid Origin City", latestMessage());
        pick(form.findViewById(R.id.bus_from_actv), "Vijayawada");
        pick(form.findViewById(R.id.bus_to_actv), "Hyderabad");
        // picking the destination opens the date picker; a date closes it at once
        pickDate(3);
        // The date picker closes as soon as a date is chosen, and the chosen date fills the
        // departure field.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(date(3, "dd-MMM-yyyy"), ((TextView) form.findViewById(R.id.bus_departureDate_tv)).getText().toString());

        // The double arrow swaps origin and destination, so the search below runs in the other
        // direction.
        form.findViewById(R.id.bus_doubleArrow_Img).performClick();
        assertEquals("Hyderabad", ((TextView) form.findViewById(R.id.bus_from_actv)).getText().toString());
        assertEquals("Vijayawada", ((TextView) form.findViewById(R.id.bus_to_actv)).getText().toString());

        form.findViewById(R.id.bus_search_btn).performClick();
        started(BusOnewayActivity.class);
        // The city ids follow the swapped fields, not the order in which the cities were picked.
        assertEquals("101", search.fromCityId);
        assertEquals("102", search.toCityId);
    }

    @Test
    public void resultsListAndSort() {
        BusOnewayActivity oneway = search("Hyderabad", "Vijayawada", 3);
        assertEquals("4 Bus(es) Found", text(oneway, R.id.bus_header_opcount_tv));
        assertEquals("Hyderabad", text(oneway, R.id.bus_header_from_tv));
        // cheapest first ("600.00/750.00" counts as 600)
        assertEquals(List.of("Kaveri Travels", "Morning Star Travels", "SRS Travels", "Orange Travels"), operators(oneway));
        // A second sort on price, after the default cheapest-first order, reverses it to dearest
        // first.
        oneway.findViewById(R.id.bus_header_price_btn).performClick();
        assertEquals(List.of("Orange Travels", "SRS Travels", "Morning Star Travels", "Kaveri Travels"), operators(oneway));
        oneway.findViewById(R.id.bus_header_timings_btn).performClick();
        assertEquals(List.of("Kaveri Travels", "Morning Star Travels", "SRS Travels", "Orange Travels"), operators(oneway));
        oneway.findViewById(R.id.bus_header_duration_btn).performClick();
        // Duration order puts the shortest trip first, which differs from both fare order and
        // departure order.
        assertEquals(List.of("Morning Star Travels", "Orange Travels", "Kaveri Travels", "SRS Travels"), operators(oneway));
        oneway.findViewById(R.id.bus_header_operator_btn).performClick();
        // The operator sort needs two clicks to reach this order: names in reverse alphabetical
        // order.
        oneway.findViewById(R.id.bus_header_operator_btn).performClick();
        assertEquals(List.of("SRS Travels", "Orange Travels", "Morning Star Travels", "Kaveri Travels"), operators(oneway));

        // a route no bus runs closes the list with a message
        search("Chennai", "Bangalore", 3);
        assertEquals("Sorry No Bus Operators Found", latestMessage());
    }

    @Test
    public void filtersApplyAndReset() {
        BusOnewayActivity oneway = search("Hyderabad", "Vijayawada", 3);
        oneway.findViewById(R.id.bus_header_filter_img).performClick();
        Intent next = started(BusFiltersActivity.class);
        // Robolectric records the started intent but does not launch the screen, so the filter
        // activity is built from that intent.
        BusFiltersActivity filters = Robolectric.buildActivity(BusFiltersActivity.class, next).setup().get();
        filters.findViewById(R.id.bus_filters_bustype_ac_sleeper_btn).performClick();
        filters.findViewById(R.id.bus_filters_depart_fourth_btn).performClick();
        // Applying a filter finishes the filter screen and narrows the open list in place, with no
        // new search.
        filters.findViewById(R.id.bus_filters_apply_btn).performClick();
        assertTrue(filters.isFinishing());
        // A/c sleepers leaving 6 PM - 12 AM: Orange (22:30); SRS is non-A/c, Morning Star leaves at 14:00
        assertEquals(List.of("Orange Travels"), operators(oneway));
        assertEquals(View.VISIBLE, oneway.findViewById(R.id.bus_header_filter_applied_img).getVisibility());

        // A second filter screen built from the same intent shows the earlier choice still
        // highlighted, so the chosen filters outlive the filter screen.
        filters = Robolectric.buildActivity(BusFiltersActivity.class, next).setup().get();
        assertEquals(R.drawable.orange_rounded_btn, background(filters.findViewById(R.id.bus_filters_bustype_ac_sleeper_btn)));
        // Reset restores all four buses and hides the filter-applied mark.
        filters.findViewById(R.id.bus_filters_reset_tv).performClick();
        assertEquals(4, operators(oneway).size());
        assertEquals(View.GONE, oneway.findViewById(R.id.bus_header_filter_applied_img).getVisibility());
    }

    @Test
    public void seatMapSelectionPolicyAndProceed() {
        BusSeatLayoutActivity seats = openBus(search("Hyderabad", "Vijayawada", 3), "Kaveri Travels");
        seats.findViewById(R.id.bus_seat_proceed_btn).performClick();
        assertEquals("Please select at-least one seat to proceed", latestMessage());
        // Tapping seat 1 a second time deselects it, leaving seat 2 alone at one fare of 450.
        tap(seats, "1", "2", "1");
        assertEquals("2", text(seats, R.id.bus_seat_selected_tv));
        assertEquals("₹450.0", text(seats, R.id.bus_seat_fare_tv));
        assertEquals(View.VISIBLE, seats.findViewById(R.id.bus_seat_selection_layout).getVisibility());
        // Tapping seat 2 again empties the selection; the policy link still shows.
        tap(seats, "2");
        assertEquals(View.VISIBLE, seats.findViewById(R.id.bus_seat_policy_tv).getVisibility());
        seats.findViewById(R.id.bus_seat_policy_tv).performClick();
        assertTrue(latestMessage().startsWith("Cancelled 24 hours or more before departure, the penalty charged on each ticket is Rs.50"));
        // One seat is enough to proceed.
        tap(seats, "5");
        assertNotNull(boarding(seats));
    }

    @Test
    public void boardingPointPick() {
        BusSeatLayoutActivity seats = openBus(search("Hyderabad", "Vijayawada", 3), "Kaveri Travels");
        tap(seats, "3");
        BusBoardingPointsActivity b = boarding(seats);
        // Next stays disabled until a point is picked.
        assertFalse(b.findViewById(R.id.bus_boarding_next_btn).isEnabled());
        ListView list = view(b, R.id.bus_boarding_listview);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Ameerpet", ((TextView) first.findViewById(R.id.boarding_item_name_tv)).getText().toString());
        assertEquals("06:15", ((TextView) first.findViewById(R.id.boarding_item_time_tv)).getText().toString());
        // The click opens the traveller screen and also enables next. The rebuilt row shows the
        // selected background, so the pick is kept in the adapter's data.
        first.performClick();
        started(BusTravellerInfoActivity.class);
        assertTrue(b.findViewById(R.id.bus_boarding_next_btn).isEnabled());
        assertEquals(R.drawable.boarding_point_selected, background(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void travellersBlockTheSeats() throws Exception {
        // Proceeding from the traveller screen is what blocks the seats: by the time the review
        // screen opens, the store holds exactly one hold for them.
        BusReviewBookingActivity review = review("9", "10");
        JSONObject holds = backend.store().data("busState").getJSONObject("holds");
        assertEquals(1, holds.length());
        JSONObject hold = holds.getJSONObject(holds.keys().next());
        assertEquals("[\"9\",\"10\"]", hold.getJSONArray("seats").toString());
        JSONArray passengers = hold.getJSONArray("passengers");
        // only the first passenger is the lead
        assertTrue(passengers.getJSONObject(0).getBoolean("LeadPassenger"));
        assertFalse(passengers.getJSONObject(1).getBoolean("LeadPassenger"));
        // The address sent to the server is made from the route, origin and destination joined by
        // a hyphen.
        assertEquals("Hyderabad-Vijayawada", passengers.getJSONObject(0).getString("Address"));
        assertEquals("Mrs", passengers.getJSONObject(1).getString("Title"));
        assertEquals("9, 10", text(review, R.id.bus_review_selectedseats_tv));
    }

    @Test
    public void reviewTimerAndBookFromWallet() {
        BusReviewBookingActivity review = review("11");
        assertEquals("Kaveri Travels", text(review, R.id.bus_review_busname_tv));
        // The base fare shown is below the 450 fare that the wallet row records later.
        assertEquals("₹428.57", text(review, R.id.bus_review_basefare_tv));
        // Wallet balance after booking: 4550 shown for one seat at 450, so the starting balance is
        // 5000.
        assertEquals("₹4550.0", text(review, R.id.bus_review_walletafterbal_tv));
        int start = secondsLeft(review);
        assertTrue(start > 415 && start <= 420);
        // Advances the main looper's clock by 61 seconds. The countdown must fall by the same
        // amount, within one second of rounding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(start - 61, secondsLeft(review), 1);
        // With enough balance, proceeding books from the wallet and switches the same screen to
        // its confirmation layout.
        review.findViewById(R.id.bus_review_proceed_btn).performClick();
        TestSupport.waitFor(() -> review.findViewById(R.id.bus_review_confirm_layout).getVisibility() == View.VISIBLE);
        assertEquals("Bus Booking is Confirmed", text(review, R.id.bus_review_confirm_tv));
        assertEquals("Booking Confirmation", text(review, R.id.bus_review_header_title_tv));
        assertEquals(4550.0, TestSupport.balance(), 0.001);
        JSONObject row = backend.store().txns.get(0);
        assertEquals("BUS", row.optString("rOpt"));
        assertEquals("450.00", row.optString("txnAmt"));
        // The operator's ticket id appears among the messages the backend sent, so a ticket notice
        // goes out on booking.
        assertTrue(backend.store().sent.toString().contains(row.optString("opTxnId")));
    }

    @Test
    public void failedBookingShowsNoTotalPaid() throws Exception {
        BusReviewBookingActivity review = review("12");
        // The balance is cut on the server after the review screen has judged it sufficient, so
        // the booking is refused only at the server.
        backend.store().user(TestSupport.RETAILER).put("balance", 100.0);  // spent elsewhere meanwhile
        review.findViewById(R.id.bus_review_proceed_btn).performClick();
        TestSupport.waitFor(() -> review.findViewById(R.id.bus_review_confirm_layout).getVisibility() == View.VISIBLE);
        assertEquals("Bus Booking is Failed", text(review, R.id.bus_review_confirm_tv));
        assertEquals(View.GONE, review.findViewById(R.id.bus_review_total_paid_layout).getVisibility());
    }

    @Test
    public void shortBalanceGoesToPayment() throws Exception {
        // Balance set before the review loads: 450 - 100 = 350 is still owed, and the button
        // offers that sum.
        backend.store().user(TestSupport.RETAILER).put("balance", 100.0);
        BusReviewBookingActivity review = review("12");
        assertEquals("₹350.0", text(review, R.id.bus_review_walletinsufBal_tv));
        assertEquals("Proceed To Pay (₹350.0)", text(review, R.id.bus_review_proceed_btn));
        review.findViewById(R.id.bus_review_proceed_btn).performClick();
        Intent pay = started(SeamlessPaymentActivity.class);
        assertEquals("350.0", pay.getStringExtra("AmountToPay"));
        assertEquals("Bus", pay.getStringExtra("CallingMtd"));
        // Going to payment does not touch the wallet; the balance is still 100.
        assertEquals(100.0, TestSupport.balance(), 0.001);
    }

    @Test
    public void historyTicketDetailsResendAndCancel() throws Exception {
        JSONObject row = book("Kaveri Travels", "21");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> app.getSharedPreferences("C4UR", 0).getString("retkey", "").length() > 0);
        // block() replaced the user's key. The key the app just received is copied back so that
        // the history screen's calls are accepted.
        backend.store().user(TestSupport.RETAILER).put("uKey", app.getSharedPreferences("C4UR", 0).getString("retkey", ""));
        // Fragment 3 is the order history, as the list it shows makes plain.
        main.showFragment(3, false);
        TestSupport.waitFor(() -> main.findViewById(R.id.orders_listView) != null
                && ((ListView) main.findViewById(R.id.orders_listView)).getAdapter() != null);
        ListView list = main.findViewById(R.id.orders_listView);
        View ticket = null;
        for (int i = 0; i < list.getAdapter().getCount() && ticket == null; i++) {
            View v = list.getAdapter().getView(i, null, list);
            // The first row that shows the bus layout is taken as the ticket booked above.
            if (v.findViewById(R.id.orders_busOrderLayout).getVisibility() == View.VISIBLE) ticket = v;
        }
        assertNotNull(ticket);

        ticket.findViewById(R.id.orders_busOrderLayout_details_btn).performClick();
        Intent web = started(WebViewActivity.class);
        // The ticket string passed to the web view carries the operator's ticket id.
        assertTrue(web.getStringExtra("ticketStr").contains(row.getString("opTxnId")));

        ticket.findViewById(R.id.orders_busOrderLayout_resend_btn).performClick();
        waitMessage("Ticket details has been sent to 9876543210");

        ticket.findViewById(R.id.orders_busOrderLayout_cancel_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // rupee policy, more than 24 hours left: Rs.50 a seat
        waitMessage("Ticket cancelled successfully, Amount refunded to your account is Rs.400.00");
        // 4550 after booking plus the refund: 4550 + 400 = 4950.
        assertEquals(4950.0, TestSupport.balance(), 0.001);
        // The row object fetched before cancelling now reads "cancelled", so the store changed
        // that same row object.
        assertEquals("cancelled", row.getString("txnStatus"));
    }

    // ---- rules ----

    @Test
    public void atMostSixSeats() {
        BusSeatLayoutActivity seats = openBus(search("Hyderabad", "Vijayawada", 3), "Kaveri Travels");
        // Seven taps: the first six are selected and the seventh is refused with the message
        // below.
        tap(seats, "13", "14", "15", "16", "17", "18", "19");
        assertEquals("Maximum of 6 Travellers can be allowed for a single booking, Please do another booking for the other Travellers Thank you.",
                latestMessage());
        assertEquals(6, seats.selectedSeats.size());
        // The refused seat keeps its available drawable, so a refused tap leaves no partly
        // selected state.
        assertEquals(R.drawable.bus_seat_available_l, background(seat(seats, R.id.bus_seat_listview, "19")));
    }

    @Test
    public void seatStatesFollowTheLayout() throws Exception {
        // L1 and L3 are booked through the backend before the seat map is loaded, so the map shows
        // them as taken.
        book("Orange Travels", "L1", "L3");
        BusOnewayActivity oneway = search("Hyderabad", "Vijayawada", 3);
        BusSeatLayoutActivity sleeper = openBus(oneway, "Orange Travels");
        int lower = R.id.bus_seat_listview, upper = R.id.bus_seat_listview_upper;
        // Booked and ladies-booked berths get different drawables, as the layout data lists them.
        assertEquals(R.drawable.bus_berth_booked_l, background(seat(sleeper, lower, "L1")));
        assertEquals(R.drawable.bus_berth_lady_booked_l, background(seat(sleeper, lower, "L3")));
        assertEquals(R.drawable.bus_berth_available_l, background(seat(sleeper, lower, "L2")));
        assertEquals(R.drawable.bus_berth_lady_reserve_l, background(seat(sleeper, upper, "U3")));
        assertEquals(View.VISIBLE, sleeper.findViewById(R.id.bus_seat_berth_rg).getVisibility());
        seat(sleeper, lower, "L1").performClick();
        // Tapping a booked berth selects nothing.
        assertEquals(0, sleeper.selectedSeats.size());
        Button l2 = seat(sleeper, lower, "L2");
        l2.performClick();
        assertEquals(R.drawable.bus_berth_selected_l, background(l2));

        BusSeatLayoutActivity mixed = openBus(oneway, "Morning Star Travels");
        // The mixed bus draws seats on the lower deck and berths on the upper deck.
        assertEquals(R.drawable.bus_seat_lady_reserve_l, background(seat(mixed, lower, "S1")));
        assertEquals(R.drawable.bus_seat_available_l, background(seat(mixed, lower, "S2")));
        // one lane of crosswise berths upstairs: each on the single berth button
        Button b6 = seat(mixed, upper, "B6");
        // The upper row is matched to the single crosswise berth slot, not to one of the six seat
        // buttons.
        assertEquals(R.id.bus_berth_btn, b6.getId());
        assertEquals(R.drawable.bus_berth_lady_reserve_r, background(b6));
        assertEquals(R.drawable.bus_berth_available_r, background(seat(mixed, upper, "B1")));
    }

    @Test
    public void travellerDetailsAreChecked() throws Exception {
        BusSeatLayoutActivity seats = openBus(search("Hyderabad", "Vijayawada", 3), "Kaveri Travels");
        tap(seats, "3", "4");
        BusTravellerInfoActivity t = travellers(boarding(seats));
        // seat 4 is a ladies seat: no "Mr", "Miss" is preset
        View ladies = ((ViewGroup) t.findViewById(R.id.bus_traveller_info_layout)).getChildAt(1);
        // The ladies seat disables the Mr title.
        assertFalse(ladies.findViewById(R.id.traveller_radio_mr).isEnabled());
        assertTrue(((RadioButton) ladies.findViewById(R.id.traveller_radio_miss)).isChecked());
        EditText phone = view(t, R.id.bus_traveller_phone_edt), email = view(t, R.id.bus_traveller_email_edt);
        View proceed = t.findViewById(R.id.bus_traveller_proceed_btn);

        // Fields are corrected one at a time, so each proceed surfaces the next check: phone,
        // email, name length, then age.
        phone.setText("12345");
        proceed.performClick();
        assertEquals("Invalid Phone No", String.valueOf(phone.getError()));
        phone.setText("9876543210");
        email.setText("ravi@");
        proceed.performClick();
        assertEquals("Invalid Email", String.valueOf(email.getError()));
        email.setText("ravi@example.com");
        // "Al" has only two characters and fails the name check even with a valid title and age.
        fill(t, 0, R.id.traveller_radio_mr, "Al", "40");
        proceed.performClick();
        EditText name = ((ViewGroup) t.findViewById(R.id.bus_traveller_info_layout)).getChildAt(0).findViewById(R.id.traveller_fullname_edt);
        assertEquals("Name must be above 3 characters in length", String.valueOf(name.getError()));
        fill(t, 0, 0, "Arun Kumar", "40");
        fill(t, 1, 0, "Asha Rao", "");
        proceed.performClick();
        EditText age = ladies.findViewById(R.id.traveller_age_edt);
        // The age error names the traveller, using the text typed in the name field.
        assertEquals("Enter Asha Rao's age", String.valueOf(age.getError()));
        // a name of spaces alone blocks no seats
        fill(t, 1, 0, "   ", "30");
        proceed.performClick();
        // A blank name passes the screen's checks and is refused at the server, with the generic
        // message.
        assertEquals(SORRY, latestMessage());
        idle();
        // Either no holds object exists or it is empty; both mean nothing was blocked.
        assertFalse(backend.store().data("busState").has("holds") && backend.store().data("busState").getJSONObject("holds").length() > 0);
    }

    /**
     * Generic text shown when a request fails or its reply can't be read.
     */
    private static final String SORRY = "Sorry we are unable to process your request at the moment, Please try later.";

    @Test
    public void unreadableRepliesShowAMessage() throws Exception {
        // a search reply that can't be read closes the list after its message
        JSONArray buses = backend.store().data("bus").getJSONArray("buses");
        // Removing BusType from every bus makes each search result unreadable to the app.
        for (int i = 0; i < buses.length(); i++) buses.getJSONObject(i).remove("BusType");
        BusOnewayActivity oneway = search("Hyderabad", "Vijayawada", 3);
        assertEquals(SORRY, latestMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(oneway.isFinishing());

        // no city list: the progress view gives way to the message
        backend.store().data("bus").remove("cities");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.home_bus_LinearLayout) != null);
        // The static reference is cleared again, so currentInstance below belongs to the fragment
        // this click creates.
        BusSearchFragment.currentInstance = null;
        main.findViewById(R.id.home_bus_LinearLayout).performClick();
        waitMessage(SORRY);
        assertEquals(View.GONE, BusSearchFragment.currentInstance.getView().findViewById(R.id.container_progress).getVisibility());
    }

    @Test
    public void screensRestartedAloneClose() {
        for (Class<? extends Activity> c : List.of(BusFiltersActivity.class, BusSeatLayoutActivity.class,
                BusBoardingPointsActivity.class, BusTravellerInfoActivity.class, BusReviewBookingActivity.class)) {
            // Clearing these statics mimics a new process, where the references to the earlier
            // screens in the flow are gone.
            BusOnewayActivity.activeInstance = null;
            BusSeatLayoutActivity.instance = null;
            BusTravellerInfoActivity.instance = null;
            Intent kept = new Intent(app, c).putExtra("busItem", new BusResult());  // the extras outlive the process
            // Every screen after the list must finish at once on its own; the class name labels
            // the failing case.
            assertTrue(c.getSimpleName(), Robolectric.buildActivity(c, kept).setup().get().isFinishing());
        }
    }

    @Test
    public void bookingNeedsTheBalance() throws Exception {
        // Two sleeper berths at 850 each make 1700.
        String[] h = block("Orange Travels", "L5", "L6");
        backend.store().user(TestSupport.RETAILER).put("balance", 1000.0);
        int rows = backend.store().txns.size();
        // Refused at 1000: the balance stays the same and no transaction row is added.
        JSONObject refused = call("BookSeats", "TraceId", h[0], "ResultIndex", h[1], "TxnId", h[2], "BPointId", h[3]);
        assertEquals(0, refused.getInt("ResultStatus"));
        assertTrue(refused.getString("ErrorMessage").startsWith("Insufficient balance"));
        assertEquals(1000.0, TestSupport.balance(), 0.001);
        assertEquals(rows, backend.store().txns.size());
        backend.store().user(TestSupport.RETAILER).put("balance", 1700.0);
        // The hold is still valid after the refusal, so the same TxnId books once the balance is
        // exactly 1700, leaving 0.
        assertEquals(1, call("BookSeats", "TraceId", h[0], "ResultIndex", h[1], "TxnId", h[2], "BPointId", h[3]).getInt("ResultStatus"));
        assertEquals(0.0, TestSupport.balance(), 0.001);
    }

    @Test
    public void cancelRefundFollowsThePolicy() throws Exception {
        // Holds are read again after each booking, because booking adds entries.
        JSONObject holds = backend.store().data("busState").optJSONObject("holds");
        long hour = 3600000L;
        // Orange: 10% charge with 24 hours or more left, 25% from 12 hours, 50% below
        double[][] cases = {{30, 765.0}, {18, 637.5}, {5, 425.0}};
        String[] seatNames = {"L7", "L8", "L9"};
        for (int i = 0; i < cases.length; i++) {
            JSONObject row = book("Orange Travels", seatNames[i]);
            holds = backend.store().data("busState").getJSONObject("holds");
            for (Iterator<String> it = holds.keys(); it.hasNext(); ) {
                JSONObject h = holds.getJSONObject(it.next());
                // The hold is matched to the ticket by its wallet transaction id, then its
                // departure is moved hours ahead of now, in epoch milliseconds.
                if (h.optString("walletTxnId").equals(row.getString("txnId"))) {
                    h.put("departure", System.currentTimeMillis() + (long) cases[i][0] * hour);
                }
            }
            double before = TestSupport.balance();
            JSONObject cancelled = call("CancelBusTicket", "TxnId", row.getString("txnId"));
            // Store.money formats the expected refund the way the server writes it.
            assertEquals(Store.money(cases[i][1]), cancelled.getString("RefundAmount"));
            assertEquals(before + cases[i][1], TestSupport.balance(), 0.001);
            // The newest row is the refund, of type "RF".
            assertEquals("RF", backend.store().txns.get(0).getString("txnType"));
            // A second cancel of the same ticket is refused with status 0.
            assertEquals(0, call("CancelBusTicket", "TxnId", row.getString("txnId")).getInt("ResultStatus"));
        }
        // a freed seat can be booked again; a bus that has left can't be cancelled
        JSONObject again = book("Orange Travels", "L7");
        holds = backend.store().data("busState").getJSONObject("holds");
        for (Iterator<String> it = holds.keys(); it.hasNext(); ) {
            JSONObject h = holds.getJSONObject(it.next());
            // Departure one hour ago puts the bus past its start, which cancellation refuses.
            if (h.optString("walletTxnId").equals(again.getString("txnId"))) h.put("departure", System.currentTimeMillis() - hour);
        }
        JSONObject late = call("CancelBusTicket", "TxnId", again.getString("txnId"));
        assertEquals("The bus has already left, this ticket can not be cancelled", late.getString("ErrorMessage"));
    }
}
