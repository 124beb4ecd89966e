/*
 * Robolectric tests drive the secure share screens end to end against stub servers: each test puts
 * objects into the local S3 bucket under the account's address, signs in on the dashboard, picks
 * the identity and waits for the listing fragment before reading its rows. The put and gxk helpers
 * seed content, including real secured files made by the stub server. The openShare, listed, click
 * and rows helpers drive the screens, and the tests check rows, titles, started intents, dialogs
 * and toasts. The helpers rely on the inherited state directory and servers, and rows or click are
 * only reliable after listed has returned.
 */
package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import stubserver.Admin;
import stubserver.StubServers;

public class SecureShareTest extends JobTestBase {

    // ---- the share's content, put into the local S3 as the stub server hands it out

    private static Properties serverSettings() throws Exception {
        // Re-read on each call, so the S3 client always uses the credentials the stub server wrote
        // into its state directory.
        Properties cfg = new Properties();
        try (FileReader r = new FileReader(new File(state, "server.properties"))) {
            cfg.load(r);
        }
        return cfg;
    }

    private static AmazonS3Client s3() throws Exception {
        Properties cfg = serverSettings();
        // The endpoint is the local stub, and path-style access puts the bucket name in the URL
        // path instead of the host name.
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(cfg.getProperty("s3.accessKey"), cfg.getProperty("s3.secretKey")));
        s3.setEndpoint(servers.getS3Endpoint());
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return s3;
    }

    /**
     * Keys follow "<address>/<path>": the first segment is the identity's share root, and the rest
     * is what the list shows relative to the open folder.
     */
    static void put(String key, byte[] data) throws Exception {
        ObjectMetadata md = new ObjectMetadata();
        // The length is set up front so the client can send the stream without buffering it first
        // to find its size.
        md.setContentLength(data.length);
        s3().putObject(StubServers.BUCKET, key, new ByteArrayInputStream(data), md);
    }

    private static void put(String key, String text) throws Exception {
        put(key, text.getBytes(StandardCharsets.UTF_8));
    }

    /** A file secured to its owner as the server writes GXKs (its Secure Sign writer). */
    private static byte[] gxk(String owner, String name, String text) throws Exception {
        // A fresh temp directory on each call keeps two files with the same name from clashing;
        // the name matters because it travels inside the secured file and becomes the restored
        // file's name.
        File plain = new File(Files.createTempDirectory("gss").toFile(), name);
        Files.write(plain.toPath(), text.getBytes(StandardCharsets.UTF_8));
        String ref = Admin.createSecureSignRequest(state, owner, Collections.singletonList(owner), plain, name);
        // The request's reference names the output file in the state directory's securesign
        // folder.
        return Files.readAllBytes(new File(state, "securesign/" + ref + ".gxk").toPath());
    }

    // ---- driving the screens

    private static void settle() {
        // the list rows open with a circular reveal: let it run
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Dashboard, GSS, the identity: returns the dashboard showing that identity's share. */
    private static ActivityController<ActivityTelnobexDashboard> openShare(String email) throws Exception {
        // Robolectric records started activities instead of launching them, so each screen is
        // built by hand from the intent that nextScreen returns.
        ActivityController<ActivityTelnobexDashboard> dc = Robolectric.buildActivity(ActivityTelnobexDashboard.class, signIn(email, PASSWORD)).setup();
        assertTrue(dc.get().findViewById(R.id.buttonGSS).performClick());
        Intent pick = nextScreen(dc.get());
        assertEquals(ActivityGSSIdentitySelection.class.getName(), pick.getComponent().getClassName());
        ActivityGSSIdentitySelection s = Robolectric.buildActivity(ActivityGSSIdentitySelection.class, pick).setup().get();
        ListView identities = s.findViewById(R.id.identities_list);
        // Idling lays out the adapter's rows so getChildAt(0) exists; the first row must be this
        // account's identity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(email, ((TextView) identities.getChildAt(0).findViewById(R.id.identities_text)).getText().toString());
        identities.performItemClick(identities.getChildAt(0), 0, 0);
        settle();
        Intent back = nextScreen(s);
        assertEquals(ActivityTelnobexDashboard.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP|SINGLE_TOP: the dashboard under the list gets the intent
        dc.newIntent(back);
        return dc;
    }

    private static Fragment shown(ActivityTelnobexDashboard d) {
        // This can be null or a different fragment until the share is shown, so callers wait with
        // listed before using list or rows.
        return d.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static ListView list(ActivityTelnobexDashboard d) {
        return shown(d).getView().findViewById(R.id.listView1);
    }

    /** Waits until the shown folder has been read from S3 (the swipe spinner stops). */
    private static void listed(final ActivityTelnobexDashboard d) throws Exception {
        // All three conditions must hold at once: the share fragment has a view, no fragment
        // tagged "AWSTag" is attached, and the swipe spinner has stopped.
        waitFor("the folder listing", () -> {
            Fragment f = shown(d);
            return f instanceof ActivityTelnobexSecureShare && f.getView() != null
                    && d.getSupportFragmentManager().findFragmentByTag("AWSTag") == null
                    && !((SwipeRefreshLayout) f.getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing();
        });
    }

    private static List<String> rows(ActivityTelnobexDashboard d) {
        ListView l = list(d);
        List<String> names = new ArrayList<>();
        // With no adapter the loop does not run and the list is empty; folder entries end in "/",
        // as in "Docs/".
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
            names.add(((com.telnobex.galaxkeyandroid.GreenDAO.File) l.getAdapter().getItem(i)).getPath());
        }
        return names;
    }

    private static void click(ActivityTelnobexDashboard d, String path) {
        // Idle first so the rows for the latest adapter contents are laid out before their indexes
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView l = list(d);
        int i = rows(d).indexOf(path);
        assertTrue(path + " in " + rows(d), i >= 0);
        // A ListView only has children for visible rows, so the child index is shifted by the
        // first visible position: row 5 with row 3 first on screen is child 2.
        l.performItemClick(l.getChildAt(i - l.getFirstVisiblePosition()), i, i);
        settle();
    }

    private static String title(ActivityTelnobexDashboard d) {
        // valueOf turns a null title into "null" instead of throwing, so the assertion reports it.
        return String.valueOf(d.getTitle());
    }

    // ---- the jobs

    @Test
    public void pickIdentityBrowseFoldersAndRefresh() throws Exception {
        String email = account("gss-browse");
        put(email + "/Report.txt.gxk", "r");
        put(email + "/Docs/Minutes.gxk", "m");
        put(email + "/Emails/0a1b.gxk", "e");
        // The Emails copy and groups.dat are seeded only so the assertion below shows they are
        // filtered out.
        put(email + "/groups.dat", "g");
        ActivityTelnobexDashboard d = openShare(email).get();
        listed(d);
        assertEquals("GSS", title(d));
        // folders first; the mail copies and the group list are not shown
        assertEquals(Arrays.asList("Docs/", "Report.txt.gxk"), rows(d));

        click(d, "Docs/");
        listed(d);
        assertEquals("Docs", title(d));
        assertEquals(Collections.singletonList("Minutes.gxk"), rows(d));

        // Back goes up one level and the root listing is read again.
        d.onBackPressed();
        listed(d);
        assertEquals("GSS", title(d));
        assertEquals(Arrays.asList("Docs/", "Report.txt.gxk"), rows(d));

        // the share changed meanwhile: a refresh brings the list in line
        s3().deleteObject(StubServers.BUCKET, email + "/Report.txt.gxk");
        put(email + "/Budget.gxk", "b");
        swipeDown(shown(d).getView().findViewById(R.id.swipeRefreshLayout));
        listed(d);
        assertEquals(Arrays.asList("Docs/", "Budget.gxk"), rows(d));
    }

    @Test
    public void aTurnWhileTheFolderIsReadStillListsIt() throws Exception {
        String email = account("gss-turn");
        put(email + "/Report.txt.gxk", "r");
        ActivityController<ActivityTelnobexDashboard> dc = openShare(email);
        // Recreating right after the share opens replaces the activity while the read may still
        // run; the new instance must still end up listing.
        dc.recreate();
        listed(dc.get());
        assertEquals(Collections.singletonList("Report.txt.gxk"), rows(dc.get()));
    }

    @Test
    public void aTurnWhileAFileDownloadsStillOpensIt() throws Exception {
        String email = account("gss-turn-open");
        put(email + "/Report.txt.gxk", "r");
        ActivityController<ActivityTelnobexDashboard> dc = openShare(email);
        listed(dc.get());
        click(dc.get(), "Report.txt.gxk");
        // The recreate comes straight after the click, during the download, and the new instance
        // must still hand the file to the opener.
        dc.recreate();
        assertEquals(ActivityAuthenticationIntentFilter.class.getName(), nextScreen(dc.get()).getComponent().getClassName());
    }

    @Test
    public void anAddressWithAPlusListsItsFilesByName() throws Exception {
        // The plus stays in the key prefix, and the rows must still be bare names relative to the
        // share root.
        String email = account("gss+plus");
        put(email + "/Report.txt.gxk", "r");
        put(email + "/Docs/Minutes.gxk", "m");
        ActivityTelnobexDashboard d = openShare(email).get();
        listed(d);
        assertEquals(Arrays.asList("Docs/", "Report.txt.gxk"), rows(d));
    }

    @Test
    public void downloadAFileAndOpenItInAViewer() throws Exception {
        String email = account("gss-open");
        // A real secured file is needed here because the opener has to restore its plain text.
        byte[] secured = gxk(email, "Report.txt", "quarterly figures");
        put(email + "/Report.txt.gxk", secured);
        ActivityTelnobexDashboard d = openShare(email).get();
        listed(d);

        click(d, "Report.txt.gxk");
        Intent open = nextScreen(d);
        assertEquals(ActivityAuthenticationIntentFilter.class.getName(), open.getComponent().getClassName());
        // The download goes to the app's private "GSS" directory and is stored byte for byte as
        // the bucket holds it.
        File downloaded = new File(open.getStringExtra("ViewDownloadedFile"));
        assertEquals(d.getDir("GSS", Context.MODE_PRIVATE), downloaded.getParentFile());
        assertTrue(Arrays.equals(secured, Files.readAllBytes(downloaded.toPath())));

        // a text viewer is installed; the app may write the restored copy
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // The viewer is registered with an ACTION_VIEW filter for text/plain, so the opener finds
        // a handler for the restored file.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.TextView");
        IntentFilter texts = new IntentFilter(Intent.ACTION_VIEW);
        texts.addCategory(Intent.CATEGORY_DEFAULT);
        texts.addDataType("text/plain");
        shadowOf(d.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(d.getPackageManager()).addIntentFilterForActivity(viewer, texts);

        // Building the opener runs it; it restores the file in the background, so the test polls
        // for the view intent, kept in a one-element array that the lambda can write.
        final ActivityAuthenticationIntentFilter opener = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, open).setup().get();
        final Intent[] view = new Intent[1];
        waitFor("the viewer", () -> (view[0] = shadowOf(opener).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/plain", view[0].getType());
        // the restored copy the viewer is handed (FileProvider path "restored" = TelnobexRestoredFile)
        assertEquals("Report.txt", view[0].getData().getLastPathSegment());
        // The restored plain text is written to external storage, which the granted permissions
        // allow.
        File restored = new File(android.os.Environment.getExternalStorageDirectory(), "TelnobexRestoredFile/Report.txt");
        assertEquals("quarterly figures", new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));

        // the second time the downloaded copy is opened at once
        click(d, "Report.txt.gxk");
        // The same path is handed over again, and no fragment tagged "AWSDownload" means no new
        // download was started.
        assertEquals(downloaded.getPath(), nextScreen(d).getStringExtra("ViewDownloadedFile"));
        assertNull(d.getSupportFragmentManager().findFragmentByTag("AWSDownload"));
    }

    @Test
    public void aSharedFolderOpensThroughItsRedirectionFile() throws Exception {
        String owner = account("gss-owner");
        String viewer = account("gss-viewer");
        put(owner + "/Projects/Plan.gxk", "p");
        // redirection files: token (here the sharing identity), target folder, -, the recipient
        put(viewer + "/" + owner + "#Projects", owner + "\n" + owner + "/Projects/\n" + owner + "\n" + viewer + "\n");
        // This share's owner has "-" as its third line and is unknown to the stub server, so
        // opening it gives the error message below.
        put(viewer + "/gone@sample-host.example#Old", "gone@sample-host.example\ngone@sample-host.example/Old/\n-\n" + viewer + "\n");
        // Its recipient is someone else, so this viewer's list leaves it out.
        put(viewer + "/" + owner + "#Private", owner + "\n" + owner + "/Private/\n" + owner + "\nsomeone-else\n");
        ActivityTelnobexDashboard d = openShare(viewer).get();
        listed(d);
        // only the folders shared with this recipient; shown by name with the sharer under it
        assertEquals(Arrays.asList("gone@sample-host.example#Old", owner + "#Projects"), rows(d));
        // The second child is the Projects row: text1 holds the part after "#", and the summary
        // holds the sharing identity.
        View row = list(d).getChildAt(1);
        assertEquals("Projects", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals(owner, ((TextView) row.findViewById(R.id.shared_summary)).getText().toString());

        click(d, owner + "#Projects");
        // Opening a shared folder first resolves the redirection, so the title change is awaited
        // before the listing.
        waitFor("the shared folder", () -> "Projects".equals(title(d)));
        listed(d);
        assertEquals(Collections.singletonList("Plan.gxk"), rows(d));

        // a share whose owner the server does not know: its message is shown
        d.onBackPressed();
        listed(d);
        click(d, "gone@sample-host.example#Old");
        // The error is shown in a dialog fragment tagged "dialog1"; idling lets it show before its
        // text is read.
        waitFor("the message", () -> d.getSupportFragmentManager().findFragmentByTag("dialog1") != null);
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Shared identity not found.", message.getText().toString());
    }

    @Test
    public void aFileSavedForTheShareIsUploadedAndListed() throws Exception {
        String email = account("gss-saved");
        Properties id = new Properties();
        // The identity's properties hold its storage reference, written below next to the queued
        // file.
        try (FileReader r = new FileReader(new File(state, "identities/" + email + ".properties"))) {
            id.load(r);
        }
        // what KSecure.fnUploadGXKToLocalStorage leaves when saving a secured file to the appliance
        // failed: the file queued under the identity with its storage reference
        Context app = RuntimeEnvironment.getApplication();
        byte[] secured = gxk(email, "Offer.txt", "offer");
        // The queue is a folder named after the address under the app's private "Appliance"
        // directory; the queued file's name, "7f3e.gxk", is the one the share lists after upload.
        File queue = new File(app.getDir("Appliance", Context.MODE_PRIVATE), email);
        queue.mkdirs();
        Files.write(new File(queue, "7f3e.gxk").toPath(), secured);
        Files.write(new File(queue, "Gss_Ref.txt").toPath(), id.getProperty("ref").getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);

        ActivityController<ActivityTelnobexDashboard> dc = openShare(email);
        Intent service;
        // Started services are drained until the upload service turns up; if it never does,
        // service ends as null and the assertion below fails.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !ServiceLoadSavedGSSFiles.class.getName().equals(service.getComponent().getClassName())) {
            // other services the sign-in starts
        }
        assertNotNull("the launcher starts the upload service", service);
        // create and then startCommand with flags 0 and start id 1 run the service as the system
        // would; it deletes the queued file once uploaded, and the test waits for that.
        Robolectric.buildService(ServiceLoadSavedGSSFiles.class, service).create().startCommand(0, 1);
        waitFor("the upload", () -> !new File(queue, "7f3e.gxk").exists());

        ActivityTelnobexDashboard d = dc.get();
        listed(d);
        // The listing was read before the upload finished, so a refresh is needed for the new file
        // to appear.
        swipeDown(shown(d).getView().findViewById(R.id.swipeRefreshLayout));
        listed(d);
        assertEquals(Collections.singletonList("7f3e.gxk"), rows(d));
    }

    // ---- mistakes the code checks for

    @Test
    public void anIdentityWithoutSecureShareIsNotOffered() throws Exception {
        String email = account("gss-off");
        // With the secure share flag off, the identity list has no rows and its empty view shows
        // the "no secure share enabled" text.
        Admin.set(state, email, "gss_sync_enabled", "false");
        ActivityTelnobexDashboard d = Robolectric.buildActivity(ActivityTelnobexDashboard.class, signIn(email, PASSWORD)).setup().get();
        d.findViewById(R.id.buttonGSS).performClick();
        ActivityGSSIdentitySelection s = Robolectric.buildActivity(ActivityGSSIdentitySelection.class, nextScreen(d)).setup().get();
        ListView identities = s.findViewById(R.id.identities_list);
        assertEquals(0, identities.getAdapter().getCount());
        assertEquals(s.getString(R.string.no_gss_enabled), ((TextView) identities.getEmptyView()).getText().toString());
        assertEquals(View.VISIBLE, identities.getEmptyView().getVisibility());
    }

    @Test
    public void anEmptyFolderSaysSo() throws Exception {
        String email = account("gss-empty");
        // An empty object whose key ends in "/" makes a folder with nothing in it, so the root has
        // a folder row and a file row.
        put(email + "/Archive/", new byte[0]);
        put(email + "/Notes.gxk", "n");
        ActivityTelnobexDashboard d = openShare(email).get();
        listed(d);
        // The empty notice stays hidden while the folder has rows and shows once an empty folder
        // is opened.
        assertEquals(View.GONE, shown(d).getView().findViewById(R.id.empty_check).getVisibility());
        click(d, "Archive/");
        listed(d);
        assertEquals("Archive", title(d));
        assertEquals(Collections.emptyList(), rows(d));
        assertEquals(View.VISIBLE, shown(d).getView().findViewById(R.id.empty_check).getVisibility());
    }

    @Test
    public void withoutNetworkTheCachedListStaysAndNothingIsFetched() throws Exception {
        String email = account("gss-offline");
        put(email + "/Notes.gxk", "n");
        ActivityTelnobexDashboard d = openShare(email).get();
        listed(d);

        ConnectivityManager cm = (ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; resetting the toasts makes sure the toast
        // checked next comes from this refresh.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowToast.reset();
        swipeDown(shown(d).getView().findViewById(R.id.swipeRefreshLayout));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(d.getString(R.string.no_connection_bar), ShadowToast.getTextOfLatestToast());
        // The spinner must stop, and the cached row must stay, with nothing fetched.
        assertFalse(((SwipeRefreshLayout) shown(d).getView().findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        assertEquals(Collections.singletonList("Notes.gxk"), rows(d));

        // opening a file that was never downloaded asks for a connection instead
        while (shadowOf(d).getNextStartedActivity() != null) {
            // screens started before (the sign-in's permission request)
        }
        // Earlier toasts are cleared again so the wait only ends on the toast from this click.
        ShadowToast.reset();
        click(d, "Notes.gxk");
        waitFor("the download to give up", () -> d.getString(R.string.no_connection_bar).equals(ShadowToast.getTextOfLatestToast()));
        // The download panel is hidden again and no screen is started, because the file was never
        // downloaded.
        assertEquals(View.GONE, shown(d).getView().findViewById(R.id.layoutPanel).getVisibility());
        assertNull(shadowOf(d).getNextStartedActivity());
    }
}
