/*
 * Confirms a DTH package subscription for a customer. The package arrives as a JSON string extra
 * set by createIntent; onCreate parses it to show box type, package and amount, and the confirm
 * button validates the customer's name, mobile, address and pincode and compares the amount with
 * the balance stored in the "C4UR" preferences. submitSubscription then posts a DTHSubReg request
 * combining package fields, form values, the operator code held by DthSubPlansFragment.instance
 * and the stored retailer id and key.
 */
package com.welvatec.C4uRetailer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.fragment.DthSubPlansFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DTHSubActivity extends AppCompatActivity {
    ImageView backImage;
    Button confirmButton;EditText nameField,mobileField,addressField,pincodeField;
    SharedPreferences prefs;
    TextView boxTypeText,packageText,amountText;
    /**
     * Parsed package; its "parent_name", "sub_product", "amount" and "package_key" values are read
     * in this class.
     */
    JSONObject packageInfo;

    public static Intent createIntent(Context context,String packageInfo){
        Intent intent=new Intent(context,DTHSubActivity.class);
        // If this activity is already in the task, the activities above it are closed rather than
        // stacking another copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("packageJson",packageInfo);
        return intent;
    }

    public void submitSubscription(final String fullName,final String mobile,final String address,final String pinCode){
        AppUtils.hideKeyboard(getCurrentFocus(),DTHSubActivity.this);

        JSONObject postData=new JSONObject();
        try {
            postData.put("method","DTHSubReg");
            // Reads the operator code from the static plans fragment, so DthSubPlansFragment must
            // have been created before this runs.
            postData.put("opCode", DthSubPlansFragment.instance.opCode);
            postData.put("amount",packageInfo.getString("amount"));
            postData.put("mobileNo",mobile);
            postData.put("packageKey",packageInfo.getString("package_key"));
            postData.put("pincode",pinCode);
            postData.put("fullName",fullName);
            postData.put("address",address);
            postData.put("boxType",packageInfo.getString("parent_name"));
            postData.put("uId",prefs.getString("ret_id","0"));
            postData.put("uKey",prefs.getString("retkey","0"));
        } catch (JSONException e) {
        }
        DeflatePostTask postTask=new DeflatePostTask(postData,DTHSubActivity.this,"AF");
        postTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String urlResult) {
                try {
                    JSONObject responseData=new JSONObject(urlResult);
                    // On success the activity finishes with a message and the plans fragment
                    // resets its views; otherwise the server's ErrorMessage is shown and the form
                    // stays open for another try.
                    if(responseData.getInt("ResultStatus") == 1){
                        AppUtils.showMessageAndFinish("DTH Subscription processed successfully, DTH operator will contact you for further process.",DTHSubActivity.this,true);
                        DthSubPlansFragment.instance.resetViews(true);
                    }else{
                        AppUtils.showMessage(responseData.getString("ErrorMessage"),DTHSubActivity.this);
                    }
                } catch (Exception e) {
                    AppUtils.showMessage("",DTHSubActivity.this);
                }
            }
        });
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs=getSharedPreferences("C4UR",MODE_PRIVATE);
        setContentView(R.layout.activity_dthsub);

        backImage=(ImageView)findViewById(R.id.dthsub_back_img);
        confirmButton=(Button)findViewById(R.id.dthsub_confirmBtn);
        nameField=(EditText)findViewById(R.id.dthsub_nameEdt);
        mobileField=(EditText)findViewById(R.id.dthsub_mobileEdt);
        addressField=(EditText)findViewById(R.id.dthsub_addressEdt);
        pincodeField=(EditText)findViewById(R.id.dthsub_pincodeEdt);
        boxTypeText=(TextView)findViewById(R.id.dthsub_boxTypeTv);
        packageText=(TextView)findViewById(R.id.dthsub_packageTv);
        amountText=(TextView)findViewById(R.id.dthsub_amountTv);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // If the extra is missing, is not valid JSON or lacks a displayed key, the activity closes
        // at once rather than showing a partial package.
        try{
            packageInfo=new JSONObject(getIntent().getStringExtra("packageJson"));
            boxTypeText.setText(packageInfo.getString("parent_name"));
            packageText.setText(packageInfo.getString("sub_product"));
            amountText.setText("Rs "+packageInfo.getString("amount"));
        }catch (Exception e){
            finish();
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile=mobileField.getText().toString();
                String pincode=pincodeField.getText().toString();
                String fullName=nameField.getText().toString();
                String address=addressField.getText().toString();

                // Only the first failing check is reported: a name of at least three characters, a
                // mobile accepted by AppUtils.isValidMobile, a non-empty address, then a pincode
                // of exactly six characters (only its length is checked here).
                if(fullName.length() < 3){
                    nameField.requestFocus();
                    nameField.setError("Name should't be less than 3 chars");
                }else if(!AppUtils.isValidMobile(mobile)){
                    mobileField.requestFocus();
                    mobileField.setError("Invalid Phone Number");
                }else if(address.length() < 1){
                    addressField.requestFocus();
                    addressField.setError("Address should't be empty");
                }else if(pincode.length() != 6){
                    pincodeField.requestFocus();
                    pincodeField.setError("Invalid PinCode");
                }else{
                    try {
                        // The balance defaults to 0 when none is stored. Example: balance "500"
                        // with amount "450" submits, while amount "600" shows the
                        // insufficient-balance message; if either value fails to parse, the click
                        // has no effect.
                        double currentBalance=Double.parseDouble(prefs.getString("balance","0"));
                        double rechargeAmount=Double.parseDouble(packageInfo.getString("amount"));
                        if(rechargeAmount <= currentBalance){
                            submitSubscription(fullName,mobile,address,pincode);
                        }else{
                            AppUtils.showMessage("You have insufficient balance to proceed",DTHSubActivity.this);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
}
