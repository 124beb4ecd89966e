package com.telnobex.galaxkeyandroid;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.amazonaws.util.Base64;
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
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeyandroid.util.ThreeDotsLoader;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import com.telnobex.galaxkeycorelib.Symm;

public class ActivityAuthenticationIntentFilter extends FragmentActivity implements AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks,ADLoginFragment.TaskCallbacks,OKTALoginFragment.TaskCallbacks, MyAlertDilogFragment.AlertDialogCallbacks,RestoreFileFragment.TaskCallbacks,ResolveGxkFileFragment.ResolveGXKCallbacks,SecondaryPwdFragment.AlertDialogSecPwdCallbacks,FileDownloadFragment.DownloadTaskCallback,AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks, task_2FAOTP_Validator.Validator2FACallbacks {



    public static Context mContext;

    String DEBUG_STRING = this.getClass().getName();

    CountDownTimer timertick;
    private TextView textViewFingerPrint;
    Switch objToggle;
    private boolean isFingerprintSupports;
    LinearLayout login;
    LinearLayout bottomLayout;
    Animation anim;
    CoordinatorLayout snackView;

    ThreeDotsLoader process;
    private SharedPreferences sharedPreferences;
    private String sharedPreferences_FINGERPRINT = "";

    private AutoCompleteTextView mAutoCompleteEmailID;
    private AutoCompleteTextView mAutoCompleteUsername;
    private EditText mEditTextPassword;
    private String mEmail;
    private String mPassword;
    private String mUserName;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_cancel:
                NavUtils.navigateUpFromSameTask(this);

                return true;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    String m_strFilePath = "";
    int nGxkType = 0;
    String[] m_arrLoginId = null;//login email ids that should match with data
    String strBasePath;
    private String m_strLoginId;
    private String m_strPassword;
    TelnobexApp app;
    KIdentity objSelectedUser;
    private void importData(Uri uri) {


        FragmentManager fm = getSupportFragmentManager();

        for (int x = 0; x < fm.getBackStackEntryCount(); ++x) {
            fm.popBackStack();
        }
        String schem = uri.getScheme();

        try {
            if (ContentResolver.SCHEME_CONTENT.equals(schem)) {
                //if gxk is from external app

                ResolveGxkFileFragment objResolve = (ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK");

                if (objResolve == null) {
                    fnShowProgressLayout(true, false, null,"Loading gxk, "+getResources().getString(R.string.please_wait));
                     objResolve = new ResolveGxkFileFragment(uri);

                    fm.beginTransaction().add(objResolve, "ResolveGXK").commitAllowingStateLoss();

                }
            } else {
                //normal way if gxk is from local storage
                GXKFileHandler objHanlde = new GXKFileHandler(mContext);
                objHanlde.setAppDataPath(getApplicationInfo().dataDir);

                strBasePath = getCacheDir().getAbsolutePath();
                m_strFilePath = uri.getPath();

                objHanlde.getGXK().loadGXK(m_strFilePath);
//prepare file details from gxk

                nGxkType = objHanlde.getGXK().getDocumentList().get(0).getFileType().getGxkType();
                m_arrLoginId = new String[objHanlde.getGXK().getUserList().size()];
                for (int siz = 0; siz < m_arrLoginId.length; siz++) {
                    m_arrLoginId[siz] = objHanlde.getGXK().getUserList().get(siz).getEmailId();
                }

//If Session Already timed out
                app = (TelnobexApp) getApplicationContext();
                objSelectedUser = app.mCurrentSelectedIdentity;
                if (app.fnIsSessionTimeout()){
                    Boolean isLogged_In = false;
                    KIdentity objSelectedIdentity = null;
                    for (TelnobexUser objUser : objHanlde.getGXK().getUserList()) {


                        for (KIdentity objIdentity : app.mListUserLoggedInIdentities) {
                            if (objIdentity.getEmailId().compareToIgnoreCase(objUser.getEmailId().trim()) == 0) {
                                isLogged_In = true;

                                app.mCurrentSelectedIdentity = objIdentity;

                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Current selected identity is- " + app.mCurrentSelectedIdentity);
                                objSelectedIdentity = objIdentity;
                                break;
                            }

                        }
                        if (isLogged_In) {
                            break;
                        }

                    }
//if one of the file's recipients is a logged-in identity
                    if (isLogged_In) {

                        RestoreFileFragment dataFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");

                        if (dataFragment != null) {
                            fm.beginTransaction().remove(dataFragment).commitAllowingStateLoss();
                            dataFragment = null;
                        }



                        if (dataFragment == null) {
                            m_strLoginId = objSelectedIdentity.getEmailId().trim();
                            m_strPassword = app.mLastPasswordUsed;


                            //restore the gxk file with the matched identity
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Sending data to restore the gxk file");

                            dataFragment = new RestoreFileFragment(m_strFilePath,m_strLoginId ,SharedPrefManager.getPassword(), strBasePath, false);


                            Bundle bundle = new Bundle();
                            bundle.putBoolean(("isProgress"), false);
                            dataFragment.setArguments(bundle);

                            String strClassName="";

                            try {
                                if (getIntent().getStringExtra("classname")!=null){
                                    strClassName=   getIntent().getStringExtra("classname");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                            }

                            fnShowProgressLayout(true, false, null,strClassName.equalsIgnoreCase("ActivityTelnobexSecureShare")?"Opening file...":"Obtaining email");


                            fm.beginTransaction().add(dataFragment, "RestoreFileFragment").commitAllowingStateLoss();

                        }
                    } else {
                        //no logged-in account matches the file
                        fnSwitchUserIsTouchIdEnbledAccount();
                    }
                }


            }


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

    private void fnAnimTransition() {
        try {
            Animation slide2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);

            login.startAnimation(slide2);
            login.setVisibility(View.VISIBLE);

            slide2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    Animation slideBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
                    slideBottom.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            snackView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    bottomLayout.startAnimation(slideBottom);
                    bottomLayout.setVisibility(View.VISIBLE);

                    try {
                        sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                        int nAuthMode=sharedPreferences.getInt("authmode", 0);
                        if (nAuthMode!=-1){
                            switch (nAuthMode) {
                                case 1:
                                    fnChangeLogoAnimate(R.drawable.logo_horizontal_new_ad);
                                    break;
                                case 2:
                                    fnChangeLogoAnimate(R.drawable.logo_horizontal_new_okta);
                                    break;
                            }
                        }else{

                            fnChangeLogoAnimate(R.drawable.logo_horizontal_new);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);





        }
    }


    private void fnShowNewProgress(boolean isVisibility) {
        if (isVisibility) {

            process.startLoading();
            process.setVisibility(View.VISIBLE);

            findViewById(R.id.signupview).setVisibility(View.GONE);

            findViewById(R.id.signupview).animate().alpha(0.0f);
            findViewById(R.id.bottomLayout).animate().translationY(findViewById(R.id.bottomLayout).getHeight());

        } else {
            process.setVisibility(View.GONE);
            process.stopLoading();

            findViewById(R.id.signupview).animate().alpha(1.0f);
            findViewById(R.id.bottomLayout).animate().translationY(0);

        }
    }



    private void fnCheckPermissions() {
        boolean haveWritingPermission = ContextCompat.checkSelfPermission(ActivityAuthenticationIntentFilter.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean haveContactPermission = ContextCompat.checkSelfPermission(ActivityAuthenticationIntentFilter.this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (!haveWritingPermission && !haveContactPermission) {
            String permission[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};
            ActivityCompat.requestPermissions(ActivityAuthenticationIntentFilter.this, permission, 1);

        } else {
            int req_code = 0;
            if (!haveWritingPermission) {
                req_code = 3;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, req_code);

            } else {

                fnRunStoragePermissionCode();

            }
            if (!haveContactPermission) {
                req_code = 2;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, req_code);
            } else {


                fnSetupContactAdapter();

            }


        }

    }

    FingerprintManager fingerprintManager;
    FingerPrintMethods fingerPrintMethods;

    private void isFingerPrintScanner() {
        try {

            objToggle = findViewById(R.id.authswitch);
            textViewFingerPrint = findViewById(R.id.fp_message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                if (fingerprintManager != null) {

                    if (!fingerprintManager.isHardwareDetected()) {

                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Mobile does not support fingerprint");

                        objToggle.setVisibility(View.GONE);

                        isFingerprintSupports = false;
                        isFingerprintSupports = false;
                        if (textViewFingerPrint != null) {
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setVisibility(View.GONE);
                            textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                        }
                    } else if (!fingerprintManager.hasEnrolledFingerprints()) {

                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "No fingerprints detected. need to enroll one");

                        objToggle.setVisibility(View.GONE);

                        isFingerprintSupports = false;
                        if (textViewFingerPrint != null) {
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setVisibility(View.GONE);
                            textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                        }
                    } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
                            PackageManager.PERMISSION_GRANTED) {

                        if (textViewFingerPrint != null) {
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setVisibility(View.GONE);
                            textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                        }

                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.USE_FINGERPRINT},
                                1);
                    } else {
                        isFingerprintSupports = true;
                        objToggle = findViewById(R.id.authswitch);
                        fingerPrintMethods.generateKey();

                        if (fingerPrintMethods.cipherInit()) {
                            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(fingerPrintMethods.getCipher());
                            FingerprintHandler helper = new FingerprintHandler(this);
                            helper.startAuth(fingerprintManager, cryptoObject);

                            sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                            boolean isTouchId = sharedPreferences.getBoolean("toggle", false);

                            Symm objsymm2 = new Symm();
                            String strLastEmailId = sharedPreferences.getString("lastlogin", "");
                            strLastEmailId = new String(objsymm2.AESDecrypt(Base64.decode(strLastEmailId), "OLK389SJFUQ34000"));


                            String strEmailId = sharedPreferences.getString("userid", "");

                            String strPassword = sharedPreferences.getString("pwd", "");

                            Symm objSym = new Symm();

                            strEmailId = new String(objSym.AESDecrypt(Base64.decode(strEmailId), "OLK389SJFUQ34000"));

                            strPassword = new String(objSym.AESDecrypt(Base64.decode(strPassword), "OLK389SJFUQ34000"));


                            if (isTouchId) {
                                if (strEmailId.isEmpty() || strPassword.isEmpty() || !strLastEmailId.equals(strEmailId)) {

                                    if (textViewFingerPrint != null) {
                                        textViewFingerPrint.clearAnimation();
                                        textViewFingerPrint.setVisibility(View.GONE);
                                        textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                                    }
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "cannot show fingerprint dialog.");
                                } else {

                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Showing dialog for fingerprint auth");


                                    objToggle.setChecked(true);


                                    if (timertick != null) {
                                        timertick.cancel();
                                        timertick = null;
                                    }


                                    if (textViewFingerPrint != null) {
                                        textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                                        textViewFingerPrint.setVisibility(View.VISIBLE);
                                        textViewFingerPrint.setAnimation(anim);
                                    }
                                }
                            } else {
                                if (textViewFingerPrint != null) {
                                    textViewFingerPrint.clearAnimation();
                                    textViewFingerPrint.setVisibility(View.GONE);
                                    textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                                }
                            }
                        } else {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "fingerprint cipherInit returning false");
                            if (textViewFingerPrint != null) {
                                textViewFingerPrint.clearAnimation();
                                textViewFingerPrint.setVisibility(View.GONE);
                                textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                            }
                        }
                    }
                }
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "not a marshmallow phone.");
                objToggle.setVisibility(View.GONE);

                if (textViewFingerPrint != null) {
                    textViewFingerPrint.clearAnimation();
                    textViewFingerPrint.setVisibility(View.GONE);
                    textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }


    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px * metrics.density;
        return (int) dp;
    }

    public void attemptLogin() {

        // Hide Keyboard on Login Clicks

        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(this.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        try {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);


            TextView error = findViewById(R.id.textViewMessage);
            error.setText(null);
            AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Authenticate(IntentFilter)");

            // Reset errors.
            mAutoCompleteUsername.setError(null);
            mEditTextPassword.setError(null);
            // Store values at the time of the login attempt.
            mEmail = mAutoCompleteEmailID.getText().toString();
            mPassword = mEditTextPassword.getText().toString();
            mUserName = mAutoCompleteUsername.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // now check if there is some error.
            if (TextUtils.isEmpty(mPassword) && TextUtils.isEmpty(mUserName)) {
                mAutoCompleteUsername.setError(getString(R.string.error_field_required));
                focusView = mAutoCompleteUsername;
                cancel = true;
            } else if (TextUtils.isEmpty(mUserName) || mUserName.trim().length() == 0) {

                mAutoCompleteUsername.setError(getString(R.string.error_field_required));
                focusView = mAutoCompleteUsername;
                cancel = true;
            } else if (TextUtils.isEmpty(mPassword)) {
                mEditTextPassword.setError(getString(R.string.error_field_required));
                focusView = mEditTextPassword;
                cancel = true;
            }


            if (m_arrLoginId != null && m_arrLoginId.length > 0 && !cancel) {
                for (int siz = 0; siz < m_arrLoginId.length; siz++) {
                    if (m_arrLoginId[siz].equalsIgnoreCase(mEmail)) {
                        break;
                    }
                }


            }


            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
                vibrator.vibrate(100);
            } else {

                if (objToggle.isChecked() || !isFingerprintSupports) {
                    fnAttemptLoginDialogConfirm();

                } else {

                    new AlertDialog.Builder(this)
                            .setTitle("Use Touch ID to sign in?")
                            .setMessage("This device supports biometric authentication, would you like to log in using fingerprint from the next time?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    objToggle.setChecked(true);
                                    fnAttemptLoginDialogConfirm();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    objToggle.setChecked(false);
                                    fnAttemptLoginDialogConfirm();
                                }
                            })
                            .setIcon(R.drawable.ic_fingerprint_black_48dp)
                            .setCancelable(false)
                            .show();
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

}
