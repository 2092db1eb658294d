/*
 * Shows the boarding points for the bus chosen on the seat screen and moves on to the traveller
 * details screen. onCreate finds the views and calls loadBoardingPoints. That method posts a
 * request through DeflatePostTask, built from the result index held by
 * BusSeatLayoutActivity.instance, the trace id from BusOnewayActivity.activeInstance, and the
 * retailer id and key stored in the "C4UR" preferences. The reply becomes a list of BoardingPoint
 * objects, sorted by time and bound to the list view through BoardingPointAdapter.
 * selectBoardingPoint stores a choice and opens BusTravellerInfoActivity, which the Next button
 * also does; a bad or failed reply shows a message and closes this screen.
 */
package com.welvatec.C4uRetailer.activity.Bus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.BoardingPointAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.pojos.BoardingPoint;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusBoardingPointsActivity extends AppCompatActivity {

    /**
     * Static, so other classes can reach this screen; it is also the Context for the traveller
     * Intent and for the adapter, and it is set in onCreate before either is built.
     */
    public static BusBoardingPointsActivity instance;
    ImageView backImage;
    SharedPreferences prefs;
    ListView boardingListView;
    BoardingPointAdapter adapter;
    /**
     * Parsed points, in display order once sorted; cleared and refilled on each successful reply.
     */
    ArrayList<BoardingPoint> boardingPoints=new ArrayList<>();
    /**
     * Starts as an empty array, so a success reply without "BoardingPoints" makes the loop run
     * zero times and ends on the empty-list error path.
     */
    JSONArray boardingPointsJson=new JSONArray();
    Button nextButton;
    /**
     * The current choice; null until selectBoardingPoint first runs.
     */
    BoardingPoint selectedPoint;

    /**
     * Sets the previous point's selected flag to "no", stores the new point, redraws the rows so
     * they show the flags, enables Next and goes straight on to the traveller screen. adapter must
     * already be bound by a reply, or notifyDataSetChanged has nothing to call.
     */
    public void selectBoardingPoint(BoardingPoint point){
        if(selectedPoint!=null)
            selectedPoint.setSelected("no");
        selectedPoint=point;
        adapter.notifyDataSetChanged();
        nextButton.setEnabled(true);
        openTravellerInfo();
    }

    public void openTravellerInfo(){

        // No extras are put on the Intent.
        Intent intent = new Intent(instance,BusTravellerInfoActivity.class);
        startActivity(intent);
    }
    /**
     * The reply arrives later on the listener, so the list stays empty until then. The request
     * reads BusSeatLayoutActivity.instance and BusOnewayActivity.activeInstance, so both screens
     * must still exist when this runs.
     */
    public void loadBoardingPoints(){
        JSONObject object = new JSONObject();
        try {
            object.put("method","BoardingPoints");
            object.put("ResultIndex", BusSeatLayoutActivity.instance.busItem.getResultIndex());
            object.put("TraceId", BusOnewayActivity.activeInstance.traceId);
            // Both credentials fall back to "0" when the preference is absent.
            object.put("uId",prefs.getString("ret_id","0"));
            object.put("uKey",prefs.getString("retkey","0"));
        }catch (JSONException e){

        }
        DeflatePostTask deflatePostTask = new DeflatePostTask(object,this,"Bus","Loading " +
                "Boarding " +
                "Points...");
        deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {

                try{
                    JSONObject mainObject = new JSONObject(result);
                    // Only a ResultStatus of 1 counts as success; any other value shows the
                    // server's ErrorMessage and closes the screen.
                    int ResultStatus = mainObject.getInt("ResultStatus");
                    if(ResultStatus==1){
                        try{
                            // If the array is missing, the previous value stays in
                            // boardingPointsJson.
                            boardingPointsJson=mainObject.getJSONArray("BoardingPoints");
                        }catch(Exception e){
                        }
                        boardingPoints.clear();
                        for(int i=0;i<boardingPointsJson.length();i++){
                            try {
                                JSONObject point = boardingPointsJson.getJSONObject(i);
                                BoardingPoint points = new BoardingPoint();
                                points.setIndex(point.getString("CityPointIndex"));
                                points.setName(point.getString("CityPointName"));
                                points.setContactNumber(point.optString("CityPointContactNumber"));
                                points.setLandmark(point.getString("CityPointLandmark"));
                                points.setLocation(point.getString("CityPointLocation"));
                                points.setRawJson(point.toString());
                                // Keeps the first five characters after the "T". For example, a
                                // time part of "07:45:00" gives "07:45" before
                                // DateUtils.formatTime reformats it.
                                String time = point.getString("CityPointTime").split("T")[1].substring
                                        (0,5);
                                time = DateUtils.formatTime(time);
                                points.setTime(time);
                                boardingPoints.add(points);
                            } catch (JSONException e) {

                                AppUtils.showMessageAndFinish("Something went wrong! Please try later!",BusBoardingPointsActivity.this,true);
                            }
                        }
                        if(boardingPoints.size()>0){
                            // Orders the points by plain string comparison of the text
                            // DateUtils.formatTime returned, so the order follows that format.
                            Collections.sort(boardingPoints, new Comparator<BoardingPoint>() {
                                @Override
                                public int compare(BoardingPoint o1, BoardingPoint o2) {
                                    return o1.getTime().compareTo(o2.getTime());
                                }
                            });
                            adapter = new BoardingPointAdapter(instance,boardingPoints);
                            boardingListView.setAdapter(adapter);
                        } else
                            AppUtils.showMessageAndFinish("Something went wrong! Please try later!",BusBoardingPointsActivity.this,true);
                    }else
                        AppUtils.showMessageAndFinish(mainObject.getString("ErrorMessage"),BusBoardingPointsActivity.this,true);
                }catch (Exception e){
                    // Besides JSON errors, this also catches runtime errors, such as a
                    // CityPointTime with no "T", where the [1] index fails.
                    AppUtils.showMessageAndFinish("Something went wrong! Please try later!",BusBoardingPointsActivity.this,true);
                }
            }
        });
        deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // loadBoardingPoints reads the retailer id and key from here, so this must be set before
        // that call.
        prefs = getSharedPreferences("C4UR",MODE_PRIVATE);
        setContentView(R.layout.activity_bus_boarding_points);
        backImage = findViewById(R.id.bus_boarding_back_img);
        nextButton = findViewById(R.id.bus_boarding_next_btn);
        boardingListView = findViewById(R.id.bus_boarding_listview);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The request reads the seat screen; without it (the app was restarted here) this one closes.
        if(BusSeatLayoutActivity.instance==null){
            finish();
            return;
        }
        // Runs after the views are found, because the reply binds to boardingListView.
        loadBoardingPoints();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the navigation that selecting a point already performs.
                openTravellerInfo();
            }
        });
    }
}
