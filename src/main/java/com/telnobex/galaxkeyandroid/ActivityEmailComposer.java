/*
 * Composes an email in a rich editor, filled from reply, reply-all or forward extras or from the
 * login's stored draft, then secures and sends it in stages. Send validates the fields; a forward
 * whose RMS_Auth is 1 or 3 first checks forwarding permission through AsyncTaskCheckRMSRequest.
 * fnCheckAndSendEmail starts GetEmailStatusFragment, whose callback shows the confirmation dialog;
 * fnSecureAndSend then starts TelnobexSecureAndSendFragment, whose callbacks reach
 * fnCreateIntentAndSend, which hands the secured file to a mail app or an SMTP task and may upload
 * it. Static fields and TelnobexApp fields carry the send options between stages and are reset
 * after a send or cancel.
 */
package com.telnobex.galaxkeyandroid;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import com.telnobex.galaxkeyandroid.Adapters.ClassificationAdapter;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.pojo_Classification;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import java.util.ArrayList;
import java.util.Date;
import jp.wasabeef.richeditor.RichEditor;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.POJO.Draft;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import java.io.File;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import com.telnobex.galaxkeycorelib.GXK;
import com.telnobex.galaxkeycorelib.Symm;
import org.kobjects.base64.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import com.telnobex.galaxkeyandroid.NotifySenderList.GXKEmailStatusAdapter;
import com.telnobex.galaxkeycorelib.GXKEmailStatus;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.format.DateFormat;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import com.telnobex.galaxkeyandroid.util.SMTPManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import com.telnobex.galaxkeyandroid.Tasks.smtpEmailSend;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import ar.com.calrovia.afiledialog.FileChooserDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.Transfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUpload;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUploadDao;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;


public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks,AsyncTaskSendRMSRequest.RequestPermissionCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks,View.OnClickListener,MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter, ListdialogFragment.ListCallBacks,AsyncTaskCheckRMSRequest.CheckRequestCallbacks {

    /**
     * Runtime class name, used as the prefix of every log line written by this activity.
     */
    String DEBUG_STRING = getClass().getName();
    /**
     * True after the remove-attachment entry was picked and false after the view entry.
     * listDialogSelectedItemIs reads it to decide whether a file name picked next is deleted or
     * opened. It is saved and restored across recreation.
     */
    boolean mBRemoveAttachment = false;
    /**
     * Never assigned here, so it holds the default 0. It is the request code used to start
     * ActivityIdentityList, and onActivityResult matches results against it.
     */
    static int SELECT_FROM;
    /**
     * Contact suggestions shared by the TO and CC fields, built over app.mListEmailContacts in
     * onCreate; ShowRMS replaces it with its own adapter for the request form.
     */
    ArrayAdapter<String> adapter = null;
    MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC;
    EditText mEditTextSubject, mEditTextFrom;
    private RichEditor mEditor;
    ClassificationAdapter classificationAdapter;
    AlertDialog alertDialog;
    /**
     * Request code for MailAuthentication. Its result stores the new mail password and calls
     * fnSecureAndSend again.
     */
    static int UPDATE_CREDENTIALS = 4;
    /**
     * Root layout of the open send-confirmation dialog, or null when none is shown.
     * onConfigurationChanged re-orients it, and every send or cancel path sets it back to null.
     */
    public static LinearLayout confirmationDialog;
    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO;
    Dialog mobjDialogMoreOptions = null;
    /**
     * Body text handed back by onGxkFileCreatedForNonGmsEmail. fnCreateIntentAndSend puts it,
     * after the optional signature text, into the mail app's text or the SMTP body.
     */
    String strBody;
    String lastLoginUser = null;
    String mailSubject = "";
    String mailSenton = "";
    String datetimePattern = "dd-MMM-yyyy HH:mm";
    String originalSender = "";
    private Toolbar toolbar;
    /**
     * Path of the secured file from onGxkFileCreatedForNonGmsEmail. onOkay and onHideMessage size
     * it, and fnCreateIntentAndSend copies, attaches, and uploads or deletes it.
     */
    String strGxkFilepath;
    /**
     * Set by the confirmation dialog's switches and read while the secured email is built and
     * sent. Being static, they outlive this activity until fnCreateIntentAndSend's finally block
     * or a cancel resets them to false.
     */
    public static boolean bShouldSign, geofence;
    /**
     * Working copy of the editor HTML while fnAddClassifyTag inserts or rewrites the
     * classification banner.
     */
    String htmlEditorCode = "";
    /**
     * HTML comments that wrap every classification banner so fnAddClassifyTag can find and rewrite
     * it. fnSecureAndSend strips both markers before securing, but the banner text between them
     * stays in the body.
     */
    String tagStart = "<!--classify start-->",
            tagEnd = "<!--classify end-->";
    /**
     * Classification name taken over from the mail being answered or from the draft. When set,
     * onCreate selects it and may drop later entries from lstClassifyType.
     */
    String strClassificationFromEmailChain = "";
    /**
     * True when the From address is not found among the device's email accounts.
     * fnCreateIntentAndSend then opens a chooser instead of a fixed mail app.
     */
    boolean m_bNotConfiguredMailApp = false;
    boolean bShouldNotify = false;
    Snackbar snackbar;
    boolean isDraft = false;
    /**
     * Forwarding permission value from the ForwardPermission extra or the draft's BRF. For a
     * forward (mailEditFor 2), the values 1 and 3 make sending wait for the permission check; any
     * other value sends directly.
     */
    int RMS_Auth = 0;
    /**
     * Addresses whose status entries get the notify flag when the confirmation dialog opens. The
     * next two lists do the same for forward and reply blocking. All three are static and are
     * cleared after a send or cancel.
     */
    public static ArrayList<String> objNotifySet = new ArrayList<>();
    public static ArrayList<String> objFwdBlkSet = new ArrayList<>();
    public static ArrayList<String> objRplyBlkSet = new ArrayList<>();
    /**
     * Validity window chosen in the confirmation dialog, null when unset. The Send button writes
     * both into the first GXK user entry as UTC text.
     */
    public static Date dt_valid_from = null;
    public static Date dt_valid_till = null;
    /**
     * What is being answered, from ForwordReplyReplyAll or from the draft: 0 reply, 1 reply all, 2
     * forward, going by the branches in onCreate. Only 2 can lead to the permission check.
     */
    int mailEditFor = 0;
    /**
     * Set to 1 when the permission check was started by the send action, so its callbacks go on to
     * send. onRMSSuccess sets 0, so that follow-up check only stores the fetched requests.
     */
    int reqCheck = 0;
    /**
     * Index into lstClassifyType of the chosen classification. It starts at the first entry
     * flagged default, or at 0 when no entry is flagged.
     */
    int classifySelectedId = 0;
    /**
     * Index of the classification whose name the body banner carries now; fnAddClassifyTag looks
     * for that name when it swaps in a new one.
     */
    int mostLastSelected = 0;
    /**
     * Last tap times on the two validity date fields, in elapsedRealtime milliseconds, for the
     * one-second debounce.
     */
    long lValidFromLastClickTime = 0L;
    long lValidTillLastClickTime = 0L;
    /**
     * Distinct TO and CC addresses, rebuilt by fnCheckAndSendEmail on each send and then read by
     * fnClassifyValidation, fnSecureAndSend and fnCreateIntentAndSend.
     */
    ArrayList<String> mListToAdressess = new ArrayList<>();
    ArrayList<String> mListCCAdressess = new ArrayList<>();
    /**
     * File names of images referenced in the body, filled by getDrawable while fnSecureAndSend
     * parses the HTML.
     */
    ArrayList<String> mListInlineAttachments = new ArrayList<>();
    /**
     * Attachment file names relative to the AttachmentsForDraft folder under the app data
     * directory. The list is saved across recreation and stored with the draft, joined by a
     * separator.
     */
    ArrayList<String> mArrAttachments = new ArrayList<>();
    /**
     * Classifications parsed from KSecure.classificationConfiguration in onCreate. The spinners
     * show this list, and indices such as classifySelectedId and mostLastSelected point into it.
     */
    public ArrayList<pojo_Classification> lstClassifyType = new ArrayList<>();

    /**
     * Registered in onResume and unregistered in onPause, so connectivity changes reach it only
     * while the composer is in front. Going offline shows an indefinite snackbar and clears the
     * app-wide connection flag.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast is classified again, so repeated offline broadcasts
            // build and show a new snackbar each time.
            int status = NetworkConnection.getConnectivityStatus(ActivityEmailComposer.this);
            if (status == NetworkConnection.TYPE_NOT_CONNECTED) {
                CoordinatorLayout parentLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
                snackbar = Snackbar.make(parentLayout, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                textView.setGravity(Gravity.CENTER);
                snackbar.show();
                TelnobexApp.isConnection = false;
            } else {
                // Acts only on the change from offline to online. TelnobexApp.isConnection is an
                // app-wide flag, so repeated "connected" broadcasts don't restart the service or
                // touch the snackbar again.
                if (!TelnobexApp.isConnection) {
                    // Set before the restart attempt, so a failure to start the service still
                    // counts the app as connected.
                    TelnobexApp.isConnection = true;

                    if (snackbar != null)
                        snackbar.dismiss();
                    // Once online again, restarts ServiceLoadIdentity with the last login id and
                    // password when it is not running. A failure to check or start it is only
                    // logged.
                    TelnobexApp objApplication = (TelnobexApp) getApplicationContext();
                    try {
                        boolean bIsrunning = objApplication.isServiceRunning(ServiceLoadIdentity.class);
                        if (bIsrunning == false) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Call the ServiceLoadIdentity for background upload");
                            Intent objServiceIntent = new Intent(ActivityEmailComposer.this, ServiceLoadIdentity.class);
                            objServiceIntent.putExtra("LoginId", objApplication.mLastLoginId);
                            objServiceIntent.putExtra("Password", objApplication.mLastPasswordUsed);
                            ActivityEmailComposer.this.startService(objServiceIntent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }


                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_composer);
        // The whole setup runs in one try block. An exception at any step is logged and the
        // remaining steps are skipped, leaving a partly filled screen.
        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setTitle("Compose");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            try {
                // Each extra is read only when present, so missing ones keep the field defaults:
                // RMS_Auth 0, mailEditFor 0 and empty strings.
                if (getIntent().hasExtra("ForwardPermission"))
                    RMS_Auth = getIntent().getExtras().getInt("ForwardPermission");
                if (getIntent().hasExtra("originalSender"))
                    originalSender = getIntent().getExtras().getString("originalSender");
                if (getIntent().hasExtra("ForwordReplyReplyAll"))
                    mailEditFor = getIntent().getExtras().getInt("ForwordReplyReplyAll");
                if (getIntent().hasExtra("Classification"))
                    strClassificationFromEmailChain = getIntent().getExtras().getString("Classification");
            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
            }
            // Clear leftover temporary files
            File exDir = Environment.getExternalStorageDirectory();
            // The same folder receives the copy of the secured file handed to the mail app in
            // fnCreateIntentAndSend. Only one level is emptied: files inside a subfolder are
            // deleted first and then the subfolder itself, which fails quietly if it still holds
            // folders.
            File dir = new File(exDir.toString() + "/TelnobexTempFiles");
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    File fileToDelete = new File(dir, child);
                    if (fileToDelete.exists()) {
                        if (fileToDelete.isDirectory()) {
                            for (File childFiles : fileToDelete.listFiles()) {
                                childFiles.delete();
                            }
                        }
                        fileToDelete.delete();
                    }
                }
            }

            setTitle(getResources().getString(R.string.title_activity_email_writer));

            // The app object holds the session: current identity, contact list, login id, and the
            // GXK data shared with the send fragments.
            final TelnobexApp app = (TelnobexApp) getApplicationContext();


            lastLoginUser = app.mCurrentSelectedIdentity.getEmailId();


            // From starts as the current identity's address; a restored draft or the identity
            // picker may change it later.
            mEditTextFrom = findViewById(R.id.from);
            mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId());

            mMultiAutoCompletTextViewTO = findViewById(R.id.To);
            mMultiAutoCompleteTextViewCC = findViewById(R.id.CC);
            mEditTextSubject = findViewById(R.id.subject);
            // Mirrors the subject into the activity title, falling back to the default title when
            // the subject is emptied.
            mEditTextSubject.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() > 0)
                        ActivityEmailComposer.this.setTitle(editable);
                    else
                        ActivityEmailComposer.this.setTitle(getString(R.string.title_activity_email_writer));
                }
            });


            mEditor = findViewById(R.id.editor);

            mEditor.setPlaceholder(getString(R.string.compose_mail));
            mEditor.setEditorFontSize(18);
            mEditor.setPadding(10, 10, 10, 10);
            mEditor.setEditorHeight(200);

            // From never takes typing: the listener returns true for every event, and lifting the
            // finger opens ActivityIdentityList. The chosen address comes back in onActivityResult
            // under the key "from:".
            mEditTextFrom.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (v.getId() == R.id.from) {
                            Intent intent = new Intent(ActivityEmailComposer.this, ActivityIdentityList.class);
                            startActivityForResult(intent, SELECT_FROM);
                        }
                    }
                    return true;
                }
            });

            try {
                // One adapter serves both fields. Threshold 1 offers suggestions after the first
                // character, and the comma tokenizer completes each comma-separated entry
                // separately. A failure here only loses the suggestions.
                adapter = new ArrayAdapter<>(this, R.layout.custom_autocomp_item, app.mListEmailContacts);
                mMultiAutoCompletTextViewTO.setAdapter(adapter);
                mMultiAutoCompletTextViewTO.setThreshold(1);
                mMultiAutoCompletTextViewTO.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

                mMultiAutoCompleteTextViewCC.setAdapter(adapter);
                mMultiAutoCompleteTextViewCC.setThreshold(1);
                mMultiAutoCompleteTextViewCC.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
            }
            mMultiAutoCompletTextViewTO.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String strEmails[] = editable.toString().split(",");
                    int emailsNo = 0;
                    Boolean error = false;
                    for (String str : strEmails) {

                        if (!str.contains("@")) {
                            if (emailsNo > 0)
                                error = true;

                            emailsNo++;
                        }

                    }
                    if (error)
                        mMultiAutoCompletTextViewTO.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    else
                        mMultiAutoCompletTextViewTO.setError(null);
                }
            });
            // Opens ActivityContacts with request 101 when the finger lifts within the right-hand
            // drawable's width of the field's right edge, passing the current text. If the field
            // has no right drawable the lookup throws; the exception is logged and the touch is
            // passed on.
            mMultiAutoCompletTextViewTO.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getCompoundDrawables()[2] is the right-side drawable
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            if (event.getRawX() >= (mMultiAutoCompletTextViewTO.getRight() - mMultiAutoCompletTextViewTO.getCompoundDrawables()[2].getBounds().width())) {
                                startActivityForResult(new Intent(ActivityEmailComposer.this, ActivityContacts.class).putExtra("emails", mMultiAutoCompletTextViewTO.getText().toString().trim()), 101);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                        return false;
                    }
                    return false;
                }
            });
            // Same rule as the TO watcher: the error shows only when two or more entries lack an
            // '@'.
            mMultiAutoCompleteTextViewCC.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String strEmails[] = editable.toString().split(",");
                    int emailsNo = 0;
                    Boolean error = false;
                    for (String str : strEmails) {
                        if (!str.contains("@")) {
                            if (emailsNo > 0)
                                error = true;
                            emailsNo++;
                        }


                    }
                    if (error)
                        mMultiAutoCompleteTextViewCC.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    else
                        mMultiAutoCompleteTextViewCC.setError(null);
                }
            });
            // Same drawable handling as the TO field, for CC, with request code 102.
            mMultiAutoCompleteTextViewCC.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getCompoundDrawables()[2] is the right-side drawable
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP) {

                            if (event.getRawX() >= (mMultiAutoCompleteTextViewCC.getRight() - mMultiAutoCompleteTextViewCC.getCompoundDrawables()[2].getBounds().width())) {
                                startActivityForResult(new Intent(ActivityEmailComposer.this, ActivityContacts.class).putExtra("emails", mMultiAutoCompleteTextViewCC.getText().toString().trim()), 102);
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                        return false;
                    }
                    return false;
                }
            });

            // Rebuilds the classification list from the JSON array in
            // KSecure.classificationConfiguration. Every value is read as a string and numeric
            // fields are parsed from it; keys not listed below are ignored. With no configuration
            // the list stays empty and classificationAdapter is not created.
            lstClassifyType.clear();

            if (KSecure.classificationConfiguration != null) {
                try {
                    // Each array element becomes one entry, in array order, and that order is the
                    // index used throughout the activity.
                    JSONArray m_jArry = new JSONArray(KSecure.classificationConfiguration);
                    for (int i1 = 0; i1 < m_jArry.length(); i1++) {
                        JSONObject jo_inside = m_jArry.getJSONObject(i1);
                        Iterator<String> keyIterator = jo_inside.keys();
                        pojo_Classification pojo_classification = new pojo_Classification();
                        while (keyIterator.hasNext()) {
                            String key = keyIterator.next();
                            switch (key) {
                                case "id":
                                    pojo_classification.setlId(Long.parseLong(jo_inside.getString(key)));
                                    break;
                                case "index":
                                    pojo_classification.setiIndex(Integer.parseInt(jo_inside.getString(key)));
                                    break;
                                case "name":
                                    pojo_classification.setStrName(jo_inside.getString(key));
                                    break;
                                case "description":
                                    pojo_classification.setStrDescription(jo_inside.getString(key));
                                    break;
                                case "default":
                                    // "default" may be a boolean word in any case or an integer:
                                    // "TRUE" gives true, "1" true and "0" false. A value that is
                                    // neither throws NumberFormatException, which the inner catch
                                    // does not handle, so the outer catch ends the whole parse.
                                    if (jo_inside.getString(key).equalsIgnoreCase("true") || jo_inside.getString(key).equalsIgnoreCase("false")) {
                                        pojo_classification.setbDefault(Boolean.parseBoolean(jo_inside.getString(key)));
                                    } else {
                                        try {
                                            pojo_classification.setbDefault(Integer.parseInt(jo_inside.getString(key)) != 0);
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                            LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                                        }
                                    }
                                    break;
                                case "internal":
                                    // internal, fe and allow_down are integer flags where any
                                    // nonzero value means true.
                                    pojo_classification.setbInternal((Integer.parseInt(jo_inside.getString(key)) != 0));
                                    break;
                                case "fe":
                                    pojo_classification.setbFE(Integer.parseInt(jo_inside.getString(key)) != 0);
                                    break;
                                case "allow_down":
                                    pojo_classification.setbAllowDown(Integer.parseInt(jo_inside.getString(key)) != 0);
                                    break;
                            }
                        }
                        lstClassifyType.add(pojo_classification);
                    }
                    // Preselects the first entry flagged default; if none is flagged,
                    // classifySelectedId stays 0.
                    for (int i1 = 0; i1 < lstClassifyType.size(); i1++) {
                        if (lstClassifyType.get(i1).isbDefault()) {
                            classifySelectedId = i1;
                            break;
                        }
                    }
                    // Created only after a complete parse. fnShowClassification and
                    // onGettingEmailStatus show the list through it.
                    classificationAdapter = new ClassificationAdapter(ActivityEmailComposer.this, lstClassifyType);

                } catch (JSONException exc) {
                    exc.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, exc);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                }
            }
            // Any extras mean a reply, reply all or forward. If the login already has a draft, a
            // dialog asks what to do, and its answer arrives in onYes (restore the draft) or onNo
            // (delete it and build the reply); the form is filled here only when no draft exists.
            final Bundle bundle = this.getIntent().getExtras();

            if (bundle != null) {
                TelnobexDataSource dataSource = new TelnobexDataSource(ActivityEmailComposer.this);
                dataSource.open();
                Draft draft = dataSource.getDraft(app.mLastLoginId);
                // Draft owner is compared with the last login id before the question is shown.
                if (draft != null && draft.getLoggedinUserId() != null && draft.getLoggedinUserId().equals(app.mLastLoginId)) {
                    MyAlertDilogFragment alertFragment = MyAlertDilogFragment.newInstance(true, getString(R.string.existing_draft_action_message));
                    alertFragment.show(getSupportFragmentManager(), "dialog");
                }
                if (draft == null) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Fetching bundle resources");

                    // Marks the screen as holding reply content, so leaving with every field
                    // emptied asks whether to discard the draft instead of just closing.
                    isDraft = true;

                    mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId());

                    // Forwarded attachment names are appended to mArrAttachments as given.
                    String[] fwdAttachments = bundle.getStringArray("Attachments");
                    if (fwdAttachments != null) {
                        for (String str : fwdAttachments) {
                            mArrAttachments.add(str);
                        }
                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": No attachments for forward");
                    }
                    // Reply: TO becomes the original sender, and the subject gets "RE:" unless it
                    // already starts with it. The check is case-sensitive, so "Re: Budget" becomes
                    // "RE:Re: Budget".
                    if (bundle.getInt("ForwordReplyReplyAll") == 0) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are replying ");

                        mMultiAutoCompletTextViewTO.setText(bundle.getString("From"));
                        if (!bundle.getString("Subject").startsWith("RE:"))
                            mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                        else
                            mEditTextSubject.setText(bundle.getString("Subject"));
                    }
                    if (bundle.getInt("ForwordReplyReplyAll") == 1) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are replying to ALL");
                        StringBuilder stringBuilderTo = new StringBuilder("").append(bundle.getString("From")).append(",");

                        String arrCC[] = bundle.getString("CC").split(",");

                        StringBuilder stringBuilderCC = new StringBuilder("");
                        String arrTo[] = bundle.getString("To").split(",");
                        for (String strTO : arrTo) {
                            String strTONew = strTO.trim();
                            if (!strTONew.equalsIgnoreCase(app.mCurrentSelectedIdentity.getEmailId().trim()) && strTONew.length() > 1) {
                                stringBuilderCC.append(strTONew).append(",");
                            }
                        }
                        if (arrCC != null && arrCC.length > 0) {
                            for (String strCC : arrCC) {
                                strCC = strCC.trim();
                                if (!strCC.equalsIgnoreCase(app.mCurrentSelectedIdentity.getEmailId().trim()) && strCC.length() > 1) {
                                    stringBuilderCC.append(strCC).append(",");
                                }
                            }
                        }

                        mMultiAutoCompletTextViewTO.setText(stringBuilderTo);
                        mMultiAutoCompleteTextViewCC.setText(stringBuilderCC);
                        if (!bundle.getString("Subject").startsWith("RE:"))
                            mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                        else
                            mEditTextSubject.setText(bundle.getString("Subject"));
                    }
                    // Forward: only the subject changes, prefixed "FW:" unless it is already
                    // there; the recipients stay empty.
                    if (bundle.getInt("ForwordReplyReplyAll") == 2) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are forwarding");
                        if (!bundle.getString("Subject").startsWith("FW:"))
                            mEditTextSubject.setText("FW:" + bundle.getString("Subject"));
                        else
                            mEditTextSubject.setText(bundle.getString("Subject"));
                    }

                    // The quoted header starts with the signature, or with blank lines when there
                    // is none, then a rule and the escaped From, Sent and To values; CC is added
                    // only when it is not blank.
                    String strEmailSignature = app.fnGetEmailBodySignature(1);
                    if (strEmailSignature == null)
                        strEmailSignature = "";
                    StringBuilder html = new StringBuilder();
                    html.append("<div style=\"text-align: left;\">");
                    if (strEmailSignature != null && strEmailSignature.length() > 0)
                        html.append(strEmailSignature);
                    else {
                        html.append("                                        <br><br>");
                    }
                    html.append("<hr/>");
                    html.append("<b>" + getString(R.string.from) + "</b>" + escapeText(bundle.getString("From")) + "<br>");
                    html.append("<b>" + getString(R.string.sent) + "</b>" + escapeText(bundle.getString("Sent")) + "<br>");
                    html.append("<b>" + getString(R.string.to) + "</b>" + escapeText(bundle.getString("To")) + "<br>");
                    // Sent time and subject are kept for the permission request that ShowRMS may
                    // send later.
                    mailSenton = bundle.getString("Sent").toString();
                    if ((bundle.getString("CC") != null) && bundle.getString("CC").toString().trim().length() > 0) {
                        html.append("<b>" + getString(R.string.cc) + "</b>" + escapeText(bundle.getString("CC")) + "<br>");
                    }
                    // With an HTML body, the quoted part is telnobex.html from the draft
                    // attachment folder followed by the HtmlBody extra.
                    if (bundle.getString("HtmlBody") != null && bundle.getString("HtmlBody").length() > 0) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting Html Body");
                        String strBody = app.readFromFile(ActivityEmailComposer.this.getApplicationInfo().dataDir + "/AttachmentsForDraft/" + "telnobex.html");
                        strBody = strBody + "<br>" + bundle.getString("HtmlBody");

                        // Removes every HTML comment, across lines and shortest match first, so
                        // "a<!--x-->b<!--y-->c" becomes "abc". This also drops classification
                        // markers carried in the quoted mail, so fnAddClassifyTag does not find
                        // them there.
                        strBody = strBody.replaceAll("(?s)<!--.*?-->", "");
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Setting html body to text field body");
                        // The header div is closed only in this branch; the plain-text branch
                        // below adds the subject label without bold and leaves the div open.
                        html.append("<b>" + getString(R.string.subject) + "</b>" + escapeText(bundle.getString("Subject")) + "</div><br><br>");
                        mailSubject = bundle.getString("Subject").toString();
                        mEditor.setHtml(html.toString() + strBody);

                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Don't have html Body");
                        // Plain text: subject and body are escaped so their characters show
                        // literally in the editor.
                        html.append(getString(R.string.subject) + escapeText(bundle.getString("Subject")) + "<br>" + escapeText(bundle.getString("Body")));
                        mEditor.setHtml(html.toString());
                    }

                    mEditor.requestFocus();
                }

            } else {
                // No extras: a fresh compose. The login's saved draft is restored if there is one;
                // otherwise the editor starts with the signature.
                TelnobexDataSource dataSource = new TelnobexDataSource(ActivityEmailComposer.this);
                dataSource.open();

                Draft draft = dataSource.getDraft(app.mLastLoginId);
                // Restored only when the draft's stored login id equals the current one.
                if (draft != null && draft.getLoggedinUserId().equals(app.mLastLoginId)) {
                    isDraft = true;
                    mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId().toString());
                    mMultiAutoCompletTextViewTO.setText(draft.getTo());
                    mMultiAutoCompleteTextViewCC.setText(draft.getCC());
                    mEditTextSubject.setText(draft.getSubject());
                    mEditor.setHtml(draft.getMessage().toString());

                    // Copies the draft's forwarding data (sender, owner, BRF, GXK id) into the
                    // first GXK user entry, creating one when the list is empty; a created entry
                    // is added only when the draft has a From address. fnSaveDraft reads the same
                    // entry back.
                    try {
                        {
                            if (app.mObjGxk.getGXK().muserList.size() > 0) {
                                app.mObjGxk.getGXK().muserList.get(0).setEmailId(draft.getFrom());
                                app.mObjGxk.getGXK().muserList.get(0).setOO(draft.getOwner());
                                originalSender = draft.getOwner();
                                app.mObjGxk.getGXK().muserList.get(0).setBRF(draft.getBRF());
                                RMS_Auth = draft.getBRF();
                                app.mObjGxk.getGXK().muserList.get(0).setGXKID(draft.getGxkid());
                            } else {
                                TelnobexUser user = new TelnobexUser();
                                user.setEmailId(draft.getFrom());
                                user.setOO(draft.getOwner());
                                originalSender = draft.getOwner();
                                user.setBRF(draft.getBRF());
                                RMS_Auth = draft.getBRF();
                                user.setGXKID(draft.getGxkid());
                                if (user.getEmailId().length() > 0)
                                    app.mObjGxk.getGXK().muserList.add(user);
                            }
                            // Restores reply mode, sent time and subject for a later permission
                            // request, and the classification by name. A name no longer in the
                            // list leaves the default selection and the chain classification
                            // empty.
                            mailEditFor = draft.getEditFor();
                            mailSenton = draft.getSenton();
                            mailSubject = draft.getSubject();
                            if (draft.getClassification().length() > 0) {
                                for (int i = 0; i < lstClassifyType.size(); i++) {
                                    if (lstClassifyType.get(i).getStrName().equals(draft.getClassification())) {
                                        classifySelectedId = i;
                                        strClassificationFromEmailChain = draft.getClassificationChain();
                                        break;
                                    }
                                }
                            }


                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
                    }
                    String strAttachments = draft.getAttachments();
                    if (strAttachments != null && strAttachments.length() > 0) {
                        // Attachment names are stored joined by "<#-SEP#->", and each piece is
                        // trimmed. An empty stored string keeps the current list.
                        String[] details = strAttachments.split("<#-SEP#->");
                        ArrayList<String> list = new ArrayList<>();
                        for (String str : details) {
                            list.add(str.trim());
                        }
                        if (list.size() > 0) {
                            mArrAttachments = list;
                        }
                    }

                } else {
                    mEditor.setHtml(app.fnGetEmailBodySignature(0));
                }
                dataSource.close();
            }
            {
                // Makes the app's current identity the one whose address matches the From text,
                // ignoring case. With no match the previous identity stays current.
                for (KIdentity kIdentity : (ArrayList<KIdentity>) app.mObjGxk.getIdentities()) {
                    if (kIdentity.getEmailId().compareToIgnoreCase(mEditTextFrom.getText().toString()) == 0) {
                        app.mCurrentSelectedIdentity = kIdentity;
                        break;
                    }
                }
            }
            // Select the classification from the email chain; if it does not allow
            // downgrading, drop the entries that follow it
            if (strClassificationFromEmailChain.length() > 0) {
                // Example: names [Public, Internal, Secret] and a chain value of "Internal" that
                // does not allow downgrading: index 1 is selected and Secret is removed. After a
                // removal i steps back, so the element that moved into slot i is checked too.
                // Entries before the match are never removed.
                boolean bLowerClassSelected = false;
                for (int i = 0; i < lstClassifyType.size(); i++) {
                    pojo_Classification pojo_classification = lstClassifyType.get(i);
                    if (pojo_classification.getStrName().equals(strClassificationFromEmailChain)) {
                        if (!pojo_classification.isbAllowDown()) {
                            bLowerClassSelected = true;
                        }
                        classifySelectedId = i;
                    } else if (bLowerClassSelected) {
                        lstClassifyType.remove(i);
                        i--;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, ex);
        }
    }

    /**
     * String.valueOf turns a missing extra into the text "null" before escaping, so an absent
     * field shows as "null" in the quoted header instead of failing.
     */
    private static String escapeText(String text) {
        return Html.escapeHtml(String.valueOf(text));
    }
    /**
     * While the send confirmation is open, landscape lays its parts side by side with weight 1 for
     * the bottom scroll area; portrait stacks them and sets the weight to 0.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(confirmationDialog != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                confirmationDialog.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams ly2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                ((ScrollView) confirmationDialog.findViewById(R.id.bottom_lay)).setLayoutParams(ly2);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                confirmationDialog.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams ly2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
                ((ScrollView) confirmationDialog.findViewById(R.id.bottom_lay)).setLayoutParams(ly2);
            }
            confirmationDialog.invalidate();
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Hides the keyboard first. With no focused view, getCurrentFocus returns null and the
            // exception is only logged.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

        }
        TelnobexApp globalApplication = (TelnobexApp) getApplicationContext();
        KIdentity kIdentity = globalApplication.mCurrentSelectedIdentity;
        // A true result lets the action run. False saves the draft and sends the user to
        // re-authenticate through fnTimeOutAction, whatever item was tapped.
        if(globalApplication.fnIsSessionTimeout()) {
            try{
                switch (item.getItemId()) {

                    case android.R.id.home:
                        // getHtml can return null for an untouched editor; null counts as an empty
                        // body.
                        String htmlText = mEditor.getHtml();
                        if (htmlText == null) {
                            htmlText = "";
                        }
                        // Nothing typed: leave (or discard the draft), otherwise offer to save it
                        if (mMultiAutoCompletTextViewTO.getText().toString().trim().isEmpty()
                                && mMultiAutoCompleteTextViewCC.getText().toString().trim().isEmpty()
                                && mEditTextSubject.getText().toString().trim().isEmpty()
                                && htmlText.trim().isEmpty()) {
                            if (isDraft) {
                                fnAskForDiscardDraft();
                            } else {
                                finish();
                            }
                        } else {
                            fnAskForSaveDraft();
                        }
                        return true;

                    // Consumed with no action.
                    case R.id.action_cancel:
                        return true;
                    // The choices depend on whether attachments exist. The picked text comes back
                    // through listDialogSelectedItemIs, which dispatches on the localized label.
                    case R.id.action_attachment:

                        AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Add Attachment");

                        String items[];

                        if (mArrAttachments.size() > 0) {

                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Attachment exists");
                            items = new String[]{this.getString(R.string.view_attach), this.getString(R.string.add_attach), this.getString(R.string.remove_attach) };

                        } else {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": No Attachment exists. Adding new");
                            items = new String[]{this.getString(R.string.add_attach)};

                        }

                        android.support.v4.app.DialogFragment dialogFragment = ListdialogFragment.newInstance(items, this.getString(R.string.attachments), true);
                        dialogFragment.show(getSupportFragmentManager(), "dialog1");

                        return true;

                    case R.id.action_classification:
                        fnShowClassification();
                        return true;

                    // validateAllEmails also rewrites the fields (trimmed, spaces removed, TO and
                    // CC lowercased) and sets field errors, so a failed check leaves the item
                    // handled with nothing sent.
                    case R.id.action_send:
                        boolean isValid = ActivityEmailComposer.this.validateAllEmails(mEditTextFrom, mMultiAutoCompletTextViewTO, mMultiAutoCompleteTextViewCC);

                        if (isValid) {
                            GXKFileHandler gxkFileHandler = new GXKFileHandler(ActivityAuthentication.mContext);
                            // Anything but a forward goes straight to the recipient status step.
                            if (mailEditFor != 2) {
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail ");

                                AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Send Secured Mail");
                                bShouldNotify = false;
                                fnCheckAndSendEmail();
                            } else {

                                // RMS states 1 and 3 need the owner's permission checked before sending
                                gxkFileHandler.getGXK();
                                // Example: RMS_Auth 0 or 2 sends directly and returns; 1 or 3
                                // falls through to the online check below.
                                if (RMS_Auth != 1) {
                                    gxkFileHandler.getGXK();
                                    if (RMS_Auth != 3) {

                                        AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Send Secured Mail");
                                        bShouldNotify = false;
                                        fnCheckAndSendEmail();
                                        return true;

                                    }
                                }
                                // Runs only when a connection is available; otherwise nothing
                                // starts. reqCheck 1 makes the check callbacks continue into
                                // sending. Arguments: GXK id of the first user entry, null, the
                                // original sender, and the current identity's address.
                                if (NetworkConnection.getConnection(this, true)) {
                                    reqCheck = 1;
                                    // From API 11 the task runs on the thread pool instead of the
                                    // default serial executor, so it is not queued behind other
                                    // AsyncTasks.
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        new AsyncTaskCheckRMSRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                gxkFileHandler.getGXK().muserList.get(0).getGXKID(), null, originalSender, kIdentity.getEmailId());

                                    } else {
                                        new AsyncTaskCheckRMSRequest(this).execute(gxkFileHandler.getGXK().muserList.get(0).getGXKID(), null, originalSender, kIdentity.getEmailId());
                                    }

                                }


                            }
                        }
                        return true;
                }
            }catch (Exception e){
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                return true;
            }
        }else{
            fnTimeOutAction();
            return true;
        }

        // Only items the switch does not handle reach the superclass.
        return super.onOptionsItemSelected(item);
    }
    /**
     * Saves the draft before fnReset clears the session, so the work can be restored after logging
     * in again; the composer itself is not finished.
     */
    private void fnTimeOutAction() {
        TelnobexApp globalApplication = (TelnobexApp) getApplicationContext();
        fnSaveDraft();
        globalApplication.fnReset();
        Intent theIntent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
        theIntent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
        startActivity(theIntent);
    }

    private void fnShowClassification() {
        // Reuses the confirmation layout with everything but the classification spinner hidden.
        // The spinner's tag holds the pending choice, and only OK applies it through
        // fnAddClassifyTag, so Cancel or an outside tap keeps classifySelectedId.
        if (KSecure.bAllowClassification) {
            classificationAdapter.notifyDataSetChanged();

            LayoutInflater inflater =  (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
            final View mView = inflater.inflate(R.layout.dialog_show_emails_to_notify, null);
            final LinearLayout confirmationDialog = (LinearLayout)mView.findViewById(R.id.confirmationDialog);

            mView.findViewById(R.id.list_secured_emails).setVisibility(View.GONE);
            mView.findViewById(R.id.sw_caption_valid_from).setVisibility(View.GONE);
            mView.findViewById(R.id.sw_caption_valid_till).setVisibility(View.GONE);
            mView.findViewById(R.id.edt_valid_from).setVisibility(View.GONE);
            mView.findViewById(R.id.edt_valid_till).setVisibility(View.GONE);

            mView.findViewById(R.id.sw_sign).setVisibility(View.GONE);
            mView.findViewById(R.id.sw_geofence).setVisibility(View.GONE);

            // The tag starts at the current index, so OK without a change reapplies the same
            // classification.
            final Spinner spn_classification = (Spinner )mView.findViewById(R.id.spn_classification);
            spn_classification.setAdapter(classificationAdapter);
            spn_classification.setTag(classifySelectedId);
            spn_classification.setSelection(classifySelectedId, true);

            spn_classification.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    spn_classification.setTag(position);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });



            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.classify));
            alertDialog.setView(mView);
            // add a button
            alertDialog.setPositiveButton("OK", null);
            alertDialog.setNegativeButton(getString(R.string.lbl_d_cancel), null);

            final AlertDialog dialog = alertDialog.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setIcon(R.drawable.ic_launcher);
            dialog.show();
            doKeepDialog(dialog);
            // Buttons exist only after show(), so they are fetched afterwards. The listeners set
            // here replace the builder's null ones, and each one closes the dialog itself.
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)theButton.getLayoutParams();
            layoutParams.weight = 10;
            theButton.setLayoutParams(layoutParams);

            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    fnAddClassifyTag(spn_classification);
                    dialog.cancel();
                }
            });
            Button theButton2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)theButton2.getLayoutParams();
            layoutParams2.weight = 10;
            theButton2.setLayoutParams(layoutParams2);

            theButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

        }else {

            // Classification is not allowed: the error_config text is shown with the login id in
            // red, built as HTML and rendered by Html.fromHtml.
            TelnobexApp globalApplication = (TelnobexApp) this.getApplicationContext();


            String mostViewedTemplate = "<font color=\"#cf3535\">" + globalApplication.mLastLoginId + "</font>";
            String message = LocalizationFormatter.fnGetString(ActivityEmailComposer.this.getApplicationContext(), R.string.error_config, mostViewedTemplate);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(getResources().getString(R.string.telnobex));
            alertDialog.setMessage(Html.fromHtml(message));
            // add a button
            alertDialog.setPositiveButton("OK", null);

            final AlertDialog dialog = alertDialog.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setIcon(R.drawable.ic_launcher);
            dialog.show();
            doKeepDialog(dialog);
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) theButton.getLayoutParams();
            layoutParams.weight = 10;
            theButton.setLayoutParams(layoutParams);

            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }
    }

    private void fnAddClassifyTag(Spinner spinner) {
        try {
            // Applies the classification chosen in the spinner as a banner in the body and/or a
            // [Name] tag in the subject, according to the KSecure flags. An exception is logged,
            // and whatever was not yet written stays unchanged.
            if (KSecure.bAllowClassification) {
                boolean isOccurance = false;
                boolean isOccuranceHtml = false;
                String subject = mEditTextSubject.getText().toString();
                // The spinner's tag, not its selection, is the source of the new index.
                classifySelectedId =Integer.parseInt(spinner.getTag().toString());
                pojo_Classification objCurrentClassification = lstClassifyType.get(classifySelectedId);


                if (KSecure.addClassificationInEmailBody	 ) {
                    // The banner is KSecure.htmlTemplate1 with the classifytag placeholder text
                    // replaced by "CLASSIFICATION : Name", wrapped in tagStart and tagEnd.
                    String classifyString = KSecure.htmlTemplate1.replace(getString(R.string.classifytag), "CLASSIFICATION : " + objCurrentClassification.getStrName());
                    classifyString = tagStart + classifyString + tagEnd;
                    htmlEditorCode = mEditor.getHtml();
                    if (htmlEditorCode == null) {
                        htmlEditorCode = "";
                    }
                    int startPosition;
                    int endPosition;
                    // Location 1 puts the banner at the top, 2 at the bottom, 3 at both ends; any
                    // other value leaves the body as it is.
                    switch (KSecure.classificationLocation) {
                        case 1:
                            // If a banner exists, the span from the first tagStart to the first
                            // tagEnd is taken, the previous classification name inside it is
                            // swapped for the new one, and every copy of that exact span in the
                            // body is replaced. Example: "…CLASSIFICATION : Internal…" becomes
                            // "…CLASSIFICATION : Secret…". If the previous name is not in the
                            // span, the body stays the same.
                            if (htmlEditorCode.contains(tagStart)) {
                                startPosition = 0;
                                endPosition = 0;
                                Pattern p = Pattern.compile(tagStart);
                                Matcher m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    startPosition = m.start();
                                    break;
                                }
                                p = Pattern.compile(tagEnd);
                                m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    endPosition = m.end();
                                    break;
                                }
                                String orig = htmlEditorCode.substring(startPosition, endPosition);
                                String newstr = orig.replace(lstClassifyType.get(mostLastSelected).getStrName(), objCurrentClassification.getStrName());
                                htmlEditorCode = htmlEditorCode.replace(orig, newstr);
                            } else {
                                // No banner yet: it is prepended for location 1.
                                htmlEditorCode = classifyString + htmlEditorCode;
                            }

                            break;
                        case 2:
                            if (htmlEditorCode.contains(tagStart)) {
                                startPosition = 0;
                                endPosition = 0;
                                Pattern p = Pattern.compile(tagStart);
                                Matcher m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    startPosition = m.start();
                                    break;
                                }
                                p = Pattern.compile(tagEnd);
                                m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    endPosition = m.end();
                                    break;
                                }
                                String orig = htmlEditorCode.substring(startPosition, endPosition);
                                String newstr = orig.replace(lstClassifyType.get(mostLastSelected).getStrName(), objCurrentClassification.getStrName());
                                htmlEditorCode = htmlEditorCode.replace(orig, newstr);
                            } else {
                                htmlEditorCode = htmlEditorCode + classifyString;
                            }

                            break;
                        case 3:
                            // Both banners carry identical text, so replacing the text of the
                            // first span also changes the second one.
                            if (htmlEditorCode.contains(tagStart)) {
                                startPosition = 0;
                                endPosition = 0;
                                isOccurance = false;
                                isOccuranceHtml = false;

                                Pattern p = Pattern.compile(tagStart);
                                Matcher m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    startPosition = m.start();
                                    if (!isOccurance) {
                                        isOccurance = true;
                                        break;
                                    }
                                }
                                p = Pattern.compile(tagEnd);
                                m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    endPosition = m.end();
                                    if (!isOccuranceHtml) {
                                        isOccuranceHtml = true;
                                        break;
                                    }
                                }

                                // The loop body runs exactly once.
                                for (int position = 0; position < 1; position++) {

                                    String orig = htmlEditorCode.substring(startPosition, endPosition);
                                    String newstr = orig.replaceAll(lstClassifyType.get(mostLastSelected).getStrName(), objCurrentClassification.getStrName());
                                    htmlEditorCode = htmlEditorCode.replace(orig, newstr);
                                }

                            } else {
                                // No banner yet: one copy goes before the body and one after it.
                                htmlEditorCode = classifyString + htmlEditorCode + classifyString;
                            }
                            break;
                    }

                    mEditor.setHtml(htmlEditorCode);

                    // Records which name the banner now carries, for the next swap.
                    mostLastSelected = classifySelectedId;

                    isOccurance = false;

                    // Looks for any known classification in square brackets in the subject and
                    // swaps the first one found for the new name; isOccurance then stops the
                    // subject step below from appending another tag.
                    for (int j = 0; j < lstClassifyType.size(); j++) {
                        if (subject.contains("[" + lstClassifyType.get(j).getStrName() + "]")) {
                            isOccurance = true;
                            subject = subject.replace("[" + lstClassifyType.get(j).getStrName() + "]", "[" + objCurrentClassification.getStrName() + "]");
                            break;
                        }
                    }
                }

                // Appends " [Name]" when no tag was found, then writes the subject back with the
                // cursor at the end. Example: "Budget" becomes "Budget [Secret]", and "Budget
                // [Internal]" becomes "Budget [Secret]".
                if (KSecure.addClassificationInSubject ) {

                    if (!isOccurance) {
                        subject = subject + " [" + objCurrentClassification.getStrName() + "]";
                    }

                    mEditTextSubject.setText(subject);
                    mEditTextSubject.setSelection(mEditTextSubject.getText().toString().length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }






    public void ShowRMS(String title, String message, final boolean sendForReq, String buttons) {
        final TelnobexApp app = ((TelnobexApp) getApplicationContext());
        final KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
        // With a message, shows it with Yes/No or OK buttons according to buttons; with a null
        // message, shows the permission request form. Every button first checks the session, and
        // opens re-authentication when it has expired and the identity's login timeout is not 0.
        final int nLoginTimeOut = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(title).setCancelable(false);
        if (message != null) {

            dlgAlert.setMessage(message);
            if (buttons.equals("YesNo")) {
                dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Yes with sendForReq opens the request form by calling ShowRMS again with
                        // no message; the buttons text passed on that call is not examined.
                        if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                            Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                            intent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
                            ActivityEmailComposer.this.startActivity(intent);
                        } else if (sendForReq) {
                            ShowRMS(getString(R.string.permission_request_popup_title), null, true, "SendCancelClear");
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                            Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                            intent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
                            ActivityEmailComposer.this.startActivity(intent);
                        }
                    }
                }).setIcon(R.drawable.ic_launcher).show();
            } else if (buttons.equals("OK")) {
                dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                            Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                            intent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
                            ActivityEmailComposer.this.startActivity(intent);
                        }

                    }
                }).setIcon(R.drawable.ic_launcher).show();
            }
        } else {
            // Request form: recipients and reason inputs, prefilled from the compose fields.
            LayoutInflater myLayout = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = myLayout.inflate(R.layout.dialog_request_permission, null, false);
            final MultiAutoCompleteTextView edt_recipients = (MultiAutoCompleteTextView) view.findViewById(R.id.edt_recipients);
            final EditText edt_reason = (EditText) view.findViewById(R.id.edt_reason);
            String str = mMultiAutoCompletTextViewTO.getText().toString().trim();

            // An empty TO text is treated like one ending in a comma, so only CC is used.
            char lastChar = str.isEmpty() ? ',' : str.charAt(str.length() - 1);
            if (lastChar == ',') {
                edt_recipients.setText(str + "" + mMultiAutoCompleteTextViewCC.getText().toString().trim());
            } else {
                edt_recipients.setText(str + "," + mMultiAutoCompleteTextViewCC.getText().toString().trim());
            }

            // Suggestions come from the same contact list as the compose fields.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, app.mListEmailContacts);
            edt_recipients.setAdapter(adapter);
            edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());


            edt_recipients.setAdapter(adapter);
            edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());


            edt_recipients.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Flags the field once more than one entry lacks an '@'
                    String[] emails = editable.toString().split(",");
                    Boolean bool = false;
                    int i = 0;
                    for (String mail : emails) {
                        if (!mail.contains("@")) {
                            if (i > 0) {
                                bool = true;
                            }
                            i = i + 1;
                        }
                    }
                    if (bool) {
                        edt_recipients.setError((getString(R.string.error_SomeEmailAddressInvalid)));
                    } else {
                        edt_recipients.setError(null);
                    }
                }
            });


            TelnobexDataSource ds = new TelnobexDataSource(this);


            dlgAlert.setView(view);


            // Buttons get null listeners here and real ones after show(), so Send can validate
            // without closing the form. The form closes in onRMSSuccess or on Cancel.
            dlgAlert.setPositiveButton(getString(R.string.lbl_d_send), null);
            dlgAlert.setNegativeButton(getString(R.string.lbl_d_cancel), null);
            dlgAlert.setNeutralButton(getString(R.string.lbl_d_clear), null);

            // Kept in the field so onRMSSuccess can dismiss the form once the request has been
            // accepted.
            alertDialog = dlgAlert.create();


            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.show();
            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            layoutParams.weight = 10;
            okButton.setLayoutParams(layoutParams);

            okButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {

                    if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                        Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                        intent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
                        ActivityEmailComposer.this.startActivity(intent);
                    } else {
                        GXKFileHandler gxkf = new GXKFileHandler(ActivityAuthentication.mContext);
                        TelnobexApp gApp = ((TelnobexApp) getApplicationContext());
                        TelnobexDataSource dslocal = new TelnobexDataSource(ActivityEmailComposer.this);
                        // validate lowercases and trims the inputs and marks errors; nothing is
                        // sent when it fails.
                        if (validate(edt_recipients, edt_reason)) {
                            String stringedt_recipient = edt_recipients.getText().toString().trim();
                            // Local lookup of earlier requests: "perm" tells whether forwarding is
                            // granted, and "p_Status" holds the last request state, with the text
                            // "null" meaning no request was found.
                            Bundle bRMSStatus = dslocal.CheckRMSStatus(gxkf.getGXK().muserList.get(0).getGXKID(), objSelectedUser.getEmailId(), stringedt_recipient, originalSender);
                            // No permission: an earlier REQUESTED only informs; DENIED or no
                            // record sends a new request when online. A status other than these
                            // leads to nothing.
                            if (!bRMSStatus.getBoolean("perm")) {
                                if (!bRMSStatus.getString("p_Status").toString().equals("null")) {
                                    if (bRMSStatus.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                                        ShowRMS("Request Status", "You are already requested for this recipients.", false, "OK");
                                    } else if (bRMSStatus.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                                        if (NetworkConnection.getConnection(ActivityEmailComposer.this, true)) {
                                            if (Build.VERSION.SDK_INT >= 11) {
                                                AsyncTaskSendRMSRequest rmsRequestTask = new AsyncTaskSendRMSRequest(ActivityEmailComposer.this);
                                                // Argument order for AsyncTaskSendRMSRequest: GXK
                                                // id, recipients, requester address, reason,
                                                // original sender, subject, sent time.
                                                rmsRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                                                        gxkf.getGXK().muserList.get(0).getGXKID(),
                                                        edt_recipients.getText().toString().trim(),
                                                        objSelectedUser.getEmailId(),
                                                        edt_reason.getText().toString().trim(),
                                                        originalSender,
                                                        mailSubject,
                                                        mailSenton
                                                });
                                            } else {
                                                AsyncTaskSendRMSRequest rmsRequestTask = new AsyncTaskSendRMSRequest(ActivityEmailComposer.this);
                                                rmsRequestTask.execute(new String[]{
                                                        gxkf.getGXK().muserList.get(0).getGXKID(),
                                                        edt_recipients.getText().toString().trim(),
                                                        objSelectedUser.getEmailId(),
                                                        edt_reason.getText().toString().trim(),
                                                        originalSender,
                                                        mailSubject,
                                                        mailSenton
                                                });
                                            }
                                        }
                                    }
                                } else {
                                    if (NetworkConnection.getConnection(ActivityEmailComposer.this, true)) {
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            AsyncTaskSendRMSRequest rmsRequestTask = new AsyncTaskSendRMSRequest(ActivityEmailComposer.this);
                                            rmsRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                                                    gxkf.getGXK().muserList.get(0).getGXKID(),
                                                    edt_recipients.getText().toString().trim(),
                                                    objSelectedUser.getEmailId(),
                                                    edt_reason.getText().toString().trim(),
                                                    originalSender,
                                                    mailSubject,
                                                    mailSenton
                                            });
                                        } else {
                                            AsyncTaskSendRMSRequest rmsRequestTask = new AsyncTaskSendRMSRequest(ActivityEmailComposer.this);
                                            rmsRequestTask.execute(new String[]{
                                                    gxkf.getGXK().muserList.get(0).getGXKID(),
                                                    edt_recipients.getText().toString().trim(),
                                                    objSelectedUser.getEmailId(),
                                                    edt_reason.getText().toString().trim(),
                                                    originalSender,
                                                    mailSubject,
                                                    mailSenton
                                            });
                                        }
                                    }
                                }
                            } else {
                                ShowRMS("Request Status", "The " + android.text.Html.fromHtml("<b> " + stringedt_recipient + " </b>") + " have a permission to forward email.", false, "OK");
                            }
                        }

                    }
                }
            });

            // Cancel closes the form only while the session is valid.
            Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
            layoutParams1.weight = 10;
            okButton.setLayoutParams(layoutParams1);
            cancelButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                        Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                        intent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
                        ActivityEmailComposer.this.startActivity(intent);
                    } else {
                        alertDialog.dismiss();
                    }
                }
            });

            // Clear empties both inputs and re-enables them, keeping the form open.
            Button clearButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) clearButton.getLayoutParams();
            layoutParams2.weight = 10;
            okButton.setLayoutParams(layoutParams2);
            clearButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {

                    if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                        Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                        intent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
                        ActivityEmailComposer.this.startActivity(intent);
                    } else {
                        edt_recipients.setText(null);
                        edt_recipients.setEnabled(true);
                        edt_reason.setText(null);
                        edt_reason.setEnabled(true);
                    }
                }
            });


        }
    }


    private boolean validate(MultiAutoCompleteTextView edt_recipients, EditText edt_reason) {

        // Both fields are normalized in place, so the user sees the lowercased, trimmed text.
        edt_recipients.setText(edt_recipients.getText().toString().toLowerCase().trim());
        edt_reason.setText(edt_reason.getText().toString().trim());
        String[] emails = edt_recipients.getText().toString().split(",");
        Boolean bool = false;
        for (String mail : emails) {
            mail = mail.trim();
            // The loop stops at the first bad entry, so bool reflects that entry.
            bool = !TextUtils.isEmpty(mail) && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches();
            if (!bool) {
                break;
            }
        }
        edt_recipients.setText(edt_recipients.getText().toString().toLowerCase().trim());
        if (edt_recipients.getText().toString().length() <= 0) {
            edt_recipients.setError(getString(R.string.error_field_required));
        } else if (!bool) {
            edt_recipients.setError((getString(R.string.error_SomeEmailAddressInvalid)));
        } else {
            edt_recipients.setError(null);
            edt_reason.setText(edt_reason.getText().toString().trim());
            if (edt_reason.getText().toString().length() <= 0) {
                edt_reason.setError(getString(R.string.error_field_required));
            } else {
                edt_reason.setError(null);
                return true;
            }
        }
        return false;
    }


    /**
     * Checks From, TO, CC and subject in that order and stops at the first failure, setting that
     * field's error. Fields are rewritten along the way: all are trimmed, spaces are removed from
     * From, TO and CC, and TO and CC are lowercased. An empty TO passes when CC has text, and an
     * empty CC is skipped.
     */
    private boolean validateAllEmails(EditText edt_EmailTO, MultiAutoCompleteTextView mMultiAutoCompletTextViewTO, MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC) {

        Boolean bool = false;

        edt_EmailTO.setText(edt_EmailTO.getText().toString().trim());
        mMultiAutoCompletTextViewTO.setText(mMultiAutoCompletTextViewTO.getText().toString().trim());
        mMultiAutoCompleteTextViewCC.setText(mMultiAutoCompleteTextViewCC.getText().toString().trim());

        edt_EmailTO.setText(edt_EmailTO.getText().toString().replaceAll(" ", ""));
        String[] emails = edt_EmailTO.getText().toString().split(",");
        for (String mail : emails) {
            bool = !TextUtils.isEmpty(mail) && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches();
            if (!bool) {
                break;
            }
        }
        if (edt_EmailTO.getText().toString().length() <= 0) {
            edt_EmailTO.setError(getString(R.string.error_field_required));
            return false;
        } else if (!bool) {
            edt_EmailTO.setError((getString(R.string.error_SomeEmailAddressInvalid)));
            return false;
        } else {
            edt_EmailTO.setError(null);
        }

        mMultiAutoCompletTextViewTO.setText(mMultiAutoCompletTextViewTO.getText().toString().toLowerCase().replaceAll(" ", ""));
        String[] emailsTO = mMultiAutoCompletTextViewTO.getText().toString().split(",");
        for (String mail : emailsTO) {
            bool = !TextUtils.isEmpty(mail) && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches();
            if (!bool) {
                break;
            }
        }
        // An empty second field is accepted as long as the third one is filled
        if (mMultiAutoCompletTextViewTO.getText().toString().length() <= 0) {
            if (mMultiAutoCompleteTextViewCC.getText().toString().length() <= 0) {
                mMultiAutoCompletTextViewTO.setError(getString(R.string.error_field_required));
                return false;
            }
        } else if (!bool) {
            mMultiAutoCompletTextViewTO.setError((getString(R.string.error_SomeEmailAddressInvalid)));
            return false;
        } else {
            mMultiAutoCompletTextViewTO.setError(null);
        }

        // CC is normalized the same way and checked only when it has text.
        mMultiAutoCompleteTextViewCC.setText(mMultiAutoCompleteTextViewCC.getText().toString().toLowerCase().replaceAll(" ", ""));
        String[] emailsCC = mMultiAutoCompleteTextViewCC.getText().toString().split(",");
        if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
            for (String mail : emailsCC) {
                bool = !TextUtils.isEmpty(mail) && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches();
                if (!bool) {
                    break;
                }
            }
            if (!bool) {
                mMultiAutoCompleteTextViewCC.setError((getString(R.string.error_SomeEmailAddressInvalid)));
                return false;
            } else {
                mMultiAutoCompleteTextViewCC.setError(null);
            }
        }

        // The subject must not be empty; focus moves there so it can be typed.
        if (mEditTextSubject.getText().toString().length() <= 0) {
            mEditTextSubject.setError("Please enter a subject");
            mEditTextSubject.requestFocus();
            return false;

        }

        return true;
    }

    /**
     * The request was accepted: the form closes and, for RMS_Auth 1 or 3, the status is fetched
     * again so the new request is stored locally.
     */
    @Override
    public void onRMSSuccess(String message) {
        Toast.makeText(this, "Request sent", Toast.LENGTH_LONG).show();
        Log.d("RMS Request 200", "Response=" + message);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
        GXKFileHandler gxkf = new GXKFileHandler(ActivityAuthentication.mContext);
        // The request status is only re-checked for RMS_Auth modes 1 and 3
        gxkf.getGXK();
        if (RMS_Auth != 1) {
            gxkf.getGXK();
            if (RMS_Auth != 3) {
                return;
            }
        }
        if (NetworkConnection.getConnection(this, true)) {
            // reqCheck 0 makes onRMSCheckSuccess only store the fetched rows, without sending.
            reqCheck = 0;
            if (Build.VERSION.SDK_INT >= 11) {
                AsyncTaskCheckRMSRequest rmsCheckTask = new AsyncTaskCheckRMSRequest(ActivityEmailComposer.this);
                rmsCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                        gxkf.getGXK().muserList.get(0).getGXKID(),
                        null,
                        originalSender,
                        objSelectedUser.getEmailId()
                });
            } else {
                AsyncTaskCheckRMSRequest rmsCheckTask = new AsyncTaskCheckRMSRequest(ActivityEmailComposer.this);
                rmsCheckTask.execute(new String[]{
                        gxkf.getGXK().muserList.get(0).getGXKID(),
                        null,
                        originalSender,
                        objSelectedUser.getEmailId()
                });
            }
        }
    }

    @Override
    public void onRMSErrorOccured(String message) {
        Log.d("RMS Request Error", "Response Error" + message);

        Toast.makeText(this, "Request sent failed, Please try again", Toast.LENGTH_LONG).show();
    }


    /**
     * Stores every request in the response. When the check came from the send action (reqCheck 1),
     * it then decides locally whether to send or to explain why not.
     */
    @Override
    public void onRMSCheckSuccess(Node msg) {
        Log.d("RMS","Response OK");
        TelnobexDataSource datasourse=new TelnobexDataSource(this);
        try {
            NodeList listReq = msg.getChildNodes();
            int inode = 0;
            if (listReq != null) {
                for (inode = 0; inode < listReq.getLength(); inode++) {

                    // Each child node is read as an element with requester, requestid, gxkid,
                    // emails, reasonforrequest, status, reasonfordeny, created, modified and
                    // sender children. A child lacking one of them throws, and the catch below
                    // ends both the storing and the decision.
                    Element eReq = (Element) listReq.item(inode);
                    datasourse.createRMSRequest(eReq.getElementsByTagName("requester").item(0).getTextContent(),
                            eReq.getElementsByTagName("requestid").item(0).getTextContent(),
                            eReq.getElementsByTagName("gxkid").item(0).getTextContent(),
                            eReq.getElementsByTagName("emails").item(0).getTextContent(),
                            eReq.getElementsByTagName("reasonforrequest").item(0).getTextContent(),
                            eReq.getElementsByTagName("status").item(0).getTextContent(),
                            eReq.getElementsByTagName("reasonfordeny").item(0).getTextContent(),
                            eReq.getElementsByTagName("created").item(0).getTextContent(),
                            eReq.getElementsByTagName("modified").item(0).getTextContent(),
                            eReq.getElementsByTagName("sender").item(0).getTextContent()
                            );


                }
            }
            // The decision runs after all rows are stored, so the lookup below sees the fresh
            // data.
            if(reqCheck==1) {

                TelnobexApp appTelnobex = (TelnobexApp) getApplicationContext();
                KIdentity identity = appTelnobex.mCurrentSelectedIdentity;
                GXKFileHandler objfilehandler = new GXKFileHandler(ActivityAuthentication.mContext);
                String strReqEmail = "";
                if (mMultiAutoCompletTextViewTO.getText().toString().trim().length() > 0) {
                    if (mMultiAutoCompletTextViewTO.getText().toString().trim().charAt(mMultiAutoCompletTextViewTO.getText().toString().trim().length() - 1) == ',') {
                        if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                            strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim() + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                        } else {
                            strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim().substring(0, mMultiAutoCompletTextViewTO.getText().toString().trim().length() - 1);
                            mMultiAutoCompletTextViewTO.setText(strReqEmail);
                        }
                    } else {
                        if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                            strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim() + "," + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                        } else {
                            strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim();
                        }
                    }
                }else {
                    strReqEmail = mMultiAutoCompleteTextViewCC.getText().toString().trim();
                }
                objfilehandler.getGXK();
                // getGXK() is called first; the GXK id is then read from the first entry of the
                // static GXK.muserList.
                Bundle checkRms = datasourse.CheckRMSStatus(GXK.muserList.get(0).getGXKID(), identity.getEmailId(), strReqEmail, originalSender);
                // Not permitted: REQUESTED informs; DENIED shows the deny reason, and Yes opens a
                // new request form; no record shows the blocked message, whose Yes also opens the
                // form. Permitted: continues to the recipient status step.
                if (checkRms.getBoolean("perm") == false) {
                    if (!checkRms.getString("p_Status").toString().equals("null")) {

                        if (checkRms.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                            ShowRMS("Request Status", "You are already requested for this recipients.", false, "OK");
                        } else if (checkRms.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                            ShowRMS("Request Status", "Your request has been denied by sender" + "\nReason:\n" + checkRms.getString("p_DenyReason") + "" +
                                            "\n\n" +
                                            "Do you want to send another request?"
                                    , true, "YesNo");

                        }
                    } else {
                        ShowRMS(getResources().getString(R.string.lbl_d_blocked), getResources().getString(R.string.permission_denied_forward), true, "YesNo");
                    }
                }else{
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail permission found granted");
                    AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Send Secured Mail");
                    bShouldNotify=false;
                    fnCheckAndSendEmail();

                }




            }
        }catch (Exception e){
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING, e);
        }
    }

    @Override
    public void onRMSCheckError(String msg) {
        Log.d("RMS Request Error","Response Error"+ msg);
        // When the check was not started by the send action, a failure is only logged.
        if(reqCheck==1) {
            TelnobexDataSource datasourse=new TelnobexDataSource(this);

            TelnobexApp appTelnobex = (TelnobexApp) getApplicationContext();
            KIdentity identity = appTelnobex.mCurrentSelectedIdentity;
            GXKFileHandler objfilehandler = new GXKFileHandler(ActivityAuthentication.mContext);
            String strReqEmail = "";
            // Builds the recipient string exactly as onRMSCheckSuccess does, including removing
            // the trailing comma from the TO field.
            if (mMultiAutoCompletTextViewTO.getText().toString().trim().length() > 0) {
                if (mMultiAutoCompletTextViewTO.getText().toString().trim().charAt(mMultiAutoCompletTextViewTO.getText().toString().trim().length() - 1) == ',') {
                    if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                        strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim() + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                    } else {
                        strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim().substring(0, mMultiAutoCompletTextViewTO.getText().toString().trim().length() - 1);
                        mMultiAutoCompletTextViewTO.setText(strReqEmail);
                    }
                } else {
                    if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                        strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim() + "," + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                    } else {
                        strReqEmail = mMultiAutoCompletTextViewTO.getText().toString().trim();
                    }

                }
            } else {
                strReqEmail = mMultiAutoCompleteTextViewCC.getText().toString().trim();
            }
            objfilehandler.getGXK();
            Bundle checkRms = datasourse.CheckRMSStatus(GXK.muserList.get(0).getGXKID(), identity.getEmailId(), strReqEmail, originalSender);
            // The same lookup as in onRMSCheckSuccess, run on local data after the check request
            // failed. Here a denied request asks "YesNo" (Yes opens the request form) and no earlier
            // request gives only "OK".
            if (checkRms.getBoolean("perm") == false) {
                if (!checkRms.getString("p_Status").toString().equals("null")) {

                    if (checkRms.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                        ShowRMS("Request Status", "You are already requested for this recipients.", false, "OK");
                    } else if (checkRms.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                        ShowRMS("Request Status", "Your request has been denied by sender" + "\nReason:\n" + checkRms.getString("p_DenyReason") + "" +
                                        "\n\n" +
                                        "Do you want to send a request?"
                                , true, "YesNo");
                    }
                } else {
                    ShowRMS(getResources().getString(R.string.lbl_d_blocked), getResources().getString(R.string.permission_denied_forward), true, "OK");
                }
            }else{

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail permission found granted");
                AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Send Secured Mail");
                bShouldNotify=false;
                fnCheckAndSendEmail();
            }
        }
    }
    /**
     * Validate the addresses and start the email status task if they are correct
     */
    void fnCheckAndSendEmail()
    {
        String strReqEmail="";
        // Reset errors.
        mEditTextFrom.setError(null);
        mMultiAutoCompleteTextViewCC.setError(null);
        mEditTextSubject.setError(null);

        // Collect the distinct recipient addresses.
        mListToAdressess.removeAll(mListToAdressess);
        mListCCAdressess.removeAll(mListCCAdressess);


        for(String to:mMultiAutoCompletTextViewTO.getText().toString().split(",|\\;|\\ "))
        {
            if(to.length()>1)
            {
                if ((";" + strReqEmail + ";").indexOf(";" + to + ";") == -1) {
                    mListToAdressess.add(to);
                    if (strReqEmail.length() > 0) {
                        strReqEmail += ";";
                    }
                    strReqEmail += to;
                }
            }
        }
        for(String cc:mMultiAutoCompleteTextViewCC.getText().toString().split(",|\\;|\\ "))
        {
            if(cc.length()>1)
            {
                if ((";" + strReqEmail + ";").indexOf(";" + cc + ";") == -1) {
                    mListCCAdressess.add(cc);
                    if (strReqEmail.length() > 0) {
                        strReqEmail += ";";
                    }
                    strReqEmail += cc;
                }
            }
        }

        boolean cancel = false;
        View focusView = null;

        // Every CC address is matched against the pattern in isValid, which reads it from assets
        // on each call.
        for(String cc:mListCCAdressess)
        {
            if (!isValid(cc))
            {
                mMultiAutoCompleteTextViewCC.setError(getString(R.string.error_SomeEmailAddressInvalid));
                focusView = mMultiAutoCompleteTextViewCC;
                cancel = true;
                break;
            }
        }

        // TO addresses are checked only when TO has text; empty TO and CC together fail as a
        // required field.
        String strTO = mMultiAutoCompletTextViewTO.getText().toString();
        String strCC = mMultiAutoCompleteTextViewCC.getText().toString();
        if(strTO.length()>0){
            for(String to:mListToAdressess) {
                if (!isValid(to)) {
                    // There was an error; focus the form field with the error.
                    mMultiAutoCompletTextViewTO.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    focusView = mMultiAutoCompletTextViewTO;
                    cancel = true;
                    break;
                }
            }
        }else if(strCC.length()==0){
            // There was an error; focus the form field with the error.
            mMultiAutoCompletTextViewTO.setError(getString(R.string.error_field_required));
            focusView = mMultiAutoCompletTextViewTO;
            cancel = true;
        }

        // An empty From blocks sending; otherwise the account check below only decides how
        // fnCreateIntentAndSend opens the mail app.
        if(this.mEditTextFrom.getText().length()==0){
            // There was an error; focus the form field with the error.
            mEditTextFrom.setError(getString(R.string.error_field_required));
            focusView = mEditTextFrom;
            cancel = true;
        }
        else if(this.mEditTextFrom.getText().length()>0){
            // Collects the lowercased Account.toString() text of each account of the three listed
            // types; the From text is then searched in them as a substring.
            Account[] accounts = AccountManager.get(ActivityEmailComposer.this).getAccounts();
            StringBuilder emails = new StringBuilder();
            for (Account account : accounts) {
                if(account.type.equalsIgnoreCase("com.android.email") ||
                        account.type.equalsIgnoreCase("com.android.exchange") ||
                        account.type.equalsIgnoreCase("com.google") )
                {

                    emails.append(account.toString().toLowerCase() + ",");
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": account.toString()");
                }

            }
            if(emails.indexOf(mEditTextFrom.getText().toString().trim())<=-1)
            {
                m_bNotConfiguredMailApp=true;
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": m_bNotConfiguredMailApp is not configured");
            }
            else
            {
                m_bNotConfiguredMailApp=false;
            }
        }
        if(cancel)
        {
            // There was an error; focus the form field with the error.
            if (focusView != null)
                focusView.requestFocus();
        }
        else
        {
            // The status fragment starts only when none tagged "task" exists, so another tap while
            // one runs does nothing. The shared status list is cleared first so the fragment fills
            // it for these recipients only, and the addresses go in ';'-joined.
            // commitAllowingStateLoss lets the add go ahead even after the state has been saved.
            FragmentManager fm = getSupportFragmentManager();
            GetEmailStatusFragment mGetEmailStatusFragment= (GetEmailStatusFragment) fm.findFragmentByTag("task");
            if (mGetEmailStatusFragment == null)
            {
                try {

                    ((TelnobexApp) getApplicationContext()).mObjGxk.getGXK().listEmailStatus.clear();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    LoggerTelnobex.fnLogException(this,DEBUG_STRING, ex);
                }
                mGetEmailStatusFragment = new GetEmailStatusFragment(strReqEmail.trim());

                fm.beginTransaction().add(mGetEmailStatusFragment, "task").commitAllowingStateLoss();


            }
        }
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.email_writer, menu);
        return true;
    }

    /**
     * Switches to the attachment icon once attachments exist; invalidateOptionsMenu calls
     * elsewhere re-run this after the list changes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(mArrAttachments.size()>0)
        {
            menu.findItem(R.id.action_attachment).setIcon(ContextCompat.getDrawable(ActivityEmailComposer.this, R.drawable.ic_attachment));
        }
        return super.onPrepareOptionsMenu(menu);
    }




    // Result return to the same activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        TelnobexApp telnobexApp = (TelnobexApp)getApplicationContext();
        // Request SELECT_FROM: puts the chosen address into From and makes the matching identity
        // current.
        if (resultCode == RESULT_OK && requestCode == SELECT_FROM)
        {
            if(data.hasExtra("from:"))
            {
                EditText txtFrom = (EditText)(findViewById(R.id.from));
                txtFrom.setText(data.getExtras().getString("from:"));
                for (KIdentity identity : telnobexApp.mObjGxk.getIdentities())
                {
                    if (identity.getEmailId().compareToIgnoreCase(txtFrom.getText().toString()) == 0)
                    {
                        telnobexApp.mCurrentSelectedIdentity = identity;
                        break;
                    }
                }
            }
        }
        else if (resultCode == RESULT_OK && requestCode == UPDATE_CREDENTIALS)
        {
            // Credentials update: a non-empty password is AES-encrypted with the last login
            // password through Symm, Base64-encoded and stored as the matching identity's mail
            // password. fnSecureAndSend then runs again in either case.
            String strPasswordFromDialog=data.getExtras().getString("UserDonotUpdatedCredentials");
            if (strPasswordFromDialog.length()>0)
            {
                String strMailid=mEditTextFrom.getText().toString().trim();

                for (KIdentity identity : telnobexApp.mObjGxk.getIdentities())
                {
                    if (identity.getEmailId().compareToIgnoreCase(strMailid) == 0)
                    {
                        Symm symm=new Symm();
                        identity.setMailPWD(new String(Base64.encode(symm.AESEncrypt(strPasswordFromDialog.getBytes(), telnobexApp.mLastPasswordUsed))));
                        break;
                    }
                }
            }
            fnSecureAndSend();

        }
        else if (resultCode == RESULT_OK && requestCode == 101)
        {
            // Contact picker results replace the whole TO text, with the cursor at the end; an
            // empty result clears the field. Request 102 does the same for CC.
            if (data.getExtras().getString("emails").length() > 0) {
                mMultiAutoCompletTextViewTO.setText(data.getExtras().getString("emails").toString());
                mMultiAutoCompletTextViewTO.setSelection(mMultiAutoCompletTextViewTO.getText().toString().length());
            }
            else
            {
                mMultiAutoCompletTextViewTO.setText(null);
            }

        }
        else if (resultCode == RESULT_OK && requestCode == 102)
        {
            if (data.getExtras().getString("emails").length() > 0) {
                mMultiAutoCompleteTextViewCC.setText(data.getExtras().getString("emails").toString());
                mMultiAutoCompleteTextViewCC.setSelection(mMultiAutoCompleteTextViewCC.getText().toString().length());
            }
            else
            {
                mMultiAutoCompleteTextViewCC.setText(null);
            }
        }
    }


    // before send mail check for classification if enable in settings
    private boolean fnClassifyValidation()
    {
        boolean bError=true;
        if( KSecure.bAllowClassification) {

            // check for classification only if internal is seleted
            if(lstClassifyType.get(classifySelectedId).isbInternal()) {

                String DomainName = "";
                String[] DomainNames = mEditTextFrom.getText().toString().split("@");
                if (DomainNames.length == 2)
                    DomainName = DomainNames[1];



                if (DomainName.length() > 0) {
                    String strAddress = "";
                    bError = true;
                    // Uses the address lists built by the last fnCheckAndSendEmail; addresses
                    // without exactly one '@' are skipped.
                    for (int i = 0; i < mListToAdressess.size(); i++) {
                        String[] strEmailSplit = mListToAdressess.get(i).toString().split("@");
                        if (strEmailSplit.length == 2) {
                            if (!strEmailSplit[1].toString().equals(DomainName)) {
                                if (strAddress.length() == 0) {
                                    strAddress += mListToAdressess.get(i).toString();
                                    bError = false;
                                } else {
                                    strAddress += "," + mListToAdressess.get(i).toString();
                                    bError = false;
                                }

                            }
                        }
                    }

                    for (int i = 0; i < mListCCAdressess.size(); i++) {
                        String[] strEmailSplit = mListCCAdressess.get(i).toString().split("@");
                        if (strEmailSplit.length == 2) {
                            if (!strEmailSplit[1].toString().equals(DomainName)) {
                                if (strAddress.length() == 0) {
                                    strAddress += mListCCAdressess.get(i).toString();
                                    bError = false;
                                } else {
                                    strAddress += "," + mListCCAdressess.get(i).toString();
                                    bError = false;
                                }

                            }
                        }
                    }

                    String addresslink = "<font color=\"#cf3535\">" + strAddress + "</font>";


                    // The dialog only informs; the caller does not secure the email when false is
                    // returned.
                    if (!bError) {
                        String strMessage = LocalizationFormatter.fnGetString(getApplicationContext(), R.string.error_intarnal, addresslink);
                        new AlertDialog.Builder(ActivityEmailComposer.this)
                                .setTitle(getResources().getString(R.string.telnobex))
                                .setMessage(Html.fromHtml(strMessage))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })

                                .setIcon(R.drawable.ic_launcher)
                                .show();

                    }
                }


            }
        }
        return bError;
    }



    /**
     * Check the classification and start the secure-and-send task
     */
    void fnSecureAndSend()
    {
        if(fnClassifyValidation()) {


            FragmentManager fmSecureAndSend = getSupportFragmentManager();
            // Only one secure-and-send fragment may exist; a call while one is tagged
            // "secureAndSendTask" does nothing.
            TelnobexSecureAndSendFragment mSecureAndSend = (TelnobexSecureAndSendFragment) fmSecureAndSend.findFragmentByTag("secureAndSendTask");
            if (mSecureAndSend == null) {
                // Cleared before the HTML parse below, which calls getDrawable for each image and
                // so collects the inline image names of this body only; the parsed result itself
                // is discarded.
                mListInlineAttachments.removeAll(mListInlineAttachments);
                // Markers are removed, but the banner text between them stays in the body that is
                // secured.
                String strbody = mEditor.getHtml();
                strbody = strbody.replace(tagStart, "");
                strbody = strbody.replace(tagEnd, "");
                // Parsed with this activity as image getter for the inline images
                Html.fromHtml(strbody, this, null);
                String strSubject = mEditTextSubject.getText().toString();
                String strFrom = mEditTextFrom.getText().toString();
                String[] strArrAttachments = new String[mArrAttachments.size()];
                strArrAttachments = mArrAttachments.toArray(strArrAttachments);

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending mail to its fragment");
                try {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": mArrAttachments having " + mArrAttachments.size() + " attachments");
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(this,DEBUG_STRING, e);
                }


                // Empty when classification is off or the list is empty; otherwise the selected
                // name goes with the email.
                String classifyVal = "";
                if (KSecure.bAllowClassification && lstClassifyType!=null && lstClassifyType.size() > 0) // check classification if is enable and classify list is not empty
                    classifyVal = lstClassifyType.get(classifySelectedId).getStrName();


                mSecureAndSend = new TelnobexSecureAndSendFragment(strFrom, mListToAdressess,
                        mListCCAdressess, strSubject, strbody, strArrAttachments,
                        mListInlineAttachments, bShouldSign,classifyVal);


                fmSecureAndSend.beginTransaction().add(mSecureAndSend, "secureAndSendTask")
                        .commitAllowingStateLoss();

                // Confirmation state is reset once the fragment is added. bShouldSign and geofence
                // stay set; fnCreateIntentAndSend reads them later and resets them in its finally
                // block.
                confirmationDialog = null;
                objNotifySet.clear();
                objFwdBlkSet.clear();
                objRplyBlkSet.clear();
                dt_valid_from = null;
                dt_valid_till = null;
            }
        }
    }

    // callback from GetEmailStatusFragment
    @Override
    public void onErrorOccuredWhileGettingEmailStatus(String error)
    {
        // Removing the failed fragment lets the next send start a new one, since
        // fnCheckAndSendEmail adds it only when none is tagged "task".
        FragmentManager fmGetStatus = getSupportFragmentManager();
        GetEmailStatusFragment mGetEmailStatusFragment = (GetEmailStatusFragment) fmGetStatus.findFragmentByTag("task");
        if (mGetEmailStatusFragment != null)
        {
            fmGetStatus.beginTransaction().remove(mGetEmailStatusFragment).commitAllowingStateLoss();
        }
        MyAlertDilogFragment mydialog1 = MyAlertDilogFragment.newInstance(false, error);
        mydialog1.show(getSupportFragmentManager(), "dialog1");
    }



    /**
     * Shows the send confirmation dialog with signing, geofence, classification and
     * validity-date controls, applying the licensing limits, and sends or cancels the
     * email. Without the confirmation dialog the email is sent directly.
     */
    @Override
    public void onGettingEmailStatus() {
        final TelnobexApp app = (TelnobexApp) getApplicationContext();
        // False while the confirmation is pending; Send, Cancel and the finally block of
        // fnCreateIntentAndSend set it back to true.
        TelnobexApp.isClearmObjGxk = false;
        FragmentManager fm = getSupportFragmentManager();
        GetEmailStatusFragment mTaskFragment = (GetEmailStatusFragment) fm.findFragmentByTag("task");
        if (mTaskFragment != null) {

            // Removes the finished task so the next send can add a new one.
            fm.beginTransaction().remove(mTaskFragment).commitAllowingStateLoss();
        }

        // Re-selects the identity from the From text, since the storage setting read below comes
        // from it.
        for (KIdentity iden : app.mObjGxk.getIdentities()) {
            if (iden.getEmailId().compareToIgnoreCase(mEditTextFrom.getText().toString()) == 0) {
                app.mCurrentSelectedIdentity = iden;
                break;
            }
        }

        if (KSecure.showConfirmationDialogWhenSendingEmail) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEmailComposer.this);
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialog = inflater.inflate(R.layout.dialog_show_emails_to_notify, null);
            // Kept in the static field for onConfigurationChanged.
            confirmationDialog = dialog.findViewById(R.id.confirmationDialog);
            ScrollView scrollBaseView = dialog.findViewById(R.id.bottom_lay);
            final Switch sw_sign = dialog.findViewById(R.id.sw_sign);
            final Switch sw_valid_from = dialog.findViewById(R.id.sw_caption_valid_from);
            final Switch sw_valid_till = dialog.findViewById(R.id.sw_caption_valid_till);
            final Switch sw_geofence = dialog.findViewById(R.id.sw_geofence);
            final Spinner spn_classfication = dialog.findViewById(R.id.spn_classification);
            TextView tv_caption_classi = dialog.findViewById(R.id.tv_caption_classi);
            // With classification off, the spinner and its caption are hidden and index 0 is
            // forced.
            if (!KSecure.bAllowClassification) {
                classifySelectedId = 0;
                spn_classfication.setTag(classifySelectedId);
                spn_classfication.setEnabled(false);
                spn_classfication.setVisibility(View.GONE);
                tv_caption_classi.setVisibility(View.GONE);
            } else {
                spn_classfication.setVisibility(View.VISIBLE);
                spn_classfication.setTag(classifySelectedId);
            }

            try {
                classificationAdapter.notifyDataSetChanged();
                spn_classfication.setAdapter(classificationAdapter);
                spn_classfication.setSelection(classifySelectedId, true);
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
            }
            spn_classfication.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    spn_classfication.setTag(position);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            // Geofence is offered only for appliance storage, and cloud hides it. The licensing
            // block below makes it visible again, disabled, when geofence is not licensed.
            KIdentity iden = app.mCurrentSelectedIdentity;
            String StoreGSSFile = iden.getStoreGSSFiles();
            if (StoreGSSFile.contentEquals("cloud") ) {
                sw_geofence.setVisibility(View.GONE);
            } else if (StoreGSSFile.contentEquals("appliance") ) {
                sw_geofence.setVisibility(View.VISIBLE);
            }
            final EditText edt_valid_from = dialog.findViewById(R.id.edt_valid_from);
            final EditText edt_valid_till = dialog.findViewById(R.id.edt_valid_till);
            // Each switch acts only while the session is valid; otherwise it flips back and
            // fnTimeOutAction runs.
            sw_sign.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (app.fnIsSessionTimeout()) {
                            bShouldSign = isChecked;
                            if (bShouldSign)
                                AnalyticsApplication.getInstance().trackEvent("UI","buttonpress","Email digitally signed on");
                            else
                                AnalyticsApplication.getInstance().trackEvent("UI","buttonpress","Email digitally signed off");
                        }
                        else {
                            buttonView.setChecked(!isChecked);
                            fnTimeOutAction();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });
            sw_valid_from.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {


                        if (app.fnIsSessionTimeout()) {
                            // Turning the validity start on sets it to now. If an end is set and
                            // lies less than 5 minutes (300,000 ms) ahead, it moves to now plus 30
                            // minutes: at 10:00 an end of 10:03 becomes 10:30.
                            if (isChecked) {
                                edt_valid_from.setEnabled(true);
                                edt_valid_from.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender, 0, 0, 0);
                                SimpleDateFormat sdf = new SimpleDateFormat(datetimePattern);
                                edt_valid_from.setText(sdf.format(new Date()));
                                dt_valid_from = new Date();

                                if (sw_valid_till.isChecked()) {
                                    Calendar c1 = Calendar.getInstance();
                                    c1.setTime(dt_valid_till);

                                    if (c1.getTimeInMillis() < (System.currentTimeMillis() + (300 * 1000))) {
                                        dt_valid_till = new Date(Calendar.getInstance().getTimeInMillis() + (1800 * 1000));
                                        edt_valid_till.setText(sdf.format(dt_valid_till));
                                    }

                                }
                            } else {
                                // Turning it off clears both the text and the date.
                                edt_valid_from.setEnabled(false);
                                edt_valid_from.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender_disabled, 0, 0, 0);
                                edt_valid_from.setText(null);
                                dt_valid_from = null;
                            }
                        } else {
                            buttonView.setChecked(!isChecked);
                            fnTimeOutAction();

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });
            sw_valid_till.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (app.fnIsSessionTimeout()) {
                            if (isChecked) {
                                edt_valid_till.setEnabled(true);
                                edt_valid_till.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender, 0, 0, 0);
                                SimpleDateFormat sdf = new SimpleDateFormat(datetimePattern);
                                // Turning the end on sets it 30 minutes (1,800,000 ms) after the
                                // start when one is set, else 30 minutes after now; a start of
                                // 14:00 gives 14:30.
                                if (sw_valid_from.isChecked()) {
                                    Calendar c1 = Calendar.getInstance();
                                    if (dt_valid_from != null) {
                                        c1.setTime(dt_valid_from);
                                        dt_valid_till = new Date(c1.getTimeInMillis() + (1800 * 1000));
                                        edt_valid_till.setText(sdf.format(dt_valid_till));
                                    } else {
                                        dt_valid_till = new Date(Calendar.getInstance().getTimeInMillis() + (1800 * 1000));
                                        edt_valid_till.setText(sdf.format(dt_valid_till));
                                    }

                                } else {
                                    dt_valid_till = new Date(Calendar.getInstance().getTimeInMillis() + (1800 * 1000));
                                    edt_valid_till.setText(sdf.format(dt_valid_till));
                                }
                            } else {
                                // Turning it off clears both the text and the date.
                                edt_valid_till.setEnabled(false);
                                edt_valid_till.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender_disabled, 0, 0, 0);
                                edt_valid_till.setText(null);
                                dt_valid_till = null;
                            }
                        } else {
                            buttonView.setChecked(!isChecked);
                            fnTimeOutAction();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });

            sw_geofence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (app.fnIsSessionTimeout())
                        geofence = isChecked;
                    else {
                        buttonView.setChecked(!isChecked);
                        fnTimeOutAction();
                    }
                }
            });

            edt_valid_from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - lValidFromLastClickTime < 1000) {
                        return;
                    }
                    lValidFromLastClickTime = SystemClock.elapsedRealtime();
                    // 0 selects the start and 1 the end in fnDatePicker.
                    if (app.fnIsSessionTimeout())
                        fnDatePicker(edt_valid_from, 0);
                    else
                        fnTimeOutAction();
                }
            });
            edt_valid_till.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - lValidTillLastClickTime < 1000) {
                        return;
                    }
                    lValidTillLastClickTime = SystemClock.elapsedRealtime();
                    if (app.fnIsSessionTimeout())
                        fnDatePicker(edt_valid_till, 1);
                    else
                        fnTimeOutAction();
                }
            });

            // Buttons get real listeners after show(), so Send can keep the dialog open when
            // checks fail.
            builder.setTitle(getResources().getString(R.string.confirmation));
            builder.setView(dialog);
            builder.setPositiveButton(getString(R.string.lbl_d_send), null);
            builder.setNegativeButton(getString(R.string.lbl_d_cancel), null);

            final AlertDialog showEmailsToSendAlertDialog = builder.create();
            // Outside taps do not close it, so the send state is reset only through Send or
            // Cancel.
            showEmailsToSendAlertDialog.setCanceledOnTouchOutside(false);
            showEmailsToSendAlertDialog.setIcon(R.drawable.ic_launcher);
            ListView lv = dialog.findViewById(R.id.list_secured_emails);
            String tempEmailId;


            // Flags the status entries whose address equals one in the static sets; matching is
            // exact and case-sensitive.
            for (int index = 0; index < objNotifySet.size(); index++) {
                tempEmailId = objNotifySet.get(index);
                for (GXKEmailStatus es : app.mObjGxk.getGXK().listEmailStatus) {

                    if (es.getEmailId().equals(tempEmailId)) {
                        es.setShouldNotify(true);
                    }
                }

            }


            for (int index = 0; index < objFwdBlkSet.size(); index++) {
                tempEmailId = objFwdBlkSet.get(index);
                for (GXKEmailStatus es : app.mObjGxk.getGXK().listEmailStatus) {

                    if (es.getEmailId().equals(tempEmailId)) {
                        es.setShouldFwdBlock(true);
                    }
                }

            }
            for (int index = 0; index < objRplyBlkSet.size(); index++) {
                tempEmailId = objRplyBlkSet.get(index);
                for (GXKEmailStatus es : app.mObjGxk.getGXK().listEmailStatus) {

                    if (es.getEmailId().equals(tempEmailId)) {
                        es.setShouldRplyBlock(true);
                    }
                }

            }


            // The app-wide list itself; the removals below change the shared list in place.
            final ArrayList<GXKEmailStatus> listEmailStatus = app.mObjGxk.getGXK().listEmailStatus;
            // TO and CC joined with a comma and spaces removed. The result is never null, so the
            // list is always built.
            String SendEmails = mMultiAutoCompletTextViewTO.getText().toString().trim() + ","+ mMultiAutoCompleteTextViewCC.getText().toString().trim();
            SendEmails = SendEmails.replaceAll(" ","");
            List<String> sendEmailsList = null;
            if (SendEmails != null) {
                sendEmailsList = new ArrayList<>(Arrays.asList(SendEmails.split(",")));
            }
            // Drop statuses of addresses that are no longer in To or CC, restarting the scan after each removal
            int i = 0;
            while (true)
            {
                try {
                    if (i >= listEmailStatus.size()) break;

                    if (!sendEmailsList.toString().toLowerCase().contains(listEmailStatus.get(i).getEmailId().toString().toLowerCase().trim())) {
                        listEmailStatus.get(i).setShouldNotify(false);
                        listEmailStatus.get(i).setShouldFwdBlock(false);
                        listEmailStatus.get(i).setShouldRplyBlock(false);
                        listEmailStatus.remove(i);
                        i = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                    break;
                }
                i++;
            }
            // Features not licensed stay visible but are unchecked, disabled and greyed;
            // getThumbDrawable needs API 16.
            if (!KSecure.bAllow_valid_from) {

                sw_valid_from.setVisibility(View.VISIBLE);
                sw_valid_from.setChecked(false);
                sw_valid_from.setEnabled(false);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": valid_from status under licensing model is- " + KSecure.bAllow_valid_from);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    int color = ResourcesCompat.getColor(getResources(), R.color.light_gray, null);
                    sw_valid_from.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
            if (!KSecure.bAllow_valid_till) {

                sw_valid_till.setVisibility(View.VISIBLE);
                sw_valid_till.setChecked(false);
                sw_valid_till.setEnabled(false);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": valid_till status under licensing model is- " + KSecure.bAllow_valid_till);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sw_valid_till.getThumbDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.light_gray, null), PorterDuff.Mode.MULTIPLY);
                }
            }
            if (!KSecure.bAllowGeofence) {

                sw_geofence.setVisibility(View.VISIBLE);
                sw_geofence.setChecked(false);
                sw_geofence.setEnabled(false);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Geofence status under licensing model is- " + KSecure.bAllowGeofence);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sw_geofence.getThumbDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.light_gray, null), PorterDuff.Mode.MULTIPLY);
                }
            }
            if (!KSecure.bAllowDigitalSign) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Digital Sign status under licensing model is- " + KSecure.bAllowDigitalSign);
                sw_sign.setChecked(false);
                sw_sign.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sw_sign.getThumbDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.light_gray, null), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                // Signing always starts off, and the switch is enabled whatever value the
                // identity's Should_Digitally_Sign has.
                bShouldSign = false;
                sw_sign.setChecked(bShouldSign);
                if (app.mCurrentSelectedIdentity.getShould_Digitally_Sign()) {
                    sw_sign.setEnabled(true);
                } else {
                    sw_sign.setEnabled(true);
                }
            }

            // The list shows the filtered statuses with their notify and block flags.
            GXKEmailStatusAdapter emailStatusAdapter = new GXKEmailStatusAdapter(this, listEmailStatus);
            lv.setAdapter(emailStatusAdapter);


            showEmailsToSendAlertDialog.show();

            doKeepDialog(showEmailsToSendAlertDialog);

            Button btn_send = showEmailsToSendAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_send.getLayoutParams();

            layoutParams.weight = 10;

            btn_send.setLayoutParams(layoutParams);

            btn_send.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    try {

                        // With a valid session: applies the spinner choice, requires at least one
                        // status entry, validates the dates, writes them into the first GXK user
                        // entry, adds the classification banner and tag, closes the dialog and
                        // secures the email. Invalid dates keep the dialog open behind
                        // fnValidateDates' message.
                        if (app.fnIsSessionTimeout()) {
                            TelnobexApp.isClearmObjGxk = true;

                            classifySelectedId = Integer.parseInt(spn_classfication.getTag().toString());

                            if (app.mObjGxk.getGXK().listEmailStatus.size() > 0) {
                                if (fnValidateDates(dt_valid_from, dt_valid_till)) {
                                    // Dates are stored as UTC text in the form dd-MM-yyyy
                                    // HH-mm-ss; fnCreateIntentAndSend parses them back with the
                                    // same pattern.
                                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
                                    f.setTimeZone(TimeZone.getTimeZone("UTC"));

                                    // An empty user list gets an owner entry for the current
                                    // identity, so the dates have a place.
                                    if (app.mObjGxk.getGXK().muserList.size() == 0) {
                                        TelnobexUser user = new TelnobexUser();
                                        user.setEmailId(app.mCurrentSelectedIdentity.getEmailId());
                                        user.setOwner(true);
                                        user.setForceConfirm(false);
                                        app.mObjGxk.getGXK().muserList.add(user);

                                    }
                                    if (dt_valid_from != null) {
                                        app.mObjGxk.getGXK().muserList.get(0).setValid_from(f.format(dt_valid_from));
                                    } else {
                                        app.mObjGxk.getGXK().muserList.get(0).setValid_from(null);
                                    }

                                    if (dt_valid_till != null) {
                                        app.mObjGxk.getGXK().muserList.get(0).setValid_till(f.format(dt_valid_till));
                                    } else {
                                        app.mObjGxk.getGXK().muserList.get(0).setValid_till(null);
                                    }


                                    // The classification is written at send time too, so the
                                    // choice made in the dialog reaches the body and subject.
                                    fnAddClassifyTag(spn_classfication);

                                    confirmationDialog = null;
                                    showEmailsToSendAlertDialog.dismiss();
                                    fnSecureAndSend();

                                }
                            } else {
                                // No status entries: nothing is sent and the dialog stays open.
                                Toast.makeText(ActivityEmailComposer.this, "Something went wrong, please try again", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            fnTimeOutAction();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });
            Button btn_cancel = showEmailsToSendAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) btn_cancel.getLayoutParams();
            layoutParams2.weight = 10;
            btn_cancel.setLayoutParams(layoutParams2);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        if (app.fnIsSessionTimeout()) {
                            // Cancel resets all shared send state and empties the status list.
                            TelnobexApp.isClearmObjGxk = true;
                            confirmationDialog = null;
                            objNotifySet.clear();
                            objFwdBlkSet.clear();
                            objRplyBlkSet.clear();
                            bShouldSign = false;
                            dt_valid_from = null;
                            dt_valid_till = null;
                            geofence = false;
                            app.mObjGxk.getGXK().listEmailStatus.clear();


                            showEmailsToSendAlertDialog.dismiss();
                        } else {
                            fnTimeOutAction();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });
        } else {
            // No confirmation configured: defaults are applied (no signing, no validity, no
            // geofence) and the email is secured right away.
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Show Confirmation Dialog When Sending Email status under licensing model is- " + KSecure.showConfirmationDialogWhenSendingEmail);
            confirmationDialog = null;
            objNotifySet.clear();
            objFwdBlkSet.clear();
            objRplyBlkSet.clear();
            bShouldSign = false;
            dt_valid_from = null;
            dt_valid_till = null;
            geofence = false;

            fnSecureAndSend();
        }

    }

    private void fnDatePicker(final EditText editView, final int datetimeFor ) {
        // Opens a date picker for the start (datetimeFor 0) or the end (1), starting at the stored
        // value or today, then chains to fnTimePicker.
        Calendar mcurrentDate=Calendar.getInstance();
        if(datetimeFor==0) {
            if (dt_valid_from != null) {
                mcurrentDate.setTime(dt_valid_from);
            }
        }else if(datetimeFor==1) {
            if (dt_valid_till != null) {
                mcurrentDate.setTime(dt_valid_till);
            }
        }
        int mYear=mcurrentDate.get(Calendar.YEAR);
        int mMonth=mcurrentDate.get(Calendar.MONTH);
        int mDay=mcurrentDate.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog mDatePicker=new DatePickerDialog(ActivityEmailComposer.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                try {

                    // Only the date changes; the hour and minute already in the calendar stay
                    // until the time picker sets them.
                    mcurrentDate.set(selectedyear, selectedmonth, selectedday);

                    if (datetimeFor == 0) {
                        // The format and parse round trip drops seconds and milliseconds, so
                        // 10:37:52.123 becomes 10:37:00.000. The value is stored before the time
                        // is chosen.
                        dt_valid_from = new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mcurrentDate.getTime()));
                        editView.setText(new SimpleDateFormat(datetimePattern).format(mcurrentDate.getTime()));
                        fnTimePicker(editView, datetimeFor);
                    } else if (datetimeFor == 1) {
                        dt_valid_till = new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mcurrentDate.getTime()));
                        editView.setText(new SimpleDateFormat(datetimePattern).format(mcurrentDate.getTime()));
                        fnTimePicker(editView, datetimeFor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                }
            }
        },mYear, mMonth, mDay);
        // Start: no earlier than one second before now and, when an end exists, before it. End: no
        // earlier than one second before the start, or before now when there is no start.
        if (datetimeFor == 0) {
            if (dt_valid_till != null) {
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(dt_valid_till);
                mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis()-1000);
                mDatePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis()-1000);
            }else {
                mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis()-1000);
            }
        }else {
            if (dt_valid_from != null) {

                Calendar calendar=Calendar.getInstance();
                calendar.setTime(dt_valid_from);
                mDatePicker.getDatePicker().setMinDate(calendar.getTimeInMillis()-1000);
            }else {
                mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis()-1000);
            }
        }
        mDatePicker.show();

    }

    private void fnTimePicker(final EditText editView, final int datetimeFor) {
        // Opens a time picker on the stored value. The chosen time is checked with fnValidateDates
        // against the other bound and stored only when it passes; otherwise the value from the
        // date step stays.
        Calendar mCurrentTime=Calendar.getInstance();
        if(datetimeFor==0) {
            if (dt_valid_from != null) {
                mCurrentTime.setTime(dt_valid_from);
            }
        }else if(datetimeFor==1) {
            if (dt_valid_till != null) {
                mCurrentTime.setTime(dt_valid_till);
            }
        }
        int hour=mCurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute=mCurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(ActivityEmailComposer.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                try {
                    // Keeps the picked date and sets the hour and minute; the round trip below
                    // drops the seconds.
                    mCurrentTime.set(mCurrentTime.get(Calendar.YEAR), mCurrentTime.get(Calendar.MONTH), mCurrentTime.get(Calendar.DAY_OF_MONTH), selectedHour, selectedMinute);

                    if (datetimeFor == 0) {
                        if (fnValidateDates(new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime())), dt_valid_till)) {
                            dt_valid_from = new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime()));
                            editView.setText(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime()));
                        }

                    } else if (datetimeFor == 1) {
                        if (fnValidateDates(dt_valid_from, new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime())))) {
                            dt_valid_till = new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime()));
                            editView.setText(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,e);
                }
            }
        }, hour, minute, DateFormat.is24HourFormat(this));
        mTimePicker.show();
    }

    private boolean fnValidateDates(Date first,Date second) {
        // Returns true when the window is allowed, otherwise shows the matching message. Both set:
        // start before end, more than 4 minutes apart, start no more than 5 minutes in the past,
        // end more than 4 minutes ahead of now. Only a start: no more than 5 minutes in the past.
        // Only an end: more than 4 minutes ahead. Neither: true.
        String msg="";
        Calendar calendar1= Calendar.getInstance();
        Calendar calendar2= Calendar.getInstance();
        boolean canProceed=false;
        if(first!=null && second!=null) {
            calendar1.setTime(first);
            calendar2.setTime(second);
            if (calendar1.getTimeInMillis() > calendar2.getTimeInMillis()) {
                msg = getString(R.string.datetime_msg1);
            } else if (calendar2.getTimeInMillis() == calendar1.getTimeInMillis()) {
                msg = getString(R.string.datetime_msg1);
            } else if (((calendar2.getTimeInMillis() - calendar1.getTimeInMillis()) <= ((60 * 1000 * 4)))) {
                msg = getString(R.string.datetime_msg2);
            } else if (calendar1.getTimeInMillis() < (System.currentTimeMillis() - (60 * 1000 * 5))) {
                msg = getString(R.string.datetime_msg3);
            } else if ((calendar2.getTimeInMillis() - System.currentTimeMillis()) <= ((60 * 1000 * 4))) {
                msg = getString(R.string.datetime_msg2);
            } else {
                canProceed=true;
            }
        }else if(first!=null) {
            calendar1.setTime(first);
            if (calendar1.getTimeInMillis() < (System.currentTimeMillis() - (60 * 1000 * 5))) {
                msg = getString(R.string.datetime_msg3);
            } else {
                canProceed=true;
            }
        }else if(second!=null){
            calendar2.setTime(second);
             if ((calendar2.getTimeInMillis() - System.currentTimeMillis()) <= ((60 * 1000 * 4))) {
                msg = getString(R.string.datetime_msg2);
            } else {
                 canProceed=true;
            }
        }else {
            canProceed=true;
        }
        if(!canProceed)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityEmailComposer.this);
            alertDialogBuilder.setTitle(getString(R.string.telnobex))
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int id) {
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        }


        return canProceed;
    }

    /**
     * Widens a shown dialog to the full window width, with height fitting its content, by copying
     * and editing its window attributes.
     */
    private static void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sending a screen view to the tracker
        AnalyticsApplication.getInstance().trackScreenView("New Email");

        // Paired with unregisterReceiver in onPause.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mConnReceiver != null) {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is only logged.
                unregisterReceiver(mConnReceiver);
            }
        }catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
        }
    }
    @Override
    protected void onDestroy() {
        try {
            final TelnobexApp _TelnobexApp = (TelnobexApp) getApplicationContext();
            // getGXK() is called, then the static GXK.muserList is emptied, dropping the
            // forwarding data and dates this composer put in its first entry.
            _TelnobexApp.mObjGxk.getGXK();
            GXK.muserList.clear();

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
        }
        super.onDestroy();
    }

    /**
     * Called once the secured file for an email sent without GMS has been created.
     */
    @Override
    public void onGxkFileCreatedForNonGmsEmail(String FileSecureneldpath, String substrrem, String EmailIdentifier,String StrDigitalSignature,String StrUserEmailDetailLine) {
        try {
            // Called with the secured file path and body text: removes the fragment, deletes the
            // draft since the send is under way, and keeps the path and body for the next steps.
            FragmentManager fmncOfSecuredFragment=getSupportFragmentManager();
            TelnobexSecureAndSendFragment frgmntnSecureAndSend = (TelnobexSecureAndSendFragment) fmncOfSecuredFragment.findFragmentByTag("secureAndSendTask");
            if (frgmntnSecureAndSend != null){
                fmncOfSecuredFragment.beginTransaction().remove(frgmntnSecureAndSend).commitAllowingStateLoss();
            }
            fnDeleteDraft();//would be sent successfully
            strGxkFilepath=FileSecureneldpath;
            strBody=substrrem;
            // "ShowDialogAgain" defaults to true; onHideMessage sets it to false.
            SharedPreferences prefOpenDialog=getSharedPreferences("MyPref", MODE_PRIVATE);
            boolean shoulOpenDialogAgain=prefOpenDialog.getBoolean("ShowDialogAgain", true);// if from setting, user has opted not to show open in mail again dialog
            KSecure kSecureObj=new KSecure(getApplicationContext());
            File file=new File(FileSecureneldpath);
            String strFileName=file.getName();

           if(bShouldSign){
               String strSignedLine = StrUserEmailDetailLine + ", Digitally Signed by : " + EmailIdentifier;
            }
           SMTPManager smtpManagerobj=new SMTPManager();
            String strIdentity=smtpManagerobj.getIDENTITY(((TelnobexApp)getApplicationContext()).mLastLoginId);

           // With no SMTP identity for this login the email goes through a mail app, so the
           // one-time warning fragment is shown first while it is still enabled, and its callbacks
           // continue from there. With SMTP, or with the warning turned off, onOkay runs at once.
           if(TextUtils.isEmpty(strIdentity)){
               if(shoulOpenDialogAgain){
                   MyAlertDilogFragment frgmnt= MyAlertDilogFragment.newOnetimeWarningMessage(getString(R.string.transfer_to_mail_app_msg));
                   frgmnt.show(getSupportFragmentManager(),"dialog1");
               }
               else {
                   onOkay();
               }
           }else {

                  onOkay();
           }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
        }
    }

	void fnCreateIntentAndSend()
	{
		try {
			// Builds the outgoing email around the secured file and hands it on: to the
			// smtpEmailSend task through a Bundle when an SMTP identity exists, otherwise to a
			// mail app through ACTION_SEND. The activity then finishes with RESULT_OK, and the
			// finally block resets the static send state even after an exception.
			TelnobexApp mActivityTelnobexApp = (TelnobexApp) getApplicationContext();
			Bundle bundle = new Bundle();
			boolean mBoolDefaultSMTPaccount = false;
			SMTPManager mObjectSMTPmanager = new SMTPManager();
			String mStringIdentity = mObjectSMTPmanager.getIDENTITY(mActivityTelnobexApp.mLastLoginId);
			mBoolDefaultSMTPaccount = !TextUtils.isEmpty(mStringIdentity);
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			String strSign = "" ;
			// When signing, the subject prefix is KSecure.prefixDigitallySigned, or the identity's
			// sign subject when that is null or empty, Base64-decoded to text.
			if(bShouldSign)
			{
				String mStringTempBase64 = KSecure.prefixDigitallySigned;
				if (mStringTempBase64 == null)
					mStringTempBase64 = "";
				if (mStringTempBase64.isEmpty()) {
					mStringTempBase64 = mActivityTelnobexApp.mCurrentSelectedIdentity.getSignSubject();
				}
				byte[] ds = android.util.Base64.decode(mStringTempBase64.getBytes(), android.util.Base64.DEFAULT);
				strSign = new String(ds);
			}
			String strTempDate = "";
			// Validity dates stored as UTC text in the first GXK user entry are parsed and shown
			// in the device time zone as dd-MMM-yyyy HH:mm with the zone's long name, giving a
			// bracketed note with start and end, only a start, or only an end. A parse failure is
			// logged and leaves the note empty.
			try {
				if (mActivityTelnobexApp.mObjGxk.getGXK().muserList.size() > 0) {

					String strFromDate = mActivityTelnobexApp.mObjGxk.getGXK().muserList.get(0).getValid_from();
					String strToDate = mActivityTelnobexApp.mObjGxk.getGXK().muserList.get(0).getValid_till();

					/*
					* Getting the dates from the userlist and putting it into Date objects.
					* */
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

					Date dt_val_tempFrom = null;
					Date dt_val_tempTo = null;
					if (strFromDate != null) {
						dt_val_tempFrom = sdf.parse(strFromDate);
					}
					if (strToDate != null) {
						dt_val_tempTo = sdf.parse(strToDate);
					}

					TimeZone tz = TimeZone.getDefault();
					SimpleDateFormat sdfTz = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
					sdfTz.setTimeZone(tz);
					if (dt_val_tempFrom != null)
						strFromDate = sdfTz.format(dt_val_tempFrom);
					if (dt_val_tempTo != null)
						strToDate = sdfTz.format(dt_val_tempTo);
					if (strFromDate != null && strToDate != null) {
						strTempDate = "[Secured email valid from: " + strFromDate + " to: " + strToDate + " " + tz.getDisplayName(false, TimeZone.LONG) + "]";
					} else if (strFromDate != null) {
						strTempDate = "[Secured email valid from: " + strFromDate + " " + tz.getDisplayName(false, TimeZone.LONG) + "]";
					} else if (strToDate != null) {
						strTempDate = "[Secured email expires: " + strToDate + " " + tz.getDisplayName(false, TimeZone.LONG) + "]";
					} else {
						strTempDate = "";
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}

			if(mBoolDefaultSMTPaccount){
				// Subject is sign prefix, space, subject, space, note; with neither prefix nor
				// note, "Budget" becomes " Budget ".
				bundle.putString(getResources().getString(R.string.smtp_Subject),strSign + " " + mEditTextSubject.getText().toString()+ " "+strTempDate);
				String sendTo[] = new String[mListToAdressess.size()];
				sendTo = mListToAdressess.toArray(sendTo);
				bundle.putStringArray(getResources().getString(R.string.smtp_To), sendTo);
				String Cc[] = new String[mListCCAdressess.size()];
				Cc = mListCCAdressess.toArray(Cc);
				bundle.putStringArray(getResources().getString(R.string.smtp_Cc), Cc);
			}else {
				//email intent
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSign + " " + mEditTextSubject.getText().toString()+ " "+strTempDate);
				
				
				//Set the recipient and CC addresses
				
				String mList[] = new String[mListToAdressess.size()];
				mList = mListToAdressess.toArray(mList);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, mList);
				String mListCC[] = new String[mListCCAdressess.size()];
				mListCC = mListCCAdressess.toArray(mListCC);
				emailIntent.putExtra(Intent.EXTRA_CC, mListCC);
				
			}

			
			StringBuilder stringBuilderListTo = new StringBuilder("");
			boolean bFlag = false;

			for( String str : mListToAdressess )
			{
				if( bFlag )
					stringBuilderListTo.append(";");

				stringBuilderListTo.append(str);
				bFlag = true;
				
			}
			for( String str : mListCCAdressess )
			{
				if( bFlag )
					stringBuilderListTo.append(";");

				stringBuilderListTo.append(str);
				bFlag = true;
				
			}
			Symm objSymm = new Symm();
			String strSignBody = "";
			// The identity's signature body text is stored Base64-encoded and encrypted; it is
			// decrypted with Symm and placed before the body with a blank line after it.
			if(bShouldSign) {
				strSignBody = mActivityTelnobexApp.mCurrentSelectedIdentity.getSignBodyText();
				strSignBody = new String(objSymm.AESDecrypt(Base64.decode(strSignBody), "YOUR_AES_KEY_16B")) + "\n\n";
			}
			if(strSignBody == null)
			{
				strSignBody = "";
			}
			if(strBody == null)
			{
				strBody = "";
			}
			if(mBoolDefaultSMTPaccount){
				bundle.putString(getResources().getString(R.string.smtp_body),String.valueOf(strSignBody+strBody));
			}else {
				emailIntent.putExtra(Intent.EXTRA_TEXT, String.valueOf(strSignBody +strBody));
			}
			
			TelnobexApp mObjTelnobex = (TelnobexApp) getApplicationContext();

			// The secured file is copied to the external TelnobexTempFiles folder, and the copy is
			// what gets attached; onCreate clears that folder on the next compose. The original is
			// uploaded when sent emails are stored for web access or geofence is on, and deleted
			// otherwise.
			File f = new File(strGxkFilepath);

			String strAppDirectoryName = "TelnobexTempFiles";
			File imageRoot = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/" + strAppDirectoryName);
			imageRoot.mkdir();
			File file = new File(imageRoot.getAbsolutePath()+"/"+f.getName());
			mObjTelnobex.copyFile(strGxkFilepath,file.getAbsolutePath());
			KIdentity mCurrentSelectedIdentity = mObjTelnobex.mCurrentSelectedIdentity;
			File file_toUpload = f;


			if(KSecure.storeSentEmailsWebAccess || geofence) {

				String awsPassword = mCurrentSelectedIdentity.getAwsPassword();
				String awsLoginId = mCurrentSelectedIdentity.getAwsLoginId();
				String bucket = mCurrentSelectedIdentity.getBucket();
				String folderName = mCurrentSelectedIdentity.getEmailId();


					// Upload arguments in the order doInBackground reads them: bucket, login id,
					// password, file, and the email address used as folder.
					GXKFileUploadTask aTaskUpload = new GXKFileUploadTask();
					if (Build.VERSION.SDK_INT >= 11) {
						aTaskUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bucket, awsLoginId, awsPassword, file_toUpload, folderName);
					} else {
						aTaskUpload.execute(bucket, awsLoginId, awsPassword, file_toUpload, folderName);
					}
			}else{
				f.delete();

			}


			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Old config value for store sent emails WebAccess"+mCurrentSelectedIdentity.getStore_Email_To_Gss_Folder());
			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": New config value for store sent emails WebAccess"+KSecure.storeSentEmailsWebAccess);
			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Build.VERSION.SDK_INT"+Build.VERSION.SDK_INT);
			Uri fileUri = null;

			if (Build.VERSION.SDK_INT >= 24) {
				fileUri = GenericFileProvider.getUriForFile(getApplicationContext(), "com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider", file);
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fileUri" + fileUri);
			} else {
				fileUri = Uri.fromFile(file);
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fileUri" + fileUri);
			}


			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": fileUri"+fileUri);
			File test_out = new File(file.toString());

			double dblfileSize =0.0;
			try{
				// Size in MB rounded to two decimals; Locale.US keeps '.' as the separator so
				// parseDouble accepts it. Example: 5,400,000 bytes is 5.15 MB.
				dblfileSize = Double.parseDouble(String.format(Locale.US, "%.2f",((test_out.length()/1024.0)/1024.0)));
			}catch(NumberFormatException e){
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}catch(Resources.NotFoundException e){
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}catch(Exception e){
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}
			// The file is attached only when geofence is off and the size is at most 5 MB;
			// otherwise the email goes without it and the reason is logged.
			if (!geofence) {
				if (dblfileSize <= 5)
				{
					if(mBoolDefaultSMTPaccount) {
						bundle.putString(getResources().getString(R.string.smtp_gxkfile), test_out.getAbsolutePath());
					}else{
						emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					}

				} else {
					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": File Name: " + test_out.getName() + ", Subject: " + strSign + " " + mEditTextSubject.getText().toString() + ", File Size: " + dblfileSize + ", Geofence=false, GXKFileHandler file is more than 5 MB, GXKFileHandler attchment restricted to send email app.");
				}
			}
			else
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": File Name: " + test_out.getName() + ", Subject: " + strSign + " " + mEditTextSubject.getText().toString() + ", File Size: " + dblfileSize + ", Geofence=true, GXKFileHandler attchment restricted to send email app.");
			}


			// With the From address among the device accounts: a matching account of type
			// com.google selects the com.google.android.gm package, otherwise com.android.email.
			// In both cases the activity name found by queryIntentActivities for that package
			// replaces the fixed class name when the package is installed. Without a matching
			// account a chooser is shown, and with SMTP no activity is started.
			if(!m_bNotConfiguredMailApp) 
				{

					// Open the email client directly
					// Also search in the account manager if the user is using gmail and set the intent to gmail

					boolean setGmail = false;
					Account[] accounts = AccountManager.get(this).getAccounts();
					final List<ResolveInfo> list = getPackageManager().queryIntentActivities(emailIntent, 0);
					for (Account account : accounts) {

						LoggerTelnobex.fnLogProgress(DEBUG_STRING +": account"+account.name);
						if (account.name.equalsIgnoreCase(mEditTextFrom.getText().toString().trim()) && account.type.equalsIgnoreCase("com.google")) {

							emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
							setGmail = true;
							
							for( ResolveInfo info : list )
								{
									if( info.activityInfo.packageName.compareToIgnoreCase("com.google.android.gm") == 0)
									{
										emailIntent.setClassName("com.google.android.gm", info.activityInfo.name);
										break;
									}
								}
							
							break;
							}
						
						}
			
					if (setGmail == false) {
						emailIntent.setClassName("com.android.email", "com.android.email.activity.MessageCompose");
						for( ResolveInfo info : list )
							{
								if( info.activityInfo.packageName.compareToIgnoreCase("com.android.email") == 0)
								{
									emailIntent.setClassName("com.android.email", info.activityInfo.name);
									break;
								}
							}
						}
					if(!mBoolDefaultSMTPaccount) {
						startActivity(emailIntent);
					}
			}
			else{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING +": m_bNotConfiguredMailApp"+m_bNotConfiguredMailApp);
				if(!mBoolDefaultSMTPaccount) {
					startActivity(Intent.createChooser(emailIntent, getString((R.string.choose_mail_client))));
				}
			}


				// The SMTP task receives subject, recipients, body and the optional file path
				// through the Bundle.
				if(mBoolDefaultSMTPaccount){
					LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Email sent request through smtp config");
					smtpEmailSend mSMTPEmailSend = new smtpEmailSend(this,bundle);
					if (Build.VERSION.SDK_INT >= 11) {
						mSMTPEmailSend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						mSMTPEmailSend.execute();
					}
				}
			
				// Finishes on every path that reaches here, including when the SMTP task has only
				// just started.
				setResult(RESULT_OK);
			
				finish();
		}
		catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
		}

		finally {
			// Runs after success and failure alike, so the next compose starts without old notify
			// sets, dates, signing or geofence.
			try {
				final TelnobexApp mObjTelnobex = (TelnobexApp) getApplicationContext();
				mObjTelnobex.isClearmObjGxk = true;
				ActivityEmailComposer.confirmationDialog = null;
				ActivityEmailComposer.objNotifySet.clear();
				ActivityEmailComposer.objFwdBlkSet.clear();
				ActivityEmailComposer.objRplyBlkSet.clear();
				ActivityEmailComposer.bShouldSign =false;
				ActivityEmailComposer.dt_valid_from = null;
				ActivityEmailComposer.dt_valid_till = null;
				ActivityEmailComposer.geofence = false;
			} catch (Exception e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}
		}
		}

	@Override
	public void onClick(View v) {
		mobjDialogMoreOptions.dismiss();
		try
		{
			// The notify entry marks the send as notifying before starting the status step.
			if( v.getId() == R.id.textViewNotify )
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": View users to notify");
				bShouldNotify = true;
				fnCheckAndSendEmail();
			}
		}
		catch( Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
		}

	}

	@Override
	public void onOkay() {
		// Reached directly from onGxkFileCreatedForNonGmsEmail or through the warning fragment. A
		// file of 5 MB or more first shows a size warning whose OK sends; smaller files send at
		// once. If sizing fails, the size stays 0 and the email is sent without a warning.
		File file = new File(strGxkFilepath);
		double dblfileSize = 0.0;
		try {
			dblfileSize = Double.parseDouble(String.format(Locale.US, "%.2f", ((file.length() / 1024.0) / 1024.0)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}

		if(dblfileSize >= 5){

			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEmailComposer.this);
			builder.setMessage(getResources().getString(R.string.exceeds_size))
					.setTitle(getString(R.string.warning))
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									fnCreateIntentAndSend();
									dialog.dismiss();
								}
							});
			AlertDialog alert11 = builder.create();
			alert11.show();
			doKeepDialog(alert11);

		}
		else
		{
			fnCreateIntentAndSend();
			return;
		}
		}

    @Override
    public void onHideMessage() {
        double mFilelength=0.0;

        // Integer division gives whole megabytes, so 5,900,000 bytes counts as 5, which is not
        // above 5, and no warning shows. In both branches "ShowDialogAgain" becomes false, so
        // later sends skip the one-time warning; in the large-file case this happens only after
        // OK.
        mFilelength=new File(strGxkFilepath).length()/(1024*1024);
        SharedPreferences pref = getSharedPreferences("MyPref", MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        if(mFilelength>5){

                AlertDialog.Builder dialogbox= new AlertDialog.Builder(ActivityEmailComposer.this);
                dialogbox.setMessage("Size of your attachment is more than 5MB. It cannot be attached to your NATIVE mail app.")
                        .setTitle("WARNING")
                        .setCancelable(false)
                       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                fnCreateIntentAndSend();
                                editor.putBoolean("ShowDialogAgain", false);
                                editor.commit();
                                dialog.dismiss();
                            }
                        });
                Dialog dialog = dialogbox.create();
                dialog.show();
                doKeepDialog(dialog);

        }
        else {
            fnCreateIntentAndSend();
            editor.putBoolean("ShowDialogAgain", false);
            editor.commit();
        }

    }


    @Override
    public void onSecuredAndSendSuccess() {
        //remove the secure-and-send task fragment if it is still in the fragment manager
        FragmentManager fm = getSupportFragmentManager();
        TelnobexSecureAndSendFragment fragmentSecureAndSend = (TelnobexSecureAndSendFragment) fm.findFragmentByTag("secureAndSendTask");
        if (fragmentSecureAndSend != null) {
            fm.beginTransaction().remove(fragmentSecureAndSend).commitAllowingStateLoss();
        }

        // Deletes the draft, confirms, and finishes with RESULT_OK after 2,000 ms while the
        // message shows.
        fnDeleteDraft();
        MyAlertDilogFragment.newInstance(false, getString(com.telnobex.galaxkeyandroid.R.string.email_sent)).show(getSupportFragmentManager(), "dialog1");
        new Handler().postDelayed(new Runnable(){
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, 2000);

        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Email secured and sent successfully");
    }

    @Override
    public void onLicenseBlock(String strBlockCode) {

        // Shows the block text only; no send state is reset and the fragment is not removed here.
        new AlertDialog.Builder(this)
                .setTitle("Information")
                .setMessage(strBlockCode)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onSecuredAndSendFailure(String strErrMsg) {
        //remove the secure-and-send task fragment if it is still in the fragment manager
        FragmentManager fm = getSupportFragmentManager();
        // Removing the fragment lets the next send create a new one; the form keeps its content.
        TelnobexSecureAndSendFragment fragmentSecureAndSend = (TelnobexSecureAndSendFragment) fm.findFragmentByTag("secureAndSendTask");
        if (fragmentSecureAndSend != null) {
            fm.beginTransaction().remove(fragmentSecureAndSend).commitAllowingStateLoss();
        }

        MyAlertDilogFragment.newInstance(false, strErrMsg).show(getSupportFragmentManager(), "dialog1");

        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Failed to secure and send- "+strErrMsg);

    }

    @Override
    public void SecuredAndSendReauthenticate(String title, String emailId, String accountId) {

        //remove the secure-and-send task fragment if it is still in the fragment manager
        FragmentManager fm = getSupportFragmentManager();
        TelnobexSecureAndSendFragment fragmentSecureAndSend = (TelnobexSecureAndSendFragment) fm.findFragmentByTag("secureAndSendTask");
        if (fragmentSecureAndSend != null) {
            fm.beginTransaction().remove(fragmentSecureAndSend).commitAllowingStateLoss();
        }

        // MailAuthentication returns to onActivityResult under UPDATE_CREDENTIALS, which stores
        // the password and calls fnSecureAndSend again.
        Intent intent = new Intent(this, MailAuthentication.class);
        intent.putExtra("Message", title);
        intent.putExtra("EmailAddressForReauthentication", emailId);
        intent.putExtra("LoginIdForReauthentication", accountId);
        startActivityForResult(intent, UPDATE_CREDENTIALS);

    }


    @Override
    public void onYes() {
        // Restores the login's draft into the form and its forwarding data, dates and sender into
        // the first GXK user entry (created if missing), so a later fnSaveDraft writes the same
        // values back. With no draft, the editor gets the signature.
        Draft draft=null;
        TelnobexApp global = ((TelnobexApp) getApplicationContext());
        TelnobexDataSource mTelnobexDataSource = new TelnobexDataSource(this);
        mTelnobexDataSource.open();

        draft = mTelnobexDataSource.getDraft(global.mLastLoginId);
        if(draft!=null) {
            TelnobexUser telnobexUser = new TelnobexUser();
            if (global.mObjGxk.getGXK().muserList.size() > 0)
                telnobexUser = global.mObjGxk.getGXK().muserList.get(0);
            else
                global.mObjGxk.getGXK().muserList.add(telnobexUser);
            telnobexUser.setEmailId(draft.getFrom());
            mEditTextFrom.setText(global.mCurrentSelectedIdentity.getEmailId().toString());
            mMultiAutoCompletTextViewTO.setText(draft.getTo());
            mMultiAutoCompleteTextViewCC.setText(draft.getCC());
            mEditTextSubject.setText(draft.getSubject());
            mEditor.setHtml(draft.getMessage());

            telnobexUser.setBRF(draft.getBRF());
            telnobexUser.setOO(draft.getOwner());
            originalSender = draft.getOwner();
            telnobexUser.setGXKID(draft.getGxkid());
            telnobexUser.setValid_from(draft.getValidfrom());
            telnobexUser.setValid_till(draft.getValidtill());
            RMS_Auth = draft.getBRF();
            mailSubject = draft.getSubject();
            mailSenton = draft.getSenton();

            final String attachments = draft.getAttachments();
            if (attachments != null) {
                if (attachments.length() > 0) {
                    String arr[] = attachments.split("<#-SEP#->");
                    ArrayList<String> listAttachment = new ArrayList<String>();
                    for (String tempString : arr) {
                        tempString = tempString.trim();
                        listAttachment.add(tempString);
                    }
                    if (listAttachment.size() > 0) {
                        mArrAttachments = listAttachment;
                    }
                    // Updates the attachment icon in the menu.
                    invalidateOptionsMenu();
                }
            }
        }
        else
        {
            mEditor.setHtml(global.fnGetEmailBodySignature(0));
        }

        mTelnobexDataSource.close();
    }

    @Override
    public void onNo() {
        TelnobexApp global = ((TelnobexApp) getApplicationContext());
        // Deletes the draft, then fills the form from the reply or forward extras the way onCreate
        // does when no draft exists.
        fnDeleteDraft();

        Bundle bundle=getIntent().getExtras();

        if(bundle!=null)
        {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Fetching bundle resources");
            mEditTextFrom.setText(global.mCurrentSelectedIdentity.getEmailId());
            String[] attachments=bundle.getStringArray("Attachments");
            if(attachments!=null)
            {

                for (String attachment : attachments) {
                    mArrAttachments.add(attachment);
                }
        }
            else
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": No attachments for forward");

            if(bundle.getInt("ForwordReplyReplyAll")==0) {

                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": We are replying ");
                mMultiAutoCompletTextViewTO.setText(bundle.getString("From"));
                if (!bundle.getString("Subject").startsWith("RE:"))
                {
                    mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                }
                else
                   mEditTextSubject.setText( bundle.getString("Subject") );

            }

            if(bundle.getInt("ForwordReplyReplyAll")==1) {

                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": We are replying to ALL");
                String[] to = bundle.getString("To").split(",");
                StringBuilder builder = new StringBuilder("");

                builder.append(bundle.getString("From"));
                builder.append(",");
                for (String item : to) {
                    String item_trim = item.trim();
                    if (!item_trim.equalsIgnoreCase(global.mCurrentSelectedIdentity.getEmailId().trim()))
                        if (item_trim.length() > 1) {
                            builder.append(item_trim);
                            builder.append(",");
                        }
                }

                String[] cc = bundle.getString("CC").split(",");
                StringBuilder builderCC = new StringBuilder("");

                if (cc != null)
                    if (cc.length > 0)
                        for (String item : cc) {
                            String item_trim = item.trim();
                            if (!item_trim.equalsIgnoreCase(global.mCurrentSelectedIdentity.getEmailId().trim()))
                                if (item_trim.length() > 1) {
                                    builderCC.append(item_trim);
                                    builderCC.append(",");
                                }
                        }
                mMultiAutoCompletTextViewTO.setText(builder);
                mMultiAutoCompleteTextViewCC.setText(builderCC);

                if (!bundle.getString("Subject").startsWith("RE:"))
                    mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                else
                    mEditTextSubject.setText( bundle.getString("Subject"));


            }

            if(bundle.getInt("ForwordReplyReplyAll")==2) {

                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": We are forwarding");
                if (!bundle.getString("Subject").startsWith("FW:"))
                    mEditTextSubject.setText("FW:" + bundle.getString("Subject"));
                else

                    mEditTextSubject.setText(bundle.getString("Subject"));

            }


            String signature = global.fnGetEmailBodySignature(1);
            if(signature==null)
                signature="";
            final StringBuilder builder=new StringBuilder();
            if(signature.length()>0)
                builder.append(signature);
            else
                builder.append("                                        <br><br>");

            builder.append("<hr/>");
            builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.from)+"</b>"+fnHtmlEncode(bundle.getString("From"))+"<br>");
            builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.sent)+"</b>"+fnHtmlEncode(bundle.getString("Sent"))+"<br>");
            builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.to)+"</b>"+fnHtmlEncode(bundle.getString("To"))+"<br>");
            // Unlike onCreate, CC is quoted whenever the extra exists, even when it is blank.
            if(bundle.getString("CC")!=null)
                builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.cc)+"</b>"+fnHtmlEncode(bundle.getString("CC"))+"<br>");

            // The quoted body here is telnobex.html alone; the HtmlBody extra is only tested for
            // presence.
            if (bundle.getString("HtmlBody") != null && bundle.getString("HtmlBody").length() > 0)
            {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Getting Html Body");
                String filePath =getApplicationInfo().dataDir+"/AttachmentsForDraft/telnobex.html";
                String htmlBody = global.readFromFile(filePath);
                htmlBody=htmlBody.replaceAll("(?s)<!--.*?-->", "");

                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Setting html body to text field body");
                mEditor.setHtml(htmlBody);

                builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.subject)+"</b>"+fnHtmlEncode(bundle.getString("Subject"))+"<br>");

                mEditor.setHtml(builder.toString() + htmlBody);
            }
            else
            {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Don't have html Body");
                builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.subject)+"</b>"+fnHtmlEncode(bundle.getString("Subject"))+"<br>"+fnHtmlEncode(bundle.getString("Body")));
                mEditor.setHtml(builder.toString());
            }

            mEditor.requestFocus();

        }
    }


    /**
     * Null becomes the text "null"; otherwise <, >, &, ' and " are replaced by entities.
     */
    private static String fnHtmlEncode(String text) {
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        try {
            // Only these four values are saved; the static send state lives on independently.
            outState.putStringArrayList("Attachments", mArrAttachments);
            outState.putBoolean("RemoveAttachment", mBRemoveAttachment);
            outState.putBoolean("IsMailNotConfigured",m_bNotConfiguredMailApp);
            outState.putBoolean("bShouldSign", bShouldSign);
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING, ex);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
            // A bundle without the list restores null into mArrAttachments.
            mArrAttachments = savedInstanceState.getStringArrayList("Attachments");
            mBRemoveAttachment = savedInstanceState.getBoolean("RemoveAttachment");
            m_bNotConfiguredMailApp=savedInstanceState.getBoolean("IsMailNotConfigured");
            bShouldSign=savedInstanceState.getBoolean("bShouldSign");

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING, ex);
        }
    }

    @Override
    public void listDialogSelectedItemIs(String selectedItem) {

        // Dispatches on the text of the picked item, compared ignoring case with localized labels;
        // any other text is treated as an attachment file name.
        if (selectedItem.compareToIgnoreCase(getString(com.telnobex.galaxkeyandroid.R.string.delete_draft)) == 0) {
            fnDeleteDraft();
            finish();
        } //Save draft
        else if (selectedItem.compareToIgnoreCase(getString(com.telnobex.galaxkeyandroid.R.string.save_draft)) == 0) {
            fnSaveDraft();
            finish();
        } //Add Attachment
        else if (selectedItem.compareToIgnoreCase(getString(com.telnobex.galaxkeyandroid.R.string.add_attach)) == 0) {

            // The picked file is copied into AttachmentsForDraft with whitespace removed from its
            // name.
            FileChooserDialog dialog = new FileChooserDialog(this);
            dialog.setCanCreateFiles(false);
            dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                public void onFileSelected(Dialog source, File file) {


                    TelnobexApp global = ((TelnobexApp) getApplicationContext());
                    File mainfolder = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft");
                    if (!mainfolder.exists())
                        mainfolder.mkdir();

                    String DATA_PATH = mainfolder.getAbsolutePath()+"/";

                    String filename = file.getName().replaceAll("\\s","");

                    String[] split_file = new String[0];
                    try {
                        // find a free name by appending " - Copy" before the extension
                        while (new File(DATA_PATH+filename.replaceAll("\\s","")).exists()) {
                            // Splits at the last dot: "report.pdf" gives "report - Copy.pdf",
                            // checked as "report-Copy.pdf"; if that exists too, the next round
                            // gives "report-Copy-Copy.pdf".
                            split_file = filename.split("\\.(?=[^\\.]+$)");
                            if (split_file != null && split_file.length > 0) {

                                String filenamewithoutextension = null;
                                for (int i = 0; i <= split_file.length - 2; i++) {
                                    if (filenamewithoutextension == null)
                                        filenamewithoutextension = split_file[i];
                                    else
                                        filenamewithoutextension += "." + split_file[i];
                                }
                                if (filenamewithoutextension == null)
                                    filenamewithoutextension=file.getName().replaceAll("\\s","");
                                filename = filenamewithoutextension + " - Copy." + split_file[split_file.length - 1];
                            } else
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING, e);
                    }

                    // When the stripped original name is taken, that existing file is renamed to
                    // the free name found above; the picked file is then copied under the original
                    // name, and the free name is added to mArrAttachments.
                    File renameFile = new File(DATA_PATH , file.getName().replaceAll("\\s",""));
                    if (renameFile.exists()) {
                        if(renameFile.renameTo(new File(DATA_PATH , filename.replaceAll("\\s",""))))
                        {
                            System.out.println("File rename success");
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": "+file.getName().replaceAll("\\s","")+" already exist in AttachmentsForDraft, duplicate file created named as "+filename.replaceAll("\\s",""));
                        }
                        else
                        {
                            System.out.println("File rename failed");
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": "+file.getName().replaceAll("\\s","")+" already exist in AttachmentsForDraft, failed to make duplicate as ("+filename.replaceAll("\\s",""));

                        }

                    }
                    global.copyFile(file.getAbsolutePath(), DATA_PATH + file.getName().replaceAll("\\s",""));
                    mArrAttachments.add(filename.replaceAll("\\s",""));
                    invalidateOptionsMenu();
                    source.hide();
                }
                public void onFileSelected(Dialog source, File folder, String name) {
                }
            });
            dialog.show();
        } //View Attachment
        else if (selectedItem.compareToIgnoreCase(getString(com.telnobex.galaxkeyandroid.R.string.view_attach)) == 0) {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Viewing attachments");
            // View and remove both list the attachment names; the flag decides what the next pick
            // does.
            mBRemoveAttachment = false;
            String[] attach = new String[mArrAttachments.size()];
            String message = getString(com.telnobex.galaxkeyandroid.R.string.select_to_view);
            ListdialogFragment hello = ListdialogFragment.newInstance(mArrAttachments.toArray(attach), message, true);
            hello.show(getSupportFragmentManager(), "dialog1");
        } //Remove Attachment
        else if (selectedItem.compareToIgnoreCase(getString(com.telnobex.galaxkeyandroid.R.string.remove_attach)) == 0) {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Removing attachments if any");
            mBRemoveAttachment = true;
            String[] attach = new String[mArrAttachments.size()];
            String message = getString(com.telnobex.galaxkeyandroid.R.string.click_to_remove);
            ListdialogFragment hello = ListdialogFragment.newInstance(mArrAttachments.toArray(attach), message, true);
            hello.show(getSupportFragmentManager(), "dialog1");
        } //One of the Attachment
        else {
            try {
                File file = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft/"+selectedItem);
                if (file.exists()) {
                    // Remove deletes the file and its entry; view copies the file to the external
                    // TelnobexRestoredFile folder and opens the copy.
                    if (mBRemoveAttachment) {
                        //Delete
                        file.delete();
                        mArrAttachments.remove(selectedItem);
                        invalidateOptionsMenu();
                    } else {

                        String DATA_PATH = Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile/";
                        File mainfolder = new File(DATA_PATH);
                        if (!mainfolder.exists())
                            mainfolder.mkdir();

                        TelnobexApp global = ((TelnobexApp) getApplicationContext());
                        global.copyFile(file.getAbsolutePath(), DATA_PATH + file.getName());
                        file = new File(DATA_PATH + selectedItem);

                        Intent newIntent = new Intent(Intent.ACTION_VIEW);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());

                        if (extension != null) {

                            // .gxk files are not opened here; an error message is shown instead.
                            if(extension.equalsIgnoreCase("gxk"))
                            {
                                MyAlertDilogFragment.newInstance(false, getString(com.telnobex.galaxkeyandroid.R.string.version_handling_error)).show(getSupportFragmentManager(), "dialog1");
                                return;
                            }

                            // The MIME type comes from the extension; an unknown type shows an
                            // error message.
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if (mimeType != null) {

                                // Net effect: bAreWeShowingDraft true and bAreWeShowingEmlFile
                                // false.
                                FileProvider.bAreWeShowingDraft =false;
                                FileProvider.bAreWeShowingEmlFile=false;
                                FileProvider.bAreWeShowingDraft = true;

                                Uri uri;
                                // From API 24 a content URI with read permission is used, before
                                // that a file URI. If the copy is missing, a content URI for the
                                // name is built directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    uri = GenericFileProvider.getUriForFile(this, "com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider", file);
                                    newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } else {
                                    uri = Uri.fromFile(file);
                                }
                                if (file.exists())
                                    newIntent.setDataAndType(uri, mimeType);
                                else {
                                    newIntent.setDataAndType(Uri.parse("content://com.telnobex.TelnobexAndroid.FileProvider/" + file.getName()), mimeType);

                                }

                                // Opened only when some app can handle the type.
                                if (newIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(newIntent);
                                } else {
                                    MyAlertDilogFragment.newInstance(false, getString(com.telnobex.galaxkeyandroid.R.string.open_file_error)).show(getSupportFragmentManager(), "dialog1");
                                }
                            } else {
                                MyAlertDilogFragment.newInstance(false, getString(com.telnobex.galaxkeyandroid.R.string.open_file_error)).show(getSupportFragmentManager(), "dialog1");
                            }

                        } else {
                            MyAlertDilogFragment.newInstance(false, getString(com.telnobex.galaxkeyandroid.R.string.open_file_error)).show(getSupportFragmentManager(), "dialog1");

                        }
                    }
                }
                else {
                    Toast.makeText(ActivityEmailComposer.this,"File not found",Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(this,DEBUG_STRING, ex);
            }
        }
    }

    void fnSaveDraft() {
        // Saves the form under the current login id, together with the first GXK user entry's BRF,
        // owner, dates and GXK id, plus reply mode, sent time and both classification names. These
        // default to 0 or empty when the user list is empty.
        try{
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Saving drafts if any");
            TelnobexApp objTelnobex = (TelnobexApp) getApplicationContext();
            TelnobexDataSource mTelnobexDataSource = new TelnobexDataSource(this);
            new TelnobexUser();

            mTelnobexDataSource.open();
            String[] attachArray = new String[mArrAttachments.size()];
            attachArray = mArrAttachments.toArray(attachArray);
            String strClassificationName="";
            // The selected classification is stored by name, which onCreate matches when
            // restoring.
            if(lstClassifyType!=null && lstClassifyType.size()>0){
                strClassificationName = lstClassifyType.get(classifySelectedId).getStrName().toString();
            }

            String s_from = mEditTextFrom.getText().toString();
            String s_to = mMultiAutoCompletTextViewTO.getText().toString();
            String s_cc = mMultiAutoCompleteTextViewCC.getText().toString();
            String s_body = mEditor.getHtml();
            String s_subject = mEditTextSubject.getText().toString();
            String mLoginId = objTelnobex.mLastLoginId;
            int bfr = 0;
            if (objTelnobex.mObjGxk.getGXK().muserList.size() > 0)
                bfr = objTelnobex.mObjGxk.getGXK().muserList.get(0).getBRF();

            String oo = "";
            if (objTelnobex.mObjGxk.getGXK().muserList.size() > 0)
                oo = objTelnobex.mObjGxk.getGXK().muserList.get(0).getOO();

            String valid_from = "";
            if (objTelnobex.mObjGxk.getGXK().muserList.size() > 0)
                valid_from = objTelnobex.mObjGxk.getGXK().muserList.get(0).getValid_from();

            String valid_till = "";
            if (objTelnobex.mObjGxk.getGXK().muserList.size() > 0)
                valid_till = objTelnobex.mObjGxk.getGXK().muserList.get(0).getValid_till();

            String strgxkid = "";
            if (objTelnobex.mObjGxk.getGXK().muserList.size() > 0)
                strgxkid = objTelnobex.mObjGxk.getGXK().muserList.get(0).getGXKID();
            mTelnobexDataSource.createDraft(s_from, s_to, s_cc, s_body, s_subject, mLoginId,attachArray,bfr,oo,valid_from,valid_till,strgxkid,mailSenton,mailEditFor,strClassificationName,strClassificationFromEmailChain);
            mTelnobexDataSource.close();
        }catch(Exception ex){
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,ex);
        }
    }
    void fnDeleteDraft(){
        // Deletes the login's stored draft and the draft attachment files named in
        // mArrAttachments; other top-level files, such as telnobex.html, stay. Files inside
        // subfolders are deleted whatever their names.
        try{
            TelnobexApp objTelnobex = (TelnobexApp)getApplicationContext();
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Deleting drafts if any");
            TelnobexDataSource dataSource = new TelnobexDataSource(this);
            dataSource.open();
            dataSource.DeleteDraft(objTelnobex.mLastLoginId);
            dataSource.close();
            File fDir = new File(getApplicationInfo().dataDir+"/AttachmentsForDraft");
            String files[] = fDir.list();
            if(files !=null){
                for(String s:files){
                    File file = new File(fDir,s);
                    if(file.exists()){
                        if(file.isDirectory()){
                            File[] f = file.listFiles();
                            for(File inFile:f){
                                inFile.delete();
                            }
                        }
                        if(mArrAttachments!=null){
                            if(mArrAttachments.contains(file.getName())){
                                file.delete();
                            }
                        }
                    }

                }

            }
            // The notify set is cleared as well.
            if(objNotifySet.size()>0)
                objNotifySet.clear();
        }catch (Exception e){
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,e);
        }


    }

    Boolean isValid(String str)
    {
        // Full-string match against the regular expression read from assets/RFC822Regex.txt, with
        // lines joined without separators; it is read and compiled again on every call. A read
        // failure counts as invalid.
        try {

            StringBuilder buf = new StringBuilder();
            InputStream json;
            json = ActivityEmailComposer.this.getAssets().open("RFC822Regex.txt");
            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String line;

            while ((line = in.readLine()) != null) {
                buf.append(line);
            }

            in.close();
            Pattern p = Pattern.compile(buf.toString());
            return p.matcher(str).matches();
        } catch (IOException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,e);
            return false;
        }

    }

    public static String removeDiacriticalMarks(String string) {
        // NFD splits accented letters into a base letter and combining marks, which are then
        // removed, so "café" becomes "cafe".
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }



    @Override
    public Drawable getDrawable(String source) {
        // Image loader for Html.fromHtml in fnSecureAndSend: the first "file:" is removed and the
        // rest is loaded from AttachmentsForDraft. Example: "file:img1.png" records "img1.png".
        // The name is recorded even when loading returns null.
        try{
            String fileName = source.replaceFirst("file:", "");
            Drawable drawable = Drawable.createFromPath(getApplicationInfo().dataDir+"/AttachmentsForDraft/"+fileName);
            mListInlineAttachments.add(fileName);
            return drawable;
        }catch(Exception ex){
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,ex);
            return null;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TelnobexApp objTelnobex = (TelnobexApp)getApplicationContext();
        TelnobexDataSource mTelnobexDataSource = new TelnobexDataSource(this);
        mTelnobexDataSource.getDraft(objTelnobex.mLastLoginId);
        // Back behaves like the toolbar's up button: an empty form closes or offers to discard the
        // draft, while anything typed offers to save it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String mBody = mEditor.getHtml();
            if(mBody==null){
                mBody="";
            }
            if (mMultiAutoCompletTextViewTO.getText().toString().trim().isEmpty() &&  mMultiAutoCompleteTextViewCC.getText().toString().trim().isEmpty() && mEditTextSubject.getText().toString().trim().isEmpty() && mBody.trim().isEmpty()){
                if(isDraft){
                    fnAskForDiscardDraft();
                }else{
                    finish();
                }
            }else{
                fnAskForSaveDraft();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    private void fnAskForSaveDraft(){
        // Both buttons go through listDialogSelectedItemIs, which saves or deletes and then
        // finishes; dismissing the dialog keeps the composer open.
        new AlertDialog.Builder(ActivityEmailComposer.this)
                .setTitle("Save as draft?")
                .setMessage("Drafts let you save your edits, so you can come back later.")
                .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listDialogSelectedItemIs(getString(R.string.save_draft));
                    }
                })
                .setNegativeButton("DISCARD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listDialogSelectedItemIs(getString(R.string.delete_draft));
                    }
                })
                .setIcon(R.drawable.ic_launcher).show();
    }


    private void fnAskForDiscardDraft(){
        // KEEP finishes and leaves the stored draft; DISCARD deletes it and finishes.
        new AlertDialog.Builder(ActivityEmailComposer.this)
                .setTitle("Discard draft?")
                .setMessage("Do you want to discard existing draft?")
                .setPositiveButton("KEEP", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNegativeButton("DISCARD", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        listDialogSelectedItemIs(getString(R.string.delete_draft));
                    }
                })
                .setIcon(R.drawable.ic_launcher).show();
    }

    /**
     * Uploads a secured file in the background, to S3 when the identity's storage is "cloud" or to
     * the appliance when it is "appliance"; any other value uploads nothing. The result is always
     * null and onPostExecute adds nothing.
     */
    public class GXKFileUploadTask extends AsyncTask<Object, String, File> {
        AmazonClientException myEx;
        Symm ObjSymm = new Symm();
        /**
         * Initialized when the task is created on the calling thread, so the identity is the one
         * current at that moment.
         */
        TelnobexApp objTelnobex = (TelnobexApp)getApplicationContext();
        KIdentity objSelectedUser = objTelnobex.mCurrentSelectedIdentity;
        @Override
        protected File doInBackground(Object... params) {

            // Parameters in order: bucket, encrypted login id, encrypted password, file, email
            // address.
            String BUCKET_NAME = (String) params[0];
            String accessKey = (String) params[1];
            String secretKey = (String) params[2];
            File gxkFile = (File) params[3];
            String Email = (String) params[4];
            String AppliancePublicKeyRef = "";
            String strStroreGSSFiles = objSelectedUser.getStoreGSSFiles();




            if(strStroreGSSFiles.contentEquals("cloud"))
            {

                try {

                    byte[] decodedString = null;

                    // Stored AWS credentials are AES-encrypted and Base64-encoded
                    decodedString = ObjSymm.AESDecrypt(Base64.decode((String) params[1]), "AES_KEY_PLACEHOLDER");
                    accessKey = new String(decodedString);

                    decodedString = ObjSymm.AESDecrypt(Base64.decode((String) params[2]), "AES_KEY_PLACEHOLDER");
                    secretKey = new String(decodedString);
                    Email = Email.toLowerCase();
                     File fileLocalPathName = gxkFile;
                    final String strFolderPath = Email +"/"+"Emails/";
                    boolean flag = false;

                    // The pending-upload row goes into the separate telnobexGSS.db database
                    // through GreenDAO.
                    DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ActivityEmailComposer.this, "telnobexGSS.db", null);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    DaoMaster daoMaster = new DaoMaster(db);
                    AwsFilesToUploadDao objAwsFilesToUploadDao = daoMaster.newSession().getAwsFilesToUploadDao();
                    // Record the pending upload so it can be retried if this one does not finish
                    AwsFilesToUpload objAwsFilesToUpload = new AwsFilesToUpload();
                    objAwsFilesToUpload.setBucketName(BUCKET_NAME);
                    // The row keeps the credentials still encrypted, as they were passed in.
                    objAwsFilesToUpload.setAwsLoginId((String) params[1]);
                    objAwsFilesToUpload.setAwsPassword((String) params[2]);
                    objAwsFilesToUpload.setEmailId(Email);
                    objAwsFilesToUpload.setKey(strFolderPath + fileLocalPathName.getName());
                    objAwsFilesToUpload.setLocationOnDisc(fileLocalPathName.getAbsolutePath());
                    objAwsFilesToUploadDao.insert(objAwsFilesToUpload);



                    // fnApplyS3Endpoint is applied to the client before any request.
                    BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
                    AmazonS3Client s3Client = new AmazonS3Client(credentials);
                    com.telnobex.galaxkeyandroid.Telnobex.ServicePoint.fnApplyS3Endpoint(s3Client);
                    // getObjectMetadata throws when the key is missing, which is how a missing
                    // folder marker is detected. Markers are created as empty objects, the Emails
                    // one only after the top marker has been stored.
                    try {
                        s3Client.getObjectMetadata(BUCKET_NAME, Email+"/");
                        flag = true;
                    }catch (Exception e){
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,e);
                        flag = false;
                    }
                    if(!flag){
                        try{
                            String strFolderName = String.valueOf(Email+"/");
                            if(s3Client.putObject(new PutObjectRequest(BUCKET_NAME,strFolderName, "")) != null){
                                String str1 = String.valueOf(Email+"/Emails/");
                                s3Client.putObject(new PutObjectRequest(BUCKET_NAME,str1, ""));

                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,e);
                        }

                    }else{
                        boolean flag2 = false;
                        try {
                            s3Client.getObjectMetadata(BUCKET_NAME, Email+"/Emails/");
                            flag2 = true;
                        }catch (Exception e){
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,e);
                            flag2 = false;
                        }

                        if(!flag2){
                            String strFolderName = String.valueOf(Email+"/Emails/");
                            s3Client.putObject(new PutObjectRequest(BUCKET_NAME,strFolderName, ""));
                        }
                    }
                    TransferManager tm = new TransferManager(s3Client);
                    Upload upload = tm.upload(BUCKET_NAME, strFolderPath+gxkFile.getName(), gxkFile);
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Uploading file: "+gxkFile.getName());
                    while (upload.isDone() == false) {

                    }
                    // Only a completed transfer deletes the local file and its pending row
                    // (progress events arrive on another thread, after isDone). Otherwise both
                    // stay on disk and in the database.
                    if(upload.getState() == Transfer.TransferState.Completed){
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING+" File upload done, deleting file: "+gxkFile.getName());
                        gxkFile.delete();
                        objAwsFilesToUploadDao.delete(objAwsFilesToUpload);
                    }

                } catch (AmazonClientException ex) {
                    this.myEx = ex;
                    ex.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,ex);
                }

            }
            else if(strStroreGSSFiles.contentEquals("appliance")) {
                KSecure objKSecure = new KSecure(ActivityAuthentication.mContext);
                AppliancePublicKeyRef = objSelectedUser.getPrivateGssKeyValueRef();
                // Uploads to the appliance with the identity's key reference and the geofence
                // flag. A response of "5" retries once when loadSecuredIdentities returns nothing
                // for the address; the retry's response is not checked, so the response stays "5".
                String response = objKSecure.fnUploadGXKToLocalStorage(gxkFile.getAbsolutePath(), Email, ActivityEmailComposer.this.getApplicationContext(), AppliancePublicKeyRef, geofence);
                response = (response == null) ? "" : response;
                if(response.equals("5")){
                    GXKFileHandler objGXKFileHandler = new GXKFileHandler(ActivityAuthentication.mContext);
                    String strPath = objGXKFileHandler.getServicePoint();
                    if(objGXKFileHandler.loadSecuredIdentities(Email, strPath).isEmpty()){
                        AppliancePublicKeyRef = objSelectedUser.getPrivateGssKeyValueRef();
                        objKSecure.fnUploadGXKToLocalStorage(gxkFile.getAbsolutePath(), Email, ActivityEmailComposer.this.getApplicationContext(), AppliancePublicKeyRef, geofence);
                    }
                }
                // Only "success" deletes the local file; any other response records a pending
                // appliance upload with KSecure.strPendFilePath.
                if(response.equals("success")){
                    gxkFile.delete();
                }else{
                    TelnobexDataSource objTelnobexDataSource = new TelnobexDataSource(ActivityEmailComposer.this);

                    objTelnobexDataSource.fnDbInsertPendingAppliance(Email, KSecure.strPendFilePath, AppliancePublicKeyRef);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
        }
    }

}
