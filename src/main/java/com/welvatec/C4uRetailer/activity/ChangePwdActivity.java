/*
 * Changes the retailer's password. The update button checks that the fields are filled and that
 * the confirm value matches the new one, then changePassword compares the old value with the
 * password stored in the "C4UR" preferences before posting a ChangePwd request with the stored
 * user id and key. On a successful reply the stored password is replaced, so the next local check
 * uses the new one, and the activity finishes with a message.
 */
package com.welvatec.C4uRetailer.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends Activity {
    EditText oldPwdField,newPwdField,confirmPwdField;
    Button updateButton;
    SharedPreferences prefs;SharedPreferences.Editor prefsEditor;
    ImageView backImage;
    /**
     * Start empty and are refilled from the fields on every update click, so the network callback
     * reads the values of the latest attempt.
     */
    String oldPassword="",newPassword="",confirmPassword="";

    /**
     * Checks the old password locally first; on a mismatch no request is sent and only the
     * old-password field shows an error.
     */
    public void changePassword(){
        if(prefs.getString("password","").equals(oldPassword)){
            AppUtils.hideKeyboard(getCurrentFocus(),ChangePwdActivity.this);
            JSONObject postData=new JSONObject();
            try{
                postData.put("method","ChangePwd");
                postData.put("cPwd",oldPassword);
                postData.put("nPwd",newPassword);
                // A missing stored id or key is sent as "0".
                postData.put("uId",prefs.getString("ret_id","0"));
                postData.put("uKey",prefs.getString("retkey","0"));
            }catch (JSONException e){}

            DeflatePostTask postTask=new DeflatePostTask(postData,ChangePwdActivity.this,"AF");
            postTask.setOnResultListener(new DeflatePostTask.ResultListener() {
                @Override
                public void onResult(String urlResult) {
                    try{
                        JSONObject responseData=new JSONObject(urlResult);
                        if(responseData.getInt("ResultStatus")==1){
                            // Success needs both ResultStatus 1 and a result of "success" in any
                            // case; every other outcome, including a parse failure, still finishes
                            // the activity, leaving the stored password unchanged.
                            if(responseData.getString("result").equalsIgnoreCase("success")){
                                prefsEditor.putString("password",newPassword);
                                // commit writes synchronously, so the new password is stored
                                // before the activity finishes.
                                prefsEditor.commit();
                                AppUtils.showMessageAndFinish("Password Changed Successfully",ChangePwdActivity.this,true);
                            }else{
                                AppUtils.showMessageAndFinish("",ChangePwdActivity.this,true);
                            }
                        }else{
                            AppUtils.showMessageAndFinish("",ChangePwdActivity.this,true);
                        }
                    }catch (Exception e){
                        AppUtils.showMessageAndFinish("",ChangePwdActivity.this,true);
                    }
                }
            });
            postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }else{
            oldPwdField.requestFocus();
            oldPwdField.setError("Incorrect Old Password");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        prefs=getSharedPreferences("C4UR",MODE_PRIVATE);
        // One editor is kept for the activity's lifetime and used by the success callback.
        prefsEditor=prefs.edit();
        oldPwdField=(EditText)findViewById(R.id.change_pwd_oldpwd);
        newPwdField=(EditText)findViewById(R.id.change_pwd_newpwd);
        confirmPwdField=(EditText)findViewById(R.id.change_pwd_newrepwd);
        updateButton=(Button)findViewById(R.id.change_pwd_updatepwd);
        backImage=(ImageView)findViewById(R.id.header_back_img);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPassword=oldPwdField.getText().toString();
                newPassword=newPwdField.getText().toString();
                confirmPassword=confirmPwdField.getText().toString();

                // Checks run in order and stop at the first failure: empty old password, empty new
                // password, then an exact, case-sensitive match of the confirm value against the
                // new one.
                if(oldPassword.length() < 1){
                    oldPwdField.requestFocus();
                    oldPwdField.setError("Should not be Empty");
                }else if(newPassword.length() < 1){
                    newPwdField.requestFocus();
                    newPwdField.setError("Should not be Empty");
                }else if(!confirmPassword.equals(newPassword)){
                    confirmPwdField.requestFocus();
                    confirmPwdField.setError("Should Matched with new Password");
                }else{
                    changePassword();
                }
            }
        });
    }
}
