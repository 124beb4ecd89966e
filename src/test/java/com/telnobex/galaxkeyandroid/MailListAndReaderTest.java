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

    /** A mail to secure: the fields the composer hands TelnobexSecureAndSendFragment. */
    static class Mail {
        String from, subject = "Hello", html = "<p>Hi</p>", classification, secondaryPassword;
        java.util.List<String> to = new java.util.ArrayList<>(), cc = new java.util.ArrayList<>();
        File attachment;
        boolean sign;
        int brf;
        Mail(String from, String to) { this.from = from; this.to.add(to); }
    }

    /**
     * Secures the mail as the signed-in sender the way TelnobexSecureAndSendFragment does (an .eml,
     * the app's GXKFileHandler with the sender as owner) and uploads it with the app's own upload
     * call (KSecure.fnUploadGXKToLocalStorage, as the composer's GXKFileUploadTask does). Returns the gxk id.
     */
    static String secureOnly(final Mail mail) throws Exception {
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        String gxkid = UUID.randomUUID().toString();
        File eml = new File(app.getCacheDir(), gxkid + ".eml");
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress(mail.from));
        for (String t : mail.to) m.addRecipient(Message.RecipientType.TO, new InternetAddress(t));
        for (String c : mail.cc) m.addRecipient(Message.RecipientType.CC, new InternetAddress(c));
        m.setSubject(mail.subject, "UTF-8");
        m.setSentDate(new Date());
        if (mail.classification != null) m.setHeader("x-telnobex_classify", mail.classification);
        javax.mail.internet.MimeMultipart mixed = new javax.mail.internet.MimeMultipart();
        javax.mail.internet.MimeBodyPart body = new javax.mail.internet.MimeBodyPart();
        body.setText(mail.html, "UTF-8", "html");
        mixed.addBodyPart(body);
        if (mail.attachment != null) {
            javax.mail.internet.MimeBodyPart att = new javax.mail.internet.MimeBodyPart();
            att.attachFile(mail.attachment);
            mixed.addBodyPart(att);
        }
        m.setContent(mixed);
        m.saveChanges();
        try (FileOutputStream out = new FileOutputStream(eml)) { m.writeTo(out); }

        GXKFileHandler gxk = app.mObjGxk;
        gxk.setServicePoint(app.mCurrentSelectedIdentity.getServicePoint());
        gxk.setAppDataPath(app.getApplicationInfo().dataDir);
        gxk.clearLists();
        TelnobexUser owner = new TelnobexUser();
        owner.setEmailId(mail.from); owner.setOwner(true); owner.setForceConfirm(false); owner.setOO(mail.from); owner.setGXKID(gxkid);
        gxk.fnAddUser(owner);
        java.util.List<String> all = new java.util.ArrayList<>(mail.to);
        all.addAll(mail.cc);
        for (String r : all) {
            // a recipient whose attributes carry "ss", as a client with secondary passwords writes them
            TelnobexUser u = mail.secondaryPassword == null ? new TelnobexUser() : new TelnobexUser() {
                @Override
                public String getXML() {
                    String ss = android.util.Base64.encodeToString(new com.telnobex.galaxkeycorelib.Symm().AESEncrypt(getSymmetricKey().getBytes(), mail.secondaryPassword), android.util.Base64.DEFAULT);
                    return super.getXML().replace("</attributes>", "<ss>" + ss + "</ss></attributes>");
                }
            };
            u.setEmailId(r); u.setOwner(false); u.setForceConfirm(false); u.setBRF(mail.brf); u.setOO(mail.from); u.setGXKID(gxkid);
            gxk.fnAddUser(u);
        }
        SecuredDocument doc = new SecuredDocument();
        doc.setSourcePath(eml.getAbsolutePath());
        doc.setFileType(SecuredDocument.GXKFILETYPE.EML);
        doc.setDocumentName(mail.subject);
        doc.setDocumentNameAsSubject(mail.subject);
        gxk.fnAddDocumen(doc);
        String key = "";
        if (mail.sign) {
            key = new String(new com.telnobex.galaxkeycorelib.Symm().AESDecrypt(android.util.Base64.decode(app.mCurrentSelectedIdentity.getPrivateKey(), android.util.Base64.DEFAULT), PASSWORD));
        }
        String path = gxk.getAppDataPath() + "/" + gxkid + ".gxk";
        assertEquals(gxk.getErrorMessage(), 0, gxk.SecureDocument(path, key, mail.sign, mail.brf));
        return gxkid;
    }

    static String secureAndUpload(final Mail mail) throws Exception {
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        String gxkid = secureOnly(mail);
        String path = app.getApplicationInfo().dataDir + "/" + gxkid + ".gxk";
        assertEquals("success", new KSecure(app).fnUploadGXKToLocalStorage(path, mail.from, app, app.mCurrentSelectedIdentity.getPrivateGssKeyValueRef(), false));
        return gxkid;
    }

    static String secureAndUpload(String from, String to, String subject, String html) throws Exception {
        Mail m = new Mail(from, to);
        m.subject = subject;
        m.html = html;
        return secureAndUpload(m);
    }

    /** As JobTestBase.signIn, but types the password only once the field is enabled (a second sign-in shows it at once, disabled while the e-mail is looked up). */
    static Intent signInAs(String email) throws Exception {
        final ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.widget.EditText) activity.findViewById(R.id.new_email)).setText(email);
        assertTrue(activity.findViewById(R.id.nextButton).performClick());
        waitFor("the password field", () -> activity.findViewById(R.id.password).isShown() && activity.findViewById(R.id.password).isEnabled());
        ((android.widget.EditText) activity.findViewById(R.id.password)).setText(PASSWORD);
        activity.findViewById(R.id.imageButtonSignIn).performClick();
        return nextScreen(activity);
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

    static ActivityTelnobexDashboard dashboard(Intent i) {
        ActivityTelnobexDashboard d = Robolectric.buildActivity(ActivityTelnobexDashboard.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    static RecyclerView openList(ActivityTelnobexDashboard d, int which) throws Exception {
        tap((RecyclerView) d.findViewById(R.id.recy_grid_list), 1);
        System.out.println("after tile: started " + shadowOf(d).peekNextStartedActivity() + " dialog " + ShadowAlertDialog.getLatestDialog()
            + " session " + ((TelnobexApp) RuntimeEnvironment.getApplication()).fnIsSessionTimeout() + " children " + ((RecyclerView) d.findViewById(R.id.recy_grid_list)).getChildCount());
        shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
        final android.support.v4.widget.SwipeRefreshLayout sw = d.findViewById(R.id.swipeRefreshLayout);
        waitFor("the list", () -> !sw.isRefreshing());
        return d.findViewById(R.id.recy_list);
    }

    @Test
    public void explore2() throws Exception {
        String alice = account("j10pa"), bob = account("j10pb");
        signIn(alice, PASSWORD);
        String first = secureAndUpload(alice, bob, "Mail number 0", "<p>zero</p>");
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        File src = new File(app.getApplicationInfo().dataDir, first + ".gxk");
        System.out.println("src exists " + src.exists());
        for (int i = 0; i < 21; i++) {
            File copy = new File(app.getApplicationInfo().dataDir, UUID.randomUUID() + ".gxk");
            java.nio.file.Files.copy(src.toPath(), copy.toPath());
            assertEquals("success", new KSecure(app).fnUploadGXKToLocalStorage(copy.getPath(), alice, app, app.mCurrentSelectedIdentity.getPrivateGssKeyValueRef(), false));
        }
        Intent dash = signInAs(bob);
        ActivityTelnobexDashboard d = dashboard(dash);
        RecyclerView list = openList(d, 0);
        System.out.println("rows " + list.getAdapter().getItemCount());
        android.widget.EditText search = d.findViewById(R.id.inputSearch);
        search.setText("number");
        System.out.println("search rows " + list.getAdapter().getItemCount());
        search.setText("nomatch");
        System.out.println("search nomatch rows " + list.getAdapter().getItemCount());
        search.setText("");
        System.out.println("after clear rows " + list.getAdapter().getItemCount());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView l2 = list;
        final android.support.v4.widget.SwipeRefreshLayout sw = d.findViewById(R.id.swipeRefreshLayout);
        try { waitFor("page 2", () -> l2.getAdapter().getItemCount() > 20); } catch (AssertionError e) { System.out.println("no page 2"); }
        System.out.println("after scroll rows " + list.getAdapter().getItemCount() + " progress " + d.findViewById(R.id.progressBarMore).getVisibility());
        TelnobexApp a2 = (TelnobexApp) RuntimeEnvironment.getApplication();
        android.database.Cursor c = new com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource(a2).fnDbReadEmail(a2.mLastLoginId + "_0", "INBOX");
        System.out.println("db rows " + c.getCount());
    }

    /** Taps a row and follows the app to the reader: list → AAIF (download/restore) → reader. */
    static ActivityEmailReader openMail(ActivityTelnobexDashboard d, RecyclerView list, int row) throws Exception {
        tap(list, row);
        Intent next = nextScreen(d);
        ActivityAuthenticationIntentFilter f = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, next).setup().get();
        Intent reader = nextScreen(f);
        ActivityEmailReader r = Robolectric.buildActivity(ActivityEmailReader.class, reader).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return r;
    }

    @Test
    public void explore3() throws Exception {
        String alice = account("j10ra"), bob = account("j10rb");
        signIn(alice, PASSWORD);
        String id = secureAndUpload(alice, bob, "To revoke", "<p>revoke me</p>");
        ActivityTelnobexDashboard d = dashboard(signInAs(alice));
        RecyclerView list = openList(d, 1);
        System.out.println("sent rows " + list.getAdapter().getItemCount());
        ActivityEmailReader r = openMail(d, list, 0);
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(r);
        r.onCreateOptionsMenu(menu);
        System.out.println("revoke visible " + menu.findItem(R.id.action_revolke).isVisible());
        File cached = new File(android.os.Environment.getExternalStorageDirectory(), "TelnobexRestoredFile/GXKFileHandler/" + id + ".gxk");
        System.out.println("cached " + cached.exists());
        shadowOf(r).clickMenuItem(R.id.action_revolke);
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("finish", () -> r.isFinishing());
        System.out.println("revoked; toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " cached " + cached.exists());
        d.getSupportFragmentManager().popBackStackImmediate();
        list = openList(d, 1);
        System.out.println("sent rows " + list.getAdapter().getItemCount());
        ((TelnobexApp) RuntimeEnvironment.getApplication()).fnReset();
        Intent dash = signInAs(bob);
        d = dashboard(dash);
        list = openList(d, 0);
        System.out.println("bob rows " + list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        System.out.println("revoked label " + row.findViewById(R.id.tv_revoked).getVisibility());
        tap(list, 0);
        System.out.println("dialog " + shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void explore4() throws Exception {
        String alice = account("j10sa"), bob = account("j10sb"), carol = account("j10sc");
        signIn(alice, PASSWORD);
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        File notes = new File(app.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "some notes".getBytes());
        Mail mail = new Mail(alice, bob);
        mail.cc.add(carol);
        mail.subject = "Quarterly report";
        mail.attachment = notes;
        mail.classification = "Confidential";
        mail.sign = true;
        mail.brf = 1;
        String id = secureAndUpload(mail);
        app.fnReset();
        ActivityTelnobexDashboard d = dashboard(signInAs(bob));
        RecyclerView list = openList(d, 0);
        ActivityEmailReader r = openMail(d, list, 0);
        System.out.println("extras " + r.getIntent().getExtras());
        System.out.println("cc=" + ((android.widget.TextView) r.findViewById(R.id.cc)).getText() + " attcnt=" + ((android.widget.TextView) r.findViewById(R.id.tv_attch_cnt)).getText()
            + " attbtn=" + r.findViewById(R.id.attachmentButton).getVisibility());
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(r);
        r.onCreateOptionsMenu(menu);
        r.onPrepareOptionsMenu(menu);
        System.out.println("verify visible " + menu.findItem(R.id.action_verify).isVisible() + " revoke visible " + menu.findItem(R.id.action_revolke).isVisible());
        shadowOf(r).clickMenuItem(R.id.action_verify);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("verify toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        shadowOf(r).clickMenuItem(R.id.action_replyall);
        Intent rep = shadowOf(r).getNextStartedActivity();
        System.out.println("replyall " + rep + " " + (rep == null ? null : rep.getExtras()));
        r.findViewById(R.id.attachmentButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        shadowOf(r).clickMenuItem(R.id.action_forword);
        waitFor("rms dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        System.out.println("fwd dialog " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " / " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog req = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("req dialog " + shadowOf(req).getTitle() + " same=" + (req == ask));
        ((android.widget.EditText) req.findViewById(R.id.edt_recipients)).setText("dave@sample-host.example");
        ((android.widget.EditText) req.findViewById(R.id.edt_reason)).setText("Needs it");
        req.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("request sent", () -> "Request sent".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        java.io.File[] reqs = new File(state, "rms").listFiles();
        System.out.println("rms files " + reqs.length);
        Properties rp = new Properties();
        try (java.io.FileReader fr0 = new java.io.FileReader(reqs[0])) { rp.load(fr0); }
        String reqId = rp.getProperty("requestid");
        stubserver.Admin.answerRmsRequest(state, reqId, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(r).clickMenuItem(R.id.action_forword);
        final ActivityEmailReader fr = r;
        waitFor("composer", () -> shadowOf(fr).peekNextStartedActivity() != null);
        Intent fwd = shadowOf(r).getNextStartedActivity();
        System.out.println("fwd " + fwd + " " + fwd.getExtras());
    }

    static android.app.AlertDialog secondaryPasswordDialog(final ActivityAuthenticationIntentFilter f) throws Exception {
        final android.support.v4.app.DialogFragment[] found = new android.support.v4.app.DialogFragment[1];
        waitFor("the secondary password dialog", () -> {
            for (android.support.v4.app.Fragment fr : f.getSupportFragmentManager().getFragments())
                if (fr instanceof com.telnobex.galaxkeyandroid.Fragments.SecondaryPwdFragment) found[0] = (android.support.v4.app.DialogFragment) fr;
            return found[0] != null && found[0].getDialog() != null;
        });
        return (android.app.AlertDialog) found[0].getDialog();
    }

    @Test
    public void explore5() throws Exception {
        String alice = account("j10ta"), bob = account("j10tb");
        signIn(alice, PASSWORD);
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        File notes = new File(app.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "some notes".getBytes());
        Mail mail = new Mail(alice, bob);
        mail.subject = "With attachment";
        mail.attachment = notes;
        secureAndUpload(mail);
        Mail sp = new Mail(alice, bob);
        sp.subject = "Second password";
        sp.secondaryPassword = "Other2!";
        secureAndUpload(sp);
        app.fnReset();
        ActivityTelnobexDashboard d = dashboard(signInAs(bob));
        RecyclerView list = openList(d, 0);
        System.out.println("rows " + list.getAdapter().getItemCount());
        for (int i = 0; i < 2; i++) System.out.println(i + ": " + ((android.widget.TextView) list.getLayoutManager().findViewByPosition(i).findViewById(R.id.tv_subject)).getText());
        // second password mail is newest → row 0
        tap(list, 0);
        Intent next = nextScreen(d);
        org.robolectric.android.controller.ActivityController<ActivityAuthenticationIntentFilter> fc = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, next).setup();
        ActivityAuthenticationIntentFilter f = fc.get();
        android.app.AlertDialog pd = secondaryPasswordDialog(f);
        System.out.println("msg " + shadowOf(pd).getMessage() + " / " + ((android.widget.TextView) f.findViewById(R.id.textViewMessage)).getText());
        android.widget.EditText pwd = (android.widget.EditText) ((android.view.ViewGroup) shadowOf(pd).getView()).getChildAt(0);
        pwd.setText("wrong");
        pd.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after wrong: " + ((android.widget.TextView) f.findViewById(R.id.tvMessage)).getText() + " started " + shadowOf(f).peekNextStartedActivity());
        f.findViewById(R.id.btnActionBack).performClick();
        System.out.println("back: finishing " + f.isFinishing());
        fc.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        tap(list, 0);
        Intent again = nextScreen(d);
        ActivityAuthenticationIntentFilter f2 = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, again).setup().get();
        pd = secondaryPasswordDialog(f2);
        pwd = (android.widget.EditText) ((android.view.ViewGroup) shadowOf(pd).getView()).getChildAt(0);
        pd.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println("empty pwd error " + pwd.getError() + " showing " + pd.isShowing());
        pwd.setText("Other2!");
        pd.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent rd = nextScreen(f2);
        System.out.println("reader " + rd.getComponent() + " subj " + rd.getStringExtra("Subject"));
        ActivityEmailReader r = openMail(d, list, 1);
        r.findViewById(R.id.attachmentButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog ld = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView lv = ld.findViewById(R.id.list);
        System.out.println("list items " + lv.getAdapter().getCount() + " " + lv.getAdapter().getItem(0));
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setType("text/plain");
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(r.getPackageManager()).addActivityIfNotPresent(viewer);
        android.content.IntentFilter vf = new android.content.IntentFilter(Intent.ACTION_VIEW);
        vf.addCategory(Intent.CATEGORY_DEFAULT);
        vf.addDataType("text/plain");
        shadowOf(r.getPackageManager()).addIntentFilterForActivity(viewer, vf);
        while (shadowOf(r).getNextStartedActivity() != null) { }
        shadowOf(lv).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewed = shadowOf(r).getNextStartedActivity();
        System.out.println("viewed " + viewed + " data " + (viewed == null ? null : viewed.getData() + " " + viewed.getType()));
        System.out.println("latest dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " " + r.getSupportFragmentManager().getFragments());
        for (android.support.v4.app.Fragment fr : r.getSupportFragmentManager().getFragments()) if (fr instanceof android.support.v4.app.DialogFragment && ((android.support.v4.app.DialogFragment) fr).getDialog() instanceof android.app.AlertDialog) System.out.println("msg: " + shadowOf((android.app.AlertDialog)((android.support.v4.app.DialogFragment) fr).getDialog()).getMessage());
    }

    @org.junit.After
    public void keepLog() throws Exception {
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        java.nio.file.Files.walk(new File(app.getApplicationInfo().dataDir).toPath()).filter(p -> p.toString().endsWith("TelnobexLog.txt")).forEach(p -> { try { java.nio.file.Files.copy(p, new File("/tmp/job10/TelnobexLog.txt").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);} catch (Exception e) {} });
    }

    /**
     * Pull to refresh: what SwipeRefreshLayout does when a pull ends past the trigger (spinner on,
     * then the app's OnRefreshListener); its spinner animation does not run under Robolectric, so
     * the listener the app registered is called directly.
     */
    static void pullDown(android.support.v4.widget.SwipeRefreshLayout sw) throws Exception {
        java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        sw.setRefreshing(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(sw)).onRefresh();
    }

    static void setOnline(boolean online) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo ni = org.robolectric.shadows.ShadowNetworkInfo.newInstance(online ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, online ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setActiveNetworkInfo(ni);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void explore6() throws Exception {
        String alice = account("j10ua"), bob = account("j10ub");
        signIn(alice, PASSWORD);
        secureAndUpload(alice, bob, "First", "<p>1</p>");
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        app.fnReset();
        org.robolectric.android.controller.ActivityController<ActivityTelnobexDashboard> dc = Robolectric.buildActivity(ActivityTelnobexDashboard.class, signInAs(bob)).setup();
        ActivityTelnobexDashboard d = dc.get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        System.out.println("subtitle " + d.getSupportActionBar().getSubtitle() + " welcome " + ((android.widget.TextView) d.findViewById(R.id.textViewWelcome)).getText()
            + " btn " + ((android.widget.Button) d.findViewById(R.id.buttonLoginLogOut)).getText());
        RecyclerView list = openList(d, 0);
        System.out.println("rows " + list.getAdapter().getItemCount());
        app.fnReset();
        signInAs(alice);
        secureAndUpload(alice, bob, "Second", "<p>2</p>");
        app.fnReset();
        signInAs(bob);
        android.support.v4.widget.SwipeRefreshLayout sw = d.findViewById(R.id.swipeRefreshLayout);
        pullDown(sw);
        System.out.println("refreshing " + sw.isRefreshing());
        waitFor("refresh", () -> !sw.isRefreshing());
        System.out.println("rows after pull " + list.getAdapter().getItemCount());
        setOnline(false);
        System.out.println("snack: frag coordinator " + d.findViewById(R.id.coordinatorLayout).getVisibility() + " isConnection " + TelnobexApp.isConnection);
        d.getSupportFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        list = openList(d, 0);
        System.out.println("offline rows " + list.getAdapter().getItemCount() + " refreshing " + ((android.support.v4.widget.SwipeRefreshLayout) d.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        setOnline(true);
        tap((RecyclerView) d.findViewById(R.id.recy_grid_list), 4);
        android.app.AlertDialog lo = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("logout dialog " + shadowOf(lo).getTitle() + " / " + shadowOf(lo).getMessage());
        lo.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent auth = shadowOf(d).getNextStartedActivity();
        System.out.println("after logout " + auth + " finishing " + d.isFinishing() + " pwd '" + app.mLastPasswordUsed + "' session " + app.fnIsSessionTimeout());
    }

    @Test
    public void explore7() throws Exception {
        String alice = account("j10va"), bob = account("j10vb");
        stubserver.Admin.set(state, alice, "store_mode", "cloud");
        signIn(alice, PASSWORD);
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        com.telnobex.galaxkeyandroid.Telnobex.KIdentity me = app.mCurrentSelectedIdentity;
        System.out.println("store " + me.getStoreGSSFiles() + " bucket " + me.getBucket() + " region " + me.getRegiion());
        Mail mail = new Mail(alice, bob);
        mail.subject = "From the cloud";
        String id = secureOnly(mail);
        File gxk = new File(app.getApplicationInfo().dataDir, id + ".gxk");
        com.telnobex.galaxkeycorelib.Symm symm = new com.telnobex.galaxkeycorelib.Symm();
        String ak = new String(symm.AESDecrypt(com.amazonaws.util.Base64.decode(me.getAwsLoginId()), "AES_KEY_PLACEHOLDER"));
        String sk = new String(symm.AESDecrypt(com.amazonaws.util.Base64.decode(me.getAwsPassword()), "AES_KEY_PLACEHOLDER"));
        com.amazonaws.services.s3.AmazonS3Client s3 = new com.amazonaws.services.s3.AmazonS3Client(new com.amazonaws.auth.BasicAWSCredentials(ak, sk));
        com.telnobex.galaxkeyandroid.Telnobex.ServicePoint.fnApplyS3Endpoint(s3);
        s3.putObject(me.getBucket(), alice.toLowerCase() + "/Emails/" + gxk.getName(), gxk);
        app.fnReset();
        ActivityTelnobexDashboard d = dashboard(signInAs(bob));
        RecyclerView list = openList(d, 0);
        System.out.println("rows " + list.getAdapter().getItemCount());
        ActivityEmailReader r = openMail(d, list, 0);
        System.out.println("subject " + ((android.widget.TextView) r.findViewById(R.id.subject)).getText());
    }

    @Test
    public void explore() throws Exception {
        String alice = account("j10alice"), bob = account("j10bob");
        signIn(alice, PASSWORD);
        String id = secureAndUpload(alice, bob, "Hello Bob", "<p>Hi <b>Bob</b></p>");
        Intent dash;
        try { dash = signInAs(bob); } finally {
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
