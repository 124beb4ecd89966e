package com.telnobex.galaxkeyandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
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
import android.widget.Toast;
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
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.pojo_User_History;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeyandroid.util.ThreeDotsLoader;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import com.yoti.mobile.android.sdk.YotiSDKButton;
import com.yoti.mobile.android.sdk.exceptions.YotiSDKException;
import com.yoti.mobile.android.sdk.exceptions.YotiSDKNoYotiAppException;
import java.util.Calendar;

/**
 * Login activity: sets up the views, the launch animation, the input listeners,
 * the saved login mode and the Yoti callbacks.
 */
public class ActivityAuthenticationIntentFilter extends FragmentActivity implements AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks, ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks, MyAlertDilogFragment.AlertDialogCallbacks, RestoreFileFragment.TaskCallbacks, ResolveGxkFileFragment.ResolveGXKCallbacks, SecondaryPwdFragment.AlertDialogSecPwdCallbacks, FileDownloadFragment.DownloadTaskCallback,
        AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks,task_2FAOTP_Validator.Validator2FACallbacks {
    String DEBUG_STRING = this.getClass().getName();
    public static Context mContext;
    UserHistoryAdapter adapter;
    TelnobexApp app;
    LinearLayout login, bottomLayout;
    RelativeLayout parentLayout, otpLayout, loginLayout;
    Animation anim;
    ThreeDotsLoader process;
    Vibrator vibrator;
    CoordinatorLayout snackView;
    ImageButton buttonClickYoti;
    YotiSDKButton yotiSDKButton;
    FingerPrintMethods fingerPrintMethods;
    private TextView textViewFingerPrint;
    private boolean isFingerprintSupports;
    Switch objToggle;
    private String sharedPreferences_FINGERPRINT = "";
    private SharedPreferences sharedPreferences;
    private View mLoginFormView;
    ImageButton ib_next, ib_skip;
    EditText edt_otp;
    TextView tv_resend, tv_title_msg, tv_mobno;
    ProgressBar progressBarOTP;
    ImageView imagelogo;
    pojo_User_History selectedItem;

    private AutoCompleteTextView mAutoCompleteUsername;

    private AutoCompleteTextView mAutoCompleteEmailID;

    private EditText mEditTextPassword;

    private String mEmail;
    private int m_nMode_type;

    private Button btnActionBack;
    private ImageButton mButtonNext, mButtonChange;


    /**
     * The order of steps matters: the views are bound, then the one-time animation is set up, then
     * the listeners, the saved login mode, the email prefill and the saved state. The Yoti
     * listeners are attached last, outside both try blocks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the user interface layout for this Activity
        setContentView(R.layout.activity_authentication_intentfilter);

        // Version logging has its own try so a failure here does not stop the rest of setup.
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

            // Stores the application context rather than the activity, so this static field does
            // not keep the activity alive.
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
            // The progress layout is hidden before the launch animation decides what else to show.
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

                // Runs after the first layout pass so the parent's position and size are measured;
                // read directly in onCreate they would all be 0, which would give the reveal a
                // zero centre and zero radius.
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
                            // The circular reveal needs API 21 or later. Older devices go straight
                            // to fnAnimTransition, so the form still appears without the reveal.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // get the center for the clipping circle
                                int cx = (parentLayout.getLeft() + parentLayout.getRight()) / 2;
                                int cy = (parentLayout.getTop() + parentLayout.getBottom()) / 2;

                                // get the final radius for the clipping circle
                                int finalRadius = Math.max(parentLayout.getWidth(), parentLayout.getHeight());
                                // create the animator for this view (the start radius is zero)
                                Animator anim = ViewAnimationUtils.createCircularReveal(parentLayout, cx, cy, 0, finalRadius);
                                // fnAnimTransition waits for the reveal to end, so on API 21 and
                                // later the rest of the form appears about 1000 ms after the post
                                // runs.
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
                    // The clear icon shows only when there is text and the change button is
                    // hidden. The touch listener below treats the right-hand drawable as that
                    // icon.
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
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (mAutoCompleteEmailID.getCompoundDrawables() != null) {
                                // Right drawable (the clear icon)
                                Drawable drawableRight = mAutoCompleteEmailID.getCompoundDrawables()[2];

                                // A release over the icon's width at the right edge clears the
                                // text and the chosen history entry. Returning false lets the
                                // field still handle the touch normally.
                                if (event.getRawX() >= (mAutoCompleteEmailID.getRight() - drawableRight.getBounds().width())) {

                                    mAutoCompleteEmailID.setText("");
                                    // Dropped so a history entry picked earlier is not paired with
                                    // an address typed afterwards.
                                    selectedItem = null;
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
            textViewMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Text written into textViewMessage is shown through the progress layout only
                    // while scrollView is not visible. The new text is passed as the message
                    // argument.
                    if (findViewById(R.id.scrollView).getVisibility() != View.VISIBLE) {
                        fnShowProgressLayout(false, true, null, editable.toString());
                    }
                }
            });

            // Defaults to 0 when the intent has no "ShowEmailWriter" extra.
            m_nMode_type = this.getIntent().getIntExtra("ShowEmailWriter", 0);

            mAutoCompleteUsername = (AutoCompleteTextView) findViewById(R.id.email);

            app = ((TelnobexApp) getApplicationContext());
            // The in-memory last login id takes precedence. The database is opened only when that
            // id is null or empty, and closed right after one read.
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

                    // Picking a history entry fills the field, puts the cursor at the end and
                    // presses Next, so one tap both selects and submits.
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
                    // Only the action bits are compared, so the Done key triggers login even when
                    // flag bits are set.
                    if ((id & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });
            // When an address is already known, focus goes straight to the password.
            if (mEmail.length() > 0)
                mEditTextPassword.requestFocus();
            mLoginFormView = findViewById(R.id.login_form);

            View mEmailSignInButton = findViewById(R.id.imageButtonSignIn);
            mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptLogin();
                }
            });

            edt_otp.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Done key goes through ib_next, so it and the button both end
                    // in fn2FANext.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        ib_next.performClick();
                        return true;
                    }
                    return false;
                }
            });
            ib_next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fn2FANext();
                }
            });

            // Skipping 2FA is followed by the fingerprint check. fingerPrintMethods is rebuilt
            // first if it is null.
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
            tv_resend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fnResendSmsProgress();
                }
            });

            fnCheckPermissions();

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
                mEmail = mAutoCompleteEmailID.getText().toString().trim();
            }
            // On recreation, the saved "EmailState" decides whether the email field is enabled,
            // overriding the lock set above. Bundle.getBoolean returns false for a missing key, so
            // a bundle without it leaves the field disabled.
            if (savedInstanceState != null) {
                Boolean buttonName = savedInstanceState.getBoolean("EmailState");
                mAutoCompleteEmailID.setEnabled(buttonName);
                if (!buttonName) {
                    mAutoCompleteEmailID.setBackgroundResource(0); //removes background
                }
            }
            // The device time is recorded before the server-time request starts, so it always
            // comes before the reply.
            TelnobexApp.m_DeviceLocalTime = Calendar.getInstance().getTime();
            GetServerTimeTask getServerTimeTask = new GetServerTimeTask();
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // waiting behind them in the serial default executor.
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

        // Kept in a separate try so that an exception during setup still lets a new sign-up
        // prefill the address. onChange is called before setText so the field is unlocked first,
        // then the cursor goes to the end.
        try {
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
                // With a connection, both Yoti buttons are disabled and the loader runs until
                // onStartScenarioError or onYotiCalled turns them back on. Without one, they are
                // re-enabled at once.
                if (NetworkConnection.getConnection(ActivityAuthenticationIntentFilter.this, true)) {
                    yotiSDKButton.setEnabled(false);
                    buttonClickYoti.setEnabled(false);
                    process.startLoading();
                    process.setVisibility(View.VISIBLE);
                    TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
                    // Clears any earlier message. The watcher on this view then passes an empty
                    // message to fnShowProgressLayout while scrollView is hidden.
                    textViewMessage.setText(null);
                } else {
                    yotiSDKButton.setEnabled(true);
                    buttonClickYoti.setEnabled(true);
                    process.setVisibility(View.GONE);
                    process.stopLoading();
                }
            }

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

        // The loader is stopped before the store page opens, so it is not left spinning on return.
        yotiSDKButton.setOnYotiAppNotInstalledListener(new YotiSDKButton.OnYotiAppNotInstalledListener() {
            @Override
            public void onYotiAppNotInstalledError(YotiSDKNoYotiAppException e) {
                process.setVisibility(View.GONE);
                process.stopLoading();
                Toast.makeText(ActivityAuthenticationIntentFilter.this, "Please install YOTI app.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.yoti.mobile.android.live"));
                startActivity(intent);
            }
        });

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
}
