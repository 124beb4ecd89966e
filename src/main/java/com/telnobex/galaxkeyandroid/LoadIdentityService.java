/*
 * Logs in to load the user's secured identities, refreshes public keys, then retries S3 uploads
 * queued in a local GreenDAO table. onStartCommand takes the LoginId and Password extras and
 * passes them to a background task, so no network or disk work runs on the main thread. The task
 * first updates the application's current identity and its list of logged-in identities. It then
 * decrypts each queued row's stored credentials, uploads the row's file, and removes both file and
 * row once the transfer is complete. onPostExecute stops the service.
 */
package com.telnobex.galaxkeyandroid;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUpload;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUploadDao;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoSession;

import telnobex.KIdentity;
import telnobex.KSecure;
import telnobex.LoggerTelnobex;

import java.io.File;
import java.util.List;

import org.kobjects.base64.Base64;

public class LoadIdentityService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Prefix added to every log line from this service.
     */
    private static String DEBUG_STRING = "LoadIdentityService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            // A missing intent or missing extras throws here; the exception is logged and no task
            // starts, so nothing in this class calls stopSelf.
            Bundle input = intent.getExtras();
            String strLoginId = input.getString("LoginId");
            String strPassword = input.getString("Password");
            BackGroundTask mTask = new BackGroundTask(strLoginId, strPassword);

            // From API 11 the task runs on the shared thread pool instead of the serial default
            // executor, so it does not wait behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                mTask.execute();
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
        // Returns 0 on every path, including after a logged failure.
        return 0;
    }

    /**
     * Holds the login id and password taken from the start intent; doInBackground reads these
     * fields and not its varargs.
     */
    class BackGroundTask extends AsyncTask<String, Integer, String> {
        String strLoginId;
        String strPassword;

        /**
         * Leaves both credentials null.
         */
        public BackGroundTask() {
        }

        public BackGroundTask(String strLoginId, String strPassword) {
            this.strLoginId = strLoginId;
            this.strPassword = strPassword;
        }

        protected String doInBackground(String... arrParams) {
            try {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Starting background service task that tries to upload any failed files");

                TelnobexApp app = (TelnobexApp) getApplicationContext();
                // Needs mCurrentSelectedIdentity to be set already, because its service point is
                // read before any new identity is chosen; a null or empty result is treated as the
                // success path below.
                String strResult = app.mObjGxk.loadSecuredIdentities(strLoginId, strPassword, app.mCurrentSelectedIdentity.getServicePoint());

                //Check if this user has Secured Identities
                if (strResult == null || strResult.length() <= 0) {
                    // If no identity matches, this stays empty and the next loop collects only
                    // identities whose username is blank.
                    String strSelectedName = "";
                    for (KIdentity idSelected : app.mObjGxk.getIdentities()) {
                        if (idSelected.getEmailId().equalsIgnoreCase(strLoginId) || idSelected.getUsername().equalsIgnoreCase(strLoginId)) {
                            app.mCurrentSelectedIdentity = idSelected;
                            strSelectedName = idSelected.getUsername();
                            break;
                        }
                    }
                    // Cleared first so the list holds only the matched username's identities.
                    app.mListUserLoggedInIdentities.clear();
                    for (KIdentity idSelected : app.mObjGxk.getIdentities()) {
                        if (idSelected.getUsername().equalsIgnoreCase(strSelectedName)) {
                            app.mListUserLoggedInIdentities.add(idSelected);
                        }
                    }
                } else {
                    // A non-empty result is logged only, and the current identity and list are
                    // left as they were.
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Result-" + strResult);
                }
                /* Fetch the public keys of all the users available. */
                int nResult = app.mObjGxk.getAllPublicIdentities();
                // 0 means the keys were fetched; a failure is logged and the upload retry still
                // runs.
                if (nResult == 0) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got the public keys");
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Problem fetching public keys");
                }

                DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
                        LoadIdentityService.this, "telnobexGSS.db", null);
                SQLiteDatabase db = helper.getWritableDatabase();
                DaoMaster daoMaster = new DaoMaster(db);
                DaoSession daoSession = daoMaster.newSession();
                AwsFilesToUploadDao awsFilesUploadDao = daoSession.getAwsFilesToUploadDao();
                KSecure secure = new KSecure(AuthenticationMailwriter.mContext);
                // Every queued row is retried on each run, not only rows for this login.
                List<AwsFilesToUpload> listAllColumns = awsFilesUploadDao.queryBuilder().list();
                for (int i = 0; i < listAllColumns.size(); i++) {
                    AwsFilesToUpload objFileToUpload = listAllColumns.get(i);

                    String strAwsLogin = objFileToUpload.getAwsLoginId();
                    String strAwsPassword = objFileToUpload.getAwsPassword();
                    String strBucket = objFileToUpload.getBucketName();
                    String strKey = objFileToUpload.getKey();
                    String strFileLocation = objFileToUpload.getLocationOnDisc();
                    File file = new File(strFileLocation);

                    // Stored values are AES-encrypted and then Base64-encoded, so decoding happens
                    // before decryption.
                    String strDecryptAWSLoginid = new String(secure.AESDecrypt(Base64.decode(strAwsLogin), "AES_KEY_PLACEHOLDER"));
                    String strDecryptAWSPassword = new String(secure.AESDecrypt(Base64.decode(strAwsPassword), "AES_KEY_PLACEHOLDER"));

                    AWSCredentials credentials = new BasicAWSCredentials(strDecryptAWSLoginid, strDecryptAWSPassword);
                    // Each row builds its own client and transfer manager from that row's
                    // credentials.
                    AmazonS3Client s3client = new AmazonS3Client(credentials);
                    TransferManager tansfermanager = new TransferManager(s3client);

                    Upload upload = tansfermanager.upload(strBucket, strKey, file);
                    // Wait until the upload has finished
                    while (upload.isDone() == false) {

                    }
                    // The loop above spins until the transfer ends; only a full 100% transfer
                    // deletes the local file and the row, otherwise both stay for the next run. An
                    // exception on any row skips every later row, since the catch is outside the
                    // loop.
                    if (upload.getProgress().getPercentTransfered() == 100) {
                        file.delete();
                        awsFilesUploadDao.delete(objFileToUpload);
                    }

                }

            } catch (Exception e) {
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
            }
            return "";
        }

        protected void onPostExecute(String strParameter) {
            super.onPostExecute(strParameter);
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Background Service execution completes here");
            // Runs on the main thread after doInBackground returns, even when it logged an
            // exception.
            stopSelf();
        }
    }
}
