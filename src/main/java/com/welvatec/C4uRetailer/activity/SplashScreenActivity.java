/*
 * Shows the splash layout for two seconds, then opens the main screen if the stored preferences
 * mark the user as logged in with a non-empty retailer level; otherwise it opens login. It then
 * finishes itself. The delayed navigation is posted to a Handler and removed in onDestroy, so
 * leaving early does not start another screen.
 */
package com.welvatec.C4uRetailer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.welvatec.C4uRetailer.R;

public class SplashScreenActivity extends Activity {

    Runnable navigateRunnable;
    Handler handler;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        prefs = getSharedPreferences("C4UR", Context.MODE_PRIVATE);

        navigateRunnable = new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                // Both conditions are needed; a logged-in flag with an empty "ret_level" still
                // leads to login.
                if (prefs.getBoolean("loggedIn", false) && prefs.getString("ret_level","").length()>0) {
                    intent = MainActivity.createIntent(SplashScreenActivity.this);
                }
                startActivity(intent);
                finish();
            }
        };
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler = new Handler();
                handler.postDelayed(navigateRunnable, 2000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(navigateRunnable);
        super.onDestroy();
    }
}
