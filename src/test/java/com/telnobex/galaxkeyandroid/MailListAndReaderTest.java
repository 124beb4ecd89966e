/*
 * Robolectric tests that drive the app's dashboard, its inbox and sent lists and the mail reader
 * against the stub server whose state directory the tests read and write. Each test signs in a
 * sender, secures a mail with the app's own GXKFileHandler in secureOnly, and uploads the sender's
 * copy with upload. It then signs in the recipient with switchTo and follows the app's screens:
 * openList for a list, then openMail from a row through ActivityAuthenticationIntentFilter to
 * ActivityEmailReader. The helpers share the TelnobexApp instance, its signed-in identity and the
 * main looper, which they idle after every UI step so that posted work runs before the next
 * assertion.
 */
package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.telnobex.galaxkeyandroid.Fragments.SecondaryPwdFragment;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.ServicePoint;
import com.telnobex.galaxkeycorelib.GXK;
import com.telnobex.galaxkeycorelib.SecuredDocument;
import com.telnobex.galaxkeycorelib.Symm;
import com.telnobex.galaxkeycorelib.TelnobexUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import stubserver.Admin;

/** The dashboard, the inbox and sent lists, opening and reading a mail. */
public class MailListAndReaderTest extends JobTestBase {

    // ---------------------------------------------------------------- jobs

    @Test
    public void dashboardShowsTheSignedInUserSwitchesListsAndLogsOut() throws Exception {
        String me = account("j10dash");
        ActivityTelnobexDashboard d = dashboard(signInAs(me)).get();
        RecyclerView tiles = d.findViewById(R.id.recy_grid_list);
        // The grid has five tiles; tile 1 opens the mail lists (openList relies on it) and tile 4
        // is the logout tile that the end of this test taps.
        assertEquals(5, tiles.getAdapter().getItemCount());
        assertEquals("Logged in as " + me, text(d, R.id.textViewWelcome));
        assertEquals(me, d.getSupportActionBar().getSubtitle());
        assertEquals("Logout", text(d, R.id.buttonLoginLogOut));

        // Tile 1 shows a chooser with two items, Inbox at 0 and Sent Items at 1, the same order
        // openList's which argument uses.
        tap(tiles, 1);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Inbox", chooser.getListView().getAdapter().getItem(0));
        assertEquals("Sent Items", chooser.getListView().getAdapter().getItem(1));
        shadowOf(chooser).clickOnItem(1);
        // The chosen list arrives as a fragment transaction posted to the main looper, so the
        // frame is only shown after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sent Items", d.getTitle().toString());
        assertTrue(d.findViewById(R.id.frame).isShown());
        // The list loads in the background; the refresh spinner turning off is the only visible
        // sign that loading has ended.
        waitFor("the sent list", () -> !((SwipeRefreshLayout) d.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        // A new account has sent nothing, so the empty-list view is shown instead of rows.
        assertTrue(d.findViewById(R.id.tv_noRecord).isShown());
        // Back first pops the list fragment and hides its frame, leaving the dashboard itself
        // open.
        d.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.findViewById(R.id.frame).isShown());

        // setOnline broadcasts the connectivity change, and the dashboard reacts to it by queuing
        // its snackbar and, when back online, by dismissing it.
        setOnline(false);
        assertTrue(d.snackbar.isShownOrQueued());
        assertEquals("No internet connection", ((TextView) d.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString());
        setOnline(true);
        assertFalse(d.snackbar.isShownOrQueued());

        // The logout tile asks for confirmation; only the positive button signs out, finishes the
        // dashboard and starts the sign-in screen.
        tap(tiles, 4);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivityAuthentication.class.getName(), ourNext(d).getComponent().getClassName());
        assertTrue(d.isFinishing());
        assertFalse(app().fnIsSessionTimeout());
    }

    @Test
    public void mailFromAnotherAccountReachesTheInboxAndOpens() throws Exception {
        // Three accounts let the reader's From, To and CC fields each be checked against a
        // different address.
        String alice = account("j10from"), bob = account("j10to"), carol = account("j10cc");
        signInAs(alice);
        Mail mail = new Mail(alice, bob);
        mail.cc.add(carol);
        mail.subject = "Hello Bob";
        mail.html = "<p>Hi <b>Bob</b></p>";
        // Secured and uploaded while alice is signed in, so the server keeps it as her sent mail
        // addressed to bob and carol.
        String gxkid = secureAndUpload(mail);

        // switchTo ends alice's session and signs bob in, so the dashboard built from the returned
        // intent is his.
        ActivityTelnobexDashboard d = dashboard(switchTo(bob)).get();
        RecyclerView list = openList(d, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = row(list, 0);
        assertEquals(alice, ((TextView) row.findViewById(R.id.tv_from)).getText().toString());
        assertEquals("Hello Bob", ((TextView) row.findViewById(R.id.tv_subject)).getText().toString());
        // Each row the list loads is also written to SQLite under the INBOX folder for the
        // signed-in user.
        assertEquals(1, storedRows("INBOX"));

        ActivityEmailReader r = openMail(d, list, 0);
        assertEquals(alice, text(r, R.id.from));
        assertEquals(bob, text(r, R.id.To));
        assertEquals(carol, text(r, R.id.cc));
        assertEquals("Hello Bob", text(r, R.id.subject));
        // The mail has no attachment part, so the attachment button stays hidden.
        assertFalse(r.findViewById(R.id.attachmentButton).isShown());
        // The reader writes the HTML body to dataDir/telnobex.html and loads it in the WebView by
        // a file URL instead of as a string.
        File html = new File(r.getApplicationInfo().dataDir, "telnobex.html");
        assertEquals("file://" + html.getPath(), shadowOf((WebView) r.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("<p>Hi <b>Bob</b></p>", new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_8));
        // The downloaded .gxk is cached on external storage under
        // TelnobexRestoredFile/GXKFileHandler, named by its gxk id.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "TelnobexRestoredFile/GXKFileHandler/" + gxkid + ".gxk").exists());
        // The server appends the OPEN entry to audit.log asynchronously, so the test polls the
        // file instead of reading it once.
        waitFor("the OPEN audit entry", () -> read(new File(state, "audit.log")).contains("OPEN user=" + bob));

        // opened from the list, Back only closes the reader
        r.onBackPressed();
        assertTrue(r.isFinishing());
        // ourNext returning null means no other screen of the app, such as the dashboard, was
        // started.
        assertNull(ourNext(r));
    }

    @Test
    public void inboxPagesSearchesRefreshesAndKeepsItsRowsOffline() throws Exception {
        String alice = account("j10pages"), bob = account("j10pager");
        signInAs(alice);
        // One mail secured and uploaded the normal way; the loop below reuses its file for 21
        // further uploads.
        String first = secureAndUpload(new Mail(alice, bob));
        File secured = new File(app().getApplicationInfo().dataDir, first + ".gxk");
        // Each copy gets a fresh random file name, so the server lists it as its own row: 1 + 21 =
        // 22 rows.
        for (int i = 0; i < 21; i++) {
            File copy = new File(secured.getParent(), UUID.randomUUID() + ".gxk");
            Files.copy(secured.toPath(), copy.toPath());
            upload(copy, alice);
        }

        ActivityTelnobexDashboard d = dashboard(switchTo(bob)).get();
        RecyclerView list = openList(d, 0);
        // A page holds 20 rows, so 22 mails give a full first page and a second page of 2.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(20, storedRows("INBOX"));
        // Scrolling to the last row of the first page makes the list ask for the next page.
        list.scrollToPosition(19);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 22);
        assertEquals(22, storedRows("INBOX"));

        EditText search = d.findViewById(R.id.inputSearch);
        // The search filters the loaded rows as the text changes, without a reload, so the count
        // changes at once.
        search.setText("nothing like it");
        assertEquals(0, list.getAdapter().getItemCount());
        // The first six characters of alice's address match the sender of every one of the 22
        // rows.
        search.setText(alice.substring(0, 6));
        assertEquals(22, list.getAdapter().getItemCount());
        search.setText("");

        // A newer mail arrives while bob's list is on screen; the signed-in user switches without
        // rebuilding bob's dashboard.
        switchTo(alice);
        Mail late = new Mail(alice, bob);
        late.subject = "Late news";
        secureAndUpload(late);
        switchTo(bob);
        // back at the top of the list, pulled down
        list.scrollToPosition(0);
        SwipeRefreshLayout sw = d.findViewById(R.id.swipeRefreshLayout);
        pullDown(sw);
        waitFor("the refresh", () -> !sw.isRefreshing());
        // A refresh reloads only the first page of 20, newest first, so the late mail is row 0.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Late news", ((TextView) row(list, 0).findViewById(R.id.tv_subject)).getText().toString());

        // A refresh can start another page load; the test waits for the "more" progress bar to go
        // before it counts the stored rows.
        waitFor("paging to settle", () -> !d.findViewById(R.id.progressBarMore).isShown());
        int kept = storedRows("INBOX");
        // After the refresh the stored rows equal the shown rows, so the refresh replaced the
        // stored page instead of adding to it.
        assertEquals(list.getAdapter().getItemCount(), kept);

        // Going offline clears the app's static connection flag, and the open Inbox fragment shows
        // its own snackbar.
        setOnline(false);
        assertFalse(TelnobexApp.isConnection);
        // The inbox list is the fragment tagged "Inbox", of type ActivityEmails, which owns the
        // snackbar being checked.
        ActivityEmails inbox = (ActivityEmails) d.getSupportFragmentManager().findFragmentByTag("Inbox");
        assertEquals("No internet connection", ((TextView) inbox.snackbar.getView().findViewById(R.id.snackbar_text)).getText().toString());
        assertTrue(inbox.getView().findViewById(R.id.coordinatorLayout).isShown());
        // Closing and reopening the list offline must serve the rows kept in SQLite, the same
        // count as before.
        d.onBackPressed();
        RecyclerView offline = openList(d, 0);
        assertEquals(kept, offline.getAdapter().getItemCount());
        setOnline(true);
        assertTrue(TelnobexApp.isConnection);
        // Back online, the coordinator layout that holds the offline snackbar is hidden again.
        assertFalse(d.findViewById(R.id.coordinatorLayout).isShown());
    }

    @Test
    public void cloudMailIsDownloadedFromS3() throws Exception {
        String alice = account("j10cloud"), bob = account("j10cloudto");
        // cloudMail leaves the mail only in alice's S3 bucket, so bob's list must find it there
        // and download it.
        ActivityTelnobexDashboard d = cloudMail(alice, bob).get();
        RecyclerView list = openList(d, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        ActivityEmailReader r = openMail(d, list, 0);
        assertEquals("From the cloud", text(r, R.id.subject));
        assertEquals(alice, text(r, R.id.from));
    }

    @Test
    public void aTurnWhileACloudMailDownloadsStillOpensIt() throws Exception {
        ActivityController<ActivityTelnobexDashboard> dc = cloudMail(account("j10cloudturn"), account("j10cloudturnto"));
        // Tapping the row starts the cloud download, and the dashboard is recreated, as on a
        // rotation, while it runs.
        tap(openList(dc.get(), 0), 0);
        dc.recreate();
        // The download's result still starts ActivityAuthenticationIntentFilter, taken here from
        // the recreated dashboard instance.
        assertEquals(ActivityAuthenticationIntentFilter.class.getName(), nextScreen(dc.get()).getComponent().getClassName());
    }

    /** A mail from alice kept only in her cloud store; returns bob's dashboard. */
    private static ActivityController<ActivityTelnobexDashboard> cloudMail(String alice, String bob) throws Exception {
        // The server switches alice to cloud storage before she signs in, so the identity loaded
        // at sign-in carries that mode.
        Admin.set(state, alice, "store_mode", "cloud");
        signInAs(alice);
        KIdentity me = app().mCurrentSelectedIdentity;
        assertEquals("cloud", me.getStoreGSSFiles());
        Mail mail = new Mail(alice, bob);
        mail.subject = "From the cloud";
        // Secured but not uploaded to the appliance; the only stored copy is the S3 object put
        // below.
        File gxk = new File(app().getApplicationInfo().dataDir, secureOnly(mail) + ".gxk");
        // the sender's sent copy in the identity's bucket, as the composer's GXKFileUploadTask
        // stores it in cloud mode (credentials decrypted with the key the lists use for them)
        Symm symm = new Symm();
        // The identity holds its S3 login id and password Base64-encoded and AES-encrypted; they
        // are decrypted here with the same key string the lists use.
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(
                new String(symm.AESDecrypt(com.amazonaws.util.Base64.decode(me.getAwsLoginId()), "AES_KEY_PLACEHOLDER")),
                new String(symm.AESDecrypt(com.amazonaws.util.Base64.decode(me.getAwsPassword()), "AES_KEY_PLACEHOLDER"))));
        // The client gets the endpoint the app applies to its own S3 clients, so the object lands
        // where the app reads.
        ServicePoint.fnApplyS3Endpoint(s3);
        // The object key is sender/Emails/<gxk id>.gxk in the identity's bucket.
        s3.putObject(me.getBucket(), alice + "/Emails/" + gxk.getName(), gxk);
        return dashboard(switchTo(bob));
    }

    @Test
    public void readerRepliesAndForwardsOnlyWithTheSendersPermission() throws Exception {
        String alice = account("j10rms"), bob = account("j10rmsto"), carol = account("j10rmscc");
        signInAs(alice);
        Mail noForward = new Mail(alice, bob);
        noForward.cc.add(carol);
        noForward.subject = "Do not forward";
        // The block-forward mode is set on every recipient, carol included, and passed to
        // SecureDocument.
        noForward.brf = GXK.MODE_BLOCK_FORWARD;
        // The classification becomes the x-telnobex_classify header and should reach the reply
        // intent.
        noForward.classification = "Confidential";
        secureAndUpload(noForward);
        Mail noReply = new Mail(alice, bob);
        noReply.subject = "Do not reply";
        noReply.brf = GXK.MODE_BLOCK_REPLY;
        secureAndUpload(noReply);

        ActivityTelnobexDashboard d = dashboard(switchTo(bob)).get();
        RecyclerView list = openList(d, 0);
        // Row 0 is the newest mail; "Do not reply" was secured second, so it comes first and "Do
        // not forward" is row 1.
        ActivityEmailReader blocked = openMail(d, list, 0);
        assertEquals("Do not reply", text(blocked, R.id.subject));
        // Reply on a reply-blocked mail only shows a message dialog; no composer is started.
        shadowOf(blocked).clickMenuItem(R.id.action_reply);
        assertEquals("The sender does not allow replies to this email.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ourNext(blocked));

        ActivityEmailReader r = openMail(d, list, 1);
        shadowOf(r).clickMenuItem(R.id.action_reply);
        Intent reply = ourNext(r);
        assertEquals(ActivityEmailComposer.class.getName(), reply.getComponent().getClassName());
        // ForwordReplyReplyAll selects the composer mode: 0 for reply, 1 for reply all and 2 for
        // forward, as the three checks here show.
        assertEquals(0, reply.getIntExtra("ForwordReplyReplyAll", -1));
        assertEquals(alice, reply.getStringExtra("From"));
        assertEquals("Confidential", reply.getStringExtra("Classification"));
        shadowOf(r).clickMenuItem(R.id.action_replyall);
        Intent replyAll = ourNext(r);
        assertEquals(1, replyAll.getIntExtra("ForwordReplyReplyAll", -1));
        assertEquals(carol, replyAll.getStringExtra("CC"));

        // Forward on a forward-blocked mail asks the server first; once the "Forward blocked"
        // dialog appears, its positive button opens a request form.
        shadowOf(r).clickMenuItem(R.id.action_forword);
        waitFor("the forward check", () -> "Forward blocked".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText recipients = ask.findViewById(R.id.edt_recipients);
        EditText reason = ask.findViewById(R.id.edt_reason);
        // Pressing send with the recipients field empty sets its error and sends nothing.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("This field is required", String.valueOf(recipients.getError()));
        recipients.setText("dave@sample-host.example");
        reason.setText("Dave runs the project");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // The request is stored by the server as a properties file under state/rms; the loop picks
        // the one whose requester is bob.
        waitFor("the request", () -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));
        Properties request = null;
        for (File f : new File(state, "rms").listFiles()) {
            Properties p = new Properties();
            try (FileReader in = new FileReader(f)) {
                p.load(in);
            }
            if (bob.equals(p.getProperty("requester"))) request = p;
        }
        assertEquals("dave@sample-host.example", request.getProperty("emails"));
        assertEquals("Requested", request.getProperty("status"));
        // While the request is still pending, forwarding starts no composer.
        assertNull(ourNext(r));

        // The server approves the request, so the next forward passes its asynchronous check and
        // opens the composer in mode 2.
        Admin.answerRmsRequest(state, request.getProperty("requestid"), true, null);
        shadowOf(r).clickMenuItem(R.id.action_forword);
        final Intent[] started = new Intent[1];
        waitFor("the composer", () -> (started[0] = ourNext(r)) != null);
        Intent forward = started[0];
        assertEquals(ActivityEmailComposer.class.getName(), forward.getComponent().getClassName());
        assertEquals(2, forward.getIntExtra("ForwordReplyReplyAll", -1));
    }

    @Test
    public void readerOpensAndForwardsAttachmentsAndChecksTheSignature() throws Exception {
        String alice = account("j10sign"), bob = account("j10signto"), carol = account("j10signfwd");
        signInAs(alice);
        // A small text file to attach; its contents are checked again after it is opened and after
        // it is forwarded.
        File notes = new File(app().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "some notes".getBytes(StandardCharsets.UTF_8));
        Mail signed = new Mail(alice, bob);
        signed.subject = "Signed";
        signed.attachment = notes;
        signed.sign = true;
        secureAndUpload(signed);
        // A second, plain mail, secured later, becomes row 0, which puts the signed mail at row 1.
        secureAndUpload(new Mail(alice, bob));

        ActivityTelnobexDashboard d = dashboard(switchTo(bob)).get();
        RecyclerView list = openList(d, 0);
        ActivityEmailReader plain = openMail(d, list, 0);
        RoboMenu menu = menu(plain);
        // For an unsigned mail opened by a recipient, neither Verify nor the revoke item is
        // visible.
        assertFalse(menu.findItem(R.id.action_verify).isVisible());
        assertFalse(menu.findItem(R.id.action_revolke).isVisible());

        ActivityEmailReader r = openMail(d, list, 1);
        assertEquals("Signed", text(r, R.id.subject));
        assertTrue(menu(r).findItem(R.id.action_verify).isVisible());
        shadowOf(r).clickMenuItem(R.id.action_verify);
        assertEquals("The digital signature of " + alice + " is valid.", ShadowToast.getTextOfLatestToast());

        // The attachment counter shows the single file part.
        assertEquals("1", text(r, R.id.tv_attch_cnt));
        // Registers an activity that views text/plain, so the app has a handler for the
        // attachment's VIEW intent.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(r.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataType("text/plain");
        shadowOf(r.getPackageManager()).addIntentFilterForActivity(viewer, text);
        r.findViewById(R.id.attachmentButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The attachment button opens a dialog whose list holds the attachment file names.
        ListView attachments = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("notes.txt", attachments.getAdapter().getItem(0));
        // Drains the activities started so far, so that the next intent read comes from the
        // attachment click.
        while (shadowOf(r).getNextStartedActivity() != null) {
        }
        shadowOf(attachments).performItemClick(0);
        Intent view = shadowOf(r).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) view = shadowOf(r).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        Uri uri = view.getData();
        // The attachment is handed out as a content URI from the app's FileProvider, with the file
        // name at the end of the path.
        assertEquals("com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/notes.txt"));
        // Opening the attachment also writes it in plain form to TelnobexRestoredFile on external
        // storage.
        assertEquals("some notes", read(new File(Environment.getExternalStorageDirectory(), "TelnobexRestoredFile/notes.txt")));

        // forwarded after it was opened, the attachment goes with the mail
        shadowOf(r).clickMenuItem(R.id.action_forword);
        // The forward intent is used to build the composer; its attachment should be the one the
        // reader restored.
        ActivityEmailComposer composer = Robolectric.buildActivity(ActivityEmailComposer.class, ourNext(r)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) composer.findViewById(R.id.To)).setText(carol);
        ComposeAndSendTest.send(composer);
        ComposeAndSendTest.click(ComposeAndSendTest.waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);
        // Bob is the sender now: the test waits for the mail stored for him and opens it as carol.
        MimeMessage forwarded = ComposeAndSendTest.open(carol, ComposeAndSendTest.waitForStoredMail(bob)).eml;
        // Part 0 is the body, so part 1 is the forwarded attachment.
        BodyPart attached = ((Multipart) forwarded.getContent()).getBodyPart(1);
        assertEquals("notes.txt", attached.getFileName());
        assertEquals("some notes", new String(attached.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void senderRevokesAMailAndTheRecipientCanNoLongerOpenIt() throws Exception {
        String alice = account("j10revoke"), bob = account("j10revoked");
        signInAs(alice);
        Mail mail = new Mail(alice, bob);
        mail.subject = "To revoke";
        String gxkid = secureAndUpload(mail);
        // the recipient's list, loaded before the revoke
        ActivityTelnobexDashboard bobs = dashboard(switchTo(bob)).get();
        RecyclerView inbox = openList(bobs, 0);
        assertEquals(1, inbox.getAdapter().getItemCount());

        // Alice's own dashboard, with her Sent Items list, where she can revoke.
        ActivityController<ActivityTelnobexDashboard> dc = dashboard(switchTo(alice));
        ActivityTelnobexDashboard d = dc.get();
        RecyclerView sent = openList(d, 1);
        // In the sent list the address column shows the recipient, not the sender.
        assertEquals(bob, ((TextView) row(sent, 0).findViewById(R.id.tv_from)).getText().toString());
        // The dashboard is paused while the reader covers it, so that resume later runs its
        // refresh and the revoked marker appears.
        dc.pause();
        ActivityEmailReader r = openMail(d, sent, 0);
        File cached = new File(Environment.getExternalStorageDirectory(), "TelnobexRestoredFile/GXKFileHandler/" + gxkid + ".gxk");
        assertTrue(cached.exists());
        assertTrue(menu(r).findItem(R.id.action_revolke).isVisible());
        shadowOf(r).clickMenuItem(R.id.action_revolke);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the revoke", () -> r.isFinishing());
        assertEquals("Email revoked successfully", ShadowToast.getTextOfLatestToast());
        // A successful revoke also deletes the locally cached .gxk.
        assertFalse(cached.exists());
        dc.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(sent, 0).findViewById(R.id.tv_revoked).isShown());

        // the recipient's row is not marked yet: the download is refused
        switchTo(bob);
        tap(inbox, 0);
        // The recipient's row still opens, so a download starts and the server refuses it; the
        // hidden layoutPanel marks the end of that download.
        waitFor("the download error", () -> !bobs.findViewById(R.id.layoutPanel).isShown());
        assertEquals("This email has been revoked by the sender.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(ourNext(bobs));
        // refreshed, the row is marked revoked and no longer opens
        SwipeRefreshLayout sw = bobs.findViewById(R.id.swipeRefreshLayout);
        pullDown(sw);
        waitFor("the refresh", () -> !sw.isRefreshing());
        // Clears the earlier dialog, so the next assertion can only see a dialog shown by this
        // second tap.
        ShadowAlertDialog.reset();
        tap(inbox, 0);
        // After the refresh the row is marked revoked, so the tap shows the message at once and no
        // download starts.
        assertEquals("This email has been revoked by the sender.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(bobs.findViewById(R.id.layoutPanel).isShown());
        assertNull(ourNext(bobs));
    }

    @Test
    public void deletedMailLeavesTheListAndTheServer() throws Exception {
        String alice = account("j10delete"), bob = account("j10deleted");
        signInAs(alice);
        String gxkid = secureAndUpload(new Mail(alice, bob));

        ActivityController<ActivityTelnobexDashboard> dc = dashboard(switchTo(bob));
        ActivityTelnobexDashboard d = dc.get();
        RecyclerView list = openList(d, 0);
        // Paused while the reader covers it; resume then lets the dashboard drop the deleted row.
        dc.pause();
        ActivityEmailReader r = openMail(d, list, 0);
        shadowOf(r).clickMenuItem(R.id.action_delete);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete", () -> r.isFinishing());
        assertEquals("Email removed successfully", ShadowToast.getTextOfLatestToast());
        // Deleting removes the cached .gxk too.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "TelnobexRestoredFile/GXKFileHandler/" + gxkid + ".gxk").exists());
        dc.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getItemCount());
        // The row is gone from SQLite as well, and the refresh below shows that the server no
        // longer lists it.
        assertEquals(0, storedRows("INBOX"));
        SwipeRefreshLayout sw = d.findViewById(R.id.swipeRefreshLayout);
        pullDown(sw);
        waitFor("the refresh", () -> !sw.isRefreshing());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void secondaryPasswordIsAskedBeforeTheMailOpens() throws Exception {
        String alice = account("j10second"), bob = account("j10secondto");
        signInAs(alice);
        Mail mail = new Mail(alice, bob);
        mail.subject = "Second password";
        // A secondary password makes secureOnly add the "ss" attribute to each recipient and set
        // lastSecondaryKey.
        mail.secondaryPassword = "Other2!";
        secureAndUpload(mail);

        ActivityTelnobexDashboard d = dashboard(switchTo(bob)).get();
        RecyclerView list = openList(d, 0);
        tap(list, 0);
        ActivityController<ActivityAuthenticationIntentFilter> fc = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, nextScreen(d)).setup();
        ActivityAuthenticationIntentFilter f = fc.get();
        AlertDialog ask = secondaryPasswordDialog(f);
        // The dialog's first child view is the password field.
        EditText pwd = (EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0);
        // An empty password leaves the dialog open with an error on the field.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("This field is required", String.valueOf(pwd.getError()));
        assertTrue(ask.isShowing());
        // a wrong password the stored key decrypts to other bytes with
        String wrong = "wrong";
        // Tries "wrong", then "wrong0", "wrong1" and so on until decrypting the stored key with
        // the candidate returns bytes instead of null, so the app rejects the password at its own
        // check and shows "Invalid secondary Password".
        for (int i = 0; new Symm().AESDecrypt(lastSecondaryKey, wrong) == null; i++) wrong = "wrong" + i;
        pwd.setText(wrong);
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Invalid secondary Password", text(f, R.id.tvMessage));
        assertNull(ourNext(f));
        // The back button closes this attempt, and its controller is taken down before the row is
        // tapped again.
        f.findViewById(R.id.btnActionBack).performClick();
        fc.pause().stop().destroy();

        tap(list, 0);
        ActivityAuthenticationIntentFilter again = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, nextScreen(d)).setup().get();
        ask = secondaryPasswordDialog(again);
        ((EditText) ((ViewGroup) shadowOf(ask).getView()).getChildAt(0)).setText("Other2!");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        Intent reader = nextScreen(again);
        assertEquals(ActivityEmailReader.class.getName(), reader.getComponent().getClassName());
        // With the right password the reader's intent carries the mail's subject.
        assertEquals("Second password", reader.getStringExtra("Subject"));
    }

    @Test
    public void mailOpenedFromAnotherAppGoesBackToTheDashboard() throws Exception {
        String alice = account("j10outside"), bob = account("j10outsideto");
        signInAs(alice);
        File secured = new File(app().getApplicationInfo().dataDir, secureOnly(new Mail(alice, bob)) + ".gxk");
        // The secured file is copied outside the app's data directory, as a file another app would
        // hand over.
        File attachment = new File(app().getExternalFilesDir(null), "Mail.gxk");
        Files.copy(secured.toPath(), attachment.toPath());

        switchTo(bob);
        // A VIEW intent on the file's URI aimed at ActivityAuthenticationIntentFilter, the way
        // another app opens it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(attachment));
        view.setClass(app(), ActivityAuthenticationIntentFilter.class);
        ActivityAuthenticationIntentFilter f = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, view).setup().get();
        Intent reader = nextScreen(f);
        // A mail opened this way marks the reader's intent with goHome "home".
        assertEquals("home", reader.getStringExtra("goHome"));
        ActivityEmailReader r = Robolectric.buildActivity(ActivityEmailReader.class, reader).setup().get();
        r.onBackPressed();
        Intent home = ourNext(r);
        assertEquals(ActivityTelnobexDashboard.class.getName(), home.getComponent().getClassName());
        // Only the NEW_TASK and CLEAR_TASK bits are masked and compared, so any other flags on the
        // intent do not matter.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(r.isFinishing());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void endedSessionSendsTheDashboardBackToSignIn() throws Exception {
        ActivityTelnobexDashboard d = dashboard(signInAs(account("j10ended"))).get();
        // fnReset ends the session under the open dashboard; the label flips to Login through
        // posted work, hence the idle inside each poll.
        app().fnReset();
        waitFor("the Login label", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return "Login".equals(text(d, R.id.buttonLoginLogOut));
        });
        // With no session, the Emails tile goes to sign-in in MODE_RELOGIN instead of opening a
        // list.
        tap((RecyclerView) d.findViewById(R.id.recy_grid_list), 1);
        Intent next = ourNext(d);
        assertEquals(ActivityAuthentication.class.getName(), next.getComponent().getClassName());
        assertEquals(TelnobexApp.MODE_RELOGIN, next.getIntExtra("ShowEmailWriter", 0));
        assertFalse(d.findViewById(R.id.frame).isShown());
    }

    // ---------------------------------------------------------------- helpers

    /** A mail to secure: the fields the composer hands TelnobexSecureAndSendFragment. */
    static class Mail {
        /**
         * The sender address; it also becomes the owner entry and the OO value of every user in
         * secureOnly.
         */
        final String from;
        final List<String> to = new ArrayList<>(), cc = new ArrayList<>();
        /**
         * Defaults are the subject "Mail" and a one-paragraph HTML body; a null classification
         * writes no header, and a null secondary password writes no "ss" attribute.
         */
        String subject = "Mail", html = "<p>Hello</p>", classification, secondaryPassword;
        File attachment;
        boolean sign;
        /**
         * Restriction mode given to every recipient and to SecureDocument; 0 sets no GXK mode.
         */
        int brf;

        Mail(String from, String to) {
            this.from = from;
            this.to.add(to);
        }
    }

    /** The "ss" attribute last written (the mail key encrypted with the secondary password). */
    static byte[] lastSecondaryKey;

    static TelnobexApp app() {
        // Robolectric's application is the app's own TelnobexApp, which holds the signed-in
        // identity and the shared handler.
        return (TelnobexApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Secures the mail as the signed-in sender the way TelnobexSecureAndSendFragment does: an .eml,
     * then the app's GXKFileHandler with the sender as owner and every recipient as a user
     * (restriction flags per recipient, signed with the sender's key when asked). A recipient
     * with a secondary password gets the "ss" attribute another client writes. Returns the gxk id;
     * the file is dataDir/ID.gxk.
     */
    static String secureOnly(final Mail mail) throws Exception {
        TelnobexApp app = app();
        // One random UUID names the .eml in the cache and the .gxk in dataDir, and it is the gxk
        // id returned.
        String gxkid = UUID.randomUUID().toString();
        File eml = new File(app.getCacheDir(), gxkid + ".eml");
        // The session only serves to build the message, so empty properties are enough.
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(mail.from));
        for (String t : mail.to) m.addRecipient(Message.RecipientType.TO, new InternetAddress(t));
        for (String c : mail.cc) m.addRecipient(Message.RecipientType.CC, new InternetAddress(c));
        m.setSubject(mail.subject, "UTF-8");
        m.setSentDate(new Date());
        if (mail.classification != null) m.setHeader("x-telnobex_classify", mail.classification);
        // Part 0 is the HTML body and part 1 the optional attachment; the forwarding test reads
        // part 1.
        MimeMultipart mixed = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        body.setText(mail.html, "UTF-8", "html");
        mixed.addBodyPart(body);
        if (mail.attachment != null) {
            MimeBodyPart part = new MimeBodyPart();
            part.attachFile(mail.attachment);
            mixed.addBodyPart(part);
        }
        m.setContent(mixed);
        // saveChanges fills in the derived headers before the message is written to the .eml.
        m.saveChanges();
        try (FileOutputStream out = new FileOutputStream(eml)) {
            m.writeTo(out);
        }

        // The app's shared handler is reused; clearLists drops users and documents from an earlier
        // call, so one mail never carries another's recipients.
        GXKFileHandler gxk = app.mObjGxk;
        gxk.setServicePoint(app.mCurrentSelectedIdentity.getServicePoint());
        gxk.setAppDataPath(app.getApplicationInfo().dataDir);
        gxk.clearLists();
        TelnobexUser owner = new TelnobexUser();
        owner.setEmailId(mail.from);
        owner.setOwner(true);
        owner.setForceConfirm(false);
        owner.setOO(mail.from);
        owner.setGXKID(gxkid);
        gxk.fnAddUser(owner);
        // To and CC addresses all become users with the same flags.
        List<String> recipients = new ArrayList<>(mail.to);
        recipients.addAll(mail.cc);
        for (String r : recipients) {
            // With a secondary password, each call of getXML encrypts the user's symmetric key
            // with that password, keeps the result in lastSecondaryKey and inserts it
            // Base64-encoded as an <ss> element just before </attributes>.
            TelnobexUser u = mail.secondaryPassword == null ? new TelnobexUser() : new TelnobexUser() {
                @Override
                public String getXML() {
                    lastSecondaryKey = new Symm().AESEncrypt(getSymmetricKey().getBytes(StandardCharsets.UTF_8), mail.secondaryPassword);
                    String ss = android.util.Base64.encodeToString(lastSecondaryKey, android.util.Base64.DEFAULT);
                    return super.getXML().replace("</attributes>", "<ss>" + ss + "</ss></attributes>");
                }
            };
            u.setEmailId(r);
            u.setOwner(false);
            u.setForceConfirm(false);
            u.setBRF(mail.brf);
            u.setOO(mail.from);
            u.setGXKID(gxkid);
            gxk.fnAddUser(u);
        }
        SecuredDocument doc = new SecuredDocument();
        doc.setSourcePath(eml.getAbsolutePath());
        doc.setFileType(SecuredDocument.GXKFILETYPE.EML);
        doc.setDocumentName(mail.subject);
        doc.setDocumentNameAsSubject(mail.subject);
        gxk.fnAddDocumen(doc);
        // An empty private key is passed when the mail is not signed.
        String privateKey = "";
        if (mail.sign) {
            // The identity keeps its private key Base64-encoded and AES-encrypted with the account
            // password, so it is decrypted before signing.
            privateKey = new String(new Symm().AESDecrypt(android.util.Base64.decode(app.mCurrentSelectedIdentity.getPrivateKey(), android.util.Base64.DEFAULT), PASSWORD));
        }
        String path = gxk.getAppDataPath() + "/" + gxkid + ".gxk";
        // SecureDocument returns 0 on success; otherwise the handler's error message becomes the
        // assertion message.
        assertEquals(gxk.getErrorMessage(), 0, gxk.SecureDocument(path, privateKey, mail.sign, mail.brf));
        return gxkid;
    }

    /** The sent copy to the appliance, with the app's own upload call (as GXKFileUploadTask). */
    static void upload(File gxk, String from) {
        TelnobexApp app = app();
        // The app's upload call returns "success" only when the appliance accepted the file for
        // that sender.
        assertEquals("success", new KSecure(app).fnUploadGXKToLocalStorage(gxk.getPath(), from, app, app.mCurrentSelectedIdentity.getPrivateGssKeyValueRef(), false));
    }

    static String secureAndUpload(Mail mail) throws Exception {
        // The file secureOnly wrote is found again from the returned id.
        String gxkid = secureOnly(mail);
        upload(new File(app().getApplicationInfo().dataDir, gxkid + ".gxk"), mail.from);
        return gxkid;
    }

    /**
     * Signs in from the launcher: e-mail, Next, then the password once its field is enabled (the
     * remembered e-mail shows the field at once, disabled while the address is looked up). Waits
     * for the login audit entry, so the login task is done with the shared database.
     */
    static Intent signInAs(String email) throws Exception {
        final File audit = new File(state, "audit.log");
        // Counts the login entries already logged, so the wait below needs a new one; the trailing
        // space keeps one address from matching a longer address that starts with it.
        final int logins = count(read(audit), "LOGIN user=" + email + " ");
        ActivityController<ActivityAuthentication> login = Robolectric.buildActivity(ActivityAuthentication.class).setup();
        final ActivityAuthentication activity = login.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.new_email)).setText(email);
        // performClick returns true only if a click listener handled Next.
        assertTrue(activity.findViewById(R.id.nextButton).performClick());
        waitFor("the password field", () -> activity.findViewById(R.id.password).isShown() && activity.findViewById(R.id.password).isEnabled());
        ((EditText) activity.findViewById(R.id.password)).setText(PASSWORD);
        activity.findViewById(R.id.imageButtonSignIn).performClick();
        // The screen the sign-in starts next, which callers pass on to dashboard.
        Intent next = nextScreen(activity);
        // The sign-in screen finishes itself and is taken down here, receivers included.
        closeIfFinished(login);
        waitFor("the login audit entry", () -> count(read(audit), "LOGIN user=" + email + " ") > logins);
        Thread.sleep(300);
        return next;
    }

    /** Logs the current user out (as the dashboard's Logout does) and signs in as another. */
    static Intent switchTo(String email) throws Exception {
        // fnReset clears the session the way the dashboard's Logout does before the next sign-in.
        app().fnReset();
        return signInAs(email);
    }

    /** A dialog button as the user presses it (the dialog hands the click on through the main looper). */
    static void press(AlertDialog dialog, int button) {
        // The click is handed on through the main looper, so idling runs the dialog's listener
        // before the caller checks its result.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<ActivityTelnobexDashboard> dashboard(Intent intent) {
        // setup runs the whole create-start-resume sequence, and the idle lets the work posted in
        // it run.
        ActivityController<ActivityTelnobexDashboard> c = Robolectric.buildActivity(ActivityTelnobexDashboard.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** The Emails tile, then Inbox (0) or Sent Items (1); returns the list once loaded. */
    static RecyclerView openList(ActivityTelnobexDashboard d, int which) throws Exception {
        // Tile 1 is the Emails tile, which opens the Inbox or Sent Items chooser.
        tap((RecyclerView) d.findViewById(R.id.recy_grid_list), 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
        final SwipeRefreshLayout sw = d.findViewById(R.id.swipeRefreshLayout);
        // The list is returned only after the spinner stops, so its first page has loaded.
        waitFor("the list", () -> !sw.isRefreshing());
        return d.findViewById(R.id.recy_list);
    }

    /** The row view at that position, once the list has been laid out. */
    static View row(RecyclerView rv, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // findViewByPosition returns null for a row not laid out yet, which the assertion turns
        // into a failure naming the row.
        View child = rv.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position, child);
        return child;
    }

    static void tap(RecyclerView rv, int position) {
        View child = row(rv, position);
        // The touch lands at the centre of the row: a row at left 0 and 720 wide gives x = 360.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart, sent to the RecyclerView, so its own touch handling sees a
        // tap on that row.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row and follows the app: the list hands the downloaded .gxk to AAIF, which opens the reader. */
    static ActivityEmailReader openMail(ActivityTelnobexDashboard d, RecyclerView list, int row) throws Exception {
        tap(list, row);
        // The row's tap starts ActivityAuthenticationIntentFilter with the downloaded file, and
        // that screen in turn starts the reader.
        ActivityController<ActivityAuthenticationIntentFilter> f = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, nextScreen(d)).setup();
        Intent reader = nextScreen(f.get());
        closeIfFinished(f);
        ActivityEmailReader r = Robolectric.buildActivity(ActivityEmailReader.class, reader).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    /** A screen that finished itself goes away, as the system takes it down (its receivers with it). */
    static void closeIfFinished(ActivityController<?> c) {
        // Only a screen that has called finish is torn down; one still running is left as it is.
        if (c.get().isFinishing()) {
            c.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static RoboMenu menu(ActivityEmailReader r) {
        // Runs create and then prepare, so the visibility decided in onPrepareOptionsMenu is the
        // one returned.
        RoboMenu menu = new RoboMenu(r);
        r.onCreateOptionsMenu(menu);
        r.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Pull to refresh: what SwipeRefreshLayout does when a pull ends past its trigger (spinner on,
     * then the app's OnRefreshListener). Its spinner animation does not run under Robolectric, so
     * the listener the app registered is called directly.
     */
    static void pullDown(SwipeRefreshLayout sw) throws Exception {
        // The listener sits in a private field, so it is read by reflection.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as a real pull does, so waits on isRefreshing see the
        // refresh end.
        sw.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(sw)).onRefresh();
    }

    /** The device goes off or on line: the active network changes and the system broadcasts it. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network marked available, in state CONNECTED or DISCONNECTED depending on the
        // argument.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Setting the active network alone notifies no one; the broadcast reaches the app's
        // receivers, and the idle runs them.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog secondaryPasswordDialog(final ActivityAuthenticationIntentFilter f) throws Exception {
        final DialogFragment[] found = new DialogFragment[1];
        waitFor("the secondary password dialog", () -> {
            // Searches the fragments again on each poll until the secondary password fragment has
            // created its dialog.
            for (Fragment fr : f.getSupportFragmentManager().getFragments())
                if (fr instanceof SecondaryPwdFragment) found[0] = (DialogFragment) fr;
            return found[0] != null && found[0].getDialog() != null;
        });
        return (AlertDialog) found[0].getDialog();
    }

    /** The next screen of this app started so far, or null (permission requests etc. passed over). */
    static Intent ourNext(android.app.Activity a) {
        Intent i;
        while ((i = shadowOf(a).getNextStartedActivity()) != null) {
            // Intents without a component, or aimed at another package, are skipped.
            if (i.getComponent() != null && i.getComponent().getPackageName().equals(a.getPackageName())) return i;
        }
        return null;
    }

    /** Rows of that folder kept in SQLite for the signed-in user, keyed as ActivityEmails keys them. */
    static int storedRows(String folder) {
        // The list key is the login id joined to the stored auth mode, defaulting to 0; for
        // example an id of bob@x with mode 0 gives "bob@x_0".
        int authmode = app().getSharedPreferences("auth", Context.MODE_PRIVATE).getInt("authmode", 0);
        Cursor c = new TelnobexDataSource(app()).fnDbReadEmail(app().mLastLoginId + "_" + authmode, folder);
        int n = c.getCount();
        c.close();
        return n;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String read(File f) throws Exception {
        // A missing file reads as an empty string, so count gives 0 before anything is logged.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    static int count(String text, String part) {
        int n = 0;
        // Searching again from one past each hit counts overlapping matches: count("aaa", "aa") is
        // 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }
}
