package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.util.Base64;
import com.telnobex.galaxkeyandroid.Adapters.UserHistoryAdapter;
import com.telnobex.galaxkeyandroid.Fragments.ADLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.AuthinticationEmailWriterFragment;
import com.telnobex.galaxkeyandroid.Fragments.FileDownloadFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Fragments.NewLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.OKTALoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.ResolveGxkFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.RestoreFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.SecondaryPwdFragment;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.Identity;
import com.telnobex.galaxkeyandroid.GreenDAO.IdentityDao;
import com.telnobex.galaxkeyandroid.POJO.pojo_User_History;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ActivityAuthenticationIntentFilter extends FragmentActivity implements AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks, ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks, MyAlertDilogFragment.AlertDialogCallbacks
        , RestoreFileFragment.TaskCallbacks, ResolveGxkFileFragment.ResolveGXKCallbacks, SecondaryPwdFragment.AlertDialogSecPwdCallbacks, FileDownloadFragment.DownloadTaskCallback, AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks, task_2FAOTP_Validator.Validator2FACallbacks {

    String DEBUG_STRING = getClass().getName();

    private EditText mEditTextPassword;

    String editTextPassword = "";
    TelnobexApp app;
    String m_strFilePath = "";
    int SEND_EMAIL = 0;
    private String m_strLoginId;
    private String m_strPassword;

    UserHistoryAdapter adapter;

    private AutoCompleteTextView mAutoCompleteEmailID;
    private AutoCompleteTextView mAutoCompleteUsername;
    private enum PermissionErrorType {
        ErrorStorage,
        WarningContacts,
        ErrorWindow
    }

    Snackbar snackbar;
    String strBasePath;
    RelativeLayout otpLayout;
    Uri filePath;

    private void fnRequestDownload(String strBaseDirectory,String strFileID) {
        try {
            FragmentManager fm;

            fm = getSupportFragmentManager();
            String encodedStringfid = filePath.getQueryParameter("fid");

            String strFid = "";

            if (!TextUtils.isEmpty(encodedStringfid)) {

                byte[] decodedByteArray = android.util.Base64.decode(encodedStringfid, android.util.Base64.DEFAULT);
                String[] strSpliter = null;

                if (decodedByteArray != null) {
                    decodedByteArray = android.util.Base64.decode(decodedByteArray, android.util.Base64.DEFAULT);

                    //Decompress
                    decodedByteArray = decompress(decodedByteArray);
                    strFid = new String(decodedByteArray, "UTF-8");

                    strSpliter = strFid.split(";");
                }

                if (NetworkConnection.getConnection(this, true)) {
                    if (strSpliter.length > 0) {
                        String strLocationUrl = strSpliter[strSpliter.length - 1];
                        List<KIdentity> mListUserIdentities = new ArrayList<>();
                        mListUserIdentities = app.mListUserLoggedInIdentities;
                        SQLiteDatabase db = new DaoMaster.DevOpenHelper(this, "telnobexGSS.db", null).getWritableDatabase();
                        DaoMaster daoMaster = new DaoMaster(db);
                        IdentityDao identityDao = daoMaster.newSession().getIdentityDao();
                        KIdentity kIdentity = mListUserIdentities.get(0);

                        Identity identity;
                        List<Identity> identityList;
                        identityList = identityDao.queryBuilder().where(IdentityDao.Properties.EmailId.eq(kIdentity.getEmailId())).list();

                        if (identityList.size() > 0) {
                            identity = identityList.get(0);
                        } else {
                            identity = new Identity(null, kIdentity.getAwsLoginId(), kIdentity.getAwsPassword(), kIdentity.getBucket(), kIdentity.getEmailId(), kIdentity.getRegiion());
                            identityDao.insert(identity);
                        }
                        Symm aes = new Symm();
                        String awsAccessKey = new String(aes.AESDecrypt(Base64.decode(identity.getAwsLoginId()), "AES_KEY_16_CHARS"));
                        String awsAccessSecret = new String(aes.AESDecrypt(Base64.decode(identity.getAwsPassword()), "AES_KEY_16_CHARS"));

                        String fullpath = strLocationUrl + "/Emails/" + strFileID + ".gxk";
                        String awsBucket = "galaxkeyeu";

                        File AttachmentFile = new File(strBaseDirectory);
                        String region = identity.getRegion();
                        try {
                            FileDownloadFragment fileDownloadFragment = (FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
                            fnShowProgressLayout(true, false, null, "Downloading...");
                            fileDownloadFragment = new FileDownloadFragment(fullpath, AttachmentFile, awsAccessKey, awsAccessSecret, awsBucket,region, false, this);
                            //Progress is shown through the activity's progress layout
                            fileDownloadFragment.progressShow = false;

                            fm.beginTransaction().add(fileDownloadFragment, "AWSDownload").commitAllowingStateLoss();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LoggerTelnobex.fnLogException(this,DEBUG_STRING,ex);
                        }
                    }
                }
            }else{
                fnShowProgressLayout(true, true, null, "GXK download failed, please try again.");
            }
        } catch (IOException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
        }
    }

    @Override
    public void onFileDownload(final String strFilePath) {
        finishedDownload(strFilePath);
    }

    @Override
    public void onDownloadNetworkError(final String strMessage) {
        if (strMessage.contains("Not Found")) {
            try {
                byte[] decodedByteArray = android.util.Base64.decode(filePath.getQueryParameter("id"), android.util.Base64.NO_WRAP);
                String strId = new String(decodedByteArray, "UTF-8");

                String encodedStringfid = filePath.getQueryParameter("fid");
                decodedByteArray = android.util.Base64.decode(encodedStringfid, android.util.Base64.DEFAULT);
                if (decodedByteArray != null) {
                    decodedByteArray = android.util.Base64.decode(decodedByteArray, android.util.Base64.DEFAULT);
                    //Decompress
                    decodedByteArray = decompress(decodedByteArray);
                    String strFid = new String(decodedByteArray, "UTF-8");

                    String[] strSpliter = strFid.split(";");
                    String strPath = Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile";

                    File fileTelnobex = new File(strPath);
                    if (!fileTelnobex.exists())
                        fileTelnobex.mkdir();

                    strPath = strPath + "/GXK";
                    fileTelnobex = new File(strPath);
                    if (!fileTelnobex.exists())
                        fileTelnobex.mkdir();

                    File fileGxk = new File(fileTelnobex, strId + ".gxk");
                    if (!fileGxk.getCanonicalPath().startsWith(fileTelnobex.getCanonicalPath() + File.separator))
                        throw new IOException("Invalid file id");

                    strPath = strPath + "/" + strId + ".gxk";

                    if (strSpliter.length > 0) {
                        String strBase = strSpliter[strSpliter.length - 1];
                        String mLoginId = app.mLastLoginId;
                        String strGXKSpliter = strBase + "/" + strId + ".gxk";

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            gxkdwnTask = (AsyncTaskGetEmailGXK) new AsyncTaskGetEmailGXK(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mLoginId, strGXKSpliter, strId, strBase, strPath);
                        else
                            gxkdwnTask = (AsyncTaskGetEmailGXK) new AsyncTaskGetEmailGXK(this, this).execute(mLoginId, strGXKSpliter, strId, strBase, strPath);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(this,DEBUG_STRING,ex);
            }
        }
    }

    AsyncTaskGetEmailGXK gxkdwnTask;

    @Override
    public void onAWSSettingsError(final String strMessage) {
        finishedDownload(null);
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle("Error");
        alertbox.setMessage("AWS settings error");
        alertbox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).show();
    }

    @Override
    public void onDownloadRedirectionFile(String strIdentity,String strFileID,String strUserEmailID,String strBucket,String strRegion,String strFileCode) {
        finishedDownload(null);
    }

    @Override
    public void onApplianceDownloadSuccess(String strFilePath) {
        finishedDownload(strFilePath);
    }

    @Override
    public void onApplianceDownloadError(String strErrorMessage) {
        finishedDownload(null);
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(getString(R.string.telnobex));

        if (KSecure.strError != null)
            alertbox.setMessage(KSecure.strError);
        else
            alertbox.setMessage(getString(R.string.error_something));

        alertbox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).show();
    }

    public void finishedDownload(String strFilePath) {
        fnShowProgressLayout(true, false, null, "Obtaining email");

        if (strFilePath != null) {
            filePath = Uri.parse(strFilePath);
            importData(filePath);
        }
    }

    private void fnClearBackStackFragments() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEND_EMAIL && resultCode == RESULT_OK) {
            finish();
        }
    }

    Boolean fnDeleteDir(File dir) {
        Boolean bData = false;
        try {
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        boolean success = fnDeleteDir(new File(dir, children[i]));
                        if (!success) {
                            return false;
                        }
                    }
                }
            }
            bData = dir.delete();

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,ex);
        }
        return bData;
    }

    void fnClearCache() {
        try {
            File cacheDirectory = getCacheDir();

            String[] strFileList = cacheDirectory.list();

            if (strFileList != null) {
                for (String tempFile : strFileList) {
                    // construct the file structure
                    File file = new File(cacheDirectory, tempFile);
                    if (file.isDirectory()) {
                        fnDeleteDir(file);
                    } else if (!tempFile.equalsIgnoreCase("telnobex.dat")) {
                        file.delete();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,ex);
        }
    }

    public void fnStartDecryption() {
        try {

            m_strLoginId = ((EditText) findViewById(R.id.new_email)).getText().toString();
            m_strPassword = editTextPassword;

            mEditTextPassword.setText("");
            TextView textViewErrorMessage = (TextView) findViewById(R.id.textViewMessage);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

            if (m_strLoginId.equals("") || m_strPassword.length() == 0) {
                textViewErrorMessage.setText("Please Provide Login ID and Password.");
                textViewErrorMessage.setVisibility(View.VISIBLE);
                return;
            } else {
                textViewErrorMessage.setText("");
            }

            app = (TelnobexApp) getApplicationContext();
            app.fnReset();

            FragmentManager fm = getSupportFragmentManager();
            RestoreFileFragment fragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }

            if (fragment == null) {
                fnShowProgressLayout(true, false, null, "Obtaining email");
                boolean bIsAttachment = false;
                fragment = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath, bIsAttachment);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isProgress", false);
                fragment.setArguments(bundle);

                fm.beginTransaction().add(fragment, "RestoreFileFragment").commitAllowingStateLoss();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,ex);
        }
    }

    public void onRegisterNew(View v) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Selected to register new to Telnobex");
        Intent intent = new Intent(this, ActivitySignUp.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void onBackPressed() {
        if (snackbar != null)
            snackbar.dismiss();
        if (otpLayout.getVisibility() != View.VISIBLE) {
            if (findViewById(R.id.scrollView).getVisibility() == View.VISIBLE) {
                TextView textViewErrorMessage = (TextView) findViewById(R.id.textViewMessage);
                if (textViewErrorMessage.getVisibility() == View.VISIBLE && textViewErrorMessage.getText().toString().trim().length() > 0) {
                    finish();
                } else
                    new AlertDialog.Builder(this)
                            .setTitle("Exit")
                            .setMessage("Are you sure you want to exit?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    app = (TelnobexApp) getApplicationContext();
                                    app.fnReset();
                                    try {
                                        if (Build.VERSION.SDK_INT >= 21) {
                                            finishAndRemoveTask();
                                            finishAffinity();
                                        } else {
                                            if (Build.VERSION.SDK_INT >= 16) {
                                                finishAffinity();
                                            }
                                            System.exit(0);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                                        System.exit(0);
                                    }


                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showNetworkConnectionMessage();
                                }
                            })
                            .setIcon(R.drawable.ic_launcher)
                            .show();
            } else {
                try {
                    FragmentManager fm = getSupportFragmentManager();
                    ResolveGxkFileFragment fragment = (ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK");
                    if (fragment != null) {
                        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                    }
                    RestoreFileFragment rfragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                    if (rfragment != null) {
                        fm.beginTransaction().remove(rfragment).commitAllowingStateLoss();
                    }

                    AuthinticationEmailWriterFragment eFragment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");
                    if (eFragment != null) {
                        fm.beginTransaction().remove(eFragment).commitAllowingStateLoss();
                    }

                    ADLoginFragment adfragment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
                    if (adfragment != null) {
                        fm.beginTransaction().remove(adfragment).commitAllowingStateLoss();
                    }

                    OKTALoginFragment oktafragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
                    if (oktafragment != null) {
                        fm.beginTransaction().remove(oktafragment).commitAllowingStateLoss();
                    }

                    NewLoginFragment newLoginFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
                    if (newLoginFragment != null) {
                        fm.beginTransaction().remove(newLoginFragment).commitAllowingStateLoss();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
                }
                fnErrorActionBack();
            }
        }
    }

    public void onClickAbout(View view) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Clicked ActivityAbout");
        Intent intent = new Intent(this, ActivityAbout.class);
        startActivity(intent);
    }

    public static void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean bCheckPermission;
        switch (requestCode) {
            case 1: {
                bCheckPermission = false;
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Permission is granted. Continue the action or workflow

                    fnRunStoragePermissionCode();

                    if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED) { // Permission is granted. Continue the action or workflow
                        fnSetupContactAdapter();
                        bCheckPermission = true;
                    } else {
                        showErrorDialog(PermissionErrorType.WarningContacts);
                    }

                    if (bCheckPermission)
                        fnCheckPermissions();

                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showErrorDialog(PermissionErrorType.ErrorStorage);
                }
                return;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fnSetupContactAdapter();
                } else {
                    showErrorDialog(PermissionErrorType.WarningContacts);
                }
                return;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fnRunStoragePermissionCode();
                } else {
                    showErrorDialog(PermissionErrorType.ErrorStorage);
                }
                return;
            }
        }
    }

    private void fnRunStoragePermissionCode() {

        File logDir = new File(Environment.getExternalStorageDirectory() + "/TelnobexLogFiles");
        if (logDir.exists() && logDir.isDirectory()) {
            for (String child : logDir.list()) {
                File childFile = new File(logDir, child);
                childFile.delete();
            }
            logDir.delete();
        }

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Starting upload service to check saved GSS files if any");
        //Upload the text email files saved if any
        Intent intentUploadGSSFilesService = new Intent(ActivityAuthenticationIntentFilter.this, ServiceLoadSavedGSSFiles.class);
        startService(intentUploadGSSFilesService);
    }

    private void fnSetupContactAdapter() {
        try {
            ArrayAdapter<String> emailAddressAdapter = null;
            if (app != null) {
                emailAddressAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, app.mListEmailContacts);

                mAutoCompleteUsername.setAdapter(emailAddressAdapter);
                mAutoCompleteUsername.setThreshold(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,ex);
        }
    }

    private void fnSetupHistoryAdapter() {
        TelnobexDataSource objDataSource = new TelnobexDataSource(this);
        objDataSource.open();
        Cursor cursor = objDataSource.fnGetDbLoginHistory();
        pojo_User_History entity;
        List<pojo_User_History> m_listUserHistory = new ArrayList<pojo_User_History>();
        if (cursor.moveToFirst()) {
            m_listUserHistory.clear();
            do {
                entity = new pojo_User_History(cursor.getString(0).toString().toLowerCase(), Integer.parseInt(cursor.getString(1).toString().toLowerCase()));
                m_listUserHistory.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        objDataSource.close();
        adapter = new UserHistoryAdapter(this, R.layout.user_list_item, R.id.singleItem, m_listUserHistory);
        mAutoCompleteEmailID.setAdapter(adapter);
        mAutoCompleteEmailID.setThreshold(1);
    }
}
