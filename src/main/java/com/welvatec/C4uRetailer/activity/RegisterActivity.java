/*
 * Collects a retailer's sign-up details from a form, checks them on the device, and sends them to
 * a server as a JSON request that runs in the background. onCreate binds the form fields and the
 * state picker. The sign-up button's click handler then validates the fields in a fixed order and
 * stops at the first failure. Only when every check passes does signUp build the request and start
 * DeflatePostTask. Its result listener reads the reply, and on success clears the form and opens
 * email verification; otherwise it shows a message. The state list filled in onCreate is shared by
 * the picker's adapter and the validation step.
 */
package com.welvatec.C4uRetailer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.CityArrayAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    EditText mobileEdit, emailEdit, shopNameEdit, nameEdit, doorNoEdit, cityEdit, pincodeEdit;
    AutoCompleteTextView stateEdit;
    CheckBox acceptCheckBox;

    Button signupButton;

    /**
     * The fixed set of state and union territory names. onCreate copies them into stateList, which
     * both feeds the suggestions and decides whether a typed state is accepted.
     */
    String[] stateNames = {
            "Andhra Pradesh",
            "Arunachal Pradesh",
            "Assam",
            "Bihar",
            "Chhattisgarh",
            "Goa",
            "Gujarat",
            "Haryana",
            "Himachal Pradesh",
            "Jammu and Kashmir",
            "Jharkhand",
            "Karnataka",
            "Kerala",
            "Madhya Pradesh",
            "Maharashtra",
            "Manipur",
            "Meghalaya",
            "Mizoram",
            "Nagaland",
            "Odisha",
            "Punjab",
            "Rajasthan",
            "Sikkim",
            "Tamil Nadu",
            "Telangana",
            "Tripura",
            "Uttarakhand",
            "Uttar Pradesh",
            "West Bengal",
            "Andaman and Nicobar Islands",
            "Chandigarh",
            "Dadra and Nagar Haveli",
            "Daman and Diu",
            "Delhi",
            "Lakshadweep",
            "Puducherry",
    };

    /**
     * Rebuilt in onCreate. Validation uses contains, so a state passes only when the text matches
     * an entry exactly, including case and spacing: "Kerala" passes but "kerala" or "Kerala "
     * fails.
     */
    ArrayList<String> stateList = new ArrayList<>();

    /**
     * Builds an intent that starts this screen. FLAG_ACTIVITY_CLEAR_TOP means that if this
     * activity is already in the task, the activities above it are closed rather than a second
     * copy being stacked on top.
     */
    public static Intent createIntent(Context context) {
        Intent i = new Intent(context, RegisterActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    /**
     * Called only from the button handler, after every field check has passed. Hides the keyboard
     * and packs the values under the server's key names, with "method" set to "SignUp". It then
     * runs the post on the thread pool executor so the UI thread is not blocked, and the reply
     * arrives later in the listener. email and phone are final so the listener can hand them to
     * the verification screen.
     */
    public void signUp(final String name, final String email, final String phone, final String doorNo,
                       final String city, final String state, final String pincode, final String businessStr) {
        AppUtils.hideKeyboard(getCurrentFocus(), this);
        JSONObject requestObject = new JSONObject();
        try {
            requestObject.put("method", "SignUp");
            requestObject.put("fName", name);
            requestObject.put("emailId", email);
            requestObject.put("phNum", phone);
            requestObject.put("drno", doorNo);
            requestObject.put("city", city);
            requestObject.put("state", state);
            requestObject.put("pincode", pincode);
            requestObject.put("shopName", businessStr);
        } catch (JSONException ex) {
        }
        DeflatePostTask task = new DeflatePostTask(requestObject, RegisterActivity.this, "AF");
        // The listener is registered before the task is started below, so it is in place whenever
        // the reply comes back.
        task.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String message) {
                try {
                    JSONObject outputObject = new JSONObject(message);
                    // The reply must parse as JSON with ResultStatus 1 before Result is read. A
                    // missing key or malformed JSON throws and lands in the catch below. For
                    // example, {"ResultStatus":1,"Result":"Success"} takes the success branch
                    // because the comparison ignores case.
                    if (outputObject.getInt("ResultStatus") == 1) {
                        String resultStr = outputObject.getString("Result");
                        if (resultStr.equalsIgnoreCase("success")) {
                            // Email and phone come from the method's parameters, not the fields,
                            // so they are still available after the form is cleared. Clearing
                            // means the submitted values are not left on the form.
                            Intent intent = EmailVerifyActivity.newIntent(RegisterActivity.this);
                            intent.putExtra("uEmail", email);
                            intent.putExtra("uPhone", phone);
                            emailEdit.setText("");
                            mobileEdit.setText("");
                            shopNameEdit.setText("");
                            nameEdit.setText("");
                            doorNoEdit.setText("");
                            cityEdit.setText("");
                            stateEdit.setText("");
                            pincodeEdit.setText("");
                            AppUtils.showMessageAndOpenIntent("Registered successfully, Login Password has been send to your Mobile and also " +
                                    "verify Email-Id by the code received to your Email", RegisterActivity.this, intent, true);
                        } else if (resultStr.equalsIgnoreCase("exists")) {
                            // "exists" covers either the email or the mobile number already being
                            // registered. The fields are left filled so the user can change them
                            // and try again.
                            AppUtils.showMessage("Email-Id or Mobile Number already registered with us! " +
                                    "Please use forgot password to know your password", RegisterActivity.this);
                        } else if (resultStr.equalsIgnoreCase("invalid")) {
                            AppUtils.showMessage("Invalid Data (Note: Special characters are not allowed " +
                                    "in Name, Business Name and Address Fields)", RegisterActivity.this);
                        } else {
                            // A Result text other than the three known ones, a ResultStatus other
                            // than 1, and any exception while reading the reply all end in this
                            // same showMessage call.
                            AppUtils.showMessage("", RegisterActivity.this);
                        }
                    } else {
                        AppUtils.showMessage("", RegisterActivity.this);
                    }
                } catch (Exception ex) {
                    AppUtils.showMessage("", RegisterActivity.this);
                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This and the other lifecycle overrides below only delegate to the superclass and add no
     * behaviour of their own.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        signupButton = (Button) findViewById(R.id.register_signup_btn);
        mobileEdit = (EditText) findViewById(R.id.register_mobile_edt);
        emailEdit = (EditText) findViewById(R.id.register_email_edt);
        shopNameEdit = (EditText) findViewById(R.id.register_shopname_edt);
        nameEdit = (EditText) findViewById(R.id.register_name_edt);
        doorNoEdit = (EditText) findViewById(R.id.register_doorNo_edt);
        cityEdit = (EditText) findViewById(R.id.register_city_edt);
        pincodeEdit = (EditText) findViewById(R.id.register_pincode_edt);
        stateEdit = (AutoCompleteTextView) findViewById(R.id.register_state_edt);
        acceptCheckBox = (CheckBox) findViewById(R.id.register_accept_checkbox);

        // Reassigned here, replacing the field's initial list, so the adapter and the contains
        // check below both work on the same freshly filled list.
        stateList = new ArrayList<>();
        Collections.addAll(stateList, stateNames);

        stateEdit.setAdapter(new CityArrayAdapter(RegisterActivity.this, R.layout.name_item, stateList));
        // A threshold of 1 shows suggestions after a single typed character instead of the default
        // two.
        stateEdit.setThreshold(1);

        // Checks run in this order and stop at the first failure, which gets focus and an inline
        // error. For example, a 2-character name is reported even if the email is also invalid.
        // Lengths are measured on the raw text, so spaces count: a name of "Al " passes the
        // 3-character check.
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailEdit.getText().toString();
                String mobile = mobileEdit.getText().toString();
                String business = shopNameEdit.getText().toString();
                String name = nameEdit.getText().toString();
                String door = doorNoEdit.getText().toString();
                String city = cityEdit.getText().toString();
                String state = stateEdit.getText().toString();
                String pincode = pincodeEdit.getText().toString();
                if (name.length() < 3) {
                    nameEdit.requestFocus();
                    nameEdit.setError("Name should't be less than 3 chars");
                } else if (business.length() < 3) {
                    shopNameEdit.requestFocus();
                    shopNameEdit.setError("Business Name should't be less than 3 chars");
                } else if (!AppUtils.isValidEmail(email)) {
                    emailEdit.requestFocus();
                    emailEdit.setError("Invalid Email Id");
                } else if (!AppUtils.isValidMobile(mobile)) {
                    mobileEdit.requestFocus();
                    mobileEdit.setError("Invalid Phone Number");
                } else if (door.length() < 1) {
                    doorNoEdit.requestFocus();
                    doorNoEdit.setError("Door Number should't be empty");
                } else if (city.length() < 1) {
                    cityEdit.requestFocus();
                    cityEdit.setError("City Name should't be empty");
                } else if (state.length() < 1 || !stateList.contains(state)) {
                    stateEdit.requestFocus();
                    stateEdit.setError("Please enter a valid state name");
                } else if (pincode.length() < 1) {
                    pincodeEdit.requestFocus();
                    pincodeEdit.setError("Pincode should't be empty");
                } else if (!acceptCheckBox.isChecked()) {
                    AppUtils.showMessage("Please Accept Terms and Conditions", RegisterActivity.this);
                } else {
                    // Values are passed exactly as typed. Parameter order is name, email, mobile,
                    // door, city, state, pincode, business, so the shop name goes last even though
                    // it is checked second.
                    signUp(name, email, mobile, door, city, state, pincode, business);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Public with a single View parameter, the signature Android needs for a click handler named
     * in a layout's onClick attribute. Shows the numbered terms clauses, separated by blank lines,
     * through AppUtils.showMessage.
     */
    public void showTerms(View view) {
        AppUtils.showMessage("Terms and Conditions" + "\n\n" +
                "1.By Clicking the Checkbox, you agree to be bound by the single-sign-on ID (hereinafter SSOID) terms and conditions set forth below as well as by the service-specific terms and conditions applicable to each PayKiosk Service." + "\n\n" +
                "2.These T&Cs shall also include any additional or modified terms and conditions in relation to the SSOID or any additional or modified service-specific terms and conditions in relation to any PayKiosk Service or any future service that may be offered by PayKiosk on the PayKiosk Platform." + "\n\n" +
                "3.We will save your Personal data as for the reference purpose only. We will not share your details to any others.Your data will be Secure and confidential with us." + "\n\n" +
                "4.Your PayKiosk account will be Permanently blocked " +
                "in case of any Fraud transaction or Unauthorized transaction." +
                "\n\n" + "5. It is your responsibility not to share your Login details to others. We are not responsible in that case." +
                "" +
                "PayKiosk never ask you for OTP or Password." +
                "We will never call for OTP." +
                "\n\n" + "6.We are not responsible for your Communication Policy " +
                "By accepting the T&Cs, you accept the following: " +
                "PayKiosk may send alerts to the mobileStr phone number provided by You while registering with the PayKiosk Platform and on any updated mobileStr number subsequently provided by You on the PayKiosk Platform, or via e-mail or push notifications." +
                "Customer receiving any message relating to the travel itinerary information, booking confirmation, modification to a ticket, cancellation of ticket, change in bus schedule, delay, and/or rescheduling from PayKiosk and/or the SMS/e-mail service provider." +
                "\n\n" + "7.Bank Transfer Usage Limits & Fees\n The fee to transfer money to the bank account will depend up on the amount of the transaction. And More https://retailer.paykiosk.example/conditions.", this);
    }
}
