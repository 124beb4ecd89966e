package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;

import org.junit.Test;

import stubserver.Admin;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SignInTest extends JobTestBase {
    @Test
    public void signInOpensTheDashboard() throws Exception {
        String email = account("signin");
        Intent next = signIn(email, PASSWORD);
        assertEquals(ActivityTelnobexDashboard.class.getName(), next.getComponent().getClassName());
        TelnobexApp app = (TelnobexApp) RuntimeEnvironment.getApplication();
        assertEquals(email, app.mLastLoginId);
        assertTrue(new File(app.getApplicationInfo().dataDir, "telnobex.dat").exists());
        TelnobexDataSource db = new TelnobexDataSource(app);
        assertEquals(email, db.getLastLoggedInUser());
        final File audit = new File(state, "audit.log");
        waitFor("the login audit entry", () -> audit.exists()
                && new String(Files.readAllBytes(audit.toPath()), StandardCharsets.UTF_8).contains("LOGIN user=" + email));
    }

    static ActivityAuthentication launch(Intent intent) {
        ActivityAuthentication a = Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String message(ActivityAuthentication a) {
        TextView m = a.findViewById(R.id.textViewMessage);
        return m.getVisibility() == View.VISIBLE ? m.getText().toString() : "";
    }

    static void next(final ActivityAuthentication a, String email) throws Exception {
        ((EditText) a.findViewById(R.id.new_email)).setText(email);
        a.findViewById(R.id.nextButton).performClick();
        waitFor("the password field or a message", () -> a.findViewById(R.id.password).isShown() || message(a).length() > 0);
    }

    static void dumpLog(String tag) throws Exception {
        java.lang.reflect.Field f = com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex.class.getDeclaredField("objFile");
        f.setAccessible(true);
        File log = (File) f.get(null);
        if (log != null && log.exists()) {
            for (String l : Files.readAllLines(log.toPath())) System.out.println(tag + "| " + l);
            log.delete();
        }
    }

    static Intent started(final ActivityAuthentication a) throws Exception {
        final Intent[] got = new Intent[1];
        waitFor("a message or the next screen", () -> {
            if (message(a).length() > 0) return true;
            Intent i;
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) { got[0] = i; return true; }
            }
            return false;
        });
        return got[0];
    }

    @Test
    public void exploreUnknown() throws Exception {
        ActivityAuthentication a = launch(null);
        next(a, "nobody@sample-host.example");
        System.out.println("UNKNOWNNEXT: [" + message(a) + "] pwd=" + a.findViewById(R.id.password).isShown());
        ((EditText) a.findViewById(R.id.password)).setText("whatever");
        a.findViewById(R.id.imageButtonSignIn).performClick();
        final ActivityAuthentication fa = a;
        waitFor("the task to end", () -> a.getSupportFragmentManager().findFragmentByTag("task") == null);
        TextView m = a.findViewById(R.id.textViewMessage);
        System.out.println("UNKNOWNSIGNIN: [" + m.getText() + "] vis=" + m.getVisibility() + " " + shadowOf(a).getNextStartedActivity());
        dumpLog("UNK");
    }

    @Test
    public void exploreEmpty() throws Exception {
        ActivityAuthentication a = launch(null);
        a.findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("EMPTYEMAIL: " + ((EditText) a.findViewById(R.id.new_email)).getError() + " msg=" + message(a));
    }

    @Test
    public void exploreAD() throws Exception {
        String email = account("explore-ad");
        Admin.set(state, email, "auth_mode", "1");
        Admin.set(state, email, "ad.login", "jdoe");
        ActivityAuthentication a = launch(null);
        next(a, email);
        System.out.println("AD: user shown=" + a.findViewById(R.id.email).isShown() + " msg=" + message(a));
        ((EditText) a.findViewById(R.id.email)).setText("jdoe");
        ((EditText) a.findViewById(R.id.password)).setText(PASSWORD);
        a.findViewById(R.id.imageButtonSignIn).performClick();
        Intent i = started(a);
        System.out.println("ADRESULT: " + message(a) + " " + i);
    }

    @Test
    public void exploreOKTA() throws Exception {
        String email = account("explore-okta");
        Admin.set(state, email, "auth_mode", "2");
        Admin.set(state, email, "okta.login", "jdoe2");
        ActivityAuthentication a = launch(null);
        next(a, email);
        System.out.println("OKTA: user shown=" + a.findViewById(R.id.email).isShown() + " msg=" + message(a));
        ((EditText) a.findViewById(R.id.email)).setText("jdoe2");
        ((EditText) a.findViewById(R.id.password)).setText(PASSWORD);
        a.findViewById(R.id.imageButtonSignIn).performClick();
        Intent i = started(a);
        System.out.println("OKTARESULT: " + message(a) + " " + i);
    }
}
