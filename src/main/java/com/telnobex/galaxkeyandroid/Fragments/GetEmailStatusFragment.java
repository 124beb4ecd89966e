/*
 * Asks the application object for the email status of one address on an AsyncTask started when
 * this retained fragment is created, while a non-cancelable progress dialog is shown. The result
 * goes to the host activity through TaskCallbacks, which onAttach stores and onDetach clears. A
 * status of 0 calls onGettingEmailStatus; any other status calls the error method, which carries
 * the application's error message only when the status is -1.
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

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.R;

@SuppressLint("ValidFragment")
public class GetEmailStatusFragment extends Fragment{
	
	private TaskCallbacks mCallbacks;
	
	GetEmailStatus mTask;
	String DEBUG_STRING  = this.getClass().getName();
	ProgressDialog m_progressDialog = null;
	String mStrEmail ="";
	Context mContext;
	public GetEmailStatusFragment() {
	}

	@SuppressLint("ValidFragment")
    public GetEmailStatusFragment(String strEmail) {
		// Stores the address to query; the no-argument constructor leaves it as "".
		mStrEmail = strEmail;
	}
	
	public interface TaskCallbacks {
		abstract void onGettingEmailStatus();
		abstract void onErrorOccuredWhileGettingEmailStatus(String message);
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			super.onAttach(activity);
			// If the host does not implement TaskCallbacks, the ClassCastException is logged and
			// mCallbacks stays null.
			mCallbacks = (TaskCallbacks) activity;
		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
	}

	@Override
	public void onDetach() {
		try {
			super.onDetach();
			mCallbacks = null;
		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		try {
			// Retaining the instance keeps the task and mStrEmail across activity re-creation.
			setRetainInstance(true);

			mTask = new GetEmailStatus();
			if (Build.VERSION.SDK_INT >= 11) {
				// honeycomb
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {});
			} else {
				// pre-honeycomb
				mTask.execute(new String[] {});
			}
		}catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
	}

	@Override
	public void onDestroyView() {
		try {
			// Cancels the task with interruption unless the activity is only changing
			// configuration.
			if (mTask != null && !getActivity().isChangingConfigurations()) {
				mTask.cancel(true);
			}
		}catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
		try {
			if (m_progressDialog.isShowing()) {
				m_progressDialog.dismiss();
				m_progressDialog = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		try{
			super.onActivityCreated(savedInstanceState);
			m_progressDialog = new ProgressDialog(getActivity());
			m_progressDialog.setIcon(R.drawable.ic_launcher);
			m_progressDialog.setTitle(getActivity().getString(R.string.telnobex)); //$NON-NLS-1$
			m_progressDialog.setMessage(getActivity().getString(R.string.get_email_status));
			// The Cancel button removes this fragment, which leads to onDestroyView and cancels
			// the task.
			m_progressDialog.setCancelable(false);
			 m_progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
			    	   @Override
			    	   public void onClick(DialogInterface dialogInterface, int i) {
			    	       LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + ("Getting email status cancelled"));
			    	       getActivity().getSupportFragmentManager().beginTransaction().remove(GetEmailStatusFragment.this).commit();
			    	       dialogInterface.dismiss();
			    	   }
			    	  });
			m_progressDialog.show();
		}catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}

	}


	class GetEmailStatus extends AsyncTask<String, Integer, String> {
		int nResult;
		String m_strResult = "";
		@Override
		protected String doInBackground(String... params) {
			TelnobexApp app = (TelnobexApp) getActivity().getApplicationContext();
			// The status comes back as an int; -1 means the application has put an error text in
			// mStrErrorMessage.
			nResult  = app.fnGetEmailStatusFor(mStrEmail);
			LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + (("Result after getting email status for "+mStrEmail+" is "+ nResult)));
			if(nResult == -1)
			{
				m_strResult = app.mStrErrorMessage;
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A status such as 1 reaches the error callback with an empty message, since
			// m_strResult is filled only for -1.
			if (nResult == 0) {
				mCallbacks.onGettingEmailStatus();
			}
			else
			{
				mCallbacks.onErrorOccuredWhileGettingEmailStatus(m_strResult);
			}
			
		}
	}
}
