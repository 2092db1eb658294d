/*
 * The screen reads bank name, account number, IFSC and amount, checks them, and asks for
 * confirmation showing the charge and the total. It then posts a MoneyTransfer request through
 * DeflatePostTask and reports the reply. Control runs from the proceed button to validateInput,
 * then showConfirmDialog, then submitTransfer, then the result listener. The checked strings are
 * kept in fields between these steps, so the dialog and the request both use the values read at
 * validation. A reply that carries balAmt updates the balance on RechargesFragment, if that
 * fragment is live, and clears the form.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Money Transfer tab: sends an amount from the wallet to a bank account. The charge comes from
 * the UserBal values kept in the prefs: "mtcommission" is a percentage of the amount and
 * "mtcommission2" the least charge in rupees; the larger of the two is taken.
 */
public class MoneyTransferFragment extends CallbackFragment {

    /**
     * Set in onCreateView, so it points to the most recently created view's fragment.
     */
    public static MoneyTransferFragment instance;
    EditText bankNameEdit, accountEdit, ifscEdit, amountEdit;
    Button proceedButton;
    SharedPreferences prefs;
    /**
     * Hold the trimmed input from the last validation; ifsc is also upper-cased.
     */
    String bankName, accountNumber, ifsc, amount;

    /**
     * Checks bank, account, IFSC, then amount; the first failure reports itself and returns false.
     */
    private boolean validateInput() {
        bankName = bankNameEdit.getText().toString().trim();
        accountNumber = accountEdit.getText().toString().trim();
        // Upper-casing with Locale.US keeps the result independent of the device language, so
        // lower-case input still passes the IFSC pattern.
        ifsc = ifscEdit.getText().toString().trim().toUpperCase(Locale.US);
        amount = amountEdit.getText().toString().trim();

        if (bankName.length() < 3) {
            bankNameEdit.requestFocus();
            bankNameEdit.setError("Bank Name should't be less than 3 chars");
        } else if (!accountNumber.matches("[0-9]{9,18}")) {
            accountEdit.requestFocus();
            accountEdit.setError("Invalid Account Number");
        } else if (!ifsc.matches("[A-Z]{4}0[A-Z0-9]{6}")) {
            ifscEdit.requestFocus();
            ifscEdit.setError("Invalid IFSC Code");
        } else if (amount.length() == 0) {
            amountEdit.requestFocus();
            amountEdit.setError("Amount should't be empty");
        } else if (Integer.parseInt(amount) < 100) {
            amountEdit.requestFocus();
            amountEdit.setError("Amount should't be less than Rs.100");
        } else return true;
        return false;
    }

    /**
     * The larger of mtcommission% of the amount and mtcommission2 rupees, in paise precision.
     * A missing or unreadable value counts as 0.
     */
    public double transferCharge(double amt) {
        // A missing pref is read through the default "0", and any value that does not parse leaves
        // 0 through the empty catches.
        double percent = 0, least = 0;
        try {
            percent = Double.parseDouble(prefs.getString("mtcommission", "0"));
        } catch (Exception e) {
        }
        try {
            least = Double.parseDouble(prefs.getString("mtcommission2", "0"));
        } catch (Exception e) {
        }
        // For example, with mtcommission 1.2 and mtcommission2 10, an amount of 1000 gives max(12,
        // 10) = 12.0, and 500 gives max(6, 10) = 10.0. Rounding keeps two decimals, e.g. 12.346
        // becomes 12.35.
        return Math.round(Math.max(amt * percent / 100, least) * 100) / 100.0;
    }

    public void showConfirmDialog() {
        // The amount is parsed as a double for the charge but as an int for the total.
        final double charge = transferCharge(Double.parseDouble(amount));
        // The total is the int amount plus the double charge, e.g. 1000 + 12.0 shows Rs.1012.0, so
        // a whole charge still prints a trailing .0.
        new AlertDialog.Builder(getActivity())
                .setTitle("Confirm Money Transfer")
                .setMessage("Bank : " + bankName + "\nA/c No : " + accountNumber + "\nIFSC : " + ifsc
                        + "\nAmount : Rs." + amount + "\nCharge : Rs." + charge
                        + "\nTotal : Rs." + (Integer.parseInt(amount) + charge))
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        submitTransfer();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            // An empty listener; the button only closes the dialog.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    public void submitTransfer() {
        // The connection is checked before anything is built or sent.
        if (NetworkUtils.isConnected(getActivity())) {
            JSONObject param = new JSONObject();
            try {
                param.put("method", "MoneyTransfer");
                param.put("recBankName", bankName);
                param.put("accNum", accountNumber);
                param.put("ifsc", ifsc);
                param.put("amt", amount);
                // Missing ret_id or retkey default to 0, and the request is still sent.
                param.put("uId", prefs.getString("ret_id", "0"));
                param.put("uKey", prefs.getString("retkey", "0"));
            } catch (JSONException e) {
            }

            DeflatePostTask task = new DeflatePostTask(param, getActivity(), "MT");
            task.setOnResultListener(new DeflatePostTask.ResultListener() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject res = new JSONObject(result);
                        // When ResultStatus is 1, Result holds one of three words (compared
                        // ignoring case) or else the status text to show.
                        if (res.getInt("ResultStatus") == 1) {
                            String eMsg = res.getString("Result");
                            if (eMsg.equalsIgnoreCase("unAuth")) {
                                AppUtils.showMessage("Your session expired, please close and reopen the App once", getActivity());
                            } else if (eMsg.equalsIgnoreCase("noData")) {
                                AppUtils.showMessage("Invalid Details are passed", getActivity());
                            } else if (eMsg.equalsIgnoreCase("noFunds")) {
                                AppUtils.showMessage("Your account has insufficient amount to process your request", getActivity());
                            } else {
                                // For example, Result Success with opTxnId 12345 reads "... is
                                // Success. BRef: 12345"; optString gives empty text when opTxnId
                                // is absent.
                                AppUtils.showMessageWithOrderStatus("Money transfer of Rs." + amount + " to A/c " + accountNumber
                                        + " is " + eMsg + ". BRef: " + res.optString("opTxnId"), getActivity());
                            }
                            // balAmt is checked whatever Result was, so any reply that carries it
                            // also clears the form.
                            if (res.has("balAmt")) {
                                if (RechargesFragment.instance != null)
                                    RechargesFragment.instance.showBalance(res.getString("balAmt"));
                                resetForm();
                            }
                        } else {
                            // Any other ResultStatus shows an empty message.
                            AppUtils.showMessage("", getActivity());
                        }
                    } catch (Exception ex) {
                        // Malformed JSON, a missing ResultStatus or Result, or an error in the
                        // branches above all end here.
                        AppUtils.showMessage("", getActivity());
                    }
                }
            });
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            AppUtils.showMessage("No Internet Connection", getActivity());
        }
    }

    /**
     * Only the fields on screen are cleared; the values kept from the last validation stay set
     * until the next one.
     */
    public void resetForm() {
        bankNameEdit.setText("");
        accountEdit.setText("");
        ifscEdit.setText("");
        amountEdit.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // prefs is loaded here, so transferCharge and submitTransfer depend on onCreateView having
        // run.
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        instance = this;
        View view = inflater.inflate(R.layout.fragment_money_transfer, container, false);
        bankNameEdit = (EditText) view.findViewById(R.id.mt_bankName_edt);
        accountEdit = (EditText) view.findViewById(R.id.mt_accNum_edt);
        ifscEdit = (EditText) view.findViewById(R.id.mt_ifsc_edt);
        amountEdit = (EditText) view.findViewById(R.id.mt_amount_edt);
        proceedButton = (Button) view.findViewById(R.id.mt_proceed_btn);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden whether or not validation passes.
                AppUtils.hideKeyboard(getView(), getActivity());
                if (validateInput())
                    showConfirmDialog();
            }
        });
        return view;
    }
}
