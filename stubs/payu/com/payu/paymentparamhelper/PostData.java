/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: a code (0 = no error), a status and a
 * result text.
 */
package com.payu.paymentparamhelper;

public class PostData {
    private int code;
    private String status;
    private String result;

    /** The code: 0 when the result is usable. */
    public int getCode() {
        return code;
    }

    /** The result: post data on success, else the error text. */
    public String getResult() {
        return result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /** Sets the status ("SUCCESS" or "ERROR"). */
    public void setStatus(String status) {
        this.status = status;
    }
}
