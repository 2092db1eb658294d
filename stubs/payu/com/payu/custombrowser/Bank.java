/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: the app passes it on to
 * PayUWebChromeClient and uses no member of it.
 */
package com.payu.custombrowser;

public class Bank {
}
