/*
 * Collects a landline bill payment. The user picks a provider from a dialog and enters a landline
 * number and, for most providers, an account number. The proceed button then passes these to
 * RechargesFragment.instance.submitBillPayment. loadProviders copies the code-to-name map
 * MainActivity.instance.landLineOperators into providerMap and builds the sorted name list the
 * dialog shows. Picking a name sets providerCode by reverse lookup, and that code decides which
 * fields and hints the form shows and which fields validateInput requires.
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

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LandlineFragment extends CallbackFragment {

    /**
     * Set to the fragment in onCreateView so other classes can reach it; nothing here clears it.
     */
    public static LandlineFragment instance;
    Button providerButton, proceedButton;
    View detailsContainer;
    String landlineNumber, accountNumber;
    EditText landlineEditText, accountEditText;
    ArrayList<String> providerNames;
    SharedPreferences prefs;
    /**
     * Lets loadProviders build the name list and placeholder text only once per fragment instance.
     */
    boolean firstLoad = true;
    /**
     * Maps provider code, held as a string, to display name; searched by value when a provider is
     * picked.
     */
    HashMap<String, String> providerMap = new HashMap<>();
    /**
     * Stays 0 until a provider is picked, and 0 is not one of the codes that waive the account
     * number.
     */
    int providerCode;
    ImageView logoView;

    /**
     * Checks the fields in a fixed order and stops at the first failure, focusing that field and
     * setting its error. Example: providerCode 504 with an empty account field skips the account
     * check and passes only if the button no longer shows the placeholder.
     */
    private boolean validateInput() {
        landlineNumber = landlineEditText.getText().toString();
        accountNumber = accountEditText.getText().toString();
        String provider = providerButton.getText().toString();

        if (landlineNumber.length() == 0) {
            landlineEditText.requestFocus();
            landlineEditText.setError("LandLine Number should't be empty");
            return false;
        } else if (accountNumber.length() == 0 && providerCode != 501 && providerCode != 504 && providerCode != 519) {
            // providers 501, 504 and 519 need no account number
            accountEditText.requestFocus();
            accountEditText.setError("Account Number should't be empty");
            return false;
        } else if (!provider.equalsIgnoreCase("LandLine Provider")) {
            return true;
        } else {
            AppUtils.showMessage("Select a LandLine Provider", getActivity());
            return false;
        }
    }

    /**
     * putAll merges on every call, but the name list is built only on the first call. Codes added
     * later reach providerMap without appearing in the dialog.
     */
    public void loadProviders() {
        providerMap.putAll(MainActivity.instance.landLineOperators);

        if (firstLoad) {
            providerNames = new ArrayList<>(providerMap.values());
            Collections.sort(providerNames);
            providerButton.setText("LandLine Provider");
            logoView.setVisibility(View.GONE);
            firstLoad = false;
        }
    }

    /**
     * Restoring the placeholder makes validateInput reject a submit until a provider is picked
     * again; providerCode, field visibility and hints keep their last values.
     */
    public void resetForm() {
        accountEditText.setText("");
        landlineEditText.setText("");
        providerButton.setText("LandLine Provider");
        logoView.setVisibility(View.GONE);
        if (landlineEditText != null) {
            accountEditText.clearFocus();
            landlineEditText.requestFocus();
        }
    }

    /**
     * The null check covers calls made before onCreateView has bound the views; once visible, the
     * landline field takes focus and the keyboard is toggled with SHOW_FORCED.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            if (landlineEditText != null) {
                landlineEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInputFromWindow(landlineEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
    }

    /**
     * providerNames must already have been built by loadProviders, since the tap handler reads the
     * picked name from it.
     */
    public void showProviderDialog() {
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, providerNames);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.landlineProviderSelectMsg))
                .setAdapter(operatorAdapter,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int position) {
                                providerButton.setText(providerNames.get(position));
                                dialog.dismiss();
                                logoView.setVisibility(View.VISIBLE);
                                String provider = providerButton.getText().toString();
                                // Reverse lookup from name to code: if names repeat, the last
                                // match in HashMap order wins, and with no match providerCode
                                // keeps its previous value. Keys must parse as integers.
                                for (Map.Entry<String, String> entry : providerMap.entrySet()) {
                                    if (entry.getValue().equals(provider)) {
                                        providerCode = Integer.parseInt(entry.getKey());
                                    }
                                }

                                // providers 501, 504 and 519 hide the account number field
                                if (providerCode == 501 || providerCode == 504 || providerCode == 519) {
                                    // Matches validateInput, which skips the account check for the
                                    // same three codes.
                                    accountEditText.setVisibility(View.GONE);
                                    detailsContainer.setVisibility(View.GONE);
                                    if (providerCode == 501) {
                                        landlineEditText.setHint("LandLine Number with STD Code");
                                    } else if (providerCode == 519) {
                                        landlineEditText.setHint("Account Number");
                                    } else {
                                        landlineEditText.setHint("Number with STD Code(Without '0')");
                                    }
                                } else {
                                    // Any other code shows the account field again, undoing an
                                    // earlier pick of 501, 504 or 519.
                                    accountEditText.setVisibility(View.VISIBLE);
                                    detailsContainer.setVisibility(View.VISIBLE);
                                    if (providerCode == 502) {
                                        landlineEditText.setHint("Number with STD Code(Without '0')");
                                    } else if (providerCode == 503 || providerCode == 506) {
                                        landlineEditText.setHint("Telephone Number");
                                    } else {
                                        landlineEditText.setHint(R.string.bills_landline_hint);
                                    }
                                }
                            }
                        }
                );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        instance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);

        View landlineView = inflater.inflate(R.layout.fragment_landline, container, false);

        providerButton = (Button) landlineView.findViewById(R.id.landline_provider);
        proceedButton = (Button) landlineView.findViewById(R.id.landline_proceedbtn);
        detailsContainer = landlineView.findViewById(R.id.landline_v3);

        landlineEditText = (EditText) landlineView.findViewById(R.id.landline_number);
        accountEditText = (EditText) landlineView.findViewById(R.id.landline_AccNumber);
        logoView = (ImageView) landlineView.findViewById(R.id.landline_bbpsLogo);

        // If operators have not arrived yet, providerNames stays null and the provider button
        // falls back to fetching them.
        if (MainActivity.instance.landLineOperators.size() > 0) {
            loadProviders();
        }

        providerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getView(), getActivity());
                // A null providerNames throws here, and the catch, like the empty-list branch,
                // asks MainActivity to fetch the operator list.
                try {
                    if (providerNames.size() > 0) {
                        showProviderDialog();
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
                AppUtils.hideKeyboard(getView(), getActivity());
                // providerCode is sent as its decimal string, for example 502 becomes "502"; the
                // provider name is read from the button text.
                if (validateInput()) {
                    RechargesFragment.instance.submitBillPayment(providerButton.getText().toString(),
                            landlineEditText.getText().toString(),
                            "" + providerCode,
                            accountEditText.getText().toString(), "LandLine");
                }
            }
        });

        return landlineView;
    }

}
