package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import ar.com.calrovia.afiledialog.FileChooserDialog;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.Draft;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import java.io.File;
import java.util.ArrayList;

import jp.wasabeef.richeditor.RichEditor;

/**
 * Email compose screen. It receives callbacks from the send and status task fragments, list and
 * alert dialogs and RMS requests. Attachments are kept as file names under
 * dataDir/AttachmentsForDraft.
 */
public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks, MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter,
        ListdialogFragment.ListCallBacks, View.OnClickListener, AsyncTaskSendRMSRequest.RequestPermissionCallbacks, AsyncTaskCheckRMSRequest.CheckRequestCallbacks {

    /**
     * Request code for the re-authentication screen started when the send task asks for new
     * credentials.
     */
    static int UPDATE_CREDENTIALS = 4;
    /**
     * Static, so one value is shared by every composer instance. It is written to the saved state
     * because a static field does not survive the process being killed.
     */
    public static  boolean bShouldSign=false;
    EditText mEditTextFrom;
    EditText mEditTextSubject;
    private RichEditor mEditor;
    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO;
    MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC;
    String strGxkFilepath;
    String DEBUG_STRING = getClass().getName();
    boolean mBRemoveAttachment = false;
    ArrayList<String> mArrAttachments = new ArrayList<>();
    String mailSubject = "";
    String mailSenton = "";
    boolean m_bNotConfiguredMailApp = false;
    int RMS_Auth = 0;

    @Override
    public void onHideMessage() {
        double mFilelength=0.0;

        // The division is on longs, so the size is whole megabytes rounded down. A 5.9 MB file
        // gives 5 and is sent without the warning; the warning starts at 6 MB.
        mFilelength=new File(strGxkFilepath).length()/(1024*1024);
        SharedPreferences pref = getSharedPreferences("MyPref",0);
        final SharedPreferences.Editor editor = pref.edit();
        // Past 5 MB the user must acknowledge that the native mail app cannot take the file;
        // sending goes ahead after OK.
        if(mFilelength>5){

                AlertDialog.Builder dialogbox= new AlertDialog.Builder(ActivityEmailComposer.this);
                dialogbox.setMessage("Size of your attachment is more than 5MB. It cannot be attached to your NATIVE mail app.")
                        .setTitle("WARNING")
                        .setCancelable(false)
                       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                fnCreateIntentAndSend();
                                // Both paths send first and then store ShowDialogAgain as false.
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
            // The send task can report back after the activity state is saved. A plain commit
            // would throw IllegalStateException there, so the removal allows state loss.
            fm.beginTransaction().remove(fragmentSecureAndSend).commitAllowingStateLoss();
        }

        // The draft is deleted before the confirmation, so a sent email is not offered again as a
        // draft.
        fnDeleteDraft();
        MyAlertDilogFragment.newInstance(false, getString(com.telnobex.galaxkeyandroid.R.string.email_sent)).show(getSupportFragmentManager(), "dialog1");
        // The 2000 ms delay lets the "sent" dialog be seen before the screen closes with
        // RESULT_OK.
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

        Intent intent = new Intent(this, MailAuthentication.class);
        intent.putExtra("Message", title);
        intent.putExtra("EmailAddressForReauthentication", emailId);
        intent.putExtra("LoginIdForReauthentication", accountId);
        startActivityForResult(intent, UPDATE_CREDENTIALS);

    }


    /**
     * The user chose to resume the saved draft, so fields and attachments are filled from it.
     */
    @Override
    public void onYes() {
        Draft draft=null;
        TelnobexApp global = ((TelnobexApp) getApplicationContext());
        TelnobexDataSource mTelnobexDataSource = new TelnobexDataSource(this);
        mTelnobexDataSource.open();

        // Looks up the draft saved for the last login id. If there is none, the body starts with
        // signature 0, whereas replies and forwards use signature 1.
        draft = mTelnobexDataSource.getDraft(global.mLastLoginId);
        if(draft!=null) {
            TelnobexUser telnobexUser = new TelnobexUser();
            mEditTextFrom.setText(global.mCurrentSelectedIdentity.getEmailId().toString());
            mMultiAutoCompletTextViewTO.setText(draft.getTo());
            mMultiAutoCompleteTextViewCC.setText(draft.getCC());
            mEditTextSubject.setText(draft.getSubject());
            mEditor.setHtml(draft.getMessage());

            telnobexUser.setBRF(draft.getBRF());
            telnobexUser.setOO(draft.getOwner());
            telnobexUser.setGXKID(draft.getGxkid());
            telnobexUser.setValid_from(draft.getValidfrom());
            telnobexUser.setValid_till(draft.getValidtill());
            // The draft's BRF value is also kept as the RMS setting for this message.
            RMS_Auth = draft.getBRF();
            mailSubject = draft.getSubject();
            mailSenton = draft.getSenton();

            final String attachments = draft.getAttachments();
            if (attachments != null) {
                if (attachments.length() > 0) {
                    // Stored attachment names are one string joined by this separator. Each piece
                    // is trimmed, and the result replaces the current list rather than adding to
                    // it.
                    String arr[] = attachments.split("<#-SEP#->");
                    ArrayList<String> listAttachment = new ArrayList<String>();
                    for (String tempString : arr) {
                        tempString = tempString.trim();
                        listAttachment.add(tempString);
                    }
                    if (listAttachment.size() > 0) {
                        mArrAttachments = listAttachment;
                    }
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

    /**
     * The user declined the draft. It is deleted, and the fields are built from the intent extras
     * for a reply, reply-all or forward.
     */
    @Override
    public void onNo() {
        TelnobexApp global = ((TelnobexApp) getApplicationContext());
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

            // Mode 0 is reply, 1 reply-all and 2 forward. Any other value leaves recipients and
            // subject empty but still builds the quoted header. In modes 0 to 2 the Subject extra
            // must be present, since startsWith is called on it directly.
            if(bundle.getInt("ForwordReplyReplyAll")==0) {

                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": We are replying ");
                mMultiAutoCompletTextViewTO.setText(bundle.getString("From"));
                // The prefix is checked case-sensitively, so "Re:" still gets "RE:" added in
                // front.
                if (!bundle.getString("Subject").startsWith("RE:"))
                {
                    mEditTextSubject.setText("RE:" + bundle.getString("Subject"));
                }
                else
                   mEditTextSubject.setText( bundle.getString("Subject") );

            }

            if(bundle.getInt("ForwordReplyReplyAll")==1) {

                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": We are replying to ALL");
                // Reply-all puts the original sender first, then each To entry except this
                // identity (case-insensitive) and entries shorter than 2 characters, such as the
                // empty piece after a trailing comma. Example: From "a@x", To "me@x, b@x," as
                // "me@x" gives "a@x,b@x,".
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

                // CC must be present for reply-all because it is split directly; the header below
                // tolerates a missing CC.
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
            // Without a signature, blank space and two line breaks leave room to type above the
            // divider.
            if(signature.length()>0)
                builder.append(signature);
            else
                builder.append("                                        <br><br>");

            builder.append("<hr/>");
            builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.from)+"</b>"+fnHtmlEncode(bundle.getString("From"))+"<br>");
            builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.sent)+"</b>"+fnHtmlEncode(bundle.getString("Sent"))+"<br>");
            builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.to)+"</b>"+fnHtmlEncode(bundle.getString("To"))+"<br>");
            if(bundle.getString("CC")!=null)
                builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.cc)+"</b>"+fnHtmlEncode(bundle.getString("CC"))+"<br>");

            if (bundle.getString("HtmlBody") != null && bundle.getString("HtmlBody").length() > 0)
            {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Getting Html Body");
                // The body is read from this fixed file; the HtmlBody extra is only checked for
                // being non-empty.
                String filePath =getApplicationInfo().dataDir+"/AttachmentsForDraft/telnobex.html";
                String htmlBody = global.readFromFile(filePath);
                // Removes HTML comments. (?s) lets a comment span lines, and the lazy match stops
                // at the first "-->".
                htmlBody=htmlBody.replaceAll("(?s)<!--.*?-->", "");

                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Setting html body to text field body");
                mEditor.setHtml(htmlBody);

                builder.append("<b>"+getString(com.telnobex.galaxkeyandroid.R.string.subject)+"</b>"+fnHtmlEncode(bundle.getString("Subject"))+"<br>");

                mEditor.setHtml(htmlBody+  mEditor.getHtml());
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


    private static String fnHtmlEncode(String text) {
        // A missing extra shows as the text "null" rather than failing. Encoding makes values like
        // "<a@b>" show literally instead of being read as tags.
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Failures while saving state are only logged, so they never stop the activity from being
        // saved.
        try {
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

        // Menu actions are matched by their localized labels, ignoring case. Any text that matches
        // none of them is taken as an attachment file name under AttachmentsForDraft.
        if (selectedItem.compareToIgnoreCase(getString(com.telnobex.galaxkeyandroid.R.string.delete_draft)) == 0) {
            fnDeleteDraft();
            finish();
        } //Save draft
        else if (selectedItem.compareToIgnoreCase(getString(com.telnobex.galaxkeyandroid.R.string.save_draft)) == 0) {
            fnSaveDraft();
            finish();
        } //Add Attachment
        else if (selectedItem.compareToIgnoreCase(getString(com.telnobex.galaxkeyandroid.R.string.add_attach)) == 0) {

            FileChooserDialog dialog = new FileChooserDialog(this);
            dialog.setCanCreateFiles(false);
            dialog.addListener(new FileChooserDialog.OnFileSelectedListener() {
                public void onFileSelected(Dialog source, File file) {


                    TelnobexApp global = ((TelnobexApp) getApplicationContext());
                    File mainfolder = new File(getApplicationInfo().dataDir + "/AttachmentsForDraft");
                    if (!mainfolder.exists())
                        mainfolder.mkdir();

                    String DATA_PATH = mainfolder.getAbsolutePath()+"/";

                    // All whitespace is stripped from the picked name, and every path and list
                    // entry below uses the stripped form.
                    String filename = file.getName().replaceAll("\\s","");

                    String[] split_file = new String[0];
                    try {
                        // find a free name by appending " - Copy" before the extension
                        while (new File(DATA_PATH+filename.replaceAll("\\s","")).exists()) {
                            // Splits only at the last dot, so "a.b.c" gives ["a.b", "c"] and the
                            // earlier dots are rejoined below.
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

                    // An existing file with the original name is moved to the free name, then the
                    // new pick is copied under the original name. Both files stay on disk, and the
                    // list gains the free name, which now holds the older file.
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
            mBRemoveAttachment = false;
            // The sized array lets toArray fill it in place, so the list dialog gets the names in
            // list order.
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
                    // The flag set by the last view or remove menu choice decides whether a picked
                    // name is deleted or opened.
                    if (mBRemoveAttachment) {
                        //Delete
                        file.delete();
                        // The list entry is dropped whatever the result of the delete.
                        mArrAttachments.remove(selectedItem);
                        invalidateOptionsMenu();
                    } else {

                        // Opening works on a copy in external storage so another app can read it;
                        // only the last folder level is created.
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

                            // .gxk attachments are never opened from here; an error is shown
                            // instead.
                            if(extension.equalsIgnoreCase("gxk"))
                            {
                                MyAlertDilogFragment.newInstance(false, getString(com.telnobex.galaxkeyandroid.R.string.version_handling_error)).show(getSupportFragmentManager(), "dialog1");
                                return;
                            }

                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                            if (mimeType != null) {

                                FileProvider.bAreWeShowingDraft =false;
                                FileProvider.bAreWeShowingEmlFile=false;
                                FileProvider.bAreWeShowingDraft = true;

                                Uri uri;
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

                                // With no app able to open the type, an error dialog is shown
                                // instead of letting startActivity throw
                                // ActivityNotFoundException.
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
}
