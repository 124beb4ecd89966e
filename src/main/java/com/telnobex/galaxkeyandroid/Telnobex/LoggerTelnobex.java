/*
 * Static logging helpers. fnInitialize fixes the log file path under the app's data directory,
 * fnLogProgress appends timestamped lines to that file, and fnLogException sends an exception
 * report to the server through AsyncTaskReportException. fnLogProgress writes nothing until
 * fnInitialize has run, and fnLogException does not write to the file. State is held in static
 * fields, so the first context passed to fnInitialize decides the file for the whole process.
 */
package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;

import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LoggerTelnobex {
    private static String LOG_STRING = "Logger";
    private static File objFile;
    private static boolean isInitialized;

    public static final String LOG_FILE_NAME = "TelnobexLog.txt";

    public static void fnInitialize(Context cntContext) {
        // Only the first call takes effect; later calls, even with another context, keep the
        // original file.
        if (isInitialized == false) {
            String path = cntContext.getApplicationInfo().dataDir + "/" + LOG_FILE_NAME;
            objFile = new File(path);
            String SDpath = objFile.getAbsolutePath();
            isInitialized = true;
        }
    }

    public static void fnLogProgress(String strData) {
        try {
            // Calls made before fnInitialize are dropped silently.
            if (objFile != null) {
                Calendar calander_ = Calendar.getInstance();
                // Uses the device's local time zone, unlike the UTC timestamps of audit entries.
                SimpleDateFormat simpledateformat_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String date_ = simpledateformat_.format(calander_.getTime());
                // Opens the file in append mode and closes it on each call, so each line is
                // written out immediately and no handle stays open.
                FileWriter objFileStream = new FileWriter(objFile, true);
                objFileStream.write(date_ + "  " + strData + "\n");
                objFileStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fnLogException(Context aContext, String aStrDebugString, Exception e) {

        // A value of -1 means the top stack frame could not be read, for example when the stack
        // trace is empty.
        int nLineNo = -1;
        try {
            nLineNo = e.getStackTrace()[0].getLineNumber();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // A null context skips reporting entirely.
        if (aContext != null) {
            try {
                // The application context must be TelnobexApp. Otherwise the cast throws, it is
                // caught, and no report is sent.
                String strUserEmail = ((TelnobexApp) aContext.getApplicationContext()).mLastLoginId;
                PackageInfo pInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
                // The version code and name from the package manifest go into the report prefix.
                int nVersionCode = pInfo.versionCode;
                String strVersionName = pInfo.versionName;

                // Check the internet connectivity with the proxy property.
                if (NetworkConnection.getConnection(aContext, false)) {
                    // For the greater than Honeycomb version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // The line-number branch differs only in inserting "Line No :: n" between
                        // the class and the message.
                        if (nLineNo != -1) {
                            // Report text, for example: "Telnobex Version :: 6.3.7.1(1) || Java Class
                            // :: cls || Line No :: 42 || msg".
                            new AsyncTaskReportException(aContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strUserEmail,
                                    "Telnobex Version :: " + strVersionName + "(" + nVersionCode + ") || " +
                                            "Java Class :: " + aStrDebugString + " || Line No :: " +
                                            e.getStackTrace()[0].getLineNumber() + " || " + e.getMessage());
                        } else {
                            new AsyncTaskReportException(aContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strUserEmail, "Telnobex Version :: " + strVersionName + "(" + nVersionCode + ") || Java Class :: " + aStrDebugString + " || " + e.getMessage());
                        }
                    } else {
                        // For the less than Honeycomb version.
                        if (nLineNo != -1) {
                            new AsyncTaskReportException(aContext).execute(strUserEmail,
                                    "Telnobex Version :: " + strVersionName + "(" + nVersionCode + ") || Java Class :: "
                                            + aStrDebugString + " || Line No :: " + e.getStackTrace()[0].getLineNumber() + " || " + e.getMessage());
                        } else {
                            new AsyncTaskReportException(aContext).execute(strUserEmail, "Telnobex Version :: " + strVersionName + "(" + nVersionCode + ") || Java Class :: " + aStrDebugString + " || " + e.getMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while building or sending the report is only printed, so logging
                // does not throw to its caller.
                ex.printStackTrace();
            }
        }
    }

}
