/*
 * Records a LOGIN audit event for the last logged-in identity on a background thread. With a
 * connection, it tries to send the entry at once through GXKFileHandler and stores it in the local
 * audit table only when the send returns null, "false" or an empty string. Without a connection,
 * it stores the entry straight away. After a send attempt, if the user has stored entries and the
 * audit service is not flagged as running, Service_Audit_Log is started.
 */
package com.telnobex.galaxkeyandroid.Tasks;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.GXKAuditEntry;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.service.Service_Audit_Log;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.GXK;

public class auditLog_Login extends AsyncTask<String, Void, String> {
	Context mContext;

	public auditLog_Login(Context context) {
		mContext = context;

	}

	@Override
	protected String doInBackground(String... arg0) {

		// mContext must belong to this application, because its application context is cast to
		// TelnobexApp.
		TelnobexApp mApp = ((TelnobexApp) mContext.getApplicationContext());
		TelnobexDataSource telnobexDataSource = new TelnobexDataSource(mContext);

		KIdentity currentIdentity = mApp.mCurrentSelectedIdentity;

		if(NetworkConnection.getConnection(mContext,false)){
			GXKAuditEntry gXKAuditEntry = new GXKAuditEntry();
			gXKAuditEntry.strAction = "LOGIN";
			gXKAuditEntry.strOwnerIdentity = mApp.mLastLoginId;
			gXKAuditEntry.strLoggedInUser = mApp.mLastLoginId;
			String mAuditPayload = "<parameters>" + gXKAuditEntry.getXml(mContext) + "</parameters>";
			GXKFileHandler fileHandler = new GXKFileHandler(mContext);
			// Sets a shared static owner id before the send, so any other code reading
			// GXK.gxkOwnerid sees this login id from here on.
			GXK.gxkOwnerid = mApp.mLastLoginId;
			String response = fileHandler.sendAuditEntry(mAuditPayload);
			try {
				// Only a non-null, non-empty response other than "false" counts as delivered; for
				// example, both "" and null store the payload locally.
				if (response != null) {
					if (response.equals("false") || response.length() == 0) {
						// create record in the database
						telnobexDataSource.create_Audit_Entry(mApp.mLastLoginId, mAuditPayload);
					}
				}else{
					telnobexDataSource.create_Audit_Entry(mApp.mLastLoginId, mAuditPayload);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

			Cursor mCursor = telnobexDataSource.getAudit_Entries(mApp.mLastLoginId);
			// The service is started only when the lookup for this user returns at least one row
			// and the app flag says the service is not already running.
			if (mCursor.moveToFirst() == true) {
				if (TelnobexApp.isAuditServiceRunning == false) {
					mContext.startService(new Intent(mContext, Service_Audit_Log.class));
				}
			}
			mCursor.close();

		}else {
			// Offline path: the entry is stored without a send attempt, and no service is started
			// here.
			GXKAuditEntry gXKAuditEntry = new GXKAuditEntry();
			gXKAuditEntry.strAction = "LOGIN";
			gXKAuditEntry.strOwnerIdentity = mApp.mLastLoginId;
			gXKAuditEntry.strLoggedInUser = mApp.mLastLoginId;
			String mAuditPayload = "<parameters>" + gXKAuditEntry.getXml(mContext) + "</parameters>";
			// create record in the database
			telnobexDataSource.create_Audit_Entry(mApp.mLastLoginId, mAuditPayload);
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);


	}


}
