/*
 * Signs a retailer in with an email or numeric phone login plus a password, and links to the
 * password-reset and registration screens. attemptLogin checks the fields and posts a VerifyLogin
 * request through DeflatePostTask. On success it writes the returned profile into the "C4UR"
 * shared preferences before opening MainActivity. A "verifyEmail" result forwards the returned
 * email and phone to EmailVerifyActivity as the extras that screen reads. The forgotPending and
 * signupPending flags make onRestart replace this screen with a fresh instance after either linked
 * screen was opened.
 */
package com.welvatec.C4uRetailer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * prefs and editor both work on the "C4UR" preferences file, which FeedbackChatActivity also
     * reads for "ret_id".
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    EditText emailEdit, passwordEdit;
    TextView forgotText, signupText;
    Button loginButton;
    String email, password;

    LinearLayout mainView,bottomView,noInternetView;
    ImageView showPasswordImage;

    /**
     * Set when the reset or sign-up screen is launched and read in onRestart; a new instance
     * starts with both false.
     */
    boolean forgotPending = false, signupPending = false;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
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
    protected void onRestart() {
        super.onRestart();

        // Coming back from either linked screen finishes this instance and starts a new one,
        // giving an empty form and cleared flags; restarts with both flags false keep the current
        // instance.
        if (forgotPending || signupPending) {
            finish();
            Intent intent = LoginActivity.newIntent(this);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("C4UR", Context.MODE_PRIVATE);
        editor = prefs.edit();

        setContentView(R.layout.activity_login);

        mainView = (LinearLayout)findViewById(R.id.login_main_view);
        bottomView = (LinearLayout)findViewById(R.id.login_bottom_view);
        noInternetView = (LinearLayout)findViewById(R.id.login_no_internet);

        showPasswordImage = (ImageView) findViewById(R.id.login_pass_showed);
        loginButton = (Button) findViewById(R.id.login_proceed_btn);
        emailEdit = (EditText) findViewById(R.id.login_email_edt);
        passwordEdit = (EditText) findViewById(R.id.login_pwd_edt);
        forgotText = (TextView) findViewById(R.id.login_forget_pwd_tv);
        signupText = (TextView) findViewById(R.id.login_signup_tv);

        showPasswordImage.setSelected(false);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPending = true;
                Intent intent = ForgotPwdActivity.newIntent(LoginActivity.this);
                startActivity(intent);
            }
        });

        signupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupPending = true;
                Intent intent = RegisterActivity.createIntent(LoginActivity.this);
                startActivity(intent);
            }
        });

        showPasswordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image's selected state records whether the password is visible; each click
                // flips that state and switches the input type to match.
                if (!showPasswordImage.isSelected()) {
                    showPasswordImage.setSelected(true);
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    showPasswordImage.setSelected(false);
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }

                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                passwordEdit.setSelection(passwordEdit.getText().length());
            }
        });

        // Connectivity is checked only here, at creation; when it is missing the form and bottom
        // views are hidden and the no-internet view is shown, and nothing in this class shows the
        // form again.
        if(!NetworkUtils.isNetworkAvailable(this)){
            noInternetView.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks stop at the first failing field: empty login, then a login that is neither a valid
     * email nor numeric according to AppUtils, then an empty password. Each failure focuses that
     * field and sets its error.
     */
    private void attemptLogin() {

        email = emailEdit.getText().toString();
        password = passwordEdit.getText().toString();

        if (email.length() < 1) {
            emailEdit.requestFocus();
            emailEdit.setError("Email/Phone should't be empty");
        }
        else if (!AppUtils.isValidEmail(email) && !AppUtils.isNumeric(email)){
            emailEdit.requestFocus();
            emailEdit.setError("Invalid Email-Id or Phone Number");
        }
        else if(password.length()<1) {
            passwordEdit.requestFocus();
            passwordEdit.setError("Password should't be empty");
        }
        else{
            AppUtils.hideKeyboard(getCurrentFocus(),LoginActivity.this);

            JSONObject obj = new JSONObject();

            try {
                obj.put("method", "VerifyLogin");
                obj.put("uLogin", email);
                obj.put("uPwd", password);
            } catch (JSONException ignored) {
            }

            DeflatePostTask task = new DeflatePostTask(obj, LoginActivity.this,"AF");
            task.setOnResultListener(new DeflatePostTask.ResultListener() {
                @Override
                public void onResult(String response) {
                    try{
                        JSONObject obj = new JSONObject(response);
                        // A ResultStatus other than 1 is ignored silently; parse errors or missing
                        // keys fall to the catch, which shows an empty message. Any Result besides
                        // success, verifyEmail and blocked is reported as wrong credentials.
                        if (obj.getInt("ResultStatus") == 1) {
                            String result = obj.getString("Result");
                            if (result.equalsIgnoreCase("success")) {
                                JSONObject profile = obj.getJSONObject("uData");

                                String email = profile.getString("uEmail").trim();
                                String phone = profile.getString("uPhone").trim();

                                // Stored data is wiped only when the returned email and phone both
                                // differ from the stored ones; for example, the same email with a
                                // new phone keeps the old keys, which the puts below then
                                // overwrite. The clear is committed before any new value is
                                // written.
                                if (!(email.equalsIgnoreCase(prefs.getString("ret_email","")) || phone.equalsIgnoreCase(prefs.getString("ret_phone","")))){
                                    editor.clear().commit();
                                }

                                editor.putString("ret_id",profile.getString("uId").trim());
                                editor.putString("ret_percentage",profile.getString("uPercent").trim());
                                editor.putString("ret_level",profile.getString("uLevel").trim());
                                editor.putString("ret_email",email);
                                editor.putString("ret_phone",phone);
                                editor.putString("ret_address",profile.getString("uAddress").trim());
                                editor.putString("ret_shopName",profile.getString("uShopName").trim());
                                editor.putString("ret_name",profile.getString("uName").trim());
                                // The typed password is saved alongside the trimmed profile fields
                                // and loggedIn is set true; the single commit below writes them
                                // all together.
                                editor.putString("password",password);
                                editor.putBoolean("loggedIn",true);

                                editor.commit();

                                startActivity(MainActivity.createIntent(LoginActivity.this));
                                finish();
                            }
                            else if (result.equalsIgnoreCase("verifyEmail")) {
                                // "uEmail" and "uPhone" match the extra keys EmailVerifyActivity
                                // reads in onCreate, and that screen refuses to post unless both
                                // are present.
                                Intent intent = EmailVerifyActivity.newIntent(LoginActivity.this);
                                intent.putExtra("uEmail",obj.getJSONObject("uData").getString("uEmail"));
                                intent.putExtra("uPhone",obj.getJSONObject("uData").getString("uPhone"));

                                AppUtils.showMessageAndOpenIntent("Please verify your Email-Id by entering the code sent to your Email Address.", LoginActivity.this, intent, false);
                            }
                            else if (result.equalsIgnoreCase("blocked")) {
                                AppUtils.showMessage("Your C4U account is blocked, Please contact our support team for help", LoginActivity.this);
                            }
                            else
                                AppUtils.showMessage("Wrong Credentials", LoginActivity.this);
                        }
                    }catch (Exception e){
                        AppUtils.showMessage("", LoginActivity.this);
                    }
                }
            });
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
}
