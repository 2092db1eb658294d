/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: the fields of one payment, under the
 * short member names the app calls them by. PaymentPostParams turns them into post data.
 */
package com.payu.paymentparamhelper;

public class PaymentParams {
    String amount = "", bankCode = "", cardNumber = "", cvv = "", email = "", expiryMonth = "",
            expiryYear = "", firstName = "", furl = "", hash = "", key = "", nameOnCard = "",
            phone = "", productInfo = "", surl = "", txnId = "", udf1 = "", udf2 = "", udf3 = "",
            udf4 = "", udf5 = "", userCredentials = "", vpa = "";
    int storeCard;

    /** Amount. */
    public void b0(String value) { amount = value; }
    /** Bank, wallet or UPI code. */
    public void c0(String value) { bankCode = value; }
    /** Card number, digits only. */
    public void d0(String value) { cardNumber = value; }
    /** Card CVV. */
    public void e0(String value) { cvv = value; }
    /** Payer's e-mail. */
    public void f0(String value) { email = value; }
    /** Card expiry month. */
    public void g0(String value) { expiryMonth = value; }
    /** Card expiry year. */
    public void h0(String value) { expiryYear = value; }
    /** Payer's first name. */
    public void i0(String value) { firstName = value; }
    /** Failure return URL. */
    public void j0(String value) { furl = value; }
    /** Payment hash from the merchant's server. */
    public void k0(String value) { hash = value; }
    /** Merchant key. */
    public void l0(String value) { key = value; }
    /** Name on the card. */
    public void m0(String value) { nameOnCard = value; }
    /** Payer's phone. */
    public void n0(String value) { phone = value; }
    /** Product description. */
    public void o0(String value) { productInfo = value; }
    /** Whether the card is to be stored (0 = no). */
    public void p0(int value) { storeCard = value; }
    /** Success return URL. */
    public void q0(String value) { surl = value; }
    /** Merchant's transaction id. */
    public void r0(String value) { txnId = value; }
    public void s0(String value) { udf1 = value; }
    public void t0(String value) { udf2 = value; }
    public void u0(String value) { udf3 = value; }
    public void v0(String value) { udf4 = value; }
    public void w0(String value) { udf5 = value; }
    /** Stored-card owner credentials. */
    public void x0(String value) { userCredentials = value; }
    /** UPI virtual payment address. */
    public void y0(String value) { vpa = value; }

    /** Amount. */
    public String c() { return amount; }
    /** Transaction id. */
    public String S() { return txnId; }
    /** Product description. */
    public String D() { return productInfo; }
    /** First name. */
    public String t() { return firstName; }
    /** E-mail. */
    public String p() { return email; }
    public String T() { return udf1; }
    public String U() { return udf2; }
    public String V() { return udf3; }
    public String W() { return udf4; }
    public String X() { return udf5; }
}
