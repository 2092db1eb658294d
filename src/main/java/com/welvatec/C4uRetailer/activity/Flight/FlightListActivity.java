/*
 * Shows the flight search results for one origin, destination and date. onCreate copies the search
 * parameters from the static FlightSearchFragment instance and calls fetchFlights, which posts a
 * FlightSearch request through DeflatePostTask. The reply is parsed into FlightItem objects held
 * in both allFlights and filteredFlights, filteredFlights is bound to a FlightAdapter, and a price
 * sort is applied. The sort buttons go through applySortOrder, which toggles the direction and
 * arrow icon and calls sortFlights to reorder filteredFlights in place. applyFilters rebuilds
 * filteredFlights from allFlights using the three filter lists and then reapplies the active sort,
 * so fetchFlights must finish first because it creates the adapter.
 */
package com.welvatec.C4uRetailer.activity.Flight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.FlightAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.fragment.FlightSearchFragment;
import com.welvatec.C4uRetailer.pojos.FlightItem;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightListActivity extends AppCompatActivity {

    int tripType;  //1 - Onward    2 - Return

    SharedPreferences prefs;

    /**
     * Set to the running activity in onCreate and used as the Context for Glide, the adapter and
     * the filter Intent, so it must be assigned before any of those run.
     */
    public static FlightListActivity instance;

    /**
     * traceId stays empty until a reply with ResultStatus 1 supplies TraceId. returnDate is only
     * filled for round trips.
     */
    String fromCity, toCity, originCode, destinationCode, departDate, returnDate, traceId = "";

    int cabinClass, adultCount, childCount, infantCount;

    LinearLayout loadingLayout, mainLayout;

    ImageView loadingGif, headerBackImg, operatorSortImg, timingsSortImg, durationSortImg, priceSortImg,
    filterImg, filterAppliedImg;

    ScrollView offlineContainer, emptyContainer;

    TextView loadingFromTv, loadingToTv, loadingDateTv, loadingDateHintTv, emptyMsgTv, headerFromTv, headerToTv, headerDateTv, headerOpCountTv;

    Button cancelBtn, operatorBtn, timingsBtn, durationBtn, priceBtn;
    ListView flightListView;
    FlightAdapter adapter;

    /**
     * sortOrder "up" means ascending (sortFlights with isReverse false), and any other value means
     * reversed. activeSort holds the last key passed to applySortOrder and is empty until the
     * first sort. In that case sortFlights falls through to the price comparator.
     */
    String sortOrder = "", activeSort = "";

    /**
     * While needsSortRefresh is true, the next sortFlights call skips notifyDataSetChanged because
     * a fresh adapter is being bound. isDomestic turns false when the country parts of the two
     * city texts differ.
     */
    boolean isOneWay = true, needsSortRefresh = true, isDomestic = true;

    /**
     * filteredFlights is the list object the adapter displays, and allFlights is the full parse
     * result. Both hold the same FlightItem instances, so filtering only changes which items are
     * shown, never the items themselves.
     */
    ArrayList<FlightItem> filteredFlights = new ArrayList<>();
    ArrayList<FlightItem> allFlights = new ArrayList<>();
    /**
     * Distinct trimmed airline names collected while parsing and sorted alphabetically once
     * results exist.
     */
    ArrayList<String> airlineNames = new ArrayList<>();

    /**
     * Selected filter values. An empty list means that dimension is not filtered. The code matches
     * these strings exactly: "Non-Stop", "1Stop", "1+Stops", and the four time-slot labels.
     */
    ArrayList<String> timeFilters = new ArrayList<>();
    ArrayList<String> airlineFilters = new ArrayList<>();
    ArrayList<String> stopFilters = new ArrayList<>();

    /**
     * Holds the first inner array of the reply's FlightList, one JSON object per flight option.
     */
    JSONArray flightsJson = new JSONArray();

    /**
     * Filters are applied in a fixed chain (airline, then stops, then departure time), with each
     * stage narrowing the output of the previous one, so a flight must pass every non-empty
     * filter.
     */
    public void applyFilters(){

        // The chain always starts again from the full list, so removing a filter brings back
        // flights it had hidden.
        ArrayList<FlightItem> filteredData = new ArrayList<>(allFlights);

        filteredFlights.clear();
        // The list is cleared and refilled instead of replaced so the adapter keeps pointing at
        // the same object.
        filteredFlights.addAll(filteredData);

        // The filter indicator is hidden first and shown again by any stage whose filter list is
        // not empty.
        filterAppliedImg.setVisibility(View.GONE);

        // Keeps a flight only if its airline name equals, case-sensitively, one of the selected
        // names.
        if(airlineFilters.size() > 0){
            filterAppliedImg.setVisibility(View.VISIBLE);
            ArrayList<FlightItem> tmpData = new ArrayList<>();

            for(FlightItem item : filteredFlights){
                String airlineName = item.getAirlineName();
                if(airlineFilters.contains(airlineName)){
                    tmpData.add(item);
                }
            }

            filteredFlights.clear();
            filteredFlights.addAll(tmpData);
        }

        if(stopFilters.size() > 0){
            filterAppliedImg.setVisibility(View.VISIBLE);
            ArrayList<FlightItem> tmpData = new ArrayList<>();

            for(FlightItem item : filteredFlights){

                // Stops is the comma-joined list of connection points built in fetchFlights. An
                // empty string counts as zero stops, while "BOM, BLR" splits into two parts and
                // counts as "1+Stops".
                String[] connectSplit = new String[0];
                if(item.getStops().length() > 0){
                    connectSplit = item.getStops().split(",");
                }

                // The selected stop categories are alternatives, so a flight is kept if it fits
                // any one of them.
                if(
                        (stopFilters.contains("Non-Stop") && connectSplit.length == 0) ||
                        (stopFilters.contains("1Stop") && connectSplit.length == 1) ||
                        (stopFilters.contains("1+Stops") && connectSplit.length > 1)
                ){
                    tmpData.add(item);
                }
            }

            filteredFlights.clear();
            filteredFlights.addAll(tmpData);
        }

        if(timeFilters.size() > 0){
            filterAppliedImg.setVisibility(View.VISIBLE);
            ArrayList<FlightItem> tmpData = new ArrayList<>();

            for(FlightItem item : filteredFlights){

                // Slot boundaries are inclusive at both ends, so a departure exactly at 06:00:00
                // fits both the first and the second slot. addOnce stops that flight from being
                // added twice.
                boolean addOnce = false;

                // Departure times are full date-times in yyyy-MM-dd HH:mm:ss, and every slot
                // boundary is built on departDate, the searched date, not the flight's own date.
                String itemDptTime = item.getDepartTime();

                if(timeFilters.contains("12AM - 06AM") &&
                        DateUtils.compareDates(itemDptTime, (departDate + " 00:00:00"), "yyyy-MM-dd HH:mm:ss") >= 0 &&
                        DateUtils.compareDates(itemDptTime, (departDate + " 06:00:00"), "yyyy-MM-dd HH:mm:ss") <= 0
                ){
                    tmpData.add(item);
                    addOnce = true;
                }

                if(timeFilters.contains("06AM - 12PM")  && !addOnce &&
                        DateUtils.compareDates(itemDptTime, (departDate + " 06:00:00"), "yyyy-MM-dd HH:mm:ss") >= 0 &&
                        DateUtils.compareDates(itemDptTime, (departDate + " 12:00:00"), "yyyy-MM-dd HH:mm:ss") <= 0
                ){
                    tmpData.add(item);
                    addOnce = true;
                }

                if(timeFilters.contains("12PM - 06PM") && !addOnce &&
                        DateUtils.compareDates(itemDptTime, (departDate + " 12:00:00"), "yyyy-MM-dd HH:mm:ss") >= 0 &&
                        DateUtils.compareDates(itemDptTime, (departDate + " 18:00:00"), "yyyy-MM-dd HH:mm:ss") <= 0
                ){
                    tmpData.add(item);
                    addOnce = true;
                }

                // The evening slot takes anything at or after 18:00 on departDate, plus a
                // departure exactly at midnight at the start of departDate.
                if(timeFilters.contains("06PM - 12AM") && !addOnce &&
                        (DateUtils.compareDates(itemDptTime, (departDate + " 18:00:00"), "yyyy-MM-dd HH:mm:ss") >= 0 || DateUtils.compareDates(itemDptTime, (departDate + " 00:00:00"), "yyyy-MM-dd HH:mm:ss") == 0)
                ){
                    tmpData.add(item);
                }
            }

            filteredFlights.clear();
            filteredFlights.addAll(tmpData);
        }

        //Loadout Data based on Sort Order
        if(filteredFlights.size() > 0) {
            // A non-empty result re-sorts with the current key and direction. Any sortOrder other
            // than "up", including the empty default, sorts in reverse.
            flightListView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

            if(sortOrder.equalsIgnoreCase("up")){
                sortFlights(activeSort, false);
            } else {
                sortFlights(activeSort, true);
            }
        } else {
            flightListView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Every flight was filtered out, so the list is swapped for the empty-state message.
            emptyMsgTv.setText("No Operators Found With Applied Filters");
        }
    }

    /**
     * Sorts filteredFlights in place in ascending order by the chosen key and then optionally
     * reverses it. Because the adapter holds this same list, the display follows after
     * notification.
     */
    public void sortFlights(final String sortBy, final boolean isReverse){
        Collections.sort(filteredFlights, new Comparator<FlightItem>() {
            @Override
            public int compare(FlightItem flightItem, FlightItem t1) {

                //Airlines Ascending
                if(sortBy.equalsIgnoreCase("Airline")){
                    // The airline name comparison ignores case.
                    return flightItem.getAirlineName().compareToIgnoreCase(t1.getAirlineName());
                }

                //Earlier Depart ON TOP
                else if(sortBy.equalsIgnoreCase("Earliest")){
                    // Both values are compared as full date-times, so the date counts as well as
                    // the clock time.
                    return DateUtils.compareDates(flightItem.getDepartTime(),t1.getDepartTime(),"yyyy-MM-dd HH:mm:ss");
                }

                //Shorter Duration on TOP
                else if(sortBy.equalsIgnoreCase("Fastest")){
                    // Durations are compared as text. This matches numeric order for the
                    // zero-padded "HHh MMm" strings built in fetchFlights, for example "02h 05m"
                    // before "11h 30m".
                    return flightItem.getDuration().compareToIgnoreCase(t1.getDuration());
                }

                //Ascending Price
                else {
                    // The price key is the per-passenger base fare plus tax. Any key not matched
                    // above, including "Cheapest" and an empty activeSort, lands here.
                    return Double.compare(flightItem.getBaseFare() + flightItem.getTax(), t1.getBaseFare() + t1.getTax());
                }
            }
        });

        // Descending order comes from reversing an ascending sort, so items with equal keys also
        // swap their relative order.
        if(isReverse)
            Collections.reverse(filteredFlights);

        // The first sort after a new adapter is bound skips notification because the list was
        // already sorted before it drew.
        if(!needsSortRefresh)
            adapter.notifyDataSetChanged();

        // Returns the list to its first row after every re-sort.
        flightListView.setSelectionAfterHeaderView();

        needsSortRefresh = false;
    }

    /**
     * Choosing the key already active flips the direction, and choosing a new key starts
     * ascending. For example, with activeSort "Cheapest" and sortOrder "up", tapping price sets
     * "down", reverses the list and shows the down arrow. Tapping operator instead sets "up",
     * sorts by airline A to Z and moves the up arrow to the operator icon.
     */
    public void applySortOrder(String orderBy) {

        //Reset Non-Selected Sort Icons
        operatorSortImg.setVisibility(View.GONE);
        // All four arrows are hidden so that only the chosen key's arrow is shown at the end.
        timingsSortImg.setVisibility(View.GONE);
        durationSortImg.setVisibility(View.GONE);
        priceSortImg.setVisibility(View.GONE);

        //Sort Icon of the Selected Order
        ImageView currentSortImg;

        // Any key other than the first three, including "Cheapest", uses the price arrow.
        if(orderBy.equalsIgnoreCase("Airline"))
            currentSortImg = operatorSortImg;
        else if(orderBy.equalsIgnoreCase("Earliest"))
            currentSortImg = timingsSortImg;
        else if(orderBy.equalsIgnoreCase("Fastest"))
            currentSortImg = durationSortImg;
        else
            currentSortImg = priceSortImg;

        //Same Order Choosen
        if(activeSort.equalsIgnoreCase(orderBy)){

            //Arrow with Sort Ascending
            if(sortOrder.equalsIgnoreCase("up")){

                //Change the flag of Order
                sortOrder = "down";

                //Load Sort with Order
                sortFlights(orderBy, true);

                //Using Arrow Icon
                try {
                    // Icon-loading failures are swallowed so the sort state and the list stay
                    // updated even if the arrow cannot be drawn.
                    Glide.with(instance).load(R.drawable.down_arrow_blue).into(currentSortImg);
                } catch (Exception e){

                }
            }

            //Arrow Icon with Sort Descending
            else {

                //Change the flag of Order
                sortOrder = "up";

                //Load Sort with Order
                sortFlights(orderBy, false);

                //Using Arrow Icon
                try {
                    Glide.with(instance).load(R.drawable.up_arrow_blue).into(currentSortImg);
                } catch (Exception e){

                }
            }

        } else { //Diff Sort Choosen

            //Default Sort is Low to high
            sortOrder = "up";

            //Load Sort with Order
            sortFlights(orderBy, false);

            //Using Ascending Icon
            try {
                Glide.with(instance).load(R.drawable.up_arrow_blue).into(currentSortImg);
            } catch (Exception e){

            }
        }

        //Overriding Current Chosen Order by Flag
        activeSort = orderBy;

        //Bring Imageview again
        currentSortImg.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the FlightSearch request from the fields set in onCreate, sends it in the background
     * and parses the reply in the result listener. On failure or no results it shows a message and
     * closes the activity through AppUtils.showMessageAndFinish.
     */
    public void fetchFlights(){

        JSONObject obj = new JSONObject();

        try{
            // The cabin class and passenger counts are sent as the numbers taken from the search
            // fragment, and only DepartDate is sent as a date.
            obj.put("method", "FlightSearch");
            obj.put("Origin", originCode);
            obj.put("Destination", destinationCode);
            obj.put("ClassType", cabinClass);
            obj.put("DepartDate", departDate);
            obj.put("AdultCount", adultCount);
            obj.put("ChildCount", childCount);
            obj.put("InfantCount", infantCount);
            // The retailer id and key come from the "C4UR" preferences and default to "0" when
            // absent.
            obj.put("uId", prefs.getString("ret_id","0"));
            obj.put("uKey", prefs.getString("retkey","0"));
        } catch (JSONException e){

        }

        DeflatePostTask task = new DeflatePostTask(obj, this, "Flight", false);
        task.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // Only ResultStatus 1 is parsed. Any other status shows the server's
                    // ErrorMessage and finishes. A missing key or malformed JSON anywhere throws
                    // into the catch below, which finishes with an empty message.
                    int resultStatus = jsonObject.getInt("ResultStatus");

                    if(resultStatus == 1){

                        //Set Trace Id
                        traceId = jsonObject.getString("TraceId");

                        //All Flights JSON
                        flightsJson = jsonObject.getJSONArray("FlightList").getJSONArray(0);

                        //Flights Array
                        filteredFlights = new ArrayList<>();
                        // Fresh lists replace the old ones here. The adapter is created afterwards
                        // with this new filteredFlights, so later in-place changes stay visible.
                        allFlights = new ArrayList<>();

                        for(int i = 0; i<flightsJson.length(); i++){

                            //Get JSON
                            JSONObject jo = flightsJson.getJSONObject(i);

                            //New FlightItem Holder
                            FlightItem tmpObj = new FlightItem();

                            // ResultIndex and AirlineCode are copied verbatim from each flight
                            // object.
                            tmpObj.setResultIndex(jo.getString("ResultIndex"));
                            tmpObj.setAirlineCode(jo.getString("AirlineCode"));

                            //Check For LCC
                            boolean isAirlineItemLcc = jo.getBoolean("IsLCC");
                            // The LCC flag is only set when true, and otherwise FlightItem keeps
                            // its own default.
                            if(isAirlineItemLcc){
                                tmpObj.setLcc("yes");
                            }

                            //Refundable or Not Refundable
                            boolean isFlightRefundable = jo.getBoolean("IsRefundable");
                            if(isFlightRefundable)
                                tmpObj.setRefundable("Refundable");
                            else
                                tmpObj.setRefundable("Non-Refundable");

                            //Segments Looping
                            JSONArray segArray = jo.getJSONArray("Segments").getJSONArray(0);
                            // Flight numbers are joined with commas and no spaces, for example
                            // "101,202". Connection points are joined with ", ".
                            StringBuilder flightNumbers = new StringBuilder();
                            StringBuilder connectingAt = new StringBuilder();
                            for(int j = 0; j < segArray.length(); j++){

                                //Current Segment Object
                                JSONObject segObj = segArray.getJSONObject(j);

                                //Origin Code
                                String tmpOrigin = segObj.getJSONObject("Origin").getJSONObject("Airport").getString("AirportCode");

                                //Destination Code
                                String tmpDestination = segObj.getJSONObject("Destination").getJSONObject("Airport").getString("AirportCode");

                                //Airline Details Object
                                JSONObject airlineDetObj = segObj.getJSONObject("Airline");

                                //Seg FlightNumber
                                if(flightNumbers.length() > 0)
                                    flightNumbers.append(",");
                                flightNumbers.append(airlineDetObj.getString("FlightNumber"));

                                //Airline Details Condition
                                if(tmpOrigin.equalsIgnoreCase(originCode) || j == 0){

                                    //Airline Name
                                    String tmpAirline = airlineDetObj.getString("AirlineName").trim();
                                    tmpObj.setAirlineName(tmpAirline);

                                    //For Airline Filters
                                    if(airlineNames.contains(tmpAirline) == false){
                                        // Each name is added only once, so this list has no
                                        // duplicates across all flights.
                                        airlineNames.add(tmpAirline);
                                    }

                                    //Baggage
                                    if(!segObj.getString("Baggage").equalsIgnoreCase("null"))
                                        tmpObj.setBaggage(segObj.getString("Baggage").toUpperCase());
                                    else
                                        tmpObj.setBaggage("0 KG");

                                    //Cabin Baggage
                                    if(!segObj.getString("CabinBaggage").equalsIgnoreCase("null"))
                                        tmpObj.setCabinBaggage(segObj.getString("CabinBaggage").toUpperCase());
                                    else
                                        tmpObj.setCabinBaggage("0 KG");

                                    //Departure Time
                                    String tmpDepartTime = segObj.getJSONObject("Origin").getString("DepTime");
                                    // The T separator becomes a space so the value matches the
                                    // yyyy-MM-dd HH:mm:ss pattern used by the time filter and the
                                    // Earliest sort.
                                    tmpDepartTime = tmpDepartTime.replace("T", " ");
                                    tmpObj.setDepartTime(tmpDepartTime);
                                }

                                //Arrival Condition
                                if(tmpDestination.equalsIgnoreCase(destinationCode) || (segArray.length()-1) == j){

                                    //Arrival Time
                                    String tmpArrivalTime = segObj.getJSONObject("Destination").getString("ArrTime");
                                    // Arrival and duration come from a segment reaching the
                                    // searched destination, or from the last segment. A later
                                    // qualifying segment overwrites an earlier one.
                                    tmpArrivalTime = tmpArrivalTime.replace("T", " ");
                                    tmpObj.setArrivalTime(tmpArrivalTime);

                                    //Duration
                                    int singleSegDuration = segObj.getInt("Duration");
                                    // AccumulatedDuration is preferred when present and positive,
                                    // and otherwise the segment's own Duration in minutes is used.
                                    int durationVar = segObj.has("AccumulatedDuration")
                                            ? segObj.getInt("AccumulatedDuration")
                                            : 0;

                                    durationVar = durationVar > 0 ? durationVar : singleSegDuration;

                                    String calculatedDuration = "";
                                    // With no positive minute count, the duration is worked out
                                    // from the stored departure and arrival times using both
                                    // airport codes.
                                    if(durationVar == 0){
                                        calculatedDuration = DateUtils.calculateDuration(tmpObj.getDepartTime(), tmpObj.getArrivalTime(), "yyyy-MM-dd HH:mm:ss", originCode, destinationCode);
                                    } else {
                                        // Minutes are split into zero-padded hours and minutes:
                                        // 125 gives 2 and 5, formatted as "02h 05m", and 600 gives
                                        // "10h 00m".
                                        int hours = durationVar / 60;
                                        int minutes = durationVar % 60;

                                        if(hours > 9)
                                            calculatedDuration = hours + "h";
                                        else
                                            calculatedDuration = "0" + hours + "h";

                                        if(minutes > 9)
                                            calculatedDuration += " " + minutes + "m";
                                        else
                                            calculatedDuration += " " + "0" + minutes + "m";
                                    }

                                    tmpObj.setDuration(calculatedDuration);
                                }

                                // Each intermediate segment's destination counts as a connection.
                                // For DEL to BOM to BLR searched as DEL to BLR, the first segment
                                // adds "BOM" and the last segment adds nothing.
                                if(!tmpDestination.equalsIgnoreCase(destinationCode) && (segArray.length()-1) != j){
                                    if(connectingAt.length() > 0)
                                        connectingAt.append(", ");
                                    connectingAt.append(tmpDestination);
                                }

                                //Stop Over Condition
                                if(segObj.getBoolean("StopOver")){

                                    //With Transit - Stop Point
                                    if(connectingAt.length() > 0)
                                        connectingAt.append(", ");
                                    // A stop-over within a segment also counts as a connection, so
                                    // it raises the stop count used by the stop filter.
                                    connectingAt.append(segObj.getString("StopPoint"));
                                }

                            }

                            //Set Flight Numbers and Connecting Cities
                            tmpObj.setFlightNumbers(flightNumbers.toString());
                            // The joined connection string is what applyFilters splits to count
                            // stops.
                            tmpObj.setStops(connectingAt.toString());

                            //Set Price
                            JSONObject fareBreakdownObj = jo.getJSONArray("FareBreakdown").getJSONObject(0);
                            // Only the first FareBreakdown entry is used. It is divided by its
                            // PassengerCount and rounded to two decimals: BaseFare 9000.5 over 3
                            // passengers gives 3000.1666, times 100 rounds to 300017, giving
                            // 3000.17.
                            long baseFareL = Math.round((fareBreakdownObj.getDouble("BaseFare") / fareBreakdownObj.getDouble("PassengerCount")) * 100);
                            double baseFare = (double) baseFareL;

                            tmpObj.setBaseFare(baseFare/100);

                            // Tax is taken per passenger and rounded to two decimals in the same
                            // way as the base fare.
                            long taxAmountL = Math.round((fareBreakdownObj.getDouble("Tax") / fareBreakdownObj.getDouble("PassengerCount")) * 100);
                            double taxAmount = (double) taxAmountL;

                            tmpObj.setTax(taxAmount/100);

                            //Adding Fligh Item in Flights Array
                            filteredFlights.add(tmpObj);
                            allFlights.add(tmpObj);
                        }

                        // The header count reflects everything parsed, before any filter is
                        // applied.
                        if(filteredFlights.size() > 0){

                            //Set Flight Count
                            headerOpCountTv.setText(filteredFlights.size() + " Flight(s) Found");

                            //Needs Refreshing
                            needsSortRefresh = true;
                            // needsSortRefresh is set just above so the applySortOrder call below
                            // does not notify the adapter it is about to bind.
                            Collections.sort(airlineNames);

                            //Set List Adapter
                            adapter = new FlightAdapter(instance, filteredFlights);
                            // The adapter wraps filteredFlights directly, which is why later
                            // filtering and sorting mutate that list instead of replacing it.
                            flightListView.setAdapter(adapter);

                            //Visibility Changes
                            mainLayout.setVisibility(View.VISIBLE);
                            // The results view replaces the loading view only on success. The
                            // failure paths close the activity instead.
                            loadingLayout.setVisibility(View.GONE);

                            //Header Details Update
                            headerFromTv.setText(fromCity);
                            headerToTv.setText(toCity);
                            // The searched date is reformatted as "dd MMM yyyy" for the header.
                            headerDateTv.setText(
                                    DateUtils.formatDate(
                                            departDate,
                                            DateUtils.LOCALE,
                                            "dd MMM yyyy"
                                    ));

                            //Apply Default Sort
                            applySortOrder("Cheapest");


                        } else {

                            //No Results Found Condition after Parsing
                            AppUtils.showMessageAndFinish("Sorry No Flights Found between these cities on given date.",
                                    FlightListActivity.this,
                                    true);
                        }

                        
                    } else { //Result Status Condition

                        // A non-success status shows the server's ErrorMessage text and closes the
                        // activity.
                        AppUtils.showMessageAndFinish(jsonObject.getString("ErrorMessage"), FlightListActivity.this, true);
                    }

                    
                } catch (Exception e){
                    // Invalid or unexpected response
                    AppUtils.showMessageAndFinish("", FlightListActivity.this, true);
                }
            }
        });
        // Runs on the shared thread pool, so it is not serialised behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Binds the views and click handlers, then picks one of three outcomes: offline view,
     * finishing when no search fragment exists, or the loading view followed by fetchFlights.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences supply ret_id and retkey for the request in fetchFlights.
        prefs = getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        // instance must be set before the Glide call and fetchFlights below, which both use it as
        // the Context.
        instance = this;
        setContentView(R.layout.activity_flight_list);

        loadingLayout = (LinearLayout) findViewById(R.id.flight_loading);
        mainLayout = (LinearLayout) findViewById(R.id.flight_list_mainLayout);
        offlineContainer = (ScrollView) findViewById(R.id.container_offline);
        emptyContainer = (ScrollView) findViewById(R.id.container_empty);
        loadingGif = (ImageView) findViewById(R.id.flight_loading_gif);
        headerBackImg = (ImageView) findViewById(R.id.flight_header_back_img);
        operatorSortImg = (ImageView) findViewById(R.id.flight_header_operator_sort_img);
        timingsSortImg = (ImageView) findViewById(R.id.flight_header_timings_sort_img);
        durationSortImg = (ImageView) findViewById(R.id.flight_header_duration_sort_img);
        priceSortImg = (ImageView) findViewById(R.id.flight_header_price_sort_img);
        filterImg = (ImageView) findViewById(R.id.flight_header_filter_img);
        filterAppliedImg = (ImageView) findViewById(R.id.flight_header_filter_applied_img);

        // Shows the loading animation while the request is in progress.
        Glide.with(instance).load(R.drawable.flightloading).into(loadingGif);

        loadingFromTv = (TextView) findViewById(R.id.flight_loading_from_tv);
        loadingToTv = (TextView) findViewById(R.id.flight_loading_to_tv);
        loadingDateTv = (TextView) findViewById(R.id.flight_loading_date_tv);
        loadingDateHintTv = (TextView) findViewById(R.id.flight_loading_date_hint_tv);
        emptyMsgTv = (TextView) findViewById(R.id.placeholder_emapty_msg_tv);
        headerFromTv = (TextView) findViewById(R.id.flight_header_from_tv);
        headerToTv = (TextView) findViewById(R.id.flight_header_to_tv);
        headerDateTv = (TextView) findViewById(R.id.flight_header_date_tv);
        headerOpCountTv = (TextView) findViewById(R.id.flight_header_opcount_tv);
        cancelBtn = (Button) findViewById(R.id.flight_loading_cancel_btn);
        operatorBtn = (Button) findViewById(R.id.flight_header_operator_btn);
        timingsBtn = (Button) findViewById(R.id.flight_header_timings_btn);
        durationBtn = (Button) findViewById(R.id.flight_header_duration_btn);
        priceBtn = (Button) findViewById(R.id.flight_header_price_btn);

        flightListView = (ListView) findViewById(R.id.flight_list_items_listView);

        // The back arrow and the cancel button both just close the activity, with no request
        // cancellation in the shown code.
        headerBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        //Sort - Operator
        operatorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each header button passes a fixed key to applySortOrder, and a second tap on the
                // same button flips the direction.
                applySortOrder("Airline");
            }
        });

        //Sort - Timings
        timingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySortOrder("Earliest");
            }
        });

        //Sort - Duration
        durationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySortOrder("Fastest");
            }
        });

        //Sort - Price
        priceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applySortOrder("Cheapest");
            }
        });

        //Filter Button Tap
        filterImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the filter screen. Filter selections are held in this activity's public
                // lists and applied through applyFilters.
                startActivity(new Intent(instance, FlightFiltersActivity.class));
            }
        });

        // Without a connection, only the offline container is shown and no request is made.
        if(NetworkUtils.isConnected(instance)){

            // The search parameters are read from the fragment's static instance. If it is gone,
            // there is nothing to search and the activity closes.
            if(FlightSearchFragment.instance != null){

                //Set From, To and Date Strings for Preview
                fromCity = FlightSearchFragment.instance.originText;
                toCity = FlightSearchFragment.instance.destinationText;
                originCode = FlightSearchFragment.instance.originCode;
                destinationCode = FlightSearchFragment.instance.destinationCode;
                departDate = FlightSearchFragment.instance.departureDate;
                isOneWay = FlightSearchFragment.instance.oneWay;
                cabinClass = FlightSearchFragment.instance.cabinClassIndex;
                adultCount = FlightSearchFragment.instance.adultCount;
                childCount = FlightSearchFragment.instance.childCount;
                infantCount = FlightSearchFragment.instance.infantCount;

                //Country Check
                String fromCountry = fromCity.split(",")[1];
                // The country is the text after the first comma of each city label, compared
                // ignoring case. Each label must contain a comma, or indexing part 1 throws.
                String toCountry = toCity.split(",")[1];
                if(!fromCountry.equalsIgnoreCase(toCountry))
                    isDomestic = false;

                //Trip Type
                tripType = 1;

                // Trip type is 1 for one-way and 2 for a return trip, and only a return trip reads
                // a return date.
                if(!isOneWay){

                    returnDate = FlightSearchFragment.instance.returnDate;

                    tripType = 2;
                }

                //Loading Layout From, To and Date
                loadingFromTv.setText(fromCity);
                loadingToTv.setText(toCity);
                // The loading screen echoes the raw search values, and the date is shown
                // unformatted.
                loadingDateTv.setText(departDate);

                //Visibility Changes
                mainLayout.setVisibility(View.GONE);
                // Only the loading view stays visible until the reply arrives.
                loadingLayout.setVisibility(View.VISIBLE);
                offlineContainer.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.GONE);

                //Loading Apis
                fetchFlights();

            } else {

                // Closes immediately because there are no search parameters to use.
                finish();
            }

        } else { // No Internet Condition

            //Visibility Changes
            mainLayout.setVisibility(View.GONE);
            // Both the content and the loading views are hidden so the offline message stands
            // alone.
            loadingLayout.setVisibility(View.GONE);
            offlineContainer.setVisibility(View.VISIBLE);
        }
    }
}
