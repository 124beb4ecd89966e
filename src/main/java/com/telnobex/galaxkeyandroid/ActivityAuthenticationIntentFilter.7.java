package com.telnobex.galaxkeyandroid;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.TwoStep;
import com.telnobex.galaxkeyandroid.Sqlite.GSSDataSource;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeyandroid.Tasks.task_2FASMS_Sender;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityAuthenticationIntentFilter extends FragmentActivity implements
        AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks,
        ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks,
        RestoreFileFragment.TaskCallbacks, MyAlertDilogFragment.AlertDialogCallbacks,
        ResolveGxkFileFragment.ResolveGXKCallbacks, SecondaryPwdFragment.AlertDialogSecPwdCallbacks,
        FileDownloadFragment.DownloadTaskCallback, task_2FAOTP_Validator.Validator2FACallbacks, AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks {
    private CancellationSignal cancellationSignal;

    private AutoCompleteTextView mAutoCompleteEmailID;
    private EditText mEditTextPassword;

    String DEBUG_STRING = this.getClass().getName();
    RelativeLayout loginLayout;
    RelativeLayout otpLayout;
    TextView tv_title_msg, tv_resend, tv_mobno;
    EditText edt_otp;
    TelnobexApp app;
    GSSDataSource GSSDS;
    CountDownTimer cdtSMS;
    CountDownTimer cdtOTP;
    ArrayList<TwoStep> subEntries;
    String totp;
    boolean isCDTOTPProgress = false;
    FingerPrintMethods fingerPrintMethods;
    ProgressBar progressBarOTP;
    public static Context mContext = null;


    @Override
    public void onCancelTelnobex() {
        this.mEditTextPassword.setText(null);
        if (fingerPrintMethods == null) {
            fingerPrintMethods = new FingerPrintMethods();
        }
        isFingerPrintScanner();
    }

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
                mTwoFA = app.mTwoFA;
                KSecure.currentIdentity.set2FA(app.mTwoFA);
                if (mTwoFA != null && !TextUtils.isEmpty(mTwoFA)) {
                    try {
                        //Validate response & parse.
                        Symm sym = new Symm();
                        byte[] decrypted = sym.AESDecrypt(android.util.Base64.decode(mTwoFA, android.util.Base64.NO_WRAP), "YOUR_AES_KEY_16B");
                        if (decrypted != null) {
                            String xmldata = new String(decrypted, "UTF-8");

                            //Get Value Of mode.
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            factory.setExpandEntityReferences(false);
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            InputSource is = new InputSource();
                            is.setCharacterStream(new StringReader(xmldata));

                            Document doc = builder.parse(is);
                            NodeList modeList = doc.getElementsByTagName("type");
                            String mode = modeList.item(0).getTextContent();
                            if (mode.equalsIgnoreCase("app")) {
                                loginLayout.setVisibility(View.GONE);
                                otpLayout.setVisibility(View.VISIBLE);

                                GSSDS = GSSDataSource.getInstance(getApplicationContext());
                                List<TwoStep> slist = GSSDS.fnGetItemsUserId();
                                if (slist.size() > 0) {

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
                edt_otp.setBackgroundResource(R.drawable.edittext_style);
                progressBarOTP.setVisibility(View.GONE);
            }
        }.start();
    }


    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = TOTP.hexArray[v >>> 4];
            hexChars[j * 2 + 1] = TOTP.hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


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


}
