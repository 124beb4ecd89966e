/*
 * Starts a background service that looks up a user's login details from a one-time token and
 * reports the outcome by broadcast. startActionRetrieveProfile packs the strings into an intent
 * and stores the caller's context in the static mContext. onHandleIntent then runs on the
 * service's worker thread and unpacks the strings. The handler reads mContext, so a request must
 * come through the static starter before the service handles it. The handler brings the app's task
 * forward, asks KSecure for the details, and stores the result in TelnobexApp.bundle. It then
 * sends a "YOTIUSER" broadcast carrying either the email and password or a failure flag with an
 * error text.
 */
package com.telnobex.galaxkeyandroid.yoti;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.TelnobexApp;

import java.util.List;

public class CallbackIntentService extends IntentService {

    private static final String TAG = CallbackIntentService.class.getSimpleName();

    private static final String ACTION_RETRIEVE_PROFILE = "com.yoti.services.handleActionRetrieveProfile";
    private static final String CALLBACK_ROOT_EXTRA = "com.yoti.services.CALLBACK_ROOT_EXTRA";
    private static final String TOKEN_EXTRA = "com.yoti.services.TOKEN_EXTRA";
    private static final String FULL_URL_EXTRA = "com.yoti.services.FULL_URL_EXTRA";
    private static Context mContext;


    public CallbackIntentService() {
        super("CallbackIntentService");
    }

    /**
     * The rootCallBack argument is stored under CALLBACK_ROOT_EXTRA, and onHandleIntent reads it
     * back as callbackEndpoint. iniString travels under FULL_URL_EXTRA.
     */
    public static void startActionRetrieveProfile(Context context, String callbackEndpoint, String rootCallBack, String oneTimeUseToken, String iniString){
        mContext = context;
        Intent callbackIntent = new Intent(context, CallbackIntentService.class);
        callbackIntent.setAction(ACTION_RETRIEVE_PROFILE);
        callbackIntent.putExtra(CALLBACK_ROOT_EXTRA, rootCallBack);
        callbackIntent.putExtra(TOKEN_EXTRA, oneTimeUseToken);
        callbackIntent.putExtra(FULL_URL_EXTRA, iniString);
        context.startService(callbackIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, so no broadcast is sent.
        if(intent != null && ACTION_RETRIEVE_PROFILE.equals(intent.getAction())) {
            String callbackEndpoint = intent.getStringExtra(CALLBACK_ROOT_EXTRA);
            String oneTimeUseToken = intent.getStringExtra(TOKEN_EXTRA);
            String fullURL = intent.getStringExtra(FULL_URL_EXTRA);
            handleActionRetrieveProfile(callbackEndpoint, oneTimeUseToken, fullURL);
        }
    }


    private void handleActionRetrieveProfile(String callbackEndpoint, String oneTimeUseToken, String FullIniString) {

        KSecure ksecure = new KSecure(mContext);
        String message = null;
        // Cleared first so that a reader of TelnobexApp.bundle never sees the result of an earlier
        // request while this one runs.
        TelnobexApp.bundle = null;

        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 10 tasks are fetched. The loop breaks after the first one, so only the first
        // listed task's id is used. With an empty list currentTaskid stays 0.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(10);

        // Bring the first running task back to the front
        int currentTaskid = 0;
        for (ActivityManager.RunningTaskInfo task : taskInfo
        ) {

            ComponentName topActivity = task.topActivity;

            topActivity.getShortClassName();

            currentTaskid = task.id;

            break;
        }

        ActivityManager am2 = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        am2.moveTaskToFront(currentTaskid, ActivityManager.MOVE_TASK_NO_USER_ACTION);

        Bundle bundle=null;
        try {
            SharedPreferences settings = getSharedPreferences("auth", MODE_PRIVATE);
            // When no "authid" was saved under the "auth" preferences, the default is passed on to
            // the lookup.
            String authId = settings.getString("authid", "");


            // If this returns null, the getString call below throws. The catch then makes a fresh
            // Bundle so the failure broadcast still has an "error" value.
            bundle = ksecure.fnYotiUser(mContext, authId, oneTimeUseToken);

            TelnobexApp.bundle = bundle;


            // Success needs both "emailid" and "pwd" to be non-empty. Otherwise the "error" value
            // becomes the message. If that key is absent, message stays null and no failure
            // broadcast is sent.
            if(!TextUtils.isEmpty(bundle.getString("emailid")) && !TextUtils.isEmpty(bundle.getString("pwd"))) {

                Intent intent = new Intent("YOTIUSER");
                intent.putExtra("com.yoti.mobile.android.sdk.EXTRA_RESPONSE", bundle.getString("emailid"));
                intent.putExtra("com.yoti.mobile.android.sdk.EXTRA_RESPONSE_PASS", bundle.getString("pwd"));
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Setting the package limits delivery to receivers inside this application.
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
            }else{
                message = bundle.getString("error");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the exception has no message, message stays null and the failure broadcast below
            // is skipped.
            message = e.getMessage();

            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putString("error", e.getMessage());
        }



        // Here message is non-null only on the failure paths. The error text is re-read from the
        // bundle, which the catch block has filled.
        if (message != null){

            TelnobexApp.bundle = bundle;

            Intent broadcastIntent1 = new Intent("YOTIUSER");
            broadcastIntent1.putExtra("com.yoti.mobile.android.sdk.EXTRA_IS_FAILED", true);
            broadcastIntent1.putExtra("com.yoti.mobile.android.sdk.EXTRA_ERRORMESSAGE", bundle.getString("error"));
            broadcastIntent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            broadcastIntent1.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(broadcastIntent1);

        }

    }
}
