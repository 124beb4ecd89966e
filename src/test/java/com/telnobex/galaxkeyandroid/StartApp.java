/*
 * Starts the stub servers, optionally creates an account, then runs the real launcher under native
 * graphics, saving each reached screen as a PNG and printing its visible texts. After the login
 * form appears and is captured, the optional credentials are entered through the same widgets the
 * tests use. The screen the sign-in starts is then built and captured the same way.
 */
package com.telnobex.galaxkeyandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Admin;

/**
 * The start command (see README): the stub servers, then the real TelnobexApp and the launcher
 * ActivityAuthentication under Robolectric. Each screen shown is written to target/start/NAME.png and
 * its visible texts are printed. -Dcreate=EMAIL:PASSWORD first makes that account with the server's
 * admin entry; -Dlogin=EMAIL:PASSWORD then signs in and shows the screen that opens.
 * Not part of `mvn test` (its name does not end in Test).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends JobTestBase {
    @Test
    public void start() throws Exception {
        // Prints where the stub server, S3 endpoint, SMTP port and state directory are, so they
        // can be reached while this runs.
        System.out.println("stub server " + servers.getServerUrl() + ", S3 " + servers.getS3Endpoint()
                + ", SMTP port " + servers.getSmtpPort() + ", state " + state);
        String create = System.getProperty("create");
        if (create != null) {
            // Splitting with limit 2 keeps any further colons in the password; a value without a
            // colon makes index 1 throw.
            Admin.createAccount(state, create.split(":", 2)[0], create.split(":", 2)[1]);
        }
        Activity login = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        waitFor("the login form", () -> {
            // Each poll advances the main looper by 100 ms and requests a pixel copy of the window
            // into a fresh bitmap. The copy's callback does nothing, and the poll ends once the
            // address field is shown.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            View root = login.getWindow().getDecorView();
            android.view.PixelCopy.request(login.getWindow(), Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888), r -> { }, new android.os.Handler(Looper.getMainLooper()));
            return login.findViewById(R.id.new_email).isShown();
        });
        show(login, "login");
        String credentials = System.getProperty("login");
        if (credentials != null) {
            ((EditText) login.findViewById(R.id.new_email)).setText(credentials.split(":", 2)[0]);
            login.findViewById(R.id.nextButton).performClick();
            waitFor("the password field", () -> login.findViewById(R.id.password).isShown());
            ((EditText) login.findViewById(R.id.password)).setText(credentials.split(":", 2)[1]);
            login.findViewById(R.id.imageButtonSignIn).performClick();
            // nextScreen gives the intent the sign-in started; its component names the activity
            // class that is then built with that intent.
            Intent next = nextScreen(login);
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Lets three seconds of posted and delayed work run so the screen has settled before
            // the snapshot.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            show(screen, "signed-in");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size. A view with zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/" + name + ".png");
        // Creates target/start on the first capture.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with all of its children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A text view with no text prints its hint in brackets instead, so empty input fields
            // still appear.
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in layout order, so the printed texts follow the
            // view tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
