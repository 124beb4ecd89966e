package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Properties;

public class SecureShareTest extends JobTestBase {

    /** The local S3 as the stub server hands it out (bucket and keys from its settings). */
    private static AmazonS3Client s3() throws Exception {
        Properties cfg = new Properties();
        try (java.io.FileReader r = new java.io.FileReader(new File(state, "server.properties"))) {
            cfg.load(r);
        }
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(cfg.getProperty("s3.accessKey"), cfg.getProperty("s3.secretKey")));
        s3.setEndpoint(servers.getS3Endpoint());
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        return s3;
    }

    private static void put(String key, byte[] data) throws Exception {
        ObjectMetadata md = new ObjectMetadata();
        md.setContentLength(data.length);
        s3().putObject(Bundle.BUCKET, key, new ByteArrayInputStream(data), md);
    }

    private static final class Bundle {
        static final String BUCKET = stubserver.StubServers.BUCKET;
    }

    /** A GXK secured to the owner as the server writes it (the Secure Sign writer), for the share to hold. */
    private static byte[] gxk(String owner, String name, String text) throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("gss").toFile();
        File plain = new File(dir, name);
        java.nio.file.Files.write(plain.toPath(), text.getBytes(StandardCharsets.UTF_8));
        String ref = stubserver.Admin.createSecureSignRequest(state, owner, java.util.Collections.singletonList(owner), plain, name);
        return java.nio.file.Files.readAllBytes(new File(state, "securesign/" + ref + ".gxk").toPath());
    }

    @Test
    public void explore() throws Exception {
        String email = account("gssbrowse");
        put(email + "/Report.txt.gxk", gxk(email, "Report.txt", "quarterly figures"));
        put(email + "/Docs/Inner.gxk", "y".getBytes(StandardCharsets.UTF_8));
        Intent dash = signIn(email, PASSWORD);
        ActivityController<ActivityTelnobexDashboard> dc = Robolectric.buildActivity(ActivityTelnobexDashboard.class, dash).setup();
        ActivityTelnobexDashboard d = dc.get();
        assertTrue(d.findViewById(R.id.buttonGSS).performClick());
        Intent sel = nextScreen(d);
        System.out.println("SEL " + sel);
        ActivityGSSIdentitySelection s = Robolectric.buildActivity(ActivityGSSIdentitySelection.class, sel).setup().get();
        ListView lv = s.findViewById(R.id.identities_list);
        System.out.println("COUNT " + lv.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent back = nextScreen(s);
        System.out.println("BACK " + back + " " + back.getExtras());
        dc.newIntent(back);
        waitFor("list", () -> {
            ListView l = d.findViewById(R.id.listView1);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
        });
        ListView l = d.findViewById(R.id.listView1);
        for (int i = 0; i < l.getAdapter().getCount(); i++) System.out.println("ROW " + ((com.telnobex.galaxkeyandroid.GreenDAO.File) l.getAdapter().getItem(i)).getPath());
        shadowOf(Looper.getMainLooper()).idle();
        l.performItemClick(l.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent open = nextScreen(d);
        System.out.println("OPEN " + open + " " + open.getExtras());
        org.robolectric.shadows.ShadowApplication sa = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        sa.grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS);
        android.content.IntentFilter vf = new android.content.IntentFilter(Intent.ACTION_VIEW);
        vf.addDataType("text/plain");
        vf.addCategory(Intent.CATEGORY_DEFAULT);
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.viewer", "org.example.viewer.View");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, vf);
        ActivityAuthenticationIntentFilter f = Robolectric.buildActivity(ActivityAuthenticationIntentFilter.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final Intent[] got = new Intent[1];
        waitFor("viewer", () -> { Intent i = shadowOf(f).getNextStartedActivity(); if (i != null) { got[0] = i; return true; } return f.isFinishing(); });
        System.out.println("VIEW " + got[0] + " " + (got[0] == null ? "" : got[0].getData() + " " + got[0].getType()) + " finishing=" + f.isFinishing() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
