/*
 * Sends new email-server credentials for the currently selected identity to the service in a
 * background task, then reports to the host activity through TaskCallbacks. onCreate starts the
 * task, and onActivityCreated then shows a non-cancelable progress dialog. The task reads the
 * login id, Telnobex password and selected identity from the TelnobexApp object. On a zero service
 * result it appends the output of reloading the secured identities. onPostExecute reports an error
 * whenever m_strResult holds any text.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeycorelib.Symm;

import org.kobjects.base64.Base64;

@SuppressLint("ValidFragment")
public class EmailAuthenticationFragment extends Fragment{

	String DEBUG_STRING = getClass().getName();
    /**
     * Callback interface through which the fragment can report the task's
     * progress and results back to the Activity.
     */
    public interface TaskCallbacks {
    	void onSuccess(String result);
    	
    	void onErrorOccured(String strError);
        
    }
	Context mContext;
    private TaskCallbacks mCallbacks;
    private EmailAuthentication mTask;
    String m_strEmailAddress = "";
    String m_StrPassword = "";
    ProgressDialog m_progressDialog = null;
    /**
     * Constructor required for activation
     */
    public EmailAuthenticationFragment()
    {
    	
    }
    /**
     * Email-server account and password sent by the task; the default constructor leaves both
     * empty.
     */
    public EmailAuthenticationFragment(  String strEmailAddress, String strPassword)
    {
    	m_strEmailAddress = strEmailAddress;
    	m_StrPassword= strPassword;
    }
    
    @Override
    public void onAttach(Activity activity) {
        try
        {
        	super.onAttach(activity);
            // If the activity does not implement TaskCallbacks, the cast failure is logged and
            // results are never delivered.
            mCallbacks = (TaskCallbacks) activity;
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
        mContext = getActivity();
        try
        {
	        this.setRetainInstance(true);
	        // With the instance retained, onCreate runs once per instance, so re-creating the
	        // activity does not restart the task. The task may finish before onActivityCreated
	        // shows the dialog.
	        mTask = new EmailAuthentication();
	        if (Build.VERSION.SDK_INT >= 11) {
	        	mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        	
	        	
	        } else {
	        	mTask.execute();
	  
	        }
	        
        }
        
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);

        }
    }

    
    @Override
    public void onDestroyView() {

        // Cancel task in case it's running, not when the activity is only re-created.
        try
        {
	        if (mTask != null && !getActivity().isChangingConfigurations()) {
	            mTask.cancel(true);
	        }
        }
        catch (Exception e) {
            e.printStackTrace();

            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);
        }
        try
        {
            if(m_progressDialog.isShowing())
            {
            	m_progressDialog.dismiss();
            	m_progressDialog = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();

            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);
        }
    	super.onDestroyView();
      
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
    	try
        {
	        
	    	super.onActivityCreated(savedInstanceState);
            // Indeterminate, non-cancelable dialog with no cancel listener; only onDestroyView
            // dismisses it.
            m_progressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.updating_credentials)
                    , getActivity().getString(R.string.please_wait), true,false,null);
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
        }
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);

        }
    }
	/**
	 * Inner task that reads the outer fragment's fields; it always returns an empty string and
	 * carries the outcome in m_strResult, where empty means success.
	 */
	class EmailAuthentication extends AsyncTask<String, Integer, String> {

     
    	 StringBuilder m_strResult = new StringBuilder("");
    	 Boolean m_bErrorOccured;
   

         @Override
         protected String doInBackground(String... StrData) {

             try
             {
            	    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Authenticating email");
            	    TelnobexApp objglobal = (TelnobexApp) getActivity().getApplicationContext();
            	    String strLoginid = objglobal.mLastLoginId;
            	    String strGxkPasswod = objglobal.mLastPasswordUsed; 
            	    // Encrypt the Telnobex password with the fixed key and the email server password with the Telnobex password
            	    byte IV[]  = strGxkPasswod.getBytes();
            	    Symm objSymm = new Symm();
                    String strPasswordIVEnc = new String(Base64.encode(objSymm.AESEncrypt(IV,"YOUR_16_CHAR_KEY")));
                    byte strSecuredPassword[]  = m_StrPassword.getBytes();
                    String strSecuredPasswordEnc = new String(Base64.encode(objSymm.AESEncrypt(strSecuredPassword,strGxkPasswod)));
                    String strWhichSignatureId = objglobal.mCurrentSelectedIdentity.getEmailId();
                    String strWhichOEmail = m_strEmailAddress;
                   
                    // The identity's service point is set on the shared object before the call so
                    // the request is sent there.
                    objglobal.mObjGxk.setServicePoint(objglobal.mCurrentSelectedIdentity.getServicePoint());
                    
                    // The XML body carries the login id, encrypted Telnobex password, identity
                    // email, server user id and encrypted server password; a return of 0 is
                    // treated as success.
                    int mgetLoginError = objglobal.mObjGxk.fnCallWebServiceOnGMS("<parameters><telnobex_login_id>" + strLoginid  +
                    		"</telnobex_login_id><telnobex_secure_pwd>" + strPasswordIVEnc + "</telnobex_secure_pwd><email_address>" 
                    		+ strWhichSignatureId + "</email_address><email_server_user_id>" +strWhichOEmail + "</email_server_user_id><email_server_secured_password>" + 
                    		strSecuredPasswordEnc + "</email_server_secured_password></parameters>", 30000, "UPDATE_EMAIL_SERVER_CREDENTIALS", "ios_MAIL");
            	    if(mgetLoginError==0)
            	    {
            	    	// Whatever loadSecuredIdentities returns is appended, so a non-empty
            	    	// return is reported as an error.
            	    	m_strResult.append(objglobal.mObjGxk.loadSecuredIdentities(objglobal.mLastLoginId, objglobal.mCurrentSelectedIdentity.getServicePoint()));
            	    }
                	else
                	{
                		m_strResult.append(objglobal.mObjGxk.getErrorMessage());
                		
                	}
             }
             catch (Exception e) {
            	
                 e.printStackTrace();
                 LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, e);

                 // The exception message is appended so the run is reported as failed; a null
                 // message appends "null".
                 m_strResult.append(e.getMessage());
             }
             
             
             return "";
         }


         @Override
         protected void onPostExecute(String result) {
        	 
        	
             super.onPostExecute(result);
        	
        	// While detached, the result is dropped rather than queued; on success the activity
        	// receives an empty string.
        	if(mCallbacks != null)
        	{
        		 if(m_strResult.length() > 0)
	             {
	            	 if(mCallbacks != null)
		               {
		            	   mCallbacks.onErrorOccured(m_strResult.toString());
		               }
	
	             }
	             else
	             {

	            	
	            	 if(mCallbacks != null)
		               {
		            	   mCallbacks.onSuccess(m_strResult.toString());
		               }
	
	             }
        	}
             
         }
     } 
}
