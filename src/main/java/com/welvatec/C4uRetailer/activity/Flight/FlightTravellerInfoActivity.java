/*
 * Collects the contact details and one form per passenger for a flight booking, then turns them
 * into a list of ProfileInfo records before opening FlightReviewBookingActivity. Passenger counts,
 * the domestic flag, the flight item and the per-type fare JSON all come from the static
 * FlightDetailsActivity.instance, so that screen must still be alive. onCreate builds adult rows
 * first, then child and infant rows, each tracked by a TravellerForm. Tapping proceed validates
 * every row and rebuilds the passengers list. For international flights that flag special
 * services, or whose airline code is "FZ", a SpecialServices request runs in the background and
 * stores a zero-price baggage option that is then copied into each passenger.
 */
package com.welvatec.C4uRetailer.activity.Flight;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.fragment.RechargesFragment2;
import com.welvatec.C4uRetailer.pojos.ProfileInfo;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the retailer enters traveller names, titles, dates and passport data for the
 * selected flight.
 */
public class FlightTravellerInfoActivity extends AppCompatActivity {
    /**
     * Set in onCreate and used as the Context for the review Intent and both date dialogs, so it
     * must not be null while those run.
     */
    public static FlightTravellerInfoActivity instance;
    ImageView backImg;
    Button proceedBtn;
    EditText phoneEdit, emailEdit;
    SharedPreferences prefs;
    LinearLayout travellerContainer;
    LayoutInflater inflater;
    /**
     * Hold the text view that the currently open date dialog writes into. Each picker method
     * reassigns its field before the dialog is shown, because the dialog's onDateChanged reads the
     * field, not its own argument.
     */
    TextView dobTextView,passportExpTextView;
    Calendar calendar;
    /**
     * One entry per inflated row, in the order adults, children, infants. The proceed handler
     * walks it in this order, which decides who becomes lead passenger.
     */
    ArrayList<TravellerForm> travellerForms = new ArrayList<TravellerForm>();
    /**
     * Cleared and refilled on every proceed tap, so it only reflects the latest attempt.
     */
    ArrayList<ProfileInfo> passengers = new ArrayList<ProfileInfo>();
    /**
     * Reset to true at the start of each proceed tap. Any failed check or exception in that pass
     * sets it to false.
     */
    boolean valid =true;
    int adultCount=0,childCount=0,infantCount=0;
    String airlineCode="";
    /**
     * Stays null until the SpecialServices response contains a free baggage option.
     */
    JSONObject baggage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static reference is stored before anything else, so date dialogs and the review
        // Intent can use it as their Context.
        instance=this;
        // The stored retailer phone and email prefill the contact fields.
        prefs = getSharedPreferences("C4UR", MODE_PRIVATE);
        setContentView(R.layout.activity_flight_traveller_info);
        // The inflater is needed below to create one form layout per passenger.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        backImg =  findViewById(R.id.flight_traveller_back_img);
        proceedBtn = findViewById(R.id.flight_traveller_proceed_btn);

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        phoneEdit = findViewById(R.id.flight_traveller_phone_edt);
        emailEdit = findViewById(R.id.flight_traveller_email_edt);
        travellerContainer=findViewById(R.id.flight_traveller_info_layout);

        phoneEdit.setText(prefs.getString("ret_phone",""));
        emailEdit.setText(prefs.getString("ret_email",""));

        // Passenger counts and the airline code are read from the details screen; without it (the
        // app was restarted here) this screen closes.
        if(FlightDetailsActivity.instance==null){
            finish();
            return;
        }
        adultCount= FlightDetailsActivity.instance.adultCount;
        childCount= FlightDetailsActivity.instance.childCount;
        infantCount= FlightDetailsActivity.instance.infantCount;

        // When the recharge fragment is still alive, its balance is refreshed as this screen
        // opens.
        if(RechargesFragment2.instance!=null){
            RechargesFragment2.instance.fetchBalance();
        }

        airlineCode= FlightDetailsActivity.instance.flightItem.getAirlineCode();

        // Shared calendar, reset by each picker method before use.
        calendar = Calendar.getInstance();
        // Running row index across both loops. It drives the alternating gray background, so
        // children and infants continue the pattern the adults started.
        int count=0;
        for(int i=0;i<adultCount;i++){
            // Inflated without a parent. The row is attached later by travellerContainer.addView.
            final View passLayout = inflater.inflate(R.layout.traveller_form_flight_layout, null,false);
            TextView countTextView = passLayout.findViewById(R.id.traveller_flight_count_tv);
            final TextView dobEdit = passLayout.findViewById(R.id.traveller_flight_dob_tv);
            final TextView passportExpTextView = passLayout.findViewById(R.id.traveller_flight_passportExp_tv);
            final RadioGroup radioGroup = passLayout.findViewById(R.id.traveller_flight_adult_title_rg);
            EditText firstNameEdit = passLayout.findViewById(R.id.traveller_flight_firstname_edt);
            EditText lastNameEdit = passLayout.findViewById(R.id.traveller_flight_lastname_edt);
            EditText passportNoEdit = passLayout.findViewById(R.id.traveller_flight_passportNo_edt);
            final RadioButton adult_mr = passLayout.findViewById(R.id.traveller_flight_adult_radio_mr);
            final RadioButton adult_mrs = passLayout.findViewById(R.id.traveller_flight_adult_radio_mrs);
            final RadioButton adult_miss = passLayout.findViewById(R.id.traveller_flight_adult_radio_miss);
            LinearLayout dobLayout = passLayout.findViewById(R.id.traveller_flight_dob_layout);
            LinearLayout passportLayout = passLayout.findViewById(R.id.traveller_flight_passport_layout);

            // Adults only need a date of birth when the airline code equals "I5" or the flight is
            // not domestic. The same condition is checked again on proceed, so the two must be
            // kept in step.
            if(airlineCode.equalsIgnoreCase("I5") || !FlightDetailsActivity.instance.domestic) {
                dobLayout.setVisibility(View.VISIBLE);
                dobEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDobPicker(1, dobEdit);
                    }
                });
            }

            // Passport number and expiry are shown for every passenger type only on international
            // flights.
            if(!FlightDetailsActivity.instance.domestic) {
                passportLayout.setVisibility(View.VISIBLE);
                passportExpTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPassportExpPicker(passportExpTextView);
                    }
                });
            }

            // A single adult gets a plain heading. Two or more are numbered from 1, so i = 0 shows
            // "Adult 1 Details".
            if(adultCount>1)
            countTextView.setText("Adult "+ (1+i) +" Details");
            else
                countTextView.setText("Adult Details");

            // The checked title turns white and the other two take the other colour. The listener
            // only styles the rows; the value is read from getCheckedRadioButtonId on proceed.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if(i==R.id.traveller_flight_adult_radio_mr){
                        adult_mr.setTextColor(Color.parseColor("#ffffff"));
                        adult_mrs.setTextColor(Color.parseColor("#2D4C9C"));
                        adult_miss.setTextColor(Color.parseColor("#2D4C9C"));
                    }else if(i==R.id.traveller_flight_adult_radio_mrs){
                        adult_mr.setTextColor(Color.parseColor("#2D4C9C"));
                        adult_mrs.setTextColor(Color.parseColor("#ffffff"));
                        adult_miss.setTextColor(Color.parseColor("#2D4C9C"));
                    }else{
                        adult_mr.setTextColor(Color.parseColor("#2D4C9C"));
                        adult_mrs.setTextColor(Color.parseColor("#2D4C9C"));
                        adult_miss.setTextColor(Color.parseColor("#ffffff"));
                    }
                }
            });

            // Odd rows (count 1, 3, 5 …) get the gray background so rows alternate.
            if (count % 2 == 1)
                passLayout.setBackgroundResource(R.drawable.plan_item_selector_gray);

            TravellerForm travellerForm=new TravellerForm();
            travellerForm.firstNameEdit=firstNameEdit;
            travellerForm.lastNameEdit=lastNameEdit;
            travellerForm.countTextView=countTextView;
            travellerForm.titleGroup=radioGroup;
            travellerForm.dobTextView=dobEdit;
            travellerForm.passportNoEdit=passportNoEdit;
            travellerForm.passportExpTextView=passportExpTextView;
            // Adult rows always use paxType 1. Child and infant rows set theirs below.
            travellerForm.paxType=1;
            travellerForms.add(travellerForm);

            travellerContainer.addView(passLayout);
            count++;
        }

        // Children and infants share one loop. The first childCount rows are children and the rest
        // are infants.
        for(int i=0;i<childCount+infantCount;i++){

            final View passLayout = inflater.inflate(R.layout.traveller_form_flight_layout, null,false);
            TextView countTextView = passLayout.findViewById(R.id.traveller_flight_count_tv);
            final TextView dobEdit = passLayout.findViewById(R.id.traveller_flight_dob_tv);
            final TextView passportExpTextView = passLayout.findViewById(R.id.traveller_flight_passportExp_tv);
            RadioGroup adultRadioGroup = passLayout.findViewById(R.id.traveller_flight_adult_title_rg);
            final RadioGroup radioGroup = passLayout.findViewById(R.id.traveller_flight_child_title_rg);
            EditText firstNameEdit = passLayout.findViewById(R.id.traveller_flight_firstname_edt);
            EditText lastNameEdit = passLayout.findViewById(R.id.traveller_flight_lastname_edt);
            EditText passportNoEdit = passLayout.findViewById(R.id.traveller_flight_passportNo_edt);
            final RadioButton child_master = passLayout.findViewById(R.id.traveller_flight_child_radio_master);
            final RadioButton child_miss = passLayout.findViewById(R.id.traveller_flight_child_radio_miss);
            LinearLayout dobLayout = passLayout.findViewById(R.id.traveller_flight_dob_layout);
            LinearLayout passportLayout = passLayout.findViewById(R.id.traveller_flight_passport_layout);

            // Example with childCount = 2 and infantCount = 1: i = 0 and 1 give paxType 2, and i =
            // 2 gives paxType 3.
            final int paxType=(i+1) <= childCount ? 2 : 3;

            // Child and infant rows always show the date of birth. They swap the adult title group
            // for the child one, which offers only Master and Miss.
            dobLayout.setVisibility(View.VISIBLE);
            adultRadioGroup.setVisibility(View.GONE);
            radioGroup.setVisibility(View.VISIBLE);

            if(paxType==2){
                if(childCount>1)
                    countTextView.setText("Child "+ (i+1) +" Details");
                else
                    countTextView.setText("Child Details");
            }
            else{
                // Infant numbering restarts at 1 by subtracting childCount. With 2 children and 2
                // infants, i = 3 shows "Infant 2 Details".
                if(infantCount>1)
                    countTextView.setText("Infant "+ (i+1-childCount) +" Details");
                else
                    countTextView.setText("Infant Details");
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if(i==R.id.traveller_flight_child_radio_master){
                        child_master.setTextColor(Color.parseColor("#ffffff"));
                        child_miss.setTextColor(Color.parseColor("#2D4C9C"));
                    }else{
                        child_master.setTextColor(Color.parseColor("#2D4C9C"));
                        child_miss.setTextColor(Color.parseColor("#ffffff"));
                    }
                }
            });

            // The final paxType is captured here so the picker can apply the child or infant date
            // range.
            dobEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDobPicker(paxType,dobEdit);
                }
            });

            if(!FlightDetailsActivity.instance.domestic) {
                passportLayout.setVisibility(View.VISIBLE);
                passportExpTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPassportExpPicker(passportExpTextView);
                    }
                });
            }

            // The shared count keeps the gray alternation going from the last adult row.
            if (count % 2 == 1)
                passLayout.setBackgroundResource(R.drawable.plan_item_selector_gray);

            TravellerForm travellerForm=new TravellerForm();
            travellerForm.firstNameEdit=firstNameEdit;
            travellerForm.lastNameEdit=lastNameEdit;
            travellerForm.countTextView=countTextView;
            // The child title group is stored as titleGroup, so proceed reads the Master/Miss ids
            // for these rows.
            travellerForm.titleGroup=radioGroup;
            travellerForm.dobTextView=dobEdit;
            travellerForm.passportNoEdit=passportNoEdit;
            travellerForm.passportExpTextView=passportExpTextView;
            travellerForm.paxType=paxType;
            travellerForms.add(travellerForm);

            travellerContainer.addView(passLayout);
            count++;
        }

        // The proceed handler validates everything in one pass and keeps going after errors, so
        // all invalid fields get marked at once. It only moves on if valid is still true at the
        // end.
        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                valid=true;
                // Cleared so that a second tap does not append duplicates to the previous
                // attempt's list.
                passengers.clear();

                String phone=phoneEdit.getText().toString();
                String email=emailEdit.getText().toString();


                // Phone and email are checked once, then copied into every passenger record below.
                if (!AppUtils.isValidMobile(phone)) {
                    phoneEdit.setError("Invalid Phone No");
                    valid = false;
                }

                if(!AppUtils.isValidEmail(email)){
                    emailEdit.setError("Invalid Email");
                    valid=false;
                }
                // The whole passenger loop sits in one try. A JSON or parse failure on any row
                // sets valid to false and leaves passengers only partly filled.
                try{
                    for(TravellerForm travellerForm: travellerForms){
                        ProfileInfo profInfo = new ProfileInfo();

                        int selectedId = travellerForm.titleGroup.getCheckedRadioButtonId();
                        // gender is 1 for Mr and Master and 2 for Mrs and Miss. If no title is
                        // checked, both title and gender stay unset.
                        if(selectedId==R.id.traveller_flight_adult_radio_mr){
                            profInfo.setTitle("Mr");
                            profInfo.setGender(1);
                        }else if(selectedId==R.id.traveller_flight_adult_radio_mrs){
                            profInfo.setTitle("Mrs");
                            profInfo.setGender(2);
                        }else if(selectedId==R.id.traveller_flight_adult_radio_miss){
                            profInfo.setTitle("Miss");
                            profInfo.setGender(2);
                        }else if(selectedId==R.id.traveller_flight_child_radio_master){
                            profInfo.setTitle("Master");
                            profInfo.setGender(1);
                        }else if(selectedId==R.id.traveller_flight_child_radio_miss){
                            profInfo.setTitle("Miss");
                            profInfo.setGender(2);
                        }

                        String firstName = travellerForm.firstNameEdit.getText().toString();
                        // Names of fewer than 3 characters are rejected and not stored on the
                        // record.
                        if(firstName.length()<3){
                            travellerForm.firstNameEdit.setError("First Name must be above 3 characters in length");
                            valid = false;
                        }
                        else profInfo.setFirstName(firstName);

                        String lastName = travellerForm.lastNameEdit.getText().toString();
                        if(lastName.length()<3){
                            travellerForm.lastNameEdit.setError("Last Name must be above 3 characters in length");
                            valid = false;
                        }
                        if(lastName.length()>32){
                            travellerForm.lastNameEdit.setError("Last Name must be below 32 characters in length");
                            valid = false;
                        }
                        else profInfo.setLastName(lastName);

                        // Date of birth is required for every child and infant, for adults when
                        // the airline code is "I5", and for everyone on international flights.
                        // This matches which rows showed the date field.
                        if((travellerForm.paxType==1 && airlineCode.equalsIgnoreCase("I5")) || travellerForm.paxType==2 || travellerForm.paxType==3 || !FlightDetailsActivity.instance.domestic) {
                            String dob = travellerForm.dobTextView.getText().toString();
                            // An empty field or the "YYYY-MM-DD" placeholder text counts as no
                            // date.
                            if (dob.length() == 0 || dob.equalsIgnoreCase("YYYY-MM-DD")) {
                                AppUtils.showMessage(firstName + " Date of Birth should't be empty", FlightTravellerInfoActivity.this);
                                valid = false;
                            } else {
                                // The picked date gets a midnight time part. For example
                                // "2015-03-09" becomes "2015-03-09T00:00:00".
                                dob = dob + "T00:00:00";
                                profInfo.setDateOfBirth(dob);
                            }
                        }

                        if(!FlightDetailsActivity.instance.domestic) {

                            String passportNo = travellerForm.passportNoEdit.getText().toString();
                            // On international flights the passport number needs at least 2
                            // characters.
                            if(passportNo.length()<2){
                                travellerForm.passportNoEdit.setError(firstName + " passport number should't be Empty");
                                valid = false;
                            }
                            else profInfo.setPassportNo(passportNo);

                            String passportExp = travellerForm.passportExpTextView.getText().toString();
                            // Passport expiry uses the same placeholder test and the same midnight
                            // suffix as the date of birth.
                            if (passportExp.length() == 0 || passportExp.equalsIgnoreCase("YYYY-MM-DD")) {
                                AppUtils.showMessage(firstName + " passport expiry date should't be empty", FlightTravellerInfoActivity.this);
                                valid = false;
                            } else {
                                passportExp = passportExp + "T00:00:00";
                                profInfo.setPassportExpiry(passportExp);
                            }
                        }


                        // Every passenger carries the same shared contact phone and email.
                        profInfo.setContactNo(phone);
                        profInfo.setEmail(email);

                        JSONObject jsonObject=null;
                        JSONObject newObject = new JSONObject();
                        // The fare source follows paxType: adults read adultJson, children
                        // childJson and infants infantJson.
                        if(travellerForm.paxType==1) jsonObject = new JSONObject(FlightDetailsActivity.instance.adultJson);
                        if(travellerForm.paxType==2) jsonObject = new JSONObject(FlightDetailsActivity.instance.childJson);
                        if(travellerForm.paxType==3) jsonObject = new JSONObject(FlightDetailsActivity.instance.infantJson);

                        // per-passenger share of each fare component, rounded to two decimals
                        long baseFare= Math.round((jsonObject.getDouble("BaseFare")/jsonObject.getDouble("PassengerCount"))*100);
                        // Example: BaseFare 1000 with PassengerCount 3 gives 333.333…, times 100
                        // is 33333.33, which rounds to 33333 and is stored as 333.33.
                        newObject.put("BaseFare",baseFare/100d);

                        long tax= Math.round((jsonObject.getDouble("Tax")/jsonObject.getDouble("PassengerCount"))*100);
                        newObject.put("Tax",tax/100d);
                        // The transaction fee is copied whole from the details screen and is not
                        // divided by PassengerCount.
                        newObject.put("TransactionFee",FlightDetailsActivity.instance.transactionFee);

                        long yqTax= Math.round((jsonObject.getDouble("YQTax")/jsonObject.getDouble("PassengerCount"))*100);
                        newObject.put("YQTax",yqTax/100d);

                        long addOfrd= Math.round((jsonObject.getDouble("AdditionalTxnFeeOfrd")/jsonObject.getDouble("PassengerCount"))*100);
                        newObject.put("AdditionalTxnFeeOfrd",addOfrd/100d);
                        long addPub= Math.round((jsonObject.getDouble("AdditionalTxnFeePub")/jsonObject.getDouble("PassengerCount"))*100);
                        newObject.put("AdditionalTxnFeePub",addPub/100d);

                        // AirTransFee may be missing from the fare JSON, so 0 is used in that
                        // case. The other components are read with getDouble and throw if absent,
                        // which sends control to the catch.
                        if(!jsonObject.has("AirTransFee")) newObject.put("AirTransFee",0);
                        else{
                            long airTransfee= Math.round((jsonObject.getDouble("AirTransFee")/jsonObject.getDouble("PassengerCount"))*100);
                            newObject.put("AirTransFee",airTransfee/100d);
                        }

                        // The per-passenger fare travels as a JSON string on the ProfileInfo.
                        profInfo.setFare(newObject.toString());

                        profInfo.setPaxType(travellerForm.paxType);

                        // The same baggage object is used for every passenger. Removing the two
                        // keys changes that shared object, so later passengers see it already
                        // stripped.
                        if(baggage!=null){
                            baggage.remove("AirlineCode");
                            baggage.remove("FlightNumber");
                            profInfo.setBaggage(baggage.toString());
                        }

                        // Only the first passenger in form order is marked lead. That row is
                        // the first adult whenever adultCount > 0.
                        if(passengers.size()==0) profInfo.setLeadPax(true);
                        else profInfo.setLeadPax(false);
                        passengers.add(profInfo);
                    }

                }catch (Exception e){
                    // Any exception in the loop blocks moving to the review screen, but shows no
                    // message of its own.
                    valid=false;

                }
                // Only a fully valid pass hides the keyboard and opens the review screen.
                // FlightReviewBookingActivity is started with the static instance as Context.
                if(valid){
                    AppUtils.hideKeyboard(getCurrentFocus(),FlightTravellerInfoActivity.this);
                    startActivity(new Intent(FlightTravellerInfoActivity.instance, FlightReviewBookingActivity.class));
                }
            }
        });

        // The keyboard is hidden so the form opens without it covering the rows.
        AppUtils.hideKeyboard(getCurrentFocus(),this);

        // The SpecialServices request needs the trace id from the list screen and the flight item
        // from the details screen, so both must still exist.
        if(FlightDetailsActivity.instance!=null && FlightListActivity.instance!=null){

            // The baggage lookup only runs for international flights when the special services
            // flag is "yes" or the airline code is "FZ".
            if(!FlightDetailsActivity.instance.domestic && (FlightDetailsActivity.instance.flightItem.getSpecialServicesFlag().equalsIgnoreCase("yes") || FlightDetailsActivity.instance.flightItem.getAirlineCode().equalsIgnoreCase("FZ"))){

                JSONObject requestObj = new JSONObject();
                try {

                    requestObj.put("method", "SpecialServices");
                    requestObj.put("TraceId", FlightListActivity.instance.traceId);
                    requestObj.put("ResultIndex", FlightDetailsActivity.instance.flightItem.getResultIndex());
                    // Stored retailer id and key are sent with the request. They fall back to "0"
                    // when not saved.
                    requestObj.put("uId", prefs.getString("ret_id","0"));
                    requestObj.put("uKey", prefs.getString("retkey","0"));

                }catch (JSONException e){

                }
                // The request is sent to "Flight" through DeflatePostTask. Its result reaches
                // onResult below, and that callback sets the baggage field.
                DeflatePostTask deflatePostTask = new DeflatePostTask(requestObj,FlightTravellerInfoActivity.this,"Flight",false);
                deflatePostTask.setOnResultListener(new DeflatePostTask.ResultListener() {
                    @Override
                    public void onResult(String result) {
                        try{
                            JSONObject resultObj = new JSONObject(result);
                            // A ResultStatus of 1 means success. Any other status falls to the
                            // error branch.
                            int status = resultObj.getInt("ResultStatus");
                            if(status==1){
                                // Only the first segment's baggage list is read. The loop does not
                                // stop early, so the last zero-price option wins. If no option is
                                // free, baggage stays null and no passenger gets a baggage value.
                                JSONArray baggageArray = resultObj.getJSONArray("Baggage").getJSONArray(0);
                                for(int i=0;i<baggageArray.length();i++){
                                    int price = baggageArray.getJSONObject(i).getInt("Price");
                                    if((price)==0){
                                        baggage = baggageArray.getJSONObject(i);

                                    }
                                }
                            }else {
                                // Only the exact expired-session message is handled: this screen
                                // closes after the notice, and the list and details screens are
                                // finished too, so the user starts the search again.
                                String msg = resultObj.getString("ErrorMessage");
                                if(msg.equalsIgnoreCase("Your session (TraceId) is expired.")) {
                                    AppUtils.showMessageAndFinish("Your session is expired.", FlightTravellerInfoActivity.this, true);
                                    FlightListActivity.instance.finish();
                                    FlightDetailsActivity.instance.finish();
                                }
                            }}
                        catch (Exception e){
                            AppUtils.showMessage("",FlightTravellerInfoActivity.this);
                        }
                    }
                });
                // Runs on the thread pool so this request does not wait behind other AsyncTasks on
                // the serial executor.
                deflatePostTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

        }
    }

    /**
     * Opens a date picker for a passenger's date of birth and limits the range by paxType: 1
     * adult, 2 child, 3 infant. The chosen date is written as yyyy-MM-dd into the dobEdit text
     * view.
     */
    public void showDobPicker(final int paxType, final TextView dobEdit){

        AppUtils.hideKeyboard(getCurrentFocus(),this);
        // A date already in the field becomes the dialog's start date. The placeholder or an empty
        // field starts at today.
        String dob = dobEdit.getText().toString();
        calendar = Calendar.getInstance();
        // Example: "2010-05-07" splits to year 2010, month index 4 (Calendar months start at 0)
        // and day 7.
        if(dob.length()>0 && !dob.equalsIgnoreCase("yyyy-mm-dd")){
            String[] split = dob.split("-");
            calendar.set(Calendar.YEAR,Integer.parseInt(split[0]));
            calendar.set(Calendar.MONTH,Integer.parseInt(split[1])-1);
            calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(split[2]));
        }

        // No OnDateSetListener is given. Instead onDateChanged writes the date and dismisses as
        // soon as any date is picked, so there is no confirm step.
        DatePickerDialog pd = new DatePickerDialog(FlightTravellerInfoActivity.instance, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)) {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Writes into the dobTextView field, which points to the row this dialog was
                // opened from.
                dobTextView.setText(format.format(calendar.getTime()));
                dobTextView.setTextColor(Color.BLACK);
                dismiss();
            }
        };
        // Not cancelable, so the dialog closes only through a date change or its own buttons.
        pd.setCancelable(false);
        // Set before show() so onDateChanged targets this row and not the previous one.
        dobTextView = dobEdit;

        Calendar minCal = Calendar.getInstance();
        // Infants can be born from exactly 2 years ago up to today.
        if(paxType==3){
            pd.getDatePicker().setMaxDate(minCal.getTimeInMillis());
            minCal.set(Calendar.YEAR,minCal.get(Calendar.YEAR)-2);
            pd.getDatePicker().setMinDate(minCal.getTimeInMillis());
        }else if(paxType==2){
            minCal.set(Calendar.YEAR,minCal.get(Calendar.YEAR)-2);
            long millis = 24L * 60 * 60 * 1000;
            pd.getDatePicker().setMaxDate(minCal.getTimeInMillis()-millis);
            minCal.set(Calendar.YEAR,minCal.get(Calendar.YEAR)-10);
            pd.getDatePicker().setMinDate(minCal.getTimeInMillis());
        }else{
            minCal.set(Calendar.YEAR,minCal.get(Calendar.YEAR)-12);
            long millis = 24L * 60 * 60 * 1000;
            pd.getDatePicker().setMaxDate(minCal.getTimeInMillis()-millis);
            minCal.set(Calendar.YEAR,minCal.get(Calendar.YEAR)-98);
            pd.getDatePicker().setMinDate(minCal.getTimeInMillis());
        }

        pd.setTitle("Date of Birth");
        pd.show();
    }

    /**
     * Opens a date picker for passport expiry on the given row. Dates before today cannot be
     * chosen, and there is no upper limit.
     */
    public void showPassportExpPicker(final TextView dateTextView){
        AppUtils.hideKeyboard(getCurrentFocus(),this);
        // Prefills from the field the same way as showDobPicker, using the same "yyyy-mm-dd"
        // placeholder test.
        String dob = dateTextView.getText().toString();
        calendar = Calendar.getInstance();
        if(dob.length()>0 && !dob.equalsIgnoreCase("yyyy-mm-dd")){
            String[] split = dob.split("-");
            calendar.set(Calendar.YEAR,Integer.parseInt(split[0]));
            calendar.set(Calendar.MONTH,Integer.parseInt(split[1])-1);
            calendar.set(Calendar.DAY_OF_MONTH,Integer.parseInt(split[2]));
        }

        DatePickerDialog pd = new DatePickerDialog(FlightTravellerInfoActivity.instance, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)) {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                passportExpTextView.setText(format.format(calendar.getTime()));
                passportExpTextView.setTextColor(Color.BLACK);
                dismiss();
            }
        };
        pd.setCancelable(false);
        // Points the shared field at this row before the dialog can fire onDateChanged.
        passportExpTextView = dateTextView;

        Calendar minCal = Calendar.getInstance();
        // Today's time is the minimum, so an expiry date in the past cannot be picked.
        pd.getDatePicker().setMinDate(minCal.getTimeInMillis());

        pd.setTitle("Passport Expiry Date");
        pd.show();
    }



    /**
     * Holds the views of one passenger row and its passenger type, so the proceed handler can read
     * values back without searching the layout again.
     */
    static class TravellerForm{
        TextView dobTextView,passportExpTextView,countTextView;
        EditText firstNameEdit,lastNameEdit,passportNoEdit;
        int paxType=1; // 1-Adult  2-Child  and 3-Infant
        RadioGroup titleGroup;
    }
}
