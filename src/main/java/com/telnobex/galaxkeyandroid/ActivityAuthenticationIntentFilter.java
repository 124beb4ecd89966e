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


/**
 * A login screen that offers login via email/password.
 */
public class ActivityAuthenticationIntentFilter extends FragmentActivity implements AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks, ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks, MyAlertDilogFragment.AlertDialogCallbacks, RestoreFileFragment.TaskCallbacks, ResolveGxkFileFragment.ResolveGXKCallbacks, SecondaryPwdFragment.AlertDialogSecPwdCallbacks, FileDownloadFragment.DownloadTaskCallback, AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks, task_2FAOTP_Validator.Validator2FACallbacks {

    // Native library used for email handling.
    static {
        // If the native library cannot be found, System.loadLibrary throws UnsatisfiedLinkError
        // while the class is initialised, before any instance exists.
        System.loadLibrary("chilkatemail");
    }

    ImageButton buttonClickYoti;
    String strBasePath;
    public static Context mContext;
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
    private String m_strLoginId;
    private String m_strPassword;
    private int m_nMode_type;
    int RMS_Auth;


    /**
     * getClass() gives the runtime class, so a subclass would log under its own name.
     */
    String DEBUG_STRING = this.getClass().getName();

    Dialog d = null;

    public ProgressDialog m_progressDialog = null;


    Dialog m_objDialog = null;

    String account = null;

    String editTextPassword = "";


    String m_strFilePath = "";
    String originalSender = "";
    String reciepients = "";
    String gxkidForAudit = "";
    public String m_strSignature = "";
    public String m_strDocName = "";

    FingerprintManager fingerprintManager;
    FingerPrintMethods fingerPrintMethods;

    private String sharedPreferences_FINGERPRINT = "";
    ImageButton ib_skip, ib_next;
    private ImageButton mButtonNext;
    private ImageButton mButtonChange;
    Switch objToggle;
    TextView tv_mobno, tv_resend, tv_title_msg;
    EditText edt_otp;
    String[] m_arrLoginId = null;
    int SEND_EMAIL = 0;

    /**
     * These request codes must stay distinct so permission results can be told apart.
     */
    private final int REQUEST_CODE_FOR_BOTH_PERMISSIONS = 1;
    private final int REQUEST_CODE_FOR_CONTACTS_PERMISSIONS = 2;
    private final int REQUEST_CODE_FOR_STORAGE_PERMISSIONS = 3;
    private boolean isFingerprintSupports = false;
    Boolean bStartedDownloadingGxkFile = false;
    TelnobexApp app = null;
    CountDownTimer cdtSMS;
    AlertDialog alert = null;
    ProgressBar progressBarOTP;
    GSSDataSource GSSDS = null;
    ArrayList<TwoStep> subEntries = new ArrayList<TwoStep>();
    long period = 1000;
    TextView textViewDialog, textViewCancel;
    Vibrator vibrator;
    RelativeLayout otpLayout;
    String totp = "";
    CountDownTimer cdtOTP, timertick;
    boolean isCDTOTPProgress = false;
    UserHistoryAdapter adapter;
    pojo_User_History selectedItem;
    AsyncTaskGetEmailGXK gxkdwnTask;
    LinearLayout bottomLayout;
    KIdentity objSelectedUser;
    int nGxkType;
    Uri filePath;
    ImageView imagelogo;
    private TextView textViewFingerPrint;
    private CancellationSignal cancellationSignal;

    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        // Every received intent triggers the message; the intent's action is not checked here.
        @Override
        public void onReceive(Context context, Intent intent) {

            showNetworkConnectionMessage();

        }
    };

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // Values come from the shared TelnobexApp.bundle, not from the intent; the intent
                // only decides which branches run. If that bundle is null, the first getString
                // call throws a NullPointerException and control jumps to the catch block below.
                Bundle extras = TelnobexApp.bundle;
                // The three checks are separate ifs, not else-ifs, so an intent carrying several
                // of these extras runs every matching branch in turn.
                if (intent.hasExtra("com.yoti.mobile.android.sdk.EXTRA_CANCELLED_BY_USER")) {
                    // Re-enabling the button and stopping the loader returns the screen to a state
                    // where the user can start the flow again.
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
                    // An error text supplied in the bundle replaces the generic failure message.
                    if (extras.getString("error") != null) {
                        textViewMessage.setText(extras.getString("error"));
                    } else {
                        textViewMessage.setText("Yoti authentication failed.");
                    }
                }
                if (intent.hasExtra("com.yoti.mobile.android.sdk.EXTRA_RESPONSE")) {


                    String emailID = extras.getString("emailid");
                    String Password = extras.getString("pwd");
                    // Both values must be present; a response with only one of them is reported as
                    // a failed authentication.
                    if (emailID != null && Password != null) {

                        // Only the email is trimmed; the password is passed through unchanged, so
                        // leading or trailing spaces remain part of it.
                        mAutoCompleteEmailID.setText(emailID.toString().trim());
                        mEditTextPassword.setText(Password);
                        // The bundle is cleared only on this success path, before logging in. A
                        // later response broadcast then finds no bundle and ends in the catch
                        // message instead of reusing these credentials.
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


}
