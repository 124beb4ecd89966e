/*
 * Sends this device's two-factor registration details on a background thread, then notifies the
 * hosting context. doInBackground takes service, account and key, adds the ANDROID_ID and a device
 * name, and hands all five to KSecure.fnSendTwoFactorInfo. onPostExecute then calls onOTPGenerated
 * on the context, which must implement OTPGenerateCallbacks.
 */
package com.telnobex.galaxkeyandroid.Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

public class task_2FAOTP_Generator extends AsyncTask<String,Void,String> {

    String DEBUG_STRING = this.getClass().getName();

    Context mContext;
    private OTPGenerateCallbacks mCallbacks;

	/**
	 * Callback {@link OTPGenerateCallbacks} used to capture events from this AsyncTask.
	 */
    public interface OTPGenerateCallbacks {
        void onOTPGenerated();
    }

    public task_2FAOTP_Generator(Context context){
        this.mContext=context;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }



    @Override
    protected String doInBackground(String... param) {
        try {
            // Parameters are positional: index 0 is service, 1 is account and 2 is key. Fewer than
            // three throws inside the try, and that exception is only logged.
            String service = param[0];
            String account = param[1];
            String key = param[2];
            String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The model comes first, then the manufacturer, separated by a single space.
            String deviceName = Build.MODEL + " " + Build.MANUFACTURER;

            KSecure sec = new KSecure(mContext);
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": "+"Service= "+service);
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": "+"Account= "+account);
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": "+"Device Id= "+deviceId);
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": "+"Device Name= "+deviceName);
            sec.fnSendTwoFactorInfo(service, account, key, deviceId, deviceName);

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING,ex);

        }
        // Always null, so the callback cannot tell whether the send succeeded.
        return null;
    }


    @Override
    protected void onPostExecute(final String file) {
        super.onPostExecute(file);
        // A context that does not implement OTPGenerateCallbacks throws ClassCastException here.
        // The else branch runs only when mContext itself is null.
        mCallbacks = (OTPGenerateCallbacks)mContext;
        if(mCallbacks!=null) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "mCallbacks.onOTPGenerated() called");
            mCallbacks.onOTPGenerated();
        }else{
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "mCallbacks null found for calling mCallbacks.onOTPGenerated()");
        }
    }
}
