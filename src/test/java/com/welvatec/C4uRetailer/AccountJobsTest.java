/*
 * Drives the account screens under Robolectric against the local backend that
 * TestSupport.backend() starts. Each test then checks what a flow leaves behind: dialogs, field
 * errors, the "C4UR" preferences and the server's Store. The static helpers hide view lookups and
 * dialog handling. click and press end with TestSupport.idle(), and waitFor or waitForMessage is
 * used wherever a result comes back asynchronously. setUp starts Firebase before every test, and
 * most tests then start the backend before building a screen. Tests that need a logged-in session
 * go through home(), which returns only once the session key "retkey" is stored.
 */
package com.welvatec.C4uRetailer;

import static com.welvatec.C4uRetailer.TestSupport.idle;
import static com.welvatec.C4uRetailer.TestSupport.next;
import static com.welvatec.C4uRetailer.TestSupport.text;
import static com.welvatec.C4uRetailer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;

import com.welvatec.C4uRetailer.activity.AccountActivity;
import com.welvatec.C4uRetailer.activity.ChangePwdActivity;
import com.welvatec.C4uRetailer.activity.EmailVerifyActivity;
import com.welvatec.C4uRetailer.activity.ForgotPwdActivity;
import com.welvatec.C4uRetailer.activity.KYCActivity;
import com.welvatec.C4uRetailer.activity.LoginActivity;
import com.welvatec.C4uRetailer.activity.MainActivity;
import com.welvatec.C4uRetailer.activity.RegisterActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.Store;

/** Account screens (log in, sign-up, password, e-mail code, profile, KYC), driven against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Message the stale-session change-password case expects when the backend refuses the request.
     */
    static final String GENERIC = "Sorry we are unable to process your request at the moment, Please try later.";

    // ---- screen helpers (also used by HubJobsTest)

    static Application app() {
        // Robolectric's application. The preferences, the connectivity shadow and the KYC test's
        // cache directory all come from it.
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // The "C4UR" preferences opened in private mode (0). Login state, the session key and
        // profile values are read back from here.
        return app().getSharedPreferences("C4UR", 0);
    }

    static AlertDialog dialog() {
        // The latest AlertDialog Robolectric recorded. It may already be dismissed, which is why
        // waitForMessage also checks isShowing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        // Reads the standard message view. A dialog without one, such as a list dialog, gives an
        // empty string instead of throwing.
        TextView tv = d.findViewById(android.R.id.message);
        return tv == null ? "" : tv.getText().toString();
    }

    /** Waits until the newest dialog is showing this message (results arrive through AsyncTask). */
    static void waitForMessage(String text) {
        // dialog() is null until some dialog has been shown, so it is checked first. The text must
        // match exactly.
        waitFor(() -> dialog() != null && dialog().isShowing() && text.equals(message(dialog())));
    }

    static void press(int button) {
        // button is one of the AlertDialog.BUTTON_ constants, applied to the newest dialog.
        dialog().getButton(button).performClick();
        idle();
    }

    static void click(Activity a, int id) {
        // A missing id throws a NullPointerException, which fails the test.
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Sets the field's text directly rather than sending key events.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String error(Activity a, int id) {
        // The text set through setError, or null when the field shows none. Tests use it to assert
        // that validation failed before any request.
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** MainActivity of a logged-in seeded user, once Home's UserBal answer has stored the session key. */
    static MainActivity home(String uId) {
        // Puts the seeded user's login in place through TestSupport, then builds Main from
        // MainActivity.createIntent through create, start and resume.
        TestSupport.loginAs(app(), uId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app())).setup().get();
        // Returning earlier would race the asynchronous answer. The stale-session test also needs
        // the key present so it can overwrite it.
        waitFor(() -> !prefs().getString("retkey", "").isEmpty());
        return main;
    }

    static View viewWithText(View v, String text) {
        // Depth-first search from v. A TextView whose text equals the given text exactly is
        // returned; otherwise children are searched in order and the first match wins.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The instanceof test in the loop condition ends the loop at once for a leaf view, so a
        // non-group is never cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        // null means no view in this subtree shows the text.
        return null;
    }

    /** Taps the row with this text in the newest (list) dialog. */
    static void pickItem(String item) {
        // Compares String.valueOf of each adapter item with the wanted text, and clicks the first
        // row that matches.
        for (int i = 0; i < dialog().getListView().getCount(); i++) {
            if (item.equals(String.valueOf(dialog().getListView().getItemAtPosition(i)))) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        // A missing row fails the test, naming the wanted text, instead of doing nothing.
        throw new AssertionError("no item " + item);
    }

    @Before
    public void setUp() {
        // Runs before every test, including the one that never starts the backend.
        TestSupport.startFirebase();
    }

    // ---- log in

    @Test
    public void loginStoresTheProfileAndOpensMain() {
        TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_email_edt, "ravi@example.com");
        type(login, R.id.login_pwd_edt, "ravi123");
        click(login, R.id.login_proceed_btn);
        // The login answer is asynchronous, so the test waits until another activity has started
        // before reading what login stored.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(login.isFinishing());
        // ret_id holds the account id, while Main shows a different retailer id, as the asserts
        // below expect.
        assertEquals("1001", prefs().getString("ret_id", ""));
        assertEquals("1", prefs().getString("ret_level", ""));
        assertEquals("Ravi Mobiles", prefs().getString("ret_shopName", ""));
        assertEquals("ravi123", prefs().getString("password", ""));
        assertTrue(prefs().getBoolean("loggedIn", false));
        // next gives the Main screen that login started, so its header values can be read.
        MainActivity main = next(MainActivity.class);
        assertEquals("Ravi Kumar", text(main, R.id.main_retailerName_tv));
        assertEquals("201001", text(main, R.id.main_retailerId_tv));
    }

    @Test
    public void loginAnswersBadInputWrongPasswordBlockedAndUnverified() {
        TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Neither an e-mail nor a phone number, so it is refused on the field before any request;
        // the error is read without waiting.
        type(login, R.id.login_email_edt, "ravi");
        type(login, R.id.login_pwd_edt, "x");
        click(login, R.id.login_proceed_btn);
        assertEquals("Invalid Email-Id or Phone Number", error(login, R.id.login_email_edt));

        // A phone number is accepted as the login name; only the password is wrong here.
        type(login, R.id.login_email_edt, "9876543210");
        type(login, R.id.login_pwd_edt, "wrong");
        click(login, R.id.login_proceed_btn);
        waitForMessage("Wrong Credentials");

        // A seeded blocked account gets its own refusal.
        type(login, R.id.login_email_edt, "mohan@example.com");
        type(login, R.id.login_pwd_edt, "mohan123");
        click(login, R.id.login_proceed_btn);
        waitForMessage("Your C4U account is blocked, Please contact our support team for help");

        // An account with an unverified e-mail. The dialog's positive button opens verification
        // with the e-mail and phone as extras, and loggedIn stays false.
        type(login, R.id.login_email_edt, "priya@example.com");
        type(login, R.id.login_pwd_edt, "priya123");
        click(login, R.id.login_proceed_btn);
        waitForMessage("Please verify your Email-Id by entering the code sent to your Email Address.");
        press(AlertDialog.BUTTON_POSITIVE);
        EmailVerifyActivity verify = next(EmailVerifyActivity.class);
        assertEquals("priya@example.com", verify.getIntent().getStringExtra("uEmail"));
        assertEquals("9876500004", verify.getIntent().getStringExtra("uPhone"));
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void passwordEyeTogglesVisibilityAndOfflineStartHidesTheForm() {
        // No backend is started; the eye toggle works on the password field alone.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText pwd = login.findViewById(R.id.login_pwd_edt);
        // The first press selects the toggle and makes the password visible text. The second press
        // turns it back into a masked field.
        click(login, R.id.login_pass_showed);
        assertTrue(login.findViewById(R.id.login_pass_showed).isSelected());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
        click(login, R.id.login_pass_showed);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());

        // With the active network removed, a second login screen shows the no-internet view and
        // hides the form.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.login_no_internet).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.login_main_view).getVisibility());
    }

    // ---- register

    private static void fillRegistration(Activity reg, String email, String phone, String state) {
        // Fills every field the sign-up form checks; only e-mail, phone and state vary between
        // tests.
        type(reg, R.id.register_name_edt, "Kiran Rao");
        type(reg, R.id.register_shopname_edt, "Kiran Mobiles");
        type(reg, R.id.register_email_edt, email);
        type(reg, R.id.register_mobile_edt, phone);
        type(reg, R.id.register_doorNo_edt, "5");
        type(reg, R.id.register_city_edt, "Pune");
        type(reg, R.id.register_state_edt, state);
        type(reg, R.id.register_pincode_edt, "411001");
    }

    @Test
    public void signUpWithTermsAcceptedCreatesTheAccountAndOpensEmailVerification() {
        BackendServer server = TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_signup_tv);
        RegisterActivity reg = next(RegisterActivity.class);

        // The terms text is found by what it shows. Tapping it opens the terms dialog, which is
        // closed before the form is filled.
        viewWithText(reg.getWindow().getDecorView(), "Terms and Conditions").performClick();
        assertTrue(message(dialog()).startsWith("Terms and Conditions\n\n1.By Clicking the Checkbox"));
        press(AlertDialog.BUTTON_POSITIVE);

        Filterable states = (Filterable) ((AutoCompleteTextView) reg.findViewById(R.id.register_state_edt)).getAdapter();
        states.getFilter().filter("pradesh");
        // Filtering runs asynchronously, so the count is awaited; five states are expected to
        // contain "pradesh".
        waitFor(() -> ((android.widget.Adapter) states).getCount() == 5);

        fillRegistration(reg, "kiran@example.com", "9123456780", "Maharashtra");
        // The terms checkbox is still clear, so the first attempt only brings up the terms
        // message.
        click(reg, R.id.register_signup_btn);
        waitForMessage("Please Accept Terms and Conditions");
        ((CheckBox) reg.findViewById(R.id.register_accept_checkbox)).setChecked(true);
        click(reg, R.id.register_signup_btn);
        waitForMessage("Registered successfully, Login Password has been send to your Mobile and also "
                + "verify Email-Id by the code received to your Email");
        // Confirming closes sign-up and opens e-mail verification for the new account.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(reg.isFinishing());
        EmailVerifyActivity verify = next(EmailVerifyActivity.class);
        assertEquals("kiran@example.com", verify.getIntent().getStringExtra("uEmail"));
        assertEquals("9123456780", verify.getIntent().getStringExtra("uPhone"));
        // The backend finds the user by phone. The account is saved but not yet verified.
        JSONObject user = server.store().userByLogin("9123456780");
        assertEquals("Kiran Mobiles", user.optString("uShopName"));
        assertFalse(user.optBoolean("verified"));
    }

    @Test
    public void signUpRejectsAnUnknownStateAndADuplicateAccount() {
        TestSupport.backend();
        // Built directly with the terms accepted, so only the state check and the duplicate check
        // can fail.
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((CheckBox) reg.findViewById(R.id.register_accept_checkbox)).setChecked(true);
        // A state name outside the list is refused on the field itself, before any request is
        // sent.
        fillRegistration(reg, "ravi@example.com", "9123456780", "Bombay");
        click(reg, R.id.register_signup_btn);
        assertEquals("Please enter a valid state name", error(reg, R.id.register_state_edt));

        type(reg, R.id.register_state_edt, "Maharashtra");
        click(reg, R.id.register_signup_btn);
        // The e-mail already belongs to a seeded account, so sign-up is refused even though the
        // phone is new. The typed e-mail stays in the form.
        waitForMessage("Email-Id or Mobile Number already registered with us! Please use forgot password to know your password");
        assertEquals("ravi@example.com", text(reg, R.id.register_email_edt));
    }

    // ---- forgot password

    @Test
    public void forgotPasswordSendsThePasswordToTheMobile() {
        BackendServer server = TestSupport.backend();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_forget_pwd_tv);
        ForgotPwdActivity forgot = next(ForgotPwdActivity.class);
        type(forgot, R.id.forgot_email_edt, "nobody@example.com");
        click(forgot, R.id.forgot_proceed_btn);
        // An unknown e-mail is refused before the known account is tried.
        waitForMessage("Email/Phone not registered with us, Please verify");

        type(forgot, R.id.forgot_email_edt, "ravi@example.com");
        click(forgot, R.id.forgot_proceed_btn);
        // For a known account the screen reports the registered phone and closes once confirmed.
        waitForMessage("Password has been sent to mobile number : 9876543210");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(forgot.isFinishing());
        // store().sent is read from its end, so only the latest SMS is checked: it goes to that
        // phone and contains the current password.
        JSONObject sms = server.store().sent.get(server.store().sent.size() - 1);
        assertEquals("9876543210", sms.optString("to"));
        assertTrue(sms.optString("text").contains("ravi123"));
    }

    // ---- verify e-mail, resend code

    private static EmailVerifyActivity verifyScreen(String email, String phone) {
        // Opens verification directly, with the same uEmail and uPhone extras the login and
        // sign-up flows pass.
        Intent intent = new Intent(app(), EmailVerifyActivity.class).putExtra("uEmail", email).putExtra("uPhone", phone);
        return Robolectric.buildActivity(EmailVerifyActivity.class, intent).setup().get();
    }

    @Test
    public void resendThenVerifyTheNewCode() {
        BackendServer server = TestSupport.backend();
        EmailVerifyActivity verify = verifyScreen("priya@example.com", "9876500004");
        click(verify, R.id.verify_resend_btn);
        // Resending writes a new code into the store, and the screen stays open after the
        // confirmation.
        waitForMessage("Verification Code has been sent to your Email-Id: priya@example.com");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(verify.isFinishing());
        // The test types whatever code the store now holds, after checking that it differs from
        // the literal below.
        String code = server.store().user(TestSupport.UNVERIFIED).optString("code");
        assertFalse("482913".equals(code));

        type(verify, R.id.verify_code_edt, code);
        click(verify, R.id.verify_proceed_btn);
        waitForMessage("Email verification is successful, Please login into app with the password received to your mobile number.");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(verify.isFinishing());
        assertTrue(server.store().user(TestSupport.UNVERIFIED).optBoolean("verified"));
    }

    @Test
    public void wrongCodeKeepsTheScreenAndAnAlreadyVerifiedAccountClosesIt() {
        TestSupport.backend();
        EmailVerifyActivity verify = verifyScreen("priya@example.com", "9876500004");
        type(verify, R.id.verify_code_edt, "000000");
        click(verify, R.id.verify_proceed_btn);
        // A wrong code keeps the screen open and clears the entry field.
        waitForMessage("Wrong verification code entered, please enter correct code.");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(verify.isFinishing());
        assertEquals("", text(verify, R.id.verify_code_edt));

        EmailVerifyActivity verified = verifyScreen("ravi@example.com", "9876543210");
        type(verified, R.id.verify_code_edt, "123456");
        click(verified, R.id.verify_proceed_btn);
        // An already verified account gets its own message, and the screen closes whatever code
        // was typed.
        waitForMessage("Your email is already verified, Please login into app with the password received to your mobile number.");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(verified.isFinishing());
    }

    // ---- profile, logout

    @Test
    public void profileShowsTheAccountAndEditsNameShopAndAddress() {
        BackendServer server = TestSupport.backend();
        // A user whose KYC is not uploaded yet, so both the KYC and edit buttons are offered.
        MainActivity main = home(TestSupport.NEW_KYC);
        click(main, R.id.actionbar_profile_btn);
        AccountActivity account = next(AccountActivity.class);
        assertEquals("anita@example.com", text(account, R.id.account_emailId_tv));
        assertEquals("201005", text(account, R.id.account_retailerId_tv));
        assertEquals("2%", text(account, R.id.account_percentage_tv));
        assertEquals("Not uploaded yet", text(account, R.id.account_kycStatus_tv));
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_kycBtn).getVisibility());

        // The first press switches the profile into edit fields and the second press saves. The
        // new name then shows in the text view, the stored shop name and the backend record.
        click(account, R.id.account_editProfileBtn);
        assertEquals(View.VISIBLE, account.findViewById(R.id.account_retailerName_edt).getVisibility());
        type(account, R.id.account_retailerName_edt, "Anita S Sharma");
        type(account, R.id.account_shopName_edt, "Anita Mobiles");
        click(account, R.id.account_editProfileBtn);
        waitForMessage("Details Updated Successfully");
        assertEquals("Anita S Sharma", text(account, R.id.account_retailerName_tv));
        assertEquals("Anita Mobiles", prefs().getString("ret_shopName", ""));
        assertEquals("Anita S Sharma", server.store().user(TestSupport.NEW_KYC).optString("uName"));
    }

    @Test
    public void approvedRetailerSeesNoEditOrKycButtonAndLogsOut() {
        TestSupport.backend();
        // An approved retailer is shown neither the KYC button nor the edit button.
        MainActivity main = home(TestSupport.RETAILER);
        click(main, R.id.actionbar_profile_btn);
        AccountActivity account = next(AccountActivity.class);
        assertEquals("Approved", text(account, R.id.account_kycStatus_tv));
        assertEquals(View.GONE, account.findViewById(R.id.account_kycBtn).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.account_editProfileBtn).getVisibility());

        // Logout asks for confirmation first. Confirming finishes both the account screen and Main
        // and removes the login keys from the preferences.
        click(account, R.id.account_logoutBtn);
        assertEquals("Do you really want to Logout?", message(dialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(account.isFinishing());
        assertTrue(main.isFinishing());
        assertFalse(prefs().contains("ret_id"));
        assertFalse(prefs().contains("loggedIn"));
    }

    // ---- change password

    @Test
    public void changePasswordChecksTheOldOneAndStoresTheNewOne() {
        BackendServer server = TestSupport.backend();
        MainActivity main = home(TestSupport.RETAILER);
        click(main, R.id.actionbar_profile_btn);
        AccountActivity account = next(AccountActivity.class);
        click(account, R.id.account_changePwdBtn);
        ChangePwdActivity change = next(ChangePwdActivity.class);
        type(change, R.id.change_pwd_oldpwd, "guess");
        type(change, R.id.change_pwd_newpwd, "fresh456");
        type(change, R.id.change_pwd_newrepwd, "fresh45");
        click(change, R.id.change_pwd_updatepwd);
        // The repeat differs from the new password, and that check runs first: only the re-entry
        // field shows an error, although the old password is wrong too.
        assertEquals("Should Matched with new Password", error(change, R.id.change_pwd_newrepwd));
        type(change, R.id.change_pwd_newrepwd, "fresh456");
        click(change, R.id.change_pwd_updatepwd);
        // The old password is refused without waiting, since the error is read straight after the
        // click.
        assertEquals("Incorrect Old Password", error(change, R.id.change_pwd_oldpwd));

        // With the right old password the change is sent. On success the stored password and the
        // backend record both hold the new one.
        type(change, R.id.change_pwd_oldpwd, "ravi123");
        click(change, R.id.change_pwd_updatepwd);
        waitForMessage("Password Changed Successfully");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());
        assertEquals("fresh456", prefs().getString("password", ""));
        assertEquals("fresh456", server.store().user(TestSupport.RETAILER).optString("uPwd"));
    }

    @Test
    public void staleSessionKeyIsRefusedForPasswordAndProfileChanges() {
        BackendServer server = TestSupport.backend();
        home(TestSupport.NEW_KYC);
        // home() stored a real session key, which is now replaced by an invalid one before both
        // screens are built directly.
        prefs().edit().putString("retkey", "stale").commit();
        ChangePwdActivity change = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        type(change, R.id.change_pwd_oldpwd, "anita123");
        type(change, R.id.change_pwd_newpwd, "fresh456");
        type(change, R.id.change_pwd_newrepwd, "fresh456");
        click(change, R.id.change_pwd_updatepwd);
        // The backend refuses the change, the generic message appears, and the password in the
        // store is unchanged.
        waitForMessage(GENERIC);
        assertEquals("anita123", server.store().user(TestSupport.NEW_KYC).optString("uPwd"));

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Two presses: the first opens edit mode and the second saves. The backend refuses the
        // save as an expired session, and the stored name stays unchanged.
        click(account, R.id.account_editProfileBtn);
        click(account, R.id.account_editProfileBtn);
        waitForMessage("Your session expired, please close and reopen the App once");
        assertEquals("Anita Sharma", server.store().user(TestSupport.NEW_KYC).optString("uName"));
    }

    // ---- KYC

    /** A small real JPEG at file (a photo taken or picked). */
    private static File image(File file) throws IOException {
        // Creates any missing parent folders, then writes an 8 by 6 image with ImageIO, which runs
        // on the test JVM.
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Picks a gallery image for the section whose select button is given. */
    private static void pickFromGallery(KYCActivity kyc, int selectBtn, File picked) {
        click(kyc, selectBtn);
        pickItem("Choose from Gallery");
        // The picker is a chooser whose EXTRA_INTENT is the GET_CONTENT request for images. The
        // result is then fed back as if the user had picked the given file.
        ShadowActivity.IntentForResult chooser = shadowOf(kyc).getNextStartedActivityForResult();
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        shadowOf(kyc).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void kycUploadSendsTheImagesAndShowsTheSectionsInVerification() throws IOException {
        BackendServer server = TestSupport.backend();
        MainActivity main = home(TestSupport.NEW_KYC);
        click(main, R.id.actionbar_profile_btn);
        AccountActivity account = next(AccountActivity.class);
        click(account, R.id.account_kycBtn);
        KYCActivity kyc = next(KYCActivity.class);
        // The KYC screen opens with a dialog, and the test waits for it to close before going on.
        waitFor(() -> !dialog().isShowing());
        // Storage permissions are granted before any image is taken or picked.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        click(kyc, R.id.kyc_idproofType1_btn);
        pickItem("Voter Id");
        type(kyc, R.id.kyc_aadharno_edt, "VOTER12345");
        click(kyc, R.id.kyc_aadhar_select_btn);
        pickItem("Take Photo");
        ShadowActivity.IntentForResult camera = shadowOf(kyc).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent must carry an output location. The photo is written at c4uimage.jpg in
        // external storage before the result arrives, so the result intent itself is empty.
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        image(new File(Environment.getExternalStorageDirectory(), "c4uimage.jpg"));
        shadowOf(kyc).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        // A loaded image shows its reset button.
        assertEquals(View.VISIBLE, kyc.findViewById(R.id.kyc_aadhar_reset_btn).getVisibility());

        File dir = app().getCacheDir();
        pickFromGallery(kyc, R.id.kyc_aadhar_back_select_btn, image(new File(dir, "back.jpg")));
        click(kyc, R.id.kyc_upload_btn);
        // Both front and back images are set, but IdProof-2 has no type yet, so upload fails on
        // that field.
        assertEquals("Select Type", error(kyc, R.id.kyc_idproofType_btn));
        // the IdProof-2 type stays the one sent when IdProof-1's is picked after it
        click(kyc, R.id.kyc_idproofType_btn);
        pickItem("Pan Card");
        assertEquals(View.VISIBLE, kyc.findViewById(R.id.idProofImageLayout).getVisibility());
        click(kyc, R.id.kyc_idproofType1_btn);
        pickItem("Voter Id");
        // The IdProof-2 image and the address complete the form.
        pickFromGallery(kyc, R.id.kyc_idproof_select_btn, image(new File(dir, "pan.jpg")));
        type(kyc, R.id.kyc_idproof_address_edt, "9 Mall Road, Shimla");
        click(kyc, R.id.kyc_upload_btn);
        // Upload still needs the terms checkbox.
        waitForMessage("Please Accept Terms and Conditions");
        ((CheckBox) kyc.findViewById(R.id.kyc_accept_checkbox)).setChecked(true);
        click(kyc, R.id.kyc_upload_btn);
        waitForMessage("KYC Documents Uploaded Successfully, We will verify and update you the status.");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(kyc.isFinishing());

        Store store = server.store();
        // The backend record holds the typed number under aadharNo and the IdProof-2 type under
        // idproofType.
        JSONObject record = store.user(TestSupport.NEW_KYC).optJSONObject("kyc");
        assertEquals("VOTER12345", record.optString("aadharNo"));
        assertEquals("Pan Card", record.optString("idproofType"));
        for (String name : new String[]{"aadharFront.jpg", "aadharBack.jpg", "idproof.jpg"}) {
            // Each of the three images must be stored, non-empty, under the user's KYC folder.
            assertTrue(name, store.files.get("kyc/1005/" + name).length > 0);
        }

        // Reopening the screen reads the status back: both sections show In Verification and the
        // upload button is hidden.
        KYCActivity again = Robolectric.buildActivity(KYCActivity.class).setup().get();
        waitFor(() -> "In Verification".equals(text(again, R.id.kyc_aadharstatus_tv)));
        assertEquals("In Verification", text(again, R.id.kyc_idproofstatus_tv));
        assertEquals(View.GONE, again.findViewById(R.id.kyc_upload_btn).getVisibility());
    }
}
