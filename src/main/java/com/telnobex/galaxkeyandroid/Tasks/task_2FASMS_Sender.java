/*
 * Runs KSecure's two-argument fnValidate2FAOTP for the application's last login id on a background
 * thread, with no dialog and no callback to the caller.
 */
package com.telnobex.galaxkeyandroid.Tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;

public class task_2FASMS_Sender extends AsyncTask<String,Void,String> {

    String DEBUG_STRING = this.getClass().getName();

    Context mContext;

    /**
     * Constructor
     * @param context the calling context
     */
    public task_2FASMS_Sender(Context context) {
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... param) {
        try {

			KSecure sec = new KSecure(mContext);
			TelnobexApp globalVariable = (TelnobexApp) mContext.getApplicationContext();
			// The returned value is discarded and failures are only logged, so the caller gets no
			// sign of success or failure.
			sec.fnValidate2FAOTP(mContext, globalVariable.mLastLoginId);

	    } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING,ex);

        }

        // Always null, and onPostExecute does nothing with it.
        return null;
    }

    @Override
    protected void onPostExecute(final String file) {
        super.onPostExecute(file);


    }
}
