/*
 * Runs the sign-up screen: the user enters an email address, it is checked against a pattern read
 * from an app asset, and a headless SignUpEmailIdFragment tagged "SignUpTag" performs the
 * registration. That fragment reports back through onSuccess, which removes it and shows a
 * MyAlertDilogFragment tagged "dialog1". Pressing OK in that dialog calls onOkay, which returns to
 * ActivityAuthentication with the submitted address as the "new_signup" extra. While the activity
 * is in the foreground, a connectivity receiver shows a persistent Snackbar whenever the device
 * goes offline.
 */
package com.telnobex.galaxkeyandroid;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Fragments.SignUpEmailIdFragment;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivitySignUp extends AppCompatActivity implements MyAlertDilogFragment.AlertDialogCallbacks, SignUpEmailIdFragment.TaskCallback {

    private Toolbar toolbar;
    /**
     * Headless task fragment that performs the registration; it is looked up by the tag
     * "SignUpTag" so that repeated taps never start a second one.
     */
    SignUpEmailIdFragment mSignUpEmailIdFragment;
    /**
     * Result dialog; after a configuration change this field is null, so onOkay looks the dialog
     * up again by its tag.
     */
    MyAlertDilogFragment dlgFragment;
    EditText m_objEditTextEmailId;
    Snackbar snackbar;
    String DEBUG_STRING = this.getClass().getName();

    /**
     * Address last submitted for registration; it survives recreation through onSaveInstanceState
     * so onOkay can still pass it on.
     */
    String strEmailId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        if (savedInstanceState != null) {
            strEmailId = savedInstanceState.getString("strEmailId");
        }

        //Getting reference to UI items

        m_objEditTextEmailId = (EditText) findViewById(R.id.new_email_id);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Signup");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads, so the restore finds the value.
        outState.putString("strEmailId", strEmailId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back always leads to ActivityAuthentication, which is started before this activity
        // finishes.
        backPress();
    }

    private void backPress() {
        Intent intent = new Intent(ActivitySignUp.this, ActivityAuthentication.class);
        startActivity(intent);
        finish();
    }


    //BroadcastReceiver
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int nConnStatus = NetworkConnection.getConnectivityStatus(ActivitySignUp.this);
            if (nConnStatus == NetworkConnection.TYPE_NOT_CONNECTED) {
                // No connection: show a persistent notice

                final RelativeLayout mainView = (RelativeLayout) findViewById(R.id.parentLayout);
                // LENGTH_INDEFINITE keeps the notice visible until a later broadcast reports a
                // connection and the else branch dismisses it.
                snackbar = Snackbar.make(mainView, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);

                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(getResources().getColor(R.color.yellow_msg));
                tv.setGravity(Gravity.CENTER);
                snackbar.show();

            } else {
                // A null check is needed because no Snackbar exists until the first offline
                // broadcast arrives.
                if (snackbar != null) {
                    snackbar.dismiss();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and unregistering in onPause limits the Snackbar updates to the
        // time the screen is visible.
        registerReceiver(mConnReceiver, new IntentFilter
                ("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // that exception is logged instead of crashing the pause.
        try {
            if (mConnReceiver != null) {
                unregisterReceiver(mConnReceiver);
            }
        } catch (IllegalArgumentException eIAX) {
            eIAX.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, eIAX);
        }
    }

    //Manage new user registration
    public void onRegisterEmailId(View view) {
        try {

            // Clears the error from any previous attempt so that only the outcome of this tap is
            // shown.
            m_objEditTextEmailId.setError(null);

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Clicked on Register button");
            strEmailId = m_objEditTextEmailId.getText().toString();
            // An empty field and an address that fails the pattern each get their own inline
            // error; nothing is sent in either case.
            if (!strEmailId.isEmpty()) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": User entered email id- " + strEmailId);
                if (isValid(strEmailId)) {
                    if (NetworkConnection.getConnection(this, true)) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Email address is valid");

                        android.app.FragmentManager fm = getFragmentManager();
                        // A registration fragment that already exists is reused, so a second tap
                        // while one is running adds no new task.
                        mSignUpEmailIdFragment = (SignUpEmailIdFragment) fm.findFragmentByTag("SignUpTag");
                        if (mSignUpEmailIdFragment == null) {

                            // The field is cleared only when a new registration starts; the
                            // address is kept in strEmailId and in the fragment's arguments.
                            m_objEditTextEmailId.setText(null);
                            Bundle thisBundle = new Bundle();
                            thisBundle.putString("emailId", strEmailId);

                            mSignUpEmailIdFragment = new SignUpEmailIdFragment();
                            mSignUpEmailIdFragment.setArguments(thisBundle);
                            // Added without a container, so the fragment has no UI and only
                            // carries the background work; its result returns through onSuccess.
                            fm.beginTransaction().add(mSignUpEmailIdFragment, "SignUpTag").commit();
                        }

                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending bundle to register the new user");
                    }
                } else {
                    m_objEditTextEmailId.setError("Enter valid email id");
                }


            } else {
                m_objEditTextEmailId.setError("Please enter your email id");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }

    }

    //Validate the email id
    Boolean isValid(String strEmailId) {
        try {

            StringBuilder buf = new StringBuilder();

            // The asset is opened and compiled on every call.
            InputStream json = getAssets().open("RFC822Regex.txt");
            BufferedReader in = new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str = in.readLine()) != null) {
                // Lines are joined with no separator, so a pattern that spans several lines in the
                // file must still form one pattern when concatenated.
                buf.append(str);
            }

            in.close();

            Pattern pattern = Pattern.compile(buf.toString());
            Matcher matcher = pattern.matcher(strEmailId);
            return matcher.matches();

        } catch (IOException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
        return false;
    }

    // Function Removes Accented characters.
    public static String removeDiacriticalMarks(String string) {
        // NFD decomposition splits an accented letter into its base letter plus a combining mark,
        // and the regex then deletes the marks; for example "é" becomes "e".
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    @Override
    public void onYes() {
        //Do nothing
    }

    @Override
    public void onNo() {
        //Do nothing
    }

    @Override
    public void onOkay() {
        // The dialog is looked up in the support fragment manager because onSuccess shows it
        // there.
        if (dlgFragment == null) {
            dlgFragment = (MyAlertDilogFragment) getSupportFragmentManager().findFragmentByTag("dialog1");
        }
        if (dlgFragment != null) {
            dlgFragment.dismiss();
        }
        Intent nextScreen = new Intent(this, ActivityAuthentication.class);
        // After recreation this value comes from the saved instance state.
        nextScreen.putExtra("new_signup", strEmailId);
        startActivity(nextScreen);
        finish();
    }

    @Override
    public void onHideMessage() {

    }

    @Override
    public void onSuccess(String strSuccess) {
        // The task fragment was added through the platform FragmentManager, so it must be removed
        // through that same manager.
        android.app.FragmentManager fm = getFragmentManager();
        SignUpEmailIdFragment signUpFragment = (SignUpEmailIdFragment) fm.findFragmentByTag("SignUpTag");
        if (signUpFragment != null) {
            fm.beginTransaction().remove(signUpFragment).commit();
        }
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got the result after registration as- " + strSuccess);

        // The dialog is created with strSuccess and true; its OK button leads to onOkay.
        dlgFragment = MyAlertDilogFragment.closeActivity(strSuccess, true);
        dlgFragment.show(getSupportFragmentManager(), "dialog1");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home arrow uses the same path as the back key.
            backPress();
        }
        return  super.onOptionsItemSelected(item);

    }

}
