/*
 * Lists the secure-sign documents of the app's currently selected identity and opens one for
 * signing. On start and on each swipe-refresh, AsyncTaskGetSecDocList fetches an XML node, and
 * onListSuccess turns it into the adapter's list. Tapping a row records its position and starts
 * AsyncTaskGetSecDocFile. onFileSuccess writes the returned Base64 payload to a cache file and
 * hands it to importData, which loads it as a GXK container and, when a logged-in identity matches
 * one of its users, adds a RestoreFileFragment. That fragment reports back through onSuccess,
 * onError or onErrorOccured, and onSuccess launches ActivitySecureSignViewPort for the row stored
 * at tap time.
 */
package com.telnobex.galaxkeyandroid;

import android.support.v4.app.FragmentManager;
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
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.radaee.util.RadaeePDFManager;

import com.telnobex.galaxkeycorelib.GXK;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeycorelib.SecuredDocument;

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

public class ActivitySecureSign extends AppCompatActivity implements AsyncTaskGetSecDocList.ListResponseCallbacks,
        AsyncTaskGetSecDocFile.FileResponseCallbacks, RestoreFileFragment.TaskCallbacks {


    View clrBar;
    TextView lbl_clrPick;
    TextView lbl_title;
    /**
     * Position of the last tapped row. onSuccess reads it later to pick the document being opened,
     * so the list must still hold that row at the same index when the restore finishes.
     */
    int pos;

    private String m_strLoginId;
    private String m_strPassword;
    /**
     * Assigned only in importData. The three restore callbacks use it to remove
     * restoreFileFragment, so they depend on importData having run first.
     */
    FragmentManager fm;
    /**
     * The restore fragment in progress, found or added under the tag RestoreFileFragment in
     * importData.
     */
    RestoreFileFragment restoreFileFragment;
    private static String gxkfilename = null;
    int nGxkType;
    private static String DEBUG_STRING = "ActivitySecureSign" ;
    String strBasePath;
    private RadaeePDFManager mPDFManager;

    //Adapter
    SecureSignAdapter adapter;
    //Data List
    List<pojo_Secure_Sign>secure_signs;
    //Recycler view
    RecyclerView recyclerView;
    //Swipe refresher layout
    SwipeRefreshLayout mSwipeRefreshLayout;
    //context
    Context mContext;
    TextView tv_noRecord;
    String m_strFilePath = "";
    String path = null;
    String[] m_arrLoginId = null;



    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

    }

    /**
     * Sets up the list UI and its listeners, then starts the first fetch. The adapter wraps the
     * same secure_signs instance that onListSuccess clears and refills. That list must be changed
     * in place, never replaced, for notifyDataSetChanged to show new data.
     */
    private void init(){
        setContentView(R.layout.recyclerview);
        getSupportActionBar().setTitle(getString(R.string.activity_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //init views
        recyclerView = (RecyclerView) findViewById(R.id.recy_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        tv_noRecord = (TextView)findViewById(R.id.tv_noRecord);
        tv_noRecord.setVisibility(View.GONE);
        //set context
        mContext = this;
        //init list
        secure_signs = new ArrayList<>();
        //init adapter with initialized List
        adapter = new SecureSignAdapter(secure_signs);
        //init layoutmanager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Add a dividing line between each item
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);

        //Event on click of list item
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Stored before the download starts, because the file and restore callbacks arrive
                // later without the row index.
                pos = position;
                pojo_Secure_Sign itmSecSign = secure_signs.get(position);
                TelnobexApp appState = (TelnobexApp)getApplicationContext();
                KIdentity objSelectedUser = appState.mCurrentSelectedIdentity;
                // From API 11 on, executeOnExecutor with THREAD_POOL_EXECUTOR lets the task run
                // alongside other AsyncTasks instead of queueing behind them on the default serial
                // executor. The three arguments must stay in the order email, reference, owner,
                // which doInBackground reads by index.
                if(Build.VERSION.SDK_INT >= 11)
                    new AsyncTaskGetSecDocFile(ActivitySecureSign.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,objSelectedUser.getEmailId(),itmSecSign.getDocRef(),itmSecSign.getDocOwner());
                else
                    new AsyncTaskGetSecDocFile(ActivitySecureSign.this).execute(objSelectedUser.getEmailId(),itmSecSign.getDocRef(),itmSecSign.getDocOwner());


            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        //Swipe reflesh listener
        mSwipeRefreshLayout.setOnRefreshListener(

                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        //check internet connection
                        if(NetworkConnection.getConnection(ActivitySecureSign.this,true)) {
                            TelnobexApp appState = (TelnobexApp) getApplicationContext();
                            KIdentity objSelectedUser = appState.mCurrentSelectedIdentity;
                            if(Build.VERSION.SDK_INT >= 11)
                                new AsyncTaskGetSecDocList(ActivitySecureSign.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId());
                            else
                                new AsyncTaskGetSecDocList(ActivitySecureSign.this).execute(objSelectedUser.getEmailId());
                        } else {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                    }
                }
        );

        if(NetworkConnection.getConnection(this,true)){
            //getting document list
            TelnobexApp appState = (TelnobexApp)getApplicationContext();
            KIdentity objSelectedUser = appState.mCurrentSelectedIdentity;
            // Shows the indicator for the first load, and onListSuccess or onListError clears it.
            // Without a connection nothing is fetched and the list simply stays empty.
            mSwipeRefreshLayout.setRefreshing(true);
            if(Build.VERSION.SDK_INT >= 11)
                new AsyncTaskGetSecDocList(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, objSelectedUser.getEmailId());
            else
                new AsyncTaskGetSecDocList(this).execute(objSelectedUser.getEmailId());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in init closes this activity.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * XPath takes the first securedocument element anywhere under gwp_data, and each child node of
     * it is read as one document. The first docsubject, docname, docowner, creationdate, signtype,
     * docstatus, docreference and docfilename texts fill a pojo_Secure_Sign. Every child is cast
     * to Element. A missing securedocument, a missing tag or a non-integer signatoryorder throws
     * into the catch block, which keeps whatever rows were added before the failure, in server
     * order.
     */
    @Override
    public void onListSuccess(Node gwp_data){
        mSwipeRefreshLayout.setRefreshing(false);
        // Cleared first so a refresh replaces the rows rather than appending to them.
        secure_signs.clear();
        try {
            XPathFactory xpathfactory = XPathFactory.newInstance();
            XPath xpath = xpathfactory.newXPath();
            Node secdoc = (Node)xpath.evaluate("//securedocument" , gwp_data, XPathConstants.NODE);
            NodeList MetaDataList = secdoc.getChildNodes();
            // Zero children means no documents: the list is hidden and the no-record label is
            // shown instead.
            if(MetaDataList.getLength() > 0){
                tv_noRecord.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                for (int i =0; i<MetaDataList.getLength();i++) {
                    Element el = (Element)MetaDataList.item(i);
                    // signatories of this document only
                    Node nodeSignatories = (Node)xpath.evaluate(".//signatories" , MetaDataList.item(i), XPathConstants.NODE);
                    NodeList signatoryinfo = nodeSignatories.getChildNodes();
                    ArrayList<pojo_Signatories> lstSignatories = new ArrayList<>();
                    for (int j=0;j<signatoryinfo.getLength();j++){
                        Element e2 = (Element)signatoryinfo.item(j);
                        // Each signatory gives a name, an order parsed with Integer.parseInt, and
                        // the hassigned text kept as a string. For example, order "2" becomes 2,
                        // while "" or "two" throws NumberFormatException.
                        lstSignatories.add(new pojo_Signatories(e2.getElementsByTagName("signatoryname").item(0).getTextContent(),
                                Integer.parseInt(e2.getElementsByTagName("signatoryorder").item(0).getTextContent()),
                                e2.getElementsByTagName("hassigned").item(0).getTextContent()));
                    }
                    secure_signs.add(new pojo_Secure_Sign( el.getElementsByTagName("docsubject").item(0).getTextContent(),
                            el.getElementsByTagName("docname").item(0).getTextContent(),
                            el.getElementsByTagName("docowner").item(0).getTextContent(),
                            el.getElementsByTagName("creationdate").item(0).getTextContent(),
                            el.getElementsByTagName("signtype").item(0).getTextContent(),
                            el.getElementsByTagName("docstatus").item(0).getTextContent(),
                            el.getElementsByTagName("docreference").item(0).getTextContent(),
                            lstSignatories,
                            el.getElementsByTagName("docfilename").item(0).getTextContent()));

                }
            }else{
                tv_noRecord.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
            // Reverses the server's order for display: documents arriving as A, B, C are listed C,
            // B, A, and pos indexes this reversed list.
            Collections.reverse(secure_signs);
            // onListSuccess is called from onPostExecute on the UI thread, so runOnUiThread runs
            // the notify at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                adapter.notifyDataSetChanged();
                }
            });
        }catch (Exception e) {
                e.printStackTrace();
                // Still notifies so the adapter matches the cleared or partly filled list.
                adapter.notifyDataSetChanged();
                Toast.makeText(this, "Error while loading documents", Toast.LENGTH_LONG).show();
            }



}

    @Override
    public void onListError(String strResult) {
        // The existing rows are left as they were; only the indicator stops.
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(this, "Error while loading documents", Toast.LENGTH_LONG).show();
    }

    /**
     * Decodes the Base64 text from AsyncTaskGetSecDocFile, writes the bytes to a cache file and
     * passes that path to importData. A null string does nothing.
     */
    @Override
    public void onFileSuccess(String fileStr) {
        if(fileStr != null) {
            try{
                byte[] gxkfile = Base64.decode(fileStr, Base64.DEFAULT);

                // The fixed name means each download overwrites the previous one, so only one
                // downloaded document sits in the cache at a time.
                String filePath = getApplicationContext().getCacheDir().getAbsolutePath() + "/secdocgxk.gxk";
                File file = new File(filePath);
                BufferedOutputStream writer = new BufferedOutputStream(new FileOutputStream(file));
                writer.write(gxkfile);
                writer.flush();
                writer.close();
                // Uri.parse of a plain absolute path gives no scheme, so importData takes its
                // local-file branch, not the content-URI one.
                importData(Uri.parse(filePath));
            }catch(IOException e){
                // A write failure is only logged: importData does not run and the user sees no
                // message.
                Log.v("SaveFileSecDocGXK", "" + e);
            }
        }
    }

    @Override
    public void onFileError(String Result) {
        Toast.makeText(this, "Error while downloading document", Toast.LENGTH_LONG).show();
    }

    /**
     * Removes the finished fragment, then opens ActivitySecureSignViewPort for the row tapped
     * earlier. It passes strResult as PDFPath together with that row's reference, file name, owner
     * and signatories.
     */
    @Override
    public void onSuccess(String strResult, String strSPP,String strSS_SymKey,String strSymKey,String gxkId) {
        fm.beginTransaction().remove(restoreFileFragment).commitAllowingStateLoss();
        pojo_Secure_Sign itmSecSign = secure_signs.get(pos);
        String signatories = null;
        ArrayList<pojo_Signatories> sig = itmSecSign.getSignatories();
        for (int i=0;i<sig.size();i++){
            pojo_Signatories sigItem = sig.get(i);
            if(sigItem.getSignatoryName().trim().length()>0){
                if(signatories == null)
                    signatories = sigItem.getSignatoryName();
                else
                    signatories +=","+ sigItem.getSignatoryName();
            }
        }
        Intent intent = new Intent();
        intent.setClass(ActivitySecureSign.this,ActivitySecureSignViewPort.class);
        intent.putExtra("PDFPath",strResult);
        intent.putExtra("docreference",itmSecSign.getDocRef());
        intent.putExtra("docfilename",itmSecSign.getDocFileName());
        intent.putExtra("docowner",itmSecSign.getDocOwner());
        intent.putExtra("signatories",signatories);
        startActivity(intent);
    }

    /**
     * Both failure callbacks also remove the fragment. Otherwise the next tap would find it by tag
     * in importData and start no new restore.
     */
    @Override
    public void onErrorOccured(String strResult, String strSecDoc) {
        fm.beginTransaction().remove(restoreFileFragment).commitAllowingStateLoss();
        Toast.makeText(this, "GXK restore error", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onError(String strError) {
        fm.beginTransaction().remove(restoreFileFragment).commitAllowingStateLoss();
        Toast.makeText(this, "GXK restore error", Toast.LENGTH_LONG).show();
    }


    /**
     * A content URI is handed to ResolveGxkFileFragment, which is added once under the tag
     * ResolveGXK. Any other URI is treated as a local GXK path. The container is loaded and its
     * file type and user email ids are recorded. If a password is stored and one of its users
     * matches a logged-in identity, a RestoreFileFragment is started with that identity's email
     * and the stored password. Exceptions anywhere are logged, not shown.
     */
    private void importData(Uri filePath) {
        String strScheme = filePath.getScheme();
        try{
            // Kept in the field because the restore callbacks later use it to remove the fragment.
            fm = getSupportFragmentManager();
            if("content".equals(strScheme)){ // need to resolve to get the file
                ResolveGxkFileFragment downLoadFragment = (ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK");
                if(downLoadFragment == null){
                    downLoadFragment = new ResolveGxkFileFragment(filePath);
                    fm.beginTransaction().add(downLoadFragment, "ResolveGXK").commitAllowingStateLoss();
                }
            }else{  //local gxk file
                GXK myGXK = new GXK(mContext);
                myGXK.setAppDataPath(getApplicationInfo().dataDir);
                strBasePath = getCacheDir().getAbsolutePath();
                m_strFilePath = filePath.getPath();
                myGXK.loadGXK(m_strFilePath);
                // The type comes from the first entry of the document list, so a container with no
                // documents throws here and ends in the catch block.
                nGxkType = ((SecuredDocument)myGXK.getDocumentList().get(0)).getFileType().getGxkType(); //getting it from the secured doc list
                int nSize = myGXK.getUserList().size();
                m_arrLoginId = new String[nSize];
                for(int i=0;i<nSize;i++){
                    m_arrLoginId[i] = ((TelnobexUser)myGXK.getUserList().get(i)).getEmailId();
                }
                TelnobexApp appState = (TelnobexApp)getApplicationContext();
                // Without a stored password nothing is restored and the method returns quietly.
                if(SharedPrefManager.getPassword().length()>0) {
                    KIdentity loggedinIdentity = null;
                    //find the first identity of the gxk file that is logged into the app
                    Boolean bFound = false;
                    // The labeled break stops both loops on the first hit, so the order of the
                    // GXK's users decides which identity wins. The match ignores case and trims
                    // only the file's email, and it also changes the app-wide current identity
                    // that later list fetches use.
                    outer:
                    for(TelnobexUser user:myGXK.getUserList()){
                        for(KIdentity identity:appState.mListUserLoggedInIdentities){
                            identity.getEmailId();user.getEmailId().trim();
                            if(identity.getEmailId().compareToIgnoreCase(user.getEmailId().trim() ) == 0){
                                bFound = true;
                                loggedinIdentity = identity;
                                appState.mCurrentSelectedIdentity = identity;
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Current selected identity is- " + appState.mCurrentSelectedIdentity);
                                break outer;
                            }
                        }
                    }
                    if(!bFound){ //so that restore file do not begin
                        return;
                    }


                    restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment"); // so that multiple task are not created
                    // If a restore fragment is already attached, it is left running and no new
                    // restore starts for this file.
                    if(restoreFileFragment == null){
                        m_strLoginId = loggedinIdentity.getEmailId().trim(); //using the matched identity
                        m_strPassword = SharedPrefManager.getPassword();
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending data to restore the gxk file");
                        restoreFileFragment = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath, false);
                        fm.beginTransaction().add(restoreFileFragment, "RestoreFileFragment").commitAllowingStateLoss();
                    }
                }
            }
        }catch (Exception e){
            LoggerTelnobex.fnLogException(this, DEBUG_STRING + ": ", e);
        }

    }


}
