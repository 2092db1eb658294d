/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: what the payment page reports back to
 * the screen that opened it.
 */
package com.payu.custombrowser;

import android.app.AlertDialog;
import android.webkit.WebView;

public abstract class PayUCustomBrowserCallback {
    public abstract void onPaymentSuccess(String payuResponse, String merchantResponse);

    public abstract void onPaymentFailure(String payuResponse, String merchantResponse);

    public abstract void onPaymentTerminate();

    public abstract void onBackApprove();

    public abstract void onCBErrorReceived(int code, String errorMessage);

    public abstract void setCBProperties(WebView webView, Bank bank);

    public abstract void onVpaEntered(String vpa, PackageListDialogFragment dialog);

    /** Back pressed on the payment page: the builder asks whether to leave the payment. */
    public void onBackButton(AlertDialog.Builder builder) {
        builder.setMessage("Do you really want to cancel the transaction?");
    }

    /** The back question was answered "stay". */
    public void onBackDismiss() {
    }
}
