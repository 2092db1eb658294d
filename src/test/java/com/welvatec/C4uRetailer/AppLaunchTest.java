/*
 * Checks under Robolectric that the manifest's launcher entry is the splash screen, and that after
 * its delay the splash forwards to the login screen when no one is signed in and to the main
 * screen with the home page when a retailer is. Both tests go through launchFromSplash, which
 * resolves the launcher, runs the splash, advances the main looper's clock and returns the intent
 * the splash started. The logged-in test sets up the backend and the session through TestSupport
 * before launching, so the session exists when the splash runs.
 */
package com.welvatec.C4uRetailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.welvatec.C4uRetailer.activity.LoginActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.SplashScreenActivity;
import com.welvatec.C4uRetailer.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    private Intent launchFromSplash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails at once if the first activity resolved for the launcher intent is not the splash,
        // before any screen is built.
        assertEquals(SplashScreenActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Advances two seconds of looper time so the splash's delayed work runs. If the splash
        // forwarded later than this, getNextStartedActivity would return null and the callers'
        // getComponent() would throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherReachesLoginWhenLoggedOut() {
        Intent next = launchFromSplash();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Builds the login screen from the splash's own intent, so it receives whatever the splash
        // put in it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.login_proceed_btn));
    }

    @Test
    public void launcherReachesHomeWhenLoggedIn() {
        TestSupport.backend();
        TestSupport.loginAs(RuntimeEnvironment.getApplication(), TestSupport.RETAILER);
        Intent next = launchFromSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Polls until the container holds a HomeFragment, because the fragment is not necessarily
        // in place right after setup.
        TestSupport.waitFor(() -> main.getSupportFragmentManager()
                .findFragmentById(R.id.activity_main_container) instanceof HomeFragment);
        assertEquals("Home", ((TextView) main.findViewById(R.id.actionbar_title)).getText().toString());
    }
}
