/*
 * Runs the sweep of the restored-files folder in the background and always returns null, so
 * onPostExecute has nothing to act on.
 */
package com.telnobex.galaxkeyandroid.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

/**
 * Deletes the plain files directly inside TelnobexRestoredFile on external storage. Subdirectories
 * and their contents are left as they are.
 */
public class deleteRestoredFiles extends AsyncTask<String, Void, String> {

    Context mContext;

    @Override
    protected String doInBackground(String... strings) {

        try {
            // The folder path is built by appending to the external storage root; when the folder
            // is missing or is not a directory, nothing happens.
            File storage_files = new File(Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile");
            if (storage_files.exists() && storage_files.isDirectory()) {
                String fileNames[] = storage_files.list();
                File[] files = new File[fileNames.length];

                for (int i = 0; i < files.length; i++) {
                    files[i] = new File(storage_files, fileNames[i]);
                    // list() returns bare names, so each one is resolved against the folder before
                    // it is tested.
                    if (files[i].isDirectory()) {
                        // subdirectories are kept
                    } else {
                        // The boolean result of delete() is not checked, so a file that cannot be
                        // removed is left in place and the loop moves on.
                        files[i].delete();

                    }
                }
            }
        }catch (Exception e){
            // An exception stops the sweep partway, and files already deleted stay deleted.
            e.printStackTrace();;
        }

        return null;
    }


    @Override
    protected void onPostExecute(String result) {

        super.onPostExecute(result);

    }




}
