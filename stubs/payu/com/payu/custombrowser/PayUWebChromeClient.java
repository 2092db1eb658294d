/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: a WebChromeClient tied to a payment page.
 */
package com.payu.custombrowser;

import android.webkit.WebChromeClient;

public class PayUWebChromeClient extends WebChromeClient {
    public PayUWebChromeClient(Bank bank) {
    }
}
