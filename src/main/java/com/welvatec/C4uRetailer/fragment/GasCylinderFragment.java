/*
 * Takes a consumer id or registered mobile number and an LPG gas provider, then submits them to
 * RechargesFragment as a bill payment. loadProviders fills providerMap and a sorted name list from
 * MainActivity.instance.lpgGasOperators. showProviderDialog turns a picked name back into the
 * numeric providerCode. The proceed button sends the provider name, the id and the code once
 * validateInput passes.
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

public class GasCylinderFragment extends CallbackFragment {
    /**
     * Static pointer to the fragment whose view was created last, so other classes can call its
     * public methods.
     */
    public static GasCylinderFragment instance;
    Button proceedButton, providerButton;
    EditText customerIdField;
    boolean firstLoad = true;
    ArrayList<String> providers;
    HashMap<String, String> providerMap = new HashMap<>();
    SharedPreferences prefs;
    String consumerId;
    /**
     * Numeric operator code of the picked provider, 0 until a pick. Validation checks the button
     * text, not this value.
     */
    int providerCode;

    /**
     * Checks the consumer id before the provider and returns false at the first failure. The
     * provider counts as unpicked while the button still reads "Gas Cylinder Provider".
     */
    private boolean validateInput() {
        consumerId = customerIdField.getText().toString();
        String provider = providerButton.getText().toString();
        if (consumerId.length() == 0) {
            customerIdField.requestFocus();
            customerIdField.setError("Enter Consumer Id / Registered Mobile Number");
            return false;
        } else if (provider.equalsIgnoreCase("Gas Cylinder Provider")) {
            AppUtils.showMessage("Please select a Gas Cylinder Provider", getActivity());
            return false;
        }
        return true;
    }

    /**
     * Only the first call builds and sorts the name list and sets the placeholder. Later calls
     * only merge new codes into providerMap, which the dialog searches.
     */
    public void loadProviders() {
        providerMap.putAll(MainActivity.instance.lpgGasOperators);
        if (firstLoad) {
            providers = new ArrayList<String>(providerMap.values());
            Collections.sort(providers);
            providerButton.setText("Gas Cylinder Provider");
            firstLoad = false;
        }
    }

    /**
     * providerCode is not cleared here, but the restored placeholder makes validation fail until a
     * provider is picked again.
     */
    public void resetForm() {
        customerIdField.setText("");
        providerButton.setText("Gas Cylinder Provider");
        if (customerIdField != null) {
            customerIdField.requestFocus();
        }
    }

    public void showProviderDialog() {
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, providers);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.gasCylinderProviderSelectMsg))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes into providers, the same sorted list the adapter displays.
                        providerButton.setText(providers.get(which));
                        dialog.dismiss();

                        String provider = providerButton.getText().toString();
                        // Finds the key whose name matches and parses it as an int. If two keys
                        // share a name the last one iterated wins; if none matches, providerCode
                        // keeps its earlier value.
                        for (Map.Entry<String, String> entry : providerMap.entrySet()) {
                            if (entry.getValue().equals(provider)) {
                                providerCode = Integer.parseInt(entry.getKey());
                            }
                        }
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        View rootView = inflater.inflate(R.layout.fragment_gas_booking, container, false);

        providerButton = (Button) rootView.findViewById(R.id.gas_cylinder_provider);
        proceedButton = (Button) rootView.findViewById(R.id.gas_cylinder_proceedbtn);
        customerIdField = (EditText) rootView.findViewById(R.id.gas_cylinder_customerId);

        // Loads only if operators have already arrived. Otherwise providers stays null.
        if (MainActivity.instance.lpgGasOperators.size() > 0) {
            loadProviders();
        }

        providerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null providers list throws on size(), and the catch then requests the operator
                // list, just as for an empty list.
                try {
                    if (providers.size() > 0) {
                        showProviderDialog();
                    } else {
                        MainActivity.instance.fetchOperatorsList();
                    }
                } catch (Exception ex) {
                    MainActivity.instance.fetchOperatorsList();
                }
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    // The int code is turned back into text, so 801 is sent as "801". The fourth
                    // argument is empty and "LPGGas" is the service tag.
                    RechargesFragment.instance.submitBillPayment(providerButton.getText().toString(), customerIdField.getText().toString(), "" + providerCode, "", "LPGGas");
                }
            }
        });

        return rootView;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Runs only after onCreateView has bound the field. It focuses the consumer id and toggles
        // the soft keyboard with SHOW_FORCED.
        if (visible) {
            //open keyboard
            if (customerIdField != null) {
                customerIdField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(customerIdField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }
}
