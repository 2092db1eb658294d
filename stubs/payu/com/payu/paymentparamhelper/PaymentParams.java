/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: the fields of one payment.
 * PaymentPostParams turns them into post data.
 */
package com.payu.paymentparamhelper;

public class PaymentParams {
    String amount = "", bankCode = "", cardNumber = "", cvv = "", email = "", expiryMonth = "",
            expiryYear = "", firstName = "", furl = "", hash = "", key = "", nameOnCard = "",
            phone = "", productInfo = "", surl = "", txnId = "", udf1 = "", udf2 = "", udf3 = "",
            udf4 = "", udf5 = "", userCredentials = "", vpa = "";
    int storeCard;

    public void setAmount(String value) { amount = value; }
    /** Bank, wallet or UPI code. */
    public void setBankCode(String value) { bankCode = value; }
    /** Card number, digits only. */
    public void setCardNumber(String value) { cardNumber = value; }
    public void setCvv(String value) { cvv = value; }
    public void setEmail(String value) { email = value; }
    public void setExpiryMonth(String value) { expiryMonth = value; }
    public void setExpiryYear(String value) { expiryYear = value; }
    public void setFirstName(String value) { firstName = value; }
    /** Failure return URL. */
    public void setFurl(String value) { furl = value; }
    /** Payment hash from the merchant's server. */
    public void setHash(String value) { hash = value; }
    /** Merchant key. */
    public void setKey(String value) { key = value; }
    public void setNameOnCard(String value) { nameOnCard = value; }
    public void setPhone(String value) { phone = value; }
    public void setProductInfo(String value) { productInfo = value; }
    /** Whether the card is to be stored (0 = no). */
    public void setStoreCard(int value) { storeCard = value; }
    /** Success return URL. */
    public void setSurl(String value) { surl = value; }
    /** Merchant's transaction id. */
    public void setTxnId(String value) { txnId = value; }
    public void setUdf1(String value) { udf1 = value; }
    public void setUdf2(String value) { udf2 = value; }
    public void setUdf3(String value) { udf3 = value; }
    public void setUdf4(String value) { udf4 = value; }
    public void setUdf5(String value) { udf5 = value; }
    /** Stored-card owner credentials. */
    public void setUserCredentials(String value) { userCredentials = value; }
    /** UPI virtual payment address. */
    public void setVpa(String value) { vpa = value; }

    public String getAmount() { return amount; }
    public String getTxnId() { return txnId; }
    public String getProductInfo() { return productInfo; }
    public String getFirstName() { return firstName; }
    public String getEmail() { return email; }
    public String getUdf1() { return udf1; }
    public String getUdf2() { return udf2; }
    public String getUdf3() { return udf3; }
    public String getUdf4() { return udf4; }
    public String getUdf5() { return udf5; }
}
