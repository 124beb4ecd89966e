/*
 * An Android service that empties the TelnobexRestoredFile folder on external storage, both when
 * it is started and when the user removes the app's task. It returns START_NOT_STICKY from a
 * start, so the system does not recreate it after killing it. When destroyed, it sets the shared
 * TelnobexApp.isAppLaunch flag back to false. It offers no binding.
 */
package com.telnobex.galaxkeyandroid.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;

import java.io.File;

public class deleteRestoredFilesAppExit extends Service {


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoggerTelnobex.fnLogProgress("deleteRestoredFilesAppExit: Service Started...");
        clearFiles();
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoggerTelnobex.fnLogProgress("deleteRestoredFilesAppExit Service Destroyed...");
        try {

            TelnobexApp.isAppLaunch = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LoggerTelnobex.fnLogProgress("deleteRestoredFilesAppExit Service Removed...");
        // The folder is cleared here as well. stopSelf then ends the service, so onDestroy runs
        // and resets the launch flag.
        clearFiles();
        stopSelf();
    }

    /**
     * Deletes the files (not subdirectories) in the TelnobexRestoredFile
     * folder on external storage.
     */
    private void clearFiles() {
        try {
            File dir = new File(android.os.Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile");
            if (dir.exists() && dir.isDirectory()) {
                // File.list returns null when the folder cannot be read or an I/O error occurs,
                // hence the null check before the loop.
                String[] children = dir.list();

                if (null != children) {
                    for (int i = 0; i < children.length; i++) {
                        File f = new File(dir, children[i]);
                        if (!f.isDirectory())
                            f.delete();
                    }
                }
                LoggerTelnobex.fnLogProgress("deleteRestoredFilesAppExit: Files Cleared...");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
