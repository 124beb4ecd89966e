/*
 * Sends a rights-management permission request for a GXK in the background and records it.
 * doInBackground asks GXK for a request id; if it gets one, it stores the request locally and
 * writes a FORWARD_PERMISSION_REQUEST audit entry. The entry goes to the server when connected and
 * is stored locally when offline or when the server reply is null or "false". A progress dialog
 * covers the task, and the result is delivered to the Context, which must implement
 * RequestPermissionCallbacks.
 */
package com.telnobex.galaxkeyandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import telnobex.GXK;
import telnobex.GXKAuditEntry;

class SendRMSRequestTask extends AsyncTask<String, Void, String> {

    /**
     * The success callback receives the new request id, and the error callback receives the null
     * result.
     */
    public interface RequestPermissionCallbacks {
        void onRMSSuccess(String strResult);

        void onRMSErrorOccured(String strError);
    }

    ProgressDialog progressDialog = null;
    Context mContext;
    private RequestPermissionCallbacks mCallbacks;

    /**
     * The same context builds the dialog, the GXK and the data source, and is cast to the
     * callbacks when the task ends, so it must be an activity that implements
     * RequestPermissionCallbacks.
     */
    public SendRMSRequestTask(Context context) {
        mContext = context;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("Sending Request, please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            AuthenticationMailwriter.doKeepDialog(progressDialog);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected String doInBackground(String... params) {
        // Parameters are positional: GXK id, emails, requester, reason, sender, subject and
        // sent-on time. Fewer than seven throws ArrayIndexOutOfBoundsException.
        String gxkid = params[0];
        String emails = params[1];
        String requester = params[2];
        String reason = params[3];
        String sender = params[4];
        String subject = params[5];
        String senton = params[6];

        GXK gxk = new GXK(mContext);
        String requestid = gxk.getRMSRequest(gxkid, emails, requester, reason, sender, subject, senton);
        // A null id means the request failed, so nothing is stored or audited.
        if (requestid != null) {
            TelnobexDataSource dataSource = new TelnobexDataSource(mContext);
            // Stored with status "Requested" and empty strings for the fields not yet known.
            dataSource.createRMSRequest(requester, requestid, gxkid, emails, "", "Requested", "", "", "", sender);

            if (NetworkConnection.getConnection(mContext, false)) {
                //Audit to server
                GXKAuditEntry gxkAuditEntry = new GXKAuditEntry();
                gxkAuditEntry.strAction = "FORWARD_PERMISSION_REQUEST";
                gxkAuditEntry.strOwnerIdentity = requester;
                gxkAuditEntry.strLoggedInUser = requester;
                gxkAuditEntry.strDetails = reason;
                String strXMLParameters = "<parameters>" + gxkAuditEntry.getXml(mContext) + "</parameters>";
                GXK myGxk = new GXK(mContext);
                String response = myGxk.sendAuditEntry(strXMLParameters);
                // A failed server send falls back to the local audit store, so the entry is kept
                // for later.
                if (response == null || response.equals("false")) {
                    dataSource.create_Audit_Entry(requester, strXMLParameters);
                }
            } else {
                //Audit to local database
                GXKAuditEntry gxkAuditEntry = new GXKAuditEntry();
                gxkAuditEntry.strAction = "FORWARD_PERMISSION_REQUEST";
                gxkAuditEntry.strOwnerIdentity = requester;
                gxkAuditEntry.strLoggedInUser = requester;
                gxkAuditEntry.strDetails = reason;
                String strXMLParameters = "<parameters>" + gxkAuditEntry.getXml(mContext) + "</parameters>";
                dataSource.create_Audit_Entry(requester, strXMLParameters);
            }

        }
        return requestid;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        progressDialog.dismiss();
        // The cast happens only at delivery time, so a context without the interface fails here
        // with ClassCastException.
        mCallbacks = (RequestPermissionCallbacks) mContext;
        if (s != null) {
            mCallbacks.onRMSSuccess(s);
        } else {
            mCallbacks.onRMSErrorOccured(s);
        }
    }

}
