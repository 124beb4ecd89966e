/*
 * Runs one background pass after login using the "LoginId" and "Password" extras from the start
 * intent. It first loads the secured identities, picks the matching identity as the current one
 * and collects every identity that shares its username. It then fetches all public keys and sets
 * the static flag. Next it drains two retry queues: Amazon S3 uploads stored as DAO rows, and
 * appliance uploads listed by a cursor. After each success it broadcasts the remaining count, and
 * at the end it sends a recount from both stores. The service stops itself when the task finishes.
 */
package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUpload;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUploadDao;
import com.telnobex.galaxkeyandroid.Sqlite.GSSDataSource;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeycorelib.Symm;

import java.io.File;
import java.util.List;

import org.kobjects.base64.Base64;

/*
Service that tries and uploads any old pending files from previous failed attempts 
*/
public class ServiceLoadIdentity extends Service
{
	
	/**
	 * Reset to false on every start and set true once the public-key fetch has been attempted,
	 * whether or not it succeeded, so other code can tell that this step is over.
	 */
	public static boolean isPublicKeyLoads = false;

	/**
	 * Extra key on the "android.intent.action.MAIN" broadcasts that carry the number of pending
	 * files still left.
	 */
	public static String UPDATE_COUNT		= "COUNT";
	
	Context mContext;
	
	String DEBUG_STRING			= this.getClass().getName();
	BackGroundTask mTask;
	AlertDialog alert           = null;
	
	
	@Override
	public int onStartCommand(Intent argIntent, int flags, int startId)
	{
		super.onStartCommand(argIntent, flags, startId);
		mContext = getApplicationContext();
		try
		{
			isPublicKeyLoads = false;
			// If the intent or its extras are null, the exception is logged by the catch below and
			// no task starts.
			Bundle objBundle = argIntent.getExtras();
			
			String strLoginId = objBundle.getString("LoginId");
			String strPassword = objBundle.getString("Password");
						
			mTask = new BackGroundTask(strLoginId,strPassword);
			// On Honeycomb and later, AsyncTask.execute runs tasks one at a time, so the
			// thread-pool executor lets this pass run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			else
			{
				mTask.execute();
			}
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
    		LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
		}
		
		// START_STICKY asks the system to recreate the service if its process is killed while it
		// is started.
		return START_STICKY;
	}
	

	
	class BackGroundTask extends AsyncTask<String, Integer, String>
	{	
		String strLoginId;
		String strPassword;
		
		public BackGroundTask()
		{
		}
		
		public BackGroundTask(String argLoginId, String argPassword)
		{
			strLoginId = argLoginId;
			strPassword = argPassword;
		}
		
		
		public ProgressDialog m_progressDialog = null;
		boolean isdycript;
		Intent  intentCount;
		@Override
		protected String doInBackground(String... params)
		{
			try
			{					
				LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Starting background service task that tries to upload any failed files");
				
				TelnobexApp objApp = ((TelnobexApp) getApplicationContext());
				
				
				// A non-empty return is treated as an error text and only logged. A null or empty
				// return means success, and only then are the current identity and the user's
				// identity list rebuilt. The service point comes from the identity already
				// selected, so one must be set before this runs.
				String strReturn = objApp.mObjGxk.loadSecuredIdentities(strLoginId, objApp.mCurrentSelectedIdentity.getServicePoint());

				 
	            if (strReturn!=null && strReturn.length()>0) 
	            {
	            	LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Result-" + strReturn);
				}
	            else 
	            {
	            	
		            String strUserName = "";
		            
		            // Matches by email or username, ignoring case, and the first match becomes the
		            // current identity. If nothing matches, the current identity is left as it
		            // was.
		            for (KIdentity objId : objApp.mObjGxk.getIdentities())
		            {
		            	if (objId.getEmailId().equalsIgnoreCase(strLoginId) || objId.getUsername().equalsIgnoreCase(strLoginId))
		            	{
		            		objApp.mCurrentSelectedIdentity = objId;
		            		strUserName = objId.getUsername();
		            		break;
		            	}
		            }
		            
		            // Holds every identity with the chosen username, so one user with three
		            // identities ends up with three entries.
		            objApp.mListUserLoggedInIdentities.clear();
		            for (KIdentity objId : objApp.mObjGxk.getIdentities())
		            {
		            	if (objId.getUsername().equalsIgnoreCase(strUserName))
		            	{
		            		objApp.mListUserLoggedInIdentities.add(objId);
		            	}
		            }
				}
	            
	            
	            // A result of 0 means the keys were fetched. Any other value is only logged, and
	            // the flag below is set either way.
	            int bResult = objApp.mObjGxk.getAllPublicIdentities();
				if (bResult == 0)
				{
					LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Got the public keys");
				}
				else
				{
					LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Problem fetching public keys");
				}
				isPublicKeyLoads = true;



				// UPLOAD PENDING FILES IN BACKGROUND
				Symm objSymm = new Symm();
				
				
				GSSDataSource objSource		= GSSDataSource.getInstance(getApplicationContext());
				AwsFilesToUploadDao mAwsObj = objSource.fnGetPendingUploadFileObj();
				// The whole cloud queue is read once up front, and rows are deleted from the DAO
				// as each upload succeeds.
				List<AwsFilesToUpload> list = mAwsObj.queryBuilder().list();

				Cursor pendingAppliance		= null;
				TelnobexDataSource gs		= new TelnobexDataSource(ServiceLoadIdentity.this.getApplicationContext());
				pendingAppliance				= gs.getPendingAppliance();


				int count				= 0;
				int total 				= 0;

				if(pendingAppliance != null)
				{
					count				= pendingAppliance.getCount();
				}

				// Starting total for the progress broadcasts: for example, 2 cloud rows plus 3
				// appliance rows gives 5.
				int filetoUploadint	= count + list.size()  ;

				LoggerTelnobex.fnLogProgress(DEBUG_STRING+ ": Pending files of cloud: "+list.size());
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+ ": Pending files of appliance: "+count);
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+ ": Total pending file(s) cloud and appliance in background: "+filetoUploadint);

				total				= filetoUploadint;

				// The first count is broadcast only when the cloud queue has rows.
				if (list.size()>0)// check from cloud pending file
				{
					total				= filetoUploadint;
					intentCount			= new Intent("android.intent.action.MAIN");
					intentCount.putExtra(UPDATE_COUNT, total);
					sendBroadcast(intentCount);
				}
				// Walks the list from its last row to its first.
				for(int i = list.size()-1; i >= 0; i-- )
				{
					AwsFilesToUpload obj = list.get(i);

					String loginId = obj.getAwsLoginId();
					String password = obj.getAwsPassword();
					String bucket = obj.getBucketName();
					String key = obj.getKey();
					String fileOnDisk = obj.getLocationOnDisc();

					File file = new File(fileOnDisk);



					// Stored credentials are Base64 text of AES-encrypted bytes, so they are
					// decoded and then decrypted to build a separate S3 client for each row.
					loginId                         = new String(objSymm.AESDecrypt(Base64.decode(loginId), "AES_KEY_PLACEHOLDER"));
					password                        = new String(objSymm.AESDecrypt(Base64.decode(password), "AES_KEY_PLACEHOLDER"));


					BasicAWSCredentials credentials = new BasicAWSCredentials(loginId, password);
					AmazonS3Client s3Client          = new AmazonS3Client(credentials);
					// The endpoint is applied before the TransferManager is built, so the upload
					// goes to the configured endpoint.
					com.telnobex.galaxkeyandroid.Telnobex.ServicePoint.fnApplyS3Endpoint(s3Client);
					// TransferManager
					TransferManager mTM = new TransferManager(s3Client);

					// upload returns at once with a handle, and the loop below waits until the
					// transfer reaches a final state.
					Upload mUP = mTM.upload(bucket, key, file);
					LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Uploading file: " + file.getName());
					while (!mUP.isDone()) {
						// Please do not use sleep

					}
					// completed, not 100 percent: progress events arrive on another thread, after isDone
					if (mUP.getState() == Transfer.TransferState.Completed)
					{
						LoggerTelnobex.fnLogProgress(DEBUG_STRING +" File upload done, deleting file: " + file.getName());
						// Only a Completed transfer removes the local file and its DAO row. Failed
						// or canceled rows stay in the queue for the next start.
						file.delete();
						mAwsObj.delete(obj);
						total--;
						intentCount			= new Intent("android.intent.action.MAIN");
						intentCount.putExtra(UPDATE_COUNT, total);
						sendBroadcast(intentCount);
					}
				}

				KSecure obj		= new KSecure(getApplicationContext());

				// Walks the cursor from its last row backward. Columns 0, 1 and 2 hold the GSS
				// reference, the file path and the service point.
				if(pendingAppliance.moveToLast())
				{
					count					= 0;
					do
					{
						String gssRef     = pendingAppliance.getString(0);
						String filePath		= pendingAppliance.getString(1);
						String servicePoint		= pendingAppliance.getString(2);
						File mFile		= new File(filePath);
						if(mFile.exists())
						{
							// Only the exact string "success" counts. A null result is turned into
							// an empty string so that equals cannot throw.
							String res		= obj.fnUploadGXKToLocalStorage((filePath), gssRef, getApplicationContext(), servicePoint, false);

							if (res==null)
								res			="";
							if (res.equals("success"))
							{
								if(mFile.exists())
									mFile.delete();

								gs.deletePendingAppliance(gssRef, filePath, servicePoint);
								total--;
								intentCount			= new Intent("android.intent.action.MAIN");
								intentCount.putExtra(UPDATE_COUNT, total);
								sendBroadcast(intentCount);
							}
						}
						else
						{
							// A row whose file no longer exists is dropped and counted as handled,
							// so it is not retried again.
							gs.deletePendingAppliance(gssRef, filePath, servicePoint);
							total--;
							intentCount			= new Intent("android.intent.action.MAIN");
							intentCount.putExtra(UPDATE_COUNT, total);
							sendBroadcast(intentCount);
						}


					}while(pendingAppliance.moveToPrevious());
				}
				// Both stores are queried again because the running total counts down only on
				// successes. With 5 files and 2 uploaded, this recount reports 3.
				List<AwsFilesToUpload> list2 = mAwsObj.queryBuilder().list();
				objSource.fnCloseDb();
				
				
				Cursor pendingAppliance2  	= gs.getPendingAppliance();
				int  count2				= 0;
				if(pendingAppliance2 != null)
					count2				= pendingAppliance2.getCount();
				pendingAppliance2.close();
				
				int  filetoUploadint2	= count2 + list2.size();

				intentCount			= new Intent("android.intent.action.MAIN");

				intentCount.putExtra(UPDATE_COUNT, filetoUploadint2);
				sendBroadcast(intentCount);

				// Returns an empty string on success and after an exception alike; onPostExecute
				// does not act on the value.
				return "";

			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
				LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
			}

			return "";
		}

		// This function is called when the Task has completed
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			
			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Background Service execution completes here");
			// Stopping here ties the service's life to a single pass of the task.
			stopSelf();
		}
	}
	
	
	@Override
	public IBinder onBind(Intent arg0)
	{
		// The service is only started, never bound.
		return null;
	}
	
	
	@Override
    public void onDestroy()
	{		
		// cancel(true) also interrupts the worker thread if the task is still running.
		if (mTask!=null)
			mTask.cancel(true);
		
		super.onDestroy();
	}
}
