/*
 * Runs one Active Directory sign-in in the background and reports the outcome to the host
 * activity, which must implement TaskCallbacks. onCreate starts ADLoginTask. onActivityCreated
 * shows a progress dialog whose Cancel button removes the fragment. The task stores the password
 * through SharedPrefManager and calls KSecure.fnADAuthentication with the email and login id. The
 * task delivers its result through runWhenReady. runWhenReady runs it on the UI thread at once
 * when mBReady is set, or queues it until onResume while the view is torn down or the fragment is
 * detached.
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

import com.telnobex.galaxkeyandroid.ActivityAuthentication;
import com.telnobex.galaxkeyandroid.ActivityAuthenticationIntentFilter;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.Tasks.auditLog_Login;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ADLoginFragment extends Fragment {

    /**
     * Class-name tag prefixed to every progress and exception log line from this fragment and its
     * task.
     */
    String DEBUG_STRING = getClass().getName();
    /**
     * Only the three-argument constructor fills these three credentials; the no-argument
     * constructor leaves them as empty strings.
     */
    String m_StrLoginId = "";
    String m_StrPassword = "";
    String m_StrEmail = "";
    private ADLoginTask mTask;
    Context mContext;
    /**
     * Gates result delivery: set in onAttach, onCreate and onResume, cleared in onDestroyView and
     * onDetach, so results that finish in between are queued.
     */
    boolean mBReady = true;
    /**
     * Runnables held back by runWhenReady while not ready, replayed in insertion order by
     * onResume.
     */
    List<Runnable> mListPendingCallBacks = new LinkedList<Runnable>();
    /**
     * Built in onActivityCreated and set to null whenever it is dismissed, so the null checks
     * elsewhere tell whether a dialog is still live.
     */
    public ProgressDialog m_progressDialog = null;

    private TaskCallbacks mCallbacks;

    /**
     * Contract the host activity implements; onAttach casts the activity to it, and every call on
     * it is guarded by a null check.
     */
    public interface TaskCallbacks {
        void onSuccessAD(String strLoginId, String strAdToken);

        void onErrorOccuredAD(String strErrorMessage);

        void onCancelAD();

    }

    public ADLoginFragment() {
    }

    /**
     * Retaining the instance keeps these credentials and the running task when the activity is
     * recreated.
     */
    public ADLoginFragment(String strEmail, String strLoginId, String strPassword) {
        m_StrLoginId = strLoginId;
        m_StrPassword = strPassword;
        m_StrEmail = strEmail;
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            super.onAttach(activity);
            // A host that does not implement TaskCallbacks throws ClassCastException here, which
            // is logged, and mCallbacks stays null, so no outcome is reported.
            mCallbacks = (TaskCallbacks) activity;
            mBReady = true;
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        try {
            setRetainInstance(true);
            // Because the instance is retained, onCreate does not run again on recreation, so a
            // retained fragment starts only one task.
            mTask = new ADLoginTask();
            // The thread-pool executor lets this task run alongside other AsyncTasks, such as the
            // audit-log task it starts, instead of waiting in the serial queue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mTask.execute();
            }
            mBReady = true;
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
    }

    public void runWhenReady(Runnable r) {
        if (mBReady) {
            // getActivity() must be non-null here; mBReady is cleared in onDetach so results
            // arriving after detach go to the queue instead.
            getActivity().runOnUiThread(r);
        } else {
            mListPendingCallBacks.add(r);
        }
    }

    @Override
    public void onResume() {
        mBReady = true;
        // The count is taken once and the head is removed each pass, so exactly the runnables
        // queued so far run, oldest first.
        for (int i = mListPendingCallBacks.size(); i > 0; i--) {
            getActivity().runOnUiThread(mListPendingCallBacks.remove(0));
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        try {
            // The task survives a configuration change so the retained fragment can still deliver
            // its result; any other teardown cancels it with interruption, and a cancelled
            // AsyncTask skips onPostExecute.
            if (mTask != null && !getActivity().isChangingConfigurations()) {
                mTask.cancel(true);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
        try {

            // Cleared before the dialog goes away so a result finishing during teardown is queued
            // rather than run against a vanishing view.
            mBReady = false;
                /* Dismiss dialog */
            if (m_progressDialog != null && m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);

            // A fresh dialog is built for each new activity, because the old one belonged to the
            // destroyed activity.
            m_progressDialog = new ProgressDialog(getActivity());
            m_progressDialog.setIcon(R.drawable.ic_launcher);
            m_progressDialog.setTitle(getActivity().getString(R.string.telnobex));
            m_progressDialog.setMessage(getActivity().getString(R.string.authenticating_wait_msg));
            // Not cancelable by Back or outside touch, so the Cancel button is the only way out.
            m_progressDialog.setCancelable(false);
            m_progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": AD login cancelled");
                    if (mCallbacks != null) {
                        // The removal is committed asynchronously; when it takes effect,
                        // onDestroyView cancels the task and onDetach clears mCallbacks, so no
                        // later success or error follows onCancelAD.
                        getActivity().getSupportFragmentManager().beginTransaction().remove(ADLoginFragment.this).commit();
                        dialog.dismiss();
                        mCallbacks.onCancelAD();
                    } else {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(ADLoginFragment.this).commit();
                        dialog.dismiss();
                    }


                }
            });
            m_progressDialog.show();
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }

    }

    private class ADLoginTask extends AsyncTask<String, Integer, String> {

        /**
         * The outcome travels in fields rather than the return value: m_strResult collects error
         * text (non-empty means failure) and strResult holds the authentication result passed to
         * onSuccessAD.
         */
        StringBuilder m_strResult = new StringBuilder("");
        Boolean m_bErrorOccured;
        String strResult = "";

        @Override
        protected String doInBackground(String... _arrStringUrl) {
            try {
                // Progress 0 switches the dialog text to the endpoint-loading message.
                publishProgress(0);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Authenticating user");
                TelnobexApp m_application = (TelnobexApp) getActivity().getApplicationContext();
                // KSecure is built with a static context from one of the two authentication
                // activities, falling back to the intent-filter variant when the first is null.
                Context mContext = ActivityAuthentication.mContext;
                if (mContext == null) {
                    mContext = ActivityAuthenticationIntentFilter.mContext;
                }
                KSecure m_ksecure = new KSecure(mContext);
                SharedPrefManager.setPassword(m_StrPassword);
                strResult = m_ksecure.fnADAuthentication(m_StrEmail, m_StrLoginId);
                // On an empty result the KSecure error text, if any, becomes the error message;
                // otherwise an audit-log task records the login in the background.
                if (strResult == "") { // error connecting telnobex
                    if (m_ksecure.getError().length() > 0)
                        m_strResult.append(m_ksecure.getError());
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        new auditLog_Login(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new auditLog_Login(mContext).execute();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
                // StringBuilder appends "null" when the message is null, so any exception still
                // leaves m_strResult non-empty and selects the error path.
                m_strResult.append(exception.getMessage());
            }
            // The return value is ignored; onPostExecute reads m_strResult and strResult instead.
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            if (m_progressDialog != null) {
                // Code 0 shows the endpoint-loading text and 1 the authenticating text;
                // doInBackground publishes only 0.
                if (progress[0] == 0)
                    m_progressDialog.setMessage(getActivity().getString(R.string.loadng_end_points));

                else if (progress[0] == 1)
                    m_progressDialog.setMessage(getActivity().getString(R.string.authenticating_wait_msg));
            }
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String _stringResult) {
            super.onPostExecute(_stringResult);
            // Routed through runWhenReady so a result arriving while the view is gone waits for
            // the next onResume.
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (m_progressDialog != null && m_progressDialog.isShowing()) {
                        m_progressDialog.dismiss();
                        m_progressDialog = null;
                    }
                    if (m_strResult.length() > 0) {
                        if (mCallbacks != null) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error occurred");
                            mCallbacks.onErrorOccuredAD(m_strResult.toString());
                        }
                    } else {
                        if (mCallbacks != null) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successful");
                            mCallbacks.onSuccessAD(m_StrLoginId, strResult);

                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            // The dialog is dismissed here as well as in onDestroyView, and mCallbacks is cleared,
            // so a queued result that later runs finds no host to call.
            if (m_progressDialog != null && m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            }
            mCallbacks = null;
            mBReady = false;
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
    }

}
