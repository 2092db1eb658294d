/*
 * Runs a PayU custom-browser payment. It reads the post data and salt from the launching intent,
 * pulls the merchant key, transaction id and payment mode out of that data, and opens the custom
 * browser at the production or test endpoint. Outcomes come back through one callback object. That
 * object returns the PayU and merchant responses as an activity result, OK on success and CANCELED
 * on failure, and closes the screen on back approval or termination. It also signs VPA checks with
 * a SHA-512 hash of the key and salt. All setup happens only on a fresh start, not when the
 * activity is rebuilt from saved state.
 */
package com.welvatec.C4uRetailer.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.welvatec.C4uRetailer.R;
import com.payu.custombrowser.Bank;
import com.payu.custombrowser.CustomBrowser;
import com.payu.custombrowser.PackageListDialogFragment;
import com.payu.custombrowser.PayUCustomBrowserCallback;
import com.payu.custombrowser.PayUWebChromeClient;
import com.payu.custombrowser.bean.CustomBrowserConfig;
import com.payu.india.Model.PayuConfig;
import com.payu.paymentparamhelper.PostData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PayUPaymentsActivity extends FragmentActivity {
    private String merchantKey, postUrl;
    private Bundle intentExtras;
    private PayuConfig payuConfig;
    private String charset = "UTF-8", salt;
    private boolean isNetBanking = false;
    /**
     * txnId stays null unless the post data holds a txnid pair. merchantHash is copied into result
     * intents as merchant_hash only when it is non-null.
     */
    private String txnId = null, merchantHash;
    private boolean bypassFlag, bypassCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped when the activity is recreated from saved state, so the browser isn't added a
        // second time and the extras are read only once.
        if (savedInstanceState == null) {
            initActivityDataHolder();

            // With no extras, salt and payuConfig both stay null, and the whole payment setup
            // below is skipped.
            if (intentExtras != null) {
                bypassCheck = false;
                bypassFlag = false;
                salt = intentExtras.getString("salt");
            }
            if (intentExtras != null) {
                payuConfig = intentExtras.getParcelable("payuConfig");
            }

            if (payuConfig != null) {

                // An environment of 0 selects the production endpoint; any other value selects the
                // test endpoint.
                postUrl = (payuConfig.getEnvironment() == 0) ? "https://secure.payu.in/_payment" : "https://test.payu.in/_payment";
                // The data is read as &-separated name=value pairs, and only key, txnid and pg are
                // used. Pairs without "=" are skipped, and a repeated name keeps its last value.
                // Splitting on "=" keeps only the text up to the next "=", so "key=ab=c" yields
                // "ab".
                String[] hashDatas = (payuConfig.getData() == null) ? null : payuConfig.getData().split("&");
                String hashData;
                if (hashDatas != null) {
                    int l = hashDatas.length;

                    for (int i = 0; i < l; i++) {

                        hashData = hashDatas[i];

                        String[] data = hashData.split("=");

                        // A pair needs at least a name and a value: "pg=NB" turns on net banking,
                        // while a bare "pg" is ignored.
                        if (data.length >= 2) {

                            switch (data[0]) {
                                case "key":
                                    merchantKey = data[1];
                                    break;
                                case "txnid":
                                    txnId = data[1];
                                    break;
                                case "pg":
                                    // Only the exact value NB counts, and it then switches on the
                                    // wide view port in the config below.
                                    if (data[1].contentEquals("NB"))
                                        isNetBanking = true;
                                    break;
                            }
                        }
                    }
                }

                PayUCustomBrowserCallback customBrowserCallback = new PayUCustomBrowserCallback() {

                    // Finishes without calling setResult, so the caller receives RESULT_CANCELED
                    // and no data. onPaymentTerminate does the same.
                    @Override
                    public void onBackApprove() {
                        PayUPaymentsActivity.this.finish();
                    }

                    @Override
                    public void onBackButton(AlertDialog.Builder builder) {
                        super.onBackButton(builder);
                    }

                    @Override
                    public void onBackDismiss() {
                        super.onBackDismiss();
                    }

                    @Override
                    public void onPaymentTerminate() {
                        PayUPaymentsActivity.this.finish();
                    }

                    @Override
                    public void onPaymentSuccess(String payuResponse, String merchantResponse) {
                        Intent intent = new Intent();
                        intent.putExtra(getString(R.string.cb_result), merchantResponse);
                        intent.putExtra(getString(R.string.cb_payu_response), payuResponse);

                        if (merchantHash != null) {
                            intent.putExtra("merchant_hash", merchantHash);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onPaymentFailure(String payuResponse, String merchantResponse) {
                        Intent intent = new Intent();
                        intent.putExtra(getString(R.string.cb_result), merchantResponse);
                        intent.putExtra(getString(R.string.cb_payu_response), payuResponse);

                        if (merchantHash != null) {
                            intent.putExtra("merchant_hash", merchantHash);
                        }
                        setResult(RESULT_CANCELED, intent);
                        finish();
                    }

                    @Override
                    public void onCBErrorReceived(int code, String errormsg) {
                        // Browser errors are only shown as a short toast. The activity stays open
                        // and no result is set.
                        Toast.makeText(PayUPaymentsActivity.this, errormsg, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void setCBProperties(WebView webView, Bank bank) {
                        webView.setWebChromeClient(new PayUWebChromeClient(bank));
                    }

                    // Hashes the message bytes, taken in the platform default charset, and turns
                    // each byte into two lowercase hex digits. Adding 0x100 forces three digits,
                    // so byte 0x0a becomes 10a and substring(1) keeps 0a, and byte 0xff becomes
                    // 1ff and keeps ff. The result is a 128-character hex string with code 0 and
                    // status SUCCESS. If SHA-512 is missing, it returns an ERROR with code 5015
                    // instead.
                    private PostData buildSha512Response(String message) {
                        try {
                            StringBuilder sb = new StringBuilder();
                            MessageDigest md = MessageDigest.getInstance("SHA-512");
                            md.update(message.getBytes());

                            byte byteData[] = md.digest();
                            for (byte aByteData : byteData) {
                                sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
                            }

                            return buildResponse(0, "SUCCESS", sb.toString());

                        } catch (NoSuchAlgorithmException nae) {
                            return buildErrorResponse(5015, " Message digest sha 512 not found!");
                        }
                    }

                    protected PostData buildErrorResponse(int code, String message) {
                        return buildResponse(code, "ERROR", message);
                    }

                    // Packs the code, status and text into a PostData, the shape both the success
                    // and error paths share.
                    protected PostData buildResponse(int code, String status, String message) {
                        PostData response = new PostData();
                        response.setCode(code);
                        response.setStatus(status);
                        response.setResult(message);
                        return response;
                    }


                    // Hashes the entered VPA with the merchant key and salt, and passes the result
                    // text straight to the dialog. That text is the hex hash, or the error message
                    // if SHA-512 is unavailable.
                    @Override
                    public void onVpaEntered(String vpsAddress, PackageListDialogFragment upiAppsDialog) {
                        StringBuilder sb = new StringBuilder();
                        String testMerchantKey = merchantKey;
                        String testSalt = salt;

                        // hash input: key|validateVPA|vpa|salt
                        sb.append(testMerchantKey).append("|");
                        sb.append("validateVPA").append("|");
                        sb.append(vpsAddress).append("|");
                        sb.append(testSalt);

                        PostData response = buildSha512Response(sb.toString());
                        String hash = response.getResult();
                        upiAppsDialog.verifyVpa(hash);
                    }
                };

                // Built from the key and transaction id parsed above, either of which may still be
                // null if the data lacked that pair.
                CustomBrowserConfig customBrowserConfig = new CustomBrowserConfig(merchantKey, txnId);
                customBrowserConfig.setViewPortWideEnable(isNetBanking);
                customBrowserConfig.setAutoApprove(false);
                customBrowserConfig.setAutoSelectOTP(false);
                customBrowserConfig.setDisableBackButtonDialog(false);
                customBrowserConfig.setMerchantSMSPermission(false);
                customBrowserConfig.setEnableSurePay(3);//Sure Pay
                // Fixed class path passed to the browser library as the merchant checkout
                // activity.
                customBrowserConfig.setMerchantCheckoutActivityPath("com.payu.testapp.MerchantCheckoutActivity");
                customBrowserConfig.setPostURL(postUrl);

                if (payuConfig != null) {
                    // Passes on the whole original data string unchanged, including any pairs the
                    // parsing loop ignored.
                    customBrowserConfig.setPayuPostData(payuConfig.getData());
                }

                // Opens the browser unless both bypass flags are true. The & evaluates both sides,
                // and this method only ever sets the flags to false.
                if (!((bypassCheck & bypassFlag))) {
                    new CustomBrowser().addCustomBrowser(this, customBrowserConfig, customBrowserCallback);
                }
            }
        }
    }

    /**
     * Caches the launching intent's extras, which are null when the activity is started without
     * any.
     */
    private void initActivityDataHolder() {
        intentExtras = getIntent().getExtras();
    }
}
