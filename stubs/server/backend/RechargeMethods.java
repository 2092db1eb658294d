// Part of the backend replacement in stubs/ (see BackendServer): the recharge, bill, plan and DTH subscription methods.
package backend;

import static backend.Store.reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Recharges and bill payments: DoRecharge (pay from the wallet), EBill (fetch a bill), the plan
 * catalogues RechargePlans, DTHPlans, ChannelList, and the DTH new connection: DTHSubPlans and
 * DTHSubReg. Data: stubs/data/recharge.json (plans, number patterns) and bills.json (outstanding
 * bills); operators come from operators.json (Store.findOperator).
 */
public class RechargeMethods {
    static final String SESSION_EXPIRED = "Your session expired, please close and reopen the App once";
    static final String NO_FUNDS = "Your account has insufficient amount to process your request";
    /** Sections paid after an EBill fetch, with the rType of their wallet rows (bill receipts). */
    static final String[][] BILL_SECTIONS = {{"Electricity", "ebill"}, {"Insurance", "ibill"}, {"LandLine", "llbill"},
            {"BroadBand", "llbill"}, {"Water", "wbill"}, {"Gas", "gbill"}, {"Fastag", "fbill"}, {"LPGGas", "lpggas"},
            {"CableTV", "cbill"}};
    /** Date patterns of the insurance form's date of birth field. */
    static final String[] DOB_PATTERNS = {"dd/MM/yyyy", "ddMMyyyy", "yyyy-MM-dd", "yyyyMMdd"};

    public static void register(Map<String, Method> methods) {
        methods.put("DoRecharge", RechargeMethods::doRecharge);
        methods.put("EBill", RechargeMethods::eBill);
        methods.put("RechargePlans", RechargeMethods::rechargePlans);
        methods.put("DTHPlans", RechargeMethods::dthPlans);
        methods.put("ChannelList", RechargeMethods::channelList);
        methods.put("DTHSubPlans", RechargeMethods::dthSubPlans);
        methods.put("DTHSubReg", RechargeMethods::dthSubReg);
    }

    /** The rType of a bill section, or null when the section is not paid by bill. */
    static String billType(String section) {
        for (String[] s : BILL_SECTIONS) if (s[0].equals(section)) return s[1];
        return null;
    }

    static Object doRecharge(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 1, "Result", "unAuth");
        String code = req.optString("rOpt").trim(), number = req.optString("rNum").trim(), account = req.optString("rANum").trim();
        double amount;
        try {
            amount = Double.parseDouble(req.optString("rAmt").trim());
        } catch (NumberFormatException e) {
            return reply("ResultStatus", 1, "Result", "noData");
        }
        if (!(amount > 0) || amount != Store.round(amount)) return reply("ResultStatus", 1, "Result", "noData");

        JSONObject rec = store.data("recharge");
        String section, name;
        JSONObject bill = null;
        if (code.equals("Donation")) {
            // the campaign advertised by UserBal (donFlag); no number
            if (store.data("settings").optInt("donFlag") != 1) return reply("ResultStatus", 1, "Result", "noData");
            section = "Donation";
            name = null;
        } else {
            String[] op = store.findOperator(code);
            if (op == null) return reply("ResultStatus", 1, "Result", "noData");
            section = op[0];
            name = op[1];
            JSONObject rules = rec.getJSONObject("numberRules");
            if (billType(section) != null) {
                if (contains(rec.getJSONArray("payAmountCodes"), code)) {
                    // billers paid with a typed amount: no bill to look up
                    if (!number.matches(rules.getString("payAmount"))) return reply("ResultStatus", 1, "Result", "noData");
                } else {
                    bill = findBill(store, code, number, account);
                    if (bill == null || Math.abs(bill.getDouble("amount") - amount) > 0.005) {
                        return reply("ResultStatus", 1, "Result", "noData");
                    }
                }
            } else if (!rules.has(section) || !number.matches(rules.getString(section))) {
                // unknown section (e.g. DTHSub, registered through DTHSubReg) or a bad number
                return reply("ResultStatus", 1, "Result", "noData");
            }
        }

        double openBal = store.balance(u);
        if (!store.debit(u, amount)) return reply("ResultStatus", 1, "Result", "noFunds");
        JSONObject txn = store.addTxn(u, "R", amount, openBal, number, name == null ? "" : name, "1");
        if (name == null) txn.put("rOpt", JSONObject.NULL).put("txnId", ""); // a donation: no txnId, as the history reads it
        txn.put("rANum", account);
        txn.put("opTxnId", "OP" + store.nextId());
        String type = billType(section);
        if (type != null) txn.put("rType", type);
        if (bill != null) {
            txn.put("billName", bill.getString("name"));
            txn.put("billDate", billDate(bill));
            txn.put("dueDate", dueDate(bill));
            bill.put("amount", 0);
        }
        return reply("ResultStatus", 1, "Result", "Success", "balAmt", Store.money(store.balance(u)));
    }

    static Object eBill(JSONObject req, Store store) throws JSONException {
        if (store.sessionUser(req) == null) return reply("ResultStatus", 0, "ErrorMessage", SESSION_EXPIRED);
        String code = req.optString("rOpt").trim();
        String[] op = store.findOperator(code);
        if (op == null || billType(op[0]) == null || contains(store.data("recharge").getJSONArray("payAmountCodes"), code)) {
            return reply("ResultStatus", 0, "ErrorMessage", "Bill fetch is not available for this biller");
        }
        JSONObject bill = findBill(store, code, req.optString("rNum").trim(), req.optString("rANum").trim());
        if (bill == null) return reply("ResultStatus", 0, "ErrorMessage", "No bill found for the given details, please check and try again");
        return reply("ResultStatus", 1, "amount", bill.getDouble("amount"), "bDate", billDate(bill), "dDate", dueDate(bill),
                "name", bill.getString("name"));
    }

    /** The bill of this biller and consumer number (any case) whose account / date of birth matches, or null. */
    static JSONObject findBill(Store store, String code, String number, String account) throws JSONException {
        JSONArray bills = store.data("bills").getJSONArray("bills");
        for (int i = 0; i < bills.length(); i++) {
            JSONObject b = bills.getJSONObject(i);
            if (!b.getString("op").equals(code) || !b.getString("number").equalsIgnoreCase(number)) continue;
            if (!b.optString("account").isEmpty() && !b.getString("account").equalsIgnoreCase(account)) continue;
            if (b.has("dob") && !sameDate(b.getString("dob"), account)) continue;
            return b;
        }
        return null;
    }

    /** Whether text, in one of the insurance form's patterns, is the date iso (yyyy-MM-dd). */
    static boolean sameDate(String iso, String text) {
        for (String pattern : DOB_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            try {
                if (text.length() == pattern.length()
                        && new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(f.parse(text)).equals(iso)) return true;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return false;
    }

    static String billDate(JSONObject bill) throws JSONException {
        return bill.has("bDate") ? bill.getString("bDate") : day(-bill.optInt("billedDaysAgo"));
    }

    static String dueDate(JSONObject bill) throws JSONException {
        return bill.has("dDate") ? bill.getString("dDate") : day(bill.optInt("dueInDays"));
    }

    /** Today plus days, as dd-MM-yyyy. */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(c.getTime());
    }

    static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getString(i).equals(value)) return true;
        return false;
    }

    /** Mobile plans of an operator (AT, RJ, ...) in a circle: planTypes name exactly the keys of allPlans. */
    static Object rechargePlans(JSONObject req, Store store) throws JSONException {
        JSONObject byCircle = store.data("recharge").getJSONObject("rechargePlans").optJSONObject(req.optString("opCode"));
        JSONObject plans = byCircle == null ? null : byCircle.optJSONObject(req.optString("circleCode"));
        if (plans == null && byCircle != null && isCircle(req.optString("circleCode"))) plans = byCircle.optJSONObject("*");
        if (plans == null || plans.length() == 0) return reply("ResultStatus", 0, "Message", "No plans");
        JSONArray types = new JSONArray();
        JSONObject allPlans = new JSONObject();
        for (Iterator<String> k = plans.keys(); k.hasNext(); ) {
            String type = k.next();
            types.put(type);
            allPlans.put(type, plans.getJSONArray(type));
        }
        return reply("ResultStatus", 1, "planTypes", types, "allPlans", allPlans);
    }

    /** The telecom circles the plans screen offers. */
    static boolean isCircle(String code) {
        return code.matches("AP|AS|BR|CH|DL|GJ|HP|HR|JK|KL|KA|KO|MH|MP|MU|NE|OR|PB|RJ|TN|UE|UW|WB");
    }

    /** DTH packages of a DTH operator code in a region (RI rest of India, SI south India). */
    static Object dthPlans(JSONObject req, Store store) throws JSONException {
        JSONObject byRegion = store.data("recharge").getJSONObject("dthPlans").optJSONObject(req.optString("opCode"));
        JSONArray plans = byRegion == null ? null : byRegion.optJSONArray(req.optString("circleCode"));
        if (plans == null || plans.length() == 0) return reply("ResultStatus", 0, "Message", "No plans");
        return reply("ResultStatus", 1, "DTHPlans", plans);
    }

    /** Each logo is an image file in stubs/data (one per genre), served at /files/NAME. */
    static Object channelList(JSONObject req, Store store) throws JSONException, IOException {
        JSONArray channels = store.data("recharge").getJSONObject("channels").optJSONArray(String.valueOf(req.optInt("pkgId")));
        if (channels == null || channels.length() == 0) return reply("ResultStatus", 0, "Message", "No channels");
        JSONArray list = new JSONArray();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            list.put(reply("name", c.getString("name"), "genre", c.getString("genre"),
                    "logo", store.serve(c.getString("logo"))));
        }
        return reply("ResultStatus", 1, "ChannelList", list);
    }

    /** The new-connection packages of a DTHSub provider code, or null. */
    static JSONArray subPlans(Store store, int opCode) throws JSONException {
        return store.data("recharge").getJSONObject("dthSubPlans").optJSONArray(String.valueOf(opCode));
    }

    /** Packages grouped by box type: sorted by parent_name (stable), as the app groups neighbours. */
    static Object dthSubPlans(JSONObject req, Store store) throws JSONException {
        if (store.sessionUser(req) == null) return reply("ResultStatus", 0, "ErrorMessage", SESSION_EXPIRED);
        JSONArray plans = subPlans(store, req.optInt("opCode"));
        if (plans == null || plans.length() == 0) {
            return reply("ResultStatus", 0, "ErrorMessage", "No packages available for this provider now, please try later");
        }
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < plans.length(); i++) sorted.add(plans.getJSONObject(i));
        sorted.sort((a, b) -> a.optString("parent_name").compareTo(b.optString("parent_name")));
        return reply("ResultStatus", 1, "PlansList", new JSONArray(sorted));
    }

    /** Registers a new DTH connection for a customer and pays the package from the wallet. */
    static Object dthSubReg(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "ErrorMessage", SESSION_EXPIRED);
        int opCode = req.optInt("opCode");
        String[] op = store.findOperator(String.valueOf(opCode));
        JSONArray plans = subPlans(store, opCode);
        JSONObject plan = null;
        for (int i = 0; plans != null && i < plans.length(); i++) {
            if (plans.getJSONObject(i).getString("package_key").equals(req.optString("packageKey"))) plan = plans.getJSONObject(i);
        }
        if (op == null || !op[0].equals("DTHSub") || plan == null || !plan.getString("parent_name").equals(req.optString("boxType"))
                || !plan.getString("amount").equals(req.optString("amount"))) {
            return reply("ResultStatus", 0, "ErrorMessage", "Invalid package details, please select the package again");
        }
        String name = req.optString("fullName").trim(), mobile = req.optString("mobileNo").trim();
        String address = req.optString("address").trim(), pincode = req.optString("pincode").trim();
        if (name.length() < 3 || !Store.plainText(name) || !mobile.matches("[6-9][0-9]{9}") || address.isEmpty()
                || !Store.plainText(address) || !pincode.matches("[1-9][0-9]{5}")) {
            return reply("ResultStatus", 0, "ErrorMessage", "Invalid customer details, please check and try again");
        }
        double amount = Double.parseDouble(plan.getString("amount")), openBal = store.balance(u);
        if (!store.debit(u, amount)) return reply("ResultStatus", 0, "ErrorMessage", NO_FUNDS);
        JSONObject txn = store.addTxn(u, "R", amount, openBal, mobile, op[1], "1");
        txn.put("opTxnId", "DS" + store.nextId());
        txn.put("remarks", "New connection: " + plan.getString("sub_product").replace('|', ' '));
        JSONObject request = reply("requestId", txn.getString("opTxnId"), "uId", u.getString("uId"), "opCode", opCode,
                "operator", op[1], "packageKey", plan.getString("package_key"), "boxType", plan.getString("parent_name"),
                "amount", plan.getString("amount"), "fullName", name, "mobileNo", mobile, "address", address,
                "pincode", pincode, "txnId", txn.getString("txnId"), "status", "registered",
                "time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        JSONObject registry = store.data("dthsub_requests");
        if (!registry.has("requests")) registry.put("requests", new JSONArray());
        registry.getJSONArray("requests").put(request);
        return reply("ResultStatus", 1, "Result", "success", "requestId", txn.getString("opTxnId"));
    }
}
