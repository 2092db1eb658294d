/*
 * Shows a review of the chosen flight, its travellers and the wallet balance, then either tickets
 * the booking or sends the user to pay the shortfall. onCreate pulls the trace id, flight, fare,
 * GST flag and passenger list from the static instances of the list, details and traveller-info
 * activities, so those screens must already exist. It starts a countdown that ends the whole flow
 * if the user hasn't started ticketing. With enough balance, the proceed button calls
 * submitBooking, which posts the passengers as JSON and turns the screen into a confirmation view.
 * Otherwise startPayment opens the payment screen with the missing amount.
 */
package com.welvatec.C4uRetailer.activity.Flight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.SeamlessPaymentActivity;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.fragment.FlightSearchFragment;
import com.welvatec.C4uRetailer.pojos.FlightItem;
import com.welvatec.C4uRetailer.pojos.ProfileInfo;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of the flight booking flow; it reads its inputs from the earlier activities rather
 * than from Intent extras.
 */
public class FlightReviewBookingActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate so other code can reach the live screen; the expiry handler also checks
     * it.
     */
    public static FlightReviewBookingActivity instance;
    SharedPreferences prefs;
    LayoutInflater inflater;

    ImageView backImage, logoImage;
    Button proceedButton;
    TextView timeLeftText, headerTitleText, totalText, confirmText, confirmRemarksText, totalPaidText,
            fromText, toText, dateText, codeText, departTimeText, arrivalTimeText, durationText,
            priceText, priceHintText, refundableText, stopsText, cabinText, checkinText,
            walletBalanceText, walletAfterText, insufficientBalanceText;
    LinearLayout totalPaidLayout, confirmLayout, timeLayout, walletAfterLayout, insufficientBalanceLayout, travellersLayout;

    CountDownTimer countDownTimer;

    /**
     * Taken from FlightDetailsActivity in onCreate; submitBooking needs it for ResultIndex and
     * meal availability.
     */
    FlightItem flight;
    /**
     * Search session id from FlightListActivity, sent back unchanged as TraceId when ticketing.
     */
    String traceId = "";

    /**
     * walletDifference is balance minus fare and amountToPay is the shortfall, both rounded to two
     * decimals in onCreate; amountToPay stays 0 when the balance covers the fare.
     */
    double publishedFare = 0.0, walletDifference = 0.0, amountToPay = 0.0;

    /**
     * Replaced in onCreate by a copy of the traveller-info passenger list; each entry becomes one
     * Passengers element.
     */
    ArrayList<ProfileInfo> travellers = new ArrayList<>();

    /**
     * proceedStarted is set only on the wallet-booking path and stops the expiry handler from
     * closing the flow; bookingConfirmed is set once a ticketing response parses as JSON.
     */
    public boolean bookingConfirmed = false, proceedStarted = false, gstEnabled = false;

    /**
     * Passes the shortfall as a string plus the tag "Flight"; this screen stays open underneath.
     */
    public void startPayment() {
        Intent seamlessPintent = new Intent(instance, SeamlessPaymentActivity.class);
        // amountToPay holds the value computed in the insufficient-balance branch of onCreate.
        seamlessPintent.putExtra("AmountToPay", "" + amountToPay);
        seamlessPintent.putExtra("CallingMtd", "Flight");
        startActivity(seamlessPintent);
    }

    /**
     * Builds a FlightTicketing request from every traveller and posts it. Cancelling the timer
     * first means the session-expiry handler can't close the screens while ticketing runs.
     */
    public void submitBooking() {
        countDownTimer.cancel();
        JSONArray mDataArray = new JSONArray();
        for (ProfileInfo pInfo : travellers){
            JSONObject paxJson = new JSONObject();
            try {
                paxJson.put("Title", pInfo.getTitle());
                paxJson.put("FirstName", pInfo.getFirstName());
                paxJson.put("LastName", pInfo.getLastName());
                paxJson.put("PaxType", pInfo.getPaxType());
                paxJson.put("Gender", pInfo.getGender());
                // Optional fields are added only when non-empty, so the request omits them rather
                // than sending blank strings.
                if (pInfo.getDateOfBirth().length() > 0){
                    paxJson.put("DateOfBirth", pInfo.getDateOfBirth());
                }
                // Passport data goes in only as a pair; a number without an expiry, or the
                // reverse, sends neither.
                if (pInfo.getPassportNo().length() > 0 && pInfo.getPassportExpiry().length() > 0){
                    paxJson.put("PassportNo", pInfo.getPassportNo());
                    paxJson.put("PassportExpiry", pInfo.getPassportExpiry());
                }
                paxJson.put("AddressLine1", pInfo.getAddressLine());
                paxJson.put("City", pInfo.getCity());
                paxJson.put("CountryCode", pInfo.getCountryCode());
                paxJson.put("CountryName", pInfo.getCountry());
                paxJson.put("IsLeadPax", pInfo.isLeadPax());
                // Contact details, and GST company details when the fare requires GST, are
                // attached only to the lead passenger.
                if (pInfo.isLeadPax()){
                    paxJson.put("ContactNo", pInfo.getContactNo());
                    paxJson.put("Email", pInfo.getEmail());
                    if (gstEnabled){
                        paxJson.put("GSTCompanyAddress", "Sample City");
                        paxJson.put("GSTCompanyContactNumber", "5550100000");
                        paxJson.put("GSTCompanyName", "Example Travel Services");
                        paxJson.put("GSTNumber", "GST_NUMBER_PLACEHOLDER");
                        paxJson.put("GSTCompanyEmail", "support@company.example");
                    }
                }
                // The fare is stored as a JSON string and parsed here. If parsing here or below
                // fails, the rest of this passenger's fields are skipped, but the partly filled
                // object is still appended.
                paxJson.put("Fare", new JSONObject(pInfo.getFare()));
                // Meal and baggage keys are sent unless meal availability is "no" in any letter
                // case; an empty selection is sent as an explicit JSON null so the key is still
                // present.
                if (!flight.getMealAvailable().equalsIgnoreCase("no")){
                    if (pInfo.getMealDynamic().length() > 0){
                        paxJson.put("MealDynamic", new JSONObject(pInfo.getMealDynamic()));
                    } else {
                        paxJson.put("MealDynamic", JSONObject.NULL);
                    }
                    if (pInfo.getBaggage().length() > 0){
                        paxJson.put("Baggage", new JSONObject(pInfo.getBaggage()));
                    } else {
                        paxJson.put("Baggage", JSONObject.NULL);
                    }
                }
            } catch (JSONException je){}
            // Passenger order in the array follows the order of the travellers list.
            mDataArray.put(paxJson);
        }
        JSONObject mJsonObj = new JSONObject();
        try {
            mJsonObj.put("method", "FlightTicketing");
            mJsonObj.put("TraceId", traceId);
            mJsonObj.put("ResultIndex", flight.getResultIndex());
            mJsonObj.put("Passengers", mDataArray);
            // Retailer id and key come from the "C4UR" preferences; "0" is sent if either is
            // missing.
            mJsonObj.put("uId", prefs.getString("ret_id", "0"));
            mJsonObj.put("uKey", prefs.getString("retkey", "0"));
        } catch (JSONException ex){
        }
        // Posts the request; the response string is handled by the listener set on the next line.
        DeflatePostTask mdpt = new DeflatePostTask(mJsonObj, FlightReviewBookingActivity.this, "Flight", "Confirming Tickets...");
        mdpt.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                // Earlier flow screens are finished before parsing, so they close even when the
                // response turns out to be invalid.
                closeBookingFlow();
                try {
                    JSONObject mBookerJson = new JSONObject(result);
                    // Set once the response is valid JSON, whether the booking succeeded or
                    // failed.
                    bookingConfirmed = true;
                    String confirmStatus = "", confirmMsg = "", failText = "";
                    // Only ResultStatus 1 counts as confirmed; any other value shows the failure
                    // text. A missing key throws and lands in the catch below.
                    if (mBookerJson.getInt("ResultStatus") == 1) {
                        confirmStatus = "Flight Booking is <font color=#4caf50>Confirmed</font>";
                        confirmMsg = "Booking details has been sent to your E-Mail and Phone.";
                    } else {
                        confirmStatus = "Flight Booking is <font color=#ff0000>Failed</font>";
                        failText = mBookerJson.getString("ErrorMessage");
                        // An empty ErrorMessage falls back to a generic message suggesting another
                        // airline.
                        if (failText.length() > 0) {
                            confirmMsg = failText;
                        } else {
                            confirmMsg = "Flight booking failed with this airlines, please book with other operator.";
                        }
                    }
                    headerTitleText.setText("Booking Confirmation");
                    timeLayout.setVisibility(View.GONE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    // The two-argument Html.fromHtml exists from API 24 (N); older devices use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        confirmText.setText(Html.fromHtml(confirmStatus, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        confirmText.setText(Html.fromHtml(confirmStatus));
                    }
                    confirmRemarksText.setText(confirmMsg);
                    proceedButton.setVisibility(View.GONE);
                    // The paid-total row is shown only for a confirmed booking, though its text is
                    // set either way.
                    totalPaidLayout.setVisibility(mBookerJson.getInt("ResultStatus") == 1 ? View.VISIBLE : View.GONE);
                    totalPaidText.setText("\u20B9" + publishedFare);
                } catch (Exception mex) {
                    mex.printStackTrace();
                    // Any parsing or UI error shows a message with the exception text appended and
                    // finishes this screen.
                    AppUtils.showMessageAndFinish("Something Went wrong! Please check Orders History for booking confirmation." + mex.getMessage(), FlightReviewBookingActivity.this, true);
                }
            }
        });
        // Runs on the thread-pool executor rather than AsyncTask's default serial executor.
        mdpt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finishes the list, details and traveller-info screens through their static instances; each
     * of those instances must be non-null.
     */
    public void closeBookingFlow() {
        FlightListActivity.instance.finish();
        FlightDetailsActivity.instance.finish();
        FlightTravellerInfoActivity.instance.finish();
    }

    /**
     * Back closes only this screen and leaves the earlier flow screens in place, unlike expiry or
     * ticketing.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        prefs = getSharedPreferences("C4UR", MODE_PRIVATE);
        setContentView(R.layout.activity_flight_review_booking);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        backImage = (ImageView)findViewById(R.id.flight_review_back_img);
        logoImage = (ImageView)findViewById(R.id.flight_item_logo_img);
        proceedButton = (Button)findViewById(R.id.flight_review_proceed_btn);
        timeLeftText = (TextView)findViewById(R.id.flight_review_timeleft_tv);
        headerTitleText = (TextView)findViewById(R.id.flight_review_header_title_tv);
        totalText = (TextView)findViewById(R.id.flight_review_total_tv);
        confirmText = (TextView)findViewById(R.id.flight_review_confirm_tv);
        confirmRemarksText = (TextView)findViewById(R.id.flight_review_confirm_remarks_tv);
        totalPaidText = (TextView)findViewById(R.id.flight_review_total_paid_tv);
        fromText = (TextView)findViewById(R.id.flight_review_from_tv);
        toText = (TextView)findViewById(R.id.flight_review_to_tv);
        dateText = (TextView)findViewById(R.id.flight_review_date_tv);
        codeText = (TextView)findViewById(R.id.flight_item_code_tv);
        departTimeText = (TextView)findViewById(R.id.flight_item_depart_time_tv);
        arrivalTimeText = (TextView)findViewById(R.id.flight_item_arrival_time_tv);
        durationText = (TextView)findViewById(R.id.flight_item_duration_time_tv);
        priceText = (TextView)findViewById(R.id.flight_item_price_tv);
        priceHintText = (TextView)findViewById(R.id.flight_item_price_hint_tv);
        refundableText = (TextView)findViewById(R.id.flight_item_refundable_tv);
        stopsText = (TextView)findViewById(R.id.flight_item_stops_tv);
        checkinText = (TextView)findViewById(R.id.flight_item_checkin_tv);
        cabinText = (TextView)findViewById(R.id.flight_item_cabin_tv);
        walletBalanceText = (TextView)findViewById(R.id.flight_review_walletbal_tv);
        walletAfterText = (TextView)findViewById(R.id.flight_review_walletafterbal_tv);
        insufficientBalanceText = (TextView)findViewById(R.id.flight_review_walletinsufBal_tv);

        totalPaidLayout = (LinearLayout)findViewById(R.id.flight_review_total_paid_layout);
        confirmLayout = (LinearLayout)findViewById(R.id.flight_review_confirm_layout);
        timeLayout = (LinearLayout)findViewById(R.id.flight_review_time_layout);
        walletAfterLayout = (LinearLayout)findViewById(R.id.flight_review_walletafterbal_layout);
        insufficientBalanceLayout = (LinearLayout)findViewById(R.id.flight_review_walletinsufBal_layout);
        travellersLayout = (LinearLayout)findViewById(R.id.flight_review_travellers_layout);

        // Shared state is read here once; later changes in the earlier screens aren't reflected.
        traceId = FlightListActivity.instance.traceId;
        flight = FlightDetailsActivity.instance.flightItem;
        gstEnabled = FlightDetailsActivity.instance.gstMandatory;
        // A shallow copy: the list is new but the ProfileInfo objects are shared with the
        // traveller-info screen.
        travellers = new ArrayList<>(FlightTravellerInfoActivity.instance.passengers);
        publishedFare = FlightDetailsActivity.instance.publishedFare;

        totalText.setText("\u20B9" + publishedFare);
        fromText.setText(FlightListActivity.instance.fromCity);
        toText.setText(FlightListActivity.instance.toCity);
        // Departure is expected as "yyyy-MM-dd HH:mm:ss"; for example, a departure on 2 March of a
        // year ending in 24 shows as "02 Mar 24" plus the weekday.
        dateText.setText(DateUtils.formatDate(flight.getDepartTime(),"yyyy-MM-dd HH:mm:ss","dd MMM yy, EEE"));
        // Looks up a drawable named underscore plus the lowercase airline code; getIdentifier
        // returns 0 when none exists, which selects the placeholder image.
        int resID = getResources().getIdentifier("_"+flight.getAirlineCode().toLowerCase(), "drawable", getPackageName());
        if (resID != 0) {
            logoImage.setImageResource(resID);
        } else {
            logoImage.setImageResource(R.drawable.no_image);
        }

        codeText.setText(flight.getAirlineCode() + "-" + flight.getFlightNumber());
        departTimeText.setText(DateUtils.formatDate(flight.getDepartTime(),"yyyy-MM-dd HH:mm:ss","HH:mm"));
        arrivalTimeText.setText(DateUtils.formatDate(flight.getArrivalTime(),"yyyy-MM-dd HH:mm:ss","HH:mm"));
        durationText.setText(flight.getDuration());
        priceText.setText("\u20B9" + publishedFare);
        priceHintText.setText("(Total Fare)");
        refundableText.setText(flight.getRefundable());
        // A stops string of length 0 or 1 is treated as non-stop; anything longer is shown after
        // "Via".
        if (flight.getStops().length() > 1) {
            stopsText.setText("Via "+ flight.getStops());
        } else {
            stopsText.setText("Non-Stop");
        }
        cabinText.setText(flight.getCabinBaggage());
        checkinText.setText(flight.getCheckinBaggage());

        for (ProfileInfo pInfo : travellers){
            // Inflated with no parent, so each traveller row is added to travellersLayout
            // explicitly below.
            View mPaxView = inflater.inflate(R.layout.traveller_details_flight_layout, null, false);

            TextView pTitle = (TextView)mPaxView.findViewById(R.id.traveller_details_title_tv);
            TextView pNameMobile = (TextView)mPaxView.findViewById(R.id.traveller_details_name_tv);
            TextView pType = (TextView)mPaxView.findViewById(R.id.traveller_details_type_tv);
            TextView pDob = (TextView)mPaxView.findViewById(R.id.traveller_details_dob_tv);
            LinearLayout pDobLayout = (LinearLayout) mPaxView.findViewById(R.id.traveller_details_dob_layout);

            pTitle.setText(pInfo.getTitle());
            pNameMobile.setText(pInfo.getFirstName()+" "+pInfo.getLastName());
            // Passenger types 1, 2 and 3 map to Adult, Child and Infant; any other value leaves
            // the layout's default text.
            if (pInfo.getPaxType() == 1) {
                pType.setText("Adult");
            } else if (pInfo.getPaxType() == 2) {
                pType.setText("Child");
            } else if (pInfo.getPaxType() == 3) {
                pType.setText("Infant");
            }
            if (pInfo.getDateOfBirth().length() > 0) {
                // Strips a midnight time suffix, so "1990-05-01T00:00:00" displays as
                // "1990-05-01".
                pDob.setText(pInfo.getDateOfBirth().replace("T00:00:00", ""));
                pDobLayout.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row's space, so rows with and without a
                // birth date line up.
                pDobLayout.setVisibility(View.INVISIBLE);
            }

            travellersLayout.addView(mPaxView);
        }

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Booking session expires after seven minutes
        countDownTimer = new CountDownTimer(420000 , 1000)
        {
            @Override
            public void onTick(long millisUntilFinished) {
                // For 125000 ms left, minutes is 2 and seconds is 5, shown as "02:05".
                long minutes = (millisUntilFinished) / 60000;
                long seconds = ((millisUntilFinished) % 60000)  / 1000;
                String secstring = seconds+"";
                if (seconds < 10) {
                    secstring = "0" + seconds;
                }
                // The fixed leading zero works because minutes never exceeds 7 with this timer;
                // the first tick shows "07:00".
                timeLeftText.setText("0" + minutes + ":" + secstring);
            }
            @Override
            public void onFinish() {
                // Only the wallet-booking path sets proceedStarted, so expiry still ends the flow
                // if the user went to the payment screen instead.
                if (!proceedStarted) {
                    if (FlightReviewBookingActivity.instance != null) {
                        AppUtils.showMessageAndFinish("Flight Booking Session Expired", FlightReviewBookingActivity.this, true);
                    } else {
                        AppUtils.showMessage("Flight Booking Session Expired", FlightSearchFragment.instance.getActivity());
                        finish();
                    }
                    // Runs after the message so the earlier screens close along with this one.
                    closeBookingFlow();
                }
            }
        }.start();

        // Balance is stored as a string in preferences and parsed wherever it is used.
        walletBalanceText.setText("\u20B9" + prefs.getString("balance", "0"));
        // Rounds to cents: a balance of 1000.50 and a fare of 850.25 give 15025, which becomes
        // 150.25 after the division below.
        walletDifference = Math.round((Double.parseDouble(prefs.getString("balance", "0")) - publishedFare) * 100);
        walletDifference = walletDifference / 100;
        // A difference of exactly zero counts as enough balance and books from the wallet.
        if (walletDifference >= 0) {
            walletAfterText.setText("\u20B9" + walletDifference);
            walletAfterLayout.setVisibility(View.VISIBLE);
            insufficientBalanceLayout.setVisibility(View.GONE);
            String confirmText = "Proceed To Book with <font color=#ff9800>(\u20B9" + publishedFare + ")</font>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                proceedButton.setText(Html.fromHtml(confirmText,Html.FROM_HTML_MODE_LEGACY));
            } else {
                proceedButton.setText(Html.fromHtml(confirmText));
            }
        } else {
            // The shortfall is rounded the same way: a balance of 500 and a fare of 850.25 give
            // 350.25.
            amountToPay = Math.round((publishedFare - Double.parseDouble(prefs.getString("balance", "0"))) * 100);
            amountToPay = amountToPay / 100;
            insufficientBalanceText.setText("\u20B9" + amountToPay);
            walletAfterLayout.setVisibility(View.GONE);
            insufficientBalanceLayout.setVisibility(View.VISIBLE);
            String confirmText = "Proceed To Pay <font color=#ff9800>(\u20B9" + amountToPay + ")</font>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                proceedButton.setText(Html.fromHtml(confirmText,Html.FROM_HTML_MODE_LEGACY));
            } else {
                proceedButton.setText(Html.fromHtml(confirmText));
            }
        }

        // The choice between booking and paying uses walletDifference from onCreate; the balance
        // isn't read again on click.
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (walletDifference >= 0) {
                    proceedStarted = true;
                    submitBooking();
                } else {
                    // Only retailer level 1, the default when the level is missing, may pay the
                    // shortfall online; other levels are told to top up through their retailer and
                    // this screen closes.
                    if (Integer.parseInt(prefs.getString("ret_level", "1")) == 1) {
                        startPayment();
                    } else {
                        AppUtils.showMessageAndFinish("Please contact your Retailer to Top-Up your account.", FlightReviewBookingActivity.this, true);
                    }
                }
            }
        });

        // Moves focus to the header so the keyboard is hidden for the focused view rather than
        // left open.
        headerTitleText.requestFocus();
        AppUtils.hideKeyboard(getCurrentFocus(), FlightReviewBookingActivity.this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onFinish from running, and closing the flow, after this screen is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
