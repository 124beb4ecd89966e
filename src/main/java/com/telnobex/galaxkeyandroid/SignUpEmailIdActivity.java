/*
 * Collects an email address, checks it against a regular expression read from the app's assets,
 * and, if it matches, hands it to a headless SignUpEmailIdFragment added under the tag
 * "SignUpTag". That fragment reports back through onSuccess, which removes it and shows a
 * MyAlertDilogFragment with the returned message; the dialog's OK callback dismisses it. While the
 * screen is resumed, a connectivity receiver shows an indefinite snackbar when NetworkConnection
 * reports status 0 and dismisses it otherwise. Back navigation opens AuthenticationMailwriter and
 * finishes this activity.
 */
package com.telnobex.galaxkeyandroid;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Fragments.SignUpEmailIdFragment;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import telnobex.LoggerTelnobex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpEmailIdActivity extends AppCompatActivity implements MyAlertDilogFragment.AlertDialogCallbacks,SignUpEmailIdFragment.TaskCallback
{

    EditText m_objEditTextEmailId;
    boolean bIsSuccess = false;

    /**
     * Kept as a field so that a later broadcast reporting a connection can dismiss the snackbar
     * shown by an earlier one; it stays null until the first loss of connection.
     */
    Snackbar snackbar;
    public String DEBUG_STRING = "SignUpEmailIdActivity";
    /**
     * Set in onSuccess and dismissed in onOkay, so onOkay depends on onSuccess having run first,
     * because the field starts out null.
     */
    MyAlertDilogFragment dlgFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up_email_id);
        m_objEditTextEmailId = (EditText) findViewById(R.id.new_email_id);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, this opens AuthenticationMailwriter explicitly and
        // finishes, so back always leads to that screen.
        Intent mainActivityIntent = new Intent(this,AuthenticationMailwriter.class);
        startActivity(mainActivityIntent);
        finish();
    }

    /**
     * Runs on every connectivity broadcast. Status 0 from NetworkConnection is treated as no
     * connection, and any other value clears the snackbar.
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            int nStatus = NetworkConnection.getConnectivityStatus(SignUpEmailIdActivity.this);
            if (nStatus == 0) {
                // Each disconnect broadcast builds a new snackbar and overwrites the field, so the
                // reconnect branch dismisses the most recent one.
                RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.parentLayout);
                snackbar = Snackbar.make(parentLayout, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
                // Changing message text color
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.yellow_msg));
                textView.setGravity(Gravity.CENTER);
                // Places the no-connection icon in the top drawable slot, above the centred
                // message text.
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection, 0, 0);
                snackbar.show();

            } else {
                if (snackbar != null)
                    snackbar.dismiss();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The catch absorbs the IllegalArgumentException that unregisterReceiver throws when the
        // receiver is not currently registered.
        try {
            if (mConnReceiver!=null)
                unregisterReceiver(mConnReceiver);
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

    /**
     * Headless worker fragment. It is looked up by tag before one is created, so a registration
     * already in progress is reused and not started twice.
     */
    SignUpEmailIdFragment mSignUpEmailIdFragment;

    /**
     * Click handler for the Register button. An empty field and an address that fails isValid each
     * show a toast and start nothing. Any exception is logged and swallowed, so a failure here
     * never closes the screen.
     */
    public void onRegisterEmailId(View v)
    {
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Clicked on Register button");
            // Get email id
            String strEmailId = m_objEditTextEmailId.getText().toString();

            // Check if email address is entered by user or not
            if (!strEmailId.isEmpty()) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": User entered email id- " + strEmailId);

                // Validate email address
                if (isValid(strEmailId)) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Email address is valid");

                    // Start the headless fragment that registers the new user in background



                        FragmentManager fragmentmanager = getFragmentManager();

                        // If a fragment tagged SignUpTag still exists, for example after a
                        // repeated tap, nothing new is added and the newly typed address is not
                        // sent.
                        mSignUpEmailIdFragment = (SignUpEmailIdFragment) fragmentmanager.findFragmentByTag("SignUpTag");
                        if (mSignUpEmailIdFragment == null) {
                            Bundle bundle = new Bundle();

                            // The fragment reads the address from its arguments under the key
                            // emailId.
                            bundle.putString("emailId", strEmailId);

                            mSignUpEmailIdFragment = new SignUpEmailIdFragment();
                            mSignUpEmailIdFragment.setArguments(bundle);

                            // Added with no container view, so the fragment has no UI and only
                            // carries the background registration.
                            fragmentmanager.beginTransaction().add(mSignUpEmailIdFragment, "SignUpTag").commit();
                        }

                    // Logged whether a new fragment was added or an existing one was reused.
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending bundle to register the new user");
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Enter valid email id", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Please enter your email id", Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e)
        {
            LoggerTelnobex.fnLogException(DEBUG_STRING + ": ",e);
        }
    }

    // Validates the address against the RFC 822 regex stored in assets
    Boolean isValid(String strEmailAddress)
    {
        try {
            // Reads the whole asset line by line and joins the lines with no separator, so a
            // pattern split across several lines is rebuilt as one expression. The file is reread
            // and the pattern recompiled on every call.
            StringBuilder buf = new StringBuilder();
            InputStream json = getAssets().open("RFC822Regex.txt");
            BufferedReader in =new BufferedReader(new InputStreamReader(json, "UTF-8"));
            String str;

            while ((str=in.readLine()) != null) {
                buf.append(str);
            }

            in .close();


            // matches() requires the entire address to fit the pattern, not just part of it.
            Pattern pattern = Pattern.compile(buf.toString());
            Matcher matcher = pattern.matcher(strEmailAddress);
            return matcher.matches();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // An IOException reading the asset ends here, so an unreadable pattern rejects every
        // address in the same way as a failed match.
        return false;
    }



    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * deletes the marks. For example, "é" becomes "e" followed by U+0301, which leaves "e".
     */
    public static String removeDiacriticalMarks(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * These callbacks are required by AlertDialogCallbacks; only onOkay does anything on this
     * screen.
     */
    @Override
    public void onYes() {

    }

    @Override
    public void onNo() {

    }

    @Override
    public void onOkay() {
        dlgFragment.dismiss();
    }

    @Override
    public void onHideMessage() {

    }

    /**
     * Called by SignUpEmailIdFragment through TaskCallback when registration finishes. Removing
     * the tagged fragment first means the next Register tap creates a fresh worker with the
     * current address instead of finding the old one.
     */
    @Override
    public void onSuccess(String strMessage)
    {
        FragmentManager fm = getFragmentManager();
        SignUpEmailIdFragment signUpEmailIdFragment = (SignUpEmailIdFragment) fm.findFragmentByTag("SignUpTag");
        if (signUpEmailIdFragment != null)
        {
            fm.beginTransaction().remove(signUpEmailIdFragment).commit();
        }
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got the result after registration as- " + strMessage);
        // The dialog is shown under the tag dialog1 and kept in dlgFragment so that onOkay can
        // dismiss it.
        dlgFragment = MyAlertDilogFragment.closeActivity(strMessage, true);
        dlgFragment.show(getFragmentManager(), "dialog1");
    }

}
