/*
 * Collects a broadband bill payment: a provider choice, a consumer id and, for two providers, a
 * second id, and passes them to RechargesFragment.instance.submitBillPayment. Providers come from
 * MainActivity.instance.broadBandOperators, a map from numeric code strings to display names.
 * loadProviders copies that map and builds the sorted name list that the selection dialog shows.
 * Choosing a name finds its code by a reverse lookup. That code then sets the input hints, decides
 * whether the user name row is shown, and decides what validateInput requires. The button's
 * placeholder text "BroadBand Provider" also marks that no provider has been chosen yet.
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

public class BroadbandFragment extends CallbackFragment {

    /**
     * Set on each onCreateView, so it refers to the most recently created view of this fragment.
     */
    public static BroadbandFragment instance;
    SharedPreferences prefs;
    EditText consumerIdField, userNameField;
    Button proceedButton, providerButton;
    ImageView logoView;
    View extraSection;

    ArrayList<String> providerNames;
    String secondaryId, consumerId;
    /**
     * Stays at the int default 0 until a provider is picked; onProviderSelected sets it, and
     * resetForm leaves it unchanged.
     */
    int providerCode;
    boolean firstLoad = true;
    /**
     * Keys are numeric provider codes as strings and values are display names, so finding a code
     * means scanning the values.
     */
    HashMap<String, String> providerCodes = new HashMap<>();

    /**
     * Checks run in a fixed order and stop at the first failure, so only that field shows an
     * error; the entered texts are saved to consumerId and secondaryId on every call.
     */
    private boolean validateInput() {
        consumerId = consumerIdField.getText().toString();
        secondaryId = userNameField.getText().toString();
        String provider = providerButton.getText().toString();
        if (consumerId.length() == 0) {
            consumerIdField.requestFocus();
            consumerIdField.setError("Enter Consumer Id");
        } else if (provider.equalsIgnoreCase("BroadBand Provider")) {
            AppUtils.showMessage("Please select a BroadBand Provider", getActivity());
        } else if (providerCode == 520 || providerCode == 530) {
            if (secondaryId.length() == 0) {
                userNameField.requestFocus();
                userNameField.setError("Should't be empty");
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * putAll adds to entries kept from earlier calls, but the name list is built only on the first
     * call, so later calls refresh the map and not the names the dialog shows.
     */
    public void loadProviders() {
        providerCodes.putAll(MainActivity.instance.broadBandOperators);
        if (firstLoad) {
            // The dialog's item index is an index into this sorted list, which is how
            // onProviderSelected maps a tap back to a name.
            providerNames = new ArrayList<String>(providerCodes.values());
            Collections.sort(providerNames);
            providerButton.setText("BroadBand Provider");
            firstLoad = false;
        }
    }

    /**
     * Clears the visible fields and hides the optional rows; providerCode and the consumer id hint
     * keep their last values.
     */
    public void resetForm() {
        consumerIdField.setText("");
        providerButton.setText("BroadBand Provider");
        logoView.setVisibility(View.GONE);

        userNameField.setText("");
        userNameField.setVisibility(View.GONE);
        extraSection.setVisibility(View.GONE);
        if (consumerIdField != null) {
            consumerIdField.requestFocus();
        }
    }

    /**
     * which is a position in providerNames, because showProviderDialog builds its adapter over
     * that list.
     */
    private void onProviderSelected(DialogInterface dialog, int which) {
        providerButton.setText(providerNames.get(which));

        dialog.dismiss();

        // Hidden first, so a row shown for an earlier provider disappears unless the switch below
        // shows it again.
        userNameField.setVisibility(View.GONE);
        extraSection.setVisibility(View.GONE);

        logoView.setVisibility(View.VISIBLE);

        String op = providerButton.getText().toString();
        // Reverse lookup over every entry; if two codes share a name, the last one iterated wins,
        // and with no match providerCode keeps its previous value. Example: an entry "520" mapped
        // to the chosen name sets providerCode to 520.
        for (Map.Entry<String, String> entry : providerCodes.entrySet()) {
            if (entry.getValue().equals(op)) {
                providerCode = Integer.parseInt(entry.getKey());
            }
        }

        // Only the hint changes per code; codes not listed fall through to the generic "Consumer
        // Id".
        switch (providerCode) {
            case 507:
                consumerIdField.setHint("Account Number / User Name");
                break;
            case 508:
                consumerIdField.setHint("Landline Number with STD code");
                break;
            case 509:
                consumerIdField.setHint("Directory Number");
                break;
            case 510:
            case 517:
            case 518:
            case 520:
            case 521:
            case 530:
                consumerIdField.setHint("Customer Id");

                if ((providerCode == 520) || (providerCode == 530)) {
                    userNameField.setVisibility(View.VISIBLE);
                    extraSection.setVisibility(View.VISIBLE);
                }
                break;
            case 513:
                consumerIdField.setHint("CAN / Account Id");
                break;
            case 514:
                consumerIdField.setHint("Service Id");
                break;
            case 515:
                consumerIdField.setHint("User Name");
                break;
            case 516:
                consumerIdField.setHint("Sub Code");
                break;
            case 522:
                consumerIdField.setHint("Billing Account Number");
                break;
            case 523:
                consumerIdField.setHint("CustomerId/RMN");
                break;
            case 524:
                consumerIdField.setHint("Account No");
                break;
            case 525:
                consumerIdField.setHint("Customer Number");
                break;
            case 526:
                consumerIdField.setHint("UserId/Mobile Number");
                break;
            case 527:
            case 528:
                consumerIdField.setHint("User Id");
                break;
            case 529:
                consumerIdField.setHint("Customer Id/User Name");
                break;
            default:
                consumerIdField.setHint("Consumer Id");
        }

        // The second field asks for a mobile number for 530 and a user name for every other code.
        if (providerCode == 530) {
            userNameField.setHint("Mobile Number");
        } else {
            userNameField.setHint(R.string.bills_user_name_hint);
        }
    }

    /**
     * Needs providerNames to be built by loadProviders; it is only called from the provider
     * button's listener below.
     */
    public void showProviderDialog() {
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, providerNames);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.bbProviderSelectMsg));
        builder.setAdapter(arrayAdapter, (dialog, which) -> onProviderSelected(dialog, which));
        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        View rootView = inflater.inflate(R.layout.fragment_broadband, container, false);

        providerButton = (Button) rootView.findViewById(R.id.bb_provider);
        proceedButton = (Button) rootView.findViewById(R.id.bb_proceedbtn);
        consumerIdField = (EditText) rootView.findViewById(R.id.bb_customerNumber);
        userNameField = (EditText) rootView.findViewById(R.id.bb_userName);
        extraSection = rootView.findViewById(R.id.bb_v3);
        logoView = (ImageView) rootView.findViewById(R.id.bb_bbpsLogo);

        // With an empty operator map, providerNames stays null until loadProviders runs again.
        if (MainActivity.instance.broadBandOperators.size() > 0) {
            loadProviders();
        }

        providerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If providerNames was never built, size() throws, and the catch asks MainActivity
                // for the operator list instead, just as the empty-list branch does.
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
            public void onClick(View v) {
                if (validateInput()) {
                    // The code goes as a string, so 520 becomes "520", and "BroadBand" tells the
                    // receiver which bill category this is.
                    RechargesFragment.instance.submitBillPayment(providerButton.getText().toString(), consumerIdField.getText().toString(), providerCode + "", userNameField.getText().toString(), "BroadBand");
                }
            }
        });

        return rootView;
    }

    /**
     * Called when the fragment becomes the visible page; the null check covers calls made before
     * onCreateView has bound the field.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            if (consumerIdField != null) {
                consumerIdField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(consumerIdField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }
}
