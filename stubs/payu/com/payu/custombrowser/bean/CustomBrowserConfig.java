/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: the settings of one payment page, of
 * which the stand-in browser uses the post data.
 */
package com.payu.custombrowser.bean;

public class CustomBrowserConfig {
    private final String merchantKey;
    private final String transactionId;
    private boolean viewPortWide, autoApprove, autoSelectOtp, disableBackButtonDialog, merchantSmsPermission;
    private int surePayCount;
    private String merchantCheckoutActivityPath, postUrl, payuPostData;

    public CustomBrowserConfig(String merchantKey, String transactionId) {
        this.merchantKey = merchantKey;
        this.transactionId = transactionId;
    }

    public void setViewPortWideEnable(boolean enable) {
        viewPortWide = enable;
    }

    public void setAutoApprove(boolean enable) {
        autoApprove = enable;
    }

    public void setAutoSelectOTP(boolean enable) {
        autoSelectOtp = enable;
    }

    public void setDisableBackButtonDialog(boolean disable) {
        disableBackButtonDialog = disable;
    }

    public void setMerchantSMSPermission(boolean permission) {
        merchantSmsPermission = permission;
    }

    public void setEnableSurePay(int count) {
        surePayCount = count;
    }

    public void setMerchantCheckoutActivityPath(String path) {
        merchantCheckoutActivityPath = path;
    }

    public void setPostURL(String url) {
        postUrl = url;
    }

    public void setPayuPostData(String data) {
        payuPostData = data;
    }

    /** The post data set by setPayuPostData: name=value pairs joined with '&'. */
    public String getPayuPostData() {
        return payuPostData;
    }
}
