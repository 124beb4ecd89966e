/*
 * Checks the store version off the main thread. doInBackground fetches the listing page and
 * extracts the version, or records why it failed in mStrError. onPostExecute then runs on the main
 * thread: it reports the error or the success to the context and may open an update dialog that
 * cannot be cancelled. Every field except mStrError is fixed by the constructor. mStrError is
 * written in the background and read after it; AsyncTask orders those two steps.
 */
package com.telnobex.galaxkeyandroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the latest published version of the app from its store listing and compares it with the
 * installed one.
 * The listing URL is the system property "telnobex.update.url" when set, otherwise the Play Store
 * page of this package. The version is the text of the element marked
 * itemprop="softwareVersion" in that page.
 * A context that implements AppVersionCallback gets the result. With force set, a newer version
 * also opens a dialog that sends the user to the store.
 */
public class ForceAppUpdateAsync extends AsyncTask<String, Void, String> {

    String DEBUG_STRING = getClass().getName();

    public static final String UPDATE_URL_PROPERTY = "telnobex.update.url";

    /**
     * Finds the attribute, skips the rest of that tag up to '>', then captures the text up to the
     * next '<', with the whitespace around it left out. Example: <div itemprop="softwareVersion">
     * 6.3.7 </div> captures "6.3.7".
     */
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("itemprop=\"softwareVersion\"[^>]*>\\s*([^<]*?)\\s*<");

    private String mStrCurrentVersion;
    private Context mContext;
    private boolean mForce;
    /**
     * Set only on the failure paths of doInBackground; it stays null after a success.
     */
    private String mStrError;

    public interface AppVersionCallback {
        void onAppVersionSuccess(String currentVersion, String latestVersion);

        void onAppVersionError(String currentVersion, String error);
    }

    public ForceAppUpdateAsync(String currentVersion, Context context, boolean force) {
        mStrCurrentVersion = currentVersion;
        mContext = context;
        mForce = force;
    }

    @Override
    protected String doInBackground(String... params) {
        // A null result means failure, and onPostExecute branches on it.
        String strLatestVersion = null;
        HttpURLConnection connection = null;
        try {
            // An empty or unset property falls back to the Play Store page of this package,
            // requested in English.
            String strUrl = System.getProperty(UPDATE_URL_PROPERTY);
            if (TextUtils.isEmpty(strUrl)) {
                strUrl = "https://play.google.com/store/apps/details?id=" + mContext.getPackageName() + "&hl=en";
            }

            connection = (HttpURLConnection) new URL(strUrl).openConnection();
            // Connect and read each get up to 30 seconds. A timeout throws, is caught below and
            // becomes the error text.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6");

            int nResponseCode = connection.getResponseCode();
            // Any status other than 200 is an error, recorded for example as "HTTP 404".
            if (nResponseCode != HttpURLConnection.HTTP_OK) {
                mStrError = "HTTP " + nResponseCode;
                return null;
            }

            StringBuilder sbPage = new StringBuilder();
            // The whole page is buffered because the element may sit on any line and may span
            // lines.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String strLine;
                while ((strLine = reader.readLine()) != null) {
                    sbPage.append(strLine).append('\n');
                }
            } finally {
                reader.close();
            }

            Matcher matcher = VERSION_PATTERN.matcher(sbPage);
            // An element with no text captures an empty group, which counts as not found.
            if (matcher.find() && matcher.group(1).length() > 0) {
                strLatestVersion = matcher.group(1);
            } else {
                mStrError = "No version found in the store listing";
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": version check failed: " + e);
            // Falls back to toString for exceptions that carry no message.
            mStrError = e.getMessage() != null ? e.getMessage() : e.toString();
            strLatestVersion = null;
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return strLatestVersion;
    }

    @Override
    protected void onPostExecute(String latestVersion) {
        super.onPostExecute(latestVersion);
        try {
            // A context that does not implement the callback gets no report at all.
            if (latestVersion == null) {
                if (mContext instanceof AppVersionCallback) {
                    ((AppVersionCallback) mContext).onAppVersionError(mStrCurrentVersion, mStrError);
                }
                return;
            }

            if (mContext instanceof AppVersionCallback) {
                ((AppVersionCallback) mContext).onAppVersionSuccess(mStrCurrentVersion, latestVersion);
            }

            // The dialog needs all of these: force was requested, the store version is strictly
            // newer, and the context is an Activity that is not finishing, since a dialog needs a
            // live window.
            if (mForce && isNewer(latestVersion, mStrCurrentVersion)
                    && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                showForceUpdateDialog(latestVersion);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    // Dot separated numeric versions, compared part by part; a missing part counts as 0. A version
    // that is not numeric is never newer.
    private static boolean isNewer(String latestVersion, String currentVersion) {
        try {
            // Example: "6.3.10" against "6.3.7" differs in the third part, and 10 > 7 gives true.
            // "6.4" against "6.4.0" never differs, so the result is false.
            String[] latest = latestVersion.trim().split("\\.");
            String[] current = currentVersion.trim().split("\\.");
            for (int i = 0; i < Math.max(latest.length, current.length); i++) {
                int nLatest = i < latest.length ? Integer.parseInt(latest[i].trim()) : 0;
                int nCurrent = i < current.length ? Integer.parseInt(current[i].trim()) : 0;
                if (nLatest != nCurrent) {
                    return nLatest > nCurrent;
                }
            }
        } catch (Exception e) {
            // Any part that is not an integer throws NumberFormatException and yields false.
            return false;
        }
        return false;
    }

    private void showForceUpdateDialog(String latestVersion) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()));
        alertDialogBuilder.setMessage("A new version " + latestVersion + " is available. Please update the app.");
        // Back and outside taps do not close the dialog; only the Update button does.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                }
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }
}
