/*
 * Shows one mail folder, inbox or sent items, picked by the "list" argument, and opens a mail when
 * its row is tapped. On creation the list is filled at once from local database rows, and then
 * AsyncTaskGetEmailList asks the server for a page. onEmailListSuccess decrypts and parses each
 * returned row, rewrites the database and reloads the list through fnGetUpdatedEmails. Tapping a
 * row opens its cached .gxk file, or first downloads it through a FileDownloadFragment ("cloud")
 * or AsyncTaskGetEmailGXK ("appliance"); every result of those downloads ends in finishedDownload.
 * The fields emailInbox, whichList, start, loadCount and clickableItem are shared by these paths,
 * and clickableItem blocks taps while a load or download runs.
 */
package com.telnobex.galaxkeyandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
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
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.util.Base64;
import com.telnobex.galaxkeyandroid.Adapters.EmInboxAdapter;
import com.telnobex.galaxkeyandroid.Adapters.ItemDecorator;
import com.telnobex.galaxkeyandroid.Adapters.RecyclerLoadMore;
import com.telnobex.galaxkeyandroid.Adapters.RecyclerTouchListener;
import com.telnobex.galaxkeyandroid.Fragments.FileDownloadFragment;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.Identity;
import com.telnobex.galaxkeyandroid.GreenDAO.IdentityDao;
import com.telnobex.galaxkeyandroid.POJO.pojo_EmInbox;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.Symm;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Receives callbacks from three sources: the list task, the download fragment and the appliance
 * download task. List callbacks stop the refresh and load-more spinners and set clickableItem back
 * to true. Download callbacks all pass through finishedDownload, with a path only on success.
 */
public class ActivityEmails extends Fragment implements AsyncTaskGetEmailList.ListEmailCallbacks, FileDownloadFragment.DownloadTaskCallback, AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks {

    /**
     * Tag passed to LoggerTelnobex with every logged exception and progress message.
     */
    String DEBUG_STRING = this.getClass().getName();

    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView tv_noRecord;
    View layout;
    Context mContext;
    EmInboxAdapter adapterInbox;
    /**
     * Backing list handed to the adapter at creation. fnGetUpdatedEmails clears and refills this
     * same object, so the adapter sees new rows after notifyDataSetChanged. filter hands the
     * adapter either this list or a subset of it.
     */
    List<pojo_EmInbox> emailInbox;
    TelnobexDataSource source;
    TelnobexApp app;
    /**
     * Read from the "auth" preferences, default 0. It is joined to mLastLoginId as "<id>_<mode>"
     * to key the stored mail rows, so each login mode has its own cache.
     */
    int authmode;

    EditText inputSearch;
    RecyclerView recyclerView;
    String[] options;
    private String mParam1;

    /**
     * Paging arguments, sent to the list task as strings. Refresh sets them to 0 and 20; load-more
     * sets them from the adapter count.
     */
    int start = 0;
    /**
     * Also marks a first page: onEmailListSuccess deletes cached rows only while this is still 20.
     */
    int loadCount = 20;
    /**
     * Holds either the raw argument text or the server folder code "INBOX"/"SENTITEMS". Several
     * methods convert the first into the second before use.
     */
    String whichList = null;
    /**
     * True while the search box holds any text. While it is true, load-more does nothing, so
     * paging only applies to the unfiltered list.
     */
    boolean filtered = false;
    /**
     * Email of the identity selected when the view was built. onResume compares it with the
     * current identity to notice a user switch.
     */
    String lastLoginUser = null;
    private static final String ARG_list = "list";
    Snackbar snackbar;
    KIdentity objSelectedUser;
    /**
     * Kept so onDestroy can cancel the request still running.
     */
    AsyncTaskGetEmailList listTask = null;
    /**
     * Kept so the cancel button, the back key and onDestroy can stop an appliance download.
     */
    AsyncTaskGetEmailGXK gxkdwnTask = null;
    /**
     * Cache path of the last tapped mail, built in fnItemClick.
     */
    String filePath;
    Button btnCancelProcess;
    private RecyclerLoadMore mScrollListener = null;

    float originX = 0;
    float originY = 0;
    float destX = 0;
    float destY = 0;

    FileDownloadFragment mDownload;
    /**
     * Time of the last accepted tap in the branch with no list argument, used for a one-second
     * debounce.
     */
    long mLastClickTime = 0;
    /**
     * Cleared when a download or a load-more starts. finishedDownload, openFile and both list
     * callbacks set it back to true.
     */
    boolean clickableItem = true;

    /**
     * The stored value is compared with the localized inbox and sent-item strings in onCreateView.
     * Any other value attaches no adapter and starts no fetch.
     */
    public static ActivityEmails newInstance(String param1) {
        ActivityEmails fragment = new ActivityEmails();
        Bundle args = new Bundle();
        args.putString(ARG_list, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns the view and the host attaches it.
        layout = inflater.inflate(R.layout.recyclerview, container, false);
        mContext = (Context) container.getContext();

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_list);
        }
        app = (TelnobexApp) getActivity().getApplicationContext();

        // A missing selected identity leaves objSelectedUser and lastLoginUser null; the later
        // getEmailId calls on it are wrapped in try blocks.
        try {
            if (app.mCurrentSelectedIdentity != null) {
                objSelectedUser = app.mCurrentSelectedIdentity;
                lastLoginUser = objSelectedUser.getEmailId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        // Local database access used by fnGetUpdatedEmails and onEmailListSuccess.
        source = new TelnobexDataSource(mContext);

        recyclerView = (RecyclerView) layout.findViewById(R.id.recy_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.telnobex_red),
                getResources().getColor(R.color.telnobex_red_light),
                getResources().getColor(R.color.telnobex_red));
        inputSearch = (EditText) layout.findViewById(R.id.inputSearch);
        tv_noRecord = (TextView) layout.findViewById(R.id.tv_noRecord);
        btnCancelProcess = (Button) layout.findViewById(R.id.btnCancelProcess);
        // The download fragment is found by the same "AWSDownload" tag it is added under in
        // fnItemClick.
        FileDownloadFragment download = (FileDownloadFragment) getFragmentManager().findFragmentByTag("AWSDownload");
        if (download != null && savedInstanceState != null) {
            // Re-created by a configuration change while a mail downloads: it reports here.
            download.setDownloadCallback(this);
        }

        SharedPreferences sharedPref = mContext.getSharedPreferences("auth", Context.MODE_PRIVATE);
        authmode = sharedPref.getInt("authmode", 0);

        RecyclerView.LayoutManager recyce_lay_manager = new LinearLayoutManager(mContext);
        ((LinearLayoutManager) recyce_lay_manager).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(recyce_lay_manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ItemDecorator(100));


        // A null or empty argument becomes "", which matches neither branch below.
        whichList = TextUtils.isEmpty(mParam1) ? "" : mParam1;
        // The argument is compared with the localized resource text. After that, whichList is
        // overwritten with the server code the task and database use.
        if (whichList.equals(getString(R.string.inbox))) {

            AnalyticsApplication.getInstance().trackScreenView("Email Inbox");
            inputSearch.setVisibility(View.VISIBLE);
            inputSearch.setEnabled(false);
            emailInbox = new ArrayList<>();
            adapterInbox = new EmInboxAdapter(getActivity(), emailInbox, app.mLastLoginId);

            recyclerView.setAdapter(adapterInbox);
            whichList = "INBOX";

            // Cached rows are shown before any network work, and this also enables the search box.
            fnGetUpdatedEmails();
            if (NetworkConnection.getConnection(mContext, false)) {
                // The spinner stays on until onEmailListSuccess or onEmailListError turns it off.
                mSwipeRefreshLayout.setRefreshing(true);
                try {
                    // From Honeycomb on, the task runs on the shared thread pool. Arguments are
                    // the user's email, the folder code, start and count, for example "INBOX",
                    // "0", "20".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                    } else {
                        listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).execute(objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    inputSearch.setEnabled(true);
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                }
            } else {
                // When offline, the cached rows stay, and the "no record" text appears only if
                // there are none.
                inputSearch.setEnabled(true);
                mSwipeRefreshLayout.setRefreshing(false);
                if (adapterInbox.getItemCount() == 0) {
                    tv_noRecord.setVisibility(View.VISIBLE);
                }
            }
        } else if (whichList.equals(getString(R.string.sent_item))) {
            AnalyticsApplication.getInstance().trackScreenView("Email Sent Items");
            inputSearch.setVisibility(View.VISIBLE);
            inputSearch.setEnabled(false);
            emailInbox = new ArrayList<>();
            adapterInbox = new EmInboxAdapter(getActivity(), emailInbox, app.mLastLoginId);

            recyclerView.setAdapter(adapterInbox);
            whichList = "SENTITEMS";

            fnGetUpdatedEmails();
            if (NetworkConnection.getConnection(mContext, false)) {
                mSwipeRefreshLayout.setRefreshing(true);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                    } else {
                        listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).execute(objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    inputSearch.setEnabled(true);
                    mSwipeRefreshLayout.setRefreshing(false);
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                }
            } else {
                inputSearch.setEnabled(true);
                mSwipeRefreshLayout.setRefreshing(false);
                if (adapterInbox.getItemCount() == 0) {
                    tv_noRecord.setVisibility(View.VISIBLE);
                }
            }
        }

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(mContext, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(final View view, final int position) {

                // Checked here and again in fnItemClick, because on Lollipop and later the
                // animation delays the real handling.
                if (clickableItem) {
                    try {
                        // Lollipop and later reveal a circle from the view's centre, radius 0 up
                        // to its larger side, and handle the tap only when the animation ends. A
                        // 1080×200 row, for example, grows to radius 1080.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Creates a CircularReveal Animator
                            Animator anim = ViewAnimationUtils.createCircularReveal(view,
                                    (view.getLeft() + view.getRight()) / 2,
                                    (view.getTop() + view.getBottom()) / 2,
                                    0,
                                    Math.max(view.getWidth(), view.getHeight()));
                            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    fnItemClick(view, position);
                                }
                            });
                            // Start the animation
                            anim.start();
                        } else {
                            fnItemClick(view, position);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        mScrollListener = new RecyclerLoadMore((LinearLayoutManager) recyce_lay_manager) {
            @Override
            public void onLoadMore(int current_page) {
                // Needs a connection. A true result from fnIsSessionTimeout lets loading go on;
                // false sends the user to log in again.
                if (NetworkConnection.getConnection(mContext, false)) {
                    if (app.fnIsSessionTimeout()) {
                        // Skipped while a refresh is running or any search text is present.
                        if (!mSwipeRefreshLayout.isRefreshing() && inputSearch.getText().toString().length() == 0 && !filtered) {
                            final ProgressBar progressMore = (ProgressBar) layout.findViewById(R.id.progressBarMore);
                            whichList = TextUtils.isEmpty(mParam1) ? "" : mParam1;

                            // A visible load-more bar means a request is already in flight. At
                            // least 20 rows are needed, so a short first page never asks for more.
                            if (progressMore.getVisibility() == View.GONE && whichList.length() > 0 && adapterInbox.getItemCount() >= 20) {
                                // With 20 rows loaded, start becomes 21 and loadCount 40.
                                // loadCount is no longer 20 and start is not 0, so the success
                                // handler neither deletes cached rows nor clears the list.
                                start = adapterInbox.getItemCount() + 1;
                                loadCount = adapterInbox.getItemCount() + 20;
                                // Taps stay blocked until a list callback or the catch below
                                // clears this flag.
                                clickableItem = false;
                                progressMore.setVisibility(View.VISIBLE);
                                whichList = TextUtils.isEmpty(mParam1) ? "" : mParam1;
                                if (whichList.equals(getString(R.string.inbox))) {
                                    inputSearch.setVisibility(View.VISIBLE);
                                    inputSearch.setEnabled(false);
                                    whichList = "INBOX";
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                                        } else {
                                            listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).execute(objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                                        }

                                    } catch (Exception e) {
                                        inputSearch.setEnabled(true);
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        clickableItem = true;
                                        progressMore.setVisibility(View.GONE);
                                        e.printStackTrace();
                                        LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                                    }
                                } else if (whichList.equals(getString(R.string.sent_item))) {
                                    inputSearch.setVisibility(View.VISIBLE);
                                    inputSearch.setEnabled(false);
                                    whichList = "SENTITEMS";
                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                                        } else {
                                            listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).execute(objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                                        }
                                    } catch (Exception e) {
                                        inputSearch.setEnabled(true);
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        clickableItem = true;
                                        progressMore.setVisibility(View.GONE);
                                        e.printStackTrace();
                                        LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                                    }
                                }

                            }
                        }
                    } else {
                        // A false session check leads to the re-login screen instead of a fetch.
                        sessionTimeOut();
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        recyclerView.addOnScrollListener(mScrollListener);

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // When user changed the Text
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // "  " sets filtered to true, but filter then gets "" after trimming and shows the
                // full list.
                if (arg0.toString().length() > 0) {
                    filtered = true;
                } else {
                    filtered = false;
                }
                filter(arg0.toString().trim());
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                // Back to the first page: on success the list is cleared and the cached rows for
                // this folder are replaced.
                start = 0;
                loadCount = 20;

                // The raw argument is turned back into the folder code, because load-more may have
                // left either form in the field.
                whichList = TextUtils.isEmpty(mParam1) ? "" : mParam1;

                if (whichList.equals(getString(R.string.inbox))) {
                    whichList = "INBOX";
                } else if (whichList.equals(getString(R.string.sent_item))) {
                    whichList = "SENTITEMS";
                }

                if (NetworkConnection.getConnection(mContext, true)) {
                    if (app.fnIsSessionTimeout()) {
                        if (whichList != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                            } else {
                                listTask = (AsyncTaskGetEmailList) new AsyncTaskGetEmailList(mContext, ActivityEmails.this).execute(objSelectedUser.getEmailId(), whichList, String.valueOf(start), String.valueOf(loadCount));
                            }
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    } else {
                        sessionTimeOut();
                    }
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // Stops whichever download is active, either the appliance task or the "AWSDownload"
        // fragment. finishedDownload(null) only restores the UI; it opens no file and shows no
        // dialog.
        btnCancelProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gxkdwnTask != null) {
                    gxkdwnTask.cancel(true);
                    finishedDownload(null);
                }

                try {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    mDownload = (FileDownloadFragment) fragmentManager.findFragmentByTag("AWSDownload");
                    if (mDownload != null) {
                        // commitAllowingStateLoss lets the removal go through even after the
                        // activity has saved its state.
                        fragmentManager
                                .beginTransaction()
                                .remove(mDownload)
                                .commitAllowingStateLoss();
                        finishedDownload(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
                }
            }
        });

        // Consumes every back key while this view has focus. When the download panel is visible,
        // it first cancels the download the same way the cancel button does.
        layout.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    final RelativeLayout progressBar = (RelativeLayout) layout.findViewById(R.id.layoutPanel);

                    if (progressBar.getVisibility() == View.VISIBLE) {
                        if (gxkdwnTask != null) {
                            gxkdwnTask.cancel(true);
                            finishedDownload(null);
                        }
                        try {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            mDownload = (FileDownloadFragment) fragmentManager.findFragmentByTag("AWSDownload");
                            if (mDownload != null) {
                                fragmentManager
                                        .beginTransaction()
                                        .remove(mDownload)
                                        .commitAllowingStateLoss();
                                finishedDownload(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
                        }
                        return true;
                    }
                    return true;
                }
                return false;
            }
        });

        return layout;
    }

    /**
     * Works on the adapter's row at position. It checks the session, then either opens the cached
     * .gxk file or starts a download whose callbacks reach finishedDownload. Any exception
     * restores the UI through finishedDownload(null).
     */
    private void fnItemClick(View view, int position) {
        try {
            AnalyticsApplication.getInstance().trackEvent("UI", "listitempress", "Emails");
            if (clickableItem) {

                if (app.fnIsSessionTimeout()) {

                    // This local variable hides the field and holds the raw argument, or null when
                    // there is none.
                    String whichList = TextUtils.isEmpty(mParam1) ? null : mParam1;


                    if (whichList != null) {

                        // The position is checked against the adapter's current count, because
                        // after the reveal animation it may no longer be valid.
                        if (position >= 0 && position <= adapterInbox.getItemCount() - 1) {
                            final pojo_EmInbox emailItem = adapterInbox.getItem(position);
                            boolean isRevoked = emailItem.getIsRevoked();
                            // The revocation check is skipped only when the argument equals
                            // "SENTITEMS", ignoring case; otherwise a revoked mail gets the
                            // revoked dialog.
                            if (whichList.equalsIgnoreCase("SENTITEMS") ? true : !isRevoked) {
                                // Downloads are cached as <external
                                // storage>/TelnobexRestoredFile/GXKFileHandler/<gxkid>.gxk, and
                                // each folder is created if missing.
                                filePath = Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile";
                                File fileGb = new File(filePath);
                                if (!fileGb.exists()) {
                                    fileGb.mkdir();
                                }
                                filePath = filePath + "/GXKFileHandler";
                                fileGb = new File(filePath);
                                if (!fileGb.exists()) {
                                    fileGb.mkdir();
                                }
                                filePath = filePath + "/" + emailItem.getGxkId() + ".gxk";
                                File file = new File(filePath);
                                // Stops when the gxkid would place the file outside
                                // GXKFileHandler, for example a gxkid of "../x".
                                if (!isInsideFolder(fileGb, file)) {
                                    return;
                                }

                                // A file already present is opened straight away; only a missing
                                // one is downloaded.
                                if (!file.exists()) {
                                    if (NetworkConnection.getConnection(mContext, true)) {
                                        // Hides the floating button, shows the progress panel and
                                        // blocks search and taps until finishedDownload runs.
                                        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
                                        fab.hide();
                                        layout.findViewById(R.id.layoutPanel).clearAnimation();
                                        inputSearch.setEnabled(false);
                                        clickableItem = false;
                                        layout.findViewById(R.id.layoutPanel).setVisibility(View.VISIBLE);

                                        // The type is compared in lower case, so "Cloud" and
                                        // "CLOUD" both take this branch.
                                        if (emailItem.getType().toLowerCase().equals("cloud")) {
                                            // Credentials come from the first logged-in identity;
                                            // if that list is empty, the outer catch restores the
                                            // UI.
                                            List<KIdentity> identities = new ArrayList<>();
                                            identities = app.mListUserLoggedInIdentities;
                                            Identity identity = null;

                                            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(mContext, "telnobexGSS.db", null);
                                            SQLiteDatabase db = helper.getWritableDatabase();
                                            IdentityDao userDao = new DaoMaster(db).newSession().getIdentityDao();


                                            KIdentity identityUser = identities.get(0);
                                            // The local Identity row is looked up by email. If
                                            // there is none, one is built from the KIdentity
                                            // fields and inserted, so the next tap finds it.
                                            List<Identity> _list = userDao.queryBuilder().where(IdentityDao.Properties.EmailId.eq(identityUser.getEmailId())).list();
                                            if (_list.size() > 0) {
                                                identity = _list.get(0);
                                            } else {
                                                identity = new Identity(
                                                        null,
                                                        identityUser.getAwsLoginId(),
                                                        identityUser.getAwsPassword(),
                                                        identityUser.getBucket(),
                                                        identityUser.getEmailId(),
                                                        identityUser.getRegiion());
                                                userDao.insert(identity);
                                            }


                                            Symm symm = new Symm();
                                            // The stored key and secret are Base64-decoded,
                                            // decrypted with Symm.AESDecrypt, and the bytes turned
                                            // into strings with the platform default charset.
                                            String ACCESS_KEY = new String(symm.AESDecrypt(Base64.decode(identity.getAwsLoginId()), "AES_KEY_PLACEHOLDER"));
                                            String SECRET_KEY = new String(symm.AESDecrypt(Base64.decode(identity.getAwsPassword()), "AES_KEY_PLACEHOLDER"));


                                            // Cloud objects sit under "<from>/Emails/<gxkid>.gxk";
                                            // the appliance path below leaves out "/Emails".
                                            String fileNameOnServer = emailItem.getFrom() + "/Emails/" + emailItem.getGxkId() + ".gxk";
                                            File fileDownLoad = new File(filePath);

                                            String region = identity.getRegion();
                                            try {
                                                FragmentManager fragmentManager = getFragmentManager();
                                                mDownload = (FileDownloadFragment) fragmentManager.findFragmentByTag("AWSDownload");
                                                mDownload = null;
                                                if (mDownload == null) {
                                                    // Added under the "AWSDownload" tag, so the cancel
                                                    // button, the back key, onDestroy and onCreateView
                                                    // can all find it.
                                                    mDownload = new FileDownloadFragment(fileNameOnServer, fileDownLoad, ACCESS_KEY, SECRET_KEY, "galaxkeyeu", region, false, this);
                                                    mDownload.progressShow = false;
                                                    fragmentManager.beginTransaction().add(mDownload, "AWSDownload").commitAllowingStateLoss();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                                                finishedDownload(null);
                                            }
                                        } else if (emailItem.getType().toLowerCase().equals("appliance")) {
                                            // Task arguments are the user's email, the server
                                            // path, the gxkid, the sender and the local target
                                            // path.
                                            String fileNameOnServer = emailItem.getFrom() + "/" + emailItem.getGxkId() + ".gxk";
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                                gxkdwnTask = (AsyncTaskGetEmailGXK) new AsyncTaskGetEmailGXK(mContext, ActivityEmails.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId(), fileNameOnServer, emailItem.getGxkId(), emailItem.getFrom(), filePath);
                                            } else {
                                                gxkdwnTask = (AsyncTaskGetEmailGXK) new AsyncTaskGetEmailGXK(mContext, ActivityEmails.this).execute(objSelectedUser.getEmailId(), fileNameOnServer, emailItem.getGxkId(), emailItem.getFrom(), filePath);
                                            }
                                        }
                                    }
                                } else {
                                    openFile(filePath);
                                }
                            } else {
                                // A revoked inbox mail only gets an information dialog, and no
                                // file is opened.
                                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
                                dlgAlert.setTitle(getString(R.string.telnobex));
                                dlgAlert.setMessage(getString(R.string.revoked_mail));
                                dlgAlert.setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                            }
                                        }).show();
                            }
                        }
                    } else {

                        // Taps less than 1000 ms apart are dropped: taps at 5000 and 5600 ms of
                        // elapsed time run only the first.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            // Do not perform button click action
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        startActivity(new Intent(mContext, ActivityEmails.class).putExtra("list", options[position]));
                    }

                } else {
                    // Reached when the session check fails: the user is sent to log in again.
                    sessionTimeOut();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            finishedDownload(null);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * stops a sibling such as "GXKFileHandlerX" from counting as inside. An IOException goes to
     * the caller.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(folderPath + File.separator);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Opens the login screen with MODE_RELOGIN under the "ShowEmailWriter" extra.
     */
    public void sessionTimeOut() {
        Intent loginIntent = new Intent(mContext, ActivityAuthentication.class);
        loginIntent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
        startActivity(loginIntent);
    }

    /**
     * Reloads emailInbox from the database rows for this user key and folder, sorts it by the item
     * type's natural order and refreshes the adapter. Folder codes pass through the conversion
     * unchanged, so it works with either form in whichList.
     */
    private void fnGetUpdatedEmails() {
        emailInbox.clear();
        if (whichList.equals(getString(R.string.inbox))) {
            whichList = "INBOX";
        } else if (whichList.equals(getString(R.string.sent_item))) {
            whichList = "SENTITEMS";
        }
        Cursor cursor = source.fnDbReadEmail(app.mLastLoginId + "_" + authmode, whichList);
        if (cursor.moveToFirst()) {
            do {
                // Cursor columns 0 to 12 are read by position, in constructor order. Column 12
                // holds text: "true" in any case becomes true, and anything else becomes false.
                emailInbox.add(new pojo_EmInbox(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getInt(10),
                        cursor.getString(11),
                        Boolean.parseBoolean(cursor.getString(12))

                ));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Rows are sorted by the item type's own comparison, not by the order the database
        // returned them.
        Collections.sort(emailInbox);
        inputSearch.setEnabled(true);
        adapterInbox.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        // The connectivity receiver is registered each time the screen resumes; onPause
        // unregisters it.
        super.onResume();
        // Connectivity changes are followed while the list is shown (unregistered in onPause).
        getActivity().registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        app = (TelnobexApp) getActivity().getApplicationContext();

        // The cast fails and is logged when the host is not ActivityTelnobexDashboard.
        try {
            ((ActivityTelnobexDashboard) getActivity()).fnRefresh();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }

        try {
            // The app-wide flag forces a reload once and is then cleared.
            if (app.isRevokedORDeleted) {
                fnGetUpdatedEmails();
                app.isRevokedORDeleted = false;
            }

            KIdentity selectedUser = app.mCurrentSelectedIdentity;
            try {
                // Search text is applied again, so a list reloaded while away shows only matching
                // rows.
                if (inputSearch.getText().toString().length() > 0) {
                    filtered = true;
                    filter(inputSearch.getText().toString().trim());
                } else {
                    filtered = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }

            // A change of selected identity restarts the dashboard in a fresh task and closes this
            // activity. A null identity throws and is logged.
            if (!selectedUser.getEmailId().equals(lastLoginUser)) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING +": logged in with diffrent user");
                Intent intent = new Intent(mContext, ActivityTelnobexDashboard.class);
                intent.putExtra("ShowEmailWriter", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught here.
            getActivity().unregisterReceiver(mConnReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the list task and any appliance download, and removes the "AWSDownload"
        // fragment, so no callback is left aimed at this fragment after it is destroyed.
        try {
            if (listTask != null) {
                listTask.cancel(true);
            }
            if (gxkdwnTask != null) {
                gxkdwnTask.cancel(true);
                finishedDownload(null);
            }

            try {
                FragmentManager fragmentManager = getFragmentManager();
                mDownload = (FileDownloadFragment) fragmentManager.findFragmentByTag("AWSDownload");
                if (mDownload != null) {
                    fragmentManager
                            .beginTransaction()
                            .remove(mDownload)
                            .commitAllowingStateLoss();
                    finishedDownload(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        super.onDestroy();

    }

    /**
     * Case-insensitive substring match on the sender, then the subject. A row that matches both is
     * added once, because the subject is only tested when the sender misses. Empty text gives the
     * adapter the full list again.
     */
    private void filter(String text) {
        try {
            if (text.length() != 0) {
                ArrayList<pojo_EmInbox> temp = new ArrayList<>();
                for (pojo_EmInbox s : emailInbox) {
                    if (s.getFrom().toLowerCase().contains(text.toLowerCase())) {
                        //Adding the 's' to new ArrayList as a match
                        temp.add(s);
                    } else if (s.getSubject().toLowerCase().contains(text.toLowerCase())) {
                        temp.add(s);
                    }
                }
                //update recyclerview
                adapterInbox.filterList(temp);

            } else {
                adapterInbox.filterList(emailInbox);
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }

    }

    /**
     * Hides the progress panel, enables search and taps, and shows the floating button. Only a
     * non-null path goes on to openFile; null only restores the UI.
     */
    public void finishedDownload(String path) {
        RelativeLayout progressBar = (RelativeLayout) layout.findViewById(R.id.layoutPanel);
        progressBar.setVisibility(View.GONE);
        inputSearch.setEnabled(true);
        clickableItem = true;
        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        fab.show();

        if (path != null) {
            openFile(path);
        }
    }

    /**
     * A non-null path is stored in TelnobexApp.filePath and passed to
     * ActivityAuthenticationIntentFilter under "ViewDownloadedFile", with isClearTask false. A
     * null path shows an error dialog with KSecure.strError when it is set, or a generic message
     * otherwise.
     */
    public void openFile(String path) {
        final RelativeLayout progressBar = (RelativeLayout) layout.findViewById(R.id.layoutPanel);
        progressBar.clearAnimation();
        progressBar.setVisibility(View.GONE);
        inputSearch.setEnabled(true);
        clickableItem = true;

        if (path != null) {

            // The path is kept in TelnobexApp.filePath as well as passed in the extra.
            TelnobexApp.filePath = Uri.parse(path);

            Intent intent = new Intent(mContext, ActivityAuthenticationIntentFilter.class);
            intent.putExtra("ViewDownloadedFile", path);
            intent.putExtra("isClearTask", false);
            startActivity(intent);

        } else {

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
            dlgAlert.setTitle("Error");
            if (KSecure.strError != null) {
                dlgAlert.setMessage(KSecure.strError);
            } else {
                dlgAlert.setMessage(getString(R.string.error_something));
            }
            dlgAlert.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button checks the session and sends the user to log in again if it fails. The
        // event is then always passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            if (!app.fnIsSessionTimeout()) {
                sessionTimeOut();
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Takes a server response for one page. Each row's payload is decrypted and parsed, the
     * database is updated and the list is reloaded. After any outcome the no-record text is set,
     * the load-more and refresh spinners are hidden and taps are allowed again.
     */
    @Override
    public void onEmailListSuccess(Node result, int start) {

        // This start parameter hides the field. A first page (0) replaces the shown rows; later
        // pages add to them.
        if (start == 0) {
            emailInbox.clear();
        }
        layout.findViewById(R.id.progressBarMore).setVisibility(View.GONE);
        Symm symm = new Symm();

        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();

        org.w3c.dom.Document document = null;

        Node gwp_data_NODE = null;
        Node rows_NODE = null;

        NodeList list = null;

        try {

            // getting the tag:- <gwp_data> , which is root node
            gwp_data_NODE = (Node) xpath.evaluate("//" + "gwp_data", result, XPathConstants.NODE);


            // A leading "//" searches the whole document again, not just below gwp_data. If there
            // is no rows element, the outer catch skips to the UI reset and the cache is left as
            // it was.
            rows_NODE = (Node) xpath.evaluate("//rows", gwp_data_NODE, XPathConstants.NODE);

            list = rows_NODE.getChildNodes();

            if (list != null) {
                // Cached rows for this user and folder are deleted only for a non-empty first
                // page. An empty response, or a load-more with loadCount 40, keeps them.
                if (list.getLength() > 0 && loadCount == 20) {
                    source.fnDbDeleteEmail(app.mLastLoginId + "_" + authmode, whichList, null);
                }

                for (int i = 0; i < list.getLength(); i++) {

                    try {

                        // Each row's first child text is Base64 text without line wrapping. It is
                        // decoded, decrypted and read as UTF-8 XML.
                        byte[] plainEmailxml = symm.AESDecrypt(android.util.Base64.decode(list.item(i).getChildNodes().item(0).getNodeValue(), android.util.Base64.NO_WRAP), "AES_KEY_PLACEHOLDER");
                        String emailitems = new String(plainEmailxml, "UTF-8");
                        StringReader stringEmailItems = new StringReader(emailitems);
                        InputSource inputEmailItems = new InputSource(stringEmailItems);

                        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                        // Entity references are not expanded while the decrypted payload is
                        // parsed.
                        documentBuilderFactory.setExpandEntityReferences(false);
                        document = documentBuilderFactory.newDocumentBuilder().parse(inputEmailItems);

                        // "/" gives the document node, so emailsList is its children, normally
                        // just the root element. Each payload then yields one row, filled from the
                        // first gxkid, from, recpts, dt, sub, path, type and revoked descendants.
                        Node root = (Node) xpath.evaluate("/", document.getDocumentElement(), XPathConstants.NODE);

                        NodeList emailsList = root.getChildNodes();

                        if (emailsList != null) {
                            for (int j = 0; j < emailsList.getLength(); j++) {
                                Element emailItem = (Element) emailsList.item(j);

                                ContentValues value = new ContentValues();
                                value.put("eml_gxkid", emailItem.getElementsByTagName("gxkid").item(0).getTextContent());
                                value.put("eml_logged_in_user", app.mLastLoginId + "_" + authmode);
                                value.put("eml_mode", whichList);
                                value.put("eml_from", emailItem.getElementsByTagName("from").item(0).getTextContent());
                                value.put("eml_recipients", emailItem.getElementsByTagName("recpts").item(0).getTextContent());
                                value.put("eml_datetime", emailItem.getElementsByTagName("dt").item(0).getTextContent());
                                value.put("eml_subject", emailItem.getElementsByTagName("sub").item(0).getTextContent());
                                value.put("eml_path", emailItem.getElementsByTagName("path").item(0).getTextContent());
                                value.put("eml_type", emailItem.getElementsByTagName("type").item(0).getTextContent());
                                // New rows start unread, with an empty downloaded-gxk value.
                                value.put("eml_read_state", 0);
                                value.put("eml_downloaded_gxk", "");
                                value.put("eml_revoked", emailItem.getElementsByTagName("revoked").item(0).getTextContent());


                                try {

                                    // A revoked mail's cached .gxk file is deleted, but only when
                                    // it lies inside GXKFileHandler.
                                    if (Boolean.parseBoolean(emailItem.getElementsByTagName("revoked").item(0).getTextContent())) {

                                        File handlerDir = new File(Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile" + "/GXKFileHandler");
                                        File file = new File(Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile" + "/GXKFileHandler" + "/" + emailItem.getElementsByTagName("gxkid").item(0).getTextContent() + ".gxk");

                                        if (file.exists() && isInsideFolder(handlerDir, file)) {
                                            file.delete();
                                        }

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                                }

                                // The row is inserted even when deleting its cached file failed,
                                // since that failure is only logged.
                                source.fnDbInsertEmail(value);
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                    }

                }

                // The list is rebuilt from the database, so it shows the sorted stored rows, not
                // the XML order.
                fnGetUpdatedEmails();

            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }

        if (adapterInbox.getItemCount() == 0) {
            tv_noRecord.setVisibility(View.VISIBLE);
        } else {
            tv_noRecord.setVisibility(View.GONE);
        }
        layout.findViewById(R.id.progressBarMore).setVisibility(View.GONE);
        // Lets RecyclerLoadMore fire the next load-more.
        mScrollListener.setLoading(false);
        final ProgressBar progressBarLoadMore = (ProgressBar) layout.findViewById(R.id.progressBarMore);
        progressBarLoadMore.setVisibility(View.GONE);
        clickableItem = true;
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onEmailListError(String result) {
        layout.findViewById(R.id.progressBarMore).setVisibility(View.GONE);
        inputSearch.setEnabled(true);
        mSwipeRefreshLayout.setRefreshing(false);
        final ProgressBar progressBarLoadMore = (ProgressBar) layout.findViewById(R.id.progressBarMore);
        progressBarLoadMore.setVisibility(View.GONE);
        if (adapterInbox.getItemCount() == 0) {
            tv_noRecord.setVisibility(View.VISIBLE);
        } else {
            tv_noRecord.setVisibility(View.GONE);
        }
        clickableItem = true;
    }

    @Override
    public void onFileDownload(String outputFilePath) {
        finishedDownload(outputFilePath);
    }

    @Override
    public void onDownloadNetworkError(String error) {
        // An error containing "Not Found" gets the revoked-mail message; any other error gets a
        // retry message.
        finishedDownload(null);
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
        if (error.contains("Not Found")) {
            dlgAlert.setTitle(getString(R.string.telnobex));
            dlgAlert.setMessage(getString(R.string.revoked_mail));
        } else {
            dlgAlert.setTitle("Error");
            dlgAlert.setMessage("Failed to download, please try again");
        }

        dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public void onAWSSettingsError(String result) {
        finishedDownload(null);
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
        dlgAlert.setTitle("Error");
        dlgAlert.setMessage("AWS settings error");
        dlgAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }

    @Override
    public void onDownloadRedirectionFile(String sharedTo, String awsFilePath, String GXKID, String byPerson, String attachmentTo, String fileDownloadedAt) {
        finishedDownload(null);
    }

    @Override
    public void onApplianceDownloadSuccess(String successResult) {
        finishedDownload(successResult);
    }

    @Override
    public void onApplianceDownloadError(String error) {
        finishedDownload(null);
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
        dlgAlert.setTitle(getString(R.string.telnobex));
        if (KSecure.strError != null) {
            dlgAlert.setMessage(KSecure.strError);
        } else {
            dlgAlert.setMessage(getString(R.string.error_something));
        }
        dlgAlert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();

    }

    /**
     * Follows connectivity changes. When offline it shows an indefinite snackbar. When a
     * connection comes back after the app-wide flag marked it lost, it dismisses the snackbar and,
     * with no list argument, starts ServiceLoadIdentity if it is not already running.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Offline: the coordinator area shows a centred, yellow, indefinite snackbar, and the
            // shared flag records the loss.
            if (NetworkConnection.getConnectivityStatus(mContext) == NetworkConnection.TYPE_NOT_CONNECTED) {

                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) layout.findViewById(R.id.coordinatorLayout);
                coordinatorLayout.setVisibility(View.VISIBLE);
                snackbar = Snackbar
                        .make(coordinatorLayout, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);

                // Changing message text color
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                textView.setGravity(Gravity.CENTER);

                snackbar.show();
                TelnobexApp.isConnection = false;
            } else {
                CoordinatorLayout coordinatorLayout = (CoordinatorLayout) layout.findViewById(R.id.coordinatorLayout);
                coordinatorLayout.setVisibility(View.GONE);
                // Acts only on the change from disconnected to connected. TelnobexApp.isConnection
                // is static, so every screen shares the same flag.
                if (TelnobexApp.isConnection == false) {
                    TelnobexApp.isConnection = true;
                    if (snackbar != null) {
                        snackbar.dismiss();
                    }

                    try {
                        if (TextUtils.isEmpty(mParam1)) {
                            // mContext is reset to the host activity, and a local app variable
                            // hides the field for this block.
                            mContext = getActivity();
                            TelnobexApp app = (TelnobexApp) mContext.getApplicationContext();
                            try {
                                if (!app.isServiceRunning(ServiceLoadIdentity.class)) {
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Call the ServiceLoadIdentity for background upload");
                                    Intent serviceLoadIdentity = new Intent(mContext, ServiceLoadIdentity.class);
                                    // The service receives the last login id and the last password
                                    // used as extras.
                                    serviceLoadIdentity.putExtra("LoginId", app.mLastLoginId);
                                    serviceLoadIdentity.putExtra("Password", app.mLastPasswordUsed);
                                    mContext.startService(serviceLoadIdentity);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                    }
                }
            }
        }
    };
}
