package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit;
import com.telnobex.galaxkeycorelib.SecuredDocument;
import com.telnobex.galaxkeycorelib.Symm;
import com.telnobex.galaxkeycorelib.TelnobexUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import stubserver.Admin;

/** Another app hands a secured .gxk file or a link to the app (ActivityAuthenticationIntentFilter). */
public class OpenSecuredFileTest extends JobTestBase {

    static TelnobexApp app() {
        return (TelnobexApp) RuntimeEnvironment.getApplication();
    }

    /** Secures a mail as the signed-in sender with the app's GXKFileHandler, as the composer does; returns the .gxk. */
    static File secureMail(String from, TelnobexUser recipient, String to, String subject, String html) throws Exception {
        return secureMail(UUID.randomUUID().toString(), from, recipient, to, subject, html);
    }

    static File secureMail(String gxkid, String from, TelnobexUser recipient, String to, String subject, String html) throws Exception {
        File eml = new File(app().getCacheDir(), gxkid + ".eml");
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        m.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new Date());
        m.setText(html, "UTF-8", "html");
        m.saveChanges();
        try (FileOutputStream out = new FileOutputStream(eml)) {
            m.writeTo(out);
        }
        return secure(from, recipient, to, gxkid, eml, subject, SecuredDocument.GXKFILETYPE.EML);
    }

    static File secure(String from, TelnobexUser recipient, String to, String gxkid, File source, String name, SecuredDocument.GXKFILETYPE type) throws Exception {
        GXKFileHandler gxk = app().mObjGxk;
        gxk.setServicePoint(app().mCurrentSelectedIdentity.getServicePoint());
        gxk.setAppDataPath(app().getApplicationInfo().dataDir);
        gxk.clearLists();
        TelnobexUser owner = new TelnobexUser();
        owner.setEmailId(from);
        owner.setOwner(true);
        owner.setOO(from);
        owner.setGXKID(gxkid);
        gxk.fnAddUser(owner);
        recipient.setEmailId(to);
        recipient.setOwner(false);
        recipient.setOO(from);
        recipient.setGXKID(gxkid);
        gxk.fnAddUser(recipient);
        SecuredDocument doc = new SecuredDocument();
        doc.setSourcePath(source.getAbsolutePath());
        doc.setFileType(type);
        doc.setDocumentName(name);
        doc.setDocumentNameAsSubject(name);
        gxk.fnAddDocumen(doc);
        File out = new File(Files.createTempDirectory("gxk").toFile(), gxkid + ".gxk");
        assertEquals(0, gxk.SecureDocument(out.getAbsolutePath(), "", false, 0));
        return out;
    }

    /** A recipient whose file asks for a secondary password: the file key secured with that password (the "ss" attribute). */
    static class SecondaryPasswordRecipient extends TelnobexUser {
        final String secondaryPassword;

        SecondaryPasswordRecipient(String secondaryPassword) {
            this.secondaryPassword = secondaryPassword;
        }

        @Override
        public String getXML() {
            byte[] ss = new Symm().AESEncrypt(getSymmetricKey().getBytes(StandardCharsets.UTF_8), secondaryPassword);
            return super.getXML().replace("</attributes>", "<ss>" + Base64.encodeToString(ss, Base64.NO_WRAP) + "</ss></attributes>");
        }
    }

    static ActivityAuthenticationIntentFilter open(Uri uri) {
        return Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    /** Signs in on the open-file screen as a user does: change the address shown, Next, password, Sign in. */
    static void signInHere(final ActivityAuthenticationIntentFilter a, String email) throws Exception {
        waitFor("the login form", () -> a.findViewById(R.id.new_email).isShown());
        if (a.findViewById(R.id.changeButton).isShown()) {
            a.findViewById(R.id.changeButton).performClick();
        }
        ((EditText) a.findViewById(R.id.new_email)).setText(email);
        assertTrue(a.findViewById(R.id.nextButton).performClick());
        waitFor("the password field", () -> a.findViewById(R.id.password).isShown());
        ((EditText) a.findViewById(R.id.password)).setText(PASSWORD);
        a.findViewById(R.id.imageButtonSignIn).performClick();
    }

    /** With a text viewer installed, another app hands the file over and the reader signs in: what the viewer gets. */
    static Intent openedInATextViewer(File gxk, String reader) throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(viewer, filter);

        final ActivityAuthenticationIntentFilter a = open(Uri.fromFile(gxk));
        signInHere(a, reader);
        final Intent[] shown = new Intent[1];
        waitFor("the viewer", () -> (shown[0] = shadowOf(a).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(shown[0].getAction()));
        return shown[0];
    }

    static void signOut() {
        app().fnReset();
    }

    /** The text the screen shows in its message panel. */
    static String message(ActivityAuthenticationIntentFilter a) {
        TextView m = a.findViewById(R.id.tvMessage);
        return m.isShown() ? m.getText().toString() : "";
    }

    static void waitForMessage(final ActivityAuthenticationIntentFilter a, final String text) throws Exception {
        waitFor("the message '" + text + "'", () -> message(a).contains(text));
    }

    /** Waits for the dialog with that title or message. */
    static AlertDialog waitForDialog(final String text) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor("the dialog '" + text + "'", () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                        || text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
                    found[0] = (AlertDialog) d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static EditText editTextIn(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editTextIn(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    /** The fid a link carries: Base64(Base64(gzip("...;sender"))). */
    static String fid(String sender) throws Exception {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(z)) {
            g.write(("ref;" + sender).getBytes(StandardCharsets.UTF_8));
        }
        return Base64.encodeToString(Base64.encode(z.toByteArray(), Base64.NO_WRAP), Base64.NO_WRAP);
    }

    static String id(String gxkid) {
        return Uri.encode(Base64.encodeToString(gxkid.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    static String notifications() throws Exception {
        File f = new File(state, "notifications.log");
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void mailFromAnotherAppOpensInTheReaderAfterSignIn() throws Exception {
        String alice = account("j14alice"), bob = account("j14bob");
        signIn(alice, PASSWORD);
        File gxk = secureMail(alice, new TelnobexUser(), bob, "Quarterly figures", "<p>Hi <b>Bob</b></p>");
        signOut();
        Uri uri = Uri.parse("content://com.example.mail.attachments/42/" + gxk.getName());
        shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(gxk.toPath())));

        ActivityAuthenticationIntentFilter a = open(uri);
        signInHere(a, bob);
        Intent reader = nextScreen(a);

        assertEquals(ActivityEmailReader.class.getName(), reader.getComponent().getClassName());
        assertEquals("Quarterly figures", reader.getStringExtra("Subject"));
        assertEquals(alice, reader.getStringExtra("From"));
        assertEquals(bob, reader.getStringExtra("To"));
        assertEquals("<p>Hi <b>Bob</b></p>", reader.getStringExtra("HtmlBody"));
        assertEquals(new File(app().getCacheDir(), "InputFile.gxk").getPath(), reader.getStringExtra("FilePath"));
        ActivityEmailReader shown = Robolectric.buildActivity(ActivityEmailReader.class, reader).setup().get();
        assertEquals("Quarterly figures", ((TextView) shown.findViewById(R.id.subject)).getText().toString());
    }

    @Test
    public void documentOpensInAnOutsideViewerAndIsRemovedWhenTheTaskEnds() throws Exception {
        String alice = account("j14docalice"), bob = account("j14docbob");
        signIn(alice, PASSWORD);
        File txt = new File(app().getCacheDir(), "minutes.txt");
        Files.write(txt.toPath(), "Minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        File gxk = secure(alice, new TelnobexUser(), bob, UUID.randomUUID().toString(), txt, "minutes.txt", SecuredDocument.GXKFILETYPE.OTHER);
        signOut();
        Intent shown = openedInATextViewer(gxk, bob);

        assertEquals("text/plain", shown.getType());
        assertTrue((shown.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor c = app().getContentResolver().query(shown.getData(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("minutes.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        File restored = new File(Environment.getExternalStorageDirectory(), "TelnobexRestoredFile/minutes.txt");
        assertEquals("Minutes of the meeting", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));

        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(deleteRestoredFilesAppExit.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(deleteRestoredFilesAppExit.class, service).create().get().onTaskRemoved(new Intent());
        assertFalse(restored.exists());
    }

    @Test
    public void linkToAMailOnTheServiceOpensItsFetchedCopy() throws Exception {
        String alice = account("j14linkalice"), bob = account("j14linkbob");
        signIn(alice, PASSWORD);
        String gxkid;
        do { // an id whose Base64 form needs no escaping in a link
            gxkid = UUID.randomUUID().toString();
        } while (!Base64.encodeToString(gxkid.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP).matches("[A-Za-z0-9=]+"));
        File gxk = secureMail(gxkid, alice, new TelnobexUser(), bob, "Board pack", "<p>see link</p>");
        signOut();
        ActivityAuthenticationIntentFilter first = open(Uri.fromFile(gxk));
        signInHere(first, bob);
        nextScreen(first);
        // the copy fetched before, where the link's download puts it
        File fetched = new File(Environment.getExternalStorageDirectory(), "TelnobexRestoredFile/GXK/" + gxkid + ".gxk");
        fetched.getParentFile().mkdirs();
        Files.copy(gxk.toPath(), fetched.toPath());

        ActivityAuthenticationIntentFilter a = open(Uri.parse("https://manager.telnobex.com/view?id=" + id(gxkid) + "&fid=" + fid(alice)));
        Intent reader = nextScreen(a);
        assertEquals(ActivityEmailReader.class.getName(), reader.getComponent().getClassName());
        assertEquals("Board pack", reader.getStringExtra("Subject"));
        assertEquals(fetched.getPath(), reader.getStringExtra("FilePath"));

        // a link that is fetched first (to follow redirects): a local address carrying the host name
        ActivityAuthenticationIntentFilter b = open(Uri.parse(servers.getServerUrl() + "/gwa.telnobex.com/view?id=" + id(gxkid)));
        reader = nextScreen(b);
        assertEquals("Board pack", reader.getStringExtra("Subject"));
    }

    @Test
    public void linkToAMailInTheSendersCloudStoreOpensItsCopyFromS3() throws Exception {
        linkToACloudMailOpensIt(account("j14s3alice"), account("j14s3bob"), false);
    }

    @Test
    public void aTurnWhileTheLinkedCloudMailDownloadsStillOpensIt() throws Exception {
        linkToACloudMailOpensIt(account("j14s3turnalice"), account("j14s3turnbob"), true);
    }

    private void linkToACloudMailOpensIt(String alice, String bob, boolean turn) throws Exception {
        signIn(alice, PASSWORD);
        String gxkid = UUID.randomUUID().toString();
        File gxk = secureMail(gxkid, alice, new TelnobexUser(), bob, "Cargo manifest", "<p>in the cloud</p>");
        // the sender's copy in the bucket, where the composer of a cloud-mode sender puts it
        SecureShareTest.put(alice + "/Emails/" + gxkid + ".gxk", Files.readAllBytes(gxk.toPath()));
        MailListAndReaderTest.switchTo(bob);

        // the link names the file and the sender's folder; the signed-in recipient's S3 credentials fetch it
        ActivityController<ActivityAuthenticationIntentFilter> c = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://manager.telnobex.com/view?id=" + id(gxkid) + "&fid=" + fid(alice)))).setup();
        if (turn) c.recreate();
        Intent reader = nextScreen(c.get());
        assertEquals(ActivityEmailReader.class.getName(), reader.getComponent().getClassName());
        assertEquals("Cargo manifest", reader.getStringExtra("Subject"));
        assertArrayEquals(Files.readAllBytes(gxk.toPath()), Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "TelnobexRestoredFile/GXK/" + gxkid + ".gxk").toPath()));
    }

    @Test
    public void fileForAnotherRememberedRecipientOpensAfterSwitchingToThem() throws Exception {
        switchesToTheRememberedRecipient(account("j14swbob"), false);
    }

    @Test
    public void fileForARememberedOktaRecipientOpensThroughTheOktaLogin() throws Exception {
        String bob = account("j14swoktabob");
        Admin.set(state, bob, "auth_mode", "2");
        Admin.set(state, bob, "okta.login", bob);
        switchesToTheRememberedRecipient(bob, true);
    }

    private void switchesToTheRememberedRecipient(String bob, boolean okta) throws Exception {
        String carol = account(okta ? "j14swoktacarol" : "j14swcarol"), alice = account(okta ? "j14swoktaalice" : "j14swalice");
        signIn(carol, PASSWORD);
        File gxk = secureMail(carol, new TelnobexUser(), bob, "For Bob", "<p>switch</p>");
        signOut();
        // Bob signs in on this phone with the fingerprint switch on, so the app remembers him; then Alice, without
        fingerprintSensor();
        ActivityAuthentication login = SignInTest.launch(null);
        login.findViewById(R.id.changeButton).performClick();
        SignInTest.next(login, bob);
        if (okta) ((EditText) login.findViewById(R.id.email)).setText(bob);
        login.findViewById(R.id.authswitch).performClick();
        assertEquals(ActivityTelnobexDashboard.class.getName(), SignInTest.signInWith(login, PASSWORD).getComponent().getClassName());
        signOut();
        login = SignInTest.launch(null);
        login.findViewById(R.id.changeButton).performClick();
        SignInTest.next(login, alice);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.imageButtonSignIn).performClick();
        MailListAndReaderTest.press(waitForDialog("Use Touch ID to sign in?"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ActivityTelnobexDashboard.class.getName(), nextScreen(login).getComponent().getClassName());

        // the file is not for Alice: the app signs in as the remembered recipient and opens it
        ActivityAuthenticationIntentFilter f = open(Uri.fromFile(gxk));
        MailListAndReaderTest.press(waitForDialog("Use Touch ID to sign in?"), DialogInterface.BUTTON_POSITIVE);
        Intent reader = nextScreen(f);
        assertEquals("For Bob", reader.getStringExtra("Subject"));
        assertEquals(bob, app().mCurrentSelectedIdentity.getEmailId());
    }

    @Test
    public void secondaryPasswordIsAskedBeforeTheMailOpens() throws Exception {
        String alice = account("j14sppalice"), bob = account("j14sppbob");
        signIn(alice, PASSWORD);
        File gxk = secureMail(alice, new SecondaryPasswordRecipient("Second2!"), bob, "Salaries", "<p>confidential</p>");
        signOut();

        ActivityAuthenticationIntentFilter a = open(Uri.fromFile(gxk));
        signInHere(a, bob);
        AlertDialog dialog = waitForDialog("Authentication");
        EditText password = editTextIn(dialog.getWindow().getDecorView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app().getString(R.string.error_field_required), String.valueOf(password.getError()));
        assertTrue(dialog.isShowing());
        password.setText("Second2!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent reader = nextScreen(a);
        assertEquals(ActivityEmailReader.class.getName(), reader.getComponent().getClassName());
        assertEquals("Salaries", reader.getStringExtra("Subject"));
    }

    @Test
    public void filesTheReaderMayNotOpenAreRefused() throws Exception {
        String alice = account("j14noalice"), bob = account("j14nobob"), carol = account("j14nocarol");
        signIn(alice, PASSWORD);
        TelnobexUser notYet = new TelnobexUser();
        notYet.setValid_from("01-01-2099 00-00-00");
        File future = secureMail(alice, notYet, bob, "Not yet", "<p>later</p>");
        TelnobexUser over = new TelnobexUser();
        over.setValid_till("01-01-2001 00-00-00");
        File expired = secureMail(alice, over, bob, "Too late", "<p>earlier</p>");
        File revoked = secureMail(alice, new TelnobexUser(), bob, "Withdrawn", "<p>oops</p>");
        assertEquals("success", new KSecure(app()).fnUploadGXKToLocalStorage(revoked.getAbsolutePath(), alice, app(), app().mCurrentSelectedIdentity.getPrivateGssKeyValueRef(), false));
        assertTrue(app().mObjGxk.revokeEmail(revoked.getName().replace(".gxk", ""), alice).length() > 0);
        File spp = secureMail(alice, new SecondaryPasswordRecipient("Second2!"), bob, "Salaries", "<p>confidential</p>");
        File forCarol = secureMail(alice, new TelnobexUser(), carol, "For Carol", "<p>hi</p>");
        signOut();

        ActivityAuthenticationIntentFilter a = open(Uri.fromFile(future));
        signInHere(a, bob);
        waitForMessage(a, "cannot be opened before");
        waitForMessage(open(Uri.fromFile(expired)), app().getString(R.string.error_gxk_timed_out));
        waitForMessage(open(Uri.fromFile(revoked)), app().getString(R.string.error_revoke_mail));
        ActivityAuthenticationIntentFilter b = open(Uri.fromFile(spp));
        AlertDialog dialog = waitForDialog("Authentication");
        editTextIn(dialog.getWindow().getDecorView()).setText("Wrong2!");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMessage(b, "Invalid secondary Password");
        waitForMessage(open(Uri.fromFile(forCarol)), "File is not secured for");
    }

    @Test
    public void senderIsNotifiedWhenTheReaderRejectsOrAcceptsTheFile() throws Exception {
        String alice = account("j14ntfalice"), bob = account("j14ntfbob");
        signIn(alice, PASSWORD);
        TelnobexUser confirm = new TelnobexUser();
        confirm.setForceConfirm(true);
        File gxk = secureMail(alice, confirm, bob, "Contract", "<p>sign me</p>");
        signOut();

        ActivityAuthenticationIntentFilter a = open(Uri.fromFile(gxk));
        signInHere(a, bob);
        AlertDialog dialog = waitForDialog(app().getString(R.string.sender_req_notif_gxktype1));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the rejection", () -> notifications().contains("REJECTED to=" + alice + " from=" + bob));
        Intent dashboard = nextScreen(a);
        assertEquals(ActivityTelnobexDashboard.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(a.isFinishing());

        ActivityAuthenticationIntentFilter b = open(Uri.fromFile(gxk));
        dialog = waitForDialog(app().getString(R.string.sender_req_notif_gxktype1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent reader = nextScreen(b);
        assertEquals("Contract", reader.getStringExtra("Subject"));
        assertTrue(notifications().contains("ACKNOWLEDGED to=" + alice + " from=" + bob));
    }

    @Test
    public void fileThatIsNotASecuredFileIsNotOpened() throws Exception {
        File pdf = new File(Files.createTempDirectory("in").toFile(), "report.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        open(Uri.fromFile(pdf));
        waitForDialog("File not supported.");

        Uri broken = Uri.parse("content://com.example.mail.attachments/7/broken.gxk");
        shadowOf(app().getContentResolver()).registerInputStream(broken, new ByteArrayInputStream("not a secured file".getBytes(StandardCharsets.UTF_8)));
        waitForMessage(open(broken), "InputFile.gxk is not a valid secured file.");
    }
}
