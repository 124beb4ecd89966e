/*
 * Displays one decrypted email whose header fields, body, attachment names and permission value
 * all arrive as Intent extras, and records an "OPEN" audit entry on the server or, failing that,
 * in the local database. The menu offers reply, reply-all, forward and signature verification, and
 * every branch first re-checks the session and the restore timeout through fnTimeOutError. A
 * forward with permission value 1 or 3 is not started directly: it starts an asynchronous
 * CheckRMSRequestTask, and onRMSCheckSuccess reads the shared reqCheck field to decide whether to
 * open EmailWriter, open the request form or send a permission request. Picking an attachment
 * moves it to external storage and hands it to a viewer app. onResume sends the user to
 * authentication or back home when the cached session no longer matches.
 */
package com.telnobex.galaxkeyandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Utility.LocalizationFormatter;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.google.android.gms.analytics.Tracker;

import telnobex.GXK;
import telnobex.GXKAuditEntry;
import telnobex.KIdentity;
import telnobex.KSecure;
import telnobex.LoggerTelnobex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Receives callbacks from the list and alert dialog fragments and from the two permission-request
 * tasks. The tasks report their results through onRMSSuccess, onRMSErrorOccured, onRMSCheckSuccess
 * and onRMSCheckError, so several flows continue in those methods rather than at the place where
 * they start.
 */
@SuppressLint("NewApi")
public class EmailReader extends AppCompatActivity implements ListdialogFragment.ListCallBacks, MyAlertDilogFragment.AlertDialogCallbacks, SendRMSRequestTask.RequestPermissionCallbacks, CheckRMSRequestTask.CheckRequestCallbacks {
    /**
     * Prefix used on every log line that this activity writes.
     */
    private static String DEBUG_STRING = "EmailReader";
    /**
     * Base data path handed to the GXK instance that fnTimeOutError uses for its restore check.
     */
    private String m_strBasePath;
    /**
     * Path of the container file that fnTimeOutError loads before each restore attempt.
     */
    private String m_strFilePath;
    /**
     * Cache directory path. Attachments are read from its "/Attachments/" subfolder.
     */
    private String m_strAbsolutePath;
    /**
     * Attachment file names relative to the cache Attachments folder. onCreate reads its length,
     * so a missing extra throws there.
     */
    private String[] m_arrAttachments;
    /**
     * Email of the identity that was active when this screen opened. onResume compares it with the
     * current identity to catch a user switch.
     */
    String lastLoginUser = null;
    /**
     * Sender address. The verify action fetches this address's public key.
     */
    String m_strFrom = "";
    /**
     * Signature data from the extras. A null value hides the verify menu item.
     */
    String m_strSignature = "";
    /**
     * Path of the message file whose signature the verify action checks.
     */
    String m_strEmlPath = "";
    /**
     * Set by fnTimeOutError when the restore fails. onOkay then closes the screen.
     */
    boolean isError = false;
    Bundle extras;
    /**
     * Copy of the "ForwardPermission" extra. Values 2 and 3 block reply and reply-all, and values
     * 1 and 3 send a forward through the permission check.
     */
    int RMS_Auth = 0;
    /**
     * The request-permission form. It is kept so that onRMSSuccess can dismiss it after a request
     * is sent.
     */
    AlertDialog alertDialog;
    /**
     * Reason field of the request form. validate and onRMSCheckSuccess read it after the form is
     * built.
     */
    EditText edt_reason;
    /**
     * Recipient field of the request form. It holds a comma-separated address list.
     */
    MultiAutoCompleteTextView edt_recipients;
    String originalSender;
    int mailEditFor = 0;
    ArrayAdapter<String> adapter = null;
    /**
     * Kept in a field so that a later connectivity broadcast can dismiss the same bar.
     */
    Snackbar snackbar;
    /**
     * Tells onRMSCheckSuccess which flow started the check. -1 means a forward tap, 1 means the
     * form's Send button, and 0 means a refresh after a request was sent, which only stores the
     * records.
     */
    int reqCheck = 0;
    private Tracker mTracker;

    /**
     * Fills the header views and body from the extras, then logs the open. Exceptions during view
     * setup are logged, and the audit step below still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Shows the Up arrow. onOptionsItemSelected handles its tap as android.R.id.home.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setContentView(R.layout.activity_email_reader);
            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
            // Captured once here. Later changes to the selected identity are detected only by
            // comparing against this value.
            lastLoginUser = objSelectedUser.getEmailId();
            TextView textViewFrom = (TextView) findViewById(R.id.from);
            TextView textViewTo = (TextView) findViewById(R.id.To);
            TextView textViewSubject = (TextView) findViewById(R.id.subject);
            TextView textViewDateSent = (TextView) findViewById(R.id.DateSent);

            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            // Every read below assumes the extras are present. A missing "ccList" or "Attachments"
            // entry throws, and the catch leaves the remaining views unset.
            extras = getIntent().getExtras();
            m_strFrom = extras.getString("From");
            m_strSignature = extras.getString("SignData");
            m_strEmlPath = extras.getString("EmlData");
            textViewFrom.setText(extras.getString("From"));
            textViewSubject.setText(extras.getString("Subject"));

            setTitle(extras.getString("Subject"));

            m_strBasePath = extras.getString("BasePath");
            m_strFilePath = extras.getString("FilePath");

            m_strAbsolutePath = getCacheDir().getAbsolutePath();

            m_arrAttachments = extras.getStringArray("Attachments");
            // With no attachments the attachment button is removed, so fnShowAttachments can only
            // be reached when there is at least one name.
            if (m_arrAttachments.length == 0) {
                Button pShowAttachmentButtons = (Button) findViewById(R.id.attachmentButton);
                pShowAttachmentButtons.setVisibility(View.GONE);
            }

            textViewTo.setText(extras.getString("To"));

            // On finger lift the To text is split on commas and shown as a list dialog. Returning
            // true consumes every touch event on this view.
            textViewTo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (v.getId() == R.id.To) {
                            TextView textViewTo = (TextView) findViewById(R.id.To);
                            CharSequence arrTo[] = textViewTo.getText().toString().split(",");
                            ListdialogFragment dlgFragment = ListdialogFragment.newInstance(arrTo, "To", false);
                            dlgFragment.show(getFragmentManager(), "dialog1");
                        }
                    }
                    return true;
                }
            });

            textViewDateSent.setText(extras.getString("Sent"));
            String strccExtra = new String();
            // An empty CC string hides the whole CC row, so the touch handler is only attached
            // when there is something to list.
            if (extras.getString("ccList").length() == 0) {
                LinearLayout layoutCC = (LinearLayout) findViewById(R.id.ccLayout);
                layoutCC.setVisibility(View.GONE);
            } else {
                final TextView textViewCC = (TextView) findViewById(R.id.cc);
                textViewCC.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (v.getId() == R.id.cc) {
                                TextView textViewCC = (TextView) findViewById(R.id.cc);
                                CharSequence arrCC[] = textViewCC.getText().toString().split(",");
                                ListdialogFragment dlgFragment = ListdialogFragment.newInstance(arrCC, "CC", false);
                                dlgFragment.show(getFragmentManager(), "dialog1");
                            }
                        }
                        return true;
                    }
                });
                textViewCC.setText(extras.getString("ccList"));
            }

            // When an HTML body extra exists, even an empty one, the WebView loads telnobex.html
            // from the app data directory. The string itself is not rendered.
            String strHtmlBody = extras.getString("HtmlBody");
            WebView wv = (WebView) findViewById(R.id.webView1);


            if (strHtmlBody != null) {
                wv.loadUrl("file://" + getApplicationInfo().dataDir + "/telnobex.html");
            } else {
                // A plain-text body is HTML-escaped and wrapped in pre so that tags show literally
                // and line breaks stay. For example, "<b>" is shown as "&lt;b&gt;". An empty body
                // leaves the view blank.
                if (extras.getString("Body").length() > 0) {
                    String strBody = extras.getString("Body");
                    strBody = "<pre>" + TextUtils.htmlEncode(strBody) + "</pre>";
                    wv.loadDataWithBaseURL("", strBody, "text/html", "utf-8", "");
                }
            }
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }

        // This local variable shadows the field of the same name. It only controls the audit
        // fallback below and never triggers onOkay.
        boolean isError = false;


        String strXMLParameters = null;
        TelnobexDataSource dataSource = new TelnobexDataSource(this);
        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        KIdentity objSelectedUser = app.mCurrentSelectedIdentity;

        try {
            // Online, the entry is sent to the server and queued locally when the reply is null or
            // "false". Offline, it is queued at once.
            if (NetworkConnection.getConnection(this, false)) {
                GXKAuditEntry gxkAuditEntry = new GXKAuditEntry();
                gxkAuditEntry.strAction = "OPEN";
                gxkAuditEntry.strOwnerIdentity = objSelectedUser.getEmailId();
                gxkAuditEntry.strLoggedInUser = objSelectedUser.getEmailId();
                gxkAuditEntry.strRecipients = extras.getString("To") + "," + extras.getString("ccList");
                gxkAuditEntry.strDetails = extras.getString("Subject");
                // The entry's XML is wrapped in a parameters element, and the same string is
                // either sent or stored.
                strXMLParameters = "<parameters>" + gxkAuditEntry.getXml(this) + "</parameters>";
                GXK myGxk = new GXK(this);
                String response = myGxk.sendAuditEntry(strXMLParameters);
                if (response == null || response.equals("false")) {
                    dataSource.create_Audit_Entry(objSelectedUser.getEmailId(), strXMLParameters);
                }
            } else {
                GXKAuditEntry gxkAuditEntry = new GXKAuditEntry();
                gxkAuditEntry.strAction = "OPEN";
                gxkAuditEntry.strOwnerIdentity = objSelectedUser.getEmailId();
                gxkAuditEntry.strLoggedInUser = objSelectedUser.getEmailId();
                gxkAuditEntry.strRecipients = extras.getString("To") + "," + extras.getString("ccList");
                gxkAuditEntry.strDetails = extras.getString("Subject");
                strXMLParameters = "<parameters>" + gxkAuditEntry.getXml(this) + "</parameters>";
                dataSource.create_Audit_Entry(objSelectedUser.getEmailId(), strXMLParameters);
            }
        } catch (Exception e) {
            // Any failure marks the audit as unsent. If the XML was already built, the check below
            // stores it for a later attempt.
            isError = true;
            e.printStackTrace();
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error while sending 'Read mail log' to server: " + e.getMessage());
        }
        if (isError) {
            // The XML is null only when building the entry failed, and then there is nothing to
            // queue.
            if (strXMLParameters != null)
                dataSource.create_Audit_Entry(objSelectedUser.getEmailId(), strXMLParameters);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the reply, reply-all, forward and verify items. onPrepareOptionsMenu then
        // decides whether verify is visible.
        getMenuInflater().inflate(R.menu.email_reader, menu);
        return true;
    }

    /**
     * Builds the EmailWriter intent once, before the switch, and then runs the chosen action. When
     * there is no valid session it opens the authentication screen instead. Any exception is
     * logged, and the tap is reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {

            // This GXK is built from the static context on AuthenticationMailwriter and is only
            // used here to supply the GXK id to the check task.
            GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
            TelnobexApp app = (TelnobexApp) getApplicationContext();
            KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
            String strLastPasswordUsed = app.fnGetLastPasswordUsed();
            int nLoginTimeOut = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();
            // Both values are re-read from the Intent on every tap, so this handler never relies
            // on a stale permission value.
            RMS_Auth = getIntent().getExtras().getInt("ForwardPermission");
            originalSender = getIntent().getExtras().getString("originalSender");

            boolean m1_AuthMode = KSecure.bAllowSecureSendEmail;

            // The session counts as valid when a password is cached or when the login timeout is
            // 0. Otherwise the else branch sends the user to authentication.
            if (strLastPasswordUsed.length() > 0 || nLoginTimeOut == 0) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Password valid packing intent for forword/reply/replyall");
                // Carries the original headers, body and permission data. ForwordReplyReplyAll is
                // added per action before the intent is started.
                final Intent ret = new Intent(this, EmailWriter.class);
                ret.putExtra("From", getIntent().getExtras().getString("From"));
                ret.putExtra("Sent", getIntent().getExtras().getString("Sent"));
                ret.putExtra("To", getIntent().getExtras().getString("To"));
                ret.putExtra("CC", getIntent().getExtras().getString("ccList"));
                ret.putExtra("Subject", getIntent().getExtras().getString("Subject"));
                ret.putExtra("Body", getIntent().getExtras().getString("Body"));
                ret.putExtra("ForwardPermission", getIntent().getExtras().getInt("ForwardPermission"));
                ret.putExtra("originalSender", getIntent().getExtras().getString("originalSender"));
                String strHtmlBody = getIntent().getExtras().getString("HtmlBody");
                // This runs before the switch, so it copies the HTML files even for the verify and
                // home items.
                if (strHtmlBody != null) {
                    if (strHtmlBody.length() > 0) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Preparing html body");
                        ret.putExtra("HtmlBody", strHtmlBody);
                        // The draft folder lives under the app data directory. mkdir simply
                        // returns false when the folder already exists, and the copies overwrite
                        // nothing that is checked.
                        File mFolder = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft");
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Creating AttachmentsForDraft dir");
                        mFolder.mkdir();
                        String strDestinationPath = mFolder.getAbsolutePath() + "/";
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Copying telnobex.html to AttachmentsForDraft dir");
                        // The writer expects the HTML body and its resources under
                        // AttachmentsForDraft, so they are copied from the cache folder.
                        app.copyFile(getCacheDir().getAbsolutePath() + "/telnobex.html", strDestinationPath + "telnobex.html");


                        File mEmailDataFolder = new File(strDestinationPath + "EmailData");
                        mEmailDataFolder.mkdir();
                        File mEmailData = new File(getCacheDir().getAbsolutePath() + "/EmailData");

                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Copying files from EmailData dir to /AttachmentsForDraft/EmailData dir");
                        // listFiles returns null when the cache EmailData folder is missing. The
                        // loop then throws, the outer catch logs it, and no action runs.
                        for (File f : mEmailData.listFiles()) {
                            app.copyFile(f.getAbsolutePath(), getApplicationInfo().dataDir + "/AttachmentsForDraft/EmailData/" + f.getName());
                        }

                    }
                }
                switch (item.getItemId()) {
                    case R.id.action_reply:
                        // fnTimeOutError performs a full restore attempt on every tap. Any
                        // non-empty message means the message may no longer be opened, and this
                        // dialog closes the activity.
                        if (!fnTimeOutError().isEmpty()) {
                            MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.closeActivity(getString(R.string.timeout_reply_error_msg), true);
                            dlgFragment.show(getFragmentManager(), "dialog1");
                            dlgFragment.setCancelable(false);
                        } else {
                            if (m1_AuthMode == true) {
                                // Values 2 and 3 forbid replying, so the user only gets a notice.
                                // ShowRMS in "OK" mode still redirects to authentication if the
                                // session has expired by the time the button is pressed.
                                if (RMS_Auth == 2 || RMS_Auth == 3) {
                                    ShowRMS("Email reply blocked", getResources().getString(R.string.permission_denied_reply), false, "OK");
                                } else {
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Reply button tapped");
                                    // ForwordReplyReplyAll tells EmailWriter which mode to use: 0
                                    // reply, 1 reply all, 2 forward.
                                    ret.putExtra("ForwordReplyReplyAll", 0);
                                    startActivity(ret);
                                }
                            } else {
                                // Secure sending is disabled by the licensing flag, so only an
                                // informational dialog with a no-op OK button is shown.
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": User wants to reply email and Send Secure Email status under licensing model is- " + m1_AuthMode);

                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                                builder.setTitle(getResources().getString(R.string.lbl_d_title)).setMessage(getResources().getString(R.string.lbl_dMsgSendSecMailBlock))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(R.drawable.ic_launcher)
                                        .show();
                            }
                        }
                        break;
                    case R.id.action_replyall:
                        if (!fnTimeOutError().isEmpty()) {
                            // Unlike reply, a timeout here shows a one-time warning and leaves the
                            // activity open.
                            MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newOnetimeWarningMessage(getString(R.string.timeout_reply_error_msg));
                            dlgFragment.show(getFragmentManager(), "dialog1");
                            dlgFragment.setCancelable(false);
                        } else {
                            if (m1_AuthMode == true) {
                                if (RMS_Auth == 2 || RMS_Auth == 3) {
                                    ShowRMS("Email reply blocked", getResources().getString(R.string.permission_denied_reply), false, "OK");
                                } else {
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": replyall button tapped");
                                    ret.putExtra("ForwordReplyReplyAll", 1);
                                    startActivity(ret);
                                }
                            } else {
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": User wants to replyall email and Send Secure Email status under licensing model is- " + m1_AuthMode);

                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                                builder.setTitle(getResources().getString(R.string.lbl_d_title)).setMessage(getResources().getString(R.string.lbl_dMsgSendSecMailBlock))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(R.drawable.ic_launcher)
                                        .show();
                            }
                        }
                        break;
                    // Fetches the sender's public key from the app-wide GXK and checks the stored
                    // signature against the message file. Success and failure are both reported
                    // with a long toast.
                    case R.id.action_verify:
                        if (!fnTimeOutError().isEmpty()) {
                            MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.closeActivity(getString(R.string.timeout_forward_error_msg), true);
                            dlgFragment.show(getFragmentManager(), "dialog1");
                            dlgFragment.setCancelable(false);
                        } else {
                            GXK objGxk = app.mObjGxk;

                            String strPublicKey = objGxk.fnGetPublicKeyForEmail(m_strFrom);

                            KSecure kSecure = new KSecure(getApplicationContext());
                            if (kSecure.fnVerifySign(m_strEmlPath, m_strSignature, strPublicKey) == true) {
                                String strVerify = LocalizationFormatter.fnGetString(this, R.string.verify_success, m_strFrom);
                                Toast toast = Toast.makeText(this, strVerify, Toast.LENGTH_LONG);
                                toast.show();

                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + " : Successfully verified the signature");
                            } else {
                                String strVerify = LocalizationFormatter.fnGetString(this, R.string.verify_failed, m_strFrom);
                                Toast toast = Toast.makeText(this, strVerify, Toast.LENGTH_LONG);
                                toast.show();
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + " : Signature failed to verify");
                            }
                        }
                        break;
                    case R.id.action_forword:
                        // A timeout on forward also shows a one-time warning instead of closing
                        // the screen.
                        if (!fnTimeOutError().isEmpty()) {
                            MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newOnetimeWarningMessage(getString(R.string.timeout_forward_error_msg));
                            dlgFragment.show(getFragmentManager(), "dialog1");
                            dlgFragment.setCancelable(false);
                        } else {
                            if (m1_AuthMode == true) {
                                // With permission 1 or 3 the forward waits for the server's
                                // request records. reqCheck -1 makes onRMSCheckSuccess either
                                // start EmailWriter or offer a permission request. Without a
                                // connection, nothing else happens here.
                                if (RMS_Auth == 1 || RMS_Auth == 3) {
                                    RMS_Auth = getIntent().getExtras().getInt("ForwardPermission");
                                    originalSender = getIntent().getExtras().getString("originalSender");
                                    if ((RMS_Auth == 1 || RMS_Auth == 3)) {
                                        if (NetworkConnection.getConnection(this, true)) {
                                            reqCheck = -1;
                                            // From Honeycomb on, executeOnExecutor runs the task
                                            // on the thread pool instead of the serial default.
                                            // The parameters are the GXK id, null, the original
                                            // sender and the current user's email.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                                new CheckRMSRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXKID(), null, originalSender, objSelectedUser.getEmailId());
                                            else
                                                new CheckRMSRequestTask(this).execute(myGxk.getGXKID(), null, originalSender, objSelectedUser.getEmailId());
                                        }
                                    }
                                } else {
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": forward button tapped");
                                    // Forwarding keeps the attachments, so their names travel in
                                    // the intent and the files are copied where EmailWriter reads
                                    // them.
                                    ret.putExtra("ForwordReplyReplyAll", 2);
                                    ret.putExtra("Attachments", m_arrAttachments);
                                    if (m_arrAttachments != null) {
                                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Attachments are present so copying them to AttachmentsForDraft dir");
                                        String strSource = getCacheDir() + "/Attachments/";
                                        File mattachmentFolder = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft");
                                        mattachmentFolder.mkdir();
                                        String strDestinationPath = mattachmentFolder.getAbsolutePath() + "/";

                                        // Any file left from an earlier draft is deleted before
                                        // the copy, so the draft always holds this message's
                                        // version.
                                        for (String strFile : m_arrAttachments) {
                                            File fileDestination = new File(strDestinationPath + strFile);
                                            if (fileDestination.exists()) {
                                                fileDestination.delete();
                                            }
                                            app.copyFile(strSource + strFile, strDestinationPath + strFile);

                                        }
                                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Starting activity for forword/reply/replyall");
                                        // EmailWriter is started only inside this branch, after
                                        // all attachments have been copied.
                                        startActivity(ret);
                                    }


                                }

                            } else {
                                // Same licensing notice as reply, shown when secure sending is
                                // disabled.
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": User wants to forward email and Send Secure Email status under licensing model is- " + m1_AuthMode);

                                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                                builder.setTitle(getResources().getString(R.string.lbl_d_title)).setMessage(getResources().getString(R.string.lbl_dMsgSendSecMailBlock))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(R.drawable.ic_launcher)
                                        .show();
                            }
                        }
                        break;
                    case android.R.id.home:
                        // Only the exact extra value "home" restarts the main screen with a
                        // cleared task. Any other value, or no extra at all, just closes this
                        // screen.
                        if (getIntent().getStringExtra("goHome") != null) {
                            if (getIntent().getStringExtra("goHome").toString().equals("home")) {
                                Intent intent = new Intent(this, Telnobex.class);
                                intent.putExtra("ShowEmailWriter", 0);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            } else {
                                finish();
                            }
                        } else {
                            finish();
                        }
                        return super.onOptionsItemSelected(item);

                    default:
                        break;
                }
                // Reached after every handled action except home, letting the superclass see the
                // item as well.
                return super.onOptionsItemSelected(item);
            } else {
                // ShowEmailWriter 4 is the value this activity always passes when it asks for
                // re-authentication.
                Intent intent = new Intent(this, AuthenticationMailwriter.class);
                intent.putExtra("ShowEmailWriter", 4);
                startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);

        }
        // Also reached after an exception, so a failed action is still reported as handled.
        return true;
    }

    /**
     * Mirrors the Up-button handling and never calls super: "home" relaunches the main screen with
     * a cleared task, and anything else finishes.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getStringExtra("goHome") != null) {
            if (getIntent().getStringExtra("goHome").toString().equals("home")) {
                Intent intent = new Intent(this, Telnobex.class);
                intent.putExtra("ShowEmailWriter", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                finish();
            }
        } else {
            finish();
        }


    }

    /**
     * The verify item is shown only when signature data was supplied. An empty string still counts
     * as present.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (m_strSignature != null) {
            MenuItem verifyItem = menu.findItem(R.id.action_verify);
            verifyItem.setVisible(true);
        } else {
            MenuItem verifyItem = menu.findItem(R.id.action_verify);
            verifyItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds one of three dialogs. A message with "YesNo" or "OK" gives a simple prompt, and a
     * null message gives the request-permission form. Any other button value with a message shows
     * nothing. Every button re-checks the session values captured when ShowRMS was called, not
     * when it is clicked, and redirects to authentication if the session has expired.
     */
    public void ShowRMS(String title, String message, final boolean sendForReq, String btn) {

        final TelnobexApp app = ((TelnobexApp) getApplicationContext());
        final String strLastPasswordUsed = app.fnGetLastPasswordUsed();
        final int nLoginTimeOut = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setCancelable(false);
        if (message != null) {
            builder.setMessage(message);
            if (btn.equals("YesNo")) {
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" with sendForReq calls ShowRMS again with a null message, which
                        // opens the request form.
                        if (strLastPasswordUsed.length() > 0 || nLoginTimeOut == 0) {
                            if (sendForReq) {
                                ShowRMS(getString(R.string.permission_request_popup_title), null, true, "SendCancelClear");
                            }
                        } else {
                            Intent intent = new Intent(EmailReader.this, AuthenticationMailwriter.class);
                            intent.putExtra("ShowEmailWriter", 4);
                            startActivity(intent);
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With a valid session "No" only closes the dialog, because the builder
                        // dismisses it by default.
                        if (strLastPasswordUsed.length() > 0 || nLoginTimeOut == 0) {

                        } else {
                            Intent intent = new Intent(EmailReader.this, AuthenticationMailwriter.class);
                            intent.putExtra("ShowEmailWriter", 4);
                            startActivity(intent);
                        }
                    }
                }).setIcon(R.drawable.ic_launcher)
                        .show();
            } else if (btn.equals("OK")) {
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (strLastPasswordUsed.length() > 0 || nLoginTimeOut == 0) {

                        } else {
                            Intent intent = new Intent(EmailReader.this, AuthenticationMailwriter.class);
                            intent.putExtra("ShowEmailWriter", 4);
                            startActivity(intent);
                        }
                    }
                }).setIcon(R.drawable.ic_launcher)
                        .show();
            }
        } else {
            // The form is inflated here, and its two fields are stored in fields because the Send
            // flow finishes later in onRMSCheckSuccess.
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View alertDialogView = inflater.inflate(R.layout.dialog_request_permission, null, false);
            edt_recipients = (MultiAutoCompleteTextView) alertDialogView.findViewById(R.id.edt_recipients);
            edt_reason = (EditText) alertDialogView.findViewById(R.id.edt_reason);

            // Suggests addresses from the app's contact list, and the comma tokenizer restarts
            // completion after each comma.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, app.mListEmailContacts);

            edt_recipients.setAdapter(adapter);
            edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            edt_recipients.setAdapter(adapter);
            edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            edt_recipients.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                public void afterTextChanged(Editable s) {
                    String[] arrEmailId = s.toString().split(",");
                    Boolean bContainsInvalidEmail = false;
                    int count = 0;

                    for (String strEmail : arrEmailId) {
                        if (!strEmail.contains("@")) {
                            if (count > 0) {
                                bContainsInvalidEmail = true;
                            }
                            count++;
                        }
                    }

                    if (bContainsInvalidEmail == true) {
                        edt_recipients.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    } else {
                        edt_recipients.setError(null);
                    }
                }
            });

            TelnobexDataSource dataSource = new TelnobexDataSource(this);

            // The buttons get null listeners here and real ones after show(). getButton returns
            // null before show, and these listeners skip the automatic dismiss, so the form stays
            // open when validation fails.
            builder.setView(alertDialogView);
            builder.setPositiveButton(getString(R.string.lbl_d_send), null);
            builder.setNegativeButton(getString(R.string.lbl_d_cancel), null);
            builder.setNeutralButton(getString(R.string.lbl_d_clear), null);
            alertDialog = builder.create();
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.show();
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParamsPositiveButton = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            // Each of the three buttons gets weight 10 so that they share the row equally. The
            // cast assumes the buttons sit in a LinearLayout.
            layoutParamsPositiveButton.weight = 10;
            positiveButton.setLayoutParams(layoutParamsPositiveButton);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (strLastPasswordUsed.length() > 0 || nLoginTimeOut == 0) {
                        TelnobexApp app = ((TelnobexApp) getApplicationContext());
                        KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
                        GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
                        TelnobexDataSource dataSource = new TelnobexDataSource(EmailReader.this);

                        // Send does not send the request directly. It sets reqCheck to 1 and
                        // refreshes the request records first, and onRMSCheckSuccess decides
                        // whether a new request is needed.
                        if (validate(edt_recipients, edt_reason)) {
                            if (NetworkConnection.getConnection(EmailReader.this, true)) {
                                reqCheck = 1;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    new CheckRMSRequestTask(EmailReader.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXKID(), null, originalSender, objSelectedUser.getEmailId());
                                else
                                    new CheckRMSRequestTask(EmailReader.this).execute(myGxk.getGXKID(), null, originalSender, objSelectedUser.getEmailId());
                            }
                        }
                    } else {
                        Intent intent = new Intent(EmailReader.this, AuthenticationMailwriter.class);
                        intent.putExtra("ShowEmailWriter", 4);
                        startActivity(intent);
                    }
                }
            });
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams layoutParamsNegativeButton = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
            layoutParamsNegativeButton.weight = 10;
            negativeButton.setLayoutParams(layoutParamsNegativeButton);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (strLastPasswordUsed.length() > 0 || nLoginTimeOut == 0) {
                        // Cancel dismisses explicitly because the default dismiss was bypassed by
                        // replacing the listener.
                        alertDialog.dismiss();
                    } else {
                        Intent intent = new Intent(EmailReader.this, AuthenticationMailwriter.class);
                        intent.putExtra("ShowEmailWriter", 4);
                        startActivity(intent);
                    }
                }
            });
            Button clearButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams layoutParamsClearButton = (LinearLayout.LayoutParams) clearButton.getLayoutParams();
            layoutParamsClearButton.weight = 10;
            clearButton.setLayoutParams(layoutParamsClearButton);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (strLastPasswordUsed.length() > 0 || nLoginTimeOut == 0) {
                        // Clear empties and re-enables both fields, leaving the form open.
                        edt_recipients.setText(null);
                        edt_recipients.setEnabled(true);
                        edt_reason.setText(null);
                        edt_reason.setEnabled(true);
                    } else {
                        Intent intent = new Intent(EmailReader.this, AuthenticationMailwriter.class);
                        intent.putExtra("ShowEmailWriter", 4);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private boolean validate(MultiAutoCompleteTextView edt_recipients, EditText edt_reason) {
        boolean valid = false;
        edt_recipients.setText(edt_recipients.getText().toString().trim());
        edt_reason.setText(edt_reason.getText().toString().trim());

        String[] arrEmailId = edt_recipients.getText().toString().split(",");
        Boolean allEmailValid = false;
        for (String strEmailId : arrEmailId) {
            strEmailId = strEmailId.trim();
            allEmailValid = !TextUtils.isEmpty(strEmailId) && Patterns.EMAIL_ADDRESS.matcher(strEmailId).matches();
            if (allEmailValid == false) {
                break;
            }
        }
        edt_recipients.setText(edt_recipients.getText().toString().trim());
        if (edt_recipients.getText().toString().length() <= 0) {
            valid = false;
            edt_recipients.setError(getString(R.string.error_field_required));
        } else if (allEmailValid == false) {
            valid = false;
            edt_recipients.setError(getString(R.string.error_SomeEmailAddressInvalid));
        } else {
            edt_recipients.setError(null);
            edt_reason.setText(edt_reason.getText().toString().trim());
            // The reason is checked only after the recipients pass, so at most one field shows an
            // error at a time.
            if (edt_reason.getText().toString().length() <= 0) {
                valid = false;
                edt_reason.setError(getString(R.string.error_field_required));
            } else {
                valid = true;
                edt_reason.setError(null);
            }
        }

        return valid;
    }

    /**
     * After a request is sent, the form is closed and the records are fetched again with reqCheck
     * 0, so onRMSCheckSuccess only stores the refreshed records.
     */
    @Override
    public void onRMSSuccess(String strResult) {
        Toast toast = Toast.makeText(EmailReader.this, "Request sent", Toast.LENGTH_LONG);
        toast.show();
        Log.d("RMS Request 200", "Response=" + strResult);
        if (alertDialog != null)
            alertDialog.dismiss();
        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
        GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
        if ((RMS_Auth == 1 || RMS_Auth == 3)) {
            if (NetworkConnection.getConnection(this, true)) {
                reqCheck = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    new CheckRMSRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXKID(), null, originalSender, objSelectedUser.getEmailId());
                else
                    new CheckRMSRequestTask(this).execute(myGxk.getGXKID(), null, originalSender, objSelectedUser.getEmailId());
            }
        }

    }

    /**
     * A failed send only shows a toast. The form stays open so the user can press Send again.
     */
    @Override
    public void onRMSErrorOccured(String strResult) {
        Log.d("RMS Request Error", "Response Error: " + strResult);
        Toast toast = Toast.makeText(EmailReader.this, "Request sent failed, Please try again", Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Stores every request record returned by the server, then continues the flow named by
     * reqCheck. Any exception, including one from a malformed record, is printed and ends the
     * handler.
     */
    @Override
    public void onRMSCheckSuccess(Node gwp_data) {
        Log.d("RMS Request 200", "Response OK");
        TelnobexDataSource dataSource = new TelnobexDataSource(this);
        try {
            XPathFactory.newInstance().newXPath();
            // Get the nodes from XML where requests and it's elements are present
            NodeList requestDet = gwp_data.getChildNodes();

            if (requestDet != null) {
                for (int i = 0; i < requestDet.getLength(); i++) {
                    // Every child is cast to Element, so a text node among the children throws and
                    // stops processing.
                    Element el = (Element) requestDet.item(i);

                    // Each record must contain all ten tags. A missing tag makes item(0) null and
                    // throws on getTextContent.
                    dataSource.createRMSRequest(el.getElementsByTagName("requester").item(0).getTextContent(), el.getElementsByTagName("requestid").item(0).getTextContent(), el.getElementsByTagName("gxkid").item(0).getTextContent(), el.getElementsByTagName("emails").item(0).getTextContent(), el.getElementsByTagName("reasonforrequest").item(0).getTextContent(), el.getElementsByTagName("status").item(0).getTextContent(), el.getElementsByTagName("reasonfordeny").item(0).getTextContent(), el.getElementsByTagName("created").item(0).getTextContent(), el.getElementsByTagName("modified").item(0).getTextContent(), el.getElementsByTagName("sender").item(0).getTextContent());
                }
            }

            if (reqCheck == 1) {
                TelnobexApp app = ((TelnobexApp) getApplicationContext());
                KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
                GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
                // The form is validated again because its fields may have changed while the check
                // was running, and validate guarantees a non-empty list for the trailing-comma
                // check.
                if (validate(edt_recipients, edt_reason)) {
                    String emails = edt_recipients.getText().toString().trim();
                    Bundle bundle = null;
                    if (emails.charAt(emails.length() - 1) == ',') {
                        emails = edt_recipients.getText().toString().trim().substring(0, emails.length() - 1);
                    }
                    // The lookup uses the freshly stored records. When "perm" is true nothing
                    // further happens.
                    bundle = dataSource.CheckRMSStatus(myGxk.getGXKID(), objSelectedUser.getEmailId(), emails, originalSender);
                    if (bundle.getBoolean("perm") == false) {
                        // The status is compared with the literal text "null", which stands for no
                        // earlier request, and a new request is sent in that case. "REQUESTED"
                        // only informs the user, "DENIED" sends the request again, and any other
                        // status does nothing.
                        if (!bundle.getString("p_Status").toString().equals("null")) {
                            if (bundle.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                                ShowRMS("Request Status", "You are already requested for this recipients.", false, "OK");
                            } else if (bundle.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                                if (NetworkConnection.getConnection(this, true)) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                        new SendRMSRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXKID(), edt_recipients.getText().toString().trim(), objSelectedUser.getEmailId(), edt_reason.getText().toString().trim(), originalSender, extras.getString("Subject"), extras.getString("Sent"));
                                    else
                                        new SendRMSRequestTask(this).execute(myGxk.getGXKID(), edt_recipients.getText().toString().trim(), objSelectedUser.getEmailId(), edt_reason.getText().toString().trim(), originalSender, extras.getString("Subject"), extras.getString("Sent"));
                                }
                            }
                        } else if (NetworkConnection.getConnection(this, true)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                new SendRMSRequestTask(this).execute(myGxk.getGXKID(), edt_recipients.getText().toString().trim(), objSelectedUser.getEmailId(), edt_reason.getText().toString().trim(), originalSender, extras.getString("Subject"), extras.getString("Sent"));
                            else
                                new SendRMSRequestTask(this).execute(myGxk.getGXKID(), edt_recipients.getText().toString().trim(), objSelectedUser.getEmailId(), edt_reason.getText().toString().trim(), originalSender, extras.getString("Subject"), extras.getString("Sent"));
                        }
                    }
                }
            }
            // Continues a forward tap that had to wait for the records. It rebuilds the same
            // EmailWriter intent as onOptionsItemSelected because that intent was not kept.
            if (reqCheck == -1) {
                GXK myGxk = new GXK(AuthenticationMailwriter.mContext);

                TelnobexApp app = ((TelnobexApp) getApplicationContext());
                KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
                String strLastPasswordUsed = app.fnGetLastPasswordUsed();
                int nLoginTimeOut = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();
                RMS_Auth = getIntent().getExtras().getInt("ForwardPermission");
                originalSender = getIntent().getExtras().getString("originalSender");

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Password valid packing intent for forword/reply/replyall");
                final Intent ret = new Intent(this, EmailWriter.class);
                ret.putExtra("From", getIntent().getExtras().getString("From"));
                ret.putExtra("Sent", getIntent().getExtras().getString("Sent"));
                ret.putExtra("To", getIntent().getExtras().getString("To"));
                ret.putExtra("CC", getIntent().getExtras().getString("ccList"));
                ret.putExtra("Subject", getIntent().getExtras().getString("Subject"));
                ret.putExtra("Body", getIntent().getExtras().getString("Body"));
                ret.putExtra("ForwardPermission", getIntent().getExtras().getInt("ForwardPermission"));
                ret.putExtra("originalSender", getIntent().getExtras().getString("originalSender"));
                String strHtmlBody = getIntent().getExtras().getString("HtmlBody");
                if (strHtmlBody != null) {
                    if (strHtmlBody.length() > 0) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Preparing html body");
                        ret.putExtra("HtmlBody", strHtmlBody);
                        File mFolder = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft");
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Creating AttachmentsForDraft dir");
                        mFolder.mkdir();
                        String strDestinationPath = mFolder.getAbsolutePath() + "/";
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Copying telnobex.html to AttachmentsForDraft dir");
                        app.copyFile(getCacheDir().getAbsolutePath() + "/telnobex.html", strDestinationPath + "telnobex.html");


                        File mEmailDataFolder = new File(strDestinationPath + "EmailData");
                        mEmailDataFolder.mkdir();
                        File mEmailData = new File(getCacheDir().getAbsolutePath() + "/EmailData");

                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Copying files from EmailData dir to /AttachmentsForDraft/EmailData dir");
                        for (File f : mEmailData.listFiles()) {
                            app.copyFile(f.getAbsolutePath(), getApplicationInfo().dataDir + "/AttachmentsForDraft/EmailData/" + f.getName());
                        }

                    }
                }

                // When no stored record grants forwarding for this GXK id and user, the blocked
                // dialog offers to request permission: "YesNo" with sendForReq true leads to the
                // form.
                if (!dataSource.CheckRMSGXKStatus(myGxk.getGXKID(), objSelectedUser.getEmailId())) {
                    ShowRMS(getResources().getString(R.string.lbl_d_blocked), getResources().getString(R.string.permission_denied_forward), true, "YesNo");
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": forward button tapped");
                    ret.putExtra("ForwordReplyReplyAll", 2);
                    ret.putExtra("Attachments", m_arrAttachments);
                    if (m_arrAttachments != null) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Attachments are present so copying them to AttachmentsForDraft dir");
                        String strSource = getCacheDir() + "/Attachments/";
                        File mattachmentFolder = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft");
                        mattachmentFolder.mkdir();
                        String strDestinationPath = mattachmentFolder.getAbsolutePath() + "/";

                        for (String strFile : m_arrAttachments) {
                            File fileDestination = new File(strDestinationPath + strFile);
                            if (fileDestination.exists()) {
                                fileDestination.delete();
                            }
                            app.copyFile(strSource + strFile, strDestinationPath + strFile);

                        }
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Starting activity for forword/reply/replyall");
                        // As in the direct forward path, EmailWriter starts only when there is an
                        // attachment array to copy.
                        startActivity(ret);
                    }


                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed check is only logged. A pending forward tap or Send press therefore produces no
     * visible result.
     */
    @Override
    public void onRMSCheckError(String strResult) {
        Log.d("RMS Request Error", "Response Error" + strResult);
    }

    /**
     * Loads a fresh copy of the message container with the app's service point and attempts a
     * restore with the last password and the stored server time. An empty restored path counts as
     * a timeout, sets isError and returns the GXK error message. Success returns "". On an
     * exception the screen is finished and "" is returned, which callers treat as no error.
     */
    public String fnTimeOutError() {
        String strError = "";
        try {
            TelnobexApp app = (TelnobexApp) getApplicationContext();
            Date dateServerDateTime = TelnobexApp.m_ServerDateTime;
            GXK objGxk = new GXK(AuthenticationMailwriter.mContext);
            objGxk.setServicePoint(app.mObjGxk.getServicePoint());
            objGxk.setAppDataPath(m_strBasePath);

            objGxk.loadGXK(m_strFilePath);
            KIdentity objCurrentSelectedIdentity = app.mCurrentSelectedIdentity;
            String strEmailId = objCurrentSelectedIdentity.getEmailId();
            String strPassword = app.mLastPasswordUsed;

            String strTempPath = objGxk.restoreFile(objCurrentSelectedIdentity, strPassword, m_strBasePath, true, dateServerDateTime, true);

            if (strTempPath.isEmpty()) {
                isError = true;
                strError = objGxk.getErrorMessage();
            }

        } catch (Exception ex) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
            finish();
        }
        return strError;
    }

    /**
     * Lets the superclass save view state, logging any exception instead of letting it propagate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }


    /**
     * Counterpart of onSaveInstanceState, with the same logging of exceptions.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * Shows the attachment names in a list dialog. The chosen name comes back through
     * listDialogSelectedItemIs. The View parameter is not used.
     */
    public void fnShowAttachments(View pView) {
        ListdialogFragment dlgFragment = ListdialogFragment.newInstance(m_arrAttachments, getString(R.string.select_view_attach), true);
        dlgFragment.show(getFragmentManager(), "dialog1");
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": have got attachments to view with " + m_arrAttachments.length + " as count");
    }

    @Override
    public void onYes() {

    }

    @Override
    public void onNo() {

    }

    /**
     * Moves the chosen attachment from the cache to the external TelnobexRestoredFile folder and
     * opens it with a viewer app. If copying fails it falls back to the cache path.
     */
    @Override
    public void listDialogSelectedItemIs(String strSelectedItem) {
        File bfile = null;
        boolean isException = false;

        try {
            // The folder is created only when missing. Only this single level is created.
            String path = Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile";
            File mFolder = new File(path);
            if (!mFolder.exists()) {
                mFolder.mkdir();
            }

            try {
                File afile = new File(m_strAbsolutePath + "/Attachments/" + strSelectedItem);
                // Built whether or not the source exists. After a first successful move the cache
                // copy is gone, so a second pick of the same name skips the copy and opens the
                // file already moved.
                bfile = new File(path + "/" + afile.getName());
                //if the attachment is present, copy it over any earlier file of the same name
                if (afile.exists()) {
                    // The file is copied in 1 KB chunks until read returns a non-positive count.
                    InputStream inStream = null;
                    OutputStream outStream = null;
                    inStream = new FileInputStream(afile);
                    outStream = new FileOutputStream(bfile);
                    byte[] buffer = new byte[1024];
                    int length;
                    //copy the file content in bytes
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }
                    inStream.close();
                    outStream.close();
                    //delete the original file
                    afile.delete();
                    System.out.println("File restored successful!");
                }
            } catch (IOException e) {
                e.printStackTrace();
                isException = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isException = true;
        }
        try {
            //Create file object and use getExtension to obtain the extension
            File myFile;
            // After a copy error the cache path is used, and the content URI below is built from
            // the file name alone.
            if (isException) {
                myFile = new File(m_strAbsolutePath + "/Attachments/" + strSelectedItem);
            } else {
                myFile = bfile;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // getFileExtensionFromUrl returns "" when there is no extension.
            // getMimeTypeFromExtension then finds no type, and the error dialog is shown.
            String fileExtensionFromUrl = android.webkit.MimeTypeMap.getFileExtensionFromUrl(myFile.getAbsolutePath());
            if (fileExtensionFromUrl != null) {
                // Container files with the gxk extension are not passed to a viewer; a
                // version-handling message is shown instead.
                if (fileExtensionFromUrl.equalsIgnoreCase("gxk")) {
                    MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, getString(R.string.version_handling_error));
                    dlgFragment.show(getFragmentManager(), "dialog1");
                } else {
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl.toLowerCase());
                    if (mimeType != null) {
                        // These static FileProvider flags are set before any launch so that the
                        // provider knows which kind of file is being served.
                        FileProvider.bAreWeShowingEmlFile = true;
                        FileProvider.bAreWeShowingDraft = false;
                        FileProvider.bAreWeGivingGxkToEmailApp = false;
                        Uri fileType = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            fileType = GenericFileProvider.getUriForFile(this, "com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider", bfile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            fileType = Uri.fromFile(bfile);
                        }
                        if (isException) {
                            intent.setDataAndType(Uri.parse("content://com.telnobex.TelnobexAndroid.FileProvider/" + myFile.getName()), mimeType);
                        } else {
                            intent.setDataAndType(fileType, mimeType);
                        }

                        PackageManager pm = getPackageManager();
                        // resolveActivity is checked first because startActivity throws
                        // ActivityNotFoundException when no app handles the type.
                        if (intent.resolveActivity(pm) != null) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Found some app to open the file");
                            startActivity(intent);
                        } else {
                            MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, getString(R.string.open_file_error));
                            dlgFragment.show(getFragmentManager(), "dialog1");
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": There is no supported app to open the file");
                        }
                    } else {
                        MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, getString(R.string.open_file_error));
                        dlgFragment.show(getFragmentManager(), "dialog1");
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": There is no supported app to open the file");
                    }
                }
            } else {
                MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, getString(R.string.open_file_error));
                dlgFragment.show(getFragmentManager(), "dialog1");
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": There is no supported app to open the file");
            }
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * Closes the screen after an alert only when fnTimeOutError recorded a failed restore.
     */
    @Override
    public void onOkay() {
        if (isError)
            finish();
    }

    @Override
    public void onHideMessage() {

    }

    /**
     * Makes a shown dialog fill the screen width while keeping its height fitted to its content.
     * It copies the current window attributes first so that the other settings are kept.
     */
    private static void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Connectivity changes toggle an indefinite bar. A status of 0 shows the no_connection_bar
     * message, and any other status dismisses the bar held in the field.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (NetworkConnection.getConnectivityStatus(EmailReader.this) == 0) {
                LinearLayout baseLayout = (LinearLayout) findViewById(R.id.parentLayout);
                snackbar = Snackbar.make(baseLayout, EmailReader.this.getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
                TextView textView = (TextView) snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(EmailReader.this.getResources().getColor(R.color.yellow_msg));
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
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts arrive only while the screen
        // is in the foreground.
        registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        try {
            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
            String strLastPasswordUsed = app.fnGetLastPasswordUsed();
            // Unlike the menu check, only the cached password counts here, and a login timeout of
            // 0 does not bypass it.
            if (strLastPasswordUsed.length() <= 0) {
                Intent intent = new Intent(this, AuthenticationMailwriter.class);
                intent.putExtra("ShowEmailWriter", 4);
                startActivity(intent);
            } else {
                // If another identity was selected since onCreate, this message does not belong to
                // it, so the main screen is relaunched with a cleared task.
                if (!objSelectedUser.getEmailId().equals(lastLoginUser)) {
                    Intent mailDraftIntent = new Intent(this, Telnobex.class);
                    mailDraftIntent.putExtra("ShowEmailWriter", 0);
                    mailDraftIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mailDraftIntent);
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and that case is caught here.
            if (mConnReceiver != null)
                unregisterReceiver(mConnReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
