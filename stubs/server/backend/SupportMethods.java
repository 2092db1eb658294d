// Part of the backend replacement in stubs/ (see BackendServer): the offers and complaint methods.
package backend;

import static backend.Store.reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Support methods: the offers list and the retailer's complaints (stubs/data/support.json, keys
 * "offers": image file names in stubs/data, "complaints": complaint records).
 *
 * OffersList answers the images' URLs on this server (/files/NAME). The three complaint methods come
 * from the plain-form feedback paths and answer plain JSON. A complaint record holds what the app
 * lists and shows: retailerId, referenceno, status ("Open" or "Resolved"), compType, subject,
 * description, compDate (the day of the problem, dd/MM/yyyy), rechargeNumber, rechargeAmount, date
 * (registered, dd/MM/yyyy), responsedate ("-" until support answers) and remarks (the thread: entries
 * joined by ",", the retailer's prefixed "Rec:", support's "sender:").
 */
public class SupportMethods {
    static final List<String> COMP_TYPES = Arrays.asList("RECHARGES", "TICKETS", "WALLETS", "MONEYTRANSFER", "OTHERS");

    public static void register(Map<String, Method> methods) {
        methods.put("OffersList", SupportMethods::offersList);
        methods.put("FeedbackList", SupportMethods::feedbackList);
        methods.put("FeedbackRegister", SupportMethods::feedbackRegister);
        methods.put("FeedbackUpdate", SupportMethods::feedbackUpdate);
    }

    static Object offersList(JSONObject req, Store store) throws JSONException, IOException {
        JSONArray names = store.data("support").optJSONArray("offers");
        JSONArray urls = new JSONArray();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            if (new File(store.dir, name).isFile()) urls.put(store.serve(name));
        }
        return reply("ResultStatus", 1, "OffersList", urls);
    }

    static JSONArray complaints(Store store) throws JSONException {
        JSONObject support = store.data("support");
        if (!support.has("complaints")) support.put("complaints", new JSONArray());
        return support.getJSONArray("complaints");
    }

    /** The retailer's complaints, newest first; an unknown retailer has none. */
    static Object feedbackList(JSONObject req, Store store) throws JSONException {
        String retailerId = req.optString("retailerId").trim();
        JSONArray all = complaints(store), mine = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject c = all.getJSONObject(i);
            if (c.optString("retailerId").equals(retailerId)) mine.put(c);
        }
        return mine;
    }

    static Object feedbackRegister(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.user(req.optString("retailerId"));
        String type = req.optString("compType").trim().toUpperCase(Locale.US);
        String subject = req.optString("subject").trim(), description = req.optString("description").trim();
        String number = req.optString("rechargeNumber").trim(), amount = req.optString("rechargeAmount").trim();
        boolean needsNumber = type.equals("RECHARGES") || type.equals("TICKETS") || type.equals("WALLETS");
        boolean needsAmount = type.equals("RECHARGES") || type.equals("MONEYTRANSFER");
        String reason = null;
        if (u == null) reason = "unknown retailer";
        else if (!COMP_TYPES.contains(type)) reason = "unknown complaint type";
        else if (subject.isEmpty() || subject.startsWith("--")) reason = "no complaint type";
        else if (description.length() <= 5) reason = "no details";
        else if (!pastDate(req.optString("compDate").trim())) reason = "bad date";
        else if (needsAmount && !amount.matches("[0-9]+(\\.[0-9]{1,2})?")) reason = "bad amount";
        else if (needsNumber && number.isEmpty()) reason = "no number";
        if (reason != null) return reply("output", "failed", "reason", reason);

        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        JSONObject c = reply("retailerId", u.getString("uId"), "referenceno", "CMP" + store.nextId(), "status", "Open",
                "compType", type, "subject", subject, "description", description,
                "compDate", req.optString("compDate").trim(), "rechargeNumber", needsNumber ? number : "",
                "rechargeAmount", needsAmount ? amount : "", "date", today, "responsedate", "-", "remarks", "");
        complaints(store).put(c);
        return reply("output", "success", "referenceno", c.getString("referenceno"));
    }

    /** Adds the retailer's message to the thread of its complaint. */
    static Object feedbackUpdate(JSONObject req, Store store) throws JSONException {
        String retailerId = req.optString("retailerId").trim(), id = req.optString("id").trim();
        String message = req.optString("remarks").trim();
        JSONArray all = complaints(store);
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (!c.optString("referenceno").equals(id) || !c.optString("retailerId").equals(retailerId)) continue;
            if (message.isEmpty()) return reply("output", "failed", "reason", "empty message");
            String remarks = c.optString("remarks");
            c.put("remarks", remarks.isEmpty() || remarks.equals("null") ? "Rec:" + message : remarks + ",Rec:" + message);
            return reply("output", "success");
        }
        return reply("output", "failed", "reason", "unknown complaint");
    }

    /** A real dd/MM/yyyy date, not in the future. */
    static boolean pastDate(String s) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        format.setLenient(false);
        try {
            return s.matches("[0-9]{2}/[0-9]{2}/[0-9]{4}") && !format.parse(s).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
