package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.wasabeef.richeditor.RichEditor;

public class ComposeAndSendTest extends JobTestBase {

    /** Signs in, opens the composer from the dashboard as its "write" tile does. */
    private static ActivityEmailComposer openComposer(String sender) throws Exception {
        Intent dashboardIntent = signIn(sender, PASSWORD);
        ActivityTelnobexDashboard dashboard = Robolectric.buildActivity(ActivityTelnobexDashboard.class, dashboardIntent).setup().get();
        dashboard.showEmailWriter(null);
        Intent composerIntent = nextScreen(dashboard);
        assertEquals(ActivityEmailComposer.class.getName(), composerIntent.getComponent().getClassName());
        ActivityEmailComposer composer = Robolectric.buildActivity(ActivityEmailComposer.class, composerIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return composer;
    }

    private static void write(ActivityEmailComposer composer, String to, String subject, String body) {
        ((EditText) composer.findViewById(R.id.To)).setText(to);
        ((EditText) composer.findViewById(R.id.subject)).setText(subject);
        ((RichEditor) composer.findViewById(R.id.editor)).setHtml(body);
    }

    private static AlertDialog waitForDialog(final String title) throws Exception {
        waitFor("the dialog " + title, () -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void writeAndSendThroughTheMailApp() throws Exception {
        String sender = account("compose1");
        String recipient = account("compose1to");
        ActivityEmailComposer composer = openComposer(sender);
        write(composer, recipient, "Quarterly figures", "<p>Hello there</p>");
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_send));
        AlertDialog confirm = waitForDialog(composer.getString(R.string.confirmation));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog warn = waitForDialog(composer.getString(R.string.telnobex));
        System.out.println("WARN " + shadowOf(warn).getMessage());
        warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = null;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("latest dialog " + ShadowAlertDialog.getLatestDialog() + " finishing " + composer.isFinishing());
            next = shadowOf(composer).getNextStartedActivity();
            if (next != null) break;
            Thread.sleep(500);
        }
        System.out.println("NEXT " + next + " " + (next == null ? "" : next.getExtras()));
        assertNotNull(next);
    }
}
