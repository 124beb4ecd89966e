/*
 * Runs the login screen as a two-step flow: the user enters an email, onNext starts a
 * NewLoginFragment to learn that account's authentication mode, and onNewLoginSuccess saves the
 * mode in the "auth" preferences and shows the matching password form. attemptLogin checks the
 * form, and fnAttemptLoginDialogConfirm then adds the fragment for the stored mode, tagged "task",
 * "ADTask" or "OKTATask". The AD and OKTA success callbacks go on to add the "task" fragment, and
 * onSuccess opens the next screen chosen by the launch intent. Fingerprint login runs beside this:
 * isFingerPrintScanner starts a FingerprintHandler, which fills the saved credentials into the
 * form and presses sign-in. Those credentials live in a per-account preferences file named by
 * sharedPreferences_FINGERPRINT, so a setUIFor* method has to run before fingerprint credentials
 * can be read or saved.
 */
package com.telnobex.galaxkeyandroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.util.Base64;
import com.telnobex.galaxkeyandroid.Fragments.ADLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.AuthinticationEmailWriterFragment;
import com.telnobex.galaxkeyandroid.Fragments.NewLoginFragment;
import com.telnobex.galaxkeyandroid.Fragments.OKTALoginFragment;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit;
import com.telnobex.galaxkeyandroid.util.ForceAppUpdateAsync;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeyandroid.util.ThreeDotsLoader;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import telnobex.KSecure;
import telnobex.LoggerTelnobex;

import java.io.File;

/**
 * Carries the callbacks of four login fragments; each fragment reports success or failure through
 * one of the on* methods below, always on this activity.
 */
public class AuthenticationMailwriter extends AppCompatActivity implements AuthinticationEmailWriterFragment.TaskCallbacks,NewLoginFragment.TaskCallbacks,
ADLoginFragment.TaskCallbacks,OKTALoginFragment.TaskCallbacks{
	
	/**
	 * Set to the application context in onCreate; KSecure instances and NewLoginFragment are built
	 * with it.
	 */
	public static Context mContext;
	TelnobexApp app;
	private String DEBUG_STRING="AuthenticationMailwriter";
	
	/**
	 * ErrorStorage shows a dialog that finishes the activity when it is dismissed; WarningContacts
	 * only informs the user and leaves the screen open.
	 */
	private enum PermissionErrorType
	{
		ErrorStorage, WarningContacts
	}
	/**
	 * Taken from AnalyticsApplication in onCreate; it sends the login screen view in onResume and
	 * an "Authenticate" button event in attemptLogin.
	 */
	private Tracker mTracker;
	FingerprintManager fingerprintManager;
	FingerPrintMethods fingerPrintMethods;
	Snackbar snackbar;
	Snackbar snackbarFP;
	private AlertDialog mAlertDialog;
	Vibrator vibrator;
	/**
	 * Counts down the 30-second fingerprint lockout started in onAuthenticationError; onDestroy,
	 * error 9 and a reshown fingerprint prompt cancel it and set it to null.
	 */
	CountDownTimer timertick;
	Dialog m_objDialog = null;
	/**
	 * Points at either the "auth" file or the current per-account fingerprint file, depending on
	 * the last method that ran, so each use fetches the file it needs just before reading it.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Name of the per-account file holding "toggle", "userid", "pwd" and "lastlogin": the email
	 * plus "_Telnobex", "_AD" or "_OKTA", set by the setUIFor* methods and cleared by
	 * HideOtherUIComponent and onNewLoginErrorOccured.
	 */
	private String sharedPreferences_FINGERPRINT = "";
	Switch objToggle;
	private TextView textViewDialog;
	private TextView textViewCancel;
	private TextView textViewFingerPrint;
	/**
	 * Pulses the fingerprint hint: it fades from transparent to opaque over 1000 ms and then back,
	 * without end.
	 */
	Animation anim;
	
	/**
	 * Id to identity Send Email request.
	 */
	int SEND_EMAIL = 0;

	/**
	 * Permission request code.
	 */
	private final int REQUEST_CODE_FOR_BOTH_PERMISSIONS = 1;
	/**
	 * Both of these codes, like REQUEST_CODE_FOR_BOTH_PERMISSIONS, pick a branch in
	 * onRequestPermissionsResult.
	 */
	private final int REQUEST_CODE_FOR_CONTACTS_PERMISSIONS = 2;
	private final int REQUEST_CODE_FOR_STORAGE_PERMISSIONS = 3;
	/**
	 * Screen to open after a successful login.
	 */
	private int m_nMode_type;

	// UI references.
	private EditText mEditTextPassword;
	/**
	 * mAutoCompleteEmailID is the email field (R.id.new_email), and mAutoCompleteTextView is the
	 * user name field (R.id.email), which also gets contact suggestions.
	 */
	private AutoCompleteTextView mAutoCompleteEmailID,mAutoCompleteTextView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;
	/**
	 * attemptLogin fills these from the form; they go into the login fragments, and the success
	 * callbacks encrypt mPassword for fingerprint login.
	 */
	private String mEmail,mUserName,mPassword;
	private Button mButtonNext;
	private ImageButton mButtonChange;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			
			
			// finish() does not return, so the rest of onCreate still runs and the activity closes
			// once creation is done.
			if (getIntent().getBooleanExtra("EXIT", false))
			{
				finish();
			}
			getSupportActionBar().hide();
			mContext = getApplicationContext();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_authentication_mailwriter_new);
			mAutoCompleteEmailID = (AutoCompleteTextView) findViewById(R.id.new_email);
			mButtonNext = (Button) findViewById(R.id.nextButton);
			mButtonChange = (ImageButton) findViewById(R.id.changeButton);
			// The logger is set up here, before the first fnLogProgress call below.
			LoggerTelnobex.fnInitialize(mContext);
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			objToggle = (Switch) findViewById(R.id.authswitch);
			textViewFingerPrint=(TextView) findViewById(R.id.fp_message);

			anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(1000);
			anim.setStartOffset(20);
			anim.setRepeatMode(Animation.REVERSE);
			anim.setRepeatCount(Animation.INFINITE);

			// onPause sets fingerPrintMethods to null, so it is made again whenever the activity
			// is created or resumed, before isFingerPrintScanner uses it.
			if (fingerPrintMethods == null) {
				fingerPrintMethods = new FingerPrintMethods();
			}
			// This runs before the stored mode is read below, so the fingerprint file name is not
			// set yet; onResume runs the check again after setUIFor* has set it.
			isFingerPrintScanner();
			AnalyticsApplication application = (AnalyticsApplication) getApplication();
			mTracker = application.getDefaultTracker();
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Launched Telnobex login page");

			Intent intentService = getIntent();
			// Decides where onSuccess goes: 2 opens EmailWriter, 3 opens the GSS identity list, 4
			// just closes, and any other value, including the default 0, opens the Telnobex main
			// screen.
			m_nMode_type = intentService.getIntExtra("ShowEmailWriter", 0);
			app = (TelnobexApp) getApplicationContext();
	
			// get the last login id
			if(app.mLastLoginId !=null && app.mLastLoginId.length()>0){
				// The in-memory last login id wins; the database is read only when it is null or
				// empty.
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Got valid password");
				mEmail = app.mLastLoginId;
			}		
			else{
				TelnobexDataSource objData = new TelnobexDataSource(AuthenticationMailwriter.this);
				objData.open();
				mEmail =  objData.getLastLoggedInUser();
				objData.close();
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Got Last logged in user at this time");
			}
		
			
		
			// Set up the login form.
			mAutoCompleteTextView=(AutoCompleteTextView) findViewById(R.id.email);

			mEditTextPassword = (EditText) findViewById(R.id.password);
			// The done key on the keyboard and the sign-in image button both end in attemptLogin.
			mEditTextPassword.setHint(R.string.TelnobexPassword);
			mEditTextPassword
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView textView, int id,
								KeyEvent keyEvent) {
							// The action id is masked to its low byte before it is compared with
							// IME_ACTION_DONE.
							switch (id & 0xFF) {
							case EditorInfo.IME_ACTION_DONE:
								attemptLogin();
								return true;
							}
							return false;
						}
					});
			
			// With a known email the user only needs a password, so focus goes straight to that
			// field.
			if(mEmail.length() > 0){
				// Set focus in password after loading login id.
				// Since user will be able to login without username.
				mEditTextPassword.requestFocus();  
			}
			

			mLoginFormView = findViewById(R.id.login_form);

			findViewById(R.id.imageButtonSignIn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							attemptLogin();
						}
					});

			// Device specific methods

			boolean bHasStoragePermission = false;
			// If both permissions are missing they are asked for in one request with code 1;
			// otherwise each missing one is asked for on its own, and a granted one has its setup
			// run right away.
			boolean bHasContactPermission = false;

			// Storage Permission
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				bHasStoragePermission = true;
			}

			// Contact Permission
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				bHasContactPermission = true;
			}

			if (!bHasStoragePermission && !bHasContactPermission) {
				// Request both storage and contact permissions
				String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_CONTACTS };
				// The order of this array matters: onRequestPermissionsResult reads
				// grantResults[0] as storage and grantResults[1] as contacts.
				ActivityCompat.requestPermissions(this, PERMISSIONS,
						REQUEST_CODE_FOR_BOTH_PERMISSIONS);

			} else {

				// Request Storage permission
				if (!bHasStoragePermission) {
					String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
					ActivityCompat.requestPermissions(this, PERMISSIONS,
							REQUEST_CODE_FOR_STORAGE_PERMISSIONS);
				} else {

					fnRunStoragePermissionCode();
				}

				// Request Contact permission
				if (!bHasContactPermission) {
					String[] PERMISSIONS = { Manifest.permission.READ_CONTACTS };
					ActivityCompat.requestPermissions(this, PERMISSIONS,
							REQUEST_CODE_FOR_CONTACTS_PERMISSIONS);
				} else {
					fnSetupContactAdapter();
				}

			}
		// Starts from the bare email step, with only the email field and the Next button showing;
		// the stored mode below may then show a password form.
		HideOtherUIComponent();	
		mButtonNext.setVisibility(View.VISIBLE);
		sharedPreferences=getSharedPreferences("auth",MODE_PRIVATE);
		// Written by onNewLoginSuccess: -1 is the Telnobex password login, 1 is AD and 2 is OKTA;
		// the default 0 means no mode is stored yet.
		int authmode = sharedPreferences.getInt("authmode", 0);
		String authid = sharedPreferences.getString("authid", "");
		// A stored authid means the email step was done earlier, so the email field is locked and
		// the form for the stored mode comes back.
		if(authid !=null && authid != ""){
			// The pulsing fingerprint hint shows only when the saved toggle is on and
			// isFingerPrintScanner found working fingerprint hardware.
			if(objToggle.isChecked() && this.isFingerprintSupports){
				textViewFingerPrint.setVisibility(View.VISIBLE);
				textViewFingerPrint.setAnimation(anim);	
			}
			mAutoCompleteEmailID.setEnabled(false);
			mAutoCompleteEmailID.setBackgroundResource(0);
			mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			int marginLetfRight = convertPixelsToDp(20,AuthenticationMailwriter.this);
			int marginTopBottom = convertPixelsToDp(5,AuthenticationMailwriter.this);
			params.setMargins(marginLetfRight,marginTopBottom,marginLetfRight,marginTopBottom);  
			params.weight=(float) 0.8;
			
			LinearLayout myll=(LinearLayout) findViewById(R.id.startLayout);
			int padding = convertPixelsToDp(0,AuthenticationMailwriter.this);
			String authUserId = sharedPreferences.getString("authUserId", "");
		 // In mode -1 the email is passed as both user id and email, because that form hides the
		 // user name field and attemptLogin then compares the two.
		 switch(authmode){
			case -1:
				setUIForTelnobexLogin(authid,authid);
				break;
			case 1:
				setUIForADLogin(authUserId,authid);				
				break;
			case 2:
				setUIForOctaLogin(authUserId,authid);			
				break;
			default:
				break;
			}			
		}
		// Applies the saved "EmailState" flag again, so a locked email field stays locked after
		// recreation; onRestoreInstanceState does the same.
		if(savedInstanceState !=null){
			
			Boolean isEmailEnabled = savedInstanceState.getBoolean("EmailState");
			mAutoCompleteEmailID.setEnabled(isEmailEnabled);
			if(!isEmailEnabled){
				mAutoCompleteEmailID.setBackgroundResource(0);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				int marginLetfRight = convertPixelsToDp(20,AuthenticationMailwriter.this);
				int marginTopBottom = convertPixelsToDp(5,AuthenticationMailwriter.this);
				params.setMargins(marginLetfRight,marginTopBottom,marginLetfRight,marginTopBottom);  
				params.weight=(float) 0.8;
				
				LinearLayout myll=(LinearLayout) findViewById(R.id.startLayout);
				int padding = convertPixelsToDp(0,AuthenticationMailwriter.this);
				
			}
		}
		}catch (Exception objException) {
			LoggerTelnobex.fnLogException(DEBUG_STRING+": ", objException);
		}
		
		// Check forced App Update
				forceAppUpdate();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the home arrow and the cancel menu item navigate up to the parent screen.
		boolean bHandled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);

			break;

		case R.id.action_cancel:
			NavUtils.navigateUpFromSameTask(this);
			break;

		default:
			bHandled = super.onOptionsItemSelected(item);
			break;
		}

		return bHandled;
	}
	// Check forced App Update
			public void forceAppUpdate(){
				// Checks for a forced update only when there is a connection; the installed
				// version name goes to ForceAppUpdateAsync.
				try{
					if(NetworkConnection.getConnection(this, false)){
						PackageManager packageManager = this.getPackageManager();
						PackageInfo packageInfo = null;
						try {
							packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
						} catch (PackageManager.NameNotFoundException e) {

							e.printStackTrace();
						}
						// If the package lookup fails, packageInfo stays null, and the exception
						// from this line is caught by the outer handler.
						String currentVersion = packageInfo.versionName;
						
						// From Honeycomb on, execute() runs AsyncTasks one by one on a shared
						// serial executor, so the thread pool executor lets this check run next to
						// other tasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new ForceAppUpdateAsync(currentVersion,AuthenticationMailwriter.this,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new ForceAppUpdateAsync(currentVersion,AuthenticationMailwriter.this,true).execute();
						}
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}

	/**
	 * Checks valid email id
	 * 
	 * @param target
	 * @return true if valid email
	 */
	public final static boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target)
				&& Patterns.EMAIL_ADDRESS.matcher(target)
						.matches();
	}

	/**
	 * Set to true only after cipherInit succeeds; it decides whether the "use Touch ID" prompt and
	 * the fingerprint hint can appear.
	 */
	private boolean isFingerprintSupports = false;

	/**
	 * Goes through the checks in order: API level M or higher, hardware present, fingerprints
	 * enrolled, permission granted and cipher ready, and only then starts listening for a finger.
	 * It also decides whether the hint shows, and every call starts a new FingerprintHandler;
	 * onCreate, onResume, the error callbacks and the handler all call it again.
	 */
	private void isFingerPrintScanner(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
			// Without fingerprint hardware the toggle is hidden, and attemptLogin never asks about
			// Touch ID because isFingerprintSupports stays false.
			if (!fingerprintManager.isHardwareDetected())
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Mobile does not support fingerprint");
				objToggle.setVisibility(View.GONE);
				isFingerprintSupports = false;
				textViewFingerPrint.clearAnimation();
				textViewFingerPrint.setVisibility(View.GONE);
				textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
			}
			else if (!fingerprintManager.hasEnrolledFingerprints())
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": No fingerprints detected. need to enroll one");
				
				objToggle.setVisibility(View.GONE);
				isFingerprintSupports = false;
				textViewFingerPrint.clearAnimation();
				textViewFingerPrint.setVisibility(View.GONE);
				textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
			}
			else
			{
				// Until USE_FINGERPRINT is granted, the hint is hidden and the permission is
				// requested; listening starts on a later call, once it is granted.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
				{
					textViewFingerPrint.clearAnimation();
					textViewFingerPrint.setVisibility(View.GONE);
					textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
					ActivityCompat.requestPermissions(this,
							new String[] {
							Manifest.permission.USE_FINGERPRINT }, REQUEST_CODE_FOR_BOTH_PERMISSIONS);
					
				}
				else
				{
					// The key has to be generated before cipherInit can set up the cipher with it;
					// if cipherInit fails, fingerprint support stays off.
					objToggle = (Switch) findViewById(R.id.authswitch);
					/* Generation of key */
					fingerPrintMethods.generateKey();
					/* initialization of the cipher and check key invalidation, we can do this only if there is at least one fingerprint enrolled */
					if (fingerPrintMethods.cipherInit())
					{
						isFingerprintSupports = true;
						// The sensor is tied to the cipher from FingerPrintMethods through a
						// CryptoObject and listens from this point on; the result arrives in
						// FingerprintHandler.
						FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(fingerPrintMethods.getCipher());
						FingerprintHandler helper = new FingerprintHandler(this);
						helper.startAuth(fingerprintManager, cryptoObject);
						
						
						// Reads the per-account file chosen by the last setUIFor* call; the stored
						// values were encrypted and Base64 encoded by the success callbacks.
						sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, MODE_PRIVATE);
						boolean bToggle = sharedPreferences.getBoolean("toggle", false);
						KSecure telnobex = new KSecure(mContext);
						String strEncryptedLastLogin = sharedPreferences.getString("lastlogin", "");
						// Undoes what the success callbacks did: Base64 decode, then AESDecrypt
						// with the same key string, giving the plain last-login id, user id and
						// password.
						String strlastlogin = new String(telnobex.AESDecrypt(Base64.decode(strEncryptedLastLogin), "AES_KEY_16_CHARS"));
					
						String strEncrypteduid = sharedPreferences.getString("userid", "");
						String strEncryptedpwd = sharedPreferences.getString("pwd", "");
						String struid=new String(telnobex.AESDecrypt(Base64.decode(strEncrypteduid),"AES_KEY_16_CHARS"));
						String strpwd=new String(telnobex.AESDecrypt(Base64.decode(strEncryptedpwd),"AES_KEY_16_CHARS"));
						if (bToggle)
						{
							// Offers fingerprint login only if credentials are saved and the last
							// successful login in this file used that same user id; credentials
							// saved for user "a" are not offered after "b" logged in last.
							if(!struid.isEmpty() && !strpwd.isEmpty() && strlastlogin.equals(struid)){
								LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Showing dialog for fingerprint auth");
								objToggle.setChecked(true);
								// Showing the prompt again ends any lockout countdown still
								// running, so its ticks do not overwrite the hint text.
								if(timertick !=null){
									timertick.cancel();
									timertick=null;
								}
								textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
								textViewFingerPrint.setVisibility(View.VISIBLE);
								textViewFingerPrint.setAnimation(anim);								
							}
							else{
								textViewFingerPrint.clearAnimation();
								textViewFingerPrint.setVisibility(View.GONE);
								textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
								LoggerTelnobex.fnLogProgress(DEBUG_STRING+": cannot show fingerprint dialog.");
							}							
						}
						else{
							textViewFingerPrint.clearAnimation();
							textViewFingerPrint.setVisibility(View.GONE);
							textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
						}

					}
					else
					{
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": fingerprint cipherInit returning false");
						textViewFingerPrint.clearAnimation();
						textViewFingerPrint.setVisibility(View.GONE);
						textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));					
					}
				}
			}
		}
		else
		{
			// Below API level M there is no FingerprintManager, so the toggle and the hint are
			// hidden for good.
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": not a marshmallow phone.");
			objToggle.setVisibility(View.GONE);
			textViewFingerPrint.clearAnimation();
			textViewFingerPrint.setVisibility(View.GONE);
			textViewFingerPrint.setText(getString(R.string.login_with_fingerprint_msg));
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the message text and whether the email field was locked; onRestoreInstanceState
		// and onCreate read them back.
		super.onSaveInstanceState(savedInstanceState);
		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage); 
		savedInstanceState.putString("Message", textViewMessage.getText().toString());
		savedInstanceState.putBoolean("EmailState", mAutoCompleteEmailID.isEnabled());
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage); 
		textViewMessage.setText(savedInstanceState.getString("Message"));
		Boolean isEmailEnabled = savedInstanceState.getBoolean("EmailState");
		mAutoCompleteEmailID.setEnabled(isEmailEnabled);
		// A locked email field means a mode was already picked, so its disabled look and the
		// fingerprint hint come back as well.
		if(!isEmailEnabled){
			if(objToggle.isChecked() && this.isFingerprintSupports){
				textViewFingerPrint.setVisibility(View.VISIBLE);
				textViewFingerPrint.setAnimation(anim);	
			}
			mAutoCompleteEmailID.setBackgroundResource(0);
			mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			int marginLetfRight = convertPixelsToDp(20,AuthenticationMailwriter.this);
			int marginTopBottom = convertPixelsToDp(5,AuthenticationMailwriter.this);
			params.setMargins(marginLetfRight,marginTopBottom,marginLetfRight,marginTopBottom);  
			params.weight=(float) 0.8;			
			LinearLayout myll=(LinearLayout) findViewById(R.id.startLayout);
			int padding = convertPixelsToDp(0,AuthenticationMailwriter.this);
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.authentication_mailwriter, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registered here and unregistered in onPause, so connectivity snackbars are shown only
		// while the screen is in front.
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		//deleteRestoredFilesAppExit
		boolean isService=false;
		try{
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		    // Looks through the running services by class name and starts
		    // deleteRestoredFilesAppExit only if it is not running yet, so each resume does not
		    // start it again.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if ("com.telnobex.galaxkeyandroid.service.deleteRestoredFilesAppExit".equals(service.service.getClassName())) {
		        	isService=true;
		        }
		    }
		    if(!isService){
				startService(new Intent(getBaseContext(),deleteRestoredFilesAppExit.class));
		    }
		}
		catch (Exception e) {
			LoggerTelnobex.fnLogException("deleteRestoredFilesAppExit: Exception ", e);
			e.printStackTrace();
		}
		
		if (fingerPrintMethods == null) {
			fingerPrintMethods = new FingerPrintMethods();
		}
		// onPause dropped fingerPrintMethods and fingerprint listening, so both are set up again
		// on every resume.
		isFingerPrintScanner();
		mTracker.setScreenName("Login Screen");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Sets the local dispatch period to 1 second, so queued analytics hits are sent almost at
		// once.
		GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);		
		app = (TelnobexApp) getApplicationContext();		
	}

	@Override
	protected void onPause() {
		super.onPause();
		try
		{
			if (mConnReceiver != null)
			{
				unregisterReceiver(mConnReceiver);
			}
			// Lets go of the fingerprint helper while paused; onResume builds a new one.
			fingerPrintMethods = null;
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// Stops the lockout countdown so its ticks no longer touch views after the activity is
			// destroyed.
			if(timertick !=null){
				timertick.cancel();
				timertick=null;
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	private void showNetworkConnectionMessage() {
		// When the connectivity status is 0, an indefinite snackbar with a no-connection icon
		// appears; any other status dismisses the last snackbar.
		if (NetworkConnection.getConnectivityStatus(AuthenticationMailwriter.this) == 0)
		{

			RelativeLayout view = (RelativeLayout) findViewById(R.id.parentLayout);
			// The snackbar is kept in a field so a later status change and onBackPressed can
			// dismiss it.
			snackbar = Snackbar.make(view, getString(R.string.no_connection_bar),
					Snackbar.LENGTH_INDEFINITE);
			TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(getResources().getColor(R.color.yellow_msg));
			textView.setGravity(Gravity.CENTER);
			textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_connection, 0, 0);
			snackbar.show();

		}
		else
		{
			if (snackbar != null)
			{
				snackbar.dismiss();
			}
		}
	}

	/**
	 * Brocast receiver for internet connnection Check internet connections
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		// Called on every connectivity change broadcast while the receiver is registered between
		// onResume and onPause.
		@Override
		public void onReceive(Context context, Intent intent) {
			showNetworkConnectionMessage();
		}
	};

	
	/**
	 * Attempts to sign in or register the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	public void attemptLogin() {

		// Checks the form in this order: both fields empty, then user name empty or only spaces,
		// then password empty; the first failure marks its field, takes focus and vibrates for 100
		// ms.
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		textViewMessage.setText(null);	
		
		// Counts every press of the sign-in button, including ones that fail the checks.
		mTracker.send(new HitBuilders.EventBuilder()
		.setCategory("UI")
		.setAction("buttonpress")
		.setLabel("Authenticate")
		.build());
		
		GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(1);

		// Reset errors.
		mAutoCompleteTextView.setError(null);
		mEditTextPassword.setError(null);

		// In Telnobex mode the user name field is hidden but holds the email set by
		// setUIForTelnobexLogin, so mUserName normally equals mEmail.
		mEmail = mAutoCompleteEmailID.getText().toString();
		mPassword = mEditTextPassword.getText().toString();
		mUserName = mAutoCompleteTextView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Check for a user name and password.
		if (TextUtils.isEmpty(mPassword) && TextUtils.isEmpty(mUserName)) {
			// With both fields empty, only the user name field is marked, not the password field.
			mAutoCompleteTextView.setError(getString(R.string.error_field_required));
			focusView = mAutoCompleteTextView;
			cancel = true;
		} else if (TextUtils.isEmpty(mUserName) || mUserName.trim().length() == 0) {
			mAutoCompleteTextView.setError(getString(R.string.error_field_required));
			focusView = mAutoCompleteTextView;
			cancel = true;
		} else if (TextUtils.isEmpty(mPassword)) {
			mEditTextPassword.setError(getString(R.string.error_field_required));
			focusView = mEditTextPassword;
			cancel = true;
		}
		
		if (cancel) {
			focusView.requestFocus();
			v.vibrate(100);			
		} else {
			
			// The first login with the toggle off on a device that supports fingerprints asks
			// whether to switch it on; either answer sets the toggle and then goes on to log in.
			if (!(objToggle.isChecked())&& (this.isFingerprintSupports))			
			{
				new AlertDialog.Builder(this).setTitle("Use Touch ID to sign in?")
				.setMessage("This device supports biometric authentication, would you like to log in using fingerprint from the next time?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The toggle state decides whether the success callbacks save credentials
						// for fingerprint login or clear them.
						objToggle.setChecked(true);	
						fnAttemptLoginDialogConfirm();
					}
				})
				.setNegativeButton(android.R.string.no, new
				DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						objToggle.setChecked(false);
						fnAttemptLoginDialogConfirm();
					}
				})
				.setIcon(R.drawable.ic_fingerprint_black_48dp)
				.setCancelable(false)
				.show();
			}	
			else{
				// With the toggle already on, or no fingerprint support, the login goes ahead
				// without asking.
				fnAttemptLoginDialogConfirm();
			}

		}
	}
	/**
	 * Starts the login for the stored authentication mode if there is an internet connection.
	 */
	private void fnAttemptLoginDialogConfirm(){		
		// Starts the network login for the stored mode; without a connection it only gives a
		// double buzz.
		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibration pattern: no delay, 100 ms on, 300 ms off, 100 ms on; -1 below means it does
		// not repeat.
		long[] pattern = {0, 100, 300, 100};
		// Check for internet connection
		if (NetworkConnection.getConnection(AuthenticationMailwriter.this,
				false))
		{
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Attempting to perform user login for "+mEmail);
		
			FragmentManager fm = getFragmentManager();		
			// Re-reads the mode from the "auth" file; mode 0, when no email step was done, matches
			// no case and nothing starts.
			sharedPreferences=getSharedPreferences("auth",MODE_PRIVATE);
			int authmode = sharedPreferences.getInt("authmode", 0);
			switch(authmode){
			case -1:
				// In Telnobex mode the user name has to equal the email, ignoring case; a
				// fingerprint login that filled in a different saved user id gets the error
				// message instead.
				if(mEmail.equalsIgnoreCase(mUserName)){
					AuthinticationEmailWriterFragment authenticateEmailWriterFragment = (AuthinticationEmailWriterFragment) fm
							.findFragmentByTag("task");
					// A fragment already waiting under "task" means a login is in progress, so no
					// second one is started.
					if (authenticateEmailWriterFragment == null) 
					{
						try
						{
							authenticateEmailWriterFragment = new AuthinticationEmailWriterFragment(mEmail,mPassword);
							// commitAllowingStateLoss lets the commit go through even after the
							// state has been saved, but the fragment is then not restored if the
							// activity is recreated.
							FragmentTransaction frTran=		fm.beginTransaction().add(authenticateEmailWriterFragment, "task");
							frTran.commitAllowingStateLoss();
							// To hide keyboard if shown
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							// Hides the keyboard from the focused view's window.
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						}
						catch(Exception e){
							e.printStackTrace();
						}
					}
				}
				else{
					textViewMessage.setVisibility(View.VISIBLE);
					textViewMessage.setText("Make sure email id, username and password are correct.");
					mEditTextPassword.setText("");
				}
				break;
			case 1:
				// The AD login starts only if no "ADTask" fragment is attached yet; otherwise the
				// press does nothing.
				ADLoginFragment ADLoginFragment = (ADLoginFragment) fm
				.findFragmentByTag("ADTask");	
				if(ADLoginFragment==null){
					try
					{
						ADLoginFragment =  new ADLoginFragment(mEmail,mUserName,mPassword);
						FragmentTransaction frTran=	fm.beginTransaction().add(ADLoginFragment, "ADTask");
						frTran.commitAllowingStateLoss();
						// To hide keyboard if shown
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}	
				break;
			case 2:
				OKTALoginFragment OKTALoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
				// An attached "OKTATask" fragment is only removed here; because the variable still
				// holds it, no new fragment is added in this call, so the next attempt starts a
				// fresh one.
				if(OKTALoginFragment!=null){
					FragmentTransaction frTran=	fm.beginTransaction().remove(OKTALoginFragment);
					frTran.commitAllowingStateLoss();
				}
				if(OKTALoginFragment ==null){
					try
					{
						OKTALoginFragment = new OKTALoginFragment(mEmail,mUserName,mPassword);
						FragmentTransaction frTran=	fm.beginTransaction().add(OKTALoginFragment, "OKTATask");
						frTran.commitAllowingStateLoss();
										
						// To hide keyboard if shown
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
				break;
			}
		}
		else
		{
			// Without a connection no fragment is started and the form stays as it is.
			v.vibrate(pattern,-1);
		}
	}

	

	/**
	 * Called when the "task" fragment's login fails; shows the server message and clears the
	 * password.
	 */
	@Override
	public void onErrorOccured(String strResult) {
		
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error result: " + strResult);
		
		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		textViewMessage.setVisibility(View.VISIBLE);
		textViewMessage.setText(strResult);
		mEditTextPassword.setText("");	
		if (fingerPrintMethods == null) {
			fingerPrintMethods = new FingerPrintMethods();
		}
		// Fingerprint listening starts again, so the user can retry with a finger right away.
		isFingerPrintScanner();
		FragmentManager fm = getFragmentManager();
		AuthinticationEmailWriterFragment authenticateEmailWriterFragment = (AuthinticationEmailWriterFragment) fm
				.findFragmentByTag("task");
		// The fragment's progress dialog is closed and the fragment removed, so the next
		// fnAttemptLoginDialogConfirm finds no "task" fragment and starts a new one.
		if (authenticateEmailWriterFragment!=null){
			if(authenticateEmailWriterFragment.m_progressDialog!=null && authenticateEmailWriterFragment.m_progressDialog.isShowing()){
				authenticateEmailWriterFragment.m_progressDialog.dismiss();
				authenticateEmailWriterFragment.m_progressDialog = null;
			}
			FragmentTransaction frTran=	fm.beginTransaction().remove(authenticateEmailWriterFragment);
			frTran.commitAllowingStateLoss();
			
		}
		TelnobexApp app = (TelnobexApp)getApplicationContext();
		// fnReset is called on TelnobexApp after any failed login.
		app.fnReset();
	}
	/**
	 * Called when the AD login fails; it closes and removes the "ADTask" fragment and restarts
	 * fingerprint listening.
	 */
	@Override
	public void onErrorOccuredAD(String strResult) {		
		FragmentManager fm = getFragmentManager();
		ADLoginFragment authenticateEmailWriterFragment = (ADLoginFragment) fm.findFragmentByTag("ADTask");
		
		 
		if (fingerPrintMethods == null) {
			fingerPrintMethods = new FingerPrintMethods();
		}
		isFingerPrintScanner();
		if (authenticateEmailWriterFragment!=null){
			if(authenticateEmailWriterFragment.m_progressDialog!=null && authenticateEmailWriterFragment.m_progressDialog.isShowing()){
				authenticateEmailWriterFragment.m_progressDialog.dismiss();
				authenticateEmailWriterFragment.m_progressDialog = null;
			}
			FragmentTransaction frTran=	fm.beginTransaction().remove(authenticateEmailWriterFragment);
			frTran.commitAllowingStateLoss();
			
		}		
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error result: " + strResult);
		// This exact server text, in any letter case, runs the mode lookup again for the current
		// email instead of showing an error; onNewLoginSuccess then applies whatever mode comes
		// back.
		if(strResult.equalsIgnoreCase("LDAP not configured in the hybrid appliance"))
		{
			NewLoginFragment objFragment = (NewLoginFragment) fm
					.findFragmentByTag("newLogintask");
			// The lookup is not started again while a "newLogintask" fragment is still attached.
			if (objFragment == null) 
			{
				String email = this.mAutoCompleteEmailID.getText().toString();
				objFragment =new NewLoginFragment(email, mContext);
				FragmentTransaction frTran=		fm.beginTransaction().add(objFragment, "newLogintask");
				frTran.commitAllowingStateLoss();
				// To hide keyboard if shown
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}
		else{
			TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
			textViewMessage.setVisibility(View.VISIBLE);
			textViewMessage.setText(strResult);
			mEditTextPassword.setText("");
			TelnobexApp app = (TelnobexApp)getApplicationContext();
			app.fnReset();
			
		}
	}
	private void showBlockMessage(){
		// Shown when KSecure.bAllowAccessMobileDevices is false after a login went through;
		// fnReset is called on TelnobexApp, and the dialog's OK button only closes it.
		app.fnReset();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.lbl_dBlockMobileAccessTitle))
		.setMessage(getString(R.string.lbl_dBlockMobileAccessMessage))
		.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.setIcon(R.drawable.ic_launcher)
		.setCancelable(false)
		.show();
	}
	/**
	 * AD login succeeded: if mobile access is allowed, saves or clears the fingerprint
	 * credentials, removes the lookup and mode fragments, remembers the user id, and starts the
	 * final "task" login.
	 */
	@Override
	public void onSuccessAD(String username, String strResult) {
		app = (TelnobexApp) getApplicationContext();
		if(KSecure.bAllowAccessMobileDevices){
		/*Setting editor*/
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// Credentials go into the per-account file set by setUIForADLogin, and only from
				// API level M on, where fingerprint login exists.
				sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				KSecure telnobex = new KSecure(mContext);
				String strEncryptPassword = "";
				if (mPassword != "" && mPassword != null)
				{
					// AESEncrypt followed by org.kobjects Base64 encoding; isFingerPrintScanner
					// and onAuthenticationSucceeded reverse this with the amazonaws Base64
					// decoder.
					strEncryptPassword = new String(org.kobjects.base64.Base64.encode(telnobex.AESEncrypt(mPassword.getBytes(), "AES_KEY_16_CHARS")));
				}
				String strEncryptEmailid = "";
				if (username != null && username != "")
				{
					strEncryptEmailid = new String(org.kobjects.base64.Base64.encode(telnobex.AESEncrypt(username.getBytes(), "AES_KEY_16_CHARS")));
				}
	
				// Toggle on saves the encrypted user name and password for fingerprint login;
				// toggle off stores empty strings, which turns fingerprint login off for this
				// account.
				if (objToggle.isChecked())
				{
					editor.putBoolean("toggle", true);
					editor.putString("userid", strEncryptEmailid);
					editor.putString("pwd", strEncryptPassword);
					editor.commit();
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+":Remembered the credentials for fingerprint");
				}
				else
				{
					editor.putBoolean("toggle", false);
					editor.putString("userid", "");
					editor.putString("pwd", "");
					editor.commit();
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": cleared the credentials for fingerprint");
					
				}
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Login successful");
				
				// "lastlogin" is written in both branches; isFingerPrintScanner offers fingerprint
				// login only when it matches the saved "userid".
				editor.putString("lastlogin", strEncryptEmailid);
				editor.commit();
				
			}
			else
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Not a marshmallow phone. so cannot remember anything for fingerprint");	
			}
			FragmentManager fm = getFragmentManager();
			NewLoginFragment NewLoginFragment = (NewLoginFragment) fm
					.findFragmentByTag("newLogintask");
			ADLoginFragment ADLoginFragment =(ADLoginFragment) fm
					.findFragmentByTag("ADTask");
			OKTALoginFragment OKTALoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
				
			if(OKTALoginFragment!=null){
				FragmentTransaction frTran=	fm.beginTransaction().remove(OKTALoginFragment);
				frTran.commitAllowingStateLoss();
			}
			if(ADLoginFragment!=null){
				FragmentTransaction frTran=	fm.beginTransaction().remove(ADLoginFragment);
				frTran.commitAllowingStateLoss();
			}
			
			if(NewLoginFragment!=null){
				FragmentTransaction frTran=	fm.beginTransaction().remove(NewLoginFragment);
				frTran.commitAllowingStateLoss();
				
			}
		
	AuthinticationEmailWriterFragment authenticateEmailWriterFragment			
					= (AuthinticationEmailWriterFragment) fm
					.findFragmentByTag("task");
			// The AD user name goes into the "auth" file, so onCreate can fill in the user name
			// field on the next launch.
			sharedPreferences=getSharedPreferences("auth",MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("authUserId", username);
			editor.commit();
			
			if (authenticateEmailWriterFragment == null) 
			{
				// strResult from the AD login is passed as the second constructor argument; this
				// fragment's outcome comes back to onSuccess or onErrorOccured.
				authenticateEmailWriterFragment = new AuthinticationEmailWriterFragment(mEmail,strResult);
				FragmentTransaction frTran=		fm.beginTransaction().add(authenticateEmailWriterFragment, "task");
				frTran.commitAllowingStateLoss();
				// To hide keyboard if shown
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}
		else{
			showBlockMessage();
		}
	}

	/**
	 * Called when the OKTA login fails; it closes and removes the "OKTATask" fragment and restarts
	 * fingerprint listening.
	 */
	@Override
	public void onErrorOccuredOKTA(String strResult) {
		FragmentManager fm = getFragmentManager();
		OKTALoginFragment authenticateEmailWriterFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
				 
		if (fingerPrintMethods == null) {
			fingerPrintMethods = new FingerPrintMethods();
		}
		isFingerPrintScanner();
		if (authenticateEmailWriterFragment!=null){
			if(authenticateEmailWriterFragment.m_progressDialog!=null && authenticateEmailWriterFragment.m_progressDialog.isShowing()){
				authenticateEmailWriterFragment.m_progressDialog.dismiss();
				authenticateEmailWriterFragment.m_progressDialog = null;
			}
			FragmentTransaction frTran=	fm.beginTransaction().remove(authenticateEmailWriterFragment);
			frTran.commitAllowingStateLoss();
			
		}
		// The password is cleared in both branches, unlike the AD handler, which keeps it when the
		// lookup runs again.
		mEditTextPassword.setText("");	
		// This exact server text, in any letter case, runs the mode lookup again for the current
		// email instead of showing an error.
		if(strResult.equalsIgnoreCase("Okta not configured in the hybrid appliance"))
		{
			NewLoginFragment objFragment = (NewLoginFragment) fm
					.findFragmentByTag("newLogintask");
			if (objFragment == null) 
			{
				String email = this.mAutoCompleteEmailID.getText().toString();
				objFragment =new NewLoginFragment(email, mContext);
				FragmentTransaction frTran=		fm.beginTransaction().add(objFragment, "newLogintask");
				frTran.commitAllowingStateLoss();
				// To hide keyboard if shown
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}
		else{
			TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
			textViewMessage.setVisibility(View.VISIBLE);
			textViewMessage.setText(strResult);
			TelnobexApp app = (TelnobexApp)getApplicationContext();
			app.fnReset();			
		}

	}

	@Override
	public void onSuccessOKTA(String username, String strResult) {
		// Follows the same steps as onSuccessAD, but the remembered user name comes from the
		// trimmed user name field, and every removed fragment has its progress dialog closed
		// first.
		if(KSecure.bAllowAccessMobileDevices){
		/*Setting editor*/
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				KSecure telnobex = new KSecure(mContext);
				String strEncryptPassword = "";
				if (mPassword != "" && mPassword != null)
				{
					strEncryptPassword = new String(org.kobjects.base64.Base64.encode(telnobex.AESEncrypt(mPassword.getBytes(), "AES_KEY_16_CHARS")));
				}
				String strEncryptEmailid = "";
				if (username != null && username != "")
				{
					strEncryptEmailid = new String(org.kobjects.base64.Base64.encode(telnobex.AESEncrypt(username.getBytes(), "AES_KEY_16_CHARS")));
				}
	
				if (objToggle.isChecked())
				{
					editor.putBoolean("toggle", true);
					editor.putString("userid", strEncryptEmailid);
					editor.putString("pwd", strEncryptPassword);
					editor.commit();
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+":Remembered the credentials for fingerprint");
				}
				else
				{
					editor.putBoolean("toggle", false);
					editor.putString("userid", "");
					editor.putString("pwd", "");
					editor.commit();
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": cleared the credentials for fingerprint");
					
				}
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Login successful");
				
				editor.putString("lastlogin", strEncryptEmailid);
				editor.commit();
			}
			else
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Not a marshmallow phone. so cannot remember anything for fingerprint");	
			}
			
			// Keeps the typed user name in the "auth" file so it is filled in again next time the
			// OKTA form is shown.
			sharedPreferences=getSharedPreferences("auth",MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("authUserId", mAutoCompleteTextView.getText().toString().trim());
			editor.commit();
			
			FragmentManager fm = getFragmentManager();
			NewLoginFragment NewLoginFragment = (NewLoginFragment) fm
					.findFragmentByTag("newLogintask");
			ADLoginFragment ADLoginFragment =(ADLoginFragment) fm
					.findFragmentByTag("ADTask");
			OKTALoginFragment OKTALoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");			
			// Removes the lookup and both mode fragments so a later attempt is not blocked by a
			// leftover tag; exceptions here are caught so the final login below still runs.
			try{
				if(OKTALoginFragment!=null){
					if(OKTALoginFragment.m_progressDialog!=null && OKTALoginFragment.m_progressDialog.isShowing()){
						OKTALoginFragment.m_progressDialog.dismiss();
						OKTALoginFragment.m_progressDialog = null;
					}
					FragmentTransaction frTran=	fm.beginTransaction().remove(OKTALoginFragment);
					frTran.commitAllowingStateLoss();
				}
				if(ADLoginFragment!=null){
					if(ADLoginFragment.m_progressDialog!=null && ADLoginFragment.m_progressDialog.isShowing()){
						ADLoginFragment.m_progressDialog.dismiss();
						ADLoginFragment.m_progressDialog = null;
					}
					FragmentTransaction frTran=	fm.beginTransaction().remove(ADLoginFragment);
					frTran.commitAllowingStateLoss();
				}
				if(NewLoginFragment!=null){
					if(NewLoginFragment.m_progressDialog!=null && NewLoginFragment.m_progressDialog.isShowing()){
						NewLoginFragment.m_progressDialog.dismiss();
						NewLoginFragment.m_progressDialog = null;
					}
					FragmentTransaction frTran=	fm.beginTransaction().remove(NewLoginFragment);
					frTran.commitAllowingStateLoss();
					
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			try{
			AuthinticationEmailWriterFragment authenticateEmailWriterFragment			
					= (AuthinticationEmailWriterFragment) fm
							.findFragmentByTag("task");
				// An attached "task" fragment is removed; a new one is added only when none was
				// found, so in that case the final login is not started in this call.
				if(authenticateEmailWriterFragment!=null){
					FragmentTransaction frTran=	fm.beginTransaction().remove(authenticateEmailWriterFragment);
					frTran.commitAllowingStateLoss();
				}		
				if (authenticateEmailWriterFragment == null) 
				{
					authenticateEmailWriterFragment = new AuthinticationEmailWriterFragment(mEmail,strResult);
					FragmentTransaction frTran=		fm.beginTransaction().add(authenticateEmailWriterFragment, "task");
					frTran.commitAllowingStateLoss();
					// To hide keyboard if shown
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				}
			}
	    catch(Exception e){
		    e.printStackTrace();
	    }
		
		}
		else{
			showBlockMessage();
		}

	}


	/**
	 * Last step of every successful login: it removes the "task" fragment, saves or clears
	 * fingerprint credentials, stores the last login id in the database, and opens the screen
	 * chosen by m_nMode_type.
	 */
	@Override
	public void onSuccess(String strResult) {
		
		// The same mobile-access check as the AD and OKTA callbacks; when it fails, only the block
		// dialog appears and the user stays on this screen.
		if(KSecure.bAllowAccessMobileDevices){
			try
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Success result: " + strResult);
				FragmentManager fm = getFragmentManager();
				AuthinticationEmailWriterFragment authenticateEmailWriterFragment = (AuthinticationEmailWriterFragment) fm
						.findFragmentByTag("task");		
				
				if(authenticateEmailWriterFragment!=null){
					FragmentTransaction frTran=	fm.beginTransaction().remove(authenticateEmailWriterFragment);
					frTran.commitAllowingStateLoss();
				}
		
				/*	changes for successful login	 */
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
		
						// Writes to the per-account file chosen by the current setUIFor* call,
						// with the same encryption as onSuccessAD.
						sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						
						KSecure telnobex = new KSecure(mContext);
						
						String strEncryptPassword = "";
						if (mPassword != "" && mPassword != null)
						{
							strEncryptPassword = new String(org.kobjects.base64.Base64.encode(telnobex.AESEncrypt(mPassword.getBytes(), "AES_KEY_16_CHARS")));
						}
			
						String strEncryptEmailid = "";
						// The user name is read from the field, not from mUserName; in Telnobex
						// mode this field holds the email.
						String username = mAutoCompleteTextView.getText().toString().trim();
						if (username != null && username != "")
						{
							strEncryptEmailid = new String(org.kobjects.base64.Base64.encode(telnobex.AESEncrypt(username.getBytes(), "AES_KEY_16_CHARS")));
						}
			
						if (objToggle.isChecked())
						{
							editor.putBoolean("toggle", true);
							editor.putString("userid", strEncryptEmailid);
							editor.putString("pwd", strEncryptPassword);
							editor.commit();
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+":Remembered the credentials for fingerprint");
						}
						else
						{
							editor.putBoolean("toggle", false);
							editor.putString("userid", "");
							editor.putString("pwd", "");
							editor.commit();
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": cleared the credentials for fingerprint");
						}
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Login successful");
						// Written in both toggle branches; an empty user name stores an empty
						// value here.
						editor.putString("lastlogin", strEncryptEmailid);
						editor.commit();
					}
					else
					{
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Not a marshmallow phone. so cannot remember anything for fingerprint");	
					}		
					//setting last login.
					TelnobexApp app = (TelnobexApp)getApplicationContext();
					// Saves app.mLastLoginId to the database; onCreate reads it back from there
					// when the in-memory id is empty.
					TelnobexDataSource objData = new TelnobexDataSource(AuthenticationMailwriter.this);
					objData.open();
					objData.setLastLoggedInUserId(app.mLastLoginId);
					objData.close();
					
					// For example, a launch intent with ShowEmailWriter set to 3 opens
					// ListViewGssIdentitySelection and closes the login screen.
					switch (m_nMode_type)
					{
						case 2:
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Selected to compose a new Telnobex email");
						// The email writer is started for a result, but finish() follows right
						// after.
						Intent intent = new Intent(AuthenticationMailwriter.this, EmailWriter.class);
						startActivityForResult(intent, SEND_EMAIL);		
						finish();
						break;					
						case 3:
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Selected to view identities for GSS");
						Intent intentIdentitySelection = new Intent(AuthenticationMailwriter.this,
								ListViewGssIdentitySelection.class);
						startActivity(intentIdentitySelection);						
						finish();
						break;						
						// Mode 4 only closes the login screen and returns to the caller.
						case 4:
						finish();
						break;					
						default:
						Intent intent1 = new Intent(this, Telnobex.class);
						intent1.putExtra("ShowEmailWriter", 0);
						// NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
						// the main screen does not come back to the login screen.
						intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent1);						
						finish();
						break;
					}
			}			
			catch(Exception e){
				// Any exception during these steps closes the login screen instead of leaving the
				// user on a half-finished login.
				e.printStackTrace();				
				finish();
				
			}
		}
		else{
			showBlockMessage();
		}
		
			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When the email writer returns RESULT_OK, the login screen closes too.
		if (requestCode == SEND_EMAIL) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		}
	}

	
		
	/**
	 * Inner class, so its callbacks work directly on the activity's views, timer and fingerprint
	 * helper.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	class FingerprintHandler extends FingerprintManager.AuthenticationCallback
	{

		private CancellationSignal cancellationSignal;
		private Context appContext;

		public FingerprintHandler(Context context)
		{
			appContext = context;
		}

		/**
		 * Gives access to the signal made in the last startAuth call.
		 */
		public CancellationSignal getCancellationSignal()
		{
			return cancellationSignal;
		}

		public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject)
		{
			// Each call makes a new CancellationSignal for the new listening session.
			cancellationSignal = new CancellationSignal();

			// Without USE_FINGERPRINT it returns without listening and without any message.
			if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) { return; }

			// A null handler makes the callbacks run on the main looper, so they can change views
			// directly.
			manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
		}

		@Override
		public void onAuthenticationError(int errMsgId, final CharSequence errString)
		{
			if (mAlertDialog != null && mAlertDialog.isShowing() && m_objDialog != null && m_objDialog.isShowing())
			{
				m_objDialog.dismiss();
			}
			// Too many attempts: show the error and retry after 30 seconds
			if (errMsgId == 7)
			{
				
				// Runs for 30000 ms with a tick every 1000 ms, about 30 ticks, each writing the
				// error text in red; when it ends, listening starts again with a new helper.
				timertick = new CountDownTimer(30000, 1000)
				{

					@Override
					public void onTick(long millisUntilFinished)
					{
						try
						{
							
							textViewFingerPrint.clearAnimation();
							// The framework's error text is wrapped in a red font tag and shown in
							// place of the pulsing hint.
							textViewFingerPrint.setText(Html.fromHtml("<font color=\"#ff0000\">" + errString + "</font>"));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}

					@Override
					public void onFinish()
					{
						try
						{
							if(timertick !=null){
								timertick.cancel();
							}
							// A new FingerPrintMethods is built before the check, because the old
							// cipher's authentication ended with the error.
							fingerPrintMethods = new FingerPrintMethods();
							isFingerPrintScanner();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
				}.start();
			}
			else if (errMsgId == 9)
			{
				// Error 9 cancels any running countdown and only shows the red error text; no
				// restart is scheduled.
				if(timertick !=null)
				{
					timertick.cancel();
					timertick = null;
				}	
				
				//will only show the finger print text
				
				textViewFingerPrint.clearAnimation();
				textViewFingerPrint.setText(Html.fromHtml("<font color=\"#ff0000\">" + errString + "</font>"));
			}
		}

		/**
		 * Help messages are ignored.
		 */
		@Override
		public void onAuthenticationHelp(int helpMsgId, final CharSequence helpString)
		{
		}

		/**
		 * A finger that was read but not recognised: toast, a 100 ms vibration, and a fresh
		 * listening session with a new helper.
		 */
		@Override
		public void onAuthenticationFailed()
		{
			Toast.makeText(getApplicationContext(), "Authentication failed, Please try again", Toast.LENGTH_LONG).show();
			// Vibrate
			vibrator.vibrate(100);
			fingerPrintMethods = new FingerPrintMethods();
			isFingerPrintScanner();
		}

		/**
		 * Sensor accepted the finger: the saved credentials are decrypted and entered in the form,
		 * and the form is submitted through the normal sign-in path.
		 */
		@Override
		public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
		{
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": fingerprint authentication succeeded");
			// Reads the per-account file of the currently shown mode.
			sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, MODE_PRIVATE);
			boolean bToggle = sharedPreferences.getBoolean("toggle", false);
			String strEncrypteduid = sharedPreferences.getString("userid", "");
			String strEncryptedpwd = sharedPreferences.getString("pwd", "");
			KSecure telnobex = new KSecure(AuthenticationMailwriter.mContext);
			String struid = new String(telnobex.AESDecrypt(Base64.decode(strEncrypteduid), "AES_KEY_16_CHARS"));
			String strpwd = new String(telnobex.AESDecrypt(Base64.decode(strEncryptedpwd), "AES_KEY_16_CHARS"));
			// Both values blank after trimming means fingerprint login was never set up for this
			// account; the user gets a toast and listening starts again.
			if (struid.trim().length() == 0 && strpwd.trim().length() == 0)
			{
				//Message will be only shown if does not have fingerprint settings.
				textViewFingerPrint.clearAnimation();
				textViewFingerPrint.setText(null);
				textViewFingerPrint.setVisibility(View.GONE);
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": fingerprint not yet configured with telnobex, can't login using fingerprint");
				Toast.makeText(getApplicationContext(),"Fingerprint not yet configured with "+mAutoCompleteEmailID.getText().toString(),Toast.LENGTH_SHORT).show();
				vibrator.vibrate(100);
				if (fingerPrintMethods == null) {
					fingerPrintMethods = new FingerPrintMethods();
				}
				isFingerPrintScanner();
			}		 
			else
			{
				
				if (mAlertDialog != null)
				{
					mAlertDialog.dismiss();
				}
				// Fills in the saved user id; in Telnobex mode attemptLogin then needs it to equal
				// the email field.
				mAutoCompleteTextView.setText(struid);
				
				//Enter the password and click on login button.. 
				mEditTextPassword.setText(strpwd);			
				// Simulates a tap on sign-in, which runs attemptLogin with the filled-in
				// credentials, so the usual checks and mode fragments apply.
				findViewById(R.id.imageButtonSignIn).performClick();
			}
			
		}
	}
	/**
	 * Opens sign-up and closes the login screen.
	 */
	public void onRegisterNew(View view) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Selected to register new to Telnobex");
		Intent intentRegistration = new Intent(this, SignUpEmailIdActivity.class);
		startActivity(intentRegistration);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The connectivity snackbar is dismissed before the exit dialog appears; choosing No shows
		// it again if there is still no connection.
		if (snackbar != null)
		{
			snackbar.dismiss();
		}
		new AlertDialog.Builder(this).setTitle("Exit").setMessage("Are you sure you want to exit?")
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// On exit, TelnobexApp is reset, and on Lollipop or later the task is finished and
				// removed from recents.
				TelnobexApp app = (TelnobexApp)getApplicationContext();
				app.fnReset();
				try {
					if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP )
					{
						finishAndRemoveTask();
					}
					else{
						finishAffinity();
						// Below Lollipop, the task's activities are finished and the process is
						// then ended.
						System.exit(0);
					}
				} catch (Exception e) {
					System.exit(0);
					e.printStackTrace();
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
	}
	/*
	 * Method is executed when about menu option is invoked
	 */
	public void onClickAbout(View view) {

		// Opens the About screen on top; the login screen stays open.
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Clicked About");
		Intent intent = new Intent(this, About.class);
		startActivity(intent);

	}
	/**
	 * Sets dialog layout size by keeping its height and width to required
	 * 
	 * @param thisDialog
	 */
	public static void doKeepDialog(Dialog thisDialog) {
		// Copies the dialog window's current attributes and changes only the size: full width,
		// height that fits the content. It is called after show() in showErrorDialog.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(thisDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		thisDialog.getWindow().setAttributes(lp);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {

		switch (requestCode)
		{
			// Results come in the order they were requested: index 0 is storage and index 1 is
			// contacts.
			case REQUEST_CODE_FOR_BOTH_PERMISSIONS:

				// The contacts result is looked at only after storage was granted; a storage
				// denial shows just the storage dialog.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					fnRunStoragePermissionCode();

					if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
					{
						fnSetupContactAdapter();
					}
					else
					{
						showErrorDialog(PermissionErrorType.WarningContacts);
					}

				}
				else
				{// Permission denied.
					// Its dismiss listener closes the login screen.
					showErrorDialog(PermissionErrorType.ErrorStorage);
				}
				break;
			// Contacts denied only shows a warning; the user name field just has no suggestions.
			case REQUEST_CODE_FOR_CONTACTS_PERMISSIONS:

				// For contacts
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					fnSetupContactAdapter();

				}
				else
				{
					showErrorDialog(PermissionErrorType.WarningContacts);
				}
				break;
			// Storage denied shows the dialog that closes the screen when dismissed.
			case REQUEST_CODE_FOR_STORAGE_PERMISSIONS:

				// For storage
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{

					fnRunStoragePermissionCode();

				}
				else
				{
					showErrorDialog(PermissionErrorType.ErrorStorage);
				}

				break;

		}

	}

	/**
	 * Method is called when storage permission is obtained from Android
	 */
	private void fnRunStoragePermissionCode() {
		// Delete TelnobexLogFiles if present
		File InputFolder1 = new File(Environment.getExternalStorageDirectory() + "/TelnobexLogFiles");
		// Deletes each entry directly inside TelnobexLogFiles and then the folder; File.delete
		// does not remove a non-empty folder, so any entry that is left keeps the folder in place.
		if(InputFolder1.exists() && InputFolder1.isDirectory()){
			String[] children = InputFolder1.list();
			for (String str : children) {
				new File(InputFolder1, str).delete();
			}
			InputFolder1.delete();
		}
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Starting upload service to check saved GSS files if any");
		// Started every time storage access is confirmed, in onCreate or after the permission is
		// granted.
		Intent intent = new Intent(this, LoadSavedGSSFilesService.class);
		startService(intent);
	}

	/**
	 * Sets the contacts adapter for auto completion of the user name field
	 */
	private void fnSetupContactAdapter() {
		// Suggestions come from app.mListEmailContacts; a threshold of 1 shows them from the first
		// typed character.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(AuthenticationMailwriter.this,
				android.R.layout.simple_dropdown_item_1line, app.mListEmailContacts);
		mAutoCompleteTextView.setAdapter(adapter);
		mAutoCompleteTextView.setThreshold(1);

	}

	/**
	 * Shows a permission error or warning dialog with a link to the app settings
	 * 
	 * @param errorType
	 *            - for various warning and error types
	 */
	private void showErrorDialog(PermissionErrorType errorType) {
		// Builds the permission dialog from a layout; only the storage case blocks outside taps
		// and closes the activity on dismiss.
		final Dialog dialog = new Dialog(AuthenticationMailwriter.this);
		dialog.setContentView(R.layout.layout_permission_denial_error);
		TextView textViewContent = (TextView) dialog.findViewById(R.id.text_permission);
		switch (errorType)
		{
			case ErrorStorage:
				// Outside taps are blocked, but the dialog can still be dismissed in other ways,
				// and any dismissal closes the activity.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});

				dialog.setTitle("Permission required");
				textViewContent.setText(getResources().getString(R.string.error_no_storage_perm));
				break;
			case WarningContacts:
				dialog.setTitle("Warning");
				textViewContent.setText(getResources().getString(R.string.error_no_contacts_perm));
				break;
		}
		dialog.show();
		// Resizing has to follow show(), once the dialog's window is set up.
		AuthenticationMailwriter.doKeepDialog(dialog);
		dialog.findViewById(R.id.button_settings).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			dialog.dismiss();
			// The settings button closes the dialog and opens this app's details page in system
			// settings, where the user can grant permissions.
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getPackageName(), null);
			intent.setData(uri);
			startActivity(intent);
			}
		});

	}
	
	
	/**
	 * Opens TwoStepActivity; its button is shown only in Telnobex mode.
	 */
	public void fnShowTwoStepPage(View view){
		
		Intent intent = new Intent(this, TwoStepActivity.class);
		startActivity(intent);
		
	}

	/**
	 * The mode lookup from onNext failed: unlocks the email step again and undoes the loading
	 * animation that onNext started.
	 */
	@Override
	public void onNewLoginErrorOccured(String strResult) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error result: " + strResult);
		
		TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
		textViewMessage.setVisibility(View.VISIBLE);
		textViewMessage.setText(strResult);
		mAutoCompleteEmailID.setEnabled(true);
		((Button) findViewById(R.id.nextButton)).setEnabled(true);
		((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
		ThreeDotsLoader loaderButton = (ThreeDotsLoader) findViewById(R.id.process);
		loaderButton.stopLoading();
		loaderButton.setVisibility(View.GONE);
		mEditTextPassword.setText("");
		// No account is selected any more, so the fingerprint file name is cleared.
		sharedPreferences_FINGERPRINT = "";
		FragmentManager fm = getFragmentManager();
		NewLoginFragment authenticateEmailWriterFragment = (NewLoginFragment) fm
				.findFragmentByTag("newLogintask");

		// The lookup fragment is removed so the next onNext starts cleanly.
		if (authenticateEmailWriterFragment!=null){
			
			FragmentTransaction frTran=	fm.beginTransaction().remove(authenticateEmailWriterFragment);
			frTran.commitAllowingStateLoss();
			
		}
		TelnobexApp app = (TelnobexApp)getApplicationContext();
		app.fnReset();
		((LinearLayout) findViewById(R.id.signupview)).animate()
		 .alpha(1f);
		((LinearLayout) findViewById(R.id.bottomLayout)).animate()
		 .translationY(0f);		
		
		
	}

	/**
	 * The mode lookup succeeded: shows the form for the returned mode and stores the mode in the
	 * "auth" file.
	 */
	@Override
	public void onNewLoginSuccess(int nResult,String emailid) {
		((Button) findViewById(R.id.nextButton)).setEnabled(true);
		((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
		ThreeDotsLoader loaderButton = (ThreeDotsLoader) findViewById(R.id.process);
		loaderButton.stopLoading();
		loaderButton.setVisibility(View.GONE);
		// Resets the form first, which also clears the fingerprint file name; the setUIFor* call
		// below sets it again for the account.
		HideOtherUIComponent();	
		mButtonChange.setVisibility(View.VISIBLE);
		mAutoCompleteEmailID.setEnabled(false);
		mAutoCompleteEmailID.setBackgroundResource(0);
		mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email_disabled, 0, 0, 0);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		int marginLetfRight = convertPixelsToDp(20,AuthenticationMailwriter.this);
		int marginTopBottom = convertPixelsToDp(5,AuthenticationMailwriter.this);
		params.setMargins(marginLetfRight,marginTopBottom,marginLetfRight,marginTopBottom);  
		params.weight=(float) 0.8;
		LinearLayout myll=(LinearLayout) findViewById(R.id.startLayout);
		int padding = convertPixelsToDp(0,AuthenticationMailwriter.this);
	
		// Removes every login and lookup fragment so leftover tags do not block later attempts.
		try{
			FragmentManager fm = getFragmentManager();
			NewLoginFragment authenticateEmailWriterFragment = (NewLoginFragment) fm
					.findFragmentByTag("newLogintask");
			ADLoginFragment ADLoginFragment = (ADLoginFragment) fm
					.findFragmentByTag("ADTask");
			OKTALoginFragment OKTALoginFragment = (OKTALoginFragment) fm.findFragmentByTag("OKTATask");
			if(OKTALoginFragment!=null){
				FragmentTransaction frTran=	fm.beginTransaction().remove(OKTALoginFragment);
				frTran.commitAllowingStateLoss();
			}
			if(ADLoginFragment!=null){
				FragmentTransaction frTran=	fm.beginTransaction().remove(ADLoginFragment);
				frTran.commitAllowingStateLoss();
			}
			
			if (authenticateEmailWriterFragment!=null){
				
				FragmentTransaction frTran=	fm.beginTransaction().remove(authenticateEmailWriterFragment);
				frTran.commitAllowingStateLoss();
				
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		String mUserId="";
		// Existing keys are removed first, so an unknown result leaves no mode stored once the
		// commit below runs.
		sharedPreferences=getSharedPreferences("auth",MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("authmode");
		editor.remove("authid");
		editor.remove("authUserId");
		switch(nResult){
		case 0:
			setUIForTelnobexLogin(emailid,emailid);
			editor.putInt("authmode", -1);
			editor.putString("authid", emailid);	
			break;
		// The user id is still empty here, so the AD form opens with an empty user name and focus
		// there.
		case 1:
			setUIForADLogin(mUserId,emailid);
			editor.putInt("authmode", 1);
			editor.putString("authid", emailid);
			editor.putString("authUserId", mUserId);		
			break;
		case 2:
			setUIForOctaLogin(mUserId,emailid);
			editor.putInt("authmode", 2);
			editor.putString("authid", emailid);
			editor.putString("authUserId", mUserId);
			break;
		// An unknown result shows an error, removes the lookup fragment and resets TelnobexApp; no
		// mode is stored.
		default:
			TextView textViewMessage = (TextView) findViewById(R.id.textViewMessage);
			textViewMessage.setVisibility(View.VISIBLE);
			textViewMessage.setText("Unable to get the email authentication mode");
			mEditTextPassword.setText("");
			FragmentManager fm = getFragmentManager();
			NewLoginFragment authenticateEmailWriterFragment = (NewLoginFragment) fm
					.findFragmentByTag("newLogintask");

			if (authenticateEmailWriterFragment!=null){
				
				FragmentTransaction frTran=	fm.beginTransaction().remove(authenticateEmailWriterFragment);
				frTran.commitAllowingStateLoss();
				
			}
			TelnobexApp app = (TelnobexApp)getApplicationContext();
			app.fnReset();
			break;
		}	
		// One commit saves the removals and the new values together.
		editor.commit();
		mButtonNext.setVisibility(View.GONE);
		// The pulsing hint appears if the account's saved toggle, just loaded by setUIFor*, is on
		// and fingerprints work.
		if(objToggle.isChecked() && this.isFingerprintSupports){
			textViewFingerPrint.setVisibility(View.VISIBLE);
			textViewFingerPrint.setAnimation(anim);	
		}
		((LinearLayout) findViewById(R.id.signupview)).animate()
		 .alpha(1f);
		((LinearLayout) findViewById(R.id.bottomLayout)).animate()
		 .translationY(0f);
	}
	/**
	 * Telnobex password form: the email doubles as the user name, so the user name field stays
	 * hidden and only the password and two-step button show.
	 */
	private void setUIForTelnobexLogin(String userid, String id){
		mButtonNext.setVisibility(View.GONE);		
		mAutoCompleteEmailID.setText(id);	
		
		mAutoCompleteTextView.setText(userid);	
		// Selects this account's fingerprint file and loads its saved toggle state into the
		// switch.
		this.sharedPreferences_FINGERPRINT=id+"_Telnobex";
		sharedPreferences=getSharedPreferences(sharedPreferences_FINGERPRINT,MODE_PRIVATE);
		boolean bToggle = sharedPreferences.getBoolean("toggle", false);
		objToggle.setChecked(bToggle);
		
		// Contact suggestions are attached again each time a mode form is shown.
		fnSetupContactAdapter();	
	 	 ImageView imageViewMainLogo = (ImageView) findViewById(R.id.imagelogo);
		 imageViewMainLogo.setImageResource(R.drawable.logo_horizontal_new);		
		 mButtonChange.setVisibility(View.VISIBLE);
		 mAutoCompleteTextView.setVisibility(View.GONE);
		 mEditTextPassword.setVisibility(View.VISIBLE);
		 findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
		// The two-step button appears only in this mode; HideOtherUIComponent hides it again.
		findViewById(R.id.buttonAuthenticateTwoStepPass).setVisibility(View.VISIBLE);
			// An empty user id puts focus on the user name field; otherwise focus goes to the
			// password.
			if(userid.equals("") || userid == null){
				mAutoCompleteTextView.requestFocus();	
			}
			else{
				mEditTextPassword.requestFocus();	
			}
	}
	/**
	 * AD form: the user name field stays visible, because attemptLogin sends that name with the
	 * email and password.
	 */
	private void setUIForADLogin(String userid,String id){
		mAutoCompleteTextView.setVisibility(View.VISIBLE);
		mAutoCompleteEmailID.setText(id);	
		mAutoCompleteTextView.setText(userid);	
		// AD credentials for fingerprint login go to the file named after the email plus "_AD".
		sharedPreferences_FINGERPRINT = id+"_AD";
		sharedPreferences = getSharedPreferences(sharedPreferences_FINGERPRINT, MODE_PRIVATE);
		boolean bToggle = sharedPreferences.getBoolean("toggle", false);
		objToggle.setChecked(bToggle);
		
		fnSetupContactAdapter();	
	 	ImageView imageViewMainLogo = (ImageView) findViewById(R.id.imagelogo);
	 	imageViewMainLogo.setImageResource(R.drawable.logo_horizontal_new_ad);
	 	mButtonNext.setVisibility(View.GONE);		
	 	mButtonChange.setVisibility(View.VISIBLE);
		mEditTextPassword.setVisibility(View.VISIBLE);
		findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
			if(userid.equals("") || userid == null){
				mAutoCompleteTextView.requestFocus();	
			}
			else{
				mEditTextPassword.requestFocus();	
			}
	}
	/**
	 * OKTA form: the same layout as AD, with an "_OKTA" fingerprint file and the OKTA logo;
	 * exceptions while setting it up are only printed.
	 */
	private void setUIForOctaLogin(String userid,String id){
		try{
			sharedPreferences_FINGERPRINT = id+"_OKTA" ;
			sharedPreferences=getSharedPreferences(sharedPreferences_FINGERPRINT,MODE_PRIVATE);
		
			boolean bToggle = sharedPreferences.getBoolean("toggle", false);
			objToggle.setChecked(bToggle);
			mAutoCompleteTextView.setVisibility(View.VISIBLE);
			mAutoCompleteEmailID.setText(id);	
			
			mAutoCompleteTextView.setText(userid);	
		 	ImageView imageViewMainLogo = (ImageView) findViewById(R.id.imagelogo);
		 	imageViewMainLogo.setImageResource(R.drawable.logo_horizontal_new_okta);
		 	fnSetupContactAdapter();	
		 	mButtonNext.setVisibility(View.GONE);		
		 	mButtonChange.setVisibility(View.VISIBLE);
			mEditTextPassword.setVisibility(View.VISIBLE);
			findViewById(R.id.imageButtonSignIn).setVisibility(View.VISIBLE);
				if(userid.equals("") || userid == null){
					mAutoCompleteTextView.requestFocus();	
				}
				else{
					mEditTextPassword.requestFocus();	
				}			
			}
			catch(Exception e){
				e.printStackTrace();
			}
	}
	/**
	 * Brings the screen back to the email-only step and clears the fingerprint file name; every
	 * step that chooses a mode runs this first.
	 */
	private void HideOtherUIComponent(){
		mAutoCompleteTextView.setVisibility(View.GONE);
		this.sharedPreferences_FINGERPRINT="";
		mButtonChange.setVisibility(View.GONE);
		mButtonNext.setVisibility(View.GONE);
		mEditTextPassword.setVisibility(View.GONE);
		textViewFingerPrint.setVisibility(View.GONE);
		findViewById(R.id.imageButtonSignIn).setVisibility(View.GONE);
		findViewById(R.id.buttonAuthenticateTwoStepPass).setVisibility(View.GONE);
		ImageView imageViewMainLogo = (ImageView) findViewById(R.id.imagelogo);
		// The default logo comes back; the setUIFor* methods change it per mode.
		imageViewMainLogo.setImageResource(R.drawable.logo_horizontal_new);	
		findViewById(R.id.textViewMessage).setVisibility(View.GONE);
	}

	/**
	 * Email step: trims and locks the email, starts the loader and slides the bottom layout away,
	 * checks the email, and then starts the mode lookup.
	 */
	public void onNext(View view){
		mAutoCompleteEmailID.setText(mAutoCompleteEmailID.getText().toString().trim());
		// Locked until the lookup reports back; onNewLoginErrorOccured and a failed check unlock
		// it.
		mAutoCompleteEmailID.setEnabled(false);
		((Button) findViewById(R.id.nextButton)).setEnabled(false);
		TextView txt= (TextView) findViewById(R.id.textViewMessage);
		txt.setText(null);
		((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.signupview)).animate()
		 .alpha(0f);
		 
		((LinearLayout) findViewById(R.id.bottomLayout)).animate()
		 .translationY(view.getHeight());
		final ThreeDotsLoader loaderButton = (ThreeDotsLoader) findViewById(R.id.process);
		loaderButton.setVisibility(View.VISIBLE);
		loaderButton.startLoading();
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Double buzz used when there is no connection, the same pattern as in
		// fnAttemptLoginDialogConfirm.
		long[] pattern = {0, 100, 300, 100};
	
		mAutoCompleteEmailID.setError(null);		
		// Store values at the time of the login attempt.
		String email = mAutoCompleteEmailID.getText().toString();
		
		// For an empty email both checks fail, and the second message replaces the first;
		// "user@example" fails only the second check.
		boolean cancel = false;
		View focusView = null;
		
		// Check for a valid email id.
		if (TextUtils.isEmpty(email) || email.trim().length() == 0) {
			mAutoCompleteEmailID.setError(getString(R.string.error_field_required));
			focusView = mAutoCompleteEmailID;
			cancel = true;
		}	
		if (!isValidEmail(email)) {
			mAutoCompleteEmailID.setError("Please enter valid email id");
			focusView = mAutoCompleteEmailID;
			cancel = true;
			v.vibrate(100);
		}	
		
		// Shows the fingerprint hint or hides it, depending on the current toggle state.
		if(objToggle.isChecked() && this.isFingerprintSupports){
			textViewFingerPrint.setVisibility(View.VISIBLE);
			textViewFingerPrint.setAnimation(anim);	
		}
		else{		
			textViewFingerPrint.clearAnimation();
			textViewFingerPrint.setVisibility(View.GONE);
			
		}
		// A failed check undoes the loading animation and unlocks the email step.
		if (cancel) {
			mAutoCompleteEmailID.setEnabled(true);
			((Button) findViewById(R.id.nextButton)).setEnabled(true);
			((LinearLayout) findViewById(R.id.signupview)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.bottomLayout)).animate()
			 .translationY(0f);
			loaderButton.stopLoading();
			loaderButton.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.signupview)).animate()
			 .alpha(1f);
			
		} 		
		else {			
			if (NetworkConnection.getConnection(AuthenticationMailwriter.this,
					false))
			{
				
				// The previously stored mode is cleared before the lookup, so only
				// onNewLoginSuccess can store a new one.
				sharedPreferences = getSharedPreferences("auth",MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("authmode");
				editor.remove("authid");
		        editor.remove("authUserId");
				editor.commit();	
				String strLoginId = mAutoCompleteEmailID.getText().toString();
				FragmentManager fm = getFragmentManager();
				NewLoginFragment objFragment = (NewLoginFragment) fm.findFragmentByTag("newLogintask");
	
				// A new lookup fragment is always made here, whatever the tag search found; its
				// result comes back to onNewLoginSuccess or onNewLoginErrorOccured.
				objFragment = new NewLoginFragment(strLoginId, mContext);
				FragmentTransaction frTran= fm.beginTransaction().add(objFragment, "newLogintask");
				frTran.commitAllowingStateLoss();
			
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			else
			{
				v.vibrate(pattern, -1);					
			}
		}		
	}
	/**
	 * "Change" button: goes back to the email step so another account can be entered.
	 */
	public void onChange(View view){		
		// HideOtherUIComponent clears the fingerprint file name before the toggle is read again at
		// the end of this method.
		HideOtherUIComponent();
		// Forgets the stored mode, so the next onCreate also starts at the email step.
		sharedPreferences=getSharedPreferences("auth",MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove("authmode");
		editor.remove("authid");
	    editor.remove("authUserId");
	    editor.commit();
		mAutoCompleteEmailID.requestFocus();	
		mButtonChange.setVisibility(View.GONE);
		mButtonNext.setVisibility(View.VISIBLE);
		mButtonNext.setEnabled(true);
		mAutoCompleteEmailID.setEnabled(true);
		textViewFingerPrint.clearAnimation();
		textViewFingerPrint.setVisibility(View.GONE);
		mAutoCompleteEmailID.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, 0, 0);
		LinearLayout myll=(LinearLayout) findViewById(R.id.startLayout);
		myll.setOrientation(LinearLayout.VERTICAL);
		// Gives the email field back its editable background and icon, which the locked state had
		// removed.
		mAutoCompleteEmailID.setBackgroundResource(R.drawable.edittext_style);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		int marginLetfRight = convertPixelsToDp(20,AuthenticationMailwriter.this);
		int marginTopBottom = convertPixelsToDp(5,AuthenticationMailwriter.this);
		params.setMargins(marginLetfRight,marginTopBottom,marginLetfRight,marginTopBottom);
		sharedPreferences=getSharedPreferences(sharedPreferences_FINGERPRINT,MODE_PRIVATE);
		boolean bToggle = sharedPreferences.getBoolean("toggle", false);
		objToggle.setChecked(bToggle);
	}
	/**
	 * Multiplies the value by the screen density and cuts off the fraction; for example, 20 at
	 * density 2.625 gives 52.5, which becomes 52.
	 */
	public static int convertPixelsToDp(float px,Context context){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    int dp = (int) (px * metrics.density);
	    return dp;
	}
	

}
