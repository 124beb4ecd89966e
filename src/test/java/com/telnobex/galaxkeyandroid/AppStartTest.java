/*
 * Robolectric test that the application object is TelnobexApp. It also checks that
 * ActivityAuthentication, once set up and given five seconds of simulated main-looper time, shows
 * the email field and the next button.
 */
package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends JobTestBase {
    @Test
    public void appStartsOnTheLoginScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TelnobexApp);
        ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        // Runs the work posted to the main looper during that time, so the views are in their
        // settled state.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(activity.findViewById(R.id.new_email).isShown());
        assertTrue(activity.findViewById(R.id.nextButton).isShown());
    }
}
