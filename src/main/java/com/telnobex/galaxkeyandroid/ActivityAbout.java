package com.telnobex.galaxkeyandroid;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import com.telnobex.galaxkeyandroid.util.ForceAppUpdateAsync;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.GZIPOutputStream;

import org.kobjects.base64.Base64;

public class ActivityAbout extends AppCompatActivity implements ForceAppUpdateAsync.AppVersionCallback {

    /**
     * Name of the runtime class, passed as the tag to each exception log in this activity and as
     * the prefix of its progress log.
     */
    String DEBUG_STRING = getClass().getName();

    Bundle savedInstanceState;
    TextView tv_supp_url;
    private Toolbar toolbar;
    TextView textViewAbout;

    Calendar calendar;
    int nYear;
    String strYear;
    String strVersion;
    /**
     * Starts empty rather than null; onCreate replaces it with the value from the file handler,
     * and both onCreate and onConfigurationChanged test it with contains.
     */
    String strServicePoint = "";
    /**
     * Reply from the log upload, written by the worker thread and read by the UI runnable that
     * thread posts; reset to null before each send.
     */
    String strResult = null;


    @Override
    protected void onCreate(Bundle savedInstanceState_) {

        super.onCreate(savedInstanceState_);
        this.savedInstanceState = savedInstanceState_;
        setContentView(R.layout.activity_about);

        toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
        setSupportActionBar(toolbar); // Setting toolbar as the ActionBar with setSupportActionBar() call
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        textViewAbout = (TextView) findViewById(R.id.textView1);
        calendar = Calendar.getInstance();
        nYear = calendar.get(Calendar.YEAR);

        strYear = LocalizationFormatter.fnGetString(getApplicationContext(), R.string.copyrightText, Integer.valueOf(nYear).toString());
        textViewAbout.setText(strYear);

        // The version shown is this fixed string; the update check uses the package versionName,
        // which the manifest gives as the same.
        strVersion = LocalizationFormatter.fnGetString(getApplicationContext(), R.string.Version, "6.3.7.1");
        TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        textViewVersion.setText(strVersion);

        // Reads the service point through the static context held by ActivityAuthentication, not
        // this activity; any value containing "gwp1" gets the label Test, otherwise the label is
        // hidden.
        strServicePoint = new GXKFileHandler(ActivityAuthentication.mContext).getServicePoint();
        if (strServicePoint.contains("gwp1")) {
            TextView textTest = (TextView) findViewById(R.id.textTestORLive);
            textTest.setText("Test");
        } else {
            TextView textLive = (TextView) findViewById(R.id.textTestORLive);
            textLive.setVisibility(View.GONE);
        }

        // Underlines and italicizes the support link header via HTML; a failure here is logged so
        // the rest of the screen still loads.
        try {
            tv_supp_url = (TextView) findViewById(R.id.tv_supp_url);
            tv_supp_url.setText(Html.fromHtml("<u><i>" + getResources().getString(R.string.linkHeaderText) + "</i></u>"));
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
        // Shown only when KSecure.bAllowFreeUser is set; otherwise its layout visibility is left
        // untouched.
        if (KSecure.bAllowFreeUser) {
            findViewById(R.id.tv_purchase_lic).setVisibility(View.VISIBLE);
        }
        // Starts the version check; its result comes back later through onAppVersionSuccess.
        forceAppUpdate();
    }

    /**
     * Takes the clicked view's text as an address or coordinates and builds a geo: URI with a 0,0
     * origin and that text as the query, restricted to the Google Maps package, so if that app is
     * absent startActivity throws and the error is only logged.
     */
    public void fnGoMap(View v) {
        try {
            String strUri = "geo:0,0?q=" + ((TextView) v).getText().toString(); // location to search for, coordinates or address
            Uri gmmIntentUri = Uri.parse(strUri);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
    }

    /**
     * Uses the clicked view's text as the recipient of a mailto: SENDTO intent with empty subject
     * and body, offered through a chooser; a view that is not a TextView throws
     * ClassCastException, which is caught and logged.
     */
    public void fnGoEmail(View v) {
        try {
            String strTo = ((TextView) v).getText().toString();

            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", strTo, null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, "Support email..."));
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
    }

    /**
     * Opens the dialer prefilled with the clicked view's text; ACTION_DIAL only fills in the
     * number and does not place the call, so no call permission is needed.
     */
    public void fnGoDialpad(View v) {
        try {
            String strPhone = ((TextView) v).getText().toString();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + strPhone));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
    }

    /**
     * Opens the URL from R.string.linkText through a chooser; unlike the map, mail and dial
     * handlers, the clicked view is not read.
     */
    public void fnGoLink(View v) {
        try {
            String url = getResources().getString(R.string.linkText);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(Intent.createChooser(i, "Goto link..."));
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
    }

    /**
     * Same pattern as fnGoLink, opening the payment link resource through a chooser.
     */
    public void fnGoPurchase(View v) {
        try {
            String url = getResources().getString(R.string.telnobex_payment_link);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(Intent.createChooser(i, "Goto link..."));
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
    }

    /**
     * Runs when a configuration change is delivered to the running activity; both orientations set
     * the same layout, so every view reference must be looked up again and refilled from the
     * cached strings, each group in its own try so one failing view does not stop the rest.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        try {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setContentView(R.layout.activity_about);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setContentView(R.layout.activity_about);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
        try {

            // The new layout holds a new Toolbar, so it has to be attached again as the action bar
            // or the empty title and the up button are lost.
            toolbar = (Toolbar) findViewById(R.id.toolbar); // Attaching the layout to the toolbar object
            setSupportActionBar(toolbar); // Setting toolbar as the ActionBar with setSupportActionBar() call
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
        try {
            // This local shadows the textViewAbout field, which keeps pointing at the view from
            // the replaced layout.
            TextView textViewAbout = (TextView) findViewById(R.id.textView1);
            textViewAbout.setText(strYear);

            TextView textViewVersion = (TextView) findViewById(R.id.textViewVersion);
            textViewVersion.setText(strVersion);

            // Same Test-or-hidden rule as in onCreate, using the cached service point.
            if (strServicePoint.contains("gwp1")) {
                TextView textTest = (TextView) findViewById(R.id.textTestORLive);
                textTest.setText("Test");
            } else {
                TextView textLive = (TextView) findViewById(R.id.textTestORLive);
                textLive.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
        try {
            tv_supp_url = (TextView) findViewById(R.id.tv_supp_url);
            tv_supp_url.setText(Html.fromHtml("<u><i>" + getResources().getString(R.string.linkHeaderText) + "</i></u>"));
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
    }

    /**
     * Held as a field so a later connected broadcast can dismiss the indefinite snackbar.
     */
    Snackbar snackbar;

    /**
     * Handles connectivity broadcasts while registered between onResume and onPause. When offline
     * it shows the no-connection snackbar and clears TelnobexApp.isConnection; when online it acts
     * only on the change from false to true, so repeated connected broadcasts do not restart
     * anything.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {


                int nstate = NetworkConnection.getConnectivityStatus(ActivityAbout.this);
                if (nstate == NetworkConnection.TYPE_NOT_CONNECTED) {
                    // Snackbar.make searches up the view tree from this parent layout for a
                    // suitable container to attach to.
                    RelativeLayout linearLayout = (RelativeLayout) findViewById(R.id.parentLayout);

                    snackbar = Snackbar
                            .make(linearLayout, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);

                    View snackBarView = snackbar.getView();
                    // Restyles the snackbar's own message TextView, found by the support library's
                    // snackbar_text id, to yellow centered text.
                    TextView textView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                // text view inside a snack-bar
                    snackbar.show();
                    TelnobexApp.isConnection = false;
                } else {
                    if (TelnobexApp.isConnection == false) {
                        TelnobexApp.isConnection = true;
                        if (snackbar != null) {
                            snackbar.dismiss();
                        }
                        // Starts ServiceLoadIdentity only when it is not already running, passing
                        // the last login id and password kept on the application object.
                        TelnobexApp mApplication = (TelnobexApp) getApplicationContext();
                        Context mContext = ActivityAbout.this;

                        try {
                            if (!mApplication.isServiceRunning(ServiceLoadIdentity.class)) {
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Call the ServiceLoadIdentity for background upload");
                                Intent i = new Intent(mContext, ServiceLoadIdentity.class);

                                i.putExtra("LoginId", mApplication.mLastLoginId);
                                i.putExtra("Password", mApplication.mLastPasswordUsed);
                                mContext.startService(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
            }
        }
    };

    /**
     * Runs the version check only when NetworkConnection reports a connection; it sends the
     * installed versionName from the package manager, not the displayed strVersion string.
     */
    public void forceAppUpdate() {
        try {
            if (NetworkConnection.getConnection(ActivityAbout.this, false)) {
                PackageManager manager = getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
                }
                String version = info.versionName;
                // From API 11, executeOnExecutor puts the task on the shared thread pool so it
                // does not queue behind other AsyncTasks on the serial executor; older releases
                // only have execute().
                if (Build.VERSION.SDK_INT >= 11) {
                    ForceAppUpdateAsync fau = new ForceAppUpdateAsync(version, ActivityAbout.this, false);
                    fau.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new ForceAppUpdateAsync(version, ActivityAbout.this, false).execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
    }

    /**
     * Callback from ForceAppUpdateAsync. The update button is revealed only when the two strings
     * differ, split into the same number of dot-separated parts, and the latest is higher; with
     * different part counts no button is shown, and a non-numeric part throws
     * NumberFormatException, which the outer catch logs.
     */
    @Override
    public void onAppVersionSuccess(String currentVersion, String latestVersion) {

        Button b = null;
        try {
            b = (Button) findViewById(R.id.updateButton);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
        try {
            if (b != null && !currentVersion.equalsIgnoreCase(latestVersion)) {
                String[] currentVersiondecimal = currentVersion.trim().split("\\.");

                String[] latestVersiondecimal = latestVersion.trim().split("\\.");

                boolean isUpdateAvailable = false;

                if (currentVersiondecimal.length == latestVersiondecimal.length) {
                    // Compare the version components from left to right
                    for (int version = 0; version < currentVersiondecimal.length; version++) {
                        if (version == 0) {
                            if (Integer.valueOf(currentVersiondecimal[version]) < Integer.valueOf(latestVersiondecimal[version])) {
                                isUpdateAvailable = true;
                                break;
                            } else if (Integer.valueOf(currentVersiondecimal[version]) > Integer.valueOf(latestVersiondecimal[version])) {
                                isUpdateAvailable = false;
                                break;
                            }
                        } else {
                            if (Integer.valueOf(currentVersiondecimal[version]).intValue() <= Integer.valueOf(latestVersiondecimal[version]).intValue()) {
                                int nNewComponent = Integer.valueOf(currentVersiondecimal[version]).intValue();
                                int nLastComponent = Integer.valueOf(latestVersiondecimal[version]).intValue();

                                if (Integer.valueOf(currentVersiondecimal[version]).intValue() < Integer.valueOf(latestVersiondecimal[version]).intValue()) {
                                    isUpdateAvailable = true;
                                    break;
                                } else if (version < (currentVersiondecimal.length - 1)) {
                                    version++;
                                    if (Integer.valueOf(currentVersiondecimal[version]) < Integer.valueOf(latestVersiondecimal[version])) {
                                        isUpdateAvailable = true;
                                        break;
                                    } else if (Integer.valueOf(currentVersiondecimal[version]).intValue() > Integer.valueOf(latestVersiondecimal[version]).intValue()) {
                                        isUpdateAvailable = false;
                                        break;
                                    }
                                }
                            } else {
                                isUpdateAvailable = false;
                                break;
                            }
                        }
                    }

                    // The alpha is set to 0 before the button becomes visible, so the fade to
                    // fully opaque always starts from invisible; the label shows the latest
                    // version string.
                    if (isUpdateAvailable && !currentVersion.equalsIgnoreCase(latestVersion)) {
                        b.clearAnimation();
                        b.setAlpha(0f);
                        b.setVisibility(View.VISIBLE);
                        b.setText("Update Available " + latestVersion);

                        b.animate().alpha(1f).setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator arg0) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator arg0) {
                            }

                            @Override
                            public void onAnimationEnd(Animator arg0) {
                            }

                            @Override
                            public void onAnimationCancel(Animator arg0) {
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
    }

    /**
     * Errors from the version check are ignored, so the update button is left untouched.
     */
    @Override
    public void onAppVersionError(String strCurrentVersion, String strError) {
    }

  // call to update
    public void getUpdate(View target) {

        try {
            Intent goToMarket = null;
            goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));

            startActivity(goToMarket);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }

    }

    /**
     * Inflates the send_logs menu before letting super add its items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.send_logs, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the send-logs item sets consumed; the home item finishes the activity but still falls
     * through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.send_logs_menu:
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        ActivityAbout.this);

                // Setting Dialog Title
                alertDialog.setTitle(getResources().getString(R.string.telnobex));

                // Setting Dialog Message
                alertDialog.setMessage("Are you sure you want to send the logs to support?");

                // Setting Icon to Dialog
                alertDialog.setIcon(R.drawable.ic_launcher);

                // Setting Yes Button
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset so a reply from an earlier send is not shown for this one; the
                        // file read and network call then run off the UI thread.
                        strResult = null;

                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                // Reads TelnobexLog.txt from the app's private data directory.
                                String strFileName = getApplicationInfo().dataDir + "/TelnobexLog.txt";

                                try {
                                    String strLogs = readFile(strFileName);
                                    // Compressed and Base64-encoded by zipString, which returns an
                                    // empty string if that fails.
                                    String strCompleteLogs = zipString(strLogs);
                                    String strModel = Build.MODEL;
                                    int androidVersion = Build.VERSION.SDK_INT;
                                    TelnobexApp mApplication = (TelnobexApp) getApplicationContext();

                                    String strLoginId = mApplication.mLastLoginId;
                                    // The title reads "<model>, v: <SDK int>, <login>"; e.g. model
                                    // X on SDK 30 with no stored login id gives "X, v: 30, No
                                    // Login".
                                    if (TextUtils.isEmpty(strLoginId)) {
                                        strLoginId = "No Login";
                                    }
                                    String strLogTitle = strModel + ", v: " + androidVersion + ", " + strLoginId;
                                    // The reply "ok" means success; any other text is shown to the
                                    // user as is.
                                    strResult = mApplication.mObjGxk.sendLogs(strLogTitle, strCompleteLogs, strLoginId);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
                                }

                                // Toasts must be shown on the UI thread, so the result is posted
                                // back with runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            if (strResult.equals("ok")) {
                                                Toast.makeText(ActivityAbout.this, "Your logs have been sent to support", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(ActivityAbout.this, strResult, Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();

                                            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, ex);
                                        }
                                    }
                                });
                            }
                        });
                        t.start();


                    }
                });

                // Setting No Button
                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                // Showing Alert Message
                alertDialog.show();

                consumed = true;
                break;

            case android.R.id.home:
                finish();
                break;

        }

        return consumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and removed on every pause, so connectivity broadcasts reach
        // the receiver only while the activity is in the foreground.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is logged instead of breaking the pause.
        try {
            if (mConnReceiver != null) {
                unregisterReceiver(mConnReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
    }

    /**
     * Encodes the string as UTF-8, gzips it into memory and returns the Base64 text; any failure
     * yields an empty string instead of an exception. The stream is closed before toByteArray
     * because closing writes the final deflate block and the gzip trailer.
     */
    public String zipString(String str) {
        ByteArrayOutputStream baos = null;
        GZIPOutputStream zos = null;

        try {
            baos = new ByteArrayOutputStream();

            zos = new GZIPOutputStream(baos);

            zos.write(str.getBytes("UTF8"));
            zos.close();

            return (Base64.encode(baos.toByteArray()));
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(ActivityAbout.this, DEBUG_STRING, e);
        }
        return ("");

    }

    /**
     * Reads the whole file line by line and appends "\n" after each line, so CRLF endings become
     * LF and a last line without a newline gains one, e.g. "a\r\nb" becomes "a\nb\n". A missing
     * file throws FileNotFoundException to the caller, and the reader is closed in finally even if
     * reading fails.
     */
    String readFile(String path) throws IOException {

        BufferedReader reader = new BufferedReader(new FileReader(path));

        try {
            String line;
            StringBuilder stringBuilder = new StringBuilder();


            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append("\n");
            }

            return stringBuilder.toString();
        } finally {
            reader.close();
        }
    }
}
