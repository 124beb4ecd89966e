/*
 * Robolectric tests for three settings screens, run against a stub server seeded through `Admin`
 * and an inherited mail server in `servers`: two-factor code pairing, the About screen and the
 * SMTP account settings. The two-factor tests hand a scanned QR text back through `receiveResult`,
 * wait for the list the pairing task rebuilds, and check the pin it shows against `totp`, which is
 * computed from the secret the server stored. The About tests follow its links and menu items to
 * the intents it starts and to the log files the server received. The SMTP tests fill the form,
 * confirm the test-send dialog and check both the mail that arrived and what a freshly built
 * screen reloads.
 */
package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;
import com.telnobex.galaxkeyandroid.util.SMTPManager;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import stubserver.Admin;

public class SettingsScreensTest extends JobTestBase {

    /**
     * The server keeps one pairing file per lower-cased email, and this fixed file name is the one
     * these tests delete to unpair.
     */
    private static File pairing(String email) {
        return new File(state, "pairing/" + email.toLowerCase() + "/robolectric0001.properties");
    }

    @Test
    public void twoFactorScanListsThePairedCodeAndDeletesItOnceUnpaired() throws Exception {
        String email = account("tfa1");
        // `enableTwoFactor` returns the QR text that the scan step feeds back to the app.
        String qr = Admin.enableTwoFactor(state, email, "app", null);
        ActivityAuthentication login = passwordStep(email);
        assertTrue(login.findViewById(R.id.buttonAuthenticateTwoStepPass).performClick());
        final ActivityTwoFactorAuthentication tfa = Robolectric.buildActivity(ActivityTwoFactorAuthentication.class, nextScreen(login)).setup().get();

        final ListView list = scan(tfa, qr);
        assertTrue(pairing(email).exists());
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        assertEquals("Telnobex : " + email, ((TextView) row.findViewById(R.id.textViewSummary)).getText().toString());
        String pin = ((TextView) row.findViewById(R.id.textViewGenerate)).getText().toString();
        // Both the current and the previous 30-second step are accepted, so a step boundary
        // between the app's computation and the test's does not fail it; for example, the app at
        // step 100 and the test just after, at step 101, still match with offset -1.
        assertTrue(pin, totp(secret(email), 0).equals(pin) || totp(secret(email), -1).equals(pin));
        // A maximum of 30 matches the 30-second period of the code.
        assertEquals(30, ((ProgressBar) row.findViewById(R.id.progressBarOTP)).getMax());

        // still paired on the server: the code stays
        longClickDelete(tfa, list);
        // While the server still has the pairing, the delete only shows a notice and the entry
        // stays.
        waitFor("the pairing notice", () -> message().contains("will not TURN OFF"));
        assertEquals(1, list.getAdapter().getCount());

        // the pairing removed in the manager: the code goes, from the list and the database
        assertTrue(pairing(email).delete());
        longClickDelete(tfa, list);
        waitFor("the code removed", () -> list.getAdapter().getCount() == 0);
        // An activity built without an intent reloads from the database, so an empty list shows
        // the removal was stored, not just shown.
        ActivityTwoFactorAuthentication reopened = Robolectric.buildActivity(ActivityTwoFactorAuthentication.class).setup().get();
        assertEquals(0, ((ListView) reopened.findViewById(R.id.qrdetails_list)).getAdapter().getCount());
    }

    @Test
    public void twoFactorRescanUpdatesTheCodeWithoutListingItTwice() throws Exception {
        String email = account("tfa2");
        ActivityTwoFactorAuthentication tfa = Robolectric.buildActivity(ActivityTwoFactorAuthentication.class).setup().get();
        scan(tfa, Admin.enableTwoFactor(state, email, "app", null));
        // Scanning a second QR for the same account updates the existing entry instead of adding
        // one; `secret` reads the newest secret, so the pin must come from the new pairing.
        ListView list = scan(tfa, Admin.enableTwoFactor(state, email, "app", null));
        assertEquals("Two-factor authentication updated", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        String pin = ((TwoStep) list.getAdapter().getItem(0)).getStrPin();
        assertTrue(pin, totp(secret(email), 0).equals(pin) || totp(secret(email), -1).equals(pin));
    }

    @Test
    public void aboutShowsTheVersionAndOpensMapMailDialAndWeb() throws Exception {
        ActivityAbout about = openAbout();
        assertEquals("Version 6.3.7.1", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals("Test", ((TextView) about.findViewById(R.id.textTestORLive)).getText().toString());
        // The links are found by position among the version text's siblings, so children 4, 5 and
        // 6 are the map, mail and phone entries only while the layout keeps that order.
        ViewGroup links = (ViewGroup) about.findViewById(R.id.textViewVersion).getParent();

        links.getChildAt(4).performClick();
        Intent map = shadowOf(about).getNextStartedActivity();
        assertEquals("geo:0,0?q=Head office", map.getData().toString());
        assertEquals("com.google.android.apps.maps", map.getPackage());

        links.getChildAt(5).performClick();
        // The mail and web links start a chooser, so the real intent is read from its
        // `EXTRA_INTENT`.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@sample-host.example", mail.getData().getSchemeSpecificPart());

        links.getChildAt(6).performClick();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+000 000 0000", dial.getData().toString());

        about.findViewById(R.id.tv_supp_url).performClick();
        Intent web = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1/support", web.getData().toString());
    }

    @Test
    public void aboutSendsTheLogFileToTheServer() throws Exception {
        final ActivityAbout about = openAbout();
        shadowOf(about).clickMenuItem(R.id.send_logs_menu);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the confirmation", () -> "Your logs have been sent to support".equals(ShadowToast.getTextOfLatestToast()));
        // With no one signed in the server files logs under the "no login-" prefix; the names are
        // sorted and the last one is read.
        File[] sent = new File(state, "logs").listFiles((dir, name) -> name.startsWith("no login-"));
        Arrays.sort(sent);
        String text = new String(Files.readAllBytes(sent[sent.length - 1].toPath()), "UTF-8");
        // The expected header opens with the sender and the device and app information, and the
        // body carries the screen-click trace.
        assertTrue(text, text.startsWith("From: No Login\nInfo: robolectric, v: 35, No Login"));
        assertTrue(text, text.contains("Clicked ActivityAbout"));
    }

    @Test
    public void aboutOffersTheUpdateOnlyWhenTheListingHasANewerVersion() throws Exception {
        ActivityAbout same = openAbout();
        // The version check runs in the background; waiting for it and then idling delivers its
        // result, so a GONE button really means no update was offered.
        waitForBackgroundTasks("the version check");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, same.findViewById(R.id.updateButton).getVisibility());
        try {
            // A newer listing is published for a fresh About screen, and the `finally` puts the
            // matching version back so other tests see no update.
            Admin.publishVersion(state, "6.3.7.2");
            final ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
            final Button update = about.findViewById(R.id.updateButton);
            waitFor("the update button", () -> update.getVisibility() == View.VISIBLE);
            assertEquals("Update Available 6.3.7.2", update.getText().toString());
            update.performClick();
            assertEquals("market://details?id=com.telnobex.galaxkeyandroid", shadowOf(about).getNextStartedActivity().getData().toString());
        } finally {
            Admin.publishVersion(state, "6.3.7.1");
        }
    }

    @Test
    public void smtpSettingsAreTestedAgainstTheMailServerSavedAndDeleted() throws Exception {
        String email = account("smtp1");
        ActivityEmailClient smtp = openSmtpSettings(email);
        assertEquals(email, ((EditText) smtp.findViewById(R.id.editIdentity)).getText().toString());
        assertEquals(email, ((EditText) smtp.findViewById(R.id.editEmail)).getText().toString());
        // Identity and email are filled from the signed-in account, and the identity field is
        // locked.
        assertFalse(smtp.findViewById(R.id.editIdentity).isEnabled());

        // The port belongs to the test mail server, and a successful test send finishes the screen
        // with the success toast.
        fill(smtp, "127.0.0.1", String.valueOf(servers.getSmtpPort()), "mail-secret");
        save(smtp);
        waitFor("the test mail", () -> smtp.isFinishing());
        assertEquals("Email configuration succeeded", ShadowToast.getTextOfLatestToast());
        MimeMessage sent = lastMailTo(email);
        assertEquals("Android SMTP configuration", sent.getSubject());
        assertEquals(email, ((InternetAddress) sent.getFrom()[0]).getAddress());

        ActivityEmailClient saved = Robolectric.buildActivity(ActivityEmailClient.class).setup().get();
        assertEquals("127.0.0.1", ((EditText) saved.findViewById(R.id.editTextHost)).getText().toString());
        assertEquals(String.valueOf(servers.getSmtpPort()), ((EditText) saved.findViewById(R.id.editTextPort)).getText().toString());
        assertEquals("mail-secret", ((EditText) saved.findViewById(R.id.editPassword)).getText().toString());
        // The sign-in switch comes back checked because a fresh screen saves the default sign-in
        // setting.
        assertTrue(((Switch) saved.findViewById(R.id.swt_isSignIn)).isChecked());

        shadowOf(saved).clickMenuItem(R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting clears the form at once, and a new screen shows the deletion was stored as
        // well.
        assertEquals("", ((EditText) saved.findViewById(R.id.editTextHost)).getText().toString());
        ActivityEmailClient deleted = Robolectric.buildActivity(ActivityEmailClient.class).setup().get();
        assertEquals("", ((EditText) deleted.findViewById(R.id.editTextHost)).getText().toString());
        assertEquals("", ((EditText) deleted.findViewById(R.id.editPassword)).getText().toString());
    }

    @Test
    public void smtpSettingsReopenWithTheSavedSecurityAndSignIn() throws Exception {
        String email = account("smtp2");
        ActivityEmailClient smtp = openSmtpSettings(email);
        Switch signIn = smtp.findViewById(R.id.swt_isSignIn);
        assertTrue("a fresh screen shows the sign-in it saves", signIn.isChecked() && Config.SIGNIN);
        signIn.performClick();
        ((Spinner) smtp.findViewById(R.id.spnSecurityType)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        fill(smtp, "127.0.0.1", String.valueOf(servers.getSmtpPort()), "mail-secret");
        save(smtp);
        waitFor("the test mail", () -> smtp.isFinishing());

        ActivityEmailClient saved = Robolectric.buildActivity(ActivityEmailClient.class).setup().get();
        assertEquals("TLS", ((Spinner) saved.findViewById(R.id.spnSecurityType)).getSelectedItem());
        assertFalse(((Switch) saved.findViewById(R.id.swt_isSignIn)).isChecked());
    }

    @Test
    public void smtpSettingsAreNotSavedWhenFieldsAreMissingOrTheServerIsUnreachable() throws Exception {
        String email = account("smtp3");
        ActivityEmailClient smtp = openSmtpSettings(email);
        // Saving an empty form raises no dialog, so the latest dialog is unchanged and each
        // missing field shows "Required"; the email field is prefilled and has no error.
        Dialog before = ShadowAlertDialog.getLatestDialog();
        shadowOf(smtp).clickMenuItem(R.id.action_save);
        assertEquals(before, ShadowAlertDialog.getLatestDialog());
        assertEquals("Required", ((EditText) smtp.findViewById(R.id.editTextHost)).getError().toString());
        assertEquals("Required", ((EditText) smtp.findViewById(R.id.editTextPort)).getError().toString());
        assertEquals("Required", ((EditText) smtp.findViewById(R.id.editPassword)).getError().toString());
        assertNull(((EditText) smtp.findViewById(R.id.editEmail)).getError());

        // Binding to port 0 and closing at once gives a port with nothing listening, so the test
        // send is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        fill(smtp, "127.0.0.1", String.valueOf(closed.getLocalPort()), "mail-secret");
        save(smtp);
        waitFor("the error", () -> message().startsWith("Invalid settings"));
        assertFalse(smtp.isFinishing());
        // An empty identity shows that nothing was saved after the failed test.
        assertEquals("", new SMTPManager().getIDENTITY(email));
    }

    /** Signs in and opens the dashboard's Settings item. */
    private static ActivityEmailClient openSmtpSettings(String email) throws Exception {
        // The dashboard's Settings menu item leads straight to the SMTP account screen.
        ActivityTelnobexDashboard dashboard = Robolectric.buildActivity(ActivityTelnobexDashboard.class, signIn(email, PASSWORD)).setup().get();
        shadowOf(dashboard).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(ActivityEmailClient.class, nextScreen(dashboard)).setup().get();
    }

    private static void fill(ActivityEmailClient smtp, String host, String port, String password) {
        ((EditText) smtp.findViewById(R.id.editTextHost)).setText(host);
        ((EditText) smtp.findViewById(R.id.editTextPort)).setText(port);
        ((EditText) smtp.findViewById(R.id.editPassword)).setText(password);
    }

    /** Save, then Send in the dialog that asks to test the settings. */
    private static void save(ActivityEmailClient smtp) {
        shadowOf(smtp).clickMenuItem(R.id.action_save);
        // The positive button of the confirmation dialog sends the test mail that saving depends
        // on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static MimeMessage lastMailTo(String email) {
        MimeMessage found = null;
        // The loop keeps the last message received, or null if none arrived.
        for (MimeMessage m : servers.getGreenMail().getReceivedMessagesForDomain(email)) {
            found = m;
        }
        return found;
    }

    /** The launcher's About link, as on a fresh start of the app (the log file in this app's folder). */
    private static ActivityAbout openAbout() throws Exception {
        ActivityAuthentication login = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        // Idling first lets the launcher screen finish its posted start-up work before the link is
        // tapped; child 0 of the bottom layout is the About link.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) login.findViewById(R.id.bottomLayout)).getChildAt(0).performClick();
        return Robolectric.buildActivity(ActivityAbout.class, nextScreen(login)).setup().get();
    }

    /** Taps +, hands the scanner's text back and waits for the list the pairing task refreshes. */
    private static ListView scan(ActivityTwoFactorAuthentication tfa, String qr) throws Exception {
        final ListView list = tfa.findViewById(R.id.qrdetails_list);
        // The old adapter is kept so the wait can tell that the pairing task set a new one, and
        // also wait until every entry has a row and the first pin is filled, rather than reading a
        // stale list.
        final ListAdapter before = list.getAdapter();
        tfa.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(tfa).getNextStartedActivityForResult();
        shadowOf(tfa).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        waitFor("the refreshed list", () -> list.getAdapter() != before && list.getChildCount() == list.getAdapter().getCount()
                && !((TwoStep) list.getAdapter().getItem(0)).getStrPin().isEmpty());
        return list;
    }

    private static void longClickDelete(ActivityTwoFactorAuthentication tfa, ListView list) {
        // The long-click listener is called directly for the first row, and item 0 of the dialog
        // it opens is taken as the delete choice.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no dialog or no message, so the polled predicates
        // can call `contains` and `startsWith` without null checks.
        return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    private static String secret(String email) throws Exception {
        Properties p = new Properties();
        // The secret is the `twofa.secret` value of the server's identity file for the lower-cased
        // email.
        try (Reader r = new FileReader(new File(state, "identities/" + email.toLowerCase() + ".properties"))) {
            p.load(r);
        }
        return p.getProperty("twofa.secret");
    }

    /** RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of the secret's bytes, step offset from now. */
    private static String totp(String secret, int offset) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 + offset).array());
        int o = h[h.length - 1] & 0xf;
        int code = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
        return String.format("%06d", code);
    }
}
