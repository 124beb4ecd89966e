/*
 * Copies the content behind a Uri into a fixed file in the app cache directory on a background
 * task started in onCreate, then hands the file's path to the host Activity through
 * ResolveGXKCallbacks. The instance is retained, so the copy survives configuration changes while
 * onAttach refreshes the callback and context. A failed copy yields an empty path, which is still
 * passed to onGXKResolved.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressLint("ValidFragment")
public class ResolveGxkFileFragment extends Fragment {

    String DEBUG_STRING = this.getClass().getName();
    private ResolveGXKCallbacks mCallbacks;
    /**
     * Set in both onAttach and onCreate; the background task uses it for the content resolver and
     * the cache directory.
     */
    Context ctx;
    ProgressDialog m_progressDialog;
    private DownloadGxkFile mTask;
    /**
     * Set only by the Uri constructor; the no-argument constructor leaves it null.
     */
    Uri m_fileUri ;

    public ResolveGxkFileFragment() {
    }

    public ResolveGxkFileFragment(Uri fileUri)
    {
        m_fileUri  = fileUri ;
    }
    
    public static interface ResolveGXKCallbacks {

        public void onGXKResolved(String strFilePath) ;

        public void onErrorWhileGXKDownload(String error) ;

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ResolveGXKCallbacks throws ClassCastException here;
            // it is logged and the result is not delivered.
            mCallbacks = (ResolveGXKCallbacks) activity;
            ctx = activity;
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ctx, DEBUG_STRING, ex);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getActivity() ;
        try {
            // Retaining the instance means onCreate runs once per fragment, so only one copy task
            // is started.
            setRetainInstance(true);
            mTask = new DownloadGxkFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mTask.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ctx, DEBUG_STRING, ex);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        // Cancel the task before the activity is destroyed, not when it is only re-created
        try {
            // During a rotation isChangingConfigurations() is true, so the copy continues and
            // reports to the re-created Activity.
            if (mTask != null && !getActivity().isChangingConfigurations())
                mTask.cancel(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ctx, DEBUG_STRING, ex);
        }
        try {
            if (m_progressDialog != null && m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ctx, DEBUG_STRING, ex);
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            mCallbacks = null;
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ctx, DEBUG_STRING, ex);
        }
    }

    class DownloadGxkFile extends AsyncTask<String, Integer, String> {
        String m_strFilePath = "";

        @Override
        protected String doInBackground(String... params) {
            try {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Downloading the content from file to our cache directory");

                // A missing or unreadable Uri throws here, is caught below, and leaves
                // m_strFilePath as "".
                InputStream input = ctx.getContentResolver().openInputStream(m_fileUri);
                // Each copy writes to the same InputFile.gxk name, replacing the content of any
                // earlier one.
                File file = new File(ctx.getCacheDir().getAbsolutePath() + "/InputFile.gxk");
                OutputStream output = new FileOutputStream(file);
                byte data[] = new byte[4096];
                int count;
                // read returns -1 at end of stream; a short read of, say, 1200 bytes writes only
                // those 1200 bytes of the 4096-byte buffer.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                input.close();
                output.close();

                // Assigned only after both streams close, so a non-empty path means the copy ran
                // to completion.
                m_strFilePath = ctx.getCacheDir().getAbsolutePath() + "/InputFile.gxk" ;
            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(ctx, DEBUG_STRING, ex);
            }
            return m_strFilePath;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mCallbacks != null && m_progressDialog != null && m_progressDialog.isShowing()) {
                m_progressDialog.dismiss();
                m_progressDialog = null;
            }
            if (mCallbacks != null) {
                // Called with an empty string when the copy failed.
                mCallbacks.onGXKResolved(m_strFilePath);
            }
        }
    }
}
