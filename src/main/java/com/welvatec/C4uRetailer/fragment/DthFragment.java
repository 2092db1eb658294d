/*
 * DTH recharge screen. It fills an operator picker from MainActivity's DTH operator map, collects
 * a customer id and an amount, and on proceed passes them with the matching operator code to
 * RechargesFragment.showConfirmDialog. The literal "DTH Operator" text on the operator button
 * stands for "nothing selected": loadOperators and clearInput set it, validation rejects it, and
 * the plan browser sends an empty operator in its place. Operator codes are not stored when an
 * operator is picked; they are looked up from the button text at submit time. The static
 * currentInstance exposes the live fragment.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.BrowsePlansActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DthFragment extends CallbackFragment {

    Button operatorButton, proceedButton, browsePlansButton;
    /**
     * Public, along with customerIdField, so code outside this class can read or fill the amount.
     */
    public EditText amountField;
    public EditText customerIdField;
    String customerId;
    String amount;
    /**
     * Filled by submitRecharge from the button text and keeps its previous value if no map entry
     * matches.
     */
    String operatorCode;

    SharedPreferences prefs;
    public static DthFragment currentInstance;

    /**
     * Guards the one-time build of operatorNames in loadOperators.
     */
    boolean pendingLoad = true;
    HashMap<String, String> operators = new HashMap<String, String>();
    ArrayList<String> operatorNames;

    /**
     * Checks in order the customer id, the amount's presence, a positive amount, then the
     * operator. The first failure sets a field error or shows a message and the method returns
     * false; for example, an amount of "0" stops at the third check.
     */
    private boolean validateInput() {
        customerId = customerIdField.getText().toString();
        amount = amountField.getText().toString();
        String operatorName = operatorButton.getText().toString();

        if (customerId.length() == 0) {
            customerIdField.requestFocus();
            customerIdField.setError("Enter Customer Id");
        } else if (amount.length() == 0) {
            amountField.requestFocus();
            amountField.setError("Enter Amount");
        } else if (Integer.parseInt(amount) <= 0) {
            amountField.requestFocus();
            amountField.setError("Amount should't be less than Rs.1");
        } else if (operatorName.equalsIgnoreCase("DTH Operator")) {
            AppUtils.showMessage("Select a DTH operator", getActivity());
        } else
            return true;

        return false;
    }

    /**
     * Merges the map on every call, but builds the sorted names and resets the button only while
     * pendingLoad is true.
     */
    public void loadOperators() {
        operators.putAll(MainActivity.instance.dthOperators);
        if (pendingLoad) {
            operatorNames = new ArrayList<String>(operators.values());
            Collections.sort(operatorNames);

            operatorButton.setText("DTH Operator");
            pendingLoad = false;
        }
    }

    /**
     * Resolves the code by scanning map values for the button text; with duplicate names, the last
     * match in iteration order is used.
     */
    public void submitRecharge() {
        String operatorName = operatorButton.getText().toString();
        for (Map.Entry entry : operators.entrySet()) {
            if (entry.getValue().equals(operatorName)) {
                operatorCode = entry.getKey().toString();
            }
        }
        // Passes the name, then 0, then amount, customer id and code, followed by four empty
        // strings, with "DTH" as the final argument.
        RechargesFragment.instance.showConfirmDialog(operatorButton.getText().toString(), 0,
                amountField.getText().toString(),
                customerIdField.getText().toString(), operatorCode,
                "",
                "",
                "",
                "",
                "DTH");
    }

    public void clearInput() {
        customerIdField.setText("");
        amountField.setText("");
        operatorButton.setText("DTH Operator");
        if (amountField != null && customerIdField != null) {
            amountField.clearFocus();
            customerIdField.requestFocus();
        }
    }

    public void showOperatorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                operatorNames);

        builder.setTitle(getActivity().getResources().getString(R.string.dthProviderSelectMsg))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                            // Only the button text changes on a pick; the code is resolved later
                            // in submitRecharge.
                            public void onClick(DialogInterface dialog, int which) {
                                operatorButton.setText(operatorNames.get(which));
                                dialog.dismiss();
                            }

                        }

                );
        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentInstance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);

        View rootView = inflater.inflate(R.layout.fragment_dth, container, false);

        operatorButton = (Button) rootView.findViewById(R.id.tab2_dthproviders);
        proceedButton = (Button) rootView.findViewById(R.id.tab2_proceedbtn);
        browsePlansButton = (Button) rootView.findViewById(R.id.tab2_browsePlansBtn);
        amountField = (EditText) rootView.findViewById(R.id.tab2_amount);
        customerIdField = (EditText) rootView.findViewById(R.id.tab2_customerId);

        // With no loaded operators, operatorNames stays null until loadOperators is called later.
        if (MainActivity.instance.dthOperators.size() > 0)
            loadOperators();

        operatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null operatorNames throws inside the try, and the catch falls back to the same
                // fetch used for an empty list.
                try {
                    if (operatorNames.size() > 0)
                        showOperatorDialog();
                    else
                        MainActivity.instance.fetchOperatorsList();

                } catch (Exception e) {
                    MainActivity.instance.fetchOperatorsList();
                }
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInput())
                    submitRecharge();
            }
        });

        browsePlansButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag on RechargesFragment is set before the plan browser is launched.
                RechargesFragment.instance.browsingPlans = true;
                String operator = operatorButton.getText().toString();
                // The placeholder means no operator was chosen, so an empty operator string goes
                // to the plan browser.
                if (operator.equalsIgnoreCase("DTH Operator")) {
                    operator = "";
                }
                Intent intent = new Intent(getActivity(), BrowsePlansActivity.class);
                intent.putExtra("operator", operator);
                intent.putExtra("isFrom", "DTH");
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if (visible) {
            // On becoming visible, focus moves from the amount to the customer id field and the
            // soft keyboard is toggled.
            if (amountField != null && customerIdField != null) {
                amountField.clearFocus();
                customerIdField.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.toggleSoftInputFromWindow(customerIdField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
    }

}
