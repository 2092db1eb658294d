/*
 * Collects a prepaid mobile recharge and passes it to
 * RechargesFragment.instance.showConfirmDialog. The inputs are an operator chosen from a dialog, a
 * mobile number typed or taken from a contact, and an amount. loadOperators copies two
 * MainActivity code-to-name maps, one for top-up and one for the special recharge type, into
 * topupOperatorMap and dataOperatorMap. The dialog lists names from the top-up map only. For TATA
 * DOCOMO and BSNL a radio group offers a choice of recharge type, and submitRecharge uses the
 * checked button to pick which map turns the name back into a code.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.BrowsePlansActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MobileFragment extends CallbackFragment {

    /**
     * Set to the fragment in onCreateView so other classes can reach the live form.
     */
    public static MobileFragment instance;
    Button operatorButton, proceedButton, contactsButton, browsePlansButton;
    public EditText mobileEditText, amountEditText;
    /**
     * operatorCode starts empty, and if a later lookup in submitRecharge finds no match it keeps
     * the last code found.
     */
    String mobileNumber, amount, operatorCode = "", selectedOperator = "";
    ArrayList<String> operatorNames;
    RadioGroup rechargeTypeGroup;
    SharedPreferences prefs;
    /**
     * Makes loadOperators build the operator list only on its first call; later calls just refresh
     * the radio group.
     */
    boolean firstLoad = true;
    HashMap<String, String> topupOperatorMap = new HashMap<>();
    HashMap<String, String> dataOperatorMap = new HashMap<>();

    /**
     * Stops at the first failing check, in this order: number format, empty amount, amount below
     * 1, operator still on its placeholder. Example: amount "0" passes the empty check and is then
     * rejected with the Rs.1 message.
     */
    private boolean validateInput() {
        mobileNumber = mobileEditText.getText().toString();
        amount = amountEditText.getText().toString();
        selectedOperator = operatorButton.getText().toString();

        if (!AppUtils.isValidMobile(mobileNumber)) {
            mobileEditText.requestFocus();
            mobileEditText.setError("Not a valid Phone Number");
            return false;
        } else if (amount.length() == 0) {
            amountEditText.requestFocus();
            amountEditText.setError("Amount should't be empty");
            return false;
        } else if (Integer.parseInt(amount) <= 0) {
            amountEditText.requestFocus();
            amountEditText.setError("Amount should't be less than Rs.1");
            return false;
        } else if (!selectedOperator.equalsIgnoreCase("Mobile Operator")) {
            return true;
        } else {
            AppUtils.showMessage("Select a mobile operator", getActivity());
            return false;
        }
    }

    /**
     * Both maps are merged on every call, so codes fetched later are added to the entries already
     * there.
     */
    public void loadOperators() {
        topupOperatorMap.putAll(MainActivity.instance.prepaidOperators);
        dataOperatorMap.putAll(MainActivity.instance.prepaidSpecialOperators);

        if (firstLoad) {
            operatorNames = new ArrayList<>(topupOperatorMap.values());
            Collections.sort(operatorNames);
            operatorButton.setText("Mobile Operator");
            firstLoad = false;
        } else {
            // On a repeat load, the current button text decides whether the radio group shows. For
            // other operators it is hidden and reset to its first button, so an earlier choice
            // does not carry over.
            selectedOperator = operatorButton.getText().toString();
            // only these operators offer a choice of recharge type
            if (selectedOperator.equalsIgnoreCase("TATA DOCOMO") || selectedOperator.equalsIgnoreCase("BSNL")) {

                rechargeTypeGroup.setVisibility(View.VISIBLE);
            } else {
                rechargeTypeGroup.setVisibility(View.GONE);
                RadioButton rb = (RadioButton) rechargeTypeGroup.getChildAt(0);
                rb.setChecked(true);
            }
        }
    }

    /**
     * Runs only after validateInput has confirmed an operator. With the top-up radio checked the
     * top-up map is searched, and with any other button the special map. If names repeat, the last
     * match in HashMap order wins.
     */
    public void submitRecharge() {
        String operator = operatorButton.getText().toString();

        if (rechargeTypeGroup.getCheckedRadioButtonId() == R.id.tab1_radio_topup) {
            for (Map.Entry<String, String> entry : topupOperatorMap.entrySet()) {
                if (entry.getValue().equals(operator)) {
                    operatorCode = entry.getKey();
                }
            }
        } else {
            for (Map.Entry<String, String> entry : dataOperatorMap.entrySet()) {
                if (entry.getValue().equals(operator)) {
                    operatorCode = entry.getKey();
                }
            }
        }

        // The checked radio id is passed on as the recharge type, and the four empty strings fill
        // parameters a mobile recharge does not use.
        RechargesFragment.instance.showConfirmDialog(operator, rechargeTypeGroup.getCheckedRadioButtonId(),
                amountEditText.getText().toString(), mobileEditText.getText().toString(), operatorCode, "",
                "", "", "", "Mobile");
    }

    /**
     * Restoring the placeholder means a new operator must be picked before validateInput passes;
     * the radio group keeps its state.
     */
    public void resetForm() {
        mobileEditText.setText("");
        amountEditText.setText("");
        operatorButton.setText("Mobile Operator");
        if (amountEditText != null && mobileEditText != null) {
            amountEditText.clearFocus();
            mobileEditText.requestFocus();
        }
    }

    /**
     * The null check covers calls made before the views are bound; once visible, focus moves from
     * amount to number and the keyboard is toggled with SHOW_FORCED.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            if (amountEditText != null && mobileEditText != null) {
                amountEditText.clearFocus();
                mobileEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInputFromWindow(mobileEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
    }

    /**
     * operatorNames must have been built by loadOperators. Each pick checks the first radio
     * button, and the group is shown only for TATA DOCOMO or BSNL.
     */
    public void showOperatorDialog() {
        AppUtils.hideKeyboard(getView(), getActivity());
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, operatorNames);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.operatorSelectMsg))
                .setAdapter(operatorAdapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int position) {
                                selectedOperator = operatorNames.get(position);
                                operatorButton.setText(selectedOperator);
                                if (selectedOperator.equalsIgnoreCase("TATA DOCOMO") || selectedOperator.equalsIgnoreCase("BSNL")) {

                                    rechargeTypeGroup.setVisibility(View.VISIBLE);
                                    RadioButton rb = (RadioButton) rechargeTypeGroup.getChildAt(0);
                                    rb.setChecked(true);
                                } else {
                                    rechargeTypeGroup.setVisibility(View.GONE);
                                    RadioButton rb = (RadioButton) rechargeTypeGroup.getChildAt(0);
                                    rb.setChecked(true);
                                }
                                dialog.dismiss();
                            }
                        }
                );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reads the contact picked after contactsButton: any result carrying a data URI is queried for
     * the phone number column, and only the first row is used.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                Cursor c = null;
                try {
                    c = getActivity().getContentResolver().query(uri,
                            new String[]{
                                    ContactsContract.CommonDataKinds.Phone.NUMBER
                            },
                            null, null, null);
                    if (c != null && c.moveToFirst()) {
                        String number = c.getString(0);
                        // Strips spaces, parentheses and dashes, then keeps the last ten
                        // characters. Example: "+91 98765-43210" becomes "+919876543210" (13
                        // characters), then "9876543210". Anything shorter than ten after
                        // stripping shows a toast and leaves the field unchanged.
                        number = number.replaceAll("\\s+", "").replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "");
                        if (number.length() >= 10) {
                            // keep the last ten digits, dropping any country prefix
                            number = number.substring(number.length() - 10);
                            mobileEditText.setError(null);
                            // Clearing and then appending leaves the cursor after the inserted
                            // number.
                            mobileEditText.setText("");
                            mobileEditText.append(number);
                        } else {
                            Toast.makeText(getActivity(), "Invalid Mobile Number", Toast.LENGTH_LONG).show();
                        }
                    }
                } finally {
                    // The cursor is closed whether or not reading it threw.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        instance = this;
        View preRechargeView = inflater.inflate(R.layout.fragment_mobile, container, false);
        contactsButton = (Button) preRechargeView.findViewById(R.id.tab1_contactImg);
        mobileEditText = (EditText) preRechargeView.findViewById(R.id.tab1_mobilenumber);
        amountEditText = (EditText) preRechargeView.findViewById(R.id.tab1_amount);
        operatorButton = (Button) preRechargeView.findViewById(R.id.tab1_operators);
        browsePlansButton = (Button) preRechargeView.findViewById(R.id.tab1_browsePlansBtn);
        rechargeTypeGroup = (RadioGroup) preRechargeView.findViewById(R.id.tab1_rechargetyperadio);
        proceedButton = (Button) preRechargeView.findViewById(R.id.tab1_proceed);

        // Moves the cursor to the end of any text already in the field.
        mobileEditText.setSelection(mobileEditText.getText().length());
        // Operators load here only if both MainActivity maps have entries; otherwise operatorNames
        // stays null until loadOperators runs.
        if (MainActivity.instance.prepaidOperators.size() > 0 && MainActivity.instance.prepaidSpecialOperators.size() > 0) {
            loadOperators();
        }

        operatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null operatorNames throws here, and the catch, like the empty-list branch,
                // asks MainActivity to fetch the operators.
                try {
                    if (operatorNames.size() > 0) {
                        showOperatorDialog();
                    } else {
                        MainActivity.instance.fetchOperatorsList();
                    }
                } catch (Exception e) {
                    MainActivity.instance.fetchOperatorsList();
                }
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    submitRecharge();
                }
            }
        });

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets pickingContact on RechargesFragment before the picker starts; the result
                // for request code 1 arrives in onActivityResult.
                RechargesFragment.instance.pickingContact = true;
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                contactPickerIntent.setType("vnd.android.cursor.dir/phone_v2");
                startActivityForResult(contactPickerIntent, 1);
            }
        });

        browsePlansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RechargesFragment.instance.browsingPlans = true;
                selectedOperator = operatorButton.getText().toString();
                // The placeholder is sent as an empty string, so BrowsePlansActivity gets "" when
                // no operator was chosen.
                String operator = !selectedOperator.equalsIgnoreCase("Mobile Operator") ? selectedOperator : "";
                Intent i = new Intent(getActivity(), BrowsePlansActivity.class);
                i.putExtra("operator", operator);
                i.putExtra("isFrom", "Mobile");
                startActivity(i);
            }
        });

        return preRechargeView;
    }

}
