package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubserver.Admin;

public class SecureSignTest extends JobTestBase {

    private static File pdf(String name) throws Exception {
        File f = new File(Files.createTempDirectory("pdf").toFile(), name);
        Files.write(f.toPath(), "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        return f;
    }

    /** Signs in and opens the secure-sign list from the dashboard's sign button. */
    private static ActivitySecureSign openList(String email) throws Exception {
        Intent dash = signIn(email, PASSWORD);
        ActivityTelnobexDashboard dashboard = Robolectric.buildActivity(ActivityTelnobexDashboard.class, dash).setup().get();
        dashboard.findViewById(R.id.buttonSecSign).performClick();
        Intent list = nextScreen(dashboard);
        assertEquals(ActivitySecureSign.class.getName(), list.getComponent().getClassName());
        return Robolectric.buildActivity(ActivitySecureSign.class, list).setup().get();
    }

    /** Taps the first row of the list, as a finger does. */
    private static void tapFirstRow(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a new tap, not the second half of a double tap
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 20, 0));
    }

    @Test
    public void openingADocumentShowsItsPdf() throws Exception {
        String owner = account("ssowner2");
        String me = account("sssigner2");
        Admin.createSecureSignRequest(state, owner, Arrays.asList(me), pdf("lease.pdf"), "Lease");
        final ActivitySecureSign list = openList(me);
        final RecyclerView rv = list.findViewById(R.id.recy_list);
        waitFor("the document list", () -> rv.getAdapter().getItemCount() == 1);
        
        tapFirstRow(rv);
        try { waitFor("x", () -> false); } catch (AssertionError e) { System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); System.out.println(new String(Files.readAllBytes(new File(list.getApplicationInfo().dataDir, "TelnobexLog.txt").toPath()))); }
        Intent view = nextScreen(list);
        assertEquals(ActivitySecureSignViewPort.class.getName(), view.getComponent().getClassName());
        assertEquals(owner, view.getStringExtra("docowner"));
        assertEquals(me, view.getStringExtra("signatories"));
        ActivitySecureSignViewPort port = Robolectric.buildActivity(ActivitySecureSignViewPort.class, view).setup().get();
        System.out.println("PDFPath " + view.getStringExtra("PDFPath"));
        com.radaee.reader.PDFReader reader = port.findViewById(R.id.view);
        assertTrue(reader != null);
    }

    @Test
    public void signingPutsTheSignatureAndTheSignedDocumentBack() throws Exception {
        String owner = account("ssowner3");
        String me = account("sssigner3");
        Admin.createSecureSignRequest(state, owner, Arrays.asList(me), pdf("nda.pdf"), "NDA");
        final ActivitySecureSign list = openList(me);
        final RecyclerView rv = list.findViewById(R.id.recy_list);
        waitFor("the document list", () -> rv.getAdapter().getItemCount() == 1);
        tapFirstRow(rv);
        final ActivitySecureSignViewPort port = Robolectric.buildActivity(ActivitySecureSignViewPort.class, nextScreen(list)).setup().get();
        waitFor("the wet-signature lookup", () -> "Image not found".equals(ShadowToast.getTextOfLatestToast()));

        // draw a new signature in a picked colour and keep it
        port.findViewById(R.id.action_newsign).performClick();
        AlertDialog signDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        signDialog.findViewById(R.id.lbl_clrPick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View picker = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        float dp = picker.getResources().getDisplayMetrics().density, w = picker.getWidth(), h = picker.getHeight();
        tap(picker, 10 * dp + (w - 20 * dp) * 2 / 3, 25 * dp);           // hue strip: blue
        tap(picker, w - 10 * dp - 1, 60 * dp + 1);                       // field: full colour
        tap(picker, w / 4, h - 30 * dp);                                 // swatch of the picked colour
        int colour = ((ColorDrawable) port.clrBar.getBackground()).getColor();
        assertTrue(Color.blue(colour) > 240 && Color.red(colour) < 10 && Color.green(colour) < 10);
        long t = SystemClock.uptimeMillis();
        port.myDrawView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        port.myDrawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, 80, 0));
        port.myDrawView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 100, 0));
        System.out.println("RAWPASS[" + ((TelnobexApp) port.getApplication()).mCurrentSelectedIdentity.getRawPass() + "]");
        signDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        try { waitFor("the signature upload", () -> port.isFinishing()); } catch (AssertionError e) { dumpLog(port); throw e; }
        assertEquals("File uploaded", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(state, "wetsign/" + me + ".gxk").exists());

        // open it again: the saved signature comes back; save the signed document
        tapFirstRow(rv);
        Intent i2; try { i2 = nextScreen(list); } catch (AssertionError e) { System.out.println("TOAST " + ShadowToast.getTextOfLatestToast()); dumpLog(list); throw e; }
        final ActivitySecureSignViewPort port2 = Robolectric.buildActivity(ActivitySecureSignViewPort.class, i2).setup().get();
        waitFor("the saved signature", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != signDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(port2).clickMenuItem(R.id.action_save);
        waitFor("the signed document upload", () -> port2.isFinishing());
        assertEquals("File uploaded", ShadowToast.getTextOfLatestToast());

        // the list shows it signed
        final ActivitySecureSign again = Robolectric.buildActivity(ActivitySecureSign.class, list.getIntent()).setup().get();
        final RecyclerView rv2 = again.findViewById(R.id.recy_list);
        waitFor("the document list", () -> rv2.getAdapter().getItemCount() == 1);
        rv2.measure(0, 0); rv2.layout(0, 0, 1000, 2000);
        assertEquals("Signed", ((TextView) rv2.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
    }

    static void dumpLog(android.app.Activity a) throws Exception {
        String l = new String(Files.readAllBytes(new File(a.getApplicationInfo().dataDir, "TelnobexLog.txt").toPath()));
        System.out.println("LOG>>> " + l.substring(Math.max(0, l.length() - 6000)));
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsTheDocumentsWaitingForMySignature() throws Exception {
        String owner = account("ssowner1");
        String me = account("sssigner1");
        Admin.createSecureSignRequest(state, owner, Arrays.asList(me), pdf("contract.pdf"), "Please sign");
        final ActivitySecureSign list = openList(me);
        final RecyclerView rv = list.findViewById(R.id.recy_list);
        waitFor("the document list", () -> rv.getAdapter().getItemCount() == 1);
        rv.measure(0, 0); rv.layout(0, 0, 1000, 2000);
        TextView title = rv.getChildAt(0).findViewById(R.id.tv_title);
        assertEquals("Please sign", title.getText().toString());
    }
}
