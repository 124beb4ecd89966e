/*
 * Runs one credential check on a background AsyncTask started in onCreate and reports the outcome
 * to the hosting Activity through TaskCallbacks. The instance is retained, so the task outlives
 * configuration changes, while onAttach and onDetach swap the callback target and
 * onActivityCreated builds a modal progress dialog for the current window. The result is delivered
 * through runWhenReady, which queues it in mListPendingCallBacks while mBReady is false (after
 * onDestroyView or onDetach) and replays the queue in onResume. The task gathers error text in
 * m_strResult; an empty buffer selects the success callback with the string the authentication
 * call returned.
 */
package com.telnobex.galaxkeyandroid.Fragments;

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

import java.util.LinkedList;
import java.util.List;

public class OKTALoginFragment extends Fragment {
    String DEBUG_STRING = this.getClass().getName();
    String m_StrLoginId = "";
    String m_StrPassword = "";
    String m_StrEmail = "";
    /**
     * True while results may be posted to the UI; cleared in onDestroyView and onDetach, set again
     * in onAttach, onCreate and onResume.
     */
    boolean mBReady = true;
    /**
     * Results that arrived while mBReady was false, replayed oldest first by onResume.
     */
    List<Runnable> mListPendingCallBacks = new LinkedList<>();
    public ProgressDialog m_progressDialog = null;
    private OKTALoginTask mTask;
    private TaskCallbacks mCallbacks;
    Context mContext;

    public OKTALoginFragment() {
    }

    /**
     * With the no-argument constructor the three credential fields stay empty strings and are sent
     * to the authentication call as they are.
     */
    public OKTALoginFragment(String StrEmail, String StrLoginId, String StrPassword) {
        this.m_StrLoginId = StrLoginId;
        this.m_StrPassword = StrPassword;
        this.m_StrEmail = StrEmail;
        setRetainInstance(true);
    }

    /**
     * Callback interface through which the fragment will report the task's
     * results back to the Activity.
     */
    public static interface TaskCallbacks {

        /**
         * Receives the login id given to the constructor and the non-empty string returned by
         * KSecure.fnOKTAAuthentication.
         */
        public void onSuccessOKTA(String userName, String ks);

        /**
         * The text is KSecure's error message or an exception message, as gathered in the task's
         * m_strResult.
         */
        public void onErrorOccuredOKTA(String error);

        /**
         * Called from the dialog's Cancel button, after the fragment's removal is committed and
         * the dialog is dismissed.
         */
        public void onCancelOKTA();

    }

    @Override
    public void onAttach(Activity activity) {
        try {
            super.onAttach(activity);
            // A host that does not implement TaskCallbacks throws ClassCastException here; it is
            // logged and mCallbacks stays null, so onPostExecute makes no report.
            mCallbacks = (TaskCallbacks) activity;
            mBReady = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        try {
            // retain this fragment
            setRetainInstance(true);
            mBReady = true;
            // Because the instance is retained, onCreate does not run again when the Activity is
            // re-created, so one task is started per fragment.
            mTask = new OKTALoginTask();
            // From Honeycomb on, execute() runs tasks one after another on a shared thread, so the
            // pool lets this task run alongside others such as the audit-log task it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mTask.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
        }
    }

    /**
     * Requires getActivity() to be non-null whenever mBReady is true; otherwise the callback waits
     * in the queue for onResume.
     */
    public void runWhenReady(Runnable callback) {
        if (mBReady)
            getActivity().runOnUiThread(callback);
        else
            mListPendingCallBacks.add(callback);
    }

    @Override
    public void onResume() {
        mBReady = true;
        // The size is read once so the loop makes exactly that many removals; remove(0) takes the
        // oldest entry, keeping arrival order.
        int len = mListPendingCallBacks.size();
        while (len-- > 0) {
            getActivity().runOnUiThread(mListPendingCallBacks.remove(0));
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Cancel the task before the activity is destroyed, not when it is only re-created
        try {
            // During a rotation isChangingConfigurations() is true, so the task keeps running and
            // its result reaches the re-created Activity.
            if (mTask != null && !getActivity().isChangingConfigurations())
                mTask.cancel(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
        }
        try {
            // Cleared before the dialog goes so a task finishing now queues its result instead of
            // touching the departing Activity.
            mBReady = false;
            if (m_progressDialog != null && m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            m_progressDialog = new ProgressDialog(getActivity());
            m_progressDialog.setIcon(R.drawable.ic_launcher);
            m_progressDialog.setTitle(getActivity().getString(R.string.telnobex));
            m_progressDialog.setMessage(getActivity().getString(R.string.authenticating_wait_msg));
            // The back key cannot close the dialog; only its Cancel button ends the wait early.
            m_progressDialog.setCancelable(false);
            m_progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": OKTA login cancelled");
                    if (mCallbacks != null) {

                        // The commit is applied later; when it runs, onDestroyView cancels the
                        // task because the Activity is not changing configuration.
                        getActivity().getSupportFragmentManager().beginTransaction().remove(OKTALoginFragment.this).commit();
                        dialog.dismiss();
                        mCallbacks.onCancelOKTA();

                    } else {
                        getActivity().getSupportFragmentManager().beginTransaction().remove(OKTALoginFragment.this).commit();
                        dialog.dismiss();
                    }

                }
            });
            m_progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
        }
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            if (m_progressDialog != null && m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            }
            mCallbacks = null;
            mBReady = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
        }
    }

    /**
     * The parameters and the String return value are not used; the outcome travels in m_strResult
     * and strResult.
     */
    private class OKTALoginTask extends AsyncTask<String, Integer, String> {
        StringBuilder m_strResult = new StringBuilder("");
        String strResult = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                // Progress value 0 switches the dialog message to the end-point loading text in
                // onProgressUpdate.
                publishProgress(0);

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Authenticating user");

                TelnobexApp app = (TelnobexApp) getActivity().getApplicationContext();
                // Uses the Context kept in ActivityAuthentication, falling back to the one in
                // ActivityAuthenticationIntentFilter when the first is null.
                Context myctx = ActivityAuthentication.mContext;
                if (myctx == null)
                    myctx = ActivityAuthenticationIntentFilter.mContext;
                
                KSecure kSecure = new KSecure(myctx);
                strResult = kSecure.fnOKTAAuthentication(m_StrEmail, m_StrLoginId, m_StrPassword);
                // On an empty return, KSecure's error text is copied into m_strResult, the buffer
                // onPostExecute tests to choose the error path.
                if (strResult.equals("")) {
                    if (kSecure.getError().length() > 0) {
                        m_strResult.append(kSecure.getError());
                    }
                } else {

                    // The audit-log task is only started, not awaited, so its outcome does not
                    // affect this login result.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new auditLog_Login(myctx).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new auditLog_Login(myctx).execute();
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
                // A null message is appended as the four characters "null", so the buffer is still
                // non-empty and the error path is taken.
                m_strResult.append(ex.getMessage());
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread; the dialog may already be dismissed and nulled by
            // onDestroyView.
            if (m_progressDialog != null) {
                if ((values[0]) == 0) {
                    m_progressDialog.setMessage(getActivity().getString(R.string.loadng_end_points));
                } else if ((values[0]) == 1) {
                    m_progressDialog.setMessage(getActivity().getString(R.string.authenticating_wait_msg));
                }
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Going through runWhenReady means a result that arrives while the view is destroyed
            // is held until onResume.
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (m_progressDialog != null && m_progressDialog.isShowing()) {
                        m_progressDialog.dismiss();
                        m_progressDialog = null;
                    }
                    // Error text wins even when strResult was set before a later exception, such
                    // as one thrown while starting the audit-log task.
                    if (m_strResult.length() > 0) {
                        // Without an attached host the dialog is still dismissed but neither
                        // callback runs.
                        if (mCallbacks != null) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error occurred");
                            mCallbacks.onErrorOccuredOKTA(m_strResult.toString());
                        }
                    } else {
                        if (mCallbacks != null) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successful");
                            mCallbacks.onSuccessOKTA(m_StrLoginId, strResult);
                        }
                    }
                }
            });
        }
    }

}
