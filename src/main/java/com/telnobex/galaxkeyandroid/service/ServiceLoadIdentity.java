/*
 * Runs one background pass that can reload the signed-in identity and public keys, then retries
 * queued uploads: first to S3 buckets, from rows in the upload database, and then to the
 * appliance, from the pending-file list kept by AccountSecurityManager. onStartCommand starts a
 * LoadIdentityTask on the thread pool unless one is still running. The task's onPreExecute sets
 * the "isServiceRunning" flag in the PREFS_NAME shared preferences, and its onPostExecute clears
 * the flag and stops the service. While the task works, it broadcasts an ACTION_MAIN intent
 * carrying the remaining pending count under extraCountKey: once with the starting total, again
 * after each entry that leaves the appliance queue or completes to S3, and once more after a fresh
 * recount at the end.
 */
package com.telnobex.galaxkeyandroid.service;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUpload;
import com.telnobex.galaxkeyandroid.core.LocalAccount;
import com.telnobex.galaxkeyandroid.core.TelnobexSession;
import com.telnobex.galaxkeyandroid.core.AppLog;
import com.telnobex.galaxkeyandroid.model.PendingFile;
import com.telnobex.galaxkeyandroid.database.UploadDatabase;
import com.telnobex.galaxkeyandroid.database.AccountSecurityManager;

import de.greenrobot.dao.AbstractDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A started, unbound service; onStartCommand returns START_STICKY on every path, so the system may
 * recreate it after killing the process.
 */
public class ServiceLoadIdentity extends Service {

    public ServiceLoadIdentity() 
    {
    }

    Context appContext;
    /**
     * The runtime class name, used as a prefix on every log line from this service and its task.
     */
    String logTag = this.getClass().getName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cancel(true) marks the task cancelled and interrupts its thread. AsyncTask then skips
        // onPostExecute, so the "isServiceRunning" flag keeps the value onPreExecute gave it.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        super.onStartCommand(intent, flags, startId);
        // doInBackground uses appContext for TelnobexSession, TransferUtility and exception
        // logging, so it must be set before the task is created.
        appContext = getApplicationContext();
        try {
            // A pass is already running and will handle every pending file.
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                return START_STICKY;
            }
            // The flag is reset only when a new pass is about to start; the early return above
            // leaves it as the running pass set it.
            ServiceLoadIdentity.keysFetched=false;
            //login
            Bundle extras = intent.getExtras();
            // With START_STICKY the system may redeliver a null intent. The resulting
            // NullPointerException is caught below and logged, and no task starts.
            String LoginId = extras.getString("LoginId");
            String Password = extras.getString("Password");
            // Defaults to true when the extra is absent. False skips identity loading and the key
            // fetch and goes straight to the upload queues.
            boolean identityRefresh=extras.getBoolean("identityRefresh",true);

            loadTask = new LoadIdentityTask(LoginId, Password,identityRefresh);
            // Runs on the shared thread pool instead of the default serial executor, so it does
            // not queue behind other AsyncTasks. A start that arrives while a task is still
            // running is ignored, and the running task is cancelled in onDestroy.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);

        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.logException(appContext, logTag, ex);
        }

        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;

    }

    /**
     * Holds the latest task, so that a later start can check whether it is still running and
     * onDestroy can cancel it.
     */
    LoadIdentityTask loadTask;

    /**
     * The String params are unused, and doInBackground returns "" on every path.
     */
    class LoadIdentityTask extends AsyncTask<String, Integer, String> {

        public LoadIdentityTask(String loginId, String password, boolean identityRefresh) {
            this.loginId = loginId;
            this.password = password;
            refreshIdentity=identityRefresh;
        }
        public  ProgressDialog progressDialog=null;
        String loginId = "";
        String password = "";
        boolean refreshIdentity=true;
        /**
         * A running total of cloud rows plus appliance entries still queued; it is re-broadcast
         * after each change.
         */
        int pendingCount = 0;
        Intent  broadCastIntent;
        @Override
        protected String doInBackground(String... params) {


            try {
                if(refreshIdentity) {

                    /*
                    Load main LocalAccount in background
                     */
                    AppLog.log(logTag + ": Starting background service task that tries to upload any failed files");

                    // This cast requires the application class to be TelnobexApp, or a
                    // ClassCastException is caught by the outer handler.
                    TelnobexApp localApplication = (TelnobexApp) getApplicationContext();
                    String dummyIdentity = "";
                    // The identity id comes from the current account when it has a non-empty one.
                    // Otherwise it comes from a session lookup by login id.
                    if (TelnobexApp.currentAccount != null)
                        if (!TextUtils.isEmpty(TelnobexApp.currentAccount.getIdentityId()))
                            dummyIdentity = TelnobexApp.currentAccount.getIdentityId();
                    if (TextUtils.isEmpty(dummyIdentity)) {

                        TelnobexSession telnobexSession = new TelnobexSession(appContext);
                        dummyIdentity = telnobexSession.getIdentityForLogin(loginId);//fall back to the identity looked up by login id
                    }


                    // A non-empty result is treated as a failure and only logged; null or empty
                    // counts as success.
                    String r = TelnobexApp.identityManager.loadIdentity(loginId, dummyIdentity);

                    String loadedAlias = "";

                    if (r != null && r.length() > 0) {
                            AppLog.log(logTag + ": Result-" + r);
                            //failed to load the selected identity
                        } else {
                            // determine what identity was loaded successfully

                            for (LocalAccount la : TelnobexApp.identityManager.getAccounts()) {
                                // The first account whose login id or alias equals loginId,
                                // ignoring case, becomes currentAccount. If none matches,
                                // currentAccount is unchanged and loadedAlias stays "".
                                if (la.getLoginId().equalsIgnoreCase(loginId) || la.getAlias().equalsIgnoreCase(loginId)) {
                                    TelnobexApp.currentAccount = la;
                                    loadedAlias = la.getAlias();
                                    break;
                                }
                            }

                            // The list is rebuilt with every account that shares the matched
                            // alias. For example, two accounts with alias "work" are both added.
                            // If nothing matched, only accounts with an empty alias qualify.
                            localApplication.loadedAccounts.clear();
                            for (LocalAccount la : TelnobexApp.identityManager.getAccounts()) {

                                if (la.getAlias().equalsIgnoreCase(loadedAlias)) {
                                    localApplication.loadedAccounts.add(la);
                                }
                            }


                        }

                    // A return of 0 is logged as success, but keysFetched becomes true whether or
                    // not the fetch succeeded.
                    if (TelnobexApp.identityManager.fetchPublicKeys() == 0)
                        AppLog.log(logTag + ": Got the public keys");
                    else
                        AppLog.log(logTag + ": Problem fetching public keys");
                    keysFetched = true;
                }
                /*
                Here goes the upload functionality
                 */


                c.c.a.h_2 cryptoHelper = new c.c.a.h_2();
                // The cloud queue is read once, up front. Rows are later deleted through the same
                // dao while the list in memory stays unchanged.
                UploadDatabase db = UploadDatabase.getInstance(getApplicationContext());
                AbstractDao dao = db.getAwsFilesToUploadDao();
                List<AwsFilesToUpload> data = dao.queryBuilder().list();
                AccountSecurityManager accountSecurityManager = new AccountSecurityManager(getApplicationContext());
                /*
                Retrieving the pending appliance files
                 */
                ArrayList<PendingFile> pendingFileArrayList = accountSecurityManager.getPendingFiles();
                // For example, 3 cloud rows and 2 appliance entries give a starting count of 5,
                // which is broadcast right away.
                int appPendingSize = pendingFileArrayList.size();
                pendingCount = data.size()+ appPendingSize;

                AppLog.log(logTag + ": Pending files of cloud: " + data.size());
                AppLog.log(logTag + ": Pending files of appliance: " +appPendingSize );
                AppLog.log(logTag + ": Total pending file(s) cloud and appliance" + " in background: " + pendingCount);

                // An implicit ACTION_MAIN broadcast; receivers read the count from the
                // extraCountKey extra.
                broadCastIntent = new Intent(Intent.ACTION_MAIN);
                broadCastIntent.putExtra(extraCountKey, pendingCount);
                sendBroadcast(broadCastIntent);
                // The list is walked from its last element to its first.
                for (int i = data.size() - 1; i >= 0; i--) {
                    AwsFilesToUpload file = data.get(i);
                    String awsLoginId = file.getAwsLoginId();
                    String awsLoginPsssword = file.getAwsPassword();
                    String bucketName = file.getBucketName();
                    String objectKey = file.getKey();
                    String filePath = file.getLocationOnDisc();
                    final File fileToUpload = new File(filePath);
                    if(fileToUpload.exists()) {
                        // Each stored credential goes through j.c.a.a_2.c and then cryptoHelper.b
                        // with the fixed string. The resulting bytes become Strings in the
                        // platform default charset and are used as the S3 key pair.
                        byte[] decryptedAwsLoginIdBytes=cryptoHelper.b(j.c.a.a_2.c(awsLoginId),"REPLACE_WITH_KEY");
                        byte[] decryptedAwsPasswordBytes=cryptoHelper.b(j.c.a.a_2.c(awsLoginPsssword),"REPLACE_WITH_KEY");
                        /*
                        Converting bytes into string
                         */
                        String decryptedAwsLoginId=new String(decryptedAwsLoginIdBytes);
                        String decryptedAwsPassword=new String(decryptedAwsPasswordBytes);
                        BasicAWSCredentials credentials = new BasicAWSCredentials(decryptedAwsLoginId, decryptedAwsPassword);
                        TransferUtility transferUtility;
                        // A new client and TransferUtility are built for each row, because each
                        // row carries its own credentials.
                        AmazonS3Client s3Client = new AmazonS3Client(credentials);

                        Context context = appContext.getApplicationContext();
                        transferUtility = new TransferUtility(s3Client, context);
                        // TransferUtility runs the upload on its own. The loop below keeps this
                        // task on the current file until the observer reports a state that ends
                        // it.
                        TransferObserver transferObserver = transferUtility.upload(bucketName,
                                objectKey, fileToUpload);
                        transferObserver.refresh();
                        // Polls every 500 ms and has no time limit of its own. Only COMPLETED
                        // removes the file and its row. CANCELED, FAILED, PENDING_CANCEL,
                        // PENDING_NETWORK_DISCONNECT, WAITING_FOR_NETWORK and PAUSED leave both in
                        // place for the next run, and any other state keeps polling.
                        while (true) {

                            transferObserver.refresh();
                            if (transferObserver.getState() == TransferState.CANCELED) {
                                break;
                            } else if (transferObserver.getState() == TransferState.COMPLETED) {
                                AppLog.log(logTag + " File upload done, deleting file: " + fileToUpload.getName());
                                if (fileToUpload.delete()) {
                                    AppLog.log(logTag + ": File deleted");

                                }
                                // The row is removed only after COMPLETED, and the count drops,
                                // for example from 5 to 4, before it is re-broadcast.
                                dao.delete(file);
                                pendingCount--;
                                broadCastIntent = new Intent(Intent.ACTION_MAIN);
                                broadCastIntent.putExtra(extraCountKey, pendingCount);
                                sendBroadcast(broadCastIntent);

                                break;
                            } else if (transferObserver.getState() == TransferState.FAILED) {
                                break;
                            } else if (transferObserver.getState() == TransferState.PENDING_CANCEL) {
                                break;
                            } else if (transferObserver.getState() == TransferState.PENDING_NETWORK_DISCONNECT
                                    || transferObserver.getState() == TransferState.WAITING_FOR_NETWORK
                                    || transferObserver.getState() == TransferState.PAUSED) {
                                break;

                            }
                            try {
                                // The pause between state checks. An interrupt is printed and
                                // polling goes on.
                                Thread.sleep(500);

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        // A row whose local file is missing is dropped after the session is
                        // cleared. pendingCount is not decremented here, so only the final recount
                        // reflects the drop.
                        AppLog.log(logTag + " File not found at path: " + fileToUpload.getAbsolutePath());
                        UploadDatabase uploadDatabase = UploadDatabase.getInstance(getApplicationContext());
                        uploadDatabase.clearSession();
                        dao.delete(file);//delete the file from the database
                    }
                }

                /*
                Uploading to appliance

                 */
                TelnobexSession telnobexSession = new TelnobexSession(getApplicationContext());
                // Declared outside the loop and reset to false for each entry, so only entries
                // marked geofenced are sent as geofenced.
                boolean isGeoFenced = false;
                // The appliance entries are processed in list order, after all cloud rows.
                for(int i=0;i<pendingFileArrayList.size();i++){
                    PendingFile pendingFile = pendingFileArrayList.get(i);
                    String fileMetaData = pendingFile.getMetaData();
                    String fileFullPath =   pendingFile.getFilePath();
                    String pendingFileid =  pendingFile.getId();
                    String isGeoFencedTemp = "";
                    isGeoFenced = false;

                    isGeoFencedTemp =pendingFile.getGeoFenced();
                    AppLog.log(logTag + ": Upload pending file geofenced status is = "+isGeoFencedTemp);


                    // Null, empty, or any value other than "true" (case ignored) leaves the flag
                    // false.
                    if (!TextUtils.isEmpty(isGeoFencedTemp)) {
                        if (Boolean.parseBoolean(isGeoFencedTemp)) {
                            isGeoFenced = Boolean.parseBoolean(isGeoFencedTemp);
                        }
                    }

                    File fileToUpload = new File(fileFullPath);
                    if(fileToUpload.exists()) {

                    // Only the exact string "success" counts as uploaded. Null becomes "" so the
                    // equals check cannot throw, and any other result leaves the file and its
                    // entry for a later run.
                    String localResult  = telnobexSession.uploadPendingFile(fileFullPath,fileMetaData,getApplicationContext(),pendingFileid,isGeoFenced);
                       if (localResult == null) {

                            localResult = "";
                        }
                        /*
                        Deleting file which is uploaded to app
                         */
                        if (localResult.equals("success")) {
                            if (fileToUpload.exists()) {
                                if (fileToUpload.delete()) {
                                    AppLog.log(logTag + ": File deleted");
                                }
                            }
                            //deleting the pending file entry
                            accountSecurityManager.deletePendingFile(fileMetaData, fileFullPath,pendingFileid);
                            pendingCount--;

                            broadCastIntent = new Intent(Intent.ACTION_MAIN);
                            broadCastIntent.putExtra(extraCountKey, pendingCount);
                            sendBroadcast(broadCastIntent);
                        }

                    }else{
                        //File not found, drop the pending file entry
                        accountSecurityManager.deletePendingFile(fileMetaData, fileFullPath,pendingFileid);
                        pendingCount--;

                        broadCastIntent = new Intent(Intent.ACTION_MAIN);
                        broadCastIntent.putExtra(extraCountKey, pendingCount);
                        sendBroadcast(broadCastIntent);
                    }
                }

                //Recount the pending cloud and appliance files so the broadcast count is accurate
                UploadDatabase uploadDatabase = UploadDatabase.getInstance(getApplicationContext());
                // The cloud table is queried again because rows were deleted during the loop. The
                // database is closed once this read is done.
                AbstractDao awsFileDao = uploadDatabase.getAwsFilesToUploadDao();
                List<AwsFilesToUpload> dataCloudFiles = awsFileDao.queryBuilder().list();
                uploadDatabase.close();
                //clear the in-memory list

                pendingFileArrayList.clear();
                // The appliance count is re-read from storage rather than taken from the in-memory
                // list. For example, 2 failed cloud rows and 1 remaining appliance entry give a
                // final broadcast of 3.
                int appliancePendingSize = accountSecurityManager.getPendingFiles().size();
                pendingCount = appliancePendingSize+ dataCloudFiles.size();//updated list from database
                broadCastIntent = new Intent(Intent.ACTION_MAIN);
                broadCastIntent.putExtra(extraCountKey, pendingCount);
                sendBroadcast(broadCastIntent);


            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.logException(appContext, logTag, ex);
            }
            // Exceptions are logged and swallowed, so onPostExecute still runs, clears the flag
            // and stops the service.
            return "";
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            AppLog.log(logTag + ": Background Service execution completes here");

            // The service stops itself through an explicit intent for its own class; the running
            // flag is cleared afterwards.
            Intent intent = new Intent(appContext, ServiceLoadIdentity.class);
            stopService(intent);
            try{
                /*
                Mark the service as no longer running
                 */
                prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
                prefsEditor = prefs.edit();
                prefsEditor.putBoolean("isServiceRunning",false);//service stops
                // commit writes synchronously on the main thread, so the flag is stored before
                // this method returns.
                prefsEditor.commit();

            }catch(Exception ex){
                ex.printStackTrace();
            }


        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // This runs on the main thread before doInBackground, so the flag reads true for the
            // whole pass.
            prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("isServiceRunning",true);//service starts
            prefsEditor.commit();
        }


    }

    /**
     * Static, so other classes can read it; onStartCommand resets it, and doInBackground sets it
     * after the key fetch.
     */
    public static boolean keysFetched = false;
    public static String PREFS_NAME ="ServiceLoadIdentity";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * The extra name under which every count broadcast carries pendingCount.
     */
    public  static String extraCountKey = "COUNT";

}
