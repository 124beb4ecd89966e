package com.telnobex.galaxkeyandroid;
import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeycorelib.Symm;

public class ActivityAuthenticationIntentFilter extends FragmentActivity implements
        AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks,
        ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks,
        MyAlertDilogFragment.AlertDialogCallbacks, RestoreFileFragment.TaskCallbacks,
        ResolveGxkFileFragment.ResolveGXKCallbacks, SecondaryPwdFragment.AlertDialogSecPwdCallbacks, FileDownloadFragment.DownloadTaskCallback,
        AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks, task_2FAOTP_Validator.Validator2FACallbacks {
    private AlertDialog mAlertDialog;
    private CancellationSignal cancellationSignal;
    private AutoCompleteTextView mAutoCompleteEmailID;
    private AutoCompleteTextView mAutoCompleteUsername;
    Vibrator vibrator;
    private SharedPreferences sharedPreferences;
    private String sharedPreferences_FINGERPRINT = "";
    private EditText mEditTextPassword;
    FingerPrintMethods fingerPrintMethods;
    private TextView textViewFingerPrint;
    CountDownTimer timertick;
    String DEBUG_STRING = this.getClass().getName();

    Dialog m_objDialog = null;

    /**
     * FingerprintManager exists only from API 23, so this class may be used only after that
     * version check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
        private Context appContext;

        public FingerprintHandler(Context context) {
            appContext = context;
        }

        /**
         * This is the activity's shared field, not one owned by this handler, and each startAuth
         * replaces it.
         */
        public CancellationSignal getCancellationSignal() {
            return cancellationSignal;
        }

        public void startAuth(FingerprintManager manager,
                              FingerprintManager.CryptoObject cryptoObject) {
            try {
                // A fresh signal replaces the activity's field before the permission check, so
                // getCancellationSignal may return a signal that was never handed to authenticate.
                cancellationSignal = new CancellationSignal();
                if (ActivityCompat.checkSelfPermission(appContext,
                        Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    // Without the permission this returns quietly and no callback ever fires, so
                    // the prompt stays waiting.
                    return;
                }
                // No flags and a null handler, so the callbacks arrive on the main thread, where
                // they may touch the views directly.
                manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(ActivityAuthenticationIntentFilter.this, DEBUG_STRING, ex);
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId,
                                          final CharSequence errString) {

            // The second dialog is closed only while the fingerprint dialog is still showing.
            if (mAlertDialog != null && mAlertDialog.isShowing()) {
                if (m_objDialog != null && m_objDialog.isShowing()) {
                    m_objDialog.dismiss();
                }
            }

            // 7: temporary lockout after too many attempts; retry once the 30 s timer ends
            if (errMsgId == 7) {
                // 30000 ms with 1000 ms ticks gives about 30 ticks, and each one rewrites the same
                // red error text.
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
                            // The helper is rebuilt and scanning restarts only after the full
                            // lockout wait.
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
                // Cancelling stops onFinish from running, so no retry starts after a permanent
                // lockout.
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

        @Override
        public void onAuthenticationFailed() {
            // This fires for a finger that doesn't match and does not end the session. The user is
            // told, the phone vibrates for 100 ms and scanning restarts.
            Toast.makeText(getApplicationContext(),
                    "Authentication failed, Please try again", Toast.LENGTH_LONG).show();
            // The vibrator must be assigned before any callback arrives.
            vibrator.vibrate(100);
            fingerPrintMethods = new FingerPrintMethods();
            isFingerPrintScanner();
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fingerprint authentication succeeded");
            // Stored credentials are read from the preferences file named by
            // sharedPreferences_FINGERPRINT.
            sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Context.MODE_PRIVATE);

            String userid = sharedPreferences.getString("userid", "");
            String pwd = sharedPreferences.getString("pwd", "");
            Symm symm = new Symm();

            // The account counts as not set up only when both values are empty. If either is
            // present, the decrypt branch runs.
            if (TextUtils.isEmpty(userid) && TextUtils.isEmpty(pwd)) {
                textViewFingerPrint.clearAnimation();
                textViewFingerPrint.setText(null);
                textViewFingerPrint.setVisibility(View.GONE);
                // The toast depends on whether a valid email is typed. Either way scanning
                // restarts below.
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
                // Unlike the failure path, an existing helper is reused here.
                if (fingerPrintMethods == null) {
                    fingerPrintMethods = new FingerPrintMethods();
                }
                isFingerPrintScanner();
            } else {
                if (mAlertDialog != null) {
                    mAlertDialog.dismiss();
                }

                // Fill in the stored credentials and trigger the regular sign-in
                mAutoCompleteUsername.setText(new String(symm.AESDecrypt(Base64.decode(userid), "REPLACE_WITH_KEY")));
                // Each value is Base64 text of AES ciphertext. The sign-in click that follows
                // reads both fields, so both must be filled first.
                mEditTextPassword.setText(new String(symm.AESDecrypt(Base64.decode(pwd), "REPLACE_WITH_KEY")));
                ((ImageButton) findViewById(R.id.imageButtonSignIn)).performClick();
            }
        }
    }

    private enum PermissionErrorType {
        ErrorStorage,
        WarningContacts,
        ErrorWindow
    }
}
