// Part of the backend replacement in stubs/ (see BackendServer): the account methods (login, sign-up, codes, operators, balance, profile, KYC).
package backend;

import static backend.Store.reply;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Map;

/** Account methods: login, sign-up, password, e-mail code, operator catalogue, balance, profile, KYC. */
public class AccountMethods {
    static final String[] LOGIN_KEYS = {"uEmail", "uPhone", "uId", "uPercent", "uLevel", "uAddress", "uShopName", "uName"};
    static final String[] SETTINGS_KEYS = {"eMsg", "supportPhone", "mt1", "mt2", "donTitle", "donImg", "CC_PG", "DC_PG", "NB_PG"};

    public static void register(Map<String, Method> methods) {
        methods.put("VerifyLogin", AccountMethods::verifyLogin);
        methods.put("SignUp", AccountMethods::signUp);
        methods.put("ForgetPwd", AccountMethods::forgetPwd);
        methods.put("VerifyCode", AccountMethods::verifyCode);
        methods.put("ResendCode", AccountMethods::resendCode);
        methods.put("OperatorsList", AccountMethods::operatorsList);
        methods.put("UserBal", AccountMethods::userBal);
        methods.put("ChangePwd", AccountMethods::changePwd);
        methods.put("UpdateProfile", AccountMethods::updateProfile);
        methods.put("KYCData", AccountMethods::kycData);
        methods.put("UploadKYC", AccountMethods::uploadKyc);
    }

    static Object verifyLogin(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.userByLogin(req.optString("uLogin"));
        if (u == null || !u.optString("uPwd").equals(req.optString("uPwd"))) return reply("ResultStatus", 1, "Result", "failed");
        if (u.optBoolean("blocked")) return reply("ResultStatus", 1, "Result", "blocked");
        if (!u.optBoolean("verified")) {
            return reply("ResultStatus", 1, "Result", "verifyEmail",
                    "uData", reply("uEmail", u.optString("uEmail"), "uPhone", u.optString("uPhone")));
        }
        JSONObject data = new JSONObject();
        for (String key : LOGIN_KEYS) data.put(key, u.optString(key));
        return reply("ResultStatus", 1, "Result", "success", "uData", data);
    }

    static Object signUp(JSONObject req, Store store) throws JSONException {
        String name = req.optString("fName").trim(), email = req.optString("emailId").trim(), phone = req.optString("phNum").trim();
        String shop = req.optString("shopName").trim(), door = req.optString("drno").trim(), city = req.optString("city").trim();
        String state = req.optString("state").trim(), pin = req.optString("pincode").trim();
        if (name.isEmpty() || shop.isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !phone.matches("[6-9][0-9]{9}")
                || !pin.matches("[0-9]{6}") || !Store.plainText(name) || !Store.plainText(shop)
                || !Store.plainText(door) || !Store.plainText(city) || !Store.plainText(state)) {
            return reply("ResultStatus", 1, "Result", "invalid");
        }
        if (store.userByLogin(email) != null || store.userByLogin(phone) != null) return reply("ResultStatus", 1, "Result", "exists");
        JSONObject u = store.addUser(1, name, email, phone, shop, door + ", " + city + ", " + state + " - " + pin,
                store.data("settings").optString("newUserPercent", "2"));
        u.put("city", city).put("state", state).put("pincode", pin);
        store.send(phone, "Your C4U login password is " + u.getString("uPwd"));
        store.send(email, "Your C4U e-mail verification code is " + u.getString("code"));
        return reply("ResultStatus", 1, "Result", "success");
    }

    static Object forgetPwd(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.userByLogin(req.optString("uLogin"));
        if (u == null) return reply("ResultStatus", 1, "Result", "notfound");
        store.send(u.getString("uPhone"), "Your C4U login password is " + u.getString("uPwd"));
        return reply("ResultStatus", 1, "Result", "success", "uPhone", u.getString("uPhone"));
    }

    /** The user with both this e-mail and this phone, or null. */
    static JSONObject byEmailAndPhone(JSONObject req, Store store) {
        JSONObject u = store.userByLogin(req.optString("uEmail"));
        return u != null && u.optString("uPhone").equals(req.optString("uPhone").trim()) ? u : null;
    }

    static Object verifyCode(JSONObject req, Store store) throws JSONException {
        JSONObject u = byEmailAndPhone(req, store);
        if (u == null) return reply("ResultStatus", 1, "Result", "notfound");
        if (u.optBoolean("verified")) return reply("ResultStatus", 1, "Result", "verified");
        if (!u.optString("code").equals(req.optString("code").trim())) return reply("ResultStatus", 1, "Result", "wrongcode");
        u.put("verified", true);
        return reply("ResultStatus", 1, "Result", "success");
    }

    static Object resendCode(JSONObject req, Store store) throws JSONException {
        JSONObject u = byEmailAndPhone(req, store);
        if (u == null) return reply("ResultStatus", 1, "Result", "notfound");
        if (!u.optBoolean("verified")) {
            u.put("code", store.newCode());
            store.send(u.getString("uEmail"), "Your C4U e-mail verification code is " + u.getString("code"));
        }
        return reply("ResultStatus", 1, "Result", "success");
    }

    static Object operatorsList(JSONObject req, Store store) throws JSONException {
        JSONObject settings = store.data("settings");
        JSONObject res = reply("ResultStatus", 1, "Version", settings.getJSONObject("Version"), "OperatorsList", store.data("operators"));
        if (settings.has("OfferData")) res.put("OfferData", settings.getJSONObject("OfferData"));
        return res;
    }

    static Object userBal(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.user(req.optString("uId"));
        if (u == null) return reply("ResultStatus", 0, "Message", "No such user");
        if (u.optBoolean("blocked") || !u.optBoolean("verified") || !u.optString("uPhone").equals(req.optString("uL"))
                || !u.optString("uPwd").equals(req.optString("uP"))) {
            return reply("ResultStatus", 1, "uData", reply("isValidUser", false));
        }
        if (u.optString("uKey").isEmpty()) u.put("uKey", store.newKey());
        JSONObject settings = store.data("settings"), kyc = kyc(u);
        JSONObject data = reply("isValidUser", true, "uTotal", Store.money(store.balance(u)), "uKey", u.getString("uKey"),
                "uPercent", u.optString("uPercent"), "uKycStatus", kyc.optInt("kycStatus"),
                "uKycAStatus", kyc.optInt("kycAadharStatus"), "uKycIStatus", kyc.optInt("kycIdproofStatus"),
                "donFlag", settings.optInt("donFlag"));
        for (String key : SETTINGS_KEYS) data.put(key, settings.optString(key));
        return reply("ResultStatus", 1, "uData", data);
    }

    static Object changePwd(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        if (!u.optString("uPwd").equals(req.optString("cPwd"))) return reply("ResultStatus", 1, "result", "wrongpwd");
        if (req.optString("nPwd").trim().isEmpty()) return reply("ResultStatus", 1, "result", "invalid");
        u.put("uPwd", req.optString("nPwd"));
        return reply("ResultStatus", 1, "result", "success");
    }

    static Object updateProfile(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "msg", "Your session expired, please close and reopen the App once");
        String name = req.optString("fName").trim(), addr = req.optString("addr").trim(), shop = req.optString("sName").trim();
        if (name.isEmpty() || addr.isEmpty() || shop.isEmpty() || !Store.plainText(name) || !Store.plainText(addr)
                || !Store.plainText(shop)) {
            return reply("ResultStatus", 0, "msg", "Invalid Data (Note: Special characters are not allowed in Name, Business Name and Address Fields)");
        }
        u.put("uName", name).put("uAddress", addr).put("uShopName", shop);
        return reply("ResultStatus", 1, "msg", "Details Updated Successfully");
    }

    /** The user's KYC record, created empty when missing. Statuses: 0 none, 1 in verification, 2 verified, 3 rejected. */
    static JSONObject kyc(JSONObject u) throws JSONException {
        JSONObject k = u.optJSONObject("kyc");
        if (k == null) u.put("kyc", k = new JSONObject());
        return k;
    }

    static Object kycData(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONObject k = kyc(u), data = new JSONObject();
        for (String key : new String[]{"kycStatus", "kycAadharStatus", "kycIdproofStatus"}) data.put(key, k.optInt(key));
        for (String key : new String[]{"aadharNo", "aadharFront", "aadharBack", "idproofType", "idproof", "aadharRemarks", "idproofRemarks"}) {
            data.put(key, k.optString(key));
        }
        return reply("ResultStatus", 1, "KYCData", data);
    }

    static Object uploadKyc(JSONObject req, Store store) throws JSONException {
        JSONObject u = store.sessionUser(req);
        if (u == null) return reply("ResultStatus", 0, "Message", "Your session expired");
        JSONObject k = kyc(u), imgs = req.optJSONObject("imgs");
        if (imgs == null) imgs = new JSONObject();
        String number = req.optString("aadharNo").trim();
        int a = k.optInt("kycAadharStatus"), i = k.optInt("kycIdproofStatus");
        boolean aOpen = a == 0 || a == 3, iOpen = i == 0 || i == 3;
        boolean aSent = aOpen && (!number.isEmpty() || imgs.has("aadharFile") || imgs.has("aadharFileBack"));
        boolean iSent = iOpen && imgs.has("idProofFile");
        if (!aSent && !iSent) return reply("ResultStatus", 1, "result", "nodata");
        if (aSent && !number.isEmpty()) {
            for (JSONObject other : store.users.values()) {
                if (other != u && other.has("kyc") && number.equalsIgnoreCase(other.getJSONObject("kyc").optString("aadharNo"))) {
                    return reply("ResultStatus", 1, "result", "aexists");
                }
            }
        }
        // check everything before changing anything
        byte[] front = image(imgs, "aadharFile"), back = image(imgs, "aadharFileBack"), proof = image(imgs, "idProofFile");
        if (aSent && (number.length() < 5 || (front == null && !k.has("aadharFront")) || (back == null && !k.has("aadharBack")))) {
            return reply("ResultStatus", 1, "result", "incomplete");
        }
        if (aSent) {
            if (front != null) k.put("aadharFront", file(store, u, "aadharFront.jpg", front));
            if (back != null) k.put("aadharBack", file(store, u, "aadharBack.jpg", back));
            k.put("aadharNo", number).put("kycAadharStatus", a = 1).put("aadharRemarks", "");
        }
        if (iSent) {
            k.put("idproof", file(store, u, "idproof.jpg", proof));
            k.put("idproofType", req.optString("idproofType")).put("kycIdproofStatus", i = 1).put("idproofRemarks", "");
        }
        if (!req.optString("shopAddr").trim().isEmpty()) k.put("shopAddr", req.optString("shopAddr").trim());
        k.put("kycStatus", a == 3 || i == 3 ? 3 : a == 2 && i == 2 ? 2 : a == 0 && i == 0 ? 0 : 1);
        return reply("ResultStatus", 1, "result", "success");
    }

    /** The decoded Base64 image under key, or null when absent; a value that is not Base64 throws. */
    static byte[] image(JSONObject imgs, String key) {
        String b64 = imgs.optString(key);
        return b64.isEmpty() ? null : Base64.getMimeDecoder().decode(b64);
    }

    /** Stores the bytes as a served file and returns its URL. */
    static String file(Store store, JSONObject u, String name, byte[] bytes) throws JSONException {
        return store.serve("kyc/" + u.getString("uId") + "/" + name, bytes);
    }
}
