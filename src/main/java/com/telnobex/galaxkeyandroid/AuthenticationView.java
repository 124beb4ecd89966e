/*
 * Runs the sign-in screen that opens a secured gxk container or a shared PDF: it finds the file
 * from the launching intent, loads its recipient list, and either restores it at once with a
 * password already cached in TelnobexApp or asks the user to sign in first. Sign-in has two
 * stages. An email lookup (NewLoginFragment) picks one of three modes kept in the "auth"
 * preferences, then a mode-specific login fragment reports back and leads through
 * AuthinticationEmailWriterFragment to RestoreFileFragment. Restored content opens in EmailReader
 * or an outside viewer, after an optional secondary password or sender notification. Fingerprint
 * login replays credentials stored encrypted in a per-identity preferences file.
 */
package com.telnobex.galaxkeyandroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.util.Base64;
import com.elvatra.CkEmail;
import com.elvatra.CkMailMan;
import com.telnobex.galaxkeyandroid.Fragments.ADLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.AuthinticationEmailWriterFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Fragments.NewLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.OKTALoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.ResolveGxkFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.RestoreFileFragment;
import com.telnobex.galaxkeyandroid.Fragments.SecondaryPwdFragment;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeyandroid.util.ThreeDotsLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import telnobex.GXK;
import telnobex.TelnobexUser;
import telnobex.KIdentity;
import telnobex.KSecure;
import telnobex.LoggerTelnobex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;

/**
 * Implements the callback interfaces of every headless worker fragment it starts. Each fragment is
 * added by a string tag and found again later only by that same tag, so a tag changed at one add
 * or lookup site silently breaks the removal or reuse of that fragment.
 */
public class AuthenticationView extends FragmentActivity implements AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks, ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks
        , MyAlertDilogFragment.AlertDialogCallbacks, RestoreFileFragment.TaskCallbacks, ResolveGxkFileFragment.ResolveGXKCallbacks
        , SecondaryPwdFragment.AlertDialogSecPwdCallbacks {

    // UI references.
    private AutoCompleteTextView mAutoCompleteTextView;
    private EditText mEditTextPassword;
    /**
     * Email field (R.id.new_email) used by the first stage. It is disabled once a login mode has
     * been found, and its enabled state is saved and restored as "EmailState" across recreation.
     */
    private AutoCompleteTextView mAutoCompleteEmailID;
    private View mLoginFormView;
    private TextView mLoginStatusMessageView;
    /**
     * Captured from the form by attemptLogin. The success callbacks read mEmail and mPassword
     * again later when they store fingerprint credentials and start the email writer, so these
     * values must still belong to the attempt in flight.
     */
    private String mEmail;
    private String mPassword;
    private String mUserName;
    private Button mButtonNext;
    private ImageButton mButtonChange;
    private TextView textViewFingerPrint;
    /**
     * Reassigned throughout the activity to point at either the "auth" preferences or the
     * per-identity fingerprint file, so every method re-fetches the file it needs before reading
     * instead of trusting the current value.
     */
    private  SharedPreferences sharedPreferences;
    private int m_nMode_type;


    // Alert dialog box
    private android.app.AlertDialog mAlertDialog;
    private Tracker mTracker;

    /**
     * Three-dot progress view shown by fnShowProgressLayout while background work runs; it is
     * looked up again on every layout switch.
     */
    private ThreeDotsLoader cloader;
    private static String DEBUG_STRING = "AuthenticationView";
    FingerprintManager fingerprintManager;
    FingerPrintMethods fingerPrintMethods;
    /**
     * Set to true only when isFingerPrintScanner reaches its branch with hardware, enrolled
     * fingers and permission all present. It gates the blinking hint and the prompt in
     * attemptLogin that offers to enable fingerprint login.
     */
    private boolean isFingerprintSupports;
    Animation anim;
    Vibrator vibrator;
    Switch objToggle;
    Snackbar snackbar;
    /**
     * Application context stored statically in onCreate and handed to KSecure, GXK,
     * NewLoginFragment and the file provider. Any use before onCreate runs sees null.
     */
    public static Context mContext;

    static {
        // Loads the native email library when the class initialises, which must happen before
        // fnLoginSuccess creates CkMailMan or CkEmail objects.
        System.loadLibrary("chilkatemail");
    }

    /**
     * The home arrow and the cancel action both navigate up to the parent activity. Every other
     * item falls through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;


        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.action_cancel:
                NavUtils.navigateUpFromSameTask(this);

                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    public final static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Entry point for a gxk file that is not a PDF. It routes content URIs to an asynchronous
     * resolver and reads file paths directly, then restores at once only when a password is cached
     * and a signed-in identity is a recipient.
     */
    private void importData(Uri fileUri) {
        FragmentManager fm = getFragmentManager();
        // Schedules one pop for each entry on the framework back stack, so leftover fragment
        // transactions are cleared before new worker fragments are added.
        for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        String scheme = fileUri.getScheme();
        try {


            // A content URI has no readable file path, so ResolveGxkFileFragment copies and
            // resolves it in the background and answers through onGXKResolved. The tag lookup
            // stops a second resolver from being added if this runs again.
            if ("content".equals(scheme)) {
                ResolveGxkFileFragment downLoadFragment = ((ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK"));
                if (downLoadFragment == null) {
                    fnShowProgressLayout(true,false,null,"Loading gxk, " + getResources().getString(R.string.please_wait));

                    downLoadFragment = new ResolveGxkFileFragment(fileUri);
                    fm.beginTransaction().add(downLoadFragment, "ResolveGXK").commitAllowingStateLoss();
                }
            } else {
                // Any other scheme is treated as a local path and loaded here synchronously,
                // following the same steps as onGXKResolved.
                GXK myGXK = new GXK(mContext);
                myGXK.setAppDataPath(getApplicationInfo().dataDir);
                strBasePath = this.getCacheDir().getAbsolutePath();

                m_strFilePath = fileUri.getPath();

                myGXK.loadGXK(m_strFilePath);
                // Takes the type of the first document. Type 1 later selects the email-reading
                // path in fnLoginSuccess and a different notification message. A container with no
                // documents throws and ends in the log-only catch below.
                nGxkType = myGXK.getDocumentList().get(0).getFileType().getGxkType();
                int nSize = myGXK.getUserList().size();
                // Collects recipient email ids in container order. The array is saved with the
                // instance state under "LoginIds".
                m_arrLoginId = new String[nSize];
                for(int i=0;i<nSize;i++)
                {
                    m_arrLoginId[i] = myGXK.getUserList().get(i).getEmailId();
                }
                TelnobexApp app = ((TelnobexApp)this.getApplicationContext());
                objSelectedUser = app.mCurrentSelectedIdentity;

                // Restores straight away only when TelnobexApp still holds a password from an
                // earlier sign-in. Otherwise nothing is started here, and the user signs in
                // through the form, which leads to fnStartDecryption.
                if(app.fnGetLastPasswordUsed().length() > 0)
                {
                    boolean bFound = false;
                    KIdentity loggedinIdentity = null;
                    for(TelnobexUser user : myGXK.getUserList())
                    {
                        for (KIdentity identity : app.mListUserLoggedInIdentities) {
                            if (identity.getEmailId().compareToIgnoreCase( user.getEmailId().trim()) == 0) {
                                bFound = true;
                                loggedinIdentity = identity;
                                app.mCurrentSelectedIdentity = identity;
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Current selected identity is- " + app.mCurrentSelectedIdentity);
                                break;
                            }
                        }
                        if(bFound == true) break;
                    }

                    if(bFound == true)
                    {
                        RestoreFileFragment objRestoreFileFragment = ((RestoreFileFragment)fm.findFragmentByTag("RestoreFileFragment"));
                        // Only one restore may run. An existing RestoreFileFragment under this tag
                        // means one is already in flight, so nothing new is started.
                        if(objRestoreFileFragment == null)
                        {
                            m_strLoginId = loggedinIdentity.getEmailId().trim();
                            m_strPassword = app.mLastPasswordUsed;

                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending data to restore the gxk file");
                            // Uses the matched identity's email and the cached password. The last
                            // argument is false here, whereas onYes passes true.
                            RestoreFileFragment fragment = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath,false);
                            Bundle fragmentbundle = new Bundle();
                            fragmentbundle.putBoolean("isProgress", false);
                            fragment.setArguments(fragmentbundle);

                            // A caller may pass a "classname" extra. When it names
                            // ListViewTelnobexSecure, the progress text reads "Opening file...",
                            // otherwise "Obtaining email".
                            String classname = "";
                            try {
                                if (getIntent().getStringExtra("classname") != null) {
                                    classname = getIntent().getStringExtra("classname");

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String sMessage = "";
                            if (classname.equalsIgnoreCase("ListViewTelnobexSecure"))
                            {
                                sMessage = "Opening file...";
                            } else
                            {
                                sMessage = "Obtaining email";
                            }
                            fnShowProgressLayout(true,false,null,sMessage);
                            fm.beginTransaction().add(fragment, "RestoreFileFragment").commitAllowingStateLoss();
                        }
                    }
                    else
                    {
                        // No signed-in identity is a recipient, so the error layout with its back
                        // button replaces the form.
                        fnShowProgressLayout(false,true,null,"file is not secured for " + app.mLoggedInUserName);
                    }
                }


            }
        }catch(Exception e)
        {
            // Any failure, such as a load error or an empty document list, is only logged and
            // leaves the current layout on screen.
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }




    }

    /**
     * Builds the screen behind a full-screen loader, restores the remembered login mode, and asks
     * for storage and contacts permissions. It finishes by syncing server time in the background.
     * The file itself is handled later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            setTitle(R.string.authentication);
            setContentView(R.layout.activity_authentication_view_new);
            vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            // Starts on the loader so the form does not flash before onResume decides whether the
            // file can be restored without a sign-in.
            fnShowProgressLayout(true,false,null,null);
            cloader = (ThreeDotsLoader) findViewById(R.id.ploader);

            // Must be set before isFingerPrintScanner runs, because KSecure is built from this
            // static context there.
            mContext = getApplicationContext();
            LoggerTelnobex.fnInitialize(this);

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": On create AuthenticationView");

            mAutoCompleteEmailID = (AutoCompleteTextView) findViewById(R.id.new_email);
            mButtonNext = (Button) findViewById(R.id.nextButton);
            mButtonChange = (ImageButton) findViewById(R.id.changeButton);
            textViewFingerPrint = (TextView) findViewById(R.id.fp_message);
            // Blink effect for the fingerprint hint: alpha 0 to 1 over 1000 ms after a 20 ms
            // offset, reversing and repeating forever until clearAnimation is called.
            anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000); //You can manage the blinking time with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);
            LoggerTelnobex.fnInitialize(mContext);
            fingerPrintMethods = new FingerPrintMethods();
            vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            if(fingerPrintMethods==null)
                fingerPrintMethods = new FingerPrintMethods();
            // Needs textViewFingerPrint, anim and fingerPrintMethods already assigned, since it
            // touches all three and may start listening for a finger at once.
            isFingerPrintScanner();


            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            mTracker = application.getDefaultTracker();
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Launched Telnobex login page");
            objToggle = (Switch) findViewById(R.id.authswitch);
            findViewById(R.id.btnActionBack).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    fnErrorActionBack();
                }
            });
            TextView mainText = (TextView) findViewById(R.id.textViewMessage);
            // Any change to the message text while the form is hidden is turned into the error
            // layout. For example, a callback that writes an error while the loader is showing
            // switches the screen to that message with a back button.
            mainText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable str) {
                    if (findViewById(R.id.scrollView).getVisibility() != View.VISIBLE) {
                        fnShowProgressLayout(false,true,null,str.toString());
                    }
                }
            });

            Intent intent = getIntent();
            // The "ShowEmailWriter" extra defaults to 0 when the intent lacks it.
            m_nMode_type = intent.getIntExtra("ShowEmailWriter",0);
            mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.email);


            // Caches the application object in the field, which fnSetupContactAdapter and
            // showBlockMessage read later. The email comes from TelnobexApp when it has a
            // non-empty last login id, otherwise from the last user stored in the local database.
            app = ((TelnobexApp)this.getApplicationContext());
            if(app.mLastLoginId == null || app.mLastLoginId.length() <= 0)
            {

                TelnobexDataSource myDataSource = new TelnobexDataSource(this);
                myDataSource.open();
                mEmail = myDataSource.getLastLoggedInUser();
                myDataSource.close();
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got Last logged in user at this time");
            }
            else
            {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got valid password");
                mEmail = app.mLastLoginId;
            }
            mEditTextPassword = (EditText) findViewById(R.id.password);
            mEditTextPassword.setHint(R.string.TelnobexPassword);

            // The IME action bits are masked out so only the action counts. Pressing Done on the
            // password keyboard runs the same attemptLogin as the sign-in button.
            mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    switch(id & EditorInfo.IME_MASK_ACTION) {
                        case EditorInfo.IME_ACTION_DONE:
                            attemptLogin();
                            return true;
                    }
                    return false;
                }
            });

            // With a known email the cursor goes straight to the password box.
            if(mEmail.length() > 0)
                mEditTextPassword.requestFocus();

            mLoginFormView = findViewById(R.id.login_form);
            findViewById(R.id.imageButtonSignIn).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            attemptLogin();
                        }
                    });

            boolean bStoragePerm = false;
            boolean bContactPerm = false;

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                bStoragePerm = true;
            }

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                    == PackageManager.PERMISSION_GRANTED) {
                bContactPerm = true;
            }

            // With both permissions missing, one request under code 1 covers both and the
            // follow-up work runs in onRequestPermissionsResult. Otherwise each missing permission
            // is requested under its own code, and the granted one runs its work right away.
            if (!bStoragePerm && !bContactPerm) {
                    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};
                    ActivityCompat.requestPermissions(this, perms, 1);
            } else {
                if (!bStoragePerm) {
                    {
                        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        ActivityCompat.requestPermissions(this, perms, REQUEST_CODE_FOR_STORAGE_PERMISSIONS);
                    }
                } else {
                    fnRunStoragePermissionCode();
                }


                    if (!bContactPerm) {
                        {
                            String[] perms = {Manifest.permission.READ_CONTACTS};
                            ActivityCompat.requestPermissions(this, perms, REQUEST_CODE_FOR_CONTACTS_PERMISSIONS);

                        }
                    } else {
                        fnSetupContactAdapter();
                    }
                }


            mButtonNext.setVisibility(View.VISIBLE);
            // A non-empty "authid" means an earlier email lookup succeeded. The stored "authmode"
            // then rebuilds the second stage: -1 selects email/password, 1 selects ADLogin and 2
            // selects OKTA. Any other value leaves the first stage showing.
            sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
            int nLoginType = sharedPreferences.getInt("authmode", 0);
            String authid = sharedPreferences.getString("authid", "");
			if(authid != null && authid !="") {
				if (objToggle.isChecked() && isFingerprintSupports) {
					textViewFingerPrint.setVisibility(View.VISIBLE);
					textViewFingerPrint.setAnimation(anim);
				}

				mAutoCompleteEmailID.setEnabled(false);
				mAutoCompleteEmailID.setBackgroundResource(0);
				mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int margin = convertPixelsToDp(20, this);
				int marginTopBottom = convertPixelsToDp(5, this);
				lp.setMargins(margin, marginTopBottom, margin, marginTopBottom);
				lp.weight = (float) 0.80;
				LinearLayout ll = (LinearLayout) findViewById(R.id.startLayout);
				int topMargin = convertPixelsToDp(0, this);
				String mUserId = sharedPreferences.getString("authUserId", "");
				switch (nLoginType) {
					case -1:
						setUIForTelnobexLogin(authid, authid);
						break;
					case 1:
						setUIForADLogin(mUserId, authid);
						break;
					case 2:
						setUIForOctaLogin(mUserId, authid);
						break;
				}
			}
            // Runs after the mode-specific setup, which also writes the email field, so mEmail is
            // what ends up displayed.
            mAutoCompleteEmailID.setText(mEmail);

            // After recreation the email field keeps the enabled state it had, so a finished first
            // stage stays locked.
            if(savedInstanceState != null)
            {
                Boolean temp = savedInstanceState.getBoolean("EmailState");
                mAutoCompleteEmailID.setEnabled(temp);
                if (!temp) {
                    mAutoCompleteEmailID.setBackgroundResource(0);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    int margin = convertPixelsToDp(20, this);
                    int marginTopBottom = convertPixelsToDp(5, this);
                    lp.setMargins(margin, marginTopBottom, margin, marginTopBottom);
                    lp.weight = (float) 0.80;
                    LinearLayout ll = (LinearLayout) findViewById(R.id.startLayout);
                    int topMargin = convertPixelsToDp(0, this);
                }
            }

            // to set device local datetime
            {
                // Records device time before the server-time task starts, because that task
                // measures how long has passed since this moment.
                TelnobexApp.m_DeviceLocalTime = Calendar.getInstance().getTime();

            }

            // Create and execute the background task.
            GetServerTimeTask bt = new GetServerTimeTask();

            // executeOnExecutor puts the task on the thread pool. Plain execute() runs AsyncTasks
            // one after another from Honeycomb on, so it could wait behind unrelated tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                bt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else {
                bt.execute();
            }
        }
        catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * Re-evaluates fingerprint support and, when everything is available, starts a new listening
     * session. Each call creates a new key, cipher and FingerprintHandler, which is why error and
     * failure callbacks call it again to re-arm.
     */
    private void isFingerPrintScanner() {
        objToggle = (Switch) findViewById(R.id.authswitch);

        // FingerprintManager exists only from API 23. Older devices hide the toggle and hint.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (!fingerprintManager.isHardwareDetected()) {//Fingerprint scanner not detected in device
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Mobile does not support fingerprint");
                objToggle.setVisibility(View.GONE);
                isFingerprintSupports=false;
                isFingerprintSupports = false;
                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setVisibility(View.GONE);
                textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));

            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                // User hasn't enrolled any fingerprints to authenticate with
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": No fingerprints detected. need to enroll one");
                objToggle.setVisibility(View.GONE);
                isFingerprintSupports=false;
                // user need to enroll the fingerprint else we cant show a option to enable fingerprint login
                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setVisibility(View.GONE);
                textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
            }
            else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setVisibility(View.GONE);
                textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));

                // Requests USE_FINGERPRINT under request code 1. The hint stays hidden until a
                // later call finds the permission granted.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.USE_FINGERPRINT},1);

            } else {
                //Everything is there to scan fingerprint
                isFingerprintSupports=true;
                objToggle = (Switch) findViewById(R.id.authswitch);
                // The cipher must initialise against the generated key before it can be wrapped in
                // a CryptoObject. When cipherInit fails, no listening starts and the hint is
                // hidden.
                fingerPrintMethods.generateKey();
                if (fingerPrintMethods.cipherInit()) {
                    FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(fingerPrintMethods.getCipher());
                    FingerprintHandler helper = new FingerprintHandler(this);
                    helper.startAuth(fingerprintManager, cryptoObject);

                    sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                    boolean isctxchecked = sharedPreferences.getBoolean("toggle", false);
                    KSecure kSecure = new KSecure(mContext);

                    // Values are stored as Base64 text of KSecure.AESEncrypt output by the
                    // onSuccess callbacks, so each is Base64-decoded and then decrypted back to
                    // plain text.
                    String strEncrypteduserid = sharedPreferences.getString("lastlogin", "");
                    String strlastlogin = new String(kSecure.AESDecrypt(Base64.decode(strEncrypteduserid), "REPLACE_WITH_KEY"));
                    strEncrypteduserid = sharedPreferences.getString("userid", "");
                    String strEncryptedpwd = sharedPreferences.getString("pwd", "");
                    String struid = new String(kSecure.AESDecrypt(Base64.decode(strEncrypteduserid), "REPLACE_WITH_KEY"));
                    String strpwd = new String(kSecure.AESDecrypt(Base64.decode(strEncryptedpwd), "REPLACE_WITH_KEY"));

                    // The hint appears only when the toggle is saved on, both stored values are
                    // non-empty, and the last successful login matches the stored user. With
                    // stored user "u1" but last login "u2" the hint stays hidden.
                    if (isctxchecked) {
                        if (!struid.isEmpty() && !strpwd.isEmpty() && strlastlogin.equals(struid)) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Showing dialog for fingerprint auth");
                            objToggle.setChecked(true);
                            // Cancels a running lockout countdown so its ticks do not overwrite
                            // the hint about to be shown.
                            if (timertick != null) {
                                timertick.cancel();
                                timertick = null;
                            }
                            textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                            textViewFingerPrint.setVisibility(View.VISIBLE);
                            textViewFingerPrint.setAnimation(anim);
                        } else {
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setVisibility(View.GONE);
                            textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": cannot show fingerprint dialog.");
                        }
                    } else {
                        textViewFingerPrint.clearAnimation();
                        textViewFingerPrint.setVisibility(View.GONE);
                        textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                    }
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fingerprint cipherInit returning false");
                    textViewFingerPrint.clearAnimation();
                    textViewFingerPrint.setVisibility(View.GONE);
                    textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                }

            }
        } else {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": not a marshmallow phone.");
            objToggle.setVisibility(View.GONE);
            textViewFingerPrint.clearAnimation();
            textViewFingerPrint.setVisibility(View.GONE);
            textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
        }
    }

    /**
     * Receives the outcome of one fingerprint session and either re-arms scanning, shows a lockout
     * message, or feeds the stored credentials into the normal sign-in path.
     */
    @TargetApi(23)
    class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

        private CancellationSignal cancellationSignal;
        private Context appContext;

        public FingerprintHandler(Context context) {
            appContext = context;
        }

        public CancellationSignal getCancellationSignal() {
            return cancellationSignal;
        }


        /**
         * A new CancellationSignal is created on every start. Without the permission it returns
         * before authenticating, so no callback will ever arrive.
         */
        public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
            cancellationSignal = new CancellationSignal();
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Flags are 0, and with a null Handler the framework delivers callbacks on the main
            // thread, which lets them touch views directly.
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }

        /**
         * Handles errors that end the session. A temporary lockout shows a countdown and re-arms
         * afterwards, the permanent code shows the message only, and other errors leave the hint
         * as it is.
         */
        @Override
        public void onAuthenticationError(int errMsgId, final CharSequence errString) {

            // m_objDialog is dismissed only when both it and mAlertDialog are showing.
            if((mAlertDialog != null && mAlertDialog.isShowing()) && (m_objDialog != null && m_objDialog.isShowing()))
                m_objDialog.dismiss();
            // Temporary lockout: a 30000 ms countdown ticking every 1000 ms keeps the red error
            // text in place, then onFinish builds a new FingerPrintMethods and calls
            // isFingerPrintScanner to listen again.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                timertick = new CountDownTimer(30000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        try {
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setText(Html.fromHtml("<font color=\"#ff0000\">" + String.valueOf(errString)+ "</font>"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    public void onFinish() {
                        try {
                            if (timertick != null) {
                                timertick.cancel();

                            }
                            fingerPrintMethods = new FingerPrintMethods();
                            isFingerPrintScanner();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            else if (errMsgId == 9) { // permanent lockout
                if (timertick != null) {
                    timertick.cancel();
                    timertick = null;
                }
                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setText(Html.fromHtml("<font color=\"#ff0000\">" + errString + "</font>"));

            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {


        }

        /**
         * A finger that did not match: the user gets a toast and a 100 ms vibration, and scanning
         * restarts with new key material because the session ended.
         */
        @Override
        public void onAuthenticationFailed() {

            Toast.makeText(getApplicationContext(), "Authentication failed, Please try again", Toast.LENGTH_LONG).show();
            vibrator.vibrate(100);
            fingerPrintMethods = new FingerPrintMethods();
            isFingerPrintScanner();

        }

        /**
         * Decrypts the stored user id and password from the current identity's fingerprint file
         * and, if present, signs in by filling the form and clicking the sign-in button.
         */
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fingerprint authentication succeeded");
            sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);

            String strEncrypteduserid = sharedPreferences.getString("userid", "");
            String strEncryptedpwd = sharedPreferences.getString("pwd", "");
            KSecure kSecure = new KSecure(mContext);
            String struid=new String(kSecure.AESDecrypt(Base64.decode(strEncrypteduserid),"REPLACE_WITH_KEY"));
            // Treated as not configured only when both values are blank after trimming. If just
            // one is blank the code still fills the form and tries to sign in.
            String strpwd=new String(kSecure.AESDecrypt(Base64.decode(strEncryptedpwd),"REPLACE_WITH_KEY"));

            // No credentials remembered for fingerprint login
            if (struid.trim().length() == 0 && strpwd.trim().length() == 0) {

                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setText(null);
                textViewFingerPrint.setVisibility(View.GONE);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fingerprint not yet configured with telnobex, can't login using fingerprint");
                Toast.makeText(getApplicationContext(), "Fingerprint not yet configured with Telnobex", Toast.LENGTH_SHORT).show();
                vibrator.vibrate(100);
                if(fingerPrintMethods==null)
                    fingerPrintMethods = new FingerPrintMethods();
                isFingerPrintScanner();
            } else {
                // Fills only the user field and the password. The email field was already set by
                // the mode setup, and performClick runs attemptLogin through the sign-in button's
                // listener, so validation and the mode switch apply as usual.
                if(mAlertDialog!=null)
                    mAlertDialog.dismiss();
                mAutoCompleteTextView.setText(struid);
                mEditTextPassword.setText(strpwd);
                findViewById(R.id.imageButtonSignIn).performClick();
            }
        }
    }//end of class

    /**
     * Multiplies by the display density and truncates toward zero. With density 2.0, 20 gives 40
     * and 5 gives 10; with density 1.5, 5 gives 7.
     */
    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px * metrics.density;
        return (int) dp;
    }

    /**
     * Cache directory path given to RestoreFileFragment as its working base and to EmailReader as
     * "BasePath". It is saved and restored with the instance state.
     */
    String strBasePath;
    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Records an analytics hit and then validates. If fingerprint is supported but the toggle
        // is off, it asks once whether to enable it. Both answers continue to
        // fnAttemptLoginDialogConfirm; only the toggle differs, and that decides whether the
        // success callbacks keep credentials.
        Vibrator v = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        long pattern[] = {0, 100, 300, 100};

        TextView mainText = (TextView) findViewById(R.id.textViewMessage);
        mainText.setText(null);

        // Track Event for any button click
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("buttonpress")
                .setLabel("Authenticate")
                .build());
        // Local dispatch period of 1 makes the analytics library send queued hits every second.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);

        // Reset errors.
        mAutoCompleteTextView.setError(null);
        mEditTextPassword.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mAutoCompleteEmailID.getText().toString();
        mPassword = mEditTextPassword.getText().toString();
        mUserName = mAutoCompleteTextView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Checks run in order, and only the first failure is flagged. With user "  " and password
        // "x", the second branch marks the user field because whitespace-only counts as blank.
        if (TextUtils.isEmpty(mPassword) && TextUtils.isEmpty(mUserName)) {
            mAutoCompleteTextView.setError(getString(R.string.error_field_required));
            focusView = mAutoCompleteTextView;
            cancel = true;
        } else if (TextUtils.isEmpty(mUserName) || mUserName.trim().length() == 0) {
            mAutoCompleteTextView.setError(getString(R.string.error_field_required));
            focusView = mAutoCompleteTextView;
            cancel = true;
        }

        else if (TextUtils.isEmpty(mPassword)) {
            mEditTextPassword.setError(getString(R.string.error_field_required));
            focusView = mEditTextPassword;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            v.vibrate(100);
        } else if(objToggle.isChecked()==false && isFingerprintSupports){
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

        } else {
            fnAttemptLoginDialogConfirm();
        }
    }

    /**
     * Second half of sign-in. It needs network access, then starts the worker fragment for the
     * stored login mode, passing the values captured by attemptLogin.
     */
    private void fnAttemptLoginDialogConfirm(){
        TextView mainText = (TextView) findViewById(R.id.textViewMessage);
        Vibrator v = (Vibrator)this.getSystemService(Context.VIBRATOR_SERVICE);
        long pattern[] = {0, 100, 300, 100};

        // Without a connection nothing is started; the phone only vibrates in the pattern below.
        boolean bNetworkAvailable = NetworkConnection.getConnection(this, false);
        if(bNetworkAvailable == true)
        {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Attempting to perform user login for " + mEmail);
            FragmentManager fm = getFragmentManager();
            sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
            int nLoginType = sharedPreferences.getInt("authmode", 0);
            // Reads the mode fresh from "auth" preferences. A missing value gives 0, which matches
            // no case, so nothing happens.
            switch (nLoginType){
                case -1:
                    if(mEmail.equalsIgnoreCase(mUserName)) {
                        // Any fragment found under "task" is dropped from this local variable, so
                        // a new AuthinticationEmailWriterFragment is always added.
                        AuthinticationEmailWriterFragment authenticateEmailWriterFragment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");
                        if (authenticateEmailWriterFragment != null) {
                            authenticateEmailWriterFragment = null;
                        }
                        if (authenticateEmailWriterFragment == null) {
                            try {
                                authenticateEmailWriterFragment = new AuthinticationEmailWriterFragment(mEmail, mPassword);
                                fm.beginTransaction().add(authenticateEmailWriterFragment, "task").commitAllowingStateLoss();
                                InputMethodManager inputManager = (InputMethodManager)
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(
                                        getCurrentFocus().getWindowToken(),
                                        0
                                );
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else{
                        mainText.setVisibility(View.VISIBLE);
                        mainText.setText("Make sure email id, username and password are correct.");
                        mEditTextPassword.setText("");

                    }
                    break;
                case 1:
                    // AD and OKTA sign-ins each run one at a time. An existing fragment under the
                    // tag means a request is pending, and a second tap does nothing.
                    ADLoginFragment adLoginFragment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
                    if(adLoginFragment == null) {
                        try {
                            adLoginFragment = new ADLoginFragment(mEmail,mUserName, mPassword);
                            fm.beginTransaction().add(adLoginFragment, "ADTask").commitAllowingStateLoss();
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);

                            inputManager.hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(),
                                    0
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    OKTALoginFragment oktaLoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
                    if(oktaLoginFragment == null) {
                        try {
                            oktaLoginFragment = new OKTALoginFragment(mEmail,mUserName, mPassword);
                            fm.beginTransaction().add(oktaLoginFragment, "OKTATask").commitAllowingStateLoss();
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(),
                                    0
                            );
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

            }
        }
        else
        {
            // Pattern {0,100,300,100}: start at once, vibrate 100 ms, pause 300 ms, vibrate 100
            // ms. The -1 stops it from repeating.
            v.vibrate(pattern, -1);

        }
    }

    /**
     * Runs on every return to the screen. It watches connectivity, keeps the cleanup service alive
     * and re-arms fingerprint scanning, and only on the first pass clears the cache and opens the
     * incoming file.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered here and unregistered in onPause, so connectivity messages are shown only
        // while the screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mConnReceiver, intentFilter);
        boolean isServiceRunning = false;
        try {
            ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

            // Scans running services by class name and starts deleteRestoredFilesAppExit only when
            // it is not already running.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit".equals(service.service.getClassName())) {
                    isServiceRunning = true;

                }
            }
            if (isServiceRunning == false) {
                Intent i = new Intent(getBaseContext(), deleteRestoredFilesAppExit.class);
                this.startService(i);
            }
        } catch (Exception e) {
            LoggerTelnobex.fnLogException("deleteRestoredFilesAppExit: Exception ", e);
            e.printStackTrace();
        }
        if(fingerPrintMethods==null)
            fingerPrintMethods = new FingerPrintMethods();
        isFingerPrintScanner();

        try
        {

            // Set before the work starts and saved as "StartedDownloading", so rotation or a later
            // resume does not clear the cache and import the file a second time.
            if(bStartedDownloadingGxkFile == false)
            {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Not yet started downloading file");
                bStartedDownloadingGxkFile = true;
                fnClearCache();
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Cleared cache");
                Intent content_intent = getIntent();
                Uri fileUri = content_intent.getData();

                // A missing data URI falls back to the path remembered in TelnobexApp, and a new
                // URI is stored there so onSuccess can check its extension after sign-in.
                if(fileUri == null)
                {
                    fileUri = app.filePath;
                }
                else
                {
                    app.filePath = fileUri;
                }

                // A "ViewDownloadedFile" extra overrides the URI with a local path. Parsed without
                // a scheme, it takes the direct-load branch of importData.
                if (content_intent.getExtras() != null) {
                    String filePath = content_intent.getExtras().getString("ViewDownloadedFile");
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file != null) {
                            fileUri = Uri.parse(file.toString());
                        }
                    }
                }

                // The choice rests only on the URI text ending in ".pdf", case-sensitively. PDFs
                // are copied and handed to SecureSign; everything else is imported as gxk.
                if (fileUri.toString().endsWith(".pdf")) {
                    SaveFile();
                } else {
                    importData(fileUri);
                }

            }
		}
		catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
	}

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught here.
     */
    @Override
	protected void onPause()
	{
		super.onPause();
		try
		{
			if(mConnReceiver != null)
					unregisterReceiver(mConnReceiver);
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Switches among three layouts: the loader with optional title and message, the login form, or
     * an error message with a back button. In error mode bIsVisible and strTitle are ignored.
     */
    private void fnShowProgressLayout(boolean bIsVisible, boolean isError, String strTitle, String strMessage)
    {
        ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView);
        LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.bottomLayout);
        TextView txtTitle = (TextView)findViewById(R.id.tvTitle);
        TextView txtMessage = (TextView) findViewById(R.id.tvMessage);
        cloader = (ThreeDotsLoader) findViewById(R.id.ploader);
        RelativeLayout pLayout = (RelativeLayout)findViewById(R.id.playout);
        Button btnActionBack = (Button)findViewById(R.id.btnActionBack);

        // For example, (true,false,null,"Obtaining email") shows the loader with that text and no
        // title, while (false,false,null,null) brings back the form and stops the loader.
        if(isError == false)
        {
            if(bIsVisible == true)
            {
                scrollView.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                pLayout.setVisibility(View.VISIBLE);
                btnActionBack.setVisibility(View.GONE);

                cloader.setVisibility(View.VISIBLE);
                cloader.startLoading();

                if(strTitle != null)
                {
                    txtTitle.setText(strTitle);
                    txtTitle.setVisibility(View.VISIBLE);
                }
                else
                {
                    txtTitle.setText(null);
                    txtTitle.setVisibility(View.GONE);
                }

                if(strMessage != null)
                {
                    txtMessage.setText(strMessage);
                    txtMessage.setVisibility(View.VISIBLE);
                }
                else
                {
                    txtMessage.setText(null);
                    txtMessage.setVisibility(View.GONE);
                }
            }
            else
            {
                cloader.stopLoading();
                cloader.setVisibility(View.GONE);
                btnActionBack.setVisibility(View.GONE);
                txtTitle.setVisibility(View.GONE);
                txtMessage.setVisibility(View.GONE);
                pLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // Error mode, as in (false,true,null,"Secondary password required"): the form and
            // loader are hidden, the message shows, and btnActionBack leads to fnErrorActionBack.
            scrollView.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            cloader.stopLoading();
            cloader.setVisibility(View.GONE);
            txtTitle.setVisibility(View.GONE);
            pLayout.setVisibility(View.VISIBLE);
            txtMessage.setVisibility(View.VISIBLE);

            txtMessage.setText(strMessage);
            btnActionBack.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides where the error back button goes. With no cached password and a client login
     * timeout, it returns to the form. Otherwise it leaves, first opening Telnobex when
     * isClearTask is true, which it is by default. It needs app.mCurrentSelectedIdentity to be
     * set.
     */
    private void fnErrorActionBack()
    {
        TelnobexApp app = (TelnobexApp)this.getApplicationContext();
        KIdentity oSelectedIdentity = app.mCurrentSelectedIdentity;
        String strPassword = app.fnGetLastPasswordUsed();
        int nLoginTimeOutOnClient = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();
        // For example, an empty cached password with a timeout of 15 goes back to the form, while
        // an empty password with a timeout of 0 finishes the activity.
        if(strPassword.length() <= 0 && nLoginTimeOutOnClient != 0)
        {
            fnShowProgressLayout(false,false,null,null);
        }
        else
        {
            boolean bIsClearTask = getIntent().getBooleanExtra("isClearTask",true);
            if(bIsClearTask == true)
            {
                Intent intentTwoStep = new Intent(this, Telnobex.class);
                intentTwoStep.putExtra("ShowEmailWriter", 0);
                startActivity(intentTwoStep);
            }
            finish();
        }
    }

    /**
     * Every connectivity broadcast re-checks the status and shows or hides the offline bar.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			showNetworkConnectionMessage();
		}
	};

    private void showNetworkConnectionMessage() {

        // Status 0 from NetworkConnection counts as offline and gets a yellow bar that stays until
        // dismissed. A new Snackbar is built on each offline broadcast, and only the latest is
        // kept for dismissal.
        if (NetworkConnection.getConnectivityStatus(this) == 0)
        {
            RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.parentLayout);
            snackbar = Snackbar
                    .make(mRelativeLayout, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);

            TextView tv = (TextView)snackbar.getView().findViewById(android.support.design.R.id.snackbar_text);
            tv.setTextColor(getResources().getColor(R.color.yellow_msg));
            tv.setGravity(Gravity.CENTER);
            tv.setCompoundDrawablesWithIntrinsicBounds( 0, R.drawable.ic_no_connection, 0, 0);

            snackbar.show();

        }
        else
        {
            if(snackbar != null)
            {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Reads the display name from the first row of the content query, or returns null when the
     * provider gives no such column. It moves to the first row without checking whether any row
     * exists.
     */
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

    /**
     * Copies a PDF delivered by a VIEW intent into the app's files directory, records its path in
     * TelnobexApp and hands it to SecureSign, then closes this screen. Other actions do nothing.
     */
    private void SaveFile(){
        try {
            Intent content_intent = getIntent();
            String action = content_intent.getAction();
            ContentResolver resolver;
            String iname = null;

            // Content URIs take their name from the provider's display name, and file URIs from
            // the last path segment. Either name then goes through fnGetPathInDir before the copy.
            if (action.compareTo(Intent.ACTION_VIEW) == 0) {
                String scheme = content_intent.getScheme();
                resolver = getContentResolver();

                if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
                    Uri uri = content_intent.getData();
                    iname = getContentName(resolver, uri);
                    Log.v("tag", "Content intent detected: " + action + " : "
                            + content_intent.getDataString() + " : "
                            + content_intent.getType() + " : " + iname);
                    InputStream input = resolver.openInputStream(uri);
                    // Only the final name component is kept, and a name that resolves outside the
                    // files directory makes the copy throw into the catch below.
                    iname = fnGetPathInDir(getFilesDir(), iname);
                    InputStreamToFile(input, iname);

                } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
                    Uri uri = content_intent.getData();
                    iname = uri.getLastPathSegment();
                    Log.v("tag", "File intent detected: " + action + " : "
                            + content_intent.getDataString() + " : "
                            + content_intent.getType() + " : " + iname);
                    InputStream input = resolver.openInputStream(uri);
                    iname = fnGetPathInDir(getFilesDir(), iname);
                    InputStreamToFile(input, iname);

                }
                // Stores the local copy's path so later checks see the ".pdf" suffix, then passes
                // the same path to SecureSign under "filePath".
                TelnobexApp.filePath = Uri.parse(iname);
                Intent intentPDF = new Intent(this,
                        SecureSign.class);
                intentPDF.putExtra("filePath", iname);
                this.startActivity(intentPDF);
                this.finish();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Builds an absolute path for name inside dir. It throws IOException when the canonical result
     * does not lie strictly below dir.
     */
    private String fnGetPathInDir(File dir, String name) throws IOException {
        // getName drops any directory parts: "../../x.pdf" becomes dir/x.pdf. A null name becomes
        // the file name "null" through String.valueOf.
        File file = new File(dir, new File(String.valueOf(name)).getName());
        // Compares canonical paths with a trailing separator. A name of ".." resolves to dir's
        // parent, which fails the check and throws.
        if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Failures are logged under the
     * SecureSignViewPort tag and are not reported to the caller.
     */
    private void InputStreamToFile(InputStream in, String name) {

        try {

            FileOutputStream fout = new FileOutputStream(new File(name));

            byte[] b = new byte[1024];
            int noOfBytes = 0;

            while ((noOfBytes = in.read(b)) != -1) {
                fout.write(b, 0, noOfBytes);
            }

            fout.close();

        } catch (Exception e) {
            Log.e("SecureSignViewPort",
                    "InputStreamToFile exception: " + e.getMessage());
        }
    }


    /**
     * Lockout countdown started in onAuthenticationError. isFingerPrintScanner cancels and clears
     * it before showing the hint.
     */
    CountDownTimer timertick;
    /**
     * Holds the password string, not a view. In email/password mode it is the typed password; in
     * AD and OKTA modes it is the result string from the login fragment. fnStartDecryption reads
     * it.
     */
    String editTextPassword = "";

    /**
     * Login id and password handed to RestoreFileFragment. They are saved in the instance state
     * and reused by onYes and onNo when the restore restarts.
     */
    private String m_strLoginId;
    private String m_strPassword;
    public ProgressDialog m_progressDialog = null;
    Dialog d = null;

    /**
     * Dialog that onAuthenticationError dismisses.
     */
    Dialog m_objDialog = null;

    /**
     * Local path of the loaded gxk file that every RestoreFileFragment and EmailReader receive. It
     * is saved as "GxkFilePath".
     */
    String m_strFilePath = "";
    /**
     * Saves the form text, the email field's enabled state and the restore inputs. The keys must
     * match those read in onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {

            super.onSaveInstanceState(savedInstanceState);

            EditText editText = (EditText) findViewById(R.id.new_email);

            CharSequence LoginIDText = editText.getText();

            savedInstanceState.putCharSequence("savedLoginIdText", LoginIDText);


            savedInstanceState.putBoolean("EmailState",mAutoCompleteEmailID.isEnabled());
            savedInstanceState.putCharSequence("SavedPassword", editTextPassword);

            savedInstanceState.putString("LoginId", m_strLoginId);
            savedInstanceState.putString("Password", m_strPassword);

            savedInstanceState.putString("GxkFilePath", m_strFilePath);
            savedInstanceState.putString("BasePath", strBasePath);

            TextView mainText = (TextView) findViewById(R.id.textViewMessage);
            savedInstanceState.putCharSequence("Result", mainText.getText());

            // Recipient list, first-import guard and document type are saved so that onResume does
            // not repeat the import after rotation.
            savedInstanceState.putStringArray("LoginIds",m_arrLoginId);
            savedInstanceState.putBoolean("StartedDownloading", bStartedDownloadingGxkFile);
            savedInstanceState.putInt("GxkFiletype",nGxkType);
        }catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }


    /**
     * Restores the values saved in onSaveInstanceState and shows the saved message text. When the
     * email field was locked, it restores the disabled look and the fingerprint hint.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        try{
            EditText editText = (EditText) findViewById(R.id.new_email);
            CharSequence SavedText = savedInstanceState.getCharSequence("savedLoginIdText");
            editText.setText(SavedText);

            EditText editTextPassword = (EditText) findViewById(R.id.password);
            // Fills the password box from the editTextPassword field rather than from the
            // "SavedPassword" bundle entry.
            editTextPassword.setText(this.editTextPassword);

            m_strLoginId = savedInstanceState.getString("LoginId");
            m_strPassword = savedInstanceState.getString("Password");

            strBasePath = savedInstanceState.getString("BasePath");

            TextView result = (TextView) findViewById(R.id.textViewMessage);
            result.setVisibility(View.VISIBLE);
            result.setText(savedInstanceState.getCharSequence("Result"));

            m_strFilePath = savedInstanceState.getString("GxkFilePath");
            m_arrLoginId = savedInstanceState.getStringArray("LoginIds");
            bStartedDownloadingGxkFile = savedInstanceState.getBoolean("StartedDownloading");
            nGxkType = savedInstanceState.getInt("GxkFiletype");


            Boolean temp = savedInstanceState.getBoolean("EmailState");
            mAutoCompleteEmailID.setEnabled(temp);

            if (!temp) {
                if(objToggle.isChecked() && isFingerprintSupports) {
                    textViewFingerPrint.setVisibility(View.VISIBLE);
                    textViewFingerPrint.setAnimation(anim);
                }

                mAutoCompleteEmailID.setBackgroundResource(0);
                mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin= convertPixelsToDp(20,this);
                int marginTopBottom= convertPixelsToDp(5,this);
                lp.setMargins(margin,marginTopBottom,margin,marginTopBottom);
                lp.weight = (float) 0.80;
                LinearLayout ll = (LinearLayout) findViewById(R.id.startLayout);
                int topMargin= convertPixelsToDp(0,this);

            }
        }catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }


    }

    /**
     * Failure from AuthinticationEmailWriterFragment: shows the text, clears the password, re-arms
     * fingerprint and calls app.fnReset.
     */
    @Override
    public void onErrorOccured(String strResult) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error result: " + strResult);
        TextView mainText = (TextView) findViewById(R.id.textViewMessage);
        mainText.setVisibility(View.VISIBLE);
        mainText.setText(strResult);
        mEditTextPassword.setText("");
        if(fingerPrintMethods==null)
            fingerPrintMethods = new FingerPrintMethods();
        isFingerPrintScanner();

        // Looks up the tag "AuthinticationEmailWriterFragment", closes that fragment's progress
        // dialog if it is showing, and removes the fragment.
        FragmentManager fm = getFragmentManager();
        AuthinticationEmailWriterFragment taskFragment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("AuthinticationEmailWriterFragment");

        if (taskFragment != null) {
            if(taskFragment.m_progressDialog != null && taskFragment.m_progressDialog.isShowing() == true)
            {
                taskFragment.m_progressDialog.dismiss();
                taskFragment.m_progressDialog = null;
            }

            fm.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
        }
        TelnobexApp app = (TelnobexApp) getApplicationContext();
        app.fnReset();
    }

    /**
     * AD failure: removes the AD fragment. The not-configured message reruns the email lookup with
     * a new NewLoginFragment; any other message is shown, the password is cleared and the app
     * state is reset.
     */
    @Override
    public void onErrorOccuredAD(String strResult) {

        FragmentManager fm = getFragmentManager();
        ADLoginFragment taskFragment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
        if(fingerPrintMethods==null)
            fingerPrintMethods = new FingerPrintMethods();
        isFingerPrintScanner();

        if (taskFragment != null) {
            if(taskFragment.m_progressDialog != null && taskFragment.m_progressDialog.isShowing() == true)
            {
                taskFragment.m_progressDialog.dismiss();
                taskFragment.m_progressDialog = null;
            }
            fm.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
        }

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error result: " + strResult);
        // The comparison ignores case, but the whole message must match exactly for the lookup to
        // rerun.
        if(strResult.equalsIgnoreCase("LDAP not configured in the hybrid appliance")){
            NewLoginFragment newtaskFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            if (newtaskFragment == null) {
                String temp=mAutoCompleteEmailID.getText().toString();
                newtaskFragment = new NewLoginFragment(temp,mContext);
                fm.beginTransaction().add(newtaskFragment, "newLogintask").commitAllowingStateLoss();
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        0
                );
            }

        }
        else{
            TextView mainText = (TextView) findViewById(R.id.textViewMessage);
            mainText.setVisibility(View.VISIBLE);
            mainText.setText(strResult);
            mEditTextPassword.setText("");
            TelnobexApp app = (TelnobexApp) getApplicationContext();
            app.fnReset();
        }
    }
    /**
     * Used when the mobile-access flag in KSecure is off. It resets the app state and shows a
     * dialog that cannot be cancelled; its OK button does nothing else, so the user stays on this
     * screen.
     */
    private void showBlockMessage()
    {
        app.fnReset();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lbl_dBlockMobileAccessTitle))
                .setMessage(getString(R.string.lbl_dBlockMobileAccessMessage))
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setIcon(R.drawable.ic_launcher).setCancelable(false)
                .show();
        return;
    }

    /**
     * AD sign-in succeeded. It updates the fingerprint credentials, removes all login-stage
     * fragments, and starts AuthinticationEmailWriterFragment with strResult as the password. The
     * mobile-access flag is checked first.
     */
    @Override
    public void onSuccessAD(String username, String strResult) {

        Log.d("Callback", "In Success Callback");
        app = (TelnobexApp) getApplicationContext();
        // When KSecure.bAllowAccessMobileDevices is false, nothing is stored or started and only
        // the block dialog appears.
        if(KSecure.bAllowAccessMobileDevices == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Writes to the per-identity file chosen by setUIForADLogin. Credentials are kept
                // only on API 23 or later, where fingerprint login exists.
                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                KSecure kSecure = new KSecure(mContext);
                String strEncryptedpwd = "";
                if (mPassword != "" && mPassword != null) {
                    // Encoded with org.kobjects Base64 and read back with com.amazonaws Base64 in
                    // isFingerPrintScanner, so both must keep to standard Base64 for the round
                    // trip to work.
                    strEncryptedpwd = new String(org.kobjects.base64.Base64.encode(kSecure.AESEncrypt(mPassword.getBytes(), "REPLACE_WITH_KEY")));
                }
                String strEncrypteduserid = "";
                if (username != null && username != "") {
                    strEncrypteduserid = new String(org.kobjects.base64.Base64.encode(kSecure.AESEncrypt(username.getBytes(), "REPLACE_WITH_KEY")));
                }
                // The toggle, set directly or through the prompt in attemptLogin, decides whether
                // credentials are kept or blanked. The user id here is the name returned by the AD
                // callback.
                if (objToggle.isChecked() == true) {
                    editor.putBoolean("toggle", true);
                    editor.putString("userid", strEncrypteduserid);
                    editor.putString("pwd", strEncryptedpwd);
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
                // "lastlogin" is written whether or not the toggle is on, and isFingerPrintScanner
                // compares it with the stored user id before offering the fingerprint hint.
                editor.putString("lastlogin", strEncrypteduserid);
                editor.commit();
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Not a marshmallow phone. so cannot remember anything for fingerprint");
            }

            // All three login-stage fragments are removed so that a later onNext or attemptLogin
            // does not find a stale tag.
            FragmentManager fm = getFragmentManager();
            NewLoginFragment newLoginFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            ADLoginFragment adLoginFragment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
            OKTALoginFragment oktaLoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
            if (oktaLoginFragment != null) {
                fm.beginTransaction().remove(oktaLoginFragment).commitAllowingStateLoss();
            }
            if (adLoginFragment != null) {
                fm.beginTransaction().remove(adLoginFragment).commitAllowingStateLoss();
            }
            if (newLoginFragment != null) {
                fm.beginTransaction().remove(newLoginFragment).commitAllowingStateLoss();
            }
            // The AD result, not the typed password, becomes the password for the email writer
            // and, through editTextPassword, for the later restore.
            editTextPassword = strResult;
            AuthinticationEmailWriterFragment taskFragment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("AuthinticationEmailWriterFragment");
            // Saves the AD user name so that the next launch fills the user field through
            // setUIForADLogin.
            sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("authUserId", username);
            editor.commit();
            if (taskFragment == null) {
                taskFragment = new AuthinticationEmailWriterFragment(mEmail, strResult);
                fm.beginTransaction().add(taskFragment, "AuthinticationEmailWriterFragment").commitAllowingStateLoss();
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        0
                );

            }
        }
        else
        {
            showBlockMessage();
        }
    }

    /**
     * OKTA failure: removes the fragment and clears the password. The not-configured message
     * reruns the email lookup; any other message is shown and the app state is reset.
     */
    @Override
    public void onErrorOccuredOKTA(String strResult) {

        FragmentManager fm = getFragmentManager();
        OKTALoginFragment taskFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
        if(fingerPrintMethods==null)
            fingerPrintMethods = new FingerPrintMethods();
        isFingerPrintScanner();

        if (taskFragment != null) {
            if(taskFragment.m_progressDialog != null && taskFragment.m_progressDialog.isShowing() == true)
            {
                taskFragment.m_progressDialog.dismiss();
                taskFragment.m_progressDialog = null;
            }
            fm.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
        }
        mEditTextPassword.setText("");
        // Here too the message must match exactly, ignoring case, for the lookup to rerun.
        if(strResult.equalsIgnoreCase("Okta not configured in the hybrid appliance")){
            NewLoginFragment newtaskFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            if (newtaskFragment == null) {
                String temp=mAutoCompleteEmailID.getText().toString();
                newtaskFragment = new NewLoginFragment(temp,mContext);
                fm.beginTransaction().add(newtaskFragment, "newLogintask").commitAllowingStateLoss();
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        0
                );
            }
        }
        else{
            TextView mainText = (TextView) findViewById(R.id.textViewMessage);
            mainText.setVisibility(View.VISIBLE);
            mainText.setText(strResult);
            TelnobexApp app = (TelnobexApp) getApplicationContext();
            app.fnReset();
        }
    }

    /**
     * OKTA counterpart of onSuccessAD. The one difference is that "authUserId" comes from the
     * trimmed user field instead of the callback's user name.
     */
    @Override
    public void onSuccessOKTA(String username, String strResult) {
        app = (TelnobexApp) getApplicationContext();
        if(KSecure.bAllowAccessMobileDevices == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                KSecure kSecure = new KSecure(mContext);
                String strEncryptedpwd = "";
                if (mPassword != "" && mPassword != null) {
                    strEncryptedpwd = new String(org.kobjects.base64.Base64.encode(kSecure.AESEncrypt(mPassword.getBytes(), "REPLACE_WITH_KEY")));
                }
                String strEncrypteduserid = "";
                if (username != null && username != "") {
                    strEncrypteduserid = new String(org.kobjects.base64.Base64.encode(kSecure.AESEncrypt(username.getBytes(), "REPLACE_WITH_KEY")));
                }
                if (objToggle.isChecked() == true) {
                    editor.putBoolean("toggle", true);
                    editor.putString("userid", strEncrypteduserid);
                    editor.putString("pwd", strEncryptedpwd);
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
                editor.putString("lastlogin", strEncrypteduserid);
                editor.commit();
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Not a marshmallow phone. so cannot remember anything for fingerprint");
            }

            // Saving the user name before the fragments are removed means the next launch can fill
            // it in through setUIForOctaLogin.
            sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("authUserId", mAutoCompleteTextView.getText().toString().trim());
            editor.commit();
            FragmentManager fm = getFragmentManager();
            NewLoginFragment newLoginFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            ADLoginFragment adLoginFragment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
            OKTALoginFragment oktaLoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
            if (oktaLoginFragment != null) {
                fm.beginTransaction().remove(oktaLoginFragment).commitAllowingStateLoss();
            }
            if (adLoginFragment != null) {
                fm.beginTransaction().remove(adLoginFragment).commitAllowingStateLoss();
            }
            if (newLoginFragment != null) {
                fm.beginTransaction().remove(newLoginFragment).commitAllowingStateLoss();
            }
            // The result string becomes the restore password, as in the AD path.
            editTextPassword = strResult;
            AuthinticationEmailWriterFragment taskFragment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("AuthinticationEmailWriterFragment");

            if (taskFragment == null) {
                taskFragment = new AuthinticationEmailWriterFragment(mEmail, strResult);
                fm.beginTransaction().add(taskFragment, "AuthinticationEmailWriterFragment").commitAllowingStateLoss();
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(),
                        0
                );

            }
        }
        else{
            showBlockMessage();
        }
    }

    /**
     * Cached application object, assigned in onCreate and again in the success callbacks.
     */
    TelnobexApp app = null;
    /**
     * AuthinticationEmailWriterFragment succeeded. The typed user field is stored as the
     * fingerprint user, the writer fragment is removed, and the file is then opened: PDFs go to
     * SaveFile, gxk files to fnStartDecryption.
     */
    @Override
    public void onSuccess(String strResult) {
        app = (TelnobexApp)this.getApplicationContext();
        if(KSecure.bAllowAccessMobileDevices == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                KSecure kSecure = new KSecure(mContext);
                String strEncryptedpwd = "";
                if (mPassword != "" && mPassword != null) {
                    strEncryptedpwd = new String(org.kobjects.base64.Base64.encode(kSecure.AESEncrypt(mPassword.getBytes(), "REPLACE_WITH_KEY")));
                }
                String strEncrypteduserid = "";
                String usertemp = mAutoCompleteTextView.getText().toString().trim();
                if (usertemp != null && usertemp != "") {
                    strEncrypteduserid = new String(org.kobjects.base64.Base64.encode(kSecure.AESEncrypt(usertemp.getBytes(), "REPLACE_WITH_KEY")));
                }
                if (objToggle.isChecked() == true) {
                    editor.putBoolean("toggle", true);
                    editor.putString("userid", strEncrypteduserid);
                    editor.putString("pwd", strEncryptedpwd);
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
                editor.putString("lastlogin", strEncrypteduserid);
                editor.commit();
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Not a marshmallow phone. so cannot remember anything for fingerprint");
            }

            try {
                // Sets RestoreFileFragment's static weakup flag to 1 before any restore starts.
                RestoreFileFragment.weakup = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Success result: " + strResult);
            FragmentManager fm = getFragmentManager();
            AuthinticationEmailWriterFragment taskFragment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("AuthinticationEmailWriterFragment");
            if (taskFragment != null) {
                fm.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
            }

            // Only email/password mode copies the typed password into editTextPassword here; AD
            // and OKTA already stored their result strings in their own callbacks.
            sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
            int nLoginType = sharedPreferences.getInt("authmode", 0);
            switch (nLoginType) {
                case -1:
                    editTextPassword = mPassword;
                    break;
                case 1:
                    break;
                case 2:
                    break;

            }
            // Uses the path remembered by onResume or SaveFile. If that is null, the exception
            // below handles it.
            try {
                if (TelnobexApp.filePath.toString().endsWith(".pdf")) {
                    SaveFile();
                } else {
                    fnStartDecryption();
                }
            } catch (Exception e) {
                // On failure the screen stays when there is no cached password and a client
                // timeout is set; otherwise it closes.
                e.printStackTrace();
                TelnobexApp app = (TelnobexApp)this.getApplicationContext();
                String strPassword = app.fnGetLastPasswordUsed();
                int nLoginTimeOutOnClient = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();
                if(strPassword.length() <= 0 && nLoginTimeOutOnClient != 0) {

                } else
                {
                    finish();
                }
            }
        }
        else
        {
            showBlockMessage();
        }
    }

    /**
     * Request code that onActivityResult checks; a RESULT_OK answer for it closes this screen.
     */
    int SEND_EMAIL = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Check which request we're responding to
        if (requestCode == SEND_EMAIL) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }

    }

    /**
     * Deletes dir and everything under it, depth first. For dir/a/b.txt it deletes b.txt, then a,
     * then dir. It stops at the first failure and returns false, leaving the remaining entries in
     * place.
     */
    Boolean fnDeleteDir(File dir) {

        Boolean bResult = false;

        try
        {
            // A plain file skips the loop and is deleted directly by the delete below.
            if(dir != null && dir.isDirectory() == true) {
                String[] children = dir.list();
                if(children != null) {
                    for (int i = 0; i < children.length; i++) {
                        boolean success = fnDeleteDir(new File(dir, children[i]));
                        if (!success) {
                            bResult = false;
                            return bResult;
                        }
                    }
                }
            }

            // The directory is now empty so delete it
            bResult = dir.delete();
        }
        catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }

        return bResult;
    }

    /**
     * Empties the cache directory at the top level. Directories are removed recursively, and every
     * file is deleted except telnobex.dat.
     */
    void fnClearCache()
    {
        try {
            File dir = this.getCacheDir();

            String[] children = dir.list();
            if (children != null) {
                int nNoOfFiles = children.length;
                for (int i = 0; i < nNoOfFiles; i++) {
                    File file = new File(dir, children[i]);
                    if (file != null && file.isDirectory() == true) {
                        fnDeleteDir(file);
                    } else {
                        // The comparison ignores case, so "TELNOBEX.DAT" is kept as well.
                        if (children[i].equalsIgnoreCase("telnobex.dat") == true) {
                            // keep the data file
                        } else {
                            file.delete();
                        }
                    }
                }
            }
        }catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * Starts a restore after a form sign-in, using the email field as login id and
     * editTextPassword as password. It clears the password box first and shows a prompt when
     * either value is empty.
     */
    public void fnStartDecryption() {
        try {

            EditText btnSelectLoginID = (EditText) findViewById(R.id.new_email);

            m_strLoginId = btnSelectLoginID.getText().toString();

            m_strPassword = editTextPassword;
            mEditTextPassword.setText("");
            TextView result = (TextView) findViewById(R.id.textViewMessage);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditTextPassword.getWindowToken(), 0);
            // Both values must be non-empty. A blank login id or an empty password shows "Please
            // Provide Login ID and Password." and starts nothing.
            if (!m_strLoginId.equals("")) {
                if (m_strPassword.length() != 0) {
                    result.setText("");

                    TelnobexApp app = (TelnobexApp)this.getApplicationContext();
                    // Resets the app state before the restore begins; no new fragment is added
                    // while one under the tag is still running.
                    app.fnReset();

                    FragmentManager fm = getFragmentManager();
                    RestoreFileFragment taskFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                    if (taskFragment == null) {
                        taskFragment = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath,false);
                        fm.beginTransaction().add(taskFragment, "RestoreFileFragment").commitAllowingStateLoss();
                    }
                } else {
                    result.setText("Please Provide Login ID and Password.");
                    result.setVisibility(View.VISIBLE);
                }
            } else {
                result.setText("Please Provide Login ID and Password.");
                result.setVisibility(View.VISIBLE);
            }
        }catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * Opens registration and closes this screen, so returning from registration does not come back
     * here.
     */
    public void onRegisterNew(View view) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Selected to register new to Telnobex");
        Intent intentRegistration = new Intent(this, SignUpEmailIdActivity.class);
        this.startActivity(intentRegistration);
        finish();


    }

    /**
     * Permission request codes: 1 for storage and contacts together, 2 for contacts alone, 3 for
     * storage alone.
     */
    private final int REQUEST_CODE_FOR_BOTH_PERMISSIONS = 1;
    private final int REQUEST_CODE_FOR_CONTACTS_PERMISSIONS = 2;
    private final int REQUEST_CODE_FOR_STORAGE_PERMISSIONS = 3;
    /**
     * Back acts only while the form is showing. During the loader or the error layout, the error
     * layout's back button is the way out.
     */
    @Override
    public void onBackPressed() {
        if (snackbar != null) {
            snackbar.dismiss();
        }

        // With a non-empty message visible, back closes the screen at once; otherwise it asks for
        // confirmation.
        if(findViewById(R.id.scrollView).getVisibility() == View.VISIBLE) {
            TextView mainText = (TextView) findViewById(R.id.textViewMessage);
            if (mainText.getVisibility() == View.VISIBLE && mainText.getText().toString().trim().length() > 0) {
                finish();
            } else {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Exit")
                    .setMessage("Are you sure you want to exit?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TelnobexApp app = (TelnobexApp)getApplicationContext();
                            app.fnReset();
                            try {
                                // Yes resets the app state and removes the task on API 21 or
                                // later; older versions finish the task's activities and end the
                                // process. No re-checks the network, because the offline bar was
                                // dismissed above.
                                if(Build.VERSION.SDK_INT >= 21){
                                    finishAndRemoveTask();
                                } else {
                                    finishAffinity();
                                    System.exit(0);
                                }
                            } catch (Exception e){
                                System.exit(0);
                                e.printStackTrace();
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

            }
        }
    }


    /**
     * Opens About on top of this screen without finishing it.
     */
    public void onClickAbout(View view) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Clicked About");
        Intent intentAbout = new Intent(this, About.class);
        this.startActivity(intentAbout);
    }

    /**
     * Stretches a dialog to full width with height fitted to content. It copies the current window
     * attributes first so other settings survive, and it is called after show().
     */
    public static void doKeepDialog(Dialog dialog){
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * ErrorStorage closes the screen when its dialog is dismissed; WarningContacts only informs.
     */
    private enum PermissionErrorType {
        ErrorStorage,
        WarningContacts
    }
    /**
     * Results arrive in the order the permissions were requested, and a cancelled request gives
     * empty arrays, which fall into the denial paths.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Index 0 is storage and index 1 is contacts. If storage is denied the storage error
            // shows and the contacts result is not looked at.
            case REQUEST_CODE_FOR_BOTH_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    fnRunStoragePermissionCode();
                    // User allowed the Storage permissions
                    if (grantResults.length > 1
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        fnSetupContactAdapter();
                        // User allowed to show contact list in dropdown
                    }
                    else {
                        showErrorDialog(PermissionErrorType.WarningContacts);
                    }

                } else {
                    showErrorDialog(PermissionErrorType.ErrorStorage);

                }
                break;
            }
            // Contacts alone: a grant fills the suggestion list; a denial only warns.
            case REQUEST_CODE_FOR_CONTACTS_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fnSetupContactAdapter();
                    // User allowed to show contact list in dropdown

                }
                else {
                    showErrorDialog(PermissionErrorType.WarningContacts);
                }
                break;
            }
            // Storage alone: a grant runs the storage work; a denial shows the error that closes
            // the screen.
            case REQUEST_CODE_FOR_STORAGE_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fnRunStoragePermissionCode();
                }
                else {
                    showErrorDialog(PermissionErrorType.ErrorStorage);
                }
                break;
            }
            }

        }

    /**
     * Work that needs storage access: it deletes the TelnobexLogFiles folder on external storage
     * and then starts LoadSavedGSSFilesService.
     */
    private void fnRunStoragePermissionCode()
    {
        // Deleting the log files we created earlier
        File dir = new File(Environment.getExternalStorageDirectory() + "/TelnobexLogFiles");

        // Deletes each entry, then the folder. The folder delete returns false if any entry could
        // not be removed.
        if (dir.exists()&&dir.isDirectory()) {
            String[] files = dir.list();
            for (String file: files) {
                File curFile = new File(dir, file);
                curFile.delete();
            }
            dir.delete();
        }

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Starting upload service to check saved GSS files if any");

        Intent uploadSavedGSSFiles = new Intent(this, LoadSavedGSSFilesService.class);
        startService(uploadSavedGSSFiles);
    }
    /**
     * Puts TelnobexApp's email contacts behind the user field as a drop-down. app must already be
     * assigned, which onCreate does before requesting permissions. Errors are printed and the
     * field works without suggestions.
     */
    private void fnSetupContactAdapter()
    {
        try {
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, app.mListEmailContacts);
            mAutoCompleteTextView.setAdapter(adapter);
            // Threshold 1 shows suggestions after the first typed character.
            mAutoCompleteTextView.setThreshold(1);

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Shows the permission-denial dialog, whose settings button opens this app's system details
     * page so the user can grant the permission there.
     */
    private void showErrorDialog(PermissionErrorType err) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.layout_permission_denial_error);

        TextView textViewContent = (TextView) dialog.findViewById(R.id.text_permission);
        switch (err)
        {
            // The storage variant cannot be dismissed by touching outside. Any dismissal,
            // including through the settings button, finishes the activity.
            case ErrorStorage: {
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                });
                dialog.setTitle("Permission required");
                textViewContent.setText(getResources().getString(R.string.error_no_storage_perm));
                break;
            }
            // The contacts variant keeps the default dismissal behaviour and leaves the screen
            // open.
            case WarningContacts:
            {
                dialog.setTitle("Warning");
                textViewContent.setText(getResources().getString(R.string.error_no_contacts_perm));
                break;
            }
        }

        dialog.show();
        AuthenticationView.doKeepDialog(dialog);
        View btn_settings = dialog.findViewById(R.id.button_settings);
        // Dismisses the dialog before opening settings, so for the storage variant the screen also
        // finishes.
        btn_settings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package",AuthenticationView.this.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
    }

    /**
     * Opens TwoStepActivity on top of this screen.
     */
    public void fnShowTwoStepPage(View view) {
        Intent intentTwoStep = new Intent(this, TwoStepActivity.class);
        this.startActivity(intentTwoStep);
    }


    /**
     * First stage of sign-in. It locks the email field, shows the loader, validates the address,
     * then clears the stored mode and asks NewLoginFragment to look it up; the answer arrives in
     * onNewLoginSuccess or onNewLoginErrorOccured.
     */
    public void onNext(View view) {
        try {

            // The trimmed text is written back, so later reads such as NewLoginFragment's input
            // see no surrounding spaces.
            mAutoCompleteEmailID.setText(mAutoCompleteEmailID.getText().toString().trim());
            mAutoCompleteEmailID.setEnabled(false);

            ((Button) findViewById(R.id.nextButton)).setEnabled(false);
            ((TextView) findViewById(R.id.textViewMessage)).setText(null);
            ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(0);
            ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(view.getHeight());
            ThreeDotsLoader process = (ThreeDotsLoader) findViewById(R.id.process);
            process.setVisibility(View.VISIBLE);
            process.startLoading();
            Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
            long[] pattern = {0, 100, 1000};
            // Reset errors.
            boolean cancel = false;
            mAutoCompleteEmailID.setError(null);
            // Store values at the time of the login attempt.
            String email = mAutoCompleteEmailID.getText().toString();
            View focusView = null;
            // Both checks run. For an empty entry the validity message replaces the required
            // message, because isValidEmail also fails. "user@host" fails only the second check
            // and the phone vibrates.
            if (TextUtils.isEmpty(email) || email.trim().length() == 0) {
                mAutoCompleteEmailID.setError(getString(R.string.error_field_required));
                focusView = mAutoCompleteEmailID;
                cancel = true;
            }
            if (isValidEmail(email) == false) {
                mAutoCompleteEmailID.setError("Please enter valid email id");
                focusView = mAutoCompleteEmailID;
                cancel = true;
                v.vibrate(100);
            }
            // The hint follows the toggle and fingerprint support whether or not validation
            // passed.
            if(objToggle.isChecked() && isFingerprintSupports) {
                textViewFingerPrint.setVisibility(View.VISIBLE);
                textViewFingerPrint.setAnimation(anim);
            } else {
                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setVisibility(View.GONE);
            }
            // On failure the field, button, sign-up view and layout position are restored and the
            // loader stops.
            if (cancel) {
                // There was an error; don't attempt login and restore the form.
                mAutoCompleteEmailID.setEnabled(true);
                ((Button) findViewById(R.id.nextButton)).setEnabled(true);
                ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
                process.stopLoading();
                process.setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1);
                ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0);
            } else {
                // Online, the stored mode is erased before the lookup, so a failed lookup leaves
                // no stale mode for the next launch.
                boolean bNetworkAvailable = NetworkConnection.getConnection(this, false);
                if (bNetworkAvailable == true) {
                    sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("authmode");
                    editor.remove("authid");
                    editor.remove("authUserId");
                    editor.commit();
                    String email_id = mAutoCompleteEmailID.getText().toString();
                    FragmentManager fm = getFragmentManager();
                    // The result of the lookup is overwritten, so every tap adds a new
                    // NewLoginFragment.
                    NewLoginFragment newtaskFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
                    newtaskFragment = new NewLoginFragment(email_id ,mContext);
                    fm.beginTransaction().add(newtaskFragment, "newLogintask").commitAllowingStateLoss();
                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            getCurrentFocus().getWindowToken(),
                            0
                    );
                } else {
                    // Offline pattern {0,100,1000}: vibrate 100 ms at once, then a 1000 ms pause,
                    // without repeating.
                    v.vibrate(pattern, -1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Goes back from the second stage to the email stage: hides the mode controls, erases the
     * stored mode and unlocks the email field with its editable look.
     */
    public void onChange(View view) {
        HideOtherUIComponent();
        // Removing all three keys means the next onCreate finds no "authid" and starts at the
        // email stage.
        sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("authmode");
        editor.remove("authid");
        editor.remove("authUserId");
        editor.commit();
        mAutoCompleteEmailID.requestFocus();
        mButtonChange.setVisibility(View.GONE);
        mButtonNext.setVisibility(View.VISIBLE);
        mAutoCompleteEmailID.setEnabled(true);
        textViewFingerPrint.clearAnimation();
        textViewFingerPrint.setVisibility(View.GONE);
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, 0, 0);
        LinearLayout myll=(LinearLayout)findViewById(R.id.startLayout);
        myll.setOrientation(LinearLayout.VERTICAL);

        mAutoCompleteEmailID.setBackgroundResource(R.drawable.edittext_style);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin= convertPixelsToDp(20,this);
        int marginTopBottom= convertPixelsToDp(5,this);
        lp.setMargins(margin,marginTopBottom,margin,marginTopBottom);
        return;
    }

    /**
     * Email lookup failed: shows the message, unlocks the first stage, stops the loader, removes
     * the lookup fragment and resets the app state.
     */
    @Override
    public void onNewLoginErrorOccured(String strResult) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error result: " + strResult);
        TextView mainText = (TextView) findViewById(R.id.textViewMessage);
        mainText.setVisibility(View.VISIBLE);
        mainText.setText(strResult);
        mAutoCompleteEmailID.setEnabled(true);
        ((Button) findViewById(R.id.nextButton)).setEnabled(true);
        ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
        ThreeDotsLoader process = (ThreeDotsLoader) findViewById(R.id.process);
        process.stopLoading();
        process.setVisibility(View.GONE);
        mEditTextPassword.setText("");
        // Clearing the name means fingerprint reads and writes point at the file with the empty
        // name until a mode is set again.
        sharedPreferences_FINGERPRINT="";
        FragmentManager fm = getFragmentManager();
        NewLoginFragment taskFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");

        if (taskFragment != null) {
            fm.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
        }
        TelnobexApp app = (TelnobexApp) getApplicationContext();
        app.fnReset();
        ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1);
        ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0);
    }

    private String sharedPreferences_FINGERPRINT = "";
    /**
     * Email lookup succeeded. nResult picks the mode: 0 maps to stored mode -1, 1 to 1 and 2 to 2.
     * The matching second stage is built, the choice is stored in "auth" preferences, and the
     * login-stage fragments are removed.
     */
    @Override
    public void onNewLoginSuccess(int nResult, String mEmailId) {
        ((Button) findViewById(R.id.nextButton)).setEnabled(true);
        ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
        ThreeDotsLoader process = (ThreeDotsLoader) findViewById(R.id.process);
        process.stopLoading();
        process.setVisibility(View.GONE);
        HideOtherUIComponent();
        mButtonChange.setVisibility(View.VISIBLE);
        mAutoCompleteEmailID.setEnabled(false);
        mAutoCompleteEmailID.setBackgroundResource(0);
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled,0,0,0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin= convertPixelsToDp(20,this);
        int marginTopBottom= convertPixelsToDp(5,this);
        lp.setMargins(margin,marginTopBottom,margin,marginTopBottom);
        lp.weight = (float) 0.80;
        LinearLayout ll=(LinearLayout)findViewById(R.id.startLayout);
        int topMargin= convertPixelsToDp(0,this);
        try{
            FragmentManager fm = getFragmentManager();
            NewLoginFragment newtaskFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            ADLoginFragment adLoginFragment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
            OKTALoginFragment oktaLoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
            if (oktaLoginFragment != null) {
                fm.beginTransaction().remove(oktaLoginFragment).commitAllowingStateLoss();
            }
            if (adLoginFragment != null) {
                fm.beginTransaction().remove(adLoginFragment).commitAllowingStateLoss();
            }
            if (newtaskFragment != null) {
                fm.beginTransaction().remove(newtaskFragment).commitAllowingStateLoss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Stays empty, so AD and OKTA open with a blank user field that gets the focus and a blank
        // "authUserId".
        String mUserId = "";
        sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int authmode = sharedPreferences.getInt("authmode", 0);
        String authid = sharedPreferences.getString("authid", "");
        String authUserId = sharedPreferences.getString("authUserId", "");
        // The old keys are removed in the same editor as the new puts, so the commit below
        // replaces the stored mode in one write.
        editor.remove("authmode");
        editor.remove("authid");
        editor.remove("authUserId");
        switch(nResult){
            case 0:
                setUIForTelnobexLogin(mEmailId,mEmailId);
                editor.putInt("authmode", -1);
                editor.putString("authid", mEmailId);
                break;
            case 1:
                setUIForADLogin(mUserId,mEmailId);
                editor.putInt("authmode", 1);
                editor.putString("authid", mEmailId);
                editor.putString("authUserId", mUserId);

                break;
            case 2:
                setUIForOctaLogin(mUserId,mEmailId);
                editor.putInt("authmode", 2);
                editor.putString("authid", mEmailId);
                editor.putString("authUserId", mUserId);

                break;
            // Any other value shows an error and stores no mode, since the removals above still
            // commit.
            default:
                TextView mainText = (TextView) findViewById(R.id.textViewMessage);
                mainText.setVisibility(View.VISIBLE);
                mainText.setText("Unable to get the email authentication mode");
                mEditTextPassword.setText("");
                FragmentManager fm1 = getFragmentManager();
                NewLoginFragment taskFragment = (NewLoginFragment) fm1.findFragmentByTag("newLogintask");

                if (taskFragment != null) {
                    fm1.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
                }
                TelnobexApp app = (TelnobexApp) getApplicationContext();
                app.fnReset();
        }
        // Commits the removals and the new mode together; until then the other methods still read
        // the old values.
        editor.commit();
        mButtonNext.setVisibility(View.GONE);
        if(objToggle.isChecked() && isFingerprintSupports) {
            textViewFingerPrint.setVisibility(View.VISIBLE);
            textViewFingerPrint.setAnimation(anim);

        }
        ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1);
        ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0);

    }

    /**
     * Email/password stage: the user field is hidden but set to the email, so attemptLogin's blank
     * check passes and fnAttemptLoginDialogConfirm's equality check holds. The two-step button is
     * shown only in this mode.
     */
    private void setUIForTelnobexLogin(String userid,String id){
        objToggle = (Switch) findViewById(R.id.authswitch);
        mEditTextPassword = (EditText) findViewById(R.id.password);
        mButtonNext.setVisibility(View.GONE);
        mAutoCompleteEmailID.setText(id);
        mAutoCompleteTextView.setText(userid);
        sharedPreferences_FINGERPRINT=id+"_Telnobex";
        sharedPreferences= getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
        boolean isctxchecked = sharedPreferences.getBoolean("toggle",false);
        objToggle.setChecked(isctxchecked);
        fnSetupContactAdapter();
        ((ImageView)findViewById(R.id.imagelogo)).setImageResource(R.drawable.logo_horizontal_new);
        mButtonChange.setVisibility(View.VISIBLE);
        mAutoCompleteTextView.setVisibility(View.GONE);
        mEditTextPassword.setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonAuthenticateTwoStepPass).setVisibility(View.VISIBLE);
        // The user id decides where focus goes: a blank id focuses the user field, otherwise the
        // password.
        if(userid.equals("") || userid == null) {
            mAutoCompleteTextView.requestFocus();
        } else {
            mEditTextPassword.requestFocus();
        }
    }
    /**
     * AD stage: the user field is visible for the directory user name, and the fingerprint file
     * takes the "_AD" suffix.
     */
    private void setUIForADLogin(String userid, String id){
        mAutoCompleteTextView.setVisibility(View.VISIBLE);
        mAutoCompleteEmailID.setText(id);
        mAutoCompleteTextView.setText(userid);
        // Each mode keeps its own toggle and credentials, so the same email in AD and OKTA modes
        // uses two separate files.
        sharedPreferences_FINGERPRINT=id+"_AD";
        sharedPreferences= getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
        boolean isctxchecked = sharedPreferences.getBoolean("toggle",false);
        objToggle.setChecked(isctxchecked);
        fnSetupContactAdapter();
        ((ImageView)findViewById(R.id.imagelogo)).setImageResource(R.drawable.logo_horizontal_new_ad);
        mButtonNext.setVisibility(View.GONE);
        mButtonChange.setVisibility(View.VISIBLE);
        mEditTextPassword.setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
        if(userid.equals("") || userid == null) {
            mAutoCompleteTextView.requestFocus();
        } else {
            mEditTextPassword.requestFocus();
        }
    }
    /**
     * OKTA stage: like the AD stage, but with the "_OKTA" suffix and the OKTA logo.
     */
    private void setUIForOctaLogin(String userid, String id){

        mAutoCompleteTextView.setVisibility(View.VISIBLE);
        mAutoCompleteEmailID.setText(id);
        mAutoCompleteTextView.setText(userid);
        sharedPreferences_FINGERPRINT=id+"_OKTA";
        sharedPreferences= getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
        boolean isctxchecked = sharedPreferences.getBoolean("toggle",false);
        objToggle.setChecked(isctxchecked);
        ((ImageView)findViewById(R.id.imagelogo)).setImageResource(R.drawable.logo_horizontal_new_okta);
        fnSetupContactAdapter();
        mButtonNext.setVisibility(View.GONE);
        mButtonChange.setVisibility(View.VISIBLE);
        mEditTextPassword.setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);

        if(userid.equals("") || userid == null) {
            mAutoCompleteTextView.requestFocus();
        } else {
            mEditTextPassword.requestFocus();
        }
    }



    TextView textViewCancel;
    TextView textViewDialog;
    /**
     * Type of the first document in the loaded gxk. 1 selects the email-reading branch of
     * fnLoginSuccess and its own notification text.
     */
    int nGxkType;
    /**
     * Recipient email ids of the loaded gxk, in container order.
     */
    String[] m_arrLoginId = null;
    /**
     * Hides every second-stage control and the message, resets the logo and clears the fingerprint
     * file name, so a new mode starts clean.
     */
    private void HideOtherUIComponent(){
        mEditTextPassword = (EditText) findViewById(R.id.password);
        mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.email);
        mAutoCompleteTextView.setVisibility(View.GONE);
        // Fingerprint reads that follow use the file with the empty name until a setUIFor method
        // sets a real one.
        sharedPreferences_FINGERPRINT="";
        mButtonChange.setVisibility(View.GONE);
        mButtonNext.setVisibility(View.GONE);
        mEditTextPassword.setVisibility(View.GONE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.GONE);
        findViewById(R.id.buttonAuthenticateTwoStepPass).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.imagelogo)).setImageResource(R.drawable.logo_horizontal_new);
        findViewById(R.id.textViewMessage).setVisibility(View.GONE);
    }
    /**
     * First-import guard used by onResume and saved across recreation.
     */
    Boolean bStartedDownloadingGxkFile = false;
    /**
     * ResolveGxkFileFragment has copied a content URI to a local path. The file loads the same way
     * as a direct path; success without a cached password shows the form, and a load failure shows
     * GXK's error message.
     */
    @Override
    public void onGXKResolved(String strFilePath)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": onGXKResolved");

        try
        {
            FragmentManager fm = getFragmentManager();
            // Removes the finished resolver so a later importData can start a new one.
            ResolveGxkFileFragment downLoadFragment = ((ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK"));

            if (downLoadFragment != null) {
                fm.beginTransaction().remove(downLoadFragment).commitAllowingStateLoss();
            }
            m_strFilePath = strFilePath;
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Context: " + mContext);
            GXK myGXK = new GXK(mContext);
            myGXK.setAppDataPath(getApplicationInfo().dataDir);
            strBasePath = this.getCacheDir().getAbsolutePath();

            // 0 is the success value. Any other value takes the error branch, which reads
            // getErrorMessage.
            int nRetValue = myGXK.loadGXK(m_strFilePath);

            if (nRetValue == 0)
            {
                nGxkType = myGXK.getDocumentList().get(0).getFileType().getGxkType();
                int nSize = myGXK.getUserList().size();
                m_arrLoginId = new String[nSize];
                for(int i=0;i<nSize;i++)
                {
                    m_arrLoginId[i] = myGXK.getUserList().get(i).getEmailId();
                    reciepients = reciepients + m_arrLoginId[i]+ ", ";
                }
                // Opens the current fingerprint file into sp.
                sp = getSharedPreferences(sharedPreferences_FINGERPRINT,Context.MODE_PRIVATE);
                m_strSignature = myGXK.getSignature();

                TelnobexApp app2 = ((TelnobexApp)this.getApplicationContext());
                // Same quick-restore rule as importData: it needs a cached password and a
                // signed-in identity among the recipients; the first matching recipient in
                // container order wins.
                if(app2.fnGetLastPasswordUsed().length() > 0)
                {
                    boolean bFound = false;
                    KIdentity loggedinIdentity = null;
                    for(TelnobexUser user : myGXK.getUserList())
                    {
                        for (KIdentity identity : app2.mListUserLoggedInIdentities) {
                            if (identity.getEmailId().compareToIgnoreCase( user.getEmailId().trim()) == 0) {
                                bFound = true;
                                loggedinIdentity = identity;
                                app2.mCurrentSelectedIdentity = identity;
                                break;
                            }
                        }
                        if(bFound == true) break;
                    }
                    if(bFound == true)
                    {
                            RestoreFileFragment objRestoreFileFragment = ((RestoreFileFragment)fm.findFragmentByTag("RestoreFileFragment"));
                            if(objRestoreFileFragment == null)
                            {
                                m_strLoginId = loggedinIdentity.getEmailId().trim();
                                m_strPassword = app2.mLastPasswordUsed;

                                RestoreFileFragment fragment = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath, false);
                                Bundle fragmentbundle = new Bundle();
                                fragmentbundle.putBoolean("isProgress", false);
                                fragment.setArguments(fragmentbundle);

                                fnShowProgressLayout(true,false,null,"Obtaining email");
                                fm.beginTransaction().add(fragment, "RestoreFileFragment").commitAllowingStateLoss();
                            }
                    }
                    else
                    {
                        fnShowProgressLayout(false,true,null,"file is not secured for " + app2.mLoggedInUserName);
                    }
                }
                else
                {
                    // Without a cached password the email field is filled from the stored
                    // "authid", the loader gives way to the form, and fingerprint scanning is
                    // re-armed.
                    EditText btnSelectLoginID = (EditText) findViewById(R.id.new_email);
                    sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                    String authid = sharedPreferences.getString("authid", "");
                    btnSelectLoginID.setText(authid);
                    fnShowProgressLayout(false,false,null,null);

                    if(fingerPrintMethods==null)
                        fingerPrintMethods = new FingerPrintMethods();
                    isFingerPrintScanner();
                }
            }
            else
            {
                // The loader is replaced by the error layout showing GXK's message.
                String strError = myGXK.getErrorMessage();
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Failure in loading the gxk file- " + strError);
                ((TextView)findViewById(R.id.textViewMessage)).setText(strError);
                fnShowProgressLayout(false,true,null,strError);
            }
        }
        catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }
    /**
     * Nothing happens on this callback, so whatever layout is showing stays.
     */
    @Override
    public void onErrorWhileGXKDownload(String strResult) {

    }

    /**
     * No action on this callback.
     */
    @Override
    public void onOkay() {

    }

    /**
     * Document name reported by the last restore error. It forms the "name::login" record that
     * onYes writes.
     */
    public String m_strDocName = "";

    /**
     * The user agreed to notify the sender. It records "document::login" in Notification.txt when
     * that file already exists, then restarts the restore with the flag set to true, using the
     * saved login id, password and path.
     */
    @Override
    public void onYes() {
        try {
            // The record is written only if the file already exists; when it is missing, nothing
            // is written and the restore still restarts.
            File dir = new File(this.getApplicationInfo().dataDir, "Notification.txt");
            if(dir.exists())
            {
                if(fnIsFileContainString(dir,m_strDocName + "::" + m_strLoginId) == false)
                {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notify string is not contained in the file, hence we write it to the file");
                    FileWriter fw = new FileWriter(dir.getPath());
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(m_strDocName + "::" + m_strLoginId);
                    bw.write("\n");
                    bw.close();
                }
            }
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": User selected to notify the sender");
            // The restart needs a cached password. Without one the loader is never shown and the
            // current layout stays.
            TelnobexApp app1 = ((TelnobexApp) this.getApplicationContext());
            if (app1.fnGetLastPasswordUsed().length() > 0) {
                FragmentManager fragmentManager = getFragmentManager();
                RestoreFileFragment objRestoreFileFragment = ((RestoreFileFragment) fragmentManager.findFragmentByTag("RestoreFileFragment"));
                if (objRestoreFileFragment == null) {
                    RestoreFileFragment fragment = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath,true);
                    Bundle fragmentbundle = new Bundle();
                    fragmentbundle.putBoolean("isProgress", false);
                    fragment.setArguments(fragmentbundle);

                    fnShowProgressLayout(true,false,null,"Obtaining email");
                    fragmentManager.beginTransaction().add(fragment, "RestoreFileFragment").commitAllowingStateLoss();
                }
            }
        }
        catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * The user declined to notify. With a cached password the restore restarts through the
     * four-argument constructor; otherwise the form returns.
     */
    @Override
    public void onNo() {
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": User selected NOT to notify the sender");
            TelnobexApp app1 = ((TelnobexApp)this.getApplicationContext());
            if(app1.fnGetLastPasswordUsed().length() > 0)
            {
                FragmentManager fragmentManager = getFragmentManager();
                RestoreFileFragment objRestoreFileFragment = ((RestoreFileFragment) fragmentManager.findFragmentByTag("RestoreFileFragment"));
                if (objRestoreFileFragment == null) {
                    // This constructor takes no flag, unlike the calls in onYes and importData.
                    RestoreFileFragment fragment = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath);
                    Bundle fragmentbundle = new Bundle();
                    fragmentbundle.putBoolean("isProgress", false);
                    fragment.setArguments(fragmentbundle);

                    fnShowProgressLayout(true,false,null,"Canceling notification");
                    fragmentManager.beginTransaction().add(fragment, "RestoreFileFragment").commitAllowingStateLoss();
                }
            }
            else
            {
                fnShowProgressLayout(false,false,null,null);
            }
        }
        catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }

    /**
     * No action on this callback.
     */
    @Override
    public void onHideMessage() {

    }

    /**
     * RestoreFileFragment failed. The special result "NOTIFICATION_REQUIRED" leads to the notify
     * dialog or, if already recorded, straight to onYes; any other text is shown as an error.
     */
    @Override
    public void onErrorOccured(String strResult, String strDocName) {
        try
        {
            if(fingerPrintMethods==null)
                fingerPrintMethods = new FingerPrintMethods();
            isFingerPrintScanner();
            m_strDocName = strDocName;
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": The Error returned is:" + strResult);
            FragmentManager fm = getFragmentManager();
            RestoreFileFragment taskFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");

            if (taskFragment != null) {
                fm.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
            }


            // The match is exact and case-sensitive.
            if (strResult.equals("NOTIFICATION_REQUIRED")) {

                // A separate TelnobexApp instance is created only to call
                // fnCheckIfNotifiedStringExists with the application context, document name and
                // login id.
                TelnobexApp appMapping = new TelnobexApp();

                boolean bFoundMappingString = appMapping.fnCheckIfNotifiedStringExists(this.getApplicationContext(),
                        strDocName,
                        m_strLoginId
                );

                if (!bFoundMappingString) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notification does not exists in the file. Hence we show appropriate dialog message to notify the sender");
                    String strDialogMessage = getString(R.string.owner_request_notification);
                    // Type 1 documents use their own dialog text. The dialog's answers arrive in
                    // onYes and onNo.
                    if(nGxkType == 1)
                    {
                        strDialogMessage = getString(R.string.sender_req_notif_gxktype1);
                    }


                    MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(true, strDialogMessage);
                    dlgFragment.show(getFragmentManager(), "dialog");
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notification exists in the file, hence we open the mail directly without showing any message box");

                    // When already recorded, onYes runs after a short pause without asking the
                    // user.
                    CheckNotificationThread thread = new CheckNotificationThread();
                    thread.start();
                }
            } else {
                // Setting this text while the loader is up fires the watcher from onCreate, which
                // switches to the error layout.
                TextView result = (TextView) findViewById(R.id.textViewMessage);
                result.setVisibility(View.VISIBLE);
                result.setText(strResult);
            }
        }
        catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
        }
    }


    /**
     * Worker thread that waits and then runs onYes on the UI thread.
     */
    class CheckNotificationThread extends Thread {
        public void run() {
            try
            {
                // sleep is static, so it pauses this worker thread, for 500 ms, before posting to
                // the UI thread.
                this.sleep(500);
                // onYes updates views and fragments, so it has to run on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onYes();
                    }
                });
            }
            catch (Exception e)
            {
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
            }
        }
    }

    /**
     * Shows the error text; if the form is hidden, the watcher turns it into the error layout.
     */
    @Override
    public void onError(String strError) {

        TextView result = (TextView) findViewById(R.id.textViewMessage);
        result.setVisibility(View.VISIBLE);
        result.setText(strError);
    }

    /**
     * Checks the secondary password. It Base64-decodes the wrapped key, decrypts it with the
     * entered password, and continues to fnLoginSuccess only when the result equals the expected
     * key.
     */
    @Override
    public void onSecPwdOK(String strSecPwd, String strResult, String mMessage, String strSSKey, String strKey) {
        fnShowProgressLayout(true,false,null,"Obtaining email");
        try {
            KSecure kSecure = new KSecure(mContext);
            // The secondary password must decrypt the wrapped key back to the expected key
            String strDecryptedKey = new String(kSecure.AESDecrypt(android.util.Base64.decode(strSSKey, android.util.Base64.DEFAULT), strSecPwd));
            // A wrong password gives a different string or makes decryption throw; both paths show
            // the same toast and the error layout.
            if (strDecryptedKey.equals(strKey)) {
                fnLoginSuccess(strResult);
            } else {
                Toast.makeText(mContext, "wrong pwd", Toast.LENGTH_SHORT).show();
                fnShowProgressLayout(false,true,null,"Invalid secondary Password");
            }
        } catch (Exception e) {
            // Decode or decrypt failures count as a wrong password.
            Toast.makeText(mContext, "wrong pwd", Toast.LENGTH_SHORT).show();
            fnShowProgressLayout(false,true,null,"Invalid secondary Password");
        }
    }

    /**
     * Leaves the error layout up, so only its back button leads away.
     */
    @Override
    public void onSecPwdCancel() {
        fnShowProgressLayout(false,true,null,"Secondary password required");
    }

    /**
     * Recipient list text built by onGXKResolved.
     */
    String reciepients="";
    /**
     * gxk id received from the last successful restore.
     */
    String gxkidForAudit = "";
    public String m_strSignature = "";
    private SharedPreferences sp;
    /**
     * RestoreFileFragment succeeded. It remembers and persists the last login id, removes the
     * fragment, then exits on a rejection, asks for a secondary password when a wrapped key is
     * present, or opens the content.
     */
    @Override
    public void onSuccess(String strResult, String strSPP, String strSS_SymKey, String strSymKey, String gxkID) {
        if(KSecure.bAllowAccessMobileDevices == true) {
            try {
                this.gxkidForAudit = gxkID;
                TelnobexApp app = ((TelnobexApp) this.getApplicationContext());
                // Only a missing last login id is replaced; an existing one is kept and written to
                // the database again.
                if (app.mLastLoginId == null) {
                    app.mLastLoginId = m_strLoginId;

                }

                // Database or identity failures are logged and do not stop the content from
                // opening.
                try {
                    TelnobexDataSource myDataSource = new TelnobexDataSource(this);
                    myDataSource.open();
                    myDataSource.setLastLoggedInUserId(app.mLastLoginId);
                    app.mLoggedInUserName = app.mObjGxk.getCurrentIdentity().getUsername();

                    myDataSource.close();
                } catch (Exception e) {
                    LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
                }



                FragmentManager fm = getFragmentManager();
                RestoreFileFragment taskFragment = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                if (taskFragment != null) {
                    fm.beginTransaction().remove(taskFragment).commitAllowingStateLoss();
                }
                // "REJECTION_NOTIFIED" ignores case, leaves the screen and returns to Telnobex
                // when isClearTask is true, which is the default.
                if (strResult.equalsIgnoreCase("REJECTION_NOTIFIED")) {
                    boolean bIsClearTask = getIntent().getBooleanExtra("isClearTask", true);
                    if (bIsClearTask == true) {
                        Intent intentTwoStep = new Intent(this, Telnobex.class);
                        intentTwoStep.putExtra("ShowEmailWriter", 0);
                        this.startActivity(intentTwoStep);
                    }
                    finish();
                } else {
                    // A null or empty wrapped key means no secondary password is needed.
                    if (strSS_SymKey == null || strSS_SymKey.isEmpty() == true) {
                        fnLoginSuccess(strResult);
                    } else {
                        // The dialog receives the path, wrapped key and expected key under
                        // "emlpath", "sskey" and "key" and hands them back to onSecPwdOK. It uses
                        // the support FragmentManager, unlike the headless workers.
                        Bundle bundle = new Bundle();
                        bundle.putString("SPP", strSPP);
                        bundle.putString("emlpath", strResult);
                        bundle.putString("sskey", strSS_SymKey);
                        bundle.putString("key", strSymKey);

                        fnShowProgressLayout(false,true,null,"Secondary password required");
                        SecondaryPwdFragment secPwd = new SecondaryPwdFragment();
                        secPwd.setArguments(bundle);
                        secPwd.show(getSupportFragmentManager(), "");
                    }
                }
            } catch (Exception e) {
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
            }
        }
        else
        {
            showBlockMessage();
        }
    }
    /**
     * Opens restored content. Type 1 is parsed as an email and passed to EmailReader after an
     * access check; other types copy the restored file to external storage and open it in a
     * viewer. The activity always finishes in the finally block.
     */
    private void fnLoginSuccess(String strResult)
    {
        try {


            app = ((TelnobexApp) this.getApplicationContext());
            // Only type 1 is read as email; every other type goes to the file-viewer branch.
            if (nGxkType == 1) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully restored the gxk file. Now Creating the mail");


                // The native email component is unlocked with a string resource before any email
                // object is used.
                CkMailMan mailman = new CkMailMan();

                mailman.UnlockComponent(this.getString(R.string.chilkat_unlock_component));

                //  Open an email file:
                File foIlepath = new File(strResult);

                //    Use an instance of the CkEmail class to contain the
                //    email in memory.
                CkEmail emailToRead = new CkEmail();
                // Allows saving attachments over files left by an earlier open, then creates the
                // EmailData folder that UnpackHtml writes into.
                emailToRead.put_OverwriteExisting(true);
                File mFolder = new File(getCacheDir(), "EmailData");
                mFolder.mkdir();
                emailToRead.LoadEml(foIlepath.getPath());

                // Attachments land in cache/Attachments, where the renaming loop below expects
                // them.
                emailToRead.SaveAllAttachments(getCacheDir() + "/Attachments");
                emailToRead.UnpackHtml(
                        this.getApplicationInfo().dataDir,
                        "telnobex.html",
                        "EmailData");


                // originalSender takes gxkOwnerid when the first value is empty. Both RMS_Auth and
                // originalSender go to EmailReader as extras.
                GXK myGXK = new GXK(mContext);
                RMS_Auth = myGXK.getBRF();
                originalSender = myGXK.getOO();
                if (myGXK.getOO().equals("") || myGXK.getOO() == null) {
                    myGXK.oo = myGXK.gxkOwnerid;
                    originalSender = myGXK.getOO();
                }

                Intent intentMailReader = new Intent(this,
                        EmailReader.class);
                intentMailReader.putExtra("From", emailToRead.fromAddress());
                intentMailReader.putExtra("Subject", emailToRead.subject());
                intentMailReader.putExtra("Body", emailToRead
                        .getPlainTextBody());
                intentMailReader.putExtra("HtmlBody", emailToRead.getHtmlBody());

                intentMailReader.putExtra("Sent", emailToRead.emailDateStr());
                intentMailReader.putExtra("BasePath", strBasePath);
                intentMailReader.putExtra("FilePath", m_strFilePath);
                intentMailReader.putExtra("ForwardPermission",RMS_Auth);
                intentMailReader.putExtra("originalSender",originalSender);
                // The "goHome" extra is added when isClearTask is true.
                boolean bIsClearTask = getIntent().getBooleanExtra("isClearTask", true);
                if (bIsClearTask == true) {
                    intentMailReader.putExtra("goHome", "home");
                }


                String strFrom = "";
                myGXK.setAppDataPath(getApplicationInfo().dataDir);
                strBasePath = this.getCacheDir().getAbsolutePath();

                // Loads the container again to read its signature and owner; if loading fails,
                // strFrom stays empty and the signature keeps its previous value.
                int nRetValue = myGXK.loadGXK(m_strFilePath);

                if (nRetValue == 0) {
                    m_strSignature = myGXK.getSignature();
                    strFrom = myGXK.getGxkOwner();
                }

                intentMailReader.putExtra("SignData", m_strSignature);
                intentMailReader.putExtra("EmlData",foIlepath.getPath());

                String strTo = "";
                Boolean bShouldInsertSeperater = false;

                for (int i = 0; i < emailToRead.get_NumTo(); i++) {
                    if (bShouldInsertSeperater == true) {
                        strTo = strTo + ",";
                    }

                    bShouldInsertSeperater = true;
                    strTo = strTo + emailToRead.getTo(i);
                }

                objSelectedUser = app.mCurrentSelectedIdentity;

                String loggedInUser = objSelectedUser.getEmailId();


                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": To email ids- " + strTo);
                intentMailReader.putExtra("To", strTo);

                String strCC = "";
                bShouldInsertSeperater = false;

                for (int i = 0; i < emailToRead.get_NumCC(); i++) {
                    if (bShouldInsertSeperater == true) {
                        strCC = strCC + ",";
                    }

                    bShouldInsertSeperater = true;
                    strCC = strCC + emailToRead.getCC(i);
                }
                if (strFrom.equalsIgnoreCase(loggedInUser) || (strTo.toLowerCase().contains(loggedInUser.toLowerCase()) || strCC.toLowerCase().contains(loggedInUser.toLowerCase())))
                {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Cc email ids- " + strCC);
                    intentMailReader.putExtra("ccList", strCC);

                    String[] attcahments = new String[emailToRead
                            .get_NumAttachments()];
                    // The array keeps one entry per attachment in email order, holding the names
                    // EmailReader uses to find the files.
                    for (int j = 0; j < emailToRead.get_NumAttachments(); j++) {
                        String m_strFileName = emailToRead.getAttachmentFilename(j);
                        String AttachmentPath = getCacheDir() + "/Attachments";

                        // A space, %, ^ or _ in the name triggers a rename that removes
                        // whitespace, %, ^ and -. For example "Q3 report-final.pdf" becomes
                        // "Q3reportfinal.pdf", and the saved file is renamed to match.
                        if (m_strFileName.contains("%") || m_strFileName.contains("^") || m_strFileName.contains(" ") || m_strFileName.contains("_")) {
                            File file = new File(AttachmentPath + "/" + m_strFileName);
                            m_strFileName = m_strFileName.replaceAll("\\s", "");   // removes all whitespace from the file name
                            m_strFileName = m_strFileName.replace("%", "");
                            m_strFileName = m_strFileName.replace("^", "");
                            m_strFileName = m_strFileName.replace("-", "");
                            File file2 = new File(AttachmentPath + "/" + m_strFileName);
                            file.renameTo(file2);
                        }
                        attcahments[j] = m_strFileName;

                    }

                    intentMailReader.putExtra("Attachments", attcahments);
                    String mailString;
                    mailString = emailToRead.getHtmlBody();


                    if (mailString != null) {
                        mailString = mailString.replaceAll("src=\"file:///", "src=\"file:cache/EmailData/");


                        // Only rewritten HTML is written out. "Pasted%20" references are decoded
                        // to a literal space so they match the unpacked file names.
                        if (mailString.contains("src=\"file:cache/EmailData/")) {
                            mailString = mailString.replaceAll("file:cache/EmailData/Pasted%20", "file:cache/EmailData/Pasted ");
                            File AttachmentsDir = new File(
                                    this.getApplicationInfo().dataDir + "/telnobex.html");
                            FileWriter fw = new FileWriter(AttachmentsDir);
                            fw.write(mailString);
                            fw.close();
                        }
                    }

                    // With isClearTask (true by default) EmailReader starts in a new task that
                    // replaces the current one.
                    if (getIntent().getBooleanExtra("isClearTask", true) == true) {
                        intentMailReader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }

                    this.startActivity(intentMailReader);
                }else {
                    String message = "file is not secured for " + loggedInUser;
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                }
            }
            else {
                // Non-email content: opens the first cache entry that is neither telnobex.dat nor
                // InputFile.gxk, then stops because of the break below.
                File dir = this.getCacheDir();
                String[] children = dir.list();
                if (children != null) {
                    int nNumberOfFiles = children.length;
                    for (int i = 0; i < nNumberOfFiles; i++) {
                        File file = new File(dir, children[i]);

                        if (children[i].equalsIgnoreCase("telnobex.dat") == false && children[i].equalsIgnoreCase("InputFile.gxk") == false) {
                            Intent target = new Intent(Intent.ACTION_VIEW);

                            // getFileExtensionFromUrl returns an empty string when there is no
                            // extension; the MIME lookup then gives null and the open-error toast
                            // shows.
                            String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());

                            if (extension != null) {
                                // A gxk inside a gxk is not opened. It shows the version-handling
                                // dialog and returns, and the finally block still finishes the
                                // screen.
                                if (extension.equalsIgnoreCase("gxk")) {
                                    MyAlertDilogFragment dlgFragment = MyAlertDilogFragment.newInstance(false, this.getString(R.string.version_handling_error));
                                    dlgFragment.show(getFragmentManager(), "dialog1");
                                    return;
                                }

                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                // "jpg" is looked up as "jpeg" to get the image MIME type.
                                if (extension.equalsIgnoreCase("jpg")) {
                                    extension = "jpeg";
                                }
                                String type = mime.getMimeTypeFromExtension(extension);

                                if (type != null) {
                                    Uri path = null;
                                    // The copy goes to the TelnobexRestoredFile folder on external
                                    // storage, under the cache entry's name, so it relies on the
                                    // storage permission.
                                    String newPath = Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile";
                                    File mFolder = new File(newPath);

                                    if (!mFolder.exists()) {
                                        mFolder.mkdir();
                                    }
                                    String otherpath = null;
                                    try {
                                        File afile = new File(strResult);

                                        // The copy is read from strResult but named after the
                                        // cache entry found above. After the copy the source is
                                        // deleted.
                                        File bfile = new File(newPath + "/" + file.getName());

                                        InputStream inStream = new FileInputStream(afile);
                                        OutputStream outStream = new FileOutputStream(bfile);

                                        byte[] buffer = new byte[1024];

                                        int length;
                                        //copy the file content in bytes
                                        while ((length = inStream.read(buffer)) > 0) {

                                            outStream.write(buffer, 0, length);

                                        }

                                        inStream.close();
                                        outStream.close();
                                        afile.delete();
                                        System.out.println("File is copied successful!");


                                        otherpath = "file://" + bfile.getAbsolutePath();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        {
                                            path = GenericFileProvider.getUriForFile(mContext, "com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider", bfile);
                                            target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        } else {
                                            path = Uri.fromFile(bfile);
                                        }

                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        otherpath = "content://com.telnobex.TelnobexAndroid.FileProvider/" + file.getName();
                                    }

                                    // Static flags on FileProvider are cleared to mark that
                                    // neither an eml file nor a draft is being shown.
                                    FileProvider.bAreWeShowingEmlFile = false;
                                    FileProvider.bAreWeShowingDraft = false;
                                    target.setDataAndType(path, type);

                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": OnSuccess. Sending file to fileprovider.");

                                    PackageManager packageManager = getPackageManager();
                                    // Starts the viewer only if an app can handle the type;
                                    // otherwise a toast explains the failure.
                                    if (target.resolveActivity(packageManager) != null) {
                                        startActivity(target);
                                    } else {
                                        Toast.makeText(getApplicationContext(), this.getString(R.string.open_file_error), Toast.LENGTH_LONG).show();
                                    }

                                } else {
                                    Toast.makeText(getApplicationContext(), this.getString(R.string.open_file_error), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), this.getString(R.string.open_file_error), Toast.LENGTH_LONG).show();
                            }
                            // Only the first suitable cache entry is handled.
                            break;

                        }

                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including early returns and errors, so this screen never stays
            // open after fnLoginSuccess.
            finish();
        }
    }
    /**
     * Returns true at the first line exactly equal to strToMatch, case and spaces included. It
     * throws FileNotFoundException when the file is missing.
     */
    boolean fnIsFileContainString(File file, String strToMatch) throws FileNotFoundException {
        //Instantiating the Scanner class
        Scanner sc = new Scanner(file);

        //Scan through the file line by line

        while (sc.hasNextLine()) {
            final String lineFromFile = sc.nextLine();
            if (lineFromFile.equals(strToMatch)) {
                // a match!
                return true;
            }
        }
        return false;
    }
    /**
     * Read from the container in fnLoginSuccess and passed to EmailReader as "ForwardPermission".
     */
    int RMS_Auth;
    /**
     * Sender passed to EmailReader as "originalSender".
     */
    String originalSender = "";
    KIdentity objSelectedUser;
    /**
     * Keeps TelnobexApp.m_ServerDateTime current. It takes server time when the server answers;
     * otherwise it moves the last known server time forward by the device time elapsed since the
     * previous sync.
     */
    class GetServerTimeTask extends AsyncTask<String, String, String> {

        /**
         * Runs on a pool thread and returns an empty string. There is no onPostExecute, so the
         * effect is only on the static times in TelnobexApp.
         */
        @Override
        protected String doInBackground(String... params) {
            Calendar cal = Calendar.getInstance();
            Date newDateTime = cal.getTime();

            try
            {
                TelnobexApp app = ((TelnobexApp)getApplicationContext());

                // An empty reply means no server time was received and selects the fallback
                // branch.
                String strServerResult = app.mObjGxk.getServerTime();

                if(strServerResult.isEmpty() == false) {

                    // The reply must look like "yyyy-MM-dd HH:mm:ss" and is read as UTC; a
                    // mismatch throws and is only logged.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date convertedDate = format.parse(strServerResult);
                    cal.setTime(convertedDate);

                    TelnobexApp.m_ServerDateTime = cal.getTime();
                }
                else
                {
                    // The fallback works only when a server time was already known; with none,
                    // nothing changes.
                    if(TelnobexApp.m_ServerDateTime != null)
                    {
                        // Elapsed device time since the last record. If 10:00:00 was recorded and
                        // it is now 10:05:00, 300000 ms are added to the stored server time.
                        long milliseconds = (newDateTime.getTime() - TelnobexApp.m_DeviceLocalTime.getTime());
                        if(milliseconds > 0) {
                            long ServerTime = TelnobexApp.m_ServerDateTime.getTime();
                            long finalMilliseconds = ServerTime + milliseconds;
                            Date resultdate = new Date(finalMilliseconds);
                            TelnobexApp.m_ServerDateTime = resultdate;
                        }
                        else {
                            TelnobexApp.m_ServerDateTime = null;
                        }
                    }

                }
            }
            catch (Exception e)
            {
                LoggerTelnobex.fnLogException(DEBUG_STRING + ": ", e);
            }
            finally {
                // Always records the current device time so the next sync measures from this call,
                // even after a failure.
                TelnobexApp.m_DeviceLocalTime = newDateTime;
            }

            return "";
        }

    }

}
