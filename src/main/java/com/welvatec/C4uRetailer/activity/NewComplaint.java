/*
 * Lets a retailer file a complaint. Two radio groups pick a category, which rebuilds the subject
 * spinner and shows or hides the number and amount fields. A date picker fills a date label, and
 * the submit button checks the form before posting it on a background task. The category is kept
 * in compType and the date state in dateSelected, and both are read at submit time. Every category
 * switch goes through populateComplaintTypes, which also clears the chosen date.
 * handleRegisterResponse turns a JSON reply into a dialog that closes the screen only on success.
 */
package com.welvatec.C4uRetailer.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.FeedbackSubmitTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class NewComplaint extends AppCompatActivity {
    /**
     * Set in onCreate to the most recently created screen. The dialogs, the date picker and the
     * submit task all use it as their context, so it must be assigned before any of them run.
     */
    public static NewComplaint instance;
    EditText feedbackEdit, numberEdit, amountEdit;
    Spinner typeSpinner;
    ArrayList<String> complaintTypes = new ArrayList<String>();
    ImageView backImage;
    Button submitButton;
    RadioGroup complaintTypeGroup, complaintType1Group;
    RadioButton rechargeRadio, ticketsRadio, walletsRadio, moneyTransferRadio, othersRadio;
    /**
     * Category key for the form. Its initial value drives the first populateComplaintTypes call in
     * onCreate, and it decides which fields submit checks and sends.
     */
    String compType = "RECHARGES";
    SharedPreferences preferences;
    TextView dateText, dateHintText;
    Calendar calendar;
    DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * True only after the picker has set a date. Every repopulate resets it to false, and submit
     * refuses while it is false.
     */
    boolean dateSelected = false;
    View numberUnderline, amountUnderline;

    /**
     * Formats the calendar as day/month/year with a fixed US locale, so the digits don't change
     * with the device locale. For example, a picker callback of day 5 and month index 2 shows as
     * 05/03 followed by the four-digit year. Submit sends this label text as compDate, so changing
     * the pattern changes the payload.
     */
    private void updateDateLabel() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        dateText.setText(sdf.format(calendar.getTime()));
        dateText.setTextColor(Color.parseColor("#000000"));
        dateSelected = true;
    }

    /**
     * Parses the trimmed reply as a JSON object and compares its output field with success,
     * ignoring case. Non-JSON text, a missing output field or a null result all fall into the
     * catch and show the same failure message as any other output value. Only success passes true,
     * which makes the dialog's OK button close the screen.
     */
    public void handleRegisterResponse(String result) {
        try {
            JSONObject jObject = new JSONObject(result.trim());
            String response = jObject.getString("output");
            if (response.equalsIgnoreCase("success")) {
                showMessage("Complaint registered Successfully", true);
            } else {
                showMessage("Complaint registration is failed", false);
            }
        } catch (Exception e) {
            showMessage("Complaint registration is failed", false);
        }
    }

    /**
     * Hides the soft keyboard using the focused view's window token. It does nothing when no view
     * has focus, and it only logs service errors, so submit still goes ahead.
     */
    public void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            try {
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the spinner list and the field layout for the current compType. Each list starts
     * with the placeholder entry that submit rejects, so a fresh list can't be submitted without a
     * choice. A compType matching none of the five keys leaves the list empty and the fields as
     * they were.
     */
    public void populateComplaintTypes() {
        complaintTypes.clear();
        if (compType.equalsIgnoreCase("RECHARGES")) {
            complaintTypes.add("-- Select Complaint Type --");
            complaintTypes.add("Recharge is not Success");
            complaintTypes.add("Recharge is failed, and amount not refunded");
            complaintTypes.add("Recharge is in processing");
            complaintTypes.add("Recharge is success, but customer not received balance");
            complaintTypes.add("Wrong amount Recharge");
            complaintTypes.add("Recharged Wrong number");
            complaintTypes.add("Recharge is getting failed");
            dateHintText.setText("Recharge Date");
            numberEdit.setHint("Recharge Phone Number");
            amountEdit.setVisibility(View.VISIBLE);
            numberEdit.setVisibility(View.VISIBLE);
            // Phone numbers get a numeric keyboard. The ticket and wallet branches set text input
            // again, because an earlier category may have left the numeric type in place.
            numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            amountEdit.setHint("Recharge Amount");
            amountUnderline.setVisibility(View.VISIBLE);
            numberUnderline.setVisibility(View.VISIBLE);
        } else if (compType.equalsIgnoreCase("TICKETS")) {
            complaintTypes.add("-- Select Complaint Type --");
            complaintTypes.add("Ticket not booked");
            complaintTypes.add("Ticket cancellation is not working");
            complaintTypes.add("Ticket mail/SMS not received");
            complaintTypes.add("Ticket not booked, and amount debited");
            complaintTypes.add("Ticket route is not showing");
            complaintTypes.add("Ticket cancellation charges");
            complaintTypes.add("While booking ticket got error");
            dateHintText.setText("Booking Date");
            numberEdit.setHint("PNR Number");
            // Each underline is hidden or shown together with its field, so no line is drawn under
            // a missing input.
            amountEdit.setVisibility(View.GONE);
            numberEdit.setVisibility(View.VISIBLE);
            amountUnderline.setVisibility(View.GONE);
            numberUnderline.setVisibility(View.VISIBLE);
            numberEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (compType.equalsIgnoreCase("WALLETS")) {
            complaintTypes.add("-- Select Complaint Type --");
            complaintTypes.add("Wallet amount not updated");
            complaintTypes.add("Amount debited and not credited in wallet");
            complaintTypes.add("Wallet money not received");
            complaintTypes.add("Payment is getting failed");
            complaintTypes.add("Commission not received");
            complaintTypes.add("Bank transfer is not updated");
            complaintTypes.add("Issue with the payment");
            complaintTypes.add("Payment option is disabled");
            complaintTypes.add("Other");
            dateHintText.setText("Transaction Date");
            numberEdit.setHint("Reference Number");
            amountEdit.setVisibility(View.GONE);
            numberEdit.setVisibility(View.VISIBLE);
            amountUnderline.setVisibility(View.GONE);
            numberUnderline.setVisibility(View.VISIBLE);
            numberEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (compType.equalsIgnoreCase("MONEYTRANSFER")) {
            complaintTypes.add("-- Select Complaint Type --");
            complaintTypes.add("Amount is received to beneficiary");
            complaintTypes.add("Problem with adding beneficiary");
            complaintTypes.add("Transaction is in pending");
            complaintTypes.add("Other");
            dateHintText.setText("Transaction Date");
            // This category has no number field, and submit neither checks nor sends
            // rechargeNumber for it.
            numberEdit.setVisibility(View.GONE);
            amountEdit.setHint("Transferred Amount");
            amountEdit.setVisibility(View.VISIBLE);
            amountUnderline.setVisibility(View.VISIBLE);
            numberUnderline.setVisibility(View.GONE);
        } else if (compType.equalsIgnoreCase("OTHERS")) {
            complaintTypes.add("-- Select Complaint Type --");
            complaintTypes.add("KYC not approved");
            complaintTypes.add("Problem with adding dealer");
            complaintTypes.add("Dealer verification Email not received");
            complaintTypes.add("Change mobile number");
            complaintTypes.add("Recharge statements not working");
            complaintTypes.add("Customer care");
            numberEdit.setVisibility(View.GONE);
            amountEdit.setVisibility(View.GONE);
            amountUnderline.setVisibility(View.GONE);
            numberUnderline.setVisibility(View.GONE);
        }
        // A new adapter is installed on every rebuild, so the spinner starts again from the first
        // entry, the placeholder.
        typeSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, complaintTypes));
        // The date is cleared on every rebuild, so the user must pick it again after switching
        // category. The placeholder colour shows until updateDateLabel sets the normal text
        // colour.
        dateText.setText("DD/MM/YYYY");
        dateSelected = false;
        dateText.setTextColor(Color.parseColor("#9e9e9e"));
    }

    /**
     * Repopulates for the new compType and gives all five radio buttons the same unselected text
     * colour. Callers recolour the checked button afterwards, so this call must come first.
     */
    public void resetComplaintSelection() {
        populateComplaintTypes();
        ticketsRadio.setTextColor(Color.parseColor("#2D4C9C"));
        walletsRadio.setTextColor(Color.parseColor("#2D4C9C"));
        moneyTransferRadio.setTextColor(Color.parseColor("#2D4C9C"));
        othersRadio.setTextColor(Color.parseColor("#2D4C9C"));
        rechargeRadio.setTextColor(Color.parseColor("#2D4C9C"));
    }

    /**
     * Shows a dialog that can't be cancelled. Its OK button finishes the activity only when
     * isValid is true, and otherwise just closes the dialog. It is built on instance rather than
     * this.
     */
    public void showMessage(String message, final boolean isValid) {
        new AlertDialog.Builder(instance)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isValid) {
                            finish();
                        }
                    }
                }).show();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_complaint);
        // Submit reads the retailer's id, name, phone and email from this store under the ret_
        // keys, and any missing key is sent as "0".
        preferences = this.getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        instance = this;
        feedbackEdit = (EditText) findViewById(R.id.feedback_textEdt);
        numberEdit = (EditText) findViewById(R.id.feedback_numberEdt);
        amountEdit = (EditText) findViewById(R.id.feedback_amountEdt);
        typeSpinner = (Spinner) findViewById(R.id.feedback_typeSpinner);
        backImage = (ImageView) findViewById(R.id.header_back_img);
        submitButton = (Button) findViewById(R.id.feedback_submitBtn);
        complaintTypeGroup = (RadioGroup) findViewById(R.id.feedback_complaintType_rg);
        complaintType1Group = (RadioGroup) findViewById(R.id.feedback_complaintType1_rg);
        rechargeRadio = (RadioButton) findViewById(R.id.feedback_complaint_recharge_rb);
        ticketsRadio = (RadioButton) findViewById(R.id.feedback_complaint_tickets_rb);
        walletsRadio = (RadioButton) findViewById(R.id.feedback_complaint_wallets_rb);
        moneyTransferRadio = (RadioButton) findViewById(R.id.feedback_complaint_moneytobank_rb);
        othersRadio = (RadioButton) findViewById(R.id.feedback_complaint_others_rb);
        dateText = (TextView) findViewById(R.id.feedback_complaint_dateTv);
        dateHintText = (TextView) findViewById(R.id.feedback_complaint_dateHintTv);
        numberUnderline = (View) findViewById(R.id.feedback_complaint_numberUnderLine);
        amountUnderline = (View) findViewById(R.id.feedback_complaint_amountUnderLine);

        // Starts at the current time. Picker choices are written into it, so reopening the picker
        // shows the last chosen date.
        calendar = Calendar.getInstance();


        dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // The picker passes a zero-based month, which matches Calendar.MONTH directly, so
                // no adjustment is needed.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateDateLabel();
            }

        };

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(instance, dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // Sets the latest selectable day to the current moment, taken fresh each time the
                // picker opens, so future dates can't be picked.
                datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                datePickerDialog.show();
            }
        });
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The five categories are spread over two radio groups, so choosing in one group clears
        // the other. That clearCheck runs the other group's listener with -1, which matches no
        // branch, so the form isn't rebuilt a second time.
        complaintTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.feedback_complaint_recharge_rb) {
                    if (rechargeRadio.isChecked()) {
                        compType = "RECHARGES";
                        resetComplaintSelection();
                        rechargeRadio.setTextColor(Color.parseColor("#ffffff"));
                        complaintType1Group.clearCheck();
                    }
                } else if (checkedId == R.id.feedback_complaint_tickets_rb) {
                    if (ticketsRadio.isChecked()) {
                        compType = "TICKETS";
                        resetComplaintSelection();
                        ticketsRadio.setTextColor(Color.parseColor("#ffffff"));
                        complaintType1Group.clearCheck();
                    }
                } else if (checkedId == R.id.feedback_complaint_wallets_rb) {
                    if (walletsRadio.isChecked()) {
                        compType = "WALLETS";
                        resetComplaintSelection();
                        walletsRadio.setTextColor(Color.parseColor("#ffffff"));
                        complaintType1Group.clearCheck();
                    }
                }
            }
        });
        // Same pattern as the first group, covering the money transfer and others categories. Here
        // it is the first group that gets cleared.
        complaintType1Group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.feedback_complaint_moneytobank_rb) {
                    if (moneyTransferRadio.isChecked()) {
                        compType = "MONEYTRANSFER";
                        resetComplaintSelection();
                        moneyTransferRadio.setTextColor(Color.parseColor("#ffffff"));
                        complaintTypeGroup.clearCheck();
                    }
                } else if (checkedId == R.id.feedback_complaint_others_rb) {
                    if (othersRadio.isChecked()) {
                        compType = "OTHERS";
                        resetComplaintSelection();
                        othersRadio.setTextColor(Color.parseColor("#ffffff"));
                        complaintTypeGroup.clearCheck();
                    }
                }
            }
        });


        // The checks run in order and stop at the first failure: a placeholder subject, a
        // description of five characters or fewer ("hello" fails, "hello!" passes), no picked
        // date, a blank amount for RECHARGES or MONEYTRANSFER, and a blank number for RECHARGES,
        // TICKETS or WALLETS. Fields hidden for the current category are never checked.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = typeSpinner.getSelectedItem().toString();
                String desc = feedbackEdit.getText().toString();
                if (type.equalsIgnoreCase("-- Select Complaint Type --")) {
                    showMessage("Please select a complaint type", false);
                } else if (desc.length() <= 5) {
                    feedbackEdit.setError("Please enter all the details");
                } else if (!dateSelected) {
                    showMessage("Please select date", false);
                } else if (amountEdit.getText().toString().length() <= 0 && (compType.equalsIgnoreCase("RECHARGES") || compType.equalsIgnoreCase("MONEYTRANSFER"))) {
                    amountEdit.setError("Please enter amount");
                } else if (numberEdit.getText().toString().length() <= 0 && (compType.equalsIgnoreCase("RECHARGES") || compType.equalsIgnoreCase("TICKETS")
                        || compType.equalsIgnoreCase("WALLETS"))) {
                    numberEdit.setError("Please enter number");
                } else {
                    hideKeyboard();
                    // Parameters are gathered in this order for the URL taken from resources.
                    // rechargeNumber and rechargeAmount are added only for the categories whose
                    // field was checked above.
                    String url = getResources().getString(R.string.feedback_register_url);
                    List<Pair<String, String>> register = new ArrayList<>();
                    register.add(new Pair<String, String>("retailerId", preferences.getString("ret_id", "0")));
                    register.add(new Pair<String, String>("rename", preferences.getString("ret_name", "0")));
                    register.add(new Pair<String, String>("phonenumber", preferences.getString("ret_phone", "0")));
                    register.add(new Pair<String, String>("email", preferences.getString("ret_email", "0")));
                    register.add(new Pair<String, String>("compType", compType));
                    if (compType.equalsIgnoreCase("RECHARGES") || compType.equalsIgnoreCase("TICKETS")
                            || compType.equalsIgnoreCase("WALLETS"))
                        register.add(new Pair<String, String>("rechargeNumber", numberEdit.getText().toString()));
                    if (compType.equalsIgnoreCase("RECHARGES") || compType.equalsIgnoreCase("MONEYTRANSFER"))
                        register.add(new Pair<String, String>("rechargeAmount", amountEdit.getText().toString()));
                    register.add(new Pair<String, String>("subject", type));
                    register.add(new Pair<String, String>("description", desc));
                    // Sends the label text, which by now holds the formatted date, because submit
                    // has already required dateSelected.
                    register.add(new Pair<String, String>("compDate", dateText.getText().toString()));
                    // The thread pool executor lets this task run alongside other AsyncTasks
                    // instead of waiting behind them on the default serial executor.
                    FeedbackSubmitTask feedbackSubmitTask = new FeedbackSubmitTask(url, register, NewComplaint.instance, "FeedbackRegister");
                    feedbackSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Sets the first layout for the initial compType. It must come after all the findViewById
        // calls, because it touches those views.
        populateComplaintTypes();
    }
}
