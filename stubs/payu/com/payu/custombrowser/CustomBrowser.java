/*
 * Stand-in for the PayU payment SDK, which this build does not contain (PayU is a payment service
 * and is not rebuilt). Written from this app's calls only. It opens no page and takes no money:
 * every payment is answered as not paid (onPaymentFailure with status "failure"). Only a test's
 * own call to answerNextPaymentPaid(true) makes the next payment answer paid.
 */
package com.payu.custombrowser;

import android.app.Activity;

import com.payu.custombrowser.bean.CustomBrowserConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomBrowser {
    private static boolean nextPaymentPaid;

    /** For tests only: whether the next payment (one) is answered as paid. */
    public static void answerNextPaymentPaid(boolean paid) {
        nextPaymentPaid = paid;
    }

    public void addCustomBrowser(Activity activity, CustomBrowserConfig config, PayUCustomBrowserCallback callback) {
        Map<String, String> post = parse(config.getPayuPostData());
        boolean paid = nextPaymentPaid;
        nextPaymentPaid = false;
        String status = paid ? "success" : "failure";

        JSONObject payuResponse = new JSONObject();
        StringBuilder merchantResponse = new StringBuilder();
        try {
            payuResponse.put("status", status);
            payuResponse.put("txnid", value(post, "txnid"));
            payuResponse.put("amount", value(post, "amount"));
            payuResponse.put("mode", value(post, "pg"));
            payuResponse.put("productinfo", value(post, "productinfo"));
            payuResponse.put("field9", paid ? "Transaction Completed Successfully"
                    : "Not paid: this build has no payment gateway");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        merchantResponse.append("status=").append(status)
                .append("&amp;txnid=").append(value(post, "txnid"))
                .append("&amp;amount=").append(value(post, "amount"));

        if (paid) {
            callback.onPaymentSuccess(payuResponse.toString(), merchantResponse.toString());
        } else {
            callback.onPaymentFailure(payuResponse.toString(), merchantResponse.toString());
        }
    }

    private static String value(Map<String, String> post, String name) {
        String value = post.get(name);
        return value == null ? "" : value;
    }

    private static Map<String, String> parse(String postData) {
        Map<String, String> post = new LinkedHashMap<>();
        if (postData == null) {
            return post;
        }
        for (String pair : postData.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    post.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return post;
    }
}
