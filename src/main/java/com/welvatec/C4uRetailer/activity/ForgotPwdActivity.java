/*
 * Requests a password reset for a login typed as either an email address or a mobile number.
 * submitRequest checks the field with AppUtils, then posts a ForgetPwd JSON request through
 * DeflatePostTask and maps the response's Result to a message. On success, the phone number
 * returned in the response is shown and true is passed to AppUtils.showMessageAndFinish. Every
 * other handled outcome only calls AppUtils.showMessage.
 */
package com.welvatec.C4uRetailer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPwdActivity extends AppCompatActivity {

    Button proceedButton;
    EditText emailEdit;
    String email;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task to the front with the
     * activities above it removed, instead of stacking a second copy.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ForgotPwdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd);
        proceedButton = (Button)findViewById(R.id.forgot_proceed_btn);
        emailEdit = (EditText)findViewById(R.id.forgot_email_edt);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        });
    }

    /**
     * Checks stop at the first failure, focusing the field and setting its error: empty input
     * first, then input that is neither a valid email nor a valid mobile number according to
     * AppUtils.
     */
    private void submitRequest() {
        email = emailEdit.getText().toString();

        if (email.length() < 1) {
            emailEdit.requestFocus();
            emailEdit.setError("Email/Phone should't be empty");
        }
        else if(!AppUtils.isValidEmail(email) && !AppUtils.isValidMobile(email)){
            emailEdit.requestFocus();
            emailEdit.setError("Invalid Email-Id or Phone Number");
        }else{
            AppUtils.hideKeyboard(getCurrentFocus(),ForgotPwdActivity.this);

            JSONObject obj = new JSONObject();

            try {
                // The same uLogin key carries the typed text whichever kind of login it is.
                obj.put("method", "ForgetPwd");
                obj.put("uLogin", email);
            } catch (JSONException ignored) {
            }

            DeflatePostTask task = new DeflatePostTask(obj, ForgotPwdActivity.this, "AF");
            task.setOnResultListener(new DeflatePostTask.ResultListener() {
                @Override
                public void onResult(String response) {
                    try{
                        JSONObject obj = new JSONObject(response);
                        // When ResultStatus is not 1 nothing is shown at all; a non-JSON response
                        // or a missing key instead reaches the catch, which calls showMessage with
                        // an empty message.
                        if (obj.getInt("ResultStatus") == 1) {
                            String result = obj.getString("Result");
                            if (result.equalsIgnoreCase("success")){
                                // The phone number in the message comes from the response's
                                // uPhone, not from the typed input.
                                AppUtils.showMessageAndFinish("Password has been sent to mobile number : "+obj.getString("uPhone"), ForgotPwdActivity.this, true);
                            }
                            else {
                                if (result.equalsIgnoreCase("notfound"))
                                    AppUtils.showMessage("Email/Phone not registered with us, Please verify", ForgotPwdActivity.this);
                                else
                                    AppUtils.showMessage("", ForgotPwdActivity.this);
                            }
                        }
                    }
                    catch (Exception e){
                        AppUtils.showMessage("", ForgotPwdActivity.this);
                    }
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
}
