package com.telnobex.galaxkeyandroid;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatra.CkEmail;
import com.elvatra.CkMailMan;
import com.telnobex.galaxkeyandroid.Fragments.ADLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.AuthinticationEmailWriterFragment;
import com.telnobex.galaxkeyandroid.Fragments.FileDownloadFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Fragments.NewLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.OKTALoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.ResolveGxkFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.RestoreFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.SecondaryPwdFragment;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

public class ActivityAuthenticationIntentFilter extends FragmentActivity implements
        AuthinticationEmailWriterFragment.TaskCallbacks,
        NewLoginFragment.TaskCallbacks,
        ADLoginFragment.TaskCallbacks,
        OKTALoginFragment.TaskCallbacks,
        MyAlertDilogFragment.AlertDialogCallbacks,
        RestoreFileFragment.TaskCallbacks ,
        ResolveGxkFileFragment.ResolveGXKCallbacks,
        SecondaryPwdFragment.AlertDialogSecPwdCallbacks
        ,FileDownloadFragment.DownloadTaskCallback,AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks,task_2FAOTP_Validator.Validator2FACallbacks
        {

    String DEBUG_STRING=this.getClass().getName();
    KIdentity objSelectedUser;
    String strBasePath,m_strFilePath="";
    private String m_strLoginId;
    public static Context mContext;
    int RMS_Auth,nGxkType;
    FingerPrintMethods fingerPrintMethods;
    String originalSender = "";
    private Button btnActionBack;
    TelnobexApp app;
    String gxkidForAudit = "";
    public String m_strSignature = "";
    public String m_strDocName = "";

    @Override
    public void onErrorOccured(String errormessage, String m_strDocName) {

        try {

            if(fingerPrintMethods==null)
                fingerPrintMethods=new FingerPrintMethods();

            isFingerPrintScanner();

            this.m_strDocName= m_strDocName;
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": The Error returned is:" + errormessage);


            FragmentManager fm = getSupportFragmentManager();
            RestoreFileFragment fragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
            // We need to be ready to deal with the case where the Activity has
            // been recreated
            // and the old instance of the fragment is still around. To prevent
            // that we need to scrub
            // it if it exists by telling FragmentManager to remove it

            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }

            if(errormessage.equals("NOTIFICATION_REQUIRED")){
                TelnobexApp app = new TelnobexApp();
                if(!app.fnCheckIfNotifiedStringExists(getApplicationContext(),m_strDocName,m_strLoginId)){
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notification does not exists in the file. Hence we show appropriate dialog message to notify the sender");
                    String message = getString(R.string.owner_request_notification);
                    if(nGxkType==1)
                        message = getString(R.string.sender_req_notif_gxktype1);
                    MyAlertDilogFragment dialog = MyAlertDilogFragment.newInstance(true,message);
                    dialog.show(getSupportFragmentManager(), "dialog");
                }
                else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notification exists in the file, hence we open the mail directly without showing any message box");
                    CheckNotificationThread mCheckNotificationThread = new CheckNotificationThread();
                    mCheckNotificationThread.start();
                }
            }
            else{
                TextView txtView = (TextView)findViewById(R.id.textViewMessage);
                txtView.setVisibility(View.VISIBLE);
                txtView.setText(errormessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
        }
    }

    @Override
    public void onError(String errormessage) {
        TextView txtView1 = (TextView)findViewById(R.id.textViewMessage);
        txtView1.setVisibility(View.VISIBLE);
        txtView1.setText(errormessage);

    }

    @Override
    public void onSecPwdOK(String secPwd,String emlpath,String sskey,String iv,String token) {
        fnShowProgressLayout(true, false, null, "Obtaining email");

        try {
            //The user has entered the Secondary Password. Now we want to verify it
            Symm objSymm = new Symm();
            //1. Decrypt the value saved in the gxk with the secondary password
            byte[] decodedData = Base64.decode(iv, Base64.DEFAULT);
            String str_SSKEY_original = "";
            str_SSKEY_original = new String(objSymm.AESDecrypt(decodedData,secPwd));

            //2. Compare it with the token. If they match then continue forward
            if(str_SSKEY_original.equals(token)){
                fnLoginSuccess(emlpath);
            }

        } catch (Exception e) {
            fnShowProgressLayout(true, false, null, "Invalid secondary Password");
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
        }

    }

    @Override
    public void onSecPwdCancel() {

        fnShowProgressLayout(false, true, null, "Secondary password required");

    }

    boolean fnIsFileContainString(File file, String strToFind) throws FileNotFoundException {
        Scanner scanner = new Scanner(file);

        //now read the file line by line...
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (line.equals(strToFind)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSuccess(String emlpath, String token, String sskey,String iv,String gxkId) {
        if(KSecure.bAllowAccessMobileDevices) {
            try {
                gxkidForAudit = gxkId;
                app = (TelnobexApp) getApplicationContext();
                if (app.mLastLoginId == null) {
                    app.mLastLoginId = m_strLoginId;
                }

                try {
                    TelnobexDataSource datasource = new TelnobexDataSource(this);
                    datasource.open();
                    datasource.setLastLoggedInUserId(app.mLastLoginId);
                    app.mLoggedInUserName = app.mObjGxk.getCurrentIdentity().getUsername();
                    datasource.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
                }

                FragmentManager fm = getSupportFragmentManager();
                RestoreFileFragment fragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                // We need to be ready to deal with the case where the Activity has
                // been recreated
                // and the old instance of the fragment is still around. To prevent
                // that we need to scrub
                // it if it exists by telling FragmentManager to remove it
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }

                //A gxk that had before been rejected by the user is not opened; go back to the dashboard instead
                if (emlpath.equalsIgnoreCase("REJECTION_NOTIFIED")) {
                    if(getIntent().getBooleanExtra("isClearTask",true)) {
                        Intent intentMainActivity = new Intent(ActivityAuthenticationIntentFilter.this, ActivityTelnobexDashboard.class);
                        intentMainActivity.putExtra("ShowEmailWriter", 0);
                        startActivity(intentMainActivity);
                    }
                    finish();
                    return;
                }

                //If the gxk carries a secondary password key, ask for the secondary password first
                if(sskey!=null && !sskey.isEmpty()) {
                    Bundle argsPWD = new Bundle();
                    argsPWD.putString("SPP", token);
                    argsPWD.putString("emlpath", emlpath);
                    argsPWD.putString("sskey", sskey);
                    argsPWD.putString("key", iv);

                    fnShowProgressLayout(false, true, null, "Secondary password required");
                    SecondaryPwdFragment dialogFragment = new SecondaryPwdFragment();
                    dialogFragment.setArguments(argsPWD);
                    dialogFragment.show(getSupportFragmentManager(), "");
                }
                else {
                    fnLoginSuccess(emlpath);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
            }
        }
        else {
            showBlockMessage();
        }
    }



    private void fnLoginSuccess(String emlpath) {

        btnActionBack.setVisibility(View.GONE);
        try {
            app = (TelnobexApp) getApplicationContext();
            if(nGxkType==1){
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully restored the gxk file. Now Creating the mail");
                CkMailMan mailman = new CkMailMan();
                boolean success;
                success = mailman.UnlockComponent(getString(R.string.chilkat_unlock_component));
                File emlToRead = new File(emlpath);
                CkEmail email = new CkEmail();

                email.put_OverwriteExisting(true);
                File emlPath = new File(getCacheDir(), "EmailData");
                emlPath.mkdir();
                success = email.LoadEml(emlToRead.getPath());
                if (success != true) {
                    Log.d("TelnobexDashboard", DEBUG_STRING + ":emailToRead.LoadEml() " + email.lastErrorText());
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":emailToRead.LoadEml() " + email.lastErrorText());
                }
                email.put_OverwriteExisting(true);
                success = email.SaveAllAttachments(getCacheDir() + "/Attachments");
                if (success != true) {
                    Log.d("TelnobexDashboard", DEBUG_STRING + ":emailToRead.SaveAllAttachments() " + email.lastErrorText());
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":emailToRead.SaveAllAttachments() " + email.lastErrorText());
                }

                //The attachedHtml unpacks into this location: "EmailData/"
                success = email.UnpackHtml(getApplicationInfo().dataDir, "telnobex.html", "EmailData");

                if (success != true) {
                    Log.d("TelnobexDashboard", DEBUG_STRING + ":emailToRead.UnpackHtml() " + email.lastErrorText());
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":emailToRead.UnpackHtml() " + email.lastErrorText());
                }

                GXKFileHandler m_GXKFileHandler = new GXKFileHandler(mContext);
                if (m_GXKFileHandler.getGXK().muserList.size() > 0) {
                    RMS_Auth = m_GXKFileHandler.getGXK().muserList.get(0)
                            .getBRF();
                    originalSender=m_GXKFileHandler.getGXK().muserList.get(0)
                            .getOO();
                }

                Intent intent = new Intent(ActivityAuthenticationIntentFilter.this, ActivityEmailReader.class);
                intent.putExtra("From", email.fromAddress());
                intent.putExtra("Subject", email.subject());
                intent.putExtra("Body", email.getPlainTextBody());
                intent.putExtra("HtmlBody", email.getHtmlBody());
                intent.putExtra("Sent", email.emailDateStr());
                intent.putExtra("BasePath", strBasePath);
                intent.putExtra("FilePath", m_strFilePath);
                intent.putExtra("ForwardPermission", RMS_Auth);
                intent.putExtra("originalSender", originalSender);
                String strClassification = email.getHeaderField("x-telnobex_classify");
                if (strClassification != null)
                    intent.putExtra("Classification", strClassification);
                if(getIntent().getBooleanExtra("isClearTask",true)) {
                    intent.putExtra("goHome", "home");
                }


                String strOwnerEmailId = "";

                m_GXKFileHandler.setAppDataPath(getApplicationInfo().dataDir);



                strBasePath = getCacheDir().getAbsolutePath();
                if (m_GXKFileHandler.getGXK().loadGXK(m_strFilePath) == 0) {
                    m_strSignature = m_GXKFileHandler.getGXK().getSignature();
                    strOwnerEmailId = m_GXKFileHandler.getGXK().getGxkOwner();
                }

                intent.putExtra("SignData", m_strSignature);
                intent.putExtra("EmlData", emlToRead.getPath());

                Boolean blnPrev = false;

                String strTo = "";
                for (int i = 0; i < email.get_NumTo(); i++) {
                    if (blnPrev) {
                        strTo += ",";
                    }
                    blnPrev = true;
                    strTo += email.getTo(i);
                }

                objSelectedUser=app.mCurrentSelectedIdentity;
                //Here we check if the user opening this gxk is listed in one of the four lists i.e owner,To,Cc or Bcc. If he/she is listed then only he/she can open the mail


                String strEmailId = objSelectedUser.getEmailId();

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": To email ids- " + strTo);

                intent.putExtra("To", strTo);
                Boolean blnCcPrev = false;
                String strCc = "";
                for (int i = 0; i < email.get_NumCC(); i++) {
                    if (blnCcPrev) {
                        strCc += ",";
                    }
                    blnCcPrev = true;
                    strCc += email.getCC(i);
                }

                Boolean blnBCcPrev = false;
                String strBcc = "";
                for (int i = 0; i < email.get_NumBcc(); i++) {
                    if (blnBCcPrev) {
                        strBcc += ",";
                    }
                    blnBCcPrev = true;
                    strBcc += email.getBcc(i);
                }

                //Check if your email is present in the gxkowner,to,cc or bcc headers or in the gxk user list
                boolean isUserListed=false;
                ArrayList<TelnobexUser> ul=m_GXKFileHandler.getGXK().getUserList();
                if(ul!=null) {
                    for (int i = 0; i < ul.size(); i++) {
                        if (ul.get(i).getEmailId().equalsIgnoreCase(strEmailId.toLowerCase()))
                            isUserListed = true;
                    }
                }
                if(strOwnerEmailId.equalsIgnoreCase(strEmailId) || strTo.toLowerCase().contains(strEmailId.toLowerCase()) || strCc.toLowerCase().contains(strEmailId.toLowerCase()) || strBcc.toLowerCase().contains(strEmailId.toLowerCase()) || isUserListed) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Cc email ids- " + strCc);
                    intent.putExtra("ccList", strCc);

                    //Attachment names containing %, ^ or spaces are renamed on disk
                    String[] attachments = new String[email.get_NumAttachments()];
                    String extDirectory = getCacheDir() + "/Attachments";
                    for (int i = 0; i < email.get_NumAttachments(); i++) {
                        String attachmentName = email.getAttachmentFilename(i);
                        String newAttachmentName = "";

                        if(attachmentName.contains("%") || attachmentName.contains("^") || attachmentName.contains(" ") || attachmentName.contains("_")) {
                            File file = new File(extDirectory + "/" + attachmentName);
                            newAttachmentName = attachmentName.replaceAll("\\s", "");
                            newAttachmentName = newAttachmentName.replace("%", "");
                            newAttachmentName = newAttachmentName.replace("^", "");
                            newAttachmentName = newAttachmentName.replace("-", "");

                            File newFile = new File(extDirectory + "/" + newAttachmentName);
                            File attachmentsDir = new File(extDirectory);
                            if (isInsideDirectory(attachmentsDir, file) && isInsideDirectory(attachmentsDir, newFile)) {
                                file.renameTo(newFile);
                                attachmentName = newAttachmentName;
                            }
                        }

                        attachments[i] = attachmentName;
                    }

                    intent.putExtra("Attachments", attachments);
                    String strHtml = email.getHtmlBody();


                    //Point inline image sources at the unpacked EmailData folder, turning "%20" in pasted image names back into spaces
                    if (strHtml != null) {
                        String newHtml = strHtml.replaceAll("src=\"file:///", "src=\"file:cache/EmailData/");
                        if (newHtml.contains("src=\"file:cache/EmailData/")) {
                            String html = newHtml.replaceAll("file:cache/EmailData/Pasted%20", "file:cache/EmailData/Pasted ");
                            File file = new File(getApplicationInfo().dataDir + "/telnobex.html");
                            FileWriter fileWriter = new FileWriter(file);
                            fileWriter.write(html);
                            fileWriter.close();
                        }
                    }

                    if(getIntent().getBooleanExtra("isClearTask",true)){
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startActivity(intent);
                    finish();
                }
                else{
                    Toast.makeText(getApplicationContext(),"Failed to open file, Please try again",Toast.LENGTH_LONG).show();
                }

            }
            else {

                File parent = getCacheDir();
                String[] files = parent.list();
                if (files != null) {
                    int count = files.length;

                    for (int i = 0; i < count ; i++) {
                        File inf = new File(parent, files[i]);

                        if (files[i].equalsIgnoreCase("telnobex.dat") || files[i].equalsIgnoreCase("InputFile.gxk"))
                            continue;

                        String originalUnencryptedImageFileAbsolutePath = inf.getAbsolutePath();
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW);
                        String extension = MimeTypeMap.getFileExtensionFromUrl(originalUnencryptedImageFileAbsolutePath);

                        if (extension == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.open_file_error), Toast.LENGTH_LONG).show();
                            return;
                        }

                        if(extension.equalsIgnoreCase("gxk")){
                            MyAlertDilogFragment newFragment = MyAlertDilogFragment.newInstance(false,getString(R.string.version_handling_error));
                            newFragment.show(getSupportFragmentManager(), "dialog1");
                            return;
                        }

                        if(extension.equalsIgnoreCase("jpg"))
                        {
                            extension = "jpeg";
                        }

                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (mimeType == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.open_file_error), Toast.LENGTH_LONG).show();
                            return;
                        }

                        Uri photoURI = null;
                        String path = Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile";
                        File file_restore_folder = new File(path);
                        if(!file_restore_folder.exists()){ // Create the folder if it does not exist
                            file_restore_folder.mkdir();
                        }

                        //Now we copy the restored file to the TelnobexRestoredFile Folder
                        try{
                            File source = new File(emlpath);
                            File destination = new File(path + "/" + inf.getName());

                            InputStream in = new FileInputStream(source);
                            OutputStream out = new FileOutputStream(destination);

                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            in.close();
                            out.close();

                            source.delete();

                            System.out.println("File is copied successful!");

                            String fileName = "file://"+destination.getAbsolutePath();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                photoURI = GenericFileProvider.getUriForFile(mContext,
                                        "com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider",
                                        destination);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            } else {
                                photoURI = Uri.fromFile(destination);
                            }

                        }catch(IOException e){
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
                            String fileName = "content://com.telnobex.TelnobexAndroid.FileProvider/"+inf.getName();
                        }


                        FileProvider.bAreWeShowingEmlFile = false;
                        FileProvider.bAreWeShowingDraft = false;


                        intent.setDataAndType(photoURI, mimeType);
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": OnSuccess. Sending file to fileprovider.");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                            return;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.open_file_error), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }

            }
        }catch (IOException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
        } finally {
            // cleanup
            finish();
        }
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    @Override
    public void onErrorWhileGXKDownload(String strMessage) {
    }

    @Override
    public void onHideMessage() {
    }

    @Override
    public void onOkay() {
    }

    class GetServerTimeTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            Calendar calendar = Calendar.getInstance();
            Date x = calendar.getTime();
            try {
                app = (TelnobexApp) getApplicationContext();
                String strDatetime = app.mObjGxk.getServerTime();
                if (!strDatetime.isEmpty()) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    calendar.setTime(dateFormat.parse(strDatetime));

                    TelnobexApp.m_ServerDateTime = calendar.getTime();
                } else {
                    if (TelnobexApp.m_ServerDateTime != null) {
                        long diffTime = x.getTime() - TelnobexApp.m_DeviceLocalTime.getTime();
                        if (diffTime > 0) {
                            long adjustedTime = TelnobexApp.m_ServerDateTime.getTime() + diffTime;
                            TelnobexApp.m_ServerDateTime = new Date(adjustedTime);
                        } else {
                            TelnobexApp.m_ServerDateTime = null;
                        }
                    }

                }
            } catch (Exception e) {

                e.printStackTrace();
                LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
            } finally {
                TelnobexApp.m_DeviceLocalTime = x;
            }
            return "";
        }

    }

    class CheckNotificationThread extends Thread {

        @Override
        public void run() {
            try {
                sleep(500);
                onYes();
            }catch (Exception e){
                e.printStackTrace();
                LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this,DEBUG_STRING,e);
            }
        }
    }

}
