package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeycorelib.SecuredDocument;
import com.telnobex.galaxkeycorelib.TelnobexUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailListAndReaderTest extends JobTestBase {

    /** Secures a mail as the signed-in sender with the app's GXKFileHandler and uploads it with the app's upload call. */
    static String secureAndUpload(String from, String to, String subject, String html) throws Exception {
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
        GXKFileHandler gxk = app.mObjGxk;
        gxk.setServicePoint(app.mCurrentSelectedIdentity.getServicePoint());
        gxk.setAppDataPath(app.getApplicationInfo().dataDir);
        gxk.clearLists();
        TelnobexUser owner = new TelnobexUser();
        owner.setEmailId(from); owner.setOwner(true); owner.setOO(from); owner.setGXKID(gxkid);
        gxk.fnAddUser(owner);
        TelnobexUser rcpt = new TelnobexUser();
        rcpt.setEmailId(to); rcpt.setOwner(false); rcpt.setOO(from); rcpt.setGXKID(gxkid);
        gxk.fnAddUser(rcpt);
        SecuredDocument doc = new SecuredDocument();
        doc.setSourcePath(eml.getAbsolutePath());
        doc.setFileType(SecuredDocument.GXKFILETYPE.EML);
        doc.setDocumentName(subject);
        doc.setDocumentNameAsSubject(subject);
        gxk.fnAddDocumen(doc);
        String path = gxk.getAppDataPath() + "/" + gxkid + ".gxk";
        assertEquals(0, gxk.SecureDocument(path, "", false, 0));
        String r = new KSecure(app).fnUploadGXKToLocalStorage(path, from, app, app.mCurrentSelectedIdentity.getPrivateGssKeyValueRef(), false);
        assertEquals("success", r);
        return gxkid;
    }

    static void tap(RecyclerView rv, int position) {
        View child = rv.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position, child);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explore() throws Exception {
        String alice = account("j10alice"), bob = account("j10bob");
        signIn(alice, PASSWORD);
        String id = secureAndUpload(alice, bob, "Hello Bob", "<p>Hi <b>Bob</b></p>");
        Intent dash;
        try { dash = signIn(bob, PASSWORD); } finally {
            TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
            File log = new File(app.getApplicationInfo().dataDir);
            java.nio.file.Files.walk(log.toPath()).filter(p -> p.toString().endsWith("TelnobexLog.txt")).forEach(p -> { try { java.nio.file.Files.copy(p, new File("/tmp/job10/TelnobexLog.txt").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);} catch (Exception e) {} });
        }
        ActivityTelnobexDashboard d = Robolectric.buildActivity(ActivityTelnobexDashboard.class, dash).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tiles = d.findViewById(R.id.recy_grid_list);
        System.out.println("tiles " + tiles.getAdapter().getItemCount() + " children " + tiles.getChildCount());
        tap(tiles, 1);
        android.app.AlertDialog dlg = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("dialog " + dlg);
        shadowOf(dlg).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = d.findViewById(R.id.recy_list);
        waitFor("rows", () -> list.getAdapter().getItemCount() > 0);
        System.out.println("rows " + list.getAdapter().getItemCount());
        tap(list, 0);
        Intent next = nextScreen(d);
        System.out.println("next " + next + " " + next.getExtras());
        ActivityAuthenticationIntentFilter f = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, next).setup().get();
        Intent reader = nextScreen(f);
        System.out.println("reader " + reader + " " + reader.getExtras());
        ActivityEmailReader r = Robolectric.buildActivity(ActivityEmailReader.class, reader).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("from=" + ((android.widget.TextView) r.findViewById(R.id.from)).getText() + " to=" + ((android.widget.TextView) r.findViewById(R.id.To)).getText()
            + " subj=" + ((android.widget.TextView) r.findViewById(R.id.subject)).getText() + " date=" + ((android.widget.TextView) r.findViewById(R.id.DateSent)).getText());
        android.webkit.WebView w = r.findViewById(R.id.webView1);
        System.out.println("web url=" + shadowOf(w).getLastLoadedUrl() + " data=" + shadowOf(w).getLastLoadDataWithBaseURL());
        System.out.println("html file: " + new String(java.nio.file.Files.readAllBytes(new File(r.getApplicationInfo().dataDir, "telnobex.html").toPath())));
        shadowOf(r).clickMenuItem(R.id.action_reply);
        Intent rep = shadowOf(r).getNextStartedActivity();
        System.out.println("reply " + rep + " " + (rep == null ? null : rep.getExtras()));
        shadowOf(r).clickMenuItem(R.id.action_forword);
        rep = shadowOf(r).getNextStartedActivity();
        System.out.println("fwd " + rep + " " + (rep == null ? null : rep.getExtras()));
        shadowOf(r).clickMenuItem(R.id.action_delete);
        android.app.AlertDialog del = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        del.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("finish", () -> r.isFinishing());
        System.out.println("deleted; toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
