/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: takes the hash the app computes for a
 * UPI address check.
 */
package com.payu.custombrowser;

public class PackageListDialogFragment {
    public void verifyVpa(String hash) {
    }
}
