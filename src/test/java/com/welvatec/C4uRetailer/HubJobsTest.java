/*
 * Drives MainActivity, WebViewActivity and the push messaging service under Robolectric, mostly
 * against the local BackendServer that TestSupport.backend() starts, reusing the AccountJobsTest
 * and TestSupport helpers. The private helpers wrap drawer taps, looper idling, the fragment
 * container and started intents, so each test reads as a run of user actions followed by checks on
 * the current fragment, the action-bar title, dialogs, started intents and shared preferences.
 * Receipt printing is observed through the PrintRecorder shadow. Push messages are fed straight
 * into the service, and the posted notifications are read back from the shadow
 * NotificationManager.
 */
package com.welvatec.C4uRetailer;

import static com.welvatec.C4uRetailer.AccountJobsTest.app;
import static com.welvatec.C4uRetailer.AccountJobsTest.click;
import static com.welvatec.C4uRetailer.AccountJobsTest.dialog;
import static com.welvatec.C4uRetailer.AccountJobsTest.home;
import static com.welvatec.C4uRetailer.AccountJobsTest.message;
import static com.welvatec.C4uRetailer.AccountJobsTest.prefs;
import static com.welvatec.C4uRetailer.AccountJobsTest.press;
import static com.welvatec.C4uRetailer.AccountJobsTest.waitForMessage;
import static com.welvatec.C4uRetailer.TestSupport.idle;
import static com.welvatec.C4uRetailer.TestSupport.next;
import static com.welvatec.C4uRetailer.TestSupport.text;
import static com.welvatec.C4uRetailer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.welvatec.C4uRetailer.activity.AccountActivity;
import com.welvatec.C4uRetailer.activity.LoginActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.WebViewActivity;
import com.welvatec.C4uRetailer.fragment.DonationFragment;
import com.welvatec.C4uRetailer.fragment.FeedbackFragment;
import com.welvatec.C4uRetailer.fragment.HomeFragment;
import com.welvatec.C4uRetailer.fragment.OffersFragment;
import com.welvatec.C4uRetailer.fragment.OrdersFragment;
import com.welvatec.C4uRetailer.fragment.PaymentSeamlessFragment;
import com.welvatec.C4uRetailer.fragment.RechargesFragment;
import com.welvatec.C4uRetailer.fragment.RechargesFragment2;
import com.welvatec.C4uRetailer.services.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;

/** Hub screens: MainActivity, HomeFragment, receipts, push messages. */
@RunWith(RobolectricTestRunner.class)
public class HubJobsTest {

    /**
     * Idles the main looper first so pending fragment transactions are committed; without it the
     * lookup could still return the fragment shown before the last tap.
     */
    private static Fragment page(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_main_container);
    }

    /**
     * Taps drawer row number position with a null view, passing position as both position and id,
     * then idles so the fragment swap or started activity is in place before the next check.
     */
    private static void row(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.activity_main_drawerList)).performItemClick(null, position, position);
        idle();
    }

    /** Runs the drawer's slide animation to its end (Robolectric draws no frames). */
    private static void slide(DrawerLayout drawer) {
        // Twenty steps of 50 ms give one second of looper time; computeScroll after each step
        // moves the drawer's scroller on, since no frames are drawn and the drawer would otherwise
        // stay mid-slide with isDrawerOpen unchanged.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    private static void back(MainActivity main) {
        // Idling afterwards lets the back handling (closing the drawer, popping a page or showing
        // the exit prompt) finish before the caller checks.
        main.onBackPressed();
        idle();
    }

    private static String title(MainActivity main) {
        return text(main, R.id.actionbar_title);
    }

    /** The intent wrapped by the chooser that main started last (the share sheet), or the intent itself. */
    private static Intent lastStarted(MainActivity main) {
        // getNextStartedActivity takes the intent off the shadow's queue, so two calls in a row
        // return two different starts.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A share goes out wrapped in a chooser, so the ACTION_SEND intent is unwrapped from
        // EXTRA_INTENT; the store link is started directly and returned as it is.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    /**
     * share and rate are drawer positions, and they differ by user level (11 and 12 for a
     * retailer, 6 and 7 for a dealer); neither row may replace the page that was shown before.
     */
    private static void assertShareAndRate(MainActivity main, int share, int rate) {
        Fragment before = page(main);
        row(main, share);
        Intent send = lastStarted(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must end with this package's store page query.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.welvatec.C4uRetailer&hl=en"));
        row(main, rate);
        assertEquals("market://details?id=com.welvatec.C4uRetailer", lastStarted(main).getDataString());
        // Compares fragment instances, so even a fresh copy of the same page would fail here.
        assertEquals(before, page(main));
    }

    @Before
    public void setUp() {
        // Runs before every test, including the logged-out one that starts no backend.
        TestSupport.startFirebase();
    }

    // ---- navigation

    @Test
    public void drawerRowsFollowTheUserLevel() {
        TestSupport.backend();
        MainActivity main = home(TestSupport.RETAILER);
        // A retailer gets 13 drawer rows; position 2 is the payment report and position 7 is
        // offers.
        assertEquals(13, ((ListView) main.findViewById(R.id.activity_main_drawerList)).getCount());
        row(main, 2);
        assertTrue(page(main) instanceof OrdersFragment);
        assertEquals("Payment Report", title(main));
        row(main, 7);
        assertTrue(page(main) instanceof OffersFragment);
        assertEquals("Offers", title(main));
        assertShareAndRate(main, 11, 12);

        MainActivity dealer = home(TestSupport.DEALER);
        // A dealer gets 8 rows, so the same features sit at other positions, but share and rate
        // stay the last two rows in both lists.
        assertEquals(8, ((ListView) dealer.findViewById(R.id.activity_main_drawerList)).getCount());
        row(dealer, 5);
        assertTrue(page(dealer) instanceof FeedbackFragment);
        assertEquals("Complaints", title(dealer));
        assertShareAndRate(dealer, 6, 7);
    }

    @Test
    public void barButtonsBackAndExitPrompt() {
        TestSupport.backend();
        MainActivity main = home(TestSupport.RETAILER);
        DrawerLayout drawer = main.findViewById(R.id.activity_main_layout);
        View panel = main.findViewById(R.id.activity_main_drawer);
        click(main, R.id.actionbar_menu_btn);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(panel));
        // Back while the drawer is open only closes it; the page and its "Home" title stay.
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(panel));
        assertEquals("Home", title(main));

        row(main, 4);
        assertEquals("Account Statement", title(main));
        // The home button returns to HomeFragment from a drawer page.
        click(main, R.id.actionbar_home_btn);
        assertTrue(page(main) instanceof HomeFragment);
        assertEquals("Home", title(main));
        row(main, 3);
        // Back from a page opened from the drawer returns to HomeFragment instead of leaving the
        // app.
        main.onBackPressed();
        assertTrue(page(main) instanceof HomeFragment);

        // Back on the home page asks before exiting: the negative button keeps the activity, and
        // the positive one finishes it.
        main.onBackPressed();
        assertEquals("Do you want to exit?", message(dialog()));
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // The profile button still starts AccountActivity after exit was confirmed, since
        // isFinishing only marks the activity.
        click(main, R.id.actionbar_profile_btn);
        next(AccountActivity.class);
    }

    @Test
    public void loggedOutStartFinishesWithoutSubscribingOrLoading() {
        // With no login and no backend, create alone is enough: the activity finishes itself
        // without asking for a permission, opening a dialog or storing the topic flag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull("no OperatorsList request", dialog());
        assertFalse(prefs().contains("isRegForTopic"));
    }

    // ---- operators, version gate, offer pop-up

    @Test
    public void operatorCatalogueFillsTheMapsAndANewerVersionBlocksTheApp() throws Exception {
        BackendServer server = TestSupport.backend();
        // The test expects this Version.Android value in the backend settings to bring up the
        // upgrade prompt.
        server.store().data("settings").getJSONObject("Version").put("Android", 85);
        MainActivity main = home(TestSupport.RETAILER);
        waitForMessage("Please Upgrade the Application for latest services");
        // The operator maps are keyed by operator id as a string.
        assertEquals("Airtel", main.prepaidOperators.get("1"));
        assertEquals("Tata Play", main.dthOperators.get("51"));
        assertFalse(main.lpgGasOperators.isEmpty());
        AlertDialog gate = dialog();
        gate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.welvatec.C4uRetailer", shadowOf(main).getNextStartedActivity().getDataString());
        // The upgrade button opens the store page, but the dialog stays showing, so the app
        // remains blocked.
        assertTrue(gate.isShowing());
    }

    @Test
    public void offerPopUpOnceThenSuggestionOpensOffers() throws Exception {
        BackendServer server = TestSupport.backend();
        // Offer code 3 with the image, the suggestion and the offer page all enabled.
        server.store().data("settings").put("OfferData", new JSONObject().put("Code", 3).put("ShowImg", true)
                .put("ShowSugg", true).put("ShowOfferPage", true).put("ImgPath", BackendServer.URL + "/files/offer.png"));
        MainActivity main = home(TestSupport.RETAILER);
        // Waits for the dialog that holds the offer image, not just for any dialog.
        waitFor(() -> dialog().isShowing() && dialog().findViewById(R.id.offers_alert_image) != null);
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting stores the offer code, and that is what keeps the pop-up from showing again.
        assertEquals(3, prefs().getInt("offersCode", 0));
        waitForMessage("Check more offers in side menu OFFERS option");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page(main) instanceof OffersFragment);

        // A second start shares the same preferences; waiting until the operators have loaded
        // shows that startup is done, and with code 3 already stored no offer image dialog
        // appears.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app())).setup().get();
        waitFor(() -> !again.prepaidOperators.isEmpty());
        assertNull(dialog().findViewById(R.id.offers_alert_image));
    }

    // ---- home

    @Test
    public void homeShowsBalanceMessageSupportAndOpensTiles() {
        TestSupport.backend();
        MainActivity main = home(TestSupport.RETAILER);
        // The balance view stays hidden until the balance arrives, so the test waits for it to
        // become visible before reading it.
        waitFor(() -> main.findViewById(R.id.home_amountTv).getVisibility() == View.VISIBLE);
        assertEquals("5000.00", text(main, R.id.home_amountTv));
        assertTrue(text(main, R.id.home_eMsgTv).startsWith("Welcome to C4U!"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_eMsgTv).getVisibility());
        assertEquals("Customer Care Number: +91 9000012345", text(main, R.id.home_support_number));
        assertEquals("Flood Relief Donation", text(main, R.id.home_donation_tv));

        click(main, R.id.home_prepaid_LinearLayout);
        assertTrue(page(main) instanceof RechargesFragment);
        assertEquals("Recharges", title(main));
        // Each tile is tapped from the home page, so back is needed between them.
        back(main);
        click(main, R.id.home_bus_LinearLayout);
        assertTrue(page(main) instanceof RechargesFragment2);
        back(main);
        click(main, R.id.home_money_LinearLayout);
        assertTrue(page(main) instanceof PaymentSeamlessFragment);
        back(main);
        click(main, R.id.home_donation_layout);
        assertTrue(page(main) instanceof DonationFragment);
        assertEquals("Flood Relief Donation", title(main));

        MainActivity dealer = home(TestSupport.DEALER);
        waitFor(() -> dealer.findViewById(R.id.home_amountTv).getVisibility() == View.VISIBLE);
        // A dealer keeps these tiles INVISIBLE rather than GONE, so they still take up their space
        // in the layout.
        assertEquals(View.INVISIBLE, dealer.findViewById(R.id.home_money_LinearLayout).getVisibility());
        assertEquals(View.INVISIBLE, dealer.findViewById(R.id.home_mt_LinearLayout).getVisibility());
    }

    @Test
    public void blockedAccountIsLoggedOutToLogin() {
        TestSupport.backend();
        // A blocked user is logged in; starting the app shows the notice, and confirming it goes
        // to LoginActivity, finishes main and removes ret_id from the preferences.
        TestSupport.loginAs(app(), TestSupport.BLOCKED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app())).setup().get();
        waitForMessage("Your Account is not accessible, Please contact our customer support for assistance");
        press(AlertDialog.BUTTON_POSITIVE);
        next(LoginActivity.class);
        assertTrue(main.isFinishing());
        assertFalse(prefs().contains("ret_id"));
    }

    // ---- receipt

    /** Records print jobs (the framework's print service is absent under Robolectric). */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Static and never reset, so it still holds the job name from an earlier test until print
         * is called again.
         */
        static String lastJob;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            // Only the job name is kept; the adapter is never run and callers get null instead of
            // a PrintJob.
            lastJob = name;
            return null;
        }
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void receiptPageShowsTheHtmlAndPrintsIt() {
        Intent intent = new Intent(app(), WebViewActivity.class)
                .putExtra("ticketStr", "<html><body><h1>Ticket 42</h1></body></html>");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // getLastLoadData reports what was passed to loadData, so this checks the HTML was handed
        // to the WebView as given.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadData().data.contains("Ticket 42"));
        click(web, R.id.webview_printBtn);
        assertEquals("C4U Retailer Receipt", PrintRecorder.lastJob);
        click(web, R.id.webview_closeBtn);
        assertTrue(web.isFinishing());
    }

    // ---- push messages

    private static Notification posted(String title) {
        // Matches on EXTRA_TITLE; String.valueOf turns a missing title into "null", so a
        // notification without a title is never matched, and a miss fails the test with the wanted
        // title named.
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensInTheApp() {
        TestSupport.backend();
        TestSupport.loginAs(app(), TestSupport.RETAILER);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        Bundle data = new Bundle();
        // The "data" entry is one JSON string holding the title, the message and an image URL on
        // the local backend.
        data.putString("data", "{\"title\":\"Diwali offer\",\"message\":\"Extra 1% on DTH today\","
                + "\"image\":\"" + BackendServer.URL + "/files/diwali.png\"}");
        service.onMessageReceived(new RemoteMessage(data));
        Notification offer = posted("Diwali offer");
        assertEquals("Extra 1% on DTH today", String.valueOf(offer.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Bundle plain = new Bundle();
        // The second message has no "data" entry, only these notification keys, and is expected to
        // post its body under the title checked below.
        plain.putString("gcm.n.e", "1");
        plain.putString("gcm.n.body", "Service maintenance tonight");
        service.onMessageReceived(new RemoteMessage(plain));
        assertEquals("Service maintenance tonight",
                String.valueOf(posted("Example Shop").extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The saved intent is the one the notification's tap would start; opening MainActivity
        // with it must show the message body in a dialog.
        Intent open = shadowOf(offer.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        android.app.Dialog shown = null;
        // Keeps the last dialog that is still showing and has a notification_body view, skipping
        // the other dialogs that startup may open.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.notification_body) != null) shown = d;
        }
        assertEquals("Extra 1% on DTH today", ((TextView) shown.findViewById(R.id.notification_body)).getText().toString());
        assertFalse(main.isFinishing());
    }
}
