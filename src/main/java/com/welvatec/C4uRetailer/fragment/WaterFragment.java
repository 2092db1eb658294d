/*
 * Runs the water bill payment tab: the user picks a supply board and enters a consumer number,
 * plus a site code for provider 1720 only. Providers come from
 * MainActivity.instance.waterOperators, a map of numeric-string code to board name that
 * loadProviders copies into providerMap and, on first load, turns into a sorted name list for the
 * picker dialog. Picking a board parses its key into providerCode, and that code drives the
 * consumer-number hint, whether the site-code row is visible, and validation. On proceed, valid
 * input goes to RechargesFragment.instance.submitBillPayment with the board name, consumer number,
 * code as text, site code and the "Water" type. onCreateView stores the fragment it runs on in the
 * static instance field.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.Activity;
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

public class WaterFragment extends CallbackFragment {
    public static WaterFragment instance;
    View siteCodeLayout;
    Button providerButton,proceedButton;
    EditText consumerField,siteCodeField;
    ImageView logoView;
    boolean firstLoad = true;
    String consumerNumber,siteCode;
    /**
     * Board code to display name; it accumulates across loads because putAll never removes
     * entries.
     */
    HashMap<String,String> providerMap = new HashMap<String,String>();
    SharedPreferences preferences;
    /**
     * Null until the first loadProviders call; the provider button's handler catches that case.
     */
    ArrayList<String> providerNames;
    /**
     * Stays 0 until a board is picked in the dialog, then holds the parsed map key; 0 falls to the
     * default hint and skips the site-code rule.
     */
    int providerCode;

    /**
     * The board must be chosen first, then the consumer number must be non-empty; only for board
     * 1720 is the site code also checked. Any other board passes once those two checks hold.
     */
    private boolean validateInput(){
        consumerNumber = consumerField.getText().toString();
        siteCode = siteCodeField.getText().toString();

        if(providerButton.getText().toString().equalsIgnoreCase("Water Supply Board")){
            AppUtils.showMessage("Please select a Water Supply Board",getActivity());
        }else if (consumerNumber.length() == 0) {
            consumerField.requestFocus();
            consumerField.setError("Enter Consumer Number");
        }else if(providerCode == 1720) {
            // The site code must be 6 to 10 characters long, inclusive: "12345" fails and "123456"
            // passes.
            if(siteCode.length() < 6 || siteCode.length() > 10){
                siteCodeField.requestFocus();
                siteCodeField.setError("Enter valid Site Code");
            }else return true;
        }else return true;
        return false;
    }

    /**
     * Merges the activity's boards on every call, but builds the sorted picker list and sets the
     * placeholder label only the first time.
     */
    public void loadProviders(){
        providerMap.putAll(MainActivity.instance.waterOperators);
        if(firstLoad) {
            providerNames = new ArrayList<String>(providerMap.values());
            Collections.sort(providerNames);
            providerButton.setText("Water Supply Board");
            firstLoad = false;
        }
    }

    /**
     * Hides the logo and the site-code row; the next pick in the dialog shows them again as
     * needed.
     */
    public void resetFields(){
        consumerField.setText("");
        providerButton.setText("Water Supply Board");
        logoView.setVisibility(View.GONE);
        if(consumerField != null)consumerField.requestFocus();
        siteCodeField.setVisibility(View.GONE);
        siteCodeLayout.setVisibility(View.GONE);
    }

    public void showProviderDialog(){
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item,providerNames);
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle(getActivity().getResources().getString(R.string.waterProviderSelectMsg)).setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The adapter was built on providerNames, so "which" indexes the same row
                        // the user tapped.
                        providerButton.setText(providerNames.get(which));
                        dialog.dismiss();

                        logoView.setVisibility(View.VISIBLE);
                        String provider = providerButton.getText().toString();
                        // Reverse lookup of the chosen name. Integer.parseInt requires every
                        // matching key to be numeric, and when names repeat, the last match wins.
                        for(Map.Entry<String, String> providerMapEntry: providerMap.entrySet()){
                            if(providerMapEntry.getValue().equals(provider)) {
                                providerCode = Integer.parseInt(providerMapEntry.getKey());
                            }
                        }
                        // The site-code row is hidden before the switch so that only case 1720
                        // turns it back on; switching away from 1720 hides it again.
                        siteCodeField.setVisibility(View.GONE);
                        siteCodeLayout.setVisibility(View.GONE);
                        // consumer number hint depends on the selected provider
                        switch (providerCode) {
                            case 1701:
                            case 1717:
                            // Codes 1701, 1717 and 1704 fall through to one shared hint; the other
                            // grouped cases below work the same way.
                            case 1704: consumerField.setHint("Connection Id");
                                     break;
                            case 1705: consumerField.setHint("CAN Number");
                                     break;
                            case 1703:
                            case 1708:consumerField.setHint("K No");
                                break;
                            case 1712:
                            case 1721:
                            case 1724:consumerField.setHint("Customer Id");
                                break;
                            case 1713:consumerField.setHint("Consumer Number(Last 7 Digits)");
                                break;
                            case 1714:consumerField.setHint("Connection Number");
                                break;
                            case 1716:consumerField.setHint("Business Partner Number");
                                break;
                            case 1719:consumerField.setHint("Form No");
                                break;
                            case 1720:consumerField.setHint("Consumer No");
                                siteCodeField.setVisibility(View.VISIBLE);
                                siteCodeLayout.setVisibility(View.VISIBLE);
                                break;
                            case 1722:
                            case 1728:
                            case 1726:consumerField.setHint("Consumer Id");
                                break;
                            case 1723:consumerField.setHint("CA Number");
                                break;
                            case 1730:consumerField.setHint("Account No without(/)");
                                break;
                            case 1702:consumerField.setHint("RR Number");
                                break;
                            case 1706:
                            case 1707:consumerField.setHint("Service Number");
                                break;
                            // Any code not listed, including 0, gets the generic hint.
                            default:consumerField.setHint("Consumer Number");
                                break;
                        }
                        return;
                    }
                });
        builderSingle.create().show();
    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        instance = this;
        preferences = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        View view = inflater.inflate(R.layout.fragment_water, container, false);
        providerButton = (Button)view.findViewById(R.id.water_provider);
        proceedButton = (Button)view.findViewById(R.id.water_proceedbtn);
        consumerField = (EditText)view.findViewById(R.id.water_customerNumber);
        siteCodeField = (EditText)view.findViewById(R.id.water_siteCode);
        siteCodeLayout = view.findViewById(R.id.water_v3);
        logoView = (ImageView)view.findViewById(R.id.water_bbpsLogo);
        // Boards load here only if the activity has already fetched them; otherwise providerNames
        // stays null.
        if((MainActivity.instance.waterOperators).size() > 0)
            loadProviders();


        // An empty or null name list, with the NullPointerException caught, triggers
        // fetchOperatorsList instead of opening the dialog.
        providerButton.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            try{
                if(providerNames.size() > 0){
                    showProviderDialog();
                }else{
                    MainActivity.instance.fetchOperatorsList();
                }
            }catch (Exception e){
                MainActivity.instance.fetchOperatorsList();
            }
        }});

        proceedButton.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // The site code is read only for board 1720; every other board sends an empty string.
            String sCode = "";
            if(providerCode == 1720)
                sCode = siteCodeField.getText().toString();
            if(validateInput())
                RechargesFragment.instance.submitBillPayment(providerButton.getText().toString(), consumerField.getText().toString(), providerCode + "", sCode, "Water");
        }});
        return view;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if(visible ) {
            // This can run before onCreateView, so the view is null-checked. On becoming visible
            // the tab focuses the consumer field and forces the soft keyboard open.
            if(consumerField != null) {
                consumerField.requestFocus();
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.toggleSoftInputFromWindow(consumerField.getApplicationWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }


}
