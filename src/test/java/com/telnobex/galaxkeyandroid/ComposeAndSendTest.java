/*
 * Robolectric tests of the mail composer, from sign-in through to delivery. They drive the screens
 * the way a user would, then check what reached the test servers. Most tests follow the same path:
 * sign in with composer or composerFromDashboard, fill the form with write, and press Send in the
 * confirmation dialog through send or openConfirmation. Next they accept the hand-off message, and
 * finally they decrypt the sender's stored .gxk copy with open to inspect the mail inside. KSecure
 * licence flags and PhoneBook.rows are static, so a test that sets them changes what the composer
 * offers for as long as they stay set.
 */
package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Sqlite.GSSDataSource;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeycorelib.GXK;
import com.telnobex.galaxkeycorelib.SecuredDocument;
import com.telnobex.galaxkeycorelib.Symm;
import com.telnobex.galaxkeycorelib.TelnobexUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import jp.wasabeef.richeditor.RichEditor;

import stubserver.Admin;

/** Writing, securing and sending a mail, from the composer the dashboard opens. */
public class ComposeAndSendTest extends JobTestBase {

    // ---- the jobs

    @Test
    public void mailWrittenAfterSignInIsSecuredStoredAndHandedToTheMailApp() throws Exception {
        // Each test uses its own account names, so the per-sender folders that waitForStoredMail
        // searches hold only that test's mail.
        String sender = account("compose1");
        String recipient = account("compose1to");
        // The From field is filled from the signed-in identity without any user action.
        ActivityEmailComposer composer = composerFromDashboard(sender);
        assertEquals(sender, text(composer, R.id.from));
        write(composer, recipient, "Quarterly figures", "<p>Hello there</p>");
        send(composer);
        // Accepting the hand-off message is what makes the composer start the mail-app chooser and
        // then finish.
        click(waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);

        // The chooser wraps the real ACTION_SEND intent as its EXTRA_INTENT, so the mail's fields
        // are read from the inner intent.
        Intent chooser = nextIntent(composer);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{recipient}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Quarterly figures"));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is handed out through the app's FileProvider authority rather than as a
        // plain file path.
        assertEquals("com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider", attached.getAuthority());
        assertTrue(composer.isFinishing());

        // the sender's copy went to the server (appliance store), the same file the mail app got
        File stored = waitForStoredMail(sender);
        // The provider path maps the external TelnobexTempFiles folder to the "/external" prefix,
        // and the file name matches the one the server stored.
        assertEquals("/external/TelnobexTempFiles/" + stored.getName(), attached.getPath());
        File handedOver = new File(Environment.getExternalStorageDirectory(), "TelnobexTempFiles/" + stored.getName());
        // Equal bytes prove that the mail app received exactly the file the server stored, not a
        // second encryption of the same mail.
        assertArrayEquals(Files.readAllBytes(stored.toPath()), Files.readAllBytes(handedOver.toPath()));
        // The server records the recipients in the properties file it writes beside the .gxk.
        assertEquals(recipient, storedMail(stored).getProperty("recpts"));
        Opened opened = open(recipient, stored);
        assertEquals("Quarterly figures", opened.eml.getSubject());
        assertEquals(sender, ((InternetAddress) opened.eml.getFrom()[0]).getAddress());
        assertTrue(bodyHtml(opened.eml).contains("Hello there"));
        // The recipient's decrypted entry is not marked as owner; only the sender's entry could
        // be.
        assertFalse(opened.user.getOwner());

        // the upload reloaded the identities: the session goes on and the GSS tile opens the identity pick
        ActivityTelnobexDashboard dashboard = Robolectric.buildActivity(ActivityTelnobexDashboard.class).setup().get();
        dashboard.findViewById(R.id.buttonGSS).performClick();
        assertEquals(ActivityGSSIdentitySelection.class.getName(), nextScreen(dashboard).getComponent().getClassName());
    }

    /**
     * The sent copy goes to the S3 bucket folder; an upload that fails is kept in the app's queue
     * until the identity service retries it.
     */
    @Test
    public void cloudModeKeepsTheSentCopyInS3AndQueuesItWhileS3CannotBeReached() throws Exception {
        String sender = account("cloudsend");
        String recipient = account("cloudsendto");
        // The server-side store_mode setting switches this account from the appliance store to
        // cloud storage.
        Admin.set(state, sender, "store_mode", "cloud");
        ActivityEmailComposer composer = composerFromDashboard(sender);
        write(composer, recipient, "Stowage plan", "<p>Deck three</p>");
        send(composer);
        click(waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);
        // The account's "@" is percent-encoded in the bucket path, e.g. cloudsend@host becomes
        // cloudsend%40host.
        final File bucket = new File(state, "s3/galaxkeyeu/" + sender.replace("@", "%40") + "/Emails");
        // list returns null while the folder does not exist yet, so that case counts as not ready.
        waitFor("the sent copy in S3", () -> bucket.list((d, n) -> n.endsWith(".gxk")) != null && bucket.list((d, n) -> n.endsWith(".gxk")).length == 1);

        // the device goes off line while the mail is sent: the composer keeps the upload in its queue
        String endpoint = System.getProperty("telnobex.s3");
        // Opening and closing a socket on port 0 gives a free local port with nothing listening on
        // it, so S3 calls fail fast.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("telnobex.s3", "http://127.0.0.1:" + closed.getLocalPort());
        }
        // A null sender reuses the current session instead of signing in again.
        composer = composer(null);
        MailListAndReaderTest.setOnline(false);
        write(composer, recipient, "Stowage plan 2", "<p>Deck four</p>");
        send(composer);
        click(waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);
        // The upload lands in the pending-upload table instead of the bucket.
        waitFor("the queued upload", () -> queued() == 1);
        waitForBackgroundTasks("the failed upload");
        // The failed attempt left the bucket unchanged: only the first mail is in it.
        assertEquals(1, bucket.list((d, n) -> n.endsWith(".gxk")).length);

        // back on line: a screen starts the identity service, which sends the queued copy
        System.setProperty("telnobex.s3", endpoint);
        // Opening any screen starts services; they are drained here so that the next service seen
        // is the one started after going back on line.
        Robolectric.buildActivity(ActivityAbout.class).setup();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        MailListAndReaderTest.setOnline(true);
        // The service started after setOnline(true) must be the identity loader.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceLoadIdentity.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so it is created and given a start
        // command here.
        ServiceLoadIdentity service = Robolectric.buildService(ServiceLoadIdentity.class, start).create().startCommand(0, 1).get();
        waitFor("the service to finish", () -> shadowOf(service).isStoppedBySelf());
        // The retry adds the second copy and empties the queue.
        assertEquals(2, bucket.list((d, n) -> n.endsWith(".gxk")).length);
        assertEquals(0, queued());
    }

    /**
     * SMTP settings saved on the settings screen make the composer send directly, with no mail-app
     * chooser involved.
     */
    @Test
    public void mailIsSentBySmtpWithTheSettingsOfTheSettingsScreen() throws Exception {
        String sender = account("compose2");
        String to = account("jo.ann2");
        String cc = account("ann2");   // its address is a part of the To address
        // signIn returns the intent the dashboard is opened with.
        Intent dashboardIntent = signIn(sender, PASSWORD);
        ActivityTelnobexDashboard dashboard = Robolectric.buildActivity(ActivityTelnobexDashboard.class, dashboardIntent).setup().get();
        assertTrue(shadowOf(dashboard).clickMenuItem(R.id.action_settings));
        ActivityEmailClient settings = Robolectric.buildActivity(ActivityEmailClient.class, nextScreen(dashboard)).setup().get();
        ((EditText) settings.findViewById(R.id.editTextHost)).setText("127.0.0.1");
        ((EditText) settings.findViewById(R.id.editTextPort)).setText(String.valueOf(servers.getSmtpPort()));
        ((EditText) settings.findViewById(R.id.editPassword)).setText("mail-secret");
        // Saving tests the SMTP settings before it closes the screen; the dialog titled with
        // R.string.telnobex has to be confirmed first.
        assertTrue(shadowOf(settings).clickMenuItem(R.id.action_save));
        waitForDialog(settings.getString(R.string.telnobex)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the settings to be tested and saved", settings::isFinishing);

        // The composer is started explicitly with an intent, not from a dashboard tile.
        ActivityEmailComposer composer = Robolectric.buildActivity(ActivityEmailComposer.class, new Intent(dashboard, ActivityEmailComposer.class)).setup().get();
        write(composer, to, "By SMTP", "<p>Over the wire</p>");
        ((EditText) composer.findViewById(R.id.CC)).setText(cc);
        send(composer);
        // GreenMail receives the mail; the match is on part of the subject because the composer
        // may add text around it.
        MimeMessage received = waitForMail("By SMTP");
        assertEquals(sender, ((InternetAddress) received.getFrom()[0]).getAddress());
        assertEquals(to, ((InternetAddress) received.getRecipients(Message.RecipientType.TO)[0]).getAddress());
        assertEquals(cc, ((InternetAddress) received.getRecipients(Message.RecipientType.CC)[0]).getAddress());
        // Part 0 is the cover text; part 1 carries the secured .gxk attachment.
        BodyPart gxkPart = ((Multipart) received.getContent()).getBodyPart(1);
        assertTrue(gxkPart.getFileName().endsWith(".gxk"));
        File gxk = File.createTempFile("received", ".gxk");
        Files.write(gxk.toPath(), readAll(gxkPart.getInputStream()));
        // Html.fromHtml strips the markup, so "<p>Over the wire</p>" compares as "Over the wire";
        // the CC address can decrypt its own entry.
        assertEquals("Over the wire", android.text.Html.fromHtml(bodyHtml(open(cc, gxk).eml)).toString().trim());
        assertTrue(composer.isFinishing());
        // Every started activity is drained, so this checks that none of them was a chooser or
        // ACTION_SEND.
        for (Intent started; (started = shadowOf(composer).getNextStartedActivity()) != null; ) {
            assertFalse("no mail app is involved", Intent.ACTION_CHOOSER.equals(started.getAction()) || Intent.ACTION_SEND.equals(started.getAction()));
        }
    }

    /**
     * To addresses come from the contacts picker and the From address from the identity list; both
     * come back as activity results.
     */
    @Test
    public void recipientsArePickedFromThePhoneBookAndTheSenderFromTheIdentities() throws Exception {
        String sender = account("compose3");
        String picked = account("compose3to");
        // Without READ_CONTACTS the picker would request the permission instead of listing
        // contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Each row is name, address and contact id, which is the order PhoneBook.query maps to its
        // columns.
        PhoneBook.rows = new Object[][]{{"Ann Example", picked, 1L}, {"Bob Example", "bob@other-host.example", 2L}};
        // Registering under the "com.android.contacts" authority makes the platform's contacts
        // URIs resolve to PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        ActivityEmailComposer composer = composer(sender);

        // The picker opens from a touch near the right edge of the To field.
        tapRightEdge(composer.findViewById(R.id.To));
        Intent pick = screenForResult(composer);
        assertEquals(ActivityContacts.class.getName(), pick.getComponent().getClassName());
        ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class, pick).setup().get();
        // Idling lets the contacts screen finish loading its rows before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = contacts.findViewById(R.id.recy_list);
        assertEquals(2, list.getAdapter().getItemCount());
        tap(list, rowWithText(list, picked));
        assertTrue(shadowOf(contacts).clickMenuItem(R.id.action_add));
        // Robolectric does not return results by itself; the picker's result code and intent are
        // passed to the composer by hand.
        shadowOf(composer).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        assertEquals(picked, text(composer, R.id.To));

        // A single ACTION_UP at (5,5) on the From field opens the identity list.
        composer.findViewById(R.id.from).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent from = screenForResult(composer);
        ActivityIdentityList identities = Robolectric.buildActivity(ActivityIdentityList.class, from).setup().get();
        ListView rows = identities.findViewById(R.id.listIdentity);
        // The last identity row is the one picked, and it should be the signed-in sender.
        int entry = rows.getAdapter().getCount() - 1;
        rows.performItemClick(rows.getAdapter().getView(entry, null, rows), entry, entry);
        shadowOf(composer).receiveResult(from, shadowOf(identities).getResultCode(), shadowOf(identities).getResultIntent());
        assertEquals(sender, text(composer, R.id.from));
        // Picking an identity also changes the app-wide current identity, not just the text of the
        // field.
        assertEquals(sender, ((TelnobexApp) composer.getApplication()).mCurrentSelectedIdentity.getEmailId());

        // addresses that are no contact come back too, wherever they stand beside one that is
        ((EditText) composer.findViewById(R.id.To)).setText("first@elsewhere.example,bob@other-host.example,kept@elsewhere.example");
        // Nothing is tapped in the picker this time; the pre-filled addresses have to come back
        // with Add alone.
        tapRightEdge(composer.findViewById(R.id.To));
        pick = screenForResult(composer);
        contacts = Robolectric.buildActivity(ActivityContacts.class, pick).setup().get();
        assertTrue(shadowOf(contacts).clickMenuItem(R.id.action_add));
        shadowOf(composer).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // Split on commas with optional spaces, then sorted, because the order of the returned
        // addresses is not asserted.
        List<String> to = new ArrayList<>(Arrays.asList(text(composer, R.id.To).split("\\s*,\\s*")));
        Collections.sort(to);
        assertEquals(Arrays.asList("bob@other-host.example", "first@elsewhere.example", "kept@elsewhere.example"), to);
    }

    /**
     * Files attached through the file chooser and images referenced from the body both end up as
     * MIME parts of the encrypted mail.
     */
    @Test
    public void attachmentsAndInlineImagesTravelInsideTheSecuredMail() throws Exception {
        String sender = account("compose4");
        String recipient = account("compose4to");
        ActivityEmailComposer composer = composer(sender);
        // The space in "budget plan.txt" checks the name change: the draft copy is stored as
        // "budgetplan.txt".
        File picked = new File(Environment.getExternalStorageDirectory(), "budget plan.txt");
        Files.write(picked.toPath(), "row 1".getBytes(StandardCharsets.UTF_8));
        // Draft attachments are stored in AttachmentsForDraft under the app's data folder, where
        // inline images are also resolved.
        File draftDir = new File(composer.getApplicationInfo().dataDir, "AttachmentsForDraft");
        draftDir.mkdirs();
        Files.write(new File(draftDir, "logo.png").toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});

        // The same file is attached twice to force a second, renamed copy.
        for (int i = 0; i < 2; i++) {
            assertTrue(shadowOf(composer).clickMenuItem(R.id.action_attachment));
            chooseInList(composer, composer.getString(R.string.add_attach));
            Dialog chooser = ShadowDialog.getLatestDialog();
            // The attach entry must open the file chooser dialog, whose FileItem views are
            // searched for the file by name.
            assertTrue(chooser instanceof ar.com.calrovia.afiledialog.FileChooserDialog);
            findFileItem(chooser.getWindow().getDecorView(), picked.getName()).performClick();
        }
        // the same file picked twice: the earlier copy gets a free name; that one is removed again
        assertTrue(new File(draftDir, "budgetplan.txt").exists());
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_attachment));
        chooseInList(composer, composer.getString(R.string.remove_attach));
        chooseInList(composer, "budgetplan-Copy.txt");
        assertFalse(new File(draftDir, "budgetplan-Copy.txt").exists());

        // The body refers to the image as "file:logo.png", a name resolved against the draft
        // folder.
        write(composer, recipient, "With files", "<p>See <img src=\"file:logo.png\"></p>");
        send(composer);
        click(waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);
        MimeMessage eml = open(recipient, waitForStoredMail(sender)).eml;
        Multipart mixed = (Multipart) eml.getContent();
        // The top level is multipart/mixed with exactly two parts: the related body and the one
        // remaining attachment.
        assertEquals(2, mixed.getCount());
        assertEquals("budgetplan.txt", mixed.getBodyPart(1).getFileName());
        assertEquals("row 1", new String(readAll(mixed.getBodyPart(1).getInputStream()), StandardCharsets.UTF_8));
        Multipart related = (Multipart) mixed.getBodyPart(0).getContent();
        // The secure step rewrites "file:logo.png" to "cid:logo.png" so that it points at the
        // inline part.
        assertTrue(((String) related.getBodyPart(0).getContent()).contains("cid:logo.png"));
        // The content ID is the file name in angle brackets, matching the cid reference.
        assertEquals("<logo.png>", ((javax.mail.internet.MimeBodyPart) related.getBodyPart(1)).getContentID());
        assertEquals(Part.INLINE, related.getBodyPart(1).getDisposition());
    }

    /**
     * The confirmation dialog sets options for each recipient; an address with no account is
     * invited by the server and still gets its own entry in the file.
     */
    @Test
    public void perRecipientOptionsAndTheInvitationOfAnUnregisteredRecipient() throws Exception {
        // The licence flag enables the per-recipient forward and reply switches.
        KSecure.bAllowAuthorizedDataDistribution = true;
        String sender = account("compose5");
        String registered = account("compose5to");
        // This address is not created with account, so the server does not know it.
        String newcomer = "compose5new@sample-host.example";
        ActivityEmailComposer composer = composer(sender);
        write(composer, registered + "," + newcomer, "Options", "<p>Options</p>");
        AlertDialog confirm = openConfirmation(composer);
        ListView rows = confirm.findViewById(R.id.list_secured_emails);
        View registeredRow = confirmationRow(rows, registered);
        View newcomerRow = confirmationRow(rows, newcomer);
        // The row label reports whether the server knows the address.
        assertEquals("Registered", ((TextView) registeredRow.findViewById(R.id.textViewRegisteredUnregisterdUser)).getText().toString());
        assertEquals("Needs to be invited", ((TextView) newcomerRow.findViewById(R.id.textViewRegisteredUnregisterdUser)).getText().toString());
        ((Switch) registeredRow.findViewById(R.id.toggleButtonNotification)).setChecked(true);
        ((Switch) newcomerRow.findViewById(R.id.swt_block_forward)).setChecked(true);
        ((Switch) newcomerRow.findViewById(R.id.swt_block_reply)).setChecked(true);
        // Only the newcomer has blocking switched on; only the registered recipient has the
        // notification switch on.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);

        File stored = waitForStoredMail(sender);
        // The server records an invitation for the unknown address, with the sender as inviter.
        assertEquals("Pending", identity(newcomer).getProperty("status"));
        assertEquals(sender, identity(newcomer).getProperty("invitedBy"));
        // The version string is read from the file header by gxkVersion.
        assertEquals("2.5", gxkVersion(stored));
        TelnobexUser notified = open(registered, stored).user;
        // The notification switch becomes forceConfirm in that recipient's entry only.
        assertTrue(notified.getForceConfirm());
        assertEquals(0, notified.getBRF());
        TelnobexUser invited = open(newcomer, stored).user;
        assertFalse(invited.getForceConfirm());
        // Blocking both forward and reply is stored as MODE_BLOCK_EVERYTHING.
        assertEquals(GXK.MODE_BLOCK_EVERYTHING, invited.getBRF());
    }

    /**
     * Signing and an expiry date change the subject and the cover text, and both are written into
     * the secured file.
     */
    @Test
    public void validityDateAndDigitalSignatureGoIntoTheFileAndTheSubject() throws Exception {
        // The licence flag makes the valid-till switch available.
        KSecure.bAllow_valid_till = true;
        String sender = account("compose6");
        // digital_sign is set per account on the server, which makes the sign switch usable.
        stubserver.Admin.set(state, sender, "digital_sign", "true");
        String recipient = account("compose6to");
        ActivityEmailComposer composer = composer(sender);
        write(composer, recipient, "Signed", "<p>Signed</p>");
        AlertDialog confirm = openConfirmation(composer);
        ((Switch) confirm.findViewById(R.id.sw_sign)).setChecked(true);
        ((Switch) confirm.findViewById(R.id.sw_caption_valid_till)).setChecked(true);
        // Switching valid-till on pre-fills a date, in the same dd-MMM-yyyy HH:mm form that is
        // checked against the file below.
        String till = ((EditText) confirm.findViewById(R.id.edt_valid_till)).getText().toString();
        assertFalse(till.isEmpty());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);

        Intent mail = nextIntent(composer).getParcelableExtra(Intent.EXTRA_INTENT);
        String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject is passed as the assertion message so that a failure shows the actual
        // subject.
        assertTrue(subject, subject.startsWith("[Digitally Signed]"));
        assertTrue(subject, subject.contains("[Secured email expires: " + till));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("This email has been digitally signed by " + sender));
        File stored = waitForStoredMail(sender);
        assertEquals("2.2", gxkVersion(stored));
        Opened opened = open(recipient, stored);
        // The stored m_ValidTill, formatted the way the field shows it, must equal the text the
        // dialog offered.
        assertEquals(till, new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(opened.user.m_ValidTill));
        // the signature over the mail verifies with the sender's public key
        String header = new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1);
        // 11 is the length of "<signature>", so the substring is the Base64 text between the two
        // tags.
        String signature = header.substring(header.indexOf("<signature>") + 11, header.indexOf("</signature>"));
        // The server keeps the public key as XML holding Base64 Modulus and Exponent elements.
        String publicKey = identity(sender).getProperty("public");
        java.security.Signature check = java.security.Signature.getInstance("SHA1withRSA");
        check.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.RSAPublicKeySpec(
                xmlNumber(publicKey, "Modulus"), xmlNumber(publicKey, "Exponent"))));
        // The signature covers the decrypted mail bytes, not the encrypted file.
        check.update(opened.raw);
        assertTrue(check.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT)));
    }

    /**
     * Classification needs its licence flag; a level marked internal stops mail to addresses
     * outside the organisation until a lower level is chosen.
     */
    @Test
    public void classificationIsOfferedOnlyUnderTheLicenceAndInternalMailStaysInside() throws Exception {
        String sender = account("compose7");
        String outside = "someone@other-host.example";
        ActivityEmailComposer withoutLicence = composer(sender);
        // Without the licence the menu item only shows a message naming the account.
        assertTrue(shadowOf(withoutLicence).clickMenuItem(R.id.action_classification));
        String refused = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(refused, refused.startsWith("Classification is not configured for " + sender));

        // Two levels: Public is the default and not internal; Internal has internal set to "1".
        KSecure.bAllowClassification = true;
        KSecure.classificationConfiguration = "[{\"id\":\"1\",\"index\":\"0\",\"name\":\"Public\",\"default\":\"true\",\"internal\":\"0\",\"allow_down\":\"1\"},"
                + "{\"id\":\"2\",\"index\":\"1\",\"name\":\"Internal\",\"default\":\"false\",\"internal\":\"1\",\"allow_down\":\"1\"}]";
        // The template's [CLASSIFICATION] placeholder becomes "CLASSIFICATION : Internal" in the
        // body.
        KSecure.htmlTemplate1 = "<p>[CLASSIFICATION]</p>";
        KSecure.classificationLocation = 1;
        // A new composer is opened so that it reads the changed flags, keeping the session.
        ActivityEmailComposer composer = composer(null);
        write(composer, outside, "Plans", "<p>Plans</p>");
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_classification));
        AlertDialog classify = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) classify.findViewById(R.id.spn_classification)).setSelection(1);
        // Idling runs the spinner's selection callback before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        classify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen level is appended to the subject in brackets.
        assertEquals("Plans [Internal]", text(composer, R.id.subject));
        // The inserted banner starts with a marker comment, so it can be found and replaced later.
        assertTrue(((RichEditor) composer.findViewById(R.id.editor)).getHtml().startsWith("<!--classify start--><p>CLASSIFICATION : Internal</p>"));

        AlertDialog confirm = openConfirmation(composer);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String blocked = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The refusal lists the outside address; no secure-and-send task fragment is created.
        assertTrue(blocked, blocked.contains("outside your organisation: " + outside));
        assertNull(composer.getSupportFragmentManager().findFragmentByTag("secureAndSendTask"));

        confirm = openConfirmation(composer);
        Spinner level = confirm.findViewById(R.id.spn_classification);
        // Lowering the level to Public in the confirmation lifts the internal-only rule.
        level.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);
        // The sender can open its own copy, so the sender's key is used here.
        MimeMessage eml = open(sender, waitForStoredMail(sender)).eml;
        assertEquals("Plans [Public]", eml.getSubject());
        // The level also travels as the x-telnobex_classify header of the mail.
        assertEquals("Public", eml.getHeader("x-telnobex_classify")[0]);
        assertTrue(bodyHtml(eml).contains("CLASSIFICATION : Public"));
    }

    /**
     * Back with unsent content offers a draft; the draft restores every field, and declining
     * empties the next composer.
     */
    @Test
    public void draftIsSavedReopenedAndDiscarded() throws Exception {
        String sender = account("compose8");
        ActivityEmailComposer composer = composer(sender);
        write(composer, "later@sample-host.example", "Half done", "<p>To be continued</p>");
        ((EditText) composer.findViewById(R.id.CC)).setText("copy@sample-host.example");
        // The back key is given straight to onKeyDown, which is where the composer asks about the
        // draft.
        composer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save as draft?", String.valueOf(shadowOf(ask).getTitle()));
        // The positive button saves the draft and closes the composer.
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(composer.isFinishing());

        // A new composer in the same session loads the saved draft.
        ActivityEmailComposer reopened = composer(null);
        assertEquals("later@sample-host.example", text(reopened, R.id.To));
        assertEquals("copy@sample-host.example", text(reopened, R.id.CC));
        assertEquals("Half done", text(reopened, R.id.subject));
        assertEquals("<p>To be continued</p>", ((RichEditor) reopened.findViewById(R.id.editor)).getHtml());

        reopened.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The negative button discards the draft, so the next composer starts empty.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(reopened.isFinishing());
        ActivityEmailComposer fresh = composer(null);
        assertEquals("", text(fresh, R.id.To));
        assertEquals("", text(fresh, R.id.subject));
    }

    @Test
    public void mailPasswordIsEnteredAgainWhenTheServerAsksForIt() throws Exception {
        // When the mail server rejects the stored password, the composer asks for it again, stores
        // it, and goes on sending.
        String sender = account("compose12");
        String recipient = account("compose12to");
        ActivityEmailComposer composer = composer(sender);
        write(composer, recipient, "Again", "<p>Once more</p>");
        // The confirmation is shown and dismissed without sending before the callback is called
        // directly.
        openConfirmation(composer).dismiss();
        // what the secure-and-send task does when the server answers NEED_AUTHENTICATION (the stub server never does)
        composer.SecuredAndSendReauthenticate(composer.getString(R.string.error_authentication_failure), sender, sender);
        // The mail sign-in screen is started for a result, with the address and message passed in.
        Intent ask = screenForResult(composer);
        MailAuthentication mailLogin = Robolectric.buildActivity(MailAuthentication.class, ask).setup().get();
        assertEquals(sender, text(mailLogin, R.id.email));
        assertEquals(composer.getString(R.string.error_authentication_failure), text(mailLogin, R.id.textViewMessage));
        ((EditText) mailLogin.findViewById(R.id.password)).setText("new-mail-secret");
        ((android.widget.CheckBox) mailLogin.findViewById(R.id.checkBoxRememberPassword)).setChecked(true);
        mailLogin.findViewById(R.id.imageButtonSignIn).performClick();
        waitFor("the mail credentials to be updated", mailLogin::isFinishing);
        // The server now holds a mail login id and a password for this identity.
        assertEquals(sender, identity(sender).getProperty("mail.lid"));
        assertNotNull(identity(sender).getProperty("mail.password"));

        // Handing the result back makes the composer carry on and reach the hand-off message.
        shadowOf(composer).receiveResult(ask, shadowOf(mailLogin).getResultCode(), shadowOf(mailLogin).getResultIntent());
        click(waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Again", open(recipient, waitForStoredMail(sender)).eml.getSubject());
    }

    /**
     * After a mail has been sent, a document secured with OpenSecuredFileTest.secure still opens
     * for its recipient in a text viewer.
     */
    @Test
    public void aDocumentSecuredAfterAMailOpensInTheViewer() throws Exception {
        String sender = account("compose13");
        String recipient = account("compose13to");
        ActivityEmailComposer composer = composer(sender);
        write(composer, recipient, "Sailing times", "<p>Tomorrow at six</p>");
        send(composer);
        click(waitForMessage(composer.getString(R.string.transfer_to_mail_app_msg)), DialogInterface.BUTTON_POSITIVE);
        // Waiting for the stored mail makes sure the send has finished before the document is
        // secured.
        waitForStoredMail(sender);
        File txt = new File(composer.getCacheDir(), "berth-plan.txt");
        Files.write(txt.toPath(), "Berth 4".getBytes(StandardCharsets.UTF_8));
        // A fresh random id and an empty TelnobexUser give the document default options.
        File gxk = OpenSecuredFileTest.secure(sender, new TelnobexUser(), recipient, UUID.randomUUID().toString(), txt, "berth-plan.txt", SecuredDocument.GXKFILETYPE.OTHER);
        // Signing out first means the recipient has to sign in to open it.
        OpenSecuredFileTest.signOut();
        assertEquals("text/plain", OpenSecuredFileTest.openedInATextViewer(gxk, recipient).getType());
    }

    // ---- rules and mistakes the jobs rest on

    @Test
    public void aMailWithoutRecipientOrWithAnInvalidAddressIsNotSent() throws Exception {
        // the sign-in screen's composer mode (the dashboard's "write" tile after a time-out) opens the composer
        ActivityAuthentication login = Robolectric.buildActivity(ActivityAuthentication.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityAuthentication.class).putExtra("ShowEmailWriter", TelnobexApp.MODE_EMAIL_WRITER)).setup().get();
        // Sign-in mode opens the composer after a successful login when ShowEmailWriter holds
        // MODE_EMAIL_WRITER.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.new_email)).setText(account("compose9"));
        // The password field only appears after the address step has been handled.
        assertTrue(login.findViewById(R.id.nextButton).performClick());
        waitFor("the password field", () -> login.findViewById(R.id.password).isShown());
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.imageButtonSignIn).performClick();
        Intent next = nextScreen(login);
        assertEquals(ActivityEmailComposer.class.getName(), next.getComponent().getClassName());
        ActivityEmailComposer composer = started(next);
        // An empty To field is refused before any confirmation dialog appears.
        write(composer, "", "Nobody", "<p>x</p>");
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_send));
        EditText to = composer.findViewById(R.id.To);
        assertEquals(composer.getString(R.string.error_field_required), String.valueOf(to.getError()));

        // "bob@" has no domain, so the address check rejects it.
        write(composer, "bob@", "Nobody", "<p>x</p>");
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_send));
        assertEquals(composer.getString(R.string.error_SomeEmailAddressInvalid), String.valueOf(to.getError()));

        ((EditText) composer.findViewById(R.id.CC)).setText("carol@sample-host.example");
        // A CC address alone passes the recipient check, so the next error reached is the empty
        // subject.
        write(composer, "", "", "<p>x</p>");
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_send));
        assertEquals("Please enter a subject", String.valueOf(((EditText) composer.findViewById(R.id.subject)).getError()));
        // No task fragment tagged "task" exists, so nothing was started.
        assertNull(composer.getSupportFragmentManager().findFragmentByTag("task"));
    }

    /**
     * A valid-till that is not later than valid-from is refused, and Cancel clears both dates.
     */
    @Test
    public void validityDatesOutOfOrderAreRefused() throws Exception {
        KSecure.bAllow_valid_from = true;
        KSecure.bAllow_valid_till = true;
        ActivityEmailComposer composer = composer(account("compose10"));
        write(composer, account("compose10to"), "Dates", "<p>x</p>");
        AlertDialog confirm = openConfirmation(composer);
        ((Switch) confirm.findViewById(R.id.sw_caption_valid_from)).setChecked(true);
        ((Switch) confirm.findViewById(R.id.sw_caption_valid_till)).setChecked(true);
        EditText till = confirm.findViewById(R.id.edt_valid_till);
        Calendar from = Calendar.getInstance();
        // Switching valid-from on sets the static dt_valid_from, which supplies the date to repeat
        // for till.
        from.setTime(ActivityEmailComposer.dt_valid_from);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        till.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Picking from's own day and then its hour and minute makes till no later than from.
        date.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        click(date, DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE));
        click(time, DialogInterface.BUTTON_POSITIVE);
        // datetime_msg1 is the message shown for this order error.
        assertEquals(composer.getString(R.string.datetime_msg1), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        String refused = new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(from.getTime());
        // The refused value is neither shown in the field nor kept in dt_valid_till.
        assertFalse(refused.equals(till.getText().toString()));
        assertFalse(refused.equals(new SimpleDateFormat("dd-MMM-yyyy HH:mm").format(ActivityEmailComposer.dt_valid_till)));
        // Cancel resets both static dates to null, so they do not carry over to the next
        // confirmation.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(ActivityEmailComposer.dt_valid_from);
        assertNull(ActivityEmailComposer.dt_valid_till);
    }

    /**
     * With secure sending switched off by the licence, Send shows a message and nothing reaches
     * the server.
     */
    @Test
    public void sendingIsRefusedWhenTheLicenceDoesNotAllowIt() throws Exception {
        // This flag is static and is read when Send is pressed.
        KSecure.bAllowSecureSendEmail = false;
        String sender = account("compose11");
        ActivityEmailComposer composer = composer(sender);
        write(composer, account("compose11to"), "Blocked", "<p>x</p>");
        send(composer);
        AlertDialog info = waitForDialog("Information");
        assertEquals(composer.getString(R.string.lbl_dMsgSendSecMailBlock), String.valueOf(shadowOf(info).getMessage()));
        assertNull(composer.getSupportFragmentManager().findFragmentByTag("secureAndSendTask"));
        assertFalse(composer.isFinishing());
        // The server has no mail folder for this sender at all.
        assertFalse(new File(state, "mails/" + sender).exists());
    }

    // ---- helpers

    /** Uploads to S3 waiting in the app's queue (the app closes the queue's database when it is done with it). */
    private static int queued() {
        // Counts every row of the pending-upload table through its query builder.
        return GSSDataSource.getInstance(RuntimeEnvironment.getApplication()).fnGetPendingUploadFileObj().queryBuilder().list().size();
    }

    /** Signs in, then opens the composer from the dashboard as its "write" tile does. */
    private static ActivityEmailComposer composerFromDashboard(String sender) throws Exception {
        // showEmailWriter(null) does what the dashboard's write tile does: start the composer.
        ActivityTelnobexDashboard dashboard = Robolectric.buildActivity(ActivityTelnobexDashboard.class, signIn(sender, PASSWORD)).setup().get();
        dashboard.showEmailWriter(null);
        Intent composerIntent = nextScreen(dashboard);
        assertEquals(ActivityEmailComposer.class.getName(), composerIntent.getComponent().getClassName());
        return started(composerIntent);
    }

    /** Signs in (unless sender is null: the session goes on) and opens the composer with the dashboard's intent. */
    private static ActivityEmailComposer composer(String sender) throws Exception {
        // A null sender keeps the current session, which tests use to reopen the composer in the
        // same session.
        if (sender != null) {
            signIn(sender, PASSWORD);
        }
        return started(new Intent(RuntimeEnvironment.getApplication(), ActivityEmailComposer.class));
    }

    /**
     * setup() runs the activity up to the resumed state; idling afterwards runs whatever onCreate
     * posted to the main looper.
     */
    private static ActivityEmailComposer started(Intent intent) {
        ActivityEmailComposer composer = Robolectric.buildActivity(ActivityEmailComposer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return composer;
    }

    /**
     * Any argument, including "", replaces what the field held before; CC is left as it is.
     */
    private static void write(ActivityEmailComposer composer, String to, String subject, String body) {
        ((EditText) composer.findViewById(R.id.To)).setText(to);
        ((EditText) composer.findViewById(R.id.subject)).setText(subject);
        ((RichEditor) composer.findViewById(R.id.editor)).setHtml(body);
    }

    /** A button of a dialog whose clicks go through the dialog's handler. */
    static void click(AlertDialog dialog, int which) {
        // Idling after the click runs work the handler posts, such as starting the next screen.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Works for any TextView, EditText included.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Send, then Send in the confirmation dialog that lists the recipients. */
    static void send(ActivityEmailComposer composer) throws Exception {
        // Presses the positive button of the dialog titled with the confirmation string.
        openConfirmation(composer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static AlertDialog openConfirmation(ActivityEmailComposer composer) throws Exception {
        // clickMenuItem returns false if the menu item is missing or disabled.
        assertTrue(shadowOf(composer).clickMenuItem(R.id.action_send));
        return waitForDialog(composer.getString(R.string.confirmation));
    }

    /**
     * Waits for the latest dialog to be showing with exactly this title, then returns that dialog.
     */
    private static AlertDialog waitForDialog(final String title) throws Exception {
        waitFor("the dialog " + title, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Like waitForDialog, but matches the dialog's message text instead of its title.
     */
    static AlertDialog waitForMessage(final String message) throws Exception {
        waitFor("the message " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The next screen of this app the activity starts for a result (permission requests are passed over). */
    private static Intent screenForResult(android.app.Activity activity) {
        // Intents with no component, such as permission requests, are taken from the queue and
        // dropped until a screen of this app is found.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (i.intent.getComponent() != null) return i.intent;
        }
        throw new AssertionError("no screen started for a result");
    }

    /** The next mail-app chooser started (permission requests of other screens are passed over). */
    private static Intent nextIntent(android.app.Activity activity) throws Exception {
        // A one-element array holds the result, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitFor("the mail app chooser", () -> {
            Intent i;
            // Intents that are not choosers are taken from the queue and lost while searching.
            while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The row of the confirmation list for that address. */
    private static View confirmationRow(ListView rows, String email) {
        // The list gets a fixed 1000 by 2000 layout so that it creates its row views; only rows
        // that fit in that height are searched.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 2000);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (email.equals(((TextView) row.findViewById(R.id.textViewGxkUserId)).getText().toString())) return row;
        }
        throw new AssertionError("no row for " + email);
    }

    /** Picks an entry of the composer's list dialog (attachments menu). */
    private static void chooseInList(ActivityEmailComposer composer, String entry) {
        // Idling first commits the dialog fragment tagged "dialog1" before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) composer.getSupportFragmentManager().findFragmentByTag("dialog1")).getDialog();
        ListView list = dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared to the adapter's items with equals, so the entry must be the
            // exact item text.
            if (entry.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /**
     * A depth-first search of the view tree for a FileItem whose file name equals name; it returns
     * null if none matches.
     */
    private static ar.com.calrovia.afiledialog.view.FileItem findFileItem(View view, String name) {
        if (view instanceof ar.com.calrovia.afiledialog.view.FileItem
                && name.equals(((ar.com.calrovia.afiledialog.view.FileItem) view).getFile().getName())) {
            return (ar.com.calrovia.afiledialog.view.FileItem) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ar.com.calrovia.afiledialog.view.FileItem found = findFileItem(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A touch on the right end of a field (its "add" icon). */
    private static void tapRightEdge(View field) {
        // The point is one pixel inside the field's right bound, at y 1; only ACTION_UP is sent.
        float x = field.getRight() - 1;
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /**
     * Lays the RecyclerView out at a fixed size so its rows exist, then matches a row on its
     * tv_pemail text.
     */
    private static View rowWithText(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.tv_pemail)).getText().toString())) return row;
        }
        throw new AssertionError("no contact " + text);
    }

    /**
     * A DOWN at time 0 and an UP at 10 ms, both at the row's centre, make a short tap.
     */
    private static void tap(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static MimeMessage waitForMail(final String subject) throws Exception {
        final MimeMessage[] found = new MimeMessage[1];
        // Scans every received message on each poll; if several match, the last one scanned is
        // kept.
        waitFor("the mail " + subject, () -> {
            for (MimeMessage m : servers.getGreenMail().getReceivedMessages()) {
                if (m.getSubject().contains(subject)) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The sender's copy the server stored from the upload (mails/SENDER/GXKID.gxk). */
    static File waitForStoredMail(String sender) throws Exception {
        // The folder name is the sender in lower case, e.g. Compose4@Host becomes
        // mails/compose4@host.
        final File dir = new File(state, "mails/" + sender.toLowerCase());
        final File[] found = new File[1];
        waitFor("the stored mail of " + sender, () -> {
            // The first .properties file listed is taken, which is unambiguous while the sender
            // has stored a single mail.
            File[] files = dir.listFiles((d, n) -> n.endsWith(".properties"));
            if (files == null || files.length == 0) return false;
            found[0] = new File(dir, files[0].getName().replace(".properties", ".gxk"));
            // Returns true only once the .gxk beside the properties file exists as well.
            return found[0].exists();
        });
        return found[0];
    }

    private static Properties storedMail(File gxk) throws Exception {
        // The properties file shares the .gxk file's name with the extension swapped.
        return load(new File(gxk.getPath().replace(".gxk", ".properties")));
    }

    static Properties identity(String email) throws Exception {
        // Server records of an identity are keyed by the lower-case address.
        return load(new File(state, "identities/" + email.toLowerCase() + ".properties"));
    }

    private static Properties load(File f) throws Exception {
        Properties p = new Properties();
        // A UTF-8 reader is used, whereas Properties.load on a stream would decode ISO-8859-1.
        try (java.io.Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private static String gxkVersion(File gxk) throws Exception {
        byte[] b = Files.readAllBytes(gxk.toPath());
        // Bytes 5 and 6 hold a little-endian 16-bit length; with b[5]=3 and b[6]=0, len is 3 and
        // bytes 9 to 11 are read as "2.5".
        int len = (b[5] & 0xff) | (b[6] & 0xff) << 8;
        return new String(b, 9, len, StandardCharsets.US_ASCII);
    }

    /**
     * What open extracts from a .gxk for one recipient.
     */
    static final class Opened {
        /**
         * The recipient's entry after RSA decryption, holding its options and the symmetric key.
         */
        TelnobexUser user;
        /**
         * The decrypted mail bytes; the signature check runs over these.
         */
        byte[] raw;
        /**
         * The raw bytes parsed as a MIME message.
         */
        MimeMessage eml;
    }

    private static java.math.BigInteger xmlNumber(String xml, String tag) {
        // For tag "Modulus" the offset is 7+2=9, the length of "<Modulus>"; the Base64 text runs
        // up to the closing tag.
        String b64 = xml.substring(xml.indexOf("<" + tag + ">") + tag.length() + 2, xml.indexOf("</" + tag + ">"));
        // Signum 1 reads the bytes as a positive magnitude, so a leading bit of 1 does not make
        // the number negative.
        return new java.math.BigInteger(1, android.util.Base64.decode(b64, android.util.Base64.DEFAULT));
    }

    /** What the recipient gets out of the .gxk with the private key: its attributes and the mail. */
    static Opened open(String recipient, File gxkFile) throws Exception {
        Properties id = identity(recipient);
        // Use a plain private key if the server has one; otherwise decrypt privEnc from Base64
        // with the account password.
        String privateKey = id.getProperty("private");
        if (privateKey == null) {
            privateKey = new String(new Symm().AESDecrypt(android.util.Base64.decode(id.getProperty("privEnc"), android.util.Base64.DEFAULT), PASSWORD), StandardCharsets.UTF_8);
        }
        GXK gxk = new GXK(RuntimeEnvironment.getApplication());
        // loadGXK returns 0 on success; on failure the assertion shows the GXK error message.
        assertEquals(gxk.getErrorMessage(), 0, gxk.loadGXK(gxkFile.getPath()));
        Opened opened = new Opened();
        for (TelnobexUser u : gxk.getUserList()) {
            // The address match ignores case; with several matches, the last one wins.
            if (u.getEmailId().equalsIgnoreCase(recipient)) {
                opened.user = new TelnobexUser();
                // The entry's secured node is RSA-decrypted with the private key into XML, and
                // LoadFromXML must return 0.
                assertEquals(0, opened.user.LoadFromXML(new Symm().RSADecrypt(privateKey, u.getSecuredDataNode())));
            }
        }
        assertNotNull("no entry for " + recipient, opened.user);
        // Only the first document in the file is read, which is the mail.
        SecuredDocument doc = gxk.getDocumentList().get(0);
        byte[] all = Files.readAllBytes(gxkFile.toPath());
        // The encrypted bytes are sliced from the file at the document's offset for its secured
        // size, with both narrowed to int.
        byte[] secured = java.util.Arrays.copyOfRange(all, (int) doc.getOffsetInFile(), (int) (doc.getOffsetInFile() + doc.getSecuredSize()));
        // The recipient's symmetric key decrypts the slice into the plain MIME bytes.
        opened.raw = new Symm().AESDecrypt(secured, opened.user.getSymmetricKey());
        opened.eml = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(opened.raw));
        return opened;
    }

    /** The HTML text of a mail as the composer's secure step writes it. */
    private static String bodyHtml(MimeMessage eml) throws Exception {
        // Follows the first body part at each level, e.g. mixed to related to the HTML part, until
        // the content is not multipart.
        Object content = eml.getContent();
        while (content instanceof Multipart) {
            content = ((Multipart) content).getBodyPart(0).getContent();
        }
        return (String) content;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // The stream is closed after it is read.
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    /** The phone book (contacts provider) of the device: e-mail rows name, address, contact id. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static, so tests set it before the provider is registered; each query reads whatever it
         * holds at that moment.
         */
        static Object[][] rows = new Object[0][];

        /**
         * Nothing to prepare; returning true reports the provider as ready.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // With no projection given, the columns are name, address and contact id.
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[]{"display_name", "data1", "contact_id"} : projection);
            // Only e-mail URIs get rows; any other contacts query receives an empty cursor with
            // the same columns.
            if (!uri.getPath().contains("emails")) return cursor;
            for (Object[] row : rows) {
                List<Object> values = new ArrayList<>();
                for (String column : cursor.getColumnNames()) {
                    // display_name maps to row[0], data1 to row[1], and any other column to
                    // row[2]; e.g. projection {"data1","contact_id"} gives {address, 1L}.
                    values.add("display_name".equals(column) ? row[0] : "data1".equals(column) ? row[1] : row[2]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported for any URI.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, while delete and update report 0
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
