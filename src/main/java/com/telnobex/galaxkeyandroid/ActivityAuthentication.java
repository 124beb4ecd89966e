/*
 * Drives the sign-in screen from first launch to a finished login. The user enters an email; the
 * saved history (offline) or a NewLoginFragment lookup (online) picks a mode, stored in the "auth"
 * preferences as authmode -1, 1 or 2. The form is then shaped for that mode. attemptLogin adds a
 * headless fragment for the mode, and its callbacks come back here through onSuccess*,
 * onErrorOccured* and onCancel*. AD and OKTA success hands over to a second
 * AuthinticationEmailWriterFragment step, and on2FAPaired may put an OTP screen in front of
 * onSuccess. Per-identity preferences named by sharedPreferences_FINGERPRINT keep the fingerprint
 * toggle, encrypted credentials, last login and licence, which isFingerPrintScanner and
 * FingerprintHandler read back.
 */
package com.telnobex.galaxkeyandroid;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.util.Base64;
import com.telnobex.galaxkeyandroid.Adapters.UserHistoryAdapter;
import com.telnobex.galaxkeyandroid.Fragments.ADLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.AuthinticationEmailWriterFragment;
import com.telnobex.galaxkeyandroid.Fragments.NewLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.OKTALoginFragment;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;
import com.telnobex.galaxkeyandroid.POJO.pojo_User_History;
import com.telnobex.galaxkeyandroid.Sqlite.GSSDataSource;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeyandroid.Tasks.task_2FASMS_Sender;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit;
import com.telnobex.galaxkeyandroid.util.ForceAppUpdateAsync;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeyandroid.util.ThreeDotsLoader;
import com.telnobex.galaxkeycorelib.Symm;
import com.yoti.mobile.android.sdk.YotiSDKButton;
import com.yoti.mobile.android.sdk.exceptions.YotiSDKException;
import com.yoti.mobile.android.sdk.exceptions.YotiSDKNoYotiAppException;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The fragment callback interfaces tie this activity to its helpers. Each login fragment is added
 * without a container under a fixed tag: "task", "ADTask", "OKTATask" or "newLogintask". It calls
 * back into the methods below, and the activity finds it again by that tag to remove it or dismiss
 * its m_progressDialog. Most callbacks end either by moving on or by calling app.fnReset and
 * re-arming the fingerprint listener.
 */
public class ActivityAuthentication extends AppCompatActivity implements AuthinticationEmailWriterFragment.TaskCallbacks,NewLoginFragment.TaskCallbacks,ADLoginFragment.TaskCallbacks,OKTALoginFragment.TaskCallbacks,task_2FAOTP_Validator.Validator2FACallbacks {

    /**
     * Fully qualified class name. It prefixes every LoggerTelnobex progress line and tags logged
     * exceptions.
     */
    String DEBUG_STRING = this.getClass().getName();

    Dialog m_objDialog = null;

    String account = null;

    /**
     * Static application context, set at the start of onCreate's form setup. It is used to
     * initialise the logger, as the context handed to NewLoginFragment, and for logging in the 2FA
     * callbacks. Being the application context, it outlives any one instance of this activity.
     */
    public static Context mContext;
    public static final String EMAIL_EXTRA = "com.yoti.services.EMAIL_EXTRA";
    private String sharedPreferences_FINGERPRINT = "";
    /**
     * Request code for the email composer; onActivityResult finishes this screen when that request
     * returns RESULT_OK.
     */
    int SEND_EMAIL = 0;

    static {
        // Runs once when the class loads, before any instance exists. The thread policy permits
        // everything, so the database reads, package lookups and other blocking calls this class
        // makes on the main thread are not reported or penalised by StrictMode.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        StrictMode.ThreadPolicy StrictModePolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(StrictModePolicy);
    }

    // Values for email and password at the time of the login attempt.
    private String mEmail;
    private String mPassword;
    /**
     * Snapshot of the username field taken by attemptLogin. In mode -1 the field is hidden but
     * setUIForTelnobexLogin fills it with the email, so it equals mEmail there.
     */
    private String mUserName;
    /**
     * Value of the "ShowEmailWriter" intent extra, 0 when absent. MODE_RELOGIN shows the timeout
     * dialog in onCreate, and onSuccess uses the value to choose between the composer, simply
     * finishing, or the dashboard.
     */
    private int m_nMode_type;
    private AlertDialog mAlertDialog;

    // UI references.
    private AutoCompleteTextView mAutoCompleteEmailID;
    private AutoCompleteTextView mAutoCompleteUsername;
    private EditText mEditTextPassword;
    private ImageButton mButtonNext;
    private ImageButton mButtonChange;
    /**
     * Request codes matched in onRequestPermissionsResult. Code 1 asks for storage and contacts
     * together, in that order, so its results are read as index 0 storage and index 1 contacts.
     */
    private final int REQUEST_CODE_FOR_BOTH_PERMISSIONS = 1;
    private final int REQUEST_CODE_FOR_CONTACTS_PERMISSIONS = 2;
    private final int REQUEST_CODE_FOR_STORAGE_PERMISSIONS = 3;
    /**
     * Blinking "login with fingerprint" prompt. It is shown only when the toggle is on and
     * isFingerprintSupports is true, and it blinks using the anim field.
     */
    private TextView textViewFingerPrint;
    Switch objToggle;
    FingerPrintMethods fingerPrintMethods;
    /**
     * Lockout countdown started by FingerprintHandler.onAuthenticationError. It is cancelled when
     * the prompt is shown again, on the second error code, and in onDestroy.
     */
    CountDownTimer timertick;
    /**
     * Becomes true only after cipherInit succeeds in isFingerPrintScanner. It gates the "use Touch
     * ID" offer in attemptLogin and the visibility of the prompt. The permission-request and
     * cipher-failure branches leave it unchanged.
     */
    private boolean isFingerprintSupports = false;


    FingerprintManager fingerprintManager;
    /**
     * Replaced by FingerprintHandler.startAuth on every listening session. onDestroy and a
     * successful 2FA check cancel whichever one is current.
     */
    private CancellationSignal cancellationSignal;


    ImageView imagelogo;
    LinearLayout login;
    LinearLayout bottomLayout;
    RelativeLayout parentLayout;
    CoordinatorLayout snackView;
    RelativeLayout otpLayout, loginLayout;
    ProgressBar progressBarOTP;
    ImageButton ib_next;
    ImageButton ib_skip;
    TextView tv_resend, tv_title_msg;
    EditText edt_otp;
    /**
     * cdtOTP repeats every 30 seconds while an app-paired code is shown. cdtSMS is a single
     * 60-second wait before the resend link comes back.
     */
    CountDownTimer cdtOTP, cdtSMS;
    Animation anim;
    /**
     * Reassigned throughout, to either the "auth" file or the per-identity file. Read it only
     * right after the assignment that precedes the read.
     */
    private SharedPreferences sharedPreferences;
    TelnobexApp app = null;
    TextView tv_mobno;
    Vibrator vibrator;
    GSSDataSource GSSDS = null;
    /**
     * Holds at most one TwoStep row: the first stored row whose user name matches the typed email,
     * added in on2FAPaired. A successful 2FA check or skipping the screen clears it.
     */
    ArrayList<TwoStep> subEntries = new ArrayList<>();
    /**
     * Last code produced by fnGenOTP. A successful check sets it back to null.
     */
    String totp = "";
    /**
     * True when the app-pairing screen found a local key and the 30-second cycle is running. A
     * failed check reads it to decide whether to restart that cycle.
     */
    boolean isCDTOTPProgress = false;
    UserHistoryAdapter adapter;
    /**
     * History row chosen from the dropdown, or looked up by the typed text in offline onNext.
     * Tapping the clear icon, onChange and the end of onNext reset it.
     */
    pojo_User_History selectedItem;
    /**
     * Banner shown while the device has no connection. Each disconnect creates a new one and
     * replaces this reference.
     */
    Snackbar snackbar;
    YotiSDKButton yotiSDKButton;
    ImageButton buttonClickYoti;
    ThreeDotsLoader process;
    /**
     * Registered for connectivity changes in onResume and unregistered in onPause, so the banner
     * is refreshed only while this screen is in front.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showNetworkConnectionMessage();
        }
    };

    // Receives the result of the Yoti authentication
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The Yoti result data is read from the static TelnobexApp.bundle, not from the
                // intent; the intent only carries the flag extras. The three checks are
                // independent, so a single intent carrying several flags runs several branches.
                Bundle bundle = TelnobexApp.bundle;
                if (intent.hasExtra("com.yoti.mobile.android.sdk.EXTRA_CANCELLED_BY_USER")) {
                    // Cancelled by the user: re-enable the Yoti button, stop the loader and show
                    // the cancellation text.
                    yotiSDKButton.setEnabled(true);
                    process.setVisibility(View.GONE);
                    process.stopLoading();
                    TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                    textViewMessage.setVisibility(View.VISIBLE);
                    textViewMessage.setText("Yoti authentication cancelled.");
                }
                if (intent.hasExtra("com.yoti.mobile.android.sdk.EXTRA_IS_FAILED")) {
                    yotiSDKButton.setEnabled(true);
                    process.setVisibility(View.GONE);
                    process.stopLoading();
                    TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                    textViewMessage.setVisibility(View.VISIBLE);
                    if (bundle.getString("error").toString() != null) {
                        textViewMessage.setText(bundle.getString("error"));
                    } else {
                        textViewMessage.setText("Yoti authentication failed.");
                    }
                }
                if (intent.hasExtra("com.yoti.mobile.android.sdk.EXTRA_RESPONSE")) {
                    // On a response, the bundle must carry both emailid and pwd. The email field
                    // is filled trimmed and the password as given, then attemptLogin runs as if
                    // sign-in had been pressed, so its field checks still apply.
                    String emailId = bundle.getString("emailid");
                    String pwd = bundle.getString("pwd");
                    if (emailId != null && pwd != null) {
                        mAutoCompleteEmailID.setText(emailId.toString().trim());
                        mEditTextPassword.setText(pwd);
                        // Clears the static bundle before logging in, so these credentials are not
                        // left in shared static state. A later response broadcast then finds a
                        // null bundle and ends in the catch message below.
                        TelnobexApp.bundle = null;
                        attemptLogin();
                    } else {
                        TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                        textViewMessage.setVisibility(View.VISIBLE);
                        textViewMessage.setText("Yoti authentication failed.");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure here, including a missing bundle, ends with the same retry message
                // and a logged exception.
                TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                textViewMessage.setVisibility(View.VISIBLE);
                textViewMessage.setText("Unable to get identity details from yoti app, Please try again");
                LoggerTelnobex.fnLogException(ActivityAuthentication.this, DEBUG_STRING, e);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        try {
            ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
            RelativeLayout lay_otpinput = (RelativeLayout) findViewById(R.id.lay_otpinput);

            // Horizontal padding depends on orientation: 0 in portrait; 100 px for the scroll view
            // and 200 px for the OTP input in landscape. onConfigurationChanged applies the same
            // values.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                sv.setPadding(0, 0, 0, 0);
                lay_otpinput.setPadding(0, 0, 0, 0);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sv.setPadding(100, 0, 100, 0);
                lay_otpinput.setPadding(200, 0, 200, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
        parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);
        // Kept invisible until the session check passes, so a timed-out session never shows the
        // form before finish.
        parentLayout.setVisibility(View.INVISIBLE);

        app = (TelnobexApp) getApplicationContext();
        // When the session has timed out the activity finishes at once. None of the setup below
        // runs, so no field beyond parentLayout and app is assigned.
        if (app.fnIsSessionTimeout()) {
            finish();
            return;
        }
        parentLayout.setVisibility(View.VISIBLE);
        try {
            String telnobexVersion = LocalizationFormatter.fnGetString(getApplicationContext(), R.string.Version, "6.3.7.1");
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + " Telnobex version: " + telnobexVersion);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
        //Set up the static startup animations

        login = (LinearLayout) findViewById(R.id.login);
        bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
        imagelogo = (ImageView) findViewById(R.id.imagelogo);
        snackView = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        yotiSDKButton = (YotiSDKButton) findViewById(R.id.btn_yoti);
        buttonClickYoti = (ImageButton) findViewById(R.id.buttonClickYoti);
        // 2FA
        otpLayout = (RelativeLayout) findViewById(R.id.otpLayout);
        loginLayout = (RelativeLayout) findViewById(R.id.loginLayout);
        ib_next = (ImageButton) findViewById(R.id.ib_next);
        ib_skip = (ImageButton) findViewById(R.id.ib_skip);
        edt_otp = (EditText) findViewById(R.id.edt_otp);
        tv_resend = (TextView) findViewById(R.id.tv_resend);
        tv_title_msg = (TextView) findViewById(R.id.tv_title_msg);
        tv_mobno = (TextView) findViewById(R.id.tv_mobno);
        progressBarOTP = (ProgressBar) findViewById(R.id.progressBarOTP);

        // TelnobexApp.isAppLaunch is static, so the intro animation plays only for the first
        // creation in the process. Setting it true here makes rotations and later launches skip
        // straight to the visible form.
        if (!TelnobexApp.isAppLaunch) {
            login.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
            imagelogo.setVisibility(View.INVISIBLE);
            snackView.setVisibility(View.INVISIBLE);

            TelnobexApp.isAppLaunch = true;
            final int startColor = getResources().getColor(R.color.telnobex_red);
            final int endColor = getResources().getColor(android.R.color.white);

            // Posted so that it runs after layout, when parentLayout has a size. For example, a
            // 1080 by 1920 layout at origin 0,0 reveals from centre (540, 960) out to radius 1920.
            parentLayout.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Animation anima = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
                        anima.setDuration(1000);
                        imagelogo.startAnimation(anima);
                        imagelogo.setVisibility(View.VISIBLE);
                        // ArgbEvaluator blends each colour channel, fading the background from the
                        // red resource to white over 1.2 seconds.
                        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);
                        animator.setDuration(1200);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                parentLayout.setBackgroundColor((int) animation.getAnimatedValue());
                            }
                        });
                        animator.start();

                        // The circular reveal needs API 21. Older devices go straight to the
                        // second animation stage.
                        if (Build.VERSION.SDK_INT >= 21) {
                            int cx = (parentLayout.getLeft() + parentLayout.getRight()) / 2;
                            int cy = (parentLayout.getTop() + parentLayout.getBottom()) / 2;
                            int finalRadius = Math.max(parentLayout.getWidth(), parentLayout.getHeight());
                            Animator anim = ViewAnimationUtils.createCircularReveal(parentLayout, cx, cy, 0, finalRadius);
                            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    fnAnimTransition();
                                }
                            });
                            anim.setDuration(1000);
                            anim.start();
                        } else {
                            fnAnimTransition();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthentication.this, DEBUG_STRING, e);
                    }
                }
            });
        }
        try {
            // Set up the login form.
            mContext = getApplicationContext();
            mAutoCompleteEmailID = (AutoCompleteTextView) findViewById(R.id.new_email);
            mButtonNext = (ImageButton)findViewById(R.id.nextButton);
            mButtonChange = (ImageButton)findViewById(R.id.changeButton);
            process = (ThreeDotsLoader) findViewById(R.id.process);

            // Initialises the logger with the application context; the later progress and
            // exception logs in this class go through it.
            LoggerTelnobex.fnInitialize(mContext);


            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            objToggle = (Switch) findViewById(R.id.authswitch);
            textViewFingerPrint = (TextView) findViewById(R.id.fp_message);
            // Alpha goes from 0 to 1 and back forever, which makes the fingerprint prompt blink.
            // It is attached with setAnimation, so it runs when the view is next drawn.
            anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000); //You can manage the time of the blink with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);



            // onPause sets fingerPrintMethods to null, so every entry point recreates it before
            // calling isFingerPrintScanner.
            if (fingerPrintMethods == null) {
                fingerPrintMethods=new FingerPrintMethods();
            }

            isFingerPrintScanner();

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Launched ActivityAuthentication login page");


            m_nMode_type = getIntent().getIntExtra("ShowEmailWriter", 0);

            // For a relogin after a timeout, shows an information dialog whose OK button does
            // nothing beyond closing it.
            if (m_nMode_type == TelnobexApp.MODE_RELOGIN) {
                new android.app.AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.timeout_title))
                        .setMessage(getResources().getString(R.string.timeout_message))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(R.drawable.ic_timeout).show();
            }

            app = (TelnobexApp) getApplicationContext();
            // The in-memory last login id from the app is preferred; otherwise the last user
            // stored in the database is used. Here the value only decides the initial focus, and
            // attemptLogin overwrites mEmail later.
            if (app.mLastLoginId != null && app.mLastLoginId.length() > 0) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got valid password");
                mEmail = app.mLastLoginId;
            } else {
                TelnobexDataSource GDS = new TelnobexDataSource(this);
                GDS.open();
                mEmail = GDS.getLastLoggedInUser();
                GDS.close();
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got Last logged in user at this time");
            }

            mAutoCompleteEmailID.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The right-hand clear icon appears only when the field is enabled and
                    // non-empty, and the touch listener below relies on it being drawable index 2.
                    // A locked field shows the grey icon with nothing on the right.
                    if (mAutoCompleteEmailID.getText().toString().length() > 0) {
                        if (mAutoCompleteEmailID.isEnabled() == false) {
                            mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
                        } else {
                            mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email1, 0, R.drawable.ic_clear, 0);
                        }
                    } else {
                        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email1, 0, 0, 0);
                    }
                }
            });

            mAutoCompleteEmailID.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Hit test for the clear icon: with a right edge at 1000 px and a 48
                            // px icon, a release at raw x 952 or more clears the field. The
                            // listener returns false, so normal touch handling such as cursor
                            // placement still runs.
                            if (mAutoCompleteEmailID.getCompoundDrawables()[2] != null) {
                                if (event.getRawX() >= (mAutoCompleteEmailID.getRight() - mAutoCompleteEmailID.getCompoundDrawables()[2].getBounds().width())) {
                                    mAutoCompleteEmailID.setText("");
                                    mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email1, 0, 0, 0);
                                    // Forgets the history pick so that offline onNext does not
                                    // reuse it for a different address.
                                    selectedItem=null;
                                    return false;
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthentication.this,DEBUG_STRING,e);
                    }
                    return false;
                }
            });

            mAutoCompleteEmailID.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a history entry fills the field and presses Next at once, so the
                    // mode lookup starts without another tap.
                    selectedItem = adapter.getItem(position);
                    mAutoCompleteEmailID.setText(selectedItem.getUser());
                    mAutoCompleteEmailID.setSelection(mAutoCompleteEmailID.getText().toString().length());
                    ImageButton mNextButton = (ImageButton) findViewById(R.id.nextButton);
                    mNextButton.performClick();

                }
            });

            // The adapter must exist before onNext, because the offline path calls
            // adapter.fnCheckIsAvailabeAndGet.
            fnSetupHistoryAdapter();

            mAutoCompleteUsername = (AutoCompleteTextView) findViewById(R.id.email);
            mEditTextPassword = (EditText) findViewById(R.id.password);
            mEditTextPassword.setHint(R.string.TelnobexPassword);
            mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Masks out the flag bits so that only the action part is compared; pressing
                    // Done on the keyboard then signs in.
                    if ((id & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });

            // If a previous user is known, focus goes to the password field.
            if (mEmail.length() > 0)
                mEditTextPassword.requestFocus();

            findViewById(R.id.imageButtonSignIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });


            // 2FA
            edt_otp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Done on the OTP keyboard acts like the next arrow and submits the code.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ib_next.performClick();
                        return true;
                    }

                    return false;
                }
            });

            ib_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fn2FANext();
                }
            });
            ib_skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Skipping leaves the OTP screen for the password form and re-arms fingerprint
                    // listening.
                    fn2FAScreenSkip();
                    if (fingerPrintMethods == null) {
                        fingerPrintMethods = new FingerPrintMethods();
                    }
                    isFingerPrintScanner();
                }
            });
            tv_resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fnResendSmsProgress();
                }
            });

            // Requests storage and contacts permissions and runs whatever already has permission.
            fnCheckPermissions();

            // Resets the form to the email-only state before any stored mode is restored. This
            // also empties sharedPreferences_FINGERPRINT, which the setUI* call below sets again.
            HideOtherUIComponent();

            mButtonNext.setVisibility(View.VISIBLE);

            // The "auth" file holds authmode (-1, 1 or 2), authid (the email) and authUserId (the
            // directory user name for modes 1 and 2). getInt returns 0 when nothing is stored.
            sharedPreferences = this.getSharedPreferences("auth", Context.MODE_PRIVATE);
            int authMode = sharedPreferences.getInt("authmode", 0);
            String authid = sharedPreferences.getString("authid", "");

            // A stored identity locks the email field and rebuilds the form for its mode without a
            // lookup.
            if (authid!=null&&authid!=""){
                boolean checked = objToggle.isChecked();
                // The toggle here still holds what isFingerPrintScanner set earlier in onCreate,
                // before the setUI* call below reloads it from the per-identity file.
                if (checked && isFingerprintSupports) {
                    textViewFingerPrint.setVisibility(View.VISIBLE);

                    textViewFingerPrint.setAnimation(anim);
                }
                mAutoCompleteEmailID.setEnabled(false);
                mAutoCompleteEmailID.setBackgroundResource(0);
                mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
                String authUserId = sharedPreferences.getString("authUserId", "");
                boolean validenableMode = true;

                // Mode -1 passes the email as both user and id. Modes 1 and 2 pass the saved
                // directory user name, so the username field is refilled.
                switch (authMode) {
                    case -1:
                        setUIForTelnobexLogin(authid, authid);
                        break;
                    case 1:
                        setUIForADLogin(authUserId,authid);
                        break;
                    case 2:
                        setUIForOctaLogin(authUserId,authid);
                        break;
                    default:
                        // Mode 0 or an unknown value leaves the field locked, with no
                        // mode-specific form and no licence applied.
                        validenableMode = false;
                        break;
                }
                if (validenableMode) {
                    try {
                        // Apply the stored licence configuration
                        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                        String strKey = sharedPreferences.getString("lic", "");
                        if (strKey != null && strKey.length() > 0) {
                            KSecure objKSecure = new KSecure(getApplicationContext());
                            objKSecure.setConfigurationsFromLicensingModel(strKey);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                    }
                }

            }
            // Restores whether the email field was locked. The background is cleared too, so a
            // locked field keeps its flat look after recreation.
            if(savedInstanceState != null) {
                Boolean value = savedInstanceState.getBoolean("EmailState");
                mAutoCompleteEmailID.setEnabled(value);

                if (value==false){
                    mAutoCompleteEmailID.setBackgroundResource(0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        // The update check is posted so that it starts after the first layout pass rather than
        // during creation.
        parentLayout.post(new Runnable() {
            @Override
            public void run() {
                forceAppUpdate();
            }
        });

        try {
            // After sign-up the screen is reset through onChange, which clears the stored mode,
            // and the new address is placed in the editable field with the cursor at its end.
            if (getIntent().getStringExtra("new_signup") != null) {
                onChange(findViewById(R.id.changeButton));
                mAutoCompleteEmailID.setText(getIntent().getStringExtra("new_signup").toString());
                mAutoCompleteEmailID.setSelection(mAutoCompleteEmailID.getText().toString().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

        }


        yotiSDKButton.setOnYotiButtonClickListener(new YotiSDKButton.OnYotiButtonClickListener() {
            @Override
            public void onStartScenario() {
                // A Yoti scenario only proceeds with a connection: both Yoti buttons are disabled
                // and the loader runs until a listener below or the broadcast receiver stops it.
                if (NetworkConnection.getConnection(ActivityAuthentication.this, true)) {
                    yotiSDKButton.setEnabled(false);
                    buttonClickYoti.setEnabled(false);
                    process.startLoading();
                    process.setVisibility(View.VISIBLE);
                    TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                    textViewMessage.setText(null);

                }
                else {
                    yotiSDKButton.setEnabled(true);
                    buttonClickYoti.setEnabled(true);
                    process.setVisibility(View.GONE);
                    process.stopLoading();
                }
            }

            @Override
            public void onStartScenarioError(YotiSDKException yotiSDKException) {
                // The SDK could not start: restore the buttons and show the exception message in
                // the message line.
                yotiSDKButton.setEnabled(true);
                buttonClickYoti.setEnabled(true);
                process.setVisibility(View.GONE);
                process.stopLoading();

                TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                textViewMessage.setVisibility(View.VISIBLE);
                textViewMessage.setText(yotiSDKException.getMessage());

            }
        });
        yotiSDKButton.setOnYotiAppNotInstalledListener(new YotiSDKButton.OnYotiAppNotInstalledListener() {
            @Override
            public void onYotiAppNotInstalledError(YotiSDKNoYotiAppException e) {
                // Without the Yoti app installed, the loader stops and the store listing for that
                // app opens.
                process.setVisibility(View.GONE);
                process.stopLoading();
                Toast.makeText(ActivityAuthentication.this, "Please install YOTI app.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.yoti.mobile.android.live")));
            }
        });
        yotiSDKButton.setOnYotiCalledListener(new YotiSDKButton.OnYotiCalledListener() {
            @Override
            public void onYotiCalled() {
                // The SDK has handed over to the Yoti app, so the local loader stops. The identity
                // result arrives later through broadcastReceiver.
                yotiSDKButton.setEnabled(true);
                buttonClickYoti.setEnabled(true);
                process.setVisibility(View.GONE);
                process.stopLoading();
            }
        });

    }

    /**
     * Second intro stage: the login form slides in, then the bottom bar slides in, and when that
     * finishes the snackbar container becomes visible. The logo is switched to the stored mode's
     * logo as the bottom bar starts; mode 0 keeps the default.
     */
    private void fnAnimTransition() {
        try {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
            login.startAnimation(anim);
            login.setVisibility(View.VISIBLE);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation anima = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
                    anima.setAnimationListener(new Animation.AnimationListener() {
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
                    bottomLayout.startAnimation(anima);
                    bottomLayout.setVisibility(View.VISIBLE);
                    try {
                        sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                        int authMode = sharedPreferences.getInt("authmode", 0);
                        switch (authMode) {
                            case -1:
                                fnChangeLogoAnimate(R.drawable.logo_horizontal_new);
                                break;
                            case 1:
                                fnChangeLogoAnimate(R.drawable.logo_horizontal_new_ad);
                                break;
                            case 2:
                                fnChangeLogoAnimate(R.drawable.logo_horizontal_new_okta);
                                break;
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

    /**
     * Handle to the running update check. onPause and the exit dialog cancel it.
     */
    ForceAppUpdateAsync appUpdate;

    /**
     * Runs only when connected. The installed versionName is passed to ForceAppUpdateAsync, which
     * runs on the thread pool on API 11 and above, so other AsyncTasks in this class are not
     * queued behind it.
     */
    public void forceAppUpdate() {
        try {
            if (NetworkConnection.getConnection(this,false)) {
                PackageManager manager = this.getPackageManager();
                PackageInfo info = null;
                try {
                    info = manager.getPackageInfo(
                            this.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                }
                String version = info.versionName;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    appUpdate = (ForceAppUpdateAsync) new ForceAppUpdateAsync(version, ActivityAuthentication.this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    appUpdate = (ForceAppUpdateAsync) new ForceAppUpdateAsync(version, ActivityAuthentication.this, true).execute();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }


    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Called on every resume and after every failed, cancelled or rejected login. It decides
     * whether the blinking prompt shows and starts a new listening session each time it gets past
     * the checks. Below API 23, or with no hardware or no enrolled finger, it hides the toggle and
     * the prompt.
     */
    private void isFingerPrintScanner() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fingerprintManager =
                        (FingerprintManager) this.getSystemService(FINGERPRINT_SERVICE);
                if (fingerprintManager!=null){
                if (!fingerprintManager.isHardwareDetected()) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Mobile does not support fingerprint");
                    objToggle.setVisibility(View.GONE);
                    isFingerprintSupports = false;
                    textViewFingerPrint.clearAnimation();
                    textViewFingerPrint.setVisibility(View.GONE);
                    textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                } else {
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        // This happens when no fingerprints are registered.
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": No fingerprints detected. need to enroll one");
                        objToggle.setVisibility(View.GONE);
                        isFingerprintSupports = false;
                        textViewFingerPrint.clearAnimation();
                        textViewFingerPrint.setVisibility(View.GONE);
                        textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                    } else {
                        // Without the permission it asks for it with request code 1 and returns;
                        // listening starts on a later call.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) !=
                                PackageManager.PERMISSION_GRANTED) {
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setVisibility(View.GONE);
                            textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.USE_FINGERPRINT},
                                    1);
                            return;
                        }

                        objToggle = (Switch) findViewById(R.id.authswitch);

                        // The key is generated first, then the cipher is initialised. Only a
                        // successful cipherInit leads to a CryptoObject and a listening session.
                        fingerPrintMethods.generateKey();

                        if (fingerPrintMethods.cipherInit()) {

                            isFingerprintSupports = true;
                            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(fingerPrintMethods.getCipher());
                            FingerprintHandler fingerprintHandler = new FingerprintHandler(this);

                            // Listening starts whether or not the toggle is on. A touch then lands
                            // in onAuthenticationSucceeded, which handles the case of no stored
                            // credentials.
                            fingerprintHandler.startAuth(fingerprintManager, cryptoObject);
                            sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                            boolean checked = sharedPreferences.getBoolean("toggle", false);
                            com.telnobex.galaxkeycorelib.Symm objSymm = new com.telnobex.galaxkeycorelib.Symm();
                            String encUserid = "";
                            String encPwd = "";
                            String str_user = "";
                            String str_pwd = "";
                            String lastlogin = "";
                            lastlogin = sharedPreferences.getString("lastlogin", "");
                            // lastlogin, userid and pwd are Base64 text of Symm AES output written
                            // by the onSuccess* methods, and they are decrypted with the same key
                            // string. The file read depends on sharedPreferences_FINGERPRINT at
                            // this moment.
                            byte[] byte_userid_lastlogin = objSymm.AESDecrypt(Base64.decode(lastlogin), "AES_KEY_16_CHARS");
                            String str_userid_lastlogin = new String(byte_userid_lastlogin);
                            encUserid = sharedPreferences.getString("userid", "");
                            encPwd = sharedPreferences.getString("pwd", "");

                            byte[] byte_userid = objSymm.AESDecrypt(Base64.decode(encUserid), "AES_KEY_16_CHARS");
                            str_user = new String(byte_userid);
                            byte[] byte_pwd = objSymm.AESDecrypt(Base64.decode(encPwd), "AES_KEY_16_CHARS");
                            str_pwd = new String(byte_pwd);
                            // The prompt shows only when the toggle was saved on, both decrypted
                            // values are non-empty, and the last login equals the remembered user.
                            // If "jdoe" was remembered but someone else logged in later, lastlogin
                            // no longer matches and the prompt stays hidden.
                            if (checked) {
                                if (str_user.isEmpty() == false && str_pwd.isEmpty() == false && str_userid_lastlogin.equals(str_user)) {
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Showing dialog for fingerprint auth");
                                objToggle.setChecked(true);
                                    // Stops any lockout countdown, which would otherwise keep
                                    // overwriting the prompt text.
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
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": cannot show fingerprint dialog.");
                            }
                        }
                        else{
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setVisibility(View.GONE);
                            textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                        }
                        } else {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": fingerprint cipherInit returning false");
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setVisibility(View.GONE);
                            textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
                        }
                    }
                }
                }
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": not a marshmallow phone.");
                objToggle.setVisibility(View.GONE);
                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setVisibility(View.GONE);
                textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the message line and whether the email field is locked; both are restored below
        // and in onCreate.
        super.onSaveInstanceState(outState);
        outState.putString("Message", ((TextView) findViewById(R.id.textViewMessage)).getText().toString());
        outState.putBoolean("EmailState", mAutoCompleteEmailID.isEnabled());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A locked email field means an identity is already chosen. The blinking prompt, the flat
        // background and the grey icon come back with it.
        super.onRestoreInstanceState(savedInstanceState);
        ((TextView) findViewById(R.id.textViewMessage)).setText(savedInstanceState.getString("Message"));
        Boolean email = savedInstanceState.getBoolean("EmailState");
        mAutoCompleteEmailID.setEnabled(email);

        if (email==false){
            boolean checked = objToggle.isChecked();
            if (checked && isFingerprintSupports) {
                textViewFingerPrint.setVisibility(View.VISIBLE);
                textViewFingerPrint.setAnimation(anim);
            }
            mAutoCompleteEmailID.setBackgroundResource(0);
            mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister calls in onPause. The second receiver listens for the
        // "YOTIUSER" action carrying the Yoti result.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(broadcastReceiver,new IntentFilter("YOTIUSER"));
        try {
            // Start our cleanup service unless it is already running
            boolean serviceRunning = false;
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Scans every running service by class name. The string must stay equal to
            // deleteRestoredFilesAppExit's fully qualified name, or a second copy will be started.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ("com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit".equals(service.service.getClassName())) {
                    serviceRunning = true;
                }
            }
            if (!serviceRunning) {
                Intent sIntent = new Intent(getBaseContext(), deleteRestoredFilesAppExit.class);
                startService(sIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
        // Recreates the helper dropped in onPause and restarts fingerprint listening for the
        // identity now shown.
        if (fingerPrintMethods == null) {
            fingerPrintMethods=new FingerPrintMethods();
        }
        isFingerPrintScanner();
        // Records the screen view with the analytics helper.
        AnalyticsApplication.getInstance().trackScreenView("Login Screen");
        app = (TelnobexApp) getApplicationContext();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from another screen, such as the app settings opened by showErrorDialog,
        // checks the permissions again.
        fnCheckPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Stops a running update check when the screen leaves the foreground.
            if(appUpdate != null) {
                appUpdate.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        try {
            if (mConnReceiver != null) {
                // Unregisters the receivers registered in onResume. An IllegalArgumentException
                // from a receiver that is not registered is caught and logged.
                unregisterReceiver(mConnReceiver);
            }
            if(broadcastReceiver!=null){
                unregisterReceiver(broadcastReceiver);
            }
            // Drops the fingerprint helper; every entry point recreates it before use.
            fingerPrintMethods=null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        // Leaving while the OTP screen is visible resets the app session, so the user must sign in
        // again rather than resume halfway through 2FA.
        if (otpLayout.getVisibility() == View.VISIBLE) {
            app = (TelnobexApp) getApplicationContext();
            app.fnReset();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try
        {
            // Stops the lockout countdown and, on API 23 and above, the current fingerprint
            // listening session, so neither calls back into a destroyed screen.
            if(timertick!=null){
                timertick.cancel();
                timertick=null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(cancellationSignal!=null){
                cancellationSignal.cancel();
                cancellationSignal=null;
            }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

    /**
     * Shows network connection alert
     */
    private void showNetworkConnectionMessage() {
        // While the connection status is not connected, an indefinite yellow centred banner is
        // shown; any other status dismisses the last banner. Every connectivity broadcast calls
        // this, as does declining the exit dialog.
        if (NetworkConnection.getConnectivityStatus(this) == NetworkConnection.TYPE_NOT_CONNECTED) {
            snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.coordinatorLayout), getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.yellow_msg));
            textView.setGravity(Gravity.CENTER);
            snackbar.show();
        } else {
            if (snackbar != null)
                snackbar.dismiss();
        }
    }


    /**
     * Attempts to sign in with the details in the login form.
     * If fields are missing, the errors are presented and no
     * login attempt is made.
     */
    public void attemptLogin() {

        // Validation failures buzz for 100 ms and focus the first bad field. Otherwise the
        // keyboard is hidden and fnAttemptLoginDialogConfirm runs, possibly after the fingerprint
        // offer.
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
        // Clears any earlier result text before a new attempt.
        mMessageTextView.setText(null);
        AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Authenticate");

        // Reset errors.
        mAutoCompleteUsername.setError(null);
        mEditTextPassword.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mAutoCompleteEmailID.getText().toString();
        mPassword = mEditTextPassword.getText().toString();
        mUserName = mAutoCompleteUsername.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(mPassword) && TextUtils.isEmpty(mUserName)) {
            // Both fields are empty.
            mAutoCompleteUsername.setError(getString(R.string.error_field_required));
            focusView = mAutoCompleteUsername;
            cancel = true;
        } else {
            // A username made only of spaces counts as missing. The password is not trimmed, so a
            // password of spaces passes.
            if (TextUtils.isEmpty(mUserName) || mUserName.trim().length() == 0) {
                // Check for a user name.
                mAutoCompleteUsername.setError(getString(R.string.error_field_required));
                focusView = mAutoCompleteUsername;
                cancel = true;
            } else if (TextUtils.isEmpty(mPassword)) {
                // Check for a password.
                mEditTextPassword.setError(getString(R.string.error_field_required));
                focusView = mEditTextPassword;
                cancel = true;
            }
        }
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            v.vibrate(100);

        } else {

            InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
            if (this.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            // If the device supports fingerprints but the toggle is off, the user is asked once.
            // Both answers continue the login; the answer only sets the toggle, which the
            // onSuccess* methods read to decide whether credentials are remembered. The dialog
            // cannot be dismissed without answering.
            boolean checked = objToggle.isChecked();
            if (checked == false && isFingerprintSupports==true) {
                new android.app.AlertDialog.Builder(this)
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
                        .setIcon(R.drawable.ic_fingerprint_black_48dp).setCancelable(false).show();
            } else {
                fnAttemptLoginDialogConfirm();
            }
        }
    }

    /**
     * Runs a 30-second cycle for an app-generated code. Each one-second tick moves the bar toward
     * the elapsed time, and when it finishes a new code is made and the cycle restarts itself. It
     * keeps going until fn2FANext, on2FAValidateStatus, fn2FAScreenSkip or onSuccess cancels
     * cdtOTP.
     */
    private void fnProgress() {
        edt_otp.setBackgroundResource(0);

        // Cancels any running cycle first, so at most one timer drives the bar.
        if (cdtOTP != null)
            cdtOTP.cancel();

        cdtOTP = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {

                progressBarOTP.setMax(30000);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The bar shows elapsed time: with 29000 ms left it animates from its current
                    // value to 1000 over one second.
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBarOTP, "progress", progressBarOTP.getProgress(), (int) (30000 - millisUntilFinished));
                    animation.setDuration(1000);/** Animation Time duration */
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                } else
                    progressBarOTP.setProgress((int) (30000 - millisUntilFinished));


            }

            public void onFinish() {
                // A new code is generated before the restart, so the field always holds the code
                // for the current 30-second window.
                fnGenOTP();
                fnProgress();
            }
        };
        cdtOTP.start();
    }

    /**
     * Makes the code for every entry whose user name matches the trimmed email, ignoring case.
     * Entries with an empty key are skipped and leave the field unchanged.
     */
    private void fnGenOTP() {
        for (int i = 0; i < subEntries.size(); i++) {
            if (mAutoCompleteEmailID.getText().toString().trim().equalsIgnoreCase(subEntries.get(i).getUserName().toString())) {
                String key = subEntries.get(i).getKey();
                if (key.length() > 0) {

                    // The key's characters become bytes in the default charset and then hex; for
                    // example "AB" becomes 0x41 0x42 and then "4142".
                    String encoding = bytesToHex(key.getBytes());
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    long when = calendar.getTimeInMillis();
                    long counter = ((when / 1000L) - 0) / 30L;
                    // The counter is whole 30-second steps since the epoch, with a start offset of
                    // zero. For example, 1,000,000,000,000 ms gives 33,333,333 steps, hex
                    // "1FCA055", padded by the loop below to "0000000001FCA055".
                    String time = Long.toHexString(counter).toUpperCase();
                    while (time.length() < 16) time = "0" + time;
                    // Asks TOTP for six digits with HmacSHA1. The result is stored on the entry
                    // and placed in the field with the cursor at its end.
                    totp = String.valueOf(TOTP.generateTOTP(encoding, time, "6", "HmacSHA1"));
                    subEntries.get(i).setStrPin(totp);
                    edt_otp.setText(totp);
                    edt_otp.setSelection(edt_otp.getText().toString().length());
                }
            }
        }


    }


    /**
     * Sends a new SMS code and starts a 60-second wait, hiding the resend link until it ends. If
     * starting the task fails, the failure is logged and the wait still runs.
     */
    private void fnResendSmsProgress() {
        edt_otp.setBackgroundResource(0);
        tv_resend.setVisibility(View.GONE);
        progressBarOTP.setProgress(0);
        progressBarOTP.setVisibility(View.VISIBLE);

        if (cdtSMS != null)
            cdtSMS.cancel();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new task_2FASMS_Sender(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new task_2FASMS_Sender(this).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        // Same bar scheme as fnProgress but over 60 seconds: with 45000 ms left the bar moves
        // toward 15000.
        cdtSMS = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                progressBarOTP.setMax(60000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBarOTP, "progress", progressBarOTP.getProgress(), (int) (60000 - millisUntilFinished));
                    animation.setDuration(1000);/** Animation Time duration */
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                } else
                    progressBarOTP.setProgress((int) (60000 - millisUntilFinished));


            }

            public void onFinish() {
                // When the wait ends, the resend link returns and the bar is reset and hidden.
                tv_resend.setVisibility(View.VISIBLE);
                progressBarOTP.setProgress(0);
                edt_otp.setBackgroundResource(R.drawable.edittext_style);
                progressBarOTP.setVisibility(View.GONE);
            }
        };
        cdtSMS.start();
    }

    /**
     * Each byte becomes two characters from TOTP.hexArray, high nibble first; the byte 0xAB uses
     * index 10 and then index 11.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0 to 255, so -1 becomes 255 and both
            // nibble indexes are 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = TOTP.hexArray[v >>> 4];
            hexChars[j * 2 + 1] = TOTP.hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Trims the code, then accepts it only if it is exactly six characters long; "12345" or
     * "1234567" gets the error dialog. The characters themselves are not checked.
     */
    private void fn2FANext() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": OTP fn2FANext() pressed");
        edt_otp.setText(edt_otp.getText().toString().trim());
        edt_otp.setSelection(edt_otp.getText().toString().length());
        if (!TextUtils.isEmpty(edt_otp.getText().toString()) && edt_otp.getText().toString().length() == 6) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": valid otp length=" + edt_otp.getText().toString().length());
            // Stops the code cycle so the field does not change while the check runs.
            if (cdtOTP != null)
                cdtOTP.cancel();
            try {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": verify code and login async tast called");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The code is the task's parameter. The result arrives in on2FAValidateStatus
                    // or on2FAValidateErrorOccured.
                    new task_2FAOTP_Validator(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, edt_otp.getText().toString());
                } else {
                    new task_2FAOTP_Validator(this).execute(edt_otp.getText().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
            }

        } else {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": otp message: Please enter valid verification code. length="+edt_otp.getText().toString().length());
            edt_otp.setEnabled(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAuthentication.this);
            builder.setTitle(getResources().getString(R.string.telnobex));
            builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
            builder.setMessage("Please enter valid verification code.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * A true status tears down all 2FA state and completes the login through onSuccess. A false
     * status re-enables the input and reports the wrong code.
     */
    @Override
    public void on2FAValidateStatus(boolean status) {
        try {
            if (status == true) {
                if (cdtOTP != null) {
                    cdtOTP.cancel();
                }
                // Stops fingerprint listening, so a touch during the handover cannot click sign-in
                // and start a second login.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(cancellationSignal!=null)
                {
                    cancellationSignal.cancel();
                    cancellationSignal=null;
                }
                }
                fingerPrintMethods = null;
                otpLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                // Clears the matched entry, the code, the password and both timers, so a later 2FA
                // round starts from nothing.
                subEntries.clear();
                edt_otp.setText(null);
                mEditTextPassword.setText(null);
                if (cdtOTP != null)
                    cdtOTP.cancel();
                if (cdtSMS != null)
                    cdtSMS.cancel();
                totp = null;
                cdtOTP = null;
                cdtSMS = null;
                while (true) {
                    if (loginLayout.getVisibility() == View.VISIBLE)
                        break;
                }

                // Finishes as a normal login; the empty result string is only logged.
                onSuccess("");
            } else {
                // Only the app-pairing path restarts the code cycle; start() runs it again from
                // the full 30 seconds. The SMS path leaves its resend timer alone.
                if (isCDTOTPProgress) {
                    cdtOTP.start();
                }
                edt_otp.setEnabled(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAuthentication.this);
                builder.setTitle(getResources().getString(R.string.telnobex));
                builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                builder.setMessage("Invalid verification code, please try again.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    @Override
    public void on2FAValidateErrorOccured(String err) {
        // Re-enables the input so the user can try again after a task error.
        edt_otp.setEnabled(true);
        String msg = "Something went wrong, Please try again.";
        // The OTP timer only exists for app pairing, not for SMS
        if (cdtOTP != null)
            cdtOTP.start();
        // An empty or null error falls back to the generic message.
        if (TextUtils.isEmpty(err)) {
            msg = "Something went wrong, Please try again.";
        } else {
            msg = err;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAuthentication.this);
        builder.setTitle(getResources().getString(R.string.telnobex));
        builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Gives up on 2FA: the app session is reset, the password form returns, and the user must sign
     * in again from the start. Fingerprint listening is re-armed for that retry.
     */
    private void fn2FAScreenSkip() {
        app = (TelnobexApp) getApplicationContext();

        app.fnReset();
        otpLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        subEntries.clear();
        edt_otp.setText(null);
        mEditTextPassword.setText(null);
        if (cdtOTP != null)
            cdtOTP.cancel();
        InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
        if (this.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);


        if (fingerPrintMethods == null) {
            fingerPrintMethods=new FingerPrintMethods();
        }
        isFingerPrintScanner();

    }

    /**
     * Executes the login and populates the callback's result
     */
    private void fnAttemptLoginDialogConfirm() {


        // Applies the licence saved for this identity before any login fragment runs. The file
        // comes from sharedPreferences_FINGERPRINT, set when the form was built.
        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
        String strKey = sharedPreferences.getString("lic", "");
        if (strKey != null && strKey.length() > 0) {
            KSecure objKSecure = new KSecure(getApplicationContext());
            objKSecure.setConfigurationsFromLicensingModel(strKey);
        }

        TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        FragmentManager fm = getSupportFragmentManager();

        AuthinticationEmailWriterFragment objTaskFregment = null;

        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Attempting to perform user login for " + mEmail);

        sharedPreferences = this.getSharedPreferences("auth", Context.MODE_PRIVATE);
        // The stored mode picks the fragment. Mode 0 matches no case online, so nothing happens.
        int authMode = sharedPreferences.getInt("authmode", 0);

        // Show a progress spinner, and kick off a background task to
        // perform the user login attempt.
        if (NetworkConnection.getConnection(this,false)) {

            switch (authMode) {
                case -1:
                    // In mode -1 the hidden username field holds the email, so this normally
                    // passes; if the two fields differ, the message is shown and the password is
                    // cleared.
                    if (mEmail.equalsIgnoreCase(mUserName)) {
                        // Any earlier "task" fragment is removed, so callbacks from a stale
                        // attempt cannot mix with this one. A new fragment then starts with the
                        // current email and password.
                        objTaskFregment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");

                        if (objTaskFregment != null) {
                            fm.beginTransaction().remove(objTaskFregment).commitAllowingStateLoss();
                            objTaskFregment = null;
                        }

                        if (objTaskFregment == null) {
                            try {
                                objTaskFregment = new AuthinticationEmailWriterFragment(mEmail, mPassword);
                                // A headless fragment is added by tag with no container.
                                // commitAllowingStateLoss lets the commit go through even after
                                // the state has been saved.
                                fm.beginTransaction().add(objTaskFregment, "task").commitAllowingStateLoss();

                                InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                                if (this.getCurrentFocus() != null)
                                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

                            } catch (Exception e) {
                                e.printStackTrace();
                                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

                            }
                        }
                    } else {
                        mMessageTextView.setVisibility(View.VISIBLE);
                        mMessageTextView.setText("Make sure email id, username and password are correct.");
                        mEditTextPassword.setText("");
                    }
                    break;
                case 1:
                    // AD mode replaces any pending "ADTask" with a new one carrying email,
                    // directory user name and password. Its result arrives in onSuccessAD,
                    // onErrorOccuredAD or onCancelAD.
                    ADLoginFragment objADTask = (ADLoginFragment) fm.findFragmentByTag("ADTask");
                    if (objADTask != null) {
                        fm.beginTransaction().remove(objADTask).commitAllowingStateLoss();
                        objADTask = null;
                    }
                    if (objADTask == null) {
                        try {
                            objADTask = new ADLoginFragment(mEmail, mUserName, mPassword);
                            fm.beginTransaction().add(objADTask, "ADTask").commitAllowingStateLoss();

                            InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                            if (this.getCurrentFocus() != null)
                                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

                        }
                    }
                    break;
                case 2:
                    // OKTA mode works the same way under the "OKTATask" tag, reporting to the OKTA
                    // callbacks.
                    OKTALoginFragment objOKTATask = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
                    if (objOKTATask != null) {
                        fm.beginTransaction().remove(objOKTATask).commitAllowingStateLoss();
                        objOKTATask = null;
                    }
                    if (objOKTATask != null) {
                        fm.beginTransaction().remove(objOKTATask).commitAllowingStateLoss();
                    }

                    if (objOKTATask == null) {
                        try {
                            objOKTATask = new OKTALoginFragment(mEmail, mUserName, mPassword);
                            fm.beginTransaction().add(objOKTATask, "OKTATask").commitAllowingStateLoss();

                            InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                            if (this.getCurrentFocus() != null)
                                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

                        }
                    }
                    break;
            }

        } else {
            // Offline, only mode -1 is tried, and an existing "task" fragment is kept rather than
            // replaced.
            if (authMode == -1) {
                objTaskFregment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");

                if (objTaskFregment == null) {
                    try {
                        objTaskFregment = new AuthinticationEmailWriterFragment(mEmail, mPassword);
                        fm.beginTransaction().add(objTaskFregment, "task").commitAllowingStateLoss();

                        InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                        if (this.getCurrentFocus() != null)
                            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

                    }
                }

            } else {
                // Modes that need the network are refused offline: the password is cleared, the
                // reason is shown, and fingerprint listening is re-armed for the retry.
                mEditTextPassword.setText("");
                mMessageTextView.setVisibility(View.VISIBLE);
                mMessageTextView.setText("Unable to login offline. Please make sure you are connected to internet and try again.");

                mEditTextPassword.requestFocus();
                if (fingerPrintMethods == null) {
                    fingerPrintMethods=new FingerPrintMethods();
                }
                isFingerPrintScanner();
            }
        }
    }

    /*
    * Login or error result for user login
    */
    public void onErrorOccured(String err) {
        // Shows the error, clears the password, and re-arms fingerprint listening. The "task"
        // fragment's progress dialog is closed before the fragment is removed, so it is not left
        // on screen. Finally the app session is reset.
        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error result: " + err);
        TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
        mMessageTextView.setVisibility(View.VISIBLE);
        mMessageTextView.setText(err);
        mEditTextPassword.setText("");
        if (fingerPrintMethods == null) {
            fingerPrintMethods=new FingerPrintMethods();
        }
        isFingerPrintScanner();
        FragmentManager fm = getSupportFragmentManager();

        AuthinticationEmailWriterFragment objTaskFregment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");

        if (objTaskFregment != null) {
            if (objTaskFregment.m_progressDialog != null && objTaskFregment.m_progressDialog.isShowing()) {
                objTaskFregment.m_progressDialog.dismiss();
                objTaskFregment.m_progressDialog = null;
            }
            fm.beginTransaction().remove(objTaskFregment).commitAllowingStateLoss();
        }

        app = (TelnobexApp) getApplicationContext();
        app.fnReset();

    }

    /**
     * Failure from the AD step. The fragment and its dialog are removed first; then the message
     * decides between a new mode lookup and a plain error.
     */
    public void onErrorOccuredAD(String err) {

        FragmentManager fm = getSupportFragmentManager();
        ADLoginFragment objTaskFregment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
        if (fingerPrintMethods == null) {
            fingerPrintMethods=new FingerPrintMethods();
        }
        isFingerPrintScanner();
        if (objTaskFregment != null) {
            if (objTaskFregment.m_progressDialog != null && objTaskFregment.m_progressDialog.isShowing()) {
                objTaskFregment.m_progressDialog.dismiss();
                objTaskFregment.m_progressDialog = null;
            }
            fm.beginTransaction().remove(objTaskFregment).commitAllowingStateLoss();
        }

        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error result: " + err);

        // Only this exact text, compared without case, starts a new NewLoginFragment lookup for
        // the typed email, and only if none is pending. Its result, through onNewLoginSuccess or
        // onNewLoginErrorOccured, can switch the form to another mode. The password is not cleared
        // on this branch.
        if (err.equalsIgnoreCase("LDAP not configured in the hybrid appliance")) {
            NewLoginFragment objNewTaskFregment1 = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            if (objNewTaskFregment1 == null) {
                String strEmail = mAutoCompleteEmailID.getText().toString();
                NewLoginFragment objNewFregment1 = new NewLoginFragment(strEmail, mContext);
                fm.beginTransaction().add(objNewFregment1, "newLogintask").commitAllowingStateLoss();
                InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                if (this.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } else {
            TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
            mMessageTextView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(err);
            mEditTextPassword.setText("");
            app = (TelnobexApp) getApplicationContext();
            app.fnReset();
        }


    }

    /**
     * Used when the licence forbids mobile access after the server accepted the credentials. All
     * lookup and directory fragments are removed, the password is cleared, listening is re-armed,
     * the session is reset, and a dialog that cannot be dismissed without OK explains the block.
     */
    private void showBlockMessage() {
        FragmentManager fm = getSupportFragmentManager();

        NewLoginFragment objNewTaskFregment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
        ADLoginFragment objADTask = (ADLoginFragment) fm.findFragmentByTag("ADTask");
        OKTALoginFragment objOKTATask = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
        if (objOKTATask != null) {
            fm.beginTransaction().remove(objOKTATask).commitAllowingStateLoss();
        }
        if (objADTask != null) {
            fm.beginTransaction().remove(objADTask).commitAllowingStateLoss();
        }
        if (objNewTaskFregment != null) {
            fm.beginTransaction().remove(objNewTaskFregment).commitAllowingStateLoss();
        }
        mEditTextPassword.setText(null);

        fingerPrintMethods=new FingerPrintMethods();
        isFingerPrintScanner();
        app.fnReset();
        new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.lbl_dBlockMobileAccessTitle))
                .setMessage(getString(R.string.lbl_dBlockMobileAccessMessage))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(R.drawable.ic_launcher)
                .setCancelable(false).show();

    }

    /**
     * AD step succeeded. If mobile access is allowed, fingerprint data is stored, authUserId is
     * saved, and the second step starts; otherwise the block message is shown.
     */
    public void onSuccessAD(String username, String pwd) {
        app = (TelnobexApp) getApplicationContext();
        if (KSecure.bAllowAccessMobileDevices) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String encPwd = "";
                com.telnobex.galaxkeycorelib.Symm objSymm = new com.telnobex.galaxkeycorelib.Symm();
                // The typed password and the directory user name are each AES-encrypted with Symm
                // under the key string that isFingerPrintScanner decrypts with, then
                // Base64-encoded. Without a value the stored text stays empty.
                if (mPassword != ""&&mPassword!=null) {
                    byte[] byte_pwd = objSymm.AESEncrypt(mPassword.getBytes(), "AES_KEY_16_CHARS");
                    encPwd = new String(org.kobjects.base64.Base64.encode(byte_pwd));
                }
                String encUser = "";
                if (username != ""&&username!=null) {
                    byte[] byte_username = objSymm.AESEncrypt(username.getBytes(), "AES_KEY_16_CHARS");
                    encUser = new String(org.kobjects.base64.Base64.encode(byte_username));
                }
                // With the toggle on, the encrypted user and password are kept for fingerprint
                // login; with it off they are blanked. The licence is saved in both cases.
                if (objToggle.isChecked()) {
                    editor.putBoolean("toggle", true);
                    editor.putString("userid", encUser);
                    editor.putString("pwd", encPwd);
                    editor.putString("lic", KSecure.strUpdatedLicenceEncrypted);
                    editor.commit();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+":Remembered the credentials for fingerprint");
                } else {
                    editor.putBoolean("toggle", false);
                    editor.putString("userid", "");
                    editor.putString("pwd", "");
                    editor.putString("lic", KSecure.strUpdatedLicenceEncrypted);
                    editor.commit();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+": cleared the credentials for fingerprint");
                }
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Login successful");
                // lastlogin is written every time, even with the toggle off. isFingerPrintScanner
                // compares it with the remembered user.
                editor.putString("lastlogin", encUser);
                editor.commit();
            } else
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Not a marshmallow phone. so cannot remember anything for fingerprint");

        FragmentManager fm = getSupportFragmentManager();

            NewLoginFragment objNewTaskFregment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            ADLoginFragment objADTask = (ADLoginFragment) fm.findFragmentByTag("ADTask");
            OKTALoginFragment objOKTATask = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
            if (objOKTATask != null) {
                fm.beginTransaction().remove(objOKTATask).commitAllowingStateLoss();
            }
            if (objADTask != null) {
                fm.beginTransaction().remove(objADTask).commitAllowingStateLoss();
            }
            if (objNewTaskFregment != null) {
                fm.beginTransaction().remove(objNewTaskFregment).commitAllowingStateLoss();
            }
            AuthinticationEmailWriterFragment objTaskFregment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");
            sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Saved so that onCreate can refill the directory user name on the next visit.
            editor.putString("authUserId", username);
            editor.commit();
            // The second step runs AuthinticationEmailWriterFragment with the email and the pwd
            // from this callback, not the typed password, and only if no "task" fragment is
            // already pending.
            if (objTaskFregment == null) {
                objTaskFregment = new AuthinticationEmailWriterFragment(mEmail, pwd);
                fm.beginTransaction().add(objTaskFregment, "task").commitAllowingStateLoss();

                InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                if (this.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } else {
            showBlockMessage();
        }

    }


    /**
     * Cancelling the AD step clears the password and re-arms listening; the chosen identity stays.
     */
    public void onCancelAD() {
        mEditTextPassword.setText(null);
        if (fingerPrintMethods == null) {
            fingerPrintMethods=new FingerPrintMethods();
        }
        isFingerPrintScanner();
    }

    /**
     * Failure from the OKTA step, handled like onErrorOccuredAD. The password is cleared on both
     * branches here.
     */
    public void onErrorOccuredOKTA(String err) {
        FragmentManager fm = getSupportFragmentManager();

        OKTALoginFragment objOKTATask = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
        if (fingerPrintMethods == null) {
            fingerPrintMethods=new FingerPrintMethods();
        }
        isFingerPrintScanner();
        if (objOKTATask != null) {
            if (objOKTATask.m_progressDialog != null && objOKTATask.m_progressDialog.isShowing()) {
                objOKTATask.m_progressDialog.dismiss();
                objOKTATask.m_progressDialog = null;
            }

            fm.beginTransaction().remove(objOKTATask).commitAllowingStateLoss();
        }

        mEditTextPassword.setText("");

        // This exact text, compared without case, starts a new mode lookup for the typed email
        // instead of showing the message.
        if (err.equalsIgnoreCase("Okta not configured in the hybrid appliance")) {

            NewLoginFragment objNewTaskFregment1 = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            if (objNewTaskFregment1 == null) {
                String strEmail = mAutoCompleteEmailID.getText().toString();
                NewLoginFragment objNewFregment1 = new NewLoginFragment(strEmail, mContext);
                fm.beginTransaction().add(objNewFregment1, "newLogintask").commitAllowingStateLoss();

                InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                if (this.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } else {
            TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
            mMessageTextView.setVisibility(View.VISIBLE);
            mMessageTextView.setText(err);
            app = (TelnobexApp) getApplicationContext();
            app.fnReset();
        }


    }

    /**
     * OKTA step succeeded. It matches onSuccessAD, except that authUserId comes from the trimmed
     * username field and the fragments' progress dialogs are closed before the fragments are
     * removed.
     */
    public void onSuccessOKTA(String username, String pwd) {
        if (KSecure.bAllowAccessMobileDevices) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String encPwd = "";
                com.telnobex.galaxkeycorelib.Symm objSymm = new com.telnobex.galaxkeycorelib.Symm();
                if (mPassword != ""&&mPassword!=null) {
                    byte[] byte_pwd = objSymm.AESEncrypt(mPassword.getBytes(), "AES_KEY_16_CHARS");
                    encPwd = new String(org.kobjects.base64.Base64.encode(byte_pwd));
                }
                String encUser = "";
                if (username != ""&&username!=null) {
                    byte[] byte_username = objSymm.AESEncrypt(username.getBytes(), "AES_KEY_16_CHARS");
                    encUser = new String(org.kobjects.base64.Base64.encode(byte_username));
                }
                if (objToggle.isChecked()) {
                    editor.putBoolean("toggle", true);
                    editor.putString("userid", encUser);
                    editor.putString("pwd", encPwd);
                    editor.putString("lic", KSecure.strUpdatedLicenceEncrypted);
                    editor.commit();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+":Remembered the credentials for fingerprint");
                } else {
                    editor.putBoolean("toggle", false);
                    editor.putString("userid", "");
                    editor.putString("pwd", "");
                    editor.putString("lic", KSecure.strUpdatedLicenceEncrypted);
                    editor.commit();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+": cleared the credentials for fingerprint");
                }
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Login successful");
                editor.putString("lastlogin", encUser);
                editor.commit();
            } else
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Not a marshmallow phone. so cannot remember anything for fingerprint");
        // The directory user name saved here is the typed field text, not the username passed to
        // this callback.
        sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("authUserId", mAutoCompleteUsername.getText().toString().trim());
        editor.commit();
        FragmentManager fm = getSupportFragmentManager();

        NewLoginFragment objNewTaskFregment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
        ADLoginFragment objADTask = (ADLoginFragment) fm.findFragmentByTag("ADTask");
        OKTALoginFragment objOKTATask = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
        try {
            if (objOKTATask != null) {
                if (objOKTATask.m_progressDialog != null && objOKTATask.m_progressDialog.isShowing()) {
                    objOKTATask.m_progressDialog.dismiss();
                    objOKTATask.m_progressDialog = null;
                }
                fm.beginTransaction().remove(objOKTATask).commitAllowingStateLoss();
            }
            if (objADTask != null) {
                if (objADTask.m_progressDialog != null && objADTask.m_progressDialog.isShowing()) {
                    objADTask.m_progressDialog.dismiss();
                    objADTask.m_progressDialog = null;
                }
                fm.beginTransaction().remove(objADTask).commitAllowingStateLoss();
            }
            if (objNewTaskFregment != null) {
                if (objNewTaskFregment.m_progressDialog != null && objNewTaskFregment.m_progressDialog.isShowing()) {
                    objNewTaskFregment.m_progressDialog.dismiss();
                    objNewTaskFregment.m_progressDialog = null;
                }
                fm.beginTransaction().remove(objNewTaskFregment).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        try {
            AuthinticationEmailWriterFragment objTaskFregment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");
            if (objTaskFregment != null) {

                fm.beginTransaction().remove(objTaskFregment).commitAllowingStateLoss();
            }
            if (objTaskFregment == null) {
                objTaskFregment = new AuthinticationEmailWriterFragment(mEmail, pwd);
                fm.beginTransaction().add(objTaskFregment, "task").commitAllowingStateLoss();

                InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                if (this.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
        } else {
            showBlockMessage();
        }

    }

    /**
     * Cancelling the OKTA step clears the password and re-arms listening.
     */
    public void onCancelOKTA() {
        mEditTextPassword.setText(null);
        if (fingerPrintMethods == null) {
            fingerPrintMethods=new FingerPrintMethods();
        }
        isFingerPrintScanner();
    }

    /*
    * Correct login for user
    */
    public void onSuccess(String result) {
        // Final step for every login path, including 2FA. The UI work runs on the main thread
        // whichever thread delivers the callback. The pending "task" fragment and the OTP cycle
        // are cleared first.
        System.gc();
        // Pops every back-stack entry so that no earlier fragment stays behind.
        fnClearBackStackFragments();
        final String strResult = result;

        ActivityAuthentication.this.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    FragmentManager fm = getSupportFragmentManager();
                    AuthinticationEmailWriterFragment objTaskFregment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");
                    if (objTaskFregment != null) {

                        fm.beginTransaction().remove(objTaskFregment).commitAllowingStateLoss();
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                }

                if (cdtOTP != null)
                    cdtOTP.cancel();


                // Without mobile access, the block message replaces everything that follows.
                if (KSecure.bAllowAccessMobileDevices) {
                    try {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Success result: " + strResult);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            String encPwd = "";
                            com.telnobex.galaxkeycorelib.Symm objSymm = new com.telnobex.galaxkeycorelib.Symm();
                            if (mPassword != ""&&mPassword!=null) {
                                byte[] byte_pwd = objSymm.AESEncrypt(mPassword.getBytes(), "AES_KEY_16_CHARS");
                                encPwd = new String(org.kobjects.base64.Base64.encode(byte_pwd));
                            }
                            String encUser = "";
                            // The remembered user comes from the username field; in mode -1 this
                            // is the email that setUIForTelnobexLogin placed there.
                            String userName=mAutoCompleteUsername.getText().toString().trim();
                            if (userName != ""&&userName!=null) {
                                byte[] byte_username = objSymm.AESEncrypt(userName.getBytes(), "AES_KEY_16_CHARS");
                                encUser = new String(org.kobjects.base64.Base64.encode(byte_username));
                            }
                            if (objToggle.isChecked()) {
                                editor.putBoolean("toggle", true);
                                editor.putString("userid", encUser);
                                editor.putString("pwd", encPwd);
                                editor.putString("lic", KSecure.strUpdatedLicenceEncrypted);
                                editor.commit();
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING+":Remembered the credentials for fingerprint");
                            } else {
                                editor.putBoolean("toggle", false);
                                editor.putString("userid", "");
                                editor.putString("pwd", "");
                                editor.putString("lic", KSecure.strUpdatedLicenceEncrypted);
                                editor.commit();
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": cleared the credentials for fingerprint");
                            }
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Login successful");
                            editor.putString("lastlogin", encUser);
                            editor.commit();
                        } else
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Not a marshmallow phone. so cannot remember anything for fingerprint");

                        // The password is kept for the session only when one was typed.
                        if (!TextUtils.isEmpty(mPassword)) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": set session");
                            SharedPrefManager.setPassword(mPassword);
                        }

                        TelnobexApp app = (TelnobexApp) getApplicationContext();

                        TelnobexDataSource GDS = new TelnobexDataSource(ActivityAuthentication.this);
                        GDS.open();
                        // Records app.mLastLoginId as the last user, which onCreate reads back to
                        // prefill the form.
                        GDS.setLastLoggedInUserId(app.mLastLoginId);
                        GDS.close();

                        // The launch mode decides the next screen: the composer, returning to the
                        // caller on relogin, or the dashboard.
                        switch (m_nMode_type) {
                            case TelnobexApp.MODE_EMAIL_WRITER:
                                //Show email writing
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Selected to compose a new Telnobex email");
                                Intent inEW = new Intent(ActivityAuthentication.this, ActivityEmailComposer.class);
                                startActivityForResult(inEW, SEND_EMAIL);
                                finish();
                                break;
                            case TelnobexApp.MODE_RELOGIN:
                                finish();
                                break;
                            default:
                                Intent intent = new Intent(ActivityAuthentication.this, ActivityTelnobexDashboard.class);
                                intent.putExtra("ShowEmailWriter", 0);
                                // Starts the dashboard in a new task and clears the old one, so
                                // Back cannot return to this screen.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthentication.this, DEBUG_STRING, e);
                        // Any failure while storing or routing finishes the screen after logging.
                        finish();
                    }
                } else {
                    showBlockMessage();
                }
            }
        });


    }

    public void onCancelTelnobex() {
        mEditTextPassword.setText(null);
        if (fingerPrintMethods == null) {
            fingerPrintMethods=new FingerPrintMethods();
        }
        isFingerPrintScanner();
    }

    /**
     * Called when the first login step requires 2FA. The "task" fragment is removed; then, when
     * mobile access is allowed and the device is online, app.mTwoFA is decrypted and parsed to
     * pick the app or SMS screen. An empty 2FA string, or no connection, completes the login
     * directly.
     */
    public void on2FAPaired(String strKey) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            AuthinticationEmailWriterFragment objTaskFregment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");
            if (objTaskFregment != null) {

                fm.beginTransaction().remove(objTaskFregment).commitAllowingStateLoss();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        if (KSecure.bAllowAccessMobileDevices) {
            if (NetworkConnection.getConnection(this,false)) {
                String str2Fa = app.mTwoFA;
                KSecure.currentIdentity.set2FA(app.mTwoFA);
                if (TextUtils.isEmpty(str2Fa) == false) {
                    try {
                        Symm objSymm = new Symm();
                        // The 2FA string is Base64 without line wrapping over Symm AES output. A
                        // null result means it could not be decrypted: the message is shown, the
                        // password is cleared, and listening is re-armed.
                        byte[] decrypted = objSymm.AESDecrypt(android.util.Base64.decode(str2Fa, android.util.Base64.NO_WRAP), "AES_KEY_16_CHARS");
                        if (decrypted == null) {
                            TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
                            mMessageTextView.setVisibility(View.VISIBLE);
                            mMessageTextView.setText("Could not decrypt data");
                            mEditTextPassword.setText(null);
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Unable to decrypt 2FA string: " + str2Fa);

                            Log.d("Log", "Could not decrypt data: " + str2Fa);
                            if (fingerPrintMethods == null) {
                                fingerPrintMethods=new FingerPrintMethods();
                            }
                            isFingerPrintScanner();
                        }
                        else {
                            String str = new String(decrypted, "UTF-8");

                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            // Entity references are not expanded while this XML is parsed.
                            factory.setExpandEntityReferences(false);
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            InputSource is = new InputSource();
                            is.setCharacterStream(new StringReader(str));
                            Document doc = builder.parse(is);
                            // Only the first <type> element counts. "app" and "sms", compared
                            // without case, pick the screen; any other value skips 2FA with an
                            // error.
                            String deviceType = doc.getElementsByTagName("type").item(0).getTextContent();

                            if (deviceType.equalsIgnoreCase("app")) {
                                loginLayout.setVisibility(View.GONE);
                                otpLayout.setVisibility(View.VISIBLE);
                                GSSDS = GSSDataSource.getInstance(getApplicationContext());
                                List<TwoStep> GSSList = GSSDS.fnGetItemsUserId();
                                if (GSSList.size() > 0) {
                                    for (int i = 0; i < GSSList.size(); i++) {
                                        // Rows with both an empty user name and an empty pin are
                                        // skipped; the first row matching the email, ignoring
                                        // case, is kept.
                                        if (TextUtils.isEmpty(GSSList.get(i).getUserName().toString()) && TextUtils.isEmpty(GSSList.get(i).getStrPin().toString()))
                                            continue;
                                        if (mAutoCompleteEmailID.getText().toString().trim().equalsIgnoreCase(GSSList.get(i).getUserName().toString())) {
                                            subEntries.add(GSSList.get(i));
                                            break;
                                        }
                                    }
                                }

                                // With a local key, the code is generated, the 30-second cycle
                                // starts, and a six-character code is submitted at once. Without
                                // one, the user must enter the code from the other device and the
                                // bar is hidden.
                                if (subEntries != null) {
                                    if (subEntries.size() > 0) {
                                        tv_title_msg.setText(getResources().getString(R.string.title_msg_2fs_device_current));
                                        fnGenOTP();
                                        fnProgress();
                                        isCDTOTPProgress = true;
                                        if (edt_otp.getText().toString().trim().length() == 6){
                                            ib_next.performClick();
                                        }
                                    } else {
                                        tv_title_msg.setText(getResources().getString(R.string.title_msg_2fs_device));
                                        progressBarOTP.setVisibility(View.GONE);
                                        isCDTOTPProgress = false;
                                    }
                                } else {
                                    tv_title_msg.setText(getResources().getString(R.string.title_msg_2fs_device));
                                }
                            } else if (deviceType.equalsIgnoreCase("sms")) {

                                // The SMS branch reads the first <mobno> element and shows it
                                // masked before sending a code.
                                String mobNo = doc.getElementsByTagName("mobno").item(0).getTextContent();
                                loginLayout.setVisibility(View.GONE);
                                otpLayout.setVisibility(View.VISIBLE);
                                tv_title_msg.setText(getResources().getString(R.string.title_msg_2fs_sms));
                                // All but the last four characters become stars: "1234567890"
                                // gives the prefix "123456" and shows "******7890". A number
                                // shorter than four characters throws, and the catch below shows
                                // the exception message.
                                if (!TextUtils.isEmpty(mobNo)) {
                                    // Mask all but the last digits of the mobile number
                                    String tmpMobNo = mobNo.substring(0, (mobNo.length() - 1) - 3);
                                    StringBuilder sb = new StringBuilder();
                                    for (int i = 0; i < tmpMobNo.length(); i++) {
                                        sb.append("*");
                                    }
                                    String strMobNo = mobNo.replace(tmpMobNo, sb.toString());
                                    tv_mobno.setVisibility(View.VISIBLE);
                                    tv_mobno.setText(strMobNo.toString());
                                }
                                // Sends the first SMS and starts the 60-second resend wait.
                                fnResendSmsProgress();
                            } else {
                                // An unknown pairing type abandons 2FA through fn2FAScreenSkip and
                                // then explains why in a dialog.
                                fn2FAScreenSkip();
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(ActivityAuthentication.this);
                                builder2.setTitle(getResources().getString(R.string.telnobex));
                                builder2.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                                builder2.setMessage("Invalid device pairing type, please try again.");
                                builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder2.show();
                            }
                        }
                    } catch (Exception e) {
                        // Any decode, parse or lookup failure shows the exception message and
                        // clears the password.
                        e.printStackTrace();
                        TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
                        mMessageTextView.setVisibility(View.VISIBLE);
                        mMessageTextView.setText(e.getMessage());
                        mEditTextPassword.setText(null);
                        LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                    }
                } else {
                    onSuccess("");
                }
            } else {
                onSuccess("");
            }
        } else {
            showBlockMessage();
        }
    }

    private void fnClearBackStackFragments() {
        // Pops the whole fragment back stack, including the bottom entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the composer's request, returning RESULT_OK, closes this screen.
        if (requestCode == SEND_EMAIL && resultCode == RESULT_OK) {
            finish();
        }
    }

    /*The user has asked activity to register for a new Telnobex ID*/
    public void onRegisterNew(View view) {
        // Has the View signature used by layout click handlers. It opens sign-up and finishes this
        // screen, so Back from sign-up does not return here.
        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Selected to register new to ActivityAuthentication");
        Intent in = new Intent(this, ActivitySignUp.class);
        startActivity(in);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Applies the same orientation padding as onCreate when the configuration changes without
        // the activity being recreated.
        super.onConfigurationChanged(newConfig);
        try {
            ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
            RelativeLayout lay_otpinput = (RelativeLayout) findViewById(R.id.lay_otpinput);
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                sv.setPadding(0, 0, 0, 0);
                lay_otpinput.setPadding(0, 0, 0, 0);
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sv.setPadding(100, 0, 100, 0);
                lay_otpinput.setPadding(200, 0, 200, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

    @Override
    public void onBackPressed() {
        if (snackbar != null)
            snackbar.dismiss();
        if (otpLayout.getVisibility() != View.VISIBLE) {
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Exit")
                    .setMessage("Are you sure you want to exit?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            /** Stopping force update AsyncTask if its busy */
                            try {
                                if (appUpdate != null) {
                                    appUpdate.cancel(true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                LoggerTelnobex.fnLogException(ActivityAuthentication.this, DEBUG_STRING, e);
                            }
                            ((TelnobexApp) getApplicationContext()).fnReset();

                            try {
                                // Exit path by API level: API 21 and above ends the task and all
                                // its activities; API 16 to 20 ends the affinity and the process;
                                // older versions only end the process. Any failure falls back to
                                // System.exit.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    finishAndRemoveTask();
                                    finishAffinity();
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    finishAffinity();
                                    System.exit(0);
                                } else {
                                    System.exit(0);
                                }
                            } catch (Exception ex) {
                                LoggerTelnobex.fnLogException(ActivityAuthentication.this, DEBUG_STRING, ex);
                                ex.printStackTrace();
                                System.exit(0);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the exit shows the offline banner again if the device is
                            // still disconnected.
                            showNetworkConnectionMessage();
                        }
                    }).setIcon(R.drawable.ic_launcher).show();
        }
    }

    public void onClickAbout(View v) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Clicked ActivityAbout");
        Intent in = new Intent(this, ActivityAbout.class);
        startActivity(in);
    }

    /**
     * Copies the dialog's current window attributes and changes only the size, to full width and
     * content height.
     */
    public static void doKeepDialog(Dialog dialog) {
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean isContactSucess = false;
        switch (requestCode) {
            case REQUEST_CODE_FOR_BOTH_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fnRunStoragePermissionCode();

                    // Index 1 is READ_CONTACTS, because fnCheckPermissions asks for storage first.
                    if (grantResults.length > 0 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        fnSetupContactAdapter();
                        isContactSucess = true;
                    } else {
                        showErrorDialog(PermissionErrorType.WarningContacts);
                    }
                    // Once both are granted, fnCheckPermissions runs again, finds both granted and
                    // runs both granted branches.
                    if (isContactSucess) {
                        fnCheckPermissions();
                    }
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showErrorDialog(PermissionErrorType.ErrorStorage);
                }
                break;
            case REQUEST_CODE_FOR_STORAGE_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fnRunStoragePermissionCode();
                } else {
                    showErrorDialog(PermissionErrorType.ErrorStorage);
                }
                break;
            case REQUEST_CODE_FOR_CONTACTS_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fnSetupContactAdapter();
                    // Contacts granted on their own fills the username suggestions; a refusal only
                    // warns, since login works without them.
                    break;
                } else {
                    showErrorDialog(PermissionErrorType.WarningContacts);
                }
                break;
        }

    }

    /**
     * Runs upon Storage permission
     */
    private void fnRunStoragePermissionCode() {
        // Deletes the log folder in external storage: first its direct children, then the folder
        // itself. It then starts ServiceLoadSavedGSSFiles.
        File appDirs = new File(Environment.getExternalStorageDirectory() + "/TelnobexLogFiles");
        if (appDirs.exists()) {
            if (appDirs.isDirectory()) {
                String[] children = appDirs.list();
                for (String aChildren : children) {
                    new File(appDirs, aChildren).delete();
                }
                appDirs.delete();
            }
        }
        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Starting upload service to check saved GSS files if any");
        Intent intent = new Intent(this, ServiceLoadSavedGSSFiles.class);
        startService(intent);
    }

    /**
     * checks and asks for storage and contact read permission
     */
    private void fnCheckPermissions() {
        // If both permissions are missing, one request asks for both. Otherwise each missing one
        // is requested on its own, and each granted one runs its setup at once. Called from
        // onCreate and onRestart.
        boolean isStotagePermGranted = false;
        boolean isContactsPermGranted = false;
        //Check Storage Permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            isStotagePermGranted = true;
        }

        //Check Read contacts permission
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            isContactsPermGranted = true;
        }

        if (!isStotagePermGranted && !isContactsPermGranted) {
            // If Both Permission is not Granted
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_CONTACTS}, REQUEST_CODE_FOR_BOTH_PERMISSIONS);
        } else {
            if (!isStotagePermGranted) {
                // If Storage Permission is not granted
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_FOR_STORAGE_PERMISSIONS);
            } else {
                fnRunStoragePermissionCode();
            }
            if (!isContactsPermGranted) {
                // If Contacts Read Permission is not granted
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                        REQUEST_CODE_FOR_CONTACTS_PERMISSIONS);
            } else {
                fnSetupContactAdapter();
            }
        }

    }

    /**
     * Gets all the contacts
     */
    private void fnSetupContactAdapter() {
        try {
            if (app != null) {
                // Suggests addresses from app.mListEmailContacts after one typed character;
                // nothing happens while app is null.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, app.mListEmailContacts);
                mAutoCompleteUsername.setAdapter(adapter);
                mAutoCompleteUsername.setThreshold(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

    /**
     * gets the login history
     */
    private void fnSetupHistoryAdapter() {
        // Loads the login history from the database into the email dropdown, showing suggestions
        // after one character. An empty cursor gives an empty list.
        TelnobexDataSource GDS = new TelnobexDataSource(this);
        GDS.open();
        Cursor cursor = GDS.fnGetDbLoginHistory();

        List<pojo_User_History> userList = new ArrayList<pojo_User_History>();
        if (cursor.moveToFirst()) {
            userList.clear();
            do {
                // Column 0 is the user, lowercased; column 1 is the mode, parsed as an integer. A
                // non-numeric mode throws NumberFormatException.
                userList.add(new pojo_User_History(cursor.getString(0).toString().toLowerCase(), Integer.parseInt(cursor.getString(1).toString().toLowerCase())));
            } while (cursor.moveToNext());
        }
        cursor.close();
        GDS.close();
        adapter = new UserHistoryAdapter(this, R.layout.user_list_item, R.id.singleItem, userList);
        mAutoCompleteEmailID.setAdapter(adapter);
        mAutoCompleteEmailID.setThreshold(1);
    }

    /**
     * Picks the text and button of showErrorDialog: storage is presented as required, contacts
     * only as a warning.
     */
    private enum PermissionErrorType
    {
        ErrorStorage,
        WarningContacts,
        ErrorWindow;
    }

    /**
     * Both handled types offer a button that opens this app's system settings page. The dialog
     * cannot be dismissed any other way.
     */
    private void showErrorDialog(PermissionErrorType type)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAuthentication.this);
        switch (type)
        {


            case ErrorStorage:
                builder.setTitle("Permission required").
                        setMessage(getResources().getString(R.string.error_no_storage_perm));
                builder.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                break;
            case WarningContacts:
                builder.setTitle("Warning").
                        setMessage(getResources().getString(R.string.error_no_contacts_perm));
                builder.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
                break;
        }
        builder.setIcon(R.drawable.ic_launcher);
        builder.setCancelable(false).show();
    }


    /**
     * Opens ActivityTwoFactorAuthentication.
     */
    public void fnShowTwoStepPage(View v) {
        Intent intent = new Intent(this, ActivityTwoFactorAuthentication.class);
        startActivity(intent);
    }

    /**
     * The visible Yoti image button forwards its click to the SDK button, which runs the Yoti
     * listeners set in onCreate.
     */
    public void fnYotiClick(View v) {
        yotiSDKButton.performClick();
    }


    public void onNext(View v) {
        // The email is lowercased and trimmed before any check, so history lookups and stored ids
        // always use that form.
        mAutoCompleteEmailID.setText(mAutoCompleteEmailID.getText().toString().toLowerCase().trim());
        mAutoCompleteEmailID.dismissDropDown();
        mAutoCompleteEmailID.setSelection(mAutoCompleteEmailID.getText().toString().length());
        Vibrator v2 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        long[] pattern = {0, 100, 300, 100};
        mAutoCompleteEmailID.setError(null);


        String strEmailAddress = mAutoCompleteEmailID.getText().toString();
        boolean cancel = false;
        View focusView = null;
        // An empty address fails both checks; the second one wins, so the user sees "Please enter
        // valid email id" and feels a 100 ms buzz.
        if (TextUtils.isEmpty(strEmailAddress) || strEmailAddress.trim().length() == 0) {

            // Check for a valid email address.
            mAutoCompleteEmailID.setError(getString(R.string.error_field_required));
            focusView = mAutoCompleteEmailID;
            cancel = true;

        }
        if (!isValidEmail(strEmailAddress)) {
            mAutoCompleteEmailID.setError("Please enter valid email id");
            focusView = mAutoCompleteEmailID;
            v2.vibrate(100);
            cancel = true;

        }

        // The fingerprint prompt is hidden while the identity is being chosen.
        textViewFingerPrint.clearAnimation();
        textViewFingerPrint.setVisibility(View.GONE);

        if (cancel == false) {

            try {
                String entered = mAutoCompleteEmailID.getText().toString();
                if (entered != null) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+" Identity entered for login: " + entered);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
            }

            // Online: the screen is locked behind the loader, the stored mode keys are removed,
            // and a NewLoginFragment looks up the mode. The result arrives in onNewLoginSuccess or
            // onNewLoginErrorOccured.
            if (NetworkConnection.getConnection(this,false)) {
                ((ImageButton) findViewById(R.id.nextButton)).setEnabled(false);
                ((TextView) findViewById(R.id.textViewMessage)).setText(null);
                ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(0f);
                ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(v.getHeight());
                mAutoCompleteEmailID.setEnabled(false);
                fnShowNewProgress(true);
                sharedPreferences = this.getSharedPreferences("auth", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Removing the stored mode first means a failed lookup leaves no stale mode for
                // the next onCreate to restore.
                editor.remove("authmode");
                editor.remove("authid");
                editor.remove("authUserId");

                editor.commit();
                String strUsername = mAutoCompleteEmailID.getText().toString();
                FragmentManager fm = getSupportFragmentManager();
                NewLoginFragment objNewTaskFregment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
                NewLoginFragment objNewTaskFregment1 = new NewLoginFragment(strUsername, mContext);
                fm.beginTransaction().add(objNewTaskFregment1, "newLogintask").commitAllowingStateLoss();

                InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                if (this.getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

            } else {
                ((ImageButton) findViewById(R.id.nextButton)).setEnabled(false);
                ((TextView) findViewById(R.id.textViewMessage)).setText(null);
                ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(0f);
                ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(v.getHeight());
                mAutoCompleteEmailID.setEnabled(false);
                fnShowNewProgress(true);
                sharedPreferences = this.getSharedPreferences("auth", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("authmode");
                editor.remove("authid");
                editor.remove("authUserId");

                editor.commit();
                // Offline, the mode can only come from the history: the dropdown pick, or else a
                // lookup of the typed text.
                if (selectedItem==null){
                    selectedItem = adapter.fnCheckIsAvailabeAndGet(mAutoCompleteEmailID.getText().toString().trim());
                }
                if (selectedItem!=null){


                    // A history mode of -1 is passed on as 0, which onNewLoginSuccess stores back
                    // as -1. Modes 1 and 2 pass through unchanged.
                    editor.putInt("authmode", selectedItem.getUserMode() == -1 ? 0 : selectedItem.getUserMode());
                    editor.putString("authid", selectedItem.getUser());
                    editor.putString("authUserId","");

                    editor.commit();

                    InputMethodManager imm = (InputMethodManager) getSystemService(ActivityAuthentication.INPUT_METHOD_SERVICE);
                    if (this.getCurrentFocus() != null)
                        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
                    sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                    String strKey = sharedPreferences.getString("lic", "");
                    if (strKey != null && strKey.length() > 0) {
                        KSecure objKSecure = new KSecure(getApplicationContext());
                        objKSecure.setConfigurationsFromLicensingModel(strKey);
                    }
                    // Runs the same success path as an online lookup, after the saved licence has
                    // been applied.
                    onNewLoginSuccess(selectedItem.getUserMode() == -1 ? 0 : selectedItem.getUserMode(), mAutoCompleteEmailID.getText().toString());

                }
                else{
                    // An address that is not in the history cannot be resolved offline. The form
                    // is unlocked again with a message.
                    TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
                    mMessageTextView.setVisibility(View.VISIBLE);
                    mMessageTextView.setText("Please make sure you are connected to internet and try again");
                    mAutoCompleteEmailID.setEnabled(true);
                    ((ImageButton) findViewById(R.id.nextButton)).setEnabled(true);
                    ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0);
                    fnShowNewProgress(false);
                    ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1f);
                }

            }
        } else {
            mAutoCompleteEmailID.setEnabled(true);
            ((ImageButton) findViewById(R.id.nextButton)).setEnabled(true);
            ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0);
            fnShowNewProgress(false);
            ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1f);
        }

        // The pick is forgotten, so the next Next looks it up again.
        selectedItem=null;
    }





    /**
     * Returns to entering an email: the stored mode keys and the username and password are
     * cleared, and the field is unlocked with its clear icon. HideOtherUIComponent runs first and
     * empties sharedPreferences_FINGERPRINT, so the toggle at the end is not read from any
     * per-identity file.
     */
    public void onChange(View v) {
        HideOtherUIComponent();
        sharedPreferences = this.getSharedPreferences("auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("authmode");
        editor.remove("authid");
        editor.remove("authUserId");

        editor.commit();
        mAutoCompleteUsername.setText(null);
        mEditTextPassword.setText(null);
        mAutoCompleteEmailID.requestFocus();
        mButtonChange.setVisibility(View.GONE);
        mButtonNext.setVisibility(View.VISIBLE);
        mButtonNext.setEnabled(true);
        mAutoCompleteEmailID.setEnabled(true);
        textViewFingerPrint.clearAnimation();
        textViewFingerPrint.setVisibility(View.GONE);
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email1, 0, R.drawable.ic_clear, 0);
        ((LinearLayout) findViewById(R.id.startLayout)).setOrientation(LinearLayout.VERTICAL);
        mAutoCompleteEmailID.setBackgroundResource(R.drawable.edittext_style);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(convertPixelsToDp(20, ActivityAuthentication.this), convertPixelsToDp(5, ActivityAuthentication.this) , convertPixelsToDp(20, ActivityAuthentication.this) , convertPixelsToDp(5, ActivityAuthentication.this));
        mAutoCompleteEmailID.setSelection(mAutoCompleteEmailID.getText().toString().length());
        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
        boolean checked = sharedPreferences.getBoolean("toggle", false);
        objToggle.setChecked(checked);

        selectedItem=null;
    }

    /**
     * Multiplies by the display density, so 20 at a density of 2.0 returns 40. The fractional part
     * is dropped.
     */
    public static int convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp = (int) (px * metrics.density);
        return dp;
    }

    /**
     * Finds the three fields again if they are not yet assigned. true starts the loader, disables
     * input and slides the bottom bar down by its own height; false reverses this, but leaves the
     * sign-up view's visibility to the caller.
     */
    private void fnShowNewProgress(final boolean bShow) {
        if (mAutoCompleteUsername == null) {
            mAutoCompleteUsername = (AutoCompleteTextView) findViewById(R.id.email);
        }
        if (mAutoCompleteEmailID == null) {
            mAutoCompleteEmailID = (AutoCompleteTextView) findViewById(R.id.new_email);
        }
        if (mEditTextPassword == null) {
            mEditTextPassword = (EditText) findViewById(R.id.password);
        }

        if (bShow) {
            process.startLoading();
            process.setVisibility(View.VISIBLE);
            mAutoCompleteUsername.setEnabled(false);
            mAutoCompleteEmailID.setEnabled(false);
            mEditTextPassword.setEnabled(false);
            findViewById(R.id.nextButton).setClickable(false);
            findViewById(R.id.imageButtonSignIn).setClickable(false);
            findViewById(R.id.changeButton).setClickable(false);
            ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(0f);
            ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(findViewById(R.id.bottomLayout).getHeight());
        } else {
            process.setVisibility(View.GONE);
            process.stopLoading();
            mAutoCompleteUsername.setEnabled(true);
            mAutoCompleteEmailID.setEnabled(true);
            mEditTextPassword.setEnabled(true);
            findViewById(R.id.nextButton).setClickable(true);
            findViewById(R.id.imageButtonSignIn).setClickable(true);
            findViewById(R.id.changeButton).setClickable(true);
            ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1f);
            ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0);
        }
    }


    /**
     * The mode lookup failed. The error is shown, the form is unlocked, the per-identity name is
     * cleared, the lookup fragment is removed and the session is reset.
     */
    @Override
    public void onNewLoginErrorOccured(String err) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error result: " + err);
        TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
        mMessageTextView.setVisibility(View.VISIBLE);
        mMessageTextView.setText(err);
        mAutoCompleteEmailID.setEnabled(true);
        ((ImageButton) findViewById(R.id.nextButton)).setEnabled(true);
        ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
        fnShowNewProgress(false);
        mEditTextPassword.setText("");
        sharedPreferences_FINGERPRINT = "";
        FragmentManager fm = getSupportFragmentManager();

        NewLoginFragment objNewTaskFregment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");

        if (objNewTaskFregment != null) {

            fm.beginTransaction().remove(objNewTaskFregment).commitAllowingStateLoss();
        }

        app = (TelnobexApp) getApplicationContext();
        app.fnReset();
        ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1f);
        ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0);
    }

    /**
     * Completes the mode lookup for id. The history is updated, the form is built for the mode,
     * the stored keys are rewritten, and the licence received is saved under the identity and
     * applied.
     */
    @Override
    public void onNewLoginSuccess(int authMode, String id) {

        ((ImageButton) findViewById(R.id.nextButton)).setEnabled(true);
        ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
        fnShowNewProgress(false);
        HideOtherUIComponent();
        mButtonChange.setVisibility(View.VISIBLE);
        mAutoCompleteEmailID.setEnabled(false);
        mAutoCompleteEmailID.setBackgroundResource(0);
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);

        try {
            FragmentManager fm = getSupportFragmentManager();

            NewLoginFragment objNewTaskFregment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            ADLoginFragment objADTask = (ADLoginFragment) fm.findFragmentByTag("ADTask");
            OKTALoginFragment objOKTATask = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");

            if (objOKTATask != null) {
                fm.beginTransaction().remove(objOKTATask).commitAllowingStateLoss();
            }
            if (objADTask != null) {
                fm.beginTransaction().remove(objADTask).commitAllowingStateLoss();
            }
            if (objNewTaskFregment != null) {
                fm.beginTransaction().remove(objNewTaskFregment).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }


        sharedPreferences = this.getSharedPreferences("auth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removals and new values go through one editor and are saved by the single commit below.
        // An unknown mode therefore saves only the removals.
        editor.remove("authmode");
        editor.remove("authid");
        editor.remove("authUserId");
        boolean isComitRequired = true;
        TelnobexDataSource GDS = new TelnobexDataSource(this);
        GDS.open();
        // The history records the mode as received, and the dropdown is rebuilt to include it.
        GDS.fnDbInsertLoginHistory(id, authMode);
        GDS.close();
        fnSetupHistoryAdapter();
        switch (authMode) {
            case 1:
                setUIForADLogin("",id);
                editor.putInt("authmode", 1);
                editor.putString("authid", id);
                editor.putString("authUserId","");
                break;
            case 2:
                setUIForOctaLogin("",id);
                editor.putInt("authmode", 2);
                editor.putString("authid", id);
                editor.putString("authUserId","");
                break;
            case 0:
                setUIForTelnobexLogin(id,id);
                editor.putInt("authmode", -1);
                editor.putString("authid", id);
                break;
            default:
                isComitRequired = false;
                TextView mMessageTextView = (TextView) findViewById(R.id.textViewMessage);
                mMessageTextView.setVisibility(View.VISIBLE);
                mMessageTextView.setText("Unable to get the email authentication mode");
                mEditTextPassword.setText("");
                FragmentManager fm = getSupportFragmentManager();

                NewLoginFragment objNewTaskFregment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");

                if (objNewTaskFregment != null) {
                    fm.beginTransaction().remove(objNewTaskFregment).commitAllowingStateLoss();
                }

                app = (TelnobexApp) getApplicationContext();
                app.fnReset();
        }
        editor.commit();

        if (isComitRequired) {
            try {
                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor3 = sharedPreferences.edit();
                // Saves the licence from KSecure under the identity so that onCreate,
                // fnAttemptLoginDialogConfirm and offline onNext can apply it later, then applies
                // it at once.
                editor3.putString("lic", KSecure.strUpdatedLicenceEncrypted);
                editor3.commit();
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
            }

            try {
                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                String strKey = sharedPreferences.getString("lic", "");
                if (strKey != null && strKey.length() > 0) {
                    KSecure objKSecure = new KSecure(getApplicationContext());
                    objKSecure.setConfigurationsFromLicensingModel(strKey);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
            }
        }
        ((ImageButton) findViewById(R.id.nextButton)).setVisibility(View.GONE);
        // Shows the blinking prompt when the identity's toggle is on and the sensor is ready.
        boolean checked = objToggle.isChecked();
        if (checked && isFingerprintSupports==true) {


            textViewFingerPrint.setVisibility(View.VISIBLE);

            textViewFingerPrint.setAnimation(anim);
        }
        ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1f);
        ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0);
    }

    /**
     * Builds the form for mode -1. The username field is hidden but filled with the first
     * argument, so attemptLogin's username check passes and matches the email. The per-identity
     * file name is set and its saved toggle is loaded.
     */
    private void setUIForTelnobexLogin(String str_user_id,String str_id) {
        mButtonNext.setVisibility(View.GONE);
        mAutoCompleteEmailID.setText(str_id);
        mAutoCompleteUsername.setText(str_user_id);
        sharedPreferences_FINGERPRINT = str_id + "_Telnobex";
        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
        boolean checked = sharedPreferences.getBoolean("toggle", false);
        objToggle.setChecked(checked);

        fnSetupContactAdapter();
        fnChangeLogoAnimate(R.drawable.logo_horizontal_new);
        mButtonChange.setVisibility(View.VISIBLE);
        mButtonChange.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit));
        mAutoCompleteUsername.setVisibility(View.GONE);
        mEditTextPassword.setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
        // Only this mode shows the two-step setup button.
        findViewById(R.id.buttonAuthenticateTwoStepPass).setVisibility(View.VISIBLE);
        if (!str_user_id.equals("") && str_user_id != null)
            mEditTextPassword.requestFocus();
        else
            mAutoCompleteUsername.requestFocus();
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
    }

    /**
     * Builds the form for AD: the username field is visible, Yoti is hidden, the file name ends in
     * "_AD", and that file's saved toggle is loaded. Focus goes to the password when a user name
     * is known.
     */
    private void setUIForADLogin(String str_user_id,String str_id) {
        mAutoCompleteUsername.setVisibility(View.VISIBLE);
        mAutoCompleteEmailID.setText(str_id);
        mAutoCompleteUsername.setText(str_user_id);
        sharedPreferences_FINGERPRINT = str_id + "_AD";
        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
        boolean checked = sharedPreferences.getBoolean("toggle", false);
        objToggle.setChecked(checked);

        fnSetupContactAdapter();
        fnChangeLogoAnimate(R.drawable.logo_horizontal_new_ad);

        mButtonNext.setVisibility(View.GONE);
        mButtonChange.setVisibility(View.VISIBLE);
        mButtonChange.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit));
        mEditTextPassword.setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonClickYoti).setVisibility(View.GONE);
        if (!str_user_id.equals("") && str_user_id != null)
            mEditTextPassword.requestFocus();
        else
            mAutoCompleteUsername.requestFocus();
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
    }

    /**
     * Builds the form for OKTA the same way as for AD, with an "_OKTA" file name. Any exception is
     * logged instead of thrown.
     */
    private void setUIForOctaLogin(String str_user_id,String str_id) {
        try {
            sharedPreferences_FINGERPRINT = str_id + "_OKTA";
            sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
            boolean checked = sharedPreferences.getBoolean("toggle", false);
            objToggle.setChecked(checked);
            mAutoCompleteUsername.setVisibility(View.VISIBLE);
            mAutoCompleteEmailID.setText(str_id);
            mAutoCompleteUsername.setText(str_user_id);
            fnChangeLogoAnimate(R.drawable.logo_horizontal_new_okta);
            fnSetupContactAdapter();
            mButtonNext.setVisibility(View.GONE);
            mButtonChange.setVisibility(View.VISIBLE);
            mButtonChange.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit));
            mEditTextPassword.setVisibility(View.VISIBLE);
            findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonClickYoti).setVisibility(View.GONE);
            if (!str_user_id.equals("") && str_user_id != null)
                mEditTextPassword.requestFocus();
            else
                mAutoCompleteUsername.requestFocus();
            mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

    /**
     * Fades the logo out, swaps the image and fades it back in. If the logo already shows that
     * image the call does nothing, so repeated calls cause no flicker.
     */
    private void fnChangeLogoAnimate(int drawabaleImage) {
        try {
            ((ImageView) findViewById(R.id.imagelogo)).clearAnimation();
            Drawable currentDrawable = ((ImageView) findViewById(R.id.imagelogo)).getDrawable();
            Drawable newImage = getResources().getDrawable(drawabaleImage);
            // Drawables loaded from the same resource share a constant state, so this compares
            // images without comparing pixels.
            if (!currentDrawable.getConstantState().equals(newImage.getConstantState())) {

                final Animation anim_out = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);

                final Animation anim_in = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

                anim_out.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((ImageView) findViewById(R.id.imagelogo)).setImageResource(drawabaleImage);
                        ((ImageView) findViewById(R.id.imagelogo)).startAnimation(anim_in);
                    }
                });
                ((ImageView) findViewById(R.id.imagelogo)).startAnimation(anim_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

    /**
     * Hides everything except the email field and its Next or change buttons, restores the default
     * logo and hides the message line. It also clears the per-identity file name, so later toggle
     * or credential reads need a setUI* call first.
     */
    private void HideOtherUIComponent() {
        mAutoCompleteUsername.setVisibility(View.GONE);
        sharedPreferences_FINGERPRINT = "";
        mButtonChange.setVisibility(View.GONE);
        mButtonNext.setVisibility(View.GONE);
        mEditTextPassword.setVisibility(View.GONE);
        textViewFingerPrint.setVisibility(View.GONE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.GONE);
        findViewById(R.id.buttonClickYoti).setVisibility(View.GONE);
        fnChangeLogoAnimate(R.drawable.logo_horizontal_new);
        ((TextView) findViewById(R.id.textViewMessage)).setVisibility(View.GONE);
    }



    /**
     * Inner callback for one fingerprint listening session. Being an inner class, it writes the
     * activity's cancellationSignal and timertick and calls isFingerPrintScanner to listen again.
     * It also fills the form and presses sign-in when a scan matches.
     */
    @TargetApi(23)
    class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

        private Context appContext;

        public FingerprintHandler(Context context) {
            appContext = context;
        }

        /**
         * Returns the activity's current signal, which the next startAuth replaces.
         */
        public CancellationSignal getCancellationSignal(){
            return cancellationSignal;
        }

        public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
            // The new signal is stored before the permission check, so onDestroy can cancel the
            // latest session even when authenticate never ran.
            cancellationSignal = new CancellationSignal();
            if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Uses flag 0 and no handler. The cipher in cryptoObject is tied to this session.
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }

        /**
         * Error code 7 starts a 30-second countdown that shows the red error text every second and
         * then listens again. Error code 9 cancels any countdown and leaves the red text without
         * listening again. Other codes only close the optional dialog.
         */
        @Override
        public void onAuthenticationError(int errMsgId, final CharSequence errString) {

            // The dialog is closed only when both dialogs exist and are showing.
            if(mAlertDialog!=null&&mAlertDialog.isShowing()&&m_objDialog!=null&& m_objDialog.isShowing()){
                m_objDialog.dismiss();
            }
            if (errMsgId==7) {
                timertick = new CountDownTimer(30000, 1000) {
                    @Override
                    public void onTick(long l) {
                        try {
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setText(Html.fromHtml("<font color=\"#ff0000\">"+String.valueOf(errString)+"</font>"));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityAuthentication.this, DEBUG_STRING, e);
                        }
                    }

                    @Override
                    public void onFinish() {
                        try
                        {
                            if (timertick != null) {
                                timertick.cancel();
                            }
                            fingerPrintMethods = new FingerPrintMethods();
                            isFingerPrintScanner();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityAuthentication.this, DEBUG_STRING, e);
                        }
                    }
                }.start();

            } else if(errMsgId==9) {
                // Cancels the countdown so its ticks and its restart cannot replace this message.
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
         * A scan that does not match shows a toast and a 100 ms buzz, then starts a new listening
         * session with a new helper.
         */
        @Override
        public void onAuthenticationFailed() {
            Toast.makeText(ActivityAuthentication.this.getApplicationContext(), "Authentication failed, Please try again", Toast.LENGTH_LONG).show();
            vibrator.vibrate(100);
            //To ask user to scan its fingerprint again and again
            fingerPrintMethods = new FingerPrintMethods();
            isFingerPrintScanner();
        }

        /**
         * A matching scan reads the remembered credentials from the current per-identity file. If
         * there are none, the user is told why and listening restarts; otherwise the form is
         * filled and sign-in is pressed.
         */
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": fingerprint authentication succeeded");
            sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
            boolean checked = sharedPreferences.getBoolean("toggle", false);
            String encUserid = "";
            String encPwd = "";
            encUserid = sharedPreferences.getString("userid", "");
            encPwd = sharedPreferences.getString("pwd", "");
            Symm objSymm = new Symm();

            // With both values empty, fingerprint login is not configured for this identity. The
            // hint depends on whether the email field holds a valid address.
            if (TextUtils.isEmpty(encUserid) && TextUtils.isEmpty(encPwd)) {

                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setText(null);
                textViewFingerPrint.setVisibility(View.GONE);
                //Cannot allow user to login via fingerprints, Email id not enterd
                if (mAutoCompleteEmailID.getText().toString().trim().length() > 0 && isValidEmail(mAutoCompleteEmailID.getText().toString())) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+": fingerprint not yet configured with telnobex, can't login using fingerprint");
                    Toast.makeText(ActivityAuthentication.this.getApplicationContext(), "Fingerprint not yet configured with " + mAutoCompleteEmailID.getText().toString().trim(), Toast.LENGTH_SHORT).show();
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Email id not enterd, can't authonticate");
                    Toast.makeText(ActivityAuthentication.this.getApplicationContext(), "Please enter valid email id.", Toast.LENGTH_SHORT).show();
                }
                vibrator.vibrate(100);

                if (fingerPrintMethods == null) {
                    fingerPrintMethods=new FingerPrintMethods();
                }
                isFingerPrintScanner();
            } else {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }
                // The remembered user goes into the username field and the password into its
                // field. Clicking sign-in then runs attemptLogin with the normal checks; since the
                // toggle is already on, the fingerprint offer is skipped.
                byte[] byte_userid = objSymm.AESDecrypt(Base64.decode(encUserid), "AES_KEY_16_CHARS");
                mAutoCompleteUsername.setText(new String(byte_userid));
                byte[] byte_pwd = objSymm.AESDecrypt(Base64.decode(encPwd), "AES_KEY_16_CHARS");
                mEditTextPassword.setText(new String(byte_pwd));
                findViewById(R.id.imageButtonSignIn).performClick();
            }
        }

    }

}
