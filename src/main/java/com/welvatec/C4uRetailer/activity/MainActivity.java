/*
 * Main screen of the app. It builds the action bar and navigation drawer from stored login
 * preferences, swaps page fragments into one container chosen by a numeric position, and loads
 * operator lists from the server. onCreate reads preferences, wires the action bar and drawer, and
 * closes the activity if no password or level is stored. Otherwise it subscribes to push topics
 * once and then requests the operator list. The asynchronous reply goes through
 * parseOperatorsResponse to the version check, the one-time offer dialog and loadOperators, which
 * fills the public operator maps and tells any live fragment instances to reload. Other classes
 * reach the activity through the static instance field.
 */
package com.welvatec.C4uRetailer.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.welvatec.C4uRetailer.R;
import com.welvatec.C4uRetailer.adapter.DrawerAdapter;
import com.welvatec.C4uRetailer.backtask.DeflatePostTask;
import com.welvatec.C4uRetailer.fragment.OrdersFragment;
import com.welvatec.C4uRetailer.fragment.RechargesFragment;
import com.welvatec.C4uRetailer.fragment.OffersFragment;
import com.welvatec.C4uRetailer.fragment.PaymentSeamlessFragment;
import com.welvatec.C4uRetailer.fragment.SendMoneyToDealerFragment;
import com.welvatec.C4uRetailer.fragment.FeedbackFragment;
import com.welvatec.C4uRetailer.fragment.RechargesFragment2;
import com.welvatec.C4uRetailer.fragment.BroadbandFragment;
import com.welvatec.C4uRetailer.fragment.CableTvFragment;
import com.welvatec.C4uRetailer.fragment.DthFragment;
import com.welvatec.C4uRetailer.fragment.DthSubPlansFragment;
import com.welvatec.C4uRetailer.fragment.DonationFragment;
import com.welvatec.C4uRetailer.fragment.ElectricityFragment;
import com.welvatec.C4uRetailer.fragment.FastagFragment;
import com.welvatec.C4uRetailer.fragment.GasFragment;
import com.welvatec.C4uRetailer.fragment.GasCylinderFragment;
import com.welvatec.C4uRetailer.fragment.InsuranceFragment;
import com.welvatec.C4uRetailer.fragment.LandlineFragment;
import com.welvatec.C4uRetailer.fragment.MtReportFragment;
import com.welvatec.C4uRetailer.fragment.MobileFragment;
import com.welvatec.C4uRetailer.fragment.PostpaidFragment;
import com.welvatec.C4uRetailer.fragment.WaterFragment;
import com.welvatec.C4uRetailer.fragment.HomeFragment;
import com.welvatec.C4uRetailer.fragment.AddDealerFragment;
import com.welvatec.C4uRetailer.utility.AppUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Set in onCreate before the drawer and dialogs are built, because the drawer callbacks,
     * openPlayStore and shareApp read it. It holds the most recently created MainActivity.
     */
    public static MainActivity instance;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * retailerLevel 2 selects the dealer drawer menu and changes several positions in
     * showFragment; any other value uses the default menu. selectedPosition is the last position
     * that actually replaced the page fragment, and onBackPressed uses it to decide whether the
     * home page is showing.
     */
    int retailerLevel, selectedPosition;
    public String retailerLevelText;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private LinearLayout drawerPanel;
    private CharSequence homeTitle, menuTitle;
    private String[] navTitles;
    TypedArray navIcons;
    private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
    private TextView actionBarTitle;

    /**
     * Both are reset by showFragment for every position except 2, 3 and 4, so a pending key only
     * survives moves between those three report pages.
     */
    public String pendingKey = "";
    public boolean isReportPage = false;
    public boolean offersShown = false;
    /**
     * Each map is keyed by the value string of one category in the server's OperatorsList and
     * holds that entry's JSON key. loadOperators fills them and never clears them, so entries from
     * an earlier response stay unless the same value comes again.
     */
    public HashMap<String, String>
            prepaidOperators = new HashMap<>(),
            prepaidSpecialOperators = new HashMap<>(),
            postpaidOperators = new HashMap<>(),
            dthOperators = new HashMap<>(),
            landLineOperators = new HashMap<>(),
            electricityOperators = new HashMap<>(),
            insuranceOperators = new HashMap<>(),
            gasOperators = new HashMap<>(),
            broadBandOperators = new HashMap<>(),
            waterOperators = new HashMap<>(),
            dthSubOperators = new HashMap<>(),
            fastagOperators = new HashMap<>(),
            cableTvOperators = new HashMap<>(),
            lpgGasOperators = new HashMap<>();


    /**
     * Handles the reply to fetchOperatorsList. Only ResultStatus 1 is processed, and any parse or
     * runtime failure is swallowed, so a bad reply leaves the maps as they were.
     */
    private void parseOperatorsResponse(int level, String response){
        try {
            JSONObject result = new JSONObject(response);
            if(result.getInt("ResultStatus") == 1) {
                // The version check runs before the operators load, so a missing OperatorsList
                // still lets the upgrade prompt appear. A missing Version object throws here, and
                // in that case nothing after this line runs.
                checkAppVersion(result.getJSONObject("Version"));
                // Offers are shown only to level-1 users and only once per activity instance,
                // because showOfferDialog sets offersShown.
                if(level == 1 && result.has("OfferData") && !offersShown)
                    showOfferDialog(result.getJSONObject("OfferData"));

                loadOperators(result.getJSONObject("OperatorsList"));
            }
        } catch (Exception e){}
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward and
     * the activities above it are closed, instead of a second copy being stacked.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Must run after prefs is set and before setupDrawer, because setTitle writes to
     * actionBarTitle, which is looked up here.
     */
    private void setupActionBar() {

        actionBarTitle = findViewById(R.id.actionbar_title);
        TextView retailerName_tv = findViewById(R.id.main_retailerName_tv);
        TextView retailerId_tv = findViewById(R.id.main_retailerId_tv);
        retailerName_tv.setText(prefs.getString("ret_name", ""));
        // The id is shown with the literal prefix "20". For example, a stored ret_id of "57"
        // displays "2057".
        retailerId_tv.setText("20"+prefs.getString("ret_id", ""));
        findViewById(R.id.actionbar_menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(drawerPanel))
                    drawerLayout.closeDrawer(drawerPanel);
                else
                    drawerLayout.openDrawer(drawerPanel);
            }
        });
        findViewById(R.id.actionbar_home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 23 is the home page. isStart true keeps showFragment from looking up a
                // drawer title, and position 23 sets "Home" anyway.
                showFragment(23, true);
            }
        });
        findViewById(R.id.actionbar_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AccountActivity.class));
            }
        });

    }

    /**
     * Picks the menu titles and icons by retailer level, fills the drawer list, installs the
     * drawer toggle and shows the home page on a fresh start. An empty stored level returns early
     * with the drawer fields unset; onCreate then finishes the activity on the same empty value.
     */
    private void setupDrawer(Bundle savedInstanceState) {

        // Get the Title
        homeTitle = getTitle();
        menuTitle = getTitle();
        retailerLevelText = prefs.getString("ret_level", "1");
        if(retailerLevelText.length() <= 0) return;
        // A non-numeric stored level throws NumberFormatException here, and nothing catches it.
        retailerLevel = Integer.parseInt(retailerLevelText);

        if(retailerLevel == 2) navTitles = getResources().getStringArray(R.array.navigation_title_list_dealer);
        else navTitles = getResources().getStringArray(R.array.navigation_title_list);

        if(retailerLevel == 2) navIcons = getResources().obtainTypedArray(R.array.navigation_icon_list_dealer);
        else navIcons = getResources().obtainTypedArray(R.array.navigation_icon_list);
        // The resource ids are copied into a plain array before recycle(), because the TypedArray
        // cannot be read after it is recycled. Entries without a resource id become -1.
        Integer[] navIcons2 = new Integer[navIcons.length()];
        for(int i = 0; i < navIcons.length(); i++) navIcons2[i] = navIcons.getResourceId(i, -1);
        navIcons.recycle();

        // Get the Layout
        drawerLayout = findViewById(R.id.activity_main_layout);
        drawerList = findViewById(R.id.activity_main_drawerList);
        drawerPanel = findViewById(R.id.activity_main_drawer);

        drawerList.setAdapter(new DrawerAdapter(MainActivity.this, navTitles, navIcons2));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is passed straight to showFragment, so the order of the title
                // and icon arrays must match the position numbers that showFragment handles.
                showFragment(position, false);
            }
        });

        // Opening the drawer shows menuTitle without storing it; closing restores homeTitle, where
        // setTitle stores the last page title.
        drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View view) {
                actionBarTitle.setText(menuTitle);
                supportInvalidateOptionsMenu();
                // Hides the soft keyboard of whatever view had focus when the drawer opened.
                AppUtils.hideKeyboard(getCurrentFocus(), instance);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                setTitle(homeTitle);
                supportInvalidateOptionsMenu();
            }
        };

        /* Set the drawer toggle as the DrawerListener */
        drawerLayout.addDrawerListener(drawerToggle);

        // Show the home page only when the activity is first created
        if (savedInstanceState == null) {
            showFragment(23, true);
        }
    }

    /**
     * The server's Android version is compared against the literal 84. A larger server value opens
     * a dialog that cannot be cancelled. If the Version object lacks an "Android" int, the
     * JSONException is swallowed and no dialog opens.
     */
    public void checkAppVersion(JSONObject Version) {
        int currentVersion = 84;
        try {
            if(Version.getInt("Android") > currentVersion) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setCancelable(false);
                builder.setTitle("New Version Available").setMessage("Please Upgrade the Application for latest services").create();
                builder.setPositiveButton("Open PlayStore", null);
                AlertDialog isAlert = builder.show();
                // The listener is attached to the button after show() instead of being passed to
                // setPositiveButton. Because of that, pressing it opens the store without
                // dismissing the dialog, so the prompt stays up when the user returns.
                Button ab = isAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                ab.setOnClickListener(new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        openPlayStore();
                    }
                });
            }
        } catch (JSONException e) {}
    }

    public void fetchOperatorsList() {
        // The level is read separately from retailerLevel and captured by the result lambda, so
        // the reply is parsed with the level that was current when the request was made.
        int userLevel = Integer.parseInt(prefs.getString("ret_level", "1"));
        JSONObject PostData = new JSONObject();
        try {
            PostData.put("method", "OperatorsList");
            PostData.put("uLevel", userLevel);
        } catch (JSONException e) {}
        // Builds the request body with method OperatorsList and the user level. A failed put is
        // ignored, so the task may send a partial body.
        DeflatePostTask MyTask = new DeflatePostTask(PostData, this, "AF");
        MyTask.setOnResultListener(response -> parseOperatorsResponse(userLevel, response));
        // Runs on the shared thread pool rather than the serial default executor, so this request
        // does not queue behind other AsyncTasks.
        MyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * offersShown is set before parsing, so even a malformed offer object or a skipped dialog
     * counts as shown for this activity instance.
     */
    public void showOfferDialog(JSONObject offers) {
        offersShown = true;
        try {
            int offerCode = offers.getInt("Code");
            boolean isImgEnabled = offers.getBoolean("ShowImg");
            boolean showSuggestion = offers.getBoolean("ShowSugg");
            boolean navOffers = offers.getBoolean("ShowOfferPage");

            // Shown only when the server code is greater than the last code the user dismissed
            // permanently (0 if none), and only if images are enabled. Example: stored 3, code 4
            // shows the dialog; after "Don't Show Again", 4 is stored and code 4 no longer shows.
            if(offerCode > prefs.getInt("offersCode", 0) && isImgEnabled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                View layout = getLayoutInflater().inflate(R.layout.offers_alert_layout, null);
                builder.setView(layout);
                ImageView image = layout.findViewById(R.id.offers_alert_image);
                com.bumptech.glide.Glide.with(this).load(offers.getString("ImgPath")).into(image);
                builder.setPositiveButton("Close & Don't Show Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Only this button records the code. Plain Close stores nothing, so the
                        // same offer appears again the next time the activity loads operators.
                        prefsEditor.putInt("offersCode", offerCode);
                        prefsEditor.commit();
                        arg0.dismiss();

                        // Both buttons end the same way: an optional follow-up message that can
                        // open the offers page.
                        if(showSuggestion)
                            showOfferMessage("Check more offers in side menu OFFERS option", navOffers);
                    }
                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();

                        if(showSuggestion)
                            showOfferMessage("Check more offers in side menu OFFERS option", navOffers);
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (JSONException e) {}
    }

    /**
     * Tries the store app through the market: scheme first. If no activity can handle it, the same
     * package page opens as a web URL. The flags launch the store in its own task and keep it out
     * of this app's history.
     */
    public void openPlayStore() {
        Uri marketUri = Uri.parse("market://details?id=" + instance.getPackageName());
        Intent myIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(myIntent);
        } catch (ActivityNotFoundException e) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+instance.getPackageName()));
            startActivity(webIntent);
        }
    }

    /**
     * Maps a numeric position to a page. Positions 0 to 12 follow the drawer order, 23 is home, 31
     * to 44 and 91 to 93 select a tab of the two recharge fragments, and 61 is donations. Some
     * positions start share or store actions instead of creating a fragment. isStart true skips
     * setting a title from navTitles for drawer positions.
     */
    public void showFragment(int position, boolean isStart) {
        // Report positions 2 to 4 keep isReportPage and pendingKey. Every other position clears
        // them first, and position 5 sets isReportPage again below.
        if(position != 2 && position != 3 && position != 4) {
            isReportPage = false;
            pendingKey = "";
        }

        Fragment fragment = null;
        if(position == 0) fragment = new RechargesFragment();
        else if(position == 1) fragment = new RechargesFragment2();
        else if(position == 2) {
            isReportPage = true;
            fragment = OrdersFragment.newInstance("PaymentReport");
        } else if(position == 3) {
            isReportPage = true;
            fragment = OrdersFragment.newInstance("RechargeList");
        } else if(position == 4) {
            isReportPage = true;
            fragment = OrdersFragment.newInstance("AccountStatement");
        }
        else if(position == 5) {
            isReportPage = true;
            // Level 1 gets the money-transfer report at position 5; any other level gets feedback
            // at that slot.
            if(retailerLevel == 1) {
                fragment = new MtReportFragment();
            } else fragment = new FeedbackFragment();
        }
        else if(position == 6) {
            if (retailerLevel == 1) {
                fragment = new PaymentSeamlessFragment();
            }
            else shareApp();
        }
        else if(position == 7) {
            if (retailerLevel == 1) fragment = new OffersFragment();
            else openPlayStore();
        }
        else if(position == 8) fragment = new AddDealerFragment();
        else if(position == 9) fragment = new SendMoneyToDealerFragment();
        else if(position == 10) fragment = new FeedbackFragment();
        else if(position == 11) shareApp();
        else if(position == 12) openPlayStore();
        else if(position == 23) fragment = new HomeFragment();
        else if(position >= 31 && position <= 44) {
            // Position 31 gives tab 0 and 44 gives tab 13. For example, 35 opens
            // RechargesFragment.newInstance(4). Position is then rewritten to 0, so the drawer
            // checks item 0 and the title comes from navTitles[0].
            fragment = RechargesFragment.newInstance(position-31);
            position = 0;
        }
        else if(position >= 91 && position <= 93) {
            // Positions 91 to 93 give RechargesFragment2 tabs 0 to 2. Position is rewritten to 1
            // for the drawer check and the title.
            fragment = RechargesFragment2.newInstance(position-91);
            position = 1;
        }
        else if(position == 61) {
            fragment = new DonationFragment();
        }

        // True means no page change. For level 1 this is only positions 11 and 12; for level 2
        // only 6 and 7, the share and store actions. For any other level both halves are always
        // true, so no position ever replaces the page. Re-checking selectedPosition undoes the
        // tap's highlight on the action item.
        if ((position == 11 || position == 12  || retailerLevel != 1) && (position == 6 || position == 7  || retailerLevel != 2)){
            drawerList.setItemChecked(selectedPosition, true);
        } else {
            // commit() is asynchronous; the new fragment attaches after this method returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_container, fragment).commit();
            drawerList.setItemChecked(position, true);

            // Home and donation titles are set even when isStart is true. The donation title comes
            // from the "donationTitle" preference, defaulting to "Donation".
            if (position == 23)
                setTitle("Home");
            else if (position == 61)
                setTitle(prefs.getString("donationTitle", "Donation"));
            else if (!isStart)
                setTitle(navTitles[position]);

            // Only positions that actually replaced the page are recorded. onBackPressed compares
            // this with 23 to decide between the exit prompt and going home.
            selectedPosition = position;
        }

        // Closing the drawer fires onDrawerClosed, which re-applies homeTitle, now the title set
        // above.
        drawerLayout.closeDrawer(drawerPanel);
    }



    /**
     * All fourteen category objects are read before any map is filled, so one missing category
     * throws first and leaves every map untouched. A failure inside the loops leaves the earlier
     * categories filled. Either way the fragment refresh calls below still run.
     */
    public void loadOperators(JSONObject operators) {
        try {
            JSONObject prepaid = operators.getJSONObject("Prepaid");
            JSONObject prepaidSpecial = operators.getJSONObject("PrepaidSpecial");
            JSONObject postpaid = operators.getJSONObject("Postpaid");
            JSONObject dth = operators.getJSONObject("DTH");
            JSONObject landLine = operators.getJSONObject("LandLine");
            JSONObject electricity = operators.getJSONObject("Electricity");
            JSONObject insurance = operators.getJSONObject("Insurance");
            JSONObject gas = operators.getJSONObject("Gas");
            JSONObject lpgGas = operators.getJSONObject("LPGGas");
            JSONObject broadBand = operators.getJSONObject("BroadBand");
            JSONObject water = operators.getJSONObject("Water");
            JSONObject dthSub = operators.getJSONObject("DTHSub");
            JSONObject fastag = operators.getJSONObject("Fastag");
            JSONObject cableTv = operators.getJSONObject("CableTV");

            // Each loop inverts its category: the JSON value becomes the map key and the JSON key
            // becomes the stored value. If two keys share a value, the key iterated later wins.
            Iterator<String> iterator = prepaid.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = prepaid.getString(Key);
                prepaidOperators.put(Value, Key);
            }

            iterator = prepaidSpecial.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = prepaidSpecial.getString(Key);
                prepaidSpecialOperators.put(Value, Key);
            }

            iterator = dth.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = dth.getString(Key);
                dthOperators.put(Value, Key);
            }

            iterator = postpaid.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = postpaid.getString(Key);
                postpaidOperators.put(Value, Key);
            }

            iterator = landLine.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = landLine.getString(Key);
                landLineOperators.put(Value, Key);
            }

            iterator = electricity.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = electricity.getString(Key);
                electricityOperators.put(Value, Key);
            }

            iterator = insurance.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = insurance.getString(Key);
                insuranceOperators.put(Value, Key);
            }

            iterator = gas.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = gas.getString(Key);
                gasOperators.put(Value, Key);
            }

            iterator = lpgGas.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = lpgGas.getString(Key);
                lpgGasOperators.put(Value, Key);
            }

            iterator = broadBand.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = broadBand.getString(Key);
                broadBandOperators.put(Value, Key);
            }

            iterator = water.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = water.getString(Key);
                waterOperators.put(Value, Key);
            }

            iterator = dthSub.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = dthSub.getString(Key);
                dthSubOperators.put(Value, Key);
            }

            iterator = fastag.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = fastag.getString(Key);
                fastagOperators.put(Value, Key);
            }

            iterator = cableTv.keys();
            while (iterator.hasNext()) {
                String Key = iterator.next();
                String Value = cableTv.getString(Key);
                cableTvOperators.put(Value, Key);
            }

        } catch (JSONException e) {}
        // Each fragment that currently has a live static instance reloads its spinner or list from
        // the maps just filled. Fragments created later read the maps themselves.
        if(MobileFragment.instance != null) MobileFragment.instance.loadOperators();
        if(DthFragment.currentInstance != null) DthFragment.currentInstance.loadOperators();
        if(PostpaidFragment.instance != null) PostpaidFragment.instance.loadOperators();
        if(LandlineFragment.instance != null) LandlineFragment.instance.loadProviders();
        if(ElectricityFragment.instance != null) ElectricityFragment.instance.loadProviders();
        if(InsuranceFragment.instance != null) InsuranceFragment.instance.loadProviders();
        if(GasFragment.instance != null) GasFragment.instance.loadProviders();
        if(GasCylinderFragment.instance != null) GasCylinderFragment.instance.loadProviders();
        if(BroadbandFragment.instance != null) BroadbandFragment.instance.loadProviders();
        if(WaterFragment.instance != null) WaterFragment.instance.loadProviders();
        if(DthSubPlansFragment.instance != null) DthSubPlansFragment.instance.loadProviders();
        if(FastagFragment.instance != null) FastagFragment.instance.loadProviders();
        if(CableTvFragment.currentInstance != null) CableTvFragment.currentInstance.loadProviders();
    }


    /**
     * Sends a plain-text message with the store link for this package through a system chooser.
     * Any failure, such as no app to share with, is swallowed.
     */
    public void shareApp() {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "TopUpHub Retailer");
            String shareMessage= "\nGet TopUpHub Retailer app from below link\n";
            shareMessage = shareMessage+"https://play.google.com/store/apps/details?id="+instance.getPackageName()+"&hl=en";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, "choose one"));
        } catch(Exception e){}
    }

    /**
     * Not cancellable, so only OK closes it. onCreate uses it for notification extras that have no
     * image.
     */
    public void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setCancelable(false).setTitle(title)
                .setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * With navOffers set, OK calls showFragment(7, true). For level 1 that opens OffersFragment
     * without changing the title; for level 2, position 7 opens the store instead.
     */
    public void showOfferMessage(String message, boolean navOffers) {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setCancelable(false)
                .setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if(navOffers) showFragment(7, true);
                dialog.dismiss();
            }
        })
                .show();
    }

    /**
     * Shows the notification body and loads the image URL with Glide into the dialog's image view.
     * Only OK closes it.
     */
    public void showNotificationDialog(String title, String body, String image) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View layout = getLayoutInflater().inflate(R.layout.notification_alert_layout, null);
        builder.setView(layout);

        ImageView imageV = layout.findViewById(R.id.notification_image);
        TextView body_tv = layout.findViewById(R.id.notification_body);
        body_tv.setText(body);
        com.bumptech.glide.Glide.with(this).load(image).into(imageV);

        builder.setTitle(title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).setCancelable(false).create();
        builder.show();
    }

    /**
     * Back first closes an open drawer. On the home page it asks before finishing; on any other
     * page it returns home instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {

        if (drawerLayout.isDrawerOpen(drawerPanel)) {
            drawerLayout.closeDrawer(drawerPanel);
            return;
        }

        if(selectedPosition == 23)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            builder.setMessage("Do you want to exit?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {}
            });
            AlertDialog alert = builder.create();
            alert.show();
        }else
            showFragment(23, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle's indicator in step with configuration changes the activity
        // handles itself.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Mode 0 is Context.MODE_PRIVATE. The editor is created once and shared by every method
        // that writes preferences.
        prefs = getSharedPreferences("C4UR", 0);
        prefsEditor = prefs.edit();
        instance = this;

        // Starts Google Mobile Ads; the completion callback does nothing.
        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {}
        });

        // Setup ActionBar & Navigation Drawer
        setupActionBar();
        // Both setup calls run before the login check below, so the views are wired even when the
        // activity is about to finish.
        setupDrawer(savedInstanceState);

        int userLevel = 0;
        int retId = 0;
        String password = prefs.getString("password", "");
        retailerLevelText = prefs.getString("ret_level", "1");
        // With no stored password or level, the stored preferences are wiped and the app
        // unsubscribes from the push topics before closing. Because retId is still 0 here, the
        // per-user topic unsubscribed is "c4u0".
        if((password.length() < 1) || (retailerLevelText.length() < 1)){
            prefsEditor.clear().apply();
            FirebaseMessaging.getInstance().unsubscribeFromTopic("retailer");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("dealer");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("c4u"+retId);
            FirebaseMessaging.getInstance().unsubscribeFromTopic("c4u");
            finish();
            return;
        } else {
            userLevel = Integer.parseInt(retailerLevelText);
            retId = Integer.parseInt(prefs.getString("ret_id", "0"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Channels exist only from Android 8.0. Creating the same channel id again just
            // updates it, so this runs on every launch.
            manager.createNotificationChannel(new NotificationChannel("fcm_default_channel", "News", NotificationManager.IMPORTANCE_LOW));
        }

        // Any extras bundle opens a dialog, even one without these keys, in which case the title
        // or body is null. A non-empty image URL chooses the image dialog.
        if (getIntent().getExtras() != null) {
            String titel = getIntent().getExtras().getString("msgTitle");
            String body = getIntent().getExtras().getString("msgBody");
            String image = getIntent().getExtras().getString("msgImg");
            if (image != null && image.length() > 0) showNotificationDialog(titel, body, image);
            else showMessageDialog(titel, body);
        }

        // The flag stays true only when the role-topic subscription succeeds, so a failure retries
        // on the next onCreate. Level 2 subscribes to "dealer", any other level to "retailer". The
        // per-user and general topics are not tracked; for example, ret_id "57" gives "c4u57".
        if (!prefs.getBoolean("isRegForTopic", false)) {
            String subApp;
            if (userLevel == 2) subApp = "dealer";
            else subApp = "retailer";
            FirebaseMessaging.getInstance().subscribeToTopic(subApp)
                    .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                            prefsEditor.putBoolean("isRegForTopic", true);
                            if (!task.isSuccessful()) prefsEditor.putBoolean("isRegForTopic", false);
                            prefsEditor.commit();
                        }
                    });
            FirebaseMessaging.getInstance().subscribeToTopic("c4u" + retId);
            FirebaseMessaging.getInstance().subscribeToTopic("c4u");
        }

        // Runs on every creation, including recreation, so the operator maps are refilled and the
        // version check repeats.
        fetchOperatorsList();

        // Ask for the phone state permission on Android 6.0 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // READ_PHONE_STATE is a runtime permission from Android 6.0. The request code 1 is
                // only passed here; this class defines no result handler.
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard when the activity leaves the foreground.
        AppUtils.hideKeyboard(getCurrentFocus(), this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's state after any restored state is applied.
        drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Override setTitle(CharSequence) to set our stored custom TextView's text.
     */
    @Override
    public void setTitle(CharSequence title) {
        // super.setTitle is not called, so the activity's own title never changes, and getTitle in
        // setupDrawer still returns the original label.
        homeTitle = title;
        actionBarTitle.setText(title);
    }
}
