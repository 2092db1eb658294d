/*
 * Lets a retailer see and submit KYC documents. On start it posts a KYCData request, and
 * applyKycData uses the returned status codes either to show what was already submitted or to
 * leave the pickers open. An image pick goes through showImageSourceDialog and then to the camera
 * (cameraRequestCode) or a gallery chooser (request code 55). onActivityResult passes the result
 * to showSelectedImage, which scales it to 700x700 and stores Base64 text in the slot chosen by
 * pickingAadhar and pickingAadharBack. The upload button checks the form against the loaded status
 * codes and posts the text fields and picked images through DeflatePostTask. The flags must be set
 * before the dialog opens, because the result arrives later and is routed only by them.
 */
package com.welvatec.C4uRetailer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.utility.AppUtils;
import com.welvatec.C4uRetailer.utility.NetworkUtils;
import com.welvatec.C4uRetailer.utility.PermissionUtils;
import com.welvatec.C4uRetailer.view.TouchImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KYCActivity extends AppCompatActivity {
    /**
     * Assigned by launchCamera to the file the camera app writes into, and read back by
     * loadCapturedImage. It stays null until the camera has been launched once in this activity
     * instance.
     */
    File imageFile;
    Button uploadBtn, aadharSelectBtn, idProofSelectBtn, aadharResetBtn, idProofResetBtn, aadharBackSelectBtn,
            aadharBackResetBtn,idProofTypeBtn,idProofType1Btn;
    LinearLayout idProofImageLayout,aadharSelectLayout, aadharBackSelectLayout, idProofSelectLayout,checkboxLayout,
            aadharNoLayout,aadharStatusLayout,idProofAddressLayout,aadharRemarksLayout,idProofTypeLayout,
            idProofStatusLayout,idProofRemarksLayout;
    TouchImageView aadharImageView, aadharBackImageView, idProofImageView;
    EditText aadharNoEdt, idProofAddressEdt;
    CheckBox acceptCheckBox;
    TextView aadharNoTv,aadharStatusTv,aadharRemarksTv,idProofTypeTv,idProofStatusTv,idProofRemarksTv;
    /**
     * Together these choose which slot the next picked image fills: the front when pickingAadhar
     * is true, the back when pickingAadharBack is true, and the IdProof-2 image when both are
     * false. They are never cleared after a pick, so they keep pointing at the last slot chosen.
     */
    boolean pickingAadhar = false, pickingAadharBack = false;
    /**
     * Holds the dialog item last chosen, so onRequestPermissionsResult can resume the camera or
     * the gallery once a grant arrives. When it is empty or "Cancel", a grant resumes nothing.
     */
    String pendingSourceChoice = "";
    /**
     * The three *ImageData fields hold Base64 JPEG text for the current pick and are empty when
     * there is none; upload treats length 0 as not picked. The *Value and *Url fields are filled
     * only by applyKycData from the server reply.
     */
    String aadharImageData = "", aadharBackImageData = "", idProofImageData = "",selectedIdProofType="",
            aadharNumber="",shopAddress="",aadharNoValue="",aadharFrontUrl="",aadharBackUrl="",idProofTypeValue="",
            idProofUrl="",aadharRemarksValue="",idProofRemarksValue="";
    SharedPreferences prefs;
    /**
     * These stay 0 until the KYCData reply is applied, so until then the checks in the upload
     * handler and the preview taps act as for a submission that has not been made.
     */
    int kycStatus=0,kycAadharStatus = 0,kycIdproofStatus=0;
    ImageView headerBackImg;
    /**
     * Matched in onActivityResult to tell a camera result apart from a gallery result, which uses
     * request code 55.
     */
    public static int cameraRequestCode = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kyc);
        // Replaces any VM policy set earlier with one built without any checks enabled.
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy);
        // The same preferences supply ret_id and retkey to both the KYCData and UploadKYC
        // requests, with "0" sent when a key is missing.
        prefs = getSharedPreferences("C4UR", MODE_PRIVATE);
        idProofTypeBtn = findViewById(R.id.kyc_idproofType_btn);
        idProofType1Btn = findViewById(R.id.kyc_idproofType1_btn);
        aadharSelectBtn = findViewById(R.id.kyc_aadhar_select_btn);
        aadharBackSelectBtn = findViewById(R.id.kyc_aadhar_back_select_btn);
        idProofSelectBtn = findViewById(R.id.kyc_idproof_select_btn);
        aadharResetBtn = findViewById(R.id.kyc_aadhar_reset_btn);
        aadharBackResetBtn = findViewById(R.id.kyc_aadhar_back_reset_btn);
        idProofResetBtn = findViewById(R.id.kyc_idproof_reset_btn);
        aadharImageView = findViewById(R.id.kyc_aadhar_imageview);
        aadharBackImageView = findViewById(R.id.kyc_aadhar_back_imageview);
        idProofImageView = findViewById(R.id.kyc_idproof_imageview);
        uploadBtn = findViewById(R.id.kyc_upload_btn);
        idProofImageLayout = findViewById(R.id.idProofImageLayout);
        aadharSelectLayout = findViewById(R.id.kyc_aadhar_select_layout);
        aadharBackSelectLayout = findViewById(R.id.kyc_aadhar_back_select_layout);
        idProofSelectLayout = findViewById(R.id.kyc_idproof_select_layout);
        aadharNoEdt = findViewById(R.id.kyc_aadharno_edt);
        idProofAddressEdt = findViewById(R.id.kyc_idproof_address_edt);
        acceptCheckBox = findViewById(R.id.kyc_accept_checkbox);
        aadharNoLayout = findViewById(R.id.aadharNoTvLayout);
        aadharStatusLayout = findViewById(R.id.aadharStatusTvLayout);
        idProofAddressLayout = findViewById(R.id.kyc_idproof_address_layout);
        aadharRemarksLayout = findViewById(R.id.aadharRemarksTvLayout);
        aadharNoTv = findViewById(R.id.kyc_aadharno_tv);
        aadharStatusTv = findViewById(R.id.kyc_aadharstatus_tv);
        aadharRemarksTv = findViewById(R.id.kyc_aadharremarks_tv);
        idProofTypeLayout = findViewById(R.id.idproofTypeTvLayout);
        idProofStatusLayout = findViewById(R.id.idproofStatusTvLayout);
        idProofRemarksLayout = findViewById(R.id.idproofRemarksTvLayout);
        idProofTypeTv = findViewById(R.id.kyc_idprooftype_tv);
        idProofStatusTv = findViewById(R.id.kyc_idproofstatus_tv);
        idProofRemarksTv = findViewById(R.id.kyc_idproofremarks_tv);
        checkboxLayout = findViewById(R.id.kyc_checkboxLayout);
        headerBackImg=findViewById(R.id.header_back_img);
        headerBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        idProofTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdProofType2Dialog();
            }
        });
        idProofType1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdProofTypeDialog();
            }
        });
        // Each select button sets both flags before opening the dialog, because the picked image
        // is routed only by those flags when the result comes back.
        aadharSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickingAadhar = true;
                pickingAadharBack = false;
                showImageSourceDialog();
            }
        });
        aadharBackSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickingAadhar = false;
                pickingAadharBack = true;
                showImageSourceDialog();
            }
        });
        // Tapping a preview reopens the picker only while that side's status is 0 or 3. For 1 or 2
        // the view shows the server's image and tapping it does nothing.
        aadharImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(kycAadharStatus!=1&&kycAadharStatus!=2) {
                    pickingAadhar = true;
                    pickingAadharBack = false;
                    showImageSourceDialog();
                }
            }
        });
        aadharBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(kycAadharStatus!=1&&kycAadharStatus!=2) {
                    pickingAadhar = false;
                    pickingAadharBack = true;
                    showImageSourceDialog();
                }
            }
        });
        idProofSelectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickingAadhar = false;
                pickingAadharBack = false;
                showImageSourceDialog();
            }
        });
        idProofImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(kycIdproofStatus!=1&&kycIdproofStatus!=2) {
                    pickingAadhar = false;
                    pickingAadharBack = false;
                    showImageSourceDialog();
                }
            }
        });
        // Emptying the data string makes the upload checks ask for a new image again while the
        // status is 0 or 3. Nothing from this slot is sent until another image is picked.
        aadharResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aadharImageView.setImageResource(R.drawable.noimage);
                aadharResetBtn.setVisibility(View.GONE);
                aadharSelectBtn.setText("Select");
                aadharImageData = "";
            }
        });
        aadharBackResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aadharBackImageView.setImageResource(R.drawable.noimage);
                aadharBackResetBtn.setVisibility(View.GONE);
                aadharBackSelectBtn.setText("Select");
                aadharBackImageData = "";
            }
        });
        idProofResetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idProofImageView.setImageResource(R.drawable.noimage);
                idProofResetBtn.setVisibility(View.GONE);
                idProofSelectBtn.setText("Select");
                idProofImageData = "";
            }
        });
        uploadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked before any field is read. When offline, the screen
                // closes and whatever was entered or picked is dropped.
                if (NetworkUtils.isOnline(KYCActivity.this)) {
                    aadharNumber = aadharNoEdt.getText().toString();
                    shopAddress = idProofAddressEdt.getText().toString();
                    // Each check below applies only while its side is editable (status 0 or 3),
                    // and the first failing check stops the upload. For example, with
                    // kycAadharStatus 2 and an empty number field, the first three checks are
                    // skipped and the IdProof-2 checks run.
                    if ((aadharNumber.length() < 5)&&(kycAadharStatus==0||kycAadharStatus==3)) {
                        aadharNoEdt.requestFocus();
                        aadharNoEdt.setError("Invalid IdProof-1 Number");
                    } else if(((kycAadharStatus==0||kycAadharStatus==3)&&aadharImageData.length() <= 0)){
                        AppUtils.showMessage("Please Select IdProof-1 Front Image", KYCActivity.this);
                    } else if(((kycAadharStatus==0||kycAadharStatus==3)&&aadharBackImageData.length() <= 0)){
                        AppUtils.showMessage("Please Select IdProof-1 Back Image", KYCActivity.this);
                    } else if(((kycIdproofStatus==0||kycIdproofStatus==3)&&selectedIdProofType.length() <= 0)){
                        idProofTypeBtn.setError("Select Type");
                    } else if (idProofImageData.length() <= 0&&(kycIdproofStatus==0||kycIdproofStatus==3)) {
                        AppUtils.showMessage("Please Select IdProof-2 Image", KYCActivity.this);
                    } else if ((shopAddress.length() <= 0)&&(kycIdproofStatus==0)&&(kycAadharStatus==0)) {
                        idProofAddressEdt.requestFocus();
                        idProofAddressEdt.setError("Invalid Shop Address");
                    } else if(checkboxLayout.getVisibility()==View.VISIBLE&& !acceptCheckBox.isChecked()) {
                        AppUtils.showMessage("Please Accept Terms and Conditions",KYCActivity.this);
                    } else  {
                        AppUtils.hideKeyboard(getCurrentFocus(),KYCActivity.this);
                        // dataObj carries the method name, text fields and login keys, while
                        // imgObj carries only the Base64 images. The two are handed to
                        // DeflatePostTask as separate arguments.
                        JSONObject dataObj = new JSONObject();
                        JSONObject imgObj = new JSONObject();
                        try {
                            dataObj.put("method", "UploadKYC");
                            dataObj.put("aadharNo", aadharNumber);
                            // Only the IdProof-2 type dialog writes selectedIdProofType.
                            dataObj.put("idproofType", selectedIdProofType);
                            dataObj.put("shopAddr", shopAddress);
                            // The stored retailer id and key identify the caller to the server;
                            // "0" is sent for any key not found in preferences.
                            dataObj.put("uId", prefs.getString("ret_id", "0"));
                            dataObj.put("uKey", prefs.getString("retkey", "0"));
                            // only newly picked images are sent
                            if (aadharImageData.length() > 0) {
                                imgObj.put("aadharFile", aadharImageData);
                            }
                            if (aadharBackImageData.length() > 0) {
                                imgObj.put("aadharFileBack", aadharBackImageData);
                            }
                            if (idProofImageData.length() > 0) {
                                imgObj.put("idProofFile", idProofImageData);
                            }
                        } catch (JSONException e) {
                        }
                        // Unlike loadKycData, this request passes the image object as a second
                        // argument along with the form data.
                        DeflatePostTask postTask = new DeflatePostTask(dataObj,imgObj, KYCActivity.this, "AF");
                        postTask.setOnResultListener(new DeflatePostTask.ResultListener() {
                            @Override
                            public void onResult(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    int resultStatus = jsonObject.getInt("ResultStatus");
                                    if (resultStatus == 1) {
                                        String uploadResult = jsonObject.getString("result");
                                        // On "aexists" the screen stays open so the number can be
                                        // changed and sent again. Every other reply, including a
                                        // ResultStatus other than 1, closes it. A reply that
                                        // cannot be parsed shows the generic message.
                                        if (uploadResult.equalsIgnoreCase("success")) {
                                            AppUtils.showMessageAndFinish("KYC Documents Uploaded Successfully, We will verify and update you the status.", KYCActivity.this, true);
                                        } else if (uploadResult.equalsIgnoreCase("aexists")){
                                            AppUtils.showMessage("Upload Failed due to reason: IdProof-1 number already exists in our DataBase",KYCActivity.this);
                                        }else {
                                            AppUtils.showMessageAndFinish("", KYCActivity.this, true);
                                        }
                                    } else {
                                        AppUtils.showMessageAndFinish("", KYCActivity.this, true);
                                    }
                                } catch (Exception e) {
                                    AppUtils.showMessage("", KYCActivity.this);
                                }
                            }
                        });
                        // The task is run on the thread-pool executor, so it is not queued behind
                        // other AsyncTasks on the default serial executor.
                        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else {
                    AppUtils.showMessageAndFinish("No Internet Connection!", KYCActivity.this, true);
                }
            }
        });
        // The status request is sent only after every listener is attached. Until its reply is
        // applied, all controls behave as for a first submission.
        if (NetworkUtils.isOnline(KYCActivity.this)) {
            loadKycData();
        } else {
            AppUtils.showMessageAndFinish("No Internet Connection!", KYCActivity.this, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 123 is handled, and only the first grant result is checked. On a
        // grant, the choice saved in pendingSourceChoice is carried out, so the user need not
        // reopen the dialog.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingSourceChoice.equals("Take Photo")) {
                    launchCamera();
                } else if (pendingSourceChoice.equals("Choose from Gallery")) {
                    pickFromGallery();
                }
            } else {
                Toast.makeText(this, "Sorry, without these permissions files not be accessible", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks a camera app to write the full-size photo into c4uimage.jpg at the root of external
     * storage, exposed through the FileProvider authority. Every capture overwrites that same
     * file. imageFile is assigned inside the call so that loadCapturedImage can find it later.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProvider.getUriForFile(this,
                "com.welvatec.C4uRetailer.provider",
                imageFile = new File(Environment.getExternalStorageDirectory(), "c4uimage.jpg"));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * Opens a chooser for any image type. The result, matched by request code 55, carries the
     * content Uri in getData for loadPickedImage.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        String chooserTitle = "Select File";
        startActivityForResult(Intent.createChooser(intent, chooserTitle), 55);
    }

    /**
     * Copies the content behind fileUri into outputFile. If the resolver gives a null stream, it
     * returns without creating the file. Errors thrown during the copy are not passed to the
     * caller, and an IOException is only printed, so the caller cannot tell a failed copy from a
     * good one.
     */
    public static void copyUriToFile(Context context, Uri fileUri, File outputFile) {
        InputStream is;
        OutputStream os;
        try {
            is = context.getContentResolver().openInputStream(fileUri);
            if (is == null) return;
            os = new FileOutputStream(outputFile);
            try {
                AppUtils.copyStream(is, os);
            } catch (Exception ignored) {
            }
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the text after the last '/' in the Uri's path. For example, /document/image:15 gives
     * image:15, a path ending in '/' gives an empty string, and a path with no '/' gives null.
     */
    public static String getFileNameFromUri(Uri uri) {
        if (uri == null) return null;

        String uriString = uri.getPath();
        String fileName = null;

        int slashIndex = uriString.lastIndexOf('/');
        if (slashIndex != -1) {
            fileName = uriString.substring(slashIndex + 1);
        }
        return fileName;
    }

    // copies the picked content into external storage under "c4u" and returns the file path
    public static String saveUriToStorage(Context context, Uri uri) {
        // The last path segment becomes the local file name, so two picks whose Uris end in the
        // same segment write to the same file in c4u.
        String fileName = getFileNameFromUri(uri);

        // A null or empty name returns null without creating the directory or writing anything.
        if (!TextUtils.isEmpty(fileName)) {
            File outputDir = new File(Environment.getExternalStorageDirectory().toString() + "/c4u");

            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }

            File outputFile = new File(Environment.getExternalStorageDirectory().toString() + "/c4u" + File.separator + fileName);
            // Refuses names that resolve outside the c4u directory. For example, a last segment of
            // ".." makes the output path canonicalise to the storage root, which fails the prefix
            // test and returns null.
            if (!isInsideDirectory(outputDir, outputFile)) {
                return null;
            }
            copyUriToFile(context, uri, outputFile);

            // The path is returned whether or not the copy wrote anything, since copyUriToFile
            // reports no outcome; loadPickedImage decodes whatever is at this path.
            return outputFile.getAbsolutePath();
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links. The
     * separator added to dirPath makes a sibling such as c4u2/x fail against c4u, and also makes
     * the directory itself count as outside. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posts a KYCData request with the stored login keys. A ResultStatus of 1 hands the KYCData
     * object to applyKycData, and any other status closes the screen. A reply that cannot be
     * parsed, or that lacks ResultStatus, leaves the screen as it is with no message.
     */
    private void loadKycData() {
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("method", "KYCData");
            dataObj.put("uId",prefs.getString("ret_id","0"));
            dataObj.put("uKey",prefs.getString("retkey","0"));
        } catch (JSONException e) {
        }
        DeflatePostTask postTask = new DeflatePostTask(dataObj,KYCActivity.this, "AF");
        postTask.setOnResultListener(new DeflatePostTask.ResultListener() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int resultStatus=jsonObject.getInt("ResultStatus");
                    if(resultStatus==1) {
                        applyKycData(jsonObject.getJSONObject("KYCData"));
                    } else {
                        AppUtils.showMessageAndFinish("", KYCActivity.this, true);
                    }
                } catch (Exception e) {
                }
            }
        });
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decodes the file the camera wrote, at full resolution, and hands it to showSelectedImage.
     * Any exception thrown on the way is caught here.
     */
    private void loadCapturedImage() {
        try {
            showSelectedImage(BitmapFactory.decodeFile(imageFile.getPath()));
        } catch (Exception e) {
        }
    }

    /**
     * The picked content is first copied to a local file through saveUriToStorage and then decoded
     * from that file's path, not read straight from the Uri.
     */
    private void loadPickedImage(Intent data) {
        try {
            String realPath = saveUriToStorage(this, data.getData());
            showSelectedImage(BitmapFactory.decodeFile(realPath));
        } catch (Exception e) {
        }
    }
    /**
     * Compresses to JPEG at quality 100 and Base64-encodes the bytes with DEFAULT flags, which
     * adds line breaks every 76 characters. This text is exactly what the upload sends for the
     * image.
     */
    public String encodeBitmapToBase64(Bitmap image){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b,Base64.DEFAULT);
    }
    /**
     * Stretches the bitmap to exactly newWidth by newHeight without keeping its aspect ratio. For
     * example, 1400x1050 gets factors 0.5 and about 0.667, giving 700x700. Null input returns
     * null, and the false flag turns off filtering while scaling.
     */
    public Bitmap scaleBitmap(Bitmap bitmapToScale, int newWidth, int newHeight) {
        if(bitmapToScale == null)
            return null;
        int width = bitmapToScale.getWidth();
        int height = bitmapToScale.getHeight();

        Matrix m = new Matrix();
        m.postScale((float)newWidth / (float)width, (float)newHeight / (float)height);
        return Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight(), m, false);

    }
    // status values: 0 = not submitted, 1 = in verification, 2 = verified, 3 = rejected
    public void applyKycData(JSONObject jsonObject) {
        // All fields are read before any view changes. A missing key or wrong type throws, the
        // catch leaves the views untouched, and any status fields read before the failure keep
        // their new values.
        try {
            kycStatus=jsonObject.getInt("kycStatus");
            kycAadharStatus=jsonObject.getInt("kycAadharStatus");
            kycIdproofStatus=jsonObject.getInt("kycIdproofStatus");
            aadharNoValue=jsonObject.getString("aadharNo");
            aadharFrontUrl=jsonObject.getString("aadharFront");
            aadharBackUrl=jsonObject.getString("aadharBack");
            idProofTypeValue=jsonObject.getString("idproofType");
            idProofUrl=jsonObject.getString("idproof");
            aadharRemarksValue=jsonObject.getString("aadharRemarks");
            idProofRemarksValue=jsonObject.getString("idproofRemarks");
            // Any non-zero overall status reveals the read-only rows for number, status, type and
            // type status.
            if(kycStatus!=0) {
                aadharNoLayout.setVisibility(View.VISIBLE);
                aadharStatusLayout.setVisibility(View.VISIBLE);
                idProofTypeLayout.setVisibility(View.VISIBLE);
                idProofStatusLayout.setVisibility(View.VISIBLE);
            }
            // Upload and the terms box are hidden only when neither side is 0 or 3, that is, when
            // both are 1 or 2. For example, Aadhar 2 with IdProof 3 keeps the button so the
            // rejected side can be sent again.
            if((kycIdproofStatus!=0&&kycIdproofStatus!=3)&&(kycAadharStatus!=0&&kycAadharStatus!=3)) {
                uploadBtn.setVisibility(View.GONE);
                checkboxLayout.setVisibility(View.GONE);
            }
            // Status 1 or 2 locks the front and back: the number field, type button and pickers
            // are hidden, and the server's images are shown instead of local picks.
            if(kycAadharStatus==1||kycAadharStatus==2) {
                aadharNoEdt.setVisibility(View.GONE);
                idProofType1Btn.setVisibility(View.GONE);
                aadharNoTv.setText(aadharNoValue);
                aadharSelectBtn.setVisibility(View.GONE);
                aadharBackSelectBtn.setVisibility(View.GONE);
                aadharSelectLayout.setVisibility(View.GONE);
                aadharBackSelectLayout.setVisibility(View.GONE);
                // Disk and memory caching are both turned off, so each time this screen opens the
                // image is fetched again from the URL in the reply, with the loading drawable
                // shown meanwhile.
                Glide.with(this).
                        load(aadharFrontUrl).
                        apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).
                        into(aadharImageView).
                        onLoadStarted(getResources().getDrawable(R.drawable.loading));
                Glide.with(this).
                        load(aadharBackUrl).
                        apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).
                        into(aadharBackImageView).
                        onLoadStarted(getResources().getDrawable(R.drawable.loading));
                // Each status gets its own label and colour in the status row.
                if(kycAadharStatus==1) {
                    aadharStatusTv.setText("In Verification");
                    aadharStatusTv.setTextColor(Color.parseColor("#ff9800"));
                } else if(kycAadharStatus==2) {
                    aadharStatusTv.setText("Verified");
                    aadharStatusTv.setTextColor(Color.parseColor("#388e3c"));
                }
            } else if(kycAadharStatus==3) {
                // A rejected side keeps its inputs and pickers visible so it can be sent again,
                // and the server's remarks are shown along with the number on record.
                aadharNoTv.setText(aadharNoValue);
                aadharStatusTv.setText("Rejected");
                aadharRemarksTv.setText(aadharRemarksValue);
                aadharRemarksLayout.setVisibility(View.VISIBLE);
                aadharStatusTv.setTextColor(Color.parseColor("#d32f2f"));
            }
            // Mirrors the Aadhar branch for IdProof-2: status 1 or 2 hides the type button and
            // picker and loads the stored image.
            if(kycIdproofStatus==1||kycIdproofStatus==2) {
                idProofTypeBtn.setVisibility(View.GONE);
                idProofTypeTv.setText(idProofTypeValue);
                idProofSelectBtn.setVisibility(View.GONE);
                idProofSelectLayout.setVisibility(View.GONE);
                Glide.with(this).
                        load(idProofUrl).
                        apply(new RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)).
                        into(idProofImageView).
                        onLoadStarted(getResources().getDrawable(R.drawable.loading));
                // The image section is otherwise revealed only by choosing a type in
                // showIdProofType2Dialog, so it has to be made visible here for the server image
                // to appear.
                idProofImageLayout.setVisibility(View.VISIBLE);
                if(kycIdproofStatus==1) {
                    idProofStatusTv.setText("In Verification");
                    idProofStatusTv.setTextColor(Color.parseColor("#ff9800"));
                } else if(kycIdproofStatus==2) {
                    idProofStatusTv.setText("Verified");
                    idProofStatusTv.setTextColor(Color.parseColor("#388e3c"));
                }
            } else if(kycIdproofStatus==3) {
                idProofStatusTv.setText("Rejected");
                idProofTypeTv.setText(idProofTypeValue);
                idProofRemarksTv.setText(idProofRemarksValue);
                idProofRemarksLayout.setVisibility(View.VISIBLE);
                idProofStatusTv.setTextColor(Color.parseColor("#d32f2f"));
            }
            // The address field is hidden as soon as either side has a non-zero status; from then
            // on the upload checks no longer require an address.
            if(kycAadharStatus!=0||kycIdproofStatus!=0) idProofAddressLayout.setVisibility(View.GONE);
        } catch (Exception e) {
        }

    }

    /**
     * Hides the keyboard first so it does not cover the dialog. The choice is recorded, and the
     * camera or gallery opens only if both storage permissions are already granted. Otherwise
     * nothing opens here, and a later grant for request 123 resumes it through
     * pendingSourceChoice.
     */
    public void showImageSourceDialog() {
        AppUtils.hideKeyboard(getCurrentFocus(),KYCActivity.this);
        final CharSequence[] items = {"Take Photo", "Choose from Gallery", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Both permissions are checked on every tap, Cancel included, before the chosen
                // item is looked at.
                boolean isReadAllowed = PermissionUtils.checkReadExternalStoragePermission(KYCActivity.this);
                boolean isWriteAllowed = PermissionUtils.checkWriteExternalStoragePermission(KYCActivity.this);
                if (items[item].equals("Take Photo")) {
                    pendingSourceChoice = "Take Photo";
                    if (isReadAllowed && isWriteAllowed) {
                        launchCamera();
                    }
                } else if (items[item].equals("Choose from Gallery")) {
                    pendingSourceChoice = "Choose from Gallery";
                    if (isReadAllowed && isWriteAllowed) {
                        pickFromGallery();
                    }
                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Scales the image to 700x700, shows it, changes the select button to "Re-Select", reveals the
     * reset button and stores the Base64 text in the slot the flags point at. A new pick for a
     * slot replaces the earlier data for that slot.
     */
    public void showSelectedImage(Bitmap bitmap) {
        Bitmap selectedBitmap = scaleBitmap(bitmap, 700, 700);
        if (pickingAadhar) {
            aadharImageView.setImageBitmap(selectedBitmap);
            aadharSelectBtn.setText("Re-Select");
            aadharResetBtn.setVisibility(View.VISIBLE);
            aadharImageData = encodeBitmapToBase64(selectedBitmap);
        } else if (pickingAadharBack) {
            aadharBackImageView.setImageBitmap(selectedBitmap);
            aadharBackSelectBtn.setText("Re-Select");
            aadharBackResetBtn.setVisibility(View.VISIBLE);
            aadharBackImageData = encodeBitmapToBase64(selectedBitmap);
        } else {
            idProofImageView.setImageBitmap(selectedBitmap);
            idProofSelectBtn.setText("Re-Select");
            idProofResetBtn.setVisibility(View.VISIBLE);
            idProofImageData = encodeBitmapToBase64(selectedBitmap);
        }
    }
    /**
     * Shared by both type dialogs. Each dialog rebuilds it before showing, so a click reads from
     * the list of whichever dialog opened last.
     */
    ArrayList<String> idProofTypes;

    /**
     * Offers the IdProof-1 document types. A choice only changes the button's text and is not
     * stored in any field.
     */
    public void showIdProofTypeDialog() {
        idProofTypes=new ArrayList<>();
        idProofTypes.add("Passport");
        idProofTypes.add("Driving Licence");
        idProofTypes.add("Voter Id");
        idProofTypes.add("NREGA Card");
        ArrayAdapter itemsAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, idProofTypes);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.idproofSelectMsg1)).setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                idProofType1Btn.setText(idProofTypes.get(position));
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Offers the IdProof-2 types. A choice is stored in selectedIdProofType, reveals the image
     * section and empties any IdProof-2 image already picked, so a change of type needs a new
     * image before upload.
     */
    public void showIdProofType2Dialog() {
        idProofTypes=new ArrayList<>();
        idProofTypes.add("Bank Passbook(With Photo)");
        idProofTypes.add("Pan Card");
        ArrayAdapter itemsAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, idProofTypes);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.idproofSelectMsg)).setAdapter(itemsAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                selectedIdProofType = idProofTypes.get(position);
                idProofTypeBtn.setText(selectedIdProofType);
                idProofImageLayout.setVisibility(View.VISIBLE);
                idProofImageData="";
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Results other than RESULT_OK, such as a cancelled pick, are ignored. Code 55 is a gallery
     * pick and cameraRequestCode is a camera capture; the target slot is still decided by the
     * flags set before the dialog opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 55) {
                loadPickedImage(data);
            } else if (requestCode == cameraRequestCode) {
                loadCapturedImage();
            }
        }
    }
    /**
     * Has the public, single-View signature that an android:onClick layout attribute needs, and
     * shows the fixed terms text through AppUtils.showMessage.
     */
    public void showTerms(View view) {
        AppUtils.showMessage("Terms and Conditions\n\n" +
                "1.KYC refers to the various norms, rules, laws and statutes issued by RBI from time to time under which C4U is required to procure personal identification details from You before any Services can be delivered. KYC documents may be asked at the time of activation and/ or on a later date, for availing and / or continuation of Services. C4U shall not be responsible for wrong details being entered by the User." +
                "\n\n2.KYC details provided are found to be incorrect/ insufficient, C4U retains the right to block Your account. C4U retains the right to share the details of the transaction undertaken using the C4U Account and the end beneficiary/ KYC details with RBI, as per statutory guidelines issued from time to time." +
                "\n\n3.You agree that if You provide any information that is untrue, inaccurate, not current or incomplete or We have reasonable grounds to suspect that such information is untrue, inaccurate, not current or incomplete, or not in accordance with the Terms of Use, We shall have the right to indefinitely suspend or terminate or block access to Your Account.",this);
    }
}
