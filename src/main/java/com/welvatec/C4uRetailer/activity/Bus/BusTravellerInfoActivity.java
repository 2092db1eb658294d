/*
 * Collects passenger details for each bus seat chosen on the seat layout screen, checks them, and
 * asks the server to block those seats. onCreate builds one form per entry in
 * BusSeatLayoutActivity.instance.selectedSeats and keeps each form's views in a TravellerViews
 * holder, in seat order. The proceed button checks the shared phone and email fields, then each
 * form, and builds one passenger JSON object per form. blockSeats combines that array with values
 * read from the static instances of the seat layout, boarding points and one-way search screens,
 * posts it through DeflatePostTask, and opens the review screen on success. Those static instances
 * must be set before proceed is pressed, because the code dereferences them.
 */
package com.welvatec.C4uRetailer.activity.Bus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.welvatec.C4uRetailer.pojos.RetailerInfo;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusTravellerInfoActivity extends AppCompatActivity {

    /**
     * Set to the current screen in onCreate so other classes can reach it; this class does not
     * clear it.
     */
    public static BusTravellerInfoActivity instance;
    LinearLayout travellerContainer;
    EditText phoneField,emailField;
    ImageView backImage;
    Button proceedButton;
    LayoutInflater inflater;
    /**
     * Replaced in onCreate by the seat layout screen's own list object, so index i here is the
     * seat for traveller form i.
     */
    ArrayList<RetailerInfo>seats=new ArrayList<RetailerInfo>();
    /**
     * One holder per inflated form, added in the same order as seats.
     */
    ArrayList<TravellerViews>travellers=new ArrayList<TravellerViews>();
    SharedPreferences prefs;
    /**
     * Stays empty until a blocking response with ResultStatus 1 supplies a TxnId.
     */
    String txnId="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance=this;
        prefs=getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_bus_traveller_info);
        inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        backImage=(ImageView)findViewById(R.id.bus_traveller_back_img);
        proceedButton=(Button)findViewById(R.id.bus_traveller_proceed_btn);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        phoneField=(EditText)findViewById(R.id.bus_traveller_phone_edt);
        emailField=(EditText)findViewById(R.id.bus_traveller_email_edt);
        travellerContainer=(LinearLayout)findViewById(R.id.bus_traveller_info_layout);
        // Prefills the contact fields from the stored retailer profile; a missing key gives an
        // empty field.
        phoneField.setText(prefs.getString("ret_phone", ""));
        emailField.setText(prefs.getString("ret_email",""));
        // Refreshes the balance on the recharge fragment only when that fragment has a live
        // instance.
        RechargesFragment2 frag=RechargesFragment2.instance;
        if(frag!=null)
        {
            frag.fetchBalance();
        }

        // This is the same list held by the seat layout screen; without that screen (the app was
        // restarted here) this one closes. One form is built per selected seat.
        if(BusSeatLayoutActivity.instance==null){
            finish();
            return;
        }
        seats=BusSeatLayoutActivity.instance.selectedSeats;
        int len=seats.size();
        for(int i=0;i<len;i++)
        {
        // Inflated without a parent; it is attached later by travellerContainer.addView.
        View view =inflater.inflate(R.layout.traveller_form_layout,null,false);
            final TextView countView=(TextView)view.findViewById(R.id.traveller_count_tv);
            final RadioGroup titleGroup=(RadioGroup)view.findViewById(R.id.traveller_title_rg);
            final EditText nameEdit=(EditText)view.findViewById(R.id.traveller_fullname_edt);
            final EditText ageEdit=(EditText)view.findViewById(R.id.traveller_age_edt);
            final RadioButton mrButton=(RadioButton)view.findViewById(R.id.traveller_radio_mr);
            final RadioButton mrsButton=(RadioButton)view.findViewById(R.id.traveller_radio_mrs);
            final RadioButton missButton=(RadioButton)view.findViewById(R.id.traveller_radio_miss);
            // A ladies seat cannot take the "Mr" title
            if(seats.get(i).getIsLadiesSeat().equalsIgnoreCase("true"))
            {
                mrButton.setEnabled(false);
                // The title listener is attached only further down, so checking Miss here does not
                // run it; the text colours are set by hand to match.
                missButton.setChecked(true);
                mrButton.setTextColor(Color.parseColor("#2D4C9C"));
                mrsButton.setTextColor(Color.parseColor("#2D4C9C"));
                missButton.setTextColor(Color.parseColor("#ffffff"));

            }
            // Numbering is one-based: the seat at index 0 is labelled "Passenger 1 Details".
            countView.setText("Passenger "+(i+1)+" Details");
            // The checked title gets white text and the other two get blue. The else branch covers
            // Miss and any other id.
            titleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if(checkedId==R.id.traveller_radio_mr)
                    {
                        mrButton.setTextColor(Color.parseColor("#ffffff"));
                        mrsButton.setTextColor(Color.parseColor("#2D4C9C"));
                        missButton.setTextColor(Color.parseColor("#2D4C9C"));
                    }
                    else
                    if(checkedId==R.id.traveller_radio_mrs)
                    {
                        mrButton.setTextColor(Color.parseColor("#2D4C9C"));
                        mrsButton.setTextColor(Color.parseColor("#ffffff"));
                        missButton.setTextColor(Color.parseColor("#2D4C9C"));

                    }
                    else
                    {
                        mrButton.setTextColor(Color.parseColor("#2D4C9C"));
                        mrsButton.setTextColor(Color.parseColor("#2D4C9C"));
                        missButton.setTextColor(Color.parseColor("#ffffff"));
                    }

                }
            });
            // Odd indexes get the gray background, so the second, fourth and later even-numbered
            // passengers are shaded.
            if(i%2==1)
                view.setBackgroundResource(R.drawable.plan_item_selector_gray);
            TravellerViews ttv=new TravellerViews();
            ttv.ageField=ageEdit;
            ttv.countView=countView;
            ttv.titleGroup=titleGroup;
            ttv.nameField=nameEdit;
            travellers.add(ttv);
            travellerContainer.addView(view);
        }
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both are reset on every click so a failed earlier attempt does not leave stale
                // passengers or a stale flag.
                valid=true;
                passengers=new JSONArray();
                try
                {
                    String phone=phoneField.getText().toString();
                    String email=emailField.getText().toString();
                    // Phone is checked before email, and only the first failing field shows an
                    // error. The traveller forms are read only when both pass.
                    if(!AppUtils.isValidMobile(phone))
                    {
                        phoneField.setError("Invalid Phone No");
                        phoneField.requestFocus();
                        valid=false;
                    }
                    else
                    if(!AppUtils.isValidEmail(email))
                    {
                        emailField.setError("Invalid Email");
                        emailField.requestFocus();
                        valid=false;
                    }
                    else
                    {
                        for(TravellerViews tv:travellers)
                        {

                            JSONObject pass=new JSONObject();
                            pass.put("IdNumber", JSONObject.NULL);
                            pass.put("IdType",JSONObject.NULL);
                            // Only the first object built becomes the lead passenger. Its Address
                            // joins the one-way search's cities, e.g. fromCity "A" and toCity "B"
                            // give "A-B".
                            if(passengers.length()==0) {
                                pass.put("LeadPassenger", true);
                                String address=BusOnewayActivity.activeInstance.fromCity+"-"+BusOnewayActivity.activeInstance.toCity;
                                pass.put("Address", address);
                            }
                            else
                            pass.put("LeadPassenger",false);
                            // Zero-based position, so three travellers get PassengerId 0, 1 and 2.
                            pass.put("PassengerId",passengers.length());
                            // With no title checked, none of the branches match and Title and
                            // Gender are left out of the object.
                            int id=tv.titleGroup.getCheckedRadioButtonId();
                            if(id==R.id.traveller_radio_mr)
                            {
                                pass.put("Title","Mr");
                                // Gender is 1 for Mr and 2 for both Mrs and Miss.
                                pass.put("Gender",1);

                            }
                            else
                                if(id==R.id.traveller_radio_mrs)
                                {
                                    pass.put("Title","Mrs");
                                    pass.put("Gender",2);
                                }
                            else
                                if(id==R.id.traveller_radio_miss)
                                {
                                    pass.put("Title","Miss");
                                    pass.put("Gender",2);
                                }
                            String fullName=tv.nameField.getText().toString();
                            // Names of three or more characters pass. The break stops at the first
                            // bad form, so focus stays on it and no request is sent.
                            if(fullName.length()<3)
                            {
                                tv.nameField.setError("Name must be above 3 characters in length");
                                tv.nameField.requestFocus();
                                valid=false;
                                break;
                            }
                            // Splits on single spaces. "First Middle Last" gives FirstName "First"
                            // and LastName "Last"; a one-word name fills both fields with that
                            // word.
                            String names[]=fullName.split(" ");
                            pass.put("FirstName",names[0]);
                            pass.put("LastName",names[names.length-1]);
                            // Empty or non-numeric text leaves age at 0, which the check below
                            // then rejects.
                            int age=0;
                            try
                            {
                                age=Integer.parseInt(tv.ageField.getText().toString());
                            }
                            catch (Exception e)
                            {         }
                            if(age<1)
                            {
                                tv.ageField.setError("Enter "+fullName+"'s age");
                                tv.ageField.requestFocus();
                                valid=false;
                                break;
                            }
                            // The same contact email and phone are copied onto every passenger.
                            pass.put("Age",age);
                            pass.put("Email",email);
                            pass.put("Phoneno",phone);
                            // The seat index is passengers.length(), which equals this traveller's
                            // position, because exactly one object is added per loop pass and any
                            // failed check breaks out first. Travellers and seats must therefore
                            // stay in the same order. Each seat's getSeatJson() string is parsed
                            // as a JSON object.
                            pass.put("Seat",new JSONObject(seats.get(passengers.length()).getSeatJson()));

                            passengers.put(pass);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while building the passengers, such as a bad seat JSON string
                    // or a missing one-way instance, cancels the request and shows a message with
                    // empty text.
                    valid=false;
                    AppUtils.showMessage("", BusTravellerInfoActivity.this);
                }
                // The keyboard is hidden and the request is sent only when every check above
                // passed.
                if(valid) {
                    AppUtils.hideKeyboard(getCurrentFocus(), BusTravellerInfoActivity.this);
                    blockSeats();
                }
            }
        });
        // Hides any keyboard opened when the screen first appears.
        AppUtils.hideKeyboard(getCurrentFocus(), this);
    }
    /**
     * Rebuilt on each proceed click and read by blockSeats as the Passengers field.
     */
    JSONArray passengers=new JSONArray();
    boolean valid=true;
    public void blockSeats()
    {
        // A JSONException here is swallowed, so the request would still be sent with whatever
        // fields were already added.
        JSONObject blockSeatPost=new JSONObject();
        try
        {
            blockSeatPost.put("method","BlockSeats");
            blockSeatPost.put("ResultIndex",BusSeatLayoutActivity.instance.busItem.getResultIndex());
            blockSeatPost.put("BPointId",BusBoardingPointsActivity.instance.selectedPoint.getPointId());
            // DPointId is always sent as the constant 1.
            blockSeatPost.put("DPointId",1);
            blockSeatPost.put("Passengers",passengers);
            blockSeatPost.put("TraceId",BusOnewayActivity.activeInstance.traceId);
            // User id and key come from preferences and default to "0" when absent.
            blockSeatPost.put("uId",prefs.getString("ret_id","0"));
            blockSeatPost.put("uKey",prefs.getString("retkey", "0"));
        } catch (JSONException e) {
            // TODO: handle exception
        }
        // The task posts the request body; its result string arrives through the listener set
        // next.
        DeflatePostTask dpt=new DeflatePostTask(blockSeatPost,this,"Bus","Blocking Seats...");
        dpt.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject res=new JSONObject(result);
                    // TxnId is stored before the price check, so it is kept even when the prices
                    // changed and the screen does not move on.
                    if(res.getInt("ResultStatus")==1)
                    {
                        txnId=res.getString("TxnId");
                        boolean changed= res.getBoolean("IsPriceChanged");

                        // When prices changed, the user sees a message and stays here; the review
                        // screen is not opened.
                        if(changed)
                        {
                            String msg="Selected Seat Prices are changed, Please select other Operator/Seats";
                            AppUtils.showMessage(msg, BusTravellerInfoActivity.this);
                        }
                        else {
                            //Success
                            startActivity(new Intent(BusTravellerInfoActivity.this, BusReviewBookingActivity.class));

                        }
                    }
                    else
                    {
                        // Any status other than 1 shows the server's ErrorMessage.
                        AppUtils.showMessage(res.getString("ErrorMessage"),BusTravellerInfoActivity.this);
                    }
                } catch (Exception e) {
                    // A response that is not JSON, or lacks an expected key, ends here with an
                    // empty message.
                    AppUtils.showMessage("", BusTravellerInfoActivity.this);
                }
            }
        });
        // Runs on the shared thread pool instead of the default serial executor, so it does not
        // queue behind other AsyncTasks.
        dpt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Holds one form's input views so the proceed handler can read each traveller's values in seat
     * order.
     */
    static class TravellerViews{
        RadioGroup titleGroup;
        TextView countView;
        EditText ageField,nameField;

    }

}
