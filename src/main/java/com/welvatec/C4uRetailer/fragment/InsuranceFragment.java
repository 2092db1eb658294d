/*
 * Collects a policy number, a date of birth and an insurance provider, and submits them to
 * RechargesFragment as a bill payment. One provider code asks for an email instead of a policy
 * number. loadProviders fills providerMap and a sorted name list from
 * MainActivity.instance.insuranceOperators. showProviderDialog resolves the picked name to
 * providerCode, sets the policy field's hint and switches dateFormatPattern. showDatePicker reads
 * and writes the date in that same pattern. The date text is sent exactly as shown, so the pattern
 * chosen for the provider is the form the payment receives.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InsuranceFragment extends CallbackFragment {
    /**
     * Static pointer to the fragment whose view was created last, so other classes can call its
     * public methods.
     */
    public static InsuranceFragment instance;
    Button proceedButton, providerButton;
    EditText policyNumberField;
    TextView dobView;
    ArrayList<String> providers;
    /**
     * Set to today each time showDatePicker opens, then moved to the date already shown if that
     * text parses. onDateChanged writes the picked day into it.
     */
    Calendar calendar;
    /**
     * The provider dialog replaces this with one of four patterns and rewrites a picked date in it.
     */
    String dateFormatPattern = "dd/MM/yyyy";
    boolean firstLoad = true;
    HashMap<String, String> providerMap = new HashMap<>();
    SharedPreferences prefs;
    /**
     * providerCode is null until the dialog runs. After that it holds the matched map key, or ""
     * when no name matches.
     */
    String policyNumber, providerCode, dateOfBirth;

    /**
     * Checks the policy number, then the date, then the provider, and returns false at the first
     * failure. The date fails when it is empty or still reads the DD/MM/YYYY placeholder, in any
     * case.
     */
    private boolean validateInput() {
        policyNumber = policyNumberField.getText().toString();
        dateOfBirth = dobView.getText().toString();
        String provider = providerButton.getText().toString();
        if (policyNumber.length() == 0) {
            policyNumberField.requestFocus();
            policyNumberField.setError("Policy Number should't be empty");
            return false;
        } else if (dateOfBirth.equalsIgnoreCase("DD/MM/YYYY") || dateOfBirth.length() <= 0) {
            AppUtils.showMessage("Please select Date of Birth", getActivity());
            return false;
        } else if (provider.equalsIgnoreCase("Insurance Provider")) {
            AppUtils.showMessage("Please select a insurance provider", getActivity());
            return false;
        }
        return true;
    }

    /**
     * Reads the current date text with dateFormatPattern so the picker opens on it. The picker
     * writes its result back in the same pattern.
     */
    public void showDatePicker() {
        AppUtils.hideKeyboard(getView(), getActivity());
        String currentDOB = dobView.getText().toString();
        calendar = Calendar.getInstance();

        if (currentDOB.length() > 0) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
                // A parse failure is ignored and the calendar stays at today. This happens, for
                // example, while the field still shows the DD/MM/YYYY placeholder.
                calendar.setTime(dateFormat.parse(currentDOB));
            } catch (Exception ex) {
            }
        }

        // No listener is passed. onDateChanged is overridden instead, so the first change made in
        // the picker writes the formatted date, turns the text black and closes the dialog with no
        // confirm step.
        DatePickerDialog dialog = new DatePickerDialog(MainActivity.instance, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)) {

            @Override
            public void onDateChanged(DatePicker view, int year, int month, int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
                dobView.setText(dateFormat.format(calendar.getTime()));
                dobView.setTextColor(Color.BLACK);
                dismiss();
            }
        };
        // Back presses and outside taps do not dismiss the picker.
        dialog.setCancelable(false);
        Calendar date = Calendar.getInstance();
        // The latest allowed date is today. The earliest is found by subtracting 120 from the year
        // of that same calendar after the maximum is set, giving the same day 120 years back.
        dialog.getDatePicker().setMaxDate(date.getTimeInMillis());

        date.set(Calendar.YEAR, date.get(Calendar.YEAR) - 120);
        dialog.getDatePicker().setMinDate(date.getTimeInMillis());
        dialog.setTitle("Date of Birth");
        dialog.show();
    }

    /**
     * Only the first call builds the sorted name list and sets the placeholder. Later calls only
     * merge codes into providerMap, so codes added later can be looked up but are not listed.
     */
    public void loadProviders() {
        providerMap.putAll(MainActivity.instance.insuranceOperators);
        if (firstLoad) {
            providers = new ArrayList<String>(providerMap.values());
            Collections.sort(providers);
            providerButton.setText("Insurance Provider");
            firstLoad = false;
        }
    }

    public void resetForm() {
        policyNumberField.setText("");
        // The date is emptied so that its hint shows. dateFormatPattern keeps the last provider's
        // value.
        dobView.setText("");
        // The hint shows the pattern the date must follow, such as yyyy-MM-dd.
        dobView.setHint(dateFormatPattern);
        providerButton.setText("Insurance Provider");
        if (policyNumberField != null) {
            policyNumberField.requestFocus();
        }
    }

    public void showProviderDialog() {
        // providers must already exist; which then indexes into this same sorted list.
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, providers);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.insuranceProviderSelectMsg))
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String providerName = providers.get(which);
                        providerButton.setText(providerName);
                        // Cleared before the search so that an unmatched name leaves "" instead of
                        // the previous provider's code.
                        providerCode = "";
                        for (Map.Entry<String, String> entry : providerMap.entrySet()) {
                            if (entry.getValue().equals(providerName)) {
                                providerCode = entry.getKey();
                            }
                        }
                        // Code 1909 takes an email in the policy field; every other code takes a
                        // policy number.
                        if ("1909".equals(providerCode)) {
                            policyNumberField.setHint("Email Id");
                        } else {
                            policyNumberField.setHint("Policy Number");
                        }

                        // A date already picked is rewritten in the new pattern below.
                        String oldPattern = dateFormatPattern;
                        // Pattern by code: 1902 and 1903 use day, month and year digits with no
                        // separators; 1907 and 1908 use year-month-day with dashes; 1904 uses
                        // year, month and day digits with no separators; any other code uses
                        // day/month/year with slashes.
                        switch (providerCode) {
                            case "1903":
                            case "1902":
                                dateFormatPattern = "ddMMyyyy";
                                break;
                            case "1908":
                            case "1907":
                                dateFormatPattern = "yyyy-MM-dd";
                                break;
                            case "1904":
                                dateFormatPattern = "yyyyMMdd";
                                break;
                            default:
                                dateFormatPattern = "dd/MM/yyyy";
                                break;
                        }

                        try {
                            // Parses the shown text with oldPattern and rewrites it with the new
                            // pattern, so eight ddMMyyyy digits become yyyy-MM-dd after switching
                            // to code 1907. Empty or placeholder text fails to parse and is left
                            // as it was.
                            dobView.setText(new SimpleDateFormat(dateFormatPattern, Locale.US).format(new SimpleDateFormat(oldPattern, Locale.US).parse(dobView.getText().toString())));
                        } catch (Exception ex) {
                        }
                        // The hint is what shows while the date is empty, so it always names the
                        // current pattern.
                        dobView.setHint(dateFormatPattern);
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        instance = this;
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        View rootView = inflater.inflate(R.layout.fragment_insurance, container, false);

        providerButton = (Button) rootView.findViewById(R.id.insurance_provider);
        proceedButton = (Button) rootView.findViewById(R.id.insurance_proceedbtn);
        policyNumberField = (EditText) rootView.findViewById(R.id.insurance_policyNumber);
        dobView = (TextView) rootView.findViewById(R.id.insurance_dob_tv);
        calendar = Calendar.getInstance();

        dobView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        // Loads only if operators are already present. Otherwise providers stays null until
        // loadProviders runs.
        if (MainActivity.instance.insuranceOperators.size() > 0) {
            loadProviders();
        }

        providerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getView(), getActivity());
                // A null providers list makes size() throw. The catch then requests the operator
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
                AppUtils.hideKeyboard(getView(), getActivity());
                if (validateInput()) {
                    // The date is passed as displayed, already in the picked provider's pattern,
                    // with "Insurance" as the service tag.
                    RechargesFragment.instance.submitBillPayment(providerButton.getText().toString(), policyNumberField.getText().toString(), providerCode, dobView.getText().toString(), "Insurance");
                }
            }
        });
        return rootView;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // The null check skips calls made before the view is bound. When visible, focus moves to
        // the policy number and the keyboard is toggled with SHOW_FORCED.
        if (visible) {
            //open keyboard
            if (policyNumberField != null) {
                policyNumberField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.toggleSoftInputFromWindow(policyNumberField.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }
}
