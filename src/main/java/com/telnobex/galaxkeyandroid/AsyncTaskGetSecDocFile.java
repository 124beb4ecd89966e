/*
 * Downloads one secure-sign document in the background while a progress dialog is shown, then
 * reports to the Context it was built with. onPostExecute casts that Context to
 * FileResponseCallbacks, so it must implement the interface. A non-null reply goes to
 * onFileSuccess, and a null one goes to onFileError(null).
 */
package com.telnobex.galaxkeyandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;

class AsyncTaskGetSecDocFile extends AsyncTask<String, Void, Boolean> {
    ProgressDialog progressDialog = null;
    /**
     * Written on the background thread and read in onPostExecute on the UI thread.
     */
    String resp = null;
    Context mContext;

    public interface FileResponseCallbacks{

        void onFileSuccess(String fileString);
        void onFileError(String errorMessage);
    }



    private FileResponseCallbacks mCallbacks;

    public AsyncTaskGetSecDocFile(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A failure while building or showing the dialog is printed and ignored, so the download
        // still runs without it.
        try {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("Downloading file...");
            progressDialog.setCanceledOnTouchOutside(false);
            ActivityAuthentication.doKeepDialog(progressDialog);
            progressDialog.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String identity = params[0];
        String docrefid = params[1];
        String lid = params[2];
        GXKFileHandler myGxk = new GXKFileHandler(ActivityAuthentication.mContext);
        resp = myGxk.getSecureSignDocFile(identity,docrefid,lid);
        return resp != null ? true : false;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        // Null only if creating the dialog failed in onPreExecute.
        if (progressDialog != null)
            progressDialog.dismiss();
        mCallbacks = (FileResponseCallbacks) mContext;
        if(s)
            mCallbacks.onFileSuccess(resp);
        else
            mCallbacks.onFileError(null);
    }
}
