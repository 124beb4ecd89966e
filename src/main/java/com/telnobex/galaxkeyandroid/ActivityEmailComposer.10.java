package com.telnobex.galaxkeyandroid;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUpload;
import com.telnobex.galaxkeyandroid.GreenDAO.AwsFilesToUploadDao;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.POJO.pojo_Classification;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import com.telnobex.galaxkeycorelib.Symm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.wasabeef.richeditor.RichEditor;
import org.kobjects.base64.Base64;

public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks,MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter,ListdialogFragment.ListCallBacks,View.OnClickListener,AsyncTaskSendRMSRequest.RequestPermissionCallbacks,
        AsyncTaskCheckRMSRequest.CheckRequestCallbacks{
    public static boolean geofence;    String DEBUG_STRING = getClass().getName();
    public static ArrayList<String> objNotifySet = new ArrayList<String>();
    EditText mEditTextFrom;
    EditText mEditTextSubject;
    // Rich text editor instance
    private RichEditor mEditor;
    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO;
    MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC;
    ArrayList<String> mListInlineAttachments = new ArrayList<String>();
    ArrayList<String> mArrAttachments = new ArrayList<String>();
    public ArrayList<pojo_Classification> lstClassifyType = new ArrayList<>();

    String mailSenton = "";
    String strClassificationFromEmailChain = "";

    boolean isDraft = false;
    int mailEditFor = 0;
    int classifySelectedId = 0;

    void fnSaveDraft() {
        try{
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Saving drafts if any");
            TelnobexApp objTelnobex = (TelnobexApp) getApplicationContext();
            TelnobexDataSource mTelnobexDataSource = new TelnobexDataSource(this);
            new TelnobexUser();

            mTelnobexDataSource.open();
            String[] attachArray = new String[mArrAttachments.size()];
            attachArray = mArrAttachments.toArray(attachArray);
            String strClassificationName="";
            if(lstClassifyType!=null && lstClassifyType.size()>0){
                // classifySelectedId must be a valid index into lstClassifyType. It is read only
                // when the list is non-empty.
                strClassificationName = lstClassifyType.get(classifySelectedId).getStrName().toString();
            }

            String s_from = mEditTextFrom.getText().toString();
            String s_to = mMultiAutoCompletTextViewTO.getText().toString();
            String s_cc = mMultiAutoCompleteTextViewCC.getText().toString();
            String s_body = mEditor.getHtml();
            String s_subject = mEditTextSubject.getText().toString();
            String mLoginId = objTelnobex.mLastLoginId;
            // These values come from the first user only. They stay 0 or "" when the user list is
            // empty.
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
        try{
            TelnobexApp objTelnobex = (TelnobexApp)getApplicationContext();
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Deleting drafts if any");
            TelnobexDataSource dataSource = new TelnobexDataSource(this);
            dataSource.open();
            dataSource.DeleteDraft(objTelnobex.mLastLoginId);
            dataSource.close();
            // Only entries whose names are in mArrAttachments are deleted. Any directory found is
            // emptied first, but the directory itself is removed only if its name is listed.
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
            // objNotifySet is static, so this clears it for every composer instance.
            if(objNotifySet.size()>0)
                objNotifySet.clear();
        }catch (Exception e){
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,e);
        }


    }

    /**
     * The regex is read from the asset on every call. Its lines are joined with no separator, so
     * line breaks in the file are not part of the pattern. matches() requires the whole string to
     * match. A read failure returns false.
     */
    Boolean isValid(String str)
    {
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

    /**
     * "Café" becomes "Cafe": NFD splits "é" into "e" plus a combining acute accent, and the accent
     * is then removed.
     */
    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }



    @Override
    public Drawable getDrawable(String source) {
        try{
            // "file:img1.png" loads dataDir/AttachmentsForDraft/img1.png and records "img1.png".
            // The name is recorded even if no drawable could be created, and repeated sources are
            // added again.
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String mBody = mEditor.getHtml();
            if(mBody==null){
                mBody="";
            }
            // Trimmed To, Cc, subject and body all count as empty. With nothing typed, an opened
            // draft gets a discard prompt; otherwise the screen just closes.
            if (mMultiAutoCompletTextViewTO.getText().toString().trim().isEmpty() &&  mMultiAutoCompleteTextViewCC.getText().toString().trim().isEmpty() && mEditTextSubject.getText().toString().trim().isEmpty() && mBody.trim().isEmpty()){
                if(isDraft){
                    fnAskForDiscardDraft();
                }else{
                    finish();
                }
            }else{
                fnAskForSaveDraft();
            }
            // Returning true consumes Back, so the dialog decides whether the activity finishes.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Both buttons go through listDialogSelectedItemIs with the same string resources the list
     * dialog uses, so the two paths behave alike.
     */
    private void fnAskForSaveDraft(){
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


    /**
     * KEEP finishes without touching the stored draft. Only DISCARD deletes it.
     */
    private void fnAskForDiscardDraft(){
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
     * Expected params, in order: bucket name, encrypted access key, encrypted secret key, the .gxk
     * File, and the email. The appliance path uses only the file and the email.
     */
    public class GXKFileUploadTask extends AsyncTask<Object, String, File> {
        AmazonClientException myEx;
        Symm ObjSymm = new Symm();
        /**
         * Field initializers run when the task is constructed, so the identity selected at that
         * moment is the one used.
         */
        TelnobexApp objTelnobex = (TelnobexApp)getApplicationContext();
        KIdentity objSelectedUser = objTelnobex.mCurrentSelectedIdentity;
        @Override
        protected File doInBackground(Object... params) {

            String BUCKET_NAME = (String) params[0];
            String accessKey = (String) params[1];
            String secretKey = (String) params[2];
            File gxkFile = (File) params[3];
            String Email = (String) params[4];
            String AppliancePublicKeyRef = "";
            String strStroreGSSFiles = objSelectedUser.getStoreGSSFiles();




            // Only "cloud" and "appliance" do any work. Any other value uploads nothing.
            if(strStroreGSSFiles.contentEquals("cloud"))
            {

                try {

                    byte[] decodedString = null;

                    // Stored AWS credentials are AES-encrypted and Base64-encoded
                    decodedString = ObjSymm.AESDecrypt(Base64.decode((String) params[1]), "PLACEHOLDER_KEY1");
                    accessKey = new String(decodedString);

                    decodedString = ObjSymm.AESDecrypt(Base64.decode((String) params[2]), "PLACEHOLDER_KEY1");
                    secretKey = new String(decodedString);
                    // Lowercased before building the folder path and the stored row, so any casing
                    // of the same address maps to one prefix.
                    Email = Email.toLowerCase();
                     File fileLocalPathName = gxkFile;
                    final String strFolderPath = Email +"/"+"Emails/";
                    boolean flag = false;

                    DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(ActivityEmailComposer.this, "telnobexGSS.db", null);
                    SQLiteDatabase db = helper.getWritableDatabase();
                    DaoMaster daoMaster = new DaoMaster(db);
                    AwsFilesToUploadDao objAwsFilesToUploadDao = daoMaster.newSession().getAwsFilesToUploadDao();
                    // Record the pending upload so it can be retried if this one does not finish
                    AwsFilesToUpload objAwsFilesToUpload = new AwsFilesToUpload();
                    objAwsFilesToUpload.setBucketName(BUCKET_NAME);
                    // The row keeps the still-encrypted Base64 credentials exactly as passed in,
                    // not the decrypted values.
                    objAwsFilesToUpload.setAwsLoginId((String) params[1]);
                    objAwsFilesToUpload.setAwsPassword((String) params[2]);
                    objAwsFilesToUpload.setEmailId(Email);
                    objAwsFilesToUpload.setKey(strFolderPath + fileLocalPathName.getName());
                    objAwsFilesToUpload.setLocationOnDisc(fileLocalPathName.getAbsolutePath());
                    // The row is inserted before any S3 call, so any failure from here on leaves
                    // it in place.
                    objAwsFilesToUploadDao.insert(objAwsFilesToUpload);



                    BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
                    AmazonS3Client s3Client = new AmazonS3Client(credentials);
                    try {
                        // This is used as an existence check for the "<email>/" folder marker. Any
                        // exception, not only "not found", is treated as missing.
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
                            // Folders are zero-length objects whose keys end in "/". The Emails/
                            // marker is created only if the first put returns non-null.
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
                            // Unlike the branch above, this put has no inner try. An
                            // AmazonClientException here goes to the outer catch and the upload is
                            // never started.
                            s3Client.putObject(new PutObjectRequest(BUCKET_NAME,strFolderName, ""));
                        }
                    }
                    TransferManager tm = new TransferManager(s3Client);
                    Upload upload = tm.upload(BUCKET_NAME, strFolderPath+gxkFile.getName(), gxkFile);
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Uploading file: "+gxkFile.getName());
                    while (upload.isDone() == false) {

                    }
                    // Only a full 100% transfer deletes the local file and its pending row.
                    // Otherwise both stay on disk and in the database.
                    if(upload.getProgress().getPercentTransfered() == 100.0d){
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING+" File upload done, deleting file: "+gxkFile.getName());
                        gxkFile.delete();
                        objAwsFilesToUploadDao.delete(objAwsFilesToUpload);
                    }

                } catch (AmazonClientException ex) {
                    // The pending row stays, so the file can be sent again later.
                    this.myEx = ex;
                    ex.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,ex);
                }

            }
            else if(strStroreGSSFiles.contentEquals("appliance")) {
                KSecure objKSecure = new KSecure(ActivityAuthentication.mContext);
                AppliancePublicKeyRef = objSelectedUser.getPrivateGssKeyValueRef();
                String response = objKSecure.fnUploadGXKToLocalStorage(gxkFile.getAbsolutePath(), Email, ActivityEmailComposer.this.getApplicationContext(), AppliancePublicKeyRef, geofence);
                // Null becomes "", so the equals checks cannot throw and the file ends up recorded
                // as pending.
                response = (response == null) ? "" : response;
                // A "5" response reloads the secured identities for this email and retries with
                // the same key reference when none come back. The retry's result is not assigned,
                // so the success check below still tests the first response.
                if(response.equals("5")){
                    GXKFileHandler objGXKFileHandler = new GXKFileHandler(ActivityAuthentication.mContext);
                    String strPath = objGXKFileHandler.getServicePoint();
                    if(objGXKFileHandler.loadSecuredIdentities(Email, strPath).isEmpty()){
                        AppliancePublicKeyRef = objSelectedUser.getPrivateGssKeyValueRef();
                        objKSecure.fnUploadGXKToLocalStorage(gxkFile.getAbsolutePath(), Email, ActivityEmailComposer.this.getApplicationContext(), AppliancePublicKeyRef, geofence);
                    }
                }
                if(response.equals("success")){
                    gxkFile.delete();
                }else{
                    TelnobexDataSource objTelnobexDataSource = new TelnobexDataSource(ActivityEmailComposer.this);

                    // Any response other than "success" is stored as pending with
                    // KSecure.strPendFilePath and the key reference last read.
                    objTelnobexDataSource.fnDbInsertPendingAppliance(Email, KSecure.strPendFilePath, AppliancePublicKeyRef);
                }
            }

            // This always returns null, so onPostExecute never receives a file.
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
        }
    }
}
