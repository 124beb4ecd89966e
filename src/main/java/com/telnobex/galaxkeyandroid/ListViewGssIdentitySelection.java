/*
 * Lists the GSS-enabled identities and, on a tap, hands the chosen one's stored storage
 * credentials to ListViewTelnobexSecure. onCreate opens a greenDAO session on telnobexGSS.db and
 * filters TelnobexApp's logged-in identities into two parallel lists: emails for display and
 * KIdentity objects for lookup. The click handler looks up or creates the Identity row by email,
 * decrypts the stored login and password, and passes them with the bucket and region as extras.
 * onResume registers a connectivity receiver that shows or hides a no-connection Snackbar, and it
 * also checks for an identity switch; onPause unregisters the receiver.
 */
package com.telnobex.galaxkeyandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.util.Base64;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoSession;
import com.telnobex.galaxkeyandroid.GreenDAO.Identity;
import com.telnobex.galaxkeyandroid.GreenDAO.IdentityDao;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import telnobex.KIdentity;
import telnobex.KSecure;
import telnobex.LoggerTelnobex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists logged-in identities that have GSS enabled. Picking one opens ListViewTelnobexSecure with
 * that identity's stored storage credentials, or the login screen when no password is held.
 */
public class ListViewGssIdentitySelection extends AppCompatActivity {
    List<KIdentity> marrIdentities;
    List<String> marrEmailid;
    ListView midentitiesView;
    public String mstrRootPath;
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private SQLiteDatabase db;
    private IdentityDao identitydao;
    Identity midentitydata;
    public static String DEBUG_STRING = "ListViewGssIdentitySelection";
    Snackbar snackbar;
    /**
     * Email of the identity that was selected when onCreate ran; onResume compares the current
     * selection with it.
     */
    String lastLoginUser = null;

    /**
     * NetworkConnection status 0 is treated as offline and shows an indefinite Snackbar over
     * parentLayout; any other status dismisses the last Snackbar shown, if there is one.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkConnection.getConnectivityStatus(ListViewGssIdentitySelection.this) == 0) {

                LinearLayout linlay = (LinearLayout) findViewById(R.id.parentLayout);
                snackbar = Snackbar
                        .make(linlay, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
                View sbView = snackbar.getView();
                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                textView.setGravity(Gravity.CENTER);
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection, 0, 0);
                snackbar.show();
            } else {
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_list_view_gss_identity_selection);
        try {
            // Opens telnobexGSS.db, the same file fn_copyDBtoSdcard copies.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "telnobexGSS.db",
                    null);
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            identitydao = daoSession.getIdentityDao();
            new Identity();
            TelnobexApp appState = ((TelnobexApp) getApplicationContext());
            KIdentity objSelectedUser = appState.mCurrentSelectedIdentity;
            // mCurrentSelectedIdentity must be non-null; otherwise the exception is caught and
            // logged below and the list is never wired.
            lastLoginUser = objSelectedUser.getEmailId();
            marrIdentities = new ArrayList<KIdentity>();
            marrEmailid = new ArrayList<String>();
            midentitiesView = (ListView) findViewById(R.id.identities_list);
            // Replaces the list created just above with the shared app list, which the loop only
            // reads.
            marrIdentities = appState.mListUserLoggedInIdentities;
            final List<KIdentity> arrGssIdentities = new ArrayList<KIdentity>();

            // marrEmailid and arrGssIdentities are filled together, so display position i matches
            // arrGssIdentities.get(i) in the click handler. For example, [A (GSS), B (no GSS), C
            // (GSS)] displays [A, C], and tapping position 1 selects C.
            for (int i = 0; i < marrIdentities.size(); i++) {
                if (marrIdentities.get(i).getGssEnabled()) {
                    String strEmail = marrIdentities.get(i).getEmailId();
                    marrEmailid.add(strEmail);
                    arrGssIdentities.add(marrIdentities.get(i));
                }
            }


            // With no GSS identities, the layout's identities_text view is reused as the empty
            // view, showing no_gss_enabled centered at wrap-content size.
            if (marrEmailid.size() == 0) {
                TextView textview = (TextView) findViewById(R.id.identities_text);
                textview.setText(getString(R.string.no_gss_enabled));
                textview.setGravity(Gravity.CENTER);
                ViewGroup.LayoutParams params = textview.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                textview.setLayoutParams(params);
                midentitiesView.setEmptyView(textview);
            }
            // The adapter inflates this activity's own layout for each row and binds each email
            // into its identities_text view.
            ArrayAdapter<String> identityadapter = new ArrayAdapter<String>(
                    this,
                    R.layout.activity_list_view_gss_identity_selection,
                    R.id.identities_text, marrEmailid);
            midentitiesView.setAdapter(identityadapter);
            midentitiesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    TelnobexApp appState = ((TelnobexApp) getApplicationContext());
                    // A non-empty last-used password counts as logged in; otherwise the tap opens
                    // AuthenticationMailwriter with ShowEmailWriter 4.
                    if (appState.fnGetLastPasswordUsed().length() > 0) {


                        KIdentity objIdentity = arrGssIdentities.get(position);
                        // Stored credentials are looked up by email, and the first match is used
                        // if there are several.
                        List<Identity> listDbIdentities = identitydao.queryBuilder().where(IdentityDao.Properties.EmailId.eq(objIdentity.getEmailId())).list();
                        if (listDbIdentities.size() > 0) {
                            midentitydata = listDbIdentities.get(0);
                        } else {
                            // With no stored row, one is built from the KIdentity's credentials
                            // with a null id, so greenDAO fills in the key on insert for getId
                            // below.
                            midentitydata = new Identity(null, objIdentity.getAwsLoginId(), objIdentity.getAwsPassword(), objIdentity.getBucket(), objIdentity.getEmailId(), objIdentity.getRegiion());
                            identitydao.insert(midentitydata);
                        }
                        KSecure obk = new KSecure(AuthenticationMailwriter.mContext);
                        // The stored login and password are Base64 text of AES-encrypted bytes.
                        // They are decoded, decrypted with KSecure.AESDecrypt and turned into
                        // Strings with the platform default charset.
                        String awsLoginName = new String(obk.AESDecrypt(Base64.decode(midentitydata.getAwsLoginId()), "YOUR_AES_KEY"));
                        String awsPassword = new String(obk.AESDecrypt(Base64.decode(midentitydata.getAwsPassword()), "YOUR_AES_KEY"));


                        Intent intent = new Intent(ListViewGssIdentitySelection.this, ListViewTelnobexSecure.class);
                        // getId is unboxed to long, so the row must have a key by this point.
                        long lid = midentitydata.getId();
                        intent.putExtra("IdentityId", lid);
                        intent.putExtra("prefix", midentitydata.getEmailId() + "/");
                        intent.putExtra("AwsLoginName", awsLoginName);
                        intent.putExtra("AwsPassword", awsPassword);
                        intent.putExtra("BucketName", midentitydata.getBucket());
                        intent.putExtra("RegionName", midentitydata.getRegion());
                        startActivity(intent);

                    } else {
                        Intent intent = new Intent(ListViewGssIdentitySelection.this, AuthenticationMailwriter.class);
                        intent.putExtra("ShowEmailWriter", 4);
                        startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    @Override
    protected void onResume() {
        // The receiver is registered on every resume and removed in onPause, so it only reacts
        // while this screen is in the foreground.
        registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        try {
            TelnobexApp appState = ((TelnobexApp) getApplicationContext());
            KIdentity objSelectedUser = appState.mCurrentSelectedIdentity;
            // With no password held, resuming sends the user to AuthenticationMailwriter with
            // ShowEmailWriter 4, the same as a tap in that state.
            if (appState.fnGetLastPasswordUsed().length() > 0) {
                // If the selected identity changed since onCreate, Telnobex restarts in a cleared
                // task with ShowEmailWriter 0, and this screen finishes.
                if (!objSelectedUser.getEmailId().equals(lastLoginUser)) {
                    Intent intent = new Intent(ListViewGssIdentitySelection.this, Telnobex.class);
                    intent.putExtra("ShowEmailWriter", 0);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
            else
            {
                Intent intent = new Intent(ListViewGssIdentitySelection.this, AuthenticationMailwriter.class);
                intent.putExtra("ShowEmailWriter", 4);
                startActivity(intent);
            }
        } catch (Exception e) {
            // Exceptions here are only printed, and super.onResume still runs after the checks.
            e.printStackTrace();
        }
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; that case is caught and printed.
            if (mConnReceiver != null)
                unregisterReceiver(mConnReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the GSS database to /sdcard. The source resolves to
     * "data/data/com.telnobex.galaxkeyandroid/databases/telnobexGSS.db" and the target to
     * "/sdcard/telnobexGSS.db". Any failure is only logged.
     */
    public static void fn_copyDBtoSdcard() {

        String destPath = "/sdcard";
        String currentDBaPath = "data/data/com.telnobex.galaxkeyandroid/databases";
        String backupDbPath = "/telnobexGSS.db";
        try {
            File f1 = new File(destPath);
            // The /sdcard directory is created if it is missing, before the output file is opened.
            if (!f1.exists()) {
                f1.mkdirs();
            }
            InputStream in = new FileInputStream(currentDBaPath + backupDbPath);
            OutputStream out = new FileOutputStream(destPath + backupDbPath);
            // transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // Copies in 1024-byte chunks until read returns -1, writing only the bytes actually
            // read each time.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Close the streams
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }
}
