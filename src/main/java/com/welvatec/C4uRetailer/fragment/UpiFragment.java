/*
 * UPI payment pane inside a seamless payment flow. It reads a VPA, checks its shape with a regex,
 * and asks the host to show a "upi" confirmation. The host is chosen by the callingMtd argument
 * set in newInstance: "SeamlessPayActivity", matched case-insensitively, routes to
 * SeamlessPaymentActivity.instance, and anything else routes to
 * PaymentSeamlessFragment.activeInstance. onCreate loads prefs and arguments, onCreateView
 * inflates the layout, and onActivityCreated binds the views and hides the pay button unless the
 * stored KYC status is 2.
 */
package com.welvatec.C4uRetailer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.SeamlessPaymentActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpiFragment extends CallbackFragment {

    private View rootView;
    EditText vpaField;
    Button payNowButton;
    /**
     * Updated on each pay attempt before the pattern check, so it can hold text that failed
     * validation.
     */
    public String vpa = "";
    SharedPreferences prefs;
    /**
     * Holds the callingMtd argument; while empty, payments route to PaymentSeamlessFragment.
     */
    public String callingMethod = "";
    public static UpiFragment currentInstance;

    private void readArguments(Bundle args) {
        callingMethod = args.getString("callingMtd");
    }

    /**
     * Stores the caller tag in the arguments bundle so onCreate can read it back.
     */
    public static UpiFragment newInstance(String callingMethod) {
        UpiFragment fragment = new UpiFragment();
        Bundle args = new Bundle();
        args.putString("callingMtd", callingMethod);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_upi, container, false);

        currentInstance = this;

        return rootView;
    }

    /**
     * If the selected host's static instance is null, nothing happens and no message is shown.
     */
    public void payUpi() {
        if (callingMethod.equalsIgnoreCase("SeamlessPayActivity")) {
            if (SeamlessPaymentActivity.instance != null) {
                vpa = vpaField.getText().toString();
                if (vpa.length() > 0) {
                    Pattern pattern;
                    Matcher matcher;
                    final String EMAIL_PATTERN = "^([A-Za-z0-9\\.])+\\@[A-Za-z0-9]+$";
                    pattern = Pattern.compile(EMAIL_PATTERN);
                    matcher = pattern.matcher(vpa);
                    if (matcher.matches()) {
                        SeamlessPaymentActivity.instance.showConfirmDialog("upi");
                    } else {
                        AppUtils.showMessage("Please Enter Valid VPA", getActivity());
                    }
                } else {
                    AppUtils.showMessage("Please Enter VPA", getActivity());
                }
            }
        } else {
            if (PaymentSeamlessFragment.activeInstance != null) {
                vpa = vpaField.getText().toString();
                if (vpa.length() > 0) {
                    Pattern pattern;
                    Matcher matcher;
                    final String EMAIL_PATTERN = "^([A-Za-z0-9\\.])+\\@[A-Za-z0-9]+$";
                    pattern = Pattern.compile(EMAIL_PATTERN);
                    matcher = pattern.matcher(vpa);
                    if (matcher.matches()) {
                        PaymentSeamlessFragment.activeInstance.showConfirmDialog("upi");
                    } else {
                        AppUtils.showMessage("Please Enter Valid VPA", getActivity());
                    }
                } else {
                    AppUtils.showMessage("Please Enter VPA", getActivity());
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        payNowButton = (Button) rootView.findViewById(R.id.upi_paynow_btn);
        vpaField = (EditText) rootView.findViewById(R.id.upi_vpa_edt);

        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payUpi();
            }
        });

        // prefs is set in onCreate, which runs before this method; any status other than 2,
        // including the default 0 when nothing is saved, shows the KYC message and hides the pay
        // button.
        int kycStatus = prefs.getInt("kycStatus", 0);
        TextView kycMsg = (TextView) rootView.findViewById(R.id.kyc_msg);
        if (kycStatus != 2) {
            kycMsg.setVisibility(View.VISIBLE);
            payNowButton.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        // A retained instance keeps callingMethod and vpa across configuration changes, while
        // views are rebuilt each time.
        setRetainInstance(true);

        Bundle arguments = getArguments();
        if (arguments != null)
            readArguments(arguments);

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setUserVisibleHint(true);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference because the retained fragment outlives its layout.
        rootView = null;
    }

    @Override
    public void onDetach() {

        super.onDetach();
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }
}
