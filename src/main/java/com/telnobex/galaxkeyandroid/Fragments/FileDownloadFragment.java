/*
 * Downloads one object from an Amazon S3 bucket into a local file on an AsyncTask that starts as
 * soon as this retained fragment is created, then reports the outcome through
 * DownloadTaskCallback. The constructor supplies the object key, target file, credentials, bucket
 * and region. onActivityCreated shows a progress dialog whose Cancel button removes the fragment,
 * and onDestroyView cancels the task unless the activity is only changing configuration. When the
 * key contains '#', the downloaded file is read as a redirection record: its first line selects
 * AWS settings, from a static in-memory list or from KSecure, and its second line is handed on as
 * the next path.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.util.Base64;
import com.telnobex.galaxkeyandroid.ActivityAuthentication;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.Symm;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("ValidFragment")
public class FileDownloadFragment extends Fragment {
	/**
	 * Tag for log lines, holding the runtime class name.
	 */
	String DEBUG_STRING  = this.getClass().getName();
	Context mContext;
	/**
	 * Leaves every download field null, so the task started in onCreate then has no key, bucket or
	 * credentials.
	 */
	public FileDownloadFragment()
	{
	}
	/**
	 * strTo is the object key; sShowPRogress only changes the dialog text, not whether the dialog
	 * appears.
	 */
	@SuppressLint("ValidFragment")
	public FileDownloadFragment(String strTo, File fileTo,String strAWSUserNameLoginKey,String strAWSPasswordSecretKey,String strBucket,String strRegion,boolean sShowPRogress,DownloadTaskCallback downloadCallback)
	{
		mstrDownloadFrom = strTo;
		destinationFile = fileTo;
		mStrAwsLoginName = strAWSUserNameLoginKey;
		mStrAwsPassword = strAWSPasswordSecretKey;
		mStrBucketName = strBucket;
		bShouldShowProgress = sShowPRogress;
		mStrRegionName = strRegion;
		mDownloadCallback = downloadCallback;
	}
	/**
	 * Replaced in onActivityCreated by the "isShowProgress" argument when arguments are set,
	 * defaulting to true.
	 */
	public boolean progressShow = true;
	  boolean bShouldShowProgress = false;
	  /**
	   * Runs the runnable on the UI thread at once while mBReady is true; otherwise it waits in
	   * mListPendingCallBacks until onResume drains the list in insertion order.
	   */
	  public void runWhenReady(Runnable pRunnable)
		{
			
			if(mBReady)
			{
				getActivity().runOnUiThread(pRunnable);
				
			}
			else
			{
				mListPendingCallBacks.add(pRunnable);
			}
		}
	/**
	 * The task starts here, so the constructor fields must already hold the request; retaining the
	 * instance keeps the task and its fields alive when the activity is re-created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		setRetainInstance(true);
		mBReady = true;
		try {
			mDownloadAsync = new DownloadAsync();
			// From API 11 on, execute() runs tasks one after another, so the thread pool lets this
			// download run alongside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= 11) {
				// honeycomb
				mDownloadAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
			} else {
				// pre-honeycomb
				mDownloadAsync.execute(new String[] {});
			}
		}catch (Exception e) {
			// A failure to start the task is only logged, and no callback fires for it.
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mBReady = true;
		// A host activity re-created by a configuration change gets the running download's result.
		if (activity instanceof DownloadTaskCallback)
			mDownloadCallback = (DownloadTaskCallback) activity;
	}

	/**
	 * Points the result at the host fragment re-created by a configuration change; onDetach
	 * cleared the old one.
	 */
	public void setDownloadCallback(DownloadTaskCallback downloadCallback) {
		mDownloadCallback = downloadCallback;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
			Bundle arguments = this.getArguments();
			if (arguments != null) {
				progressShow = arguments.getBoolean("isShowProgress", true);
			}
			if(progressShow) {
				m_progressDialog = new ProgressDialog(getActivity());
				m_progressDialog.setIcon(R.drawable.ic_launcher);
				m_progressDialog.setTitle(getActivity().getString(R.string.telnobex)); //$NON-NLS-1$
				if(bShouldShowProgress)
				{
		
					m_progressDialog.setMessage("Loading directory");
				}
				else
				{
					m_progressDialog.setMessage(getActivity().getString(R.string.opening_file));
				}
				
				// Non-cancelable, so the back key leaves it up; the Cancel button removes the
				// fragment, which reaches onDestroyView and cancels the task.
				m_progressDialog.setCancelable(false);
				m_progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
	
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading directory cancelled");
						getActivity().getSupportFragmentManager().beginTransaction().remove(FileDownloadFragment.this).commit();
						dialogInterface.dismiss();
					}
				});
				m_progressDialog.show();
			}
		}catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mBReady = true;
		// Counts down from the starting size and always removes the head, so each queued runnable
		// runs once in order; with three queued, index 0 is removed three times.
		for (int i = mListPendingCallBacks.size(); i >  0; i--)
		{
			getActivity().runOnUiThread(mListPendingCallBacks.remove(0));			
		}
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// From here on, runWhenReady queues instead of running.
		mBReady = false;
		mDownloadCallback = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		try{
			super.onSaveInstanceState(outState);
		}catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
	}

	@Override
	public void onDestroyView() {
try {
			
    		// During rotation isChangingConfigurations is true, so the task keeps running for the
    		// re-created activity; any other teardown cancels it with interruption.
    		if(mDownloadAsync!= null && !getActivity().isChangingConfigurations()){
    			mDownloadAsync.cancel(true);
    		}
		}
		catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
		
		try {
			
			mBReady = false;
			if (m_progressDialog != null )
			{
				// The dialog reference is cleared only when it was still showing.
				if(m_progressDialog.isShowing()){
				m_progressDialog.dismiss();
				m_progressDialog = null;
				}
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
		super.onDestroyView();
	}

	/**
	 * onPostExecute picks one of these methods according to the task's error fields and the object
	 * key.
	 */
	public interface DownloadTaskCallback {
		abstract void onDownloadNetworkError(String strError);
		abstract void onFileDownload(String filePath);
		/**
		 * from is the second line of the redirection file; the keys arrive already decrypted when
		 * they were stored.
		 */
		abstract void onDownloadRedirectionFile(String from,String awsAccesskey,String secretKey,String bucketName,String regionName,String timeStamp);
		/**
		 * Receives the timestamp entry that KSecure returned, when it is non-empty.
		 */
		abstract void onAWSSettingsError(String strError);
	
	}

	String mstrDownloadFrom;
	File destinationFile;
	private ProgressDialog m_progressDialog = null;
	private DownloadAsync mDownloadAsync;
	String mStrAwsLoginName;
	String mStrAwsPassword;
	String mStrBucketName;
	String mStrRegionName;
	
	boolean mBReady = false;
	List<Runnable> mListPendingCallBacks = new LinkedList<Runnable>();

	private FileDownloadFragment.DownloadTaskCallback mDownloadCallback;
	/**
	 * Static, so it is shared by every instance for the life of the process: [0] bucket, [1] and
	 * [2] Base64 AES-encrypted login and secret keys, [3] region, [4] the redirection file's first
	 * line, used as the lookup key.
	 */
	static List<String[]> arrayOfSavedAWSDetails = new ArrayList<String[]>();
	public class DownloadAsync extends AsyncTask<String, Integer, String> {
		/**
		 * strError is set when credentials are missing or the transfer ends in any state other
		 * than Completed; amazonException holds SDK failures, and onPostExecute checks it first.
		 */
		String strError = null;
		AmazonClientException amazonException;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (m_progressDialog != null) {
				// Progress 0 is published once, just before the credentials are checked.
				if (progress[0] == 0 && progressShow) {
					m_progressDialog.setTitle(getActivity().getString(R.string.telnobex)); //$NON-NLS-1$
					m_progressDialog.setCanceledOnTouchOutside(false);

				}
			}
			super.onProgressUpdate(progress);
		}

		@Override
		protected String doInBackground(String... args) {
		    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + ("Downloading files and folders for GSS"));

			if (!NetworkConnection.getConnection(getActivity(), false))
			{
				
			}
			else
			{
				try {
					this.publishProgress(0);

					
					// Rejects only when both keys are null; with one null, the client is still
					// built.
					if(mStrAwsLoginName==null&&mStrAwsPassword==null)
					{
						strError = "Invalid access key.";
					}
					else
					{
						
						
						BasicAWSCredentials credentials = new BasicAWSCredentials(mStrAwsLoginName, mStrAwsPassword);
						AmazonS3Client s3client = new AmazonS3Client(credentials);
						try {
							for(Regions mRegion : Regions.values())
							{
								// SDK region names have their hyphens removed and are compared
								// with the lowercased stored name, so "EUWEST1" matches eu-west-1;
								// with no match, setRegion is never called.
								if(mRegion.getName().replace("-", "").equals(mStrRegionName.toLowerCase()))
								{
									s3client.setRegion(Region.getRegion(mRegion));
									break;
								}
							}
						} catch (Exception e) { 
						    // A failure here, such as a null region name, is logged and the
						    // download still goes ahead.
						    e.printStackTrace();
							LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
						}
						com.telnobex.galaxkeyandroid.Telnobex.ServicePoint.fnApplyS3Endpoint(s3client);
						
						TransferManager tm = new TransferManager(s3client);
						// Strips one leading slash, so "/dir/file" becomes the key "dir/file".
						if(mstrDownloadFrom != null && mstrDownloadFrom.charAt(0)=='/')
						{
							mstrDownloadFrom=mstrDownloadFrom.substring(1,mstrDownloadFrom.length());
						}
						Download download = tm.download(mStrBucketName,mstrDownloadFrom, destinationFile);
						// Polls on the background thread until the transfer ends in any state.
						while(download.isDone()==false){
							
						}
						if(download.getState() != Transfer.TransferState.Completed)
						{
							strError = "download file exception.";
						}
					}

				} catch (AmazonClientException exception) {
				    exception.printStackTrace();
					LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,exception);
					 // Kept for onPostExecute, which passes its message to onDownloadNetworkError.
					 amazonException = exception;
				}
			}
			// The return value is ignored; the outcome travels in strError and amazonException.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
		    Log.d("Download","download");
			try {
			
				if (m_progressDialog != null && m_progressDialog.isShowing()) {
					m_progressDialog.dismiss();
				}
				
				if(amazonException != null)
				{
				    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + ("Error While dowloading file- "+ amazonException));
					mDownloadCallback.onDownloadNetworkError(amazonException.getMessage());
				}
				else if (strError == null)
				{
					if(mstrDownloadFrom.contains("#"))// A '#' in the path marks a redirection file
					{
					    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + ("Downloaded Redirection file"));
						String strFileData = destinationFile.getAbsolutePath();
						
						String awsLoginKey = "", secretAccesskey = "";
						KSecure mSecure = new KSecure(ActivityAuthentication.mContext);
						Symm mSymm = new Symm();
						
						// Get last password used and current identity
						TelnobexApp app = (TelnobexApp) getActivity().getApplicationContext();
						String strPassword = app.mLastPasswordUsed;
						String strEmail = app.mCurrentSelectedIdentity.getEmailId();
						// Read file from path
						FileInputStream fin = new FileInputStream(strFileData);


						// Reads the whole file in 1024-byte chunks, decoding each chunk with the
						// platform default charset.
						StringBuffer sbContents = new StringBuffer("");
						int nLength;

						byte[] szBuf = new byte[1024];
						while ((nLength = fin.read(szBuf)) != -1) {
							String strReadText = new String(szBuf, 0, nLength);
							sbContents.append(strReadText);
						}
						// Splitting on "\n" can leave a trailing "\r" on each line, which the
						// cache comparison strips.
						String[] mData = sbContents.toString().split("\n");
						
						
						String mStrBucket="";
						String mStrRegion="";
						String mStrTimeStamp="";
						
						
						boolean mbIsDataFound = false;
				       // A cached entry matches when its [4] equals the first line, ignoring
				       // carriage returns; its keys are Base64-decoded and then decrypted.
				       if(arrayOfSavedAWSDetails.size() > 0)
				       {
				           for(int mIterator = 0;mIterator < arrayOfSavedAWSDetails.size();mIterator++)
				           {
				               String[] strElements = arrayOfSavedAWSDetails.get(mIterator);
				               if(strElements[4].replace("\r", "").equals(mData[0].replace("\r", "")))//mData[0] contains time stamp
				               {
				                   
				                   mStrBucket = strElements[0];
				                     
				                     awsLoginKey = (new String(mSymm.AESDecrypt(Base64.decode(strElements[1]), "AES_KEY_16_BYTES")));
				                     secretAccesskey = (new String(mSymm.AESDecrypt(Base64.decode(strElements[2]), "AES_KEY_16_BYTES")));
				                     mStrRegion = strElements[3];
				                     
				                     mbIsDataFound = true;
				                     break;
				               }
				           }
				       }
				       
				       if(!mbIsDataFound)
				       {
						// On a miss, KSecure is asked for the settings of the current identity's
						// email and the first line.
						String[] mAWSSettings = mSecure.fnGetAwsSettingsOfIdentity(strEmail, mData[0]);
						
						// Overwriting [4] with the first line makes the array usable as a cache
						// entry keyed like the lookup above.
						mAWSSettings[4] = mData[0];
						mStrBucket = mAWSSettings[0];
						
						awsLoginKey = mAWSSettings[1];
						secretAccesskey= mAWSSettings[2];
						mStrRegion = mAWSSettings[3];
						// Only the miss path sets the timestamp, so a cache hit always goes to
						// onDownloadRedirectionFile.
						mStrTimeStamp = mAWSSettings[5];
						// Keys are decrypted and the entry cached only when both are non-empty;
						// otherwise they are passed on exactly as KSecure returned them.
						if (!((awsLoginKey.isEmpty()) || (secretAccesskey.isEmpty()))) {
						byte[] strContentS = Base64.decode(awsLoginKey);
						byte[] strLoginKey = mSymm.AESDecrypt(strContentS,
								"AES_KEY_16_BYTES");
						awsLoginKey = (new String(strLoginKey));

						byte[] strContentA = Base64
								.decode(secretAccesskey);
						byte[] strSecretKey = mSymm.AESDecrypt(strContentA,
								"AES_KEY_16_BYTES");
						secretAccesskey = (new String(strSecretKey));
						
    						if(!arrayOfSavedAWSDetails.contains(mData[0]))
    						{
    						    // Stores the array with its keys still encrypted, so a later file
    						    // with the same first line skips KSecure.
    						    arrayOfSavedAWSDetails.add(mAWSSettings);
    						}
						}

						}
						if (mData.length > 0) {
							
							
							// A non-empty timestamp from KSecure is reported through
							// onAWSSettingsError instead of following the redirection.
							if(mStrTimeStamp.isEmpty() == false)
							{
								mDownloadCallback.onAWSSettingsError(mStrTimeStamp);
							}
							else
								mDownloadCallback.onDownloadRedirectionFile(mData[1],
										awsLoginKey, secretAccesskey,
										mStrBucket, mStrRegion, mStrTimeStamp);
							


						} else {
							mDownloadCallback.onDownloadNetworkError("download file exception.");
						}

					}
					else
					{
						// For a plain file, the callback gets the absolute path of the downloaded
						// copy.
						mDownloadCallback.onFileDownload(destinationFile.getAbsolutePath());
					}
				}
				else
				{
				    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + (strError));
					mDownloadCallback.onDownloadNetworkError(strError);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
				// Any exception here, including file-read or decryption failures, becomes this
				// generic error.
				mDownloadCallback.onDownloadNetworkError("Unable to connect server, download failed.");
			}
		}
	}

}
