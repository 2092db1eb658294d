/*
 * Shows one-way bus search results: it reads the route and date from the current search fragment,
 * posts a search request, turns the JSON reply into BusResult objects and lists them with sort and
 * filter controls. fetchBuses fills allBuses as the full set and filteredBuses as the shown list
 * bound to the adapter, and collects sorted distinct operator, boarding and dropping point names.
 * onSortClicked switches the sort direction and calls sortBuses, which reorders filteredBuses in
 * place. applyFilters rebuilds filteredBuses from allBuses through each non-empty filter list and
 * then applies the current sort again. The static activeInstance gives other screens a handle to
 * these fields.
 */
package com.welvatec.C4uRetailer.activity.Bus;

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
import com.welvatec.C4uRetailer.adapter.BusListAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.fragment.BusSearchFragment;
import com.welvatec.C4uRetailer.pojos.BusResult;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusOnewayActivity extends AppCompatActivity {
	/**
	 * Set in onCreate and used as the Context for Glide, new intents and the adapter.
	 */
	public static BusOnewayActivity activeInstance;
	Button cancelButton, operatorSortButton, timingsSortButton, durationSortButton, priceSortButton;
	ImageView backImg, operatorSortImg, timingsSortImg, durationSortImg, priceSortImg, filterImg, loadingGif, filterAppliedImg;
	TextView loadingFromText, loadingToText, loadingDateText, loadingDateHintText, headerFromText, headerToText, headerDateText, opCountText, emptyMessageText;
	LinearLayout mainLayout, loadingLayout;
	ScrollView offlineScroll, emptyScroll;
	ListView busListView;
	/**
	 * sortDirection holds "up" (ascending) or "down", and sortField holds the last sort key. Both
	 * start empty until the first onSortClicked call.
	 */
	String fromCity, toCity, originId, destinationId, journeyDate, sortDirection = "", sortField = "", traceId = "";
	/**
	 * True while the adapter has just been created, so the first sort skips notifyDataSetChanged.
	 */
	boolean isFirstSort = true;
	/**
	 * allBuses keeps every parsed result and filteredBuses holds what the list shows. Filtering
	 * always starts again from allBuses, so clearing a filter brings buses back.
	 */
	ArrayList<BusResult> filteredBuses = new ArrayList<>(), allBuses = new ArrayList<>();
	BusListAdapter busAdapter;
	/**
	 * Distinct names gathered while parsing, sorted once parsing is done.
	 */
	ArrayList<String> operatorNames = new ArrayList<>(), boardingPointNames = new ArrayList<>(), droppingPointNames = new ArrayList<>();
	/**
	 * Selected filter values. An empty list means that filter is off.
	 */
	ArrayList<String> busTypeFilter = new ArrayList<>(), timeSlotFilter = new ArrayList<>(), operatorFilter = new ArrayList<>(), boardingPointFilter = new ArrayList<>(), droppingPointFilter = new ArrayList<>();
	JSONArray busJsonArray = new JSONArray();
	SharedPreferences prefs;
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an instance already in the task and clear the
	 * activities above it, so repeated searches do not stack copies of this screen.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, BusOnewayActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holds the retailer id and key that fetchBuses sends with the request.
		prefs = getSharedPreferences("C4UR", MODE_PRIVATE);
		activeInstance = this;
		setContentView(R.layout.activity_bus_oneway);

		loadingLayout = (LinearLayout)findViewById(R.id.bus_loading);
		mainLayout = (LinearLayout)findViewById(R.id.bus_oneway_mainLayout);
		offlineScroll = (ScrollView)findViewById(R.id.container_offline);
		emptyScroll = (ScrollView)findViewById(R.id.container_empty);

		loadingGif = (ImageView)findViewById(R.id.bus_loading_gif);
		backImg = (ImageView)findViewById(R.id.bus_header_back_img);
		operatorSortImg = (ImageView)findViewById(R.id.bus_header_operator_sort_img);
		timingsSortImg = (ImageView)findViewById(R.id.bus_header_timings_sort_img);
		durationSortImg = (ImageView)findViewById(R.id.bus_header_duration_sort_img);
		priceSortImg = (ImageView)findViewById(R.id.bus_header_price_sort_img);
		filterImg = (ImageView)findViewById(R.id.bus_header_filter_img);
		filterAppliedImg = (ImageView)findViewById(R.id.bus_header_filter_applied_img);

		// Glide plays the loading animation in the ImageView.
		Glide.with(this).load(R.drawable.busloading).into(loadingGif);

		loadingFromText = (TextView)findViewById(R.id.bus_loading_from_tv);
		loadingToText = (TextView)findViewById(R.id.bus_loading_to_tv);
		loadingDateText = (TextView)findViewById(R.id.bus_loading_date_tv);
		loadingDateHintText = (TextView)findViewById(R.id.bus_loading_date_hint_tv);
		emptyMessageText = (TextView)findViewById(R.id.placeholder_emapty_msg_tv);
		headerFromText = (TextView)findViewById(R.id.bus_header_from_tv);
		headerToText = (TextView)findViewById(R.id.bus_header_to_tv);
		headerDateText = (TextView)findViewById(R.id.bus_header_date_tv);
		opCountText = (TextView)findViewById(R.id.bus_header_opcount_tv);

		cancelButton = (Button)findViewById(R.id.bus_loading_cancel_btn);
		operatorSortButton = (Button)findViewById(R.id.bus_header_operator_btn);
		timingsSortButton = (Button)findViewById(R.id.bus_header_timings_btn);
		durationSortButton = (Button)findViewById(R.id.bus_header_duration_btn);
		priceSortButton = (Button)findViewById(R.id.bus_header_price_btn);

		busListView = (ListView)findViewById(R.id.bus_oneway_items_listView);

		backImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		operatorSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSortClicked("operator");
			}
		});

		timingsSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSortClicked("timings");
			}
		});

		durationSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSortClicked("duration");
			}
		});

		priceSortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSortClicked("price");
			}
		});

		filterImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activeInstance, BusFiltersActivity.class));
			}
		});

		// A search runs only when the device is online. Otherwise only the offline view is shown
		// and nothing is fetched.
		if(NetworkUtils.isConnected(activeInstance)) {
			BusSearchFragment searchInstance = BusSearchFragment.currentInstance;
			// Route and date come from the search fragment's live instance. If that instance is
			// gone, there is nothing to search, so the screen closes.
			if(searchInstance != null){
				fromCity = searchInstance.fromCity;
				toCity = searchInstance.toCity;
				originId = searchInstance.fromCityId;
				destinationId = searchInstance.toCityId;
				journeyDate = searchInstance.journeyDate;

				loadingFromText.setText(fromCity);
				loadingToText.setText(toCity);
				loadingDateText.setText(journeyDate);
				// The loading panel with the route summary stays visible until the reply arrives.
				mainLayout.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				offlineScroll.setVisibility(View.GONE);
				emptyScroll.setVisibility(View.GONE);
				fetchBuses();
			} else {
				finish();
			}
		} else {
			mainLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			offlineScroll.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each filter narrows the result of the one before it, so different filters combine with AND,
	 * while the values inside one filter combine with OR. Every active filter also shows the
	 * filter-applied marker.
	 */
	public void applyFilters(){
		// filteredBuses is cleared and refilled in place rather than reassigned, so the list
		// object given to the adapter in fetchBuses stays the same one.
		ArrayList<BusResult> previousList = new ArrayList<>(allBuses);
		filteredBuses.clear();
		filteredBuses.addAll(previousList);
		filterAppliedImg.setVisibility(View.GONE);
		if(operatorFilter.size() > 0) {
			filterAppliedImg.setVisibility(View.VISIBLE);
			ArrayList<BusResult> filteredList = new ArrayList<>();
			for (BusResult result : filteredBuses) {
				String operator = result.getOperatorName();
				if (operatorFilter.contains(operator)) {
					filteredList.add(result);
				}
			}
			filteredBuses.clear();
			filteredBuses.addAll(filteredList);
		}
		if(busTypeFilter.size() > 0) {
			filterAppliedImg.setVisibility(View.VISIBLE);
			ArrayList<BusResult> filteredList = new ArrayList<>();
			for (BusResult result : filteredBuses) {
				String busType = result.getBusType();
				// The type label is built from the free-text BusType. "Semi Sleeper" contains
				// "sleeper" but also "semi", so it counts as Seater. Any "non" gives the Non A/c
				// prefix. For example, "Non AC Sleeper" becomes "Non A/c Sleeper" and "A/C Semi
				// Sleeper" becomes "A/c Seater".
				String seatingType = busType.toLowerCase().contains("sleeper") && !busType.toLowerCase().contains("semi") ? "Sleeper" : "Seater";
				String acInfo = busType.toLowerCase().contains("non") ? "Non A/c " + seatingType : "A/c " + seatingType;
				if (busTypeFilter.contains(acInfo)) {
					filteredList.add(result);
				}
			}
			filteredBuses.clear();
			filteredBuses.addAll(filteredList);
		}
		if(timeSlotFilter.size() > 0) {
			filterAppliedImg.setVisibility(View.VISIBLE);
			ArrayList<BusResult> filteredList = new ArrayList<>();
			for (BusResult result : filteredBuses) {
				// isAdded stops a bus from being added twice when it fits more than one selected
				// slot. The first slot includes both of its ends, and the later slots leave out
				// their start. For example, a 06:00 AM bus with both morning slots selected is
				// added once, by the first slot. With only "06AM - 12PM" selected, it is not
				// added.
				boolean isAdded = false;
				// Times are compared by joining them to journeyDate and parsing with
				// DateUtils.timeFormat, so only the time of day matters.
				String departureTime = result.getDepartureTime();
				//12AM to 06AM
				if(timeSlotFilter.contains("12AM - 06AM")) {
					if (DateUtils.compareDateTimes(journeyDate + " " + departureTime, journeyDate + " 12:00 AM", DateUtils.timeFormat) >= 0 && DateUtils.compareDateTimes(journeyDate + " " + departureTime, journeyDate + " 06:00 AM", DateUtils.timeFormat) <= 0) {
						isAdded = true;
						filteredList.add(result);
					}
				}
				//06AM to 12PM
				if(timeSlotFilter.contains("06AM - 12PM")) {
					if (!isAdded && DateUtils.compareDateTimes(journeyDate + " " + departureTime, journeyDate + " 06:00 AM", DateUtils.timeFormat) > 0 && DateUtils.compareDateTimes(journeyDate + " " + departureTime, journeyDate + " 12:00 PM", DateUtils.timeFormat) <= 0) {
						isAdded = true;
						filteredList.add(result);
					}
				}
				//12PM to 06PM
				if(timeSlotFilter.contains("12PM - 06PM")) {
					if (!isAdded && DateUtils.compareDateTimes(journeyDate + " " + departureTime, journeyDate + " 12:00 PM", DateUtils.timeFormat) > 0 && DateUtils.compareDateTimes(journeyDate + " " + departureTime, journeyDate + " 06:00 PM", DateUtils.timeFormat) <= 0) {
						isAdded = true;
						filteredList.add(result);
					}
				}
				//06PM to 12AM
				if(timeSlotFilter.contains("06PM - 12AM")) {
					// The evening slot matches anything after 06:00 PM. This is the last check, so
					// it does not need to set isAdded.
					if (!isAdded && (DateUtils.compareDateTimes(journeyDate + " " + departureTime, journeyDate + " 06:00 PM", DateUtils.timeFormat) > 0 || DateUtils.compareDateTimes(journeyDate + " " + departureTime, journeyDate + " 12:00 AM", DateUtils.timeFormat) < 0)) {
						filteredList.add(result);
					}
				}
			}
			filteredBuses.clear();
			filteredBuses.addAll(filteredList);
		}
		if(boardingPointFilter.size() > 0) {
			filterAppliedImg.setVisibility(View.VISIBLE);
			ArrayList<BusResult> filteredList = new ArrayList<>();
			for (BusResult result : filteredBuses) {
				ArrayList<String> resultVals = result.getBoardingPoints();
				// A bus stays if it lists at least one selected point. The break stops it from
				// being added again for a second match.
				for(String bp : boardingPointFilter){
					if(resultVals.contains(bp)){
						filteredList.add(result);
						break;
					}
				}
			}
			filteredBuses.clear();
			filteredBuses.addAll(filteredList);
		}
		if(droppingPointFilter.size() > 0) {
			filterAppliedImg.setVisibility(View.VISIBLE);
			ArrayList<BusResult> filteredList = new ArrayList<>();
			for (BusResult result : filteredBuses) {
				ArrayList<String> resultVals = result.getDroppingPoints();
				for(String bp : droppingPointFilter){
					if(resultVals.contains(bp)){
						filteredList.add(result);
						break;
					}
				}
			}
			filteredBuses.clear();
			filteredBuses.addAll(filteredList);
		}
		// After filtering, the list is sorted again with the current field and direction. An empty
		// result shows the empty placeholder instead of the list.
		if(filteredBuses.size() > 0){
			busListView.setVisibility(View.VISIBLE);
			emptyScroll.setVisibility(View.GONE);
			if(sortDirection.equalsIgnoreCase("up")){
				sortBuses(sortField, false);
			} else {
				sortBuses(sortField, true);
			}
		} else {
			busListView.setVisibility(View.GONE);
			emptyScroll.setVisibility(View.VISIBLE);
			emptyMessageText.setText("No Operators Found With Applied Filters");
		}
	}

	/**
	 * The comparator always sorts ascending, and isReverse then flips the whole list for
	 * descending order. Any key other than operator, timings or duration sorts by price.
	 */
	public void sortBuses(final String sortKey, boolean isReverse){
		Collections.sort(filteredBuses, new Comparator<BusResult>() {
			@Override
			public int compare(BusResult o1, BusResult o2) {
				if(sortKey.equalsIgnoreCase("operator")){
					return o1.getOperatorName().compareToIgnoreCase(o2.getOperatorName());
				} else if(sortKey.equalsIgnoreCase("timings")){
					// Departure times share journeyDate, so this orders by time of day, e.g. 09:15
					// PM after 07:40 AM.
					return DateUtils.compareDateTimes(journeyDate + " " + o1.getDepartureTime(), journeyDate + " " + o2.getDepartureTime(), DateUtils.timeFormat);
				} else if(sortKey.equalsIgnoreCase("duration")){
					// Durations are compared as text, so the order follows the characters of the
					// strings made by DateUtils.durationBetween.
					return o1.getDuration().compareToIgnoreCase(o2.getDuration());
				} else {
					// Each price is taken as the lowest of its "/"-separated fares with the rupee
					// sign removed. For example, "₹500/₹650" starts at 650, the loop lowers it to
					// 500, and a single "₹500" stays 500. A fare that is not a number makes
					// parseFloat throw.
					String[] price1Vals = o1.getPrice().split("/");
					String[] price2Vals = o2.getPrice().split("/");
					float price1 = Float.parseFloat(price1Vals[price1Vals.length - 1].replace("₹",""));
					float price2 = Float.parseFloat(price2Vals[price2Vals.length - 1].replace("₹",""));

					// A price may list several fares separated by "/"; compare the lowest ones.
					if(price1Vals.length > 1){
						for(String s : price1Vals){
							s = s.replace("₹","");
							if(price1 > Float.parseFloat(s)) {
								price1 = Float.parseFloat(s);
							}
						}
					}
					if(price2Vals.length > 1){
						for(String s : price2Vals){
							s = s.replace("₹","");
							if(price2 > Float.parseFloat(s)) {
								price2 = Float.parseFloat(s);
							}
						}
					}
					return Float.compare(price1, price2);
				}
			}
		});
		if(isReverse){
			Collections.reverse(filteredBuses);
		}
		// The adapter is refreshed only after its first sort. The first sort runs on data the
		// adapter has just received.
		if(!isFirstSort) {
			busAdapter.notifyDataSetChanged();
		}
		// Scrolls the list back to the top after each reorder.
		busListView.setSelectionAfterHeaderView();
		isFirstSort = false;
	}

	/**
	 * Hides all four arrows and then shows only the one for sortKey. Clicking the same field again
	 * switches between ascending (up arrow) and descending (down arrow). A new field always starts
	 * ascending with the up arrow.
	 */
	public void onSortClicked(String sortKey){
		operatorSortImg.setVisibility(View.GONE);
		timingsSortImg.setVisibility(View.GONE);
		durationSortImg.setVisibility(View.GONE);
		priceSortImg.setVisibility(View.GONE);
		ImageView targetImg = null;
		if(sortKey.equalsIgnoreCase("operator")){
			targetImg = operatorSortImg;
		} else if(sortKey.equalsIgnoreCase("timings")){
			targetImg = timingsSortImg;
		} else if(sortKey.equalsIgnoreCase("duration")){
			targetImg = durationSortImg;
		} else {
			targetImg = priceSortImg;
		}
		int selector = R.drawable.up_arrow_blue;
		if(sortField.equalsIgnoreCase(sortKey)){
			if(sortDirection.equalsIgnoreCase("up")){
				selector = R.drawable.down_arrow_blue;
				sortDirection = "down";
				sortBuses(sortKey, true);
			} else {
				selector = R.drawable.up_arrow_blue;
				sortDirection = "up";
				sortBuses(sortKey, false);
			}
		} else {
			sortDirection = "up";
			sortBuses(sortKey, false);
		}
		sortField = sortKey;
		// A Glide failure is ignored, so the arrow keeps its earlier image but is still shown.
		try {
			Glide.with(activeInstance).load(selector).into(targetImg);
		} catch (Exception ignored) { }
		targetImg.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the BusSearch request with route ids, date and the stored retailer credentials. If
	 * the credentials are missing, "0" is sent. DeflatePostTask sends it on the thread pool and
	 * hands the reply text to onResult.
	 */
	public void fetchBuses(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("method","BusSearch");
			jsonObject.put("OriginId",originId);
			jsonObject.put("DestinationId",destinationId);
			jsonObject.put("JourneyDate",journeyDate);
			jsonObject.put("uId",prefs.getString("ret_id","0"));
			jsonObject.put("uKey",prefs.getString("retkey","0"));
		} catch (JSONException ignored) { }

		DeflatePostTask obj = new DeflatePostTask(jsonObject,this,"Bus",false);
		obj.setOnResultListener(new DeflatePostTask.ResultListener() {
			@Override
			public void onResult(String result) {
				try{
					JSONObject resObject = new JSONObject(result);
					// Only ResultStatus 1 counts as success. Any other status closes the screen
					// with the server's ErrorMessage, and any parse error closes it with an empty
					// message.
					if(resObject.getInt("ResultStatus") == 1){
						traceId = resObject.getString("TraceId");
						busJsonArray = resObject.getJSONArray("BusList");
						// New list objects are made here, so the adapter created below gets a
						// fresh list.
						filteredBuses = new ArrayList<>();
						allBuses = new ArrayList<>();
						for(int i = 0; i < busJsonArray.length(); i++){
							JSONObject busObj = busJsonArray.getJSONObject(i);
							BusResult busResult = new BusResult();

							// Doubled spaces are collapsed once and the ends are trimmed, so that
							// filters and sorting see one spelling per operator.
							String operatorName = busObj.getString("TravelName").replace("  ", " ").trim();
							if(!operatorNames.contains(operatorName)){
								operatorNames.add(operatorName);
							}
							busResult.setOperatorName(operatorName);
							// The position in BusList is stored as text.
							busResult.setIndex(i+"");
							busResult.setResultIndex(busObj.getString("ResultIndex"));
							busResult.setRouteId(busObj.getString("RouteId"));

							// Only HH:mm after the "T" is kept, e.g. "…T21:30:00" becomes "21:30",
							// and it is then turned into a 12-hour string for display, filtering
							// and sorting.
							String depTime = DateUtils.to12HourTime(busObj.getString("DepartureTime").split("T")[1].substring(0, 5));
							String arrTime = DateUtils.to12HourTime(busObj.getString("ArrivalTime").split("T")[1].substring(0, 5));
							busResult.setDepartureTime(depTime);
							busResult.setArrivalTime(arrTime);
							// Duration uses the full timestamps, so a trip past midnight still
							// gets the right length.
							busResult.setDuration(DateUtils.durationBetween(busObj.getString("DepartureTime").replace("T", " "), busObj.getString("ArrivalTime").replace("T", " "), "yyyy-MM-dd HH:mm:ss"));
							// The price is stored as text with a rupee sign, which sortBuses
							// strips again before comparing.
							String price = "₹" + busObj.getJSONObject("BusPrice").getString("PublishedPrice");
							busResult.setBusType(busObj.getString("BusType"));
							busResult.setPrice(price);
							busResult.setSeats(busObj.getString("AvailableSeats") + " seat(s)");

							ArrayList<String> boardingPoints = new ArrayList<>();
							try {
								JSONArray boardingPointArray = busObj.getJSONArray("BoardingPointsDetails");
								for (int b = 0; b < boardingPointArray.length(); b++) {
									// Point names lose all spaces and are then capitalised, e.g.
									// "MG Road" becomes "Mgroad". This makes names that differ
									// only in spacing or case match. An empty name makes substring
									// throw, and the catch then keeps only the points read so far
									// for that bus.
									String bPoint = boardingPointArray.getJSONObject(b).getString("CityPointName").replaceAll(" ", "").toLowerCase();
									bPoint = bPoint.substring(0,1).toUpperCase() + bPoint.substring(1);
									if(!boardingPointNames.contains(bPoint)){
										boardingPointNames.add(bPoint);
									}
									boardingPoints.add(bPoint);
								}
							} catch (Exception ignored){ }
							busResult.setBoardingPoints(boardingPoints);

							ArrayList<String> droppingPoints = new ArrayList<>();
							try {
								JSONArray droppingPointArray = busObj.getJSONArray("DroppingPointsDetails");
								for (int d = 0; d < droppingPointArray.length(); d++) {
									String dPoint = droppingPointArray.getJSONObject(d).getString("CityPointName").replaceAll(" ", "").toLowerCase();
									dPoint = dPoint.substring(0,1).toUpperCase() + dPoint.substring(1);
									if(!droppingPointNames.contains(dPoint)){
										droppingPointNames.add(dPoint);
									}
									droppingPoints.add(dPoint);
								}
							} catch (Exception ignored){ }
							busResult.setDroppingPoints(droppingPoints);

							// The same BusResult object goes into both lists.
							filteredBuses.add(busResult);
							allBuses.add(busResult);
						}
						if(filteredBuses.size() > 0) {
							opCountText.setText(filteredBuses.size() + " Bus(es) Found");
							// isFirstSort is set before the adapter is created, so that the price
							// sort below does not notify it.
							isFirstSort = true;
							Collections.sort(operatorNames);
							Collections.sort(boardingPointNames);
							Collections.sort(droppingPointNames);
							busAdapter = new BusListAdapter(activeInstance, filteredBuses);
							busListView.setAdapter(busAdapter);
							mainLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.GONE);
							headerFromText.setText(fromCity);
							headerToText.setText(toCity);
							headerDateText.setText(DateUtils.reformatDate(journeyDate, "dd-MMM-yyyy", "dd MMM yyyy"));
							// The first display is sorted by price, ascending.
							onSortClicked("price");
						} else {
							// An empty BusList ends the screen with a message, and the list is
							// never shown.
							AppUtils.showMessageAndFinish("Sorry No Bus Operators Found", BusOnewayActivity.this, true);
						}
					} else {
						AppUtils.showMessageAndFinish(resObject.getString("ErrorMessage"), BusOnewayActivity.this, true);
					}
				} catch (Exception e) {
					AppUtils.showMessageAndFinish("", BusOnewayActivity.this, true);
				}
			}
		});
		obj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
