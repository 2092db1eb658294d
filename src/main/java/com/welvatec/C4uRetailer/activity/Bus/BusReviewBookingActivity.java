/*
 * Shows the last review step of a bus booking, built from state held by the earlier screens of the
 * flow, and then either books the seats from the wallet or opens a payment screen for the
 * shortfall. onCreate copies the search, seat, boarding point and traveller details through the
 * static instances of those activities, fills the summary views, sums the fares and compares the
 * stored wallet balance with the total. A seven-minute countdown closes the flow on expiry unless
 * a wallet booking has started. bookSeats cancels that timer, posts a BookSeats request through
 * DeflatePostTask and turns the screen into a confirmation view.
 */
package com.welvatec.C4uRetailer.activity.Bus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.welvatec.C4uRetailer.fragment.BusSearchFragment;
import com.welvatec.C4uRetailer.pojos.BoardingPoint;
import com.welvatec.C4uRetailer.pojos.BusResult;
import com.welvatec.C4uRetailer.pojos.RetailerInfo;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.DateUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusReviewBookingActivity extends AppCompatActivity {

    LayoutInflater layoutInflater;
    /**
     * Set in onCreate; startPayment and showBackDialog use it as their Context. This file never
     * resets it.
     */
    public static BusReviewBookingActivity instance;
    SharedPreferences prefs;
    ImageView backImage;
    TextView policyView,
            timeLeftView,
            busNameView,
            busTypeView,
            sourceNameView,
            sourceTimeView,
            sourceDateView,
            durationView,
            destinationNameView,
            destinationTimeView,
            destinationDateView,
            noOfSeatsView,
            selectedSeatsView,
            boardingTimeView,
            boardingPlaceView,
            boardingAddressView,
            baseFareView,
            taxView,
            walletBalanceView,
            walletAfterBalanceView,
            walletShortfallView,
            confirmText,
            confirmRemarksText,
            headerTitleView,
            totalPaidText;

    LinearLayout totalPaidLayout, confirmLayout, timeLayout, walletAfterLayout, walletShortfallLayout;
    /**
     * Replaced in onCreate by a new list copied from the seat layout screen. Each seat gives its
     * name, published price and tax as strings.
     */
    ArrayList<RetailerInfo> seats = new ArrayList<>();
    Button proceedButton;
    BoardingPoint boardingPoint;
    BusResult busResult;
    CountDownTimer countDownTimer;
    String traceId = "",
            cancellationPolicy = "",
            sourceName = "",
            destinationName = "",
            journeyDate = "",
            seatNames = "",
            txnId = "";
    /**
     * totalFare is the sum of published prices and already includes tax, so the base fare shown is
     * totalFare minus totalTax.
     */
    float totalFare = 0, totalTax = 0;
    /**
     * walletBalanceAfter is balance minus totalFare, rounded to two decimals. amountToPay is set
     * only when that is negative: balance 500 and fare 650.5 give -150.5 and 150.5.
     */
    double walletBalanceAfter = 0, amountToPay = 0;
    /**
     * bookingConfirmed lets back navigation close without the warning. bookingStarted stops the
     * timer's expiry from closing the flow.
     */
    public boolean bookingConfirmed = false, bookingStarted = false;
    JSONObject operatorJson = new JSONObject();
    JSONArray passengers = new JSONArray();

    /**
     * Passes the shortfall as a string extra, so 150.5 becomes "150.5", and tags the call with
     * "Bus". This activity stays open underneath.
     */
    public void startPayment() {
        Intent intent = new Intent(instance, SeamlessPaymentActivity.class);
        intent.putExtra("AmountToPay", amountToPay+"");
        intent.putExtra("CallingMtd", "Bus");
        startActivity(intent);
    }

    /**
     * Cancels the session timer first so expiry cannot close the screens while the request runs.
     * DPointId is always sent as 1, and the credentials fall back to "0" when they are absent from
     * prefs.
     */
    public void bookSeats() {
        countDownTimer.cancel();

        JSONObject object = new JSONObject();
        try {
            object.put("method", "BookSeats");
            object.put("ResultIndex", busResult.getResultIndex());
            object.put("BPointId", boardingPoint.getPointId());
            object.put("DPointId", 1);
            object.put("Passengers", passengers);
            object.put("TraceId", traceId);
            object.put("TxnId", txnId);
            object.put("uId", prefs.getString("ret_id", "0"));
            object.put("uKey", prefs.getString("retkey", "0"));
        }catch (JSONException e){}

        // Runs on the thread pool executor, so the request does not queue behind other AsyncTasks
        // on the serial default executor.
        final DeflatePostTask deflatePostTask = new DeflatePostTask(object, this, "Bus", "Booking Seats...");
        deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String s) {
                try {
                    String conform = "";
                    // Once the response parses, the earlier screens (including the results list)
                    // close and the search form is reset before the status is checked. So a failed
                    // booking also ends the flow, and bookingConfirmed is set either way, which
                    // makes back close directly.
                    JSONObject result = new JSONObject(s);
                    finishPreviousScreens(true);
                    if (BusSearchFragment.currentInstance != null) BusSearchFragment.currentInstance.resetFields();
                    bookingConfirmed = true;
                    // Only ResultStatus 1 counts as confirmed. Any other value shows ErrorMessage,
                    // or a fallback text when that is empty. The variable s is reused to hold the
                    // remark text.
                    if (result.getInt("ResultStatus") == 1) {
                        conform = "Bus Booking is <font color=#4caf50>Confirmed</font>";
                        s = "Booking details has been sent to your E-Mail and Phone.";
                    } else {
                        conform = "Bus Booking is <font color=#ff0000>Failed</font>";
                        s = result.getString("ErrorMessage");
                        if (s.length() <= 0)
                            s = "Bus booking failed with this operator, please book with other operator.";
                    }
                    headerTitleView.setText("Booking Confirmation");
                    timeLayout.setVisibility(View.GONE);
                    confirmLayout.setVisibility(View.VISIBLE);
                    // The two-argument Html.fromHtml exists from API 24 (N); older devices use the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        confirmText.setText(Html.fromHtml(conform, Html.FROM_HTML_MODE_LEGACY));
                    else confirmText.setText(Html.fromHtml(conform));
                    confirmRemarksText.setText(s);
                    proceedButton.setVisibility(View.GONE);
                    // The total paid row appears only on success and shows totalFare with a rupee
                    // sign, for example "₹650.5".
                    totalPaidLayout.setVisibility(result.getInt("ResultStatus") == 1 ? View.VISIBLE : View.GONE);
                    totalPaidText.setText("\u20B9" + totalFare);

                } catch (Exception e) {
                    // Reached when the response does not parse or lacks ResultStatus or
                    // ErrorMessage. The outcome is unknown on this side, so the user is sent to
                    // order history.
                    finishPreviousScreens(true);
                    AppUtils.showMessageAndFinish("Something Went wrong! Please check Orders History for booking confirmation.", BusReviewBookingActivity.this, true);
                }
            }
        });
        deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Closes the earlier flow screens through their static instances, and null checks skip screens
     * that are already gone. With false, the bus results screen stays open; only onCreate calls it
     * that way.
     */
    public void finishPreviousScreens(boolean bothScreens) {
        if(bothScreens){ if (BusOnewayActivity.activeInstance != null) BusOnewayActivity.activeInstance.finish(); }
        if (BusSeatLayoutActivity.instance != null) BusSeatLayoutActivity.instance.finish();
        if (BusBoardingPointsActivity.instance != null) BusBoardingPointsActivity.instance.finish();
        if (BusTravellerInfoActivity.instance != null) BusTravellerInfoActivity.instance.finish();
    }

    /**
     * The dialog cannot be dismissed without a choice. OK finishes only this activity and Cancel
     * does nothing. Nothing is shown when instance is null.
     */
    public void showBackDialog(String message) {
        if (instance != null) {
            new AlertDialog.Builder(instance).setCancelable(false).setTitle("Really wants to go back?").setMessage(message).setPositiveButton(android.R.string
                    .ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Before confirmation, leaving warns that the seats stay blocked. After it, back closes at
        // once.
        if (!bookingConfirmed) {
            String s = "Selected Seats are blocked for you, so these seats cannot be booked again for the next 6 to 8 minutes.";
            showBackDialog(s);
        } else finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        prefs = getSharedPreferences("C4UR", MODE_PRIVATE);
        setContentView(R.layout.activity_bus_review_booking);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        backImage = (ImageView) findViewById(R.id.bus_review_back_img);
        policyView = (TextView) findViewById(R.id.bus_review_policy_tv);
        proceedButton = (Button) findViewById(R.id.bus_review_proceed_btn);
        timeLeftView = (TextView) findViewById(R.id.bus_review_timeleft_tv);
        busNameView = (TextView) findViewById(R.id.bus_review_busname_tv);
        busTypeView = (TextView) findViewById(R.id.bus_review_bustype_tv);
        headerTitleView = (TextView) findViewById(R.id.bus_review_header_title_tv);
        sourceNameView = (TextView) findViewById(R.id.bus_review_sourcename_tv);
        sourceTimeView = (TextView) findViewById(R.id.bus_review_sourcetime_tv);
        sourceDateView = (TextView) findViewById(R.id.bus_review_sourcedate_tv);
        durationView = (TextView) findViewById(R.id.bus_review_dutation_tv);
        destinationNameView = (TextView) findViewById(R.id.bus_review_destinationname_tv);
        destinationTimeView = (TextView) findViewById(R.id.bus_review_destinationtime_tv);
        destinationDateView = (TextView) findViewById(R.id.bus_review_destinationdate_tv);
        noOfSeatsView = (TextView) findViewById(R.id.bus_review_noofseats_tv);
        selectedSeatsView = (TextView) findViewById(R.id.bus_review_selectedseats_tv);
        boardingTimeView = (TextView) findViewById(R.id.bus_review_boarding_time_tv);
        boardingPlaceView = (TextView) findViewById(R.id.bus_review_boarding_place_tv);
        boardingAddressView = (TextView) findViewById(R.id.bus_review_boarding_address_tv);
        baseFareView = (TextView) findViewById(R.id.bus_review_basefare_tv);
        taxView = (TextView) findViewById(R.id.bus_review_tax_tv);
        confirmText = (TextView) findViewById(R.id.bus_review_confirm_tv);
        confirmRemarksText = (TextView) findViewById(R.id.bus_review_confirm_remarks_tv);
        totalPaidText = (TextView) findViewById(R.id.bus_review_total_paid_tv);
        walletBalanceView = (TextView) findViewById(R.id.bus_review_walletbal_tv);
        walletAfterBalanceView = (TextView) findViewById(R.id.bus_review_walletafterbal_tv);
        walletShortfallView = (TextView) findViewById(R.id.bus_review_walletinsufBal_tv);
        totalPaidLayout = (LinearLayout) findViewById(R.id.bus_review_total_paid_layout);
        confirmLayout = (LinearLayout) findViewById(R.id.bus_review_confirm_layout);
        timeLayout = (LinearLayout) findViewById(R.id.bus_review_time_layout);
        walletAfterLayout = (LinearLayout) findViewById(R.id.bus_review_walletafterbal_layout);
        walletShortfallLayout = (LinearLayout) findViewById(R.id.bus_review_walletinsufBal_layout);

        // These reads need the earlier screens, so finishPreviousScreens runs only at the end of
        // onCreate. Without them (the app was restarted here) this screen closes.
        if(BusTravellerInfoActivity.instance==null){
            finish();
            return;
        }
        // Copies values from the results, traveller, boarding point and seat screens. Each of
        // those instances must be non-null at this point.
        sourceName = BusOnewayActivity.activeInstance.fromCity;
        destinationName = BusOnewayActivity.activeInstance.toCity;
        journeyDate = BusOnewayActivity.activeInstance.journeyDate;
        traceId = BusOnewayActivity.activeInstance.traceId;

        txnId = BusTravellerInfoActivity.instance.txnId;
        boardingPoint = BusBoardingPointsActivity.instance.selectedPoint;
        // A new list holds the selected seats, so later changes to the seat screen's list do not
        // change this screen's copy.
        seats = new ArrayList<>(BusSeatLayoutActivity.instance.selectedSeats);
        try {
            // The item's list position, stored as a string, indexes the raw search result array to
            // get this operator's JSON, which is used later for the arrival date. On any failure
            // operatorJson stays empty.
            operatorJson = BusOnewayActivity.activeInstance.busJsonArray.getJSONObject(Integer.parseInt(BusSeatLayoutActivity.instance.busItem.getListPosition()));
        } catch (Exception e) {
        }
        busResult = BusSeatLayoutActivity.instance.busItem;
        cancellationPolicy = BusSeatLayoutActivity.instance.getCancellationPolicy();
        passengers = BusTravellerInfoActivity.instance.passengers;

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bookingConfirmed) {
                    String s = "Selected Seats are blocked for you, so these seats cannot be booked again for the next 6 to 8 minutes.";
                    showBackDialog(s);
                } else finish();
            }
        });
        // Booking session of 7 minutes, ticking every second
        countDownTimer = new CountDownTimer((7 * 60000), 1000) {
            @Override
            public void onTick(long millis) {
                // Splits the remaining millis, so 125000 gives 2 minutes and 5 seconds and the
                // display reads "02:05". The fixed "0" prefix works because minutes never exceed 6
                // for a seven-minute timer.
                long minutes = millis / (60000);
                long seconds = (millis % 60000) / 1000;

                String secondsStr = seconds + "";

                if (seconds < 10) secondsStr = "0" + seconds;

                timeLeftView.setText("0" + minutes + ":" + secondsStr);
            }

            @Override
            public void onFinish() {
                // bookingStarted is set only on the wallet path, so on the payment path expiry
                // still closes the flow. The message uses the search fragment's activity because
                // this one is finishing, so currentInstance must be non-null.
                if (!bookingStarted) {
                    AppUtils.showMessage("Bus Booking Session Expired", BusSearchFragment.currentInstance.getActivity());
                    finishPreviousScreens(true);
                    finish();
                }
            }
        };
        countDownTimer.start();
        busNameView.setText(busResult.getOperatorName());
        busTypeView.setText(busResult.getBusType());
        policyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty policy string shows a fallback message instead.
                if(cancellationPolicy.length() < 1)
                    AppUtils.showMessage("At this movement cancellation policy of this operator is not available, Please try again later!", BusReviewBookingActivity.this);
                else AppUtils.showMessage(cancellationPolicy, BusReviewBookingActivity.this);
            }
        });
        sourceNameView.setText(sourceName);
        sourceTimeView.setText(busResult.getDepartureTime());
        // journeyDate is parsed with DateUtils.DATE_PATTERN and shown as day, short month,
        // two-digit year and weekday.
        sourceDateView.setText(DateUtils.formatDate(journeyDate, DateUtils.DATE_PATTERN, "dd MMM yy, EEE"));
        // Hyphens in the duration text are shown as spaces.
        durationView.setText(busResult.getDuration().replace("-", " "));
        destinationNameView.setText(destinationName);
        destinationTimeView.setText(busResult.getArrivalTime());
        noOfSeatsView.setText(seats.size()+"");
        try {
            // ArrivalTime separates date and time with "T", so replacing it makes the text match
            // "yyyy-MM-dd HH:mm:ss". Any failure leaves the arrival date unset.
            destinationDateView.setText(DateUtils.formatDate(operatorJson.getString("ArrivalTime").replace("T", " "), "yyyy-MM-dd HH:mm:ss", "dd MMM yy, EEE"));
        } catch (Exception e) {
        }
        // The totals are reset before the seat loop adds to them.
        seatNames = "";
        totalFare = 0;
        totalTax = 0;
        // Seat names are joined with ", ", for example "A1, A2". Each seat adds its published price
        // to totalFare and its tax to totalTax. A non-numeric value throws and aborts onCreate.
        for (RetailerInfo seat : seats) {
            if (seatNames.length() <= 0) seatNames = seat.getName();
            else seatNames += ", " + seat.getName();
            totalFare += Float.parseFloat(seat.getPublishedPrice());
            totalTax += Float.parseFloat(seat.getTax());
        }
        selectedSeatsView.setText(seatNames);
        // For example, two seats at 325.25 with 15.25 tax each give a total of 650.5, tax 30.5 and
        // base fare 620.0.
        baseFareView.setText("\u20B9" + (totalFare - totalTax));
        taxView.setText("\u20B9" + totalTax);
        walletBalanceView.setText("\u20B9" + prefs.getString("balance", "0"));
        // Rounds to paise: multiply by 100, round to an int, cast to double, then divide by 100. A
        // balance of 500 and a fare of 650.5 give -150.5.
        walletBalanceAfter = (double) Math.round((Float.parseFloat(prefs.getString("balance", "0")) - totalFare) * 100.0f) / 100;
        // A result of exactly zero still counts as enough balance.
        if (walletBalanceAfter >= 0) {
            walletAfterBalanceView.setText("\u20B9" + walletBalanceAfter);
            walletAfterLayout.setVisibility(View.VISIBLE);
            walletShortfallLayout.setVisibility(View.GONE);
            String text = "Proceed To Book with <font color=#ff9800>(\u20B9" + totalFare + ")</font>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                proceedButton.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            else proceedButton.setText(Html.fromHtml(text));
        } else {
            // The mirror of the wallet calculation, so the shortfall is positive, for example
            // 150.5.
            amountToPay = (double) Math.round((totalFare - Float.parseFloat(prefs.getString("balance", "0"))) * 100.0f) / 100;
            walletShortfallView.setText("\u20B9" + amountToPay);
            walletAfterLayout.setVisibility(View.GONE);
            walletShortfallLayout.setVisibility(View.VISIBLE);
            String text = "Proceed To Pay <font color=#ff9800>(\u20B9" + amountToPay + ")</font>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                proceedButton.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            else proceedButton.setText(Html.fromHtml(text));
        }
        boardingTimeView.setText(boardingPoint.getTime());
        boardingPlaceView.setText(boardingPoint.getLocation());
        // The response carries no separate address; the landmark is what tells where the point is.
        boardingAddressView.setText(boardingPoint.getLandmark());
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the wallet covers the fare, seats are booked directly. Otherwise users with
                // ret_level 1 go to payment, and any other level is told to seek a top-up while
                // the whole flow closes. A non-numeric level throws.
                if(walletBalanceAfter >= 0) {
                    bookingStarted = true;
                    bookSeats();
                }else{
                    if(Integer.parseInt(prefs.getString("ret_level", "1")) == 1) startPayment();
                    else{
                        finishPreviousScreens(true);
                        AppUtils.showMessageAndFinish("Please contact your Retailer to Top-Up your account.", BusReviewBookingActivity.this, true);
                    }
                }
            }
        });
        // Moves focus to the bus name so the keyboard can be hidden for whatever view then holds
        // focus.
        busNameView.requestFocus();
        AppUtils.hideKeyboard(getCurrentFocus(), this);
        // Keeps the results screen alive; bookSeats, the timer expiry and the top-up path close it
        // later by passing true.
        finishPreviousScreens(false);
    }

    @Override
    protected void onDestroy() {
        // Stops onFinish from firing after this screen is gone and closing the flow. The null
        // check covers onCreate returning before the timer was created.
        if(countDownTimer!=null) countDownTimer.cancel();
        super.onDestroy();
    }
}
