/*
 * Runs a card-entry form for a payment. A watcher on the card number detects the card scheme from
 * its leading digits, groups the digits in fours, sets length limits for the number and CVV, and
 * asks the server for the card category once six digits are typed. Validity flags for the number,
 * CVV and expiry are shared fields, and each listener that changes one calls updateSubmitButton,
 * which enables the pay button only when all four are true. onCreate must load prefs before
 * onActivityCreated reads them, and onCreateView must inflate rootView first. The pay button
 * passes cardCategory to the confirm dialog that matches the caller tag.
 */
package com.welvatec.C4uRetailer.fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.activity.SeamlessPaymentActivity;
import com.welvatec.C4uRetailer.adapter.CallbackFragment;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.widget.DatePickerFragment;

import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class CardFragment extends CallbackFragment {

    /**
     * Set in onCreateView each time a view is created for this fragment.
     */
    public static CardFragment currentInstance;
    public EditText cardNumberEdt, expiryMonthEdt, expiryYearEdt, cvvEdt, nameEdt;
    ImageView cardTypeImg;
    ImageView cvvImg;
    Button payNowBtn;
    String cardType;
    /**
     * These four flags start false and are only combined in updateSubmitButton, where all must be
     * true to enable paying.
     */
    boolean cvvValid = false;
    boolean expiryValid = false;
    boolean expiryDateValid = false;
    boolean cardNumberValid = false;
    String cvvText = "";
    SharedPreferences prefs;
    String callingMethod = "";
    /**
     * Stays "DC" until a CardDetails reply with ResultStatus 1 replaces it, and it is the value
     * handed to the confirm dialog.
     */
    String cardCategory = "DC";
    private View rootView;

    DatePickerDialog.OnDateSetListener dateSetListener;

    /**
     * Six-digit prefixes: a number that reaches the Maestro branch of detectCardType is labelled
     * SMAE only when its first six digits are in this set, otherwise MAES.
     */
    public static HashSet<String> smaeBinSet;

    static {
        smaeBinSet = new HashSet<String>();
        smaeBinSet.add("504435");
        smaeBinSet.add("504645");
        smaeBinSet.add("504775");
        smaeBinSet.add("504809");
        smaeBinSet.add("504993");
        smaeBinSet.add("600206");
        smaeBinSet.add("603845");
        smaeBinSet.add("622018");
        smaeBinSet.add("504774");
    }

    /**
     * Posts a CardDetails request with the number and the stored ids, which default to "0", on the
     * thread-pool executor so several lookups can run at once; a JSONException while building the
     * body is swallowed.
     */
    private void fetchCardDetails(String cardNum) {
        JSONObject bodyObj = new JSONObject();
        try {
            bodyObj.put("method", "CardDetails");
            bodyObj.put("cNum", cardNum);
            bodyObj.put("uId", prefs.getString("ret_id", "0"));
            bodyObj.put("uKey", prefs.getString("retkey", "0"));
        } catch (JSONException e) {
        }

        DeflatePostTask task = new DeflatePostTask(bodyObj, getActivity(), "AF", false);
        task.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                // Only a reply with ResultStatus 1 changes cardCategory; a reply that fails to
                // parse, or has no such keys, leaves the previous value.
                try {
                    JSONObject resultObj = new JSONObject(result);
                    if (resultObj.getInt("ResultStatus") == 1)
                        cardCategory = resultObj.getJSONObject("CardDetails").getString("cardCategory");

                } catch (Exception e) {

                }
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void readArguments(Bundle args) {
        // The tag read here decides which confirm dialog the pay button opens.
        callingMethod = args.getString("callingMtd");
    }

    /**
     * The tag goes into the arguments Bundle, so onCreate reads it back through readArguments.
     */
    public static CardFragment newInstance(String callingMtd) {
        CardFragment frag = new CardFragment();
        Bundle args = new Bundle();
        args.putString("callingMtd", callingMtd);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Spaces are stripped before checking. A non-empty invalid number shows the error icon, and an
     * empty one is only marked invalid with its icon unchanged; either way the button state is
     * recomputed.
     */
    public void updateCardNumberValidity() {

        if (!isValidCardNumber(cardNumberEdt.getText().toString().replace(" ", "")) && cardNumberEdt.length() > 0) {
            cardTypeImg.setImageResource(R.drawable.ic_error);
            cardNumberValid = false;
        } else {
            cardNumberValid = isValidCardNumber(cardNumberEdt.getText().toString().replace(" ", "")) && cardNumberEdt.length() > 0;
        }

        updateSubmitButton();

    }

    /**
     * Tests run in order and the first match wins, so anything starting with 4 is VISA; "" means
     * no match. Because matches() must fit the whole input and each RUPAY alternative spells
     * exactly six digits, that branch only takes a six-digit input, which is what the card watcher
     * passes on first detection. Example: "5105105105105100" fails the VISA, RUPAY, LASER and
     * Maestro tests and matches ^5[1-5], giving MAST.
     */
    public String detectCardType(String cardNumber) {

        String type = "";

        if (cardNumber.startsWith("4"))
            type = "VISA";

        else if (cardNumber.matches("^508[5-9][0-9][0-9]|60698[5-9]|60699[0-9]|607[0-8][0-9][0-9]|6079[0-7][0-9]|60798[0-4]|(?!608000)608[0-4][0-9][0-9]|608500|6521[5-9][0-9]|652[2-9][0-9][0-9]|6530[0-9][0-9]|6531[0-4][0-9]"))
            type = "RUPAY";

        else if (cardNumber.matches("^((6304)|(6706)|(6771)|(6709))[\\d]+") || cardNumber.matches("6(?:011|5[0-9]{2})[0-9]{12}[\\d]+"))
            type = "LASER";
        else if (cardNumber.matches("(5[06-8]|6\\d)\\d{14}(\\d{2,3})?[\\d]+") || cardNumber.matches("(5[06-8]|6\\d)[\\d]+") || cardNumber.matches("((504([435|645|774|775|809|993]))|(60([0206]|[3845]))|(622[018])\\d)[\\d]+"))
            type = cardNumber.length() >= 6 && smaeBinSet.contains(cardNumber.substring(0, 6)) ? "SMAE" : "MAES";
        else if (cardNumber.matches("^5[1-5][\\d]+"))
            type = "MAST";
        else if (cardNumber.matches("^3[47][\\d]+"))
            type = "AMEX";
        else if (cardNumber.startsWith("36") || cardNumber.matches("^30[0-5][\\d]+") || cardNumber.matches("2(014|149)[\\d]+"))
            type = "DINR";
        else if (cardNumber.matches("^35(2[89]|[3-8][0-9])[\\d]+"))
            type = "JCB";

        return type;
    }

    /**
     * Returns 0 for any type without a case, including the "" that detectCardType gives for
     * unknown numbers; SMAE and MAES share the Maestro icon.
     */
    public int getCardIconRes(String type) {

        int resId = 0;
        switch (type) {
            case "VISA":
                resId = R.drawable.ic_visa;
                break;

            case "LASER":
                resId = R.drawable.ic_laser;
                break;

            case "MAES":
                resId = R.drawable.ic_maestro;
                break;

            case "MAST":
                resId = R.drawable.ic_master;
                break;

            case "AMEX":
                resId = R.drawable.ic_amex;
                break;

            case "DINR":
                resId = R.drawable.ic_diner;
                break;

            case "JCB":
                resId = R.drawable.ic_jcb;
                break;

            case "DISCOVER":
                resId = R.drawable.ic_discover;
                break;

            case "SMAE":
                resId = R.drawable.ic_maestro;
                break;

            case "RUPAY":
                resId = R.drawable.ic_rupay;
                break;

            default:
                break;
        }

        return resId;
    }

    /**
     * Walks from the rightmost digit, doubling every second one and adding the digits of each
     * result. Example "18": 8 adds 8, then 1 doubled is 2, sum 10, so true. Any non-digit makes
     * parseInt throw, so callers strip spaces first.
     */
    public Boolean luhnCheck(String cardNo) {
        int nDigits = cardNo.length();

        int nSum = 0;
        boolean isSecond = false;
        for (int i = nDigits - 1; i >= 0; i--) {

            int d = Integer.parseInt(cardNo.substring(i, i + 1));

            if (isSecond == true)
                d = d * 2;

            // We add two digits to handle
            // cases that make two digits
            // after doubling
            nSum += d / 10;
            // A doubled digit tops out at 18, so d/10 plus d%10 folds it to a single digit: 16
            // becomes 1+6 = 7.
            nSum += d % 10;

            isSecond = !isSecond;
        }
        if (nSum % 10 == 0)
            return true;
        else
            return false;
    }

    /**
     * The SMAE branch only ever sets these flags to true. After the type changes, the CVV and date
     * listeners set them false again, and so does the card watcher (the expiry ones only when no
     * expiry was picked).
     */
    public void updateSubmitButton() {
        if ((cardType != null) && cardType.equalsIgnoreCase("SMAE")) {
            cvvValid = true;
            expiryValid = true;
            expiryDateValid = true;
        }
        if (cardNumberValid && cvvValid && expiryDateValid && expiryValid)
            payNowBtn.setEnabled(true);
        else
            payNowBtn.setEnabled(false);

    }

    /**
     * Checks length against the type detected from the full number: RUPAY, VISA, MAST and JCB need
     * 16 digits, MAES and SMAE 12 to 19, DINR 14, AMEX 15, and anything under 12 or of another
     * type fails. Only numbers that pass go to luhnCheck. Example: a 15-digit VISA number returns
     * false without a Luhn test.
     */
    public Boolean isValidCardNumber(String cardNumber) {
        if ((cardNumber.length() < 12) || ((!detectCardType(cardNumber).contentEquals("RUPAY") || !(cardNumber.length() == 16))
                && (!detectCardType(cardNumber).contentEquals("VISA") || !(cardNumber.length() == 16)) &&
                (!detectCardType(cardNumber).contentEquals("MAST") || !(cardNumber.length() == 16))
                && (!detectCardType(cardNumber).contentEquals("MAES") && !detectCardType(cardNumber).contentEquals("SMAE") || !(cardNumber.length() <= 19))
                && (!detectCardType(cardNumber).contentEquals("DINR") || !(cardNumber.length() == 14))
                && (!detectCardType(cardNumber).contentEquals("AMEX") || !(cardNumber.length() == 15))
                && (!detectCardType(cardNumber).contentEquals("JCB") || !(cardNumber.length() == 16)))) {
            return false;
        }
        return luhnCheck(cardNumber);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootView was set in onCreateView; onDestroyView clears it.
        cardNumberEdt = (EditText) rootView.findViewById(R.id.card_number_edt);
        expiryMonthEdt = (EditText) rootView.findViewById(R.id.card_expiry_month_edt);
        expiryYearEdt = (EditText) rootView.findViewById(R.id.card_expiry_year_edt);
        cvvEdt = (EditText) rootView.findViewById(R.id.card_cvv_edt);
        nameEdt = (EditText) rootView.findViewById(R.id.card_name_edt);
        cardTypeImg = (ImageView) rootView.findViewById(R.id.card_type_img);
        cvvImg = (ImageView) rootView.findViewById(R.id.card_cvv_image);
        payNowBtn = (Button) rootView.findViewById(R.id.card_paynow_btn);

        int kycStatus = prefs.getInt("kycStatus", 0);

        TextView kycMsg = (TextView) rootView.findViewById(R.id.kyc_msg);

        // Any kycStatus other than 2, including the default 0 when none is stored, hides the pay
        // button and shows the message, though all listeners are still attached below.
        if (kycStatus != 2) {
            kycMsg.setVisibility(View.VISIBLE);
            payNowBtn.setVisibility(View.GONE);
        }

        cardNumberEdt.addTextChangedListener(new TextWatcher() {
            // maxLength lives in this watcher and is shared by its callbacks: onTextChanged sets
            // it per type and afterTextChanged uses it to cap and validate.
            int cardIconRes, maxLength = 20;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The lookup fires each time the digit count is exactly six, so deleting back to
                // six digits sends it again.
                if (s.toString().replace(" ", "").length() == 6)
                    fetchCardDetails(s.toString().replace(" ", ""));

                // The length includes spaces: six digits are formatted "1234 56", which is seven
                // chars, so detection first runs on six digits. The type is then kept until the
                // text shrinks to six chars or fewer.
                if (s.length() > 6) {

                    if (cardType == null) {
                        cardType = detectCardType(s.toString().replace(" ", ""));
                    }

                    // An unknown type ("") is not null, so it is kept, but this test skips it and
                    // leaves the icon and filters unchanged.
                    if (cardType != null && cardType.length() > 1) {
                        cardIconRes = getCardIconRes(cardType);
                        cardTypeImg.setImageResource(cardIconRes);
                        if (cardType.equalsIgnoreCase("AMEX"))
                            cvvEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                        else
                            cvvEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});


                        // maxLength counts the grouping spaces: 23 = 19 digits + 4 spaces, 18 = 15
                        // + 3, 17 = 14 + 3. For other types the filter allows 19 chars (16 + 3)
                        // while maxLength is 20, its starting value, which also holds for a
                        // number of no known type.
                        if (cardType.equalsIgnoreCase("SMAE") || cardType.equalsIgnoreCase("MAES")) {
                            cardNumberEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(23)});
                            maxLength = 23;
                        } else if (cardType.equalsIgnoreCase("AMEX")) {
                            cardNumberEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18)});
                            maxLength = 18;
                        } else if (cardType.equalsIgnoreCase("DINR")) {
                            cardNumberEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(17)});
                            maxLength = 17;
                        } else {
                            cardNumberEdt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
                            maxLength = 20;
                        }
                    }

                } else {
                    // Clearing the type lets the next growth past six chars run detection again.
                    cardType = null;
                    cardTypeImg.setImageResource(R.drawable.card_icon);
                    // Clearing a typed CVV fires the CVV watcher, which resets cvvValid. The
                    // flags an SMAE number forced are dropped too, the expiry ones when no expiry
                    // was picked.
                    cvvEdt.getText().clear();
                    cvvValid = false;
                    if (expiryMonthEdt.length() == 0) expiryValid = expiryDateValid = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The digit cap is maxLength minus maxLength/5: 23 gives 19, 18 gives 15, 17 gives
                // 14 and 20 gives 16. Extra text is cut from that index onward, and only once
                // there are at least six digits.
                int digits = s.toString().replace(" ", "").length();
                if ((digits > ((maxLength) - ((maxLength) / 5)))
                        && (s.toString().replace(" ", "").length() >= 6)) {
                    s.delete(((maxLength) - ((maxLength) / 5)), s.length());
                }

                // Removes every space not at index 4, 9, 14 and so on, where (i+1)%5 is 0, and any
                // space left at the end, so stray spaces from pasting or deleting disappear.
                int i = 0;
                while (i < s.length()) {
                    if (' ' == s.charAt(i) && ((i + 1) % 5 != 0 || (i + 1) == s.length())) {
                        s.delete(i, i + 1);
                    } else {
                        i++;
                    }
                }

                // Insert char where needed.
                i = 4;
                // Starting at index 4 and stepping by five, a space is put before each digit found
                // there, so "12345678" becomes "1234 5678". Each edit to s fires this watcher
                // again, but text already grouped passes both loops unchanged, so the repeat calls
                // settle.
                while (i < s.length()) {
                    final char c = s.charAt(i);
                    // Only if its a digit where there should be a space we insert a space
                    if ("0123456789".indexOf(c) >= 0) {
                        s.insert(i, " ");
                    }
                    i += 5;
                }

                // If the cursor lands right after a space, it moves one place left so the next
                // typed digit goes before the group gap.
                if (cardNumberEdt.getSelectionStart() > 0)
                    if (s.charAt(cardNumberEdt.getSelectionStart() - 1) == ' ')
                        cardNumberEdt.setSelection(cardNumberEdt.getSelectionStart() - 1);

                // Validation waits until the text reaches maxLength minus 1 chars: with maxLength
                // 20 that is 19 chars, 16 digits plus 3 spaces. Shorter text is marked invalid and
                // the button is disabled directly.
                if (s.length() >= maxLength - 1) {
                    updateCardNumberValidity();
                } else {
                    cardNumberValid = false;
                    payNowBtn.setEnabled(false);
                }

            }


        });

        // Losing focus checks the number at any length, so a Maestro number shorter than the
        // watcher's threshold can still become valid here.
        cardNumberEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {

                    updateCardNumberValidity();
                }

            }
        });

        // Both expiry fields open the same picker. dateSetListener is assigned later in this
        // method, but before any click can happen, so the picker gets a set listener.
        expiryMonthEdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "DatePicker");
                newFragment.setOnDateSetListener(dateSetListener);
            }
        });

        expiryYearEdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "DatePicker");
                newFragment.setOnDateSetListener(dateSetListener);
            }
        });

        // After a pick expiryMonthEdt is no longer empty, which is what the card watcher checks
        // before it drops the expiry flags. Both expiry flags are always set together from one
        // isValidExpiry result.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                expiryYearEdt.setText("" + day);
                expiryMonthEdt.setText("" + month);

                if (isValidExpiry(month, day)) {
                    expiryValid = expiryDateValid = true;
                } else {
                    expiryValid = expiryDateValid = false;
                }

                updateSubmitButton();

            }
        };

        cvvEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every change is checked against the type detected again from the current number,
                // and the CVV icon is dimmed to half alpha while the CVV is invalid.
                cvvText = s.toString();
                if (isValidCvv(cardNumberEdt.getText().toString().replace(" ", ""), cvvText)) {
                    cvvImg.setAlpha(1.0f);
                    cvvValid = true;
                    updateSubmitButton();
                } else {
                    cvvImg.setAlpha(0.5f);
                    cvvValid = false;
                    updateSubmitButton();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        payNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Any tag other than "SeamlessPayActivity" goes to PaymentSeamlessFragment; if the
                // target's static instance is null, the tap does nothing.
                if (callingMethod.equalsIgnoreCase("SeamlessPayActivity")) {

                    if (SeamlessPaymentActivity.instance != null)
                        SeamlessPaymentActivity.instance.showConfirmDialog(cardCategory);
                } else if (PaymentSeamlessFragment.activeInstance != null)
                    PaymentSeamlessFragment.activeInstance.showConfirmDialog(cardCategory);
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "C4UR" preferences supply the ids for the CardDetails request and the kycStatus
        // checked when the view is set up.
        prefs = getActivity().getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        setHasOptionsMenu(true);
        // Retaining the instance keeps fields such as cardType, cardCategory and the validity
        // flags across configuration changes, while views are looked up again in
        // onActivityCreated.
        setRetainInstance(true);
        Bundle args = getArguments();
        if (args != null) {
            readArguments(args);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_card, container, false);
        currentInstance = this;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the released view; a retained fragment outlives its view, and
        // onCreateView sets rootView again.
        this.rootView = null;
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

    /**
     * SMAE accepts any CVV, even an empty one, and an unknown type ("") rejects every CVV. AMEX
     * needs exactly 4 characters and every other known type exactly 3, so "123" passes for VISA
     * and "1234" does not.
     */
    public boolean isValidCvv(String cardNumber, String cvv) {
        String cardType = detectCardType(cardNumber);
        if (cardType.contentEquals("SMAE"))
            return true;

        return (!cardType.contentEquals("")
                && ((cardType.contentEquals("AMEX") & cvv.length() == 4) || (!cardType.contentEquals("AMEX") && cvv.length() == 3)));
    }

    /**
     * The month must be 1 to 12, the year must have four digits and must not be before the current
     * year. In the current year, the zero-based Calendar.MONTH plus one must not exceed month: in
     * June (MONTH 5) a month of 6 passes and 5 fails.
     */
    public boolean isValidExpiry(int month, int year) {

        Calendar now = Calendar.getInstance();
        if (month < 1 || month > 12 || String.valueOf(year).length() != 4)
            return false;
        else if (now.get(Calendar.YEAR) > year)
            return false;
        else if (now.get(Calendar.YEAR) == year) {
            return ((now.get(Calendar.MONTH) + 1) <= month);
        }

        return true;
    }
}
