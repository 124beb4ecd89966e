/*
 * Lists one level of an S3 bucket in the background and hands the result to a TaskCallback as
 * GreenDAO File entries. onCreate starts TelnobexSecure. Its doInBackground builds an S3 client
 * from the given key pair, selects a region by name and applies the endpoint through ServicePoint.
 * It then normalizes the prefix and issues one delimited listing. Common prefixes become directory
 * entries and objects become file entries; objects whose key contains '#' are downloaded and read
 * to decide whether they stand for folders. onPostExecute reports through runWhenReady, which
 * queues results until onResume while the fragment has no view or host.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.File;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("ValidFragment")
public class AWSWrapperFragment extends Fragment {
    /**
     * Receives every stripped key seen in the listing, including ones left out of the GSS file
     * list such as '~lm' and groups.dat entries.
     */
    List<String> mlistOfKeys;
    /**
     * doInBackground rewrites mstrPrefix in place (leading '/' dropped, trailing '/' added), so
     * stripPrefix and the marker download use the normalized form.
     */
    String mstrBucketName,mstrPrefix,mstrDelimiter,mStrAwsLoginName,mStrAwsPassword,mStrRegionName;
    Context mContext;
    String DEBUG_STRING = getClass().getName();
    /**
     * mBReady starts false and becomes true in onAttach, onCreate and onResume; it is false again
     * after onDestroyView and onDetach.
     */
    boolean mBReady = false, mBShowProgress = false;
    List<Runnable> mListPendingCallBacks = new LinkedList<Runnable>();

    private TelnobexSecure mObjTelnobexSecure;
    /**
     * Supplied by the constructor, cleared in onDetach, and replaced through setTaskCallback by a
     * recreated host.
     */
    private TaskCallback mTaskCallback;

    public interface TaskCallback {
        void onNetworkError(String errorMessage);

        void onGetList(List<File> fileList);
    }

    public AWSWrapperFragment() {
    }

    /**
     * The context passed here serves for logging and for the private GSS directory that receives
     * marker-file downloads.
     */
    @SuppressLint("ValidFragment")
    public AWSWrapperFragment(String strBucketName, String strPreFix, String strDelimit, String strAwsLoginName, String strAwsPassword,String mStrRegionName, Context context, boolean bShowProgress, TaskCallback iCallBack) {
        mContext = context;
        mstrBucketName=strBucketName;
        mstrPrefix=strPreFix;
        mstrDelimiter=strDelimit;
        mStrAwsLoginName=strAwsLoginName;
        mStrAwsPassword=strAwsPassword;
        this.mStrRegionName=mStrRegionName;
        mBShowProgress = bShowProgress;
        mTaskCallback = iCallBack;
    }

    /**
     * Points the result at the host re-created by a configuration change; onDetach cleared the
     * old one.
     */
    public void setTaskCallback(TaskCallback iCallBack) {
        mTaskCallback = iCallBack;
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            super.onAttach(activity);
            mBReady = true;
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        mBReady = true;
        // Started once in onCreate; with the instance retained, a recreated activity gets this
        // same running task.
        mObjTelnobexSecure = new TelnobexSecure();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mObjTelnobexSecure.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mObjTelnobexSecure.execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }

    }

    public void runWhenReady(Runnable r) {
        // Exceptions are logged and not rethrown, so a result that fails to post is lost rather
        // than queued.
        try {
            if (mBReady) {
                getActivity().runOnUiThread(r);
            } else {
                mListPendingCallBacks.add(r);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
    }

    @Override
    public void onResume() {
        try {
            mBReady = true;
            // The count is fixed before the loop and the head is removed each pass, so queued
            // results run oldest first.
            for (int i = mListPendingCallBacks.size(); i > 0; i--) {
                getActivity().runOnUiThread(mListPendingCallBacks.remove(0));
            }
            super.onResume();
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Cancelled only when the activity is not merely changing configuration, so the
            // listing survives a rotation.
            if (mObjTelnobexSecure != null && !getActivity().isChangingConfigurations()) {
                mObjTelnobexSecure.cancel(true);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
        try {
            mBReady = false;
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
        super.onDestroyView();
    }

    /**
     * Example: with prefix "docs/", key "docs/a.txt" becomes "a.txt"; keys without the prefix, or
     * a null prefix, leave the key unchanged.
     */
    private String stripPrefix(String key) {
        return mstrPrefix != null && key.startsWith(mstrPrefix) ? key.substring(mstrPrefix.length()) : key;
    }

    @Override
    public void onDetach() {
        try {
            super.onDetach();
            mBReady = false;
            mTaskCallback = null;
        } catch (Exception exception) {
            exception.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
        }
    }

    public class TelnobexSecure extends AsyncTask<Void, Integer, String> {

        private SQLiteDatabase db;
        AmazonClientException amazonException;
        List<File> mlistGssFiles;

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
            } catch (Exception exception) {
                exception.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                super.onProgressUpdate(progress);

            } catch (Exception exception) {
                exception.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
            }

        }

        @Override
        protected String doInBackground(final Void... params) {
            try {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting Folders and Files for GSS");
                publishProgress(0);
                ObjectListing objectListing = null;
                BasicAWSCredentials credentials = new BasicAWSCredentials(mStrAwsLoginName, mStrAwsPassword);
                AmazonS3Client mS3Client = new AmazonS3Client(credentials);
                try {
                    // Region enum names lose their hyphens before matching, so "us-east-1" matches
                    // a name of "useast1" in any case; with no match the client keeps its default
                    // region, and a null region name throws an exception here that is caught and
                    // logged.
                    Regions allRegion[]=Regions.values();
                    for(Regions r:allRegion){
                        String region=r.getName();
                        region=region.replace("-","");
                        if(region.equals(mStrRegionName.toLowerCase())){
                            mS3Client.setRegion(Region.getRegion(r));
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                }
                com.telnobex.galaxkeyandroid.Telnobex.ServicePoint.fnApplyS3Endpoint(mS3Client);
                // Example: "/docs" becomes "docs/" so only keys inside that folder are listed; an
                // empty prefix stays empty and lists the bucket root.
                if (mstrPrefix != null) {
                    if (!mstrPrefix.isEmpty() && mstrPrefix.charAt(0) == '/') {
                        mstrPrefix = mstrPrefix.substring(1);

                    }
                    if (!mstrPrefix.isEmpty() && mstrPrefix.charAt(mstrPrefix.length() - 1) != '/') {
                        mstrPrefix = mstrPrefix.concat("/");
                    }

                }
                // One request returns a single page of results, up to S3's limit of 1000 keys;
                // with a delimiter, deeper keys are folded into common prefixes.
                objectListing = mS3Client.listObjects(new ListObjectsRequest().withBucketName(mstrBucketName).withPrefix(mstrPrefix).withDelimiter(mstrDelimiter));

                mlistGssFiles = new ArrayList<>();
                mlistOfKeys = new ArrayList<String>();
                List<S3ObjectSummary> summaries = objectListing.getObjectSummaries();
                // Each common prefix becomes a directory entry whose path keeps its trailing
                // delimiter, e.g. "docs/sub/" becomes "sub/".
                for (int i = 0; i < objectListing.getCommonPrefixes().size(); i++) {
                    try {
                        String key = stripPrefix(objectListing.getCommonPrefixes().get(i));
                        mlistOfKeys.add(key);
                        File gsfileDir = new File();
                        gsfileDir.setPath(key);
                        gsfileDir.setIsDirectory(true);
                        mlistGssFiles.add(gsfileDir);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                    }

                }
                for (int i = 0; i < summaries.size(); i++) {
                    String str = stripPrefix(summaries.get(i).getKey());
                    // A key that strips to empty is the prefix's own placeholder object and is
                    // skipped.
                    if (str.isEmpty()) {

                    } else {
                        try {
                            mlistOfKeys.add(str);
                            File gsFile = new File();
                            gsFile.setPath(str);
                            gsFile.setIsDirectory(false);
                            gsFile.setSize(summaries.get(i).getSize());
                            String date = "";

                            try {
                                // The date is formatted in the device's default time zone; if
                                // formatting fails, the entry gets an empty date.
                                SimpleDateFormat simpleDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                date = simpleDate.format(summaries.get(i).getLastModified());
                            } catch (Exception e) {
                                e.printStackTrace();
                                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                            }

                            gsFile.setlastModified(date);
                            // A '#' key is a marker object. It is downloaded to the fixed file
                            // GSS/Temp, overwritten on each download, and the thread waits until
                            // the transfer is done.
                            if (str.contains("#")) {
                                // Download the marker file to decide whether it stands for a folder
                                java.io.File file = mContext.getDir("GSS", Context.MODE_PRIVATE);
                                file = new java.io.File(file, "Temp");
                                TransferManager transferManager = new TransferManager(mS3Client);
                                Download xfer = transferManager.download(mstrBucketName, mstrPrefix + str, file);
                                while (!xfer.isDone()) ;

                                String folderName = null;
                                // folderName is the first segment of the normalized prefix, e.g.
                                // "docs/sub/" gives "docs".
                                String []separtedURL=mstrPrefix.toString().split("/");
                                if(separtedURL.length>0){
                                	folderName = separtedURL[0];
                                }
                                String strFSKMResult[] = readFile(file.getPath());
                                // The entry is kept as a directory when the file cannot be read,
                                // has fewer than four lines, or has a fourth line containing
                                // folderName; otherwise continue drops it from the list.
                                if (strFSKMResult == null || strFSKMResult.length < 4 || strFSKMResult[3].contains(folderName)) {
                                    file.delete();
                                    gsFile.setIsDirectory(true);
                                } else {
                                    continue;
                                }
                            }
                            // Paths containing "~lm" or "groups.dat" are kept out of the returned
                            // list though they stay in mlistOfKeys.
                            if (gsFile.getPath().contains("~lm") || gsFile.getPath().contains("groups.dat")) {
                            } else {
                                mlistGssFiles.add(gsFile);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                        }

                    }

                }
            } catch (AmazonClientException e) {
                // Recorded so onPostExecute chooses the network-error path; mlistGssFiles may then
                // be unset or partly filled.
                amazonException = e;
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
            return "";
        }

        /**
         * Reads the whole file in 1024-byte chunks decoded with the platform charset and splits it
         * on '\n'; returns null on any read error.
         */
        String[] readFile(String strFilePath) {
            try {
                FileInputStream fileInputStream = new FileInputStream(strFilePath);
                StringBuffer stringBuffer = new StringBuffer("");
                byte[] buffer = new byte[1024];
                int read;
                while ((read = fileInputStream.read(buffer)) != -1) {
                    stringBuffer.append(new String(buffer, 0, read));
                }
                String body = stringBuffer.toString();
                String result[] = body.split("\n");
                return result;
            } catch (Exception exception) {
                exception.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, exception);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String _stringResult) {
            // mTaskCallback has no null check here, so a result queued after detach relies on the
            // new host calling setTaskCallback before onResume drains the queue.
            AWSWrapperFragment.this.runWhenReady(new Runnable() {

                @Override
                public void run() {
                    if (amazonException != null) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": amazonException: " + amazonException.getMessage());
                        mTaskCallback.onNetworkError(amazonException.getMessage());
                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully got GSS files and folders");
                        mTaskCallback.onGetList(mlistGssFiles);
                    }

                }
            });
        }


    }
}
