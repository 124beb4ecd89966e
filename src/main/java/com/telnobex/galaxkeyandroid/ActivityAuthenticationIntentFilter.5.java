package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.provider.OpenableColumns;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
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
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Authentication screen used when a file is opened from another app. Shows the
 * progress and error screens, keeps the login state across restarts and handles
 * the login callbacks of the authentication flows.
 */
public class ActivityAuthenticationIntentFilter extends FragmentActivity implements AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks, ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks, MyAlertDilogFragment.AlertDialogCallbacks, RestoreFileFragment.TaskCallbacks, ResolveGxkFileFragment.ResolveGXKCallbacks, SecondaryPwdFragment.AlertDialogSecPwdCallbacks, FileDownloadFragment.DownloadTaskCallback, AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks, task_2FAOTP_Validator.Validator2FACallbacks {
    String DEBUG_STRING = getClass().getName();
    private EditText mEditTextPassword;
    private boolean isFingerprintSupports;

    private AutoCompleteTextView mAutoCompleteEmailID;
    private TextView textViewFingerPrint;
    private SharedPreferences sharedPreferences;
    private String sharedPreferences_FINGERPRINT = "";
    Switch objToggle;
    TelnobexApp app;
    CountDownTimer timertick;
    FingerPrintMethods fingerPrintMethods;
    private CancellationSignal cancellationSignal;
    Animation anim;
    Snackbar snackbar;
    Boolean bStartedDownloadingGxkFile;
    private String mEmail;
    private String mPassword;
    private String m_strLoginId;
    private String m_strPassword;
    int nGxkType;
    String editTextPassword = "";
    String m_strFilePath = "";
    String[] m_arrLoginId = null;

    @Override
    protected void onDestroy() {

        try {
            if (timertick != null) {
                timertick.cancel();
                timertick = null;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                    cancellationSignal = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
        }
        super.onDestroy();
    }

    private void fnShowProgressLayout(boolean bShow, boolean bShowError, String strTitle, String strMessage) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                if (cancellationSignal != null) {
                    cancellationSignal.cancel();
                    cancellationSignal = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
        }

        ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        TextView lblTitle = (TextView) findViewById(R.id.tvTitle);
        TextView lblMessage = (TextView) findViewById(R.id.tvMessage);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        CoordinatorLayout playout = (CoordinatorLayout) findViewById(R.id.playout);
        Button btnActionBack = (Button) findViewById(R.id.btnActionBack);
        btnActionBack.setVisibility(View.VISIBLE);
        if (!bShowError) {
            if (bShow) {
                scrollView.setVisibility(View.GONE);
                mainLayout.setVisibility(View.GONE);
                playout.setVisibility(View.VISIBLE);
                btnActionBack.setVisibility(View.VISIBLE);
                btnActionBack.setText("Cancel");
                progressBar.setVisibility(View.VISIBLE);
                if (strTitle != null) {
                    lblTitle.setText(strTitle);
                    lblTitle.setVisibility(View.VISIBLE);
                } else {
                    lblTitle.setText(null);
                    lblTitle.setVisibility(View.GONE);
                }
                if (strMessage != null) {
                    lblMessage.setText(strMessage);
                    lblMessage.setVisibility(View.VISIBLE);
                } else {
                    lblMessage.setText(null);
                    lblMessage.setVisibility(View.GONE);
                }
            } else {
                progressBar.setVisibility(View.GONE);
                btnActionBack.setText("Back");
                lblTitle.setVisibility(View.GONE);
                lblMessage.setVisibility(View.GONE);

                playout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);

            }
        } else {
            scrollView.setVisibility(View.GONE);
            mainLayout.setVisibility(View.GONE);
            playout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            lblTitle.setVisibility(View.GONE);
            lblMessage.setVisibility(View.VISIBLE);
            lblMessage.setText(strMessage);
            btnActionBack.setVisibility(View.VISIBLE);
            btnActionBack.setText("Back");
        }

    }

    private void fnErrorActionBack() {
        app = (TelnobexApp) getApplicationContext();
        KIdentity currentUser = app.mCurrentSelectedIdentity;
        int timeout = Integer.MAX_VALUE;

        try {
            if (app.mCurrentSelectedIdentity != null) {

                timeout = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
            timeout = -1;
        }

        if (app.fnIsSessionTimeout() || timeout == 0) {

            if (getIntent().getBooleanExtra("isClearTask", true)) {
                Intent i = new Intent(this, ActivityTelnobexDashboard.class);
                i.putExtra("ShowEmailWriter", 0);
                startActivity(i);
            }
            finish();
        } else {
            Intent i = new Intent(this, ActivityAuthentication.class);
            i.putExtra("ShowEmailWriter", 4);
            startActivity(i);
            finish();
        }
    }

    private void showNetworkConnectionMessage() {
        if (NetworkConnection.getConnectivityStatusString(ActivityAuthenticationIntentFilter.this) == 0) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            snackbar = Snackbar.make(coordinatorLayout, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
            // Changing message text color
            View sbView = snackbar.getView();
            TextView tv = (TextView) sbView.findViewById(R.id.snackbar_text);

            tv.setTextColor(this.getResources().getColor(R.color.yellow_msg));
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            snackbar.show();
        } else {
            if (snackbar != null)
                snackbar.dismiss();
        }
    }

    public static Context mContext;
    String strBasePath;

    private void SaveFile() {
        try {
            Intent i = getIntent();
            ContentResolver cR;
            String action = i.getAction();
            if (action.compareTo("android.intent.action.VIEW") == 0) {
                String scheme = i.getScheme();
                String filename = "gxkfile";

                cR = getContentResolver();

                if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
                    Uri uri = i.getData();

                    filename = getContentName(cR, uri);


                    Log.v("tag", "Content intent detected: " + action + " : " + i.getDataString() + " : " + i.getType() + " : " + filename);

                    String strFullPath = fnGetPathInFilesDir(filename);
                    InputStream input = cR.openInputStream(uri);

                    InputStreamToFile(input, strFullPath);
                } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
                    Uri uri = i.getData();
                    String name = uri.getLastPathSegment();

                    filename = name;

                    Log.v("tag", "File intent detected: " + action + " : " + i.getDataString() + " : " + i.getType() + " : " + name);

                    String strFullPath = fnGetPathInFilesDir(filename);
                    InputStream input = cR.openInputStream(uri);

                    InputStreamToFile(input, strFullPath);

                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
        }

    }

    private String fnGetPathInFilesDir(String filename) throws IOException {
        String strFullPath = this.getFilesDir().getAbsolutePath() + File.separatorChar + filename;
        String strBaseDir = this.getFilesDir().getCanonicalPath() + File.separator;
        if (!new File(strFullPath).getCanonicalPath().startsWith(strBaseDir)) {
            throw new IOException("Invalid file name: " + filename);
        }
        return strFullPath;
    }

    private String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();
        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0) {
            return cursor.getString(nameIndex);
        } else {
            return null;
        }
    }

    private void InputStreamToFile(InputStream is, String strFullPath) {
        try {
            OutputStream output = new FileOutputStream(new File(strFullPath));
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = is.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            output.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);

            EditText etLoginId = (EditText) findViewById(R.id.new_email);
            outState.putCharSequence("savedLoginIdText", etLoginId.getText());
            outState.putBoolean("EmailState", mAutoCompleteEmailID.isEnabled());
            outState.putCharSequence("SavedPassword", editTextPassword);

            outState.putString("LoginId", m_strLoginId);
            outState.putString("Password", m_strPassword);
            outState.putString("GxkFilePath", m_strFilePath);
            outState.putString("BasePath", strBasePath);
            outState.putCharSequence("Result", ((TextView) findViewById(R.id.textViewMessage)).getText());
            outState.putStringArray("LoginIds", m_arrLoginId);

            outState.putBoolean("StartedDownloading",bStartedDownloadingGxkFile);
            outState.putInt("GxkFiletype",nGxkType);
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            EditText etLoginId = (EditText) findViewById(R.id.new_email);
            etLoginId.setText(savedInstanceState.getCharSequence("savedLoginIdText"));
            EditText etPassword = (EditText) findViewById(R.id.password);
            etPassword.setText(editTextPassword);

            m_strLoginId = savedInstanceState.getString("LoginId");
            m_strPassword = savedInstanceState.getString("Password");
            strBasePath = savedInstanceState.getString("BasePath");

            TextView textView = (TextView) findViewById(R.id.textViewMessage);
            textView.setVisibility(View.VISIBLE);
            textView.setText(savedInstanceState.getCharSequence("Result"));
            m_strFilePath = savedInstanceState.getString("GxkFilePath");
            m_arrLoginId = savedInstanceState.getStringArray("LoginIds");
            bStartedDownloadingGxkFile = savedInstanceState.getBoolean("StartedDownloading");
            nGxkType = savedInstanceState.getInt("GxkFiletype");

            Boolean bIsEmailEnable = savedInstanceState.getBoolean("EmailState");

            mAutoCompleteEmailID.setEnabled(bIsEmailEnable);
            if (bIsEmailEnable == false) {

                if (objToggle.isChecked() == true && isFingerprintSupports) {
                    textViewFingerPrint.setVisibility(View.VISIBLE);
                    textViewFingerPrint.setAnimation(anim);
                }
                mAutoCompleteEmailID.setBackgroundResource(0);
                mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
        }
    }

    @Override
    public void onErrorOccured(String strErrorMessage) {
        fnShowProgressLayout(false, false, null, null);
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error result: " + strErrorMessage);
        String result = strErrorMessage;

        TextView textView = (TextView) findViewById(R.id.textViewMessage);
        textView.setVisibility(View.VISIBLE);
        textView.setText(result);
        mEditTextPassword.setText("");

        if (fingerPrintMethods == null)
            fingerPrintMethods = new FingerPrintMethods();
        isFingerPrintScanner();
        FragmentManager fm = getSupportFragmentManager();
        AuthinticationEmailWriterFragment mTask = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("AuthinticationEmailWriterFragment");
        if (mTask != null) {
            if (mTask.m_progressDialog != null) {
                if (mTask.m_progressDialog.isShowing() == true) {
                    mTask.m_progressDialog.dismiss();
                    mTask.m_progressDialog = null;
                }
            }
            fm.beginTransaction().remove(mTask).commitAllowingStateLoss();
        }
        app = (TelnobexApp) getApplicationContext();
        app.fnReset();
        fnShowNewProgress(false);
    }

    @Override
    public void onErrorOccuredAD(String strErrorMessage) {
        fnShowProgressLayout(false, false, null, null);
        FragmentManager fm = getSupportFragmentManager();
        ADLoginFragment mTask = (ADLoginFragment) fm.findFragmentByTag("ADTask");
        if (fingerPrintMethods == null)
            fingerPrintMethods = new FingerPrintMethods();
        isFingerPrintScanner();
        if (mTask != null) {
            if (mTask.m_progressDialog != null) {
                if (mTask.m_progressDialog.isShowing() == true) {
                    mTask.m_progressDialog.dismiss();
                    mTask.m_progressDialog = null;
                }
            }
            fm.beginTransaction().remove(mTask).commitAllowingStateLoss();
        }
        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error result: "+strErrorMessage);
        if (strErrorMessage.equalsIgnoreCase("LDAP not configured in the hybrid appliance") == true) {

            FragmentManager fmg = getSupportFragmentManager();
            NewLoginFragment volunteerTask = (NewLoginFragment) fmg.findFragmentByTag("newLogintask");
            if (volunteerTask == null) {
                String userId = mAutoCompleteEmailID.getText().toString();
                volunteerTask = new NewLoginFragment(userId, mContext);
                fmg.beginTransaction()
                        .add(volunteerTask, "newLogintask")
                        .commitAllowingStateLoss();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        } else {
            String result = strErrorMessage;

            TextView textView = (TextView) findViewById(R.id.textViewMessage);
            textView.setVisibility(View.VISIBLE);
            textView.setText(result);
            mEditTextPassword.setText("");

            app = (TelnobexApp) getApplicationContext();
            app.fnReset();
        }
    }

    private void showBlockMessage()
    {
        mEditTextPassword.setText(null);
        fingerPrintMethods = new FingerPrintMethods();
        isFingerPrintScanner();


        app.fnReset();
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.lbl_dBlockMobileAccessTitle))
                .setMessage(getString(R.string.lbl_dBlockMobileAccessMessage))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).setIcon(R.drawable.ic_launcher).setCancelable(false).show();

    }

    @Override
    public void onSuccessAD(String strLoginID, String result) {
        Log.d("Callback", "In Success Callback");
        app = (TelnobexApp) getApplicationContext();
        if (KSecure.bAllowAccessMobileDevices == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sharedPreferences = this.getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Symm mSymm = new Symm();

                String strpasswordtoSave = "";
                if (mPassword != "" && mPassword != null) {
                    strpasswordtoSave = new String(org.kobjects.base64.Base64.encode(mSymm.AESEncrypt(mPassword.getBytes(), "AES_KEY_16_CHARS")));
                }
                String strtoastToSave = "";
                if (strLoginID != null && strLoginID != "") {
                    strtoastToSave = new String(org.kobjects.base64.Base64.encode(mSymm.AESEncrypt(strLoginID.getBytes(), "AES_KEY_16_CHARS")));
                }
                if (objToggle.isChecked() == true) {

                    editor.putBoolean("toggle", true);
                    editor.putString("userid", strtoastToSave);
                    editor.putString("pwd", strpasswordtoSave);
                    editor.commit();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+":Remembered the credentials for fingerprint");
                } else {
                    editor.putBoolean("toggle", false);
                    editor.putString("userid", "");
                    editor.putString("pwd", "");
                    editor.commit();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+": cleared the credentials for fingerprint");
                }
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Login successful");
                editor.putString("lastlogin", strtoastToSave);
                editor.commit();
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Not a marshmallow phone. so cannot remember anything for fingerprint");
            }

            FragmentManager fm = getSupportFragmentManager();
            NewLoginFragment mTask = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            ADLoginFragment oktaTask = (ADLoginFragment) fm.findFragmentByTag("ADTask");
            OKTALoginFragment oktaLoginTask = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");

            if (oktaLoginTask != null) {
                fm.beginTransaction().remove(oktaLoginTask).commitAllowingStateLoss();
            }
            if (oktaTask != null) {
                fm.beginTransaction().remove(oktaTask).commitAllowingStateLoss();
            }
            if (mTask != null) {
                fm.beginTransaction().remove(mTask).commitAllowingStateLoss();
            }
            editTextPassword = result;
            FragmentManager fmg = getSupportFragmentManager();
            AuthinticationEmailWriterFragment volunteerTask = (AuthinticationEmailWriterFragment) fmg.findFragmentByTag("AuthinticationEmailWriterFragment");
            sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("authUserId", strLoginID);
            editor.commit();
            if (volunteerTask == null) {
                volunteerTask = new AuthinticationEmailWriterFragment(mEmail, result);
                fmg.beginTransaction()
                        .add(volunteerTask, "AuthinticationEmailWriterFragment")
                        .commitAllowingStateLoss();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        } else {
            showBlockMessage();
        }
    }

    @Override
    public void onCancelAD() {

        mEditTextPassword.setText(null);
        if (fingerPrintMethods == null)
            fingerPrintMethods = new FingerPrintMethods();
        isFingerPrintScanner();

    }


    @Override
    public void onErrorOccuredOKTA(String strErrorMessage) {
        fnShowProgressLayout(false, false, null, null);
        FragmentManager fm = getSupportFragmentManager();
        OKTALoginFragment oktaLoginTask = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
        if (fingerPrintMethods == null)
            fingerPrintMethods = new FingerPrintMethods();
        isFingerPrintScanner();
        if (oktaLoginTask != null) {
            if (oktaLoginTask.m_progressDialog != null) {
                if (oktaLoginTask.m_progressDialog.isShowing() == true) {
                    oktaLoginTask.m_progressDialog.dismiss();
                    oktaLoginTask.m_progressDialog = null;
                }
            }
            fm.beginTransaction().remove(oktaLoginTask).commitAllowingStateLoss();
        }

        mEditTextPassword.setText("");
        if (strErrorMessage.equalsIgnoreCase("Okta not configured in the hybrid appliance") == true) {

            FragmentManager fmg = getSupportFragmentManager();
            NewLoginFragment volunteerTask = (NewLoginFragment) fmg.findFragmentByTag("newLogintask");
            if (volunteerTask == null) {
                String userId = mAutoCompleteEmailID.getText().toString();
                volunteerTask = new NewLoginFragment(userId, mContext);
                fmg.beginTransaction()
                        .add(volunteerTask, "newLogintask")
                        .commitAllowingStateLoss();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        } else {
            String result = strErrorMessage;

            TextView textView = (TextView) findViewById(R.id.textViewMessage);
            textView.setVisibility(View.VISIBLE);
            textView.setText(result);

            app = (TelnobexApp) getApplicationContext();
            app.fnReset();
        }
    }

}
