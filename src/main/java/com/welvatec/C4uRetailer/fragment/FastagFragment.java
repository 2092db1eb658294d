/*
 * Collects a vehicle number and a FASTag issuer, plus an amount for one issuer code, then hands
 * them to RechargesFragment. loadProviders copies issuer codes and names from
 * MainActivity.instance.fastagOperators into providerMap and builds a sorted name list.
 * showProviderDialog lets the user pick a name and looks its code back up. The code picked in the
 * dialog decides which fields show, the vehicle number hint, and whether proceeding opens a
 * confirmation with an amount or goes straight to bill payment. validateInput must pass before
 * either call is made.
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
import android.widget.ImageView;
import android.widget.Toast;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FastagFragment extends CallbackFragment {
    /**
     * Set in onCreateView to the fragment whose view was created most recently, so other classes
     * can reach its public methods without holding a reference.
     */
    public static FastagFragment instance;
    Button proceedButton, providerButton;
    EditText vehicleNumberField, amountField;
    ImageView logo;
    View amountLayout;
    /**
     * True until loadProviders first builds the sorted name list. After that, calls only merge
     * entries into providerMap.
     */
    boolean firstLoad = true;
    ArrayList<String> providers;
    /**
     * Maps operator code to display name, copied from MainActivity. The dialog searches its values
     * to find the code for a picked name.
     */
    HashMap<String, String> providerMap = new HashMap<>();
    SharedPreferences prefs;
    /**
     * Code of the issuer picked in the dialog, empty until one is picked. "2003" makes the amount
     * required and changes what proceeding does.
     */
    String vehicleNumber, selectedProviderCode = "";

    /**
     * Stops at the first failure, checking the vehicle number, then whether an issuer was picked,
     * then the amount, which is required only for code 2003. Also stores the vehicle number in the
     * field of that name.
     */
    private boolean validateInput() {
        vehicleNumber = vehicleNumberField.getText().toString();
        String amount = amountField.getText().toString();
        String provider = providerButton.getText().toString();
        if (vehicleNumber.length() == 0) {
            vehicleNumberField.requestFocus();
            vehicleNumberField.setError("Should't not be empty");
            return false;
        } else if (provider.equalsIgnoreCase(getString(R.string.fastagProviderSelectMsg))) {
            Toast.makeText(getActivity(), "Please select your Fastag issuing bank", Toast.LENGTH_LONG).show();
            return false;
        } else if (amount.length() == 0 && selectedProviderCode.equals("2003")) {
            amountField.requestFocus();
            amountField.setError("Should't not be empty");
            return false;
        }
        return true;
    }

    /**
     * Merges the operator map on every call. Only the first call builds the sorted name list, sets
     * the placeholder and hides the logo, so codes merged later can be looked up in providerMap
     * but are not offered in the dialog.
     */
    public void loadProviders() {
        providerMap.putAll(MainActivity.instance.fastagOperators);
        if (firstLoad) {
            providers = new ArrayList<String>(providerMap.values());
            Collections.sort(providers);
            providerButton.setText(getResources().getString(R.string.fastagProviderSelectMsg));
            logo.setVisibility(View.GONE);
            firstLoad = false;
        }
    }

    /**
     * Clears the vehicle number and issuer text and hides the logo and amount row.
     * selectedProviderCode and the amount text keep their values, but the restored placeholder
     * makes validation fail until an issuer is picked again.
     */
    public void resetForm() {
        vehicleNumberField.setText("");
        providerButton.setText(getResources().getString(R.string.fastagProviderSelectMsg));
        logo.setVisibility(View.GONE);
        amountField.setVisibility(View.GONE);
        amountLayout.setVisibility(View.GONE);
    }

    public void showProviderDialog() {
        // providers must already have been built by loadProviders. The adapter shows names in that
        // sorted order, so which indexes into the same list.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, providers);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.fastagProviderSelectMsg))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        String providerName = providers.get(which);
                        providerButton.setText(providerName);
                        selectedProviderCode = "";
                        // Reverse lookup by name. If two codes share a name, the last match in
                        // HashMap iteration order wins, and the code stays empty when nothing
                        // matches.
                        for (Map.Entry<String, String> entry : providerMap.entrySet()) {
                            if (entry.getValue().equals(providerName)) {
                                selectedProviderCode = entry.getKey();
                            }
                        }

                        // The amount row is hidden first so that switching away from 2003 removes
                        // it. It is shown again, empty, only for 2003.
                        amountField.setVisibility(View.GONE);
                        amountLayout.setVisibility(View.GONE);

                        if (selectedProviderCode.equals("2003")) {
                            amountField.setText("");
                            amountField.setVisibility(View.VISIBLE);
                            amountLayout.setVisibility(View.VISIBLE);
                        }

                        // Code 2008 gets a hint that also mentions a wallet id. Every other code
                        // restores the plain hint.
                        if (selectedProviderCode.equals("2008")) {
                            vehicleNumberField.setHint("Vehicle Reg Number(EX: AB12CD3456) / Wallet ID");
                        } else {
                            vehicleNumberField.setHint("Vehicle Reg Number(EX: AB12CD3456)");
                        }
                        dialog.dismiss();
                        logo.setVisibility(View.VISIBLE);
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        View rootView = inflater.inflate(R.layout.fragment_fastag, container, false);

        providerButton = (Button) rootView.findViewById(R.id.fastag_provider);
        proceedButton = (Button) rootView.findViewById(R.id.fastag_proceedbtn);
        vehicleNumberField = (EditText) rootView.findViewById(R.id.fastag_vNumber);
        logo = (ImageView) rootView.findViewById(R.id.fastag_bbpsLogo);

        amountField = (EditText) rootView.findViewById(R.id.fastag_amountEdt);
        amountLayout = rootView.findViewById(R.id.fastag_v3);

        // Providers load here only if MainActivity already holds operators. Otherwise providers
        // stays null until loadProviders runs.
        if (MainActivity.instance.fastagOperators.size() > 0) {
            loadProviders();
        }

        providerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getView(), getActivity());
                // A null providers list makes size() throw. The catch then takes the same path as
                // an empty list and asks MainActivity to fetch operators instead of opening the
                // dialog.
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
                AppUtils.hideKeyboard(getView(), getActivity());
                if (validateInput()) {
                    // Code 2003 passes the typed amount to RechargesFragment's confirmation
                    // dialog. Every other code submits a bill payment with an empty fourth
                    // argument. Both calls use "Fastag" as the service tag.
                    if (selectedProviderCode.equals("2003")) {
                        RechargesFragment.instance.showConfirmDialog(providerButton.getText().toString(), 0, amountField.getText().toString(), vehicleNumberField.getText().toString(), selectedProviderCode, "", "", "", "", "Fastag");
                    } else {
                        RechargesFragment.instance.submitBillPayment(providerButton.getText().toString(), vehicleNumberField.getText().toString(), selectedProviderCode, "", "Fastag");
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // The null check skips calls made before onCreateView binds the field. When visible, focus
        // moves to the vehicle number and the soft keyboard is toggled with SHOW_FORCED.
        if (visible) {
            //open keyboard
            if (vehicleNumberField != null) {
                vehicleNumberField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.toggleSoftInputFromWindow(vehicleNumberField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }
}
