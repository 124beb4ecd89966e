/*
 * Reauthentication screen that collects an email and password, then either returns the password to
 * the caller directly or verifies it through a task fragment. onCreate prefills the email, login
 * id and message from intent extras and wires the sign-in and cancel buttons. signIn validates the
 * fields and branches on the remember-password checkbox. When the EmailAuthenticationFragment
 * tagged "task" finishes, it calls onSuccess or onErrorOccured, which remove the fragment before
 * reporting. The task fragment lives in the platform FragmentManager, while alert dialogs use the
 * support one.
 */
package com.telnobex.galaxkeyandroid;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Fragments.EmailAuthenticationFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

public class MailAuthentication extends AppCompatActivity implements EmailAuthenticationFragment.TaskCallbacks,MyAlertDilogFragment.AlertDialogCallbacks {

	String m_strEmailAddressForReauthentication;
	String m_strLoginIdForReauthentication;

	String DEBUG_STRING = this.getClass().getName();

	EditText mEditTextPassword = null;
	AutoCompleteTextView mAutoCompleteTextEmail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_mail_authentication);
			setTitle(getString(R.string.authentication));


			// autoEmail and mAutoCompleteTextEmail both resolve the R.id.email view, so the
			// prefilled address is what signIn later checks.
			AutoCompleteTextView autoEmail = (AutoCompleteTextView) findViewById(R.id.email);
			TextView txtMessage = (TextView) findViewById(R.id.textViewMessage);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				m_strEmailAddressForReauthentication = extras.getString("EmailAddressForReauthentication");
				autoEmail.setText(m_strEmailAddressForReauthentication);
				m_strLoginIdForReauthentication = extras.getString("LoginIdForReauthentication");
				txtMessage.setText(extras.getString("Message"));
			}

			ImageButton btnSignIn = (ImageButton) findViewById(R.id.imageButtonSignIn);
			ImageButton btnSignInCancel = (ImageButton) findViewById(R.id.imageButtonSignInCancel);
			btnSignIn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					signIn();
				}

			});

			btnSignInCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			mEditTextPassword = (EditText) findViewById(R.id.password);
			mEditTextPassword.setHint(getString(R.string.TelnobexPassword));
			mAutoCompleteTextEmail = (AutoCompleteTextView) findViewById(R.id.email);

		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(MailAuthentication.this,DEBUG_STRING,e);
		}
	}

	/**
	 * These dialog callbacks do nothing, so dismissing any alert from this screen simply leaves
	 * the form as it was.
	 */
	@Override
	public void onYes() {

	}

	@Override
	public void onNo() {

	}

	@Override
	public void onOkay() {

	}

	void signIn() {

		CheckBox chkBoxRememberPassword = (CheckBox) findViewById(R.id.checkBoxRememberPassword);
		// Only empty fields are rejected; whitespace-only input passes this check.
		if (mAutoCompleteTextEmail.getText().length() == 0) {

			MyAlertDilogFragment myAlertDilogFragment = MyAlertDilogFragment.newInstance(false,getString( R.string.enter_userID_error));
			myAlertDilogFragment.show(getSupportFragmentManager(), "dialog1");
			return;
		}
		if (mEditTextPassword.getText().length() == 0) {

			MyAlertDilogFragment myAlertDilogFragment = MyAlertDilogFragment.newInstance(false, getString( R.string.enter_password_error));
			myAlertDilogFragment.show(getSupportFragmentManager(), "dialog1");
			return;
		}

		if (chkBoxRememberPassword.isChecked()) {

			FragmentManager fm = getFragmentManager();

            EmailAuthenticationFragment mTaskFragment = (EmailAuthenticationFragment) fm
                    .findFragmentByTag("task");


            // An existing "task" fragment means a verification is already running, so further taps
            // start nothing new until that fragment is removed.
            if (mTaskFragment == null) {
                // do the work
                mTaskFragment = new EmailAuthenticationFragment(mAutoCompleteTextEmail.getText().toString(), mEditTextPassword.getText()
                        .toString());
                fm.beginTransaction().add(mTaskFragment, "task").commit();
            }

		} else {

			// Without remember-password nothing is verified here: the trimmed password goes back
			// to the caller under UserDonotUpdatedCredentials with RESULT_OK.
			Intent returnIntent = new Intent();
			returnIntent.putExtra("UserDonotUpdatedCredentials", mEditTextPassword.getText().toString().trim());
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}

	@Override
	public void onErrorOccured(String result) {

		FragmentManager fm = getFragmentManager();

		EmailAuthenticationFragment mTaskFragment = (EmailAuthenticationFragment) fm
				.findFragmentByTag("task");


		if (mTaskFragment != null)
			fm.beginTransaction().remove(mTaskFragment).commit();

		// The password field is cleared so the user must retype it after a failed verification.
		mEditTextPassword.setText("");

		MyAlertDilogFragment myAlertDilogFragment = MyAlertDilogFragment.newInstance(false,result);
		myAlertDilogFragment.show(getSupportFragmentManager(), "dialog1");

	}

	@Override
	public void onSuccess(String result) {
		FragmentManager fm = getFragmentManager();

		EmailAuthenticationFragment mTaskFragment = (EmailAuthenticationFragment) fm
				.findFragmentByTag("task");

		if (mTaskFragment != null)
			fm.beginTransaction().remove(mTaskFragment).commit();

		Intent returnIntent = new Intent();
		// After successful verification the same extra carries an empty string, unlike the
		// unchecked branch, which sends back the typed password.
		returnIntent.putExtra("UserDonotUpdatedCredentials","");
		setResult(RESULT_OK,returnIntent);
		finish();

	}

	@Override
	public void onHideMessage() {

	}

}
