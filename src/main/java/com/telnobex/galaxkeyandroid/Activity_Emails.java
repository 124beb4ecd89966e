/*
 * Shows either a menu of email folders or, when started with a "list" extra that matches the inbox
 * or sent-items string, a searchable list of encrypted email entries for the selected identity.
 * Rows cached in the local database appear first. GetEmailList then fetches a page from the
 * server, and onEmailListSuccess decrypts each row, stores it and reloads the list through
 * fnGetUpdatedEmails. Tapping an entry fetches its .gxk file from cloud storage through a
 * FileDownloadFragment or from an appliance through GetEmailGXK; every download callback ends in
 * finishedDownload, which unlocks the screen and passes the file to openFile. The clickableItem
 * flag and the disabled search box block taps and searches while a fetch or download is running.
 */
package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.util.Base64;
import com.telnobex.galaxkeyandroid.Adapters.EmInboxAdapter;
import com.telnobex.galaxkeyandroid.Adapters.EmailsOptAdapter;
import com.telnobex.galaxkeyandroid.Adapters.ItemDecorator;
import com.telnobex.galaxkeyandroid.Adapters.RecyclerLoadMore;
import com.telnobex.galaxkeyandroid.Adapters.RecyclerTouchListener;
import com.telnobex.galaxkeyandroid.Fragments.FileDownloadFragment;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoSession;
import com.telnobex.galaxkeyandroid.GreenDAO.Identity;
import com.telnobex.galaxkeyandroid.GreenDAO.IdentityDao;
import com.telnobex.galaxkeyandroid.POJO.pojo_EmInbox;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import telnobex.KIdentity;
import telnobex.KSecure;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Activity_Emails extends AppCompatActivity implements GetEmailList.ListEmailCallbacks,
        FileDownloadFragment.DownloadTaskCallback, GetEmailGXK.ApplianceDownloadCallbacks {
    SwipeRefreshLayout mSwipeRefreshLayout;
    TelnobexApp app;
    KIdentity objSelectedUser;
    TelnobexDataSource source;
    EditText inputSearch;
    Snackbar snackbar;
    String[] options;

    /**
     * Paging arguments sent to GetEmailList as strings: 0 and 20 for the first page, reset by
     * pull-to-refresh and recomputed by onLoadMore.
     */
    int start = 0;
    int loadCount = 20;
    /**
     * Holds the raw "list" extra at first, then the server folder code "INBOX" or "SENTITEMS"; the
     * code is also stored as eml_mode and used to read rows back.
     */
    String whichList = null;
    RecyclerView recyclerView;
    TextView tv_noRecord;
    /**
     * Full list shared with adapterInbox; filter hands the adapter subsets of it and leaves this
     * list unchanged.
     */
    List<pojo_EmInbox> emailInbox;
    /**
     * Used only on the folder menu screen; adapterInbox is null there.
     */
    EmailsOptAdapter adapter;
    EmInboxAdapter adapterInbox;

    /**
     * True while the search box holds any text, spaces included; it stops load-more so paging
     * never runs on a filtered view.
     */
    boolean filtered = false;
    private RecyclerLoadMore mScrollListener = null;

    FileDownloadFragment mDownload;
    String filePath;
    float originX = 0, originY = 0, destX = 0, destY = 0;

    /**
     * Combined with mLastLoginId as "<id>_<authmode>" to keep cached rows separate per login and
     * auth mode; 0 when the preference is missing.
     */
    int authmode;

    /**
     * Cleared while a fetch or download runs so taps are ignored; the success, error and
     * finishedDownload paths set it back.
     */
    boolean clickableItem = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recyclerview);
        getSupportActionBar().setTitle(getString(R.string.activity_emails_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        app = (TelnobexApp) getApplicationContext();
        objSelectedUser = app.mCurrentSelectedIdentity;
        source = new TelnobexDataSource(this);
        this.recyclerView = (RecyclerView) findViewById(R.id.recy_list);
        this.mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        this.inputSearch = (EditText) findViewById(R.id.inputSearch);
        this.tv_noRecord = (TextView) findViewById(R.id.tv_noRecord);

        SharedPreferences sharedPreferences = getSharedPreferences("auth",
                Context.MODE_PRIVATE);
        authmode = sharedPreferences.getInt("authmode", 0);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ItemDecorator(100));
        // A missing extra becomes "", which matches neither folder and so selects the menu branch.
        this.whichList = getIntent().getStringExtra("list") != null ? getIntent().getStringExtra("list") : "";
        // Inbox and sent-items branches differ only in subtitle and folder code.
        if (this.whichList.equals(getString(R.string.inbox))) {
            getSupportActionBar().setSubtitle(this.whichList);
            this.inputSearch.setVisibility(View.VISIBLE);
            // Disabled here, but fnGetUpdatedEmails enables it again once the cached rows are
            // loaded.
            this.inputSearch.setEnabled(false);
            this.emailInbox = new ArrayList<pojo_EmInbox>();
            adapterInbox = new EmInboxAdapter(emailInbox);
            recyclerView.setAdapter(adapterInbox);
            // Swapped to the folder code before fnGetUpdatedEmails, because the cache is keyed by
            // this code and not by the display string.
            this.whichList = "INBOX";
            // Cached rows are shown at once, so the list is filled even when the device is
            // offline.
            fnGetUpdatedEmails();
            if (NetworkConnection.getConnection(this, false)) {
                mSwipeRefreshLayout.setRefreshing(true);
                try {
                    // From Honeycomb on, executeOnExecutor runs the task on the thread pool so it
                    // does not queue behind other AsyncTasks. The arguments are email id, folder
                    // code, start and count.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new GetEmailList(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{objSelectedUser.getEmailId(), this.whichList, String.valueOf(start), String.valueOf(loadCount)});
                    } else {
                        new GetEmailList(this).execute(new String[]{objSelectedUser.getEmailId(), this.whichList, String.valueOf(start), String.valueOf(loadCount)});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.inputSearch.setEnabled(true);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else {
                this.inputSearch.setEnabled(true);
                mSwipeRefreshLayout.setRefreshing(false);
                // Offline with an empty cache, the no-record text is shown.
                if (adapterInbox.getItemCount() == 0) {
                    tv_noRecord.setVisibility(View.VISIBLE);
                }
            }
        } else if (this.whichList.equals(getString(R.string.sent_item))) {
            getSupportActionBar().setSubtitle(this.whichList);
            this.inputSearch.setVisibility(View.VISIBLE);
            this.inputSearch.setEnabled(false);
            this.emailInbox = new ArrayList<pojo_EmInbox>();
            adapterInbox = new EmInboxAdapter(emailInbox);
            recyclerView.setAdapter(adapterInbox);

            this.whichList = "SENTITEMS";
            fnGetUpdatedEmails();
            if (NetworkConnection.getConnection(this, false)) {
                mSwipeRefreshLayout.setRefreshing(true);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new GetEmailList(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{objSelectedUser.getEmailId(), this.whichList, String.valueOf(start), String.valueOf(loadCount)});
                    } else {
                        new GetEmailList(this).execute(new String[]{objSelectedUser.getEmailId(), this.whichList, String.valueOf(start), String.valueOf(loadCount)});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    this.inputSearch.setEnabled(true);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else {
                this.inputSearch.setEnabled(true);
                mSwipeRefreshLayout.setRefreshing(false);
                if (adapterInbox.getItemCount() == 0) {
                    tv_noRecord.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mSwipeRefreshLayout.setEnabled(false);
            inputSearch.setVisibility(View.GONE);
            this.options = getResources().getStringArray(R.array.emailoptions);
            adapter = new EmailsOptAdapter(this, options);
            recyclerView.setAdapter(adapter);
        }
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    if (clickableItem) {
                        // Session check used throughout: no stored password and a non-zero login
                        // timeout on the identity sends the user to re-authenticate instead of
                        // acting on the tap.
                        if (app.fnGetLastPasswordUsed().length() <= 0 && app.mCurrentSelectedIdentity.getLoginTimeoutOnClients() != 0) {
                            sessionTimeOut();
                        } else {
                            String klist = null;
                            if (getIntent().getStringExtra("list") != null) {
                                klist = getIntent().getStringExtra("list");
                            }
                            // klist is null only on the folder menu screen; a list screen always
                            // has the extra.
                            if (klist != null) {
                                // Guards against positions outside the adapter, such as a tap
                                // while the list is being replaced.
                                if (position >= 0 && position <= adapterInbox.getItemCount() - 1) {
                                    final pojo_EmInbox item = adapterInbox.getItem(position);
                                    // Path is <external
                                    // storage>/TelnobexRestoredFile/GXK/<gxkId>.gxk. mkdir creates
                                    // one level only, so the parent folder is made first.
                                    filePath = Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile";
                                    File mFolder = new File(filePath);
                                    if (!mFolder.exists()) {
                                        mFolder.mkdir();
                                    }

                                    filePath = filePath + "/GXK";
                                    mFolder = new File(filePath);
                                    if (!mFolder.exists()) {
                                        mFolder.mkdir();
                                    }

                                    filePath = filePath + "/" + item.getGxkId() + ".gxk";
                                    File outputfile = new File(filePath);
                                    // gxkId comes from server data. A value whose canonical path
                                    // leaves the GXK folder, for example one containing "../",
                                    // ends the tap without any download.
                                    if (!isInsideFolder(mFolder, outputfile)) {
                                        return;
                                    }
                                    // An already-downloaded file is opened directly. Otherwise the
                                    // screen is locked and a download starts, and finishedDownload
                                    // unlocks it later.
                                    if (!outputfile.exists()) {
                                        findViewById(R.id.layoutPanel).clearAnimation();
                                        inputSearch.setEnabled(false);
                                        clickableItem = false;
                                        findViewById(R.id.layoutPanel).setVisibility(View.VISIBLE);
                                        // The type text is compared in lower case, so "Cloud" and
                                        // "CLOUD" both take this branch; any other type shows the
                                        // panel and starts nothing.
                                        if (item.getType().toLowerCase().equals("cloud")) {

                                            // Credentials come from the first logged-in identity,
                                            // not from objSelectedUser.
                                            List<KIdentity> marrIdentities = new ArrayList<>();
                                            marrIdentities = app.mListUserLoggedInIdentities;
                                            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(Activity_Emails.this, "telnobexGSS.db", null);
                                            SQLiteDatabase db = helper.getWritableDatabase();
                                            DaoMaster daoMaster = new DaoMaster(db);
                                            DaoSession daoSession = daoMaster.newSession();
                                            IdentityDao identitydao = daoSession.getIdentityDao();
                                            KIdentity objIdentity = marrIdentities.get(0);
                                            Identity midentitydata = null;

                                            // A greenDAO Identity row is looked up by that email.
                                            // When none exists, one is built from the in-memory
                                            // identity and inserted, so later taps find it.
                                            List<Identity> listDbIdentities = identitydao.queryBuilder().where(IdentityDao.Properties.EmailId.eq(objIdentity.getEmailId())).list();

                                            if (listDbIdentities.size() > 0) {
                                                midentitydata = listDbIdentities.get(0);
                                            } else {
                                                midentitydata = new Identity(null
                                                        , objIdentity.getAwsLoginId()
                                                        , objIdentity.getAwsPassword()
                                                        , objIdentity.getBucket()
                                                        , objIdentity.getEmailId()
                                                        , objIdentity.getRegiion());
                                                identitydao.insert(midentitydata);
                                            }


                                            // The stored login id and password are Base64-decoded
                                            // and then AES-decrypted with KSecure before they are
                                            // given to the download fragment.
                                            KSecure secure = new KSecure(AuthenticationMailwriter.mContext);
                                            String awsLoginName = new String(secure.AESDecrypt(Base64.decode(midentitydata.getAwsLoginId()), "YOUR_16B_AES_KEY"));
                                            String awsPassword = new String(secure.AESDecrypt(Base64.decode(midentitydata.getAwsPassword()), "YOUR_16B_AES_KEY"));
                                            // Cloud object key is <from>/Emails/<gxkId>.gxk,
                                            // written to the local filePath.
                                            String mStrCurrentPrefix = item.getFrom() + "/Emails/" + item.getGxkId() + ".gxk";
                                            File fileWithinMyDir = new File(filePath);
                                            String mStrBucketName = "example-bucket";

                                            // A headless FileDownloadFragment with progress hidden
                                            // is added under the tag "AWSDownload";
                                            // commitAllowingStateLoss avoids an exception if the
                                            // state was already saved. Results come back through
                                            // the DownloadTaskCallback methods below.
                                            FragmentManager fm = getFragmentManager();
                                            mDownload = (FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
                                            mDownload = null;
                                            if (mDownload == null) {
                                                boolean bShouldShowProgress = false;
                                                mDownload = new FileDownloadFragment(mStrCurrentPrefix, fileWithinMyDir, awsLoginName, awsPassword, mStrBucketName, bShouldShowProgress);
                                                mDownload.progressShow = false;
                                                fm.beginTransaction().add(mDownload, "AWSDownload").commitAllowingStateLoss();
                                            }
                                        } else if (item.getType().toLowerCase().equals("appliance")) {
                                            String strKey = item.getFrom() + "/" + item.getGxkId() + ".gxk";
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                new GetEmailGXK(Activity_Emails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{objSelectedUser.getEmailId(), strKey, item.getGxkId(), item.getFrom(), filePath});
                                            } else {
                                                new GetEmailGXK(Activity_Emails.this).execute(new String[]{objSelectedUser.getEmailId(), strKey, item.getGxkId(), item.getFrom(), filePath});
                                            }
                                        }
                                    } else {
                                        openFile(filePath);
                                    }
                                }
                            } else {
                                // On the menu, the chosen option string becomes the "list" extra
                                // of a new instance of this activity.
                                startActivity(new Intent(Activity_Emails.this, Activity_Emails.class).putExtra("list", options[position]));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finishedDownload(null);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        //Load More
        this.mScrollListener = new RecyclerLoadMore(mLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
                if (NetworkConnection.getConnection(Activity_Emails.this, false)) {
                    if (app.fnGetLastPasswordUsed().length() <= 0 && app.mCurrentSelectedIdentity.getLoginTimeoutOnClients() != 0) {
                        sessionTimeOut();
                    } else {
                        if (!mSwipeRefreshLayout.isRefreshing() && inputSearch.getText().toString().length() == 0 && !filtered) {
                            final ProgressBar loadMore = (ProgressBar) findViewById(R.id.progressBarMore);
                            String listExtra = getIntent().getStringExtra("list") != null ? getIntent().getStringExtra("list") : "";
                            if (loadMore.getVisibility() == View.GONE && listExtra.length() > 0) {
                                // Fewer than 20 items means the first page was not full, so
                                // nothing more is requested. With 20 items, start becomes 21 and
                                // loadCount becomes 40.
                                if (adapterInbox.getItemCount() >= 20) {
                                    start = adapterInbox.getItemCount() + 1;
                                    loadCount = adapterInbox.getItemCount() + 20;
                                    clickableItem = false;
                                    loadMore.setVisibility(View.VISIBLE);
                                    // Rebuilt from the extra because whichList now holds the
                                    // folder code, which would match neither resource string.
                                    whichList = getIntent().getStringExtra("list") != null ? getIntent().getStringExtra("list") : "";
                                    if (whichList.equals(getString(R.string.inbox))) {
                                        inputSearch.setVisibility(View.VISIBLE);
                                        inputSearch.setEnabled(false);
                                        whichList = "INBOX";
                                        try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                new GetEmailList(Activity_Emails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount)});
                                            } else {
                                                new GetEmailList(Activity_Emails.this).execute(new String[]{objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount)});
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            inputSearch.setEnabled(true);
                                            mSwipeRefreshLayout.setRefreshing(false);
                                            clickableItem = true;
                                            loadMore.setVisibility(View.GONE);
                                        }
                                    } else if (whichList.equals(getString(R.string.sent_item))) {
                                        inputSearch.setVisibility(View.VISIBLE);
                                        inputSearch.setEnabled(false);
                                        whichList = "SENTITEMS";
                                        try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                new GetEmailList(Activity_Emails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount)});
                                            } else {
                                                new GetEmailList(Activity_Emails.this).execute(new String[]{objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount)});
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            inputSearch.setEnabled(true);
                                            mSwipeRefreshLayout.setRefreshing(false);
                                            clickableItem = true;
                                            loadMore.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };
        recyclerView.addOnScrollListener(mScrollListener);

        //Search Filter
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() > 0) {
                    filtered = true;
                } else {
                    filtered = false;
                }
                filter(editable.toString().trim());
            }
        });

        //Refresh
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                start = 0;
                loadCount = 20;
                if (NetworkConnection.getConnection(Activity_Emails.this, true)) {
                    if (app.fnGetLastPasswordUsed().length() <= 0 && app.mCurrentSelectedIdentity.getLoginTimeoutOnClients() != 0) {
                        sessionTimeOut();
                    } else {
                        if (whichList != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new GetEmailList(Activity_Emails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount)});
                            } else {
                                new GetEmailList(Activity_Emails.this).execute(new String[]{objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount)});
                            }
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

    }

    /**
     * Starts the re-authentication screen with ShowEmailWriter set to 4; this activity keeps
     * running under it.
     */
    public void sessionTimeOut() {
        Intent authentication = new Intent(this, AuthenticationMailwriter.class);
        authentication.putExtra("ShowEmailWriter", 4);
        startActivity(authentication);
    }

    /**
     * A separator is added to the base so a sibling folder such as ".../GXK2/x.gxk" does not pass
     * as inside ".../GXK". Canonical paths resolve ".." and symbolic links before the prefix test,
     * and may throw IOException.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Rebuilds emailInbox from the cursor for key "<mLastLoginId>_<authmode>" and the current
     * folder code. Columns 0–11 map by position to the pojo_EmInbox constructor, so a change to
     * the query's column order breaks this. The list is sorted by pojo_EmInbox's natural order. It
     * needs emailInbox and adapterInbox, so it is called only on list screens. An empty cursor
     * leaves the list empty.
     */
    private void fnGetUpdatedEmails() {
        emailInbox.clear();
        Cursor cursor = source.fnDbReadEmail((app.mLastLoginId + "_" + authmode), whichList);
        if (cursor.moveToFirst()) {
            do {
                emailInbox.add(new pojo_EmInbox(cursor.getInt(0)
                        , cursor.getString(1)
                        , cursor.getString(2)
                        , cursor.getString(3)
                        , cursor.getString(4)
                        , cursor.getString(5)
                        , cursor.getString(6)
                        , cursor.getString(7)
                        , cursor.getString(8)
                        , cursor.getString(9)
                        , cursor.getInt(10)
                        , cursor.getString(11)));
            } while (cursor.moveToNext());
        }
        // The cursor is closed before sorting; the pojos already hold copies of the values.
        cursor.close();
        Collections.sort(emailInbox);
        this.inputSearch.setEnabled(true);
        adapterInbox.notifyDataSetChanged();
    }


    /**
     * Registered here and unregistered in onPause, so connection changes are tracked only while
     * the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mConnReceiver != null) {
                unregisterReceiver(mConnReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps items whose sender or subject contains the text, ignoring case. For example "inv"
     * keeps subject "Invoice". Empty text gives the adapter the full list again. Any exception,
     * for instance a null sender, is caught and the adapter keeps its last list.
     */
    private void filter(String text) {
        try {
            if (text.length() != 0) {
                ArrayList<pojo_EmInbox> filterdList = new ArrayList<pojo_EmInbox>();

                for (pojo_EmInbox item : emailInbox) {
                    if (item.getFrom().toLowerCase().contains(text.toLowerCase()) || item.getSubject().toLowerCase().contains(text.toLowerCase())) {
                        filterdList.add(item);
                    }
                }
                adapterInbox.filterList(filterdList);
            } else {
                adapterInbox.filterList(emailInbox);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Common end of every download path: hides the panel and the transfer icon and unlocks the
     * list and search. A null path means failure, and the caller shows its own dialog.
     */
    public void finishedDownload(String path) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutPanel);
        layout.setVisibility(View.GONE);
        this.inputSearch.setEnabled(true);
        clickableItem = true;
        findViewById(R.id.tv_iconTrans).setVisibility(View.GONE);
        if (path != null) {
            openFile(path);
        }
    }

    /**
     * Also unlocks the screen, because taps on files that already exist come here without passing
     * through finishedDownload.
     */
    public void openFile(String filepath) {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layoutPanel);
        layout.clearAnimation();
        layout.setVisibility(View.GONE);
        this.inputSearch.setEnabled(true);
        clickableItem = true;
        findViewById(R.id.tv_iconTrans).setVisibility(View.GONE);
        if (filepath != null) {
            // The path is stored both on the application object as a Uri and as the
            // ViewDownloadedFile extra for AuthenticationView.
            TelnobexApp.filePath = Uri.parse(filepath);
            Intent i = new Intent(this, AuthenticationView.class);
            i.putExtra("ViewDownloadedFile", filepath);
            i.putExtra("isClearTask", false);
            startActivity(i);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error");
            // KSecure.strError is shown when set; otherwise a generic message is used.
            if (KSecure.strError != null) {
                builder.setMessage(KSecure.strError);
            } else {
                builder.setMessage(getString(R.string.error_something));
            }
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            }).show();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation runs the same session check and finishes the activity only when
                // the session is valid; the item is then still passed to super.
                if (app.fnGetLastPasswordUsed().length() <= 0 && app.mCurrentSelectedIdentity.getLoginTimeoutOnClients() != 0) {
                    sessionTimeOut();
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * The start parameter hides the field. A value of 0 means a first page or refresh, so the list
     * is cleared; other pages add to the cache.
     */
    @Override
    public void onEmailListSuccess(Node result,int start) {
        if (start == 0) {
            this.emailInbox.clear();
        }
        KSecure kSecure = new KSecure(this);
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The row container is the first "rows" element; "//rows" starts from the document
            // root, whatever context node is given.
            Node gd = (Node) xpath.evaluate("//gwp_data", result, XPathConstants.NODE);
            Node gwp_data = (Node) xpath.evaluate("//rows", gd, XPathConstants.NODE);
            NodeList row_data = gwp_data.getChildNodes();
            if (row_data != null) {
                for (int i = 0; i < row_data.getLength(); ++i) {
                    try {
                        // Each row's first text child is Base64-decoded with NO_WRAP,
                        // AES-decrypted with KSecure and parsed as a UTF-8 XML document.
                        String value = row_data.item(i).getChildNodes().item(0).getNodeValue();
                        byte[] btData = android.util.Base64.decode(value, android.util.Base64.NO_WRAP);
                        byte[] btDecrypted_value = kSecure.AESDecrypt(btData, "YOUR_16B_AES_KEY");
                        String strPlainKey = new String(btDecrypted_value, "UTF-8");
                        StringReader xmlSource = new StringReader(strPlainKey);
                        InputSource inputsource = new InputSource(xmlSource);
                        InputSource is = new InputSource(inputsource.getCharacterStream());
                        DocumentBuilderFactory newInstance = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = newInstance.newDocumentBuilder();
                        Element docElement = db.parse(is).getDocumentElement();
                        // Evaluating "/" gives the Document node. Its children are the decrypted
                        // root elements, and each one yields a record from its first gxkid, from,
                        // recpts, dt, sub, path and type descendants.
                        Node node = (Node) xpath.evaluate("/", docElement,
                                XPathConstants.NODE);
                        NodeList rowItem = node.getChildNodes();
                        if (rowItem != null) {
                            for (int j = 0; j < rowItem.getLength(); ++j) {
                                Element iel = (Element) rowItem.item(j);
                                ContentValues values = new ContentValues();
                                values.put("eml_gxkid", iel.getElementsByTagName("gxkid").item(0).getTextContent());
                                // Rows are stored under the same "<id>_<authmode>" key and folder
                                // code that fnGetUpdatedEmails reads back. New rows start unread
                                // and with no downloaded file.
                                values.put("eml_logged_in_user", (app.mLastLoginId + "_" + authmode));
                                values.put("eml_mode", this.whichList);
                                values.put("eml_from", iel.getElementsByTagName("from").item(0).getTextContent());
                                values.put("eml_recipients", iel.getElementsByTagName("recpts").item(0).getTextContent());
                                values.put("eml_datetime", iel.getElementsByTagName("dt").item(0).getTextContent());
                                values.put("eml_subject", iel.getElementsByTagName("sub").item(0).getTextContent());
                                values.put("eml_path", iel.getElementsByTagName("path").item(0).getTextContent());
                                values.put("eml_type", iel.getElementsByTagName("type").item(0).getTextContent());
                                values.put("eml_read_state", 0);
                                values.put("eml_downloaded_gxk", "");
                                source.fnDbInsertEmail(values);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The list is reloaded from the database, not from the parsed rows, so it shows
                // cached and new entries sorted together.
                fnGetUpdatedEmails();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // The no-record text follows the final list size, including when parsing failed
        // completely.
        if (this.adapterInbox.getItemCount() == 0) {
            this.tv_noRecord.setVisibility(View.VISIBLE);
        } else {
            this.tv_noRecord.setVisibility(View.GONE);
        }
        findViewById(R.id.progressBarMore).setVisibility(View.GONE);
        // setLoading(false) lets RecyclerLoadMore fire again for the next page.
        mScrollListener.setLoading(false);
        ProgressBar loadMore = (ProgressBar) findViewById(R.id.progressBarMore);
        loadMore.setVisibility(View.GONE);
        clickableItem = true;
        this.mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Unlocks the screen without changing the list. The cached rows stay visible, and the
     * no-record text appears only if there are none.
     */
    @Override
    public void onEmailListError(String error) {
        findViewById(R.id.progressBarMore).setVisibility(View.GONE);
        this.inputSearch.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(false);
        ProgressBar loadMore = (ProgressBar) findViewById(R.id.progressBarMore);
        loadMore.setVisibility(View.GONE);
        if (this.adapterInbox.getItemCount() == 0) {
            tv_noRecord.setVisibility(View.VISIBLE);
        } else {
            this.tv_noRecord.setVisibility(View.GONE);
        }
        clickableItem = true;
    }

    /**
     * Cloud download succeeded: opens the file through finishedDownload.
     */
    @Override
    public void onFileDownload(String filepath) {
        finishedDownload(filepath);
    }

    /**
     * The screen is unlocked before the dialog appears. An error message containing "Not Found"
     * gets the revoked-mail message; any other message gets a generic retry prompt.
     */
    @Override
    public void onDownloadNetworkError(String error) {
        finishedDownload(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (error.contains("Not Found")) {
            builder.setTitle(getString(R.string.lbl_d_title));
            builder.setMessage(getString(R.string.revoked_mail));
        } else {
            builder.setTitle("Error");
            builder.setMessage("Failed to download, please try again");
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        }).show();
    }

    /**
     * Unlocks the screen and reports a fixed message; the error text is not shown.
     */
    @Override
    public void onAWSSettingsError(String error) {
        finishedDownload(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        builder.setMessage("AWS settings error");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        }).show();
    }

    /**
     * Unlocks the screen and hides the panel without opening any file.
     */
    @Override
    public void onDownloadRedirectionFile(String aNewPrefix, String aAWSLoginId, String aAWSPasword, String aBucket, String aRegion, String aErrorMessage) {
        finishedDownload(null);
    }

    /**
     * Appliance download succeeded: opens the file at the returned path.
     */
    @Override
    public void onApplianceDownloadSuccess(String filepath) {
        finishedDownload(filepath);
    }

    /**
     * Unlocks the screen, then shows KSecure.strError if it is set, or the generic error string.
     */
    @Override
    public void onApplianceDownloadError(String error) {
        finishedDownload(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error");
        if (KSecure.strError != null) {
            builder.setMessage(KSecure.strError);
        } else {
            builder.setMessage(getString(R.string.error_something));
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        }).show();
    }

    /**
     * A status of 0 from getConnectivityStatus shows an indefinite snackbar with yellow centred
     * text and an icon above it. Any other status dismisses the last one stored. Each loss of
     * connection creates a new snackbar and replaces the field.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int connection = NetworkConnection.getConnectivityStatus(Activity_Emails.this);


            if (connection == 0) {
                RelativeLayout view = (RelativeLayout) findViewById(R.id.parentLayout);
                snackbar = Snackbar.make(view, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
                TextView tv = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                tv.setTextColor(getResources().getColor(R.color.yellow_msg));
                tv.setGravity(Gravity.CENTER);
                tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection, 0, 0);
                snackbar.show();
            } else {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        }
    };


}
