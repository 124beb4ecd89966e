/*
 * Serves as the process-wide application object and holds the login session state that activities
 * share: the file handler, the logged-in identities, the selected identity and the last-used
 * timestamp. onCreate builds the handler, gathers contact email addresses and registers a Yoti
 * scenario chosen by the handler's service point. fnAuthenticateUserAndLoadIdentities tries a
 * server or local login, picks the current identity, stores credentials and starts
 * ServiceLoadIdentity. fnIsSessionTimeout then compares the idle time with the minutes from
 * fnGetPasswordTimeOut and calls fnReset once that time has passed. The remaining helpers copy and
 * read files, look up notification keys, decode email signatures and show a licence dialog.
 */
package com.telnobex.galaxkeyandroid;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.pojo_Contacts;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.Symm;
import com.yoti.mobile.android.sdk.YotiSDK;
import com.yoti.mobile.android.sdk.exceptions.YotiSDKNotValidScenarioException;
import com.yoti.mobile.android.sdk.model.Scenario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TelnobexApp extends Application {
	
	/**
	 * Prefix for every log line; it is the runtime class name, so a subclass would log under its
	 * own name.
	 */
	String DEBUG_STRING = this.getClass().getName();
	/**
	 * Every assignment in this class sets this to the empty string; the password itself is kept
	 * through SharedPrefManager.
	 */
	public String mLastPasswordUsed = "";
	public String mLoggedInUserName = "";
	public String mLastLoginId = "";
	public static boolean isConnection=true;
	public static Date m_ServerDateTime;
	public static Date m_DeviceLocalTime;
	public String mStrErrorMessage = "";
	public static boolean isAppLaunch;
	public String mTwoFA = "";

	/**
	 * When true, fnReset replaces mObjGxk with a fresh handler; when false, the existing handler
	 * survives the reset.
	 */
	public static boolean isClearmObjGxk=true;
	
	public KIdentity mCurrentSelectedIdentity = null;

	public ArrayList<KIdentity> mListUserLoggedInIdentities = new ArrayList<KIdentity>();
	public GXKFileHandler mObjGxk = null;
	ArrayList<String> mListEmailContacts = new ArrayList<String>();
	/**
	 * Long.MAX_VALUE means no active session. Because now minus Long.MAX_VALUE is a large negative
	 * number, the idle check in fnIsSessionTimeout always passes, and the stored password alone
	 * then decides the result.
	 */
	private long mLastUsedMillis = Long.MAX_VALUE;
	public ArrayList<pojo_Contacts> mListEmailPhoneBook = new ArrayList<>();
	public ArrayList<String> mDuplicatePhoneBook = new ArrayList<>();
	public static Bundle bundle;
	/**
	 * Read by fnCheckIfNotifiedStringExists to build the notification key; it is null until set
	 * elsewhere.
	 */
	public static Uri filePath;
	public static boolean isRevokedORDeleted;
	/**
	 * Set in onCreate, so getAppContext returns null before the application is created.
	 */
	public static Context context;
	public static final int MODE_EMAIL_WRITER = 2;
	public static final int MODE_RELOGIN = 4;
	public static boolean isAuditServiceRunning;
	public final static String broadCastName="YOTIUSER";
	static {
		try {
			System.loadLibrary("chilkatemail");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public void onCreate() {

		super.onCreate();

		context = getApplicationContext();

		boolean isContactAvailable = false;

		// Permission is checked only at startup; without it the contact email list stays empty for
		// the life of the process.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

			isContactAvailable = true;

		}
		
		AnalyticsApplication.initialize(this);
		
		// Google analytics
		AnalyticsApplication.getInstance().getDefaultTracker();
		
		// The handler takes its context from whichever authentication activity has published a
		// static context; both may still be null at process start.
		Context mContext = ActivityAuthentication.mContext;

        if (mContext == null) {
            mContext = ActivityAuthenticationIntentFilter.mContext;
        }

		mObjGxk = new GXKFileHandler(mContext);
		mObjGxk.setAppDataPath(getApplicationInfo().dataDir);
		
		// Each row carries one email address in DATA1, already sorted by getContacts.
		if (isContactAvailable) {
			Cursor cursor11 = getContacts();
            while (cursor11.moveToNext()) {
                String email = cursor11.getString(cursor11.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1));;
                mListEmailContacts.add(email);
            }
         }



		try {
			
			// A separate handler is built only to read the service point; a point containing
			// "gwp1" selects the GWP1 client and scenario ids, otherwise the default ids. Both
			// branches use the same use case id and callback actions.
			if (new GXKFileHandler(ActivityAuthentication.mContext).getServicePoint().contains("gwp1"))
			{
				YotiSDK.addScenario(new Scenario.Builder()
						.setUseCaseId(getResources().getString(R.string.useCaseId))
						.setClientSDKId("YOTI_CLIENT_SDK_ID_GWP1")
						.setScenarioId("YOTI_SCENARIO_ID_GWP1")
						.setCallbackAction("com.test.app.YOTI_CALLBACK")
						.setBackendCallbackAction("com.test.app.BACKEND_CALLBACK")
						.create());
				YotiSDK.enableSDKLogging(true);

			}
			else {

				YotiSDK.addScenario(new Scenario.Builder()
						.setUseCaseId(getResources().getString(R.string.useCaseId))
						.setClientSDKId("YOTI_CLIENT_SDK_ID")
						.setScenarioId("YOTI_SCENARIO_ID")
						.setCallbackAction("com.test.app.YOTI_CALLBACK")
						.setBackendCallbackAction("com.test.app.BACKEND_CALLBACK")
						.create());
				YotiSDK.enableSDKLogging(true);

			}

			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": YOTI API configured");
			
		} catch (YotiSDKNotValidScenarioException e) {
			
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}
		
		
	}

	/**
	 * Ends the session: it optionally rebuilds the handler, clears the stored password and user
	 * name, and sets the last-used time to Long.MAX_VALUE. The next fnIsSessionTimeout therefore
	 * finds an empty password and returns false.
	 */
	public  void fnReset() {

		try {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Resetting all the values of session");
            Context mContext = ActivityAuthentication.mContext;

            if (mContext == null) {
                mContext = ActivityAuthenticationIntentFilter.mContext;
            }
            if(isClearmObjGxk) {
				mObjGxk = null;
				mObjGxk = new GXKFileHandler(mContext);
				mObjGxk.setAppDataPath(getApplicationInfo().dataDir);
			}
			mLastUsedMillis = Long.MAX_VALUE;
			mLastPasswordUsed = "";
			SharedPrefManager.setPassword("");
			mLoggedInUserName = "";
			fnSetLastUsed(Long.MAX_VALUE);
		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}
	}

	public static Context getAppContext()
	{
		return context;
	}
	public void fnSetLastUsed(long millis) {

		mLastUsedMillis = millis;
	}

	
	/**
	 * Returns the session timeout in minutes for the identities whose username matches
	 * mCurrentSelectedIdentity. The smallest non-zero timeout wins, and a zero timeout forces 1;
	 * for example, matches with 15 and 5 give 5. With no match it returns 1 while identities are
	 * reloading and a password is stored, and 0 otherwise.
	 */
	public int fnGetPasswordTimeOut() {

		int nTimeOut = 0;

		try {

			ArrayList<KIdentity> arrIdentities = new ArrayList<KIdentity>();
			
			
			
			arrIdentities = mObjGxk.getIdentities();
			
			if(mObjGxk==null)
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": mObjGxk getting null");
				
			}
			
			boolean bIsIdentitiesRefreshing = false;

			// An empty identity list while ServiceLoadIdentity is running is taken to mean the
			// identities are being reloaded, not missing.
			if (arrIdentities.size() == 0) {
				
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": arrIdentities.size() = "+arrIdentities.size());

				if (this.isServiceRunning(ServiceLoadIdentity.class)) {
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": ServiceLoadIdentity Refreshing Identities");
					bIsIdentitiesRefreshing = true;
				}
			}

			int minTime = Integer.MAX_VALUE;
			boolean isMonitoredIdentityFound = false;
			nTimeOut = 0;

			for (int i = 0; i < arrIdentities.size(); i++) {
				KIdentity mIdentity = (KIdentity) arrIdentities.get(i);

				if (mCurrentSelectedIdentity.getUsername().equalsIgnoreCase(
						mIdentity.getUsername())) {

					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": mCurrentSelectedIdentity.getUsername().equalsIgnoreCase(identity.getUsername() : true");

					// Any non-zero value lower than the current minimum replaces it, and the first
					// match always does because minTime starts at Integer.MAX_VALUE.
					if (mIdentity.getLoginTimeoutOnClients() < minTime && mIdentity.getLoginTimeoutOnClients()!=0) {
						
						minTime = mIdentity.getLoginTimeoutOnClients();
						
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Timeout value from identity : "+minTime);

						isMonitoredIdentityFound = true;
					}

					else if(mIdentity.getLoginTimeoutOnClients()==0)
					{
						minTime =1;
						isMonitoredIdentityFound = true;
						
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Timeout value from identity found 0, setting hardcoded value min = : " + minTime);

					}
					else
					{
						// Reached only when a matching identity's non-zero timeout is not below
						// the current minimum. The -1 is overwritten below whenever an earlier
						// match has set isMonitoredIdentityFound.
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Timeout value hardcoded set hardcoded = -1, because invalid identity timeout value.");

						nTimeOut = -1 ;
					}
				} 
				
				else {
					
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Identity not match with current logged in identity: "+mIdentity.getUsername());

				}
			}

			if (isMonitoredIdentityFound) {

				nTimeOut = minTime;
				
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Valid timeout value found = " + nTimeOut);
			} else {

				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Invalid timeout value found check service is refreshing and key exist.");
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": isIdentitiesRefreshing = " + bIsIdentitiesRefreshing);
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": key = " + SharedPrefManager.getPassword().length());

				// Grants one minute of session while the background service refills identities,
				// provided a password is still stored.
				if (bIsIdentitiesRefreshing
						&& (SharedPrefManager.getPassword().length()) > 0) {
					nTimeOut = 1;

					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Resetting timeout value = "+nTimeOut+", because of service is refreshing.");
				}
				else
				{
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Invalid timeout value = "+nTimeOut);
				}
			}

		} catch (Exception e) {

			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
			
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error occured while fnGetPasswordTimeOut() and nTimeOut = "+nTimeOut);
		}

		// After an exception this returns whatever value nTimeOut had reached, 0 if the failure
		// came early.
		return nTimeOut;
	}

	/*************************************************************
	 * Function for any activity to check the idle time of user
	 * 
	 * @return true if the session is still active
	 *************************************************************/

	public boolean fnIsSessionTimeout() {

		int nTimeOut = 0;
		boolean bStatus = false;

		try {

			nTimeOut = fnGetPasswordTimeOut();

			if (nTimeOut != 0) {

				long milis = System.currentTimeMillis();
				long differenceTimeMillis = milis - mLastUsedMillis;
				// The int minutes are promoted to long by the long literal, so large minute values
				// cannot overflow int.
				long lTimeoutinMillis = nTimeOut * 60000l;

					if (differenceTimeMillis < lTimeoutinMillis) {

						// Get the password from the preference manager
						if (SharedPrefManager.getPassword().length() > 0)
							bStatus = true;
						else
							bStatus = false;

						// Every successful check restarts the idle window from the current time.
						fnSetLastUsed(milis);
						
					} else {
						
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": differenceTimeMillis less than lTimeoutinMillis, Session timeout and reseting refrences.");
						
						fnReset();
					}
			}

			else {

				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Timeout value = "+nTimeOut);
			}

		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
			
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error occured while fnIsSessionTimeout() and timeout = " + bStatus);
		}

		return bStatus;
	}

	/****************************************************************
	 * Authenticate the user credentials and load the identities along with the
	 * Authorization Tokens
	 * 
	 * @param loginId
	 *            The username to login
	 * @param password
	 *            the password to authenticate
	 *****************************************************************/

	public Boolean fnAuthenticateUserAndLoadIdentities(String loginId,
			String password, StringBuilder errorMsg, boolean isDoNotSyncWithServer) {
		
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": in fnAuthenticateUserAndLoadIdentities()");

		Boolean result = true;

		String response = "";
		String strWebServicePoint = "";
		boolean isLoadIdentityService = false;
		try {

			String strCustomEncryptEmail = "";
			
			KSecure mObjKSecure = new KSecure(ActivityAuthentication.mContext);
			
			// The custom encryption email is fetched only with a network connection; when present
			// it overwrites CustomEmail.txt in private app storage.
			if (NetworkConnection.getConnection(this, false)) 
			{
				strCustomEncryptEmail = mObjKSecure.fnGetCustomEncryptionEmail();
			}

			if (strCustomEncryptEmail.length() > 0) {

				try {
					
					FileOutputStream fos = openFileOutput("CustomEmail.txt",
							Context.MODE_PRIVATE);
					fos.write(strCustomEncryptEmail.getBytes());
					fos.close();
					
				} catch (Exception e) {
					
					e.printStackTrace();
					LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
				}
			}

			// Call the web service to authenticate the user
			strWebServicePoint = mObjGxk.getServicePoint();
			
			
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Service pointing to "+strWebServicePoint);
			
			
			// When this call is skipped, response stays empty and the else branch below
			// authenticates locally.
			if (!isDoNotSyncWithServer && NetworkConnection.getConnection(this, false))
				response = mObjGxk.loadSecuredIdentities(loginId,
						strWebServicePoint);

			
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": result is " + response); 


			// Stays -1, which means failure, when the server returns any message other than the
			// unable-to-connect text.
			int nResult = -1;

			// The server returned a message
			if (response != null && response.length() > 0) {
				// The unable-to-connect text triggers a local fallback. A local result of -1 adds
				// the generic failure message and -2 adds the server text; 0 goes on to the
				// success path.
				if (response.equalsIgnoreCase(getString(R.string.unable_to_connect_to_telnobex_server))) {
					// Try to authenticate the user offline
					
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": We try to authenticate user locally");
					
					nResult = mObjGxk.fnAuthenticateLocallyForUsername(
							loginId, password);
					
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Result after local authentication: "+nResult );
					
					if (nResult == -1) {

						errorMsg.append(getString(R.string.authentication_failure_error_msg));
						
					}
					else if(nResult == -2)
					{

						errorMsg.append(response);
					}
				}
				else {

					errorMsg.append(response);
				}
			}

			else {
				
				// See if offline authentication works
				nResult = mObjGxk.fnAuthenticateLocallyForUsername(loginId,
						password);
				
				if (nResult == -1) {
					errorMsg.append(getString(R.string.authentication_failure_error_msg));
				}
			}

			// Login is successful
			if (nResult == 0) {
				
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Login successful");
				
				mLastUsedMillis = System.currentTimeMillis();
				
				try {
					// This runs before the identity is chosen below, so it writes the previously
					// selected identity's private GSS key reference. The file is written only when
					// both the Appliance directory and that identity's email subdirectory already
					// exist.
					if (mCurrentSelectedIdentity != null) {

						File appDir = this.getDir("Appliance",
								Context.MODE_PRIVATE);

						if (appDir.exists()) {
							appDir = new File(appDir,
									mCurrentSelectedIdentity.getEmailId());

							if (appDir.exists()) {
								appDir = new File(appDir, "Gss_Ref.txt");
								FileWriter mFileWriter = new FileWriter(appDir,
										false);
								
								LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Update the gss ref string for appliance if files for this logins are pending");
								
								mFileWriter.write(mCurrentSelectedIdentity
										.getPrivateGssKeyValueRef());
								mFileWriter.close();
							}

						}

					}
					
					else
					{
						
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": IDENTITY NULL");
					}

				} catch (Exception e) {
					e.printStackTrace();
					LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
				}
				mObjGxk.getIdentities();
				isLoadIdentityService = true;

				String strUserNameFromEmail = "";

				// Get the username from the email id
				for (KIdentity identity : mObjGxk.getIdentities()) {
					
					if (identity.getEmailId() != null
							&& (identity.getEmailId()
									.equalsIgnoreCase(loginId) || identity.getUsername().equalsIgnoreCase(
											loginId))) {
						
						strUserNameFromEmail = identity.getUsername();
						mCurrentSelectedIdentity = identity;
						
						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Current identity selected is: " + mCurrentSelectedIdentity);
						
						break;
					}
				}

				// The list is rebuilt from scratch, so identities from an earlier login never
				// remain in it.
				mListUserLoggedInIdentities.clear();

				for (KIdentity identity : mObjGxk.getIdentities()) {
				
					if (identity.getUsername() != null
							&& identity.getUsername().equalsIgnoreCase(
									strUserNameFromEmail))
						mListUserLoggedInIdentities.add(identity);
				}

				if (mListUserLoggedInIdentities.size() > 0) {

					mLoggedInUserName = mListUserLoggedInIdentities.get(0)
							.getUsername();
					result = true;
					fnSetCredentials(loginId, password);

					// If the user has a key-type-0 identity, it replaces the one matched by
					// loginId; otherwise the matched identity stays current.
					for (KIdentity identity : mListUserLoggedInIdentities) {
						// key type 0 marks a corporate identity
						if (identity.keyType() == 0) {
							
							mCurrentSelectedIdentity = identity;
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Corporate identity- "+identity);
							break;
						}
					}
				}

				else {
					// The user has no registered identity. An unregistered reason text is reported
					// if found; otherwise a matching inactive identity gives the inactive message.
					// The result is false either way.
					mLastUsedMillis = Long.MAX_VALUE;

					String strUnRegText = "";

					for (KIdentity identity : mObjGxk
							.getUnregisteredIdentities()) {
						if (identity.getEmailId() != null
								&& (identity.getEmailId()
										.equalsIgnoreCase(loginId) || identity.getUsername().equalsIgnoreCase(
												loginId))) {
							String strEmail = identity.getEmailId();
							strUnRegText = mObjGxk.fnGetNotRegisteredText(
									identity.getUnregReason(), strEmail);
							break;
						}
					}

					if (strUnRegText.length() > 0) {
						errorMsg.append(strUnRegText);
					} else {

						boolean bIsInactiveIdentity = false;
						for (KIdentity identity : mObjGxk.getInactiveIdentities()) {
							if (identity.getEmailId() != null
									&& (identity.getEmailId()
											.equalsIgnoreCase(loginId) || identity.getUsername().equalsIgnoreCase(
													loginId))) {

								bIsInactiveIdentity = true;
							}
						}

						if (bIsInactiveIdentity) {
							mLastUsedMillis = Long.MAX_VALUE;
							errorMsg.append(getString(R.string.inactive_identity_error_msg));
							result = false;
						}

					}
					result = false;
				}

				// Even after a match, login fails unless some identity matching loginId has status
				// "Active"; the error names the current identity's email.
				if (result) {
					boolean bIsInactiveIdentity = true;
					for (KIdentity identity : mObjGxk.getIdentities()) {
						if (identity.getEmailId() != null
								&& (identity.getEmailId()
										.equalsIgnoreCase(loginId) || identity.getUsername().equalsIgnoreCase(
												loginId))) {

							if (identity.getStatus().equalsIgnoreCase("Active")) {
								bIsInactiveIdentity = false;
								break;
							}
						}
					}

					if (bIsInactiveIdentity) {
						mLastUsedMillis = Long.MAX_VALUE;

						String strErrorMsg = LocalizationFormatter
								.fnGetString(this, R.string.inactive_identity,
										mCurrentSelectedIdentity.getEmailId());
						errorMsg.append(strErrorMsg);
						result = false;

					}
				}
			}

			else {
				// In the failure path the session stays unused; the password passed in is still
				// written to SharedPrefManager and the login id is recorded as the user name.
				isLoadIdentityService = false;
				mLastUsedMillis = Long.MAX_VALUE;
				result = false;
				mLastPasswordUsed = "";
				SharedPrefManager.setPassword(password);
				mLoggedInUserName = loginId;
			}

			mLastLoginId = loginId;
			
		
			// Fetch Identities only on login success
			if (isLoadIdentityService) 
			{
					// The service gets the login id and password as extras and is started only
					// when it is not already running, so repeated logins do not start it twice.
					if (!isServiceRunning(ServiceLoadIdentity.class)) {

							
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Call the ServiceLoadIdentity for background upload");
						
						Intent iLogin = new Intent(this, ServiceLoadIdentity.class);
						iLogin.putExtra("LoginId", loginId);
						iLogin.putExtra("Password", password);
						this.startService(iLogin);
					}
			}

		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		
			// The exception's string form is appended, so callers see it through errorMsg.
			errorMsg.append(e); 
		}

		return result ;
	}

	/**
	 * Matches by fully qualified class name against every running service the ActivityManager
	 * reports.
	 */
	public boolean isServiceRunning(Class<?> serviceClass) {

		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {

			if (serviceClass.getName().equals(service.service.getClassName())) {
				
				return true;
			}
		}

		return false;
	}

	/**
	 * Case-insensitive username lookup among the logged-in identities; returns null when none
	 * matches or when the scan throws.
	 */
	public KIdentity fnGetIdentityFromCurrentLoggedInIdentitiesUsingName(
			String strUserName) {

		KIdentity identity = null;

		try {
			for (KIdentity mIdentity : mListUserLoggedInIdentities) {
				if (mIdentity.getUsername().equalsIgnoreCase(strUserName)) {
					identity = mIdentity;
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}

		return identity;

	}

	/**
	 * Same lookup as above but compares the email id, not the username.
	 */
	public KIdentity fnGetIdentityFromCurrentLoggedInIdentities(
			String strUserName) {

		KIdentity identity = null;

		try {
			for (KIdentity mIdentity : mListUserLoggedInIdentities) {
				if (mIdentity.getEmailId().equalsIgnoreCase(strUserName)) {
					identity = mIdentity;
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}

		return identity;

	}

	/**
	 * Marks a successful login: the login id is recorded, the password goes to SharedPrefManager
	 * and the idle timer starts now.
	 */
	private void fnSetCredentials(String loginId, String password) {

		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Setting user credentials");
		mLastLoginId = loginId;
		mLastPasswordUsed = "";
		SharedPrefManager.setPassword(password);
		mLastUsedMillis = System.currentTimeMillis();
	}
	
	/**
	 * The handler is first pointed at the current identity's service point. A result of -1 copies
	 * the handler's error text into mStrErrorMessage, which is cleared at the start of each call.
	 */
	public int fnGetEmailStatusFor(String eMailId) {

		 mStrErrorMessage = "";
		int nResult = -1;
		
		try {
			mObjGxk.setServicePoint(mCurrentSelectedIdentity
					.getServicePoint());
			nResult = mObjGxk.fnGetEmailStatusFor(eMailId);
			
			if (nResult == -1) {
				
				mStrErrorMessage = mObjGxk.getErrorMessage();	
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}

		return nResult;
	}
	
	/**
	 * Copies in 1444-byte chunks and overwrites the destination. A missing source also returns
	 * true without copying anything; any I/O exception returns false.
	 */
	public boolean copyFile(String strSrcFilePath, String strDestFilePath) {

		boolean bstatus = false;

		try {

			File mFile = new File(strSrcFilePath);

			if (mFile.exists()) {

				InputStream in = new FileInputStream(strSrcFilePath);
				OutputStream out = new FileOutputStream(strDestFilePath);

				// copy the file content in bytes
				byte[] buffer = new byte[1444];

				int read;

				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}

				in.close();
				in = null;

				out.close();
				out = null;

				bstatus = true;
			}

			else {

				bstatus = true;
			}

		} catch (Exception e) {

			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
			bstatus = false;
		}

		return bstatus;
	}

	/**
	 * Lines are joined without separators, so a file holding "a" and "b" on two lines yields "ab".
	 * An error returns whatever was read as an empty string.
	 */
	public String readFromFile(String inputFile) {

		String ret = "";

		try {
			InputStream inputStream = new FileInputStream(inputFile);

			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);

			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);
			String receiveString = "";
			StringBuilder stringBuilder = new StringBuilder();

			while ((receiveString = bufferedReader.readLine()) != null) {
				stringBuilder.append(receiveString);
			}

			inputStream.close();
			ret = stringBuilder.toString();
		} catch (Exception e) {

			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}

		return ret;
	}

	/**
	 * Queries one row per contact email, sorted ascending with localized collation; returns null
	 * if the query throws.
	 */
	private Cursor getContacts() {

		Cursor cursor = null;

		try {

			final Uri EmailCONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

			ContentResolver cr = getContentResolver();
			String[] PROJECTION = new String[] { ContactsContract.CommonDataKinds.Email.DATA1 };
			String order = "data1" + " COLLATE LOCALIZED ASC";
			cursor = cr.query(EmailCONTENT_URI, PROJECTION, null, null, order);

		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}

		return cursor;
	}

	/**
	 * Delegates to the handler; on -1 the handler's error text is kept in mStrErrorMessage for the
	 * caller.
	 */
	public int fnLoadEndPoints(String strLoginId) {

		mStrErrorMessage = "";
		int nResult = -1;

		try {
			
			nResult = mObjGxk.fnLoadEndPoints(strLoginId);

			if (nResult == -1) {

				mStrErrorMessage = mObjGxk.getErrorMessage();

			}

		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}

		return nResult;

	}
	
	/**
	 * Creates Notification.txt in the app data directory if it is missing, then looks for an exact
	 * line of the form fileName::messageId::groupId. With no filePath the key starts with "::".
	 */
	public boolean fnCheckIfNotifiedStringExists(Context mContext,
			String strMessageId, String strGroupId) {
		
		String strPath = mContext.getApplicationInfo().dataDir;
		File mFile = new File(strPath, "Notification.txt");

		if (!mFile.exists()) {

			try {

				mFile.createNewFile();

			} catch (IOException e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
			}

		}
		
		String strFileName="";
		
		try {
			
			if (filePath != null) {

				Uri uri = Uri.parse(filePath.toString()); 
				// The regex strips the final dot and what follows it, so "report.pdf" becomes
				// "report" and "a.b.txt" becomes "a.b".
				strFileName =  uri.getLastPathSegment().replaceFirst("[.][^.]+$", "");
			}
		} catch (Exception e) {
			
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
			
		}
		

		
		try {
			if(!fnIsFileContainString(mFile, strFileName+"::"+strMessageId+"::"+strGroupId)) {
				return false;
			}
		} catch (FileNotFoundException e) {


			
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
			return false;
			
		}
		
		return true;
	}
	
	/**
	 * A line must equal the whole text exactly; partial or case-differing lines do not match.
	 */
	boolean fnIsFileContainString(File mFile, String strText)
			throws FileNotFoundException {
		

		Scanner in = new Scanner(mFile);

		String strLine = null;
		
		while (in.hasNextLine()) {

			strLine = in.nextLine();

			if (strLine.equals(strText)) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Decodes the first logged-in identity's signature in order: Base64, then Symm AES decryption,
	 * then UTF-8 XML parsing. Mode 0 takes the new-email HTML and mode 1 the reply/forward HTML,
	 * each Base64-decoded and prefixed with two line breaks. Other modes, a null signature or any
	 * exception return "".
	 */
	String fnGetEmailBodySignature(int nMode) {
		
		String strRetVal ="";
		
		try {
			
			if(mListUserLoggedInIdentities!=null)
			{
				String strIdentitySignature = "";
				strIdentitySignature =mListUserLoggedInIdentities.get(0).geteMailBodySignature();
	
				
				Symm crypt = new Symm();
				
				if(strIdentitySignature!=null)
				{
					
					byte[] signatureBytes = crypt.AESDecrypt(Base64.decode(strIdentitySignature, Base64.NO_WRAP), "REPLACE_WITH_KEY");						
					String strResponse = new String(signatureBytes, "UTF-8");
					
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Do not expand entity references from the parsed document
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(strResponse));
					
					Document doc = builder.parse(is);
	
					NodeList nList = doc.getElementsByTagName("email_signature");
					
					// If several email_signature elements exist, the last one processed sets the
					// returned value.
					for (int index = 0; index < nList.getLength(); index++) {
	
						Element element2 = (Element) nList.item(index);
	
						byte[] data;
					
							
							if (nMode == 0) 
							{
							
								NodeList Getstr = element2.getElementsByTagName("email_signature_new_email_html");
								Element line5 = (Element) Getstr.item(0);
	
								data = Base64.decode(getCharacterDataFromElement(line5), Base64.NO_WRAP);
							
								strRetVal = "<br><br>"+ new String(data, "UTF-8");
	
							}
							
							else if (nMode == 1) 
							{
								NodeList Getstr = element2.getElementsByTagName("email_signature_reply_forward_html");
								Element line5 = (Element) Getstr.item(0);
								data = Base64.decode(getCharacterDataFromElement(line5), Base64.NO_WRAP);
	
								strRetVal = "<br><br>"+ new String(data, "UTF-8");
	
							}
					}
				
	
				}
			}
			
		}
		catch (Exception e) {
			
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}	
		
		return strRetVal;
		
	}
	
	/**
	 * Only the first child is examined: an element holding "abc" as text returns "abc", while an
	 * empty element or one that starts with a child element returns "".
	 */
	public static String getCharacterDataFromElement(Element e) {

		Node child = e.getFirstChild();

		if (child instanceof CharacterData) {

			CharacterData cd = (CharacterData) child;
			return cd.getData();
		}
		
		return "";
	}
	
	/**
	 * The positive button opens the payment link from resources through an app chooser; the
	 * negative button only dismisses the dialog.
	 */
	public void fnShowComposeLicencePopup(final Context mContext,String strMessage)
	{		
		
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": User wants to send new secure email but it is free user= "+KSecure.bAllowFreeUser);
		
		new AlertDialog.Builder(mContext)
		.setTitle(mContext.getResources().getString(R.string.free_user_title))
		.setMessage(strMessage)
		
		.setPositiveButton("Purchase License",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

						try {

							String strPaymentURL = getResources().getString(R.string.telnobex_payment_link);
							
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(strPaymentURL));
							startActivity(Intent.createChooser(intent, "Goto link..."));

						} catch (Exception e) {
							e.printStackTrace();
							LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
							
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
		
		.setIcon(R.drawable.ic_launcher)
		
		.show();
		
	}
	
	
	}
