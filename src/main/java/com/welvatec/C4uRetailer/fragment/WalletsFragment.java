/*
 * Wallet payment pane inside a seamless payment flow. A radio group puts a short wallet code in
 * selectedWallet, and the pay button asks the host to show a "CASH" confirmation once a wallet is
 * chosen. The host comes from the callingMtd argument given to newInstance: "SeamlessPayActivity",
 * matched case-insensitively, selects SeamlessPaymentActivity.instance, and any other value
 * selects PaymentSeamlessFragment.activeInstance. onCreate reads prefs and arguments, onCreateView
 * inflates the layout and sets currentInstance, and onActivityCreated binds the views, prefills
 * the phone field and hides the pay button unless the saved KYC status is 2.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.SeamlessPaymentActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

public class WalletsFragment extends CallbackFragment {
    public static WalletsFragment currentInstance;
    /**
     * Empty until a radio button is checked, and payWallet treats empty as no selection.
     */
    public String selectedWallet = "";
    /**
     * Defaults to empty, so without arguments the payments go to PaymentSeamlessFragment.
     */
    public String callingMethod = "";

    Button payNowButton;
    RadioGroup walletGroup;
    public EditText phoneField;
    SharedPreferences prefs;

    private View rootView;

    private void readArguments(Bundle args) {
        callingMethod = args.getString("callingMtd");
    }

    /**
     * Stores the caller tag in the arguments bundle, which the framework keeps with the fragment
     * and onCreate reads back.
     */
    public static WalletsFragment newInstance(String callingMethod) {
        WalletsFragment fragment = new WalletsFragment();
        Bundle args = new Bundle();
        args.putString("callingMtd", callingMethod);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_wallets, container, false);

        currentInstance = this;

        return rootView;
    }

    /**
     * The same "CASH" confirmation is requested whichever wallet is chosen, and a null host makes
     * the call do nothing, with no message.
     */
    public void payWallet() {
        if (callingMethod.equalsIgnoreCase("SeamlessPayActivity")) {
            if (SeamlessPaymentActivity.instance != null) {
                if (selectedWallet.length() > 0) {
                    SeamlessPaymentActivity.instance.showConfirmDialog("CASH");
                } else {
                    AppUtils.showMessage("Please select a wallet to pay", getActivity());
                }
            }
        } else {
            if (PaymentSeamlessFragment.activeInstance != null) {
                if (selectedWallet.length() > 0) {
                    PaymentSeamlessFragment.activeInstance.showConfirmDialog("CASH");
                } else {
                    AppUtils.showMessage("Please select a wallet to pay", getActivity());
                }
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        payNowButton = (Button) rootView.findViewById(R.id.wallets_paynow_btn);
        walletGroup = (RadioGroup) rootView.findViewById(R.id.wallets_radioGroup);
        phoneField = (EditText) rootView.findViewById(R.id.wallets_phone_edt);

        walletGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Cleared first so that an id not listed below leaves no selection; for example, a
                // cleared group reports -1 and yields "".
                selectedWallet = "";
                switch (checkedId) {
                    case R.id.wallets_radio_airtelmoney:
                        selectedWallet = "AMON";
                        break;
                    case R.id.wallets_radio_freecharge:
                        selectedWallet = "FREC";
                        break;
                    case R.id.wallets_radio_itzcash:
                        selectedWallet = "ITZC";
                        break;
                    case R.id.wallets_radio_jiomoney:
                        selectedWallet = "JIOM";
                        break;
                    case R.id.wallets_radio_olamoney:
                        selectedWallet = "OLAM";
                        break;
                    case R.id.wallets_radio_oxigen:
                        selectedWallet = "OXICASH";
                        break;
                    case R.id.wallets_radio_paytm:
                        selectedWallet = "PAYTM";
                        break;
                    case R.id.wallets_radio_payzapp:
                        selectedWallet = "PAYZ";
                        break;
                    case R.id.wallets_radio_phonepe:
                        selectedWallet = "PHONEPE";
                        break;
                    case R.id.wallets_radio_yespay:
                        selectedWallet = "YESW";
                        break;
                }
            }
        });

        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWallet();
            }
        });

        // prefs comes from onCreate, which runs first; 0 is the default status when nothing is
        // saved.
        int kycStatus = prefs.getInt("kycStatus", 0);
        // Prefills the saved retailer phone, or the given default string when none is stored.
        phoneField.setText(prefs.getString("ret_phone", "9999999999"));
        TextView kycMsg = (TextView) rootView.findViewById(R.id.kyc_msg);
        // Every status except 2 shows the KYC message and removes the pay button from the layout
        // with GONE.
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
        // Retaining the instance keeps selectedWallet and callingMethod across configuration
        // changes, while views are rebuilt in onActivityCreated.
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
        // Releases the view because the retained fragment outlives its layout.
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
