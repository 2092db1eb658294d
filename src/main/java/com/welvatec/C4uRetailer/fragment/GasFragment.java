/*
 * Takes a gas consumer number and a provider, then submits them to RechargesFragment as a bill
 * payment. loadProviders fills providerMap and a sorted list of names from
 * MainActivity.instance.gasOperators. showProviderDialog turns a chosen name back into the int
 * providerCode, shows the logo and relabels the number field's hint for that code. validateInput
 * must pass before proceed submits. resetForm restores the placeholder text and hides the logo.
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

public class GasFragment extends CallbackFragment {
    /**
     * Static pointer to the fragment whose view was created last, so other classes can call its
     * public methods such as loadProviders and resetForm.
     */
    public static GasFragment instance;
    Button proceedButton, providerButton;
    EditText customerNumberField;
    /**
     * Shown once a provider is picked and hidden again by resetForm.
     */
    ImageView logo;
    /**
     * Int form of the picked provider's map key, 0 before any pick. It selects the hint label and
     * is sent with the payment.
     */
    int providerCode;
    boolean firstLoad = true;
    ArrayList<String> providers;
    HashMap<String, String> providerMap = new HashMap<>();
    SharedPreferences prefs;
    String consumerNumber;

    /**
     * Checks the consumer number, then whether the button still reads "Gas Provider", and returns
     * false at the first failure. Also stores the number in consumerNumber.
     */
    private boolean validateInput() {
        consumerNumber = customerNumberField.getText().toString();
        String provider = providerButton.getText().toString();
        if (consumerNumber.length() == 0) {
            customerNumberField.requestFocus();
            customerNumberField.setError("Enter Consumer Number");
            return false;
        } else if (provider.equalsIgnoreCase("Gas Provider")) {
            AppUtils.showMessage("Please select a Gas Provider", getActivity());
            return false;
        }
        return true;
    }

    /**
     * Merges operators on every call. Only the first call builds the sorted name list and sets the
     * placeholder, so codes merged later can be looked up but are not listed in the dialog.
     */
    public void loadProviders() {
        providerMap.putAll(MainActivity.instance.gasOperators);
        if (firstLoad) {
            providers = new ArrayList<String>(providerMap.values());
            Collections.sort(providers);
            providerButton.setText("Gas Provider");
            firstLoad = false;
        }
    }

    /**
     * The hint and providerCode keep their values from the last pick. Validation still fails until
     * a provider is picked again, because the button shows the placeholder.
     */
    public void resetForm() {
        customerNumberField.setText("");
        providerButton.setText("Gas Provider");
        logo.setVisibility(View.GONE);
        if (customerNumberField != null) {
            customerNumberField.requestFocus();
        }
    }

    public void showProviderDialog() {
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, providers);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.gasProviderSelectMsg))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes into providers, the same sorted list the adapter shows.
                        providerButton.setText(providers.get(which));
                        dialog.dismiss();

                        logo.setVisibility(View.VISIBLE);
                        String provider = providerButton.getText().toString();
                        // Reverse lookup by name, parsed as an int. The last match in HashMap
                        // order wins, and with no match providerCode keeps its previous value.
                        for (Map.Entry<String, String> entry : providerMap.entrySet()) {
                            if (entry.getValue().equals(provider)) {
                                providerCode = Integer.parseInt(entry.getKey());
                            }
                        }

                        // Each listed code gets a fixed hint label. For example, 802 sets "CA
                        // Number", 824 sets "Customer Code" and 816 sets "Consumer Code/CRN
                        // Number". Any code not listed, including 0, falls back to "Consumer
                        // Number".
                        switch (providerCode) {
                            case 801:
                            case 818:
                            case 819:
                                customerNumberField.setHint("BP No");
                                break;
                            case 802:
                                customerNumberField.setHint("CA Number");
                                break;
                            case 804:
                            case 805:
                            case 811:
                            case 817:
                            case 803:
                            case 822:
                                customerNumberField.setHint("Customer Id");
                                break;
                            case 809:
                            case 808:
                            case 814:
                                customerNumberField.setHint("Customer Number");
                                break;
                            case 810:
                            case 828:
                            case 821:
                            case 820:
                            case 823:
                                customerNumberField.setHint("CRN Number");
                                break;
                            case 812:
                            case 825:
                                customerNumberField.setHint("ARN Number");
                                break;
                            case 824:
                                customerNumberField.setHint("Customer Code");
                                break;
                            case 816:
                                customerNumberField.setHint("Consumer Code/CRN Number");
                                break;
                            default:
                                customerNumberField.setHint("Consumer Number");
                                break;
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
        View rootView = inflater.inflate(R.layout.fragment_gas, container, false);

        providerButton = (Button) rootView.findViewById(R.id.gas_provider);
        proceedButton = (Button) rootView.findViewById(R.id.gas_proceedbtn);
        customerNumberField = (EditText) rootView.findViewById(R.id.gas_customerNumber);
        logo = (ImageView) rootView.findViewById(R.id.gas_bbpsLogo);

        // Loads only if operators are already present. Otherwise providers stays null until
        // loadProviders runs.
        if (MainActivity.instance.gasOperators.size() > 0) {
            loadProviders();
        }

        providerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If providers is still null, size() throws. The catch then requests the operator
                // list, the same as for an empty list.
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
                    // The code is sent as text, for example "809". The fourth argument is empty
                    // and "Gas" is the service tag.
                    RechargesFragment.instance.submitBillPayment(providerButton.getText().toString(), customerNumberField.getText().toString(), "" + providerCode, "", "Gas");
                }
            }
        });

        return rootView;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // The null check skips calls made before the view is bound. When visible, focus moves to
        // the number field and the keyboard is toggled with SHOW_FORCED.
        if (visible) {
            //open keyboard
            if (customerNumberField != null) {
                customerNumberField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(customerNumberField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }
}
