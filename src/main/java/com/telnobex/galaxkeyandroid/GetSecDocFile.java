/*
 * Downloads a Secure Sign document through GXK in the background while a progress dialog is shown,
 * then passes the response string to the hosting Context through FileResponseCallbacks. The
 * parameters are identity address, docrefid and lid, in that order. onPreExecute creates the
 * dialog, and onPostExecute dismisses it before it calls back.
 */
package com.telnobex.galaxkeyandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import telnobex.GXK;

/**
 * Downloads the file inside the Secure Doc.
 */
    class GetSecDocFile extends AsyncTask<String, Void, Boolean> {
    Context mContext;
    private FileResponseCallbacks mCallbacks;
    ProgressDialog progressDialog = null;
    String resp = null;

    public GetSecDocFile(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Failures while building or showing the dialog are only printed, and the download still
        // runs.
        try {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("Downloading file...");
            progressDialog.setCanceledOnTouchOutside(false);
            AuthenticationMailwriter.doKeepDialog(progressDialog);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String identitaddr = params[0];
        String docrefid = params[1];
        String lid = params[2];
        // GXK is built with the static AuthenticationMailwriter.mContext, not with this task's
        // mContext.
        GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
        resp = myGxk.getSecureSignDocFile(identitaddr, docrefid, lid);
        if (resp != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // The null check covers the case where the ProgressDialog was never constructed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // The cast requires the constructor's Context to implement FileResponseCallbacks; a null
        // response leads to onFileError with a null message.
        mCallbacks = (FileResponseCallbacks) mContext;
        if (result) {
            mCallbacks.onFileSuccess(resp);
        } else {
            mCallbacks.onFileError(null);
        }
    }

    public interface FileResponseCallbacks {
        void onFileSuccess(String response);

        void onFileError(String errorString);
    }
}
