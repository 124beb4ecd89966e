package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
