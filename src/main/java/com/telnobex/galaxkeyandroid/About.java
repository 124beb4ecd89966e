package com.telnobex.galaxkeyandroid;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.util.ForceAppUpdateAsync;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import telnobex.GXK;
import telnobex.LocalizationFormatter;
import telnobex.LoggerTelnobex;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import org.kobjects.base64.Base64;

public class About extends AppCompatActivity implements ForceAppUpdateAsync.AppVersionCallback {


    /**
     * Holds the most recently created offline bar so the receiver can dismiss it once connectivity
     * returns; stays null until the first offline broadcast.
     */
    Snackbar snackbar;
    /**
     * Starts empty so the contains() check is safe before onCreate assigns the real value.
     */
    String strServicePoint = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView textViewAbout = (TextView) findViewById(R.id.textView1);

        Calendar calendar = Calendar.getInstance();
        int nYear = calendar.get(Calendar.YEAR);
        // The device clock's current year is substituted into the about text resource, so the
        // displayed year is not fixed at build time.
        String strYear = LocalizationFormatter.fnGetString(getApplicationContext(), R.string.aboutText, "" + nYear);
        textViewAbout.setText(strYear);

        // The version shown here is a literal handed to the formatter, not read from the package;
        // forceAppUpdate reads the installed versionName separately for the update check.
        strYear = LocalizationFormatter.fnGetString(getApplicationContext(), R.string.Version, "6.1.9");
        TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        textViewVersion.setText(strYear);

        //check service point is testing or live
        GXK objGxk = new GXK(AuthenticationMailwriter.mContext);
        strServicePoint = objGxk.getServicePoint();
        // Only a service point containing the "gwp1" marker shows the Test label; any other value
        // hides the label with GONE so it takes no layout space.
        if (strServicePoint.contains("gwp1")) {
            TextView textTestORLive = (TextView) findViewById(R.id.textTestORLive);
            textTestORLive.setText("Test");
        } else {
            TextView textTestORLive = (TextView) findViewById(R.id.textTestORLive);
            textTestORLive.setVisibility(View.GONE);
        }

        // Force update functionality
        forceAppUpdate();
    }

    /**
     * Does anything only when NetworkConnection reports a connection. It reads the installed
     * versionName and hands it, with this activity as the callback, to ForceAppUpdateAsync, whose
     * result comes back through onAppVersionSuccess or onAppVersionError. Any exception is printed
     * and the screen stays without an update button.
     */
    public void forceAppUpdate(){
        try {
            boolean connected = NetworkConnection.getConnection(About.this, false);
            if (connected) {
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = packageManager.getPackageInfo(
                            getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                String currentVersion = packageInfo.versionName;


                // From API level 11 the task goes on the thread pool executor so it does not wait
                // behind other AsyncTasks on the serial default executor; older levels use plain
                // execute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // If greater than or equal to Build.VERSION_CODES.HONEYCOMB
                    new ForceAppUpdateAsync(currentVersion, About.this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    new ForceAppUpdateAsync(currentVersion, About.this, false).execute(new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

/**
 * Reveals the update button only when the latest version is strictly newer than the installed one
 * under a numeric, segment-by-segment comparison. Any exception, including a non-numeric segment
 * that makes Integer.valueOf throw, is caught at the end and leaves the button hidden.
 */
@Override
public void onAppVersionSuccess(String currentVersion, String last_Version) {
    Button update = null;
    try {
        update = (Button) findViewById(R.id.updateButton);

    } catch (Exception e) {
        e.printStackTrace();
    }
    try {
        // Equal strings, ignoring case, never show the button; a missing button view also ends
        // processing here.
        if (update != null && !currentVersion.equalsIgnoreCase(last_Version)) {

                //New Version Available
                String[] cVersion = currentVersion.trim().split("\\.");
                String[] lVersion = last_Version.trim().split("\\.");

                boolean updateAvailaible = false;
                // Segment counts must match: "6.1" against "6.1.9" has 2 and 3 segments, so no
                // comparison runs and the button stays hidden.
                if (cVersion.length == lVersion.length) {


                    // Stops at the first differing segment: 6.1.9 against 6.2.0 gives 6=6, then
                    // 1<2, so an update is available; 6.10.0 against 6.9.5 stops at 10>9 with no
                    // update, which plain string comparison would get wrong.
                    for (int i = 0; i < cVersion.length; i++) {
                        if (i == 0) {
                            if (Integer.valueOf(cVersion[i]) < Integer.valueOf(lVersion[i])) {
                                updateAvailaible = true;
                                break;
                            } else if (Integer.valueOf(cVersion[i]) > Integer.valueOf(lVersion[i])) {
                                updateAvailaible = false;
                                break;
                            }

                        } else {

                            if (Integer.valueOf(cVersion[i]) < Integer.valueOf(lVersion[i])) {
                                updateAvailaible = true;
                                break;
                            } else if (Integer.valueOf(cVersion[i]) > Integer.valueOf(lVersion[i])) {
                                updateAvailaible = false;
                                break;
                            }
                        }
                    }

                    if (updateAvailaible && !currentVersion.equalsIgnoreCase(last_Version)) {
                        Button update_ = update;
                        update_.clearAnimation();
                        // Starting at alpha 0 and animating to 1 fades the button in;
                        // clearAnimation first drops any animation still attached to the view.
                        update_.setAlpha(0);
                        update_.setVisibility(Button.VISIBLE);
                        update_.setText("Update Available " + last_Version);

                        update_.animate().alpha(1f).setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {


                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        });
                    }

                }
            }

    } catch (Exception e) {
        e.printStackTrace();
    }
}



    /**
     * Version check errors are ignored, so the button keeps whatever state it already had.
     */
    @Override
    public void onAppVersionError(String current, String last_version) {

    }

    /**
     * Takes a View so it can serve as the button's click handler; it opens the store details page
     * for this app's own package name through an ACTION_VIEW intent.
     */
    public void getUpdate(View view) {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));

    }

    //This is for Sending Logs to Support on  Click

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflates in the menu, adding it to the action bar if it present
        getMenuInflater().inflate(R.menu.send_logs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.send_logs_menu:
                // A null copy means the log could not be copied; the item is still reported as
                // handled and nothing is sent.
                File logFile = fnCopyLogFileToSDCard();
                if (logFile == null) {
                    return true;
                }

                String strPath = logFile.getAbsolutePath();

                try {
                    String strFileData = readFile(strPath);
                    String strZipData = zipString(strFileData);
                    String deviceName = Build.MODEL;
                    int OsVersion = android.os.Build.VERSION.SDK_INT;
                    TelnobexApp app = (TelnobexApp) getApplicationContext();
                    String strLastLogin = app.mLastLoginId;
                    // An empty last login becomes "No Login", so both the info string and the send
                    // call always carry a value.
                    if (strLastLogin.isEmpty()) {
                        strLastLogin = "No Login";
                    }

                    // With model M on SDK 28 and login id L this gives "M, v: 28, L".
                    String strAdditionalInfo = deviceName + ", v: " + OsVersion + ", " + strLastLogin;
                    String strResult = app.mObjGxk.sendLogs(strAdditionalInfo, strZipData, strLastLogin);
                    // Only the exact reply "ok" counts as success; any other reply text is shown
                    // to the user as it came back.
                    if (strResult.equals("ok")) {
                        Toast.makeText(About.this, "Your logs have been sent to Telnobex Support", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(About.this, strResult, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    // A read failure is only printed; the user gets no message.
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering on every resume and unregistering on every pause keeps the receiver active
        // only while the screen is visible.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is caught so onPause never fails.
            if (mConnReceiver != null) {
                unregisterReceiver(mConnReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listen for connectivity changes
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A status of 0 means no connection; every other value dismisses the current bar.
                // Each offline broadcast builds a new indefinite bar and stores it in snackbar.
                int conn = NetworkConnection.getConnectivityStatus(About.this);

                if (conn == 0) // NOTCONNECTED 0
                {

                    // If we are offline
                    RelativeLayout view = (RelativeLayout) findViewById(R.id.parentLayout);
                    snackbar = Snackbar
                            .make(view, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);

                    // Changing message text color
                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                    textView.setGravity(Gravity.CENTER);
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection, 0, 0);

                    snackbar.show();

                } else {
                    if (snackbar != null)
                        snackbar.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the UTF-8 bytes of the input, gzip-compressed and then Base64-encoded as text. Any
     * failure returns an empty string instead of throwing, and that empty string is what the send
     * call then receives.
     */
    public String zipString(String strInputText) {

        GZIPOutputStream gzipStream = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                gzipStream = new GZIPOutputStream(baos);
                gzipStream.write(strInputText.getBytes("UTF8"));
                // Closing the gzip stream flushes the remaining compressed data and writes the
                // trailer; reading baos before this would give an incomplete archive.
                gzipStream.close();

                byte[] btZip = baos.toByteArray();

                String strOutput = Base64.encode(btZip);
                return strOutput;

            } catch (Exception e) {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Rejoins lines with "\n", so Windows line endings become plain newlines and every line, the
     * last included, ends with one: "a\r\nb" becomes "a\nb\n", and an empty file gives "". The
     * reader is closed in finally even when a read fails, and a missing file propagates as an
     * IOException.
     */
    String readFile(String fileName) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(fileName));
        try {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                sb.append("\n");
                line = br.readLine();
            }
            return sb.toString();
        } finally {
            br.close();
        }
    }

    /**
     * @return File provides File access where the log file is copied
     */

    private File fnCopyLogFileToSDCard() {
        // Copies the log from the app's data directory into a TelnobexLogs folder under the cache
        // directory, overwriting any earlier copy, and returns the copy. On an IOException, such
        // as a missing source file, it logs the error and returns null, which makes the send-logs
        // handler stop without sending.
        File filedest = null;
        try {
            File filesrc = new File(getApplicationInfo().dataDir + "/TelnobexLog.txt");
            final File rootFolder = new File(getCacheDir(), "TelnobexLogs");    //File provides access to the file system

            if (!rootFolder.exists()) {
                // The mkdirs result is not checked; if the folder cannot be created, opening the
                // output stream throws and the method returns null.
                rootFolder.mkdirs();     // Creates the folder defined in the above step if not exists
            }
            filedest = new File(rootFolder, "TelnobexLog.txt");   // filedest provides access to the copied destination file in the app's cache folder

            InputStream in = new FileInputStream(filesrc);      //Copying log file from source i.e. filesrc to destination i.e. filedest
            OutputStream out = new FileOutputStream(filedest);

            // Copy the bits from in stream to out/ stream
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        } catch (IOException e) {
            LoggerTelnobex.fnLogException("About: SettingsActivity fnCopyLogFileToSDCard()", e);
            filedest = null;
        }
        return filedest;

    }
}
