/*
 * Gathers the details for an electricity bill payment and hands them to RechargesFragment.
 * Providers come from MainActivity's electricityOperators through loadProviders. Choosing one in
 * showProviderDialog finds its code, shows the extra account or amount section that the code needs
 * and relabels the input hints. validateInputs checks the fields against the same code groups. The
 * proceed button then either opens RechargesFragment's confirm dialog with an amount or calls its
 * submitBillPayment without one, reading RechargesFragment.instance, which must already be set by
 * then.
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

public class ElectricityFragment extends CallbackFragment {
    /**
     * Set in onCreateView, so it is null until the first view is created.
     */
    public static ElectricityFragment instance;
    SharedPreferences prefs;

    /**
     * Guards loadProviders so the name list is built, sorted and the label reset only on the first
     * call.
     */
    boolean firstLoad = true;
    /**
     * Null until loadProviders runs; holds the sorted display names the provider dialog shows.
     */
    ArrayList<String> providerNames;
    /**
     * Maps provider code to display name; a code is found from a name by scanning the values.
     */
    HashMap<String, String> providerMap = new HashMap<>();

    Button providerButton;
    Button proceedButton;
    EditText consumerNumberField;
    EditText accountNumberField;
    EditText amountField;
    ImageView bbpsLogo;
    /**
     * The account and amount sections are hidden and shown together with their fields, so each
     * pair must change visibility together.
     */
    View accountSection;
    View amountSection;

    /**
     * Empty until a provider is chosen; every code check below compares against it as a string.
     */
    String providerCode = "";
    /**
     * Filled by validateInputs; the proceed handler reads the field text again rather than this
     * copy.
     */
    String consumerNumber;


    public ElectricityFragment() {
        // Required empty public constructor
    }

    /**
     * The checks run in order and stop at the first failure, so only one error shows per press.
     * The account field is required only for codes 634, 668, 614, 663, 683 and 700, and the amount
     * only for 607, 608, 609 and 610. These are the same groups for which showProviderDialog
     * reveals those fields.
     */
    private boolean validateInputs() {
        boolean isValid = true;
        consumerNumber = consumerNumberField.getText().toString();

        String accountNumber = accountNumberField.getText().toString();
        String amount = amountField.getText().toString();
        String provider = providerButton.getText().toString();

        if (consumerNumber.length() == 0) {
            isValid = false;
            consumerNumberField.requestFocus();
            consumerNumberField.setError("Should't not be empty");
        } else if (provider.equalsIgnoreCase("Electricity Provider")) {
            isValid = false;
            Toast.makeText(getActivity(), "Please select a Electricity Provider", Toast.LENGTH_LONG).show();
        } else if (accountNumber.length() == 0 && (providerCode.equals("634") || providerCode.equals("668") || providerCode.equals("614") || providerCode.equals("663") || providerCode.equals("683") || providerCode.equals("700"))) {
            isValid = false;
            accountNumberField.requestFocus();
            accountNumberField.setError("Should't not be empty");
        } else if (amount.length() == 0 && (providerCode.equals("607") || providerCode.equals("610") || providerCode.equals("608") || providerCode.equals("609"))) {
            isValid = false;
            amountField.requestFocus();
            amountField.setError("Should't not be empty");
        }
        return isValid;
    }

    /**
     * putAll merges into providerMap on every call, but providerNames is built and sorted only the
     * first time, so later calls do not change the dialog's list.
     */
    public void loadProviders() {
        providerMap.putAll(MainActivity.instance.electricityOperators);
        if (firstLoad) {
            providerNames = new ArrayList<>(providerMap.values());
            Collections.sort(providerNames);
            providerButton.setText("Electricity Provider");
            // The BBPS logo stays hidden until a provider is chosen.
            bbpsLogo.setVisibility(View.GONE);
            firstLoad = false;
        }
    }

    /**
     * Restores the starting view: the consumer number is cleared, and the provider label is reset
     * so validation rejects a submit. Both optional sections are hidden, while the account and
     * amount text and providerCode are left as they were.
     */
    public void resetFields() {
        consumerNumberField.setText("");
        providerButton.setText("Electricity Provider");
        bbpsLogo.setVisibility(View.GONE);
        accountNumberField.setVisibility(View.GONE);
        accountSection.setVisibility(View.GONE);
        amountField.setVisibility(View.GONE);
        amountSection.setVisibility(View.GONE);
    }

    public void showProviderDialog() {
        final ArrayAdapter<String> dAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, providerNames);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.electricityProviderSelectMsg))
                .setAdapter(dAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int position) {
                        // The position indexes providerNames, the same list the dialog adapter
                        // shows.
                        String providerName = providerNames.get(position);
                        providerButton.setText(providerName);

                        // The reset comes first, so a name with no matching entry leaves the code
                        // empty; if two entries share a name, the last one iterated wins.
                        providerCode = "";
                        for (Map.Entry<String, String> provider : providerMap.entrySet()) {
                            if (provider.getValue().equals(providerName)) providerCode = provider.getKey();
                        }

                        // Hide both optional sections and empty the account, then reveal at most one
                        // of them for the new code.
                        accountNumberField.setText("");
                        // This clears any field a previous provider left visible, so switching
                        // providers never keeps both sections on screen.
                        accountNumberField.setVisibility(View.GONE);
                        accountSection.setVisibility(View.GONE);
                        amountField.setVisibility(View.GONE);
                        amountSection.setVisibility(View.GONE);

                        // These are the account-group codes that validateInputs also requires an
                        // account value for; code 700 additionally relabels the field as City.
                        if (providerCode.equals("634") || providerCode.equals("668") || providerCode.equals("614") || providerCode.equals("663") || providerCode.equals("683") || providerCode.equals("700")) {
                            accountNumberField.setText("");
                            accountNumberField.setVisibility(View.VISIBLE);
                            accountSection.setVisibility(View.VISIBLE);
                            if (providerCode.equals("700")){
                                accountNumberField.setHint("City");
                            }
                        } else if (providerCode.equals("607") || providerCode.equals("610") || providerCode.equals("608") || providerCode.equals("609")) {
                            // These are the amount-group codes; proceed later sends them through
                            // the confirm dialog together with this amount.
                            amountField.setText("");
                            amountField.setVisibility(View.VISIBLE);
                            amountSection.setVisibility(View.VISIBLE);
                        }

                        // For these codes the account value comes from the provider name: spaces
                        // are removed and the part after the first hyphen is used, so a name like
                        // "X - Y" yields "Y". The account field stays hidden for these codes, so
                        // the value reaches submitBillPayment without being shown.
                        if(providerCode.equals("644") || providerCode.equals("645") || providerCode.equals("646") || providerCode.equals("647")){
                            String[] splitString = providerName.replaceAll(" ","").split("-");
                            accountNumberField.setText(splitString[1]);
                        }

                        // Only the consumer field hint is chosen per code, and any code not listed
                        // falls to the default "Consumer Number".
                        switch (providerCode){
                            case "601":
                            case "638":
                            case "644":
                            case "645":
                            case "646":
                            case "647":
                            case "700":
                                consumerNumberField.setHint("Service Number");
                                break;
                            case "602":
                            case "603":
                            case "617":
                            case "618":
                            case "619":
                                consumerNumberField.setHint("CA Number");
                                break;
                            case "605":
                            case "622":
                            case "633":
                            case "636":
                            case "659":
                            case "673":
                            case "675":
                            case "678":
                            case "682":
                                consumerNumberField.setHint("Consumer Id");
                                break;
                            case "606":
                            case "627":
                                consumerNumberField.setHint("Business Partner Number");
                                break;
                            case "612":
                            case "613":
                            case "621":
                            case "643":
                            case "662":
                            case "664":
                            case "671":
                            case "672":
                                consumerNumberField.setHint("K Number");
                                break;
                            case "623":
                                consumerNumberField.setHint("Customer Id / Account Id");
                                break;
                            case "634":
                            case "653":
                            case "668":
                            case "669":
                            case "676":
                                consumerNumberField.setHint("Account Number");
                                // Of the codes sharing this hint, only 634 and 668 also reveal the
                                // account field above, so only they relabel it.
                                if(providerCode.equals("634") || providerCode.equals("668")){
                                    accountNumberField.setHint("Mobile Number");
                                }
                                break;
                            case "642":
                            case "667":
                                consumerNumberField.setHint("Service Connection Number");
                                break;
                            case "651":
                            case "674":
                            case "681":
                                consumerNumberField.setHint("Contract Acc Number");
                                break;
                            case "657":
                            case "658":
                            case "684":
                                consumerNumberField.setHint("Consumer Number / IVRS");
                                break;
                            case "660":
                            case "661":
                                consumerNumberField.setHint("IVRS");
                                break;
                            case "665":
                            case "670":
                                consumerNumberField.setHint("Account ID (RAPDRP) OR Consumer Number / Connection ID (Non-RAPDRP)");
                                break;
                            case "677":
                                consumerNumberField.setHint("Account ID");
                                break;
                            case "680":
                            case "696":
                                consumerNumberField.setHint("Customer Number");
                                break;
                            case "686":
                                consumerNumberField.setHint("Account No without(/)");
                                break;
                            default:
                                consumerNumberField.setHint("Consumer Number");
                                // Codes reaching the default that show the account field, which
                                // are 614, 663 and 683, get its hint here; 700 already received
                                // its hint earlier.
                                switch (providerCode) {
                                    case "614":
                                        accountNumberField.setHint("Billing Unit");
                                        break;
                                    case "663":
                                        accountNumberField.setHint("Sub Division code(Ex: 1 or 2 or 3 etc)");
                                        break;
                                    case "683":
                                        accountNumberField.setHint("Consumer Type( LT/HT )");
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }

                        dialog.dismiss();
                        // The logo appears only once a provider has been chosen; resetFields and
                        // the first loadProviders hide it again.
                        bbpsLogo.setVisibility(View.VISIBLE);
                    }
                })
                .create()
                .show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        View electricityView = inflater.inflate(R.layout.fragment_electricity, container, false);
        providerButton = (Button) electricityView.findViewById(R.id.electricity_provider);
        proceedButton = (Button) electricityView.findViewById(R.id.electricity_proceedbtn);
        consumerNumberField = (EditText) electricityView.findViewById(R.id.electricity_consumerNumber);
        bbpsLogo = (ImageView) electricityView.findViewById(R.id.electricity_bbpsLogo);
        accountNumberField = (EditText) electricityView.findViewById(R.id.electricity_AccNumber);
        amountField = (EditText) electricityView.findViewById(R.id.electricity_amountEdt);
        accountSection = electricityView.findViewById(R.id.electricity_v3);
        amountSection = electricityView.findViewById(R.id.electricity_v4);

        // Providers load now only if MainActivity already has them; otherwise providerNames stays
        // null until loadProviders runs later.
        if (MainActivity.instance.electricityOperators.size() > 0) loadProviders();

        providerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getView(), getActivity());
                try {
                    // If providerNames is still null, size() throws and the catch falls back to
                    // the same operator fetch as an empty list does.
                    if (providerNames.size() > 0) {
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
            public void onClick(View v) {
                AppUtils.hideKeyboard(getView(), getActivity());
                // validateInputs sets the error markers and toasts itself, so a false result needs
                // no further handling here.
                if (validateInputs()) {
                    // The amount group goes through the confirm dialog with the typed amount;
                    // every other code goes straight to submitBillPayment with no amount. Both
                    // pass the account field text, which may be empty or belong to a hidden field.
                    if (providerCode.equals("607") || providerCode.equals("610") || providerCode.equals("608") || providerCode.equals("609")) {
                        RechargesFragment.instance.showConfirmDialog(providerButton.getText().toString(), 0, amountField.getText().toString(), consumerNumberField.getText().toString(), providerCode, accountNumberField.getText().toString(), "", "", "", "Electricity");
                    } else {
                        RechargesFragment.instance.submitBillPayment(providerButton.getText().toString(), consumerNumberField.getText().toString(), providerCode, accountNumberField.getText().toString(), "Electricity");
                    }
                }
            }
        });
        return electricityView;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Unlike the donation page, this one focuses the consumer field before toggling the
        // keyboard, so typing starts there when the page is shown.
        if (menuVisible) {
            if (consumerNumberField != null) {
                consumerNumberField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInputFromWindow(consumerNumberField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }
        }
    }
}
