/*
 * Runs a login in the background while a retained fragment shows a blocking progress dialog, then
 * reports the outcome to the host activity through TaskCallbacks. onActivityCreated builds the
 * dialog and starts the AsyncTask. doInBackground first tries authentication without end points;
 * if that fails and a network is present, it loads end points and retries. A successful first
 * attempt instead stores the updated licence in per-account SharedPreferences. onPostExecute
 * passes its work to runWhenReady, which queues it while the fragment is not ready and replays it
 * in onResume, so callbacks reach an attached activity.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.Tasks.auditLog_Login;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("ValidFragment")
public class AuthinticationEmailWriterFragment extends Fragment{
	String DEBUG_STRING = getClass().getName();
    /**
     * Callback interface through which the fragment can report the task's
     * progress and results back to the Activity.
     */
    public interface TaskCallbacks {
    	void onSuccess(String result);
    	/**
    	 * Called instead of onSuccess when the current identity has a non-empty 2FA value and a
    	 * network is available; it receives that value.
    	 */
    	void on2FAPaired(String sTwoFAKey);
    	void onErrorOccured(String strError);
        /**
         * Called only from the dialog's Cancel button, after this fragment is removed and the
         * dialog dismissed.
         */
        void onCancelTelnobex();
    }
	Context mContext;
    private TaskCallbacks mCallbacks;
    private AuthenticationEmailWriter mTask;
    String m_StrLoginId = "";
    String m_StrPassword = "";
    /**
     * True while queued work may run at once; onDestroyView and onDetach set it false, and
     * onAttach, onResume and onActivityCreated set it true again.
     */
    boolean mBReady = true;
    /**
     * Runnables deferred by runWhenReady, replayed in insertion order by onResume.
     */
    List<Runnable> mListPendingCallBacks = new LinkedList<Runnable>();
    public ProgressDialog m_progressDialog = null;
    /**
     * Constructor required for activation
     */
    public AuthinticationEmailWriterFragment()
    {
    }
    /**
     * Credentials used by the background task; retaining the instance keeps them and the running
     * task across activity re-creation. doInBackground sets both to null once it completes.
     */
    public AuthinticationEmailWriterFragment(String strloginid , String strpassword)
    {
    	m_StrLoginId = strloginid;
    	m_StrPassword = strpassword;
    	setRetainInstance(true);
    }
    @Override
    public void onAttach(Activity activity) {
        try
        {
        	super.onAttach(activity);
            // The host activity must implement TaskCallbacks; otherwise the ClassCastException is
            // caught and logged, mCallbacks stays null, and no results are delivered.
            mCallbacks = (TaskCallbacks) activity;
            mBReady = true;
        }
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);
        }
            
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	
    	super.onCreate(savedInstanceState);
        try
        {
        	this.setRetainInstance(true);
            mContext = getActivity();
        }
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);
        }
    }
	/**
	 * Runs the work on the UI thread immediately when ready, else appends it to
	 * mListPendingCallBacks; getActivity() must be non-null in the ready case.
	 */
	public void runWhenReady(Runnable _lambda)
	{
		if(mBReady)
		{
			getActivity().runOnUiThread(_lambda);
		}
		else
		{
			mListPendingCallBacks.add(_lambda);
		}
	}
	 @Override
    public void onResume() { 
    	

        mBReady = true;
        // Run the callbacks queued while the fragment was not ready
        int iSize = mListPendingCallBacks.size();
		while (iSize-- > 0)
		{
			Runnable _r = mListPendingCallBacks.remove(0);
			getActivity().runOnUiThread(_r);
		}

        super.onResume();

    }
    @Override
    public void onPause() {
    	
    	 super.onPause();
    }
    
    @Override
    public void onDestroyView() {

        // Cancel task in case it's running.
        try
        {
	        if (mTask != null) {
	            mTask.cancel(true);
	        }
        }
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);
        }
        try
        {
        	// From here on, results from runWhenReady are queued instead of touching a view or
        	// dialog that is being torn down.
        	mBReady = false;
            if(m_progressDialog!=null && m_progressDialog.isShowing())
            {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();

            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);
        }

        try
        {

            // Removes this retained fragment from its manager; any failure is only printed.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    	super.onDestroyView();
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
    	try
        {
	        
	    	super.onActivityCreated(savedInstanceState);
	    	   // A fresh dialog and a fresh task are created every time onActivityCreated runs.
	    	   m_progressDialog = new ProgressDialog(getActivity());

	           m_progressDialog.setIcon(R.drawable.ic_launcher);

	           m_progressDialog.setTitle(getActivity().getResources().getString(R.string.telnobex));
	           m_progressDialog.setMessage(getActivity().getResources().getString(R.string.authenticating_wait_msg));
	           // Back and outside touches cannot close the dialog; the only way out is the Cancel
	           // button, registered as the positive button.
	           m_progressDialog.setCancelable(false);
	           m_progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	                
	        	   LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": ActivityTelnobexDashboard login cancelled");
	        	   
	        	   // Cancelling with interruption means onPostExecute is not called if the cancel
	        	   // takes effect, so onCancelTelnobex is the only result the activity sees.
	        	   if (mTask != null) {
		            	
		            	mTask.cancel(true);
		           }
	        	   if (mCallbacks != null) {
		               
	        		   getActivity().getSupportFragmentManager().beginTransaction().remove(AuthinticationEmailWriterFragment.this).commit();
	        		   dialog.dismiss();
	        		   mCallbacks.onCancelTelnobex();
	        	   }
	        	   else
	        	   {
	        		   getActivity().getSupportFragmentManager().beginTransaction().remove(AuthinticationEmailWriterFragment.this).commit();
	        		   dialog.dismiss();
	        	   }
	       
	           }
	       });
            m_progressDialog.show();

            // On API 11 and above, THREAD_POOL_EXECUTOR lets this task run in parallel with other
            // AsyncTasks instead of on the serial default executor.
            mTask = new AuthenticationEmailWriter();
            if (Build.VERSION.SDK_INT >= 11) {
            	mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            	
            	
            } else {
            	mTask.execute();
      
            }
             
    		mBReady = true;
	        
            
        }
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);

        }
    	
    }
    @Override
    public void onDetach() {
        try
        {
        	super.onDetach();
        	mCallbacks = null;
        	mBReady = false;
        }
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);

        }
    }
	/**
	 * This is a non-static inner class, so it reads the outer fragment's credentials, context and
	 * dialog. doInBackground always returns an empty string. The outcome travels in m_strResult,
	 * which holds error text and is empty on success, and in isLogin.
	 */
	class AuthenticationEmailWriter extends AsyncTask<String, Integer, String> {

     
    	 StringBuilder m_strResult = new StringBuilder("");
    	 Boolean m_bErrorOccured;
    	 Boolean isLogin = false;
         @Override
         protected void onProgressUpdate(Integer... At) {

         	
         		if(m_progressDialog != null)
         		{
         			
         			// A progress value of 0 shows the end-point loading text and 1 the
         			// authenticating text; other values leave the message as is. doInBackground
         			// only publishes 1.
         			if(At[0] == 0)
     				{
     					
     					m_progressDialog.setMessage(getActivity().getResources().getString(R.string.loadng_end_points));
     				}
     				else if(At[0] == 1)
     				{
     					
     					m_progressDialog.setMessage(getActivity().getResources().getString(R.string.authenticating_wait_msg));
     				}
         			
         		}
         		
         	super.onProgressUpdate(At);
         }
      

         @Override
         protected String doInBackground(String... StrData) {

             try
             {
            	 
            	 TelnobexApp objGlobal = (TelnobexApp) getActivity().getApplicationContext();
            	    
            	 StringBuilder strResultFromServer = new StringBuilder("");
            	 // The first attempt passes true and writes into a separate buffer. If it fails,
            	 // m_strResult stays empty, and only the retry or the offline branch writes to it.
            	 isLogin = objGlobal.fnAuthenticateUserAndLoadIdentities(m_StrLoginId, m_StrPassword, strResultFromServer,true);
            	 LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Result got while local authenticating- " + isLogin);
            	 if(!isLogin)
            	 {
					if(NetworkConnection.getConnection(mContext, false))
					{
						publishProgress(1);
    					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading end points");
						// The end-point load result is only logged; the retry runs whatever it
						// returns.
						int iResult =  objGlobal.fnLoadEndPoints(m_StrLoginId);
						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Login result is " + iResult);
						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Authenticating user");
						isLogin = objGlobal.fnAuthenticateUserAndLoadIdentities(m_StrLoginId, m_StrPassword, m_strResult, false);
						
					}
					else
					{
						m_strResult.setLength(0);
						// Offline after a failed first attempt, a fixed failure message is stored
						// so onPostExecute reports an error.
						m_strResult.append(getActivity().getResources().getString(R.string.authentication_failure_error_msg));
					}
            	 }
            	 else
            	 {
            		 if(NetworkConnection.getConnection(mContext, false))
            		 {
            		 
	  		        		KSecure obj = new KSecure(mContext);
	  		        		
	  		        		// Check whether this account is managed by AD or Okta.
	  		        		
	  		        			int iIsAdUser =obj.authenticateIDIndividually(m_StrLoginId);
	  		        			if(iIsAdUser==1 || iIsAdUser==2) // AD or Okta
	  		        			{
	  		        				
	  		        				
	  		        			}
	  		        			else if(obj.getError().length()==0)
	  		        			{
	  		        				iIsAdUser = 0;
	  		        			}
	  		        			
	  		        			// Example: for login "user", a result of 0 selects preferences
	  		        			// file "user_Telnobex", 1 selects "user_AD", and 2 selects
	  		        			// "user_OKTA".
	  		        			String strUId = m_StrLoginId;
	  		        			
	  		        			switch(iIsAdUser)
		  		        		{
		  		        			
		  		        			case 0:
		  		        				strUId += "_Telnobex";
		  		        				break;
		  		        			case 1:
		  		        				strUId  = strUId  + "_AD";
		  		        				break;
		  		        			case 2:
		  		        				strUId  = strUId  + "_OKTA";
		  		        				break;
		  		        			
		  		        		}
	
	  		        			try
	  	    		    		{
	  	    		    			SharedPreferences sharedPrefs = mContext.getSharedPreferences(strUId, Context.MODE_PRIVATE);
	  	    				   	    SharedPreferences.Editor editor = sharedPrefs.edit();
	
	  	    				   	    // Stores the encrypted licence held statically in KSecure
	  	    				   	    // under key "lic"; commit writes synchronously on this worker
	  	    				   	    // thread.
	  	    				   	    editor.putString("lic", KSecure.strUpdatedLicenceEncrypted);
	  	    				   	    editor.commit();
	  	    				   	    
	  	    				   	    
	  	    		    		}
	  	    						catch(Exception sw)
	  	    					{
	  	    						 sw.printStackTrace();
	  	    				         LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, sw);
	  	    					}
            		 }
            	 }
             }
             catch (Exception e) {
            	
                 e.printStackTrace();
                 LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);
                 // Appending the message makes onPostExecute treat the run as failed; a null
                 // message appends the text "null".
                 m_strResult.append(e.getMessage());
             }
             
             
             // Credentials are dropped after one attempt, so the fragment no longer holds them.
             m_StrPassword = null;
             m_StrLoginId = null;
             return "";
         }

         @Override
         protected void onPostExecute(String result) {
        	 

             super.onPostExecute(result);
             
             // Deferred through runWhenReady, so the dialog and callbacks are touched only while
             // the fragment is ready.
             runWhenReady(new Runnable() {
 				
 				@Override
 				public void run() {
 					
 					
                    	 
	            	 TelnobexApp objglobal = (TelnobexApp) getActivity().getApplicationContext();
	            	 
	            	 
	            	 // mTwoFA is reset on every completion and set again only on the success path
	            	 // below.
	            	 objglobal.mTwoFA = null;
	            	 if (m_progressDialog != null
	     					&& m_progressDialog.isShowing()) {
		     				m_progressDialog.dismiss();
		     				m_progressDialog = null;
	     			}
		             // Any text in m_strResult, or a false isLogin, counts as failure. For
		             // example, a retry that returns true but writes a message still reports an
		             // error with that text.
		             if(m_strResult.length()>0 || !isLogin )
		             {
		            	 
		            	
		            	 if(mCallbacks != null)
			               {
		            		 LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error occurred");
		            		 mCallbacks.onErrorOccured(m_strResult.toString());
			               }
		             }
		             else
		             {
		            	 // The login audit task starts only when mobile-device access is allowed.
		            	 // The success callbacks below run either way.
		            	 if(KSecure.bAllowAccessMobileDevices)
		            	 {
		            		 if(isLogin)
		            		 {
		            			 
			            		 
			            		 {
			            			 if (Build.VERSION.SDK_INT >= 11) {
			            	    		
			            				 new auditLog_Login(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			            		    	
			            		    } else {
			            		    	
			            		    	new auditLog_Login(mContext).execute();
			            		    }
			            		 }
		            		 }
		            	 }
		            	 	
			            if(mCallbacks != null && objglobal != null)
			            {
			            	if(KSecure.currentIdentity != null)
			            	{
				            	objglobal.mTwoFA = KSecure.currentIdentity.get2FA();
					            // The 2FA path needs both a non-empty value and a network;
					            // otherwise plain success is reported, with an empty result
					            // string.
					            if(!TextUtils.isEmpty(objglobal.mTwoFA)  && NetworkConnection.getConnection(mContext, false))
								{
					            	    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Login Success, 2FA paired");
										mCallbacks.on2FAPaired(objglobal.mTwoFA);
										
										
									
								}
								else
								{
									LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Login Success");
									mCallbacks.onSuccess(m_strResult.toString());
								}
			            	}
			            	else
			            	{
			            		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Login Success");
			            		mCallbacks.onSuccess(m_strResult.toString());
			            	}
			            }
		             }
             }
             });
         }
     }


}
