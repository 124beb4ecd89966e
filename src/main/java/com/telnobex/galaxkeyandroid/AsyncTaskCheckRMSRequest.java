/*
 * Runs GXKFileHandler.getRMSState on a background thread and shows a non-cancelable progress
 * dialog while it runs. The dialog has a Cancel button that cancels the task. When the task
 * completes, the context passed to the constructor is cast to CheckRequestCallbacks and told about
 * success with the returned Node, or about failure with a null message.
 */
package com.telnobex.galaxkeyandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

import org.w3c.dom.Node;

class AsyncTaskCheckRMSRequest extends AsyncTask<String, Void, Boolean> {
    ProgressDialog progressDialog = null;
    Node gwp_data = null;
    Context mContext;
    String DEBUG_STRING = this.getClass().getName();
    //Making the callback for activity
    private CheckRequestCallbacks mCallbacks;

    /**
     * The context passed to the constructor must implement this interface, or the cast in
     * onPostExecute throws ClassCastException.
     */
    public interface CheckRequestCallbacks {
        public void onRMSCheckSuccess(Node root);

        public void onRMSCheckError(String strError);
    }

    // Constructor
    public AsyncTaskCheckRMSRequest(Context context) {
        super();
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setIcon(R.drawable.ic_launcher);
        progressDialog.setTitle(mContext.getString(R.string.telnobex));
        progressDialog.setMessage("Refreshing request status, please wait...");
        progressDialog.setCanceledOnTouchOutside(false);
        ActivityAuthentication.doKeepDialog(progressDialog);
        progressDialog.setCancelable(false);
        // cancel(true) interrupts the background call; under AsyncTask's contract a cancelled task
        // skips onPostExecute, so neither callback fires.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Check RMS request task cancelled");
                if (mCallbacks != null) {
                    // Cancel the task
                    cancel(true);
                    dialog.dismiss();
                } else {
                    cancel(true);
                    dialog.dismiss();
                }
            }
        });

        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        //Create Web object

        String strEmailId = params[0];
        String strKey = params[1];
        String strOTP = params[2];
        String strDeviceId = params[3];

        GXKFileHandler gwebObject = new GXKFileHandler(mContext);
        gwp_data = gwebObject.getRMSState(strEmailId, strKey, strOTP, strDeviceId);
        // Any non-null result counts as success, and a null result is reported as an error.
        if (gwp_data != null) {
            //connected
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean bResult) {
        super.onPostExecute(bResult);
        try {
            // Dismissing can throw if the dialog's window is gone; that is logged so the callback
            // still runs.
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }

        mCallbacks = (CheckRequestCallbacks) mContext;

        if (bResult == true) {
            // Handle the result here
            mCallbacks.onRMSCheckSuccess(gwp_data);
        }
        else {
            // Report the failure
            mCallbacks.onRMSCheckError(null);
        }
    }
}
