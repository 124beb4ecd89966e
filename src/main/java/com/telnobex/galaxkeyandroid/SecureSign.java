/*
 * Lists the secure-sign documents of the currently selected identity and, when one is tapped,
 * downloads it, restores it and opens it for signing. When a connection is available, creation and
 * each swipe-to-refresh run GetSecDocList with the selected identity's email, and onListSuccess
 * parses the returned XML into rows. A tap stores the row index in pos and runs GetSecDocFile.
 * onFileSuccess writes the decoded payload to a cache file and hands it to importData, which
 * starts a RestoreFileFragment for a logged-in identity listed in the file. That fragment's
 * onSuccess reads the row at pos and launches SecureSignViewPort with the restored PDF path and
 * the document details.
 */
package com.telnobex.galaxkeyandroid;

import android.app.FragmentManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.Adapters.RecyclerTouchListener;
import com.telnobex.galaxkeyandroid.Adapters.SecureSignAdapter;
import com.telnobex.galaxkeyandroid.Fragments.ResolveGxkFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.RestoreFileFragment;
import com.telnobex.galaxkeyandroid.POJO.pojo_Secure_Sign;
import com.telnobex.galaxkeyandroid.POJO.pojo_Signatories;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.radaee.util.RadaeePDFManager;

import telnobex.GXK;
import telnobex.TelnobexUser;
import telnobex.KIdentity;
import telnobex.LoggerTelnobex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves as the callback receiver for the list task, the file task and the restore fragment, so
 * the whole flow comes back into this activity's methods.
 */
public class SecureSign extends AppCompatActivity implements GetSecDocList.ListResponseCallbacks, GetSecDocFile.FileResponseCallbacks,RestoreFileFragment.TaskCallbacks {

    RecyclerView recyclerView;
    SecureSignAdapter adapter;
    /**
     * Backing list shared with the adapter and only cleared and refilled in place, so the adapter
     * keeps seeing the same instance; its indices match the tapped row positions used in onClick
     * and onSuccess.
     */
    List<pojo_Secure_Sign> secure_signs;
    Context mContext;
    private static String gxkfilename = null;
    TextView lbl_title, lbl_clrPick, tv_noRecord;
    View clrBar;
    /**
     * Local path of the GXK file being restored, set by importData.
     */
    String m_strFilePath = "";
    String path = null;
    /**
     * Email addresses of the users listed in the loaded GXK, in getUserList order.
     */
    String[] m_arrLoginId = null;
    int nGxkType;
    private RadaeePDFManager mPDFManager;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private String m_strLoginId;
    private String m_strPassword;
    String strBasePath;
    /**
     * Index of the last tapped row; onSuccess reads secure_signs at this index, so it relies on
     * the list being unchanged between the tap and the end of the restore.
     */
    int pos;
    private static String DEBUG_STRING = "SecureSign";
    /**
     * Kept so onSuccess can remove this headless fragment once the restore finishes.
     */
    RestoreFileFragment restoreFileFragment;
    /**
     * Assigned in importData and used by onSuccess, so importData must run before the restore
     * callback arrives.
     */
    FragmentManager fm;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        setContentView(R.layout.recyclerview);
        getSupportActionBar().setTitle(getString(R.string.activity_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = (RecyclerView) findViewById(R.id.recy_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        tv_noRecord = (TextView) findViewById(R.id.tv_noRecord);

        // Stays hidden until a list result shows there are no documents.
        tv_noRecord.setVisibility(View.GONE);

        mContext=this;
        secure_signs = new ArrayList<>();
        // The adapter gets the same list object, so notifyDataSetChanged is enough to show later
        // changes.
        adapter = new SecureSignAdapter(secure_signs);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

                // Saved for onSuccess, which runs after the download and restore and needs to know
                // which document was opened.
                pos=position;

                pojo_Secure_Sign item = secure_signs.get(position);
                TelnobexApp app = ((TelnobexApp) getApplicationContext());
                KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The selected identity's email, the document reference and the owner are
                    // passed as positional parameters; on API 11 and later the thread-pool
                    // executor lets this run alongside other AsyncTasks instead of queuing behind
                    // them on the serial default.
                    new GetSecDocFile(SecureSign.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId(), item.getDocRef(), item.getDocOwner());
                } else {
                    new GetSecDocFile(SecureSign.this).execute(objSelectedUser.getEmailId(), item.getDocRef(), item.getDocOwner());
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                if (NetworkConnection.getConnection(SecureSign.this, true)) {
                    TelnobexApp app = ((TelnobexApp) getApplicationContext());
                    KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new GetSecDocList(SecureSign.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId());
                    } else {
                        new GetSecDocList(SecureSign.this).execute(objSelectedUser.getEmailId());
                    }
                } else {
                    // Without a connection no task starts to clear the spinner, so it is stopped
                    // here.
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // The first load happens only when connected; otherwise the list stays empty and no
        // spinner is shown.
        if (NetworkConnection.getConnection(SecureSign.this, true)) {
            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
            // Cleared again by onListSuccess or onListError.
            mSwipeRefreshLayout.setRefreshing(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new GetSecDocList(SecureSign.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId());
            } else {
                new GetSecDocList(SecureSign.this).execute(objSelectedUser.getEmailId());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListSuccess(Node gwp_data) {
        // Rebuilds the rows from the response. Every parse failure ends in the catch below, which
        // leaves the list empty rather than partly filled.
        mSwipeRefreshLayout.setRefreshing(false);
        secure_signs.clear();
        Element el = null;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // Takes the first securedocument element anywhere in the response; if there is none,
            // secdoc is null and the next line throws into the catch.
            Node secdoc = (Node) xpath.evaluate("//securedocument", gwp_data, XPathConstants.NODE);
            NodeList MetaDataList = secdoc.getChildNodes();

            if (MetaDataList != null) {
                tv_noRecord.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                for (int i = 0; i < MetaDataList.getLength(); i++) {
                    // Each child is cast to Element, so a child that is not an element makes the
                    // cast throw and empties the list.
                    el = (Element) MetaDataList.item(i);

                    // Signatories of the current document only
                    Node SigneeRecord = (Node) xpath.evaluate(".//signatories", MetaDataList.item(i), XPathConstants.NODE);
                    NodeList signatoryinfo = SigneeRecord.getChildNodes();

                    ArrayList<pojo_Signatories> lstSignatories = new ArrayList<>();
                    for (int j = 0; j < signatoryinfo.getLength(); j++) {
                        Element e2 = (Element) signatoryinfo.item(j);
                        // signatoryorder is parsed as an int, and non-numeric text throws
                        // NumberFormatException into the catch.
                        lstSignatories.add(new pojo_Signatories(
                                e2.getElementsByTagName("signatoryname").item(0).getTextContent(),
                                Integer.parseInt(e2.getElementsByTagName("signatoryorder").item(0).getTextContent()),
                                e2.getElementsByTagName("hassigned").item(0).getTextContent()));
                    }

                    // Each field comes from the first matching descendant tag; a missing tag makes
                    // item(0) return null, and the whole list is discarded in the catch.
                    secure_signs.add(new pojo_Secure_Sign(
                            el.getElementsByTagName("docsubject").item(0).getTextContent(),
                            el.getElementsByTagName("docname").item(0).getTextContent(),
                            el.getElementsByTagName("docowner").item(0).getTextContent(),
                            el.getElementsByTagName("creationdate").item(0).getTextContent(),
                            el.getElementsByTagName("signtype").item(0).getTextContent(),
                            el.getElementsByTagName("docstatus").item(0).getTextContent(),
                            el.getElementsByTagName("docreference").item(0).getTextContent(),
                            lstSignatories,
                            el.getElementsByTagName("docfilename").item(0).getTextContent()
                    ));
                }
            } else {
                tv_noRecord.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            // Reverses the XML order for display. For example, documents A, B and C are shown as
            // C, B and A, and tapped positions refer to this reversed order.
            Collections.reverse(secure_signs);
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // Drops any rows added before the failure, so the list never shows a partial parse.
            secure_signs.clear();
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onListError(String strResult) {
        // Stops the spinner but keeps whatever rows were already shown.
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(this, "Error while loading documents", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFileSuccess(String fileStr) {
        // A null payload is ignored with no message.
        if (fileStr == null) {
            return;
        }
        byte[] gxkfile = null;
        File gxk;
        BufferedOutputStream writer;
        String filePath = null;
        try {
            gxkfile = Base64.decode(fileStr, Base64.DEFAULT);
            // Uses a fixed cache file name, so each download overwrites the previous one.
            filePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/secdocgxk.gxk";
            gxk = new File(filePath);
            writer = new BufferedOutputStream(new FileOutputStream(gxk));
            writer.write(gxkfile);
            writer.flush();
            writer.close();
            // A plain absolute path parses to a Uri with no scheme, so importData takes its
            // non-content branch and reads the file through getPath.
            Uri uri = Uri.parse(filePath);
            importData(uri);
        } catch (IOException e) {
            Log.v("SaveFileSecDocGXK", "" + e);
        }
    }

    @Override
    public void onFileError(String Result) {
        Toast.makeText(this, "Error while downloading document", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(String strResult, String strSPP, String SS_SymKey, String strSymKey, String gxkId) {

        // Removes the restore fragment because importData reuses any fragment already found under
        // its tag; without this, the next tap would not start a new restore.
        fm.beginTransaction().remove(restoreFileFragment).commitAllowingStateLoss();

        pojo_Secure_Sign item= secure_signs.get(pos);
        String signatories=null;
        ArrayList<pojo_Signatories> sig = item.getSignatories();
        // Joins the non-blank signatory names with commas. For example, names "x", " " and "y"
        // give "x,y"; if every name is blank the extra stays null.
        for(int j=0;j<sig.size();j++){
            pojo_Signatories sigItem = sig.get(j);
            // Blankness is tested on the trimmed name, but the untrimmed name is what gets
            // appended.
            if(sigItem.getSignatoryName().trim().length() > 0 ) {
                if(signatories == null){
                    signatories = sigItem.getSignatoryName();
                }else{
                    signatories+= ","+sigItem.getSignatoryName();
                }
            }
        }

        Intent intent = new Intent();
        // Hands the restored PDF path and the row's reference, file name, owner and signatories to
        // the signing viewer.
        intent.setClass(this, SecureSignViewPort.class);
        intent.putExtra("PDFPath", strResult);
        intent.putExtra("docreference", item.getDocRef());
        intent.putExtra("docfilename", item.getDocFileName());
        intent.putExtra("docowner", item.getDocOwner());
        intent.putExtra("signatories", signatories);

        startActivity(intent);
    }

    @Override
    public void onErrorOccured(String strResult, String strSecDoc) {
        Toast.makeText(this, "GXK restore error", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String strError) {
        Toast.makeText(this, "GXK restore error", Toast.LENGTH_LONG).show();
    }

    /**
     * Dispatches on the Uri scheme. Content URIs go to ResolveGxkFileFragment; any other Uri is
     * loaded directly as a GXK and restored with the stored password of a matching logged-in
     * identity. Any exception is only logged, so the user sees nothing.
     */
    private void importData(Uri filePath) {

        String strScheme = filePath.getScheme();
        try {
            fm = getFragmentManager();
            if (ContentResolver.SCHEME_CONTENT.equals(strScheme)) {
                // The fragment is looked up by tag and added only if absent, so one resolve runs
                // at a time.
                ResolveGxkFileFragment downLoadFragment = (ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK");
                if(downLoadFragment == null) {
                    downLoadFragment = new ResolveGxkFileFragment(filePath);
                    fm.beginTransaction().add(downLoadFragment, "ResolveGXK").commitAllowingStateLoss();
                }
            }
            else {
                GXK myGXK = new GXK(mContext);
                myGXK.setAppDataPath(getApplicationInfo().dataDir);
                strBasePath = getCacheDir().getAbsolutePath();
                m_strFilePath =  filePath.getPath();
                myGXK.loadGXK(m_strFilePath);
                // The type comes from the first document in the GXK; an empty document list throws
                // into the catch.
                nGxkType = myGXK.getDocumentList().get(0).getFileType().getGxkType();
                int nSize = myGXK.getUserList().size();
                m_arrLoginId = new String[nSize];
                for (int i = 0; i < nSize; i++) {
                    m_arrLoginId[i] = myGXK.getUserList().get(i).getEmailId();
                }
                TelnobexApp app = ((TelnobexApp) getApplicationContext());
                // A restore starts only if a password from an earlier login is stored; otherwise
                // this method ends without any message.
                if (app.fnGetLastPasswordUsed().length() > 0) {
                    //We have already logged in the application
                    List<KIdentity> lstIdentitiesLoggedIn = app.mListUserLoggedInIdentities;
                    KIdentity loggedinIdentity = null;
                    Boolean bFound = false;
                    // Picks the first GXK user, in user-list order, whose trimmed email matches a
                    // logged-in identity ignoring case; that identity also becomes the app's
                    // current selected identity.
                    for (TelnobexUser user : myGXK.getUserList()) {
                        for (KIdentity identity : lstIdentitiesLoggedIn) {
                            identity.getEmailId();
                            user.getEmailId().trim();
                            if (identity.getEmailId().compareToIgnoreCase(user.getEmailId().trim()) == 0) {
                                bFound = true;
                                loggedinIdentity = identity;
                                app.mCurrentSelectedIdentity = identity;
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Current selected identity is- " + app.mCurrentSelectedIdentity);
                                break;
                            }
                        }
                        // Leaves the outer loop after the first match, so later users in the file
                        // are not considered.
                        if (bFound)
                            break;
                    }
                    if (bFound) {
                        restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                        // Skipped when a restore fragment is already attached, so a running
                        // restore is not started twice.
                        if(restoreFileFragment == null) {
                            m_strLoginId = loggedinIdentity.getEmailId().trim();
                            m_strPassword = app.mLastPasswordUsed;
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending data to restore the gxk file");
                            // Restores from the local file using the matched email, the last
                            // password and the cache directory as the base path.
                            restoreFileFragment = new RestoreFileFragment(m_strFilePath,m_strLoginId, m_strPassword, strBasePath,false);
                            fm.beginTransaction().add(restoreFileFragment, "RestoreFileFragment").commitAllowingStateLoss();

                        }
                    }
                }
            }

        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }
}
