/*
 * Shows a bus's seat map, lets the user pick seats and totals their fare. When the device is
 * online, onCreate reads the chosen bus from the intent and calls loadSeatLayout. That method
 * posts a SeatLayout request, and its result callback splits the seats into lower and upper decks,
 * regroups them by column number and hands each deck to a BusSeatRowAdapter. toggleSeat keeps
 * selectedSeats and the name and fare summary in step, and proceed opens the boarding-point screen
 * only when a seat is chosen. The trace id and the cancellation policy both come from
 * BusOnewayActivity.activeInstance, so this screen relies on that instance still existing.
 */
package com.welvatec.C4uRetailer.activity.Bus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.BusSeatRowAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.pojos.RetailerInfo;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusSeatLayoutActivity extends AppCompatActivity {

    /**
     * Set in onCreate and used as the context for each BusSeatRowAdapter and for the proceed
     * intent; it refers to the most recently created screen.
     */
    public static BusSeatLayoutActivity instance;
    /**
     * One map per SeatRowArray entry that has lower-deck seats, keyed by ColumnNo, plus at most
     * one empty map inserted as a gap by the layout callback.
     */
    ArrayList<Map<Integer, RetailerInfo>> lowerSeatColumns;
    RadioGroup berthGroup;
    RadioButton upperRadio;
    RadioButton lowerRadio;
    String cancellationPolicy = "";
    ImageView backButton;
    SharedPreferences prefs;
    TextView policyText;
    Button proceedButton;
    TextView selectedText;
    TextView fareText;
    RelativeLayout selectionLayout;
    LinearLayout progressContainer;
    ScrollView offlineContainer;
    com.welvatec.C4uRetailer.pojos.BusResult busItem;
    /**
     * Seats currently picked, in the order they were tapped; toggleSeat adds and removes entries
     * and rebuilds the summary from this list.
     */
    public ArrayList<RetailerInfo> selectedSeats = new ArrayList<>();
    ArrayList<Map<Integer, RetailerInfo>> upperSeatColumns;
    /**
     * Lower-deck seats regrouped so each inner list holds every map's seat at one column number,
     * with blank RetailerInfo objects where a map has none; the lower ListView shows these lists.
     */
    ArrayList<ArrayList<RetailerInfo>> lowerSeatRows;
    ArrayList<ArrayList<RetailerInfo>> upperSeatRows;
    ListView seatListView;
    ListView upperSeatListView;
    /**
     * rowCount is the number of SeatRowArray entries in the last response; maxColumn is the
     * largest ColumnNo seen, and it bounds the regrouping loop.
     */
    int rowCount = 0;
    int maxColumn = 0;
    boolean policyShown = true;

    /**
     * Returns the cached text when one is set; otherwise builds it from the CancellationPolicies
     * array of the bus at busItem's list position in BusOnewayActivity's JSON list, without
     * storing it. Any exception, such as a null busItem after an offline start, is swallowed, and
     * the text built up to that point is returned, possibly empty.
     */
    public String getCancellationPolicy() {
        StringBuilder sb = new StringBuilder();
        if (this.cancellationPolicy.length() < 1) {
            try {
                JSONArray cPolJson = BusOnewayActivity.activeInstance.busJsonArray.getJSONObject(Integer.parseInt(this.busItem.getListPosition())).getJSONArray("CancellationPolicies");
                for (int i = 0; i < cPolJson.length(); i++) {
                    JSONObject obj = cPolJson.getJSONObject(i);
                    String Charge;
                    String charge1 = obj.getString("CancellationCharge");
                    // Type 2 is shown as a percentage and any other type as a rupee amount: a
                    // charge of 10 becomes 10% for type 2 and Rs.10 otherwise.
                    if (obj.getInt("CancellationChargeType") == 2) {
                        Charge = charge1 + "%";
                    } else {
                        Charge = "Rs." + charge1;
                    }
                    // Blank lines separate the policies; none comes before the first, because the
                    // builder is still empty then.
                    if (sb.length() > 1) {
                        sb.append("\n\n");
                    }
                    sb.append(obj.getString("PolicyString") + " the penalty charged on each ticket is " + Charge);
                }
            } catch (Exception e) {
            }
        } else {
            sb = new StringBuilder(this.cancellationPolicy);
        }
        return sb.toString();
    }

    /**
     * Sends the bus's ResultIndex, the search TraceId and the retailer id and key from
     * preferences, which default to "0" when absent. A JSONException while building the params is
     * ignored, so the request still goes out with whatever fields were set. The task runs on the
     * thread-pool executor rather than the serial one.
     */
    public void loadSeatLayout() {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "SeatLayout");
            params.put("ResultIndex", this.busItem.getResultIndex());
            params.put("TraceId", BusOnewayActivity.activeInstance.traceId);
            params.put("uId", prefs.getString("ret_id", "0"));
            params.put("uKey", prefs.getString("retkey", "0"));
        } catch (JSONException e) {
        }
        DeflatePostTask dPostTask = new DeflatePostTask(params, this, "Bus", false);
        dPostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String jsonArray) {

                try {
                    // The spinner and offline panel are hidden before parsing, so they are gone
                    // whatever the outcome. This includes any JSON or number error, which the
                    // catch below reports before closing the screen.
                    seatListView.setVisibility(View.VISIBLE);
                    progressContainer.setVisibility(View.GONE);
                    offlineContainer.setVisibility(View.GONE);
                    JSONObject jobj1 = new JSONObject(jsonArray);
                    // Only ResultStatus 1 counts as success; any other value goes to the
                    // ErrorMessage branch.
                    if (jobj1.getInt("ResultStatus") == 1) {
                        JSONArray sroArray = jobj1.getJSONArray("SeatRowArray");
                        rowCount = sroArray.length();
                        maxColumn = 0;
                        lowerSeatColumns = new ArrayList<>();
                        upperSeatColumns = new ArrayList<>();
                        // An empty SeatRowArray gives rowCount 0, and the screen then closes with
                        // a message.
                        if (rowCount > 0) {
                            for (int i = 0; i < rowCount; i++) {
                                Map<Integer, RetailerInfo> rowSeatLower = new HashMap<>();
                                Map<Integer, RetailerInfo> dlrLower = new HashMap<>();
                                Map<Integer, RetailerInfo> rowSeatUpper = new HashMap<>();
                                Map<Integer, RetailerInfo> dlrUpper = new HashMap<>();
                                JSONArray cArray = sroArray.getJSONArray(i);
                                // Seats are read from last to first, so when two seats in one
                                // entry share a ColumnNo and a deck, the later put replaces the
                                // earlier one and the seat nearer the start of the array is kept.
                                for (int j = cArray.length() - 1; j >= 0; j--) {
                                    JSONObject seatObj = cArray.getJSONObject(j);
                                    RetailerInfo rInfo = new RetailerInfo();
                                    rInfo.setName(seatObj.getString("SeatName"));
                                    rInfo.setSeatType(seatObj.getString("SeatType"));
                                    rInfo.setWidth(seatObj.getString("Width"));
                                    rInfo.setRowNo(seatObj.getString("RowNo"));
                                    rInfo.setColumnNo(seatObj.getString("ColumnNo"));
                                    rInfo.setSeatStatus(seatObj.getString("SeatStatus"));
                                    JSONObject seatPriceObj = seatObj.getJSONObject("Price");
                                    rInfo.setPublishedPrice(seatPriceObj.getString("PublishedPrice"));
                                    rInfo.setTax(seatPriceObj.getString("Tax"));
                                    rInfo.setIsLadiesSeat(seatObj.getString("IsLadiesSeat"));
                                    rInfo.setIsUpper(seatObj.getString("IsUpper"));
                                    rInfo.setSeatJson(seatObj.toString());
                                    // ColumnNo arrives as a string; a non-numeric value throws and
                                    // reaches the catch below, which closes the screen.
                                    int columnNo = Integer.parseInt(seatObj.getString("ColumnNo"));
                                    if (maxColumn < columnNo) {
                                        maxColumn = columnNo;
                                    }
                                    // Any IsUpper value other than "false" (case ignored) puts the
                                    // seat on the upper deck.
                                    if (seatObj.getString("IsUpper").equalsIgnoreCase("false")) {
                                        rowSeatLower.put(columnNo, rInfo);

                                    } else {
                                        rowSeatUpper.put(columnNo, rInfo);
                                    }
                                }
                                // an empty entry leaves a gap after the first two entries when a row holds more than three seats
                                if (rowSeatLower.size() > 3 && lowerSeatColumns.size() == 2) {
                                    // For example, four entries A to D, each with four lower
                                    // seats, give the maps A, B, gap, C, D: the gap is added when
                                    // C arrives, because the list then holds two maps. After that
                                    // the size is never 2 again, so a deck gets at most one gap,
                                    // and an entry with three or fewer seats never adds one.
                                    lowerSeatColumns.add(dlrLower);
                                }
                                if (rowSeatUpper.size() > 3 && upperSeatColumns.size() == 2) {
                                    upperSeatColumns.add(dlrUpper);
                                }
                                // An entry with no seats on a deck adds nothing to that deck, so
                                // the two decks can hold different numbers of maps.
                                if (rowSeatLower.size() > 0) {
                                    lowerSeatColumns.add(rowSeatLower);
                                }
                                if (rowSeatUpper.size() > 0) {
                                    upperSeatColumns.add(rowSeatUpper);
                                }
                            }
                            // These counts include the gap map, which is empty, so every regrouped
                            // list has one place per map and the gap's place is always a blank
                            // seat.
                            int lowCount = lowerSeatColumns.size();
                            int upperCount = upperSeatColumns.size();
                            lowerSeatRows = new ArrayList<>();
                            upperSeatRows = new ArrayList<>();
                            // regroup the seats by column number; empty seats fill the missing places
                            for (int i = 0; i <= maxColumn; i++) {
                                ArrayList<RetailerInfo> rLower = new ArrayList<>();
                                ArrayList<RetailerInfo> rUpper = new ArrayList<>();
                                // found stays false when no lower map has a seat at column i, and
                                // that column then gets no list; with maxColumn 9 and nothing at
                                // column 4 on the lower deck, the lower deck ends up with at most
                                // nine lists.
                                boolean found = false;
                                for (int k = 0; k < lowCount; k++) {
                                    RetailerInfo rInfo = new RetailerInfo();
                                    if (lowerSeatColumns.size() > k) {
                                        if (lowerSeatColumns.get(k).containsKey(i)) {
                                            rInfo = lowerSeatColumns.get(k).get(i);
                                            found = true;
                                        }
                                    }
                                    rLower.add(rInfo);
                                }
                                boolean found2 = false;
                                for (int k = 0; k < upperCount; k++) {
                                    RetailerInfo rInfo = new RetailerInfo();
                                    if (upperSeatColumns.size() > k) {
                                        if (upperSeatColumns.get(k).containsKey(i)) {
                                            rInfo = upperSeatColumns.get(k).get(i);
                                            found2 = true;
                                        }
                                    }
                                    rUpper.add(rInfo);
                                }
                                if (found) {
                                    lowerSeatRows.add(rLower);
                                }
                                if (found2) {
                                    upperSeatRows.add(rUpper);
                                }
                            }
                            // The lower list always gets an adapter, even with no lists; the upper
                            // list and the berth switch are set up only when some upper-deck
                            // column was found.
                            BusSeatRowAdapter lowerSeatRow = new BusSeatRowAdapter(BusSeatLayoutActivity.instance, lowerSeatRows);
                            seatListView.setAdapter(lowerSeatRow);
                            if (upperSeatRows.size() > 0) {
                                BusSeatRowAdapter upperSeatRow = new BusSeatRowAdapter(BusSeatLayoutActivity.instance, upperSeatRows);
                                upperSeatListView.setAdapter(upperSeatRow);
                                berthGroup.setVisibility(View.VISIBLE);
                            }
                        } else {
                            AppUtils.showMessageAndFinish("Sorry seatLayout not found for this bus, please select other bus thank you!", BusSeatLayoutActivity.this, true);
                        }
                    } else {
                        // getString throws when ErrorMessage is missing, which ends in the catch
                        // below; a message of one character or less counts as empty.
                        String msg = jobj1.getString("ErrorMessage");
                        if (msg.length() > 1) {
                            AppUtils.showMessageAndFinish(msg + " Please book with other operator.", BusSeatLayoutActivity.this, true);
                        } else {
                            AppUtils.showMessageAndFinish("Sorry SeatLayout Not Found", BusSeatLayoutActivity.this, true);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.showMessageAndFinish("", BusSeatLayoutActivity.this, true);
                }
            }
        });
        dPostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds rInfo, or removes the first entry equal to it, and then rebuilds the summary from the
     * whole list. Names are joined with commas in tap order and PublishedPrice values are summed
     * as floats, so seats priced "450" and "500.5" show ₹950.5. A price that Float.parseFloat
     * cannot read throws out of this method. With nothing selected, the policy line returns and
     * the summary panel hides, its texts keeping their last values.
     */
    public void toggleSeat(RetailerInfo rInfo, boolean adding) {
        if (adding) {
            selectedSeats.add(rInfo);
        } else {
            selectedSeats.remove(rInfo);
        }
        if (selectedSeats.size() > 0) {
            float fare = 0.0F;
            StringBuilder sb = new StringBuilder();
            for (RetailerInfo ri : selectedSeats) {
                if (sb.length() > 0) {
                    sb.append(",");
                    sb.append(ri.getName());
                } else {
                    sb.append(ri.getName());
                }
                fare += Float.parseFloat(ri.getPublishedPrice());
            }
            selectedText.setText(sb.toString());
            fareText.setText("₹" + fare);
            policyText.setVisibility(View.GONE);
            selectionLayout.setVisibility(View.VISIBLE);
        } else {
            policyText.setVisibility(View.VISIBLE);
            selectionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set first, because the adapters and the proceed intent use it as their
        // context.
        instance = this;
        // The retailer id and key sent with the layout request are read from these preferences.
        prefs = getSharedPreferences("C4UR", MODE_PRIVATE);
        setContentView(R.layout.activity_bus_seat_layout);
        backButton = (ImageView) findViewById(R.id.bus_seat_back_img);
        policyText = (TextView) findViewById(R.id.bus_seat_policy_tv);
        proceedButton = (Button) findViewById(R.id.bus_seat_proceed_btn);
        selectedText = (TextView) findViewById(R.id.bus_seat_selected_tv);
        fareText = (TextView) findViewById(R.id.bus_seat_fare_tv);
        selectionLayout = (RelativeLayout) findViewById(R.id.bus_seat_selection_layout);
        progressContainer = (LinearLayout) findViewById(R.id.container_progress);
        offlineContainer = (ScrollView) findViewById(R.id.container_offline);
        seatListView = (ListView) findViewById(R.id.bus_seat_listview);
        upperSeatListView = (ListView) findViewById(R.id.bus_seat_listview_upper);
        berthGroup = (RadioGroup) findViewById(R.id.bus_seat_berth_rg);
        upperRadio = (RadioButton) findViewById(R.id.bus_seat_radio_upper);
        lowerRadio = (RadioButton) findViewById(R.id.bus_seat_radio_lower);
        // The Html.fromHtml form with a mode flag exists only from API 24 (N); older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            policyText.setText(Html.fromHtml("By clicking proceed you agree to the <font color=#ff9800>Cancellation Policy</font> of the bus operator", Html.FROM_HTML_MODE_LEGACY));
        } else {
            policyText.setText(Html.fromHtml("By clicking proceed you agree to the <font color=#ff9800>Cancellation Policy</font> of the bus operator"));
        }

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusSeatLayoutActivity.this.finish();
            }
        });
        // The policy is built once and cached in cancellationPolicy; while it is empty, each tap
        // tries again, and when building still yields nothing, a not-found message is shown
        // instead.
        this.policyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BusSeatLayoutActivity.this.policyShown = false;
                if (cancellationPolicy.length() < 1) {
                    cancellationPolicy = getCancellationPolicy();
                }
                if (cancellationPolicy.length() < 1) {
                    AppUtils.showMessage("Sorry! Cancellation Policy of this operator not found", BusSeatLayoutActivity.this);
                    return;
                }
                AppUtils.showMessage(cancellationPolicy, BusSeatLayoutActivity.this);
            }
        });
        this.proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no seat selected, only a prompt is shown; otherwise the boarding-point
                // screen opens with instance as the context.
                if (BusSeatLayoutActivity.this.selectedSeats.size() > 0) {
                    BusSeatLayoutActivity.this.startActivity(new Intent(BusSeatLayoutActivity.instance, BusBoardingPointsActivity.class));
                } else {
                    AppUtils.showMessage("Please select at-least one seat to proceed", BusSeatLayoutActivity.this);
                }
            }
        });
        // The request reads the list screen; without it (the app was restarted here) this one closes.
        if (BusOnewayActivity.activeInstance == null) {
            finish();
            return;
        }
        // busItem is read only in the online branch, so after an offline start it stays null and
        // the policy lookup comes back empty.
        if (NetworkUtils.isOnline(instance)) {
            // The lower list stays hidden and the spinner shows until the layout callback reverses
            // both.
            seatListView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            offlineContainer.setVisibility(View.GONE);
            busItem = getIntent().getParcelableExtra("busItem");
            loadSeatLayout();
        } else {
            seatListView.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
            offlineContainer.setVisibility(View.VISIBLE);
        }

        // Only swaps which deck's ListView is visible and recolours the two labels, white for the
        // chosen deck and blue for the other; the group itself becomes visible only after
        // upper-deck seats load.
        berthGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (R.id.bus_seat_radio_lower == i) {
                    seatListView.setVisibility(View.VISIBLE);
                    upperSeatListView.setVisibility(View.GONE);
                    lowerRadio.setTextColor(Color.parseColor("#ffffff"));
                    upperRadio.setTextColor(Color.parseColor("#2D4C9C"));
                } else {
                    seatListView.setVisibility(View.GONE);
                    upperSeatListView.setVisibility(View.VISIBLE);
                    upperRadio.setTextColor(Color.parseColor("#ffffff"));
                    lowerRadio.setTextColor(Color.parseColor("#2D4C9C"));
                }
            }
        });
        // policyShown is set back to true at the end of setup; tapping the policy text clears it.
        policyShown = true;
    }
}
