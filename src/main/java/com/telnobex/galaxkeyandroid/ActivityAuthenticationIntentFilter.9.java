package com.telnobex.galaxkeyandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.pojo_User_History;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Tasks.task_2FAOTP_Validator;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.yoti.mobile.android.sdk.YotiSDKButton;

/**
 * Login screen that takes an email, finds its authentication mode, and then shows the matching
 * sign-in UI. It also receives the callbacks of the login, restore, download and 2FA task
 * fragments it hosts.
 */
public class ActivityAuthenticationIntentFilter extends FragmentActivity implements AuthinticationEmailWriterFragment.TaskCallbacks, NewLoginFragment.TaskCallbacks, ADLoginFragment.TaskCallbacks, OKTALoginFragment.TaskCallbacks,
        MyAlertDilogFragment.AlertDialogCallbacks, RestoreFileFragment.TaskCallbacks, ResolveGxkFileFragment.ResolveGXKCallbacks, SecondaryPwdFragment.AlertDialogSecPwdCallbacks,
        FileDownloadFragment.DownloadTaskCallback, AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks, task_2FAOTP_Validator.Validator2FACallbacks {
    /**
     * Static, and handed to NewLoginFragment in onNext, so it has to be set before Next is pressed
     * while online.
     */
    public static Context mContext;
    String DEBUG_STRING = this.getClass().getName();
    //new UI elements
    private AutoCompleteTextView mAutoCompleteEmailID;
    private TextView textViewFingerPrint;
    private AutoCompleteTextView mAutoCompleteUsername;
    private EditText mEditTextPassword;
    private ImageButton mButtonChange;
    private SharedPreferences sharedPreferences;
    private String sharedPreferences_FINGERPRINT = "";
    FingerPrintMethods fingerPrintMethods;
    private ImageButton mButtonNext;
    private boolean isFingerprintSupports;
    UserHistoryAdapter adapter;
    pojo_User_History selectedItem;
    Animation anim;
    Switch objToggle;
    YotiSDKButton yotiSDKButton;
    TelnobexApp app;
    private enum PermissionErrorType {
        ErrorStorage, WarningContacts, ErrorWindow
    }

    /**
     * Storage and contacts errors both offer a button that opens this app's system settings page.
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
        // Not cancelable, so the positive button is the only way to dismiss it.
        alert.setIcon(R.drawable.ic_launcher).setCancelable(false)
                .show();
    }

    public void fnShowTwoStepPage(View v) {
        Intent incomingActivity = new Intent(ActivityAuthenticationIntentFilter.this, ActivityTwoFactorAuthentication.class);
        startActivity(incomingActivity);
    }

    public void fnYotiClick(View v) {
        yotiSDKButton.performClick();
    }


    /**
     * Validates the typed email, then takes one of two paths. When a connection is reported, it
     * starts a NewLoginFragment lookup. Otherwise it logs in from the matching login-history
     * entry, and fails if there is none.
     */
    public void onNext(View v) {
        try {
            // Writes the trimmed text back, so every later read of the field, including the
            // history lookup, sees no surrounding spaces.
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


            // Both checks can set cancel, but only a format failure vibrates.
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
                    // Clears the previous account's auth keys before a new lookup, so a stale mode
                    // or id can't be read while the lookup runs. commit() writes synchronously.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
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
                    // commitAllowingStateLoss does not throw if the activity state has already
                    // been saved, but the transaction can then be lost.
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
                    // A dropdown pick wins. Otherwise it falls back to the history entry that
                    // matches the typed email.
                    if (selectedItem == null) {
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
                        // Reapplies the licence configuration saved for this user before the
                        // offline login goes ahead.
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

                        // Offline with no history entry for this email: the login can't continue,
                        // so the input UI is restored.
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
                    // Created lazily, so the fingerprint check runs on every path whether or not
                    // it existed before.
                    if (fingerPrintMethods == null) {
                        fingerPrintMethods = new FingerPrintMethods();
                    }
                    isFingerPrintScanner();
                }


            } else {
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
        // Runs after the try block, so a dropdown pick applies to one Next press only, even if
        // that press threw.
        selectedItem = null;

    }

    /**
     * Returns to the email step. It clears the stored auth keys and both credential fields, and
     * restores the editable email field.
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

        // Puts the cursor at the end of the email text.
        mAutoCompleteEmailID.setSelection(mAutoCompleteEmailID.getText().toString().length());
        selectedItem = null;
    }

    /**
     * Restores the email input, removes the lookup fragment and resets app state. Clearing the
     * per-user name keeps later "lic" access from landing in the previous user's file.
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

        mAutoCompleteEmailID.setEnabled(false);
        mAutoCompleteEmailID.setBackgroundResource(0);
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
        try {
            FragmentManager fm = getSupportFragmentManager();
            NewLoginFragment newLoginfragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
            ADLoginFragment addLoginfragment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
            OKTALoginFragment oktaLoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
            // Removes all three login task fragments, whichever mode led here.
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
        // The removes and the puts in the switch go in one commit below. An unknown mode therefore
        // leaves the auth keys cleared.
        sharedPreferences = getSharedPreferences("auth", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("authmode");
        editor.remove("authid");
        editor.remove("authUserId");


        // The history row is written before fnSetupHistoryAdapter, so the rebuilt adapter already
        // lists this login. It is written even when the mode turns out to be unknown.
        TelnobexDataSource dataSource = new TelnobexDataSource(this);
        dataSource.open();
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
        // Commits the removes above together with any mode keys put in the switch.
        editor.commit();

        // Set the configurations if the Login was successfully done
        if (result) {
            // The save and the apply sit in separate try blocks. If saving the updated licence
            // fails, whatever "lic" already holds is still applied.
            try {
                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editorFP = sharedPreferences.edit();
                editorFP.putString("lic", KSecure.strUpdatedLicenceEncrypted);
                editorFP.commit();
            } catch (Exception exp) {
                exp.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, exp);
            }

            try {
                sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, Activity.MODE_PRIVATE);
                String licfile = sharedPreferences.getString("lic", "");
                // An empty or missing "lic" leaves the configuration unchanged.
                if (licfile != null && licfile.length() > 0) {
                    new KSecure(getApplicationContext()).setConfigurationsFromLicensingModel(licfile);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, exp);
            }
        }
        mButtonNext.setVisibility(View.GONE);
        // The fingerprint prompt shows only when the per-user "toggle" (loaded into objToggle) is
        // on and a scanner is supported.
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
        findViewById(R.id.buttonAuthenticateTwoStepPass).setVisibility(View.VISIBLE);
        // An empty user name puts focus on the user name field, otherwise on the password. Callers
        // here pass the email as the name, so the password field gets focus.
        if (userNameSelected.equals("") || userNameSelected == null) {
            mAutoCompleteUsername.requestFocus();
        } else {
            mEditTextPassword.requestFocus();
        }
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);


    }


}
