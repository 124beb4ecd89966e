/*
 * Drives the sign-in screen end to end under Robolectric against the stub server whose files live
 * under state. Most tests type an address and tap Next with next(), then type a password and tap
 * Sign in with signInWith(). They then check which activity was started, what message line or
 * dialog shows, or what the stub server wrote into state. Background work finishes off the main
 * thread, so results are polled with waitFor, while idle() only drains the main looper. Between
 * sign-ins in one test, app().fnReset() runs before the next launch, so each launch reads the
 * stored history afresh.
 */
package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Adapters.UserHistoryAdapter;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeycorelib.TelnobexUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.Admin;

public class SignInTest extends JobTestBase {

    /** The servers' addresses must be set before the first test's application starts (it reads them in onCreate). */
    @Test
    public void signInOpensTheDashboard() throws Exception {
        String email = account("signin");
        Intent next = signIn(email, PASSWORD);
        assertEquals(ActivityTelnobexDashboard.class.getName(), next.getComponent().getClassName());
        TelnobexApp app = app();
        assertEquals(email, app.mCurrentSelectedIdentity.getEmailId());
        assertTrue(new File(app.getApplicationInfo().dataDir, "telnobex.dat").exists());
        TelnobexDataSource db = new TelnobexDataSource(app);
        assertEquals(email, db.getLastLoggedInUser());
        Cursor history = db.fnGetDbLoginHistory();
        // The -1 survives only when no history row carries this address, so the assertion below
        // also fails when the sign-in was never recorded; when several rows match, the last one
        // read wins.
        int mode = -1;
        while (history.moveToNext()) {
            if (email.equals(history.getString(0))) {
                mode = history.getInt(1);
            }
        }
        history.close();
        assertEquals(0, mode);
        // After the reset, a fresh launch must prefill the last signed-in address from the
        // database and go straight to the password step.
        app.fnReset();
        ActivityAuthentication again = launch(null);
        AutoCompleteTextView address = again.findViewById(R.id.new_email);
        assertEquals(email, address.getText().toString());
        assertTrue(again.findViewById(R.id.password).isShown());
        assertNotNull(((UserHistoryAdapter) address.getAdapter()).fnCheckIsAvailabeAndGet(email));
        final File audit = new File(state, "audit.log");
        // The audit entry is written by the stub server on its own schedule, so the file is polled
        // rather than read once.
        waitFor("the login audit entry", () -> audit.exists()
                && new String(Files.readAllBytes(audit.toPath()), StandardCharsets.UTF_8).contains("LOGIN user=" + email));
    }

    @Test
    public void fingerprintSignsInAtTheLauncherAndOnAnOpenedFile() throws Exception {
        String alice = account("fpalice"), bob = account("fpbob");
        signIn(alice, PASSWORD);
        // The secured file is made while alice is signed in; bob, its recipient, opens it by
        // fingerprint at the end of the test.
        File gxk = OpenSecuredFileTest.secureMail(alice, new TelnobexUser(), bob, "By touch", "<p>hi</p>");
        app().fnReset();
        ShadowFingerprintManager sensor = fingerprintSensor();

        ActivityAuthentication a = launch(null);
        // The launch prefills alice's address from history; changeButton clears it so bob's
        // address can be typed.
        a.findViewById(R.id.changeButton).performClick();
        next(a, bob);
        // Turning the switch on during bob's password sign-in is what enables the fingerprint path
        // on the following launches.
        a.findViewById(R.id.authswitch).performClick();
        assertTrue(((Switch) a.findViewById(R.id.authswitch)).isChecked());
        assertEquals(ActivityTelnobexDashboard.class.getName(), signInWith(a, PASSWORD).getComponent().getClassName());
        app().fnReset();

        a = launch(null);
        TextView touch = a.findViewById(R.id.fp_message);
        assertTrue(touch.isShown());
        assertEquals(app().getString(R.string.login_with_fingerprint_msg), touch.getText().toString());
        // With fingerprint offered, the password field starts empty; sign-in must come from the
        // sensor alone.
        assertEquals("", ((EditText) a.findViewById(R.id.password)).getText().toString());
        sensor.authenticationFails();
        idle();
        assertEquals("Authentication failed, Please try again", ShadowToast.getTextOfLatestToast());
        // Drains every started intent and allows only ones without a component, so a failed touch
        // must not open any screen.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }
        assertFalse(a.isFinishing());
        sensor.authenticationSucceeds();
        assertEquals(ActivityTelnobexDashboard.class.getName(), nextScreen(a).getComponent().getClassName());
        assertEquals(bob, app().mCurrentSelectedIdentity.getEmailId());
        app().fnReset();

        // The same sensor also serves the screen opened from a secured file's URI, and a success
        // there reaches the mail with its subject.
        final ActivityAuthenticationIntentFilter f = OpenSecuredFileTest.open(Uri.fromFile(gxk));
        waitFor("the fingerprint message", () -> f.findViewById(R.id.fp_message).isShown());
        sensor.authenticationSucceeds();
        assertEquals("By touch", nextScreen(f).getStringExtra("Subject"));
    }

    @Test
    public void signInStartedToWriteOpensTheComposer() throws Exception {
        // The ShowEmailWriter extra set to MODE_EMAIL_WRITER makes a successful sign-in open the
        // composer instead of the dashboard.
        ActivityAuthentication a = launch(new Intent(app(), ActivityAuthentication.class).putExtra("ShowEmailWriter", TelnobexApp.MODE_EMAIL_WRITER));
        next(a, account("towrite"));
        assertEquals(ActivityEmailComposer.class.getName(), signInWith(a, PASSWORD).getComponent().getClassName());
    }

    @Test
    public void theAppEndedWhileTheAddressIsLookedUpComesBackToSignIn() throws Exception {
        String email = account("restored");
        ActivityController<ActivityAuthentication> c = Robolectric.buildActivity(ActivityAuthentication.class).setup();
        ((EditText) c.get().findViewById(R.id.new_email)).setText(email);
        c.get().findViewById(R.id.nextButton).performClick();
        // Forces the lookup fragment to be added now, so its state is part of the bundle saved on
        // the next line.
        c.get().getSupportFragmentManager().executePendingTransactions();
        Bundle saved = new Bundle();
        c.saveInstanceState(saved).pause().stop().destroy();

        // Rebuilding from the saved bundle recreates the pending "newLogintask" lookup; the test
        // waits until that restored task has removed itself before using the screen.
        final ActivityAuthentication a = Robolectric.buildActivity(ActivityAuthentication.class).setup(saved).get();
        waitFor("the restored lookup to end", () -> a.getSupportFragmentManager().findFragmentByTag("newLogintask") == null);
        a.findViewById(R.id.changeButton).performClick();
        next(a, email);
        assertEquals(ActivityTelnobexDashboard.class.getName(), signInWith(a, PASSWORD).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndUnknownAddressAreRefused() throws Exception {
        ActivityAuthentication a = launch(null);
        next(a, account("wrongpwd"));
        // A wrong password returns null from signInWith, leaves the failure message shown and
        // clears the password field.
        assertNull(signInWith(a, "not-" + PASSWORD));
        assertEquals(app().getString(R.string.authentication_failure_error_msg), message(a));
        assertEquals("", ((EditText) a.findViewById(R.id.password)).getText().toString());

        a = launch(null);
        a.findViewById(R.id.changeButton).performClick();
        next(a, "nobody@sample-host.example");
        assertNull(signInWith(a, PASSWORD));
        // The wording for an unknown address is not fixed here; only that some message is shown.
        assertFalse(message(a).isEmpty());
    }

    @Test
    public void emptyFieldsAreRefusedWithoutAskingTheServer() throws Exception {
        ActivityAuthentication a = launch(null);
        // With an empty address, Next sets a field error and never adds the "newLogintask" lookup
        // fragment.
        a.findViewById(R.id.nextButton).performClick();
        idle();
        assertEquals("Please enter valid email id", ((EditText) a.findViewById(R.id.new_email)).getError().toString());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("newLogintask"));

        next(a, account("emptypwd"));
        a.findViewById(R.id.imageButtonSignIn).performClick();
        idle();
        assertEquals(app().getString(R.string.error_field_required), ((EditText) a.findViewById(R.id.password)).getError().toString());
        // Likewise an empty password is caught locally: no "task" fragment is added.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("task"));
    }

    @Test
    public void withoutNetworkOnlyAnAddressFromTheHistorySignsIn() throws Exception {
        String email = account("offline");
        signIn(email, PASSWORD);
        app().fnReset();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection for the rest of this test.
        shadowOf(cm).setActiveNetworkInfo(null);

        ActivityAuthentication a = launch(null);
        a.findViewById(R.id.changeButton).performClick();
        // An address not in the local history cannot be looked up offline, so only the connection
        // message appears.
        next(a, "someone-else@sample-host.example");
        assertEquals("Please make sure you are connected to internet and try again", message(a));

        a.findViewById(R.id.changeButton).performClick();
        next(a, email);
        // a wrong password that the stored key still decrypts with valid padding is refused
        byte[] key = android.util.Base64.decode(ComposeAndSendTest.identity(email).getProperty("privEncSensi"), android.util.Base64.DEFAULT);
        String wrong = "wrong";
        // Tries "wrong", "wrong0", "wrong1" and so on until AESDecryptForSensi returns non-null.
        // That candidate passes decryption, so its refusal must come from a later check. The loop
        // has no upper bound.
        for (int i = 0; new KSecure(app()).AESDecryptForSensi(key, wrong) == null; i++) wrong = "wrong" + i;
        assertNull(signInWith(a, wrong));
        assertEquals(app().getString(R.string.authentication_failure_error_msg), message(a));
        // The right password then still signs in offline from the stored key.
        assertEquals(ActivityTelnobexDashboard.class.getName(), signInWith(a, PASSWORD).getComponent().getClassName());
    }

    @Test
    public void adSignInWithTheDirectoryLogin() throws Exception {
        String email = account("ad");
        // The stub server is set to directory login ("auth_mode" "1") for this account, expecting
        // the login "ad-user".
        Admin.set(state, email, "auth_mode", "1");
        Admin.set(state, email, "ad.login", "ad-user");
        ActivityAuthentication a = launch(null);
        next(a, email);
        // In this mode the address step also shows the R.id.email login field beside the password.
        assertTrue(a.findViewById(R.id.email).isShown());
        ((EditText) a.findViewById(R.id.email)).setText("ad-user");
        assertEquals(ActivityTelnobexDashboard.class.getName(), signInWith(a, PASSWORD).getComponent().getClassName());
    }

    @Test
    public void oktaSignInWithTheOktaLogin() throws Exception {
        String email = account("okta");
        // With "auth_mode" "2" the login typed in R.id.email is checked against "okta.login"; a
        // mismatch gets the server's message and the same screen stays usable for a second try.
        Admin.set(state, email, "auth_mode", "2");
        Admin.set(state, email, "okta.login", "okta-user");
        ActivityAuthentication a = launch(null);
        next(a, email);
        ((EditText) a.findViewById(R.id.email)).setText("someone");
        assertNull(signInWith(a, PASSWORD));
        assertEquals("Invalid user name or password.", message(a));

        ((EditText) a.findViewById(R.id.email)).setText("okta-user");
        assertEquals(ActivityTelnobexDashboard.class.getName(), signInWith(a, PASSWORD).getComponent().getClassName());
    }

    @Test
    public void yotiWithoutTheYotiAppLeadsToTheStore() throws Exception {
        ActivityAuthentication a = launch(null);
        a.findViewById(R.id.buttonClickYoti).performClick();
        idle();
        assertEquals("Please install YOTI app.", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(a).getNextStartedActivity();
        // Skips started intents that carry no data URI. If none has one, store ends up null and
        // the assertion below fails.
        while (store != null && store.getData() == null) {
            store = shadowOf(a).getNextStartedActivity();
        }
        assertEquals("market://details?id=com.yoti.mobile.android.live", store.getDataString());
    }

    @Test
    public void twoFactorByAuthenticatorSendsThePairedDevicesCode() throws Exception {
        String email = account("totp");
        // For the "app" method the stub returns the QR text that pairs a device.
        String qr = Admin.enableTwoFactor(state, email, "app", null);
        ActivityAuthentication a = launch(null);
        next(a, email);
        // pair this device on the two-step screen by scanning the account's QR code
        a.findViewById(R.id.buttonAuthenticateTwoStepPass).performClick();
        Activity twoStep = Robolectric.buildActivity(ActivityTwoFactorAuthentication.class, nextScreen(a)).setup().get();
        // Hands the two-step screen a successful scan result carrying the QR text, as a scanner
        // would return it.
        shadowOf(twoStep).callOnActivityResult(0x0000c0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        final File pairing = new File(state, "pairing/" + email);
        // Pairing is done when the stub has written exactly one entry under pairing/<email>.
        waitFor("the pairing on the server", () -> pairing.isDirectory() && pairing.list().length == 1);
        twoStep.finish();

        ((EditText) a.findViewById(R.id.password)).setText(PASSWORD);
        a.findViewById(R.id.imageButtonSignIn).performClick();
        // the paired device fills in its own code and sends it: the code is checked and the dashboard opens
        assertEquals(ActivityTelnobexDashboard.class.getName(), nextScreen(a).getComponent().getClassName());
        // With a paired device the title tells the user that this device supplies the code, and
        // the code entry layout stays hidden.
        assertEquals(app().getString(R.string.title_msg_2fs_device_current), ((TextView) a.findViewById(R.id.tv_title_msg)).getText().toString());
        assertFalse(a.findViewById(R.id.otpLayout).isShown());
    }

    @Test
    public void twoFactorBySmsSendsTheCode() throws Exception {
        String email = account("sms");
        // For SMS the stub writes the code it would send into sms/<email>.txt.
        Admin.enableTwoFactor(state, email, "sms", "+441234567890");
        ActivityAuthentication a = launch(null);
        next(a, email);
        ((EditText) a.findViewById(R.id.password)).setText(PASSWORD);
        a.findViewById(R.id.imageButtonSignIn).performClick();
        waitFor("the code step", () -> a.findViewById(R.id.otpLayout).isShown());
        // The number is masked to its last four digits: "+441234567890" has 13 characters, so 9
        // asterisks precede "7890".
        assertEquals("*********7890", ((TextView) a.findViewById(R.id.tv_mobno)).getText().toString());
        final File sms = new File(state, "sms/" + email + ".txt");
        waitFor("the SMS", sms::exists);

        ((EditText) a.findViewById(R.id.edt_otp)).setText("123");
        a.findViewById(R.id.ib_next).performClick();
        idle();
        assertEquals("Please enter valid verification code.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String code = new String(Files.readAllBytes(sms.toPath()), StandardCharsets.UTF_8);
        ((EditText) a.findViewById(R.id.edt_otp)).setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        a.findViewById(R.id.ib_next).performClick();
        waitFor("the refusal", () -> "Invalid verification code, please try again.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

        // Skipping leaves the code step and returns to the password layout.
        a.findViewById(R.id.ib_skip).performClick();
        idle();
        assertFalse(a.findViewById(R.id.otpLayout).isShown());
        assertTrue(a.findViewById(R.id.loginLayout).isShown());
        // signing in again sends a new code, which opens the dashboard
        sms.delete();
        ((EditText) a.findViewById(R.id.password)).setText(PASSWORD);
        a.findViewById(R.id.imageButtonSignIn).performClick();
        waitFor("the new SMS", () -> sms.length() == 6);
        ((EditText) a.findViewById(R.id.edt_otp)).setText(new String(Files.readAllBytes(sms.toPath()), StandardCharsets.UTF_8));
        a.findViewById(R.id.ib_next).performClick();
        assertEquals(ActivityTelnobexDashboard.class.getName(), nextScreen(a).getComponent().getClassName());
    }

    @Test
    public void sessionTimeoutSendsTheUserBackToSignIn() throws Exception {
        ActivityTelnobexDashboard d = dashboard(signIn(account("timeout"), PASSWORD));
        // Moving the clock 31 minutes ahead lets the logout tap see an expired session.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        d.findViewById(R.id.buttonLoginLogOut).performClick();
        idle();
        Intent back = nextScreen(d);
        assertEquals(ActivityAuthentication.class.getName(), back.getComponent().getClassName());
        // On timeout the logout button sends the user back to sign-in in relogin mode instead of
        // asking to confirm.
        assertEquals(TelnobexApp.MODE_RELOGIN, back.getIntExtra("ShowEmailWriter", 0));

        final ActivityAuthentication a = launch(back);
        assertEquals(app().getString(R.string.timeout_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((EditText) a.findViewById(R.id.password)).setText(PASSWORD);
        a.findViewById(R.id.imageButtonSignIn).performClick();
        // In relogin mode a correct password closes the sign-in screen.
        waitFor("the sign-in screen to close", a::isFinishing);
        // The app still reports the session as timed out after the relogin.
        assertTrue(app().fnIsSessionTimeout());
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        // Threads alive before the dashboard opens are remembered so the final check only looks at
        // new ones.
        final java.util.Set<Thread> running = Thread.getAllStackTraces().keySet();
        ActivityController<ActivityTelnobexDashboard> dc = MailListAndReaderTest.dashboard(signIn(account("logout"), PASSWORD));
        ActivityTelnobexDashboard d = dc.get();
        // Without a timeout, logging out first asks for confirmation; the positive button
        // completes it.
        d.findViewById(R.id.buttonLoginLogOut).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.lbl_logout_msg), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ActivityAuthentication.class.getName(), nextScreen(d).getComponent().getClassName());
        assertTrue(d.isFinishing());
        // A deliberate logout is not reported as a session timeout.
        assertFalse(app().fnIsSessionTimeout());
        // the closed dashboard's once-a-second refresh ends with it
        dc.pause().stop().destroy();
        // java.util.Timer names its thread "Timer-" plus a number; the wait passes once no such
        // thread started by this test remains.
        waitFor("the dashboard's refresh timer to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Timer-") && !running.contains(t)));
    }

    @Test
    public void signUpRegistersTheAddressAndReturnsToSignIn() throws Exception {
        ActivityAuthentication a = launch(null);
        // A null View is passed to the click handler, which opens the sign-up screen.
        a.onRegisterNew(null);
        ActivityController<ActivitySignUp> sc = Robolectric.buildActivity(ActivitySignUp.class, nextScreen(a)).setup();
        final ActivitySignUp s = sc.get();
        EditText address = s.findViewById(R.id.new_email_id);
        s.onRegisterEmailId(null);
        assertEquals("Please enter your email id", address.getError().toString());

        address.setText("newcomer@sample-host.example");
        s.onRegisterEmailId(null);
        // The result dialog is shown asynchronously through a fragment tagged "dialog1".
        waitFor("the registration result", () -> s.getSupportFragmentManager().findFragmentByTag("dialog1") != null);
        AlertDialog result = (AlertDialog) ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("dialog1")).getDialog();
        assertEquals(app().getString(R.string.success), shadowOf(result).getMessage().toString());
        // The stub server logs each registered address in registrations.log.
        assertTrue(new String(Files.readAllBytes(new File(state, "registrations.log").toPath()), StandardCharsets.UTF_8)
                .contains("newcomer@sample-host.example"));

        // the phone turns while the result is shown; OK then acts on the new screen
        sc.recreate();
        ActivitySignUp turned = sc.get();
        idle();
        // The dialog is looked up again in the recreated activity, since the earlier reference
        // belongs to the destroyed one.
        result = (AlertDialog) ((DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("dialog1")).getDialog();
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The intent started from the turned screen opens sign-in with the new address filled in
        // and the address step showing.
        ActivityAuthentication back = launch(shadowOf(turned).getNextStartedActivity());
        assertEquals("newcomer@sample-host.example", ((EditText) back.findViewById(R.id.new_email)).getText().toString());
        assertTrue(back.findViewById(R.id.nextButton).isShown());
    }

    // ---- helpers

    static TelnobexApp app() {
        // Each test's application is the app's own TelnobexApp subclass, so the cast holds.
        return (TelnobexApp) RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs everything queued on the main looper, such as posted toasts and dialogs. It does
        // not wait for background threads, which is why results from those are polled with
        // waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null intent is accepted and gives a plain launch; the looper is drained so work posted
     * during setup is done.
     */
    static ActivityAuthentication launch(Intent intent) {
        ActivityAuthentication a = Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
        idle();
        return a;
    }

    static ActivityTelnobexDashboard dashboard(Intent intent) {
        // Same as launch, for a dashboard opened by the intent a sign-in returned.
        ActivityTelnobexDashboard d = Robolectric.buildActivity(ActivityTelnobexDashboard.class, intent).setup().get();
        idle();
        return d;
    }

    /** The sign-in message line, "" while hidden. */
    static String message(ActivityAuthentication a) {
        TextView m = a.findViewById(R.id.textViewMessage);
        // Only the line's own visibility is checked, so text left in a hidden line counts as no
        // message.
        return m.getVisibility() == View.VISIBLE ? m.getText().toString() : "";
    }

    /** Types the address and taps Next; waits for the password step or a message. */
    static void next(final ActivityAuthentication a, String email) throws Exception {
        ((EditText) a.findViewById(R.id.new_email)).setText(email);
        a.findViewById(R.id.nextButton).performClick();
        // Either outcome ends the wait, so callers must check which one they got.
        waitFor("the password step or a message", () -> a.findViewById(R.id.password).isShown() || message(a).length() > 0);
    }

    /** Types the password and taps Sign in; returns the screen that opens, or null when a message is shown. */
    static Intent signInWith(final ActivityAuthentication a, String password) throws Exception {
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.imageButtonSignIn).performClick();
        // A one-element array lets the polling lambda hand the opened intent back.
        final Intent[] opened = new Intent[1];
        waitFor("a message or the next screen", () -> {
            Intent i;
            // Drains started intents, skips those without a component, and stops at the first
            // explicit one. Intents queued after it stay for later calls.
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    opened[0] = i;
                    return true;
                }
            }
            // When no screen opened, the wait ends once the message line shows, and the method
            // returns null.
            return message(a).length() > 0;
        });
        return opened[0];
    }
}
