/*
 * Sends one exception report off the calling thread. doInBackground takes the identity as its
 * first parameter and the report text as its second, builds a new KSecure for the stored context
 * and passes both to fnLogException. It returns an empty string that onPostExecute ignores.
 */
package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.os.AsyncTask;

// Reports an exception message for an identity through KSecure.
class AsyncTaskReportException extends AsyncTask<String, Void, String> {
    // Implement debugging string
    public static String DEBUGSTRING = "AsyncTaskReportException : ";
    KSecure kSecure;
    String identity = null, exception = null;

    Context mContext;

    public AsyncTaskReportException(Context aContext) {
        mContext = aContext;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... aStrParams) {

        identity = aStrParams[0];
        exception = aStrParams[1];
        kSecure = new KSecure(mContext);
        kSecure.fnLogException(mContext, identity, exception);
        return "";
    }

    @Override
    protected void onPostExecute(String aStrResult) {
        super.onPostExecute(aStrResult);
    }

}
