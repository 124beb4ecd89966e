/*
 * Looks up RMS state off the main thread while a progress dialog is shown that outside touches
 * cannot dismiss, then reports the result to the context that started the task. That context must
 * implement CheckRequestCallbacks: onPostExecute casts it and calls onRMSCheckSuccess with the
 * returned node, or onRMSCheckError with null when the lookup returned null.
 */
package com.telnobex.galaxkeyandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import telnobex.GXK;

import org.w3c.dom.Node;

class CheckRMSRequestTask extends AsyncTask<String, Void, Boolean> {
    private CheckRequestCallbacks mCallbacks;
    ProgressDialog progressDialog = null;
    Node gwp_data = null;


    public interface CheckRequestCallbacks {
        void onRMSCheckSuccess(Node gwp_data);
        void onRMSCheckError(String errorType);
    }

    Context mContext;
    public CheckRMSRequestTask(Context context){
        mContext  = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("Refreshing request status, please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        AuthenticationMailwriter.doKeepDialog(progressDialog);   // to retain dialog across screen orientation changes
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // execute must receive at least four strings in the order gxk id, request id, sender,
        // requester; fewer throw an index exception on the background thread.
        String gxkid = params[0];
        String requestid = params[1];
        String sender = params[2];
        String requester = params[3];
        GXK gxk = new GXK(mContext);
        gwp_data = gxk.getRMSState(gxkid,requestid,sender,requester);
        return gwp_data != null ? true :false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mCallbacks = ((CheckRequestCallbacks) mContext);
        if(success) {
            mCallbacks.onRMSCheckSuccess(gwp_data);
        } else {
            mCallbacks.onRMSCheckError(null);
        }

    }

}
