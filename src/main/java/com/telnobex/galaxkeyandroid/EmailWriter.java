/*
 * Composes a secured email and hands it off for securing and sending. onCreate fills the sender,
 * recipients, subject and body from intent extras (reply, reply-all or forward) or from a saved
 * draft. Sending is staged through callbacks: validateAllEmails, an optional forward-permission
 * check (CheckRMSRequestTask, then the RMS callbacks), fnCheckAndSendEmail,
 * GetEmailStatusFragment, fnSecureAndSend and TelnobexSecureAndSendFragment. When the fragment
 * reports a created file, the warning callbacks lead to fnCreateIntentAndSend, which builds an
 * ACTION_SEND intent for a mail app. The address lists, attachment names and flags such as
 * bShouldSign and bShouldNotify are shared state filled by earlier stages and read by later ones.
 * Drafts are stored per app.mLastLoginId, with their files in dataDir/AttachmentsForDraft.
 */
package com.telnobex.galaxkeyandroid;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.calrovia.afiledialog.FileChooserDialog;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUpload;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUploadDao;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.NotifySenderList.GXKEmailStatusAdapter;
import com.telnobex.galaxkeyandroid.Sqlite.Draft;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import telnobex.GXK;
import telnobex.GXKEmailStatus;
import telnobex.TelnobexUser;
import telnobex.KIdentity;
import telnobex.KSecure;
import telnobex.LoggerTelnobex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.kobjects.base64.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every interface here is a callback target: fragment and task results come back through these
 * methods on the UI thread. Each handler first removes the finished fragment by its tag, so a
 * later attempt can add a fresh one.
 */
public class EmailWriter extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks, MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter, ListdialogFragment.ListCallBacks, View.OnClickListener, SendRMSRequestTask.RequestPermissionCallbacks, CheckRMSRequestTask.CheckRequestCallbacks {

    //Flag Constants
    static int UPDATE_CREDENTIALS = 4;

    /**
     * Holds the permission-request form built by ShowRMS when it is called with a null message.
     * onRMSSuccess dismisses it once a request has gone out. Each new form replaces the reference,
     * so only the latest form is dismissed.
     */
    AlertDialog alertDialog;


    /**
     * Static list of addresses chosen for read notification, shared by every instance of this
     * screen. This class only reads and clears it: a non-empty list turns the notify link red,
     * marks entries in onGettingEmailStatus, and is cleared by fnDeleteDraft and at the end of
     * fnCreateIntentAndSend.
     */
    public static ArrayList<String> objNotifySet = new ArrayList<String>();

    /**
     * Notify link inside the more-options dialog. It is looked up again each time that dialog is
     * built, so it always points at the current dialog's view.
     */
    TextView mtextViewNotify;
    /**
     * Sign checkbox inside the more-options dialog, re-fetched with each new dialog. Its listener
     * writes bShouldSign.
     */
    CheckBox mCheckBox;
    //Internal references
    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO;
    /**
     * CC field. Its text is split by fnCheckAndSendEmail and validated by validateAllEmails.
     * Contacts are picked for it through request code 102.
     */
    MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC;
    EditText mEditTextFrom;
    EditText mEditTextSubject;
    EditText mEditTextEmailBody;

    //Flag constants
    static int SELECT_FROM = 0;
    static int NOTIFICATION = 2;
    static int CHOOSE_ATTACHMENTS = 5;

    //Debug strings
    static String DEBUG_STRING = "EmailWriter";

    /**
     * Chooses what a tap on an attachment name does in listDialogSelectedItemIs: true deletes the
     * file, false opens it. It is set by the remove and view menu choices and kept across
     * recreation in the saved state.
     */
    boolean mBRemoveAttachment = false;
    /**
     * Suggestion adapter over app.mListEmailContacts, used only by the recipients field of the
     * permission-request form.
     */
    ArrayAdapter<String> adapter = null;
    /**
     * TO recipients after splitting and removing duplicates. fnCheckAndSendEmail rebuilds this
     * list on every send attempt; fnSecureAndSend and fnCreateIntentAndSend then read it, so it
     * must run before them.
     */
    ArrayList<String> mListToAdressess = new ArrayList<String>();
    /**
     * CC recipients with duplicates removed, and without any address already present in the TO
     * list. It is rebuilt together with the TO list.
     */
    ArrayList<String> mListCCAdressess = new ArrayList<String>();
    /**
     * Names of inline images found while the body HTML is parsed. getDrawable appends to it, and
     * fnSecureAndSend empties it just before re-parsing, so only images in the current body are
     * sent.
     */
    ArrayList<String> mListInlineAttachments = new ArrayList<String>();
    /**
     * Attachment file names, not full paths, resolved against dataDir/AttachmentsForDraft. Filled
     * from the "Attachments" extra, a draft string or the file chooser; saved and restored in the
     * instance state.
     */
    ArrayList<String> mArrAttachments = new ArrayList<String>();

    /**
     * Email address of the identity selected when this screen was created. onResume closes the
     * screen if the selected identity has changed since then.
     */
    String lastLoginUser = null;
    /**
     * Subject and sent time of the original message. Both are passed to SendRMSRequestTask;
     * mailSenton is also written into a saved draft.
     */
    String mailSubject = "";
    String mailSenton = "";

    /**
     * Path of the secured file and the body text reported by onGxkFileCreatedForNonGmsEmail.
     * onOkay, onHideMessage and fnCreateIntentAndSend read them, so they must be set before any of
     * those run.
     */
    String strGxkFilepath;
    String strBody;
    /**
     * True when the From address was not found among the device's mail accounts during
     * fnCheckAndSendEmail. fnCreateIntentAndSend then shows an app chooser instead of picking a
     * mail app itself.
     */
    boolean m_bNotConfiguredMailApp = false;
    /**
     * Set to true only by the notify link in the more-options dialog. In that case
     * onGettingEmailStatus shows the notification list instead of moving straight on to
     * fnSecureAndSend. Every plain send resets it to false.
     */
    boolean bShouldNotify = false;
    boolean bExceedsSize = false;
    /**
     * Set from the sign checkbox. It adds the identity's signing subject prefix and body text in
     * fnCreateIntentAndSend and is passed to the secure-and-send fragment.
     */
    boolean bShouldSign = false;
    /**
     * More-options dialog. onClick dismisses it, so onClick must only fire after this has been
     * created from the menu.
     */
    Dialog mobjDialogMoreOptions = null;
    /**
     * Forward permission value from the "ForwardPermission" extra or a draft's BRF. When
     * forwarding, the values 1 and 3 route Send through the permission check; any other value
     * sends directly.
     */
    int RMS_Auth = 0;

    /**
     * Sender of the original message, used as a key when looking up and creating permission
     * requests.
     */
    String originalSender = "";
    /**
     * The "ForwordReplyReplyAll" extra, which defaults to 0 when it is missing. onCreate treats 0
     * as reply, 1 as reply-all and 2 as forward; only 2 can lead to the permission check on Send.
     */
    int mailEditFor = 0;

    /**
     * Tells the permission-check callbacks whether to carry on to sending. A check started from
     * the Send button sets it to 1; the refresh after a request is sent sets it to 0, so that
     * refresh only stores the results.
     */
    int reqCheck = 0;
    /**
     * Analytics tracker taken from AnalyticsApplication in onCreate and used for screen and button
     * events.
     */
    private Tracker mTracker;

    /**
     * Kept so that a later connectivity change can dismiss the no-connection bar shown earlier.
     */
    Snackbar snackbar;
    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while this screen is
     * in front.
     */
    private BroadcastReceiver mConnReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // A status of 0 shows an indefinite bar; any other status hides the bar if one
                    // exists.
                    if (NetworkConnection.getConnectivityStatus((EmailWriter.this)) == 0) {
                        LinearLayout view = (LinearLayout) findViewById(R.id.parentLayout);
                        // A new bar is made on every no-connection broadcast and replaces the
                        // stored reference, so only the latest one can be dismissed later.
                        snackbar =
                                Snackbar.make(view, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
                        //Fetching and editing the text on snackbar
                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection, 0, 0);
                        snackbar.show();
                    } else {
                        if (snackbar != null) {
                            snackbar.dismiss();
                        }
                    }
                }
            };

    /**
     * The whole body runs inside one try block. Any exception is logged and the screen stays with
     * whatever fields were already filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setContentView(R.layout.activity_email_writer);
            try {
                // Wrapped in its own try so that a launch without extras, where getExtras()
                // returns null, leaves RMS_Auth and mailEditFor at 0 and originalSender at ""
                // instead of aborting onCreate.
                RMS_Auth = getIntent().getExtras().getInt("ForwardPermission");
                originalSender = getIntent().getExtras().getString("originalSender");
                mailEditFor = getIntent().getExtras().getInt("ForwordReplyReplyAll");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Empties the external TelnobexTempFiles folder, where fnCreateIntentAndSend copies
            // outgoing files. Files one level down are deleted before their folder because
            // File.delete only removes empty directories.
            File dir = new File(android.os.Environment.getExternalStorageDirectory().toString() + "/TelnobexTempFiles");
            String[] children = dir.list();
            if (children != null) {
                for (int nNoOfFiles = children.length, i = 0; i < nNoOfFiles; i++) {
                    File file = new File(dir, children[i]);
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            File[] fileNames = file.listFiles();
                            for (File tempFile : fileNames) {
                                tempFile.delete();
                            }
                        }
                        file.delete();
                    }
                }
            }


            setTitle(getResources().getString(R.string.title_activity_email_writer));
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            //Save who is logged in

            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            // Remembers who was selected at creation; onResume compares the current selection with
            // this value.
            KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
            lastLoginUser = objSelectedUser.getEmailId();


            //Get Handles
            mEditTextFrom = (EditText) findViewById(R.id.from);

            // The From field defaults to the selected identity. A draft or a later pick through
            // SELECT_FROM can replace it.
            mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId());
            mMultiAutoCompletTextViewTO = (MultiAutoCompleteTextView) findViewById(R.id.To);
            mMultiAutoCompleteTextViewCC = (MultiAutoCompleteTextView) findViewById(R.id.CC);
            mEditTextSubject = (EditText) findViewById(R.id.subject);

            // Title text change listener
            mEditTextSubject.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        setTitle(s);
                    } else {
                        setTitle(getString(R.string.title_activity_email_writer));
                    }

                }
            });

            mEditTextEmailBody = (EditText) findViewById(R.id.messageField);
            mEditTextEmailBody.setHint(getString(R.string.compose_mail));
            // Every touch on From is consumed (the handler returns true), so the keyboard never
            // opens. Lifting the finger opens ListViewEmailSelection, whose result comes back in
            // onActivityResult under SELECT_FROM.
            mEditTextFrom.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent arg1) {

                    if (arg1.getAction() == MotionEvent.ACTION_UP) {
                        int id = view.getId();
                        if (id == R.id.from) {
                            Intent emailSelection = new Intent(EmailWriter.this, ListViewEmailSelection.class);
                            startActivityForResult(emailSelection, SELECT_FROM);
                        }
                    }
                    return true;
                }
            });

            //Mark the field when a later comma separated entry has no '@'
            mMultiAutoCompletTextViewTO.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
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

                    if (bContainsInvalidEmail) {
                        mMultiAutoCompletTextViewTO.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    } else {
                        mMultiAutoCompletTextViewTO.setError(null);
                    }

                }
            });

            // A tap whose x position falls within the width of the right-hand compound drawable
            // opens Contacts with the current text, under request code 101. Index 2 is the right
            // drawable in getCompoundDrawables order. Other touches return false, so normal
            // editing goes on.
            mMultiAutoCompletTextViewTO.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean bReturn = false;
                    int DRAWABLE_RIGHT = 2;

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getRawX() >= mMultiAutoCompletTextViewTO.getRight() - mMultiAutoCompletTextViewTO.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()) {
                            startActivityForResult(new Intent(EmailWriter.this, Contacts.class).putExtra("emails", mMultiAutoCompletTextViewTO.getText().toString().trim()), 101);
                            bReturn = true;
                        }
                    }
                    return bReturn;
                }
            });

            mMultiAutoCompleteTextViewCC.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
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

                    if (bContainsInvalidEmail) {
                        mMultiAutoCompleteTextViewCC.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    } else {
                        mMultiAutoCompleteTextViewCC.setError(null);
                    }

                }
            });

            mMultiAutoCompleteTextViewCC.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean bReturn = false;
                    int DRAWABLE_RIGHT = 2;

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Same contact picker for CC, using request code 102 so that
                        // onActivityResult writes the result back into CC.
                        if (event.getRawX() >= mMultiAutoCompleteTextViewCC.getRight() - mMultiAutoCompleteTextViewCC.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()) {
                            startActivityForResult(new Intent(EmailWriter.this, Contacts.class).putExtra("emails", mMultiAutoCompleteTextViewCC.getText().toString().trim()), 102);
                            bReturn = true;
                        }
                    }
                    return bReturn;
                }
            });

            //Fetch calling intent
            Bundle bundle = getIntent().getExtras();
            // Extras mean the screen was opened from an existing message. If a draft exists for
            // this login, the user is asked first, and onYes or onNo fill the fields; otherwise
            // the fields are filled from the extras right away.
            if (bundle != null) {
                Draft draft = null;
                TelnobexDataSource source = new TelnobexDataSource(this);
                //Perform DB Operations
                if (source != null) {
                    source.open();
                    draft = source.getDraft(app.mLastLoginId);
                    if (draft != null) {
                        //Ask whether the existing draft should be loaded
                        if (draft.getLoggedinUserId().equals(app.mLastLoginId)) {
                            MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(true, getString(R.string.existing_draft_action_message));
                            dlgFragment.show(getFragmentManager(), "dialog");
                        }
                    }
                }
                // Without a pending draft prompt, this fills the fields from the extras the same
                // way onNo does after the user declines the draft.
                if (draft == null) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Fetching bundle resources");
                    mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId());

                    String[] tempAray = bundle.getStringArray("Attachments");
                    if (tempAray != null) {
                        for (String strAttachment : tempAray) {
                            mArrAttachments.add(strAttachment);
                        }
                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": No attachments for forward");
                    }
                    // Reply: TO becomes the original sender, and "RE:" is prefixed unless already
                    // present. For example "Hi" becomes "RE:Hi" and "RE:Hi" stays. The check is
                    // case-sensitive, so "Re:Hi" becomes "RE:Re:Hi".
                    if (bundle.getInt("ForwordReplyReplyAll") == 0) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are replying ");
                        mMultiAutoCompletTextViewTO.setText(bundle.getString("From"));
                        String strSubject = bundle.getString("Subject");
                        if (!strSubject.startsWith("RE:")) {
                            mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                        } else {
                            mEditTextSubject.setText(bundle.getString("Subject"));
                        }
                    }
                    // Reply-all: TO holds only the original sender plus a comma; the original To
                    // and CC entries go to CC. The user's own address (compared ignoring case) and
                    // entries of one character or less are dropped. Example: From a@x, To "me@y,
                    // b@z", CC "c@w" gives TO "a@x," and CC "b@z,c@w,".
                    if (bundle.getInt("ForwordReplyReplyAll") == 1) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are replying to ALL");
                        StringBuilder strToList = new StringBuilder("");
                        strToList.append(bundle.getString("From"));
                        strToList.append(",");
                        String[] arrCC = bundle.getString("CC").split(",");
                        StringBuilder strCCList = new StringBuilder("");
                        String[] arrToList = bundle.getString("To").split(",");
                        for (String string2 : arrToList) {
                            string2 = string2.trim();
                            if (!string2.equalsIgnoreCase(app.mCurrentSelectedIdentity.getEmailId().trim())) {
                                if (string2.length() > 1)//Just in case something weird has got inserted in.
                                {
                                    strCCList.append(string2);
                                    strCCList.append(",");
                                }
                            }
                        }
                        if (arrCC != null) {
                            if (arrCC.length > 0) {
                                for (String stringCC : arrCC) {
                                    stringCC = stringCC.trim();
                                    if (!stringCC.equalsIgnoreCase(app.mCurrentSelectedIdentity.getEmailId().trim())) {
                                        if (stringCC.length() > 1)//Just in case something weird has got inserted in.
                                        {
                                            strCCList.append(stringCC);
                                            strCCList.append(",");
                                        }
                                    }
                                }
                            }
                        }
                        mMultiAutoCompletTextViewTO.setText(strToList);
                        mMultiAutoCompleteTextViewCC.setText(strCCList);
                        String strSubject = bundle.getString("Subject");
                        if (!strSubject.startsWith("RE:")) {
                            mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                        } else {
                            mEditTextSubject.setText(bundle.getString("Subject"));
                        }
                    }
                    // Forward: only the subject changes here, prefixed "FW:" unless it already
                    // starts with it. The recipients stay empty.
                    if (bundle.getInt("ForwordReplyReplyAll") == 2) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are forwarding");
                        String strSubject = bundle.getString("Subject");
                        if (!strSubject.startsWith("FW:")) {
                            mEditTextSubject.setText("FW:" + bundle.getString("Subject"));
                        } else {
                            mEditTextSubject.setText(bundle.getString("Subject"));
                        }
                    }
                    // Builds the quoted header placed under the new text: a blank padded line, a
                    // dashed separator, then From, Sent, To and, when present, CC lines. The
                    // Subject line is added below in each body branch.
                    StringBuilder strBodyText = new StringBuilder();
                    strBodyText.append("                                        \n");
                    strBodyText.append("\n--------------------------------------\n");
                    strBodyText.append(getString(R.string.from) + bundle.getString("From") + "\n");
                    strBodyText.append(getString(R.string.sent) + bundle.getString("Sent") + "\n");
                    strBodyText.append(getString(R.string.to) + bundle.getString("To") + "\n");
                    // Kept for the permission request and for a saved draft.
                    mailSenton = bundle.getString("Sent").toString();
                    if (bundle.getString("CC") != null) {
                        strBodyText.append(getString(R.string.cc) + bundle.getString("CC") + "\n");
                    }
                    // The HtmlBody extra only acts as a switch. The HTML itself is read from
                    // AttachmentsForDraft/telnobex.html, stripped of comments (the (?s) flag lets
                    // a comment span lines), and parsed with this activity as the ImageGetter, so
                    // inline images load through getDrawable.
                    if (bundle.getString("HtmlBody") != null) {
                        if (bundle.getString("HtmlBody").length() > 0) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting Html Body");
                            String htmlBody = app.readFromFile(((getApplicationInfo().dataDir) + "/AttachmentsForDraft/telnobex.html"));
                            htmlBody = htmlBody.replaceAll("(?s)<!--.*?-->", "");
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Setting html body to text field body");
                            mEditTextEmailBody.setText(Html.fromHtml(htmlBody, this, null));
                            strBodyText.append(getString(R.string.subject) + bundle.getString("Subject") + "\n");
                            mailSubject = bundle.getString("Subject").toString();
                            Editable editable = mEditTextEmailBody.getText();
                            // The quoted header is inserted at the current selection start of the
                            // parsed HTML text rather than replacing it.
                            editable.insert(mEditTextEmailBody.getSelectionStart(), strBodyText);
                        } else {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Don't have html Body");
                            // Plain-text case: the Subject line and then the original body are
                            // appended after the header, and the whole block becomes the body.
                            strBodyText.append(getString(R.string.subject) + bundle.getString("Subject") + "\n" + bundle.getString("Body"));
                            mEditTextEmailBody.setText(strBodyText);
                        }
                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Don't have html Body");
                        strBodyText.append(getString(R.string.subject) + bundle.getString("Subject") + "\n" + bundle.getString("Body"));
                        mEditTextEmailBody.setText(strBodyText);
                    }

                    // Puts the cursor at position 0, at the padded blank line above the quoted
                    // block.
                    mEditTextEmailBody.requestFocus();
                    mEditTextEmailBody.setSelection(0);
                }
            } else {

                // Without extras, a draft for the current login is loaded directly, with no
                // prompt.
                TelnobexDataSource source = new TelnobexDataSource(this);
                //Perform DB Operations
                if (source != null) {
                    source.open();
                    Draft draft = source.getDraft(app.mLastLoginId);
                    if (draft != null) {
                        //Load the saved draft of the logged in user
                        if (draft.getLoggedinUserId().equals(app.mLastLoginId)) {
                            mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId().toString());
                            mMultiAutoCompletTextViewTO.setText(draft.getTo());
                            mMultiAutoCompleteTextViewCC.setText(draft.getCC());
                            mEditTextSubject.setText(draft.getSubject());
                            mEditTextEmailBody.setText(Html.fromHtml(draft.getMessage(), this, null));
                            String strAttachment = draft.getAttachments();
                            if (strAttachment != null) {
                                if (strAttachment.length() > 0) {
                                    // Draft attachments are stored as one string joined by
                                    // "<#-SEP#->". For example "a.pdf<#-SEP#->b.png" becomes
                                    // [a.pdf, b.png]. The current list is replaced only when the
                                    // split yields at least one entry.
                                    String[] arrTemp = strAttachment.split("<#-SEP#->");
                                    ArrayList<String> listAttachment = new ArrayList<String>();
                                    for (String s : arrTemp) {
                                        listAttachment.add(s.trim());
                                    }
                                    if (listAttachment.size() > 0) {
                                        mArrAttachments = listAttachment;
                                    }
                                }
                            }
                        }
                    }
                    source.close();
                }
            }
            // Keeps app.mCurrentSelectedIdentity in step with the From text, compared ignoring
            // case. If no identity matches, the selection is left unchanged.
            for (KIdentity objITem : app.mObjGxk.getIdentities()) {
                if (objITem.getEmailId().compareToIgnoreCase(mEditTextFrom.getText().toString()) == 0) {
                    app.mCurrentSelectedIdentity = objITem;
                    break;
                }
            }
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * The menu only works while a password is cached or the identity's client login timeout is 0.
     * Otherwise the current text is saved as a draft, the app state is reset, and
     * AuthenticationMailwriter opens with the UPDATE_CREDENTIALS extra.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
        if ((app.fnGetLastPasswordUsed().length() > 0) || (app.mCurrentSelectedIdentity.getLoginTimeoutOnClients() == 0)) {
            try {
                switch (item.getItemId()) {
                    case R.id.action_send:


                        // Nothing is sent unless every address field passes. validateAllEmails
                        // also rewrites the fields without spaces and sets error marks on them.
                        if (validateAllEmails(mEditTextFrom, mMultiAutoCompletTextViewTO, mMultiAutoCompleteTextViewCC)) {
                            GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
                            // Only a forward (mailEditFor 2) whose RMS_Auth is 1 or 3 waits for
                            // the permission check; the send then continues, or not, from
                            // onRMSCheckSuccess or onRMSCheckError. Without a connection nothing
                            // is started.
                            switch (mailEditFor) {
                                case 2:

                                    if (RMS_Auth == 1 || RMS_Auth == 3) {
                                        if (NetworkConnection.getConnection(this, true)) {
                                            reqCheck = 1;

                                            // From API 11 on, plain execute runs tasks one at a
                                            // time on a shared serial executor, so the thread pool
                                            // is chosen explicitly; older versions fall back to
                                            // execute.
                                            if (Build.VERSION.SDK_INT >= 11) {
                                                new CheckRMSRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXKID(), null, GXK.gxkOwnerid, objSelectedUser.getEmailId());
                                            } else {
                                                new CheckRMSRequestTask(this).execute(myGxk.getGXKID(), null, GXK.gxkOwnerid, objSelectedUser.getEmailId());
                                            }
                                        }
                                    } else {
                                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail ");
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("UI")
                                                .setAction("buttonpress")
                                                .setLabel("Send Secured Mail")
                                                .build());
                                        // Sets the local analytics dispatch period to 1 second so
                                        // the event is sent almost at once.
                                        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);
                                        // Cleared so that onGettingEmailStatus goes straight to
                                        // fnSecureAndSend instead of showing the notification
                                        // list.
                                        bShouldNotify = false;
                                        fnCheckAndSendEmail();
                                    }
                                    break;
                                default:
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail ");
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("UI")
                                            .setAction("buttonpress")
                                            .setLabel("Send Secured Mail")
                                            .build());
                                    GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);
                                    bShouldNotify = false;
                                    fnCheckAndSendEmail();
                                    break;
                            }

                        }
                        ret = true;
                        break;
                    // Cancel only consumes the click.
                    case R.id.action_cancel:
                        ret = true;
                        break;

                    // The attachment dialog offers view, add and remove when attachments exist,
                    // and only add otherwise. The choice comes back through
                    // listDialogSelectedItemIs, matched by its display text.
                    case R.id.action_attachment:
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UI")
                                .setAction("buttonpress")
                                .setLabel("Add Attachment")
                                .build());
                        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);
                        ret = true;
                        String[] arrTemp;
                        if (mArrAttachments.size() > 0) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Attachment exists");
                            arrTemp = new String[]{getString(R.string.view_attach), getString(R.string.add_attach), getString(R.string.remove_attach)};
                        } else {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": No Attachment exists. Adding new");
                            arrTemp = new String[]{getString(R.string.add_attach)};
                        }
                        ListdialogFragment dlgFragment = ListdialogFragment.newInstance(arrTemp, getString(R.string.attachments), true);
                        dlgFragment.show(getFragmentManager(), "dialog1");
                        break;
                    // The more-options dialog is gated by the static license flags on KSecure.
                    // When both signing and notification are off, only an information dialog is
                    // shown.
                    case R.id.action_more_options:

                        try {
                            boolean m3_AuthMode = false;
                            boolean m7_AuthMode = false;


                            m3_AuthMode = KSecure.bAllowDigitalSign;
                            m7_AuthMode = KSecure.bAllowNotification;

                            if (m3_AuthMode == false && m7_AuthMode == false) {
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Digital Sign status under licensing model is- " + m3_AuthMode);
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notify status under licensing model is- " + m7_AuthMode);

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getResources().getString(R.string.lbl_d_title)).setMessage(getResources().getString(R.string.lbl_dMsgDSignNotifyBlock))
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {


                                            }
                                        }).setIcon(R.drawable.ic_launcher).show();


                                ret = true;
                            } else {


                                // A custom untitled dialog; doKeepDialog stretches its window to
                                // the full screen width.
                                mobjDialogMoreOptions = new Dialog(this);
                                mobjDialogMoreOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                mobjDialogMoreOptions.setContentView(R.layout.layout_more_options_menu);

                                EmailWriter.doKeepDialog(mobjDialogMoreOptions);
                                mobjDialogMoreOptions.show();

                                // The sign label starts red when signing was already switched on
                                // in an earlier visit to this dialog.
                                if (bShouldSign) {
                                    CheckBox cb = (CheckBox) mobjDialogMoreOptions.findViewById(R.id.checkBoxSign);
                                    cb.setTextColor(ContextCompat.getColor(this, R.color.telnobex_red));
                                }


                                mtextViewNotify = (TextView) mobjDialogMoreOptions.findViewById(R.id.textViewNotify);
                                mCheckBox = (CheckBox) mobjDialogMoreOptions.findViewById(R.id.checkBoxSign);

                                // The notify link appears only when both the license and the
                                // identity allow notification. Its clicks go to this activity's
                                // onClick. A non-empty objNotifySet shows it red with a red icon.
                                if (m7_AuthMode) {
                                    if ((app.mCurrentSelectedIdentity != null) && app.mCurrentSelectedIdentity.getAllowNotification()) {
                                        mtextViewNotify.setVisibility(View.VISIBLE);
                                        mtextViewNotify.setOnClickListener(this);
                                        if (objNotifySet.size() > 0) {
                                            mTracker.send(new HitBuilders.EventBuilder()
                                                    .setCategory("UI")
                                                    .setAction("buttonpress")
                                                    .setLabel("Notification enabled")
                                                    .build());
                                            GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);
                                            mtextViewNotify.setTextColor(ContextCompat.getColor(this, R.color.telnobex_red));
                                            mtextViewNotify.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.ic_notifications_red_24dp), null, null, null);
                                        }
                                    } else {
                                        mtextViewNotify.setVisibility(View.GONE);
                                    }
                                } else {
                                    mtextViewNotify.setVisibility(View.GONE);
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notify status under licensing model is- " + m7_AuthMode);
                                }

                                // The checkbox is made visible when the identity's signing flag is
                                // set; otherwise it keeps the visibility given by the layout. A
                                // listener is attached only when it ends up visible.
                                if (m3_AuthMode) {

                                    if (app.mCurrentSelectedIdentity.getShould_Digitally_Sign()) {

                                        mCheckBox.setVisibility(View.VISIBLE);
                                    }

                                    if (mCheckBox.getVisibility() == View.VISIBLE) {
                                        mCheckBox.setChecked(bShouldSign);

                                        // Each toggle writes bShouldSign at once and colours the
                                        // label red when checked or black when cleared.
                                        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                bShouldSign = isChecked;
                                                if (isChecked) {
                                                    mTracker.send(new HitBuilders.EventBuilder()
                                                            .setCategory("UI")
                                                            .setAction("buttonpress")
                                                            .setLabel("Email digitally signed")
                                                            .build());
                                                    GoogleAnalytics.getInstance(EmailWriter.this).setLocalDispatchPeriod(1);
                                                    buttonView.setTextColor(ContextCompat.getColor(EmailWriter.this, R.color.telnobex_red));
                                                } else {
                                                    buttonView.setTextColor(Color.BLACK);
                                                }
                                            }
                                        });
                                    }

                                } else {

                                    mCheckBox.setVisibility(View.GONE);
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Digital Sign status under licensing model is- " + m3_AuthMode);
                                }


                                ret = true;
                            }
                            break;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
                            ret = true;
                            break;
                        }
                    // The up arrow offers delete or save draft, the same as the back key. Leaving
                    // the screen goes through one of those choices.
                    case android.R.id.home:
                        try {
                            String[] arrDraftOptions = {getString(R.string.delete_draft), getString(R.string.save_draft)};
                            ListdialogFragment dlgFragment1 = ListdialogFragment.newInstance(arrDraftOptions, getString(R.string.draft_options), true);
                            dlgFragment1.show(getFragmentManager(), "dialog1");

                            ret = true;
                            break;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
                            ret = true;
                            break;
                        }
                    default:
                        ret = super.onOptionsItemSelected(item);
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
                ret = true;
            }
        } else {
            // Saves the draft before fnReset so that nothing typed is lost when the user is sent
            // to log in again.
            fnSaveDraft();
            app.fnReset();
            Intent goto_main = new Intent(EmailWriter.this, AuthenticationMailwriter.class);
            goto_main.putExtra("ShowEmailWriter", UPDATE_CREDENTIALS);
            startActivity(goto_main);
            ret = true;
        }
        return ret;
    }

    /**
     * Shows one of three permission dialogs. If message is set, btn "YesNo" gives Yes and No
     * buttons and btn "OK" gives a single OK button. If message is null, a request form opens, and
     * btn is not checked. The session test uses the password and timeout read when the dialog was
     * built, not when a button is pressed.
     */
    public void ShowRMS(String title, String message, final boolean sendForReq, final String btn) {
        TelnobexApp app = (TelnobexApp) getApplicationContext();
        final KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
        final String strLastPasswordUsed = app.fnGetLastPasswordUsed();
        final int nLoginTimeOut = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setCancelable(false);
        if (message != null) {
            builder.setMessage(message);
            if (btn.equals("YesNo")) {
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes reopens this method with a null message to show the request
                                // form, but only when sendForReq is true and the session is still
                                // open; an expired session goes to login instead.
                                if ((strLastPasswordUsed.length() > 0) || (nLoginTimeOut == 0)) {
                                    if (sendForReq) {
                                        ShowRMS(getString(R.string.permission_request_popup_title), null, true,"SendCancelClear");
                                    }
                                } else {
                                    Intent goto_main = new Intent(EmailWriter.this, AuthenticationMailwriter.class);
                                    goto_main.putExtra("ShowEmailWriter", UPDATE_CREDENTIALS);
                                    startActivity(goto_main);
                                }
                            }
                        }
                ).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ((strLastPasswordUsed.length() > 0) || (nLoginTimeOut == 0)) {

                        } else {
                            Intent goto_main = new Intent(EmailWriter.this, AuthenticationMailwriter.class);
                            goto_main.putExtra("ShowEmailWriter", UPDATE_CREDENTIALS);
                            startActivity(goto_main);
                        }
                    }
                }).setIcon(R.drawable.ic_launcher).show();

            } else if (btn.equals("OK")) {
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ((strLastPasswordUsed.length() > 0) || (nLoginTimeOut == 0)) {

                        } else {
                            Intent goto_main = new Intent(EmailWriter.this, AuthenticationMailwriter.class);
                            goto_main.putExtra("ShowEmailWriter", UPDATE_CREDENTIALS);
                            startActivity(goto_main);
                        }
                    }
                }).setIcon(R.drawable.ic_launcher).show();
            }
        } else {
            // The recipients box starts with TO and CC joined by a single comma. For example TO
            // "a@x," and CC "b@y" give "a@x,b@y", TO "a@x" gives the same, and an empty TO gives
            // just "b@y".
            LayoutInflater layoutInflater
                    = (LayoutInflater) getSystemService(EmailWriter.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.dialog_request_permission, null, false);
            final MultiAutoCompleteTextView edt_recipients = (MultiAutoCompleteTextView) view.findViewById(R.id.edt_recipients);
            final EditText edt_reason = (EditText) view.findViewById(R.id.edt_reason);
            String recps = mMultiAutoCompletTextViewTO.getText().toString().trim();
            if (recps.length() == 0 || recps.charAt(recps.length() - 1) == ',') {
                recps += mMultiAutoCompleteTextViewCC.getText().toString().trim();
            } else {
                recps += "," + mMultiAutoCompleteTextViewCC.getText().toString().trim();
            }
            edt_recipients.setText(recps);
            // Offers contact suggestions; the comma tokenizer lets each comma-separated part
            // autocomplete on its own.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, app.mListEmailContacts);
            edt_recipients.setAdapter(adapter);
            edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            edt_recipients.setAdapter(adapter);
            edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
            edt_recipients.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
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

                    if (bContainsInvalidEmail) {
                        edt_recipients.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    } else {
                        edt_recipients.setError(null);
                    }

                }
            });
            TelnobexDataSource source = new TelnobexDataSource(this);
            builder.setView(view);
            // The buttons get null listeners here. The real handlers are attached to the button
            // views after show(), where AlertDialog no longer closes itself on click, so a failed
            // validation keeps the form open.
            builder.setPositiveButton(getString(R.string.lbl_d_send), null);
            builder.setNegativeButton(getString(R.string.lbl_d_cancel), null);
            builder.setNeutralButton(getString(R.string.lbl_d_clear), null);

            alertDialog = builder.create();

            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.show();
            // getButton only returns the buttons after show() has created them, so this code must
            // stay after the show call.
            final Button positiveButton = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            positiveButtonLL.weight = 10;
            positiveButton.setLayoutParams(positiveButtonLL);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an open session, Send checks the form and then the local request table.
                    // A stored REQUESTED status only shows a notice. DENIED, or no stored status,
                    // sends a new request when online. An existing permission is reported instead.
                    if ((strLastPasswordUsed.length() > 0) || (nLoginTimeOut == 0)) {

                        GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
                        TelnobexApp applicationContext = ((TelnobexApp) getApplicationContext());
                        TelnobexDataSource dataSource = new TelnobexDataSource(EmailWriter.this);
                        if (validate(edt_recipients, edt_reason)) {
                            String emails = edt_recipients.getText().toString().trim();
                            Bundle bundle = dataSource.CheckRMSStatus(myGxk.getGXKID(), objSelectedUser.getEmailId(), emails, originalSender);
                            if (!bundle.getBoolean("perm")) {
                                // CheckRMSStatus reports a missing status as the text "null", so
                                // this string comparison is what tells "no earlier request" apart
                                // from a real status.
                                if (!bundle.getString("p_Status").toString().equals("null")) {
                                    if (bundle.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                                        ShowRMS("Request Status", "You are already requested for this recipients.", false,"OK");
                                    } else if (bundle.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                                        if (NetworkConnection.getConnection(EmailWriter.this, true)) {
                                            if (Build.VERSION.SDK_INT >= 11) {
                                                new SendRMSRequestTask(EmailWriter.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXKID(), edt_recipients.getText().toString().trim(), objSelectedUser.getEmailId(), edt_reason.getText().toString().trim(), originalSender, mailSubject, mailSenton);
                                            } else {
                                                new SendRMSRequestTask(EmailWriter.this).execute(myGxk.getGXKID(), edt_recipients.getText().toString().trim(), objSelectedUser.getEmailId(), edt_reason.getText().toString().trim(), originalSender, mailSubject, mailSenton);
                                            }
                                        }
                                    }
                                } else {
                                    if (NetworkConnection.getConnection(EmailWriter.this, true)) {
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            new SendRMSRequestTask(EmailWriter.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXKID(), edt_recipients.getText().toString().trim(), objSelectedUser.getEmailId(), edt_reason.getText().toString().trim(), originalSender, mailSubject, mailSenton);
                                        } else {
                                            new SendRMSRequestTask(EmailWriter.this).execute(myGxk.getGXKID(), edt_recipients.getText().toString().trim(), objSelectedUser.getEmailId(), edt_reason.getText().toString().trim(), originalSender, mailSubject, mailSenton);
                                        }
                                    }
                                }
                            } else {
                                // A Spanned joined with "+" turns into plain text, so the message
                                // shows the addresses without bold markup.
                                ShowRMS("Request Status", "The " + Html.fromHtml("<b> " + emails + " </b>") + " have a permission to forward email.", false,"OK");
                            }

                        }
                    } else {
                        Intent goto_main = new Intent(EmailWriter.this, AuthenticationMailwriter.class);
                        goto_main.putExtra("ShowEmailWriter", UPDATE_CREDENTIALS);
                        startActivity(goto_main);
                    }
                }
            });


            Button negativeButton = alertDialog.getButton(Dialog.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
            negativeButtonLL.weight = 10;
            positiveButton.setLayoutParams(negativeButtonLL);

            // Cancel closes the form only while the session is open; otherwise it goes to the
            // login screen.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((strLastPasswordUsed.length() > 0) || (nLoginTimeOut == 0)) {
                        alertDialog.dismiss();
                    } else {
                        Intent goto_main = new Intent(EmailWriter.this, AuthenticationMailwriter.class);
                        goto_main.putExtra("ShowEmailWriter", UPDATE_CREDENTIALS);
                        startActivity(goto_main);
                    }
                }
            });

            Button clearButton = alertDialog.getButton(Dialog.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams clearButtonLL = (LinearLayout.LayoutParams) clearButton.getLayoutParams();
            clearButtonLL.weight = 10;
            positiveButton.setLayoutParams(clearButtonLL);
            // Clear empties and re-enables both inputs and leaves the form open.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((strLastPasswordUsed.length() > 0) || (nLoginTimeOut == 0)) {
                        edt_recipients.setText(null);
                        edt_recipients.setEnabled(true);
                        edt_reason.setText(null);
                        edt_reason.setEnabled(true);
                    } else {
                        Intent goto_main = new Intent(EmailWriter.this, AuthenticationMailwriter.class);
                        goto_main.putExtra("ShowEmailWriter", UPDATE_CREDENTIALS);
                        startActivity(goto_main);
                    }
                }
            });
        }
    }

    private boolean validate(MultiAutoCompleteTextView edt_recipients, EditText edt_reason) {
        boolean retVal = false;
        edt_recipients.setText(edt_recipients.getText().toString().trim());
        edt_reason.setText(edt_reason.getText().toString().trim());
        String strCcId = edt_recipients.getText().toString();
        String[] arrEmailId = strCcId.split(",");
        // Despite its name, the flag ends up true only when every entry matched.
        Boolean bContainsInvalidEmail = true;
        for (String strEmail : arrEmailId) {
            strEmail = strEmail.trim();
            if (!TextUtils.isEmpty(strEmail) && android.util.Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
                bContainsInvalidEmail = true;
            } else {
                bContainsInvalidEmail = false;
                break;
            }
        }
        edt_recipients.setText(edt_recipients.getText().toString().trim());
        if (edt_recipients.getText().toString().length() <= 0) {
            edt_recipients.setError(getString(R.string.error_field_required));
            retVal = false;
        } else {
            if (bContainsInvalidEmail) {
                edt_recipients.setError(null);
                edt_reason.setText(edt_reason.getText().toString().trim());
                if (edt_reason.getText().toString().length() <= 0) {
                    edt_reason.setError(getString(R.string.error_field_required));
                    retVal = false;
                } else {
                    retVal = true;
                    edt_reason.setError(null);
                }
            } else {
                retVal = false;
                edt_recipients.setError(getString(R.string.error_SomeEmailAddressInvalid));
            }
        }
        return retVal;
    }

    private boolean validateAllEmails(EditText mEditTextFrom, MultiAutoCompleteTextView mMultiAutoCompleteTextViewTO, MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC) {
        boolean retVal = false;
        Boolean bContainsInvalidEmail = false;
        mEditTextFrom.setText(mEditTextFrom.getText().toString().trim());
        mMultiAutoCompleteTextViewTO.setText(mMultiAutoCompleteTextViewTO.getText().toString().trim());
        mMultiAutoCompleteTextViewCC.setText(mMultiAutoCompleteTextViewCC.getText().toString().trim());

        mEditTextFrom.setText(mEditTextFrom.getText().toString().replaceAll(" ", ""));
        String strEmailId = mEditTextFrom.getText().toString();
        String[] arrEmailId = strEmailId.split(",");

        for (String strEmail : arrEmailId) {
            if (!TextUtils.isEmpty(strEmail) && android.util.Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
                bContainsInvalidEmail = true;
            } else {
                bContainsInvalidEmail = false;
                break;
            }
        }
        // An empty From fails as required; otherwise the flag from the loop above decides.
        if (mEditTextFrom.getText().toString().length() <= 0) {
            mEditTextFrom.setError(getString(R.string.error_field_required));
            return retVal;
        } else {
            if (bContainsInvalidEmail) {
                mEditTextFrom.setError(null);
            } else {
                retVal = false;
                mEditTextFrom.setError(getString(R.string.error_SomeEmailAddressInvalid));
                return retVal;

            }
        }

        mMultiAutoCompleteTextViewTO.setText(mMultiAutoCompleteTextViewTO.getText().toString().replaceAll(" ", ""));
        String strId = mMultiAutoCompleteTextViewTO.getText().toString();
        arrEmailId = strId.split(",");

        for (String strEmail : arrEmailId) {
            if (!TextUtils.isEmpty(strEmail) && android.util.Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
                bContainsInvalidEmail = true;
            } else {
                bContainsInvalidEmail = false;
                break;
            }
        }

        // An empty TO is allowed when CC has text; in that case the CC check below decides the
        // result.
        if (mMultiAutoCompleteTextViewTO.getText().toString().length() <= 0) {
            if (mMultiAutoCompleteTextViewCC.getText().toString().length() <= 0) {
                mMultiAutoCompleteTextViewTO.setError(getString(R.string.error_field_required));
                return retVal;
            }
        } else {
            if (bContainsInvalidEmail) {
                mMultiAutoCompleteTextViewTO.setError(null);
            } else {
                retVal = false;
                mMultiAutoCompleteTextViewTO.setError(getString(R.string.error_SomeEmailAddressInvalid));
                return retVal;
            }
        }
        mMultiAutoCompleteTextViewCC.setText(mMultiAutoCompleteTextViewCC.getText().toString().replaceAll(" ", ""));
        String strCCEmailId = mMultiAutoCompleteTextViewCC.getText().toString();
        // An empty CC counts as valid. Reaching this point means From and TO already passed.
        if (strCCEmailId.length() > 0) {
            arrEmailId = strCCEmailId.split(",");
            for (String strEmail : arrEmailId) {
                if (!TextUtils.isEmpty(strEmail) && android.util.Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
                    bContainsInvalidEmail = true;
                } else {
                    bContainsInvalidEmail = false;
                    break;
                }
            }

            if (bContainsInvalidEmail) {
                mMultiAutoCompleteTextViewCC.setError(null);
                retVal = true;
            } else {
                retVal = false;
                mMultiAutoCompleteTextViewCC.setError(getString(R.string.error_SomeEmailAddressInvalid));
                return retVal;
            }

        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * After a request is sent, the form closes and CheckRMSRequestTask runs again with reqCheck 0.
     * The refreshed rows reach the local table, but the callbacks do not go on to send.
     */
    @Override
    public void onRMSSuccess(String strResult) {
        Toast.makeText(EmailWriter.this, "Request sent", Toast.LENGTH_LONG).show();

        Log.d("RMS Request 200", "Response=" + strResult);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }


        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        KIdentity objSelectedUser = app.mCurrentSelectedIdentity;


        GXK myGxk = new GXK(AuthenticationMailwriter.mContext);

        if ((RMS_Auth == 1 || RMS_Auth == 3) && NetworkConnection.getConnection(EmailWriter.this, true)) {
            reqCheck = 0;
            if (Build.VERSION.SDK_INT >= 11) {
                new CheckRMSRequestTask(EmailWriter.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXKID(), null, GXK.gxkOwnerid, objSelectedUser.getEmailId());
            } else {
                new CheckRMSRequestTask(EmailWriter.this).execute(myGxk.getGXKID(), null, GXK.gxkOwnerid, objSelectedUser.getEmailId());
            }
        }
    }

    @Override
    public void onRMSErrorOccured(String strResult) {
        Log.d("RMS Request Error", "Response Error" + strResult);
        Toast.makeText(EmailWriter.this, "Request sent failed, Please try again", Toast.LENGTH_LONG).show();
    }

    /**
     * Stores every returned request row, each child read as an Element with the ten listed tags,
     * into the local table through createRMSRequest. With reqCheck 1 it then decides from that
     * table whether to send. Any exception here, such as a missing tag or a child that is not an
     * Element, is only printed, and the send decision is skipped.
     */
    @Override
    public void onRMSCheckSuccess(Node gwp_data) {
        Log.d("RMS", "Response OK");
        TelnobexDataSource dataSource = new TelnobexDataSource(EmailWriter.this);
        try {
            NodeList requestDet = gwp_data.getChildNodes();

            if (requestDet != null) {
                for (int i = 0; i < requestDet.getLength(); i++) {
                    Element el = (Element) requestDet.item(i);

                    String requester = el.getElementsByTagName("requester").item(0).getTextContent();
                    String requestid = el.getElementsByTagName("requestid").item(0).getTextContent();
                    String gxkid = el.getElementsByTagName("gxkid").item(0).getTextContent();
                    String emails = el.getElementsByTagName("emails").item(0).getTextContent();
                    String reasonforrequest = el.getElementsByTagName("reasonforrequest").item(0).getTextContent();
                    String pstatus = el.getElementsByTagName("status").item(0).getTextContent();
                    String reasonfordeny = el.getElementsByTagName("reasonfordeny").item(0).getTextContent();
                    String created = el.getElementsByTagName("created").item(0).getTextContent();
                    String modified = el.getElementsByTagName("modified").item(0).getTextContent();
                    String sender = el.getElementsByTagName("sender").item(0).getTextContent();
                    dataSource.createRMSRequest(requester, requestid, gxkid, emails, reasonforrequest, pstatus, reasonfordeny, created, modified, sender);
                }

            }

            // Builds the recipient string the permission was asked for. TO "a@x," with an empty CC
            // is cut to "a@x" and written back to TO. TO "a@x," with CC "b@y" gives "a@x,b@y", and
            // TO "a@x" with CC "b@y" gives the same. An empty TO uses CC alone.
            if (reqCheck == 1) {
                TelnobexApp app = ((TelnobexApp) getApplicationContext());
                KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
                GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
                String emails = mMultiAutoCompletTextViewTO.getText().toString().trim();
                if (emails.length() > 0) {
                    if (emails.charAt(emails.length() - 1) == ',') {
                        if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                            emails += mMultiAutoCompleteTextViewCC.getText().toString().trim();
                        } else {
                            emails = mMultiAutoCompletTextViewTO.getText().toString().trim().substring(0, emails.length() - 1);
                            mMultiAutoCompletTextViewTO.setText(emails);
                        }
                    } else {
                        if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                            emails += "," + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                        }
                    }
                } else {
                    emails = mMultiAutoCompleteTextViewCC.getText().toString().trim();
                }

                // A granted permission sends at once. A stored REQUESTED status only informs the
                // user. DENIED shows the stored reason and offers a new request. No stored status
                // shows the blocked message, with Yes leading to the request form.
                Bundle bundle = dataSource.CheckRMSStatus(myGxk.getGXKID(), objSelectedUser.getEmailId(), emails, originalSender);
                if (!bundle.getBoolean("perm")) {
                    if (!bundle.getString("p_Status").toString().equals("null")) {
                        if (bundle.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                            ShowRMS("Request Status", "You are already requested for this recipients.", false,"OK");
                        } else if (bundle.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                            ShowRMS("Request Status", "Your request has been denied by sender\nReason:\n" + bundle.getString("p_DenyReason") + "\n\nDo you want to send another request?", true,"YesNo");
                        }
                    } else {
                        ShowRMS(getResources().getString(R.string.lbl_d_blocked), getResources().getString(R.string.permission_denied_forward), true,"YesNo");
                    }
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail permission found granted");
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("buttonpress")
                            .setLabel("Send Secured Mail")
                            .build());
                    GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);
                    bShouldNotify = false;
                    fnCheckAndSendEmail();
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the server check fails, the same decision as in onRMSCheckSuccess is made from whatever
     * the local table already holds, so earlier stored requests still count. Unlike the success
     * path, the no-status case here shows only an OK button.
     */
    @Override
    public void onRMSCheckError(String strResult) {
        Log.d("RMS Request Error", "Response Error" + strResult);
        if (reqCheck == 1) {
            TelnobexDataSource dataSource = new TelnobexDataSource(EmailWriter.this);
            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
            GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
            String emails = mMultiAutoCompletTextViewTO.getText().toString().trim();

            if (emails.length() > 0) {
                if (emails.charAt(emails.length() - 1) == ',') {
                    if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                        emails += mMultiAutoCompleteTextViewCC.getText().toString().trim();
                    } else {
                        emails = mMultiAutoCompletTextViewTO.getText().toString().trim().substring(0, emails.length() - 1);
                        mMultiAutoCompletTextViewTO.setText(emails);
                    }
                } else {
                    if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
                        emails += "," + mMultiAutoCompleteTextViewCC.getText().toString().trim();
                    }
                }
            } else {
                emails = mMultiAutoCompleteTextViewCC.getText().toString().trim();
            }

            Bundle bundle = dataSource.CheckRMSStatus(myGxk.getGXKID(), objSelectedUser.getEmailId(), emails, originalSender);
            if (!bundle.getBoolean("perm")) {
                if (!bundle.getString("p_Status").toString().equals("null")) {
                    if (bundle.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                        ShowRMS("Request Status", "You are already requested for this recipients.", false,"OK");
                    } else if (bundle.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                        ShowRMS("Request Status", "Your request has been denied by sender\nReason:\n" + bundle.getString("p_DenyReason") + "\n\nDo you want to send a request?", true,"YesNo");
                    }
                } else {
                    ShowRMS(getResources().getString(R.string.lbl_d_blocked), getResources().getString(R.string.permission_denied_forward), true,"OK");
                }
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail permission found granted");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("buttonpress")
                        .setLabel("Send Secured Mail")
                        .build());
                GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);
                bShouldNotify = false;
                fnCheckAndSendEmail();
            }
        }
    }

    /**
     * Last check before sending. It rebuilds the TO and CC lists, checks every address against the
     * RFC 822 pattern, requires TO or CC and a From value, and notes whether From is a device mail
     * account. If all pass, it starts GetEmailStatusFragment with the recipients joined by
     * semicolons.
     */
    void fnCheckAndSendEmail() {
        boolean bCancel = false;
        View focusField = null;
        boolean bShowError = true;
        StringBuilder strEmailAddressesForGettingStatus = new StringBuilder();
        strEmailAddressesForGettingStatus.append("");
        mEditTextFrom.setError(null);
        mMultiAutoCompleteTextViewCC.setError(null);
        mEditTextSubject.setError(null);

        // Removing a list from itself empties it, so repeated send attempts never keep addresses
        // from an earlier try.
        mListToAdressess.removeAll(mListToAdressess);
        mListCCAdressess.removeAll(mListCCAdressess);

        //Populate the arrays with values
        String[] arrTo = mMultiAutoCompletTextViewTO.getText().toString().split(",|\\;|\\ ");
        for (String strTo : arrTo) {
            if (strTo.length() > 1) {
                if (!mListToAdressess.contains(strTo)) {
                    mListToAdressess.add(strTo);
                    if (strEmailAddressesForGettingStatus.length() > 0) {
                        strEmailAddressesForGettingStatus.append(";");
                    }
                    strEmailAddressesForGettingStatus.append(strTo);
                }
            }
        }

        String[] arrCC = mMultiAutoCompleteTextViewCC.getText().toString().split(",|\\;|\\ ");
        for (String strCC : arrCC) {
            if (strCC.length() > 1) {
                if (!mListToAdressess.contains(strCC) && !mListCCAdressess.contains(strCC)) {
                    mListCCAdressess.add(strCC);
                    if (strEmailAddressesForGettingStatus.length() > 0) {
                        strEmailAddressesForGettingStatus.append(";");
                    }
                    strEmailAddressesForGettingStatus.append(strCC);
                }
            }
        }

        // Only the first invalid CC address is marked; TO and From are still checked, so their
        // errors can appear at the same time.
        for (String strEmail : mListCCAdressess) {
            if (!isValid(strEmail)) {
                mMultiAutoCompleteTextViewCC.setError(getString(R.string.error_SomeEmailAddressInvalid));
                focusField = mMultiAutoCompleteTextViewCC;
                bCancel = true;
                break;
            }
        }
        String strTo = mMultiAutoCompletTextViewTO.getText().toString();
        String strCC = mMultiAutoCompleteTextViewCC.getText().toString();
        // TO may be empty when CC has text; if both are empty, TO is marked as required.
        if (strTo.length() > 0) {
            for (String strEmail : mListToAdressess) {
                if (!isValid(strEmail)) {
                    mMultiAutoCompletTextViewTO.setError(getString(R.string.error_SomeEmailAddressInvalid));
                    focusField = mMultiAutoCompletTextViewTO;
                    bCancel = true;
                    break;
                }
            }

        } else {
            if (strCC.length() == 0) {
                mMultiAutoCompletTextViewTO.setError(getString(R.string.error_field_required));
                focusField = mMultiAutoCompletTextViewTO;
                bCancel = true;

            }
        }
        //check if from is proper
        if (mEditTextFrom.getText().length() == 0) {
            focusField = mEditTextFrom;
            mEditTextFrom.setError(getString(R.string.error_field_required));
            bCancel = true;
        } else {

            // Each email, Exchange or Google account's Account.toString(), which looks like
            // "Account {name=..., type=...}", is lowercased and joined. The From text is then
            // searched in it as typed, so a From address containing capital letters is not found.
            if (mEditTextFrom.getText().length() > 0) {
                Account[] arrAccounts = android.accounts.AccountManager.get(this).getAccounts();
                StringBuilder strAccounts = new StringBuilder();
                for (Account emailAccount : arrAccounts) {
                    if (emailAccount.type.equalsIgnoreCase("com.android.email") || emailAccount.type.equalsIgnoreCase("com.android.exchange") || emailAccount.type.equalsIgnoreCase("com.google")) {
                        strAccounts.append(emailAccount.toString().toLowerCase() + ",");
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": account.toString()");
                    }
                }
                if (strAccounts.indexOf(mEditTextFrom.getText().toString().trim()) > -1) {
                    bShowError = false;
                }
            }
            m_bNotConfiguredMailApp = false;


            // An unmatched From is not an error. It only sets m_bNotConfiguredMailApp, which makes
            // fnCreateIntentAndSend offer a chooser.
            if (bShowError) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": m_bNotConfiguredMailApp is not configured");
                m_bNotConfiguredMailApp = true;
            }
        }
        // Focus goes to the last field marked above. Since From is checked last, it wins when
        // several fields fail.
        if (bCancel) {
            if (focusField != null) {
                focusField.requestFocus();
            }
        } else {
            // A status query starts only if no fragment with the tag "task" exists, so repeated
            // taps during a query do not start a second one. commitAllowingStateLoss avoids an
            // exception when this runs after the state has been saved.
            FragmentManager fm = getFragmentManager();
            GetEmailStatusFragment getEmailStatusfragment = (GetEmailStatusFragment) fm.findFragmentByTag("task");
            if (getEmailStatusfragment == null) {
                getEmailStatusfragment = new GetEmailStatusFragment(strEmailAddressesForGettingStatus.toString().trim());
                fm.beginTransaction().add(getEmailStatusfragment, "task").commitAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.email_writer, menu);
        return true;
    }

    /**
     * Runs again after each invalidateOptionsMenu call. The attachment icon changes once files are
     * attached, and more-options is hidden when the identity allows neither notification nor
     * signing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mArrAttachments.size() > 0) {
            MenuItem settingsItem = menu.findItem(R.id.action_attachment);
            settingsItem.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_attachment));

        }

        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        if (!app.mCurrentSelectedIdentity.getAllowNotification() && !app.mCurrentSelectedIdentity.getShould_Digitally_Sign()) {
            MenuItem myMoveGroupItem = menu.findItem(R.id.action_more_options);
            myMoveGroupItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles four results: the sender picker (SELECT_FROM), reauthentication
     * (UPDATE_CREDENTIALS), and the TO (101) and CC (102) contact pickers. Results other than
     * RESULT_OK are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        if ((resultCode == RESULT_OK)
                && (requestCode == SELECT_FROM)) {
            // The picker returns the address under the key "from:", colon included. The selected
            // identity is then matched to it, ignoring case.
            if (data.hasExtra("from:")) {
                EditText editTextfrom = (EditText) findViewById(R.id.from);
                editTextfrom.setText(data.getExtras().getString("from:"));
                for (KIdentity objITem : app.mObjGxk.getIdentities()) {
                    if (objITem.getEmailId().compareToIgnoreCase(editTextfrom.getText().toString()) == 0) {
                        app.mCurrentSelectedIdentity = objITem;
                        break;
                    }
                }

            }
        } else if (resultCode == RESULT_OK && requestCode == UPDATE_CREDENTIALS) {
            if (data.getExtras().getString("UserDonotUpdatedCredentials").length() > 0) {
                String strFromEmailId = mEditTextFrom.getText().toString().trim();
                for (KIdentity objItem : app.mObjGxk.getIdentities()) {
                    if (objItem.getEmailId().compareToIgnoreCase(strFromEmailId) == 0) {
                        String strPassword = data.getExtras().getString("UserDonotUpdatedCredentials");
                        KSecure secure = new KSecure(AuthenticationMailwriter.mContext);
                        String strSecuredEmailPassword = new String(Base64.encode(secure.AESEncrypt(strPassword.getBytes(), app.mLastPasswordUsed)));
                        objItem.setMailPWD(strSecuredEmailPassword);
                        break;
                    }
                }

                fnSecureAndSend();
            } else {
                fnSecureAndSend();
            }

        } else if (resultCode == RESULT_OK && requestCode == 101) {
            if (data.getExtras().getString("emails").length() > 0) {
                mMultiAutoCompletTextViewTO.setText(data.getExtras().getString("emails").toString());
                mMultiAutoCompletTextViewTO.setSelection(mMultiAutoCompletTextViewTO.getText().toString().length());
            } else {
                mMultiAutoCompletTextViewTO.setText(null);
            }
        } else if (resultCode == RESULT_OK && requestCode == 102) {
            if (data.getExtras().getString("emails").length() > 0) {
                mMultiAutoCompleteTextViewCC.setText(data.getExtras().getString("emails").toString());
                mMultiAutoCompleteTextViewCC.setSelection(mMultiAutoCompleteTextViewCC.getText().toString().length());
            } else {
                mMultiAutoCompleteTextViewCC.setText(null);
            }
        }


    }

    /**
     * Hands the composed mail to the secure-and-send fragment unless one is already running.
     */
    void fnSecureAndSend() {
        FragmentManager fm = getFragmentManager();
        TelnobexSecureAndSendFragment secureAndSendTask = (TelnobexSecureAndSendFragment) fm.findFragmentByTag("secureAndSendTask");
        if (secureAndSendTask == null) {
            mListInlineAttachments.removeAll(mListInlineAttachments);
            // The body goes out as HTML. The list is emptied and the HTML parsed once more with
            // this activity as ImageGetter so that getDrawable refills mListInlineAttachments with
            // exactly the images in this body.
            String htmlBody = Html.toHtml(mEditTextEmailBody.getText());
            Html.fromHtml(htmlBody, this, null);
            String[] arrTemp = new String[mArrAttachments.size()];
            arrTemp = mArrAttachments.toArray(arrTemp);
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending mail to its fragment");
            // The recipient lists come from the last fnCheckAndSendEmail run; a reauthentication
            // retry from onActivityResult sends the same lists again.
            secureAndSendTask = new TelnobexSecureAndSendFragment(mEditTextFrom.getText().toString(), mListToAdressess, mListCCAdressess, mEditTextSubject.getText().toString(), htmlBody, arrTemp, mListInlineAttachments, bShouldSign);
            fm.beginTransaction().add(secureAndSendTask, "secureAndSendTask").commitAllowingStateLoss();
        }
    }

    /**
     * Removing the "task" fragment lets the next Send create a new status query. Fields and draft
     * stay as they are.
     */
    @Override
    public void onErrorOccuredWhileGettingEmailStatus(String strResult) {
        //Remove the fragment & show error message
        FragmentManager fm = getFragmentManager();
        GetEmailStatusFragment longRunningTaskFragment = (GetEmailStatusFragment) fm.findFragmentByTag("task");
        if (longRunningTaskFragment != null) {
            fm.beginTransaction().remove(longRunningTaskFragment).commitAllowingStateLoss();
        }

        MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, strResult);
        dlgFragment.show(getFragmentManager(), "dialog1");

    }

    /**
     * After the status query, the identity is matched to From again. In notify mode, each status
     * entry whose address is in objNotifySet is marked and the list is shown. Otherwise the mail
     * goes straight to fnSecureAndSend.
     */
    @Override
    public void onGettingEmailStatus() {

        FragmentManager fm = getFragmentManager();
        GetEmailStatusFragment longRunningTaskFragment = (GetEmailStatusFragment) fm.findFragmentByTag("task");
        if (longRunningTaskFragment != null) {
            fm.beginTransaction().remove(longRunningTaskFragment).commitAllowingStateLoss();
        }
        final TelnobexApp app = ((TelnobexApp) getApplicationContext());
        for (KIdentity objITem : app.mObjGxk.getIdentities()) {
            if (objITem.getEmailId().compareToIgnoreCase(mEditTextFrom.getText().toString()) == 0) {
                app.mCurrentSelectedIdentity = objITem;
                break;
            }
        }
        if (bShouldNotify) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(EmailWriter.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_show_emails_to_notify, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.request_notif));
            builder.setView(view);
            final AlertDialog d = builder.create();
            d.setCanceledOnTouchOutside(false);
            d.setIcon(R.drawable.ic_launcher);

            final Button objButtonConfirmNotify = (Button) view.findViewById(R.id.buttonDoneNotify);
            ListView listView = (ListView) view.findViewById(R.id.list_secured_emails);
            // Exact, case-sensitive comparison between the chosen addresses and the status
            // entries' addresses.
            for (int i = 0; i < objNotifySet.size(); i++) {
                String strCheckedEmail = objNotifySet.get(i);
                for (GXKEmailStatus item : app.mObjGxk.listEmailStatus) {
                    if (item.getEmailId().equals(strCheckedEmail)) {
                        item.setShouldNotify(true);
                    }
                }
            }
            final ArrayList<GXKEmailStatus> list =
                    app.mObjGxk.listEmailStatus;
            // The adapter works directly on app.mObjGxk.listEmailStatus, so anything it changes is
            // seen by every other reader of that list.
            final GXKEmailStatusAdapter adapter =
                    new GXKEmailStatusAdapter(this, list);
            listView.setAdapter(adapter);
            d.show();
            doKeepDialog(d);
            objButtonConfirmNotify.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<GXKEmailStatus> listEmailStatus = app.mObjGxk.listEmailStatus;
                    d.dismiss();
                }
            });

        } else {
            fnSecureAndSend();
        }
    }

    /**
     * Copies the dialog window's current attributes and only changes the size: full screen width
     * and height wrapped to the content. Callers apply it around show().
     */
    private static void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Registers the connectivity receiver, then closes this screen if the selected identity
     * changed since creation, for example after a switch on another screen. It also records a
     * screen view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //Register broadcast receiver
        this.registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        try {
            // Close this screen if the selected user has changed since it was opened.
            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
            if (!objSelectedUser.getEmailId().equals(lastLoginUser)) {
                finish();
            }
            mTracker.setScreenName("New Email");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mConnReceiver != null) {
                this.unregisterReceiver(mConnReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The secure fragment produced a file to be sent from a mail app. The fragment is removed, the
     * draft deleted, and the path and body stored. A one-time warning is then shown while the
     * "ShowDialogAgain" setting (default true) allows it; otherwise onOkay continues directly.
     */
    @Override
    public void onGxkFileCreatedForNonGmsEmail(String strGxkFilepath, String strBody, String sender, String recipients, String details) {
        try {
            FragmentManager fm = getFragmentManager();
            TelnobexSecureAndSendFragment longRunningTaskFragment = (TelnobexSecureAndSendFragment) fm.findFragmentByTag("secureAndSendTask");
            if (longRunningTaskFragment != null) {
                fm.beginTransaction().remove(longRunningTaskFragment).commitAllowingStateLoss();
            }

            fnDeleteDraft();
            this.strGxkFilepath = strGxkFilepath;
            this.strBody = strBody;
            SharedPreferences settings;
            boolean bShowWarningDialog = false;

            settings = getSharedPreferences("MyPref", MODE_PRIVATE);
            bShowWarningDialog = settings.getBoolean("ShowDialogAgain", true);

            String strHeaderForFile = "Secured File";
            new KSecure(getApplicationContext());//Instantiate Ksec
            File gxkId = new File(strGxkFilepath);
            String strName = gxkId.getName();

            // The signed header text is built here but never passed on.
            if (bShouldSign) {
                strHeaderForFile = details + ", Digitally Signed by : " + sender;
            }

            if (bShowWarningDialog) {
                MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newOnetimeWarningMessage(getString(R.string.transfer_to_mail_app_msg));
                dlgFragment.show(getFragmentManager(), "dialog1");
            } else {
                onOkay();
            }
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * Builds an ACTION_SEND intent of type message/rfc822 with subject, TO, CC, body and, when
     * small enough, the secured file as a stream. It then hands the intent to a mail app and
     * closes the screen with RESULT_OK. Exceptions are logged and leave the screen open.
     */
    void fnCreateIntentAndSend() {

        try {
            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            mailIntent.setType("message/rfc822");

            TelnobexApp app = ((TelnobexApp) getApplicationContext());

            String strSignedSubject = "";
            // The identity's sign subject is stored Base64-encoded; its decoded text is put
            // directly in front of the subject, with no separator added.
            if (bShouldSign) {
                byte[] signByte = android.util.Base64.decode(app.mCurrentSelectedIdentity.getSignSubject().getBytes(), 0);
                strSignedSubject = new String(signByte);
            }

            mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSignedSubject + mEditTextSubject.getText().toString());
            String[] arrToRecipients = new String[mListToAdressess.size()];
            arrToRecipients = mListToAdressess.toArray(arrToRecipients);
            mailIntent.putExtra(Intent.EXTRA_EMAIL, arrToRecipients);
            String[] arrCCReciepients = new String[mListCCAdressess.size()];
            arrCCReciepients = mListCCAdressess.toArray(arrCCReciepients);
            mailIntent.putExtra(Intent.EXTRA_CC, arrCCReciepients);

            boolean bShouldInsertSeperator = false;
            StringBuilder strReceptionist = new StringBuilder("");
            for (String toAddress : mListToAdressess) {
                if (bShouldInsertSeperator) {
                    strReceptionist.append(";");
                }
                strReceptionist.append(toAddress);
                bShouldInsertSeperator = true;
            }
            for (String ccAddress : mListCCAdressess) {
                if (bShouldInsertSeperator) {
                    strReceptionist.append(";");
                }
                strReceptionist.append(ccAddress);
                bShouldInsertSeperator = true;
            }

            KSecure secure = new KSecure(AuthenticationMailwriter.mContext);
            String strSignBody = "";
            // The identity's signing body text is Base64-encoded ciphertext. It is decrypted with
            // KSecure.AESDecrypt and placed above the body, followed by a blank line.
            if (bShouldSign) {
                strSignBody = app.mCurrentSelectedIdentity.getSignBodyText();
                String strSignBody1 = new String(secure.AESDecrypt(Base64.decode(strSignBody), "AES_KEY_PLACEHOLDER"));
                strSignBody = strSignBody1 + "\n\n";
            }

            mailIntent.putExtra(Intent.EXTRA_TEXT, strSignBody + strBody);

            TelnobexApp objapp = ((TelnobexApp) getApplicationContext());

            // The file is copied to external TelnobexTempFiles so the mail app can read it; the
            // next onCreate clears that folder. The original is then either uploaded, and deleted
            // by the upload task after a full transfer, or deleted right away.
            File temp = new File(strGxkFilepath);
            File telnobexTemporaryFileDir = new File(Environment.getExternalStorageDirectory().toString() + "/TelnobexTempFiles");
            telnobexTemporaryFileDir.mkdir();
            File newAttachmentFile = new File(telnobexTemporaryFileDir.getAbsolutePath() + "/" + temp.getName());
            objapp.copyFile(strGxkFilepath, newAttachmentFile.getAbsolutePath());
            KIdentity LoggedInUser = (KIdentity) objapp.mCurrentSelectedIdentity;
            // Uploads when either the identity stores sent emails or the global
            // KSecure.storeSentEmailsWebAccess flag is set. The task gets the bucket and the
            // still-encrypted credentials.
            if (LoggedInUser.getStore_Email_To_Gss_Folder() || KSecure.storeSentEmailsWebAccess) {
                String strAWSPassword = LoggedInUser.getAwsPassword();
                String strAWSLoginId = LoggedInUser.getAwsLoginId();
                String strBucket = LoggedInUser.getBucket();
                String strEmailID = LoggedInUser.getEmailId();

                GXKFileUploadTask mTask = new GXKFileUploadTask();
                if (Build.VERSION.SDK_INT >= 11) {

                    mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strBucket, strAWSLoginId, strAWSPassword, temp, strEmailID);

                } else {
                    mTask.execute(strBucket, strAWSLoginId, strAWSPassword, temp, strEmailID);
                }

            } else {
                temp.delete();
            }

            Uri fileUri;
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Build.VERSION.SDK_INT" + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = GenericFileProvider.getUriForFile(getApplicationContext(), "com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider", newAttachmentFile);
                mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fileUri" + fileUri);
            } else {
                fileUri = Uri.fromFile(newAttachmentFile);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fileUri" + fileUri);
            }
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fileUri" + fileUri);

            // The size is shown in MB, rounded to two decimals with Locale.US so the decimal point
            // parses back. For example 5,250,000 bytes is 5.007 MB, which becomes 5.01, so the
            // file is not attached. 5,240,000 bytes is 4.997 MB, which becomes 5.00, so it is
            // attached.
            File gxkFile = new File(newAttachmentFile.toString());
            long lengthInBytes = gxkFile.length();
            double KB = lengthInBytes / 1024.0;
            double MB = KB / 1024.0;
            double MBdOUBLE = MB;
            String MbFormated = String.format(Locale.US, "%.2f", MBdOUBLE);
            double MBFinal = Double.parseDouble(MbFormated);
            //note size here should be taken in MB

            if (MBFinal <= 5) {
                mailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            }

            // If From matches a com.google account name, ignoring case, the compose activity of
            // package com.google.android.gm is chosen; otherwise the com.android.email compose
            // activity. A default class is set first and then replaced by the first activity from
            // that package that can handle the intent.
            if (!m_bNotConfiguredMailApp) {
                Account[] arrAccounts = android.accounts.AccountManager.get(this).getAccounts();
                final PackageManager pm = getPackageManager();
                List<ResolveInfo> matches = pm.queryIntentActivities(mailIntent, 0);
                boolean bFoundGmailId = false;
                for (Account account : arrAccounts) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": account" + account.name);
                    if ((account.name.equalsIgnoreCase(mEditTextFrom.getText().toString().trim())) && account.type.equalsIgnoreCase("com.google"))
                    {
                        bFoundGmailId = true;

                        //Sender is a Google account: prefer the installed Gmail compose activity
                        mailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
                        for (ResolveInfo info : matches) {
                            if (info.activityInfo.packageName.compareToIgnoreCase("com.google.android.gm") == 0) {
                                mailIntent.setClassName("com.google.android.gm", info.activityInfo.name);
                                break;
                            }
                        }
                        break;
                    }
                }
                if (!bFoundGmailId) {
                    //Otherwise use the stock email app
                    mailIntent.setClassName("com.android.email", "com.android.email.activity.MessageCompose");

                    for (ResolveInfo info : matches) {
                        if (info.activityInfo.packageName.compareToIgnoreCase("com.android.email") == 0) {
                            mailIntent.setClassName("com.android.email", info.activityInfo.name);
                            break;
                        }
                    }
                }
                startActivity(mailIntent);

            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": m_bNotConfiguredMailApp" + m_bNotConfiguredMailApp);
                // With no matching device account the user picks the mail app from a chooser.
                startActivity(Intent.createChooser(mailIntent, getString(R.string.choose_mail_client)));
            }
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        } finally {
            // Runs on success and on failure, so chosen notification addresses never carry over to
            // another send.
            objNotifySet.clear();
        }
    }


    /**
     * Only the notify link is wired to this handler. It closes the options dialog and starts a
     * send in notify mode, so onGettingEmailStatus shows the notification list.
     */
    @Override
    public void onClick(View v) {
        mobjDialogMoreOptions.dismiss();
        try {
            switch (v.getId()) {
                case R.id.textViewNotify:
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": View users to notify");
                    bShouldNotify = true;
                    fnCheckAndSendEmail();
                    break;
            }
        } catch (Exception ex) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
        }
    }

    /**
     * Called by the warning dialog's OK button or directly when the warning is turned off. Using
     * the same two-decimal rounding as fnCreateIntentAndSend, a size of 5.00 MB or more first
     * shows an oversize notice, and the mail is only handed off after OK.
     */
    @Override
    public void onOkay() {

        File gxkFile = new File(strGxkFilepath);
        long lengthInBytes = gxkFile.length();
        double KB = lengthInBytes / 1024.0;
        double MB = KB / 1024.0;
        double MBdOUBLE = MB;
        String MbFormated = String.format(Locale.US, "%.2f", MBdOUBLE);
        double MBFinal = Double.parseDouble(MbFormated);
        //note size here should be taken in MB
        if (MBFinal >= 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.exceeds_size))
                    .setTitle(getString(R.string.warning))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            fnCreateIntentAndSend();
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            EmailWriter.doKeepDialog(alert);
        } else {
            fnCreateIntentAndSend();
        }
    }

    /**
     * The user asked not to see the warning again. Integer division by 1048576 truncates, so the
     * notice appears only from 6 MiB (6,291,456 bytes). A file of 5.9 MiB counts as 5 and goes
     * straight through. The setting is written once the mail is handed off, so later sends go
     * through onOkay.
     */
    @Override
    public void onHideMessage() {

        File gxkFile = new File(strGxkFilepath);
        long sizeInMb = (gxkFile.length()) / 1048576;
        SharedPreferences settings = getSharedPreferences("MyPref", MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        if (sizeInMb > 5) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Size of your attachment is more than 5MB. It cannot be attached to your NATIVE mail app.")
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
            AlertDialog alert = builder.create();
            alert.show();
            EmailWriter.doKeepDialog(alert);
        } else {
            fnCreateIntentAndSend();
            editor.putBoolean("ShowDialogAgain", false);
            editor.commit();
        }

    }

    /**
     * Success: remove the fragment, delete the draft and its files, show the sent message, and
     * close with RESULT_OK after 2000 ms so the message stays visible.
     */
    @Override
    public void onSecuredAndSendSuccess() {
        FragmentManager fm = getFragmentManager();
        TelnobexSecureAndSendFragment longRunningTaskFragment = (TelnobexSecureAndSendFragment) fm.findFragmentByTag("secureAndSendTask");
        if (longRunningTaskFragment != null) {
            fm.beginTransaction().remove(longRunningTaskFragment).commitAllowingStateLoss();
        }

        fnDeleteDraft();

        MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, getString(R.string.email_sent));
        dlgFragment.show(getFragmentManager(), "dialog1");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, 2000);

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Email secured and sent successfully");
    }

    /**
     * Only informs the user; the OK button does nothing else and nothing is retried.
     */
    @Override
    public void onLicenseBlock(String message) {
        new AlertDialog.Builder(this).setTitle("Information").setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setIcon(R.drawable.ic_launcher).setCancelable(false).show();
    }

    /**
     * Failure keeps the draft and fields so the user can try again once the fragment has been
     * removed.
     */
    @Override
    public void onSecuredAndSendFailure(String message) {
        FragmentManager fm = getFragmentManager();
        TelnobexSecureAndSendFragment longRunningTaskFragment = (TelnobexSecureAndSendFragment) fm.findFragmentByTag("secureAndSendTask");
        if (longRunningTaskFragment != null) {
            fm.beginTransaction().remove(longRunningTaskFragment).commitAllowingStateLoss();
        }

        MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, message);
        dlgFragment.show(getFragmentManager(), "dialog1");

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Failed to secure and send- " + message);
    }

    /**
     * The mail server rejected the stored login. MailAuthentication opens with the address and
     * login id, and its result comes back under UPDATE_CREDENTIALS, where the send is retried.
     */
    @Override
    public void SecuredAndSendReauthenticate(String message, String strEmailAddressForReauthentication, String strLoginIdForReauthentication) {
        FragmentManager fm = getFragmentManager();
        TelnobexSecureAndSendFragment longRunningTaskFragment = (TelnobexSecureAndSendFragment) fm.findFragmentByTag("secureAndSendTask");
        if (longRunningTaskFragment != null) {
            fm.beginTransaction().remove(longRunningTaskFragment).commitAllowingStateLoss();
        }

        Intent intent = new Intent(EmailWriter.this, MailAuthentication.class);
        intent.putExtra("Message", message);
        intent.putExtra("EmailAddressForReauthentication", strEmailAddressForReauthentication);
        intent.putExtra("LoginIdForReauthentication", strLoginIdForReauthentication);
        startActivityForResult(intent, UPDATE_CREDENTIALS);
    }

    //Prompt for loading draft dialog button click events
    @Override
    public void onYes() {
        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        TelnobexDataSource source = new TelnobexDataSource(this);
        if (source != null) {
            source.open();
            Draft draft = source.getDraft(app.mLastLoginId);
            if (draft != null) {
                TelnobexUser g_user = new TelnobexUser();
                mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId().toString());
                mMultiAutoCompletTextViewTO.setText(draft.getTo());
                mMultiAutoCompleteTextViewCC.setText(draft.getCC());
                mEditTextSubject.setText(draft.getSubject());
                mEditTextEmailBody.setText(Html.fromHtml(draft.getMessage(), this, null));
                g_user.setBRF(draft.getBRF());
                g_user.setOO(draft.getOwner());
                g_user.setGXKID(draft.getGxkid());
                g_user.setValid_from(draft.getValidfrom());
                g_user.setValid_till(draft.getValidtill());

                RMS_Auth = draft.getBRF();
                mailSubject = draft.getSubject();
                mailSenton = draft.getSenton();
                String strAttachment = draft.getAttachments();
                if (strAttachment != null) {
                    if (strAttachment.length() > 0) {
                        String[] arrTemp = strAttachment.split("<#-SEP#->");
                        ArrayList<String> listAttachment = new ArrayList<String>();
                        for (String strAttachmentName : arrTemp) {
                            listAttachment.add(strAttachmentName.trim());
                        }
                        if (listAttachment.size() > 0) {
                            mArrAttachments = listAttachment;
                        }
                        this.invalidateOptionsMenu();
                    }
                }
            }
            source.close();
        }
    }


    /**
     * The user declined the draft. The draft is deleted, along with every file in
     * AttachmentsForDraft, and the fields are filled from the extras.
     */
    @Override
    public void onNo() {
        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        fnDeleteDraft();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Fetching bundle resources");
            mEditTextFrom.setText(app.mCurrentSelectedIdentity.getEmailId());

            String[] tempAray = bundle.getStringArray("Attachments");
            if (tempAray != null) {
                for (String strAttachment : tempAray) {
                    mArrAttachments.add(strAttachment);
                }
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": No attachments for forward");
            }
            if (bundle.getInt("ForwordReplyReplyAll") == 0) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are replying ");
                mMultiAutoCompletTextViewTO.setText(bundle.getString("From"));
                String strSubject = bundle.getString("Subject");
                if (!strSubject.startsWith("RE:")) {
                    mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                } else {
                    mEditTextSubject.setText(bundle.getString("Subject"));
                }
            }
            // In this path the original To entries, other than the user's own and entries of one
            // character or less, are added to TO after the sender. Example: From a@x and To "me@y,
            // b@z" give TO "a@x,b@z,".
            if (bundle.getInt("ForwordReplyReplyAll") == 1) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are replying to ALL");
                String[] arrToList = bundle.getString("To").split(",");
                StringBuilder strToList = new StringBuilder("");
                strToList.append(bundle.getString("From"));
                strToList.append(",");
                for (String string2 : arrToList) {
                    string2 = string2.trim();
                    if (!string2.equalsIgnoreCase(app.mCurrentSelectedIdentity.getEmailId().trim())) {
                        if (string2.length() > 1)//Just in case something weird has got inserted in.
                        {
                            strToList.append(string2);
                            strToList.append(",");
                        }
                    }
                }
                String[] arrCC = bundle.getString("CC").split(",");
                StringBuilder strCCList = new StringBuilder("");
                if (arrCC != null) {
                    if (arrCC.length > 0) {
                        for (String stringCC : arrCC) {
                            stringCC = stringCC.trim();
                            if (!stringCC.equalsIgnoreCase(app.mCurrentSelectedIdentity.getEmailId().trim())) {
                                if (stringCC.length() > 1)//Just in case something weird has got inserted in.
                                {
                                    strCCList.append(stringCC);
                                    strCCList.append(",");
                                }
                            }
                        }
                    }
                }
                mMultiAutoCompletTextViewTO.setText(strToList);
                mMultiAutoCompleteTextViewCC.setText(strCCList);
                String strSubject = bundle.getString("Subject");
                if (!strSubject.startsWith("RE:")) {
                    mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                } else {
                    mEditTextSubject.setText(bundle.getString("Subject"));
                }
            }
            if (bundle.getInt("ForwordReplyReplyAll") == 2) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are forwarding");
                String strSubject = bundle.getString("Subject");
                if (!strSubject.startsWith("FW:")) {
                    mEditTextSubject.setText("FW:" + bundle.getString("Subject"));
                } else {
                    mEditTextSubject.setText(bundle.getString("Subject"));
                }
            }
            StringBuilder strBodyText = new StringBuilder();
            strBodyText.append("                                        \n");
            strBodyText.append("\n--------------------------------------\n");
            strBodyText.append(getString(R.string.from) + bundle.getString("From") + "\n");
            strBodyText.append(getString(R.string.sent) + bundle.getString("Sent") + "\n");
            strBodyText.append(getString(R.string.to) + bundle.getString("To") + "\n");
            if (bundle.getString("CC") != null) {
                strBodyText.append(getString(R.string.cc) + bundle.getString("CC") + "\n");
            }
            if (bundle.getString("HtmlBody") != null) {
                if (bundle.getString("HtmlBody").length() > 0) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting Html Body");
                    String htmlBody = app.readFromFile(((getApplicationInfo().dataDir) + "/AttachmentsForDraft/telnobex.html"));
                    htmlBody = htmlBody.replaceAll("(?s)<!--.*?-->", "");
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Setting html body to text field body");
                    mEditTextEmailBody.setText(Html.fromHtml(htmlBody, this, null));
                    strBodyText.append(getString(R.string.subject) + bundle.getString("Subject") + "\n");
                    Editable editable = mEditTextEmailBody.getText();
                    editable.insert(mEditTextEmailBody.getSelectionStart(), strBodyText);
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Don't have html Body");
                    strBodyText.append(getString(R.string.subject) + bundle.getString("Subject") + "\n" + bundle.getString("Body"));
                    mEditTextEmailBody.setText(strBodyText);
                }
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Don't have html Body");
                strBodyText.append(getString(R.string.subject) + bundle.getString("Subject") + "\n" + bundle.getString("Body"));
                mEditTextEmailBody.setText(strBodyText);
            }
            mEditTextEmailBody.requestFocus();
            mEditTextEmailBody.setSelection(0);
        }
    }

    /**
     * Saves the attachment list and three flags. The text in the fields is restored by the views'
     * own saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putStringArrayList("Attachments", mArrAttachments);
            outState.putBoolean("RemoveAttachment", mBRemoveAttachment);
            outState.putBoolean("IsMailNotConfigured", m_bNotConfiguredMailApp);
            outState.putBoolean("bShouldSign", bShouldSign);

            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }

    }

    /**
     * Restores what onSaveInstanceState stored; a failure is only logged.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        try {
            super.onRestoreInstanceState(savedState);
            mArrAttachments = savedState.getStringArrayList("Attachments");
            mBRemoveAttachment = savedState.getBoolean("RemoveAttachment");
            m_bNotConfiguredMailApp = savedState.getBoolean("IsMailNotConfigured");
            bShouldSign = savedState.getBoolean("bShouldSign");

        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }



    //Draft and attachment list dialog item click events
    @Override
    public void listDialogSelectedItemIs(String strSelectedItem) {
        if (strSelectedItem.compareToIgnoreCase(getString(R.string.delete_draft)) == 0) {
            fnDeleteDraft();
            finish();
        } else if (strSelectedItem.compareToIgnoreCase(getString(R.string.save_draft)) == 0) {
            fnSaveDraft();
            finish();
        } else if (strSelectedItem.compareToIgnoreCase(getString(R.string.add_attach)) == 0) {
            // Copies the chosen file into AttachmentsForDraft under its name with all whitespace
            // removed, and adds that same name to the list. Choosing the same file twice adds its
            // name twice.
            FileChooserDialog fileChooserDialog = new FileChooserDialog(this);
            fileChooserDialog.setCanCreateFiles(false);
            fileChooserDialog.addListener(new FileChooserDialog.OnFileSelectedListener() {


                public void onFileSelected(Dialog source, File sourceFile) {


                    TelnobexApp app = (TelnobexApp) getApplicationContext();

                    File destination = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft");
                    if (!destination.exists()) {
                        destination.mkdir();
                    }
                    String strDestinationPath = destination.getAbsolutePath() + "/";
                    app.copyFile(sourceFile.getAbsolutePath(), (strDestinationPath + sourceFile.getName().replaceAll("\\s", "")));

                    mArrAttachments.add(sourceFile.getName().replaceAll("\\s", ""));

                    EmailWriter.this.invalidateOptionsMenu();
                    source.hide();
                }

                @Override
                public void onFileSelected(Dialog source, File folder, String name) {

                }

            });
            fileChooserDialog.show();
        } else if (strSelectedItem.compareToIgnoreCase(getString(R.string.view_attach)) == 0) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Viewing attachments");
            mBRemoveAttachment = false;
            String[] arrTemp = new String[mArrAttachments.size()];
            arrTemp = mArrAttachments.toArray(arrTemp);
            ListdialogFragment dlgFragment = ListdialogFragment.newInstance(arrTemp, getString(R.string.select_to_view), true);
            dlgFragment.show(getFragmentManager(), "dialog1");
        } else if (strSelectedItem.compareToIgnoreCase(getString(R.string.remove_attach)) == 0) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Removing attachments if any");
            mBRemoveAttachment = true;
            String[] arrTemp = new String[mArrAttachments.size()];
            arrTemp = mArrAttachments.toArray(arrTemp);
            ListdialogFragment dlgFragment = ListdialogFragment.newInstance(arrTemp, getString(R.string.click_to_remove), true);
            dlgFragment.show(getFragmentManager(), "dialog1");
        } else {
            // Any other text is an attachment name. In remove mode the file is deleted and the
            // first matching entry removed. In view mode, .gxk files get an error notice and other
            // files open through the content provider when a viewer exists.
            try {
                File myFile = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft/" + strSelectedItem);
                if (mBRemoveAttachment) {
                    myFile.delete();
                    mArrAttachments.remove(strSelectedItem);
                    EmailWriter.this.invalidateOptionsMenu();


                } else {

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

                    // Get the URI and MIME type of the file
                    String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(myFile.getAbsolutePath());
                    if (extension != null) {
                        if (extension.equalsIgnoreCase("gxk")) {
                            MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, getString(R.string.version_handling_error));
                            dlgFragment.show(getFragmentManager(), "dialog1");
                        } else {
                            android.webkit.MimeTypeMap mime = android.webkit.MimeTypeMap.getSingleton();
                            String type = mime.getMimeTypeFromExtension(extension);

                            if (type != null) {
                                // Both provider flags are cleared and then draft mode is switched
                                // on, so the provider ends in draft mode with EML mode off.
                                FileProvider.bAreWeShowingDraft = false;
                                FileProvider.bAreWeShowingEmlFile = false;
                                FileProvider.bAreWeShowingDraft = true;
                                intent.setDataAndType(Uri.parse("content://com.telnobex.TelnobexAndroid.FileProvider/" + myFile.getName()), type);
                                PackageManager pm = EmailWriter.this.getPackageManager();
                                if (intent.resolveActivity(pm) != null) {
                                    startActivity(intent);
                                } else {
                                    //No application can open this file
                                    MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, getString(R.string.open_file_error));
                                    dlgFragment.show(getFragmentManager(), "dialog1");
                                }
                            } else {
                                //Unknown file type
                                MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, getString(R.string.open_file_error));
                                dlgFragment.show(getFragmentManager(), "dialog1");
                            }
                        }
                    } else {
                        //No file extension
                        MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, getString(R.string.open_file_error));
                        dlgFragment.show(getFragmentManager(), "dialog1");
                    }
                }
            } catch (Exception e) {
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
            }
        }
    }

    /**
     * Stores the current fields, the body as HTML and the attachment names under app.mLastLoginId.
     * The permission fields come from static GXK values, not from this screen. Errors are only
     * logged.
     */
    void fnSaveDraft() {
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Saving drafts if any");
            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            TelnobexDataSource source = new TelnobexDataSource(this);
            TelnobexUser g_user = new TelnobexUser();
            source.open();
            String[] arrTemp = new String[mArrAttachments.size()];
            arrTemp = mArrAttachments.toArray(arrTemp);
            source.createDraft(mEditTextFrom.getText().toString(), mMultiAutoCompletTextViewTO.getText().toString(),
                    mMultiAutoCompleteTextViewCC.getText().toString(), Html.toHtml(mEditTextEmailBody.getText()),
                    mEditTextSubject.getText().toString(), app.mLastLoginId, arrTemp, GXK.i_brf, GXK.oo, GXK.valid_from, GXK.valid_till, GXK.gxkid, mailSenton);
            source.close();
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * Deletes the stored draft and every file in AttachmentsForDraft, including files one level
     * inside subfolders, and clears the notification list.
     */
    void fnDeleteDraft() {
        try {
            TelnobexApp app = ((TelnobexApp) getApplicationContext());
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Deleting drafts if any");
            TelnobexDataSource source = new TelnobexDataSource(this);
            source.open();
            source.DeleteDraft(app.mLastLoginId);
            source.close();
            File dir = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft");
            String[] children = dir.list();
            if (children != null) {
                for (int nNoOfFiles = children.length, i = 0; i < nNoOfFiles; i++) {
                    File file = new File(dir, children[i]);
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            File[] fileNames = file.listFiles();
                            for (File tempFile : fileNames) {
                                tempFile.delete();
                            }
                        }
                        file.delete();
                    }
                }
            }
            if (objNotifySet.size() > 0) {
                objNotifySet.clear();
            }
        } catch (Exception e) {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * The pattern is read from the asset RFC822Regex.txt on every call, with lines joined without
     * separators, and must match the whole address. An unreadable asset returns false.
     */
    Boolean isValid(String strEmailAddress) {
        Boolean b = false;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream json = getAssets().open("RFC822Regex.txt");

            BufferedReader in =
                    new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
            Pattern pattern = Pattern.compile(buf.toString());
            return pattern.matcher(strEmailAddress).matches();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex removes
     * those marks. For example "café" becomes "cafe".
     */
    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Html.fromHtml calls this for each img source. The first "file:" is removed and the rest
     * resolved under AttachmentsForDraft; a name that resolves outside that folder, such as
     * "../x.png", yields no image. Example: "file:img1.png" loads AttachmentsForDraft/img1.png.
     * Each image found is recorded as an inline attachment.
     */
    @Override
    public Drawable getDrawable(String source) {
        source = source.replaceFirst("file:", "");
        File attachmentsDir = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft");
        if (!isInsideFolder(attachmentsDir, new File(getApplicationInfo().dataDir + "/AttachmentsForDraft/" + source))) {
            return null;
        }
        Drawable d = Drawable.createFromPath(getApplicationInfo().dataDir + "/AttachmentsForDraft/" + source);
        if (d == null) {
            return null;
        }
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mListInlineAttachments.add(source);
        return d;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The added separator
     * keeps a sibling such as "AttachmentsForDraftX", and the folder itself, from counting as
     * inside. An IOException counts as outside.
     */
    private static boolean isInsideFolder(File baseDir, File file) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Back is always consumed and opens the draft options dialog; the screen is left only through
     * delete or save.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                String[] arrDraftOptions = {getString(R.string.delete_draft), getString(R.string.save_draft)};

                ListdialogFragment dlgFragment1 = ListdialogFragment.newInstance(arrDraftOptions, getString(R.string.draft_options), true);
                dlgFragment1.show(getFragmentManager(), "dialog1");
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }


    /**
     * Uploads the secured file in the background, to a cloud bucket or to an appliance depending
     * on the identity's setting. Parameter order: bucket, encrypted login id, encrypted password,
     * File, email id. The result is always null.
     */
    public class GXKFileUploadTask extends AsyncTask<Object, String, File> {
        KSecure secure = new KSecure(AuthenticationMailwriter.mContext);
        AmazonClientException amazonException;
        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        KIdentity objSelectedUser = app.mCurrentSelectedIdentity;

        @Override
        protected File doInBackground(Object... params) {
            String strBucketParam = (String) params[0];
            String strAWSLoginIdParam = (String) params[1];
            String strAWSPasswordParam = (String) params[2];
            File fileParam = (File) params[3];
            String strEmailId = (String) params[4];
            String strStoreEmailGSSFiles = "";
            //Checks whether files are stored in the cloud or on an appliance
            strStoreEmailGSSFiles = objSelectedUser.getStoreGSSFiles();

            // Only the values "cloud" and "appliance" do anything; any other setting leaves the
            // file where it is.
            if (strStoreEmailGSSFiles.contentEquals("cloud")) {
                try {

                    String strDecryptAWSLoginid = new String(secure.AESDecrypt(Base64.decode(strAWSLoginIdParam), "AES_KEY_PLACEHOLDER"));
                    String strDecryptAWSPassword = new String(secure.AESDecrypt(Base64.decode(strAWSPasswordParam), "AES_KEY_PLACEHOLDER"));

                    strEmailId = strEmailId.toLowerCase();
                    final String strKeyToUpload = strEmailId + "/Emails/";
                    //Before uploading put an entry into telnobexGSS.db
                    String dbName = "telnobexGSS.db";
                    DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(EmailWriter.this, dbName, null);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    DaoMaster daoMaster = new DaoMaster(db);
                    final AwsFilesToUploadDao awsFilesUploadDao = daoMaster.newSession().getAwsFilesToUploadDao();
                    AwsFilesToUpload awsFilesUpload = new AwsFilesToUpload();
                    awsFilesUpload.setBucketName(strBucketParam);
                    awsFilesUpload.setAwsLoginId(strAWSLoginIdParam);
                    awsFilesUpload.setAwsPassword(strAWSPasswordParam);
                    awsFilesUpload.setEmailId(strEmailId);
                    awsFilesUpload.setKey(strKeyToUpload + fileParam.getName());
                    awsFilesUpload.setLocationOnDisc(fileParam.getAbsolutePath());
                    // The pending row is written before the upload, with the credentials still
                    // encrypted. It is deleted only after a full transfer, so an interrupted
                    // upload leaves both the row and the file on disk.
                    awsFilesUploadDao.insert(awsFilesUpload);

                    AWSCredentials credentials = new BasicAWSCredentials(strDecryptAWSLoginid, strDecryptAWSPassword);
                    AmazonS3Client s3client = new AmazonS3Client(credentials);
                    boolean bFound = false;
                    //Check whether the user's folder exists
                    try {
                        // getObjectMetadata throws when the key is missing, so an exception means
                        // "not found". Empty objects whose keys end in "/" act as folder markers,
                        // and both the user marker and the Emails marker are created when absent.
                        s3client.getObjectMetadata(strBucketParam, strEmailId + "/");
                        bFound = true;
                    } catch (Exception ex) {
                        LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
                    }
                    //If folder does not exists then create it and create Emails folder as well.
                    if (bFound == false) {
                        try {
                            PutObjectRequest objEmail = new PutObjectRequest(strBucketParam, strEmailId + "/", "");
                            PutObjectResult result = s3client.putObject(objEmail);
                            if (result != null) {
                                PutObjectRequest objEmails = new PutObjectRequest(strBucketParam, strEmailId + "/" + "Emails/", "");
                                PutObjectResult results = s3client.putObject(objEmails);
                            }

                        } catch (Exception ex) {
                            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
                        }
                    } else {
                        bFound = false;
                        try {
                            s3client.getObjectMetadata(strBucketParam, strEmailId + "/" + "Emails/");
                            bFound = true;
                        } catch (Exception ex) {
                            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", ex);
                        }
                        if (bFound == false) {
                            PutObjectRequest objEmails = new PutObjectRequest(strBucketParam, strEmailId + "/" + "Emails/", "");
                            PutObjectResult results = s3client.putObject(objEmails);
                        }

                    }

                    // Waits for the transfer to finish, then deletes the local file and the
                    // pending row only when 100 percent was reported.
                    TransferManager tansfermanager = new TransferManager(s3client);
                    Upload upload = tansfermanager.upload(strBucketParam, strKeyToUpload + fileParam.getName(), fileParam);
                    while (upload.isDone() == false) {
                    }
                    double percentTransfered = upload.getProgress().getPercentTransfered();
                    if (percentTransfered == 100) {
                        fileParam.delete();
                        awsFilesUploadDao.delete(awsFilesUpload);
                    }
                } catch (AmazonClientException e) {
                    // Kept on the task; the failed upload leaves the file and its pending row in
                    // place.
                    amazonException = e;
                    LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
                }
            } else if (strStoreEmailGSSFiles.contentEquals("appliance")) {
                // Appliance storage goes through KSecure. On return code "5" the identities are
                // loaded again and, when loadSecuredIdentities returns an empty result, the upload
                // is tried once more with the key reference read again.
                KSecure objKSecure = new KSecure(AuthenticationMailwriter.mContext);
                String strRefValue = objSelectedUser.getPrivateGssKeyValueRef();
                String strReturnErrorCode = objKSecure.fnUploadGXKToLocalStorage(fileParam.getAbsolutePath(), strEmailId, getApplicationContext(), strRefValue);
                if (strReturnErrorCode.equals("5"))
                {
                    GXK gxk = new GXK(AuthenticationMailwriter.mContext);
                    String servicePoint = gxk.getServicePoint();
                    //Load the identities again and retry the upload
                    if (gxk.loadSecuredIdentities(strEmailId, objSelectedUser.getRawPass(), servicePoint).isEmpty()) {
                        strRefValue = objSelectedUser.getPrivateGssKeyValueRef();
                        objKSecure.fnUploadGXKToLocalStorage(fileParam.getAbsolutePath(), strEmailId, getApplicationContext(), strRefValue);
                    }
                }
            }
            return null;
        }


    }

}
