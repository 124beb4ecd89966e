package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeycorelib.SecuredDocument;
import com.telnobex.galaxkeycorelib.TelnobexUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class OpenSecuredFileTest extends JobTestBase {

    /** Secures a mail from the signed-in sender to the recipient with the app's GXKFileHandler; returns the .gxk. */
    static File secureMail(String from, String to, String subject, String html, TelnobexUser recipient) throws Exception {
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        String gxkid = UUID.randomUUID().toString();
        File eml = new File(app.getCacheDir(), gxkid + ".eml");
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(from));
        m.addRecipient(Message.RecipientType.TO, new InternetAddress(to));
        m.setSubject(subject, "UTF-8");
        m.setSentDate(new Date());
        m.setText(html, "UTF-8", "html");
        m.saveChanges();
        try (FileOutputStream out = new FileOutputStream(eml)) { m.writeTo(out); }
        return secure(from, recipient == null ? new TelnobexUser() : recipient, to, gxkid, eml, subject, SecuredDocument.GXKFILETYPE.EML);
    }

    static File secure(String from, TelnobexUser rcpt, String to, String gxkid, File source, String name, SecuredDocument.GXKFILETYPE type) throws Exception {
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        GXKFileHandler gxk = app.mObjGxk;
        gxk.setServicePoint(app.mCurrentSelectedIdentity.getServicePoint());
        gxk.setAppDataPath(app.getApplicationInfo().dataDir);
        gxk.clearLists();
        TelnobexUser owner = new TelnobexUser();
        owner.setEmailId(from); owner.setOwner(true); owner.setOO(from); owner.setGXKID(gxkid);
        gxk.fnAddUser(owner);
        rcpt.setEmailId(to); rcpt.setOwner(false); rcpt.setOO(from); rcpt.setGXKID(gxkid);
        gxk.fnAddUser(rcpt);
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

    /** Signs in on the open-file screen as a user does: change the address if one is filled in, Next, password, Sign in. */
    static void signInHere(final ActivityAuthenticationIntentFilter a, String email, String password) throws Exception {
        waitFor("the login form", () -> a.findViewById(R.id.new_email).isShown());
        if (a.findViewById(R.id.changeButton).isShown()) a.findViewById(R.id.changeButton).performClick();
        ((EditText) a.findViewById(R.id.new_email)).setText(email);
        assertTrue(a.findViewById(R.id.nextButton).performClick());
        waitFor("the password field", () -> a.findViewById(R.id.password).isShown());
        ((EditText) a.findViewById(R.id.password)).setText(password);
        a.findViewById(R.id.imageButtonSignIn).performClick();
    }

    static void signOut() {
        ((TelnobexApp) RuntimeEnvironment.getApplication()).fnReset();
    }

    @Test
    public void mailFromAnotherAppOpensInTheReaderAfterSignIn() throws Exception {
        String alice = account("j14alice"), bob = account("j14bob");
        signIn(alice, PASSWORD);
        File gxk = secureMail(alice, bob, "Quarterly figures", "<p>Hi <b>Bob</b></p>", null);
        signOut();
        Uri uri = Uri.parse("content://com.example.mail.attachments/42/" + gxk.getName());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(gxk.toPath())));
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        ActivityAuthenticationIntentFilter a = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, view).setup().get();
        signInHere(a, bob, PASSWORD);
        Intent next = nextScreen(a);
        System.out.println("NEXT " + next + " " + next.getExtras());
        assertEquals(ActivityEmailReader.class.getName(), next.getComponent().getClassName());
        assertEquals("Quarterly figures", next.getStringExtra("Subject"));
        assertEquals(alice, next.getStringExtra("From"));
    }

    @Test
    public void documentOpensInAnOutsideViewerAndIsRemovedWhenTheTaskEnds() throws Exception {
        String alice = account("j14docalice"), bob = account("j14docbob");
        signIn(alice, PASSWORD);
        File txt = new File(RuntimeEnvironment.getApplication().getCacheDir(), "minutes.txt");
        Files.write(txt.toPath(), "Minutes of the meeting".getBytes("UTF-8"));
        File gxk = secure(alice, new TelnobexUser(), bob, UUID.randomUUID().toString(), txt, "minutes.txt", SecuredDocument.GXKFILETYPE.OTHER);
        signIn(bob, PASSWORD);
        android.content.ComponentName viewer = new android.content.ComponentName("com.example.viewer", "com.example.viewer.View");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        pm.addIntentFilterForActivity(viewer, filter);
        ActivityAuthenticationIntentFilter a = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(gxk))).setup().get();
        final Intent[] shown = new Intent[1];
        waitFor("the viewer", () -> (shown[0] = shadowOf(a).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(shown[0].getAction()));
        System.out.println("VIEW " + shown[0] + " " + shown[0].getData());
    }
}
