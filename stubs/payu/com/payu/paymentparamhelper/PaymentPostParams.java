/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only: checks the fields of a payment for the
 * chosen mode and joins them into the post data the payment screen sends.
 */
package com.payu.paymentparamhelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PaymentPostParams {
    /** Code of a result whose fields are missing or whose mode is unknown. */
    public static final int MISSING_PARAMETER = 5001;
    public static final int INVALID_MODE = 5002;

    private final PaymentParams params;
    private final String mode;

    public PaymentPostParams(PaymentParams params, String mode) {
        this.params = params;
        this.mode = mode;
    }

    /**
     * Builds the post data. Modes: "CC" (card), "NB" (net banking), "CASH" (wallet), "UPI" (any
     * case). A missing field or another mode gives a non-zero code and a message as the result.
     */
    public PostData getPaymentPostParams() {
        String[][] common = {{"key", params.key}, {"txnid", params.txnId}, {"amount", params.amount},
                {"productinfo", params.productInfo}, {"firstname", params.firstName},
                {"email", params.email}, {"surl", params.surl}, {"furl", params.furl},
                {"hash", params.hash}};
        for (String[] field : common) {
            if (field[1] == null || field[1].length() == 0) {
                return error(MISSING_PARAMETER, "Mandatory param " + field[0] + " is missing");
            }
        }
        StringBuilder post = new StringBuilder();
        for (String[] field : common) {
            append(post, field[0], field[1]);
        }
        append(post, "phone", params.phone);
        append(post, "udf1", params.udf1);
        append(post, "udf2", params.udf2);
        append(post, "udf3", params.udf3);
        append(post, "udf4", params.udf4);
        append(post, "udf5", params.udf5);
        append(post, "user_credentials", params.userCredentials);
        append(post, "store_card", String.valueOf(params.storeCard));

        String pg = mode == null ? "" : mode.toUpperCase();
        if (pg.equals("CC")) {
            if (isEmpty(params.cardNumber) || isEmpty(params.expiryMonth) || isEmpty(params.expiryYear)) {
                return error(MISSING_PARAMETER, "Card number and expiry are required");
            }
            append(post, "pg", "CC");
            append(post, "bankcode", "CC");
            append(post, "ccnum", params.cardNumber);
            append(post, "ccname", params.nameOnCard);
            append(post, "ccvv", params.cvv);
            append(post, "ccexpmon", params.expiryMonth);
            append(post, "ccexpyr", params.expiryYear);
        } else if (pg.equals("NB") || pg.equals("CASH")) {
            if (isEmpty(params.bankCode)) {
                return error(MISSING_PARAMETER, "Mandatory param bankcode is missing");
            }
            append(post, "pg", pg);
            append(post, "bankcode", params.bankCode);
        } else if (pg.equals("UPI")) {
            if (isEmpty(params.vpa)) {
                return error(MISSING_PARAMETER, "Mandatory param vpa is missing");
            }
            append(post, "pg", "UPI");
            append(post, "bankcode", "UPI");
            append(post, "vpa", params.vpa);
        } else {
            return error(INVALID_MODE, "Invalid payment mode " + mode);
        }

        PostData postData = new PostData();
        postData.setCode(0);
        postData.setStatus("SUCCESS");
        postData.setResult(post.toString());
        return postData;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static PostData error(int code, String message) {
        PostData postData = new PostData();
        postData.setCode(code);
        postData.setStatus("ERROR");
        postData.setResult(message);
        return postData;
    }

    private static void append(StringBuilder post, String name, String value) {
        if (post.length() > 0) {
            post.append('&');
        }
        try {
            post.append(name).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
