/*
 * Runs sign-in when the app is opened to view a gxk file or a message link, then opens that file.
 * onCreate restores the login step from the "auth" preferences. onNext looks up an email's mode,
 * and onNewLoginSuccess shows the matching password step. attemptLogin and
 * fnAttemptLoginDialogConfirm start the AD, OKTA or email-writer fragment, whose results lead
 * through on2FAPaired to onSuccess. onSuccess and onResume map filePath to a local gxk and
 * download it when it is missing; importData or onGXKResolved then start RestoreFileFragment,
 * whose success ends in fnLoginSuccess. filePath, sharedPreferences_FINGERPRINT and fragment tags
 * carry state between these steps.
 */
package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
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
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;
import com.telnobex.galaxkeyandroid.POJO.pojo_User_History;
import com.telnobex.galaxkeyandroid.Sqlite.GSSDataSource;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeyandroid.util.ThreeDotsLoader;
import com.yoti.mobile.android.sdk.YotiSDKButton;
import java.util.ArrayList;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewAnimationUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Toast;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import com.yoti.mobile.android.sdk.exceptions.YotiSDKException;
import com.yoti.mobile.android.sdk.exceptions.YotiSDKNoYotiAppException;
import java.util.Calendar;
import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import com.amazonaws.util.Base64;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import com.telnobex.galaxkeycorelib.Symm;
import android.app.ActivityManager;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit;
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
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.widget.ScrollView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import android.animation.ObjectAnimator;
import android.os.IBinder;
import android.view.animation.DecelerateInterpolator;
import com.telnobex.galaxkeyandroid.Tasks.task_2FASMS_Sender;
import java.io.StringReader;
import java.util.List;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.Identity;
import com.telnobex.galaxkeyandroid.GreenDAO.IdentityDao;
import android.app.Activity;
import android.view.ViewGroup;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import android.webkit.MimeTypeMap;
import com.elvatra.CkEmail;
import com.elvatra.CkMailMan;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import android.annotation.TargetApi;
import android.text.Html;


/**
 * A login screen that offers login via email/password.
 */
public class ActivityAuthenticationIntentFilter extends FragmentActivity implements AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks, ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks, MyAlertDilogFragment.AlertDialogCallbacks, RestoreFileFragment.TaskCallbacks, ResolveGxkFileFragment.ResolveGXKCallbacks, SecondaryPwdFragment.AlertDialogSecPwdCallbacks, FileDownloadFragment.DownloadTaskCallback, AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks, task_2FAOTP_Validator.Validator2FACallbacks {

    // Native library used for email handling.
    static {
        // Runs once when the class is first initialized, before any instance exists.
        // fnLoginSuccess builds CkMailMan and CkEmail objects that depend on this native library.
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError, the
        // class fails to initialize and the activity cannot start at all.
        System.loadLibrary("chilkatemail");
    }

    ImageButton buttonClickYoti;
    String strBasePath;
    /**
     * Static and holding the application context set in onCreate, so it outlives any single
     * instance of this activity. It is handed to NewLoginFragment, GXKFileHandler and
     * GenericFileProvider, and to the logger in on2FAValidateStatus. It stays null until the first
     * onCreate runs, so none of those paths may run earlier.
     */
    public static Context mContext;
    /**
     * Values captured from the form. attemptLogin snapshots email, password and username here
     * before any login fragment starts, and the success callbacks later reuse mPassword when they
     * store fingerprint credentials. The snapshot must therefore be taken before those callbacks
     * fire. onCreate also seeds mEmail from the last login.
     */
    private String mEmail;
    private String mPassword;
    private String mUserName;
    ThreeDotsLoader process;
    YotiSDKButton yotiSDKButton;
    private Button btnActionBack;
    private AutoCompleteTextView mAutoCompleteUsername;
    private AutoCompleteTextView mAutoCompleteEmailID;
    private EditText mEditTextPassword;
    private View mLoginFormView;
    private TextView mLoginStatusMessageView;
    private SharedPreferences sharedPreferences;
    private SharedPreferences sp;
    LinearLayout login;
    RelativeLayout parentLayout;
    RelativeLayout loginLayout;
    CoordinatorLayout snackView;
    Snackbar snackbar;
    Animation anim;

    private AlertDialog mAlertDialog;
    /**
     * Credentials handed to RestoreFileFragment. importData and onGXKResolved fill them from the
     * matched logged-in identity, and fnStartDecryption fills them from the email field and
     * editTextPassword. onYes and onNo reuse them unchanged, and both survive recreation through
     * onSaveInstanceState.
     */
    private String m_strLoginId;
    private String m_strPassword;
    private int m_nMode_type;
    int RMS_Auth;


    /**
     * Class name put in front of every log line this activity writes, so entries from its inner
     * classes and callbacks can be traced back to this screen.
     */
    String DEBUG_STRING = this.getClass().getName();

    Dialog d = null;

    public ProgressDialog m_progressDialog = null;


    Dialog m_objDialog = null;

    String account = null;

    /**
     * Password that fnStartDecryption passes on when it restores a file. onSuccessAD and
     * onSuccessOKTA set it to the result string from their fragment, and onSuccess sets it to
     * mPassword only when authmode is -1. It starts empty, so fnStartDecryption refuses to run
     * before any of those callbacks.
     */
    String editTextPassword = "";


    /**
     * Local path of the gxk being opened. importData sets it for file paths and onGXKResolved for
     * resolved content; RestoreFileFragment, fnLoginSuccess and onSaveInstanceState all read it.
     */
    String m_strFilePath = "";
    /**
     * originalSender is filled in fnLoginSuccess from the first user entry of a GXKFileHandler and
     * handed to the email reader. gxkidForAudit keeps the gxk id reported with a successful
     * restore.
     */
    String originalSender = "";
    /**
     * Recipient list built by onGXKResolved as each id followed by a comma and a space. It is
     * never cleared, so a second resolve in the same instance appends to the first list.
     */
    String reciepients = "";
    String gxkidForAudit = "";
    public String m_strSignature = "";
    /**
     * Document name that comes with a NOTIFICATION_REQUIRED error. onYes writes it into the
     * notification record, so onErrorOccured must set it before onYes runs.
     */
    public String m_strDocName = "";

    FingerprintManager fingerprintManager;
    FingerPrintMethods fingerPrintMethods;

    /**
     * Name of the per-user preferences file that holds the fingerprint "toggle", the encrypted
     * "userid", "pwd" and "lastlogin", and the licence under "lic". The setUI methods set it to
     * the email plus "_Telnobex", "_AD" or "_OKTA". HideOtherUIComponent and
     * onNewLoginErrorOccured reset it to empty. Every read and write of those keys goes to
     * whichever file it names at that moment, so the login step must be chosen first.
     */
    private String sharedPreferences_FINGERPRINT = "";
    ImageButton ib_skip, ib_next;
    private ImageButton mButtonNext;
    private ImageButton mButtonChange;
    Switch objToggle;
    TextView tv_mobno, tv_resend, tv_title_msg;
    EditText edt_otp;
    /**
     * Email ids of every user listed in the loaded gxk, in file order. importData and
     * onGXKResolved fill it, fnSwitchUserIsTouchIdEnbledAccount walks it to find stored
     * credentials, and it is kept across recreation through onSaveInstanceState.
     */
    String[] m_arrLoginId = null;
    /**
     * Request code checked in onActivityResult: a result with this code and RESULT_OK finishes the
     * activity.
     */
    int SEND_EMAIL = 0;

    /**
     * Request codes that fnCheckPermissions passes to ActivityCompat.requestPermissions and that
     * onRequestPermissionsResult matches again. Code 1 covers the single request that asks for
     * storage and contacts together.
     */
    private final int REQUEST_CODE_FOR_BOTH_PERMISSIONS = 1;
    private final int REQUEST_CODE_FOR_CONTACTS_PERMISSIONS = 2;
    private final int REQUEST_CODE_FOR_STORAGE_PERMISSIONS = 3;
    /**
     * Set true only in the last branch of isFingerPrintScanner, where a sensor, enrolled
     * fingerprints and the permission are all present. attemptLogin uses it to decide whether to
     * offer the fingerprint opt-in dialog. Several screens show the blinking prompt only when it
     * is set.
     */
    private boolean isFingerprintSupports = false;
    /**
     * Makes onResume handle the incoming file or link only once per activity instance. It is saved
     * and restored with instance state, so a recreated activity does not start a second download
     * or import.
     */
    Boolean bStartedDownloadingGxkFile = false;
    TelnobexApp app = null;
    CountDownTimer cdtSMS;
    AlertDialog alert = null;
    ProgressBar progressBarOTP;
    GSSDataSource GSSDS = null;
    /**
     * Two-step entries whose user name matches the entered email, filled by on2FAPaired in app
     * mode. fnGenOTP reads the key from them, and fn2FAScreenSkip and a successful validation
     * clear the list.
     */
    ArrayList<TwoStep> subEntries = new ArrayList<TwoStep>();
    long period = 1000;
    TextView textViewDialog, textViewCancel;
    Vibrator vibrator;
    RelativeLayout otpLayout;
    String totp = "";
    /**
     * cdtOTP repeats the 30-second code refresh in app mode. timertick runs the 30-second wait
     * after a temporary fingerprint lockout. The 2FA and fingerprint methods cancel or restart
     * each of them.
     */
    CountDownTimer cdtOTP, timertick;
    /**
     * Set true when on2FAPaired starts the app-mode code cycle. After a wrong code,
     * on2FAValidateStatus restarts cdtOTP only when this is true, because in SMS mode cdtOTP is
     * never created.
     */
    boolean isCDTOTPProgress = false;
    UserHistoryAdapter adapter;
    /**
     * History entry chosen from the email dropdown. onNext uses it offline to recall the stored
     * auth mode. The clear icon, onChange and the end of onNext reset it to null, so a stale pick
     * is not reused for a typed address.
     */
    pojo_User_History selectedItem;
    AsyncTaskGetEmailGXK gxkdwnTask;
    LinearLayout bottomLayout;
    KIdentity objSelectedUser;
    /**
     * Gxk type of the first document in the loaded file. fnLoginSuccess shows type 1 as an email
     * in the reader and hands any other type to a viewer. onErrorOccured also picks its
     * notification text by this value.
     */
    int nGxkType;
    /**
     * Uri of the file or link being opened. onResume fills it from the intent, the download
     * callbacks replace it with the local path, and onSuccess routes on it after login. Each write
     * is mirrored into TelnobexApp.filePath so that other code sees the same value.
     */
    Uri filePath;
    ImageView imagelogo;
    private TextView textViewFingerPrint;
    /**
     * Handle for the running fingerprint listen, created by FingerprintHandler.startAuth.
     * fnShowProgressLayout, onDestroy and on2FAValidateStatus cancel it on API 23 and up, so the
     * sensor stops once the form is hidden or the screen goes away.
     */
    private CancellationSignal cancellationSignal;

    /**
     * Registered for connectivity changes in onResume and unregistered in onPause. Each broadcast
     * rechecks the connection and shows or dismisses the offline snackbar.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            showNetworkConnectionMessage();

        }
    };

    /**
     * Receives the "YOTIUSER" broadcast only while the activity is resumed, between the register
     * call in onResume and the unregister call in onPause.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // Values come from the shared TelnobexApp.bundle, not from the intent; the intent
                // only decides which branches run. If that bundle is null, the first getString
                // call throws a NullPointerException and control jumps to the catch block below.
                Bundle extras = TelnobexApp.bundle;
                // The three extra checks are separate ifs, not an else chain. An intent that
                // carries more than one of these extras runs every matching block, in this order.
                if (intent.hasExtra("com.yoti.mobile.android.sdk.EXTRA_CANCELLED_BY_USER")) {
                    // A cancel re-enables the Yoti button and stops the loader, so the user can
                    // start again at once.
                    yotiSDKButton.setEnabled(true);
                    process.setVisibility(View.GONE);
                    process.stopLoading();
                    TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                    textViewMessage.setVisibility(View.VISIBLE);
                    textViewMessage.setText("Yoti authentication cancelled.");
                }
                // A failure shows the text stored in TelnobexApp.bundle under "error". When there
                // is no such text, it shows a generic failure message.
                if (intent.hasExtra("com.yoti.mobile.android.sdk.EXTRA_IS_FAILED")) {
                    yotiSDKButton.setEnabled(true);
                    process.setVisibility(View.GONE);
                    process.stopLoading();
                    TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                    textViewMessage.setVisibility(View.VISIBLE);
                    if (extras.getString("error") != null) {
                        textViewMessage.setText(extras.getString("error"));
                    } else {
                        textViewMessage.setText("Yoti authentication failed.");
                    }
                }
                if (intent.hasExtra("com.yoti.mobile.android.sdk.EXTRA_RESPONSE")) {


                    String emailID = extras.getString("emailid");
                    String Password = extras.getString("pwd");
                    // When both values are present they fill the form, and login goes through the
                    // normal attemptLogin path. TelnobexApp.bundle is cleared before that call, so
                    // a later broadcast that reads it gets null and lands in the catch block
                    // instead of logging in a second time.
                    if (emailID != null && Password != null) {

                        mAutoCompleteEmailID.setText(emailID.toString().trim());
                        mEditTextPassword.setText(Password);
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
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + " Exception: " + e.getMessage());
                TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                textViewMessage.setVisibility(View.VISIBLE);
                textViewMessage.setText("Unable to get identity details from yoti app, Please try again");
                LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this,DEBUG_STRING,e);
            }
        }
    };


    /**
     * Binds the views, plays the entrance animation on first launch, installs the listeners and
     * restores the login step from the "auth" preferences. The order matters. app must be set
     * before fnCheckPermissions, which may build the contact dropdown from it. The setUI call in
     * the authmode switch must run before the licence read, because it decides which per-user
     * preferences file is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the user interface layout for this Activity
        setContentView(R.layout.activity_authentication_intentfilter);

        try {
            String strVersion = LocalizationFormatter.fnGetString(getApplicationContext(), R.string.Version, "6.3.7.1");
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + " Telnobex version: " + strVersion);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        try {
            /**
             * Set the Title
             */
            setTitle(R.string.authentication);

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // Set before the logger and any fragment created here use it, since they receive this
            // static context.
            mContext = getApplicationContext();

            LoggerTelnobex.fnInitialize(this);
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": On create ActivityAuthenticationIntentFilter");

            mAutoCompleteEmailID = (AutoCompleteTextView) findViewById(R.id.new_email);
            mButtonNext = (ImageButton) findViewById(R.id.nextButton);
            mButtonChange = (ImageButton) findViewById(R.id.changeButton);
            btnActionBack = (Button) findViewById(R.id.btnActionBack);
            process = (ThreeDotsLoader) findViewById(R.id.process);
            parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);
            login = (LinearLayout) findViewById(R.id.login);
            bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);
            imagelogo = (ImageView) findViewById(R.id.imagelogo);
            imagelogo.setImageResource(R.drawable.logo_horizontal_new);
            snackView = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
            yotiSDKButton = (YotiSDKButton) findViewById(R.id.btn_yoti);
            buttonClickYoti = (ImageButton) findViewById(R.id.buttonClickYoti);
            otpLayout = (RelativeLayout) findViewById(R.id.otpLayout);
            loginLayout = (RelativeLayout) findViewById(R.id.loginLayout);
            ib_next = (ImageButton) findViewById(R.id.ib_next);
            ib_skip = (ImageButton) findViewById(R.id.ib_skip);
            edt_otp = (EditText) findViewById(R.id.edt_otp);
            tv_resend = (TextView) findViewById(R.id.tv_resend);
            tv_title_msg = (TextView) findViewById(R.id.tv_title_msg);
            tv_mobno = (TextView) findViewById(R.id.tv_mobno);
            progressBarOTP = (ProgressBar) findViewById(R.id.progressBarOTP);
            // Starts in the form state: the progress layout is hidden, the scroll view with the
            // form is shown and the back button reads "Back".
            fnShowProgressLayout(false, false, null, null);
            //Animation of Layout
            if (!TelnobexApp.isAppLaunch) {
                login.setVisibility(View.INVISIBLE);
                bottomLayout.setVisibility(View.INVISIBLE);
                imagelogo.setVisibility(View.INVISIBLE);
                snackView.setVisibility(View.INVISIBLE);
                TelnobexApp.isAppLaunch = true;
                final int CircularColorFrom = getResources().getColor(R.color.telnobex_red);
                final int CircularColorTo = getResources().getColor(android.R.color.white);

                // Posted so that it runs after the first layout pass. Before that pass,
                // parentLayout reports zero for its edges and size, which would put the reveal
                // centre at the corner and make its radius zero.
                parentLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Animation slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(),
                                    R.anim.slide_in_bottom);
                            slideUpAnim.setDuration(1000);
                            imagelogo.startAnimation(slideUpAnim);
                            imagelogo.setVisibility(View.VISIBLE);

                            // The background fades from telnobex_red to white over 1200 ms. That
                            // is 200 ms longer than the reveal, so the colour is still changing
                            // when fnAnimTransition starts.
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(new
                                            ArgbEvaluator(),
                                    CircularColorFrom, CircularColorTo);
                            colorAnimation.setDuration(1200);
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    parentLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
                                }

                            });
                            colorAnimation.start();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // get the center for the clipping circle
                                int cx = (parentLayout.getLeft() + parentLayout.getRight()) / 2;
                                // The radius used below is the larger side, which always reaches
                                // every corner from the centre. For a 1080 by 1920 layout the
                                // farthest corner is about 1101 px away, and the radius is 1920.
                                int cy = (parentLayout.getTop() + parentLayout.getBottom()) / 2;

                                // get the final radius for the clipping circle
                                int finalRadius = Math.max(parentLayout.getWidth(), parentLayout.getHeight());
                                // create the animator for this view (the start radius is zero)
                                Animator anim = ViewAnimationUtils.createCircularReveal(parentLayout, cx, cy, 0, finalRadius);
                                // When the reveal ends, fnAnimTransition slides the form in. On
                                // versions before Lollipop it is called at once instead.
                                anim.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        fnAnimTransition();
                                    }
                                });
                                anim.setDuration(1000);
                                // start the animation
                                anim.start();
                            } else {
                                fnAnimTransition();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                        }
                    }
                });
            }
            textViewFingerPrint = (TextView) findViewById(R.id.fp_message);

            // Blink used for the fingerprint prompt. Alpha goes from 0 to 1 over one second and
            // then back, forever, after a 20 ms offset. It is attached with setAnimation wherever
            // the prompt is shown and removed with clearAnimation.
            anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(1000); //You can manage the time of the blink with this parameter
            anim.setStartOffset(20);
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(Animation.INFINITE);

            LoggerTelnobex.fnInitialize(mContext);

            fingerPrintMethods = new FingerPrintMethods();

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            if (fingerPrintMethods == null) {
                fingerPrintMethods = new FingerPrintMethods();
            }

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Launched ActivityAuthenticationIntentFilter login page");
            // The fingerprint toggle. Its checked state is what the success callbacks save as
            // "toggle" in the per-user preferences file, and what decides whether credentials are
            // stored for touch login.
            objToggle = (Switch) findViewById(R.id.authswitch);

            btnActionBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fnErrorActionBack();
                }
            });

            mAutoCompleteEmailID.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon appears only when there is text and the change button is
                    // hidden, that is, while the email can still be edited.
                    if (mAutoCompleteEmailID.getText().toString().length() > 0) {
                        if (mButtonChange.getVisibility() == View.VISIBLE) {
                            // Change button shown: no clear icon
                            mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email1, 0, 0, 0);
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
                        // When the finger lifts, the tap counts as hitting the clear icon if its
                        // raw x lies within the icon's width of the field's right edge. With the
                        // edge at 1000 and a 48 px icon, any x from 952 counts.
                        // getCompoundDrawables returns left, top, right and bottom, so index 2 is
                        // the right icon. When no right icon is set, getBounds is called on null
                        // and the catch logs the exception.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (mAutoCompleteEmailID.getCompoundDrawables() != null) {
                                // Right drawable (the clear icon)
                                Drawable drawableRight = mAutoCompleteEmailID.getCompoundDrawables()[2];

                                if (event.getRawX() >= (mAutoCompleteEmailID.getRight() - drawableRight.getBounds().width())) {

                                    mAutoCompleteEmailID.setText("");
                                    selectedItem = null;
                                    // Clearing also drops the dropdown selection. Returning false
                                    // lets the field go on with its own handling of the touch.
                                    return false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                    }
                    return false;
                }
            });

            TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
            // Any change to the message text while the form's scroll view is hidden switches to
            // the error layout with that text. Code that writes an error here during a progress
            // screen therefore turns it into an error screen without calling fnShowProgressLayout
            // itself.
            textViewMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (findViewById(R.id.scrollView).getVisibility() != View.VISIBLE) {
                        fnShowProgressLayout(false, true, null, editable.toString());
                    }
                }
            });

            m_nMode_type = this.getIntent().getIntExtra("ShowEmailWriter", 0);

            mAutoCompleteUsername = (AutoCompleteTextView) findViewById(R.id.email);

            app = ((TelnobexApp) getApplicationContext());
            // The email to prefill comes from the login kept by the application object when there
            // is one, otherwise from the last logged-in user stored in the database.
            if (app.mLastLoginId != null && app.mLastLoginId.length() > 0) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got valid password");
                mEmail = app.mLastLoginId;
            } else {
                TelnobexDataSource telnobexDataSource = new TelnobexDataSource(this);
                telnobexDataSource.open();
                mEmail = telnobexDataSource.getLastLoggedInUser();
                telnobexDataSource.close();
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got Last logged in user at this time");
            }

            mAutoCompleteEmailID.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Picking a history entry fills the email, moves the cursor to the end and
                    // presses Next, so the mode lookup starts at once.
                    selectedItem = adapter.getItem(position);
                    mAutoCompleteEmailID.setText(selectedItem.getUser());
                    mAutoCompleteEmailID.setSelection(mAutoCompleteEmailID.getText().toString().length());

                    // Press Next
                    ImageButton next = (ImageButton) findViewById(R.id.nextButton);
                    next.performClick();
                }
            });

            fnSetupHistoryAdapter();

            // Set up the login form.

            mEditTextPassword = (EditText) findViewById(R.id.password);
            mEditTextPassword.setHint(R.string.TelnobexPassword);
            mEditTextPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // The action id is masked with IME_MASK_ACTION before the comparison, so only
                    // the action part decides whether Done starts the login.
                    if ((id & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });
            if (mEmail.length() > 0)
                mEditTextPassword.requestFocus();
            mLoginFormView = findViewById(R.id.login_form);

            // The sign-in button is also pressed in code by fnSwitchUserIsTouchIdEnbledAccount and
            // onAuthenticationSucceeded, so both of those paths end in attemptLogin too.
            View mEmailSignInButton = findViewById(R.id.imageButtonSignIn);
            mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            // Done on the code field behaves like pressing the OTP Next button, which runs
            // fn2FANext.
            edt_otp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ib_next.performClick();
                        return true;
                    }
                    return false;
                }
            });
            // The OTP Next button runs fn2FANext, which checks the code length before it starts
            // validation.
            ib_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fn2FANext();
                }
            });

            // Skipping two-step returns to the login form and then restarts the fingerprint
            // listen.
            ib_skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fn2FAScreenSkip();

                    if (fingerPrintMethods == null) {
                        fingerPrintMethods = new FingerPrintMethods();
                    }

                    isFingerPrintScanner();
                }
            });
            // Resend asks for a new SMS and restarts the 60-second countdown that hides this link
            // again.
            tv_resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fnResendSmsProgress();
                }
            });

            // Permissions are checked before the login step is restored. When contacts access is
            // already granted, this builds the username dropdown, which needs app to be set above.
            fnCheckPermissions();

            // Everything step-specific is hidden and only Next is brought back, so the screen
            // starts at the email step unless a stored auth id below moves it on.
            HideOtherUIComponent();

            mButtonNext.setVisibility(View.VISIBLE);

            sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
            // authmode 1 selects the AD screen, 2 the Octa screen, and -1 the Telnobex screen,
            // which gets auth_id as both arguments. Any other value, including the default 0,
            // changes no screen and skips the licence restore below. The email field is locked for
            // every mode once an authid is stored.
            int authmode = sharedPreferences.getInt("authmode", 0);
            String auth_id = sharedPreferences.getString("authid", "");
            if (auth_id != null && auth_id != "") {
                // Show the fingerprint prompt if enabled and supported
                if (objToggle.isChecked() && isFingerprintSupports) {
                    textViewFingerPrint.setVisibility(View.VISIBLE);
                    textViewFingerPrint.setAnimation(anim);
                }

                // Lock the email field
                mAutoCompleteEmailID.setEnabled(false);
                mAutoCompleteEmailID.setBackgroundResource(0);
                mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
                String username = sharedPreferences.getString("authUserId", "");
                boolean bShowFOTASetting = true;
                switch (authmode) {
                    case 1:
                        setUIForADLogin(username, auth_id);
                        break;
                    case 2:
                        setUIForOctaLogin(username, auth_id);
                        break;
                    case -1:
                        setUIForTelnobexLogin(auth_id, auth_id);
                        break;
                    default:
                        bShowFOTASetting = false;
                        break;
                }
                // If any authentication getting displayed need to restore license
                if (bShowFOTASetting) {
                    try {
                        // sharedPreferences_FINGERPRINT was just set by the setUI call for this
                        // mode. The licence is therefore read from the preferences file of the
                        // user being restored and applied through KSecure before any login.
                        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                        String strLic = sharedPreferences.getString("lic", "");
                        if (strLic != null && strLic.length() > 0)
                            new KSecure(getApplicationContext()).setConfigurationsFromLicensingModel(strLic);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                    }
                }
            }

            // Prefill the email field
            if (!TextUtils.isEmpty(mEmail)) {
                mAutoCompleteEmailID.setText(mEmail);
            } else {
                // With no stored email, the field's own text, trimmed, becomes mEmail.
                mEmail = mAutoCompleteEmailID.getText().toString().trim();
            }
            // After recreation the email field keeps the enabled state saved in
            // onSaveInstanceState, and a locked field also loses its background.
            if (savedInstanceState != null) {
                Boolean buttonName = savedInstanceState.getBoolean("EmailState");
                mAutoCompleteEmailID.setEnabled(buttonName);
                if (!buttonName) {
                    mAutoCompleteEmailID.setBackgroundResource(0); //removes background
                }
            }
            // The device time is recorded before GetServerTimeTask starts. When the task gets no
            // server time, it uses the gap since this value to move the last known server time
            // forward.
            TelnobexApp.m_DeviceLocalTime = Calendar.getInstance().getTime();
            GetServerTimeTask getServerTimeTask = new GetServerTimeTask();
            if (Build.VERSION.SDK_INT >= 11) {
                /**
                 * Android Versions 3.0 and later Requires .executeOnExecutor in calls
                 */
                getServerTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                /**
                 * Android Versions before 3.0 Allows you to call .execute directly
                 */
                getServerTimeTask.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        try {
            // A "new_signup" extra resets the screen to the email step through onChange, then
            // fills in that address with the cursor at its end.
            if (this.getIntent().getStringExtra("new_signup") != null) {
                onChange(findViewById(R.id.changeButton));
                mAutoCompleteEmailID.setText(this.getIntent().getStringExtra("new_signup").toString());
                mAutoCompleteEmailID.setSelection(mAutoCompleteEmailID.getText().toString().length());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        yotiSDKButton.setOnYotiButtonClickListener(new YotiSDKButton.OnYotiButtonClickListener() {
            @Override
            public void onStartScenario() {
                // A scenario only starts with a connection. The loader then runs and the Yoti
                // buttons stay disabled until onYotiCalled or an error callback re-enables them.
                if (NetworkConnection.getConnection(ActivityAuthenticationIntentFilter.this, true)) {
                    yotiSDKButton.setEnabled(false);
                    buttonClickYoti.setEnabled(false);
                    process.startLoading();
                    process.setVisibility(View.VISIBLE);
                    TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                    textViewMessage.setText(null);
                } else {
                    yotiSDKButton.setEnabled(true);
                    buttonClickYoti.setEnabled(true);
                    process.setVisibility(View.GONE);
                    process.stopLoading();
                }
            }

            // A failure to start the scenario shows the SDK's message and re-enables both buttons.
            @Override
            public void onStartScenarioError(YotiSDKException e) {
                yotiSDKButton.setEnabled(true);
                buttonClickYoti.setEnabled(true);
                process.setVisibility(View.GONE);
                process.stopLoading();
                TextView textView = ((TextView) findViewById(R.id.textViewMessage));
                textView.setVisibility(View.VISIBLE);
                textView.setText(e.getMessage());
            }
        });

        yotiSDKButton.setOnYotiAppNotInstalledListener(new YotiSDKButton.OnYotiAppNotInstalledListener() {
            @Override
            public void onYotiAppNotInstalledError(YotiSDKNoYotiAppException e) {
                // Without the Yoti app installed, the loader stops, a toast explains why and the
                // store page for the app is opened.
                process.setVisibility(View.GONE);
                process.stopLoading();
                Toast.makeText(ActivityAuthenticationIntentFilter.this, "Please install YOTI app.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.yoti.mobile.android.live"));
                startActivity(intent);
            }
        });

        // Re-enables the buttons once the SDK has handed off. The identity result arrives later
        // through the "YOTIUSER" broadcast.
        yotiSDKButton.setOnYotiCalledListener(new YotiSDKButton.OnYotiCalledListener() {
            @Override
            public void onYotiCalled() {
                yotiSDKButton.setEnabled(true);
                buttonClickYoti.setEnabled(true);
                process.setVisibility(View.GONE);
                process.stopLoading();
            }
        });
    }

    /**
     * Cancel and home both navigate up within the same task. Other items go to the default
     * handling.
     */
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
    /**
     * Opens a gxk from a Uri. Content Uris are handed to ResolveGxkFileFragment, which reports a
     * local path to onGXKResolved. Other Uris are loaded in place; when app.fnIsSessionTimeout()
     * is true, the first recipient that matches a logged-in identity starts RestoreFileFragment,
     * and otherwise fnSwitchUserIsTouchIdEnbledAccount tries stored credentials. When the check is
     * false, the file is loaded and nothing more happens here.
     */
    private void importData(Uri uri) {


        FragmentManager fm = getSupportFragmentManager();

        // popBackStack is asynchronous, so the count checked on each pass does not shrink, and the
        // loop queues one pop per existing entry.
        for (int x = 0; x < fm.getBackStackEntryCount(); ++x) {
            fm.popBackStack();
        }
        String schem = uri.getScheme();

        try {
            if (ContentResolver.SCHEME_CONTENT.equals(schem)) {
                //if gxk is from external app

                ResolveGxkFileFragment objResolve = (ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK");

                // Only one resolver runs at a time. If a fragment with the "ResolveGXK" tag is
                // still attached, nothing new is started.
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
                    // Recipients are tried in file order, each against every logged-in identity,
                    // comparing emails without case after trimming the recipient. The first hit
                    // becomes app.mCurrentSelectedIdentity and stops both loops. Example: with
                    // recipients b@x then a@x and only a@x logged in, a@x is selected on the
                    // second pass.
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

                        // Any previous restore fragment is removed, so a new one is always created
                        // with the current file and identity.
                        if (dataFragment != null) {
                            fm.beginTransaction().remove(dataFragment).commitAllowingStateLoss();
                            dataFragment = null;
                        }



                        if (dataFragment == null) {
                            m_strLoginId = objSelectedIdentity.getEmailId().trim();
                            m_strPassword = app.mLastPasswordUsed;


                            //restore the gxk file with the matched identity
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Sending data to restore the gxk file");

                            // The password passed to the restore comes from
                            // SharedPrefManager.getPassword(), which onSuccess sets after a login.
                            // It is not the m_strPassword set just above.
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

                            // When the "classname" extra names the share activity, the progress
                            // text says the file is opening. Every other caller sees "Obtaining
                            // email".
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

    /**
     * Chains the entrance: the form slides in, then the bottom bar slides in after it, and the
     * snackbar container becomes visible only when that ends. The logo then follows the stored
     * authmode. 1 shows the AD logo, 2 the OKTA logo and -1 the default; any other value,
     * including the missing-key default 0, leaves the current logo.
     */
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


    /**
     * true starts the dot loader, hides the sign-up row and slides the bottom bar down by its own
     * height. false reverses the loader, the fade and the slide. The false branch only animates
     * alpha, so callers make the sign-up row VISIBLE themselves before calling it.
     */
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



    /**
     * Asks for storage and contacts in one request when both are missing. Otherwise each missing
     * permission is requested on its own code, and each one already granted runs its follow-up at
     * once. Example: with storage granted and contacts missing, fnRunStoragePermissionCode runs
     * now and contacts is requested with code 2, whose result reaches onRequestPermissionsResult.
     */
    private void fnCheckPermissions() {
        boolean haveWritingPermission = ContextCompat.checkSelfPermission(ActivityAuthenticationIntentFilter.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean haveContactPermission = ContextCompat.checkSelfPermission(ActivityAuthenticationIntentFilter.this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        if (!haveWritingPermission && !haveContactPermission) {
            String permission[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};
            ActivityCompat.requestPermissions(ActivityAuthenticationIntentFilter.this, permission, REQUEST_CODE_FOR_BOTH_PERMISSIONS);

        } else {
            int req_code = 0;
            if (!haveWritingPermission) {
                req_code = REQUEST_CODE_FOR_STORAGE_PERMISSIONS;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, req_code);

            } else {

                fnRunStoragePermissionCode();

            }
            if (!haveContactPermission) {
                req_code = REQUEST_CODE_FOR_CONTACTS_PERMISSIONS;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, req_code);
            } else {


                fnSetupContactAdapter();

            }


        }

    }

    /**
     * Decides whether fingerprint login can be offered and, if so, starts listening. Below API 23,
     * without a sensor or without enrolled fingers, the toggle is hidden and the prompt cleared.
     * Without the permission, the prompt is cleared and the permission requested. Otherwise a key
     * and cipher are prepared and FingerprintHandler starts a listen that replaces
     * cancellationSignal. The prompt shows only if the per-user file has the toggle on and usable
     * stored credentials. A null FingerprintManager changes nothing.
     */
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
                        // The listen starts before the stored toggle is read, so the sensor is
                        // active even when the prompt stays hidden. onAuthenticationSucceeded then
                        // decides what a touch does.
                        fingerPrintMethods.generateKey();

                        if (fingerPrintMethods.cipherInit()) {
                            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(fingerPrintMethods.getCipher());
                            FingerprintHandler helper = new FingerprintHandler(this);
                            helper.startAuth(fingerprintManager, cryptoObject);

                            sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);
                            boolean isTouchId = sharedPreferences.getBoolean("toggle", false);

                            Symm objsymm2 = new Symm();
                            String strLastEmailId = sharedPreferences.getString("lastlogin", "");
                            // lastlogin, userid and pwd are read from the file named by
                            // sharedPreferences_FINGERPRINT, Base64-decoded and decrypted with
                            // Symm. A decode or decrypt failure throws into the catch at the end
                            // and leaves the prompt as it was.
                            strLastEmailId = new String(objsymm2.AESDecrypt(Base64.decode(strLastEmailId), "AES_KEY_16_CHARS"));


                            String strEmailId = sharedPreferences.getString("userid", "");

                            String strPassword = sharedPreferences.getString("pwd", "");

                            Symm objSym = new Symm();

                            strEmailId = new String(objSym.AESDecrypt(Base64.decode(strEmailId), "AES_KEY_16_CHARS"));

                            strPassword = new String(objSym.AESDecrypt(Base64.decode(strPassword), "AES_KEY_16_CHARS"));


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


                                    // A pending lockout countdown is cancelled, so its next tick
                                    // does not overwrite the prompt text set below.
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


    /**
     * Multiplies the given value by the display density and truncates toward zero. With density
     * 2.75, 20 gives 55 and 5 gives 13.
     */
    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px * metrics.density;
        return (int) dp;
    }

    /**
     * Validates the form and moves on to fnAttemptLoginDialogConfirm. It first asks whether to
     * enable fingerprint login when the sensor is usable and the toggle is off. The username field
     * is checked even in Telnobex mode, where it is hidden. setUIForTelnobexLogin fills it with
     * the email, so it passes here and also satisfies the email-equals-username test later.
     */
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

                // Either dialog answer sets the toggle and continues. onSuccess, onSuccessAD and
                // onSuccessOKTA read the toggle's state to decide whether to store the credentials
                // for fingerprint login.
                if (objToggle.isChecked() || !isFingerprintSupports) {
                    fnAttemptLoginDialogConfirm();

                } else {

                    // The dialog cannot be dismissed without an answer, so the login only
                    // continues through one of its two buttons.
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


    /**
     * Applies the stored licence, then starts the login fragment for the stored authmode. Online,
     * mode 1 starts ADLoginFragment and 2 starts OKTALoginFragment. Mode -1 starts
     * AuthinticationEmailWriterFragment when email and username match ignoring case. Other modes
     * start nothing. Offline, only mode -1 can proceed. Each result comes back through this
     * activity's callback methods.
     */
    private void fnAttemptLoginDialogConfirm() {
        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, MODE_PRIVATE);
        String sLicense = sharedPreferences.getString("lic", "");
        if (sLicense != null && sLicense.length() > 0) {
            new KSecure(getApplicationContext()).setConfigurationsFromLicensingModel(sLicense);
        }
        // Showing and then hiding the progress layout leaves the form on screen. The lasting
        // effect is that both calls cancel the running fingerprint listen.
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
                        // An old fragment with the same tag is removed, so the new one carries the
                        // current email, username and password.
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
                // This path registers the writer under the tag "task". The AD and OKTA success
                // callbacks use the tag "AuthinticationEmailWriterFragment". onErrorOccured looks
                // up the latter tag, while on2FAPaired and onBackPressed look up "task".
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
            // Offline, mode -1 still starts the writer fragment, without first removing one that
            // is already attached.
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
            // The fingerprint listen, cancelled at the start of this method, is restarted so the
            // user can retry by touch.
            if (fingerPrintMethods == null) {
                fingerPrintMethods = new FingerPrintMethods();
            }
            isFingerPrintScanner();
        }
    }

    /**
     * Registers both receivers, starts the cleanup service when it is not already running,
     * restarts the fingerprint listen, and on the first resume of this instance works out which
     * file or link to open. Links are routed by host. One pair of hosts is decoded directly. A
     * second pair is first resolved through redirects on a background thread. A path ending in
     * .gxk is imported, and anything else is rejected.
     */
    @Override
    protected void onResume() {

        super.onResume();

        registerReceiver(mConnReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        // The Yoti result comes as a broadcast with this action. Because the receiver is
        // unregistered in onPause, a result broadcast while paused is not received here.
        registerReceiver(broadcastReceiver, new IntentFilter("YOTIUSER"));

        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            boolean bIsServiceRunning = false;
            // Running services are matched by class name, and the service is started only when
            // none matches.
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
        // The fingerprint listen is restarted on every resume, because fnShowProgressLayout
        // cancels it whenever the screen switches away from the form.
        isFingerPrintScanner();

        try {
            if (!bStartedDownloadingGxkFile) {

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Not yet started downloading file");
                bStartedDownloadingGxkFile = true;
                // Emptying the cache first matters because fnLoginSuccess opens whatever it finds
                // in the cache directory.
                fnClearCache();
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Cleared cache");
                Intent intent = getIntent();

                if(intent.getExtras()!=null){
                    String myfile = intent.getExtras().getString("ViewDownloadedFile");
                    if (myfile != null) {
                        // A local path given in "ViewDownloadedFile" becomes a Uri with no scheme,
                        // which reaches the .gxk branch below when the path ends with that
                        // extension.
                        filePath = Uri.parse(new File(myfile).toString());
                        TelnobexApp.filePath = filePath;
                    }
                }

                try {
                    // Sources are tried in order: the "ViewDownloadedFile" extra, the intent data,
                    // the Uri kept in TelnobexApp, then the "msg_from_browser" extra. The first
                    // one found is mirrored into TelnobexApp.filePath. If none is present, the
                    // last step throws and is logged here, and the filePath.toString() call below
                    // throws into the outer catch, so nothing is opened.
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
                    // The link is decoded here only when app.fnIsSessionTimeout() returns true.
                    // Otherwise the Uri stays in filePath and onSuccess handles it after the user
                    // logs in.
                    if (app.fnIsSessionTimeout()) {
                        try {
                            // The "id" parameter is Base64 without line wrapping and decodes to
                            // the file id used in the local file name. The "fid" parameter is
                            // Base64 applied twice over gzip data; fnRequestDownload decodes it
                            // again to find the download location.
                            byte[] data1 = android.util.Base64.decode(filePath.getQueryParameter("id"), android.util.Base64.NO_WRAP);
                            String file_id = new String(data1, "UTF-8");
                            byte[] encodedBytes1 = android.util.Base64.decode(filePath.getQueryParameter("fid"), android.util.Base64.DEFAULT);

                            if ( encodedBytes1 != null) {
                                byte[] data11 = decompress(android.util.Base64.decode(encodedBytes1, android.util.Base64.DEFAULT));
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
                            // Rejects ids that would leave the GXK folder. An id of "../x"
                            // resolves outside it and throws IOException, and the catch below
                            // shows the error layout with "Invalid file id".
                            fnCheckPathInFolder(f2, sFilePath);
                            File f3 = new File(sFilePath);
                            // A file downloaded earlier is imported directly. Only a missing one
                            // is downloaded.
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
                            // The link is resolved on a worker thread because Android refuses
                            // network access on the main thread. After connect, the connection
                            // reports the URL reached after redirects; that URL is URL-decoded and
                            // stored. Any failure is logged and the original Uri is kept, and the
                            // UI work then continues on the main thread.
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
                                                // When no id is found but the text contains "?id",
                                                // the id sits inside another parameter's value.
                                                // Example: "/view?q=1?id=XYZ" yields no id;
                                                // replacing "?id" with "&id" gives
                                                // "/view?q=1&id=XYZ", whose id is XYZ.
                                                if (decoded == null && filePath.toString().contains("?id")) {
                                                    filePath = Uri.parse(filePath.toString().replace("?id", "&id"));
                                                    decoded = filePath.getQueryParameter("id");

                                                    if (decoded != null) {
                                                        TelnobexApp.filePath = filePath;
                                                    }
                                                }

                                                if (decoded != null) {
                                                    byte[] data1 = android.util.Base64.decode(decoded, android.util.Base64.NO_WRAP);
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
                                                    // No id could be found, so the error layout says the
                                                    // URL could not be parsed.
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
                            // Resolving the redirect needs a connection, so offline the error
                            // layout asks for one.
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
                    // Unsupported input clears both copies of the Uri, so onSuccess does not route
                    // it later. The message is the error layout when the fnIsSessionTimeout check
                    // is true and a dialog otherwise.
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

    /**
     * Compares canonical paths, which resolve "..", against the folder's canonical path plus a
     * separator. The separator matters: with folder /a/GXK, the path /a/GXK2/x starts with /a/GXK
     * but not with /a/GXK/, so it is rejected.
     */
    private void fnCheckPathInFolder(File folder, String sPath) throws IOException {
        String sFolder = folder.getCanonicalPath() + File.separator;
        if (!new File(sPath).getCanonicalPath().startsWith(sFolder)) {
            throw new IOException("Invalid file id");
        }
    }

    /**
     * Inflates gzip data into memory, reading up to 1024 bytes at a time through a 32-byte input
     * buffer until read returns -1. Any failure is logged and null is returned. The callers pass
     * that straight to new String, which throws into their own catch.
     */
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

    /**
     * Permissions are checked again when the user comes back, because they may have been changed
     * in the system settings meanwhile.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        fnCheckPermissions();
    }
    /**
     * Unregisters both receivers registered in onResume. Unregistering one that is not registered
     * throws IllegalArgumentException, which is logged. If the OTP screen is showing,
     * app.fnReset() is called as the activity goes to the background.
     */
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

    /**
     * Stops the lockout countdown and the fingerprint listen before the activity is torn down, so
     * neither calls back into a destroyed screen.
     */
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

    /**
     * Switches between three screens. With bShowError false and bShow true it shows the spinner,
     * an optional title and message, and a "Cancel" button. With both false it returns to the form
     * with a "Back" button. With bShowError true it shows only the message and "Back", ignoring
     * bShow and strTitle. Each call first cancels any fingerprint listen on API 23 and up.
     * Example: (true, true, "Error", msg) shows msg alone, without a title.
     */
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

                // This state leaves the bottom bar's visibility as it is; the other two states set
                // it to GONE.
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

    /**
     * Leaves after an error or a cancel. The timeout defaults to Integer.MAX_VALUE without a
     * selected identity and becomes -1 if reading it fails. When app.fnIsSessionTimeout() is true
     * or the timeout is 0, it opens the dashboard, unless the "isClearTask" extra is false, and
     * finishes. Otherwise it opens ActivityAuthentication in MODE_RELOGIN. Example: an identity
     * with timeout 0 goes to the dashboard even when the check is false.
     */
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
            i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
            startActivity(i);
            finish();
        }
    }

    /**
     * While disconnected, a new indefinite snackbar is built and shown on each call, replacing the
     * stored reference. Once connected, the stored one is dismissed.
     */
    private void showNetworkConnectionMessage() {
        if (NetworkConnection.getConnectivityStatus(ActivityAuthenticationIntentFilter.this) == NetworkConnection.TYPE_NOT_CONNECTED) {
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

    /**
     * Copies the file of a VIEW intent into the app's files directory. Content Uris are named
     * after their display name and file Uris after their last path segment. fnGetPathInFilesDir
     * refuses names that resolve outside the directory. Intents with any other action or scheme
     * copy nothing.
     */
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

    /**
     * Builds the target path and checks that its canonical form stays inside the files directory.
     * A name such as "../shared_prefs/x.xml" resolves outside it and throws IOException.
     */
    private String fnGetPathInFilesDir(String filename) throws IOException {
        String strFullPath = this.getFilesDir().getAbsolutePath() + File.separatorChar + filename;
        String strBaseDir = this.getFilesDir().getCanonicalPath() + File.separator;
        if (!new File(strFullPath).getCanonicalPath().startsWith(strBaseDir)) {
            throw new IOException("Invalid file name: " + filename);
        }
        return strFullPath;
    }

    /**
     * Reads the display name from the first row of the provider's answer, and returns null when
     * that column is absent.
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
     * Copies the stream to the file in 1024-byte chunks until read returns -1. Errors are logged
     * and the copy stops where it failed.
     */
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

    /**
     * Saves the entered email, the email field's enabled state, the restore credentials, the gxk
     * path and type, the recipients, the message text and the download flag.
     * onRestoreInstanceState reads back every key except "SavedPassword"; it takes the password
     * from the editTextPassword field instead.
     */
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

    /**
     * Runs after onCreate and before onResume, so restoring bStartedDownloadingGxkFile here keeps
     * the next onResume from handling the incoming file again after a configuration change. A
     * locked email field gets the disabled icon and, when fingerprint login is on and supported,
     * the blinking prompt.
     */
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

    /**
     * Login error. It returns to the form with the message, clears the password and restarts the
     * fingerprint listen. It then closes the progress dialog of the fragment tagged
     * "AuthinticationEmailWriterFragment" and removes it, resets app state, and brings back the
     * sign-up row and the bottom bar.
     */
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

    /**
     * AD login error. The exact message "LDAP not configured in the hybrid appliance", compared
     * without case, sends the address back through NewLoginFragment to look up its mode again. Any
     * other message is shown, the password is cleared and app state is reset.
     */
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

    /**
     * Shown by the success callbacks when KSecure.bAllowAccessMobileDevices is false. It uses the
     * app field, which each caller sets just before the call. It clears the password, restarts
     * fingerprint listening and resets app state before the blocking dialog appears.
     */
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

    /**
     * AD login accepted. On API 23 and up, the login id and password are encrypted and stored in
     * the per-user file when the toggle is on, and cleared when it is off. lastlogin is written
     * either way, and isFingerPrintScanner offers the prompt only when it equals the stored
     * userid. The login fragments are then removed and the writer fragment starts with the email
     * and the result, which also becomes editTextPassword for fnStartDecryption.
     */
    @Override
    public void onSuccessAD(String strLoginID, String result) {
        Log.d("Callback", "In Success Callback");
        app = (TelnobexApp) getApplicationContext();
        // The login continues only while KSecure allows mobile access; otherwise showBlockMessage
        // ends it here.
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
                // Example: with the toggle off, the file gets toggle false and an empty userid and
                // pwd, yet lastlogin still receives the encrypted login id.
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
            // authUserId keeps the AD login id. onCreate passes it to setUIForADLogin next time,
            // so the username field comes prefilled.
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


    /**
     * OKTA login error, which always clears the password. The exact message "Okta not configured
     * in the hybrid appliance", compared without case, restarts the mode lookup through
     * NewLoginFragment. Any other message is shown and app state is reset.
     */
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

    /*-----------------------------------------------
            LOGIN AUTHENTICATION TASK --LOGIN (Starts)
     *----------------------------------------------*/

    @Override
    public void onSuccessOKTA(String name, String success) {
        // OKTA login accepted. Credentials are stored as in onSuccessAD, except that the stored
        // userid comes from the name argument and authUserId from the username field. The writer
        // fragment then starts with the success string as its password, which also becomes
        // editTextPassword.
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

    /**
     * Clears the password and restarts fingerprint listening, as the AD and Telnobex cancel
     * callbacks also do.
     */
    @Override
    public void onCancelOKTA() {
        mEditTextPassword.setText(null);
        if(fingerPrintMethods == null){
            fingerPrintMethods = new FingerPrintMethods();
        }
        isFingerPrintScanner();
    }

    /**
     * Final step of a login; on2FAPaired and a passed OTP check call it directly. On the UI thread
     * it stores the fingerprint credentials and keeps the password in SharedPrefManager for
     * importData. It then routes filePath: no file goes to the dashboard, one pair of hosts is
     * decoded directly, another pair is first resolved through redirects, a .gxk path is restored
     * with fnStartDecryption, and anything else is rejected. Without mobile access, only the block
     * dialog appears.
     */
    @Override
    public void onSuccess(final String result) {
        /////////////////////////////////////////////////////////////////////////////
        /////////////////LOGIN AUTHENTICATION TASK --LOGIN (SUCCESS)/////////////////
        /////////////////////////////////////////////////////////////////////////////
        System.gc();


        // Pops the fragment back stack. The task fragments here are added without addToBackStack,
        // so the code below removes them separately.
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
                        // Unlike onSuccessAD, the stored user id here is the trimmed username
                        // field, which in Telnobex mode holds the email.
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
                        // importData reads this password when it restores a file for a matched
                        // identity, so it must be set before any restore starts.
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
                    // AD and OKTA have already set editTextPassword from their result; for
                    // Telnobex mode the typed password is used instead.
                    if (authtype == -1) {
                        editTextPassword = mPassword;
                    }

                    try {
                        if (filePath == null) {
                            // No file to open, so the dashboard replaces this task and the
                            // activity finishes.
                            Intent intent = new Intent(ActivityAuthenticationIntentFilter.this, ActivityTelnobexDashboard.class);
                            intent.putExtra("ShowEmailWriter",0);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            ActivityAuthenticationIntentFilter.this.finish();
                        } else {
                            if (!filePath.toString().contains("portal1.sample-host.example") && !filePath.toString().contains("portal.sample-host.example")) {
                                if (!filePath.toString().contains("webapp1.sample-host.example") && !filePath.toString().contains("webapp.sample-host.example")) {
                                    // Hosts outside both pairs: a .gxk path is restored with the
                                    // current credentials, and anything else is dropped with a
                                    // "File not supported" screen.
                                    if (!filePath.toString().endsWith(".gxk")) {
                                        filePath = null;
                                        TelnobexApp.filePath=null;
                                        fnShowProgressLayout(true, false, null, "File not supported");
                                    } else {
                                        fnStartDecryption();

                                    }


                                } else {
                                    app = (TelnobexApp) getApplicationContext();
                                    // As in onResume, the redirect is resolved only when
                                    // app.fnIsSessionTimeout() is true. Otherwise this branch does
                                    // nothing and the progress layout stays on screen.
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
                                                                // Same "?id" repair as in onResume: the second "?"
                                                                // is turned into "&" so that id becomes a parameter
                                                                // of its own.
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
                                                                    // This branch uses the "SecureRestoredFile" folder,
                                                                    // while onResume and onDownloadNetworkError use
                                                                    // "TelnobexRestoredFile". A file cached by one path
                                                                    // is therefore not found by the other.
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
                                                                    // The id must resolve inside the GXK folder. An id
                                                                    // such as "../x" throws, and the catch reports it
                                                                    // through the error layout.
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

    /**
     * Same canonical-prefix rule as fnCheckPathInFolder, returning the result instead of throwing.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }


    @Override
    public void onCancelTelnobex() {
        this.mEditTextPassword.setText(null);
        if (fingerPrintMethods == null) {
            fingerPrintMethods = new FingerPrintMethods();
        }
        isFingerPrintScanner();
    }

    /**
     * Removes the email-writer fragment tagged "task", then handles two-step login using
     * app.mTwoFA instead of the argument. The data is Base64-decoded, decrypted and parsed as XML.
     * The first "type" element selects app-generated codes, an SMS code sent to the first "mobno",
     * or, for any other value, a return to the form with an error dialog. Empty data or no
     * connection go straight to onSuccess.
     */
    @Override
    public void on2FAPaired(String mTwoFA) {
        try {

            // Close down any running instances of the running instance
            FragmentManager fm = getSupportFragmentManager();
            AuthinticationEmailWriterFragment mAuthTaskFragment = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("task");

            if (mAuthTaskFragment != null) {
                fm.beginTransaction().remove(mAuthTaskFragment).commitAllowingStateLoss();
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        if (KSecure.bAllowAccessMobileDevices) {
            if (NetworkConnection.getConnection(this, false)) {
                // The argument is replaced by app.mTwoFA, which is also stored on
                // KSecure.currentIdentity before parsing.
                mTwoFA = app.mTwoFA;
                KSecure.currentIdentity.set2FA(app.mTwoFA);
                if (mTwoFA != null && !TextUtils.isEmpty(mTwoFA)) {
                    try {
                        //Validate response & parse.
                        Symm sym = new Symm();
                        byte[] decrypted = sym.AESDecrypt(android.util.Base64.decode(mTwoFA, android.util.Base64.NO_WRAP), "AES_KEY_16_CHARS");
                        if (decrypted != null) {
                            String xmldata = new String(decrypted, "UTF-8");

                            //Get Value Of mode.
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            // Entity references are not expanded while the decrypted XML is
                            // parsed.
                            factory.setExpandEntityReferences(false);
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            InputSource is = new InputSource();
                            is.setCharacterStream(new StringReader(xmldata));

                            Document doc = builder.parse(is);
                            NodeList modeList = doc.getElementsByTagName("type");
                            // Only the first "type" element is read. A document without one
                            // throws, and the catch shows the exception text.
                            String mode = modeList.item(0).getTextContent();
                            if (mode.equalsIgnoreCase("app")) {
                                loginLayout.setVisibility(View.GONE);
                                otpLayout.setVisibility(View.VISIBLE);

                                GSSDS = GSSDataSource.getInstance(getApplicationContext());
                                List<TwoStep> slist = GSSDS.fnGetItemsUserId();
                                if (slist.size() > 0) {

                                    // Entries whose user name and pin are both empty are skipped.
                                    // The first entry whose user name equals the typed email,
                                    // ignoring case, is added and the loop stops.
                                    for (int i = 0; i < slist.size(); i++) {
                                        if ((TextUtils.isEmpty(slist.get(i).getUserName().toString())
                                                && TextUtils.isEmpty(slist.get(i).getStrPin().toString()))) {
                                            continue;
                                        }

                                        String strEmailId = mAutoCompleteEmailID.getText().toString().trim();
                                        if (strEmailId.equalsIgnoreCase(slist.get(i).getUserName().toString())) {
                                            subEntries.add(slist.get(i));
                                            break;
                                        }
                                    }
                                }

                                if (subEntries != null) {
                                    if (subEntries.size() > 0) {
                                        tv_title_msg.setText(getResources().getString(R.string.title_msg_2fs_device_current));
                                        // With a matching entry, the code is generated now and
                                        // refreshed every 30 seconds. Without one, the code has to
                                        // be typed in, so the progress bar is hidden.
                                        fnGenOTP();
                                        fnProgress();
                                        isCDTOTPProgress = true;
                                    } else {
                                        tv_title_msg.setText(getResources().getString(R.string.title_msg_2fs_device));
                                        progressBarOTP.setVisibility(View.GONE);
                                        isCDTOTPProgress = false;
                                    }
                                } else {
                                    tv_title_msg.setText(getResources().getString(R.string.title_msg_2fs_device));
                                }

                            } else if (mode.equalsIgnoreCase("sms")) {
                                NodeList mobnoList = doc.getElementsByTagName("mobno");
                                String mobno = mobnoList.item(0).getTextContent();
                                loginLayout.setVisibility(View.GONE);
                                otpLayout.setVisibility(View.VISIBLE);
                                tv_title_msg.setText(getResources().getString(R.string.title_msg_2fs_sms));

                                if (!TextUtils.isEmpty(mobno)) {

                                    // Mask all but the last four digits of the mobile number
                                    String onlyDigitFormat = mobno.substring(0, mobno.length() - 1 - 3);
                                    StringBuilder sBuilder = new StringBuilder();
                                    for (int i = 0; i < onlyDigitFormat.length(); i++) {
                                        sBuilder.append("*");
                                    }
                                    mobno = mobno.replace(onlyDigitFormat, sBuilder.toString());
                                    tv_mobno.setVisibility(View.VISIBLE);
                                    tv_mobno.setText(mobno.toString());
                                }
                                // Sends the SMS and starts the 60-second resend countdown.
                                fnResendSmsProgress();
                            } else {
                                fn2FAScreenSkip();
                                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                                builder2.setTitle(getResources().getString(R.string.telnobex));
                                builder2.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                                builder2.setMessage("Invalid device pairing type, please try again.");
                                builder2.setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                builder2.show();
                                return;
                            }
                        } else {
                            // Decryption returned null. The error is shown and logged, the
                            // password is cleared and the fingerprint listen restarts.
                            TextView tv = (TextView) findViewById(R.id.textViewMessage);
                            tv.setVisibility(View.VISIBLE);
                            tv.setText("Could not decrypt data: " + mTwoFA);
                            Log.d("Log", "Could not decrypt data: " + mTwoFA);
                            mEditTextPassword.setText(null);
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Unable to decrypt 2FA string: " + mTwoFA);

                            if (fingerPrintMethods == null) {
                                fingerPrintMethods = new FingerPrintMethods();
                            }
                            isFingerPrintScanner();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        TextView tv = (TextView) findViewById(R.id.textViewMessage);
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(e.getMessage());
                        mEditTextPassword.setText(null);
                        LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                    }

                } else {
                    //Do nothing. 2FA not needed to we enter into the main section.
                    onSuccess("");
                }
            } else {
                //SInce we dont have network. we enter in to the main activity.
                onSuccess("");
            }
        } else {
            showBlockMessage();
        }
    }

    /**
     * Runs a 30-second countdown that moves progressBarOTP to the elapsed milliseconds out of
     * 30000. When it finishes, it generates a new code and calls itself, so the cycle repeats
     * until cdtOTP is cancelled. Example: 12000 ms left puts the bar at 18000, 60 percent. Each
     * tick animates from the current progress over one second.
     */
    private void fnProgress() {
        edt_otp.setBackgroundResource(0);
        if (cdtOTP != null) {
            cdtOTP.cancel();
        }
        cdtOTP = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                progressBarOTP.setMax(30000);

                // Depending on Android version set progress bar accordingly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBarOTP, "progress",
                            progressBarOTP.getProgress(), (int) (30000 - millisUntilFinished));
                    animation.setDuration(1000);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                } else {
                    progressBarOTP.setProgress((int) (30000 - millisUntilFinished));
                }
            }

            @Override
            public void onFinish() {
                fnGenOTP();
                fnProgress();
            }
        }.start();
    }

    /**
     * For the matching entry, hexes the key's bytes and counts 30-second steps of UTC time in
     * seconds. The count is written as 16 uppercase hex digits, and TOTP is asked for a six-digit
     * HMAC-SHA1 code. Example: 1000000000 seconds gives step 33333333, hex 1FCA055, padded to
     * 0000000001FCA055. The code is stored on the entry and placed in edt_otp.
     */
    private void fnGenOTP() {
        for (int j = 0; j < subEntries.size(); j++) {
            String strEmailId = mAutoCompleteEmailID.getText().toString().trim();
            if (strEmailId.equalsIgnoreCase(subEntries.get(j).getUserName().toString())) {
                String key = subEntries.get(j).getKey();
                if (key.length() > 0) {
                    String hexKey = bytesToHex(key.getBytes());
                    long time = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
                    long T0 = 0;
                    long X = 30;
                    long T = (time - T0) / X;
                    String steps = Long.toHexString(T).toUpperCase();
                    while (steps.length() < 16) steps = "0" + steps;
                    totp = String.valueOf(TOTP.generateTOTP(hexKey, steps,
                            "6", "HmacSHA1"));
                    subEntries.get(j).setStrPin(totp);
                    edt_otp.setText(totp);
                    edt_otp.setSelection(edt_otp.getText().toString().length());
                }

            }
        }
    }


    /**
     * Hides the resend link, asks task_2FASMS_Sender to send a code, and runs a 60-second
     * countdown on progressBarOTP. The link comes back only when the countdown finishes, so it can
     * start at most one send per 60 seconds. Example: 45000 ms left puts the bar at 15000 of
     * 60000.
     */
    private void fnResendSmsProgress() {

        edt_otp.setBackgroundResource(0);
        tv_resend.setVisibility(View.GONE);
        progressBarOTP.setProgress(0);
        progressBarOTP.setVisibility(View.VISIBLE);
        if (cdtSMS != null) {
            cdtSMS.cancel();
        }
        try {
            // If Build runs on Android version 3.0 works with parallel threads else with
            // Serial Order thread pool
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new task_2FASMS_Sender(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new task_2FASMS_Sender(this).execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

        cdtSMS = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                progressBarOTP.setMax(60000);

                // Depending on Android version set progress bar accordingly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBarOTP, "progress",
                            progressBarOTP.getProgress(), (int) (60000 - millisUntilFinished));
                    animation.setDuration(1000);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                } else {
                    progressBarOTP.setProgress((int) (60000 - millisUntilFinished));
                }
            }

            @Override
            public void onFinish() {
                tv_resend.setVisibility(View.VISIBLE);
                progressBarOTP.setProgress(0);
                // At the end the code field gets its normal style back and the resend link
                // reappears.
                edt_otp.setBackgroundResource(R.drawable.edittext_style);
                progressBarOTP.setVisibility(View.GONE);
            }
        }.start();
    }


    /**
     * Turns each byte into two characters of TOTP.hexArray, high nibble first. Masking with 0xFF
     * makes negative bytes positive, so -89 becomes 167 and uses indices 10 and 7. The result is
     * twice as long as the input.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = TOTP.hexArray[v >>> 4];
            hexChars[j * 2 + 1] = TOTP.hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    /**
     * Trims the code and requires exactly six characters; otherwise a dialog asks for it again. A
     * valid code stops the refresh cycle, so the code is not replaced while task_2FAOTP_Validator
     * checks it. The result arrives in on2FAValidateStatus or on2FAValidateErrorOccured. Example:
     * " 123456 " is trimmed to six characters and sent.
     */
    private void fn2FANext() {

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": OTP fn2FANext() pressed");
        edt_otp.setText(edt_otp.getText().toString().trim());
        edt_otp.setSelection(edt_otp.getText().toString().length());

        if (TextUtils.isEmpty(edt_otp.getText().toString()) || edt_otp.getText().toString().length() != 6) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": otp message: Please enter valid verification code. length=" + edt_otp.getText().toString().length());

            edt_otp.setEnabled(true);
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(getResources().getString(R.string.telnobex));
            builder1.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
            builder1.setMessage("Please enter valid verification code.");
            builder1.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder1.show();
            return;
        }

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": valid otp length=" + edt_otp.getText().toString().length());
        if (cdtOTP != null) {
            cdtOTP.cancel();
        }
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": verify code and login async tast called");

            // If Build runs on Android version 3.0 works with parallel threads else with Serial Order thread pool
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new task_2FAOTP_Validator(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, edt_otp.getText().toString());
            } else {
                new task_2FAOTP_Validator(this).execute(edt_otp.getText().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }


    /**
     * Restarts cdtOTP from a full 30 seconds when it exists. It shows the error text, or a generic
     * message when the text is empty.
     */
    @Override
    public void on2FAValidateErrorOccured(String strErrorMessage) {
        edt_otp.setEnabled(true);
        if (cdtOTP != null) {
            cdtOTP.start();
        }
        String strError = TextUtils.isEmpty(strErrorMessage) ? "Something went wrong, Please try again." : strErrorMessage;
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.telnobex));
        builder1.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
        builder1.setMessage(strError);
        builder1.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder1.show();
    }

    /**
     * A valid code stops both timers and the fingerprint listen, returns to the login layout with
     * cleared fields, and finishes through onSuccess. A rejected code restarts the refresh cycle
     * only in app mode and shows an error dialog.
     */
    @Override
    public void on2FAValidateStatus(boolean bResult) {
        try {
            if (bResult) {
                if (cdtOTP != null) {
                    cdtOTP.cancel();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (cancellationSignal != null) {
                        cancellationSignal.cancel();
                        cancellationSignal = null;
                    }
                }
                // The fingerprint helper is dropped; later callers recreate it through their null
                // checks before they use it.
                fingerPrintMethods = null;
                otpLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                subEntries.clear();
                edt_otp.setText(null);
                mEditTextPassword.setText(null);
                if (cdtOTP != null) {
                    cdtOTP.cancel();
                }
                if (cdtSMS != null) {
                    cdtSMS.cancel();
                }
                totp = null;
                cdtOTP = null;
                cdtSMS = null;

                while (true) {
                    if (loginLayout.getVisibility() == View.VISIBLE) {

                        break;
                    }
                }
                onSuccess("");


            } else {
                if (isCDTOTPProgress) {
                    cdtOTP.start();
                }
                edt_otp.setEnabled(true);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(getResources().getString(R.string.telnobex));
                builder1.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                builder1.setMessage("Invalid verification code, please try again.");
                builder1.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder1.show();
            }
        } catch (Resources.NotFoundException nfe) {
            nfe.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, nfe);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    /**
     * Leaves the OTP screen. It resets app state, shows the login form, clears the entries, the
     * code and the password, and cancels the app-mode timer. It then hides the keyboard and
     * listens for a fingerprint again.
     */
    private void fn2FAScreenSkip() {
        ((TelnobexApp) getApplicationContext()).fnReset();
        otpLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.VISIBLE);
        subEntries.clear();
        edt_otp.setText(null);
        mEditTextPassword.setText(null);
        if (cdtOTP != null) cdtOTP.cancel();
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            IBinder binder = getCurrentFocus().getWindowToken();
            inputManager.hideSoftInputFromWindow(binder, 0);
        }
        if (fingerPrintMethods == null) {
            fingerPrintMethods = new FingerPrintMethods();
        }
        isFingerPrintScanner();
    }
    /**
     * Selects which dialog showErrorDialog builds after a permission is refused.
     */
    private enum PermissionErrorType {
        ErrorStorage,
        WarningContacts,
        ErrorWindow
    }

    /**
     * Starts FileDownloadFragment to fetch a missing gxk with bucket credentials. Every caller
     * passes the full target .gxk path as the first argument. The "fid" parameter is
     * Base64-decoded twice and gunzipped, and its last ";"-separated part is the location prefix:
     * "p1;p2;LOC" with id ID fetches "LOC/Emails/ID.gxk". The result returns through
     * onFileDownload or the error callbacks.
     */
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
                        // The credentials come from the greenDAO database "telnobexGSS.db". A row
                        // is looked up by the identity's email and inserted from the identity when
                        // none exists.
                        SQLiteDatabase db = new DaoMaster.DevOpenHelper(this, "telnobexGSS.db", null).getWritableDatabase();
                        DaoMaster daoMaster = new DaoMaster(db);
                        IdentityDao identityDao = daoMaster.newSession().getIdentityDao();
                        // The first identity in the logged-in list is used. An empty list throws,
                        // and the catch logs it.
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
                        String awsAccessKey = new String(aes.AESDecrypt(Base64.decode(identity.getAwsLoginId()), "AES_KEY_PLACEHOLDER"));
                        String awsAccessSecret = new String(aes.AESDecrypt(Base64.decode(identity.getAwsPassword()), "AES_KEY_PLACEHOLDER"));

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
                // An empty "fid" parameter cannot give a location, so the error layout is shown.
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

    /**
     * Download finished: the local path is imported like any other gxk.
     */
    @Override
    public void onFileDownload(final String strFilePath) {
        finishedDownload(strFilePath);
    }

    /**
     * Only a message containing "Not Found" starts the fallback; other messages are ignored. It
     * decodes id and fid again and checks that the target stays inside the GXK folder. It then
     * runs AsyncTaskGetEmailGXK with the last login id, the location plus "/<id>.gxk", the id, the
     * location and the local path, in that order. The result comes back through
     * onApplianceDownloadSuccess or onApplianceDownloadError.
     */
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
                    // Same containment rule as fnCheckPathInFolder, built with File(parent,
                    // child).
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

    /**
     * finishedDownload(null) only shows the progress layout, so the dialog opens over that screen.
     */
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

    /**
     * All arguments are ignored; only the progress layout is shown.
     */
    @Override
    public void onDownloadRedirectionFile(String strIdentity,String strFileID,String strUserEmailID,String strBucket,String strRegion,String strFileCode) {
        finishedDownload(null);
    }

    @Override
    public void onApplianceDownloadSuccess(String strFilePath) {
        finishedDownload(strFilePath);
    }

    /**
     * Shows KSecure.strError when it is set, otherwise a generic message.
     */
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

    /**
     * Shows "Obtaining email". A non-null path replaces filePath and goes through importData,
     * while null leaves the progress screen for the caller's dialog.
     */
    public void finishedDownload(String strFilePath) {
        fnShowProgressLayout(true, false, null, "Obtaining email");

        if (strFilePath != null) {
            filePath = Uri.parse(strFilePath);
            importData(filePath);
        }
    }

    /**
     * Pops every back-stack entry at once. The task fragments added here with add(fragment, tag)
     * are not on the back stack and stay attached.
     */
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

    /**
     * Deletes a tree depth first and stops at the first child that fails, returning false and
     * leaving the rest in place. Example: if the first child fails, later children and dir itself
     * stay. Plain files are deleted directly. A null argument fails inside the try and returns
     * false.
     */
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

    /**
     * Deletes every top-level cache file except "telnobex.dat", in any letter case, and removes
     * each subdirectory whole, including any "telnobex.dat" inside it.
     */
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

    /**
     * Restores the gxk at m_strFilePath for the email in the field and the password in
     * editTextPassword; onSuccess calls it after login. An empty email or password shows a message
     * and stops. Otherwise app state is reset and RestoreFileFragment is added with isProgress
     * false and the attachment flag off.
     */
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

    /**
     * Opens sign-up and closes this screen.
     */
    public void onRegisterNew(View v) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Selected to register new to Telnobex");
        Intent intent = new Intent(this, ActivitySignUp.class);
        startActivity(intent);
        finish();
    }


    /**
     * On the OTP screen, back only dismisses the snackbar. On the form, a visible non-blank error
     * finishes at once; otherwise an exit dialog asks first, and confirming resets app state
     * before closing. From the progress or error screen, every task fragment is removed by tag and
     * fnErrorActionBack decides where to go.
     */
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
                                        // API 21 and up remove the task and its activities. API 16
                                        // to 20 finish the affinity and then exit the process, and
                                        // older versions only exit.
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

    /**
     * Copies the dialog window's attributes and sets the width to fill the screen, with the height
     * wrapping the content.
     */
    public static void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * For the combined request, index 0 is storage and index 1 is contacts, in the order
     * fnCheckPermissions asks. Storage granted runs its follow-up. If contacts is granted too, the
     * dropdown is built and fnCheckPermissions runs again; it now finds both granted and repeats
     * both follow-ups. Storage refused shows only the storage dialog. An empty result, from a
     * cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean bCheckPermission;
        switch (requestCode) {
            case REQUEST_CODE_FOR_BOTH_PERMISSIONS: {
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

            case REQUEST_CODE_FOR_CONTACTS_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fnSetupContactAdapter();
                } else {
                    showErrorDialog(PermissionErrorType.WarningContacts);
                }
                return;
            }
            case REQUEST_CODE_FOR_STORAGE_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fnRunStoragePermissionCode();
                } else {
                    showErrorDialog(PermissionErrorType.ErrorStorage);
                }
                return;
            }
        }
    }

    /**
     * Deletes the files directly inside TelnobexLogFiles on external storage and then the folder
     * itself, then starts ServiceLoadSavedGSSFiles to handle saved files.
     */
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

    /**
     * Feeds the address-book emails in app.mListEmailContacts to the username field, which
     * suggests after one typed character. Nothing happens while app is null.
     */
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

    /**
     * Builds a dialog for the refused permission that cannot be cancelled; its positive button
     * opens this app's settings page.
     */
    private void showErrorDialog(PermissionErrorType errorType) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        switch (errorType) {
            case ErrorStorage:
                alert.setTitle("Permission required").setMessage(getResources().getString(R.string.error_no_storage_perm));
                alert.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(i);
                    }
                });
                break;
            case WarningContacts:
                alert.setTitle("Warning").setMessage(getResources().getString(R.string.error_no_contacts_perm));
                alert.setPositiveButton(R.string.action_settings, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(i);
                    }
                });
                break;

            case ErrorWindow:

                break;
            default:
                break;

        }
        alert.setIcon(R.drawable.ic_launcher).setCancelable(false)
                .show();
    }

    /**
     * Opens the two-factor setup screen on top of this one.
     */
    public void fnShowTwoStepPage(View v) {
        Intent incomingActivity = new Intent(ActivityAuthenticationIntentFilter.this, ActivityTwoFactorAuthentication.class);
        startActivity(incomingActivity);
    }

    /**
     * Forwards a tap on the visible image button to the Yoti SDK button, whose listeners from
     * onCreate then run.
     */
    public void fnYotiClick(View v) {
        yotiSDKButton.performClick();
    }


    /**
     * Email step: the trimmed text must be a valid address. Online, the stored mode keys are
     * cleared and NewLoginFragment is started to look up the mode. Offline, the chosen or matching
     * history entry supplies the mode; without one, the UI is restored with a connection message.
     * selectedItem is cleared at the end either way.
     */
    public void onNext(View v) {
        try {
            mAutoCompleteEmailID.setText(mAutoCompleteEmailID.getText().toString().trim());
            mAutoCompleteEmailID.dismissDropDown();
            mAutoCompleteEmailID.setSelection(mAutoCompleteEmailID.getText().toString().length());
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            mAutoCompleteEmailID.setError(null);

            String email = mAutoCompleteEmailID.getText().toString();

            boolean cancel = false;

            if (TextUtils.isEmpty(email) || email.trim().length() == 0) {
                mAutoCompleteEmailID.setError(getString(R.string.error_field_required));
                cancel = true;
            }


            // An empty address also fails this check, so both cases vibrate and leave this last
            // error on the field.
            if (!isValidEmail(email)) {
                mAutoCompleteEmailID.setError("Please enter valid email id");
                cancel = true;
                vib.vibrate(100);
            }
            textViewFingerPrint.clearAnimation();
            textViewFingerPrint.setVisibility(View.GONE);
            if (!cancel) {
                try {
                    String identity = mAutoCompleteEmailID.getText().toString();
                    if (identity != null) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + " Identity entered for login: " + identity);
                    }

                } catch (Exception exp) {
                    exp.printStackTrace();
                    LoggerTelnobex.fnLogException(this, DEBUG_STRING, exp);
                }
                // Both branches disable Next, hide the sign-up row and slide the bottom bar down
                // by the button's height before working.
                if (NetworkConnection.getConnection(this, false)) {
                    ImageButton next = (ImageButton) findViewById(R.id.nextButton);
                    next.setEnabled(false);
                    ((TextView) findViewById(R.id.textViewMessage)).setText(null);
                    ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(0f);
                    ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(v.getHeight());

                    //set ui disabled
                    mAutoCompleteEmailID.setEnabled(false);
                    fnShowNewProgress(true);
                    //set ui disabled
                    sharedPreferences = getSharedPreferences("auth", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // With the old mode removed first, a failed lookup leaves no stale mode behind
                    // for onCreate to restore.
                    editor.remove("authmode");
                    editor.remove("authid");
                    editor.remove("authUserId");
                    editor.commit();

                    if (fingerPrintMethods == null) {
                        fingerPrintMethods = new FingerPrintMethods();
                    }
                    isFingerPrintScanner();

                    String userInput = mAutoCompleteEmailID.getText().toString();
                    FragmentManager fm = getSupportFragmentManager();
                    NewLoginFragment newLoginFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
                    newLoginFragment = new NewLoginFragment(userInput, mContext);
                    fm.beginTransaction().add(newLoginFragment, "newLogintask").commitAllowingStateLoss();
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getCurrentFocus() != null)
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                } else {
                    ImageButton next = (ImageButton) findViewById(R.id.nextButton);
                    next.setEnabled(false);
                    ((TextView) findViewById(R.id.textViewMessage)).setText(null);
                    ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(0f);
                    ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(v.getHeight());
                    //set ui disabled
                    mAutoCompleteEmailID.setEnabled(false);
                    fnShowNewProgress(true);
                    //set ui disabled
                    sharedPreferences = getSharedPreferences("auth", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("authmode");
                    editor.remove("authid");
                    editor.remove("authUserId");
                    editor.commit();
                    if (selectedItem == null) {
                        // Without a dropdown pick, the history adapter is asked for an entry
                        // matching the trimmed address.
                        selectedItem = adapter.fnCheckIsAvailabeAndGet(mAutoCompleteEmailID.getText().toString().trim());
                    }
                    if (selectedItem != null) {
                        // A stored history mode of -1 is written as 0. onNewLoginSuccess stores -1
                        // for Telnobex mode, so -1 and 0 both mean Telnobex login.
                        editor.putInt("authmode", selectedItem.getUserMode() == -1 ? 0 : selectedItem.getUserMode());
                        editor.putString("authid", selectedItem.getUser());
                        editor.putString("authUserId", "");
                        editor.commit();
                        try {
                            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (getCurrentFocus() != null)
                                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                        } catch (Exception exp) {
                            exp.printStackTrace();
                            LoggerTelnobex.fnLogException(this, DEBUG_STRING, exp);
                        }
                        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Activity.MODE_PRIVATE);
                        String licfile = sharedPreferences.getString("lic", "");
                        if (licfile != null && licfile.length() > 0) {
                            new KSecure(getApplicationContext()).setConfigurationsFromLicensingModel(licfile);
                        }
                        // Always reports mode 0, which makes onNewLoginSuccess show the Telnobex
                        // password UI. That call also clears and rewrites the auth keys just put
                        // above.
                        onNewLoginSuccess(0, mAutoCompleteEmailID.getText().toString());
                    } else {

                        TextView textView = (TextView) findViewById(R.id.textViewMessage);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText("Please make sure you are connected to internet and try again");
                        mAutoCompleteEmailID.setEnabled(true);
                        ((ImageButton) findViewById(R.id.nextButton)).setEnabled(true);
                        ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
                        ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0f);
                        fnShowNewProgress(false);
                        ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1f);

                    }
                    if (fingerPrintMethods == null) {
                        fingerPrintMethods = new FingerPrintMethods();
                    }
                    isFingerPrintScanner();
                }


            } else {
                // Invalid input re-enables the email step, brings back the sign-up row and bottom
                // bar, and restarts the fingerprint listen.
                mAutoCompleteEmailID.setEnabled(true);
                ((ImageButton) findViewById(R.id.nextButton)).setEnabled(true);
                ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
                fnShowNewProgress(false);
                ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1f);
                ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0f);
                if (fingerPrintMethods == null) {
                    fingerPrintMethods = new FingerPrintMethods();
                }
                isFingerPrintScanner();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, exp);
        }
        selectedItem = null;

    }

    /**
     * Edit button. It returns to the email step by clearing the stored mode, id and user, the
     * username and password fields, the prompt and the selection. The email field becomes editable
     * again, with its clear icon and background.
     */
    public void onChange(View v) {
        HideOtherUIComponent();
        sharedPreferences = getSharedPreferences("auth", Activity.MODE_PRIVATE);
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
        mAutoCompleteEmailID.setEnabled(true);
        textViewFingerPrint.clearAnimation();
        textViewFingerPrint.setVisibility(View.GONE);
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email1, 0, R.drawable.ic_clear, 0);
        ((LinearLayout) findViewById(R.id.startLayout)).setOrientation(LinearLayout.VERTICAL);
        mAutoCompleteEmailID.setBackgroundResource(R.drawable.edittext_style);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int sidePadding = convertPixelsToDp(20, this);
        int verticalPadding = convertPixelsToDp(5, this);
        params.setMargins(sidePadding, verticalPadding, sidePadding, verticalPadding);

        mAutoCompleteEmailID.setSelection(mAutoCompleteEmailID.getText().toString().length());
        selectedItem = null;
    }

    /**
     * Mode lookup failed. It shows the message, re-enables the email step, forgets the per-user
     * preferences name, removes the lookup fragment and resets app state.
     */
    @Override
    public void onNewLoginErrorOccured(String errorString) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error result: " + errorString);
        TextView textViewError = (TextView) findViewById(R.id.textViewMessage);
        textViewError.setVisibility(View.VISIBLE);
        textViewError.setText(errorString);
        mAutoCompleteEmailID.setEnabled(true);
        ((ImageButton) findViewById(R.id.nextButton)).setEnabled(true);
        ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
        fnShowNewProgress(false);
        mEditTextPassword.setText("");
        sharedPreferences_FINGERPRINT = "";
        FragmentManager fm = getSupportFragmentManager();
        NewLoginFragment newLoginFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
        if (newLoginFragment != null) {
            fm.beginTransaction().remove(newLoginFragment).commitAllowingStateLoss();
        }
        app = ((TelnobexApp) getApplicationContext());
        app.fnReset();
        ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1f);
        ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0f);
    }

    /**
     * Modes: 0 is Telnobex (stored as authmode -1), 1 is AD, 2 is OKTA. Any other value shows an
     * error and resets app state. Also called directly by the offline path in onNext.
     */
    @Override
    public void onNewLoginSuccess(int authResultMode, String identityWithDomain) {
        boolean result = true;
        ((ImageButton) findViewById(R.id.nextButton)).setEnabled(true);
        ((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
        fnShowNewProgress(false);
        HideOtherUIComponent();
        mButtonChange.setVisibility(View.VISIBLE);

        // The email is locked once its mode is known; onChange unlocks it.
        mAutoCompleteEmailID.setEnabled(false);
        mAutoCompleteEmailID.setBackgroundResource(0);
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
        try {
            FragmentManager fm = getSupportFragmentManager();
            NewLoginFragment newLoginfragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            ADLoginFragment addLoginfragment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
            OKTALoginFragment oktaLoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
            if (oktaLoginFragment != null) {
                fm.beginTransaction().remove(oktaLoginFragment).commitAllowingStateLoss();
            }
            if (addLoginfragment != null) {
                fm.beginTransaction().remove(addLoginfragment).commitAllowingStateLoss();
            }
            if (newLoginfragment != null) {
                fm.beginTransaction().remove(newLoginfragment).commitAllowingStateLoss();
            }
        } catch (Exception exp) {
            exp.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, exp);
        }
        // The removals and the new values below are written by the single commit after the switch,
        // so in the default case the keys end up removed.
        sharedPreferences = getSharedPreferences("auth", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("authmode");
        editor.remove("authid");
        editor.remove("authUserId");


        TelnobexDataSource dataSource = new TelnobexDataSource(this);
        dataSource.open();
        // The history row stores the mode exactly as it was received.
        dataSource.fnDbInsertLoginHistory(identityWithDomain, authResultMode);
        dataSource.close();

        fnSetupHistoryAdapter();

        switch (authResultMode) {
            case 0:
                setUIForTelnobexLogin(identityWithDomain, identityWithDomain);
                editor.putInt("authmode", -1);
                editor.putString("authid", identityWithDomain);
                break;
            case 1:
                setUIForADLogin("", identityWithDomain);
                editor.putInt("authmode", 1);
                editor.putString("authid", identityWithDomain);
                editor.putString("authUserId", "");
                break;
            case 2:
                setUIForOctaLogin("", identityWithDomain);
                editor.putInt("authmode", 2);
                editor.putString("authid", identityWithDomain);
                editor.putString("authUserId", "");
                break;
            default: {
                TextView textViewError = (TextView) findViewById(R.id.textViewMessage);
                textViewError.setVisibility(View.VISIBLE);
                textViewError.setText("Unable to get the email authentication mode");
                mEditTextPassword.setText("");
                FragmentManager fm = getSupportFragmentManager();
                NewLoginFragment newLoginFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
                if (newLoginFragment != null) {
                    fm.beginTransaction().remove(newLoginFragment).commitAllowingStateLoss();
                }
                app = ((TelnobexApp) getApplicationContext());
                app.fnReset();
                result = false;
            }
        }
        editor.commit();

        // Set the configurations if the Login was successfully done
        if (result) {
            try {
                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editorFP = sharedPreferences.edit();
                // Stores KSecure.strUpdatedLicenceEncrypted in the preferences file chosen by the
                // setUI call above, then reads it back and applies it. A null value removes the
                // key, as putString does with null, so nothing is applied in that case.
                editorFP.putString("lic", KSecure.strUpdatedLicenceEncrypted);
                editorFP.commit();
            } catch (Exception exp) {
                exp.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, exp);
            }

            try {
                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Activity.MODE_PRIVATE);
                String licfile = sharedPreferences.getString("lic", "");
                if (licfile != null && licfile.length() > 0) {
                    new KSecure(getApplicationContext()).setConfigurationsFromLicensingModel(licfile);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, exp);
            }
        }
        // Next stays hidden because the password step now shows. The prompt appears only if the
        // restored toggle is on and fingerprint is supported.
        mButtonNext.setVisibility(View.GONE);
        if (objToggle.isChecked()) {
            if (isFingerprintSupports) {
                textViewFingerPrint.setVisibility(View.VISIBLE);
                textViewFingerPrint.setAnimation(anim);
            }
        }
        ((LinearLayout) findViewById(R.id.signupview)).animate().alpha(1f);
        ((LinearLayout) findViewById(R.id.bottomLayout)).animate().translationY(0f);
    }

    /**
     * Switches to the Telnobex password step. It binds the per-user preferences file to this email
     * and restores its fingerprint toggle from it.
     */
    private void setUIForTelnobexLogin(String userNameSelected, String userEmailSelected) {
        objToggle = (Switch) findViewById(R.id.authswitch);
        mEditTextPassword = (EditText) findViewById(R.id.password);
        mButtonNext.setVisibility(View.GONE);
        mAutoCompleteEmailID.setText(userEmailSelected);
        // Both arguments are the email in every call shown, so the hidden username field holds the
        // email, and attemptLogin's checks rely on that.
        mAutoCompleteUsername.setText(userNameSelected);
        sharedPreferences_FINGERPRINT = userEmailSelected + "_Telnobex";
        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Activity.MODE_PRIVATE);
        boolean isChecked = sharedPreferences.getBoolean("toggle", false);
        objToggle.setChecked(isChecked);
        fnSetupContactAdapter();
        fnChangeLogoAnimate(R.drawable.logo_horizontal_new);
        mButtonChange.setVisibility(View.VISIBLE);
        mButtonChange.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit));
        mAutoCompleteUsername.setVisibility(View.GONE);
        mEditTextPassword.setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
        // Telnobex mode also shows the two-step button, which the AD and OKTA steps leave hidden.
        findViewById(R.id.buttonAuthenticateTwoStepPass).setVisibility(View.VISIBLE);
        if (userNameSelected.equals("") || userNameSelected == null) {
            mAutoCompleteUsername.requestFocus();
        } else {
            mEditTextPassword.requestFocus();
        }
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);


    }

    /**
     * AD password step. It shows the username field with the stored domain user, binds the
     * "<email>_AD" preferences file and restores its toggle. It shows the AD logo, hides the Yoti
     * button, and puts focus on the password when a username is known.
     */
    private void setUIForADLogin(String domainUserName, String emailId) {

        mAutoCompleteUsername.setVisibility(View.VISIBLE);
        mAutoCompleteEmailID.setText(emailId);
        mAutoCompleteUsername.setText(domainUserName);

        sharedPreferences_FINGERPRINT = emailId + "_AD";
        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);

        boolean toggle = sharedPreferences.getBoolean("toggle", false);
        objToggle.setChecked(toggle);


        fnSetupContactAdapter();

        fnChangeLogoAnimate(R.drawable.logo_horizontal_new_ad);

        mButtonNext.setVisibility(View.GONE);
        mButtonChange.setVisibility(View.VISIBLE);
        mButtonChange.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit));


        mEditTextPassword.setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonClickYoti).setVisibility(View.GONE);

        if (domainUserName != null && !domainUserName.equals(""))
            mEditTextPassword.requestFocus();
        else
            mAutoCompleteUsername.requestFocus();
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
    }

    /**
     * OKTA password step, matching setUIForADLogin but binding the "<email>_OKTA" preferences file
     * and showing the OKTA logo.
     */
    private void setUIForOctaLogin(String domainUserName, String emailId) {
        mAutoCompleteUsername.setVisibility(View.VISIBLE);
        mAutoCompleteEmailID.setText(emailId);
        mAutoCompleteUsername.setText(domainUserName);
        sharedPreferences_FINGERPRINT = emailId + "_OKTA";
        sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);

        boolean toggle = sharedPreferences.getBoolean("toggle", false);
        objToggle.setChecked(toggle);


        fnChangeLogoAnimate(R.drawable.logo_horizontal_new_okta);
        fnSetupContactAdapter();
        mButtonNext.setVisibility(View.GONE);
        mButtonChange.setVisibility(View.VISIBLE);
        mButtonChange.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit));

        mEditTextPassword.setVisibility(View.VISIBLE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
        findViewById(R.id.buttonClickYoti).setVisibility(View.GONE);

        if (domainUserName != null && !domainUserName.equals(""))
            mEditTextPassword.requestFocus();
        else
            mAutoCompleteUsername.requestFocus();

        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);

    }

    /**
     * Fades the logo out and the new one in, but only when the drawable shown has a different
     * constant state from the one requested. Asking for the current logo just clears any running
     * animation.
     */
    private void fnChangeLogoAnimate(final int imageId) {

        try {

            ((ImageView) findViewById(R.id.imagelogo)).clearAnimation();

            // If the drawable is not for which the animation is intended
            if (!((ImageView) findViewById(R.id.imagelogo)).getDrawable().getConstantState().equals(getResources().getDrawable(imageId).getConstantState())) {
                final Animation animFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                final Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                animFadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((ImageView) findViewById(R.id.imagelogo)).setImageResource(imageId);
                        ((ImageView) findViewById(R.id.imagelogo)).startAnimation(animFadeIn);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                ((ImageView) findViewById(R.id.imagelogo)).startAnimation(animFadeOut);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
        }

    }

    /**
     * Resets the step-specific UI. It hides the username, password, sign-in, Yoti, Next and change
     * controls and the message, forgets the per-user preferences name and restores the default
     * logo. Callers then show the controls for their own step.
     */
    private void HideOtherUIComponent() {

        mEditTextPassword = (EditText) findViewById(R.id.password);
        mAutoCompleteUsername = (AutoCompleteTextView) findViewById(R.id.email);
        mAutoCompleteUsername.setVisibility(View.GONE);
        sharedPreferences_FINGERPRINT = "";

        mButtonChange.setVisibility(View.GONE);
        mButtonNext.setVisibility(View.GONE);

        mEditTextPassword.setVisibility(View.GONE);
        findViewById(R.id.imageButtonSignIn).setVisibility(View.GONE);
        findViewById(R.id.buttonClickYoti).setVisibility(View.GONE);

        fnChangeLogoAnimate(R.drawable.logo_horizontal_new);

        ((TextView) findViewById(R.id.textViewMessage)).setVisibility(View.GONE);
    }


    /**
     * Runs once ResolveGxkFileFragment has resolved a content Uri to a local path. The gxk is
     * loaded and its recipients recorded. When app.fnIsSessionTimeout() is true, the first
     * recipient that is a logged-in identity starts the restore with app.mLastPasswordUsed;
     * otherwise fnSwitchUserIsTouchIdEnbledAccount tries stored credentials. When the check is
     * false, the form returns prefilled with the stored auth id. A load result other than 0 shows
     * the handler's error.
     */
    @Override
    public void onGXKResolved(String filePath) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": onGXKResolved");

        try {
            FragmentManager fm = getSupportFragmentManager();
            // Remove fragment if already there
            ResolveGxkFileFragment fragmentResolveGXK = (ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK");
            if (fragmentResolveGXK != null) {
                fm.beginTransaction().remove(fragmentResolveGXK).commitAllowingStateLoss();
            }

            m_strFilePath = filePath;
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Context: " + mContext);
            GXKFileHandler gxkFileHandler = new GXKFileHandler(mContext);
            gxkFileHandler.setAppDataPath(getApplicationInfo().dataDir);
            strBasePath = getCacheDir().getAbsolutePath();
            // loadGXK returning 0 is the success case; any other value goes to the error branch
            // with the handler's message.
            if (gxkFileHandler.getGXK().loadGXK(m_strFilePath) == 0) {
                nGxkType = gxkFileHandler.getGXK().getDocumentList().get(0).getFileType().getGxkType();

                m_arrLoginId = new String [gxkFileHandler.getGXK().getUserList().size()];
                for (int nCtr = 0;nCtr<gxkFileHandler.getGXK().getUserList().size();nCtr++) {
                    m_arrLoginId [nCtr]= gxkFileHandler.getGXK().getUserList().get(nCtr).getEmailId();
                    reciepients = reciepients + m_arrLoginId [nCtr] + ", " ;
                }

                sp = getSharedPreferences(sharedPreferences_FINGERPRINT, MODE_PRIVATE);

                // Get the signature
                m_strSignature = gxkFileHandler.getGXK().getSignature();

                app = ((TelnobexApp) getApplicationContext());

                if (app.fnIsSessionTimeout() == true) {

                    // Iterate till we locate the user we have session for
                    boolean isSecured = false;
                    KIdentity identity = null;

                    for (TelnobexUser user : gxkFileHandler.getGXK().getUserList()) {
                        boolean bFound = false;
                        for (KIdentity identity1 : app.mListUserLoggedInIdentities) {
                            if (identity1.getEmailId().compareToIgnoreCase(user.getEmailId().trim()) == 0) {
                                isSecured = true;
                                bFound = true;
                                app.mCurrentSelectedIdentity = identity1;
                                identity = identity1;
                                break;
                            }
                        }

                        if (bFound) {
                            break;
                        }
                    }


                    //  A logged in identity is among the recipients
                    if (isSecured) {
                        //  start restore
                        RestoreFileFragment fragmentRestore = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                        // Unlike importData, an already attached restore fragment is left running
                        // and no new one starts.
                        if (fragmentRestore == null) {
                            m_strLoginId = identity.getEmailId().trim();
                            m_strPassword = app.mLastPasswordUsed;
                            fragmentRestore = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath, false);
                            Bundle arguments = new Bundle();
                            arguments.putBoolean("isProgress", false);
                            fragmentRestore.setArguments(arguments);
                            fnShowProgressLayout(true, false, null, "Obtaining email");
                            fm.beginTransaction().add(fragmentRestore, "RestoreFileFragment").commitAllowingStateLoss();
                        }
                        return;
                    } else {

                        fnSwitchUserIsTouchIdEnbledAccount();
                        return;
                    }
                }


                EditText edtTxtEmail = (EditText) findViewById(R.id.new_email);
                sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                // The stored auth id prefills the email, and the form returns so the user can log
                // in before the restore.
                edtTxtEmail.setText(sharedPreferences.getString("authid", ""));
                fnShowProgressLayout(false, false, null, null);

                if (fingerPrintMethods == null)
                    fingerPrintMethods = new FingerPrintMethods();
                isFingerPrintScanner();
            } else {
                String errorMessage = gxkFileHandler.getErrorMessage();
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Failure in loading the gxk file- " + errorMessage);

                ((TextView) findViewById(R.id.textViewMessage)).setText(errorMessage);
                fnShowProgressLayout(false, true, null, errorMessage);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
        }
    }

    /**
     * Checks recipients in the file's order. For each one it tries the stored "_Telnobex", then
     * "_OKTA", then "_AD" credentials, and the first match wins. A match also rewrites the "auth"
     * preferences and points sharedPreferences_FINGERPRINT at the matching store. The credentials
     * are then put into the login fields and sign-in is clicked in code.
     */
    private void fnSwitchUserIsTouchIdEnbledAccount() {
        FragmentManager fm = getSupportFragmentManager();
        // Remove fragment if already there
        AuthinticationEmailWriterFragment fragmentAuthenticationEmailWriter = (AuthinticationEmailWriterFragment) fm.findFragmentByTag("AuthinticationEmailWriterFragment");
        if (fragmentAuthenticationEmailWriter != null) {
            fm.beginTransaction().remove(fragmentAuthenticationEmailWriter).commitAllowingStateLoss();
        }

        // The progress screen stays up while stored credentials are searched and, on a match,
        // while the sign-in runs.
        fnShowProgressLayout(true, false, null, "Switching user");
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": file is not secured for " + app.mLoggedInUserName + ", switching user");

        // Look for a recipient with stored credentials for Telnobex, OKTA or AD login
        boolean isFound = false;
        String userEmailId = "";
        String userDomainId = "";
        String userPwd= "";
        ArrayList<String> as = new ArrayList<>(Arrays.asList(m_arrLoginId));
        for (int nTemp = 0;nTemp<as.size();nTemp++) {
            sharedPreferences = getSharedPreferences(as.get(nTemp) + "_Telnobex", Context.MODE_PRIVATE);
            userDomainId = sharedPreferences.getString("userid", "");
            userPwd= sharedPreferences.getString("pwd", "");
            if (userDomainId.trim().length() > 0 && userPwd.trim().length() > 0) {
                Symm symm = new Symm();
                String decryptedUserId = new String(symm.AESDecrypt(Base64.decode(userDomainId), "AES_KEY_16_CHARS"));
                if (as.contains(decryptedUserId) ){
                    userEmailId = as.get(nTemp);
                    isFound = true;
                    sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("authmode");
                    editor.remove("authid");
                    editor.remove("authUserId");

                    // authmode records which login kind matched: -1 for Telnobex, 1 for AD, 2
                    // for OKTA. The same three keys are removed first so no value from an earlier
                    // mode is left.
                    editor.putInt("authmode",-1);
                    editor.putString("authid", as.get(nTemp));
                    editor.putString("authUserId", decryptedUserId);

                    editor.commit();
                    sharedPreferences_FINGERPRINT = as.get(nTemp) + "_Telnobex";
                    break;
                }
            }

            // OKTA is tried only when the Telnobex file gave no match for this recipient, and AD
            // only after OKTA.
            sharedPreferences = getSharedPreferences(as.get(nTemp) + "_OKTA", Context.MODE_PRIVATE);
            userDomainId = sharedPreferences.getString("userid", "");
            userPwd= sharedPreferences.getString("pwd", "");
            if (userDomainId.trim().length() > 0 && userPwd.trim().length() > 0) {
                Symm symm = new Symm();
                String decryptedUserId = new String(symm.AESDecrypt(Base64.decode(userDomainId), "AES_KEY_16_CHARS"));
                if (as.contains(decryptedUserId) ){
                    userEmailId = as.get(nTemp);
                    isFound = true;
                    sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("authmode");
                    editor.remove("authid");
                    editor.remove("authUserId");

                    editor.putInt("authmode",2);
                    editor.putString("authid", as.get(nTemp));
                    editor.putString("authUserId", decryptedUserId);

                    editor.commit();
                    sharedPreferences_FINGERPRINT = as.get(nTemp) + "_OKTA";
                    break;
                }
            }

            sharedPreferences = getSharedPreferences(as.get(nTemp) + "_AD", Context.MODE_PRIVATE);
            userDomainId = sharedPreferences.getString("userid", "");
            userPwd= sharedPreferences.getString("pwd", "");
            if (userDomainId.trim().length() > 0 && userPwd.trim().length() > 0) {
                Symm symm = new Symm();
                String decryptedUserId = new String(symm.AESDecrypt(Base64.decode(userDomainId), "AES_KEY_16_CHARS"));
                if (as.contains(decryptedUserId) ){
                    userEmailId = as.get(nTemp);
                    isFound = true;
                    sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("authmode");
                    editor.remove("authid");
                    editor.remove("authUserId");

                    editor.putInt("authmode",1);
                    editor.putString("authid", as.get(nTemp));
                    editor.putString("authUserId", decryptedUserId);

                    editor.commit();
                    sharedPreferences_FINGERPRINT = as.get(nTemp) + "_AD";
                    break;
                }
            }
        }
        if (isFound) {
            fnShowProgressLayout(true, false, null, "Authenticating");
            Symm encrypt = new Symm();
            // userDomainId and userPwd still hold the values of the file that matched, because
            // each branch breaks out right after a match.
            String userId = new String (encrypt.AESDecrypt(Base64.decode(userDomainId), "AES_KEY_16_CHARS"));
            String pwd = new String (encrypt.AESDecrypt(Base64.decode(userPwd), "AES_KEY_16_CHARS"));
            app.fnReset();
            if ( (userId.trim().length() != 0  || pwd.trim().length() != 0 ) ) {

                mAutoCompleteEmailID.setText(userEmailId);
                mAutoCompleteUsername.setText(userId);
                mEditTextPassword.setText(pwd);

                // Pressing sign-in in code runs attemptLogin with the filled fields, under the
                // auth mode just written.
                findViewById(R.id.imageButtonSignIn).performClick();
            }
        } else {
            fnShowProgressLayout(true, true, null, "File is not secured for " + app.mLoggedInUserName);
        }
    }

    @Override
    public void onYes() {
        //  user agrees to notify the sender

        try {
            // Generate the file name first
            String fullPath = Uri.parse(TelnobexApp.filePath.toString()).getLastPathSegment();
            String fileNameAfterDecryption = "";
            // Remove extension
            fileNameAfterDecryption = fullPath.replaceFirst("[.][^.]+$", "");

            File file = new File(getApplicationInfo().dataDir + "/Notification.txt");
            //   Check if the record is already there in the file

            if (file.exists() == true) {
                String strText = fileNameAfterDecryption + "::" + m_strDocName + "::" + m_strLoginId;
                if (fnIsFileContainString(file, strText) == false) {
                    // Fire the string into the file
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notify string is not contained in the file, hence we write it to the file");
                    String old = "";

                    try {
                        FileReader fileReader = new FileReader(file);

                        // Create a new Buffer Reader
                        BufferedReader br = new BufferedReader(fileReader);

                        String line = null;

                        while ((line = br.readLine()) != null) {
                            old = old + "\n" + line;
                        }
                        br.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                    } catch (IOException e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, e);
                    }

                    FileWriter fileWriter = new FileWriter(file.getPath());

                    // Create a new Buffered Writer
                    BufferedWriter bw = new BufferedWriter(fileWriter);

                    bw.write(old);
                    bw.write("\n");
                    bw.write(fileNameAfterDecryption + "::" + m_strDocName + "::" + m_strLoginId);
                    bw.write("\n");

                    // Close the file
                    bw.close();
                }
            }
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": User selected to notify the sender");

            app = (TelnobexApp) getApplicationContext();

            if (app.fnIsSessionTimeout() == true) {
                FragmentManager fm = getSupportFragmentManager();
                RestoreFileFragment fragmentRestore = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                if (fragmentRestore == null) {
                    fragmentRestore = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath, true);
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("isProgress", false);
                    fragmentRestore.setArguments(arguments);
                    fnShowProgressLayout(true, false, null, "Obtaining email");
                    fm.beginTransaction().add(fragmentRestore, "RestoreFileFragment").commitAllowingStateLoss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
        }
    }

    /**
     * The user declined to notify. When the check is true, the restore restarts through the
     * four-argument constructor with "Canceling notification"; otherwise the form returns.
     */
    @Override
    public void onNo() {
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": User selected NOT to notify the sender");

            app = (TelnobexApp) getApplicationContext();

            if (app.fnIsSessionTimeout() == true) {
                FragmentManager fm = getSupportFragmentManager();
                RestoreFileFragment fragmentRestore = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                if (fragmentRestore == null) {
                    fragmentRestore = new RestoreFileFragment(m_strFilePath, m_strLoginId, m_strPassword, strBasePath);
                    Bundle arguments = new Bundle();
                    arguments.putBoolean("isProgress", false);
                    fragmentRestore.setArguments(arguments);
                    fnShowProgressLayout(true, false, null, "Canceling notification");
                    fm.beginTransaction().add(fragmentRestore, "RestoreFileFragment").commitAllowingStateLoss();
                }
            } else {
                fnShowProgressLayout(false, false, null, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
        }
    }

    /**
     * Restore error. It removes the restore fragment and restarts fingerprint listening. For
     * "NOTIFICATION_REQUIRED" it checks whether this document and login were already notified. If
     * not, a dialog asks the user, with text chosen by nGxkType; if so, CheckNotificationThread
     * calls onYes after half a second. Any other message goes to the message view, which switches
     * to the error layout while the form is hidden.
     */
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
                // A new TelnobexApp object is created only to run this check; it is not the object
                // returned by getApplicationContext.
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

    /**
     * Checks the secondary password by decrypting, with that password, the Base64 value received
     * as iv, then comparing the result to token. A match continues to fnLoginSuccess. A mismatch
     * or a decryption failure shows "Invalid secondary Password".
     */
    @Override
    public void onSecPwdOK(String secPwd,String emlpath,String sskey,String iv,String token) {
        fnShowProgressLayout(true, false, null, "Obtaining email");

        try {
            //The user has entered the Secondary Password. Now we want to verify it
            Symm objSymm = new Symm();
            //1. Decrypt the value saved in the gxk with the secondary password
            byte[] decodedData = android.util.Base64.decode(iv, android.util.Base64.DEFAULT);
            String str_SSKEY_original = "";
            str_SSKEY_original = new String(objSymm.AESDecrypt(decodedData,secPwd));

            //2. Compare it with the token. If they match then continue forward
            if(str_SSKEY_original.equals(token)){
                fnLoginSuccess(emlpath);
            } else {
                fnShowProgressLayout(false, true, null, "Invalid secondary Password");
            }

        } catch (Exception e) {
            fnShowProgressLayout(false, true, null, "Invalid secondary Password");
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
        }

    }

    /**
     * Without the secondary password the content is not opened; only the error layout is shown.
     */
    @Override
    public void onSecPwdCancel() {

        fnShowProgressLayout(false, true, null, "Secondary password required");

    }

    /**
     * Returns true on the first line equal to the whole search text. "a::b" matches the line
     * "a::b" but not "a::b " or "xa::b".
     */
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

    /**
     * Restore succeeded. It records the gxk id and the last login, then removes the restore
     * fragment. "REJECTION_NOTIFIED" returns to the dashboard. A non-empty sskey shows
     * SecondaryPwdFragment, which answers through onSecPwdOK or onSecPwdCancel. Otherwise
     * fnLoginSuccess opens the content. Without mobile access, only the block dialog appears.
     */
    @Override
    public void onSuccess(String emlpath, String token, String sskey,String iv,String gxkId) {
        if(KSecure.bAllowAccessMobileDevices) {
            try {
                gxkidForAudit = gxkId;
                app = (TelnobexApp) getApplicationContext();
                // The restore's login id becomes the last login only when none is known yet; it is
                // then saved as the last logged-in user.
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
                    // The dialog receives the token as "SPP", the iv as "key", the sskey and the
                    // path. The error layout behind it already reads "Secondary password
                    // required".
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



    /**
     * Opens the restored content. The finally block always finishes this activity, even after
     * starting another screen or returning early. For gxk type 1, the EML at emlpath is parsed,
     * attachments are saved and inline HTML is unpacked. ActivityEmailReader starts only if the
     * current identity is the owner, is in To, Cc or Bcc, or is in the gxk user list. Other types
     * hand the first cache file to a viewer.
     */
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
                // Attachments go to cache/Attachments. The HTML body and its inline parts go to
                // telnobex.html in the data directory, with an EmailData folder. Each failure is
                // only logged, and the flow continues.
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
                // The classification header is passed on only when the email has one.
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
                // Addresses are joined with commas and no spaces, so two To entries give
                // "a@x,b@x".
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
                // To, Cc and Bcc are matched as case-insensitive substrings of the joined lists.
                // The owner and the user list are matched as whole addresses, ignoring case.
                if(strOwnerEmailId.equalsIgnoreCase(strEmailId) || strTo.toLowerCase().contains(strEmailId.toLowerCase()) || strCc.toLowerCase().contains(strEmailId.toLowerCase()) || strBcc.toLowerCase().contains(strEmailId.toLowerCase()) || isUserListed) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Cc email ids- " + strCc);
                    intent.putExtra("ccList", strCc);

                    //Attachment names containing %, ^ or spaces are renamed on disk
                    String[] attachments = new String[email.get_NumAttachments()];
                    String extDirectory = getCacheDir() + "/Attachments";
                    for (int i = 0; i < email.get_NumAttachments(); i++) {
                        String attachmentName = email.getAttachmentFilename(i);
                        String newAttachmentName = "";

                        // Names containing %, ^, a space or an underscore are renamed by removing
                        // whitespace, %, ^ and hyphens, so "my file%1.pdf" becomes "myfile1.pdf".
                        // The rename happens only when both the old and new paths resolve inside
                        // the attachments folder; otherwise the original name is kept.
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

                    // When the caller asked for a cleared task, the reader starts in a new task
                    // that replaces this one.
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

                // Non-email content: the cache directory is listed, skipping "telnobex.dat" and
                // "InputFile.gxk". The first other entry decides the viewer, and every path inside
                // the loop returns. File.list gives no guaranteed order, so which entry comes
                // first is not fixed.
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

                        // A remaining entry with the gxk extension shows the version-handling
                        // dialog instead of opening a viewer.
                        if(extension.equalsIgnoreCase("gxk")){
                            MyAlertDilogFragment newFragment = MyAlertDilogFragment.newInstance(false,getString(R.string.version_handling_error));
                            newFragment.show(getSupportFragmentManager(), "dialog1");
                            return;
                        }

                        // jpg is mapped to jpeg before the MIME lookup. An unknown extension stops
                        // with an error toast.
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
                            // The bytes copied come from emlpath, and the copy is named after the
                            // cache entry; the source file is deleted afterwards.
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
                            // From API 24 a content Uri from the file provider with read
                            // permission is used, and older versions get a plain file Uri. If the
                            // copy failed, photoURI stays null.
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
                        // The viewer starts only when some app can handle the type; otherwise a
                        // toast reports that the file cannot be opened.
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

    /**
     * Same canonical-prefix test as isInsideFolder, used to guard the attachment rename.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Callbacks required by the implemented interfaces that need no action on this screen.
     */
    @Override
    public void onErrorWhileGXKDownload(String strMessage) {
    }

    @Override
    public void onHideMessage() {
    }

    @Override
    public void onOkay() {
    }

    /**
     * Keeps TelnobexApp.m_ServerDateTime current. A non-empty server time, parsed as UTC
     * "yyyy-MM-dd HH:mm:ss", replaces it. Otherwise a known server time is moved forward by the
     * device time elapsed since m_DeviceLocalTime, or cleared when that gap is not positive.
     * Example: last server time 10:00:00, recorded device time 09:58:00 and now 09:59:30 give
     * 10:01:30. m_DeviceLocalTime is reset to the task's start time in every case.
     */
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

    /**
     * Waits 500 ms off the main thread, then runs onYes on it. It is used when the notification
     * record already exists.
     */
    class CheckNotificationThread extends Thread {

        @Override
        public void run() {
            try {
                sleep(500);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onYes();
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
                LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this,DEBUG_STRING,e);
            }
        }
    }

    /**
     * Listens for one fingerprint touch. startAuth creates the shared cancellationSignal before
     * the permission check, so other code can always cancel it. With a null handler, the callbacks
     * run on the main thread. A success fills in the stored credentials and presses sign-in, a
     * lockout starts the retry countdown, and a failed match restarts listening.
     */
    @TargetApi(Build.VERSION_CODES.M)
    class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
        private Context appContext;

        public FingerprintHandler(Context context) {
            appContext = context;
        }

        /**
         * Returns the activity's shared signal, so it reflects the latest startAuth from any
         * handler.
         */
        public CancellationSignal getCancellationSignal() {
            return cancellationSignal;
        }

        public void startAuth(FingerprintManager manager,
                              FingerprintManager.CryptoObject cryptoObject) {
            try {
                cancellationSignal = new CancellationSignal();
                if (ActivityCompat.checkSelfPermission(appContext,
                        Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
            }
        }

        /**
         * Cancelling through cancellationSignal reports a cancel error code, which matches neither
         * branch below, so a cancelled listen changes nothing on screen.
         */
        @Override
        public void onAuthenticationError(int errMsgId,
                                          final CharSequence errString) {

            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                if (m_objDialog != null && m_objDialog.isShowing()) {
                    m_objDialog.dismiss();
                }
            }

            // 7: temporary lockout after too many attempts; retry once the 30 s timer ends
            if (errMsgId == 7) {
                // Each tick rewrites the red lockout text. When the 30 seconds end, a fresh
                // FingerPrintMethods is created and isFingerPrintScanner starts listening again.
                timertick = new CountDownTimer(30000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        try {
                            textViewFingerPrint.clearAnimation();
                            textViewFingerPrint.setText(Html.fromHtml("<font color=\"#ff0000\">" + String.valueOf(errString) + "</font>"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
                        }
                    }

                    @Override
                    public void onFinish() {
                        try {
                            if (timertick != null) {
                                timertick.cancel();
                            }
                            fingerPrintMethods = new FingerPrintMethods();
                            isFingerPrintScanner();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
                        }
                    }
                }.start();

            // 9: permanent lockout; stop any pending retry
            } else if (errMsgId == 9) {
                if (timertick != null) {
                    timertick.cancel();
                    timertick = null;
                }
                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setText(Html.fromHtml("<font color=\"#ff0000\">" + errString + "</font>"));
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId,
                                         CharSequence helpString) {
        }

        /**
         * A finger that did not match gives a toast and a short vibration, then a new listen
         * starts.
         */
        @Override
        public void onAuthenticationFailed() {
            Toast.makeText(getApplicationContext(),
                    "Authentication failed, Please try again", Toast.LENGTH_LONG).show();
            vibrator.vibrate(100);
            fingerPrintMethods = new FingerPrintMethods();
            isFingerPrintScanner();
        }

        /**
         * Reads userid and pwd from the current per-user file. When both are empty, the touch
         * cannot log in: the prompt is hidden, a toast says why and listening restarts. Otherwise
         * they are decrypted into the username and password fields and sign-in is pressed, so
         * attemptLogin runs; with the toggle already on, it goes straight to
         * fnAttemptLoginDialogConfirm.
         */
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fingerprint authentication succeeded");
            sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);

            String userid = sharedPreferences.getString("userid", "");
            String pwd = sharedPreferences.getString("pwd", "");
            Symm symm = new Symm();

            if (TextUtils.isEmpty(userid) && TextUtils.isEmpty(pwd)) {
                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setText(null);
                textViewFingerPrint.setVisibility(View.GONE);
                // The toast depends on the email field. A valid address is named as not yet set up
                // for fingerprint login; otherwise the user is asked for a valid address.
                if (mAutoCompleteEmailID.getText().toString().trim().length() > 0 && ActivityAuthenticationIntentFilter.isValidEmail(mAutoCompleteEmailID.getText().toString())) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "fingerprint not yet configured with telnobex, can't login using fingerprint");
                    Toast.makeText(getApplicationContext(),
                            "Fingerprint not yet configured with " + mAutoCompleteEmailID.getText().toString().trim(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Email id not enterd, can't authonticate");
                    Toast.makeText(getApplicationContext(),
                            "Please enter valid email id.",
                            Toast.LENGTH_SHORT).show();
                }
                vibrator.vibrate(100);
                if (fingerPrintMethods == null) {
                    fingerPrintMethods = new FingerPrintMethods();
                }
                isFingerPrintScanner();
            } else {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }

                // Fill in the stored credentials and trigger the regular sign-in
                mAutoCompleteUsername.setText(new String(symm.AESDecrypt(Base64.decode(userid), "AES_KEY_16_CHARS")));
                mEditTextPassword.setText(new String(symm.AESDecrypt(Base64.decode(pwd), "AES_KEY_16_CHARS")));
                ((ImageButton) findViewById(R.id.imageButtonSignIn)).performClick();
            }
        }
    }


}
