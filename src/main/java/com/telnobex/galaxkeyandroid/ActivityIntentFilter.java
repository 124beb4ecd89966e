/*
 * Takes a file or link handed to the app and carries it through to a decrypted view. The input can
 * be a .gxk container file, a content URI, or a link on one of the known portal or web-app hosts.
 * onResume picks the target URI and dispatches on it. Portal links decode an id into a local
 * GXKFiles path, then open that file or download it first. Web-app links resolve their redirects
 * on a background thread before the same path logic runs. Local files go straight to openGxkFile.
 * Loading fills the static TelnobexApp.containerManager, matches a recipient to a local identity,
 * and adds a RestoreFileFragment. That fragment's outcomes come back here through the callback
 * methods (authentication, notification, auth request, Yoti, errors). openDecryptedEmail then
 * opens the email reader or hands the restored file to a viewer. All progress and errors share the
 * one status panel drawn by showStatus.
 */
package com.telnobex.galaxkeyandroid;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import com.elvatra.CkEmail;
import com.elvatra.CkMailMan;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.Identity;
import com.telnobex.galaxkeyandroid.GreenDAO.IdentityDao;
import com.telnobex.galaxkeyandroid.Utility.ConnectionUtils;
import com.telnobex.galaxkeyandroid.Utility.KeyUtils;
import com.telnobex.galaxkeyandroid.ha.AwsDownloadFragment;
import com.telnobex.galaxkeyandroid.ha.ErrorDialogFragment;
import com.telnobex.galaxkeyandroid.ha.PasswordDialogFragment;
import com.telnobex.galaxkeyandroid.ha.ResolveGxkFragment;
import com.telnobex.galaxkeyandroid.ha.RestoreFileFragment;
import com.telnobex.galaxkeyandroid.ia.AppLog;
import com.telnobex.galaxkeyandroid.ia.LocalAccount;
import com.telnobex.galaxkeyandroid.ia.SecureContainerManager;
import com.telnobex.galaxkeyandroid.ia.SessionStore;
import com.telnobex.galaxkeyandroid.ka.AccountSecurityManager;
import com.telnobex.galaxkeyandroid.ma.AuthRequestTask;
import com.telnobex.galaxkeyandroid.ma.EmailFetchTask;
import com.telnobex.galaxkeyandroid.service.deleteRestoredFilesOnAppExit;

import sdk.core.common.CryptoHelper;
import sdk.core.common.Recipient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

public class ActivityIntentFilter extends AppCompatActivity implements ErrorDialogFragment.NotifyChoiceListener, RestoreFileFragment.RestoreFileCallback, ResolveGxkFragment.ResolveGxkCallback, PasswordDialogFragment.PasswordDialogCallback, AwsDownloadFragment.AwsDownloadCallback, EmailFetchTask.EmailFetchCallback, AuthRequestTask.AuthRequestCallback {
    /**
     * Static application context assigned in onCreate. It is passed to SecureContainerManager
     * constructors and to FileProvider, so it must be set before any loading path runs. onCreate
     * always precedes onResume, which guarantees that.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    static {
        // Runs once when the class is first initialised. The native "chilkat" library must be
        // loaded before CkMailMan or CkEmail are constructed in openDecryptedEmail.
        System.loadLibrary("chilkat");
    }

    public ProgressDialog progressDialog = null;
    /**
     * Signature data read from the loaded container. It is forwarded to ActivityEmailReader under
     * the "SignData" extra.
     */
    public String signData = "";
    /**
     * Set by onNotificationError from the fragment's report. notifySender reads it to build the
     * "fileID::notificationId::email" record line.
     */
    public String notificationId = "";
    String logTag = this.getClass().getName();
    /**
     * Copy of TelnobexApp.currentIdentity taken in openGxkFile and openDecryptedEmail. Its email
     * is the user id used for the recipient checks.
     */
    LocalAccount currentIdentity;
    /**
     * Path of the loaded .gxk container. openGxkFile sets it for non-content URIs and
     * onGxkResolved sets it for resolved content URIs. RestoreFileFragment instances and the
     * reader intent receive it.
     */
    String filePath = "";
    /**
     * Both values come from the first entry of the container's permissions list. They keep their
     * defaults (0 and "") when that list is empty.
     */
    int forwardPermission;
    String originalSender = "";
    /**
     * Grows in onGxkResolved as "a@x, b@y, " with a trailing separator. It is appended to on every
     * call rather than rebuilt.
     */
    String securedEmails = "";
    String password = "";
    /**
     * The link or file URI being handled. Most assignments also copy it into
     * TelnobexApp.pendingUri so the target survives a trip through the authentication screen.
     */
    Uri emailUri;
    /**
     * Lower-cased recipient emails of the loaded container, one slot per recipient, in container
     * order.
     */
    String[] securedFor = null;
    /**
     * Set to true just before a download starts. While it is true, onResume only shows the
     * "download in progress" message and returns, so a resume does not start a second download.
     */
    Boolean downloading = false;
    /**
     * Recorded in onYotiVerifyRequired together with the receipt id in yotiToken, just before
     * control moves to the reader.
     */
    boolean yotiVerifyRequested = false;
    String yotiToken = "";
    String basePath;
    /**
     * Type of the header of the container's first item. The value 1 selects the email path in
     * openDecryptedEmail and the type-1 notification message in onNotificationError; any other
     * value takes the plain-file path.
     */
    int gxkType;
    /**
     * Trimmed email of the identity chosen for restore. It is also the fallback for
     * telnobexApp.activeEmail in onAuthenticationSucceeded.
     */
    String identityEmail;
    String sessionKey;
    TelnobexApp telnobexApp = null;
    EmailFetchTask emailFetchTask;
    private Button backButton;

    /**
     * Inflates a gzip byte array in 1024-byte chunks into a growing buffer and returns the whole
     * result. Any failure, such as input that is not gzip, is logged and yields null instead of
     * throwing, so callers get null rather than an exception.
     */
    private byte[] gunzip(byte[] compressed) {
        try {
            ByteArrayInputStream bytein = new ByteArrayInputStream(compressed);
            // The second argument is only the size of the inflater's input buffer in bytes; it
            // does not limit how much output is produced.
            GZIPInputStream gzin = new GZIPInputStream(bytein, 32);

            ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            int res;
            byte buf[] = new byte[1024];
            // GZIPInputStream returns -1 at end of data, which ends the loop.
            while ((res = gzin.read(buf)) > 0) {
                byteout.write(buf, 0, res);
            }

            gzin.close();
            byteout.close();
            byte[] uncompressed = null;
            uncompressed = byteout.toByteArray();
            return uncompressed;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
        // Reached only after an exception has been logged.
        return null;
    }

    /**
     * Tells whether a file resolves inside a folder, using canonical paths so ".." segments and
     * links are collapsed first. Example: folder ".../GXKFiles" and id "../x" give
     * ".../GXKFiles/../x.gxk", which canonicalises to ".../Telnobex/x.gxk". That does not start
     * with ".../GXKFiles/", so the result is false.
     */
    private boolean isInsideFolder(File folder, File file) throws IOException {
        // The trailing separator stops a sibling such as ".../GXKFiles2/a.gxk" from matching the
        // prefix ".../GXKFiles".
        String folderPath = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private void navigateHome() {

        telnobexApp = (TelnobexApp) getApplicationContext();
        // Stays -1 only if reading the status throws. -1 is not 0, so that case is treated like
        // "not signed in".
        int loginStatus = -1;
        try {
            // When there is no current identity, MAX_VALUE is used so the "status != 0" test below
            // passes.
            loginStatus = (TelnobexApp.currentIdentity != null) ? TelnobexApp.currentIdentity.getStatus() : Integer.MAX_VALUE;// Getting the status of identity
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }

        // Not signed in with a status other than 0 sends the user to authentication with
        // ShowEmailWriter 4. Otherwise the dashboard opens only when the "isClearTask" extra is
        // true, which is the default when the extra is absent. When the user is signed in and
        // isClearTask is false, the activity just finishes and returns to whatever launched it.
        if (!telnobexApp.isLoggedIn() && loginStatus != 0) {//Checking if the user is logged in or not
            // Go to authentication intent and login/register screen
            Intent myIntent = new Intent(ActivityIntentFilter.this, ActivityAuthentication.class);
            myIntent.putExtra("ShowEmailWriter", 4);

            ActivityIntentFilter.this.startActivity(myIntent);

        } else if (getIntent().getBooleanExtra("isClearTask", true) == true) {
            // Go to Telnobex dashboard
            Intent myIntent = new Intent(ActivityIntentFilter.this, ActivityTelnobexDashboard.class);
            myIntent.putExtra("ShowEmailWriter", 0);

            ActivityIntentFilter.this.startActivity(myIntent);
        }

        // Runs on every route, so this activity never stays on the back stack after navigating
        // home.
        ActivityIntentFilter.this.finish();

    }

    /**
     * Shows the decrypted content of a restored container. For gxkType 1 the eml file at filepath
     * is parsed and its fields are sent to ActivityEmailReader, provided the current user is the
     * sender or a recipient. For any other type, the first suitable file in the cache directory is
     * copied out and offered to a viewer app. The finally block finishes the activity on every
     * route, including the early return and the "opening failed" toast. Only IOException is caught
     * here; other exceptions still propagate after finish.
     */
    private void openDecryptedEmail(String filepath) {

        // Hides the panel's back button while the handover runs.
        backButton.setVisibility(View.INVISIBLE);
        try {


            telnobexApp = (TelnobexApp) getApplicationContext();

            // The value 1 marks the email container path; every other value goes to the
            // file-viewer branch below.
            if (gxkType == 1) {
                AppLog.log(logTag + ": Successfully restored the gxk file. Now Creating the mail");
                // The mailer object only unlocks the native component with the key held in
                // resources. The email object is what actually parses the message.
                CkMailMan mailer = new CkMailMan();
                mailer.UnlockComponent(getString(R.string.chilkat_unlock_component));
                File file = new File(filepath);

                CkEmail emailToRead = new CkEmail();
                emailToRead.put_OverwriteExisting(true);
                // mkdir returns false when cache/EmailData already exists, so the log line appears
                // only on first creation.
                File mediaStorageDir = new File(getCacheDir()
                        , "EmailData");
                if (mediaStorageDir.mkdir()) {// Create directory
                    AppLog.log(logTag + ": Directory created");
                }

                // A failed load is only logged. The remaining calls then run against an empty
                // message, and the reader gets blank fields.
                boolean success = emailToRead.LoadEml(file.getPath());
                if (success != true) {
                    AppLog.log(logTag + ":emailToRead.LoadEml() " + emailToRead.lastErrorText());
                }
                emailToRead.put_OverwriteExisting(true);
                // Attachments land in cache/Attachments. The loop further down renames some of
                // them in place and passes the final names to the reader.
                success = emailToRead.SaveAllAttachments(getCacheDir() + "/Attachments");
                if (success != true) {
                    AppLog.log(logTag + ":emailToRead.SaveAllAttachments() " + emailToRead.lastErrorText());
                }
                // Writes telnobex.html into the app's data directory, with inline parts under the
                // "EmailData" folder name. The body rewrite further down may overwrite this file.
                success = emailToRead.UnpackHtml(getApplicationInfo().dataDir, "telnobex.html", "EmailData");

                if (success != true) {
                    AppLog.log(logTag + ":emailToRead.UnpackHtml() " + emailToRead.lastErrorText());
                }

                // The manager may be null if the static was cleared. A fresh one is created so the
                // permission reads below do not fail.
                if (TelnobexApp.containerManager == null)
                    TelnobexApp.containerManager = new SecureContainerManager(appContext);

                // Only the first permission entry is consulted. With no entries, forwardPermission
                // and originalSender keep their previous values.
                if (TelnobexApp.containerManager.getContainer().permissions
                        .size() > 0) {// Getting the permission for emails.
                    forwardPermission = TelnobexApp.containerManager.getContainer().permissions
                            .get(0).getForwardPermission();
                    originalSender = TelnobexApp.containerManager.getContainer().permissions
                            .get(0).getOriginalSender();
                }
                Intent intent = new Intent(ActivityIntentFilter.this,
                        ActivityEmailReader.class);// Opening the email reader
                // This flag is dropped again if the clear-task flags are set below, because
                // setFlags replaces the whole flag set.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                intent.putExtra("From", emailToRead.fromAddress());
                intent.putExtra("Subject", emailToRead.subject());
                intent.putExtra("Body", emailToRead.getPlainTextBody());

                intent.putExtra("HtmlBody", emailToRead.getHtmlBody());
                intent.putExtra("Sent", emailToRead.emailDateStr());//Getting the sent date /Time
                intent.putExtra("BasePath", basePath);
                intent.putExtra("FilePath", filePath);
                intent.putExtra("ForwardPermission", forwardPermission);

                intent.putExtra("originalSender", originalSender);
                // Auth-request approval details from the launching intent are forwarded only when
                // present. An absent extra is not turned into a default value.
                if (getIntent().hasExtra("isAuthReqApproval")) {
                    intent.putExtra("isAuthReqApproval", getIntent().getBooleanExtra("isAuthReqApproval", true));
                    intent.putExtra("strAuthRecipient", getIntent().getStringExtra("strAuthRecipient"));
                }
                if (getIntent().hasExtra("isGeofenced"))
                    intent.putExtra("isGeofenced", getIntent().getBooleanExtra("isGeofenced", false));
                // A non-empty Yoti receipt id in the container is passed on so the reader can show
                // the sender's verification.
                if (!TextUtils.isEmpty(TelnobexApp.containerManager.getContainer().getYotiReceiptId())) {
                    intent.putExtra("senderYotiReceiptId", TelnobexApp.containerManager.getContainer().getYotiReceiptId());
                }

                // Classification travels in this custom header and is forwarded only when the
                // header exists.
                String Classification = emailToRead.getHeaderField("x-telnobex_classify");
                if (Classification != null) {
                    intent.putExtra("Classification", Classification);
                }
                // Hybrid-mode or Yoti-verified containers always get goHome "home". Other
                // containers get it only when isClearTask is true or missing.
                if (TelnobexApp.containerManager.getContainer().isHybridMode()
                        || !TextUtils.isEmpty(TelnobexApp.containerManager.getContainer().getYotiReceiptId())) {// Check hybrid mode
                    intent.putExtra("goHome", "home");
                } else {
                    if (getIntent().getBooleanExtra("isClearTask", true) == true) {// check clear task status.
                        intent.putExtra("goHome", "home");
                    }
                }

                // Reinitialises the manager and reloads filePath. Sender and signData are
                // refreshed only when load returns 0; otherwise sender stays "" and cannot match
                // the user id.
                TelnobexApp.containerManager.initialize(getApplicationInfo().dataDir);
                String To = "";
                Boolean toContain = false;
                // basePath is reassigned only after the "BasePath" extra was added above, so the
                // extra carries the value set during loading.
                basePath = getCacheDir().getAbsolutePath();
                String sender = "";
                if (TelnobexApp.containerManager.getContainer().load(filePath) == 0) {
                    this.signData = TelnobexApp.containerManager.getContainer().getSignData();
                    sender = TelnobexApp.containerManager.getContainer().getSender();
                }

                // EmlData points at the parsed eml file itself, not at the container.
                intent.putExtra("SignData", signData);
                intent.putExtra("EmlData", file.getPath());

                // Joins the To addresses with commas and no spaces. Two recipients produce
                // "a@x,b@y" and none produce "".
                for (int i = 0; i <= emailToRead.get_NumTo() - 1; i++) {
                    if (toContain) To = To + ",";
                    To = To + emailToRead.getToAddr(i);
                    toContain = true;
                }

                // Requires a current identity: a null identity makes getEmail throw, which is not
                // caught here, although the activity still finishes.
                currentIdentity = TelnobexApp.currentIdentity;
                String userId = currentIdentity.getEmail();

                AppLog.log(logTag + ": To email ids- " + To);

                intent.putExtra("To", To);

                String Cc = "";
                Boolean ccContain = false;
                for (int i = 0; i <= emailToRead.get_NumCC() - 1; i++) {
                    if (ccContain) Cc = Cc + ",";
                    Cc = Cc + emailToRead.getCcAddr(i);
                    ccContain = true;

                }

                String Bcc = "";
                Boolean bccContain = false;
                for (int i = 0; i <= emailToRead.get_NumBcc() - 1; i++) {
                    if (bccContain) Bcc = Bcc + ",";
                    Bcc = Bcc + emailToRead.getBccAddr(i);
                    bccContain = true;
                }

                boolean isSentSelf = false;

                // isSentSelf becomes true when any recipient recorded in the container matches the
                // user id, ignoring case.
                ArrayList<Recipient> mUsers = TelnobexApp.containerManager.getContainer().getRecipients();// Getting the users List from email
                if (mUsers != null) {
                    for (int i = 0; i < mUsers.size(); i++) {
                        // getEmail must be non-null for every recipient, or this comparison
                        // throws.
                        if (mUsers.get(i).getEmail().equalsIgnoreCase(userId.toLowerCase()))//Match if the user id is similar to the id listed in the email
                        {
                            isSentSelf = true;//the current user is in the list
                        }

                    }
                }


                // Access is granted when the user is the container's sender, appears in the To, Cc
                // or Bcc text, or is among the container's recipients. The list checks are
                // case-insensitive substring tests on the joined strings.
                if(sender.equalsIgnoreCase(userId)||To.toLowerCase().contains(userId.toLowerCase())
                        ||Cc.toLowerCase().contains(userId.toLowerCase())||
                        Bcc.toLowerCase().contains(userId.toLowerCase())||isSentSelf)
                     {

                    AppLog.log(logTag + ": Cc email ids- " + Cc);
                    intent.putExtra("ccList", Cc);
                    // One slot per attachment, filled in attachment order with the name as it
                    // exists on disk after any renaming.
                    String[] attachmentName = new String[emailToRead
                            .get_NumAttachments()];// Getting all attachment for the email
                    String dir = getCacheDir() + "/Attachments";
                    for (int i = 0; i <= emailToRead.get_NumAttachments() - 1; i++) {

                        String fname = emailToRead.getAttachmentFilename(i);//Getting the file name
                        // A name containing %, ^, a space or an underscore is rewritten. The
                        // rewrite strips whitespace, %, ^ and hyphens, and the file is renamed to
                        // match. Example: "my-file 1.pdf" becomes "myfile1.pdf", while "a_b.pdf"
                        // keeps its underscore. The cleaned name goes into the array even if the
                        // rename on disk fails.
                        if (fname.contains("%") || fname.contains("^") || fname.contains(" ") || fname.contains("_"))// Check for special characters in the file name
                        {
                            File file1 = new File(dir + "/" + fname);
                            fname = fname.replaceAll("\\s", "");
                            fname = fname.replace("%", "");
                            fname = fname.replace("^", "");
                            fname = fname.replace("-", "");

                            if (file1.renameTo(new File(dir + "/" + fname)))// renaming the file name
                            {
                                AppLog.log(logTag + ": File renamed");
                            }
                        }
                        attachmentName[i] = fname;
                    }
                    intent.putExtra("Attachments", attachmentName);

                    String text = emailToRead.getHtmlBody();
                    if (text != null) {
                        String newBody = text.replaceAll("src=\"file" +
                                ":///", "src=\"file:cache/EmailData/");
                        if (newBody.contains("src=\"file:cache/EmailData/")) {
                            newBody = newBody.replaceAll("file:cache" +
                                    "/EmailData/Pasted%20", "file:cache/EmailData" +
                                    "/Pasted ");

                            // Writes to the same data-directory file that UnpackHtml produced,
                            // replacing its contents with the rewritten body.
                            File f = new File(getApplicationInfo().dataDir
                                    + "/telnobex.html");

                            FileWriter fileWriter = new FileWriter(f);
                            fileWriter.write(newBody);
                            fileWriter.close();
                        }
                    }

                    // With isClearTask true (or absent) the reader starts a fresh task and earlier
                    // activities are cleared.
                    if (getIntent().getBooleanExtra("isClearTask", true) == true) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(intent);
                    finish();
                }  else {

                    // Shown when the user is neither the sender nor any kind of recipient. The
                    // activity still finishes in the finally block.
                    Toast.makeText(getApplicationContext(), R.string.file_opening_failed,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // Non-email containers restore plain files into the cache directory. The loop
                // opens the first entry that is neither the telnobex.dat store nor the
                // InputFile.gxk working copy, and every inner branch ends with break or return, so
                // at most one file is handled.
                File dir = ActivityIntentFilter.this.getCacheDir();
                String[] children = dir.list();
                if (children != null) {
                    for (String aChildren : children) {
                        File file1 = new File(dir, aChildren);

                        if (!aChildren.equalsIgnoreCase("telnobex.dat") && !aChildren.equalsIgnoreCase("InputFile.gxk")) {
                            String type = "";

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // The extension is taken from the file's path. A null result, for
                            // example from a name with characters the helper rejects, leads to the
                            // error toast below.
                            String extension = MimeTypeMap
                                    .getFileExtensionFromUrl(file1
                                            .getAbsolutePath());
                            if (extension != null) {
                                // A nested .gxk found inside the restored content is reported as a
                                // version handling error, not opened.
                                if (extension.equalsIgnoreCase("gxk")) {
                                    ErrorDialogFragment myDiag = ErrorDialogFragment.newInstance(false, getString(R.string.version_handling_error));
                                    myDiag.show(ActivityIntentFilter.this.getSupportFragmentManager(), "dialog1");
                                    return;
                                }
                                // Maps "jpg" to "jpeg" before the MIME lookup.
                                if (extension.equalsIgnoreCase("jpg"))
                                    extension = "jpeg";
                                // A null MIME type means no viewer can be targeted, so the error
                                // toast branch is taken.
                                type = MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(extension);
                                if (type != null) {
                                    String filename;
                                    Uri fileAttachmentUri = null;
                                    // Copies go to an app-specific "Telnobex" folder on external
                                    // storage so another app can be granted access through
                                    // FileProvider.
                                    String filename1 = getExternalFilesDir(null).getAbsolutePath() + "/Telnobex";

                                    File dir1 = new File(filename1);
                                    if (!dir1.exists()) {
                                        if (dir1.mkdir()) {
                                            AppLog.log(logTag + ": Directory created");
                                        }
                                    }
                                    try {
                                        // The bytes come from the filepath argument, while the
                                        // copy is named after the cache entry found above.
                                        File file = new File(filepath);
                                        File newFile = new File(filename1 + "/" + file1.getName());
                                        InputStream in = new FileInputStream(file);
                                        OutputStream out = new FileOutputStream(newFile);

                                        // Transfer bytes from in to out
                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = in.read(buf)) > 0) {
                                            out.write(buf, 0, len);
                                        }
                                        in.close();
                                        out.close();
                                        // Deletes the source after copying, so only the external
                                        // copy remains.
                                        if (file.delete()) {
                                            AppLog.log(logTag + ": File deleted");
                                        }
                                        filename = "file://" + newFile.getAbsolutePath();// Getting the absolute file path for the file
                                        // From API 24 a content URI with the package name as the
                                        // provider authority is used, plus a read grant for the
                                        // receiving app. Earlier versions use a plain file URI.
                                        if (Build.VERSION.SDK_INT >= 24) {
                                            String packageName = ActivityIntentFilter.this.getApplicationContext().getPackageName();

                                            fileAttachmentUri = FileProvider.getUriForFile
                                                    (appContext, packageName, newFile);

                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        } else {
                                            fileAttachmentUri = Uri.fromFile(newFile);
                                        }


                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        AppLog.logException(this, logTag, e);
                                        // On a copy failure fileAttachmentUri stays null, so the
                                        // view intent is sent with no data and only the type set.
                                        filename = "content://com.telnobex.galaxkeyandroid/" + file1.getName();
                                    }
                                    // Clears the shared download flags before handing the file to
                                    // another app.
                                    DownloadState.active = false;
                                    DownloadState.pending = false;
                                    intent.setDataAndType(fileAttachmentUri, type);
                                    AppLog.log(logTag + ": OnSuccess. Sending file to file provider.");
                                    PackageManager packageManager = ActivityIntentFilter.this.getPackageManager();
                                    // resolveActivity returns null when no installed app handles
                                    // the type. In that case the user sees a toast and no chooser
                                    // appears.
                                    if (intent.resolveActivity(packageManager) != null) {
                                        ActivityIntentFilter.this.startActivity(intent);
                                    } else {
                                        Toast.makeText(ActivityIntentFilter.this.getApplicationContext(), getString(R.string.open_file_error), Toast.LENGTH_LONG).show();
                                    }
                                    break;
                                } else {
                                    Toast.makeText(ActivityIntentFilter.this.getApplicationContext(), getString(R.string.open_file_error), Toast.LENGTH_LONG).show();
                                    break;
                                }
                            } else {
                                Toast.makeText(ActivityIntentFilter.this.getApplicationContext(), getString(R.string.open_file_error), Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        } finally {
            // Always finishes, even after a toast or the version error dialog.
            ActivityIntentFilter.this.finish();
        }
    }

    /**
     * Downloads the container for a portal link into path. The remote location comes from the
     * link's "fid" parameter. AWS credentials come from the local identity table and are
     * decrypted, then a headless AwsDownloadFragment tagged "AWSDownload" is added to do the
     * transfer. Nothing is added when fid decoding yields no fields or the device is offline.
     * Requires telnobexApp and at least one entry in telnobexApp.identities.
     */
    private void downloadFromAws(final String path, final String filename) {
        try {
            FragmentManager fm = getSupportFragmentManager();

            // emailUri must already hold the portal link that produced filename.
            String fidEncoded = emailUri.getQueryParameter("fid");
            String values[] = null;
            if (!TextUtils.isEmpty(fidEncoded)) {
                // fid is decoded in layers: Base64, Base64 again, then gunzip, then read as UTF-8.
                byte[] bytesFid = Base64.decode(fidEncoded, Base64.DEFAULT);
                byte[] bytesUncompressedFid = null;
                if (bytesFid != null) {
                    // If gunzip returns null, building the String throws, and the outer catch logs
                    // it.
                    bytesUncompressedFid = gunzip(Base64.decode(bytesFid, Base64.DEFAULT));
                    String decodedFid = new String(bytesUncompressedFid, StandardCharsets.UTF_8);
                    // The decoded fid is a ";"-separated list. Only its last field, the storage
                    // base URL, is used here.
                    values = decodedFid.split(";");
                }

                // The second argument asks the helper to report a missing connection itself.
                // Offline, this method adds nothing further.
                if (ConnectionUtils.isConnected(ActivityIntentFilter.this, true)) {
                    if (values != null) {
                        if (values.length > 0) {
                            // Example: fields "a;b;base" give awsUrl "base", which becomes
                            // "base/Emails/<filename>.gxk" a few lines down.
                            String awsUrl = values[values.length - 1];
                            String awsLoginId = null;
                            String awsPwd = null;
                            String awsBucket = null;
                            String awsRegion = null;
                            // Always uses the first local account's stored credentials, whichever
                            // identity the container is for.
                            List<LocalAccount> identities = telnobexApp.identities;
                            // Opens the local greenDAO database "telnobexGSS.db" and looks up the
                            // Identity row by email.
                            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ActivityIntentFilter.this, "telnobexGSS.db", null);
                            DaoMaster daoMaster = new DaoMaster(helper.getWritableDatabase());
                            IdentityDao identityDao = daoMaster.newSession().getIdentityDao();

                            Identity identity;
                            LocalAccount li = identities.get(0);
                            // An existing row is reused. When none exists, one is created from the
                            // LocalAccount's AWS fields and inserted, so later calls find it.
                            List<Identity> idList = identityDao.queryBuilder().where(IdentityDao.Properties.EmailId.eq(li.getEmail())).list();
                            if (idList.size() > 0) {
                                identity = idList.get(0);
                            } else {
                                identity = new Identity(null,
                                        li.getAwsLoginId(),
                                        li.getAwsPassword(),
                                        li.getRegion(),
                                        li.getEmail(),
                                        li.getDisplayName());
                                identityDao.insert(identity);
                            }

                            // The stored id and password are Base64 text of encrypted bytes. They
                            // are decoded with the AWS SDK's Base64 helper, then decrypted with
                            // the fixed key string.
                            CryptoHelper objCryptoHelper = new CryptoHelper();
                            awsLoginId = new String(objCryptoHelper.decrypt(com.amazonaws.util.Base64.decode(identity.getAwsLoginId()), "AWS_CREDENTIALS_KEY_PLACEHOLDER"));
                            awsPwd = new String(objCryptoHelper.decrypt(com.amazonaws.util.Base64.decode(identity.getAwsPassword()), "AWS_CREDENTIALS_KEY_PLACEHOLDER"));
                            // Builds the object URL from the fid base URL, the "Emails" folder and
                            // the gxk id.
                            awsUrl = awsUrl + "/Emails/" + filename + ".gxk";
                            final File localFile = new File(path);//Creating a file to be downloaded

                            // The bucket is fixed in code, while the region comes from the
                            // identity row.
                            awsBucket = "example-bucket";
                            awsRegion = identity.getRegion();
                            try {
                                // Any fragment already under this tag is looked up but then
                                // replaced by a new instance. The transaction below adds another
                                // fragment with the same tag.
                                AwsDownloadFragment awsFragment = (AwsDownloadFragment) fm.findFragmentByTag("AWSDownload");
                                showStatus(true, false, null, "Downloading...");
                                // The final argument registers this activity as the download
                                // callback. showProgress is turned off because the status panel
                                // already shows "Downloading...".
                                awsFragment = new AwsDownloadFragment(awsUrl, localFile, awsLoginId, awsPwd, awsBucket, awsRegion, false, this);
                                awsFragment.showProgress = false;
                                fm.beginTransaction().add(awsFragment, "AWSDownload").commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.logException(this, logTag, e);
                            }
                        }
                    }
                }
            } else {
                // A link without fid cannot be downloaded. The panel switches to its error form
                // with a back button.
                showStatus(true, true, null, getString(R.string.error_invalid_link));
                AppLog.log("The fid is not found after parsing url(" + emailUri.toString() + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * Drives the one status panel in three modes. With finish true it is an error display: message
     * and Back button, no progress bar, and title ignored. With finish false and show true it is a
     * progress display with a Cancel button, and title or message shown only when non-null. With
     * both false the panel is hidden, but the action button stays visible labelled Back.
     */
    private void showStatus(boolean show, boolean finish, String title, String msg) {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        TextView tvMsg = (TextView) findViewById(R.id.tvMessage);
        ProgressBar pbProgress = (ProgressBar) findViewById(R.id.progressBar);
        CoordinatorLayout llProgress = (CoordinatorLayout) findViewById(R.id.playout);
        Button btnAction = (Button) findViewById(R.id.btnActionBack);
        // Made visible first so every mode leaves the button on screen; the hidden mode relies on
        // this.
        btnAction.setVisibility(View.VISIBLE);
        if (!finish) {
            if (show) {
                llProgress.setVisibility(View.VISIBLE);
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setText(R.string.btn_cancel);
                pbProgress.setVisibility(View.VISIBLE);
                if (title != null) {
                    tvTitle.setText(title);
                    tvTitle.setVisibility(View.VISIBLE);
                } else {
                    tvTitle.setText(null);
                    tvTitle.setVisibility(View.GONE);
                }
                if (msg != null) {
                    tvMsg.setText(msg);
                    tvMsg.setVisibility(View.VISIBLE);
                } else {
                    tvMsg.setText(null);
                    tvMsg.setVisibility(View.GONE);
                }
            } else {
                // Hidden mode: only the button remains.
                pbProgress.setVisibility(View.GONE);
                btnAction.setText(R.string.btn_back);
                tvTitle.setVisibility(View.GONE);
                tvMsg.setVisibility(View.GONE);
                llProgress.setVisibility(View.GONE);
            }
        } else {
            // Error mode: the container stays visible so the message can be read next to the Back
            // button.
            pbProgress.setVisibility(View.GONE);
            tvTitle.setVisibility(View.GONE);
            llProgress.setVisibility(View.VISIBLE);
            tvMsg.setVisibility(View.VISIBLE);
            tvMsg.setText(msg);
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setText(R.string.btn_back);
        }
    }

    /**
     * Opens a container URI. Content URIs are resolved by a headless ResolveGxkFragment, and
     * onGxkResolved then loads the resolved path. Any other URI is treated as a filesystem path
     * and loaded here. After a successful load while signed in, the first container recipient that
     * matches a local identity becomes the current identity and a RestoreFileFragment starts
     * decryption. When nobody is signed in, the authentication screen opens.
     */
    private void openGxkFile(Uri fileUri) {
        // Drops the previous container so no state from an earlier file survives into this load.
        TelnobexApp.containerManager = null;
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack is only queued, so the count stays fixed during the loop and one pop is
        // queued per back-stack entry.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
        String scheme = fileUri.getScheme();
        try {
            // Only the "content" scheme goes through the resolver fragment; "file" URIs and bare
            // paths fall through to the else branch.
            if ("content".equals(scheme)) {
                ResolveGxkFragment resolveGxkFragment = (ResolveGxkFragment) fm.findFragmentByTag("ResolveGXK");
                // Skipped when a resolver is already attached, so a repeat call while one is
                // running does not start a second.
                if (resolveGxkFragment == null) {
                    showStatus(true, false, null, "Loading gxk, " + getString(R.string.please_wait));
                    resolveGxkFragment = new ResolveGxkFragment(fileUri);
                    fm.beginTransaction().add(resolveGxkFragment, "ResolveGXK").commit();
                }
            } else {
                // The manager must be initialised with the data directory before load is called.
                TelnobexApp.containerManager = new SecureContainerManager(appContext);// Initialising gxk manager.

                TelnobexApp.containerManager.initialize(getApplicationInfo().dataDir);//Initialising glx resource file.
                basePath = getCacheDir().getAbsolutePath();
                // For a bare path such as ".../GXKFiles/X.gxk", getPath returns the path
                // unchanged.
                filePath = fileUri.getPath();// Getting the complete file path.
                // A load result of 0 means success. Any other value leads to the manager's last
                // error being shown.
                if (TelnobexApp.containerManager.getContainer().load(filePath) == 0) {
                    // Only the first item's header decides gxkType. A container with no items
                    // makes this call throw, and the outer catch logs it.
                    gxkType = TelnobexApp.containerManager.getContainer().getItems().get(0).getHeader()
                            .getType();
                    // Fills securedFor with the lower-cased recipient emails.
                    int tempListSize = TelnobexApp.containerManager.getContainer().getRecipients().size();
                    int i = 0;
                    securedFor = new String[tempListSize];

                    while (i < tempListSize) {
                        securedFor[i] = TelnobexApp.containerManager.getContainer().getRecipients().get(i).getEmail().toLowerCase();
                        i++;
                    }
                    telnobexApp = (TelnobexApp) getApplicationContext();//Getting telnobex application
                    currentIdentity = TelnobexApp.currentIdentity;//Getting the identity of the current user
                    // Signed-out users get no restore attempt. The authentication intent below is
                    // started instead and this activity stays open.
                    if (telnobexApp.isLoggedIn())// Check if any user is logged in
                    {
                        // The outer loop runs over recipients, so recipient order picks the
                        // identity when several match. Recipient emails are trimmed before the
                        // case-insensitive comparison.
                        boolean Found = false;
                        for (Recipient idData : TelnobexApp.containerManager.getContainer().getRecipients()) {// Getting the Identity for every user
                            for (LocalAccount identity : telnobexApp.identities) {

                                if (identity.getEmail()
                                        .compareToIgnoreCase(idData.getEmail().trim()) == 0)// Matching the identity id w/ the email from list.

                                {
                                    TelnobexApp.currentIdentity = identity;//setting the identity which is physically referred by email
                                    AppLog.log(logTag + ": Current selected identity is- " + TelnobexApp.currentIdentity);
                                    Found = true;
                                    break;
                                }
                            }
                            if (Found)
                                break;
                        }
                        // Any leftover restore fragment is removed before a new one is added, so
                        // only one runs at a time.
                        if (Found) {
                            RestoreFileFragment restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                            if (restoreFileFragment != null) {
                                fm.beginTransaction().remove(restoreFileFragment).commit();
                            }
                            identityEmail = TelnobexApp.currentIdentity.getEmail().trim();
                            sessionKey = telnobexApp.sessionKey;
                            AppLog.log(logTag + ": Sending data to restore the gxk file");

                            // Unlike the other restore paths, the session key here comes from
                            // KeyUtils rather than the sessionKey field. The false flag matches
                            // the other first-time restores.
                            restoreFileFragment = new RestoreFileFragment(filePath, identityEmail, KeyUtils.getSessionKey(), basePath, false);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isProgress", false);

                            restoreFileFragment.setArguments(bundle);
                            // A "classname" extra of ActivityTelnobexSecureShare selects the
                            // "opening" wording; any other or missing value gives "obtaining".
                            String classNameGxk = "";
                            try {
                                if (getIntent().getStringExtra("classname") != null)
                                    classNameGxk = getIntent().getStringExtra("classname");
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLog.logException(this, logTag, e);
                            }

                            showStatus(true, false, null, classNameGxk.equalsIgnoreCase("ActivityTelnobexSecureShare") ? getString(R.string.file_opening) : getString(R.string.file_obtaining));
                            fm.beginTransaction().add(restoreFileFragment, "RestoreFileFragment").commit();
                        } else {
                            // None of the container's recipients is a local identity. The panel
                            // switches to its error form naming telnobexApp.userEmail.
                            AppLog.log(logTag + ": GXK file is not secured for " + telnobexApp.userEmail);
                            showStatus(true, true, null, getString(R.string.gxk_file_not_secured_for) + " " + telnobexApp.userEmail);
                        }
                    } else {

                        Intent myIntent = new Intent(ActivityIntentFilter.this, ActivityAuthentication.class);
                        myIntent.putExtra("ShowEmailWriter", 4);

                        ActivityIntentFilter.this.startActivity(myIntent);
                    }

                } else {
                    // Shows the manager's own error text in the panel's error form.
                    String errorMsg = TelnobexApp.containerManager.getLastError();
                    AppLog.log(logTag + ": We are not able to load gxk file " + errorMsg);
                    telnobexApp.isLoggedIn();
                    showStatus(true, true, null, errorMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * Returns true when the package manager knows the package. NameNotFoundException means it is
     * not installed and gives false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Positive button of the "request raised" dialog: leave through navigateHome.
     */
    private void onRaisedRequestAcknowledged(DialogInterface d, int i) {
        navigateHome();
    }

    /**
     * The panel's action button always leaves through navigateHome, whether it reads Cancel or
     * Back.
     */
    private void onBackButtonClicked(View view) {
        navigateHome();
    }

    /**
     * Sends the authorisation request on the thread-pool executor, so it does not queue behind
     * other AsyncTasks. The task reports back to this activity, which it receives as its callback.
     */
    private void onAuthRequestAccepted(String authId, String sender, String notificationString, String mode, DialogInterface d, int i) {
        AuthRequestTask authReqTask = new AuthRequestTask(this, authId, sender, notificationString, mode, false);
        authReqTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Declining the request simply leaves through navigateHome.
     */
    private void onAuthRequestDeclined(DialogInterface dialog, int which) {
        navigateHome();
    }

    /**
     * Turns a redirected web-app link into a container id and opens or downloads the container.
     * The one-element arrays let the lambda started in onResume pass values in, and let this
     * method store what it derives. gxkId wins when present; otherwise the Base64 "id" parameter
     * is decoded.
     */
    private void resolveEmailLink(final String[] gxkId, final String[] encodedId) {
        try {
            // A redirect can leave "id" behind a second "?", where it does not parse as a
            // parameter. Example: "...?ref=a?id=X" becomes "...?ref=a&id=X", so
            // getQueryParameter("id") returns "X".
            if (TextUtils.isEmpty(gxkId[0])
                    && TextUtils.isEmpty(encodedId[0])
                    && emailUri.toString().contains("?id")) {
                String tmpUrl = emailUri.toString().replace("?id", "&id");
                emailUri = Uri.parse(tmpUrl);
                encodedId[0] = emailUri.getQueryParameter("id");
                if (encodedId[0] != null) {
                    TelnobexApp.pendingUri = emailUri;
                }
            }
            // A decoded id is only needed when no explicit gxkid was supplied.
            if (TextUtils.isEmpty(gxkId[0])
                    && !TextUtils.isEmpty(encodedId[0])) {//parsing the encoded id

                // NO_WRAP decoding; malformed Base64 throws IllegalArgumentException, which the
                // catch below shows as an error.
                byte[] bytes = Base64.decode(encodedId[0], Base64.NO_WRAP);
                gxkId[0] = new String(bytes, StandardCharsets.UTF_8);
            }
            // The id becomes a file name under Telnobex/GXKFiles in the app's external files
            // directory. Both folders are created on first use.
            if (!TextUtils.isEmpty(gxkId[0])) {
                String filename = getExternalFilesDir(null).getAbsolutePath() + "/Telnobex";// Getting the absolute file path."

                File dir = new File(filename);
                if (!dir.exists() && dir.mkdir()) {
                    AppLog.log(logTag + ": Directory created");
                }

                filename += "/GXKFiles";
                dir = new File(filename);
                if (!dir.exists() && dir.mkdir()) {
                    AppLog.log(logTag + ": Directory created");
                }

                // Example: id "X" gives ".../Telnobex/GXKFiles/X.gxk".
                filename = filename + "/" + gxkId[0] + ".gxk";// Combining the file path with the decoded id.
                File keyFile = new File(filename);
                // Rejects any id whose path would resolve outside GXKFiles, such as one containing
                // "../".
                if (!isInsideFolder(dir, keyFile)) {
                    AppLog.log(logTag + "Unable to parse URL:" + emailUri.toString());
                    showStatus(true, true, getString(R.string.title_error), "Unable to parse URL");
                    return;
                }
                // A file missing locally is downloaded, and downloading is set so a resume does
                // not start it again. A file already cached is opened straight away.
                if (!keyFile.exists()) {
                    downloading = true;
                    downloadFromAws(filename, gxkId[0]);
                } else {

                    // Parsing a bare path gives a URI with no scheme, so openGxkFile treats it as
                    // a file path.
                    Uri fileUri = Uri.parse(filename);
                    openGxkFile(fileUri);// Trying to open the gxk file
                }
            } else {
                // Neither gxkid nor a decodable id was found.
                AppLog.log(logTag + "Unable to parse URL:" + emailUri.toString());
                showStatus(true, true, getString(R.string.title_error), "Unable to parse URL");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.log(logTag + "Exception while opening view message after password entered: " + e.getMessage());
            // Any exception message is shown in the panel's error form.
            showStatus(true, true, getString(R.string.title_error), e.getMessage());
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * Runs on a worker thread because it does network I/O. It opens the link so redirects are
     * followed, then reads the final URL from the connection. After URL-decoding, that URL
     * replaces emailUri and pendingUri. On any failure emailUri keeps the original link. Either
     * way resolveEmailLink is then posted to the UI thread.
     */
    private void resolveRedirectUrl(final String[] gxkId, final String[] encodedId) {
        try {
            // emailUri must be an absolute http(s) link for URL to accept it.
            URL url = new URL(emailUri.toString());// Utility to read the url
            URLConnection c = url.openConnection();
            c.connect();
            InputStream in = c.getInputStream();
            // After connect and getInputStream, getURL reports the location reached after
            // redirects rather than the one requested.
            URI resolvedUri = c.getURL().toURI();
            String updatedUrl = resolvedUri.toString();// getting the url after redirects
            // Decoding here means percent-escaped characters in the final link, such as an encoded
            // "?" or "=", become literal before the query is parsed again.
            updatedUrl = URLDecoder.decode(updatedUrl, "UTF-8");//decoding the url
            // Both the field and the shared pending URI take the resolved link, so a later resume
            // works with it.
            TelnobexApp.pendingUri = emailUri = Uri.parse(updatedUrl);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
        // resolveEmailLink touches views, so it must run on the UI thread.
        runOnUiThread(() -> resolveEmailLink(gxkId, encodedId));

    }

    /**
     * Signs the user out before informing them. The dialog's OK button does nothing, so the
     * activity stays on screen after it closes.
     */
    private void showMobileAccessBlocked() {
        // Runs before the dialog, so the session is already closed whatever the user does next.
        telnobexApp.signOut();
        new AlertDialog.Builder(ActivityIntentFilter.this)
                .setTitle(getString(R.string.lbl_dBlockMobileAccessTitle))
                .setMessage(getString(R.string.lbl_dBlockMobileAccessMessage))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                })
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .show();
    }

    /**
     * Continues a content-URI open once the resolver has produced a local path. It removes the
     * resolver fragment, loads the path, and collects recipients and signData. If the user is
     * signed in and a recipient matches a local identity, a restore starts unless one is already
     * running. If not signed in, it clears the static auth state and opens authentication.
     */
    @Override
    public void onGxkResolved(String gxkFile) {
        AppLog.log(logTag + ": onGXKResolved");
        try {

            FragmentManager fm = getSupportFragmentManager();
            ResolveGxkFragment resolveGxkFragment = (ResolveGxkFragment) fm.findFragmentByTag("ResolveGXK");
            if (resolveGxkFragment != null) {
                fm.beginTransaction().remove(resolveGxkFragment).commit();
            }
            // From here on filePath is the resolved local copy, not the original content URI.
            filePath = gxkFile;

            AppLog.log(logTag + "Context: " + appContext);
            // A fresh manager replaces any earlier one before this load.
            TelnobexApp.containerManager = new SecureContainerManager(appContext);
            TelnobexApp.containerManager.initialize(getApplicationInfo().dataDir);
            basePath = getCacheDir().getAbsolutePath();
            // A load result of 0 means success; otherwise the manager's last error is shown.
            if (TelnobexApp.containerManager.getContainer().load(filePath) == 0) {
                gxkType = TelnobexApp.containerManager.getContainer().getItems().get(0).getHeader()
                        .getType();
                // Same recipient scan as openGxkFile, but it also adds each address to
                // securedEmails.
                int tempListSize = TelnobexApp.containerManager.getContainer().getRecipients().size();
                securedFor = new String[tempListSize];
                for (int i = 0; i < tempListSize; i++) {
                    securedFor[i] = TelnobexApp.containerManager.getContainer().getRecipients().get(i).getEmail().toLowerCase();
                    securedEmails += securedFor[i] + ", ";
                }
                // Kept so that a later Yoti redirect or the reader intent can send the container's
                // signature data.
                signData = TelnobexApp.containerManager.getContainer().getSignData();
                telnobexApp = (TelnobexApp) getApplicationContext();
                // Login is checked after the load, so container errors are reported even to
                // signed-out users.
                if (telnobexApp.isLoggedIn()) {
                    boolean Found = false;
                    for (Recipient idData : TelnobexApp.containerManager.getContainer().getRecipients()) {
                        for (LocalAccount identity : telnobexApp.identities) {

                            if (identity.getEmail()
                                    .compareToIgnoreCase(idData.getEmail().trim()) == 0) {
                                TelnobexApp.currentIdentity = identity;
                                Found = true;
                                break;
                            }
                        }
                        if (Found)
                            break;
                    }
                    if (Found) {
                        RestoreFileFragment restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                        // Unlike openGxkFile, an existing restore fragment is left running here
                        // and no second one is added.
                        if (restoreFileFragment == null) {
                            identityEmail = TelnobexApp.currentIdentity.getEmail().trim();
                            sessionKey = telnobexApp.sessionKey;
                            // This path uses the session key held by the application object.
                            restoreFileFragment = new RestoreFileFragment(filePath, identityEmail, sessionKey, basePath, false);
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isProgress", false);

                            restoreFileFragment.setArguments(bundle);
                            showStatus(true, false, null, getString(R.string.file_obtaining));
                            fm.beginTransaction().add(restoreFileFragment, "RestoreFileFragment").commit();
                        }
                    } else {
                        AppLog.log(logTag + ": GXK file is not secured for " + telnobexApp.userEmail);
                        showStatus(true, true, null, getString(R.string.gxk_file_not_secured_for) + " " + telnobexApp.userEmail);
                    }
                } else {
                    // Clears the static auth token and session so authentication starts fresh.
                    TelnobexApp.authToken = null;
                    TelnobexApp.authSession = null;
                    AppLog.log(logTag + ": Telnobex login required for open email.");
                    // The stored "authid" is read, but nothing later in this branch uses it.
                    String authId = getSharedPreferences("auth",
                            Context.MODE_PRIVATE).getString("authid", "");
                    // Hides the panel before moving to authentication.
                    showStatus(false, false, null, null);
                    Intent myIntent = new Intent(ActivityIntentFilter.this, ActivityAuthentication.class);
                    myIntent.putExtra("ShowEmailWriter", 4);

                    ActivityIntentFilter.this.startActivity(myIntent);
                }
            } else {
                String errorMsg = TelnobexApp.containerManager.getLastError();
                AppLog.log(logTag + ": Failure in loading the gxk file- " + errorMsg);
                // Called with show false and finish true, which shows the error form because
                // finish takes precedence.
                showStatus(false, true, null, errorMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * Called when the container requires Yoti verification. The restore fragment is removed and
     * the receipt id recorded. The reader then opens in verification mode with the sender,
     * recipients and paths, and this activity finishes.
     */
    @Override
    public void onYotiVerifyRequired(String details, String receiptId) {// Verifying yoti id required
        FragmentManager fm = getSupportFragmentManager();
        RestoreFileFragment restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
        if (restoreFileFragment != null) {
            fm.beginTransaction().remove(restoreFileFragment).commit();
        }
        // Remembers that verification was requested and which receipt applies, just before leaving
        // this activity.
        yotiVerifyRequested = true;
        yotiToken = receiptId;
        String strSecuredFor = "";
        // Builds a comma-joined, lower-cased recipient list with no leading comma. Example:
        // recipients "A@x" and "b@y" give "a@x,b@y".
        for (int i = 0; i < TelnobexApp.containerManager.getContainer().getRecipients().size(); i++) {
            if (TextUtils.isEmpty(strSecuredFor))
                strSecuredFor = TelnobexApp.containerManager.getContainer().getRecipients().get(i).getEmail().toLowerCase();
            else
                strSecuredFor += "," + TelnobexApp.containerManager.getContainer().getRecipients().get(i).getEmail().toLowerCase();
        }
        try {
            AppLog.log(logTag + "Redirecting to yoti verify screen.");
            Intent intent = new Intent(ActivityIntentFilter.this,
                    ActivityEmailReader.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Tells the reader to show the verification flow instead of content.
            intent.putExtra("isYotiVerifyReq", true);
            intent.putExtra("From", TelnobexApp.containerManager.getContainer().getSender());
            intent.putExtra("SecuredFor", strSecuredFor);
            intent.putExtra("BasePath", basePath);
            intent.putExtra("FilePath", filePath);
            intent.putExtra("originalSender", originalSender);

            if (!TextUtils.isEmpty(TelnobexApp.containerManager.getContainer().getYotiReceiptId()))
                intent.putExtra("senderYotiReceiptId", TelnobexApp.containerManager.getContainer().getYotiReceiptId());
            // Always set on this path, so the reader returns home afterwards.
            intent.putExtra("goHome", "home");
            signData = TelnobexApp.containerManager.getContainer().getSignData();
            intent.putExtra("SignData", signData);
            ActivityIntentFilter.this.startActivity(intent);
            // Finishes only when startActivity did not throw.
            ActivityIntentFilter.this.finish();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * With a null argument loadEmailUri only shows the "obtaining" progress state; it opens
     * nothing.
     */
    @Override
    public void onEmailDownloadRequested(String fileId, String filepath, String userEmail, String serverUrl, String bucketName, String region) {
        loadEmailUri(null);
    }

    /**
     * Opens a file URI string from a download or resolver. The panel switches to progress first. A
     * non-null string becomes emailUri and goes through openGxkFile; null leaves only the progress
     * state.
     */
    public void loadEmailUri(String uriStr) {
        showStatus(true, false, null, getString(R.string.file_obtaining));
        // Example: "/data/.../X.gxk" parses with no scheme and is loaded as a file path.
        if (uriStr != null) {// Uri is not null then open the gxk file.
            Uri fileUri = Uri.parse(uriStr);
            emailUri = fileUri;
            openGxkFile(emailUri);
        }
    }

    /**
     * Reports a failed download in the panel's error form. SessionStore's last error is preferred
     * over the generic text.
     */
    @Override
    public void onDownloadFailed(String fileId, String message) {
        // Its progress state is immediately replaced by the error below.
        loadEmailUri(null);
        if (SessionStore.lastError != null) {
            showStatus(true, true, null, SessionStore.lastError);
        } else {
            showStatus(true, true, null, getString(R.string.error_something));
        }

    }

    /**
     * Empties the cache directory before each new open. Top-level files are deleted, except
     * "telnobex.dat" matched ignoring case, and subdirectories such as EmailData and Attachments
     * go through deleteRecursively. Failures are only logged.
     */
    void clearCacheDir() {
        try {
            File dir = this.getCacheDir();
            String[] children = dir.list();
            if (children != null) {
                // Only entries directly in the cache directory are examined; subdirectory contents
                // are left to deleteRecursively.
                for (String aChildren : children) {// Removing all the file in the list
                    File file1 = new File(dir, aChildren);
                    if (file1.isDirectory()) {
                        deleteRecursively(file1);
                    } else {
                        // The "telnobex.dat" file is kept; every other top-level file is deleted.
                        if (!aChildren.equalsIgnoreCase("telnobex.dat")) {// Check for the telnobex file not to remove that file
                            if (file1.delete()) {
                                AppLog.log(logTag + ": Directory created");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * Walks a directory tree depth-first and deletes each directory after its children. A null or
     * non-directory argument deletes nothing and returns false. A false from any child stops the
     * walk at once, so the remaining siblings and the parent are kept.
     */
    Boolean deleteRecursively(File dir) {// Deleting the file form directory.
        try {
            // Only directories are handled here; a plain file argument falls through to return
            // false.
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null) {
                    for (String aChildren : children) {
                        // The first child that reports false ends the walk for this directory and
                        // every level above it.
                        Boolean success = deleteRecursively(new File(dir, aChildren));
                        if (!success) {
                            return false;
                        }
                    }
                }
                // File.delete only removes an empty directory, so it succeeds only if every child
                // was removed.
                return dir.delete();// deleting the stored dir.
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
        // Reached for null or non-directory arguments and after a logged exception.
        return false;
    }

    /**
     * The delivered string goes through loadEmailUri, which parses it and opens it with
     * openGxkFile.
     */
    @Override
    public void onUriReceived(String fileUri) {
        loadEmailUri(fileUri);
    }

    /**
     * Reports whether any line of the file equals lookupLine exactly, with case and whitespace
     * significant. It stops at the first match. A missing file throws FileNotFoundException, so
     * callers check exists first.
     */
    boolean fileContainsLine(File filePath, String lookupLine) throws FileNotFoundException {
        boolean containsLine = false;

        // Scanner splits on line terminators, so the "\n" separators written by notifySender are
        // not part of the compared text.
        Scanner scanner = new Scanner(filePath);
        String currentLine;
        while (scanner.hasNextLine()) {
            currentLine = scanner.nextLine();
            if (currentLine.equals(lookupLine)) {
                containsLine = true;
                break;
            }
        }
        return containsLine;
    }

    /**
     * Checks the secure password entered in PasswordDialogFragment. spp is Base64 data that
     * decrypts with root as the key; when the plain text equals sgkey, the email at the basePath
     * argument opens. The basePath parameter hides the field of the same name, so the argument is
     * what openDecryptedEmail receives.
     */
    @Override
    public void onSecurePasswordSubmitted(String root, String basePath, String fileName, String spp, String sgkey) {
        showStatus(true, false, null, getString(R.string.file_obtaining));
        CryptoHelper ch = null;
        try {
            ch = new CryptoHelper();
            // Base64 flag 0 is DEFAULT. A bad key or bad data throws, and the catch shows the
            // invalid-password text.
            String decPass = new String(ch.decrypt(Base64.decode(spp, 0), root));
            if (decPass.equals(sgkey)) {
                // The argument is used as the eml path to open.
                ActivityIntentFilter.this.openDecryptedEmail(basePath);
            } else {
                // Mismatch: error form with Back button.
                showStatus(true, true, null, getString(R.string.invalid_sec_pass));
            }
        } catch (Exception e) {
            // An exception leaves the panel in progress form with the invalid-password message,
            // unlike the mismatch case above.
            showStatus(true, false, null, getString(R.string.invalid_sec_pass));
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * The secure-password requirement is shown in the panel's error form.
     */
    @Override
    public void onSecurePasswordRequired() {
        showStatus(false, true, null, getString(R.string.sec_pwd_req));
    }

    /**
     * Handles a successful restore. The account matching activeEmail must allow mobile access,
     * otherwise the user is signed out. When allowed, the restore fragment is removed, and the
     * sentinel path "REJECTION_NOTIFIED" leads home. A non-empty sskey asks for the secure
     * password first; otherwise the email opens directly. When no account matches activeEmail,
     * nothing happens at all.
     */
    @Override
    public void onAuthenticationSucceeded(String emlPath, String spp, String sskey, String key, String gsspass) {

        telnobexApp = (TelnobexApp) getApplicationContext();
        // Falls back to the identity used for the restore when no active email is set. The loop
        // below needs it non-null.
        if (telnobexApp.activeEmail == null) {
            telnobexApp.activeEmail = identityEmail;
        }
        // The loop does not break, so every account matching activeEmail (ignoring case, trimmed)
        // is processed.
        for (int i = 0; i < SessionStore.accounts.size(); i++) {

            if (SessionStore.accounts.get(i).getEmail().equalsIgnoreCase
                    (telnobexApp.activeEmail.trim())) {

                // Mobile access is decided per account by the flag in SessionStore.
                if (SessionStore.accounts.get(i).mobileAccessAllowed) {
                    try {

                        password = gsspass;
                        telnobexApp = (TelnobexApp) getApplicationContext();

                        if (telnobexApp.activeEmail == null) {

                            telnobexApp.activeEmail = identityEmail;
                        }

                        // Refreshes telnobexApp.userEmail from the container's user profile. The
                        // security manager is opened and set to the active identity first;
                        // failures here are only logged and the open continues.
                        try {
                            AccountSecurityManager asm = new AccountSecurityManager
                                    (this);
                            asm.open();
                            asm.setIdentity(telnobexApp.activeEmail);
                            telnobexApp.userEmail = TelnobexApp.containerManager.getUserProfile().getEmailAddress();
                            asm.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.logException(this, logTag, e);
                        }
                        // The restore is complete, so its fragment is detached before navigating
                        // on.
                        FragmentManager fm = getSupportFragmentManager();
                        RestoreFileFragment restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag
                                ("RestoreFileFragment");
                        if (restoreFileFragment != null) {
                            fm.beginTransaction()
                                    .remove(restoreFileFragment)
                                    .commit();
                        }

                        // The sentinel path means the sender rejected access and was notified.
                        // There is no file to open, so the user goes home.
                        if (emlPath.equalsIgnoreCase("REJECTION_NOTIFIED")) {
                            // The dashboard opens only for clear-task launches; either way the
                            // activity finishes.
                            if (getIntent().getBooleanExtra("isClearTask", true) == true) {

                                Intent myIntent = new Intent(ActivityIntentFilter.this, ActivityTelnobexDashboard.class);
                                myIntent.putExtra("ShowEmailWriter", 0);

                                ActivityIntentFilter.this.startActivity(myIntent);
                            }
                            ActivityIntentFilter.this.finish();
                            return;
                        } else {
                            // A non-empty sskey means a secure password protects the content. The
                            // dialog gets SPP, eml path, sskey and key, and its answer returns
                            // through the PasswordDialogCallback methods here.
                            if (sskey != null && !sskey.isEmpty()) {
                                Bundle bundle = new Bundle();
                                bundle.putString("SPP", spp);
                                bundle.putString("emlpath", emlPath);
                                bundle.putString("sskey", sskey);
                                bundle.putString("key", key);
                                showStatus(false, true, null, getString(R.string.sec_pwd_req));

                                // Shown with an empty tag, so it cannot be found later by tag.
                                PasswordDialogFragment passwordDialogFragment = new PasswordDialogFragment();
                                passwordDialogFragment.setArguments(bundle);
                                passwordDialogFragment.show(getSupportFragmentManager(), "");
                            } else {
                                // No secure password: emlPath goes straight to the email or file
                                // display.
                                openDecryptedEmail(emlPath);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logException(this, logTag, e);
                    }
                } else {
                    //Mobile Access Blocked
                    showMobileAccessBlocked();
                }
            }
        }
    }

    /**
     * The user chose not to notify the sender. When signed in and no restore is already running,
     * the restore is repeated through the four-argument RestoreFileFragment constructor, without
     * the notify flag used by notifySender. It reuses the filePath, identityEmail, sessionKey and
     * basePath stored by the earlier load.
     */
    @Override
    public void onNotifySenderDeclined(){
        try {
            AppLog.log(logTag + ": User selected NOT to notify the sender");

            telnobexApp = (TelnobexApp) this.getApplicationContext();
            // When signed out, the panel is only hidden and no restore starts.
            if (telnobexApp.isLoggedIn()) {
                FragmentManager fm = ActivityIntentFilter.this.getSupportFragmentManager();
                RestoreFileFragment restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                // Skipped when a restore fragment is still attached.
                if (restoreFileFragment == null) {
                    restoreFileFragment = new RestoreFileFragment(filePath, identityEmail, sessionKey, basePath);
                    Bundle bundle3 = new Bundle();
                    bundle3.putBoolean("isProgress", false);
                    restoreFileFragment.setArguments(bundle3);
                    // Shows the cancel-notification text while the restore repeats.
                    showStatus(true, false, null, getString(R.string.cancel_notification));
                    fm.beginTransaction().add(restoreFileFragment, "RestoreFileFragment").commit();
                }
            } else {
                // When signed out, the panel is only hidden and no restore starts.
                showStatus(false, false, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * Handles a restore that stopped because authorisation is needed. The restore fragment is
     * removed. When errId equals the sender-authorisation text, a non-cancelable Yes/No dialog
     * offers to send the request. Any other errId is shown as an error.
     */
    @Override
    public void onAuthRequestRequired(String errId, String authId, String sender, String notificationString, String mode) {
        FragmentManager fm = getSupportFragmentManager();
        RestoreFileFragment restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
        if (restoreFileFragment != null) {
            fm.beginTransaction().remove(restoreFileFragment).commit();
        }
        // The error id is compared against the localised resource text, so it must come from the
        // same resources.
        if (errId.equals(getString(R.string.auth_req_by_sender))) {
            AppLog.log(logTag + ": Authorisation required by sender, show message to user about request");
            // Example: sender "s@x" gives "s@x " followed by the confirmation question.
            String authReqReq = "" + sender + " " + getString(R.string.auth_req_conf);
            // Puts the panel in error form with an empty message behind the dialog, so Back is
            // available if the user dismisses it.
            showStatus(true, true, null, "");
            // Yes starts AuthRequestTask and No goes home. setCancelable(false) forces one of the
            // two.
            new AlertDialog.Builder(ActivityIntentFilter.this)
                    .setTitle(getString(R.string.telnobex))
                    .setMessage(authReqReq)
                    .setPositiveButton(R.string.yes, (dialog, which) -> onAuthRequestAccepted(authId, sender, notificationString, mode, dialog, which))
                    .setNegativeButton(R.string.no, (dialog, which) -> onAuthRequestDeclined(dialog, which))
                    .setIcon(R.mipmap.ic_launcher)
                    .setCancelable(false)
                    .show();
        } else {
            // Any other error id is shown as text.
            showStatus(true, true, null, errId);
        }
    }

    /**
     * The user chose to notify the sender. The notification is first recorded as
     * "fileID::notificationId::identityEmail" in Notification.txt in the data directory, unless
     * that exact line is already present. The restore then repeats with the notify flag set. If
     * Notification.txt does not exist, nothing is recorded, but the restore still runs.
     */
    @Override
    public void notifySender() {

        try {

            String f = "";
            // fileID comes from the last path segment of the pending link or file. A null
            // pendingUri throws here, and the outer catch logs it.
            String fileID = Uri.parse(TelnobexApp.pendingUri.toString()).getLastPathSegment();

            // Removes the last extension only. "abc.gxk" becomes "abc" and "a.b.gxk" becomes
            // "a.b".
            fileID = fileID.replaceFirst("[.][^.]+$", "");

            // Notification.txt lives in the app's data directory.
            final File defaultFile = new File(getApplicationInfo().dataDir, "Notification.txt");

            // The record is written only when the file exists and does not yet hold this exact
            // line.
            if (defaultFile.exists() && !fileContainsLine
                    (defaultFile,
                            fileID + "" +
                                    "::" + notificationId + "::" + identityEmail)) {
                AppLog.log(logTag + ": Notify string is not contained in the file, " +
                        "hence we write it to the file");

                try {
                    // Existing lines are read first because the file is rewritten, not appended
                    // to.
                    FileReader file = new FileReader(defaultFile);
                    BufferedReader bf = new BufferedReader(file);


                    String line;

                    // read the existing lines so they are written back
                    while ((line = bf.readLine()) != null) {
                        // Each old line is prefixed with "\n". Existing "L1" gives f = "\nL1", and
                        // the file becomes "\nL1\n<record>\n", so every rewrite adds a leading
                        // empty line.
                        f += "\n" + line;
                    }
                    bf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.logException(this, logTag, e);
                }


                // FileWriter without the append flag truncates, which is why the old content is
                // written back first.
                FileWriter fstream = new FileWriter(defaultFile.getPath());
                BufferedWriter out = new BufferedWriter(fstream);
                out.write(f);
                out.write("\n");
                String notifyString = fileID + "" +
                        "::" + notificationId + "::" + identityEmail;

                out.write(notifyString);
                out.write("\n");
                out.close();
            }
            AppLog.log(logTag + ": User selected to notify the sender");

            telnobexApp = (TelnobexApp) this.getApplicationContext();
            // When signed out, the record is written but no restore starts.
            if (telnobexApp.isLoggedIn()) {
                FragmentManager fm = ActivityIntentFilter.this.getSupportFragmentManager();
                RestoreFileFragment restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                // Skipped when a restore fragment is still attached, so at most one restore runs.
                if (restoreFileFragment == null) {
                    // The final true flag distinguishes this notify-the-sender restore from the
                    // decline path, which uses the four-argument constructor.
                    restoreFileFragment = new RestoreFileFragment(filePath, identityEmail, sessionKey, basePath, true);
                    Bundle bundle3 = new Bundle();
                    bundle3.putBoolean("isProgress", false);

                    restoreFileFragment.setArguments(bundle3);
                    showStatus(true, false, null, getString(R.string.file_obtaining));
                    fm.beginTransaction().add(restoreFileFragment, "RestoreFileFragment").commit();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * Handles a notification demand from the restore. The id is stored and the fragment removed.
     * For "NOTIFICATION_REQUIRED", a notification not yet recorded for this user shows a choice
     * dialog whose answer calls notifySender or onNotifySenderDeclined. An already recorded one
     * calls notifySender after a short delay.
     */
    @Override
    public void onNotificationError(String errorString, String notificationIdStr) {
        try {
            // Stored before anything else, because notifySender builds its record line from this
            // field.
            notificationId = notificationIdStr;
            AppLog.log(logTag + ": The Error returned is:" + errorString);

            FragmentManager fm = getSupportFragmentManager();
            RestoreFileFragment restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
            if (restoreFileFragment != null) {
                fm.beginTransaction().remove(restoreFileFragment).commit();
            }
            // Only this exact string triggers the notification flow; any other error text is shown
            // as is.
            if (errorString.equals("NOTIFICATION_REQUIRED")) {
                // The check uses the stored notification id and the restore identity's email.
                if (!new TelnobexApp().isNotificationRecorded(getApplicationContext(), notificationId, identityEmail)) {
                    AppLog.log(logTag + ": Notification does not exists in the file. " +
                            "Hence we show appropriate dialog message to notify the sender");
                    String messageText = getString(R.string.owner_request_notification);
                    // The true argument makes the dialog offer a choice. Type-1 email containers
                    // get their own message text.
                    ErrorDialogFragment myDiag = ErrorDialogFragment.newInstance(true, gxkType == 1 ? getString(R.string.sender_req_notification_gxk_type_1) : messageText);
                    myDiag.show(ActivityIntentFilter.this.getSupportFragmentManager(), "dialog");
                } else {
                    AppLog.log(logTag + ": Notification exists in the file, hence we " +
                            "open the mail directly without showing any message box");
                    // Already recorded: the sender is notified again without asking the user.
                    new NotifyDelayThread().start();
                }

            } else {
                // Other restore errors are shown in the panel's error form.
                showStatus(true, true, null, errorString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }
    }

    /**
     * Detaches any running restore and shows the error in the panel's error form.
     */
    @Override
    public void onErrorMessage(String errorString) {// Display the error to the user.
        FragmentManager fm = getSupportFragmentManager();
        RestoreFileFragment restoreFileFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
        if (restoreFileFragment != null) {
            fm.beginTransaction().remove(restoreFileFragment).commit();
        }

        showStatus(true, true, null, errorString);
    }

    /**
     * Reports the outcome of an authorisation request. "true" (any case) means one was already
     * raised on date. That date is parsed as UTC in "yyyy-MM-dd HH:mm:ss" form and reformatted for
     * display. Otherwise a fresh request was raised. The message appears in the panel and in a
     * dialog whose OK goes home.
     */
    @Override
    public void showAuthRequestStatus(String authReqSent, String date, String sender) {
        String alertMsg;
        // authReqSent is a string flag compared ignoring case, so "TRUE" also counts.
        if (authReqSent.equalsIgnoreCase("true")) {
            alertMsg = "You have already raised a request for authorisation on " + date + ". You will receive a notification email when " + sender + " has granted or denied your request.";
            try {
                Locale locale = getResources().getConfiguration().locale;
                // Parses with the device locale and the UTC zone, so the stored time is read as
                // UTC.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
                inputFormat.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

                // Output uses the default locale and time zone, so the displayed time is the
                // device's local time.
                SimpleDateFormat outputFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss");

                // A parse failure throws ParseException, and the message keeps the raw date string
                // built above.
                Date dateObj = inputFormat.parse(date);
                if (dateObj != null) {
                    alertMsg = "You have already raised a request for authorisation on " + outputFormat.format(dateObj) + ". You will receive a notification email when " + sender + " has granted or denied your request.";
                } else {
                    alertMsg = "You have already raised a request for authorisation. You will receive a notification email when " + sender + " has granted or denied your request.";
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logException(this, logTag, e);
            }
        } else {
            alertMsg = "You have successfully raised a request for authorisation. You will receive a notification email when " + sender + " grants or denies this request.";
        }
        // The panel's error form keeps the message visible with a Back button after the dialog
        // closes.
        showStatus(true, true, null, alertMsg);
        // This dialog is cancelable; only its OK button navigates home.
        new AlertDialog.Builder(ActivityIntentFilter.this)
                .setTitle(getString(R.string.telnobex))
                .setMessage(alertMsg)
                .setPositiveButton(R.string.okay, (dialog, which) -> onRaisedRequestAcknowledged(dialog, which))
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * Waits 500 ms on its own thread, then calls notifySender on the UI thread, which is needed
     * because notifySender commits fragments and updates the panel.
     */
    class NotifyDelayThread extends Thread {

        @Override
        public void run() {
            try {
                // The pause runs off the UI thread, so the screen stays responsive; interruption
                // ends up in the catch and notifySender is then skipped.
                sleep(500);

                // notifySender commits fragment transactions and updates views, so it must run on
                // the UI thread.
                ActivityIntentFilter.this.runOnUiThread(() -> ActivityIntentFilter.this.notifySender());
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logException(ActivityIntentFilter.this, logTag, e);
            }
        }
    }

    /**
     * Prepares the screen only. All URI handling happens in onResume, so it runs again each time
     * the activity returns to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers with the application before any other work.
        TelnobexApp.registerActivity(this);
        // Applies the app-wide night-mode setting before the layout is inflated.
        AppCompatDelegate.setDefaultNightMode(TelnobexApp.nightMode);

        setContentView(R.layout.activity_intentfilter);// Setting the intent filter view for opening the gxk file.

        try {
            // Must be set before onResume, because the loading paths build SecureContainerManager
            // and FileProvider URIs with it.
            appContext = getApplicationContext();
            // Logging is initialised first with the activity and again below with the application
            // context.
            AppLog.init(this);


            AppLog.log(logTag + ": On create ActivityAuthenticationIntentFilter");

            backButton = (Button) ActivityIntentFilter.this.findViewById(R.id.btnActionBack);

            // Starts with the panel hidden; only the Back button shows.
            showStatus(false, false, null, null);

            AppLog.init(appContext);

            AppLog.log(logTag + ": Launched ActivityAuthenticationIntentFilter login page");

            // The action button always routes through navigateHome, whatever its label.
            backButton.setOnClickListener(this::onBackButtonClicked);


        } catch (Exception e) {// Handle all the exception occured
            e.printStackTrace();
            AppLog.logException(this, logTag, e);
        }

    }


    /**
     * Cancel and Up both navigate to the parent declared for this activity; any other item goes to
     * the default handling.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {//Handling the options selected by the user.
        switch (item.getItemId()) {

            case R.id.action_cancel:
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resolves and dispatches the incoming URI every time the activity comes to the foreground. It
     * first makes sure the restored-file cleanup service is started. Unless a download is running,
     * it then clears the cache and picks the target URI. Portal links, web-app links, .gxk or
     * content files, and everything else each take their own path.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Re-applied in case the setting changed while the activity was in the background.
        AppCompatDelegate.setDefaultNightMode(TelnobexApp.nightMode);

        boolean isServiceRunning = false;// Initialising service to check if it is running or not
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Scans running services for a match by class name. The service is started only when
            // no match is found.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Checking the service from the list of services.
                if ("com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit".equals(service.service.getClassName())) {
                    isServiceRunning = true;
                }
            }

            // When no matching service is running, the cleanup service is started.
            if (!isServiceRunning) {// Starting the service if not running.
                try {
                    Intent myServiceIntent = new Intent(ActivityIntentFilter.this, deleteRestoredFilesOnAppExit.class);
                    startService(myServiceIntent);
                    // From API 26 the service is also bound with BIND_AUTO_CREATE through an empty
                    // connection.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ServiceConnection itemServiceConnection = new ServiceConnection() {
                            @Override
                            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                            }

                            @Override
                            public void onServiceDisconnected(ComponentName componentName) {
                            }
                        };
                        // The empty ServiceConnection ignores connect and disconnect events.
                        bindService(myServiceIntent, itemServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                } catch (Exception e) {
                    AppLog.logException(ActivityIntentFilter.this, logTag, e);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(ActivityIntentFilter.this, logTag, e);
        }

        try {
            // An active download stops the rest of onResume. The panel shows the URI and the
            // progress text in its error form.
            if (downloading) {// A download is already in progress.
                showStatus(true, true, null, emailUri + " " + getString(R.string.file_download_progress));
                return;
            }
            AppLog.log(logTag + ": Not yet started downloading file");
            // Restored files from any previous open are removed before a new one is handled.
            clearCacheDir();
            AppLog.log(logTag + ": Cleared cache");
            Intent intent = ActivityIntentFilter.this.getIntent();
            // Priority order for the target: the "ViewDownloadedFile" extra, then an emailUri
            // already set, then the intent data, then TelnobexApp.pendingUri, and last the
            // "msg_from_browser" extra. Each source except pendingUri itself is copied into
            // pendingUri.
            if (intent.getExtras() != null) {
                String fileName = intent.getExtras().getString("ViewDownloadedFile");
                if (fileName != null) {
                    File file = new File(fileName);
                    TelnobexApp.pendingUri = emailUri = Uri.parse(file.toString());
                }
            }
            try {
                // An emailUri kept from an earlier resume wins over the intent's data.
                if (emailUri == null) {
                    emailUri = intent.getData();
                    if (emailUri == null) {
                        emailUri = TelnobexApp.pendingUri;
                        if (emailUri == null) {
                            TelnobexApp.pendingUri = emailUri = Uri.parse(intent.getExtras().getString("msg_from_browser"));
                        }
                    } else {
                        TelnobexApp.pendingUri = emailUri;
                    }
                } else {
                    TelnobexApp.pendingUri = emailUri;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                AppLog.logException(ActivityIntentFilter.this, logTag, e1);
            }
            // Recorded as the last opened URI before dispatch, whichever branch follows.
            TelnobexApp.lastOpenedUri = emailUri;

            // Links on the two portal hosts carry a Base64 "id" that names the container file
            // directly.
            if (emailUri.toString().contains("dev-portal.test-one.example")
                    || emailUri.toString().contains("portal.prod-one.example")) {

                telnobexApp = (TelnobexApp) this.getApplicationContext();
                // A signed-out user is sent to authentication. The target is kept in pendingUri,
                // so a later resume can pick it up.
                if (!telnobexApp.isLoggedIn()) {
                    AppLog.log(logTag + "Authentication required to open email file.");
                    Intent myIntent = new Intent(ActivityIntentFilter.this, ActivityAuthentication.class);
                    myIntent.putExtra("ShowEmailWriter", 4);
                    startActivity(myIntent);
                    return;
                }
                try {
                    // "id" is decoded with NO_WRAP to give the container id.
                    String encodedId = emailUri.getQueryParameter("id");
                    if (!TextUtils.isEmpty(encodedId)) {
                        byte[] bytes = Base64.decode(encodedId, Base64.NO_WRAP);
                        if (bytes != null) {
                            String gxkId = new String(bytes, StandardCharsets.UTF_8);
                            if (!TextUtils.isEmpty(gxkId)) {
                                // fid is decoded here only for its side effects on failure;
                                // downloadFromAws decodes it again when the file is missing.
                                String fidEncoded = emailUri.getQueryParameter("fid");
                                byte[] bytesFid = null;
                                byte[] bytesUncompressedFid = null;
                                if (!TextUtils.isEmpty(fidEncoded)) {
                                    bytesFid = Base64.decode(fidEncoded, Base64.DEFAULT);

                                    if (bytesFid != null) {
                                        bytesUncompressedFid = gunzip(Base64.decode(bytesFid, Base64.DEFAULT));
                                        String decodedFid = new String(bytesUncompressedFid, StandardCharsets.UTF_8);
                                    }
                                }

                                // Same GXKFiles layout as resolveEmailLink; both folders are
                                // created on first use.
                                String filename1 = getExternalFilesDir(null).getAbsolutePath() + "/Telnobex";

                                File dir = new File(filename1);
                                if (!dir.exists() && dir.mkdir()) {
                                    AppLog.log(logTag + ": Directory created");
                                }

                                filename1 += "/GXKFiles";
                                dir = new File(filename1);
                                if (!dir.exists() && dir.mkdir()) {
                                    AppLog.log(logTag + ": Directory created");
                                }

                                // Example: decoded id "X" gives ".../Telnobex/GXKFiles/X.gxk".
                                filename1 += "/" + gxkId + ".gxk";// Creating the complete file name.
                                final File defaultFile = new File(filename1);
                                // Refuses ids whose path would resolve outside GXKFiles.
                                if (!isInsideFolder(dir, defaultFile)) {
                                    AppLog.log(logTag + "Unable to parse URL:" + emailUri.toString());
                                    showStatus(true, true, getString(R.string.title_error), "Unable to parse URL");
                                    return;
                                }
                                // The file is downloaded when missing and opened directly when
                                // already cached.
                                if (!defaultFile.exists()) {
                                    downloading = true;
                                    downloadFromAws(filename1, gxkId);
                                } else {

                                    Uri mUri = Uri.parse(filename1);
                                    openGxkFile(mUri);
                                }
                            } else {
                                AppLog.log(logTag + "Unable to parse URL:" + emailUri.toString());
                                showStatus(true, true, getString(R.string.title_error), "Unable to parse URL");
                            }
                        } else {
                            AppLog.log(logTag + "Unable to parse URL:" + emailUri.toString());
                            showStatus(true, true, getString(R.string.title_error), "Unable to parse URL");
                        }
                    } else {
                        AppLog.log(logTag + "Unable to parse URL:" + emailUri.toString());
                        showStatus(true, true, getString(R.string.title_error), "Unable to parse URL");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.log(logTag + "Exception while opening view message before" +
                            " password entered: " + e.getMessage());
                    showStatus(true, true, getString(R.string.title_error), e.getMessage());
                    AppLog.logException(ActivityIntentFilter.this, logTag, e);
                }

                // The portal branch always returns here, so the other URI checks never run for
                // portal links.
                return;
            } else if (emailUri.toString().contains
                    ("dev-webapp.test-one.example") || emailUri.toString()
                    .contains("stage-webapp.test-one.example")
                    || emailUri.toString().contains("pre-webapp.test-one" +
                    ".example") || emailUri.toString().contains("webapp.prod-one.example")) {// Check for the URL
                // A web-app link ending in "gf=1" is opened in a browser instead of the app. The
                // package com.android.chrome is used when installed; otherwise a chooser is shown,
                // and the activity finishes.
                if (emailUri.toString().trim().endsWith("gf=1")) {// Open the link in a browser.
                    try {
                        Intent intentToLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(emailUri.toString()));
                        // With the package installed, the intent is bound to it directly and no
                        // chooser appears.
                        if (isPackageInstalled(this, "com.android.chrome")) {
                            intentToLaunch.setPackage("com.android.chrome");
                            startActivity(intentToLaunch);
                        } else {
                            startActivity(Intent.createChooser(intentToLaunch, getString(R.string.goto_link)));
                        }
                        ActivityIntentFilter.this.finish();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logException(ActivityIntentFilter.this, logTag, e);
                        return;
                    }
                }
                // The "id" and "gxkid" parameters are captured before redirects, in one-element
                // arrays the worker lambda can share with resolveEmailLink.
                final String[] id = {emailUri.getQueryParameter("id")};
                final String[] gxkid = {emailUri.getQueryParameter("gxkid")};
                telnobexApp = (TelnobexApp) this.getApplicationContext();//getting Telnobex application and user
                // Resolution needs both a session and a connection. When either is missing, the
                // user sees an error or the authentication screen and nothing is resolved.
                if (telnobexApp.isLoggedIn()) {
                    if (ConnectionUtils.isConnected(ActivityIntentFilter.this, false)) {
                        showStatus(true, false, null, getString(R.string.loading));

                        // Redirect resolution does network I/O, so it runs on a new thread.
                        // resolveRedirectUrl posts the next step back to the UI thread itself.
                        new Thread(() -> resolveRedirectUrl(gxkid, id)).start();
                    } else {
                        AppLog.log(logTag + "Network error. url decoding required");
                        showStatus(true, true, getString(R.string.network_error), getString(R.string.network_conn));
                    }
                } else {
                    AppLog.log(logTag + "Authentication required to open email file.");
                    Intent myIntent = new Intent(ActivityIntentFilter.this, ActivityAuthentication.class);
                    myIntent.putExtra("ShowEmailWriter", 4);

                    startActivity(myIntent);
                }
            } else if (emailUri.toString().endsWith(".gxk") || emailUri.toString().contains("content://")) {
                // A direct .gxk path or any content URI goes straight to openGxkFile.
                openGxkFile(emailUri);
            } else {// Not a proper format file.
                // Unsupported input is cleared from both emailUri and pendingUri, so the next
                // resume does not try it again.
                emailUri = null;
                TelnobexApp.pendingUri = emailUri;
                if (telnobexApp == null) {
                    telnobexApp = (TelnobexApp) this.getApplicationContext();
                }
                // Signed-in users see the message in the panel's error form. Signed-out users get
                // a dialog whose button does nothing.
                if (telnobexApp.isLoggedIn()) {
                    showStatus(true, true, null, getString(R.string.file_not_supported));
                    return;
                }
                // The dialog is cancelable and its button only dismisses it, so the activity stays
                // on screen afterwards.
                new AlertDialog.Builder(ActivityIntentFilter.this)
                        .setTitle(getString(R.string.telnobex))
                        .setMessage(getString(R.string.file_not_supported))
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                        })
                        .setIcon(R.mipmap.ic_launcher)
                        .show();// Showing the alert to the user.
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logException(ActivityIntentFilter.this, logTag, e);
        }
    }

    /**
     * Handles a download that reported "Not Found". The container id and the fid location are
     * rebuilt from emailUri, and the file is then fetched again through EmailFetchTask into the
     * GXKFiles path. Nothing happens for other messages, for an empty id, or for a link without
     * fid.
     */
    @Override
    public void onFileNotFound(String exception, String id) {
        // Only messages containing "Not Found" are handled; anything else is ignored.
        if (exception.contains("Not Found")) {
            try {
                // A non-empty id is replaced by the decoded "id" query parameter when the link has
                // one. Otherwise the id given by the caller is kept.
                if (!TextUtils.isEmpty(id)) {
                    String encodedId = emailUri.getQueryParameter("id");
                    byte[] bytes = null;
                    if (!TextUtils.isEmpty(encodedId)) {
                        bytes = Base64.decode(encodedId, Base64.NO_WRAP);
                        if (bytes != null) {
                            id = new String(bytes, StandardCharsets.UTF_8);
                        }
                    }
                }
                // An empty id only logs, and no fetch starts.
                if (!TextUtils.isEmpty(id)) {
                    String fidEncoded = emailUri.getQueryParameter("fid");
                    byte[] bytesFid = null;
                    byte[] bytesUncompressedFid = null;
                    String[] values = null;

                    if (!TextUtils.isEmpty(fidEncoded)) {
                        bytesFid = Base64.decode(fidEncoded, Base64.DEFAULT);

                        if (bytesFid != null) {
                            // Same layered decoding as downloadFromAws: Base64 twice, then gunzip,
                            // then split on ";".
                            bytesUncompressedFid = gunzip(Base64.decode(bytesFid, Base64.DEFAULT));
                            String decodedFid = new String(bytesUncompressedFid, StandardCharsets.UTF_8);
                            values = decodedFid.split(";");

                            String filename1 = getExternalFilesDir(null).getAbsolutePath() + "/Telnobex";

                            File dir = new File(filename1);
                            if (!dir.exists() && dir.mkdir()) {
                                AppLog.log(logTag + ": Directory created");
                            }

                            filename1 += "/GXKFiles";
                            dir = new File(filename1);
                            if (!dir.exists() && dir.mkdir()) {
                                AppLog.log(logTag + ": Directory created");
                            }

                            filename1 += "/" + id + ".gxk";// Creating the file name
                            // Refuses ids whose path would resolve outside GXKFiles, and then
                            // returns without any message.
                            if (!isInsideFolder(dir, new File(filename1))) {
                                AppLog.log(logTag + "Unable to parse URL:" + emailUri.toString());
                                return;
                            }

                            // The fetch location is the last fid field plus "/<id>.gxk". Example:
                            // fields "a;base" and id "X" give "base/X.gxk".
                            if (values.length > 0) {
                                String prodId = values[values.length - 1];
                                // This local name hides the field; it holds the active email
                                // passed to the task.
                                String currentIdentity = telnobexApp.activeEmail;
                                prodId = prodId + "/" + id + ".gxk";
                                // Arguments in order: active email, object path, id, base
                                // location, local file path, "false", "0", null. The task reports
                                // back to this activity, passed in as its callback.
                                emailFetchTask = (EmailFetchTask) new EmailFetchTask(ActivityIntentFilter.this, ActivityIntentFilter.this)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentIdentity, prodId, id, values[values.length - 1], filename1, String.valueOf(false), "0", null);

                            }
                        }
                    }

                } else {
                    AppLog.log(logTag + ": Gxk id getting null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.logException(ActivityIntentFilter.this, logTag, e);
            }
        }
    }

    /**
     * A resolved or fetched file path goes through loadEmailUri to openGxkFile.
     */
    @Override
    public void onFileUriReceived(String decodedUrl) {
        loadEmailUri(decodedUrl);
    }

    /**
     * Reports missing or invalid storage settings. The panel is left in progress state behind an
     * alert whose OK does nothing.
     */
    @Override
    public void onAwsSettingsError(String error) {
        // A null argument to loadEmailUri only sets the progress state.
        loadEmailUri(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityIntentFilter.this);
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.aws_settings_error);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {

        })
                .show();
    }

    /**
     * No action on restore cancellation; the panel keeps its last state.
     */
    @Override
    public void onRestoreCancelled() {

    }

    /**
     * No action here on restore failure; errors shown to the user arrive through onErrorMessage
     * and the other error callbacks.
     */
    @Override
    public void onRestoreFailed(String errorMsg) {

    }

    /**
     * No action on this callback; successful restores are handled by onAuthenticationSucceeded.
     */
    @Override
    public void onRestoreFinished() {

    }
}
