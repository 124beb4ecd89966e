/*
 * Runs in the background to fetch one email's GXK bytes through KSecure, write them to a
 * caller-given path and report the result to the hosting Context through
 * ApplianceDownloadCallbacks. doInBackground reads five strings in order: identity, filename,
 * gxkid, from and the target path. onPostExecute runs on the UI thread and reads the strGxkFile
 * and filePath fields that the worker set to choose between the two callbacks.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import telnobex.KSecure;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Retrieves the GXK file of an individual email and saves it to the given path.
 */
    class GetEmailGXK extends AsyncTask<String, Void, String> {
    Context mContext;
    private ApplianceDownloadCallbacks mCallbacks;
    KSecure kSecure;
    /**
     * Holds the fetched bytes; onPostExecute treats null as a fetch failure and reports
     * KSecure.strError.
     */
    byte[] strGxkFile = null;
    String identity;
    String from;
    String filePath;
    File emlGxkFile;
    String filename;
    String gxkid;
    public GetEmailGXK(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        identity = params[0];
        filename = params[1];
        gxkid = params[2];
        from = params[3];
        filePath = params[4];
        kSecure = new KSecure(mContext);
        strGxkFile = kSecure.fnGetEmailGXKFile(mContext, identity, filename, from);

        // A null result skips the write and leads to the error callback. An empty array also skips
        // the write, but filePath keeps the caller's value and is returned unchanged.
        if (strGxkFile != null) {
            if (strGxkFile.length > 0) {
                try {
                    emlGxkFile = new File(filePath);

                    BufferedOutputStream isw = new BufferedOutputStream(new FileOutputStream(emlGxkFile));
                    isw.write(strGxkFile);
                    isw.flush();
                    isw.close();
                    // After the write, the existence check decides the result: the absolute path
                    // if the file is there, otherwise null, which sends onPostExecute to the error
                    // branch.
                    if (emlGxkFile.exists()) {
                        filePath = emlGxkFile.getAbsolutePath();
                    } else {
                        filePath = null;
                    }
                } catch (IOException ioe) {
                    // On an I/O failure the message is logged and filePath is cleared, so the
                    // error callback fires with KSecure.strError.
                    Log.v("SaveFileSecDocGXK", "" + ioe);
                    filePath = null;
                }
            }
        }

        return filePath;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The cast requires the Context given to the constructor to implement
        // ApplianceDownloadCallbacks.
        mCallbacks = (ApplianceDownloadCallbacks) mContext;

        if (strGxkFile == null) {
            mCallbacks.onApplianceDownloadError(KSecure.strError);
        } else {
            if (filePath != null) {
                // On success the path is also parsed into a Uri and stored in the shared static
                // TelnobexApp.filePath before the callback runs.
                TelnobexApp.filePath = Uri.parse(result);
                mCallbacks.onApplianceDownloadSuccess(result);

            } else {
                mCallbacks.onApplianceDownloadError(KSecure.strError);
            }
        }
    }

    public interface ApplianceDownloadCallbacks {
        void onApplianceDownloadSuccess(String result);

        void onApplianceDownloadError(String errorString);
    }
}
