/*
 * Robolectric tests of the app's background services against the stub server. Each test triggers a
 * flow, reads the service starts the app requested from the shadow application, and builds and
 * starts those services by hand, since Robolectric only records a start request. It then waits
 * until files, database rows or broadcasts show the outcome. account, signIn, waitFor, state and
 * PASSWORD are inherited from JobTestBase. Delivered mails, S3 objects and the server logs are
 * read as files under state.
 */
package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUpload;
import com.telnobex.galaxkeyandroid.Sqlite.GSSDataSource;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Telnobex.GXKAuditEntry;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.service.Service_Audit_Log;
import com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit;
import com.telnobex.galaxkeyandroid.yoti.CallbackIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;


import stubserver.Admin;

public class BackgroundServicesTest extends JobTestBase {

    /**
     * The cast relies on the test application being TelnobexApp, which AppStartTest asserts.
     */
    private static TelnobexApp app() {
        return (TelnobexApp) RuntimeEnvironment.getApplication();
    }

    /** The start requests the app made for that service, oldest first (the others are kept). */
    private static List<Intent> started(Class<?> service) {
        // Takes every queued start off the shadow application, so each call sees only starts made
        // since the previous call. Starts for other services are not returned by a later call.
        List<Intent> all = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app()).getNextStartedService()) != null) {
            all.add(i);
        }
        List<Intent> found = new ArrayList<>();
        for (Intent each : all) {
            // Implicit intents have no component and are never matched.
            if (each.getComponent() != null && each.getComponent().getClassName().equals(service.getName())) {
                found.add(each);
            }
        }
        return found;
    }

    /** A valid .gxk secured by the account (the server seeds it as a Secure Sign request). */
    private static byte[] gxk(String email) throws Exception {
        // Writes a small PDF and has the stub server create a Secure Sign request with this
        // account as its only recipient. It then returns the .gxk the server stored under
        // securesign/<ref>.
        File pdf = new File(state, "sample-" + email + ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 sample".getBytes("UTF-8"));
        String ref = Admin.createSecureSignRequest(state, email, Collections.singletonList(email), pdf, "sample");
        return Files.readAllBytes(new File(state, "securesign/" + ref + ".gxk").toPath());
    }

    private static File mail(String email, String name) {
        // Where the stub server stores a mail delivered to this address; the folder name is
        // lower-cased.
        return new File(state, "mails/" + email.toLowerCase() + "/" + name + ".gxk");
    }

    @Test
    public void savedShareFilesThatFailedAreUploadedAgain() throws Exception {
        String email = account("savedgss");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn(email, PASSWORD);
        // as KSecure.fnUploadGXKToLocalStorage leaves a file the server did not take
        File saved = new File(app().getDir("Appliance", 0), email);
        saved.mkdirs();
        File failed = new File(saved, "failed1.gxk");
        Files.write(failed.toPath(), gxk(email));
        // The identity's private GSS key reference is stored next to the failed file, in
        // Gss_Ref.txt.
        Files.write(new File(saved, "Gss_Ref.txt").toPath(), app().mCurrentSelectedIdentity.getPrivateGssKeyValueRef().getBytes("UTF-8"));

        // Sign-in must have requested exactly one start of the saved-files service.
        List<Intent> starts = started(ServiceLoadSavedGSSFiles.class);
        assertEquals(1, starts.size());
        ServiceLoadSavedGSSFiles service = Robolectric.buildService(ServiceLoadSavedGSSFiles.class, starts.get(0)).create().startCommand(0, 1).get();
        // The upload counts as done only when the mail reached the server and the local copy was
        // deleted.
        waitFor("the upload", () -> mail(email, "failed1").exists() && !failed.exists());
        waitFor("the service to stop", () -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void identityServiceRetriesTheQueuedUploadsAndBroadcastsTheCount() throws Exception {
        String email = account("loadid");
        signIn(email, PASSWORD);
        List<Intent> starts = started(ServiceLoadIdentity.class);
        assertEquals(1, starts.size());
        // The service learns which account to use from the LoginId extra.
        assertEquals(email, starts.get(0).getStringExtra("LoginId"));

        // a copy for the web access whose S3 upload did not finish, queued as the composer queues it:
        // with the identity's S3 credentials as the server sends them
        File cloud = new File(app().getApplicationInfo().dataDir, "cloud1.gxk");
        Files.write(cloud.toPath(), gxk(email));
        KIdentity me = app().mCurrentSelectedIdentity;
        GSSDataSource.getInstance(app()).fnGetPendingUploadFileObj().insert(new AwsFilesToUpload(null,
                me.getAwsLoginId(), me.getAwsPassword(), "galaxkeyeu", email,
                email + "/Emails/cloud1.gxk", cloud.getAbsolutePath()));
        // a file the appliance did not take, as the composer queues it
        File appliance = new File(app().getDir("Appliance", 0), email + "/appliance1.gxk");
        appliance.getParentFile().mkdirs();
        Files.write(appliance.toPath(), gxk(email));
        new TelnobexDataSource(app()).fnDbInsertPendingAppliance(email, appliance.getAbsolutePath(),
                app().mCurrentSelectedIdentity.getPrivateGssKeyValueRef());

        // A single run of the service must empty both queues: the S3 uploads and the pending
        // appliance files.
        ServiceLoadIdentity service = Robolectric.buildService(ServiceLoadIdentity.class, starts.get(0)).create().startCommand(0, 1).get();
        waitFor("the service to finish", () -> shadowOf(service).isStoppedBySelf());
        // The stub stores S3 objects by bucket and key, with '@' encoded as %40 in the path.
        assertTrue(new File(state, "s3/galaxkeyeu/" + email.replace("@", "%40") + "/Emails/cloud1.gxk").exists());
        assertTrue(mail(email, "appliance1").exists());
        assertFalse(cloud.exists() || appliance.exists());
        assertEquals(0, GSSDataSource.getInstance(app()).fnGetPendingUploadFileObj().queryBuilder().list().size());
        assertEquals(0, new TelnobexDataSource(app()).getPendingAppliance().getCount());
        // Every MAIN broadcast carries the remaining count; -1 would mark a broadcast without the
        // extra. The expected [2, 1, 0, 0] starts at the two queued files and ends at zero.
        List<Integer> counts = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if ("android.intent.action.MAIN".equals(i.getAction())) {
                counts.add(i.getIntExtra(ServiceLoadIdentity.UPDATE_COUNT, -1));
            }
        }
        assertEquals(Arrays.asList(2, 1, 0, 0), counts);
    }

    @Test
    public void queuedAuditEntriesAreSentAtTheNextSignInAndTheServiceStopsItself() throws Exception {
        String email = account("audit1");
        // an OPEN entry the mail reader kept while offline, and one the server cannot read
        GXKAuditEntry open = new GXKAuditEntry();
        open.strAction = "OPEN";
        open.strOwnerIdentity = email;
        open.strLoggedInUser = email;
        open.strDetails = "Read while offline";
        TelnobexDataSource queue = new TelnobexDataSource(app());
        queue.create_Audit_Entry(email, "<parameters>" + open.getXml(app()) + "</parameters>");
        // This entry cannot be parsed and must stay queued after the others are sent.
        queue.create_Audit_Entry(email, "<parameters>not an audit entry</parameters>");

        signIn(email, PASSWORD);
        final List<Intent> starts = new ArrayList<>();
        // started drains the queue, so its results are gathered in starts. The || keeps the
        // condition true once a start has been seen.
        waitFor("the audit service start", () -> starts.addAll(started(Service_Audit_Log.class)) || !starts.isEmpty());
        Robolectric.buildService(Service_Audit_Log.class, starts.get(0)).create().startCommand(0, 1);
        // The service is stopped through a stopService call, which the shadow application records,
        // so the test waits for that record naming this service.
        waitFor("the service to stop", () -> {
            Intent stopped = shadowOf(app()).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(Service_Audit_Log.class.getName());
        });
        String log = new String(Files.readAllBytes(new File(state, "audit.log").toPath()), "UTF-8");
        // The server log must hold the queued OPEN entry, with its user, owner and details, as
        // well as the LOGIN entry of this sign-in.
        assertTrue(log, log.contains("OPEN user=" + email + " owner=" + email) && log.contains("details=Read while offline"));
        assertTrue(log, log.contains("LOGIN user=" + email));
        Cursor left = queue.getAudit_Entries(email);
        // Only the unreadable entry is left in the queue; the sent one was removed.
        assertEquals(1, left.getCount());
        left.moveToFirst();
        assertEquals("<parameters>not an audit entry</parameters>", left.getString(left.getColumnIndex("payload")));
        assertFalse(TelnobexApp.isAuditServiceRunning);
    }

    @Test
    public void restoredFilesAreRemovedWhenTheAppsTaskIsRemoved() throws Exception {
        // Opening the login screen is what requests the cleanup service.
        Robolectric.buildActivity(ActivityAuthentication.class).setup();
        List<Intent> starts = started(deleteRestoredFilesAppExit.class);
        assertEquals(1, starts.size());
        ServiceController<deleteRestoredFilesAppExit> controller = Robolectric.buildService(deleteRestoredFilesAppExit.class, starts.get(0)).create().startCommand(0, 1);

        File restored = new File(Environment.getExternalStorageDirectory(), "TelnobexRestoredFile");
        new File(restored, "kept/inner.txt").getParentFile().mkdirs();
        Files.write(new File(restored, "kept/inner.txt").toPath(), new byte[]{1});
        Files.write(new File(restored, "report.pdf").toPath(), new byte[]{1});
        // Removing the task deletes the top-level files in the restored-files folder. Content
        // inside subfolders is kept, and then the service stops itself.
        controller.get().onTaskRemoved(new Intent(app(), ActivityAuthentication.class));
        assertFalse(new File(restored, "report.pdf").exists());
        assertTrue(new File(restored, "kept/inner.txt").exists());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void yotiProfileOfTheOneTimeTokenSignsIn() throws Exception {
        String email = account("yoti1");
        // Links the account to this Yoti token on the stub server; a matching token must then lead
        // to the dashboard.
        Admin.set(state, email, "yoti.id", "yoti-token-1");
        ActivityAuthentication login = passwordStep(email);
        retrieveProfile(login, "yoti-token-1");
        assertEquals(ActivityTelnobexDashboard.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void yotiProfileOfAnotherTokenOrWithoutYotiIsRefused() throws Exception {
        String email = account("yoti2");
        final ActivityAuthentication login = passwordStep(email);
        final TextView message = login.findViewById(R.id.textViewMessage);
        // First attempt: the account has no Yoti link at all. The second attempt uses a link to a
        // different token than the one presented.
        retrieveProfile(login, "some-token");
        waitFor("the refusal", () -> message.getText().toString().equals("Yoti is not configured for '" + email + "'"));

        Admin.set(state, email, "yoti.id", "yoti-token-2");
        retrieveProfile(login, "some-token");
        waitFor("the refusal", () -> message.getText().toString().equals("Yoti profile does not match this account."));
        Intent i;
        // Only implicit intents may have been started, so none of the app's own screens opened.
        while ((i = shadowOf(login).getNextStartedActivity()) != null) {
            assertNull("no screen of the app opens", i.getComponent());
        }
    }

    @Test
    public void anExceptionReportReachesTheServer() throws Exception {
        ActivityTwoFactorAuthentication tfa = Robolectric.buildActivity(ActivityTwoFactorAuthentication.class).setup().get();
        tfa.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(tfa).getNextStartedActivityForResult();
        // a QR code that is not a pairing code
        shadowOf(tfa).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "not-a-pairing-code"));
        final File log = new File(state, "exceptions.log");
        // The stub server's exceptions.log must contain a line naming the app version and this
        // activity's class.
        final String report = "[Test] Telnobex Version :: 6.3.7.1(1) || Java Class :: " + ActivityTwoFactorAuthentication.class.getName() + " || ";
        waitFor("the report", () -> log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(report));
        // The bad code adds no entry to the paired list.
        assertEquals(0, ((ListView) tfa.findViewById(R.id.qrdetails_list)).getAdapter().getCount());
    }

    @Test
    public void aScreenStartsTheIdentityServiceOnceWhenTheConnectionReturns() throws Exception {
        String email = account("reconnect");
        signIn(email, PASSWORD);
        // Drains the starts made by sign-in, so the counts below come only from connectivity
        // changes.
        started(ServiceLoadIdentity.class);
        Robolectric.buildActivity(ActivityAbout.class).setup();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, a connectivity change must not start the service.
        shadowOf(cm).setActiveNetworkInfo(null);
        connectivityChanged();
        assertEquals(0, started(ServiceLoadIdentity.class).size());
        shadowOf(cm).setActiveNetworkInfo(online);
        // Two broadcasts after coming back online must still produce exactly one start.
        connectivityChanged();
        connectivityChanged();
        List<Intent> starts = started(ServiceLoadIdentity.class);
        assertEquals(1, starts.size());
        assertEquals(email, starts.get(0).getStringExtra("LoginId"));
    }

    private static void connectivityChanged() {
        // The broadcast is delivered on the main looper, so idling it lets the receivers run
        // before the next assertion.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the Yoti SDK's callback does with the one-time token: start the profile retrieval. */
    private static void retrieveProfile(ActivityAuthentication login, String token) {
        // The first CallbackIntentService start found is run by hand, as a start request alone
        // runs nothing under Robolectric.
        CallbackIntentService.startActionRetrieveProfile(login, "/callback", "http://127.0.0.1", token, "http://127.0.0.1/callback?token=" + token);
        List<Intent> starts = started(CallbackIntentService.class);
        Robolectric.buildService(CallbackIntentService.class, starts.get(0)).create().startCommand(0, 1);
    }
}
