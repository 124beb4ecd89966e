/*
 * Builds an RMS permission request, stores it locally and records an audit entry, while a
 * non-cancelable progress dialog covers the screen. onPreExecute shows the dialog. doInBackground
 * builds the request XML through GXKFileHandler.getRMSRequest and, if that returns non-null, saves
 * it in TelnobexDataSource with status "Requested" before handling the audit entry. onPostExecute
 * dismisses the dialog and reports to the Context itself, which must implement
 * RequestPermissionCallbacks.
 */
package com.telnobex.galaxkeyandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.GXKAuditEntry;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

class AsyncTaskSendRMSRequest extends AsyncTask<String, Void, String> {

    private RequestPermissionCallbacks mCallbacks;
    Context mContext;
    ProgressDialog progressDialog = null;
    String DEBUG_STRING = this.getClass().getName();

    public interface RequestPermissionCallbacks {
        public void onRMSSuccess(String result);
        public void onRMSErrorOccured(String result);
    }

    /**
     * The constructor takes no callback because mContext doubles as the callback target. A Context
     * that does not implement RequestPermissionCallbacks makes the cast in onPostExecute throw
     * ClassCastException.
     */
    public AsyncTaskSendRMSRequest(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Dialog setup failures are logged and swallowed, so the background work still proceeds.
        try {
            progressDialog = new ProgressDialog(mContext);

            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setTitle(mContext.getString(R.string.telnobex));
            progressDialog.setMessage("Sending Request, please wait...");

            progressDialog.setCanceledOnTouchOutside(false);
            ActivityAuthentication.doKeepDialog(progressDialog);
            progressDialog.setCancelable(false);
            progressDialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,ex);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        String xml_send = null;

        String string_Hash_Value = null;
        String str_TelnobexID = null;
        String str_PersonalID = null;
        String str_RequestID = null;

        String str_Message = null;
        String strReceiver = null;
        String strDate = null;
        // Expected params order: telnobex ID, hash value, personal ID, message, receiver, request
        // ID, date.
        str_TelnobexID = params[0];
        string_Hash_Value = params[1];
        str_PersonalID = params[2];
        str_Message = params[3];
        strReceiver = params[4];
        str_RequestID = params[5];
        strDate = params[6];

        GXKFileHandler gxk = new GXKFileHandler(mContext);
        xml_send = gxk.getRMSRequest(str_TelnobexID, string_Hash_Value, str_PersonalID, str_Message, strReceiver,
                str_RequestID,strDate);

        if(xml_send != null)
        {
            TelnobexDataSource dataSource = new TelnobexDataSource(mContext);
            // The request is saved locally before any connectivity check, so it is kept even when
            // the device is offline.
            dataSource.createRMSRequest(str_PersonalID,xml_send,str_TelnobexID,string_Hash_Value,"","Requested","","","",strReceiver);

            boolean isConnection = NetworkConnection.getConnection(mContext,false);
            if(isConnection)
            {
                //Audit Entry
                GXKAuditEntry entry= new GXKAuditEntry();
                entry.strAction = "FORWARD_PERMISSION_REQUEST";
                entry.strOwnerIdentity = str_PersonalID;
                entry.strLoggedInUser = str_PersonalID;
                entry.strDetails = str_Message;

                String strAuditXml = "<parameters>" + entry.getXml(mContext) + "</parameters>";
                String strResponse =  new GXKFileHandler(mContext).sendAuditEntry(strAuditXml);

                // A null response or the literal "false" both count as a failed send, so the audit
                // XML is queued locally through create_Audit_Entry. Any other response is taken as
                // delivered, and nothing is stored.
                if(strResponse == null)
                {
                    dataSource.create_Audit_Entry(str_PersonalID,strAuditXml);
                }
                else
                {
                    if(strResponse.equals(String.valueOf("false")))
                    {
                        dataSource.create_Audit_Entry(str_PersonalID,strAuditXml);
                    }
                }
            }
            else
            {
                // Without a connection the same audit XML is built but written straight to local
                // storage, with no send attempt.
                GXKAuditEntry entry= new GXKAuditEntry();
                entry.strAction = "FORWARD_PERMISSION_REQUEST";
                entry.strOwnerIdentity = str_PersonalID;
                entry.strLoggedInUser = str_PersonalID;
                entry.strDetails = str_Message;

                String strAuditXml = "<parameters>" + entry.getXml(mContext) + "</parameters>";

                dataSource.create_Audit_Entry(str_PersonalID,strAuditXml);
            }


        }

        return xml_send;
    }

    @Override
    protected void onPostExecute(String xml_send) {
        super.onPostExecute(xml_send);
        progressDialog.dismiss();
        mCallbacks = (RequestPermissionCallbacks) mContext;
        if(xml_send != null)
        {
            mCallbacks.onRMSSuccess(xml_send);
        }
        else
        {
            // The error callback receives null here, since this branch runs only when xml_send is
            // null.
            mCallbacks.onRMSErrorOccured(xml_send);
        }
    }
}
