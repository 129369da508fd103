/*
 * Robolectric tests that drive the account flows through the app's real screens: email and SMS
 * login, registration, forgot password, Google and Facebook sign-in, profile and password edits,
 * and log out. Each test starts the app, clicks and types by view id, and waits for a toast or a
 * view before it checks anything. It then checks the records held by AppTest's backend object and
 * the login state kept by AppUtils and PreferenceUtils. Emails and phone numbers carry digits from
 * System.nanoTime so that each run registers customers not stored before. The replyAfterLeaving
 * tests fire a request and go back before its reply arrives.
 */
package in.torrefen.gogarages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.tabs.TabLayout;
import in.torrefen.gogarages.ui.activities.MainActivity;
import in.torrefen.gogarages.ui.auth.LoginFragment;
import in.torrefen.gogarages.ui.makeAnOrder.MakeAnOrderFragment;
import in.torrefen.gogarages.ui.myaccount.MyAccountWrapperFragment;
import in.torrefen.gogarages.utils.AppUtils;
import in.torrefen.gogarages.utils.PreferenceUtils;
import java.io.IOException;
import java.util.Map;
import org.json.JSONException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register and the account screens, from the app's own screens. */
public class AccountJobsTest extends AppTest {

    /**
     * The context that the login-state checks read through.
     */
    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clicks a button and returns the toast it gave at once (the form checks). */
    private static String toastOf(MainActivity a, int button) {
        click(a, button);
        // getTextOfLatestToast keeps the last toast ever shown, so a click that shows no toast
        // returns an earlier one.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks a button whose request shows the progress dialog, and waits until the reply hid it. */
    private static void clickAndWait(MainActivity a, int button) {
        click(a, button);
        // The dialog is captured right after the click, while the one the request opened is still
        // the latest.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    private static boolean showsMyAccount(MainActivity a) {
        // isShown also requires every ancestor to be visible, so a row inside a hidden layout
        // counts as not shown.
        View row = shown(a).requireView().findViewById(R.id.llMyPersonalInfo);
        return row != null && row.isShown();
    }

    /** Logs out as a failed login does; the wrapper then swaps back to the login screen. */
    private static void logOut() {
        AppUtils.INSTANCE.setLogin(ctx(), false, "", "");
        // Idling the main looper runs the work that the change queues, so the login screen is back
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, String> customer(String email) {
        // Returns the first stored customer with that email, or null when there is none. The tests
        // read id, password, name, google_id and fbid from it.
        return backend.stored("customer").stream().filter(c -> email.equals(c.get("email"))).findFirst().orElse(null);
    }

    @Test
    public void logInWithEmailShowsMyAccountInTheWrapper() {
        MainActivity a = startApp();
        click(a, R.id.ivLogin);
        assertTrue(shown(a) instanceof MyAccountWrapperFragment);
        assertTrue(shown(a).requireView().findViewById(R.id.loginEmail).isShown());

        // Empty fields are reported one at a time before any request is sent: the email first,
        // then the password.
        assertEquals("Email Required", toastOf(a, R.id.flButtonLogin));
        type(a, R.id.loginEmail, "demo@example.com");
        assertEquals("Password Required", toastOf(a, R.id.flButtonLogin));
        type(a, R.id.loginPassword, "wrong");
        click(a, R.id.flButtonLogin);
        // A wrong password keeps the user logged out and leaves the login form on screen.
        waitForToast("Invalid email or password");
        assertFalse(AppUtils.INSTANCE.isLogin(ctx()));
        assertTrue(shown(a).requireView().findViewById(R.id.loginEmail).isShown());

        type(a, R.id.loginPassword, "demo123");
        click(a, R.id.flButtonLogin);
        waitForToast("Welcome Demo Customer");
        assertTrue(AppUtils.INSTANCE.isLogin(ctx()));
        // The password itself must not stay in the default preferences after a login.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx()).contains(AppUtils.INSTANCE.getKEY_PASSWORD()));
        // The demo customer's id is 1, the same id the log-out test passes to loginAs.
        assertEquals("1", PreferenceUtils.INSTANCE.getRegisterId(ctx()));
        waitFor(() -> showsMyAccount(a));
        // Back from My Account lands on the home screen, which is known by its rlQuickSplash view.
        a.onBackPressed();
        waitFor(() -> shown(a).requireView().findViewById(R.id.rlQuickSplash) != null);
    }

    @Test
    public void logInWithSmsCodeFromMore() {
        MainActivity a = startApp();
        TabLayout tabs = a.findViewById(R.id.bottom_tab_layout);
        // Selects tab index 4, the More tab the test name refers to.
        tabs.getTabAt(4).select();
        click(a, R.id.ivLogin);
        click(a, R.id.tbLoginViaSMS);
        // Send OTP refuses an empty number. Login then reports the missing number first, and the
        // missing OTP only once a number is typed.
        assertEquals("Please enter mobile number", toastOf(a, R.id.btnSendOTP));
        assertEquals("Mobile Number Required", toastOf(a, R.id.flSMSLoginButton));
        type(a, R.id.etMobile, "55500001");
        assertEquals("OTP Required", toastOf(a, R.id.flSMSLoginButton));
        clickAndWait(a, R.id.btnSendOTP);
        // The code typed is the one the backend keeps for that number.
        type(a, R.id.otp_view, backend.lastCode("55500001"));
        click(a, R.id.flSMSLoginButton);
        waitForToast("Welcome Demo Customer");
        assertEquals("1", PreferenceUtils.INSTANCE.getRegisterId(ctx()));
        waitFor(() -> showsMyAccount(a));
    }

    @Test
    public void registerChecksFieldsInOrderAndRefusesTheSameEmail() {
        String phone = "6" + (System.nanoTime() % 10000000);
        String email = "reg" + phone + "@example.com";
        MainActivity a = startApp();
        click(a, R.id.ivLogin);
        click(a, R.id.tvRegisterNow);
        int[] fields = {R.id.registerName, R.id.registerEmail, R.id.registerPhone, R.id.registerPassword,
                R.id.reEnterRegisterPassword};
        String[] values = {"Reg User", email, phone, "pw1234", "other"};
        String[] messages = {"Name Required", "Email Required", "Phone Required", "Password Required",
                "Re-enter Password Required", "Both password doesn't match."};
        // Before field i is filled, Register reports messages[i], which checks the fields in this
        // order. The last value, "other", differs from pw1234, so the mismatch message comes after
        // the loop.
        for (int i = 0; i < fields.length; i++) {
            assertEquals(messages[i], toastOf(a, R.id.flButtonRegister));
            type(a, fields[i], values[i]);
        }
        assertEquals(messages[5], toastOf(a, R.id.flButtonRegister));
        type(a, R.id.reEnterRegisterPassword, "pw1234");
        // The verification code is checked before the agreement box.
        assertEquals("Verification Code Required", toastOf(a, R.id.flButtonRegister));
        clickAndWait(a, R.id.btnSendOTP);
        type(a, R.id.otp_view, backend.lastCode(phone));
        assertEquals("You must agree our User Agreement", toastOf(a, R.id.flButtonRegister));
        click(a, R.id.cbUserAgreement);
        click(a, R.id.flButtonRegister);
        waitForToast("Registration successful");
        // The new customer's stored id must be the register id the app saved, and the password
        // must be stored as typed.
        assertEquals(customer(email).get("id"), PreferenceUtils.INSTANCE.getRegisterId(ctx()));
        assertEquals("pw1234", customer(email).get("password"));
        waitFor(() -> showsMyAccount(a));

        logOut();
        click(a, R.id.tvRegisterNow);
        // The email is the same and the phone is new, so the refusal can only come from the email.
        String[] again = {"Other User", email, phone + "1", "pw", "pw"};
        for (int i = 0; i < fields.length; i++) type(a, fields[i], again[i]);
        type(a, R.id.otp_view, "0000");
        click(a, R.id.cbUserAgreement);
        click(a, R.id.flButtonRegister);
        waitForToast("Already Registered");
        assertFalse(AppUtils.INSTANCE.isLogin(ctx()));
    }

    @Test
    public void forgotPasswordPostsTheEmail() throws IOException {
        String phone = "7" + (System.nanoTime() % 10000000);
        String email = "forgot" + phone + "@example.com";
        HistoryJobsTest.newCustomer(email, phone, "old123");
        MainActivity a = startApp();
        click(a, R.id.ivLogin);
        click(a, R.id.tvForgotPassword);
        assertEquals("Email Required", toastOf(a, R.id.flButtonForgotSubmit));
        type(a, R.id.etForgotEmail, email);
        click(a, R.id.flButtonForgotSubmit);
        waitForToast("A new password has been sent to your email");
        // The newest stored mail must be addressed to this email.
        Map<String, String> mail = backend.stored("mail").get(backend.stored("mail").size() - 1);
        assertEquals(email, mail.get("email"));
        // The mailed text must end with the customer's password as it is now stored.
        assertTrue(mail.get("message").endsWith(customer(email).get("password")));
    }

    @Test
    public void socialSignInPostsTheSdkResultAndStoresTheLogin() throws JSONException {
        MainActivity a = startApp();
        click(a, R.id.ivLogin);
        click(a, R.id.flLoginWithGoogleButton);
        Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        // A cancelled sign-in comes back as a status without an account.
        Intent cancelled = new Intent().putExtra("googleSignInStatus", new Status(12501));
        shadowOf(a).receiveResult(signIn, Activity.RESULT_CANCELED, cancelled);
        assertEquals("Google login failed, please try again.", ShadowToast.getTextOfLatestToast());

        click(a, R.id.flLoginWithGoogleButton);
        signIn = shadowOf(a).getNextStartedActivityForResult().intent;
        String gmail = "g" + System.nanoTime() + "@example.com";
        // The account handed back carries id g-77 and a fresh email. The backend must then store
        // that id as google_id on a customer with that email.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-77\",\"email\":\"" + gmail
                + "\",\"displayName\":\"Gee User\",\"obfuscatedIdentifier\":\"g-77\",\"expirationTime\":\"0\",\"grantedScopes\":[]}");
        shadowOf(a).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        waitForToast("Welcome Gee User");
        assertEquals("g-77", customer(gmail).get("google_id"));
        assertEquals(customer(gmail).get("id"), PreferenceUtils.INSTANCE.getRegisterId(ctx()));
        waitFor(() -> showsMyAccount(a));

        // Facebook: its button opens the SDK's login; the SDK's Graph reply (id, name, email) goes to
        // loginWithFacebook, which is driven here since Facebook can't be reached.
        logOut();
        click(a, R.id.flLoginWithFBButton);
        assertEquals(FacebookActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The login screen is the wrapper's child fragment here.
        LoginFragment login = (LoginFragment) ((MyAccountWrapperFragment) shown(a)).getFragment();
        String fmail = "f" + System.nanoTime() + "@example.com";
        // The call passes the values the Graph reply would hold, with the last argument left
        // empty.
        login.loginWithFacebook$gogarages("fb-88", "Eff User", fmail, "");
        waitForToast("Welcome Eff User");
        assertEquals("fb-88", customer(fmail).get("fbid"));
        assertEquals(customer(fmail).get("id"), PreferenceUtils.INSTANCE.getRegisterId(ctx()));
        assertTrue(AppUtils.INSTANCE.isLogin(ctx()));
    }

    @Test
    public void myAccountEditsProfileAndChangesPassword() throws IOException {
        String phone = "8" + (System.nanoTime() % 10000000);
        String email = "acct" + phone + "@example.com";
        // Logs in before the app starts as a new customer whose password is old123, so the app
        // starts logged in.
        loginAs(HistoryJobsTest.newCustomer(email, phone, "old123"), email, "old123");
        MainActivity a = startApp();
        click(a, R.id.ivLogin);
        click(a, R.id.llMyPersonalInfo);
        // The profile arrives through a request, so the test waits until the email field is
        // filled.
        waitFor(() -> email.equals(text(a, R.id.profileEmail)));
        assertEquals("Acct " + phone, text(a, R.id.profileName));
        assertEquals(phone, text(a, R.id.profilePhone));
        // Only the name is changed, and the backend must then hold the new one.
        type(a, R.id.profileName, "Renamed");
        click(a, R.id.flProfileSave);
        waitForToast("Profile saved");
        assertEquals("Renamed", customer(email).get("name"));

        // Back goes to the account menu, which holds the Change Password row.
        a.onBackPressed();
        click(a, R.id.llChangePassword);
        // Empty and mismatched fields are reported in order before any request is sent: current,
        // new, confirm, then the match.
        assertEquals("Enter current Password", toastOf(a, R.id.flChangePassword));
        type(a, R.id.etChangeCurrentPassword, "bad");
        assertEquals("Enter new Password", toastOf(a, R.id.flChangePassword));
        type(a, R.id.etNewPassword, "new456");
        assertEquals("Enter confirm Password", toastOf(a, R.id.flChangePassword));
        type(a, R.id.etConfirmPassword, "new457");
        assertEquals("Both password doesn't match.", toastOf(a, R.id.flChangePassword));
        type(a, R.id.etConfirmPassword, "new456");
        click(a, R.id.flChangePassword);
        // A wrong current password passes the form checks and is refused in the reply.
        waitForToast("Current password is wrong");
        type(a, R.id.etChangeCurrentPassword, "old123");
        click(a, R.id.flChangePassword);
        waitForToast("Password changed");
        assertEquals("new456", customer(email).get("password"));
    }

    @Test
    public void logOutFromMoreRestartsLoggedOut() {
        // Starts the app logged in as the demo customer.
        loginAs("1", "demo@example.com", "demo123");
        MainActivity a = startApp();
        TabLayout tabs = a.findViewById(R.id.bottom_tab_layout);
        tabs.getTabAt(4).select();
        View logout = shown(a).requireView().findViewById(R.id.tvLogout);
        assertTrue(logout.isShown());
        click(logout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirms the log-out dialog with its positive button.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("successfully logged out", ShadowToast.getTextOfLatestToast());
        assertFalse(AppUtils.INSTANCE.isLogin(ctx()));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The app restarts itself with CLEAR_TASK, so no screen of the logged-in session stays
        // below the new one.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void loggingInFromAddNewAddressReturnsToTheBookingScreen() {
        MainActivity a = startApp();
        click(a, R.id.rlMakeAnOrder);
        click(a, R.id.btnAddNewAddress);
        // With no login, Add New Address opens the login screen first.
        assertTrue(shown(a) instanceof LoginFragment);
        type(a, R.id.loginEmail, "demo@example.com");
        type(a, R.id.loginPassword, "demo123");
        click(a, R.id.flButtonLogin);
        // After the login, the booking screen is back on top.
        waitFor(() -> shown(a) instanceof MakeAnOrderFragment);

        // Registering instead: the login and register screens both go.
        logOut();
        click(a, R.id.btnAddNewAddress);
        click(a, R.id.tvRegisterNow);
        String phone = "5" + (System.nanoTime() % 10000000);
        int[] fields = {R.id.registerName, R.id.registerEmail, R.id.registerPhone, R.id.registerPassword,
                R.id.reEnterRegisterPassword};
        String[] values = {"Back User", "back" + phone + "@example.com", phone, "pw", "pw"};
        for (int i = 0; i < fields.length; i++) type(a, fields[i], values[i]);
        clickAndWait(a, R.id.btnSendOTP);
        type(a, R.id.otp_view, backend.lastCode(phone));
        click(a, R.id.cbUserAgreement);
        click(a, R.id.flButtonRegister);
        // Both the login and register screens are gone, so the booking screen is on top again.
        waitFor(() -> shown(a) instanceof MakeAnOrderFragment);
        assertTrue(AppUtils.INSTANCE.isLogin(ctx()));
    }

    @Test
    public void accountRepliesAfterLeavingDoNotCrash() throws IOException {
        String phone = "4" + (System.nanoTime() % 10000000);
        String email = "gone" + phone + "@example.com";
        loginAs(HistoryJobsTest.newCustomer(email, phone, "old123"), email, "old123");
        MainActivity a = startApp();
        click(a, R.id.ivLogin);
        // Each call pairs an action that sends the named request with a back press that leaves the
        // screen, and the app must keep running when the reply arrives.
        replyAfterLeaving("App_Customer_profile", () -> click(a, R.id.llMyPersonalInfo), () -> MainActivityTest.back(a));
        // The profile is opened again and the test waits for it to load, so the save below sends a
        // loaded form.
        click(a, R.id.llMyPersonalInfo);
        waitFor(() -> email.equals(text(a, R.id.profileEmail)));
        replyAfterLeaving("App_customer_save_profile", () -> click(a, R.id.flProfileSave), () -> MainActivityTest.back(a));
        // The whole form is filled so that it passes its checks and the request is sent.
        replyAfterLeaving("App_customer_change_password", () -> {
            click(a, R.id.llChangePassword);
            type(a, R.id.etChangeCurrentPassword, "old123");
            type(a, R.id.etNewPassword, "new456");
            type(a, R.id.etConfirmPassword, "new456");
            click(a, R.id.flChangePassword);
        }, () -> MainActivityTest.back(a));
    }

    @Test
    public void signInRepliesAfterLeavingDoNotCrash() {
        String phone = "3" + (System.nanoTime() % 10000000);
        MainActivity a = startApp();
        // The booking screen is the starting point. Each action below reopens the login screen
        // through Add New Address, because the previous back press closed it.
        click(a, R.id.rlMakeAnOrder);
        replyAfterLeaving("App_login", () -> {
            click(a, R.id.btnAddNewAddress);
            type(a, R.id.loginEmail, "demo@example.com");
            type(a, R.id.loginPassword, "demo123");
            click(a, R.id.flButtonLogin);
        }, () -> MainActivityTest.back(a));
        replyAfterLeaving("App_Fb_login", () -> {
            click(a, R.id.btnAddNewAddress);
            ((LoginFragment) shown(a)).loginWithFacebook$gogarages("fb-99", "Gone User", "f" + phone + "@example.com", "");
        }, () -> MainActivityTest.back(a));
        replyAfterLeaving("App_forgot_Password", () -> {
            click(a, R.id.btnAddNewAddress);
            click(a, R.id.tvForgotPassword);
            type(a, R.id.etForgotEmail, "nobody@example.com");
            click(a, R.id.flButtonForgotSubmit);
        }, () -> MainActivityTest.back(a));
        // Register is opened and the phone typed before Send OTP, since an empty number is refused
        // with a toast.
        click(a, R.id.tvRegisterNow);
        type(a, R.id.registerPhone, phone);
        replyAfterLeaving("App_send_reg_otp", () -> click(a, R.id.btnSendOTP), () -> MainActivityTest.back(a));
        replyAfterLeaving("App_create_new_customer", () -> {
            click(a, R.id.tvRegisterNow);
            int[] fields = {R.id.registerName, R.id.registerEmail, R.id.registerPhone, R.id.registerPassword,
                    R.id.reEnterRegisterPassword, R.id.otp_view};
            // All five fields, the code and the agreement box are filled, so the form's checks let
            // the create request go out.
            String[] values = {"Gone User", "r" + phone + "@example.com", phone, "pw", "pw", "1234"};
            for (int i = 0; i < fields.length; i++) type(a, fields[i], values[i]);
            click(a, R.id.cbUserAgreement);
            click(a, R.id.flButtonRegister);
        }, () -> MainActivityTest.back(a));
    }

}
