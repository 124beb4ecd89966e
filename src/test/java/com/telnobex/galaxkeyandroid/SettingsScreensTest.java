package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;

import java.io.File;

import stubserver.Admin;

public class SettingsScreensTest extends JobTestBase {

    /** The launcher with the e-mail entered and Next pressed: the password step with its links. */
    private static ActivityAuthentication passwordStep(String email) throws Exception {
        final ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.new_email)).setText(email);
        assertTrue(activity.findViewById(R.id.nextButton).performClick());
        waitFor("the password field", () -> activity.findViewById(R.id.password).isShown());
        return activity;
    }

    private static File pairing(String email) {
        return new File(state, "pairing/" + email.toLowerCase() + "/robolectric0001.properties");
    }

    @Test
    public void twoFactorScanListsThePairedCodeAndDeletesItOnceUnpaired() throws Exception {
        String email = account("tfa1");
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
        assertTrue(pin, totp(secret(email), 0).equals(pin) || totp(secret(email), -1).equals(pin));
        assertEquals(30, ((ProgressBar) row.findViewById(R.id.progressBarOTP)).getMax());

        // still paired on the server: the code stays
        longClickDelete(tfa, list);
        waitFor("the pairing notice", () -> message().contains("will not TURN OFF"));
        assertEquals(1, list.getAdapter().getCount());

        // the pairing removed in the manager: the code goes, from the list and the database
        assertTrue(pairing(email).delete());
        longClickDelete(tfa, list);
        waitFor("the code removed", () -> list.getAdapter().getCount() == 0);
        ActivityTwoFactorAuthentication reopened = Robolectric.buildActivity(ActivityTwoFactorAuthentication.class).setup().get();
        assertEquals(0, ((ListView) reopened.findViewById(R.id.qrdetails_list)).getAdapter().getCount());
    }

    @Test
    public void twoFactorRescanUpdatesTheCodeWithoutListingItTwice() throws Exception {
        String email = account("tfa2");
        ActivityTwoFactorAuthentication tfa = Robolectric.buildActivity(ActivityTwoFactorAuthentication.class).setup().get();
        scan(tfa, Admin.enableTwoFactor(state, email, "app", null));
        ListView list = scan(tfa, Admin.enableTwoFactor(state, email, "app", null));
        assertEquals("Two-factor authentication updated", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        String pin = ((TwoStep) list.getAdapter().getItem(0)).getStrPin();
        assertTrue(pin, totp(secret(email), 0).equals(pin) || totp(secret(email), -1).equals(pin));
    }

    /** Taps +, hands the scanner's text back and waits for the list the pairing task refreshes. */
    private static ListView scan(ActivityTwoFactorAuthentication tfa, String qr) throws Exception {
        final ListView list = tfa.findViewById(R.id.qrdetails_list);
        final android.widget.ListAdapter before = list.getAdapter();
        tfa.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(tfa).getNextStartedActivityForResult();
        shadowOf(tfa).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
        waitFor("the refreshed list", () -> list.getAdapter() != before && list.getChildCount() == list.getAdapter().getCount()
                && !((TwoStep) list.getAdapter().getItem(0)).getStrPin().isEmpty());
        return list;
    }

    private static void longClickDelete(ActivityTwoFactorAuthentication tfa, ListView list) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private static String message() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
    }

    private static String secret(String email) throws Exception {
        java.util.Properties p = new java.util.Properties();
        try (java.io.Reader r = new java.io.FileReader(new File(state, "identities/" + email.toLowerCase() + ".properties"))) {
            p.load(r);
        }
        return p.getProperty("twofa.secret");
    }

    /** RFC 6238 code (HMAC-SHA1, 30 s, 6 digits) of the secret's bytes, step offset from now. */
    private static String totp(String secret, int offset) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
        mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000 + offset).array());
        int o = h[h.length - 1] & 0xf;
        int code = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1000000;
        return String.format("%06d", code);
    }
}
