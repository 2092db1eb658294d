// Part of the backend replacement in stubs/ (see BackendServer): the payment methods (PayU hash, payment options, card lookup, bank deposit reports).
package backend;

import static backend.Store.reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Payment methods (data: stubs/data/payments.json): the hash for an online payment (PayHash), the
 * net-banking banks and bank-transfer offer slabs (PayOptions), a card's kind by its first six
 * digits (CardDetails) and the report of a bank deposit made to the company (BankTxn).
 *
 * No method here moves money: an online payment is settled by the payment service, which this
 * build does not have, and a deposit report waits for the company to check it (a pending "P" row in
 * the wallet history).
 */
public class PaymentMethods {

    public static void register(Map<String, Method> methods) {
        methods.put("PayHash", PaymentMethods::payHash);
        methods.put("PayOptions", PaymentMethods::payOptions);
        methods.put("CardDetails", PaymentMethods::cardDetails);
        methods.put("BankTxn", PaymentMethods::bankTxn);
    }

    /**
     * SHA-512 (lower-case hex) of key|txnId|pAmt|pInfo|fName|email|udf1|...|udf5|||||| followed by
     * the salt, with the merchant key and salt of payments.json.
     */
    static String paymentHash(JSONObject req, JSONObject config) throws NoSuchAlgorithmException {
        StringBuilder text = new StringBuilder(config.optString("merchantKey"));
        for (String key : new String[]{"txnId", "pAmt", "pInfo", "fName", "email", "udf1", "udf2", "udf3", "udf4", "udf5"}) {
            text.append('|').append(req.optString(key));
        }
        text.append("||||||").append(config.optString("merchantSalt"));
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static Object payHash(JSONObject req, Store store) throws Exception {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "ErrMsg", "Your session expired, please login again");
        JSONObject config = store.data("payments");
        double amount = MoneyMethods.parse(req.optString("pAmt"), -1);
        if (amount <= 0) return reply("ResultStatus", 0, "ErrMsg", "Invalid amount");
        if (req.optString("txnId").trim().isEmpty()) return reply("ResultStatus", 0, "ErrMsg", "Invalid transaction id");
        if (!contains(config.optJSONArray("payModes"), req.optString("pMode").toUpperCase(Locale.US))) {
            return reply("ResultStatus", 0, "ErrMsg", "Invalid payment mode");
        }
        return reply("ResultStatus", 1, "PayHash", paymentHash(req, config));
    }

    static Object payOptions(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "ErrMsg", "Your session expired, please login again");
        JSONObject config = store.data("payments");
        return reply("ResultStatus", 1,
                "PayOptions", reply("netbanking", new JSONObject(config.getJSONObject("netbanking").toString())),
                "bOffers", new JSONArray(config.getJSONArray("bOffers").toString()));
    }

    static Object cardDetails(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "ErrMsg", "Your session expired, please login again");
        String bin = req.optString("cNum").trim();
        JSONObject card = bin.matches("[0-9]{6}") ? store.data("payments").getJSONObject("cardBins").optJSONObject(bin) : null;
        if (card == null) return reply("ResultStatus", 0, "ErrMsg", "Card not found");
        return reply("ResultStatus", 1, "CardDetails", new JSONObject(card.toString()));
    }

    /**
     * A deposit is the bank transaction id (any case) at one credit bank: the first report records a
     * pending "P" row whose txnId is the reference id; the same user's repeat answers "exists" with
     * it, another user's report of it "failed". Invalid details answer "noData".
     */
    static Object bankTxn(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONObject config = store.data("payments");
        String amountText = req.optString("pAmt").trim(), bankTxnId = req.optString("txnId").trim();
        String creditBank = req.optString("cBank").trim(), userBank = req.optString("uBank").trim();
        String type = req.optString("txnType").trim(), date = req.optString("txnDate").trim();
        if (!amountText.matches("[0-9]{1,9}") || Integer.parseInt(amountText) < config.optInt("minDeposit", 1000)
                || !bankTxnId.matches("[A-Za-z0-9/\\-]{4,40}") || !contains(config.optJSONArray("creditBanks"), creditBank)
                || !contains(config.optJSONArray("depositTypes"), type) || userBank.isEmpty()
                || !Store.plainText(userBank) || !pastDate(date)) {
            return reply("ResultStatus", 1, "Result", "noData");
        }
        for (JSONObject t : store.txns) {
            if (t.optString("txnType").equals("P") && creditBank.equals(t.optString("rOpt"))
                    && bankTxnId.equalsIgnoreCase(t.optString("opTxnId"))) {
                if (!t.optString("uId").equals(u.getString("uId"))) return reply("ResultStatus", 1, "Result", "failed");
                return reply("ResultStatus", 1, "Result", "exists", "refId", t.getString("txnId"));
            }
        }
        double balance = store.balance(u);
        JSONObject t = store.addTxn(u, "P", Integer.parseInt(amountText), balance, bankTxnId, creditBank, "pending");
        t.put("opTxnId", bankTxnId).put("rType", type)
                .put("remarks", type + " from " + userBank + " on " + date + ", bank ref " + bankTxnId + ": awaiting check");
        return reply("ResultStatus", 1, "Result", "success", "refId", t.getString("txnId"));
    }

    /** A dd-MMM-yyyy date (the app's label) that is not in the future. */
    static boolean pastDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        format.setLenient(false);
        try {
            return !format.parse(date).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    static boolean contains(JSONArray list, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optString(i).equals(value)) return true;
        }
        return false;
    }
}
