/*
 * Lets a user confirm an account by typing a code, using the email and phone passed in as the
 * "uEmail" and "uPhone" extras, which LoginActivity supplies. Proceed sends a VerifyCode request
 * and Resend sends a ResendCode request. Each request is a JSON object posted through
 * DeflatePostTask, and its answer comes back through the task's ResultListener. Each response's
 * Result word is mapped to a user message, which goes to AppUtils.showMessageAndFinish with a flag
 * derived from that message's text. Neither button posts while either extra is missing.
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

public class EmailVerifyActivity extends AppCompatActivity {

    Button proceedButton,resendButton;
    EditText codeEditText;
    /**
     * email and phone start empty, so a missing extra leaves length 0, which both click handlers
     * treat as an error; code is re-read from the field on each Proceed click.
     */
    String email="",phone="",code;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance in the task to the front and removes the
     * activities above it, instead of stacking another copy; callers add the "uEmail" and "uPhone"
     * extras themselves.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, EmailVerifyActivity.class);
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
        setContentView(R.layout.activity_verify_email);
        proceedButton = (Button)findViewById(R.id.verify_proceed_btn);
        resendButton = (Button)findViewById(R.id.verify_resend_btn);
        codeEditText = (EditText)findViewById(R.id.verify_code_edt);

        if (getIntent().hasExtra("uEmail"))
            email = getIntent().getStringExtra("uEmail");

        if (getIntent().hasExtra("uPhone"))
            phone = getIntent().getStringExtra("uPhone");

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                code = codeEditText.getText().toString();

                // The identity check runs before the code check, so with a missing extra the
                // generic message appears even if a code was typed.
                if (email.length() == 0 || phone.length() == 0) {
                    AppUtils.showMessage("",EmailVerifyActivity.this);
                }
                else if (code.length() < 1) {
                    codeEditText.setError("Code shouldn't be empty");
                }else{
                    AppUtils.hideKeyboard(getCurrentFocus(),EmailVerifyActivity.this);

                    // The request carries the method name plus all three values, under the key
                    // names the server response handling below expects to be answered for.
                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("method", "VerifyCode");
                        obj.put("uEmail", email);
                        obj.put("uPhone", phone);
                        obj.put("code", code);
                    } catch (JSONException ignored) {
                    }

                    // The raw response string is delivered to the listener attached below;
                    // executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run in parallel
                    // with other AsyncTasks instead of queuing on the serial default executor.
                    DeflatePostTask task = new DeflatePostTask(obj, EmailVerifyActivity.this,"AF");
                    task.setOnResultListener(new DeflatePostTask.ResultListener() {
                        @Override
                        public void onResult(String response) {

                            // message stays empty when the response is not JSON, ResultStatus is
                            // not 1, or Result is none of the four known words, and that empty
                            // message is still passed on below.
                            String message = "";
                            try{
                                JSONObject obj = new JSONObject(response);
                                if (obj.getInt("ResultStatus") == 1) {
                                    String result = obj.getString("Result");
                                    if (result.equalsIgnoreCase("success"))
                                        message = "Email verification is successful, Please login into app with the password received to your mobile number.";
                                    else
                                    if (result.equalsIgnoreCase("wrongcode"))
                                        message = "Wrong verification code entered, please enter correct code.";
                                    else
                                    if (result.equalsIgnoreCase("verified"))
                                        message = "Your email is already verified, Please login into app with the password received to your mobile number.";
                                    else
                                    if (result.equalsIgnoreCase("notfound"))
                                        message = "Your account is not accessible at the moment, please contact our support team for help.";
                                }
                            }
                            catch (Exception ignored){}

                            // The flag is true for every message except the wrong-code one, the
                            // only text containing "Wrong": "wrongcode" gives false, while
                            // "success" or an empty message gives true. The field is then cleared
                            // for the next attempt.
                            AppUtils.showMessageAndFinish(message,EmailVerifyActivity.this,!(message.contains("Wrong")));
                            codeEditText.setText("");
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend needs only the email and phone, so no code is read or checked here.
                if (email.length() == 0 || phone.length() == 0) {
                    AppUtils.showMessage("",EmailVerifyActivity.this);
                }
                else {
                    AppUtils.hideKeyboard(getCurrentFocus(),EmailVerifyActivity.this);

                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("method", "ResendCode");
                        obj.put("uEmail", email);
                        obj.put("uPhone", phone);
                    } catch (JSONException ignored) {
                    }

                    DeflatePostTask task = new DeflatePostTask(obj, EmailVerifyActivity.this,"AF");
                    task.setOnResultListener(new DeflatePostTask.ResultListener() {
                        @Override
                        public void onResult(String response) {

                            String message = "";
                            try{
                                JSONObject obj = new JSONObject(response);
                                if (obj.getInt("ResultStatus") == 1) {
                                    String result = obj.getString("Result");
                                    if (result.equalsIgnoreCase("success")){
                                        message = "Verification Code has been sent to your Email-Id: "+email;
                                    }
                                    else {
                                        if (result.equalsIgnoreCase("notfound"))
                                            message = "Your account is not accessible at the moment, please contact our support team for help.";
                                    }
                                }
                            }
                            catch (Exception ignored){}

                            // The flag is inverted the other way here: the success text contains
                            // "Verification" and yields false, while "notfound" or an unparsed
                            // response, leaving an empty message, yields true.
                            AppUtils.showMessageAndFinish(message,EmailVerifyActivity.this,!(message.contains("Verification")));
                        }
                    });
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

}
