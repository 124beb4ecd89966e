package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Switch;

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
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * Activity that handles authentication and the resolution of incoming file links.
 */
public class ActivityAuthenticationIntentFilter extends FragmentActivity implements AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks, ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks, MyAlertDilogFragment.AlertDialogCallbacks, RestoreFileFragment.TaskCallbacks, ResolveGxkFileFragment.ResolveGXKCallbacks, SecondaryPwdFragment.AlertDialogSecPwdCallbacks, FileDownloadFragment.DownloadTaskCallback, AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks, task_2FAOTP_Validator.Validator2FACallbacks {

    Uri filePath;
    FingerPrintMethods fingerPrintMethods;
    private AutoCompleteTextView mAutoCompleteUsername;
    private EditText mEditTextPassword;
    private String mEmail;
    private String mPassword;
    Switch objToggle;
    private SharedPreferences sharedPreferences;
    String DEBUG_STRING = getClass().getName();
    String editTextPassword = "";
    private String sharedPreferences_FINGERPRINT = "";
    TelnobexApp app;

    /*-----------------------------------------------
            LOGIN AUTHENTICATION TASK --LOGIN (Starts)
     *----------------------------------------------*/

    @Override
    public void onSuccessOKTA(String name, String success) {
        app = (TelnobexApp) this.getApplicationContext();
        if (KSecure.bAllowAccessMobileDevices) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                sharedPreferences = getSharedPreferences(
                        sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Symm s = new Symm();
                String pwd = "";
                if (this.mPassword != "" && this.mPassword != null) {
                    pwd = new String(org.kobjects.base64.Base64.encode(s.AESEncrypt(this.mPassword.getBytes(), "AES_KEY_16_CHARS")));
                }
                String userid = "";
                if (name != null && name != "") {
                    userid = new String(org.kobjects.base64.Base64.encode(s.AESEncrypt(name.getBytes(), "AES_KEY_16_CHARS")));
                }

                if (objToggle.isChecked()) {
                    editor.putBoolean("toggle", true);
                    editor.putString("userid", userid);
                    editor.putString("pwd", pwd);
                    editor.commit();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":Remembered the credentials for fingerprint");

                } else {
                    editor.putBoolean("toggle", false);
                    editor.putString("userid", "");
                    editor.putString("pwd", "");
                    editor.commit();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": cleared the credentials for fingerprint");
                }
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Login successful");
                editor.putString("lastlogin", userid);
                editor.commit();


            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Not a marshmallow phone. so cannot remember anything for fingerprint");
            }


            sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("authUserId", mAutoCompleteUsername.getText().toString().trim());
            editor.commit();

            FragmentManager fm = getSupportFragmentManager();
            NewLoginFragment tobj = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            ADLoginFragment adobj = (ADLoginFragment) fm.findFragmentByTag("ADTask");
            OKTALoginFragment oktaobj = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
            if (oktaobj != null) {
                fm.beginTransaction().remove(oktaobj).commitAllowingStateLoss();
            }
            if (adobj != null) {
                fm.beginTransaction().remove(adobj).commitAllowingStateLoss();
            }
            if (tobj != null) {
                fm.beginTransaction().remove(tobj).commitAllowingStateLoss();
            }
            editTextPassword = success;
            AuthinticationEmailWriterFragment writerObj = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("AuthinticationEmailWriterFragment");
            if (writerObj == null) {
                writerObj = new AuthinticationEmailWriterFragment(this.mEmail, success);
                fm.beginTransaction().add(writerObj, "AuthinticationEmailWriterFragment").commitAllowingStateLoss();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                //Find the currently focused view, so we can grab the correct window token from it.
                View view = getCurrentFocus();
                if (view != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }

        } else {
            showBlockMessage();
        }
    }

    @Override
    public void onCancelOKTA() {
        mEditTextPassword.setText(null);
        if(fingerPrintMethods == null){
            fingerPrintMethods = new FingerPrintMethods();
        }
        isFingerPrintScanner();
    }

    @Override
    public void onSuccess(final String result) {
        /////////////////////////////////////////////////////////////////////////////
        /////////////////LOGIN AUTHENTICATION TASK --LOGIN (SUCCESS)/////////////////
        /////////////////////////////////////////////////////////////////////////////
        System.gc();


        fnClearBackStackFragments();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fnShowProgressLayout(true, false, null, null);
                app = (TelnobexApp) getApplicationContext();

                FragmentManager fm = getSupportFragmentManager();
                AuthinticationEmailWriterFragment obj = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("AuthinticationEmailWriterFragment");
                if (obj != null) {
                    fm.beginTransaction().remove(obj).commitAllowingStateLoss();
                }

                if (KSecure.bAllowAccessMobileDevices) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        sharedPreferences = getSharedPreferences(
                                sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        Symm s = new Symm();
                        String pwd = "";
                        if (mPassword != "" && mPassword != null) {
                            byte[] ciphertext = s.AESEncrypt(mPassword.getBytes(), "AES_KEY_16_CHARS");
                            pwd = new String(org.kobjects.base64.Base64.encode(ciphertext));
                        }
                        String userid = "";
                        String name = mAutoCompleteUsername.getText().toString().trim();
                        if (name != null && name != "") {
                            String base64 = org.kobjects.base64.Base64.encode(s.AESEncrypt(name.getBytes(), "AES_KEY_16_CHARS"));
                            userid = new String(base64);
                        }

                        if (objToggle.isChecked()) {
                            editor.putBoolean("toggle", true);
                            editor.putString("userid", userid);
                            editor.putString("pwd", pwd);
                            editor.commit();
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":Remembered the credentials for fingerprint");

                        } else {
                            editor.putBoolean("toggle", false);
                            editor.putString("userid", "");
                            editor.putString("pwd", "");
                            editor.commit();
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": cleared the credentials for fingerprint");
                        }
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Login successful");
                        editor.putString("lastlogin", userid);
                        editor.commit();


                    } else {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Not a marshmallow phone. so cannot remember anything for fingerprint");
                    }

                    if (!TextUtils.isEmpty(mPassword)) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": set session");
                        SharedPrefManager.setPassword(mPassword);
                    }
                    try {
                        RestoreFileFragment.weakup = 1;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
                    }

                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Success result: " + result);

                    sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                    int authtype = sharedPreferences.getInt("authmode", 0);
                    if (authtype == -1) {
                        editTextPassword = mPassword;
                    }

                    try {
                        if (filePath == null) {
                            Intent intent = new Intent(ActivityAuthenticationIntentFilter.this, ActivityTelnobexDashboard.class);
                            intent.putExtra("ShowEmailWriter",0);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            ActivityAuthenticationIntentFilter.this.finish();
                        } else {
                            if (!filePath.toString().contains("portal1.sample-host.example") && !filePath.toString().contains("portal.sample-host.example")) {
                                if (!filePath.toString().contains("webapp1.sample-host.example") && !filePath.toString().contains("webapp.sample-host.example")) {
                                    if (!filePath.toString().endsWith(".gxk")) {
                                        filePath = null;
                                        TelnobexApp.filePath=null;
                                        fnShowProgressLayout(true, false, null, "File not supported");
                                    } else {
                                        fnStartDecryption();

                                    }


                                } else {
                                    app = (TelnobexApp) getApplicationContext();
                                    if (app.fnIsSessionTimeout()) {
                                        final boolean connected = NetworkConnection.getConnection(ActivityAuthenticationIntentFilter.this, false);
                                        if (connected) {
                                            Runnable task = new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        URL url = new URL(filePath.toString());
                                                        URLConnection connection = url.openConnection();
                                                        connection.setConnectTimeout(500);
                                                        System.out.println("orignal url: " + connection.getURL());
                                                        connection.connect();
                                                        // after a redirect the connection reports the final URL
                                                        InputStream is = connection.getInputStream();
                                                        url = connection.getURL();
                                                        System.out.println("redirected url: " + url);

                                                        filePath = Uri.parse(URLDecoder.decode(url.toURI().toString(), "UTF-8"));
                                                        TelnobexApp.filePath=filePath;
                                                        is.close();
                                                    } catch (MalformedURLException ex) {
                                                        ex.printStackTrace();
                                                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
                                                    } catch (URISyntaxException ex) {
                                                        ex.printStackTrace();
                                                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
                                                    } catch (IOException ex) {
                                                        ex.printStackTrace();
                                                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
                                                    }

                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                String appliance_url = filePath.getQueryParameter("id");
                                                                if(appliance_url == null){
                                                                    if(filePath.toString().contains("?id")){
                                                                        String temp = filePath.toString().replace("?id","&id");
                                                                        filePath = Uri.parse(temp);
                                                                        appliance_url = filePath.getQueryParameter("id");
                                                                        if(appliance_url != null){
                                                                            TelnobexApp.filePath=filePath;
                                                                        }
                                                                    }
                                                                }
                                                                if (appliance_url != null) {
                                                                    byte[] data = android.util.Base64.decode(appliance_url,android.util.Base64.NO_WRAP);
                                                                    String gxk_file_id = new String(data, "UTF-8");
                                                                    String path = Environment.getExternalStorageDirectory() + "/SecureRestoredFile";
                                                                    File f = new File(path);
                                                                    if (!f.exists()){
                                                                        f.mkdir();
                                                                    }
                                                                    path+="/GXK";
                                                                    File gxk = new File(path);
                                                                    if (!gxk.exists()){
                                                                        gxk.mkdir();
                                                                    }
                                                                    path+="/"+gxk_file_id+".gxk";
                                                                    File f2 = new File(path);
                                                                    if (!isInsideFolder(gxk, f2)) {
                                                                        throw new IOException("Invalid file id");
                                                                    }
                                                                    boolean exists = f2.exists();
                                                                    if(exists){
                                                                        importData(Uri.parse(path));
                                                                    }else {
                                                                        fnRequestDownload(path,gxk_file_id);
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
                                            };
                                            new Thread(task).start();
                                        } else {
                                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Network error. url decoding required");
                                            fnShowProgressLayout(true, true, "Network Error", "Internet connection required");
                                        }
                                    }
                                }
                            } else {
                                try {
                                    // decoding the id block from url
                                    String appliance_url = filePath.getQueryParameter("id");
                                    byte[] data = android.util.Base64.decode(appliance_url,android.util.Base64.NO_WRAP);
                                    String gxk_file_id = new String(data, "UTF-8");
                                    String path = Environment.getExternalStorageDirectory() + "/SecureRestoredFile";
                                    File f = new File(path);
                                    if (!f.exists()){
                                        f.mkdir();
                                    }
                                    path+="/GXK";
                                    File gxk = new File(path);
                                    if (!gxk.exists()){
                                        gxk.mkdir();
                                    }
                                    path+="/"+gxk_file_id+".gxk";
                                    File f2 = new File(path);
                                    if (!isInsideFolder(gxk, f2)) {
                                        throw new IOException("Invalid file id");
                                    }
                                    boolean exists = f2.exists();
                                    if(exists){
                                        importData(Uri.parse(path));
                                    }else {
                                        fnRequestDownload(path,gxk_file_id);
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
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
                    }

                } else {
                    showBlockMessage();
                }
            }
        });

    }

    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }
}
