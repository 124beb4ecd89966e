/*
 * Runs a background identity check for one login ID and reports the outcome to the hosting
 * activity through TaskCallbacks. onCreate starts the NewADLogin task. When the task finishes,
 * onPostExecute wraps its result handling in a Runnable and passes it to runWhenReady. mBReady
 * gates delivery: onDestroyView and onDetach clear it, and onAttach, onCreate and onResume set it.
 * Runnables that arrive while it is false wait in mListPendingCallBacks until onResume replays
 * them. Because the fragment is retained, the task and its result outlive a configuration change
 * while the activity is recreated.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("ValidFragment")
public class NewLoginFragment extends Fragment {
    String DEBUG_STRING = getClass().getName();

    Context mContext = null;
    String m_StrLoginId = "";
    private TaskCallbacks mCallbacks;
    private NewADLogin mTask;
    boolean mBReady = true;
    List<Runnable> mListPendingCallBacks = new LinkedList<Runnable>();

    public interface TaskCallbacks {
        void onNewLoginSuccess(int a_iAuthMode, String a_strEmailAddress);

        void onNewLoginErrorOccured(String a_strErrorDetails);
    }

    public ProgressDialog m_progressDialog = null;

    public NewLoginFragment() {
    }

    /**
     * The mContext stored here is replaced by the activity in onCreate. The login ID is what the
     * task authenticates.
     */
    public NewLoginFragment(String a_strLoginId, Context a_Context) {
        super();
        m_StrLoginId = a_strLoginId;
        mContext = a_Context;
        this.setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            super.onAttach(activity);
            // The cast fails if the activity does not implement TaskCallbacks. The exception is
            // then logged and mCallbacks stays unset.
            mCallbacks = (TaskCallbacks) activity;
            mBReady = true;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        try {
            setRetainInstance(true);
            mTask = new NewADLogin();
            // From Honeycomb on, execute() runs tasks one after another on a single thread, so the
            // thread pool is chosen explicitly to let this task run alongside others.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                mTask.execute();
            mBReady = true;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    /**
     * Runs the callback on the UI thread at once while the fragment is ready, and otherwise queues
     * it for onResume.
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
        // The loop counts down from the starting size and always removes the head, so each queued
        // callback runs once, in the order it was queued. For example, with three queued, each
        // pass removes item 0 and the list ends empty.
        for (int i = mListPendingCallBacks.size(); i > 0; i--) {
            getActivity().runOnUiThread(mListPendingCallBacks.remove(0));
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        try {
            // During a configuration change the task keeps running so the retained fragment can
            // deliver its result to the new activity. Otherwise it is cancelled with interruption.
            if (mTask != null && !getActivity().isChangingConfigurations()) {
                mTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        try {
            // From here until onResume, results are queued instead of delivered.
            mBReady = false;
            if (m_progressDialog != null && m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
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
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    /**
     * The task's String result is always empty. The outcome travels in m_strResult, which holds
     * error text and stays empty on success, and in auth_mode.
     */
    class NewADLogin extends AsyncTask<String, Integer, String> {
        StringBuilder m_strResult = new StringBuilder("");
        Boolean m_bErrorOccured;
        int auth_mode = 0;

        @Override
        protected String doInBackground(String... params) {
            try {
                TelnobexApp application = (TelnobexApp) getActivity().getApplicationContext();
                publishProgress(0);
                KSecure m_KSecure = new KSecure(mContext);
                auth_mode = m_KSecure.authenticateIDIndividually(m_StrLoginId);
                // Any code other than 1 or 2 becomes 0 when the check reported no error. For
                // example, a return of 5 with an empty error string is delivered as auth mode 0.
                // With an error, the raw code is kept but the error path is taken.
                if (auth_mode != 1 && auth_mode != 2 && m_KSecure.getError().length() == 0) {
                    auth_mode = 0;
                }
                if (m_KSecure.getError().length() > 0) {
                    m_strResult.append(m_KSecure.getError());
                }
                publishProgress(1);
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                // The exception's message is recorded as the error, so the post step reports
                // failure. A null message appends the text null, which still counts as an error.
                m_strResult.append(e.getMessage());
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (m_progressDialog != null) {
                m_progressDialog.setTitle("Getting Email Details...");
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Delivery goes through runWhenReady, so a result that arrives while the view is gone
            // waits for onResume.
            runWhenReady(new Runnable() {

                @Override
                public void run() {
                    if (m_progressDialog != null && m_progressDialog.isShowing()) {
                        m_progressDialog.dismiss();
                        m_progressDialog = null;
                    }
                    // Non-empty text means failure. Success passes the normalized auth_mode
                    // together with the original login ID.
                    if (m_strResult.length() > 0) {
                        if (mCallbacks != null) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error occurred");
                            mCallbacks.onNewLoginErrorOccured(m_strResult.toString());
                        }
                    } else {
                        if (mCallbacks != null) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successful");
                            mCallbacks.onNewLoginSuccess(auth_mode, m_StrLoginId);
                        }
                    }
                }
            });
        }
    }
}
