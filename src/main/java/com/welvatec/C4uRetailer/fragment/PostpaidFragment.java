/*
 * Runs the postpaid mobile bill tab: it collects a mobile number, an amount and an operator,
 * validates them, and passes them to RechargesFragment.instance.showConfirmDialog. Operator names
 * come from MainActivity.instance.postpaidOperators, a key-to-name map that loadOperators copies
 * into operatorMap. A sorted name list built on the first load feeds the picker dialog, and on
 * submit the chosen name is mapped back to its key by scanning the map's values. A contact picker
 * launched with request code 1 fills the mobile field through onActivityResult. onCreateView
 * stores the fragment it runs on in the static instance field.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.Activity;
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
import android.widget.Toast;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PostpaidFragment extends CallbackFragment {

    String mobileNumber,amount;
    Button operatorButton,proceedButton,contactButton;
    EditText mobileField,amountField;
    /**
     * Stays null until loadOperators runs for the first time; the operator button's click handler
     * catches that case and asks MainActivity to fetch operators.
     */
    ArrayList<String> operatorNames;
    public static PostpaidFragment instance;
    boolean firstLoad = true;
    /**
     * Operator key to display name; putAll only adds or overwrites entries and never clears the
     * map, so it grows across repeated loads.
     */
    HashMap<String,String> operatorMap = new HashMap<String,String>();
    /**
     * selectedKey starts empty and keeps its last value when submitPayment finds no name that
     * matches.
     */
    String selectedKey = "",selectedOperator="";
    SharedPreferences preferences;

    /**
     * Checks run in order and only the first failure is reported: "98765" fails the mobile check;
     * a valid number with amount "0" fails the third check; a valid number and amount with no
     * operator chosen fails the fourth. Returns true only when every check passes.
     */
    private boolean validateInput(){
        mobileNumber = mobileField.getText().toString();
        amount = amountField.getText().toString();
        selectedOperator = operatorButton.getText().toString();

        if (!AppUtils.isValidMobile(mobileNumber)) {
            mobileField.requestFocus();
            mobileField.setError("Not a valid Phone Number");
        } else if (amount.length() == 0) {
            amountField.requestFocus();
            amountField.setError("Amount should't be empty");
        }else if(Integer.parseInt(amount) <= 0){
            amountField.requestFocus();
            amountField.setError("Amount should't be less than Rs.1");
        }else if(selectedOperator.equalsIgnoreCase("Mobile Operator") || selectedOperator.equalsIgnoreCase("Postpaid Operator")){
            AppUtils.showMessage("Select a mobile operator",getActivity());
        }else return true;
        return false;
    }

    /**
     * Every call merges the activity's operators into operatorMap, but the sorted name list and
     * the placeholder label are set only on the first call. Names added by later calls are still
     * found by submitPayment but do not appear in the picker.
     */
    public void loadOperators(){
        operatorMap.putAll(MainActivity.instance.postpaidOperators);
        if(firstLoad) {
            operatorNames = new ArrayList<String>(operatorMap.values());
            Collections.sort(operatorNames);
            operatorButton.setText("Postpaid Operator");
            firstLoad = false;
        }
    }

    /**
     * Reverse lookup from the button's label to its key. If two keys share a name, the one
     * iterated last wins, because the loop does not stop at the first match.
     */
    public void submitPayment(){
        String operator = operatorButton.getText().toString();
        for(Map.Entry<String, String> operatorMapEntry: operatorMap.entrySet()){
            if(operatorMapEntry.getValue().equals(operator)) {
                selectedKey = operatorMapEntry.getKey();
            }
        }
        // The 0 and the empty strings fill confirm-dialog parameters that a postpaid payment does
        // not use, and "Postpaid" tags the payment type.
        RechargesFragment.instance.showConfirmDialog(operatorButton.getText().toString(), 0, amountField.getText().toString(), mobileField.getText().toString(),selectedKey,"","","","","Postpaid");
    }

    public void resetFields(){
        mobileField.setText("");
        amountField.setText("");
        operatorButton.setText("Postpaid Operator");
        if(amountField != null && mobileField != null) {
            amountField.clearFocus();
            mobileField.requestFocus();
        }
    }

    public void showOperatorDialog(){
        // The adapter and the click handler share operatorNames, so the position "which" maps
        // straight to the name shown at that row.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, operatorNames);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(getActivity().getResources().getString(R.string.postpaidoperatorSelectMsg)).setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedOperator = operatorNames.get(which);
                        operatorButton.setText(selectedOperator);
                        dialog.dismiss();
                        return;
                    }
                });
        builderSingle.create().show();
    }

    /**
     * Neither requestCode nor resultCode is checked; any result that carries a non-null data Uri
     * is treated as a picked contact.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(data!= null) {
            Uri contactData = data.getData();
            if(contactData != null){
                Cursor c = null;
                try {
                    // Reads only the generic DATA1 column of the picked row, which holds the
                    // number for phone rows.
                    c = getActivity().getContentResolver().query(contactData,
                            new String[] {ContactsContract.Data.DATA1},
                            null, null, null);

                    if (c != null && c.moveToFirst())
                    {
                        String phoneNumber = c.getString(0);
                        // Removes whitespace, parentheses and hyphens, so "(987) 654-3210" becomes
                        // "9876543210".
                        phoneNumber = phoneNumber.replaceAll("\\s+","");
                        phoneNumber = phoneNumber.replaceAll("\\(","");
                        phoneNumber = phoneNumber.replaceAll("\\)","");
                        phoneNumber = phoneNumber.replaceAll("-","");
                        // keep only the last 10 digits of the picked number
                        if(phoneNumber.length() >= 10) {
                            // For example "+919876543210" has length 13, so substring(3) keeps
                            // "9876543210" and the country prefix is dropped. Anything shorter
                            // than 10 characters shows a toast and leaves the field unchanged.
                            phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
                            mobileField.setText(phoneNumber);
                        }
                        else Toast.makeText(getActivity(), "Invalid Mobile Number", Toast.LENGTH_LONG).show();
                    }
                } finally {
                    // The finally block closes the cursor even when reading it throws.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }

    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){

        preferences = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        instance = this;
        View view = inflater.inflate(R.layout.fragment_postpaid, container, false);
        contactButton = (Button)view.findViewById(R.id.tab4_contactImg);
        mobileField = (EditText)view.findViewById(R.id.tab4_mobilenumber);
        amountField = (EditText)view.findViewById(R.id.tab4_amount);
        operatorButton = (Button)view.findViewById(R.id.tab4_operators);
        proceedButton = (Button)view.findViewById(R.id.tab4_proceed);

        // Operators load here only if the activity already has them; otherwise loadOperators has
        // to be called later, and until then operatorNames stays null.
        if((MainActivity.instance.postpaidOperators).size() > 0)
            loadOperators();

        // Opens the picker when names exist. When the list is empty or still null, the
        // NullPointerException is caught and both paths fall back to fetchOperatorsList.
        operatorButton.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            try{
                if(operatorNames.size() > 0){
                    showOperatorDialog();
                }else{
                    MainActivity.instance.fetchOperatorsList();
                }
            }catch (Exception e){
                MainActivity.instance.fetchOperatorsList();
            }
        }});

        proceedButton.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            if(validateInput())
                submitPayment();
        }});

        contactButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sets the flag on the parent recharge fragment before the picker activity starts.
                RechargesFragment.instance.pickingContact = true;
                Intent contactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                contactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(contactIntent, 1); // 1 CONTACT_PICK_REQUEST
            }
        });

        return view;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // setMenuVisibility can run before onCreateView, so the views are null-checked. When the
        // tab becomes visible, focus moves to the mobile field and the soft keyboard is forced
        // open.
        if(visible ) {
            if(amountField != null && mobileField != null) {
                amountField.clearFocus();
                mobileField.requestFocus();
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.toggleSoftInputFromWindow(mobileField.getApplicationWindowToken(),
                            InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
    }
}
