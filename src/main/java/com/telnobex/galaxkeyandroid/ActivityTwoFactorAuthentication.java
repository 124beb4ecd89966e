/*
 * Shows the two-factor accounts stored on the device in a list and recomputes each one's six-digit
 * time-based code every second. A scanned QR code is Base64-decoded twice, AES-decrypted and
 * parsed as XML for an account name and a secret key. Those are inserted or updated in the
 * greenDAO TwoStep table before task_2FAOTP_Generator runs, and its onOTPGenerated callback
 * reloads the list through fnInitList. A long press deletes an entry only after KSecure, called on
 * a background thread, reports that this device is no longer paired. A connectivity receiver,
 * registered between onResume and onPause, shows or hides a persistent offline snackbar.
 */
package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoSession;
import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;
import com.telnobex.galaxkeyandroid.GreenDAO.TwoStepDao;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Generator;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.Symm;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Implements OTPGenerateCallbacks so the generator task started after a scan can call
 * onOTPGenerated when it finishes.
 */
public class ActivityTwoFactorAuthentication extends AppCompatActivity implements task_2FAOTP_Generator.OTPGenerateCallbacks{

    /**
     * Prefix for every log line, taken from the runtime class name.
     */
    String DEBUG_STRING=this.getClass().getName();
    private DaoMaster daoMaster;
    private DaoSession daoSession;
    private TwoStepDao mTwoStepDao;
    private Toolbar toolbar;
    private IntentIntegrator qrScan;
    private SQLiteDatabase db;
    private TextView empty;
    private FloatingActionButton fab;
    TwoStep mTwoStep;
    ProgressDialog progressDialog;
    /**
     * Single list shared by the adapter, the per-second timer and both delete paths; the adapter
     * is built on this same instance, so changes appear after notifyDataSetChanged.
     */
    ArrayList<TwoStep> subEntries =new ArrayList<TwoStep>();
    ListView mlistViewQRDeatils;
    AdapterQRDetailsList adapter;
    /**
     * Written by background threads and read afterwards inside runOnUiThread; errorMsg is reset to
     * null at the start of each check, so an empty value means the pairing check produced no
     * error.
     */
    String errorMsg,deviceid,account;
    Snackbar snackbar;
    Timer timer;
    /**
     * Timer period in milliseconds; codes are recomputed every second even though each one changes
     * only once per 30-second step.
     */
    long period = 1000;
    String totp = "";
    /**
     * isPair holds the last KSecure.isDevicePaired result, where 0 or less is treated as not
     * paired; autoDelPos is the loop index used by the automatic clean-up.
     */
    int isPair = 0,autoDelPos=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_factor_auth);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("2FA Authentication");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": 2FA opened");
        empty = (TextView) findViewById(R.id.empty);
        // Tapping the empty-list text opens the web manager through a browser chooser; which link
        // is used depends on whether the stored service point contains "gwp1".
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String url = "";
                    // The service point is read through ActivityAuthentication.mContext rather
                    // than this activity.
                    String serviceProvider = new GXKFileHandler(ActivityAuthentication.mContext).getServicePoint();

                    if(serviceProvider.contains("gwp1"))
                    {
                        url = getResources().getString(R.string.link_manager1);
                    }
                    else{
                        url = getResources().getString(R.string.link_manager);
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(Intent.createChooser(i, "Goto Telnobex manager"));
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
                }
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fab tapped for scan new 2FA QR code");
                    // The scan result comes back through onActivityResult; qrScan is created in
                    // fnInitList, further down in onCreate.
                    qrScan.initiateScan();
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
                }
            }
        });
        try {
            mlistViewQRDeatils = (ListView) findViewById(R.id.qrdetails_list);
            // Opens the database, fills subEntries and starts the code timer; it must run before
            // the long-click listener uses mTwoStepDao and adapter.
            fnInitList();
            mlistViewQRDeatils.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               final int position, long id) {
                    // Keeps the chosen entry in the shared field; position is final so the
                    // UI-thread step can later remove the same index from subEntries.
                    mTwoStep = subEntries.get(position);
                    AlertDialog.Builder build = new AlertDialog.Builder(ActivityTwoFactorAuthentication.this);
                    build.setItems(new String[]{"Delete"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // The pairing check needs the server, so nothing happens unless
                                // NetworkConnection.getConnection reports a connection.
                                if (NetworkConnection.getConnection(ActivityTwoFactorAuthentication.this, true)) {
                                    progressDialog = new ProgressDialog(ActivityTwoFactorAuthentication.this);
                                    progressDialog.setTitle(getResources().getString(R.string.telnobex));
                                    progressDialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                                    progressDialog.setMessage("Checking device pairing status");
                                    progressDialog.show();
                                    // The KSecure call runs off the main thread; its results go
                                    // into fields and are acted on in the runOnUiThread block
                                    // below.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                errorMsg = null;
                                                // The device is identified to the server by its
                                                // Android secure ID.
                                                deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                                                account = mTwoStep.getUserName();
                                                KSecure KSec = new KSecure(ActivityTwoFactorAuthentication.this);
                                                if (account != null && deviceid != null) {

                                                    // Only a non-positive result fetches KSecure's error
                                                    // text; a positive result leaves errorMsg null, so
                                                    // the UI step shows the manager instructions instead
                                                    // of deleting.
                                                    isPair = KSec.isDevicePaired(account, deviceid);

                                                    if (isPair <= 0) {
                                                        errorMsg = KSec.getError();
                                                    }
                                                } else {
                                                    errorMsg = "Unable to get account details, please try again.";
                                                }
                                            } catch (Exception e) {
                                                errorMsg = e.getMessage();
                                                e.printStackTrace();
                                                LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Three outcomes: no error and not paired deletes
                                                    // the entry, no error and paired shows how to remove
                                                    // the pairing first, and any error text is shown as
                                                    // is. Example: isPair 0 with an empty getError
                                                    // deletes; isPair 1 keeps the entry.
                                                    if (TextUtils.isEmpty(errorMsg)) {
                                                        if (isPair <= 0) {
                                                            if (progressDialog != null) {
                                                                progressDialog.dismiss();
                                                            }
                                                            // Deletes from the table first, then the same index
                                                            // from the list, then refreshes, so the list keeps
                                                            // matching the table.
                                                            mTwoStepDao.delete(mTwoStep);
                                                            subEntries.remove(position);
                                                            adapter.notifyDataSetChanged();
                                                            // account was set by the background thread for this
                                                            // entry.
                                                            Toast.makeText(getApplicationContext(), "OTP deleted for account " + account, Toast.LENGTH_LONG).show();
                                                        } else {
                                                            if (progressDialog != null) {
                                                                progressDialog.dismiss();
                                                            }

                                                            AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityTwoFactorAuthentication.this);
                                                            builder1.setTitle(getResources().getString(R.string.telnobex));
                                                            builder1.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                                                            builder1.setMessage(Html.fromHtml("Removing this account will not TURN OFF two-step verification. " +
                                                                    "This may prevent you from signing into your account. " +
                                                                    "<p>Login to <b>Telnobex Manager</b> from your desktop, " +
                                                                    "<font color='#cf3535'><b>My Profile -> Delete Device Pairing</b></font>" +
                                                                    " then remove OTP from your device.</p>"));

                                                            builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    dialog.dismiss();
                                                                }
                                                            });
                                                            builder1.show();
                                                        }
                                                    } else {
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityTwoFactorAuthentication.this);
                                                        builder1.setTitle(getResources().getString(R.string.telnobex));
                                                        builder1.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                                                        builder1.setMessage(errorMsg);

                                                        builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                        builder1.show();

                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                }
                            }
                        }
                    });
                    build.show();
                    // Returning true consumes the long press, so no ordinary item click follows.
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

    /**
     * For each entry, a background thread asks KSecure whether this device is paired and, when the
     * server reports no error and not paired, deletes the row from the table and the list; each
     * thread then refreshes the adapter on the UI thread. Unlike the long-press path, errorMsg
     * always takes KSecure.getError(), so any error text blocks deletion and is only logged.
     */
    private void fnAutoDeleteUnPairedDevicePIN()
    {
        if(NetworkConnection.getConnection(ActivityTwoFactorAuthentication.this,true)) {
            for (autoDelPos = 0; autoDelPos < subEntries.size(); autoDelPos++) {
                mTwoStep = subEntries.get(autoDelPos);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            errorMsg = null;
                            deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                            account = mTwoStep.getUserName();
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Auto PIN deleting request for " + mTwoStep.getUserName());
                            KSecure KSec = new KSecure(ActivityTwoFactorAuthentication.this);
                            if (account != null && deviceid != null) {

                                isPair = KSec.isDevicePaired(account, deviceid);
                                errorMsg = KSec.getError();
                                if (TextUtils.isEmpty(errorMsg)) {
                                    if (isPair <= 0) {
                                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Unpaired PIN auto deleted from device: " + mTwoStep.getUserName());
                                        // Deletion happens on the background thread; only the
                                        // adapter refresh below is posted to the UI thread.
                                        mTwoStepDao.delete(mTwoStep);
                                        subEntries.remove(autoDelPos);
                                    }

                                } else {
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error while auto deleting PIN from device : " + errorMsg);
                                }
                            } else {
                                errorMsg = "Unable to get account details, please try again.";
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Auto delete PIN, unable to get account details, please try again, for " + mTwoStep.getUserName());
                            }
                        } catch (Exception e) {
                            errorMsg = e.getMessage();
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Reopens the database, reloads every TwoStep row into subEntries, binds a new adapter and
     * restarts the code timer. It runs again from onOTPGenerated, which is why it clears the list
     * and cancels any running timer first.
     */
    private void fnInitList()
    {
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Initialize 2FA paired list");
            // Uses the file telnobexGSS.db; the helper, session and DAO are rebuilt on every call.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ActivityTwoFactorAuthentication.this, "telnobexGSS.db", null);
            db = helper.getWritableDatabase();
            daoMaster = new DaoMaster(db);
            daoSession = daoMaster.newSession();
            mTwoStepDao = daoSession.getTwoStepDao();
            // The scanner helper is created here, so the fab's scan works only after this method
            // has run.
            qrScan = new IntentIntegrator(this);
            List<TwoStep> DBList = mTwoStepDao.queryBuilder().list();
            subEntries.clear();
            if (DBList.size() > 0) {
                for (int i = 0; i < DBList.size(); i++) {
                    // This check only decides whether to log; every row is added to the list
                    // regardless.
                    if (!TextUtils.isEmpty(DBList.get(i).getUserName().toString()) || !TextUtils.isEmpty(DBList.get(i).getStrPin().toString())) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Showing paired with " + DBList.get(i).getUserName().toString());
                    }
                    subEntries.add(DBList.get(i));
                }
            }
            adapter = new AdapterQRDetailsList(this, subEntries);
            mlistViewQRDeatils.setAdapter(adapter);

            // Regenerate the TOTP of every entry once per second
            if (timer != null) {
                // Cancels the previous timer so a reload never leaves two timers updating the same
                // entries.
                timer.cancel();
            }
            timer = new Timer();
            // Starts immediately (delay 0) and repeats every period ms; the work is posted to the
            // UI thread because it changes adapter data.
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           for (int i = 0; i < subEntries.size(); i++) {
                                               String secretKey = subEntries.get(i).getKey();
                                               // Entries with an empty key keep whatever PIN they
                                               // already had.
                                               if (secretKey
                                                       .length() > 0) {
                                                   // The key string's bytes are hex-encoded to form the
                                                   // seed passed to TOTP.generateTOTP.
                                                   String seed = bytesToHex(
                                                           secretKey.getBytes());
                                                   TimeZone tz = TimeZone
                                                           .getTimeZone("UTC");
                                                   long T0 = 0;
                                                   long X = 30;
                                                   Calendar cal = Calendar
                                                           .getInstance(tz);
                                                   long unixTime = cal
                                                           .getTimeInMillis() / 1000L;
                                                   // Counts 30-second steps since T0 = 0: unixTime 65
                                                   // gives T = 2, and unixTime 1,000,000,020 gives T =
                                                   // 33,333,334. Every second within one step yields
                                                   // the same T and so the same code.
                                                   long T = (unixTime - T0) / X;
                                                   String steps = Long
                                                           .toHexString(T).toUpperCase();

                                                   // Left-pads the hex step count to 16 characters: T =
                                                   // 2 becomes "0000000000000002" and T = 33,333,334
                                                   // becomes "0000000001FCA056".
                                                   while (steps.length() < 16) {
                                                       steps = "0" + steps;
                                                   }

                                                   // Requests six digits using HmacSHA1 over the hex
                                                   // seed and the padded step.
                                                   String otp = TOTP
                                                           .generateTOTP(
                                                                   seed,
                                                                   steps,
                                                                   "6", "HmacSHA1");
                                                   totp = String.valueOf(otp);
                                                   // The PIN is stored on the in-memory entry only and
                                                   // is not written back to the table.
                                                   subEntries.get(i).setStrPin(totp);
                                                   LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": New PIN generated for all paired device.");
                                               }
                                           }
                                           adapter.notifyDataSetChanged();
                                       }
                                   });

                               }
                           },
                    0, period);
        }catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": 2FA screen paused");
        try {

            // The catch covers unregistering a receiver that is not registered, which throws
            // IllegalArgumentException.
            if (mConnReceiver != null) {
                unregisterReceiver(mConnReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": 2FA screen resumed");
        try {
            // Registered on every resume and removed on every pause, so the offline snackbar is
            // updated only while the screen is in front.
            registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
        }
    }

    /**
     * Every connectivity broadcast re-checks the current state; the intent's extras are not read.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showNetworkConnectionMessage();
        }
    };

    private void showNetworkConnectionMessage() {
        try {
            // if there is connection no message
            if (NetworkConnection.getConnectivityStatus(this) == NetworkConnection.TYPE_NOT_CONNECTED) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Internet connection off");
                // An indefinite snackbar stays up until a later broadcast finds a connection and
                // dismisses it; each disconnect builds a new one into the same field.
                snackbar = Snackbar
                        .make((CoordinatorLayout) findViewById(R.id.coordinatorLayout),
                                getString(R.string.no_connection_bar),
                                Snackbar.LENGTH_INDEFINITE);

                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                // Restyles the snackbar's own text view: yellow text, centred.
                textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                textView.setGravity(Gravity.CENTER);

                snackbar.show();
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Internet connection state connected");
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Home back button pressed, cloasing 2fa screen");
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Scan feedback tone
        try {
            // A tone (type 44, 150 ms, volume 100 on the music stream) plays for every activity
            // result, before the result is checked.
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGenerator.startTone(44, 150);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
        }

        if (qrScan != null) {
            qrScan.getCaptureActivity();
        }

        //retrieve scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that do not belong to the scanner request,
        // and those are ignored; null contents means the scan returned no data.
        if (scanningResult != null) {
            if (scanningResult.getContents() == null) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": QR code scan failed, Please try again.");
                Toast.makeText(ActivityTwoFactorAuthentication.this, "QR code scan failed, Please try again.", Toast.LENGTH_LONG).show();
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": QR code scanned success");
                if (NetworkConnection.getConnection(ActivityTwoFactorAuthentication.this, true)) {
                    try {
                        // The scanned text is Base64 twice: the first decode yields another Base64
                        // string, the second yields the encrypted bytes.
                        byte[] qrData = Base64.decode(scanningResult.getContents(), Base64.DEFAULT);

                        byte[] qrInfo = Base64.decode(new String(qrData), Base64.DEFAULT);
                        // Decrypted with Symm.AESDecrypt under a fixed key string; the plaintext
                        // is expected to be XML.
                        byte[] xmlData = new Symm().AESDecrypt(qrInfo, "QR_AES_KEY_PLACEHOLDER");
                        String xml = new String(xmlData);
                        String accountName = "";

                        String secretKey = "";
                        // Both "//e" and "//s" search from the document root, so the first e
                        // element gives the account name and the first s element gives the key. If
                        // either is missing, node is null and the outer catch drops the scan
                        // without saving. Empty XML leaves both values as "".
                        if (xml.length() > 0) {
                            XPath xpath = XPathFactory.newInstance().newXPath();
                            InputSource inputSource = new InputSource(new StringReader(xml));
                            Node node = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);
                            node = (Node) xpath.evaluate("//e", node, XPathConstants.NODE);
                            accountName = node.getTextContent();
                            node = (Node) xpath.evaluate("//s", node.getParentNode(), XPathConstants.NODE);
                            secretKey = node.getTextContent();
                        }
                        try {
                            // Looks for an existing row with the same account name; if the lookup
                            // throws, mTwoStep becomes null and a new row is inserted.
                            mTwoStep = mTwoStepDao.queryBuilder().where(TwoStepDao.Properties.UserName.eq(accountName)).unique();
                        } catch (Exception e) {
                            mTwoStep = null;
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
                        }

                        // A new account gets a new row; a known account keeps its row and only the
                        // key is replaced.
                        if (mTwoStep == null) {
                            mTwoStep = new TwoStep(null, "Telnobex", accountName, secretKey);
                            mTwoStepDao.insert(mTwoStep);
							Toast.makeText(ActivityTwoFactorAuthentication.this, "Two-factor authentication turned on", Toast.LENGTH_LONG).show();
                        } else {
                            //updating secret key
                            mTwoStep.setKey(secretKey);
                            mTwoStepDao.insertOrReplace(mTwoStep);
                            Toast.makeText(ActivityTwoFactorAuthentication.this, "Two-factor authentication updated", Toast.LENGTH_LONG).show();
                        }
                        try {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": QR code scanned success, sending details to server");
                            // From API 11 the task runs on the thread-pool executor rather than
                            // the default one; its three strings are the same values stored in the
                            // row.
                            if (Build.VERSION.SDK_INT >= 11) {
                                new task_2FAOTP_Generator(ActivityTwoFactorAuthentication.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"Telnobex", accountName, secretKey});
                            } else {
                                new task_2FAOTP_Generator(ActivityTwoFactorAuthentication.this).execute(new String[]{"Telnobex", accountName, secretKey});
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityTwoFactorAuthentication.this, DEBUG_STRING, e);
                    }
                } else {
                    // Without a connection the scan is discarded and nothing is stored.
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": QR code scanned success, but network connection off");
                }

            }
        }
    }

    @Override
    public void onOTPGenerated() {
        // Reloads from the database once the generator task reports back, which also recreates the
        // adapter and restarts the timer.
        fnInitList();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to the screen after it was stopped starts a fresh instance and finishes this
        // one, so onCreate rebuilds all state.
        Intent intent = new Intent(this, ActivityTwoFactorAuthentication.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so its task no longer posts updates for a finished activity.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onContentChanged() {
        // setContentView triggers this callback; linking the empty view here makes the list show
        // R.id.empty whenever the adapter has no entries.
        super.onContentChanged();
        View emptyView = findViewById(R.id.empty);
        ListView list = (ListView) findViewById(R.id.qrdetails_list);
        list.setEmptyView(emptyView);
    }

    /**
     * Produces two characters per byte, the high nibble then the low nibble, each used as an index
     * into TOTP.hexArray; empty input gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns a negative byte into 0–255 before shifting: -85 becomes 171, giving
            // indices 10 and 11.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = TOTP.hexArray[v >>> 4];
            hexChars[j * 2 + 1] = TOTP.hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Shows a one-button dialog saying the code cannot be generated offline.
     */
    private void fnMessage() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(ActivityTwoFactorAuthentication.this);
        builder1.setTitle(getResources().getString(R.string.telnobex));
        builder1.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        builder1.setMessage("Couldn't generate OTP offline, Please check your internet connection and try again.");
        builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder1.show();
    }
}
