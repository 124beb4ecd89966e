/*
 * Robolectric tests that drive the secure-sign screens end to end against a stub server whose
 * `state` directory each test seeds through `Admin` and inspects afterwards. Every test makes its
 * own accounts and request, signs in, and reaches the list through the dashboard's sign button;
 * `openList`, `loaded`, `open` and `viewPort` chain in that order to get from the dashboard to a
 * document's view port. Background work is awaited with the inherited `waitFor`, while main-looper
 * work runs only when `idle` or a tap flushes it. The outcome is checked through toasts, intent
 * extras, downloaded files and the server's per-request files.
 */
package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import stubserver.Admin;

public class SecureSignTest extends JobTestBase {

    /**
     * A minimal, well-formed document that every request is created from, so each downloaded or
     * re-downloaded file is compared byte for byte with this array.
     */
    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);

    /**
     * Before anyone signs, the row shows the request's message as the title, the owner's address
     * in the emails field and a Pending status.
     */
    @Test
    public void theListShowsTheDocumentsWaitingForMySignature() throws Exception {
        String owner = account("ss-list-owner");
        String me = account("ss-list-signer");
        Admin.createSecureSignRequest(state, owner, Arrays.asList(me), pdf("contract.pdf"), "Please sign");

        // `loaded` both waits for the first row and lays it out; without the layout `row` would
        // have no child view to read.
        RecyclerView rv = loaded(openList(signIn(me, PASSWORD)));
        assertEquals("Please sign", text(row(rv), R.id.tv_title));
        assertEquals(owner, text(row(rv), R.id.tv_emails));
        assertEquals("Pending", text(row(rv), R.id.tv_status));
    }

    /**
     * Opening a row hands the view port the reference, owner, comma-joined signatories and the
     * local path of the downloaded copy through intent extras.
     */
    @Test
    public void openingADocumentShowsItsPdf() throws Exception {
        String owner = account("ss-open-owner");
        String me = account("ss-open-signer");
        String ref = Admin.createSecureSignRequest(state, owner, Arrays.asList(me), pdf("lease.pdf"), "Lease");
        ActivitySecureSign list = openList(signIn(me, PASSWORD));

        Intent view = open(list);
        assertEquals(ActivitySecureSignViewPort.class.getName(), view.getComponent().getClassName());
        assertEquals(ref, view.getStringExtra("docreference"));
        assertEquals(owner, view.getStringExtra("docowner"));
        assertEquals(me, view.getStringExtra("signatories"));
        assertArrayEquals(PDF, Files.readAllBytes(new File(view.getStringExtra("PDFPath")).toPath()));

        Robolectric.buildActivity(ActivitySecureSignViewPort.class, view).setup();
        // The "Image not found" toast marks the view port's lookup of a stored signature for this
        // signer as finished with none, so later steps and toasts are not mixed up with it.
        waitFor("the wet-signature lookup", () -> "Image not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signingSavesTheSignatureAndPutsTheSignedDocumentBack() throws Exception {
        String owner = account("ss-sign-owner");
        String me = account("ss-sign-signer");
        String ref = Admin.createSecureSignRequest(state, owner, Arrays.asList(me), pdf("nda.pdf"), "NDA");
        ActivitySecureSign list = openList(signIn(me, PASSWORD));

        // draw a signature in a picked colour and keep it
        ActivitySecureSignViewPort port = viewPort(open(list));
        waitFor("the wet-signature lookup", () -> "Image not found".equals(ShadowToast.getTextOfLatestToast()));
        port.findViewById(R.id.action_newsign).performClick();
        // The signature pad dialog is kept in a variable because its positive button is pressed
        // only after the colour is picked and a stroke drawn.
        AlertDialog pad = (AlertDialog) ShadowDialog.getLatestDialog();
        pad.findViewById(R.id.lbl_clrPick).performClick();
        idle();
        // The picker is the only child of the latest dialog's content, and its coordinates are
        // worked out in dp from its laid-out size so they follow the display density.
        View picker = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        float dp = picker.getResources().getDisplayMetrics().density, w = picker.getWidth(), h = picker.getHeight();
        // The hue strip runs from 10 dp to `w - 10 dp`, so this x lies two thirds of the way along
        // it.
        tap(picker, 10 * dp + (w - 20 * dp) * 2 / 3, 25 * dp);   // hue strip: blue
        // The one-pixel offsets put the tap just inside the field's corner rather than on its
        // border.
        tap(picker, w - 10 * dp - 1, 60 * dp + 1);               // field: full colour
        tap(picker, w / 4, h - 30 * dp);                         // swatch of the picked colour
        int colour = ((ColorDrawable) port.clrBar.getBackground()).getColor();
        // The bounds leave room for rounding in the picked colour rather than demanding exactly 0
        // and 255.
        assertTrue(Color.blue(colour) > 240 && Color.red(colour) < 10 && Color.green(colour) < 10);
        long t = SystemClock.uptimeMillis();
        // All three events share one down time and have rising event times, so the view sees them
        // as a single stroke from (20,20) through (120,80) to (200,100).
        port.myDrawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        port.myDrawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 80, 0));
        port.myDrawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 100, 0));
        pad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The view port finishes once the signature upload completes, which is when the "File
        // uploaded" toast is shown.
        waitFor("the signature upload", port::isFinishing);
        assertEquals("File uploaded", ShadowToast.getTextOfLatestToast());

        // open it again: the saved signature is fetched and shown; save the signed document
        Intent reopened = open(list);
        final ActivitySecureSignViewPort again = viewPort(reopened);
        // On reopening, the saved signature is fetched and shown in a dialog titled "Image";
        // `String.valueOf` keeps a null title from throwing while the poll runs.
        waitFor("the saved signature", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Image".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Saving the signature leaves the document itself unchanged, so the second download still
        // matches the original bytes.
        assertArrayEquals(PDF, Files.readAllBytes(new File(reopened.getStringExtra("PDFPath")).toPath()));
        shadowOf(again).clickMenuItem(R.id.action_save);
        waitFor("the signed document upload", again::isFinishing);
        assertEquals("File uploaded", ShadowToast.getTextOfLatestToast());
        // secured once for the signer, not once more for the earlier signature upload
        String signed = new String(Files.readAllBytes(new File(state, "securesign/" + ref + ".gxk").toPath()), StandardCharsets.ISO_8859_1);
        // A split limit of -1 keeps trailing empty pieces, so pieces minus one equals the number
        // of `<id>` tags for the signer even when the tag ends the file.
        assertEquals(1, signed.split("<id>" + me + "</id>", -1).length - 1);

        // the list shows it signed
        RecyclerView rv = loaded(Robolectric.buildActivity(ActivitySecureSign.class, list.getIntent()).setup().get());
        assertEquals("Signed", text(row(rv), R.id.tv_status));
        assertEquals(me, request(ref).getProperty("signed"));
    }

    /**
     * With two signatories the extra joins them with a comma in request order; after one save,
     * opening again downloads the same bytes as the original.
     */
    @Test
    public void theSignedCopyOpensAgainWithTheSameContent() throws Exception {
        String owner = account("ss-copy-owner");
        String me = account("ss-copy-signer");
        String other = account("ss-copy-other");
        Admin.createSecureSignRequest(state, owner, Arrays.asList(me, other), pdf("deed.pdf"), "Deed");
        ActivitySecureSign list = openList(signIn(me, PASSWORD));
        Intent view = open(list);
        assertEquals(me + "," + other, view.getStringExtra("signatories"));
        ActivitySecureSignViewPort port = viewPort(view);
        waitFor("the wet-signature lookup", () -> "Image not found".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(port).clickMenuItem(R.id.action_save);
        waitFor("the signed document upload", port::isFinishing);

        Intent again = open(list);
        assertArrayEquals(PDF, Files.readAllBytes(new File(again.getStringExtra("PDFPath")).toPath()));
    }

    @Test
    public void noDocumentsShowsNoRecords() throws Exception {
        ActivitySecureSign list = openList(signIn(account("ss-none"), PASSWORD));
        // The item count is 0 both before and after loading, so the test waits for the refresh
        // spinner to stop before trusting it.
        waitFor("the document list", () -> !list.mSwipeRefreshLayout.isRefreshing());
        assertEquals(0, list.recyclerView.getAdapter().getItemCount());
        assertTrue(list.tv_noRecord.isShown());
    }

    /**
     * Deleting the request's properties file withdraws it on the stub server between opening and
     * saving.
     */
    @Test
    public void aWithdrawnRequestCanNeitherBeSavedNorOpened() throws Exception {
        String owner = account("ss-gone-owner");
        String me = account("ss-gone-signer");
        String ref = Admin.createSecureSignRequest(state, owner, Arrays.asList(me), pdf("offer.pdf"), "Offer");
        ActivitySecureSign list = openList(signIn(me, PASSWORD));
        ActivitySecureSignViewPort port = viewPort(open(list));
        waitFor("the wet-signature lookup", () -> "Image not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(state, "securesign/" + ref + ".properties").delete());

        shadowOf(port).clickMenuItem(R.id.action_save);
        waitFor("the refused upload", () -> "File upload failed".equals(ShadowToast.getTextOfLatestToast()));
        // A refused upload leaves the view port open instead of finishing it.
        assertFalse(port.isFinishing());

        tapFirstRow(list.recyclerView);
        waitFor("the refused download", () -> "Error while downloading document".equals(ShadowToast.getTextOfLatestToast()));
        // A refused download starts no screen at all.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheListIsNotAskedFor() throws Exception {
        String me = account("ss-offline");
        Admin.createSecureSignRequest(state, account("ss-offline-owner"), Arrays.asList(me), pdf("memo.pdf"), "Memo");
        Intent dashboard = signIn(me, PASSWORD);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network is what the app reads as being offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        ActivitySecureSign list = openList(dashboard);
        assertEquals(app().getString(R.string.no_connection_bar), ShadowToast.getTextOfLatestToast());
        // The pause and idle give any background load time to land, so the empty list and stopped
        // spinner prove nothing was asked for.
        Thread.sleep(1000);
        idle();
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());
        assertEquals(0, list.recyclerView.getAdapter().getItemCount());

        // pulling the list down asks for nothing either, and the spinner stops
        swipeDown(list.mSwipeRefreshLayout);
        idle();
        assertFalse(list.mSwipeRefreshLayout.isRefreshing());
    }

    // ---- helpers

    private static File pdf(String name) throws Exception {
        // Each document gets its own temporary directory, so tests that reuse a file name never
        // collide.
        File f = new File(Files.createTempDirectory("secure-sign").toFile(), name);
        Files.write(f.toPath(), PDF);
        return f;
    }

    private static TelnobexApp app() {
        return (TelnobexApp) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Runs everything queued on the main looper now, which is how posted UI work and callbacks get
     * delivered in these tests.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the secure-sign list from the dashboard's sign button. */
    private static ActivitySecureSign openList(Intent dashboardIntent) throws Exception {
        ActivityTelnobexDashboard dashboard = Robolectric.buildActivity(ActivityTelnobexDashboard.class, dashboardIntent).setup().get();
        dashboard.findViewById(R.id.buttonSecSign).performClick();
        // `nextScreen` returns the intent the dashboard started, which is checked and then built
        // into the list activity.
        Intent list = nextScreen(dashboard);
        assertEquals(ActivitySecureSign.class.getName(), list.getComponent().getClassName());
        return Robolectric.buildActivity(ActivitySecureSign.class, list).setup().get();
    }

    /** Waits for the first load of the list and lays its rows out. */
    private static RecyclerView loaded(ActivitySecureSign list) throws Exception {
        RecyclerView rv = list.recyclerView;
        // Polls until the adapter reports at least one document, then gives the list a fixed size
        // so rows are created.
        waitFor("the document list", () -> rv.getAdapter().getItemCount() > 0);
        layout(rv);
        return rv;
    }

    /** Taps the first document of the list and returns the screen that opens. */
    private static Intent open(ActivitySecureSign list) throws Exception {
        // Calling `loaded` first means a tap never lands on a list that is still empty.
        loaded(list);
        tapFirstRow(list.recyclerView);
        return nextScreen(list);
    }

    private static ActivitySecureSignViewPort viewPort(Intent intent) {
        return Robolectric.buildActivity(ActivitySecureSignViewPort.class, intent).setup().get();
    }

    private static void layout(RecyclerView rv) {
        // Exact measure specs let the RecyclerView lay out its rows without a window.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
    }

    private static void tapFirstRow(RecyclerView rv) {
        layout(rv);
        // a new tap, not the second half of a double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // (50,20) falls near the top-left of the freshly laid-out list, inside the first row.
        tap(rv, 50, 20);
    }

    private static void tap(View v, float x, float y) {
        // The down and up events share one down time and are 50 ms apart, making a plain tap, and
        // `idle` then runs the click handlers.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static View row(RecyclerView rv) {
        // The first child is the first document as long as the list has just been laid out from
        // the top.
        return rv.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The server's record of the request. */
    private static Properties request(String ref) throws Exception {
        Properties p = new Properties();
        try (java.io.InputStream in = Files.newInputStream(new File(state, "securesign/" + ref + ".properties").toPath())) {
            p.load(in);
        }
        return p;
    }
}
