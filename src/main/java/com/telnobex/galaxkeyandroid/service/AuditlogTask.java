/*
 * Sends queued audit entries for the last logged-in user to the server on a background thread, and
 * deletes each entry the server answers with "true". The static flag isAuditServiceRunning is set
 * while sending and cleared afterwards, when onPostExecute also stops Service_Audit_Log. Entries
 * that are not acknowledged stay in the database for a later run.
 */
package com.telnobex.galaxkeyandroid.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;

/**
 * The Boolean result is true on every path, including after a caught exception.
 */
class AuditlogTask extends AsyncTask<String, Void, Boolean> {

	Context mContext;
	
	public AuditlogTask(Context context)
	{
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {

		try 
		{
			// The context must be the TelnobexApp instance; any other context throws here, and
			// nothing is sent.
			TelnobexApp app = (TelnobexApp) mContext;
			TelnobexDataSource dataSource = new TelnobexDataSource(mContext);
			
			KIdentity mCurrentSelectedIdentity = app.mCurrentSelectedIdentity;
			
			TelnobexApp.isAuditServiceRunning = true;
			
			// The cursor holds only entries stored under app.mLastLoginId, which is the same id
			// used when deleting below.
			Cursor cursor = dataSource.getAudit_Entries(app.mLastLoginId);
			if (cursor.moveToFirst())
			{
				do 
				{
					// Stop sending once the network is gone; remaining entries stay queued
					if(NetworkConnection.getConnection(mContext,false) == false)
					{
						return true;
					}
					String strXMLParameters = cursor.getString(cursor.getColumnIndex("payload"));
					int audit_id = cursor.getInt(cursor.getColumnIndex("id"));
					
					GXKFileHandler myGxk;
					myGxk= new GXKFileHandler(mContext);
					String reply = myGxk.sendAuditEntry(strXMLParameters);
	
					// Any other reply, including null, keeps the row, so a later run sends it
					// again.
					if(reply != null && reply.equals("true"))
					{
						dataSource.deleteAudit_Entries(audit_id, app.mLastLoginId);
					}
					
				}while(cursor.moveToNext());
			}
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return true;
	}

	
	@Override
	protected void onPostExecute(Boolean s) {
		super.onPostExecute(s);

		// This runs on the main thread after doInBackground returns, including after the early
		// network return or a caught exception.
		mContext.stopService(new Intent(mContext, Service_Audit_Log.class));
		TelnobexApp.isAuditServiceRunning = false;
	}
	
	
}
