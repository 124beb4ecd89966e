/*
 * Shows one level of a remote storage listing, for either an identity's shared files or a folder's
 * children, with rows cached in a local greenDAO database. onCreate reads the ids, credentials and
 * key prefix from the intent, shows any cached rows, then adds an AWSWrapperFragment under
 * "AWSTag" to fetch the live listing. onGetList matches cached rows to the fetched list by path,
 * deleting and inserting rows, and redraws. Tapping a plain directory opens a new instance of this
 * activity for the longer prefix, while a file or a directory whose path holds "#" goes through
 * fnDownloadFile and the FileDownloadFragment callbacks. onResume and every tap or menu action
 * first check the app's session state.
 */
package com.telnobex.galaxkeyandroid;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Fragments.AWSWrapperFragment;
import com.telnobex.galaxkeyandroid.Fragments.FileDownloadFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoSession;
import com.telnobex.galaxkeyandroid.GreenDAO.File;
import com.telnobex.galaxkeyandroid.GreenDAO.FileDao;
import com.telnobex.galaxkeyandroid.GreenDAO.Identity;
import com.telnobex.galaxkeyandroid.GreenDAO.IdentityDao;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import telnobex.KIdentity;
import telnobex.LoggerTelnobex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Implements the fetch and download fragment callbacks, which arrive here and each remove their
 * own fragment by tag; the four dialog callbacks have empty bodies.
 */
public class ListViewTelnobexSecure extends AppCompatActivity implements AWSWrapperFragment.TaskCallback,MyAlertDilogFragment.AlertDialogCallbacks, FileDownloadFragment.DownloadTaskCallback{

    private final static String DEBUG_STRING = "ListViewTelnobexSecure";
    long nFileId, nId;
    EditText inputSearch;
    Context mContext;
    ListView mListViewForAwsKeys;
    GSSListAdapter customListAdapter;
    FileDownloadFragment mDownload;
    AWSWrapperFragment mAWSWrapper;
    MyAlertDialogFragment mAlert;
    List<File> mListOfFiles;
    /**
     * A non-zero m_nIdentityId selects the identity's shared files and a non-zero
     * m_nParentFolderId selects a folder's children; zero means the extra was absent, because
     * getLong returns 0 then. m_nObjListItemId holds the last tapped item so onResume can reload
     * it.
     */
    long m_nIdentityId = 0, m_nParentFolderId = 0, m_nObjListItemId = 0;
    private File mObjParentFolder;
    File mObjBackItem;
    /**
     * Full key prefix of this level; a child level's prefix is this value plus the tapped item's
     * path.
     */
    String mStrCurrentPrefix = "";
    Cursor cursor;
    String mStrAwsLoginName = "", mStrAwsPassword = "", mStrBucketName = "", mStrSharedBy = "", mStrRegionName = "";
    Tracker mTracker;
    int m_nGxkType;
    private FileDao mObjFileDao;
    private IdentityDao identitydao;
    /**
     * Set only in the identity branch of onCreate; onGetList and onFileDownload check it before
     * mObjParentFolder, so it takes precedence.
     */
    Identity mObjGssOwner;
    File mObjListItem;
    private DaoSession daoSession;
    private SQLiteDatabase db;
    private DaoMaster daoMaster;

    /**
     * Written by getConnection; nothing else in this class reads it.
     */
    boolean isNetwork = true;
    Snackbar snackbar;
    /**
     * Email of the identity selected when the activity was created; onResume compares it with the
     * current selection.
     */
    String lastLoginUser = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_list);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // The selected identity must be set on the application, otherwise the exception is
            // only logged and the rest of setup is skipped.
            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
            lastLoginUser = objSelectedUser.getEmailId();

            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();

            // Opens the same "telnobexGSS.db" database that onGetList reopens before it writes.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "telnobexGSS.db", null);
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            mObjFileDao = daoSession.getFileDao();
            identitydao = daoSession.getIdentityDao();

            Intent intent = getIntent();

            // getExtras() must be non-null here; if it is null, the exception lands in the catch
            // below and the list and the fetch are never set up.
            m_nIdentityId = intent.getExtras().getLong("IdentityId");
            m_nParentFolderId = intent.getExtras().getLong("ParentId");
            mStrAwsLoginName = intent.getStringExtra("AwsLoginName");
            mStrAwsPassword = intent.getStringExtra("AwsPassword");
            mStrBucketName = intent.getStringExtra("BucketName");
            mStrRegionName = intent.getStringExtra("RegionName");
            mStrSharedBy = intent.getStringExtra("SharedBy");

            String mstrPrefix = intent.getExtras().getString("prefix");
            mStrCurrentPrefix = mstrPrefix;
            // Java's split drops trailing empty strings, so "alice/docs/" gives ["alice", "docs"]
            // and the title becomes "docs".
            String[] arrNames = mstrPrefix.split("/");

            // A last segment containing "~GShare" is shown as the localized shared-for-me title
            // instead of its raw name.
            if(arrNames[arrNames.length-1].contains("~GShare")){
                getSupportActionBar().setTitle(getString(R.string.shared_for_me));
            }else{

                getSupportActionBar().setTitle(arrNames[arrNames.length-1]);
            }

            mListViewForAwsKeys = (ListView)findViewById(R.id.listView1);

            // The identity id is tested first, so when both ids are set, the parent folder is
            // ignored.
            if (m_nIdentityId != 0) {
                // The identity is looked up by the Id column through IdentityDao.Properties.Id, and
                // get(0) expects exactly one matching row.
                mObjGssOwner = identitydao.queryBuilder().where(IdentityDao.Properties.Id.eq(m_nIdentityId)).list().get(0);
                mListOfFiles = mObjGssOwner.getSharedFiles();
            }
            else if (m_nParentFolderId != 0)
            {
                mObjParentFolder = mObjFileDao.queryBuilder().where(FileDao.Properties.Id.eq(m_nParentFolderId)).list().get(0);
                mListOfFiles = mObjParentFolder.getFiles();
            }
            // Cached rows are drawn at once, before the network fetch below returns.
            if (mListOfFiles != null && mListOfFiles.size() > 0) {
                fnDisplayKeyList();
            }
            FragmentManager fragmentmanager = getFragmentManager();
            // Looks for a fetch fragment already running under "AWSTag", for example across a
            // configuration change, so that a second one is not started.
            mAWSWrapper = (AWSWrapperFragment) fragmentmanager.findFragmentByTag("AWSTag");
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Fetching GSS files and folders from fragment");
            if (mAWSWrapper == null) {
                // A progress indicator is requested only when there are no cached rows to show
                // meanwhile.
                boolean shouldShowProgress = mListOfFiles.size() <= 0 ? true : false;
                mAWSWrapper = new AWSWrapperFragment(mStrBucketName, mStrCurrentPrefix, "/", mStrAwsLoginName, mStrAwsPassword, mStrRegionName, this, shouldShowProgress);
                // commitAllowingStateLoss lets the add go through even after the activity state
                // has been saved.
                fragmentmanager.beginTransaction().add(mAWSWrapper, "AWSTag").commitAllowingStateLoss();
            }

        } catch (Exception el) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", el);
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        mTracker.setScreenName("GSS");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Sets the local dispatch period to 1 second, so the screen-view hit above is sent soon
        // after this call.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);

        // Registered here and unregistered in onPause, so the receiver lives only while the
        // activity is in the foreground.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Sets the online or offline label straight away rather than waiting for a connectivity
        // broadcast.
        getConnection();

        try {
            // Re-reads the last tapped item so that a locationOnDisk written by onFileDownload is
            // seen on the next tap.
            if (m_nObjListItemId != 0) {
                mObjListItem = mObjFileDao.queryBuilder().where(FileDao.Properties.Id.eq(m_nObjListItemId)).list().get(0);
            }
            // Tapping an item replaces the title with the item's name, so the folder title is
            // restored here when the user comes back.
            String[] arrNames = mStrCurrentPrefix.split("/");

            if(arrNames[arrNames.length-1].contains("~GShare")){
                getSupportActionBar().setTitle(getString(R.string.shared_for_me));
            }else {
                getSupportActionBar().setTitle(arrNames[arrNames.length-1]);
            }
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }

        try {
            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
            // A non-empty last password means the session is still active. If the selected
            // identity changed while this screen was in the background, Telnobex restarts with a
            // cleared task; with no password, the authentication screen opens on top.
            if (app.fnGetLastPasswordUsed().length() > 0) {
                if(!objSelectedUser.getEmailId().equals(lastLoginUser)) {
                    Intent telnobexIntent = new Intent(this, Telnobex.class);
                    telnobexIntent.putExtra("ShowEmailWriter", 0);
                    telnobexIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(telnobexIntent);
                    finish();
                }
            } else {
                Intent authentication = new Intent(ListViewTelnobexSecure.this, AuthenticationMailwriter.class);
                authentication.putExtra("ShowEmailWriter", 4);
                startActivity(authentication);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and that case is only printed.
            unregisterReceiver(mConnReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        try {
            // Saved under keys that onRestoreInstanceState reads back; mStrSharedBy is not among
            // them.
            savedState.putString("currentPath", mStrCurrentPrefix);
            savedState.putLong("IdentityId", m_nIdentityId);
            savedState.putLong("ParentFolderId", m_nParentFolderId);
            savedState.putString("LoginName", mStrAwsLoginName);
            savedState.putString("AWSPassword", mStrAwsPassword);
            savedState.putString("Region", mStrRegionName);
            savedState.putString("BucketName", mStrBucketName);
            savedState.putLong("ListItem", m_nObjListItemId);
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // Redraws from the list loaded in onCreate before the saved fields below are put back.
            if (mListOfFiles != null) {
                fnDisplayKeyList();
            }
            mStrCurrentPrefix = savedInstanceState.getString("currentPath");
            m_nIdentityId = savedInstanceState.getLong("IdentityId");
            m_nParentFolderId = savedInstanceState.getLong("ParentFolderId");
            mStrAwsLoginName = savedInstanceState.getString("LoginName");
            mStrAwsPassword = savedInstanceState.getString("AWSPassword");
            mStrBucketName = savedInstanceState.getString("BucketName");
            mStrRegionName = savedInstanceState.getString("Region");
            m_nObjListItemId = savedInstanceState.getLong("ListItem");
        } catch (Exception el) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", el);
        }
    }
    /**
     * Removes hidden entries, sorts, binds a new adapter and attaches the tap and search
     * listeners. It runs after every change to mListOfFiles, so each call replaces the listeners
     * set by the previous call.
     */
    public void fnDisplayKeyList() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Displaying list");

        // Hide internal entries from the listing
        for (int i = 0; i < mListOfFiles.size(); i++) {
            if (mListOfFiles.get(i).getPath().equals("~lm")) {
                mListOfFiles.remove(i);
                i--;
                continue;
            }
            if(mListOfFiles.get(i).getPath().equals("groups.dat")){
                mListOfFiles.remove(i);
                i--;
                continue;
            }
            if (mListOfFiles.get(i).getPath().equals("Emails/") || mListOfFiles.get(i).getPath().equals("Emails")) {
                mListOfFiles.remove(i);
                i--;
            }
        }
        // Sorting uses the natural ordering of File, so File must be Comparable.
        Collections.sort(mListOfFiles);
        // A new adapter is created only when entries remain; otherwise the empty-list message is
        // shown.
        if (mListOfFiles.size() > 0) {
            TextView textView = (TextView) findViewById(R.id.empty_check);
            textView.setVisibility(View.GONE);
            Collections.sort(mListOfFiles);
            customListAdapter = new GSSListAdapter(ListViewTelnobexSecure.this, mListOfFiles,mStrSharedBy);
            mListViewForAwsKeys.setAdapter(customListAdapter);

        } else {
            TextView textView = (TextView) findViewById(R.id.empty_check);
            textView.setVisibility(View.VISIBLE);
        }

        mListViewForAwsKeys.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TelnobexApp app = ((TelnobexApp) getApplicationContext());
                // Taps are allowed while a last password exists or when the identity's client
                // login timeout is 0; otherwise sessionTimeOut opens authentication.
                if (app.fnGetLastPasswordUsed().length() > 0 || app.mCurrentSelectedIdentity.getLoginTimeoutOnClients() == 0) {

                    // The item is taken from the adapter's own list, so the position matches the
                    // filtered rows on screen, not mListOfFiles.
                    mObjListItem = (File) customListAdapter.mlistofItems.get(position);
                    if(mObjListItem.getPath().equals("~GShare/")){
                        getSupportActionBar().setTitle((mObjListItem.getPath().replace("~GShare/",getString(R.string.shared_for_me))));
                    }else{

                        // Folder paths end in a slash, so "docs/" is shown as "docs".
                        getSupportActionBar().setTitle(mObjListItem.getPath().replace("/", ""));
                    }
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got the keys- " + mObjListItem);
                    if (mObjListItem.getIsDirectory())
                    {
                        // A directory whose path contains "#" is downloaded instead of opened;
                        // onDownloadRedirectionFile is the callback that then opens the new
                        // prefix.
                        if(mObjListItem.getPath().contains("#")){
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Start Downloading Redirection file");
                            m_nObjListItemId = mObjListItem.getId();
                            fnDownloadFile();
                        }
                        else{
                            // For prefix "alice/" and path "docs/", the child gets "alice/docs/".
                            // No IdentityId is passed, so the child takes the parent-folder branch
                            // in onCreate.
                            Intent intent = new Intent(ListViewTelnobexSecure.this, ListViewTelnobexSecure.class);
                            intent.putExtra("ParentId", mObjListItem.getId());
                            intent.putExtra("prefix", mStrCurrentPrefix +mObjListItem.getPath());
                            intent.putExtra("AwsLoginName", mStrAwsLoginName);
                            intent.putExtra("AwsPassword", mStrAwsPassword);
                            intent.putExtra("BucketName", mStrBucketName);
                            intent.putExtra("RegionName", mStrRegionName);
                            startActivity(intent);
                        }


                    } else {
                        // Kept so onResume can re-read this row after the download updates it.
                        m_nObjListItemId = mObjListItem.getId();
                        fnDownloadFile();
                    }
                } else {
                    sessionTimeOut();
                }
            }
        });

        inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                if (ListViewTelnobexSecure.this.customListAdapter == null) return;
                // count < before means characters were deleted; for example, removing one letter
                // gives before 1 and count 0. resetData is then called before the trimmed query is
                // filtered again.
                if (count < before) {
                    ListViewTelnobexSecure.this.customListAdapter.resetData();
                }
                // Filtering runs only while the adapter reports at least one row.
                if (ListViewTelnobexSecure.this.customListAdapter.getCount() > 0) {
                    ListViewTelnobexSecure.this.customListAdapter.getFilter().filter(cs.toString().trim());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // Re-sorts the backing list after each edit and tells the adapter to redraw.
                Collections.sort(mListOfFiles);
                if (customListAdapter != null) customListAdapter.notifyDataSetChanged();

            }
        });
        Collections.sort(mListOfFiles);
        if (customListAdapter != null) customListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onGetList(List<File> listNetworkFiles) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got the list of GSS files and folders successfully ");
        FragmentManager fm = getFragmentManager();
        AWSWrapperFragment gss = (AWSWrapperFragment) fm.findFragmentByTag("AWSTag");
        if (gss != null)
            fm.beginTransaction().remove(gss).commitAllowingStateLoss();

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Storing GSS values in DAO DB");

        // A new DaoSession is created on each result, and the DAO used below belongs to that
        // session.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "telnobexGSS.db", null);
        db = helper.getWritableDatabase();
        daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        mObjFileDao = daoSession.getFileDao();

        boolean bModifiedList = false;

        if (mObjGssOwner != null) {

            ArrayList<File> arrLocalFiles = (ArrayList<File>) mObjGssOwner.getSharedFiles();

            // Loops over a copy because arrLocalFiles is changed inside the loop, which would
            // otherwise throw ConcurrentModificationException. Rows are matched by path only.
            for (File localFile : new ArrayList<File>(arrLocalFiles)) {
                boolean bShouldDelete = true;
                for (File remotefile : listNetworkFiles) {
                    if (localFile.getPath().equals(remotefile.getPath())) {
                        bShouldDelete = false;
                        break;
                    }
                }
                if (bShouldDelete) {
                    mObjFileDao.delete(localFile);
                    arrLocalFiles.remove(localFile);
                    bModifiedList = true;
                }
            }

            // Each fetched entry whose path has no cached match is linked to the identity, added
            // to the cached list and inserted. A list of n cached and m fetched rows takes n times
            // m comparisons.
            for (File objFile : listNetworkFiles) {
                boolean bShouldInsert = true;
                for (File file : mObjGssOwner.getSharedFiles()) {
                    if (file.getPath().equals(objFile.getPath())) {
                        bShouldInsert = false;
                        break;
                    }
                }
                if (bShouldInsert) {
                    objFile.setIdentity(mObjGssOwner.getId());
                    mObjGssOwner.getSharedFiles().add(objFile);
                    mObjFileDao.insert(objFile);
                    bModifiedList = true;
                }
            }

            // mListOfFiles is replaced only when a row was deleted or inserted.
            if (bModifiedList)
                mListOfFiles = (ArrayList<File>) mObjGssOwner.getSharedFiles();
        } else if (mObjParentFolder != null) {
            // In this branch, stale rows are deleted from the database only, and the in-memory
            // list is left unchanged.
            ArrayList<File> arrLocalFiles = (ArrayList<File>) mObjParentFolder.getFiles();
            for (File localFile : arrLocalFiles) {
                boolean bShouldDelete = true;
                for (File remotefile : listNetworkFiles) {
                    if (localFile.getPath().equals(remotefile.getPath())) {
                        bShouldDelete = false;
                        break;
                    }
                }
                if (bShouldDelete) {
                    mObjFileDao.delete(localFile);
                    bModifiedList = true;
                }
            }

            for (File objRemoteFile : listNetworkFiles) {
                boolean bShouldInsert = true;
                for (File localFile : mObjParentFolder.getFiles()) {
                    if (localFile.getPath().equals(objRemoteFile.getPath())) {
                        bShouldInsert = false;
                        break;
                    }
                }
                if (bShouldInsert) {
                    // setBelongs_to links the new row to this folder, which is what getFiles
                    // groups on when the folder is re-read.
                    objRemoteFile.setBelongs_to(mObjParentFolder.getId());
                    mObjParentFolder.getFiles().add(objRemoteFile);
                    mObjFileDao.insert(objRemoteFile);
                    bModifiedList = true;
                }
            }
            if (bModifiedList) {
                // After any change, the folder is re-read through the new session so mListOfFiles
                // reflects the database.
                mObjParentFolder = mObjFileDao.queryBuilder().where(FileDao.Properties.Id.eq(m_nParentFolderId)).list().get(0);
                mListOfFiles = mObjParentFolder.getFiles();
            }
        }

        fnDisplayKeyList();

        // After a menu refresh, the activity restarts with its own intent so onCreate reloads
        // everything from the updated database; the flag is then cleared.
        if(isRefresh){
            finish();
            startActivity(getIntent());
        }
        isRefresh=false;
    }

    @Override
    public void onNetworkError(String error) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error while getting list from GSS" + error);
        try {
            FragmentManager fm = getFragmentManager();
            AWSWrapperFragment gss = (AWSWrapperFragment) fm.findFragmentByTag("AWSTag");
            if (gss != null)
                fm.beginTransaction().remove(gss).commitAllowingStateLoss();
            // With cached rows on screen the error is only logged; the dialog appears only when
            // there is nothing to show.
            if (mListOfFiles.size() == 0) {
                MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, error);
                dlgFragment.show(getFragmentManager(), "dialog1");
            }
        } catch (Exception el) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", el);
        }
    }

    /**
     * Maps the tapped item's path into the app-private "GSS" directory. It either downloads the
     * item there or, if a copy is already recorded, opens that copy without going to the network.
     */
    void fnDownloadFile() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Downloading the file to view");

        java.io.File mydir = mContext.getDir("GSS", Context.MODE_PRIVATE);
        java.io.File fileWithinMyDir = new java.io.File(mydir , mObjListItem.getPath());
        try {
            // Refuses any item path that resolves outside the GSS directory, for example one
            // containing "../".
            if (!isInsideDirectory(mydir, fileWithinMyDir)) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": File path is outside the GSS directory- " + mObjListItem.getPath());
                return;
            }
        } catch (IOException e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
            return;
        }
        try {
            // Creates an empty file at the target before downloading; a failure is logged and the
            // download still goes ahead.
            fileWithinMyDir.createNewFile();
        } catch (IOException e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }

        FragmentManager fm = getFragmentManager();

        mDownload = (FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
        mDownload=null;
        if (mDownload == null) {
            // No recorded locationOnDisk means the item was never downloaded, so the download
            // fragment is added with progress; otherwise the recorded copy opens in
            // AuthenticationView.
            boolean shouldShowProgress = (mObjListItem.getLocationOnDisk() == null) ? true : false;

            if (shouldShowProgress)
            {
                mDownload = new FileDownloadFragment(mStrCurrentPrefix + mObjListItem.getPath(), fileWithinMyDir, mStrAwsLoginName, mStrAwsPassword, mStrBucketName, shouldShowProgress);
                fm.beginTransaction().add(mDownload, "AWSDownload").commitAllowingStateLoss();
            }
            else
            {
                Intent i = new Intent(ListViewTelnobexSecure.this, AuthenticationView.class);
                i.putExtra("ViewDownloadedFile" , mObjListItem.getLocationOnDisk());
                i.putExtra("isClearTask" , false);
                // AuthenticationView receives the path to view, isClearTask false and this class's
                // simple name as extras.
                i.putExtra("classname" , getClass().getSimpleName());
                startActivity(i);
            }
        }

    }

    /**
     * Canonical paths resolve "..". The separator is appended so that a sibling like "/x/GSS2/f"
     * does not pass for base "/x/GSS". For "/x/GSS/../f", the canonical "/x/f" does not start with
     * "/x/GSS/" and false is returned; the base directory itself also fails.
     */
    private static boolean isInsideDirectory(java.io.File baseDir, java.io.File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + java.io.File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    @Override
    public void onFileDownload(String strFileLocation) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully downloaded GSS file and stored in location- " + strFileLocation );
        FragmentManager fm = getFragmentManager();
        // Here and in the other download callbacks, removal uses plain commit, which throws if the
        // state is already saved; onDownloadNetworkError catches that, while this method does not.
        FileDownloadFragment remove = (FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
        if(remove!=null)
        fm.beginTransaction().remove(remove).commit();


            // The downloaded file is renamed to a random "<uuid>.gxk" in the same directory.
            UUID uuid = UUID.randomUUID();
            String strTemporaryFileName = uuid.toString() + ".gxk";

            java.io.File sourceFile = new java.io.File(strFileLocation);
            java.io.File destinationFile = new java.io.File(sourceFile.getParent() + "/" + strTemporaryFileName );

            // The result of renameTo is not checked. After a successful rename the source path no
            // longer exists, so the delete does nothing.
            sourceFile.renameTo(destinationFile);
            sourceFile.delete();


            String absolutePath = destinationFile.getAbsolutePath();

            try {
                // Recording the path makes later taps open this copy directly, and lets
                // onDownloadNetworkError fall back to it.
                mObjListItem.setLocationOnDisk(absolutePath);
                mObjFileDao.update(mObjListItem);

            } catch (Exception e) {
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ",  e);
            }

            // Re-reads the list from whichever owner this level was opened for, then redraws
            // before the viewer opens.
            if (mObjGssOwner != null) {
                mListOfFiles = mObjGssOwner.getSharedFiles();
            } else if (mObjParentFolder != null) {
                mListOfFiles = mObjParentFolder.getFiles();
            }
            fnDisplayKeyList();

        destinationFile.getAbsolutePath();
        Intent i = new Intent(ListViewTelnobexSecure.this , AuthenticationView.class);
        i.putExtra("ViewDownloadedFile" , destinationFile.getAbsolutePath());
        i.putExtra("isClearTask" , false);
        i.putExtra("classname" , getClass().getSimpleName());
        startActivity(i);


    }

    @Override
    public void onDownloadNetworkError(String error) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Downloading GSS file error- " + error);
        try {
            FragmentManager fm = getFragmentManager();
            FileDownloadFragment remove = (FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
            if (remove != null)
                fm.beginTransaction().remove(remove).commit();
            // On a download failure, a copy from an earlier download is opened if one is recorded;
            // otherwise the error is shown in a dialog.
            if (mObjListItem.getLocationOnDisk() != null) {
                Intent i = new Intent(ListViewTelnobexSecure.this, AuthenticationView.class);
                i.putExtra("ViewDownloadedFile", mObjListItem.getLocationOnDisk());
                i.putExtra("isClearTask", false);
                i.putExtra("classname", getClass().getSimpleName());
                startActivity(i);
            }
            else{
                MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, error);
                dlgFragment.show(getFragmentManager(), "dialog1");
            }
        } catch (Exception el) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", el);
        }
    }

    @Override
    public void onDownloadRedirectionFile(String strNewPrefix, String strAWSLogin, String strAWSPassword , String strAWSBucket, String strAWSRegion, String strErrorMessage) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Downloading redirection file");
        try {
            FragmentManager fm = getFragmentManager();
            FileDownloadFragment remove = (FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
            if (remove != null)
                fm.beginTransaction().remove(remove).commit();
            // Opens a new level for the prefix supplied by the redirection, using the credentials,
            // bucket and region it carries instead of this level's own.
            Intent intent = new Intent(ListViewTelnobexSecure.this, ListViewTelnobexSecure.class);
            intent.putExtra("ParentId", mObjListItem.getId());
            // Carriage returns are removed from the new prefix before it is split or used as a key
            // prefix.
            intent.putExtra("prefix", strNewPrefix.replace("\r", ""));
            intent.putExtra("AwsLoginName", strAWSLogin);
            intent.putExtra("AwsPassword", strAWSPassword);
            intent.putExtra("BucketName", strAWSBucket);
            intent.putExtra("RegionName", strAWSRegion);
            // The first segment of the new prefix becomes SharedBy; for example, "bob/shared/"
            // gives "bob".
            intent.putExtra("SharedBy",strNewPrefix.split("/")[0]);
            startActivity(intent);

        }catch (Exception el){
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", el);
        }
    }

    @Override
    public void onAWSSettingsError(String strErrorMessage) {
        // Shows the settings error and removes any download fragment; the fetch fragment is left
        // alone.
        MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, strErrorMessage);
        dlgFragment.show(getFragmentManager(), "dialog1");

        FragmentManager fm = getFragmentManager();
        FileDownloadFragment remove = (FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
        if (remove != null)
            fm.beginTransaction().remove(remove).commit();

    }

    /**
     * Dialog buttons need no action on this screen.
     */
    @Override
    public void onYes() {

    }

    @Override
    public void onNo() {

    }

    @Override
    public void onOkay() {

    }

    @Override
    public void onHideMessage() {

    }

    @Override
    public void onBackPressed() {
        // Finishing returns to the previous activity, which for nested folders is the parent
        // level.
        finish();
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.view_list_gss, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Set by a menu refresh and read in onGetList, which restarts the activity once the refreshed
     * list is stored.
     */
    boolean isRefresh=false;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        TelnobexApp currentUser = (TelnobexApp) getApplicationContext();
        // The refresh and home actions use the same session test as a tap on a list item.
        if (currentUser.fnGetLastPasswordUsed().length() > 0 || currentUser.mCurrentSelectedIdentity.getLoginTimeoutOnClients() == 0) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.action_refresh:
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Selected to refresh the GSS list");
                    FragmentManager fragmentmanager = getFragmentManager();

                    // Any fetch fragment found under "AWSTag" is removed. A new fetch, always with
                    // progress, is added only when no fragment was found.
                    mAWSWrapper = (AWSWrapperFragment) fragmentmanager.findFragmentByTag("AWSTag");
                    if (mAWSWrapper != null) {
                        fragmentmanager.beginTransaction().remove(mAWSWrapper).commit();
                    }

                    if (mAWSWrapper == null) {
                        isRefresh = true;
                        mAWSWrapper = new AWSWrapperFragment(mStrBucketName, mStrCurrentPrefix, "/", mStrAwsLoginName, mStrAwsPassword, mStrRegionName, this, true);
                        fragmentmanager.beginTransaction().add(mAWSWrapper, "AWSTag").commit();
                    }
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }

        } else {
            sessionTimeOut();
        }

        // Returns true for handled items and when the session has expired, so the menu event is
        // consumed in both cases.
        return true;

    }


    /**
     * Opens authentication with ShowEmailWriter 4 on top of this screen without finishing it, so
     * the user comes back here afterwards.
     */
    public void sessionTimeOut() {
        Intent authentication = new Intent(ListViewTelnobexSecure.this, AuthenticationMailwriter.class);
        authentication.putExtra("ShowEmailWriter", 4);
        startActivity(authentication);
    }


    public void getConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // True for any active network that is connected or connecting, whatever its type; a null
        // active network counts as offline.
        boolean isWifiConn = networkInfo != null && networkInfo.isConnectedOrConnecting();
        TextView tv = (TextView) findViewById(R.id.network_status);
        if (isWifiConn) {
            tv.setText(getString(R.string.online));
            isNetwork = true;
            tv.setTextColor(Color.parseColor("#00AF43"));

        } else {
            tv.setText(getString(R.string.offline));
            isNetwork = false;
            tv.setTextColor(Color.RED);
        }

    }

    /**
     * When NetworkConnection.getConnectivityStatus returns 0, an indefinite snackbar is shown; any
     * other value dismisses the last one shown.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {
            int i = NetworkConnection.getConnectivityStatus(ListViewTelnobexSecure.this);
            if (i == 0) {
                LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
                // A new snackbar replaces the stored one on each 0 status, so only the most recent
                // can be dismissed later.
                snackbar = Snackbar.make(parentLayout, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);

                View snackView = snackbar.getView();
                TextView textView = (TextView) snackView.findViewById(R.id.snackbar_text);

                textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                textView.setGravity(Gravity.CENTER);

                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection, 0, 0);
                snackbar.show();

            } else {
                if (snackbar != null)
                    snackbar.dismiss();
            }
        }

    };

}
