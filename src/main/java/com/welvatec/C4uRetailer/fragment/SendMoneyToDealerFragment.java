/*
 * Lets a retailer manage their dealers: it fetches the dealer list, shows each dealer's percentage
 * and total, and lets the retailer send money with commission added, deduct money, change a
 * dealer's percentage for one transfer or on the server, or delete a dealer. Each server action
 * builds a JSON request with a method name, the dealer id and the retailer id and key from shared
 * preferences. It posts that request through DeflatePostTask and handles the reply in a result
 * listener. Four parallel lists hold the dealers by spinner position. A spinner selection copies
 * one entry into selectedIndex, selectedDealerId and percentage, which updateTotals, the button
 * checks and the requests all read. Successful send, deduct and delete calls reload the list.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen-level state lives in fields rather than in saved state, and setRetainInstance in onCreate
 * keeps this instance across configuration changes.
 */
public class SendMoneyToDealerFragment extends UiQueueFragment {
    private View rootView;

    Button sendMoneyButton, editButton, deductMoneyButton, deleteDealerButton;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    Spinner dealersSpinner;
    EditText amountEdit;
    TextView commissionView, totalAmountView,percentageView,balanceView;
    LinearLayout progressContainer,mainLayout;
    /**
     * percentage is the selected dealer's percent, or a "for now" override. amount is the number
     * parsed from the amount field. commission and totalAmount are derived from these two only
     * inside updateTotals.
     */
    double percentage,commission,amount,totalAmount;
    /**
     * An empty selectedDealerId means no real dealer is selected, and every action button tests
     * for that before doing anything. balance and ownPercentage are kept as the raw preference
     * strings and parsed where they are compared.
     */
    String selectedDealerId,balance,ownPercentage,retailerId;
    /**
     * These four lists are parallel: index i in each describes the same dealer and matches spinner
     * position i. When there are no dealers, only dealerLabels and dealerIds get a placeholder
     * row, so dealerPercents and dealerTotals stay empty; that is what the spinner listener and
     * the edit button test.
     */
    ArrayList<String> dealerLabels = new ArrayList<String>();
    ArrayList<String> dealerIds = new ArrayList<String>();
    ArrayList<String> dealerPercents = new ArrayList<String>();
    ArrayList<String> dealerTotals = new ArrayList<String>();
    ScrollView offlineContainer, emptyContainer;
    /**
     * Written only by the spinner listener and used to index dealerPercents and dealerTotals for
     * the deduct limit and the permanent percentage edit.
     */
    int selectedIndex;

    public SendMoneyToDealerFragment() {
    }

    /**
     * Takes the amount captured when the confirmation dialog was built, not the amount field, so
     * later typing does not change what is deducted.
     */
    private void deductMoney(final Double amount){
        AppUtils.hideKeyboard(getView(),getActivity());
        JSONObject object=new JSONObject();
        try {
            object.put("method","DeductMoneyFromDealer");
            object.put("dId",selectedDealerId);
            object.put("amt",amount);
            object.put("uId",preferences.getString("ret_id","0"));
            object.put("uKey",preferences.getString("retkey","0"));
        }catch (JSONException je){

        }
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
        // AsyncTasks instead of waiting in the default serial queue.
        DeflatePostTask deductMoneyTask=new DeflatePostTask(object,getActivity(),"AF");
        deductMoneyTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try{
                    JSONObject data=new JSONObject(result);
                    // Success needs ResultStatus 1 and a Result of "success" in any letter case;
                    // every other outcome, including an unparsable reply, goes to a failure
                    // message and leaves the list as it was.
                    if(data.getInt("ResultStatus")==1){
                        if(data.getString("Result").equalsIgnoreCase("success")){
                            amountEdit.setText("");
                            // The balance in the message is uTotal from the reply, not the stored
                            // "balance" preference, which this class only reads.
                            AppUtils.showMessage("Rs "+String.valueOf(amount)+" Deducted successfully from dealer 20"+selectedDealerId+". Your Charge4u Current balance is Rs."+data.getDouble("uTotal"),getActivity());
                            // Reloading resets selectedDealerId to the first dealer and rebuilds
                            // the spinner, so the shown dealer totals reflect the deduction.
                            loadDealers();
                        }else{
                            AppUtils.showMessage("",getActivity());
                        }
                    }else{
                        AppUtils.showMessage("",getActivity());
                    }

                }catch (Exception e){
                    AppUtils.showMessage("",getActivity());
                }
            }
        });
        deductMoneyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Unlike send and deduct, success here needs only ResultStatus 1; the Result field is not
     * checked.
     */
    private void deleteDealer(){
        AppUtils.hideKeyboard(getView(),getActivity());
        JSONObject object=new JSONObject();
        try {
            object.put("method","DeleteDealer");
            object.put("dId",selectedDealerId);
            object.put("uId",preferences.getString("ret_id","0"));
            object.put("uKey",preferences.getString("retkey","0"));
        }catch (JSONException je){

        }
        DeflatePostTask deleteDealerTask=new DeflatePostTask(object,getActivity(),"AF");
        deleteDealerTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try{
                    JSONObject data=new JSONObject(result);
                    if(data.getInt("ResultStatus")==1){
                        // selectedDealerId still holds the deleted dealer's id at this point,
                        // because loadDealers, which clears it, runs on the next line.
                        AppUtils.showMessage("Dealer(20"+selectedDealerId+") deleted successfully",getActivity());
                        loadDealers();
                    }else{
                        AppUtils.showMessage("",getActivity());
                    }

                }catch (Exception e){
                    AppUtils.showMessage("",getActivity());
                }
            }
        });
        deleteDealerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called on every keystroke in the amount field, on every spinner selection and after a
     * percentage edit, so the commission and total views follow the inputs. Example: percentage 2
     * and amount 200 give commission 2*200/100 = 4.0 and total 204.0.
     */
    public void updateTotals(){
        String Amount=amountEdit.getText().toString().trim();
        amount=0;
        // Empty text leaves amount at 0, so both views then show 0.0.
        if(Amount.length()<1){

        }else {
            try {
                // Parsed as the send check parses it, so "150.5" gives 150.5. Text that is not a
                // number throws and leaves amount at 0, so commission and total show 0.0.
                amount = Double.parseDouble(Amount);
            } catch (Exception e) {

            }
        }
        // Commission is a percentage of the typed amount and is added on top, so the total is
        // always at least the amount for a non-negative percentage.
        commission =(percentage*amount)/100;
        totalAmount=amount+ commission;
        // Concatenating with "" uses Java's double formatting, so whole numbers show a trailing
        // ".0", as in "4.0".
        commissionView .setText(""+ commission);
        totalAmountView .setText(""+totalAmount);
    }
    /**
     * Rebuilds the four lists from the server's DealersList. The lists and selectedDealerId are
     * cleared before the request goes out, so until the reply arrives the action buttons treat the
     * screen as having no dealers.
     */
    public void loadDealers(){
        dealerLabels.clear();
        dealerIds.clear();
        dealerTotals.clear();
        dealerPercents.clear();
        selectedDealerId="";
        // Captured as final so the callback can compare each returned uId against the retailer's
        // own id.
        final String retId=preferences.getString("ret_id","0");
        JSONObject object=new JSONObject();
        try {
            object.put("method","DealersList");
            object.put("uId",retId);
            object.put("uKey",preferences.getString("retkey","0"));

        }catch (JSONException je){

        }
        DeflatePostTask loadDealersTask=new DeflatePostTask(object,getActivity(),"AF",false);
        loadDealersTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try{
                    JSONObject data=new JSONObject(result);
                    // A status other than 1 adds nothing, so the list falls through to the
                    // placeholder branch below.
                    if(data.getInt("ResultStatus")==1){
                        JSONArray dealersData=data.getJSONArray("DealersList");
                        for(int i=0;i<dealersData.length();i++){
                            JSONObject dealers=dealersData.getJSONObject(i);
                            String dRetId=dealers.getString("uId");
                            // Skips the entry whose uId matches the retailer's own id in any
                            // letter case, so a retailer never appears as their own dealer.
                            if(!dRetId.equalsIgnoreCase(retId)){
                                String percent=dealers.getString("uPercent");
                                // The first kept dealer becomes the selection right away, so the
                                // buttons have a dealer id even before the spinner reports a
                                // selection.
                                if(selectedDealerId.length()==0){
                                    selectedDealerId=dRetId;
                                }
                                dealerIds.add(dRetId);
                                dealerPercents.add(percent);
                                dealerTotals.add(dealers.getString("uTotal"));
                                // The label puts the literal "20" before the id, the same prefix
                                // the messages use; uId 15 gives a label starting "2015 : ".
                                dealerLabels.add("20"+dRetId+" : "+dealers.getString("uName"));
                            }
                        }
                    }
                }catch (Exception e){

                }
                // Also reached when a parse error stopped the loop before any dealer was added;
                // dealers added before the error are kept. The placeholder adds a row to
                // dealerLabels and dealerIds only, so selectedDealerId stays empty and the spinner
                // listener's size check skips it.
                if(dealerLabels.size()==0){
                    dealerIds.add("");
                    percentageView.setText("0");
                    balanceView.setText("0");
                    dealerLabels.add("You Have No Dealers yet");
                }
                // Runs on every reply, including failures, so the progress panel is always
                // replaced by the main layout.
                updateDealerList();
            }
        });
        loadDealersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Posts the typed amount without commission together with the percentage; the server is left
     * to apply the commission.
     */
    public void sendMoney(){
        AppUtils.hideKeyboard(getView(),getActivity());
        JSONObject object=new JSONObject();
        try {
            object.put("method","SendMoneyToDealer");
            object.put("dId",selectedDealerId);
            // amount is the number parsed by updateTotals. percentage is whatever the
            // spinner or the edit dialog last set, including a "for now" value that was never
            // saved.
            object.put("amt",amount);
            object.put("percent",percentage);
            object.put("uId",preferences.getString("ret_id","0"));
            object.put("uKey",preferences.getString("retkey","0"));
        }catch (JSONException je){

        }
        DeflatePostTask sendMoneyTask=new DeflatePostTask(object,getActivity(),"AF");
        sendMoneyTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try{
                    JSONObject data=new JSONObject(result);
                    if(data.getInt("ResultStatus")==1){
                        if(data.getString("Result").equalsIgnoreCase("success")){
                            // The message reports totalAmount, not amount, so 200 sent at 2% reads
                            // "Rs 204.0".
                            AppUtils.showMessage("Rs "+totalAmount+" Transferred successfully to dealer 20"+selectedDealerId+". Your Charge4u Current balance is Rs."+data.getDouble("uTotal"),getActivity());
                            loadDealers();
                            // Clearing the field fires the text watcher, which resets amount,
                            // commission and total to 0.
                            amountEdit.setText("");
                        }else{
                            AppUtils.showMessage("",getActivity());
                        }
                    }else{
                        AppUtils.showMessage("",getActivity());
                    }

                }catch (Exception e){
                    AppUtils.showMessage("",getActivity());
                }
            }
        });
        sendMoneyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Installs a fresh adapter over dealerLabels and hides the progress, offline and empty panels.
     * Any exception from these view calls is swallowed, leaving the panels as they were.
     */
    public void updateDealerList(){
       try {
           dealersSpinner.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, dealerLabels));
           offlineContainer.setVisibility(View.GONE);
           progressContainer.setVisibility(View.GONE);
           emptyContainer.setVisibility(View.GONE);
           mainLayout.setVisibility(View.VISIBLE);
       }catch (Exception e){

       }
    }
    /**
     * Shows totalAmount for the retailer to confirm. Proceed checks the network again, because the
     * view may have sat idle since the last check, before calling sendMoney.
     */
    public void showSendConfirmation(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        LayoutInflater inflater=getActivity().getLayoutInflater();
        final View viw=inflater.inflate(R.layout.dialog_sendmoney_confirm,null);
        builder.setView(viw);

        TextView amountTv=(TextView)viw.findViewById(R.id.sendMoneyDialog_amount_tv);
        Button cancelBtn=(Button)viw.findViewById(R.id.sendMoneyDialog_cancelBtn);
        Button proceedBtn=(Button)viw.findViewById(R.id.sendMoneyDialog_proceedBtn);


        // The dialog shows the value current when it opens; it does not change if the amount
        // changes while it is open.
        amountTv.setText(""+totalAmount);
        final AlertDialog d=builder.create();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (d != null)
                    d.dismiss();
            }
        });

        proceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getView(), getActivity());
                if(NetworkUtils.isNetworkAvailable(getActivity())){
                    sendMoney();
                }else{
                    AppUtils.showMessage("No Internet Connection!",getActivity());
                }
                // The dialog closes whether or not a send was started.
                d.dismiss();

            }
        });

        d.show();
    }

    /**
     * Both action buttons validate the text the same way: it must not be empty, it must pass
     * AppUtils.isDecimal, and it must not exceed ownPercentage. With ownPercentage "2", both "1.5"
     * and "2" pass, while "2.5" is rejected. "For now" changes only the local percentage, while
     * "Permanently" also updates dealerPercents and the server.
     */
    public void showEditPercentageDialog(){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        LayoutInflater inflater=getActivity().getLayoutInflater();
        final View viw=inflater.inflate(R.layout.dialog_edit_percentage,null);
        builder.setView(viw);

        final EditText percentageEdt=(EditText)viw.findViewById(R.id.editPercentage_percentageEdt);
        Button cancelBtn=(Button)viw.findViewById(R.id.editPercentage_cancelBtn);
        Button forNowBtn=(Button)viw.findViewById(R.id.editPercentage_forNowBtn);
        Button permanentlyBtn=(Button)viw.findViewById(R.id.editPercentage_permanentlyBtn);

        // The button listeners use this dialog reference to close it.
        final AlertDialog d=builder.create();
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (d != null)
                    d.dismiss();
            }
        });
        forNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String percent=percentageEdt.getText().toString();
                if(percent.length()<=0){
                    percentageEdt.requestFocus();
                    percentageEdt.setError("New percentage should't be empty");
                }else if(!AppUtils.isDecimal(percent)){
                    percentageEdt.requestFocus();
                    percentageEdt.setError("Invalid percentage");
                }else{
                    // The comparison is done in float and uses >=, so a value equal to the
                    // retailer's own percentage passes.
                    if(Float.parseFloat(ownPercentage)>=Float.parseFloat(percent)){
                        percentageView.setText(percent);
                        // The override is not written into dealerPercents, so selecting the dealer
                        // again in the spinner brings back the listed value.
                        percentage=Double.parseDouble(percent);
                        updateTotals();
                        if (d != null)
                            d.dismiss();
                    }else{
                        percentageEdt.requestFocus();
                        percentageEdt.setError("Dealer's percentage("+percent+"%) should be less than your percentage("+ownPercentage+"%)");
                    }

                }

            }
        });
        permanentlyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String percent=percentageEdt.getText().toString();
                if(percent.length()<=0){
                    percentageEdt.requestFocus();
                    percentageEdt.setError("New percentage should't be empty");
                }else if(!AppUtils.isDecimal(percent)){
                    percentageEdt.requestFocus();
                    percentageEdt.setError("Invalid percentage");
                }else{
                    if(Float.parseFloat(ownPercentage)>=Float.parseFloat(percent)){
                        percentageView.setText(percent);
                        // The local list is updated before the server replies and is not rolled
                        // back on failure, so the new value is shown until the next loadDealers.
                        dealerPercents.set(selectedIndex,percent);
                        percentage=Double.parseDouble(percent);
                        updateTotals();
                        AppUtils.hideKeyboard(getView(),getActivity());
                        JSONObject object=new JSONObject();
                        try {
                            object.put("method","EditDealerPercent");
                            object.put("dId",selectedDealerId);
                            object.put("percent",percent);
                            object.put("uId",preferences.getString("ret_id","0"));
                            object.put("uKey",preferences.getString("retkey","0"));
                        }catch (JSONException je){

                        }
                        // The reply only produces a message; the dealer list is not reloaded.
                        DeflatePostTask editPercentTask=new DeflatePostTask(object,getActivity(),"AF");
                        editPercentTask.setOnResultListener(new DeflatePostTask.ResultListener() {
                            @Override
                            public void onResult(String result) {
                                try{
                                    JSONObject data=new JSONObject(result);
                                    if(data.getInt("ResultStatus")==1){
                                        if(data.getString("Result").equalsIgnoreCase("success")){
                                            AppUtils.showMessage("Dealer(20"+selectedDealerId+")'s percentage is updated successfully to "+percent+"%",getActivity());
                                        }else{
                                            AppUtils.showMessage("",getActivity());
                                        }
                                    }else{
                                        AppUtils.showMessage("",getActivity());
                                    }

                                }catch (Exception e){
                                    AppUtils.showMessage("",getActivity());
                                }
                            }
                        });
                        editPercentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The dialog closes as soon as the request is started, not when the reply
                        // arrives.
                        if (d != null)
                            d.dismiss();
                    }else{
                        percentageEdt.requestFocus();
                        percentageEdt.setError("Dealer's percentage("+percent+"%) should be less than your percentage("+ownPercentage+"%)");
                    }


                }
            }
        });

        d.show();
    }
    /**
     * Needs rootView and preferences, which onCreateView sets first. Looks up the views, reads the
     * stored balance and percentages, attaches all listeners, and then either loads dealers or
     * shows the offline panel.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dealersSpinner=(Spinner)rootView.findViewById(R.id.sendMoney_dealersListSpinner);
        amountEdit=(EditText)rootView.findViewById(R.id.sendMoney_amount_edt);
        commissionView =(TextView)rootView.findViewById(R.id.sendMoney_commissionTv);
        totalAmountView =(TextView)rootView.findViewById(R.id.sendMoney_totalAmtTv);
        percentageView=(TextView)rootView.findViewById(R.id.sendMoney_percentageTv);
        balanceView=(TextView)rootView.findViewById(R.id.sendMoney_balTv);

        sendMoneyButton=(Button)rootView.findViewById(R.id.sendMoney_sentMoney_btn);
        deductMoneyButton=(Button)rootView.findViewById(R.id.sendMoney_deductMoney_btn);
        deleteDealerButton=(Button)rootView.findViewById(R.id.sendMoney_deleteDealer_btn);
        editButton=(Button)rootView.findViewById(R.id.sendMoney_edit_btn);
        progressContainer = (LinearLayout) rootView.findViewById(R.id.container_progress);
        mainLayout =(LinearLayout)rootView.findViewById(R.id.sendMoney_mainLayout);
        offlineContainer = (ScrollView) rootView.findViewById(R.id.container_offline);
        emptyContainer = (ScrollView) rootView.findViewById(R.id.container_empty);

        // A stored literal "null" is treated as 0, so the send check then rejects any total above
        // zero.
        balance=preferences.getString("balance","0");
        if(balance.equalsIgnoreCase("null")){
            balance="0";
        }
        retailerId=preferences.getString("ret_id","0");
        // If no percentage was stored, "2" is used as the ceiling for dealer percentages.
        ownPercentage=preferences.getString("ret_percentage","2");

        // Only onTextChanged does work, so totals are recomputed after each edit to the field.
        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                updateTotals();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dealerPercents is empty both before the first reply and when only the
                // placeholder row exists.
                if(dealerPercents.size()>0){
                    showEditPercentageDialog();
                }else{
                    AppUtils.showMessage("You have no dealers yet to edit the percentage",getActivity());
                }

            }
        });

        deleteDealerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "yes" button calls deleteDealer, which uses selectedDealerId as it stands
                // when the button is pressed.
                if(selectedDealerId.length()>0){
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle("Are you sure to delete the dealer(20"+selectedDealerId+")?")
                            .setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteDealer();
                                }
                            }).setNegativeButton("No, Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
                }else{
                    AppUtils.showMessage("You have no dealers Yet",getActivity());
                }

            }
        });

        sendMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This local string shadows the amount field; the field itself is kept up to date
                // by updateTotals.
                String amount=amountEdit.getText().toString();

                if(!selectedDealerId.equalsIgnoreCase("")){
                    if(amount.length()<1){
                        amountEdit.requestFocus();
                        amountEdit.setError("Amount Should not be empty");

                    }else{
                        // Parse failures leave these values at 0.0. Text that is not a number
                        // therefore fails the minimum check below, and an unparsable balance makes
                        // every positive total fail the balance check.
                        double Amount= 0.0,BalBalance= 0.0;
                        try{
                            Amount=Double.parseDouble(amount);
                            BalBalance=Double.parseDouble(balance);
                        }catch (Exception e){
                        }
                        // The Rs.100 minimum applies to the amount before commission.
                        if(Amount<100){
                            amountEdit.requestFocus();
                            amountEdit.setError("Amount should not be less than Rs.100");
                        }else{
                            // The total with commission, which the send debits, is compared
                            // with the retailer's stored balance.
                            if(totalAmount<=BalBalance){
                                showSendConfirmation();
                            }else{
                                amountEdit.requestFocus();
                                amountEdit.setError("Total Amount Should be less than or Equal to Rs."+balance);
                            }
                        }

                    }
                }else{
                    AppUtils.showMessage("You have no dealers Yet, please add a dealer to send money",getActivity());
                }

            }
        });
        deductMoneyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String amount=amountEdit.getText().toString();

                if(!selectedDealerId.equalsIgnoreCase("")){
                    if(amount.length()<1){
                        amountEdit.requestFocus();
                        amountEdit.setError("Amount Should not be empty");

                    }else{
                        double Amount= 0.0,getAmount=0.0;
                        try{
                            Amount=Double.parseDouble(amount);
                            // The limit is the selected dealer's total as listed in dealerTotals.
                            // With a listed total of "500", 500 passes and 500.01 is rejected.
                            getAmount=Double.parseDouble(dealerTotals.get(selectedIndex));
                        }catch (Exception e){
                        }
                        // A minimum of Rs.1 also rejects 0 and text that could not be parsed,
                        // because both leave Amount at 0.0.
                        if(Amount<1){
                            amountEdit.requestFocus();
                            amountEdit.setError("Amount should not be less than Rs.1");
                        }else{
                            if(Amount<=getAmount){
                                // The final copy is what the confirmation button passes to
                                // deductMoney.
                                final double finalAmount = Amount;
                                new AlertDialog.Builder(getActivity())
                                        .setCancelable(false)
                                        .setTitle("Are you sure to deduct money from the dealer(20"+selectedDealerId+")?")
                                        .setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                deductMoney(finalAmount);
                                            }
                                        }).setNegativeButton("No, Close", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                            }else{
                                amountEdit.requestFocus();
                                amountEdit.setError("Amount Should be less than or Equal to Rs."+getAmount);
                            }
                        }

                    }
                }else{
                    AppUtils.showMessage("You have no dealers Yet",getActivity());
                }

            }
        });
        // Copies the chosen row into the shared selection fields and recomputes the totals with
        // that dealer's percentage.
        dealersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Skips the no-dealers placeholder, whose row has no percent or total entries.
                if(dealerPercents.size()>0){
                    selectedIndex=i;
                    selectedDealerId=dealerIds.get(i);
                    String selectedDealerPercent=dealerPercents.get(i);
                    String selectedTotal=dealerTotals.get(i);
                    percentage=Double.parseDouble(selectedDealerPercent);
                    percentageView.setText(selectedDealerPercent);
                    balanceView.setText(selectedTotal);
                    updateTotals();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The panel shown depends on the network check. When offline, dealers are never loaded and
        // selectedDealerId stays null, because only loadDealers sets it.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            offlineContainer.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        loadDealers();
        } else {
            offlineContainer.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the host to include this fragment's options menu items.
        setHasOptionsMenu(true);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Opens the private "C4UR" preferences file here, because onActivityCreated, which runs
        // after this method, reads balance, ids and percentages from it.
        preferences=getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        preferencesEditor=preferences.edit();
        rootView = inflater.inflate(R.layout.fragment_send_money_to_dealer, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only rootView is released; the view fields still hold the old views until
        // onActivityCreated assigns the new ones.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Sets the visible hint to true each time state is saved.
        setUserVisibleHint(true);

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
