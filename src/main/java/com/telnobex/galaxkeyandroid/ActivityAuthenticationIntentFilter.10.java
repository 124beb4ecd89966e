package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.telnobex.galaxkeycorelib.TelnobexUser;
import com.telnobex.galaxkeycorelib.Symm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity that handles authentication when a GXK file is opened through an intent.
 */
public class ActivityAuthenticationIntentFilter extends FragmentActivity  implements AuthinticationEmailWriterFragment.TaskCallbacks,
        NewLoginFragment.TaskCallbacks,
        ADLoginFragment.TaskCallbacks,
        OKTALoginFragment.TaskCallbacks,
        MyAlertDilogFragment.AlertDialogCallbacks,
        RestoreFileFragment.TaskCallbacks,
        ResolveGxkFileFragment.ResolveGXKCallbacks,
        SecondaryPwdFragment.AlertDialogSecPwdCallbacks,
        FileDownloadFragment.DownloadTaskCallback,
        AsyncTaskGetEmailGXK.ApplianceDownloadCallbacks,
        task_2FAOTP_Validator.Validator2FACallbacks {
    /**
     * The runtime class name is used as the tag prefix in all log lines from this activity.
     */
    String DEBUG_STRING = this.getClass().getName();

    // Path of the gxk file provided by the intent
    String m_strFilePath = "";
    String strBasePath ;
    String reciepients = "";
    public String m_strSignature = "";
    public String m_strDocName = "";
    private String m_strLoginId;
    private String m_strPassword;
    ImageView imagelogo;
    private SharedPreferences sharedPreferences;
    private SharedPreferences sp;
    private EditText mEditTextPassword;
    Switch objToggle;
    Animation anim;
    /**
     * GXKFileHandler is built from this static context in onGXKResolved, so it must be set by
     * then.
     */
    public static Context mContext;
    TelnobexApp app;

    private AutoCompleteTextView mAutoCompleteUsername;
    private AutoCompleteTextView mAutoCompleteEmailID;
    private ImageButton mButtonChange;
    private ImageButton mButtonNext;
    private String sharedPreferences_FINGERPRINT = "";
    FingerPrintMethods fingerPrintMethods;
    String[] m_arrLoginId= null;
    int nGxkType;

    /**
     * Shows the AD login form for this email. The fingerprint toggle comes from the emailId +
     * "_AD" store and defaults to off.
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

        // Focus goes to the password when the domain user name is already known, and to the user
        // name otherwise.
        if (domainUserName != null && !domainUserName.equals(""))
            mEditTextPassword.requestFocus();
        else
            mAutoCompleteUsername.requestFocus();
        mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
    }

    /**
     * Same layout as the AD form, but the toggle is read from the emailId + "_OKTA" store.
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
     * Fades the logo out, swaps the image, then fades it in. It does nothing if the logo already
     * shows this drawable. Any exception, such as a missing drawable, is only logged.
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

                    // The image is swapped only when the fade-out ends, so the old logo does not
                    // vanish at once.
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
     * Hides every login control and clears sharedPreferences_FINGERPRINT. mButtonChange and
     * mButtonNext are not looked up here and must already be bound.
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


    @Override
    public void onGXKResolved(String filePath) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": onGXKResolved");

        try {
            FragmentManager fm = getSupportFragmentManager();
            // Remove fragment if already there
            ResolveGxkFileFragment fragmentResolveGXK = (ResolveGxkFileFragment) fm.findFragmentByTag("ResolveGXK");
            if (fragmentResolveGXK != null) {
                // commitAllowingStateLoss lets the removal go through even if the callback arrives
                // after the activity's state was saved, where commit() would throw.
                fm.beginTransaction().remove(fragmentResolveGXK).commitAllowingStateLoss();
            }

            m_strFilePath = filePath;
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + "Context: " + mContext);
            GXKFileHandler gxkFileHandler = new GXKFileHandler(mContext);
            gxkFileHandler.setAppDataPath(getApplicationInfo().dataDir);
            strBasePath = getCacheDir().getAbsolutePath();
            // A return of 0 is treated as a successful load; any other value shows the handler's
            // error message.
            if (gxkFileHandler.getGXK().loadGXK(m_strFilePath) == 0) {
                // The type is taken from the first document only. An empty document list throws,
                // and the outer catch only logs it.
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

                // When this returns true, no login screen is shown. The file is restored with an
                // identity that is already logged in, or the user is switched.
                if (app.fnIsSessionTimeout() == true) {

                    // Iterate till we locate the user we have session for
                    boolean isSecured = false;
                    KIdentity identity = null;

                    for (TelnobexUser user : gxkFileHandler.getGXK().getUserList()) {
                        boolean bFound = false;
                        // The outer loop follows the file's recipient order, so the first
                        // recipient with a logged-in identity is chosen. bFound is needed because
                        // the inner break exits only the inner loop.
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
                        // A restore is only started if no fragment with this tag exists, so a
                        // repeated callback does not start a second one. The method returns either
                        // way.
                        if (fragmentRestore == null) {
                            m_strLoginId = identity.getEmailId().trim();
                            // Restores with the last password the app used, not with anything
                            // typed on this screen.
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


                // With no usable session, the email field is prefilled from the "auth" preferences
                // that fnSwitchUserIsTouchIdEnbledAccount writes.
                EditText edtTxtEmail = (EditText) findViewById(R.id.new_email);
                sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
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

        fnShowProgressLayout(true, false, null, "Switching user");
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": file is not secured for " + app.mLoggedInUserName + ", switching user");

        // Look for a recipient with stored credentials for Telnobex, OKTA or AD login
        boolean isFound = false;
        String userEmailId = "";
        String userDomainId = "";
        String userPwd= "";
        // Relies on onGXKResolved having filled m_arrLoginId from a loaded file; Arrays.asList on
        // a null array throws here.
        ArrayList<String> as = new ArrayList<>(Arrays.asList(m_arrLoginId));
        for (int nTemp = 0;nTemp<as.size();nTemp++) {
            sharedPreferences = getSharedPreferences(as.get(nTemp) + "_Telnobex", Context.MODE_PRIVATE);
            userDomainId = sharedPreferences.getString("userid", "");
            userPwd= sharedPreferences.getString("pwd", "");
            if (userDomainId.trim().length() > 0 && userPwd.trim().length() > 0) {
                Symm symm = new Symm();
                String decryptedUserId = new String(symm.AESDecrypt(Base64.decode(userDomainId), "YOUR_AES_KEY_16B"));
                // A stored entry counts only if its decrypted user id equals one of the recipient
                // emails exactly, case included. This differs from the case-insensitive identity
                // match in onGXKResolved.
                if (as.contains(decryptedUserId) ){
                    userEmailId = as.get(nTemp);
                    isFound = true;
                    sharedPreferences = getSharedPreferences("auth", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove("authmode");
                    editor.remove("authid");
                    editor.remove("authUserId");

                    // authmode records which login kind matched: -1 for Telnobex, 1 for OKTA, 2
                    // for AD. The same three keys are removed first so no value from an earlier
                    // mode is left.
                    editor.putInt("authmode",-1);
                    editor.putString("authid", as.get(nTemp));
                    editor.putString("authUserId", decryptedUserId);

                    editor.commit();
                    // Uses the same naming rule as setUIForADLogin and setUIForOctaLogin (email
                    // plus a suffix), so the fingerprint toggle is read from this account's store.
                    sharedPreferences_FINGERPRINT = as.get(nTemp) + "_Telnobex";
                    break;
                }
            }

            sharedPreferences = getSharedPreferences(as.get(nTemp) + "_OKTA", Context.MODE_PRIVATE);
            userDomainId = sharedPreferences.getString("userid", "");
            userPwd= sharedPreferences.getString("pwd", "");
            if (userDomainId.trim().length() > 0 && userPwd.trim().length() > 0) {
                Symm symm = new Symm();
                String decryptedUserId = new String(symm.AESDecrypt(Base64.decode(userDomainId), "YOUR_AES_KEY_16B"));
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
                    sharedPreferences_FINGERPRINT = as.get(nTemp) + "_OKTA";
                    break;
                }
            }

            sharedPreferences = getSharedPreferences(as.get(nTemp) + "_AD", Context.MODE_PRIVATE);
            userDomainId = sharedPreferences.getString("userid", "");
            userPwd= sharedPreferences.getString("pwd", "");
            if (userDomainId.trim().length() > 0 && userPwd.trim().length() > 0) {
                Symm symm = new Symm();
                String decryptedUserId = new String(symm.AESDecrypt(Base64.decode(userDomainId), "YOUR_AES_KEY_16B"));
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
                    sharedPreferences_FINGERPRINT = as.get(nTemp) + "_AD";
                    break;
                }
            }
        }
        // Each break leaves the loop straight after a match, so userDomainId and userPwd still
        // hold the matched store's encrypted values here.
        if (isFound) {
            fnShowProgressLayout(true, false, null, "Authenticating");
            Symm encrypt = new Symm();
            String userId = new String (encrypt.AESDecrypt(Base64.decode(userDomainId), "YOUR_AES_KEY_16B"));
            String pwd = new String (encrypt.AESDecrypt(Base64.decode(userPwd), "YOUR_AES_KEY_16B"));
            // The app state is reset before signing in as the other recipient.
            app.fnReset();
            if ( (userId.trim().length() != 0  || pwd.trim().length() != 0 ) ) {

                mAutoCompleteEmailID.setText(userEmailId);
                mAutoCompleteUsername.setText(userId);
                mEditTextPassword.setText(pwd);

                // Goes through the same sign-in path as a tap, using the fields filled above.
                findViewById(R.id.imageButtonSignIn).performClick();
            }
        } else {
            // Reached when no recipient has both a user id and a password stored that pass the
            // checks above.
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
                // Each record has the form "name::document::login". The same text is used for the
                // duplicate check and the write, so the two must stay identical.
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

                    // FileWriter without append truncates the file, which is why the old contents
                    // were read first and are written back before the new record.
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

            // The restore only starts when the session check returns true. Otherwise onYes stops
            // after writing the record.
            if (app.fnIsSessionTimeout() == true) {
                FragmentManager fm = getSupportFragmentManager();
                RestoreFileFragment fragmentRestore = (RestoreFileFragment) fm.findFragmentByTag("RestoreFileFragment");
                if (fragmentRestore == null) {
                    // onYes passes true here, the session path of onGXKResolved passes false, and
                    // onNo uses the four-argument constructor.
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
}
