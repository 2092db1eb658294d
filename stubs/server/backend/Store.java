// Part of the backend replacement in stubs/ (see BackendServer): the in-memory state, seeded from stubs/data.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The backend's state, in memory only: users, wallet transactions, messages "sent" to phones and
 * e-mail addresses, stored files and the data files of stubs/data. reset() reloads the seed data.
 *
 * A user is a JSONObject with the keys of users.json: uId, uLevel (1 retailer, 2 dealer), uName,
 * uEmail, uPhone, uPwd, uShopName, uAddress, uPercent, balance (number), verified, blocked, code
 * (e-mail verification code), uKey (session key, issued by UserBal), parentId (the user who
 * registered this one), kyc (object with the keys KYCData answers).
 */
public class Store {
    public final File dir = new File(System.getProperty("backend.data", "stubs/data"));
    /** Users by uId, in seed order. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    /** Wallet transactions, newest first (see addTxn). */
    public final List<JSONObject> txns = new ArrayList<>();
    /** Messages the server "sent": {"to": phone or e-mail, "text": ...}, oldest first. */
    public final List<JSONObject> sent = new ArrayList<>();
    /** Files served at http://localhost:8089/files/NAME (e.g. uploaded KYC images). */
    public final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, JSONObject> data = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextId;

    public Store() {
        reset();
    }

    /** Drops all state and loads the seed data again. */
    public synchronized void reset() {
        data.clear();
        users.clear();
        txns.clear();
        sent.clear();
        files.clear();
        nextId = 100000;
        try {
            JSONArray list = data("users").getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject u = list.getJSONObject(i);
                users.put(u.getString("uId"), u);
            }
            list = data("txns").optJSONArray("txns");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                if (t.has("daysAgo")) {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, -t.getInt("daysAgo"));
                    t.put("txnDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()));
                    t.remove("daysAgo");
                }
                txns.add(t);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed data in " + dir.getAbsolutePath(), e);
        }
    }

    /**
     * The object in stubs/data/NAME.json, read once per reset and then kept (changes to it last
     * until the next reset). A missing file gives a new empty object, kept the same way.
     */
    public synchronized JSONObject data(String name) {
        JSONObject obj = data.get(name);
        if (obj == null) {
            File f = new File(dir, name + ".json");
            try {
                obj = f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                        : new JSONObject();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read " + f.getAbsolutePath(), e);
            }
            data.put(name, obj);
        }
        return obj;
    }

    /** Serves the bytes at /files/NAME and returns their URL. */
    public String serve(String name, byte[] bytes) {
        files.put(name, bytes);
        return BackendServer.URL + "/files/" + name;
    }

    /** Serves the file NAME of stubs/data at /files/NAME and returns its URL. */
    public String serve(String name) throws IOException {
        return serve(name, Files.readAllBytes(new File(dir, name).toPath()));
    }

    public synchronized JSONObject user(String uId) {
        return users.get(uId == null ? "" : uId.trim());
    }

    /** The user whose e-mail (any case) or phone is login, or null. */
    public synchronized JSONObject userByLogin(String login) {
        String l = login == null ? "" : login.trim();
        if (l.isEmpty()) return null;
        for (JSONObject u : users.values()) {
            if (l.equalsIgnoreCase(u.optString("uEmail")) || l.equals(u.optString("uPhone"))) return u;
        }
        return null;
    }

    /** The user of the request's "uId" when its "uKey" is that user's current session key and the
     *  user is not blocked; otherwise null. */
    public synchronized JSONObject sessionUser(JSONObject req) {
        JSONObject u = user(req.optString("uId"));
        String key = req.optString("uKey");
        if (u == null || u.optBoolean("blocked") || key.isEmpty() || !key.equals(u.optString("uKey"))) return null;
        return u;
    }

    /** Creates an unverified user with a new id, a generated password and an e-mail code. */
    public synchronized JSONObject addUser(int level, String name, String email, String phone, String shop,
                                           String address, String percent) throws JSONException {
        JSONObject u = new JSONObject();
        u.put("uId", String.valueOf(nextId()));
        u.put("uLevel", level);
        u.put("uName", name);
        u.put("uEmail", email);
        u.put("uPhone", phone);
        u.put("uPwd", newCode());
        u.put("uShopName", shop);
        u.put("uAddress", address);
        u.put("uPercent", percent);
        u.put("balance", 0);
        u.put("verified", false);
        u.put("blocked", false);
        u.put("code", newCode());
        u.put("kyc", new JSONObject());
        users.put(u.getString("uId"), u);
        return u;
    }

    public synchronized double balance(JSONObject u) {
        return u.optDouble("balance", 0);
    }

    /** Takes amount from the wallet; false (and no change) when the balance is short. */
    public synchronized boolean debit(JSONObject u, double amount) throws JSONException {
        if (amount < 0 || balance(u) + 0.0001 < amount) return false;
        u.put("balance", round(balance(u) - amount));
        return true;
    }

    public synchronized void credit(JSONObject u, double amount) throws JSONException {
        u.put("balance", round(balance(u) + amount));
    }

    /**
     * Records a wallet transaction of u (newest first) and returns the row, so callers can add
     * type-specific keys. Row keys (all strings, as WalletTxns sends them): uId, txnType (R, MT, D,
     * dr, P, BP, RF), txnId, txnDate (yyyy-MM-dd), txnTime (HH:mm:ss), txnAmt, openBal
     * (openBal given), aftrBal (u's balance now), rNum (number/account), rOpt (operator name),
     * rANum, rType, opTxnId, doj, remarks (all "") and txnStatus: for R/MT "1" success, "2" failed,
     * "0" pending; for the other types a word such as "success", "failed", "rejected".
     */
    public synchronized JSONObject addTxn(JSONObject u, String type, double amount, double openBal, String number,
                                          String operator, String status) throws JSONException {
        Date now = new Date();
        JSONObject t = new JSONObject();
        t.put("uId", u.getString("uId"));
        t.put("txnType", type);
        t.put("txnId", String.valueOf(nextId()));
        t.put("txnDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        t.put("txnTime", new SimpleDateFormat("HH:mm:ss", Locale.US).format(now));
        t.put("txnAmt", money(amount));
        t.put("openBal", money(openBal));
        t.put("aftrBal", money(balance(u)));
        t.put("rNum", number);
        t.put("rOpt", operator);
        t.put("rANum", "");
        t.put("rType", "");
        t.put("opTxnId", "");
        t.put("doj", "");
        t.put("remarks", "");
        t.put("txnStatus", status);
        txns.add(0, t);
        return t;
    }

    /** The transaction with this txnId, or null. */
    public synchronized JSONObject txn(String txnId) {
        for (JSONObject t : txns) if (t.optString("txnId").equals(txnId)) return t;
        return null;
    }

    /** {section, display name} of an operator code in operators.json, or null. */
    public synchronized String[] findOperator(String code) throws JSONException {
        JSONObject sections = data("operators");
        for (Iterator<String> s = sections.keys(); s.hasNext(); ) {
            String section = s.next();
            JSONObject ops = sections.getJSONObject(section);
            for (Iterator<String> n = ops.keys(); n.hasNext(); ) {
                String name = n.next();
                if (ops.getString(name).equals(code)) return new String[]{section, name};
            }
        }
        return null;
    }

    /** A new id (users, transactions, references), rising from 100000 after each reset. */
    public synchronized int nextId() {
        return nextId++;
    }

    /** A random 6-digit code (verification codes, generated passwords). */
    public String newCode() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    /** A new random session key. */
    public String newKey() {
        return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
    }

    /** Records a message "sent" by SMS or e-mail. */
    public synchronized void send(String to, String text) throws JSONException {
        sent.add(new JSONObject().put("to", to).put("text", text));
    }

    /** No characters other than letters, digits, spaces and . , - / # ( ) : (names, shops, addresses). */
    public static boolean plainText(String s) {
        return s != null && s.matches("[\\p{L}\\p{N} .,\\-/#():\\n]*");
    }

    public static String money(double amount) {
        return String.format(Locale.US, "%.2f", amount);
    }

    public static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    /** A reply object from key, value pairs: reply("ResultStatus", 1, "Result", "success"). */
    public static JSONObject reply(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    /** The bus and flight methods' refusal when the session key is not the user's. */
    public static final String NO_SESSION = "Your session has expired, please login again";

    /** The refusal the bus and flight screens read: ResultStatus 0 with an ErrorMessage. */
    public static JSONObject fail(String message) throws JSONException {
        return reply("ResultStatus", 0, "ErrorMessage", message);
    }
}
