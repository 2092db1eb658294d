/*
 * Re-prices one chosen flight and shows its details. onCreate fills the header from the FlightItem
 * extra and calls fetchFareQuote. That posts a FareQuote request with the list screen's TraceId
 * and the item's ResultIndex; its callback fills the fare rows, passenger rows and one card per
 * segment, with layover rows between cards, and only then shows the main layout. Tapping the
 * fare-rule row calls requestFareRules, which fetches once and keeps a successful reply in
 * fareRuleStr, and showFareRules opens the rules screen with it. The quote callback saves counts,
 * per-type passenger JSON, fares and the GST and domestic flags into fields.
 */
package com.welvatec.C4uRetailer.activity.Flight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.pojos.FlightItem;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightDetailsActivity extends AppCompatActivity {
    LinearLayout loadingLayout;
    RelativeLayout mainLayout;
    ScrollView offlineContainer;
    /**
     * Glide loads the loading animation into loadingGif; backImg closes the screen and logoImg
     * shows the airline logo.
     */
    ImageView loadingGif,backImg,logoImg;
    TextView loadingMsg,flightCode,departTime,arrivalTime,testTv,
            duration,priceTv,refundableTv,stopsTv,taxTv,totalTv,adultFareTv,adultFareHintTv,childFareTv,
            childFareHintTv,infantFareTv,infantFareHintTv;
    LinearLayout  adultFareLayout,childFareLayout,infantFareLayout,segmentsLayout,fareRuleLayout;
    /**
     * Static handle set in onCreate; showFareChangedDialog compares it with this, so a newer
     * instance of the screen replacing it stops an older one from opening the dialog.
     */
    public static FlightDetailsActivity instance;
    /**
     * Read from the "flightItem" intent extra only when the network check passes; fetchFareQuote
     * and requestFareRules both use its ResultIndex.
     */
    FlightItem flightItem;
    LayoutInflater layoutInflater;
    Button continueBtn;
    SharedPreferences prefs;
    /**
     * Passenger counts from the FareQuote breakdown; a type missing from the breakdown keeps 0.
     */
    int adultCount=0,childCount=0,infantCount=0;
    /**
     * Raw FareBreakdown entry per passenger type, serialised with toString; each stays empty when
     * its type is not in the reply.
     */
    String adultJson="",childJson="",infantJson="";
    /**
     * Recomputed after the segments are drawn: true only when the first segment's origin and the
     * last segment's destination both have country code IN.
     */
    boolean domestic=true;
    /**
     * Cache of the last successful FareRule reply; while empty, tapping the fare-rule row sends a
     * new request.
     */
    String fareRuleStr="";
    boolean gstMandatory=false;
    /**
     * Both stay 0 until a FareQuote succeeds; transactionFee comes from the TaxBreakup entry keyed
     * TransactionFee, and if several match, the last one wins.
     */
    double publishedFare=0,transactionFee=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored retailer id and key are sent as uId and uKey in every request body, with "0" when
        // they are absent.
        prefs = getSharedPreferences("C4UR", MODE_PRIVATE);
        instance=this;
        setContentView(R.layout.activity_flight_details);

        loadingLayout=findViewById(R.id.flight_loading2);
        mainLayout=findViewById(R.id.flight_details_main_layout);
        offlineContainer=findViewById(R.id.container_offline);

        loadingGif=findViewById(R.id.flight_loading2_gif);
        backImg=findViewById(R.id.flight_details_back_img);
        loadingMsg=findViewById(R.id.flight_loading2_msg);
        logoImg=findViewById(R.id.flight_details_logo_img);

        flightCode=findViewById(R.id.flight_details_code_tv);
        departTime=findViewById(R.id.flight_details_depart_time_tv);
        arrivalTime=findViewById(R.id.flight_details_arrival_time_tv);
        duration=findViewById(R.id.flight_details_duration_time_tv);
        priceTv=findViewById(R.id.flight_details_price_tv);
        refundableTv=findViewById(R.id.flight_details_refundable_tv);
        stopsTv=findViewById(R.id.flight_details_stops_tv);

        adultFareTv=findViewById(R.id.flight_details_adult_fare_tv);
        adultFareHintTv=findViewById(R.id.flight_details_adult_fare_hint_tv);
        childFareTv=findViewById(R.id.flight_details_child_fare_tv);
        childFareHintTv=findViewById(R.id.flight_details_child_fare_hint_tv);
        infantFareTv=findViewById(R.id.flight_details_infant_fare_tv);
        infantFareHintTv=findViewById(R.id.flight_details_infant_fare_hint_tv);
        taxTv=findViewById(R.id.flight_details_tax_tv);
        totalTv=findViewById(R.id.flight_details_total_tv);
        testTv=findViewById(R.id.flight_details_test);

        adultFareLayout=findViewById(R.id.flight_details_adult_fare_layout);
        childFareLayout=findViewById(R.id.flight_details_child_fare_layout);
        infantFareLayout=findViewById(R.id.flight_details_infant_fare_layout);
        segmentsLayout=findViewById(R.id.flight_details_segments_layout);

        fareRuleLayout=findViewById(R.id.flight_details_fare_rule_layout);
        continueBtn=findViewById(R.id.flight_details_continue_btn);

        // The animation plays inside loadingLayout, which stays visible until the quote callback
        // swaps in mainLayout.
        Glide.with(this).load(R.drawable.flightloading).into(loadingGif);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The requests read the list screen; without it (the app was restarted here) this one closes.
        if (FlightListActivity.instance == null) {
            finish();
            return;
        }
        // Exactly one of mainLayout, loadingLayout and offlineContainer is visible at a time;
        // offline, only the offline container is shown and no request is sent.
        if (NetworkUtils.isNetworkAvailable(instance)) {
            loadingMsg.setText("Please wait\nwhile we re-checking\nprice with Airlines");
            // The extra must be present, because the lines below dereference flightItem directly.
            flightItem=getIntent().getParcelableExtra("flightItem");

            // getIdentifier returns 0 when no drawable has that name, so a code such as AI looks
            // for a drawable named _ai and falls back to no_image if there is none.
            int id = getResources().getIdentifier("_"+flightItem.getAirlineCode().toLowerCase(), "drawable", getPackageName());
            if (id!=0){
                logoImg.setImageResource(id);
            }else {
                logoImg.setImageResource(R.drawable.no_image);
            }
            flightCode.setText(flightItem.getAirlineCode()+"-"+flightItem.getFlightNumber());
            // Only the clock part is kept, so a depart time ending in 14:05:00 shows as 14:05.
            departTime.setText(DateUtils.formatDate(flightItem.getDepartTime(), "yyyy-MM-dd HH:mm:ss", "HH:mm"));
            arrivalTime.setText(DateUtils.formatDate(flightItem.getArrivalTime(), "yyyy-MM-dd HH:mm:ss", "HH:mm"));
            duration.setText(flightItem.getDuration());
            refundableTv.setText(flightItem.getRefundable());
            // Any stops text longer than one character is shown as a via point; an empty or
            // single-character value counts as non-stop.
            if (flightItem.getStops().length()>1){
                stopsTv.setText("Via "+flightItem.getStops());
            }else {
                stopsTv.setText("Non-Stop");
            }

            mainLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            offlineContainer.setVisibility(View.GONE);
            // The header above is already filled, but mainLayout stays hidden until the quote
            // reply has been parsed.
            fetchFareQuote();

        } else {
            mainLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            offlineContainer.setVisibility(View.VISIBLE);
        }
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No extras are attached, so the next screen receives nothing through this intent.
                startActivity(new Intent(FlightDetailsActivity.this, FlightTravellerInfoActivity.class));
            }
        });
        fareRuleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click can arrive before the quote finishes, because requestFareRules only
                // needs the TraceId and flightItem.
                requestFareRules();
            }
        });
    }

    /**
     * Posts FareQuote on the thread pool and fills the screen in the result listener; on any
     * failure, the screen is closed through AppUtils.showMessageAndFinish.
     */
    public void fetchFareQuote(){
        JSONObject body = new JSONObject();
        try {
            body.put("method","FareQuote");
            // The TraceId lives on the list screen, so this line needs FlightListActivity.instance
            // to still exist.
            body.put("TraceId",FlightListActivity.instance.traceId);
            body.put("ResultIndex",flightItem.getResultIndex());
            body.put("uId", prefs.getString("ret_id", "0"));
            body.put("uKey", prefs.getString("retkey", "0"));
        } catch (JSONException e) {
        }
        DeflatePostTask deflatePostTask=new DeflatePostTask(body, FlightDetailsActivity.this, "Flight",false);
        deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject=new JSONObject(result);
                    // A ResultStatus other than 1 goes to the error branch below; a missing field
                    // throws and lands in the catch at the end.
                    if (jsonObject.getInt("ResultStatus")==1){
                        // The inflater is fetched once here and reused for every segment card and
                        // layover row in the loop below.
                        layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        boolean isPriceChanged=jsonObject.getBoolean("IsPriceChanged");
                        JSONObject result1=jsonObject.getJSONObject("Results");
                        gstMandatory=result1.getBoolean("IsGSTMandatory");
                        JSONObject fare=result1.getJSONObject("Fare");
                        JSONArray fareBreakDown=result1.getJSONArray("FareBreakdown");
                        JSONArray taxBreakUp=fare.getJSONArray("TaxBreakup");
                        for (int i=0;i<taxBreakUp.length();i++){
                            JSONObject tax=taxBreakUp.getJSONObject(i);
                            if (tax.getString("key").equalsIgnoreCase("TransactionFee")){
                                transactionFee=tax.getDouble("value");
                            }
                        }
                        JSONArray segments1=result1.getJSONArray("Segments");
                        // Only the first inner array of Segments is rendered; any further arrays
                        // in the reply are ignored.
                        JSONArray segments=segments1.getJSONArray(0);
                        double baseFare=fare.getDouble("BaseFare");
                        double tax=0d;
                        publishedFare=fare.getDouble("PublishedFare");
                        // Tax shown is the published fare minus the base fare, cast to float, so
                        // 5117.0 published and 4500.0 base shows ₹617.0.
                        taxTv.setText("\u20B9"+(float)(publishedFare-baseFare));
                        totalTv.setText("\u20B9"+publishedFare);
                        priceTv.setText("\u20B9"+publishedFare);
                        double adultsFare=0d;
                        // PassengerType 1, 2 and 3 fill the adult, child and infant rows; rows
                        // stay in their layout state for types that do not appear, and other type
                        // codes are ignored.
                        for (int i=0;i<fareBreakDown.length();i++){
                            JSONObject passenger=fareBreakDown.getJSONObject(i);
                            if (passenger.getInt("PassengerType")==1){
                                adultFareTv.setText("\u20B9"+passenger.getDouble("BaseFare"));
                                adultCount=passenger.getInt("PassengerCount");
                                adultFareHintTv.setText("Adult X "+adultCount);
                                // Per-adult base fare rounded to two decimals: BaseFare 9000 over
                                // 2 adults gives 4500, times 100 gives 450000, and dividing by 100
                                // gives 4500.0.
                                long adultFareTemp = Math.round(passenger.getDouble("BaseFare")/passenger.getDouble("PassengerCount")*100);
                                adultsFare=(double)adultFareTemp/100d;
                                // Per-adult tax rounded the same way: Tax 1234.57 over 2 gives
                                // 617.285, which becomes 61728.5, rounds to 61729 and ends as
                                // 617.29.
                                long ataxTemp = Math.round(passenger.getDouble("Tax")/passenger.getDouble("PassengerCount")*100);
                                tax=(double)ataxTemp/100d;
                                adultFareLayout.setVisibility(View.VISIBLE);
                                adultJson=passenger.toString();
                            }else if (passenger.getInt("PassengerType")==2){
                                childFareTv.setText("\u20B9"+passenger.getDouble("BaseFare"));;
                                childCount=passenger.getInt("PassengerCount");
                                childFareHintTv.setText("Child  X "+childCount);
                                childFareLayout.setVisibility(View.VISIBLE);
                                childJson=passenger.toString();
                            }else if (passenger.getInt("PassengerType")==3){
                                infantFareTv.setText("\u20B9"+passenger.getDouble("BaseFare"));
                                infantCount=passenger.getInt("PassengerCount");
                                infantFareHintTv.setText("Infant X "+infantCount);
                                infantFareLayout.setVisibility(View.VISIBLE);
                                infantJson=passenger.toString();
                            }
                        }
                        // The dialog compares the list's per-adult base plus tax with the new
                        // per-adult sum, so 5000 before and 4500 + 617.29 now reports a change of
                        // 117.29.
                        if (isPriceChanged){
                            showFareChangedDialog(flightItem.getBaseFare()+flightItem.getTax(),adultsFare+tax);
                        }
                        String departureCountry="";
                        String arrivalCountry="";
                        // Carried from one loop pass to the next: the previous segment's arrival
                        // time and airport codes feed the layover and duration texts.
                        String prevArrivalTime="";
                        String prevSource="";
                        String prevDestination="";
                        for (int i=0;i<segments.length();i++){
                            JSONObject object=segments.getJSONObject(i);
                            View flightSegment=layoutInflater.inflate(R.layout.flight_segment,null,false);
                            TextView sourceName=flightSegment.findViewById(R.id.flight_segment_sourcename_tv);
                            TextView sourceCode=flightSegment.findViewById(R.id.flight_segment_sourcecode_tv);
                            TextView sourceTime=flightSegment.findViewById(R.id.flight_segment_sourcetime_tv);
                            TextView sourceDate=flightSegment.findViewById(R.id.flight_segment_sourcedate_tv);
                            TextView sourceAirport=flightSegment.findViewById(R.id.flight_segment_sourceairport_tv);
                            TextView sourceTerminal=flightSegment.findViewById(R.id.flight_segment_sourceterminal_tv);
                            TextView destName=flightSegment.findViewById(R.id.flight_segment_destname_tv);
                            TextView destCode=flightSegment.findViewById(R.id.flight_segment_destcode_tv);
                            TextView destTime=flightSegment.findViewById(R.id.flight_segment_desttime_tv);
                            TextView destDate=flightSegment.findViewById(R.id.flight_segment_destdate_tv);
                            TextView destAirport=flightSegment.findViewById(R.id.flight_segment_destairport_tv);
                            TextView destTerminal=flightSegment.findViewById(R.id.flight_segment_destterminal_tv);
                            TextView duration=flightSegment.findViewById(R.id.flight_segment_dutation_tv);
                            TextView stops=flightSegment.findViewById(R.id.flight_segment_stops_tv);
                            TextView checkIn=flightSegment.findViewById(R.id.flight_segment_checkin_tv);
                            TextView cabin=flightSegment.findViewById(R.id.flight_segment_cabin_tv);
                            TextView flightClass=flightSegment.findViewById(R.id.flight_segment_class_tv);
                            // The reply can send JSON null here, which getString returns as the
                            // text "null", so that case shows 0 KG.
                            if (!object.getString("Baggage").equalsIgnoreCase("null")){
                                checkIn.setText(object.getString("Baggage").toUpperCase());
                            }else {
                                checkIn.setText("0 KG");
                            }
                            if (!object.getString("CabinBaggage").equalsIgnoreCase("null")){
                                cabin.setText(object.getString("CabinBaggage").toUpperCase());
                            }else {
                                cabin.setText("0 KG");
                            }
                            flightClass.setText(object.getJSONObject("Airline").getString("AirlineCode")+"-"+object.getJSONObject("Airline").getString("FlightNumber"));
                            sourceName.setText(object.getJSONObject("Origin").getJSONObject("Airport").getString("CityName"));
                            prevSource=object.getJSONObject("Origin").getJSONObject("Airport").getString("AirportCode");
                            sourceCode.setText(prevSource);
                            // DepTime arrives with a T between date and time; replacing it matches
                            // the yyyy-MM-dd HH:mm:ss pattern, so a time of 06:30:00 shows as
                            // 06:30 AM.
                            sourceTime.setText(DateUtils.formatDate(object.getJSONObject("Origin").getString("DepTime").replace("T", " "), "yyyy-MM-dd HH:mm:ss", "hh:mm aa"));
                            sourceDate.setText(DateUtils.formatDate(object.getJSONObject("Origin").getString("DepTime").replace("T", " "), "yyyy-MM-dd HH:mm:ss", "dd MMM yy, EEE"));
                            sourceAirport.setText(object.getJSONObject("Origin").getJSONObject("Airport").getString("AirportName"));
                            String departterminal=object.getJSONObject("Origin").getJSONObject("Airport").getString("Terminal");
                            // An empty terminal string hides the terminal line rather than showing
                            // "Terminal : " with nothing after it.
                            if (departterminal.length()>0){
                                sourceTerminal.setText("Terminal : "+departterminal);
                                sourceTerminal.setVisibility(View.VISIBLE);
                            }else {
                                sourceTerminal.setVisibility(View.GONE);
                            }
                            destName.setText(object.getJSONObject("Destination").getJSONObject("Airport").getString("CityName"));
                            prevDestination=object.getJSONObject("Destination").getJSONObject("Airport").getString("AirportCode");
                            destCode.setText(prevDestination);
                            // The first segment gives the departure country and the last gives the
                            // arrival country; with a single segment, both come from the same
                            // pass.
                            if (i==0){
                                departureCountry=object.getJSONObject("Origin").getJSONObject("Airport").getString("CountryCode");
                            }
                            if (i==segments.length()-1){
                                arrivalCountry=object.getJSONObject("Destination").getJSONObject("Airport").getString("CountryCode");
                            }
                            if (i>0){
                                // the layover takes place at this segment's origin airport
                                View layover=layoutInflater.inflate(R.layout.flight_layover,null,false);
                                TextView layoverTime=layover.findViewById(R.id.flight_layover_time_tv);
                                layoverTime.setText("Layover Time : "+DateUtils.getTimeDifference(prevArrivalTime,object.getJSONObject("Origin").getString("DepTime").replace("T", " "), "yyyy-MM-dd HH:mm:ss",prevSource,prevSource));
                                segmentsLayout.addView(layover);
                            }
                            // Saved only after the layover row is built, so the layover uses the
                            // previous segment's arrival and not this one's.
                            prevArrivalTime=object.getJSONObject("Destination").getString("ArrTime").replace("T", " ");
                            destTime.setText(DateUtils.formatDate(object.getJSONObject("Destination").getString("ArrTime").replace("T", " "), "yyyy-MM-dd HH:mm:ss", "hh:mm aa"));
                            destDate.setText(DateUtils.formatDate(object.getJSONObject("Destination").getString("ArrTime").replace("T", " "), "yyyy-MM-dd HH:mm:ss", "dd MMM yy, EEE"));
                            destAirport.setText(object.getJSONObject("Destination").getJSONObject("Airport").getString("AirportName"));
                            String arrivalTerminal=object.getJSONObject("Destination").getJSONObject("Airport").getString("Terminal");
                            if (arrivalTerminal.length()>0){
                                destTerminal.setText("Terminal : "+arrivalTerminal);
                                destTerminal.setVisibility(View.VISIBLE);
                            }else {
                                destTerminal.setVisibility(View.GONE);
                            }
                            // Each segment shows its own stop-over, separate from the header's
                            // stop count taken from the FlightItem.
                            String stops1="Non-Stop";
                            if (object.getBoolean("StopOver")){
                                stops1=("Via "+object.getString("StopPoint"));
                            }
                            stops.setText(stops1);
                            // Flight time runs from this segment's DepTime to its ArrTime, with
                            // the origin and destination airport codes passed along.
                            duration.setText(DateUtils.getTimeDifference(object.getJSONObject("Origin").getString("DepTime").replace("T", " "),object.getJSONObject("Destination").getString("ArrTime").replace("T", " "), "yyyy-MM-dd HH:mm:ss",prevSource,prevDestination));
                            // The card is added after its layover row, so the layout reads
                            // segment, layover, segment in journey order.
                            segmentsLayout.addView(flightSegment);
                        }
                        // With no segments, both countries stay empty and domestic becomes false.
                        if (departureCountry.equalsIgnoreCase("IN") && arrivalCountry.equalsIgnoreCase("IN")){
                            domestic=true;
                        }else {
                            domestic=false;
                        }
                        mainLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                        offlineContainer.setVisibility(View.GONE);
                    }else {
                        // Only this exact error text counts as an expired session; it also closes
                        // the list screen, whose TraceId is no longer usable.
                        if (jsonObject.getString("ErrorMessage").equalsIgnoreCase("Your session (TraceId) is expired.")) {
                            AppUtils.showMessageAndFinish("Your session is expired.", FlightDetailsActivity.this, true);
                            FlightListActivity.instance.finish();
                        }else {
                            AppUtils.showMessageAndFinish("Sorry selected Flight Details are not available at this time, please select another flight", FlightDetailsActivity.this, true);
                        }
                    }
                } catch (Exception e) {
                    // Any parse or view error during the callback closes the screen through the
                    // same helper.
                    AppUtils.showMessageAndFinish("", FlightDetailsActivity.this, true);
                }
            }
        });
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
        // AsyncTasks instead of waiting in the default serial queue.
        deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    public void requestFareRules(){
        // An empty cache means no successful reply has been seen yet, so a request is sent;
        // otherwise the stored reply is shown again without any network call.
        if (fareRuleStr.length()<1){
            JSONObject body = new JSONObject();
            try {
                body.put("method","FareRule");
                body.put("TraceId",FlightListActivity.instance.traceId);
                body.put("ResultIndex",flightItem.getResultIndex());
                body.put("uId", prefs.getString("ret_id", "0"));
                body.put("uKey", prefs.getString("retkey", "0"));
            } catch (JSONException e) {
            }
            // Same body as the quote apart from the method name; the final constructor flag is
            // true here, unlike the quote's false.
            DeflatePostTask deflatePostTask=new DeflatePostTask(body, this, "Flight",true);
            deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
                @Override
                public void onResult(String result) {
                    showFareRules(result);
                }
            });
            deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else {
            showFareRules(fareRuleStr);
        }
    }

    public void showFareRules(String data){
        // The cache is cleared first, so a reply that fails to parse or has ResultStatus other
        // than 1 leaves it empty and the next tap fetches again.
        fareRuleStr="";
        try {
            JSONObject jsonObject=new JSONObject(data);
            if (jsonObject.getInt("ResultStatus")==1){
                fareRuleStr="";
                fareRuleStr=data;
                Intent intent = new Intent(this, FlightFareRulesActivity.class);
                // The whole reply string goes to the rules screen, which does its own parsing.
                intent.putExtra("fareRuleStr",data);
                startActivity(intent);
            }else {
                if (jsonObject.getString("ErrorMessage").equalsIgnoreCase("Your session (TraceId) is expired.")){
                    AppUtils.showMessageAndFinish("Your session is expired.", FlightDetailsActivity.this, true);
                    FlightListActivity.instance.finish();
                }else {
                    AppUtils.showMessageAndFinish("Sorry selected Flight Details are not available at this time, please select another flight", FlightDetailsActivity.this, true);
                }
            }
        } catch (Exception e) {
            // A parse failure here only shows a message and keeps the details screen open, unlike
            // the error branches above, which close it.
            AppUtils.showMessage("", FlightDetailsActivity.this);
        }
    }
    /**
     * Shows a non-cancelable notice with the per-adult difference newFare minus oldFare as a
     * float; a negative value means the fare dropped.
     */
    public void showFareChangedDialog(double oldFare,double newFare) {
        try {
            // The static instance may point to a newer copy of this screen, and this check stops a
            // stale callback from opening the dialog.
            if (instance == this) {
                new AlertDialog.Builder(instance)
                        .setCancelable(false)
                        .setTitle("!  Flight Fare Updated  !")
                        .setMessage("Fare is changed by "+(float) (newFare - oldFare)+ " INR per Adult")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Dismissing is all OK does; the user stays on the screen with the new
                            // fares already filled in.
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
        }
    }
}
