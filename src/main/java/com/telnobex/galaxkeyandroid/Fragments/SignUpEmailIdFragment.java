/*
 * Registers the e-mail address passed in the fragment's "emailId" argument on a background task
 * started in onCreate, shows a wait dialog meanwhile, and hands the server reply to the host
 * activity through TaskCallback. The fragment retains its instance, so the RegisterUser task
 * survives configuration changes and is cancelled only when the view is destroyed for another
 * reason. Results go through runWhenReady: while mBReady is false, from onDestroyView until the
 * next onResume, the delivery runnable waits in mListPendingCallBacks, and onResume replays it on
 * the UI thread.
 */
package com.telnobex.galaxkeyandroid.Fragments;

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

import java.util.LinkedList;
import java.util.List;

public class SignUpEmailIdFragment extends Fragment {

    String DEBUG_STRING = getClass().getName();

    Context mContext;
    /**
     * True while results can be delivered to the activity; set on attach, create and resume, and
     * cleared on destroy view and detach.
     */
    boolean mBReady = false;
    private TaskCallback mTaskCallback;
    private RegisterUser mObjRegisterUser;
    /**
     * Result deliveries queued while mBReady is false; onResume drains them in order.
     */
    List<Runnable> mListPendingCallBacks = new LinkedList<Runnable>();
    String m_strEmailId = "";

    private ProgressDialog m_progressDialog = null;

    @Override
    public void onAttach(Activity self) {
        try {
            super.onAttach(self);
            mBReady = true;

            // The host activity must implement TaskCallback; otherwise the cast throws and is
            // logged, and mTaskCallback stays null. mContext is not yet set at this point, so the
            // logger sends no report for an exception here.
            mTaskCallback = (TaskCallback) self;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        Bundle mSavedBundle = this.getArguments();
        if(mSavedBundle!= null){
            m_strEmailId = mSavedBundle.getString("emailId");
        }
        // Keeps this instance, and so mObjRegisterUser, across activity re-creation, which is what
        // lets onDestroyView skip cancelling during a configuration change.
        setRetainInstance(true);
        mBReady = true;
        mObjRegisterUser = new RegisterUser();

        // Uses the thread pool so registration runs alongside other AsyncTasks instead of waiting
        // on the serial default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mObjRegisterUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mObjRegisterUser.execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // Indeterminate and non-cancelable, so the user cannot dismiss it; the delivery
            // runnable or onDestroyView dismisses it.
            m_progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getString(R.string.please_wait), true, false);

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    // Creating a Task Callback object to communication with the Activity
    public interface TaskCallback {
        public void onSuccess(String strServerResult);
    }

    /**
     * Will ensure that the specified {@link Runnable} gets executed only when the fragment
     * is ready.
     *
     * @param runnable Runnable to run
     */
    public void runWhenReady(final Runnable runnable) {
        try {
            if (mBReady) {
                getActivity().runOnUiThread(runnable);
            } else {
                mListPendingCallBacks.add(runnable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    @Override
    public void onResume() {
        try {
            mBReady = true;
            // Counts down from the size taken at entry while always removing the head, so queued
            // runnables run in the order they were added.
            for (int i = mListPendingCallBacks.size(); i > 0; i--) {
                getActivity().runOnUiThread(mListPendingCallBacks.remove(0));
            }
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Cancels only when the activity is not being re-created for a configuration change;
            // during a rotation the retained task keeps running and its result is queued until
            // onResume.
            if (mObjRegisterUser != null && !getActivity().isChangingConfigurations())
                mObjRegisterUser.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        try {
            // From here until the next onResume, runWhenReady queues results instead of posting
            // them.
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
    public void onDetach() {
        try {
            super.onDetach();
            mBReady = false;
            mTaskCallback = null;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    /**
     * Async Task to register user
     */
    public class RegisterUser extends AsyncTask<Void, Integer, String> {

        String strServerResult = "";

        protected void onPreExecute() {
            try {
                super.onPreExecute();
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            try {
                if (m_progressDialog != null) {
                    // Only progress value 0, published at the start of doInBackground, changes the
                    // dialog title.
                    switch (progress[0]) {
                        case 0:
                            m_progressDialog.setTitle(getActivity().getString(R.string.please_wait));
                            break;
                    }
                }
                super.onProgressUpdate(progress);
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            try {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Registering new user");
                publishProgress(0);
                TelnobexApp mObjTelnobexApp = (TelnobexApp) getActivity().getApplicationContext();
                // Runs on a worker thread; if this call or getActivity() throws, the exception is
                // logged and the initial empty string is returned.
                strServerResult = mObjTelnobexApp.mObjGxk.fnRegisterNewUser(m_strEmailId, getActivity().getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
            return strServerResult;
        }

        @Override
        protected void onPostExecute(String result) {
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    if (m_progressDialog != null && m_progressDialog.isShowing()) {
                        m_progressDialog.dismiss();
                        m_progressDialog = null;
                    }
                    // Also called with an empty string when registration threw, so the activity
                    // has to check the result itself.
                    mTaskCallback.onSuccess(strServerResult);
                }
            });
        }
    }
}
