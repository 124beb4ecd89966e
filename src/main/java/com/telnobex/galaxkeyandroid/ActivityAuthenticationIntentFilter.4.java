package com.telnobex.galaxkeyandroid;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Fragments.ADLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.AuthinticationEmailWriterFragment;
import com.telnobex.galaxkeyandroid.Fragments.FileDownloadFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Fragments.NewLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.OKTALoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.ResolveGxkFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.RestoreFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.SecondaryPwdFragment;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.zip.GZIPInputStream;

public class ActivityAuthenticationIntentFilter extends FragmentActivity
        implements
        AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks,
         ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks,
         MyAlertDilogFragment.AlertDialogCallbacks, RestoreFileFragment.TaskCallbacks, ResolveGxkFileFragment.ResolveGXKCallbacks,
        SecondaryPwdFragment.AlertDialogSecPwdCallbacks, FileDownloadFragment.DownloadTaskCallback, AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks, task_2FAOTP_Validator.Validator2FACallbacks {

    TelnobexApp app;
    FingerPrintMethods fingerPrintMethods;
    RelativeLayout otpLayout;
    private String mEmail;
    private String mUserName;
    private String mPassword;
    private EditText mEditTextPassword;
    private SharedPreferences sharedPreferences;
    Boolean bStartedDownloadingGxkFile;


    private String sharedPreferences_FINGERPRINT = "";
    BroadcastReceiver broadcastReceiver;
    String DEBUG_STRING = this.getClass().getName();
    private BroadcastReceiver mConnReceiver;
    Uri filePath;


    private void fnAttemptLoginDialogConfirm() {
        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, MODE_PRIVATE);
        String sLicense = sharedPreferences.getString("lic", "");
        if (sLicense != null && sLicense.length() > 0) {
            new KSecure(getApplicationContext()).setConfigurationsFromLicensingModel(sLicense);
        }
        fnShowProgressLayout(true, false, null, null);
        fnShowProgressLayout(false, false, null, null);
        TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
        FragmentManager fm = getSupportFragmentManager();
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Attempting to perform user login for " + mEmail);
        sharedPreferences = getSharedPreferences("auth", MODE_PRIVATE);
        int authMode = sharedPreferences.getInt("authmode", 0);

        if (NetworkConnection.getConnection(this, false)) {
            if (authMode != -1) {
                switch (authMode) {
                    case 1: {
                        ADLoginFragment adTask = (ADLoginFragment) fm.findFragmentByTag("ADTask");
                        if (adTask != null) {
                            fm.beginTransaction().remove(adTask).commitAllowingStateLoss();
                            adTask = null;
                        }
                        if (adTask == null) {
                            adTask = new ADLoginFragment(mEmail, mUserName, mPassword);
                            fm.beginTransaction().add(adTask, "ADTask").commitAllowingStateLoss();
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (getCurrentFocus() != null) {
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                            }
                        }
                        break;
                    }
                    case 2: {
                        OKTALoginFragment oktaTask = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
                        if (oktaTask != null) {
                            fm.beginTransaction().remove(oktaTask).commitAllowingStateLoss();
                            oktaTask = null;
                        }
                        if (oktaTask == null) {
                            oktaTask = new OKTALoginFragment(mEmail, mUserName, mPassword);
                            fm.beginTransaction().add(oktaTask, "OKTATask").commitAllowingStateLoss();
                            try {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (getCurrentFocus() != null) {
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (mEmail.equalsIgnoreCase(mUserName)) {
                AuthinticationEmailWriterFragment task = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");
                if (task != null) {
                    fm.beginTransaction().remove(task).commitAllowingStateLoss();
                    task = null;
                }
                if (task == null) {
                    task = new AuthinticationEmailWriterFragment(mEmail, mPassword);
                    fm.beginTransaction().add(task, "task").commitAllowingStateLoss();
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                    }
                }
            } else {
                textViewMessage.setVisibility(View.VISIBLE);
                textViewMessage.setText("Make sure email id, username and password are correct.");
                mEditTextPassword.setText("");
            }
        } else if (authMode == -1) {
            if (mEmail.equalsIgnoreCase(mUserName)) {
                try {
                    AuthinticationEmailWriterFragment task = new AuthinticationEmailWriterFragment(mEmail, mPassword);
                    fm.beginTransaction().add(task, "task").commitAllowingStateLoss();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                }
            } else {
                textViewMessage.setVisibility(View.VISIBLE);
                textViewMessage.setText("Make sure email id, username and password are correct.");
                mEditTextPassword.setText("");
            }
        } else {
            // Only the offline-capable authentication mode can log in without a connection
            mEditTextPassword.setText("");
            textViewMessage.setVisibility(View.VISIBLE);
            textViewMessage.setText("Unable to login offline. Please make sure you are connected to internet and try again.");
            mEditTextPassword.requestFocus();
            if (fingerPrintMethods == null) {
                fingerPrintMethods = new FingerPrintMethods();
            }
            isFingerPrintScanner();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        registerReceiver(mConnReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(broadcastReceiver, new IntentFilter("YOTIUSER"));

        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            boolean bIsServiceRunning = false;
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit".equals(service.service.getClassName())) {
                    bIsServiceRunning = true;
                }
            }
            if (!bIsServiceRunning) {
                startService(new Intent(getBaseContext(), deleteRestoredFilesAppExit.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

        }

        if (fingerPrintMethods == null) {
            fingerPrintMethods = new FingerPrintMethods();
        }
        isFingerPrintScanner();

        try {
            if (!bStartedDownloadingGxkFile) {

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Not yet started downloading file");
                bStartedDownloadingGxkFile = true;
                fnClearCache();
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Cleared cache");
                Intent intent = getIntent();

                if(intent.getExtras()!=null){
                    String myfile = intent.getExtras().getString("ViewDownloadedFile");
                    if (myfile != null) {
                        filePath = Uri.parse(new File(myfile).toString());
                        TelnobexApp.filePath = filePath;
                    }
                }

                try {
                    if (filePath == null) {
                        filePath = intent.getData();
                        if (filePath == null) {
                            filePath = TelnobexApp.filePath;

                            if (filePath == null) {
                                filePath = Uri.parse(intent.getExtras().getString("msg_from_browser"));
                                TelnobexApp.filePath = filePath;
                            }
                        } else {
                            TelnobexApp.filePath = filePath;
                        }
                    } else {
                        TelnobexApp.filePath = filePath;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                }

                if ((filePath.toString().contains("manager1.telnobex.com") ||
                        filePath.toString().contains("manager.telnobex.com"))) {
                    app = (TelnobexApp) getApplicationContext();
                    if (app.fnIsSessionTimeout()) {
                        try {
                            byte[] data1 = Base64.decode(filePath.getQueryParameter("id"), Base64.NO_WRAP);
                            String file_id = new String(data1, "UTF-8");
                            byte[] encodedBytes1 = Base64.decode(filePath.getQueryParameter("fid"), Base64.DEFAULT);

                            if ( encodedBytes1 != null) {
                                byte[] data11 = decompress(Base64.decode(encodedBytes1, Base64.DEFAULT));
                                String file_name = new String(data11, "UTF-8");


                                String[] sVariables = file_name.split(";");

                            }

                            //Let's check if the data folder contains this message.
                            String sDBPath = Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile";
                            File f = new File(sDBPath);
                            if (!f.exists())
                                f.mkdir();


                            String sDBPath2 = sDBPath + "/GXK";
                            File f2 = new File(sDBPath2);
                            if (!f2.exists())
                                f2.mkdir();


                            String sFilePath = sDBPath2 + "/" + file_id + ".gxk";
                            fnCheckPathInFolder(f2, sFilePath);
                            File f3 = new File(sFilePath);
                            if (f3.exists()) {
                                importData(Uri.parse(sFilePath));
                            } else {
                                fnRequestDownload(sFilePath, file_id);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Exception while opening view message before password entered: " + e.getMessage());
                            this.fnShowProgressLayout(true, true, "Error", e.getMessage());
                            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Exception while opening view message before password entered: " + e.getMessage());
                            this.fnShowProgressLayout(true, true, "Error", e.getMessage());
                            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

                        }
                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Authentication required to open email file.");
                    }
                }else if((filePath.toString().contains("gwa1.telnobex.com") ||
                        filePath.toString().contains("gwa.telnobex.com"))) {

                    app = (TelnobexApp) getApplicationContext();
                    if (app.fnIsSessionTimeout()) {
                        if (NetworkConnection.getConnection(this, false)) {
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        URL url = new URL(filePath.toString());
                                        URLConnection connection = url.openConnection();
                                        connection.setConnectTimeout(500);
                                        System.out.println("orignal url: " + connection.getURL());
                                        connection.connect();
                                        System.out.println("connected url: " + connection.getURL());
                                        // Read and store the redirected url page

                                        InputStream in = connection.getInputStream();
                                        URL resolvedURL = connection.getURL();
                                        System.out.println("redirected url: " + resolvedURL);
                                        filePath = Uri.parse(URLDecoder.decode(resolvedURL.toURI().toString(), "UTF-8"));
                                        TelnobexApp.filePath = filePath;
                                        in.close();
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                                    } catch (URISyntaxException e) {
                                        e.printStackTrace();
                                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String decoded = null;
                                                decoded = filePath.getQueryParameter("id");
                                                if (decoded == null && filePath.toString().contains("?id")) {
                                                    filePath = Uri.parse(filePath.toString().replace("?id", "&id"));
                                                    decoded = filePath.getQueryParameter("id");

                                                    if (decoded != null) {
                                                        TelnobexApp.filePath = filePath;
                                                    }
                                                }

                                                if (decoded != null) {
                                                    byte[] data1 = Base64.decode(decoded, Base64.NO_WRAP);
                                                    String file_id = new String(data1, "UTF-8");


                                                    //Let's check if the data folder contains this message.
                                                    String sDBPath = Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile";
                                                    File f = new File(sDBPath);
                                                    if (!f.exists())
                                                        f.mkdir();


                                                    String sDBPath2 = sDBPath + "/GXK";
                                                    File f2 = new File(sDBPath2);
                                                    if (!f2.exists())
                                                        f2.mkdir();


                                                    String sFilePath = sDBPath2 + "/" + file_id + ".gxk";
                                                    fnCheckPathInFolder(f2, sFilePath);
                                                    File f3 = new File(sFilePath);
                                                    if (f3.exists()) {
                                                        importData(Uri.parse(sFilePath));
                                                    } else {
                                                        fnRequestDownload(sFilePath, file_id);
                                                    }
                                                } else {
                                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Unable to parse URL:" + filePath.toString());
                                                    fnShowProgressLayout(true, true, "Error", "Unable to parse URL");
                                                }
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Exception while opening view message after password entered: " + e.getMessage());
                                                fnShowProgressLayout(true, true, "Error", e.getMessage());
                                                LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Exception while opening view message after password entered: " + e.getMessage());
                                                fnShowProgressLayout(true, true, "Error", e.getMessage());
                                                LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                                            }
                                        }
                                    });
                                }
                            });
                            thread.start();

                        } else {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Network error. url decoding required");
                            fnShowProgressLayout(true, true, "Network Error", "Internet connection required");
                        }
                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Authentication required to open email file.");
                    }


                }
                else if (filePath.toString().endsWith(".gxk"))
                {
                    importData(filePath);

                } else {
                    filePath = null;
                    TelnobexApp.filePath = null;
                    if (app.fnIsSessionTimeout()) {
                        fnShowProgressLayout(true, true, null, "File not supported");
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAuthenticationIntentFilter.this);
                        builder.setTitle(getResources().getString(R.string.telnobex))
                                .setMessage("File not supported.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }).setIcon(R.drawable.ic_launcher)
                                .show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

    private void fnCheckPathInFolder(File folder, String sPath) throws IOException {
        String sFolder = folder.getCanonicalPath() + File.separator;
        if (!new File(sPath).getCanonicalPath().startsWith(sFolder)) {
            throw new IOException("Invalid file id");
        }
    }

    private byte[] decompress(byte[] bytes) throws IOException {
        try {
            InputStream in = new ByteArrayInputStream(bytes);
            GZIPInputStream gunzip = new GZIPInputStream(in, 32); // 32 byte input buffer
            byte[] buff = new byte[1024];
            int n;
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            while ((n = gunzip.read(buff)) > 0) { // read up to 1024 bytes at a time until the end of the input
                out.write(buff, 0, n);
            }
            gunzip.close();
            out.close();
            return out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
        return null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        fnCheckPermissions();
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mConnReceiver != null)
                unregisterReceiver(mConnReceiver);
            if (broadcastReceiver != null)
                unregisterReceiver(broadcastReceiver);
        }
        catch(IllegalArgumentException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
        if (otpLayout.getVisibility() == View.VISIBLE) {
            app = (TelnobexApp) getApplicationContext();
            app.fnReset();
        }
    }
}
