// Part of the backend replacement in stubs/ (see BackendServer): the money transfer, dealer, history and receipt methods.
package backend;

import static backend.Store.reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Money methods: bank transfers (MoneyTransfer, MTReport), dealers (AddDealer, DealersList,
 * SendMoneyToDealer, DeductMoneyFromDealer, DeleteDealer, EditDealerPercent), the wallet history
 * (WalletTxns) and bill receipts (BillReceipt).
 */
public class MoneyMethods {
    /** The row types the history screens draw. */
    static final List<String> WALLET_TYPES = Arrays.asList("R", "MT", "D", "dr", "P", "BP", "RF");
    /** rType values of bill payments, the rows that offer a receipt. */
    static final List<String> BILL_TYPES = Arrays.asList("ebill", "ibill", "llbill", "wbill", "gbill", "fbill", "lpggas", "cbill");
    /** Days the history covers when no dates are asked. */
    static final int DEFAULT_DAYS = 15;

    public static void register(Map<String, Method> methods) {
        methods.put("MoneyTransfer", MoneyMethods::moneyTransfer);
        methods.put("MTReport", MoneyMethods::mtReport);
        methods.put("AddDealer", MoneyMethods::addDealer);
        methods.put("DealersList", MoneyMethods::dealersList);
        methods.put("SendMoneyToDealer", MoneyMethods::sendMoneyToDealer);
        methods.put("DeductMoneyFromDealer", MoneyMethods::deductMoneyFromDealer);
        methods.put("DeleteDealer", MoneyMethods::deleteDealer);
        methods.put("EditDealerPercent", MoneyMethods::editDealerPercent);
        methods.put("WalletTxns", MoneyMethods::walletTxns);
        methods.put("BillReceipt", MoneyMethods::billReceipt);
    }

    /**
     * The charge on a bank transfer, by the rule the Money Transfer form shows: the larger of
     * mt1 percent of the amount and mt2 rupees (settings mt1/mt2, which UserBal hands the app).
     */
    static double transferCharge(Store store, double amount) {
        JSONObject settings = store.data("settings");
        double percent = parse(settings.optString("mt1"), 0), least = parse(settings.optString("mt2"), 0);
        return Store.round(Math.max(amount * percent / 100, least));
    }

    static double parse(String s, double otherwise) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** The dealer dId registered by u (and not deleted), or null. */
    static JSONObject dealerOf(JSONObject u, JSONObject req, Store store) {
        JSONObject d = store.user(req.optString("dId"));
        return d != null && u.optString("uId").equals(d.optString("parentId")) ? d : null;
    }

    static Object moneyTransfer(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 1, "Result", "unAuth");
        String bank = req.optString("recBankName").trim(), acc = req.optString("accNum").trim();
        String ifsc = req.optString("ifsc").trim().toUpperCase(Locale.US);
        double amount = parse(req.optString("amt"), -1);
        if (bank.length() < 3 || !Store.plainText(bank) || !acc.matches("[0-9]{9,18}")
                || !ifsc.matches("[A-Z]{4}0[A-Z0-9]{6}") || amount < 100 || amount != Math.floor(amount)) {
            return reply("ResultStatus", 1, "Result", "noData");
        }
        double charge = transferCharge(store, amount), open = store.balance(u);
        if (!store.debit(u, amount + charge)) return reply("ResultStatus", 1, "Result", "noFunds");
        JSONObject t = store.addTxn(u, "MT", amount + charge, open, acc, bank, "1");
        String bankRef = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()) + store.nextId();
        t.put("rType", "mt").put("opTxnId", bankRef).put("rANum", ifsc)
                .put("txnAmount", Store.money(amount)).put("txnCommission", Store.money(charge))
                .put("remarks", "IMPS to " + bank + " A/c " + acc + " (" + ifsc + ")");
        return reply("ResultStatus", 1, "Result", "success", "txnId", t.getString("txnId"), "opTxnId", bankRef,
                "balAmt", Store.money(store.balance(u)));
    }

    static Object mtReport(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONArray list = new JSONArray();
        for (JSONObject t : store.txns) {
            if (!t.optString("uId").equals(u.optString("uId")) || !t.optString("txnType").equals("MT")) continue;
            list.put(reply("opTxnId", t.optString("opTxnId"), "txnAmount", t.optString("txnAmount", t.optString("txnAmt")),
                    "txnCommission", t.optString("txnCommission", "0"), "txnId", t.optString("txnId"),
                    "txnDate", t.optString("txnDate"), "txnTime", t.optString("txnTime"),
                    "recBankName", t.optString("rOpt"), "afterAmount", t.optString("aftrBal"),
                    "txnStatus", t.optString("txnStatus")));
        }
        return reply("ResultStatus", 1, "MTReport", list);
    }

    static Object addDealer(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        String name = req.optString("fName").trim(), email = req.optString("emailId").trim(), phone = req.optString("phNum").trim();
        String shop = req.optString("shopName").trim(), address = req.optString("address").trim();
        double percent = parse(req.optString("percent"), -1);
        if (name.length() < 3 || shop.length() < 3 || address.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                || !phone.matches("[6-9][0-9]{9}") || !Store.plainText(name) || !Store.plainText(shop) || !Store.plainText(address)) {
            return reply("ResultStatus", 1, "Result", "invalid");
        }
        if (percent < 0 || percent > parse(u.optString("uPercent"), 0)) {
            return reply("ResultStatus", 0, "Message", "Dealer's percentage can't be more than yours");
        }
        if (store.userByLogin(email) != null || store.userByLogin(phone) != null) return reply("ResultStatus", 1, "Result", "exists");
        JSONObject d = store.addUser(2, name, email, phone, shop, address, req.optString("percent").trim());
        // registered by the parent, who vouches for the contact details: no e-mail code to confirm
        d.put("verified", true).put("parentId", u.getString("uId"));
        store.send(phone, "You are registered as a C4U dealer of " + u.optString("uShopName")
                + ". Login with " + phone + ", password " + d.getString("uPwd"));
        return reply("ResultStatus", 1, "Result", "success", "dId", d.getString("uId"));
    }

    /** The caller's own row first (so the history screen can still pick it), then the dealers. */
    static Object dealersList(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONArray list = new JSONArray().put(dealerRow(u, store));
        for (JSONObject d : store.users.values()) {
            if (u.getString("uId").equals(d.optString("parentId"))) list.put(dealerRow(d, store));
        }
        return reply("ResultStatus", 1, "DealersList", list);
    }

    static JSONObject dealerRow(JSONObject d, Store store) throws JSONException {
        return reply("uId", d.getString("uId"), "uName", d.optString("uName"), "uPercent", d.optString("uPercent"),
                "uTotal", Store.money(store.balance(d)));
    }

    /** Moves amt plus percent of it from the caller's wallet to the dealer's. */
    static Object sendMoneyToDealer(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONObject d = dealerOf(u, req, store);
        double amount = parse(req.optString("amt"), -1), percent = parse(req.optString("percent"), -1);
        if (d == null || amount < 100 || percent < 0 || percent > parse(u.optString("uPercent"), 0)) {
            return reply("ResultStatus", 1, "Result", "invalid");
        }
        double total = Store.round(amount + amount * percent / 100);
        double open = store.balance(u), dealerOpen = store.balance(d);
        if (!store.debit(u, total)) return reply("ResultStatus", 1, "Result", "noFunds");
        store.credit(d, total);
        store.addTxn(u, "D", total, open, d.getString("uId"), "", "success")
                .put("remarks", "Transferred to " + d.optString("uName") + " (" + d.getString("uId") + "), " + percent + "% on " + Store.money(amount));
        store.addTxn(d, "D", total, dealerOpen, u.getString("uId"), "", "success")
                .put("remarks", "Received from " + u.optString("uName") + " (" + u.getString("uId") + ")");
        return reply("ResultStatus", 1, "Result", "success", "uTotal", store.balance(u));
    }

    /** Takes amt back from the dealer's wallet to the caller's. */
    static Object deductMoneyFromDealer(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONObject d = dealerOf(u, req, store);
        double amount = Store.round(parse(req.optString("amt"), -1));
        if (d == null || amount < 1) return reply("ResultStatus", 1, "Result", "invalid");
        double open = store.balance(u), dealerOpen = store.balance(d);
        if (!store.debit(d, amount)) return reply("ResultStatus", 1, "Result", "noFunds");
        store.credit(u, amount);
        store.addTxn(d, "dr", amount, dealerOpen, u.getString("uId"), "", "success")
                .put("remarks", "Deducted by " + u.optString("uName") + " (" + u.getString("uId") + ")");
        store.addTxn(u, "dr", amount, open, d.getString("uId"), "", "success")
                .put("remarks", "Deducted from " + d.optString("uName") + " (" + d.getString("uId") + "), credited to you");
        return reply("ResultStatus", 1, "Result", "success", "uTotal", store.balance(u));
    }

    /** Unlinks the dealer from the caller and closes the dealer's login; its history stays. */
    static Object deleteDealer(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONObject d = dealerOf(u, req, store);
        if (d == null) return reply("ResultStatus", 0, "Message", "No such dealer");
        d.remove("parentId");
        d.put("blocked", true).put("deletedBy", u.getString("uId")).put("uKey", "");
        return reply("ResultStatus", 1, "Result", "success");
    }

    static Object editDealerPercent(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONObject d = dealerOf(u, req, store);
        double percent = parse(req.optString("percent"), -1);
        if (d == null || percent < 0 || percent > parse(u.optString("uPercent"), 0)) return reply("ResultStatus", 1, "Result", "invalid");
        d.put("uPercent", req.optString("percent").trim());
        return reply("ResultStatus", 1, "Result", "success");
    }

    /**
     * The history of sId (the caller, or "" for the caller, or one of the caller's dealers),
     * newest first: rows between fDate and tDate (yyyy-MM-dd, both included; the last 15 days when
     * not given), and only those whose number, txnId or operator reference is rNum when given.
     */
    static Object walletTxns(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        String sId = req.optString("sId").trim();
        if (sId.isEmpty()) sId = u.getString("uId");
        JSONObject s = store.user(sId);
        if (s == null || (!sId.equals(u.getString("uId")) && !u.getString("uId").equals(s.optString("parentId")))) {
            return reply("ResultStatus", 0, "Message", "Not your account");
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String from = req.optString("fDate").trim(), to = req.optString("tDate").trim();
        if (from.isEmpty() || to.isEmpty()) {
            Calendar c = Calendar.getInstance();
            to = day.format(c.getTime());
            c.add(Calendar.DAY_OF_MONTH, -DEFAULT_DAYS);
            from = day.format(c.getTime());
        }
        String rNum = req.optString("rNum").trim();
        JSONArray list = new JSONArray();
        for (JSONObject t : store.txns) {
            String date = t.optString("txnDate");
            if (!t.optString("uId").equals(sId) || !WALLET_TYPES.contains(t.optString("txnType"))
                    || date.compareTo(from) < 0 || date.compareTo(to) > 0) continue;
            if (!rNum.isEmpty() && !rNum.equalsIgnoreCase(t.optString("rNum")) && !rNum.equals(t.optString("txnId"))
                    && !rNum.equalsIgnoreCase(t.optString("opTxnId"))) continue;
            list.put(new JSONObject(t.toString()));
        }
        return reply("ResultStatus", 1, "txnData", list);
    }

    /** An HTML receipt of one of the caller's bill payments. */
    static Object billReceipt(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONObject t = store.txn(req.optString("TxnId"));
        if (t == null || !t.optString("uId").equals(u.getString("uId")) || !t.optString("txnType").equals("R")
                || !BILL_TYPES.contains(t.optString("rType").toLowerCase(Locale.US))) {
            return reply("ResultStatus", 0, "Message", "No such bill payment");
        }
        String status = t.optString("txnStatus");
        status = status.equals("1") ? "Success" : status.equals("2") ? "Failed" : status.equals("0") ? "Pending" : status;
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Bill Receipt</title></head>"
                + "<body style=\"font-family:sans-serif\"><h2>C4U Bill Payment Receipt</h2><table border=\"1\" cellpadding=\"6\">");
        String[][] rows = {{"Retailer", u.optString("uShopName") + " (20" + u.getString("uId") + ")"},
                {"Transaction Id", t.optString("txnId")}, {"Date", t.optString("txnDate") + " " + t.optString("txnTime")},
                {"Biller", t.optString("rOpt")}, {"Consumer Number", t.optString("rNum")},
                {"Account Number", t.optString("rANum")}, {"Amount", "Rs." + t.optString("txnAmt")},
                {"Biller Reference", t.optString("opTxnId")}, {"Status", status}};
        for (String[] r : rows) {
            if (!r[1].isEmpty()) html.append("<tr><th align=\"left\">").append(escape(r[0])).append("</th><td>")
                    .append(escape(r[1])).append("</td></tr>");
        }
        html.append("</table><p>Thank you for paying with C4U.</p></body></html>");
        return reply("ResultStatus", 1, "BillReceipt", html.toString());
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
