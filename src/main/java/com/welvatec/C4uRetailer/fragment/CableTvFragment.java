/*
 * Cable TV bill payment screen. It fills a provider picker from the operator map held by
 * MainActivity, takes a subscriber or account number, and passes the checked entry to
 * RechargesFragment.submitBillPayment. loadProviders copies the map from codes to names and builds
 * a sorted name list once. The provider button either opens the picker dialog or, when no names
 * exist yet, asks MainActivity to fetch operators. Picking a name maps it back to its numeric
 * code, and the button's own text serves as the selection state during validation. The static
 * currentInstance gives other code the live fragment, for example to call loadProviders after
 * operators arrive.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CableTvFragment extends CallbackFragment {

    Button providerButton, proceedButton;
    EditText customerNumberField;
    /**
     * Set only by onProviderSelected and 0 until a provider is picked; validation never checks it,
     * only the button text.
     */
    int selectedOperatorCode;
    String consumerId;

    public static CableTvFragment currentInstance;
    /**
     * True until the first loadProviders call, so later calls merge map entries but keep the name
     * list built the first time.
     */
    boolean pendingLoad = true;
    SharedPreferences prefs;
    HashMap<String, String> providers = new HashMap<String, String>();
    ArrayList<String> providerNames;


    /**
     * Shows the picked name, then finds its code by scanning the map values; if two codes share
     * one name, the last one in iteration order wins.
     */
    private void onProviderSelected(DialogInterface dialog, int which) {
        providerButton.setText(providerNames.get(which));
        dialog.dismiss();

        String selectedProvider = providerButton.getText().toString();
        for (Map.Entry entry : providers.entrySet()) {
            if (entry.getValue().equals(selectedProvider)) {
                selectedOperatorCode = Integer.parseInt(entry.getKey().toString());
            }
        }

        // Code 2201 gets the longer hint listing several identifier kinds, and every other
        // provider is asked for a subscriber code.
        if (selectedOperatorCode != 2201) {
            customerNumberField.setHint("Subscriber Code");
        } else {
            customerNumberField.setHint("Account No/ VC No/ MAC ID/ VSC No/ RMN");
        }
    }


    /**
     * Reads the field into consumerId and returns true only when it is non-empty and the button no
     * longer shows the placeholder prompt; otherwise it marks the field or shows a message and
     * returns false.
     */
    private boolean validateInput() {
        consumerId = customerNumberField.getText().toString();
        String operatorName = providerButton.getText().toString();

        if (consumerId.length() == 0) {
            customerNumberField.requestFocus();
            customerNumberField.setError("Enter Consumer Id");
        }
        else if (operatorName.equalsIgnoreCase(
                getActivity().getResources().getString(R.string.ctProviderSelectMsg))) {

            AppUtils.showMessage("Please select a CableTV Provider", getActivity());

        } else {
            return true;
        }

        return false;
    }


    /**
     * Merges MainActivity's operators on every call, but builds the sorted name list and resets
     * the button only on the first one; for example, values "B" and "A" become the list ["A",
     * "B"].
     */
    public void loadProviders() {
        providers.putAll(MainActivity.instance.cableTvOperators);
        if (pendingLoad) {
            providerNames = new ArrayList<String>(providers.values());
            Collections.sort(providerNames);

            // Showing the placeholder again makes validateInput reject the form until a provider
            // is picked from the dialog.
            providerButton.setText(
                    getActivity().getResources().getString(R.string.ctProviderSelectMsg));
            pendingLoad = false;
        }
    }

    public void clearInput() {
        customerNumberField.setText("");
        providerButton.setText(
                getActivity().getResources().getString(R.string.ctProviderSelectMsg));
        if (customerNumberField != null)
            customerNumberField.requestFocus();
    }


    public void showProviderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                providerNames);

        builder.setTitle(getActivity().getResources().getString(R.string.ctProviderSelectMsg))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onProviderSelected(dialog, which);
                    }

                });
        builder.create().show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentInstance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);

        View rootView = inflater.inflate(R.layout.fragment_cabletv, container, false);

        providerButton = (Button) rootView.findViewById(R.id.ct_provider);
        proceedButton = (Button) rootView.findViewById(R.id.ct_proceedbtn);
        customerNumberField = (EditText) rootView.findViewById(R.id.ct_customerNumber);

        // With an empty operator map, providerNames stays null until loadProviders runs later,
        // which the click handler below handles.
        if (MainActivity.instance.cableTvOperators.size() > 0)
            loadProviders();


        providerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null providerNames throws here, and the catch then triggers the same fetch
                // that an empty list does.
                try {
                    if (providerNames.size() > 0)
                        showProviderDialog();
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
                if (validateInput()) {
                    // The form has no amount field, so an empty amount is sent, and the code goes
                    // as its decimal string, for example 2201 becomes "2201".
                    String operatorCode = selectedOperatorCode + "";
                    String amount = "";
                    String accountNo = customerNumberField.getText().toString();
                    String operatorName = providerButton.getText().toString();

                    RechargesFragment.instance.submitBillPayment(
                            operatorName, //provider
                            accountNo, //account no
                            operatorCode, //provider code
                            amount,
                            "CableTV");
                }
            }
        });

        return rootView;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // Each time the page becomes visible, the number field takes focus and the soft keyboard
        // is toggled for its window.
        if (visible) {
            if (customerNumberField != null) {
                customerNumberField.requestFocus();

                InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.toggleSoftInputFromWindow(customerNumberField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

}
