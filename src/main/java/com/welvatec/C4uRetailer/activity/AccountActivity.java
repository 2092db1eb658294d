/*
 * Shows the signed-in user's profile from the "C4UR" SharedPreferences and lets the user edit it,
 * change the password, open KYC upload or log out. onCreate reads the stored fields once and fills
 * paired text and edit views. It then uses ret_level and kycStatus to decide which KYC and edit
 * controls appear. The edit button toggles between display and edit mode, and in edit mode it
 * posts an UpdateProfile request through DeflatePostTask. On success the edits go into preferences
 * and the labels. Logout clears the preferences and unsubscribes from the messaging topics.
 */
package com.welvatec.C4uRetailer.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends Activity {

    Button changePasswordButton, logoutButton, kycButton, editProfileButton;
    ImageView backImage;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    TextView emailText, phoneText, retailerNameText, retailerIdText,
            percentageText, shopNameText,
            addressText, kycStatusText;
    EditText retailerNameEdit, shopNameEdit, addressEdit;
    /**
     * False while the labels show; true after the first edit click has swapped in the EditTexts,
     * so the next click submits instead of toggling again.
     */
    boolean editing = false;
    LinearLayout kycStatusLayout;

    int kycStatus = 0; //0 -> KYC not uploaded, 1 -> KYC in verification, 2 -> KYC approved, 3 -> KYC rejected

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mode 0 is Context.MODE_PRIVATE; the same editor instance is reused later by logout and
        // by the profile update.
        preferences = getSharedPreferences("C4UR", 0);
        preferencesEditor = preferences.edit();
        setContentView(R.layout.activity_account);
        // Read only here, so a status change made elsewhere shows up only the next time this
        // activity is created.
        kycStatus = preferences.getInt("kycStatus", 0);
        changePasswordButton = findViewById(R.id.account_changePwdBtn);
        logoutButton = findViewById(R.id.account_logoutBtn);
        kycButton = findViewById(R.id.account_kycBtn);
        editProfileButton = findViewById(R.id.account_editProfileBtn);
        backImage = findViewById(R.id.header_back_img);
        emailText = findViewById(R.id.account_emailId_tv);
        phoneText = findViewById(R.id.account_phoneNumber_tv);
        retailerNameText = findViewById(R.id.account_retailerName_tv);
        retailerIdText = findViewById(R.id.account_retailerId_tv);
        percentageText = findViewById(R.id.account_percentage_tv);
        shopNameText = findViewById(R.id.account_shopName_tv);
        retailerNameEdit = findViewById(R.id.account_retailerName_edt);
        shopNameEdit = findViewById(R.id.account_shopName_edt);
        addressText = findViewById(R.id.account_address_tv);
        kycStatusText = findViewById(R.id.account_kycStatus_tv);
        addressEdit = findViewById(R.id.account_address_edt);
        kycStatusLayout = findViewById(R.id.account_kycStatus_layout);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emailText.setText(preferences.getString("ret_email", ""));
        phoneText.setText(preferences.getString("ret_phone", ""));
        retailerNameText.setText(preferences.getString("ret_name", ""));
        // The displayed ID is the stored ret_id with a literal 20 in front, e.g. a stored "15"
        // shows as "2015".
        retailerIdText.setText("20" + preferences.getString("ret_id", ""));
        // Falls back to 2 when no percentage is stored, which shows as "2%".
        percentageText.setText(preferences.getString("ret_percentage", "2") + "%");

        retailerNameEdit.setText(preferences.getString("ret_name", ""));
        shopNameText.setText(preferences.getString("ret_shopName", ""));
        shopNameEdit.setText(preferences.getString("ret_shopName", ""));
        addressText.setText(preferences.getString("ret_address", ""));
        addressEdit.setText(preferences.getString("ret_address", ""));

        // ret_level is stored as a string. A missing value parses as 0, so it counts as neither
        // retailer (1) nor dealer (2). A non-numeric value throws NumberFormatException out of
        // onCreate.
        int loginLevel = Integer.parseInt(preferences.getString("ret_level", "0"));

        if (loginLevel != 1)                  //Check if Login level is Retailer
            kycStatusLayout.setVisibility(View.GONE);

        // The upload button needs both a retailer login and a status other than approved, so a
        // retailer whose KYC is rejected or in verification still sees it.
        if(loginLevel != 1 || kycStatus == 2){
            kycButton.setVisibility(View.GONE);
        }

        String statusStr,
            statusColor;
        // Any stored value outside 1 to 3, not just 0, falls through to the black "Not uploaded
        // yet" label.
        if (kycStatus == 1) {
            statusStr = "In Verification";   //1 -> kycStatus Processing
            statusColor = "#f57c00";
        } else if (kycStatus == 2) {        //2 -> kycStatus Approved
            statusStr = "Approved";
            statusColor = "#388e3c";
        } else if (kycStatus == 3) {        //3 -> kycStatus Rejected
            statusStr = "Rejected";
            statusColor = "#d32f2f";
        } else {                            //0 -> kycStatus Not uploaded
            statusStr = "Not uploaded yet";
            statusColor = "#000000";
        }
        kycStatusText.setText(statusStr);
        kycStatusText.setTextColor(Color.parseColor(statusColor));


        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, ChangePwdActivity.class);
                startActivity(intent);
            }
        });


        kycButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountActivity.this, KYCActivity.class);
                startActivity(intent);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AlertDialog.Builder alert = new AlertDialog.Builder(AccountActivity.this);

                alert.setMessage("Do you really want to Logout?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Level and ID must be read before clear() below, because
                                        // afterwards both would come back as the "0" defaults and
                                        // the wrong topics would be unsubscribed.
                                        int loginLevel = Integer.parseInt(preferences.getString("ret_level", "0"));
                                        int customerId = Integer.parseInt(preferences.getString("ret_id", "0"));
                                        // commit() writes synchronously, so the cleared session is
                                        // on disk before the activities finish.
                                        preferencesEditor.clear().commit();
                                        String topic;
                                        // Only level 2 maps to the dealer topic; every other
                                        // level, including a missing 0, unsubscribes from
                                        // retailer.
                                        if(loginLevel == 2)
                                            topic = "dealer";
                                        else topic = "retailer";
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                                        // The per-user topic uses the parsed integer, so leading
                                        // zeros are dropped, e.g. ret_id "015" gives "c4u15".
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("c4u" + customerId);
                                        FirebaseMessaging.getInstance().unsubscribeFromTopic("c4u");
                                        finish();
                                        // MainActivity.instance is null when that activity is not
                                        // alive; finishing it as well takes it off the back stack
                                        // along with this screen.
                                        if(MainActivity.instance != null)
                                            MainActivity.instance.finish();
                                    }
                                })
                        .setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                    }
                                }
                        ).create();
                alert.show();
            }
        });



        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First click: swap the labels for the EditTexts, which onCreate has already
                // filled with the stored values.
                if (editing == false) {
                    editProfileButton.setText("Update Profile");
                    editProfileButton.setBackgroundResource(R.drawable.appbutton_green);
                    shopNameText.setVisibility(View.GONE);
                    retailerNameText.setVisibility(View.GONE);
                    addressText.setVisibility(View.GONE);

                    shopNameEdit.setVisibility(View.VISIBLE);
                    retailerNameEdit.setVisibility(View.VISIBLE);
                    addressEdit.setVisibility(View.VISIBLE);

                    retailerNameEdit.requestFocus();
                    // Puts the cursor after the existing name, so typing appends instead of
                    // inserting at the start.
                    retailerNameEdit.setSelection(retailerNameEdit.getText().length());

                    editing = true;
                } else {

                    // Closes the soft keyboard of whichever view has focus before the request is
                    // sent.
                    AppUtils.hideKeyboard(getCurrentFocus(), AccountActivity.this);

                    // The request carries the three edited fields plus the stored ret_id and
                    // retkey values, each defaulting to "0" when absent.
                    JSONObject jsonRequest = new JSONObject();
                    try {
                        jsonRequest.put("method", "UpdateProfile");
                        jsonRequest.put("fName", retailerNameEdit.getText().toString());
                        jsonRequest.put("addr", addressEdit.getText().toString());
                        jsonRequest.put("sName", shopNameEdit.getText().toString());
                        jsonRequest.put("uId", preferences.getString("ret_id", "0"));
                        jsonRequest.put("uKey", preferences.getString("retkey", "0"));
                    } catch (JSONException ignored) {

                    }
                    DeflatePostTask task = new DeflatePostTask(jsonRequest, AccountActivity.this, "AF");
                    // The listener gets the raw response string and parses it as JSON.
                    task.setOnResultListener(new DeflatePostTask.ResultListener() {
                        @Override
                        public void onResult(String result) {
                            try {
                                JSONObject jResponse = new JSONObject(result);
                                // A missing ResultStatus or a non-JSON response throws
                                // JSONException, which lands in the catch below and shows an empty
                                // message.
                                int ResultStatus = jResponse.getInt("ResultStatus");
                                if (ResultStatus == 1) {
                                    AppUtils.showMessage("Details Updated Successfully",
                                            AccountActivity.this);
                                    // Edit mode is left only on success; on any other status the
                                    // fields stay editable and the next click resubmits.
                                    editing = false;
                                    editProfileButton.setText("Edit Profile");
                                    editProfileButton.setBackgroundResource(R.drawable.appbutton);

                                    // The three puts share one editor and are saved together by
                                    // the commit() chained on the last one.
                                    preferencesEditor.putString("ret_address", addressEdit.getText().toString());
                                    preferencesEditor.putString("ret_shopName", shopNameEdit.getText().toString());
                                    preferencesEditor.putString("ret_name", retailerNameEdit.getText().toString()).commit();

                                    shopNameText.setVisibility(View.VISIBLE);
                                    retailerNameText.setVisibility(View.VISIBLE);
                                    addressText.setVisibility(View.VISIBLE);

                                    shopNameEdit.setVisibility(View.GONE);
                                    retailerNameEdit.setVisibility(View.GONE);
                                    addressEdit.setVisibility(View.GONE);

                                    // The labels take the edited text directly, so nothing has to
                                    // be reloaded from preferences.
                                    retailerNameText.setText(retailerNameEdit.getText().toString());
                                    shopNameText.setText(shopNameEdit.getText().toString());
                                    addressText.setText(addressEdit.getText().toString());


                                } else
                                    AppUtils.showMessage(jResponse.getString("msg"),
                                            AccountActivity.this);
                            } catch (Exception e) {
                                AppUtils.showMessage("", AccountActivity.this);
                            }

                        }
                    });
                    // Runs on the shared thread pool rather than the default serial executor, so
                    // this request does not queue behind other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            }
        });

        // Once KYC is approved the profile can no longer be edited, which matches the KYC button
        // hidden earlier for the same status.
        if(kycStatus==2) editProfileButton.setVisibility(View.GONE);


    }


}
