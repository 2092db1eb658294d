package com.welvatec.C4uRetailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Store;

/** Shared by the app tests: the backend replacement, waiting for AsyncTask results, a logged-in user. */
final class TestSupport {
    /** Seeded users (stubs/data/users.json): uId; login e-mail / phone / password in the comment. */
    static final String RETAILER = "1001";   // ravi@example.com / 9876543210 / ravi123, level 1, KYC verified
    static final String DEALER = "1002";     // suresh@example.com / 9876500002 / suresh123, level 2, dealer of 1001
    static final String BLOCKED = "1003";    // mohan@example.com / 9876500003 / mohan123, blocked
    static final String UNVERIFIED = "1004"; // priya@example.com / 9876500004 / priya123, e-mail code 482913
    static final String NEW_KYC = "1005";    // anita@example.com / 9876500005 / anita123, level 1, no KYC yet

    private TestSupport() {
    }

    /** The running backend replacement (started if needed), with its state reset to the seed data. */
    static BackendServer backend() {
        startFirebase();
        BackendServer server = BackendServer.start();
        server.reset();
        return server;
    }

    /** Robolectric creates no manifest providers: starts Firebase as its FirebaseInitProvider would. */
    static void startFirebase() {
        Context app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
    }

    /** Runs the main looper until cond holds (so AsyncTask results arrive); fails after ~30 s. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met within 30 s");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the next screen the app starts (started intents are kept app-wide) and asserts its
     * class; intents naming no component, such as MainActivity's permission request, are passed over.
     */
    static Intent started(Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null && next[0] == null;
                    i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
                if (i.getComponent() != null) next[0] = i;
            }
            return next[0] != null;
        });
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** That screen, created from its intent as the system would. */
    static <T extends Activity> T next(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Today moved by daysAhead, in the pattern. */
    static String date(int daysAhead, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    /** Sets the date picker shown last to today moved by daysAhead. */
    static void pickDate(int daysAhead) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        idle();
    }

    /** The message of the dialog shown last, or null when it is closed or has none. */
    static String latestMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** The seeded retailer's wallet balance, as the backend replacement holds it. */
    static double balance() {
        Store store = BackendServer.start().store();
        return store.balance(store.user(RETAILER));
    }

    /** Writes the "C4UR" prefs as LoginActivity does after a successful VerifyLogin of this seeded user. */
    static void loginAs(Context context, String uId) {
        JSONObject u = BackendServer.start().store().user(uId);
        SharedPreferences.Editor editor = context.getSharedPreferences("C4UR", Context.MODE_PRIVATE).edit();
        editor.clear().commit();
        editor.putString("ret_id", u.optString("uId"));
        editor.putString("ret_percentage", u.optString("uPercent"));
        editor.putString("ret_level", u.optString("uLevel"));
        editor.putString("ret_email", u.optString("uEmail"));
        editor.putString("ret_phone", u.optString("uPhone"));
        editor.putString("ret_address", u.optString("uAddress"));
        editor.putString("ret_shopName", u.optString("uShopName"));
        editor.putString("ret_name", u.optString("uName"));
        editor.putString("password", u.optString("uPwd"));
        editor.putBoolean("loggedIn", true);
        editor.commit();
    }
}
