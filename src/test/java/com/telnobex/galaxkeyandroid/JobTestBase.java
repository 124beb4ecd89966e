/*
 * Shared setup, teardown and helpers for Robolectric tests that drive the whole app against stub
 * servers. One set of stub servers starts per JVM, and its settings reach the app through system
 * properties. Between tests, static fields are reset by reflection and leftover app timers are
 * cancelled, so each test behaves like a fresh process. The helpers pump the main looper while
 * AsyncTasks run on their pool threads, so tests can wait on conditions, sign in and pick up the
 * activities a screen starts. Background tasks are drained before each test and after it, so no
 * task from one test touches the next test's database or folders.
 */
package com.telnobex.galaxkeyandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import com.telnobex.galaxkeyandroid.Fragments.FileDownloadFragment;
import com.telnobex.galaxkeyandroid.Fragments.RestoreFileFragment;
import com.telnobex.galaxkeyandroid.Sqlite.GSSDataSource;
import com.telnobex.galaxkeyandroid.Sqlite.MySqliteHelper;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.yoti.CallbackIntentService;
import com.telnobex.galaxkeycorelib.GXK;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import devicekeystore.AndroidKeyStoreStandIn;
import stubserver.Admin;
import stubserver.StubServers;

/** Runs the app against the stub server, the local S3 endpoint and the local mail server (one set per test run). */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * Every account made by account() gets this password on the server.
     */
    protected static final String PASSWORD = "Secret1!";
    /**
     * Both fields are static, so they outlive a test class: every class in the same JVM shares one
     * server set and one state directory. Admin calls and file checks read and write that
     * directory.
     */
    protected static StubServers servers;
    protected static File state;

    /** Before the application is made, so that it builds its service points from the settings. */
    @BeforeClass
    public static void startServers() throws Exception {
        // Only the first class in the JVM starts the servers; later classes find the field set and
        // reuse them.
        if (servers == null) {
            String dir = System.getProperty("telnobex.state");
            // A fixed directory can be given through the telnobex.state property; otherwise each
            // JVM gets a new temporary one.
            state = dir != null ? new File(dir) : Files.createTempDirectory("telnobex-state").toFile();
            servers = StubServers.start(state);
        }
        // This runs on every call, not only when the servers were just started, so each class sees
        // the same server settings.
        servers.applySystemProperties();
        // The update check is pointed at the stub server's /listing path.
        System.setProperty("telnobex.update.url", servers.getServerUrl() + "/listing");
    }

    /** The device's key store provider, which the host installs in every app process (stand-in in stubs/). */
    @BeforeClass
    public static void installDeviceKeyStore() {
        // Provider registration is JVM-wide, so the name check keeps later classes from adding a
        // second instance.
        if (Security.getProvider(AndroidKeyStoreStandIn.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /**
     * Each test has a new application with new folders, in one JVM: background tasks of the last test end first,
     * and the statics that hold the last application's folders and database (the support FileProvider's roots,
     * GSSDataSource's helper) are emptied. The device gets an ANDROID_ID, as a phone has.
     */
    @Before
    public void freshDevice() throws Exception {
        // This wait has to come first: a task left over from the last test could otherwise write
        // into the statics after they are cleared below.
        waitForBackgroundTasks("earlier background tasks");
        // sCache is the support FileProvider's static map of path strategies. Its entries point at
        // the last application's folders, so clearing it makes the next lookup build them again
        // for this application.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Each named static of GSSDataSource is nulled, so nothing from the last application's
        // database is reused. If any name is missing, getDeclaredField throws and the test fails
        // in setup.
        for (String name : new String[]{"helper", "db", "daoMaster", "daoSession", "mInstance"}) {
            Field f = GSSDataSource.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The same fixed ANDROID_ID is used in every test, so the app reads one stable device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric0001");
    }

    /**
     * The app's screens run java.util.Timer tasks that they never cancel (the process keeps them on a phone); a test's
     * end is the process's end, so they are cancelled here rather than run into the next test's screens.
     */
    @After
    public void endTheAppsTimers() throws Exception {
        // The scan covers every live thread, but only threads whose class is java.util.TimerThread
        // are touched.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().equals("java.util.TimerThread")) continue;
            Field queueField = thread.getClass().getDeclaredField("queue");
            queueField.setAccessible(true);
            Object queue = queueField.get(thread);
            Field tasks = queue.getClass().getDeclaredField("queue");
            tasks.setAccessible(true);
            // The lock is the queue object itself, which is what the timer thread and
            // Timer.schedule synchronise on, so the task array cannot change during the scan.
            synchronized (queue) {
                boolean apps = false;
                // The array keeps null slots beyond its size, hence the null check. A timer with
                // even one task whose class lies in the com.telnobex. packages counts as the
                // app's.
                for (Object task : (Object[]) tasks.get(queue)) {
                    apps |= task != null && task.getClass().getName().startsWith("com.telnobex.");
                }
                // Timers that hold no app tasks are left running.
                if (!apps) continue;
                Field more = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
                more.setAccessible(true);
                // Clearing newTasksMayBeScheduled and the queue together is what Timer.cancel
                // does. Once woken, the timer thread finds an empty queue it may not refill, and
                // ends.
                more.setBoolean(thread, false);
                Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                clear.invoke(queue);
                // The timer thread waits on this same monitor, so the notify wakes it to see the
                // change.
                queue.notify();
            }
        }
    }

    /**
     * A test's end is the process's end: once its background tasks are done, the app's statics get the values a new
     * process starts with (their initialisers), before the next test's application is made (its onCreate reads some).
     */
    @After
    public void endTheProcess() throws Exception {
        // Tasks are drained before the database is closed, so no task is still in the middle of a
        // query.
        waitForBackgroundTasks("the test's background tasks");
        Field database = MySqliteHelper.class.getDeclaredField("mInstance");
        database.setAccessible(true);
        // The old helper is closed before mInstance is nulled in the table below; otherwise it
        // would be dropped while still open.
        if (database.get(null) != null) ((MySqliteHelper) database.get(null)).close();
        // Each row gives a class, a comma-separated list of static field names, and the value all
        // of them get. Rows that hold a list or map name a single field, so no two fields ever
        // share one mutable instance; only immutable values such as "" are shared.
        Object[][] initial = {
                {TelnobexApp.class, "isConnection,isClearmObjGxk", true},
                {TelnobexApp.class, "isAppLaunch,isRevokedORDeleted,isAuditServiceRunning", false},
                {TelnobexApp.class, "m_ServerDateTime,m_DeviceLocalTime,bundle,filePath", null},
                {ActivityAuthentication.class, "mContext", null},
                {ActivityAuthenticationIntentFilter.class, "mContext", null},
                {AnalyticsApplication.class, "mInstance", null},
                {CallbackIntentService.class, "mContext", null},
                {LoggerTelnobex.class, "objFile", null},
                {LoggerTelnobex.class, "isInitialized", false},
                {MySqliteHelper.class, "mInstance", null},
                {GXK.class, "gxkOwnerid", null},
                {GXK.class, "muserList", new ArrayList<>()},
                {ActivityTelnobexDashboard.class, "CURRENT_TAG", "home"},
                {ActivityTelnobexDashboard.class, "navItemIndex", 0},
                {FileProvider.class, "bAreWeShowingEmlFile,bAreWeShowingDraft,bAreWeGivingGxkToEmailApp", false},
                {ActivityEmailComposer.class, "confirmationDialog,dt_valid_from,dt_valid_till", null},
                {ActivityEmailComposer.class, "bShouldSign,geofence", false},
                {ActivityEmailComposer.class, "objNotifySet", new ArrayList<>()},
                {ActivityEmailComposer.class, "objFwdBlkSet", new ArrayList<>()},
                {ActivityEmailComposer.class, "objRplyBlkSet", new ArrayList<>()},
                {ServiceLoadIdentity.class, "isPublicKeyLoads", false},
                {Config.class, "IDENTITY,PASSWORD,HOST,EMAIL,PORT", null},
                {Config.class, "SIGNIN", true},
                {Config.class, "SECURITYTYPE", "NONE"},
                {FileDownloadFragment.class, "arrayOfSavedAWSDetails", new ArrayList<>()},
                {RestoreFileFragment.class, "weakup", 1},
                {KSecure.class, "addClassificationInEmailBody,addClassificationInSubject,bAllowAccessMobileDevices,bAllowDigitalSign,"
                        + "bAllowEmailRovoke,bAllowGeofence,bAllowNotification,bAllowSecureSendEmail,"
                        + "showConfirmationDialogWhenSendingEmail,storeSentEmailsWebAccess", true},
                {KSecure.class, "bAllowAuthorizedDataDistribution,bAllowClassification,bAllowDigitalDocumentSigning,bAllowFreeUser,"
                        + "bAllow_valid_from,bAllow_valid_till,forceUserToClassify", false},
                {KSecure.class, "classificationLocation,iNewConfigTimeout", 0},
                {KSecure.class, "classificationConfiguration,currentIdentity,htmlTemplate1,htmlTemplate2,prefixDigitallySigned,"
                        + "secondaryPasswordRequestMessage,strPendFilePath,strError", null},
                {KSecure.class, "strUpdatedLicenceEncrypted,strEmails", ""},
                {KSecure.class, "tempServicePointForIdentity", new HashMap<>()},
                {KSecure.class, "identities", new ArrayList<>()},
        };
        // Boxed values are unboxed for primitive fields, so an int field takes the Integer 0. A
        // field that is final, absent or of another type makes getDeclaredField or set throw, and
        // teardown fails.
        for (Object[] entry : initial) {
            for (String name : ((String) entry[1]).split(",")) {
                Field f = ((Class<?>) entry[0]).getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, entry[2]);
            }
        }
    }

    /** Makes an active account on the server, as its admin does. */
    protected static String account(String name) {
        // The name passed in becomes the local part of the address on the fixed test domain.
        // Callers pass distinct names because server state persists across tests.
        String email = name + "@sample-host.example";
        // The account is written straight into the servers' state directory, not made through the
        // app.
        Admin.createAccount(state, email, PASSWORD);
        return email;
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads meanwhile. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 30 s. Each round idles the looper and checks the condition, then sleeps
        // 50 ms; a condition that becomes true after about 120 ms is seen on the third round.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling runs everything posted to the main thread, such as AsyncTask onPostExecute
            // results, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            // A null result counts as false.
            if (Boolean.TRUE.equals(condition.call())) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the main looper until every background task started so far has ended. */
    protected static void waitForBackgroundTasks(String what) throws Exception {
        // The condition holds once the pool's completed count catches up with its scheduled count.
        // For example, 3 tasks taken with 2 done keeps waiting, and the looper is idled meanwhile
        // so their main-thread callbacks can run.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(what, () -> pool.getCompletedTaskCount() == pool.getTaskCount());
    }

    /** The phone's fingerprint sensor with one enrolled finger; USE_FINGERPRINT is granted at install. */
    protected static ShadowFingerprintManager fingerprintSensor() {
        Application app = RuntimeEnvironment.getApplication();
        // Shadow.extract gives the Robolectric shadow behind this application's
        // FingerprintManager, whose state the setters below change.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // The permission is granted on the application's shadow, so the app's permission checks
        // pass without a runtime prompt.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        return sensor;
    }

    /** Signs in from the launcher as a user does: e-mail, Next, password, Sign in. Returns the screen that opens. */
    protected static Intent signIn(String email, String password) throws Exception {
        // passwordStep returns only once the password field is shown, so it can be filled at once.
        ActivityAuthentication activity = passwordStep(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.imageButtonSignIn).performClick();
        // The result is the first started intent that names a component; any earlier implicit
        // intents are dropped.
        return nextScreen(activity);
    }

    /** The launcher with the e-mail entered and Next pressed: the password step. */
    protected static ActivityAuthentication passwordStep(String email) throws Exception {
        // setup() takes the activity through create, start and resume until it is visible.
        final ActivityAuthentication activity = Robolectric.buildActivity(ActivityAuthentication.class).setup().get();
        // The work the launcher posts while starting runs before the e-mail is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.new_email)).setText(email);
        // performClick returns true only if a click listener is attached, so this also checks that
        // Next is wired.
        assertTrue(activity.findViewById(R.id.nextButton).performClick());
        // The password field appears asynchronously after Next, hence the wait.
        waitFor("the password field", () -> activity.findViewById(R.id.password).isShown());
        return activity;
    }

    /** Waits for the next screen of this app that the activity starts (intents to other apps are passed over). */
    protected static Intent nextScreen(final android.app.Activity activity) throws Exception {
        // The lambda can only capture effectively final locals, so the found intent comes out
        // through a one-slot array.
        final Intent[] found = new Intent[1];
        waitFor("the next screen", () -> {
            Intent i;
            // Each intent read here is consumed. Implicit ones, with no component, are dropped and
            // will not be seen by later calls.
            while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
                if (i.getComponent() != null) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Pulls the list down as a user does to refresh it. */
    protected static void swipeDown(SwipeRefreshLayout v) throws Exception {
        // All event times are offsets from one uptime base, so they form a single gesture.
        long t = android.os.SystemClock.uptimeMillis();
        // The finger goes down at y 10, then moves in 40 px steps from 40 to 1200, which is 30
        // moves, and lifts at 1200, far past the trigger distance.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1200; y += 40) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
        // The assertion checks that the pull crossed the trigger and refreshing began.
        assertTrue(v.isRefreshing());
        // the spinner then slides into place as a view animation whose end the framework reports
        // while drawing, which Robolectric does not do: report it as the renderer would
        Field spinner = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        spinner.setAccessible(true);
        View circle = (View) spinner.get(v);
        // getMethod finds only public methods; onAnimationEnd on the circle view is called
        // directly to end the spinner's slide.
        Method end = circle.getClass().getMethod("onAnimationEnd");
        end.invoke(circle);
    }
}
