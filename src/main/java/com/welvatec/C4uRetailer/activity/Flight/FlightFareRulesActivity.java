/*
 * Shows the fare rules of one flight on a read-only screen. onCreate reads a JSON string from the
 * "fareRuleStr" intent extra and takes the first entry of its "FareRules" array. It copies that
 * entry's airline, origin, destination and fare basis code into text views, and renders the
 * free-text rule detail as HTML. The header back image closes the screen.
 */
package com.welvatec.C4uRetailer.activity.Flight;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.utility.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlightFareRulesActivity extends AppCompatActivity {

    /**
     * Static reference to the most recently created instance, set in onCreate, so other code can
     * reach this screen.
     */
    public static FlightFareRulesActivity instance;

    ImageView headerBackImg;

    TextView airlineCodeText;
    TextView sourceCityText;
    TextView destinationCityText;
    TextView fareBasisCodeText;
    TextView fareDataText;

    String fareRuleJson = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.activity_flight_farerules);

        headerBackImg = findViewById(R.id.header_back_img);

        airlineCodeText = findViewById(R.id.flight_farerules_airlineCode);
        sourceCityText = findViewById(R.id.flight_farerules_sourceCity);
        destinationCityText = findViewById(R.id.flight_farerules_destinationCity);
        fareBasisCodeText = findViewById(R.id.flight_farerules_fareBasisCode);
        fareDataText = findViewById(R.id.flight_farerules_fareData);

        headerBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The expected shape is {"FareRules":[{"Airline":…, "Origin":…, "Destination":…,
        // "FareBasisCode":…, "FareRuleDetail":…}]}.
        fareRuleJson = getIntent().getStringExtra("fareRuleStr");

        // A null or malformed extra, an empty array or a missing key shows a message and closes
        // the screen.
        try {

            JSONObject reader = new JSONObject(fareRuleJson);
            JSONArray jsonArray = reader.getJSONArray("FareRules");
            // Only index 0 is displayed, and any further entries in the array are ignored.
            JSONObject fareRuleDetails  = jsonArray.getJSONObject(0);

            airlineCodeText.setText(fareRuleDetails.getString("Airline"));
            sourceCityText.setText(fareRuleDetails.getString("Origin"));
            destinationCityText.setText(fareRuleDetails.getString("Destination"));
            fareBasisCodeText.setText(fareRuleDetails.getString("FareBasisCode"));
            // The rule detail is treated as HTML markup and is wrapped in a body tag with a
            // justify style before parsing.
            String htmlData = "<body style='text-align:justify;'>" + fareRuleDetails.getString("FareRuleDetail") + "</body>";
            // The two-argument fromHtml exists from API 24 (N), so older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fareDataText.setText(Html.fromHtml(htmlData, Html.FROM_HTML_MODE_LEGACY));
            } else {
                fareDataText.setText(Html.fromHtml(htmlData));
            }

        } catch (Exception e){
            AppUtils.showMessageAndFinish("", this, true);
        }
    }
}
