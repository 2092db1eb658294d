/*
 * Shows a form for registering a new dealer, checks the entered fields and sends them to the
 * server as an "AddDealer" request. onCreateView loads the "C4UR" preferences and inflates the
 * layout, and onActivityCreated then looks up the inputs and wires the register button, so the two
 * must run in that order. A click runs the field checks and, if all pass, calls registerDealer.
 * registerDealer builds a JSON body, posts it with DeflatePostTask on a background executor and
 * handles the reply in a listener that clears the form or shows an error message.
 */
package com.welvatec.C4uRetailer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDealerFragment extends UiQueueFragment {

    /**
     * Set in onCreateView and read in onActivityCreated; cleared in onDestroyView because this
     * retained instance outlives each view it inflates.
     */
    private View rootView;
    EditText mobileEdit, emailEdit, shopNameEdit, nameEdit, addressEdit, percentageEdit;

    Button registerButton;
    /**
     * Supplies the retailer's own percentage limit ("ret_percentage") and the "ret_id" and
     * "retkey" values sent with each request.
     */
    SharedPreferences prefs;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView is non-null here only because the fragment lifecycle calls onCreateView before
        // onActivityCreated.
        registerButton = (Button) rootView.findViewById(R.id.addDealer_register_btn);

        mobileEdit = (EditText) rootView.findViewById(R.id.addDealer_mobile_edt);
        emailEdit = (EditText) rootView.findViewById(R.id.addDealer_email_edt);
        shopNameEdit = (EditText) rootView.findViewById(R.id.addDealer_shopname_edt);
        nameEdit = (EditText) rootView.findViewById(R.id.addDealer_name_edt);
        addressEdit = (EditText) rootView.findViewById(R.id.addDealer_address_edt);
        percentageEdit = (EditText) rootView.findViewById(R.id.addDealer_percentage_edt);


        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                String email = emailEdit.getText().toString();
                String mobile = mobileEdit.getText().toString();
                String shopName = shopNameEdit.getText().toString();
                String name = nameEdit.getText().toString();
                String address = addressEdit.getText().toString();
                String percent = percentageEdit.getText().toString();
                // With no stored value the limit is "0", so any positive dealer percentage fails
                // the check further down and only "0" passes.
                String ret_percent = prefs.getString("ret_percentage", "0");
                // The checks form one else-if chain, so only the first failing field gets focus
                // and an error, in this order: name, business name, email, mobile, percentage,
                // address. For example, if both name and email are bad, only the name field is
                // flagged.
                if (name.length() < 3) {
                    nameEdit.requestFocus();
                    nameEdit.setError("Name should't be less than 3 chars");
                } else if (shopName.length() < 3) {
                    shopNameEdit.requestFocus();
                    shopNameEdit.setError("Business Name should't be less than 3 chars");
                } else if (!AppUtils.isValidEmail(email)) {
                    emailEdit.requestFocus();
                    emailEdit.setError("Invalid Email Id");
                } else if (!AppUtils.isValidMobile(mobile)) {
                    mobileEdit.requestFocus();
                    mobileEdit.setError("Invalid Phone Number");
                } else if (percent.length() < 1) {
                    percentageEdit.requestFocus();
                    percentageEdit.setError("Should't Be empty");
                } else if (!AppUtils.isDecimal(percent)) {
                    percentageEdit.requestFocus();
                    percentageEdit.setError("Invalid percentage");
                } else if (Float.parseFloat(ret_percent) < Float.parseFloat(percent)) {
                    percentageEdit.requestFocus();
                    percentageEdit.setError("Dealer's percentage(" + percent + "%) should be less than your percentage(" + ret_percent + "%)");
                } else if (address.length() < 1) {
                    addressEdit.requestFocus();
                    addressEdit.setError("Address should't be empty");
                } else {
                    registerDealer(name, email, mobile, address, shopName, percent);
                }
            }
        });


    }


    public void registerDealer(String fName, String emailId, String phNum, String address, String shopName, String percent) {
        // Hides the soft keyboard before the request is sent.
        AppUtils.hideKeyboard(getView(), getActivity());
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("method", "AddDealer");
            dataObj.put("fName", fName);
            dataObj.put("emailId", emailId);
            dataObj.put("phNum", phNum);
            dataObj.put("address", address);
            dataObj.put("shopName", shopName);
            dataObj.put("percent", percent);
            // The user id and key come from preferences, with "0" sent for any key that is not
            // stored.
            dataObj.put("uId", prefs.getString("ret_id", "0"));
            dataObj.put("uKey", prefs.getString("retkey", "0"));
        } catch (JSONException je) {

        }


        // The task posts dataObj and hands the raw reply string to the listener set below.
        DeflatePostTask task = new DeflatePostTask(dataObj, getActivity(), "AF");
        task.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try {
                    // A success needs ResultStatus 1 and a Result text, compared without regard to
                    // case. A reply that is not JSON or lacks either key throws, and the catch
                    // below shows the generic message.
                    JSONObject res = new JSONObject(result);
                    if (res.getInt("ResultStatus") == 1) {
                        String adSt = res.getString("Result");
                        if (adSt.equalsIgnoreCase("success")) {
                            // Empties every input so the form is ready for the next dealer.
                            emailEdit.setText("");
                            mobileEdit.setText("");
                            shopNameEdit.setText("");
                            nameEdit.setText("");
                            addressEdit.setText("");
                            percentageEdit.setText("");
                            AppUtils.showMessage("Registered successfully, Login Password has been send to Dealer's Mobile", getActivity());
                            // MainActivity.instance is a static reference, so the null check skips
                            // navigation when no activity instance is set.
                            MainActivity ma = MainActivity.instance;
                            if (ma != null) ma.showFragment(9, true);

                        } else if (adSt.equalsIgnoreCase("exists")) {
                            AppUtils.showMessage("Email-Id or Mobile Number already registered with us!", getActivity());
                        } else if (adSt.equalsIgnoreCase("invalid")) {
                            AppUtils.showMessage("Invalid Data (Note: Special characters are not allowed in Name, Business Name and Address Fields)", getActivity());
                        } else {
                            AppUtils.showMessage("", getActivity());
                        }
                    } else {
                        AppUtils.showMessage("", getActivity());
                    }
                } catch (Exception e) {
                    AppUtils.showMessage("", getActivity());
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The fragment object survives configuration changes, but its view is still recreated,
        // which is why onActivityCreated rebinds every field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_add_dealer, container, false);
        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the old view hierarchy so the retained fragment does not keep it alive.
        rootView = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
