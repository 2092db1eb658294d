/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: the settings of one payment page, of
 * which it keeps the post data, the one the stand-in browser uses.
 */
package com.payu.custombrowser.bean;

public class CustomBrowserConfig {
    private String payuPostData;

    public CustomBrowserConfig(String merchantKey, String transactionId) {
    }

    public void setViewPortWideEnable(boolean enable) {
    }

    public void setAutoApprove(boolean enable) {
    }

    public void setAutoSelectOTP(boolean enable) {
    }

    public void setDisableBackButtonDialog(boolean disable) {
    }

    public void setMerchantSMSPermission(boolean permission) {
    }

    public void setEnableSurePay(int count) {
    }

    public void setMerchantCheckoutActivityPath(String path) {
    }

    public void setPostURL(String url) {
    }

    public void setPayuPostData(String data) {
        payuPostData = data;
    }

    /** The post data set by setPayuPostData: name=value pairs joined with '&'. */
    public String getPayuPostData() {
        return payuPostData;
    }
}
