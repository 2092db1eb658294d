/*
 * Runs the app end to end as a console program. It starts the backend server and Firebase,
 * launches whatever activity the manifest resolves for the launcher, then follows started-activity
 * intents one screen at a time and prints each screen's visible texts. next takes the intent the
 * current activity started and builds that activity. settle pumps the main looper with real sleeps
 * in between, so replies from background threads can land before printing. show and print walk the
 * window's view tree. The login and pwd system properties are used only when the screen reached
 * after the splash has the email field.
 */
package com.welvatec.C4uRetailer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendServer;

/**
 * The app's start command (see README), not a test of the suite: it starts the backend replacement,
 * runs the manifest's launcher activity under Robolectric and prints each screen it reaches with its
 * texts. With -Dlogin=... -Dpwd=... it types them into the login screen and presses proceed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        // Robolectric creates no manifest providers: start Firebase as its FirebaseInitProvider would
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // asSubclass throws ClassCastException if the resolved launcher class is not an Activity.
        Activity activity = show(Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class)).setup().get());
        // Gives the first screen three seconds of looper time to start its successor before it is
        // followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity = next(activity);
        String login = System.getProperty("login", "");
        // Runs only when a login property was given and the current screen has the email field.
        // Otherwise the run ends after the first hop.
        if (login.length() > 0 && activity.findViewById(R.id.login_email_edt) != null) {
            ((EditText) activity.findViewById(R.id.login_email_edt)).setText(login);
            ((EditText) activity.findViewById(R.id.login_pwd_edt)).setText(System.getProperty("pwd", ""));
            activity.findViewById(R.id.login_proceed_btn).performClick();
            settle();
            // The returned activity is not used; following and printing the screen reached after
            // proceeding is all this step is for.
            next(activity);
        }
    }

    private static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // With no started intent, the caller stays on the same activity.
        if (intent == null) return from;
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Settles before printing so that texts filled in asynchronously appear in the output.
            settle();
            return show(activity);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void settle() {
        // 100 rounds of idling with 20 ms sleeps take about two seconds of real time. An interrupt
        // ends the loop early.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static Activity show(Activity activity) {
        System.out.println("=== Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        return activity;
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString().trim();
            // An empty field prints its hint in brackets, for example "[hint]". A view with
            // neither text nor hint prints nothing.
            if (text.isEmpty() && tv.getHint() != null) text = "[" + tv.getHint() + "]";
            if (!text.isEmpty()) System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
        }
        // Recurses depth first in child order, so lines come out in layout order. EditText and
        // Button are TextViews and are printed too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
