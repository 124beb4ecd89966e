/*
 * Downloads an email's GXK content off the UI thread, writes it to a local file, then reports the
 * outcome to a caller-supplied callback. doInBackground takes identity, filename, gxkid, from and
 * the target path as five string params. It fetches bytes through KSecure.fnGetEmailGXKFile and
 * writes them to that path. onPostExecute reads the strGxkFile and filePath fields that
 * doInBackground left behind to choose success or error. Error text comes from the static
 * KSecure.strError, which this task sets only when the fetch returns null.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class AsyncTaskGetEmailGXK extends AsyncTask<String, Void, String> {


    String DEBUG_STRING = this.getClass().getName();
    /**
     * Stays null after a failed fetch, and onPostExecute uses that null to route to the error
     * callback.
     */
    byte[] strGxkFile = null;
    Context mContext;
    String identity,filename,gxkid,from;
    KSecure kSecure ;
    String filePath;
    private ApplianceDownloadCallbacks mCallbacks;
    File emlGxkFile ;
    public interface ApplianceDownloadCallbacks {
        public void onApplianceDownloadSuccess(String result);
        public void onApplianceDownloadError(String result);

    }


    public AsyncTaskGetEmailGXK(Context mContext, ApplianceDownloadCallbacks mCallbacks) {
        this.mContext = mContext;
        this.mCallbacks = mCallbacks;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Requires at least five params in this order: identity, filename, gxkid, from, target
        // file path.
        identity = params[0];
        filename = params[1];
        gxkid = params[2];
        from = params[3];
        filePath = params[4];
        kSecure = new KSecure(mContext);
        strGxkFile = kSecure.fnGetEmailGXKFile(mContext,identity,filename,from);

        if(strGxkFile!=null  && strGxkFile.length>0)
        {
            try
            {
                // Overwrites any existing file at filePath. On success filePath becomes the
                // absolute form of the same path, and that is what the success callback receives.
                emlGxkFile = new File(  filePath);
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(emlGxkFile));
                bos.write(strGxkFile);
                bos.flush();
                bos.close();

                if(emlGxkFile.exists()) {
                     filePath = emlGxkFile.getAbsolutePath();

                }
                else
                {
                    filePath = null;
                }
            }
            catch(IOException e)
            {
                // After an IOException filePath is cleared, so onPostExecute takes the error branch.
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
                filePath = null;
            }
        } else if(strGxkFile == null)
        {
            // Only a null fetch sets this message; a non-null fetch leaves KSecure.strError
            // holding whatever value it already had.
            KSecure.strError = mContext.getResources().getString(R.string.revoked_mail);
        }

        return filePath;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if(mCallbacks != null)
        {
            // The code checks the filePath field rather than result, but both hold the same value
            // because doInBackground returns filePath.
            if(strGxkFile!= null)
            {
                if(filePath!=null)
                {
                    // The result is also published app-wide through TelnobexApp.filePath before
                    // the success callback runs.
                    TelnobexApp.filePath = Uri.parse(result);
                    mCallbacks.onApplianceDownloadSuccess(result);

                }
                else
                {
                    mCallbacks.onApplianceDownloadError(KSecure.strError);
                }
            }
            else
            {
                mCallbacks.onApplianceDownloadError(KSecure.strError);
            }

        }
        else
        {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Exception AsyncTaskGetEmailList mCallbacks listner instance getting null");
        }
    }
}
