/*
 * Lets the user choose a net-banking bank and starts payment through whichever payment screen
 * opened it. The caller name given to newInstance decides whether bank options and the confirm
 * step come from SeamlessPaymentActivity.instance or PaymentSeamlessFragment.activeInstance.
 * onCreate reads the arguments and shared preferences, and onCreateView inflates the layout.
 * onActivityCreated then wires the bank tiles and spinner, fills the spinner from the host's map
 * of code to label, and reads the KYC status that gates payment. Every path ends in submitPayment,
 * which needs a verified status and a non-empty selectedBankCode.
 */
package com.welvatec.C4uRetailer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.SeamlessPaymentActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NetBankingFragment extends CallbackFragment  {

    /**
     * Points to the latest fragment whose view was created and is never cleared here.
     */
    public static NetBankingFragment instance;
    SharedPreferences prefs;
    /**
     * selectedBankCode stays empty until a tile, image or spinner choice sets it, or populateBanks
     * picks a default. callingMethod is "" without arguments, which selects the
     * PaymentSeamlessFragment path.
     */
    public String selectedBankCode = "",callingMethod = "";
    Button payButton;
    LinearLayout axisLayout, hdfcLayout, citiLayout, sbiLayout, iciciLayout;
    ImageView axisImg, hdfcImg, citiImg, sbiImg, iciciImg;
    private View rootView;
    /**
     * Maps bank code to label. bankLabels holds those labels sorted and is the list the spinner
     * adapter wraps.
     */
    HashMap<String, String> bankNames = new HashMap<>();
    ArrayList<String> bankLabels = new ArrayList<>();
    ArrayAdapter<String> bankAdapter;
    Spinner bankSpinner;
    /**
     * True only when the stored KYC status equals 2, as set in onActivityCreated.
     */
    boolean kycVerified = false;

    private void readArguments(Bundle args) {
        // The key must match the one newInstance writes.
        callingMethod = args.getString("callingMtd");
    }

    public static NetBankingFragment newInstance(String callingmtd){
        NetBankingFragment nb = new NetBankingFragment();
        Bundle args = new Bundle();
        args.putString("callingMtd",callingmtd);
        nb.setArguments(args);

        return nb;
    }

    /**
     * Merges the host's code-to-label map into bankNames without clearing it, so entries from
     * earlier calls remain. The labels are sorted and the first becomes the default by reverse
     * lookup: {X: "Beta", Y: "Alpha"} sorts to [Alpha, Beta] and selects Y. If two codes share a
     * label, the last one met in map iteration wins. The chosen host instance must be non-null.
     */
    public void populateBanks() {
        if (this.callingMethod.equalsIgnoreCase("SeamlessPayActivity")) {
            this.bankNames.putAll(SeamlessPaymentActivity.instance.netBankingOptions);
        } else {
            this.bankNames.putAll(PaymentSeamlessFragment.activeInstance.netBankingMap);
        }
        this.bankLabels.clear();
        this.bankLabels.addAll(this.bankNames.values());
        Collections.sort(this.bankLabels);
        // On the first call from onActivityCreated the adapter does not exist yet, and it is
        // created afterwards over this same list.
        if (this.bankAdapter != null) {
            this.bankAdapter.notifyDataSetChanged();
        }

        if (this.bankLabels.size() > 0) {
            String selectedBank = this.bankLabels.get(0);
            for (Map.Entry<String, String> entry : this.bankNames.entrySet()) {
                if (entry.getValue().equals(selectedBank)) {
                    this.selectedBankCode = entry.getKey();
                }
            }
        }
    }

    /**
     * Does nothing when KYC is unverified or the chosen host is null. Otherwise it either has that
     * host show its confirm dialog with "NB" or shows a message when no code is chosen.
     */
    public void submitPayment() {
        if (this.kycVerified) {
            if (this.callingMethod.equalsIgnoreCase("SeamlessPayActivity")) {
                if (SeamlessPaymentActivity.instance != null) {
                    if (this.selectedBankCode.length() > 0) {
                        SeamlessPaymentActivity.instance.showConfirmDialog("NB");
                    } else {
                        AppUtils.showMessage("Please select a NetBanking option to pay", this.getActivity());
                    }
                }
            } else {
                if (PaymentSeamlessFragment.activeInstance != null) {
                    if (this.selectedBankCode.length() > 0) {
                        PaymentSeamlessFragment.activeInstance.showConfirmDialog("NB");
                    } else {
                        AppUtils.showMessage("Please select a NetBanking option to pay", this.getActivity());
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.payButton = rootView.findViewById(R.id.nb_paynow_btn);
        this.axisLayout = rootView.findViewById(R.id.nb_axis_layout);
        this.hdfcLayout = rootView.findViewById(R.id.nb_hdfc_layout) ;
        this.citiLayout = rootView.findViewById(R.id.nb_citi_layout) ;
        this.sbiLayout = rootView.findViewById(R.id.nb_sbi_layout) ;
        this.iciciLayout = rootView.findViewById(R.id.nb_icici_layout) ;
        this.axisImg = rootView.findViewById(R.id.nb_axis_img);
        this.hdfcImg = rootView.findViewById(R.id.nb_hdfc_img);
        this.citiImg = rootView.findViewById(R.id.nb_citi_img);
        this.sbiImg = rootView.findViewById(R.id.nb_sbi_img);
        this.iciciImg = rootView.findViewById(R.id.nb_icici_img);
        this.bankSpinner = rootView.findViewById(R.id.nb_banks_spinner);

        // Status 0 is used when nothing is stored. Any value but 2, such as 1, shows the KYC
        // message and hides the pay button; tile clicks then still reach submitPayment but do
        // nothing.
        int kycStatus = this.prefs.getInt("kycStatus", 0);
        TextView kycMessage = rootView.findViewById(R.id.kyc_msg);
        if (kycStatus != 2) {
            kycMessage.setVisibility(View.VISIBLE);
            this.payButton.setVisibility(View.GONE);
            this.kycVerified = false;
        } else {
            this.kycVerified = true;
        }

        // Each bank tile and its image set a fixed code and submit at once, bypassing the spinner.
        this.axisLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "AXIB";
                submitPayment();
            }
        });

        this.hdfcLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "HDFB";
                submitPayment();
            }
        });

        this.citiLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "CITNB";
                submitPayment();
            }
        });

        this.sbiLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "SBIB";
                submitPayment();
            }
        });

        this.iciciLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "ICIB";
                submitPayment();
            }
        });

        this.axisImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "AXIB";
                submitPayment();
            }
        });

        this.hdfcImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "HDFB";
                submitPayment();
            }
        });

        this.citiImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "CITNB";
                submitPayment();
            }
        });

        this.sbiImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "SBIB";
                submitPayment();
            }
        });

        this.iciciImg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedBankCode = "ICIB";
                submitPayment();
            }
        });

        // Submits whatever code is currently selected, whether from the spinner or from the
        // default picked by populateBanks.
        this.payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetBankingFragment.this.submitPayment();
            }
        });

        // Banks are loaded only when the host exists and offers at least one option. Otherwise the
        // spinner stays empty and selectedBankCode stays "".
        if (this.callingMethod.equalsIgnoreCase("SeamlessPayActivity")) {
            if (SeamlessPaymentActivity.instance != null) {
                if (SeamlessPaymentActivity.instance.netBankingOptions.size() > 0) {
                    this.populateBanks();
                }
            }
        } else {
            if (PaymentSeamlessFragment.activeInstance != null) {
                if (PaymentSeamlessFragment.activeInstance.netBankingMap.size() > 0) {
                    this.populateBanks();
                }
            }
        }

        // The adapter wraps bankLabels itself, so later populateBanks calls appear after
        // notifyDataSetChanged.
        bankAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, bankLabels);
        bankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bankSpinner.setAdapter(bankAdapter);
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen label back to its code by scanning bankNames, the same way
                // populateBanks picks the default.
                String selectedBank = bankLabels.get(position);
                for (Map.Entry<String, String> entry : bankNames.entrySet()) {
                    if (entry.getValue().equals(selectedBank)) {
                        selectedBankCode = entry.getKey();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefs must be set here because onActivityCreated reads kycStatus from it.
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        this.setHasOptionsMenu(true);
        // A retained instance keeps its fields, including bankNames and selectedBankCode, across
        // activity re-creation, and onCreate does not run again then.
        this.setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            readArguments(args);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_net_banking, container, false);
        // instance is set only once a view exists, and onActivityCreated later reads every view
        // through rootView.
        instance = this;

        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Marks the fragment as visible to the user each time its state is saved.
        setUserVisibleHint(true);
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // rootView is cleared along with the view, and onCreateView sets it again before
        // onActivityCreated uses it.
        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
