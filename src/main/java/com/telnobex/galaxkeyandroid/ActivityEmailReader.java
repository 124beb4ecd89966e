/*
 * Shows one decrypted secure email, with its sender, recipients, date, body and attachment count
 * taken from the launching intent's extras. It also records an OPEN audit entry, on the server
 * when online and in the local database otherwise. The action bar offers reply, reply-all,
 * forward, signature verification, delete and revoke; each one first needs fnIsSessionTimeout to
 * return true, and verify, reply, reply-all and forward also need fnTimeOutError to reload and
 * restore the email file. Forwarding under a rights restriction goes through an asynchronous
 * permission check whose result reaches onRMSCheckSuccess and is routed by the reqCheck field,
 * while ShowRMS builds the dialogs for sending a new permission request. Delete and revoke run
 * background tasks whose callbacks remove the local copies and close the screen. A connectivity
 * receiver registered in onResume and removed in onPause shows an offline banner and restarts
 * identity loading when the network returns.
 */
package com.telnobex.galaxkeyandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.GXKAuditEntry;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.pojo_Contacts;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.Tasks.task_DeleteEmail;
import com.telnobex.galaxkeyandroid.Tasks.task_RevokeEmail;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import com.telnobex.galaxkeyandroid.navbar.CircleTransform;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the callback interfaces of the list and alert dialog fragments, the two
 * permission-request tasks and the delete and revoke tasks, so each of them can report its outcome
 * back into this activity.
 */
@SuppressLint("NewApi")
public class ActivityEmailReader extends AppCompatActivity implements ListdialogFragment.ListCallBacks, MyAlertDilogFragment.AlertDialogCallbacks, AsyncTaskSendRMSRequest.RequestPermissionCallbacks, AsyncTaskCheckRMSRequest.CheckRequestCallbacks, task_RevokeEmail.RevokeCallbacks, task_DeleteEmail.DeleteCallbacks {
	/**
	 * Copy of the ForwardPermission extra. The code treats 2 and 3 as blocking reply and
	 * reply-all, and 1 and 3 as needing a permission check before forwarding, so 3 restricts both
	 * and 0 restricts neither.
	 */
	int RMS_Auth = 0;
	/**
	 * Sender passed to the permission check and request tasks; it is re-read from the
	 * originalSender extra before each use.
	 */
	String originalSender;
	Bundle extras;
	Snackbar snackbar;
	/**
	 * Database helper created partway through onCreate. The delete and revoke success callbacks
	 * reuse it, so they depend on onCreate having reached that assignment without an earlier
	 * exception.
	 */
	TelnobexDataSource source;
	/**
	 * Fully qualified class name, used as the prefix of every log line written from this screen.
	 */
	String DEBUG_STRING = getClass().getName();
	MenuItem mnu_revoke;
	/**
	 * Sender, detached signature and raw message path, kept from the extras so the verify action
	 * can check the signature against the sender's public key; a null signature hides the verify
	 * item.
	 */
	String m_strFrom = "", m_strSignature = "", m_strEmlPath = "";
	/**
	 * Fields of the permission-request form built by ShowRMS. They stay null until that form has
	 * been shown, and onRMSCheckSuccess reads them when reqCheck is 1.
	 */
	MultiAutoCompleteTextView edt_recipients;
	/**
	 * The permission-request form, kept so it can be dismissed once a request has been sent or
	 * permission turns out to be granted already.
	 */
	AlertDialog alertDialog;
	EditText edt_reason;
	/**
	 * Set by fnTimeOutError when the file cannot be restored; onOkay then closes the screen when
	 * the user acknowledges the error.
	 */
	boolean isError = false;
	/**
	 * Tells onRMSCheckSuccess why a check was started: -1 is forward from the menu, 1 is Send
	 * pressed on the request form, 0 is a refresh after a request was sent, which only stores the
	 * results.
	 */
	int reqCheck=0;
    TextView tv_icon;
    /**
     * Identity active when the screen was created; onResume compares the current identity against
     * it to notice an identity switch.
     */
    String lastLoginUser = null;
    /**
     * Suggestion list for the recipients field of the request form, filled from the app's email
     * contacts.
     */
    ArrayAdapter<String> adapter = null;
    Handler handlerForJavascriptInterface = new Handler();
    /**
     * Base path and file path of the encrypted email, which fnTimeOutError uses to reload and
     * restore it, and the cache directory from which attachments are read.
     */
    private String m_strBasePath, m_strFilePath, m_strAbsolutePath;
    /**
     * Names of the attachments. Files with these names are expected under the cache directory's
     * Attachments folder.
     */
    private String[] m_arrAttachments;
    private Toolbar toolbar;
    ImageView iv_profile;

	//1. Activity life cycle functions
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_email_reader);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        tv_icon = (TextView)findViewById(R.id.tv_icon);
        iv_profile = (ImageView)findViewById(R.id.iv_profile);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// All extra reading shares one try, so a missing or malformed extra stops the rest of the
		// display setup (including the creation of source) but still lets the audit step below
		// run.
		try {
			TelnobexApp app = (TelnobexApp) getApplicationContext();
			// Remembered for the identity-switch check in onResume.
			lastLoginUser = app.mCurrentSelectedIdentity.getEmailId();
			
			TextView tvFrom = (TextView) findViewById(R.id.from);
			TextView tvTo = (TextView) findViewById(R.id.To);
			TextView tvSubject = (TextView) findViewById(R.id.subject);
			// Bound to the DateSent view; it receives the sent date, not the message body.
			TextView tvBody = (TextView) findViewById(R.id.DateSent);
			
			//1. Google analytics
			AnalyticsApplication.getInstance().trackScreenView("Email Reader");

			//2. Get extras
			extras = getIntent().getExtras();
			// These three extras feed the verify action and the contact lookup below.
			m_strFrom = extras.getString("From");
			m_strSignature = extras.getString("SignData");
			m_strEmlPath = extras.getString("EmlData");
			
			//3. Set the values
			tvFrom.setText(extras.getString("From"));
			tvSubject.setText(extras.getString("Subject"));
			tvTo.setText(extras.getString("To"));
            // Letter avatar: the first character of the trimmed, upper-cased sender. For example,
            // a sender starting with 'm' shows 'M'. An empty sender throws here and ends the setup
            // through the outer catch.
            tv_icon.setText(String.valueOf(m_strFrom.trim().toUpperCase().charAt(0)));
            if(app != null){
                // Looks the sender up in the app's email phone book, ignoring case. The first
                // match that has a picture replaces the letter avatar and ends the search; matches
                // without a picture are passed over.
                for(int i=0;i<app.mListEmailPhoneBook.size();i++){
                    pojo_Contacts p = app.mListEmailPhoneBook.get(i);
                    if(  p.get_ADDRESS().toLowerCase().equals(m_strFrom.toLowerCase())){
                        Uri image = p.get_PIC_URI();
                        if (image != null) {
                            iv_profile.setVisibility(View.VISIBLE);
                            // Glide loads the contact photo as a circle with both disk and memory
                            // caching turned off, so the photo is fetched again each time the
                            // screen opens.
                            Glide
                                    .with(this)
                                    .load(image)
                                    .crossFade()
                                    .thumbnail(0.5f)
                                    .bitmapTransform(new CircleTransform(this))
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(true)
                                    .into(iv_profile);
                            tv_icon.setVisibility(View.GONE);
                            break;
                        }
                    }
                }
            }
			// These paths are not used for display; fnTimeOutError and the attachment viewer need
			// them later.
			m_strBasePath = extras.getString("BasePath");
			m_strFilePath = extras.getString("FilePath");
			m_strAbsolutePath = this.getCacheDir().getAbsolutePath();
			
			m_arrAttachments = extras.getStringArray("Attachments");
			
			

			// With no attachments, both the button and the count badge are hidden. A null array
			// throws here and is handled by the outer catch.
			if (m_arrAttachments.length == 0) {
				FrameLayout f1 = (FrameLayout) findViewById(R.id.frm_attch);
				Button button = (Button) findViewById(R.id.attachmentButton);
				button.setVisibility(View.GONE);
				f1.setVisibility(View.GONE);
			} else {
				TextView attCount=(TextView) findViewById(R.id.tv_attch_cnt);
				attCount.setText(String.valueOf(m_arrAttachments.length));
					}

			// Tapping the To line opens a list dialog of the addresses split at commas. The
			// listener returns true, so it consumes every touch event on that view.
			tvTo.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP
							&& v.getId() == R.id.To) {
						
						ListdialogFragment a = ListdialogFragment.newInstance(((TextView) findViewById(R.id.To)).getText().toString().split(","), "To", false);
						a.show(getSupportFragmentManager(), "dialog1");
					}

					return true;
				}
			});
			
			// Get file name to compare with file name stored in db

			String Gxk_FileName="";
			// Derives the file name without its last extension to find the stored sent time, e.g.
			// a path ending in report.v2.gxk gives report.v2. Any failure leaves the name empty
			// and is only logged.
			try{
			if(app.filePath.toString()!=null)
			Gxk_FileName=Uri.parse(app.filePath.toString()).getLastPathSegment().replaceFirst("[.][^.]+$", "");
			}
			catch(Exception e){
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
			}
			
			// Fetch Date Sent from sqlite according to LoginId_CurrentAuthMode and file name

			SharedPreferences Pref = getSharedPreferences("auth", Activity.MODE_PRIVATE);
			// Emails are stored per login id and authentication mode, so the lookup key is the
			// login id, an underscore and the mode, e.g. mode 2 gives the id followed by _2. A
			// missing preference counts as mode 0.
			int currentAuthmode = Pref.getInt("authmode", 0);
			source = new TelnobexDataSource(this);
		    // Returns null when no row matches; in that case the Sent extra is shown as it was
		    // passed.
		    String emailDateTime=source.    fnDbReadEmailDateTime(app.mLastLoginId+"_"+currentAuthmode, Gxk_FileName);
			if(emailDateTime!=null)
			{
				// Reformats the stored day/month/year hour:minute value into weekday, day, month
				// abbreviation, year and time. The GMT suffix is literal text, and the time is not
				// converted between zones. A parse failure throws and skips the rest of the setup.
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm"); //Pass the input date format
				Date date = format.parse(emailDateTime);
				String myDate =new SimpleDateFormat("E, dd MMM yyyy HH:mm 'GMT'").format(date);
				tvBody.setText(myDate);
			}
			else
			{
				tvBody.setText(extras.getString("Sent"));
			}

			String b = new String();

			// 5. Set cc addresses.
			if (extras.getString("ccList").length() == 0) {
				LinearLayout f1 = (LinearLayout) findViewById(R.id.ccLayout);
				f1.setVisibility(View.GONE);
			} else {
				TextView tvCC = (TextView) findViewById(R.id.cc);
				// Same tap behaviour as the To line, listing the CC addresses split at commas.
				tvCC.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_UP
								&& v.getId() == R.id.cc) {
							
							ListdialogFragment a = ListdialogFragment.newInstance(((TextView) findViewById(R.id.cc)).getText().toString().split(","), "CC", false);
							a.show(getSupportFragmentManager(), "dialog1");
						}

						return true;
					}
				});

				tvCC.setText(extras.getString("ccList"));
			}

			// Pick the body from intent
			String htmlData = extras.getString("HtmlBody");

			// Creating webview for the html content
			WebView w = (WebView) findViewById(R.id.webView1);

			// When an HTML part exists, the view loads telnobex.html from the app data directory
			// rather than the HtmlBody string itself.
			if (htmlData != null) {
				
				// Load the url if there is a html part
				w.loadUrl("file://" + this.getApplicationInfo().dataDir + "/telnobex.html");
				
			} else {
				// Otherwise a non-empty plain body is HTML-escaped and wrapped in pre, so its line
				// breaks and any markup-like characters appear literally. An empty body leaves the
				// view blank.
				if (extras.getString("Body").length() > 0) {
					
					// Load the plain text body
					w.loadDataWithBaseURL("", "<pre>" + TextUtils.htmlEncode(extras.getString("Body")) + "</pre>", "text/html", "utf-8", "");

				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
            
		}

		// Audit operation for Email Reader
		 TelnobexDataSource source=new TelnobexDataSource(this);
		 KIdentity identity = ((TelnobexApp) getApplicationContext()).mCurrentSelectedIdentity;
		
		 // Turns false only when an exception occurs; together with an already built xml, this
		 // triggers the fallback local store below.
		 boolean blnStatus = true;
		 String strErrorMessage = "";

         String xml=null;
		 try {
			 // Online, the entry is sent to the server and kept locally only if the server call
			 // reports false. Offline, it goes straight into the local audit table.
			 if (NetworkConnection.getConnection(this, false)) {
				 GXKAuditEntry ae = new GXKAuditEntry();
	                ae.strAction = "OPEN";
	                ae.strOwnerIdentity = identity.getEmailId();
	                ae.strLoggedInUser = identity.getEmailId();
	                // To and CC are joined by a comma, so an empty CC list leaves a trailing comma
	                // in the recipients.
	                ae.strRecipients= extras.getString("To")+","+extras.getString("ccList");
                    ae.strDetails = extras.getString("Subject");

                xml = "<parameters>" + ae.getXml(this) + "</parameters>";
				 GXKFileHandler f = new GXKFileHandler(this);
				 strErrorMessage = f.sendAuditEntry(xml);
				 // A null reply from sendAuditEntry is treated like the string false, and that is
				 // the result that makes the entry get stored locally.
				 if (strErrorMessage == null) {
					 strErrorMessage="false";
				 }
				
				 if (strErrorMessage.equals("false")) {
					 // Create a audit entry in the sqlite
					 source.create_Audit_Entry(identity.getEmailId(), xml);
				 }

			 } else {
				 GXKAuditEntry ae = new GXKAuditEntry();
	                ae.strAction = "OPEN";
	                ae.strOwnerIdentity = identity.getEmailId();
	                ae.strLoggedInUser = identity.getEmailId();
	                ae.strRecipients= extras.getString("To")+","+extras.getString("ccList");
                    ae.strDetails = extras.getString("Subject");

                xml = "<parameters>" + ae.getXml(this) + "</parameters>";
				 source.create_Audit_Entry(identity.getEmailId(), xml);
			 }
		 } catch (Exception ex) {
			 ex.printStackTrace();
			 LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
			 blnStatus = false;
		 }

		 // Store the audit entry locally if anything above failed
		 if ((blnStatus == false) && (xml != null)) {
			 source.create_Audit_Entry(identity.getEmailId(), xml);
		 }
	}

	/**
	 * Inflates the menu and sets the revoke item. When the licence flag allows revoking, the item
	 * is shown only for mail this user sent. When it does not, the item is always shown but
	 * disabled with a greyed icon.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.email_reader, menu);
		try
		{
			TelnobexApp app = (TelnobexApp) getApplicationContext();
		
		mnu_revoke = (MenuItem) menu.findItem(R.id.action_revolke);
		if(KSecure.bAllowEmailRovoke)
		{
			extras=getIntent().getExtras();
			// Compares the From extra with the login id, ignoring case and surrounding spaces.
			if(extras.getString("From").toString().trim().equalsIgnoreCase(app.mLastLoginId.toString().trim()))
			{
				mnu_revoke.setVisible(true);
			}
			else
				mnu_revoke.setVisible(false);
		}
		else
		{
			mnu_revoke.setVisible(true);
			mnu_revoke.setEnabled(false);
			mnu_revoke.setIcon(ContextCompat.getDrawable(this,R.drawable.ic_revoke_disabled));
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Email Rovoke status under licensing model is- "+KSecure.bAllowEmailRovoke);
			
		}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
		}
		// Returning true makes the menu appear even if the setup above threw.
		return true;
	}

	/**
	 * Handles every action bar item. The session check and the draft-file copying run before the
	 * switch, so even home, delete and revoke first copy the HTML body files when an HTML part
	 * exists. Any exception is logged and the item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {

			GXKFileHandler myGxk = new GXKFileHandler(ActivityAuthentication.mContext);
			TelnobexApp Application = (TelnobexApp) getApplicationContext();
			KIdentity objSelectedUser = Application.mCurrentSelectedIdentity;
			
			// Get security parameters

			RMS_Auth=getIntent().getExtras().getInt("ForwardPermission");
			originalSender=getIntent().getExtras().getString("originalSender");
			boolean IsSendSecureEmail=KSecure.bAllowSecureSendEmail;
			
			// Check if Password is timed out
			if(Application.fnIsSessionTimeout())
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Password valid packing intent for forword/reply/replyall");
				
				// Composer intent shared by reply, reply-all and forward. Each branch adds
				// ForwordReplyReplyAll (0 reply, 1 reply-all, 2 forward) before starting it.
				Intent a = new Intent(this, ActivityEmailComposer.class);
				a.putExtra("From", getIntent().getExtras().getString("From"));
				a.putExtra("Sent", getIntent().getExtras().getString("Sent"));
				a.putExtra("To", getIntent().getExtras().getString("To"));
				a.putExtra("CC", getIntent().getExtras().getString("ccList"));
				a.putExtra("Subject", getIntent().getExtras().getString("Subject"));
				a.putExtra("Body", getIntent().getExtras().getString("Body"));
				a.putExtra("ForwardPermission", getIntent().getExtras().getInt("ForwardPermission"));
				a.putExtra("originalSender", getIntent().getExtras().getString("originalSender"));
				// Save classification
				if(getIntent().hasExtra("Classification"))
				a.putExtra("Classification",getIntent().getExtras().getString("Classification") );
				
				// Put the html body and also create the files in system.
				String htmlData = getIntent().getExtras().getString("HtmlBody");
				// For an HTML email the composer needs its own copy of the page and its resources:
				// telnobex.html from the cache directory and every file under cache/EmailData are
				// copied into dataDir/AttachmentsForDraft. If EmailData does not exist, listFiles
				// returns null, the loop throws and the outer catch logs it.
				if (htmlData!=null && htmlData.length()>0) {

					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Preparing html body");
					a.putExtra("HtmlBody", htmlData);

					File dir = new File(this.getApplicationInfo().dataDir
							+ "/AttachmentsForDraft");
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Creating AttachmentsForDraft dir");
					// mkdir creates only the last path level and just returns false when the
					// directory already exists.
					dir.mkdir();
					String dirPath = dir.getAbsolutePath() + "/";
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Copying telnobex.html to AttachmentsForDraft dir");
					Application.copyFile(this.getCacheDir().getAbsolutePath()
							+ "/telnobex.html", dirPath + "telnobex.html");

					File innerDir = new File(dirPath + "EmailData");
					innerDir.mkdir();

					// Copy files from EmailData dir
					File mainListDir = new File(this.getCacheDir()
							.getAbsolutePath() + "/EmailData");
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Copying files from EmailData dir to /AttachmentsForDraft/EmailData dir");
					for (File file : mainListDir.listFiles()) {
						Application.copyFile(file.getAbsolutePath(), this
								.getApplicationInfo().dataDir
								+ "/AttachmentsForDraft/EmailData/"
								+ file.getName());
					}
				}

				switch (item.getItemId()) {
				case android.R.id.home:
				{
					// A goHome extra equal to home restarts the dashboard with the task cleared
					// instead of returning to an earlier screen; any other value, or none, simply
					// finishes.
					if(getIntent().getStringExtra("goHome")!=null )
					{
					if(getIntent().getStringExtra("goHome").toString().equals("home") )
					{
                        Intent intent = new Intent(this,ActivityTelnobexDashboard.class);
                        intent.putExtra("ShowEmailWriter", 0);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
						finish();
					}
					else
						finish();
					}
					else{
						finish();
						}
					
					return super.onOptionsItemSelected(item);
				}
				case R.id.action_verify: {

					// Verify
					if (fnTimeOutError().isEmpty())
					{
					// The public key is looked up by the sender address and checked against the
					// raw message path and the detached signature from the extras.
					String strPublicKey = Application.mObjGxk
							.fnGetPublicKeyForEmail(m_strFrom);
					KSecure secure = new KSecure(getApplicationContext());
					if (secure.fnVerifySign(m_strEmlPath, m_strSignature, strPublicKey)) {
						Toast toast = Toast.makeText(this,LocalizationFormatter.fnGetString(this,
										R.string.verify_success, m_strFrom),
										Toast.LENGTH_LONG);
						toast.show();

                        LoggerTelnobex.fnLogProgress(DEBUG_STRING+" : Successfully verified the signature");
                    } else {
						Toast toast = Toast.makeText(this,LocalizationFormatter.fnGetString(this,
										R.string.verify_failed, m_strFrom),
								Toast.LENGTH_LONG);
						toast.show();
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING+" : Signature failed to verify");
					}
					}
					else
					{
						MyAlertDilogFragment f2 = MyAlertDilogFragment.closeActivity(getString(R.string.timeout_forward_error_msg),true);
						
						f2.show(ActivityEmailReader.this.getSupportFragmentManager(), "dialog1");
						f2.setCancelable(false);
					}
					return super.onOptionsItemSelected(item);
				}
				case R.id.action_reply: {
					if (fnTimeOutError().isEmpty()) {
						// Sending secure email can be disabled by licence; in that case only an
						// information dialog is shown and nothing is sent.
						if(IsSendSecureEmail)
						{
							// Check for auth permission
						
						if(RMS_Auth==2 || RMS_Auth==3 )
						{
							ShowRMS("Email reply blocked", getResources().getString(R.string.permission_denied_reply), false, "OK");
						}
						else{
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Reply button tapped");

							a.putExtra("ForwordReplyReplyAll", 0);
							startActivity(a);
						}
						}
						else
                        {
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": User wants to reply email and Send Secure Email status under licensing model is- "+IsSendSecureEmail);
							
                            AlertDialog alertDialog = new AlertDialog.Builder(
                                    ActivityEmailReader.this).
                                    setTitle(getResources().getString(R.string.lbl_d_title)).
                                    setMessage(getResources().getString(R.string.lbl_dMsgSendSecMailBlock))
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).setIcon(R.drawable.ic_launcher)
                                    .show();
							
							
                        }
					} else {
						MyAlertDilogFragment f2 = MyAlertDilogFragment.closeActivity(getString(R.string.timeout_reply_error_msg),true);
						
						f2.show(ActivityEmailReader.this.getSupportFragmentManager(), "dialog1");
						f2.setCancelable(false);
					}
					return super.onOptionsItemSelected(item);
				}

				// Same rules as reply, with level 2 or 3 blocking. The timeout case uses the
				// one-time warning variant of the dialog.
				case R.id.action_replyall: {
					// Call the password timeout code.
					if (fnTimeOutError().isEmpty()) {
						
						if(IsSendSecureEmail)
						{
							 // Check for auth permission
							
							if (RMS_Auth==2 || RMS_Auth==3){
								ShowRMS("Email reply blocked", getResources().getString(R.string.permission_denied_reply), false, "OK");
							}
							else{
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": replyall button tapped");

						a.putExtra("ForwordReplyReplyAll", 1);
						startActivity(a);
						}
						}
						else
                        {
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": User wants to replyall email and Send Secure Email status under licensing model is- "+IsSendSecureEmail);
							
                            AlertDialog alertDialog = new AlertDialog.Builder(
                                    ActivityEmailReader.this).
                                    setTitle(getResources().getString(R.string.lbl_d_title)).
                                    setMessage(getResources().getString(R.string.lbl_dMsgSendSecMailBlock))
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).setIcon(R.drawable.ic_launcher)
                                    .show();
                        }
					} else {
						MyAlertDilogFragment f2 = MyAlertDilogFragment.newOnetimeWarningMessage(getString(R.string.timeout_reply_error_msg));
						
						f2.show(ActivityEmailReader.this.getSupportFragmentManager(), "dialog1");
						f2.setCancelable(false);
					}
					return super.onOptionsItemSelected(item);
				}

				case R.id.action_forword: {
					if (fnTimeOutError().isEmpty()) {

						if(IsSendSecureEmail)
						{
							
						 // Check for auth permission
							
							if (RMS_Auth==1 || RMS_Auth==3){
								RMS_Auth=getIntent().getExtras().getInt("ForwardPermission");
								originalSender=getIntent().getExtras().getString("originalSender");

								if(NetworkConnection.getConnection(this,true)){
									reqCheck = -1;
									// On API 11 and later the task runs on the thread pool, so it
									// does not wait behind other AsyncTasks on the default serial
									// executor.
									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
										// Arguments are the GXK id of the first loaded user, a
										// null second value, the original sender and the current
										// identity; muserList must not be empty, or get(0) throws.
										new AsyncTaskCheckRMSRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXK().muserList.get(0).getGXKID(), null, originalSender, objSelectedUser.getEmailId());
									}
									else
										new AsyncTaskCheckRMSRequest(this).execute(myGxk.getGXK().muserList.get(0).getGXKID(), null, originalSender, objSelectedUser.getEmailId());
								}

							}
							else{
								LoggerTelnobex.fnLogProgress(DEBUG_STRING+": forward button tapped");

								// The attachment names travel with the intent, and the files
								// themselves are copied next to the draft below.
								a.putExtra("ForwordReplyReplyAll", 2);
								a.putExtra("Attachments", m_arrAttachments);

								if(m_arrAttachments != null)
								{
									LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Attachments are present so copying them to AttachmentsForDraft dir");
									String dirPath = this.getCacheDir()
											+ "/Attachments/";
									File dir = new File(this.getApplicationInfo().dataDir
											+ "/AttachmentsForDraft");
									dir.mkdir();

									String dirPath2 = dir.getAbsolutePath() + "/";

									// Read all files sorted into the values-array
									for (String mFileName : m_arrAttachments) {
										File checkFile = new File(dirPath2 + mFileName);
										if (checkFile.exists()) {
											checkFile.delete();
										}
										Application.copyFile(dirPath + mFileName, dirPath2 + mFileName);
									}
									LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Starting activity for forword/reply/replyall");
									
									// Started only after every attachment has been copied, so the
									// composer finds them in place.
									startActivity(a);
								}
							}
						}
						else
                        {
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": User wants to forward email and Send Secure Email status under licensing model is- "+IsSendSecureEmail);
							
                            AlertDialog alertDialog = new AlertDialog.Builder(
                                    ActivityEmailReader.this).
                                    setTitle(getResources().getString(R.string.lbl_d_title)).
                                    setMessage(getResources().getString(R.string.lbl_dMsgSendSecMailBlock))
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            }).setIcon(R.drawable.ic_launcher)
                                    .show();
                        }

					} else {
						
						MyAlertDilogFragment f2 = MyAlertDilogFragment.newOnetimeWarningMessage(getString(R.string.timeout_forward_error_msg));
						
						f2.show(ActivityEmailReader.this.getSupportFragmentManager(), "dialog1");
						f2.setCancelable(false);
					}
					return super.onOptionsItemSelected(item);
				}
				case R.id.action_delete:
				try
				{
				// Only OK in this confirmation starts the background delete; Cancel leaves the
				// email untouched.
				new AlertDialog.Builder(this)
						.setTitle(this.getResources().getString(R.string.remove_confirm_title))
						.setMessage(this.getResources().getString(R.string.remove_confirm_msg))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									// continue with delete
								try
								{
									extras=getIntent().getExtras();
									String strFolder;
									// Mail sent by this user is deleted from SENTITEMS and
									// anything else from INBOX, decided by comparing From with the
									// login id.
									if(extras.getString("From").toString().trim().equalsIgnoreCase(Application.mLastLoginId))
										strFolder="SENTITEMS";
									else
										strFolder="INBOX";

									// use new thread to execute delete task

									if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
										// The outcome comes back through onDeleteSuccess or
										// onDeleteErrorOccured.
										new task_DeleteEmail(ActivityEmailReader.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXK().muserList.get(0).getGXKID(), objSelectedUser.getEmailId(), strFolder);
									} else {
										new task_DeleteEmail(ActivityEmailReader.this).execute(myGxk.getGXK().muserList.get(0).getGXKID(), objSelectedUser.getEmailId(), strFolder);
									}

								}
								catch(Exception ex)
								{
									ex.printStackTrace();
									LoggerTelnobex.fnLogException(ActivityEmailReader.this, DEBUG_STRING, ex);
								}
								}

							})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

								
								public void onClick(DialogInterface dialog, int which) {
									// do nothing
								}
							})
						.setIcon(R.drawable.ic_launcher).show();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
				}
				return super.onOptionsItemSelected(item);
				case R.id.action_revolke:
				try
				{
				// After confirmation, task_RevokeEmail runs with the first user's GXK id, the
				// current identity and that user's getOO value. Its outcome arrives in
				// onRevokeSuccess or onRevokeErrorOccured.
				new AlertDialog.Builder(this)
				.setTitle(this.getResources().getString(R.string.revoke_confirm_title))
				.setMessage(this.getResources().getString(R.string.revoke_confirm_msg))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// continue with revoke
						try
						{
							// use new thread to execute revoke task

							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								new task_RevokeEmail(ActivityEmailReader.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXK().muserList.get(0).getGXKID(), objSelectedUser.getEmailId(), myGxk.getGXK().muserList.get(0).getOO());
							} else {
								new task_RevokeEmail(ActivityEmailReader.this).execute(myGxk.getGXK().muserList.get(0).getGXKID(), objSelectedUser.getEmailId(), myGxk.getGXK().muserList.get(0).getOO());
							}
						}
						catch(Exception exRevoke)
						{
							exRevoke.printStackTrace();
							LoggerTelnobex.fnLogException(ActivityEmailReader.this, DEBUG_STRING, exRevoke);
						}
						}

					})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					})
				.setIcon(R.drawable.ic_launcher).show();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
				}
				return super.onOptionsItemSelected(item);

				default:
					return super.onOptionsItemSelected(item);
				}

			} else {
				// Session not valid: a relogin is requested and this screen stays underneath it.
				Intent i = new Intent(this, ActivityAuthentication.class);
				i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
				startActivity(i);
				
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
		}
		// Reached only after an exception; returning true stops further handling of the item.
		return true;
	}

	/**
	 * Same exit rule as the home item: goHome equal to home restarts the dashboard in a cleared
	 * task, and any other value or none just finishes.
	 */
	public void onBackPressed() {
		if(getIntent().getStringExtra("goHome")!=null )
		{
		if(getIntent().getStringExtra("goHome").toString().equals("home") )
		{
            Intent intent = new Intent(this,ActivityTelnobexDashboard.class);
            intent.putExtra("ShowEmailWriter", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
			finish();
		}
		else
			finish();
		}
		else{
			finish();
			}
	}

	/**
	 * Only delegates to the superclass, logging and swallowing any exception so a failed state
	 * save does not crash the screen.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try
		{
		super.onSaveInstanceState(outState);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
		}
	}

	/**
	 * Only delegates to the superclass, logging and swallowing any exception so a failed state
	 * restore does not crash the screen.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		try
		{
		super.onRestoreInstanceState(savedInstanceState);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
		}
	}

	/**
	 * Runs each time the menu is about to show; the verify item appears only when a signature
	 * extra was supplied.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (m_strSignature != null) {
			MenuItem item = menu.findItem(R.id.action_verify);
			item.setVisible(true);
		} else {
			MenuItem item = menu.findItem(R.id.action_verify);
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	//3. Support functions
	public void fnShowAttachments(View v) {
			
		// Opened from the attachment button. listDialogSelectedItemIs then handles the name the
		// user picks.
		ListdialogFragment a = ListdialogFragment.newInstance(m_arrAttachments,getString(R.string.select_view_attach),true);
		a.show(getSupportFragmentManager(), "dialog1");
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": have got attachments to view with "+m_arrAttachments.length+" as count");
		
	}

	/**
	 * Copies the chosen attachment from cache/Attachments to the TelnobexRestoredFile folder on
	 * external storage, replacing any older copy, then asks another app to open it by MIME type.
	 * If the copy fails, blnRestored turns false and the cached file's name is used to build a
	 * content URI instead.
	 */
	@Override
	public void listDialogSelectedItemIs(String strSelectedItem) {
		Boolean blnRestored=true;
		// Copy to external storage
		File outputFile = null;
		try {

			// mkdir creates only this folder, so the external storage root must already exist.
			File outputDir = new File(Environment.getExternalStorageDirectory() + "/TelnobexRestoredFile");
			if (!outputDir.exists())
				outputDir.mkdir();

			try {
				File inputFile = new File(m_strAbsolutePath + "/Attachments/" + strSelectedItem);
				outputFile = new File(outputDir + "/" + inputFile.getName());
				// An existing copy is removed first so the freshly decrypted attachment replaces
				// it.
				if (outputFile.exists())
					outputFile.delete();

				if (!outputFile.exists()) {
					InputStream in = new FileInputStream(inputFile);
					OutputStream out = new FileOutputStream(outputFile);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();

					
					System.out.println("File restored successful!");
				}

			} catch (IOException e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
				blnRestored = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
			blnRestored = false;
		}

		try {
			File fileToOpen = outputFile;
			// When the copy failed, the cached original is used instead.
			if (blnRestored == false) {
				// If the file is not restored then open the file from cache.
				
				fileToOpen = new File(m_strAbsolutePath + "/Attachments/" + strSelectedItem);
			}
			
			

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			
			// Get URI and MIME type of file
			String url = fileToOpen.getAbsolutePath();
			// For a name without a recognisable extension this returns an empty string, not null.
			// Such files reach the MIME lookup, get a null type and end in the open-file error.
			String extension = MimeTypeMap.getFileExtensionFromUrl(url);

			if (extension!=null) {
				// Encrypted .gxk attachments are never handed to another app; a version handling
				// error is shown instead.
				if(extension.equalsIgnoreCase("gxk"))
				{
					MyAlertDilogFragment.newInstance(false, getString(R.string.version_handling_error)).show(getSupportFragmentManager(), "dialog1");
				} 
				else
				{
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
				if (mime != null) {
					// Static flags on FileProvider are set before a URI is handed out: EmlFile
					// true, Draft and GxkToEmailApp false.
					FileProvider.bAreWeShowingEmlFile=true;
					FileProvider.bAreWeShowingDraft=false;
					FileProvider.bAreWeGivingGxkToEmailApp=false;
					
					Uri uri;
					// From Android N, file URIs may not be shared with other apps, so a content
					// URI from GenericFileProvider is used together with a read grant. Older
					// versions use the file URI directly.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						uri = GenericFileProvider.getUriForFile(this,
								"com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider", outputFile);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					else {
						uri = Uri.fromFile(outputFile);
					}
				
					if(blnRestored==false)
					{
						// For a failed copy, the content URI is built by hand from the file name
						// under a fixed provider authority.
						intent.setDataAndType(Uri.parse("content://com.telnobex.TelnobexAndroid.FileProvider/"+fileToOpen.getName()),mime);
					}
					else{
						intent.setDataAndType(uri,mime);
						}
					
					// resolveActivity returns null when no installed app handles this MIME type;
					// an error dialog is shown then instead of starting the intent.
					if (intent.resolveActivity(getPackageManager()) != null) {
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Found some app to open the file");
						
						startActivity(intent);
						
						} else {
							MyAlertDilogFragment.newInstance(false, getString(R.string.open_file_error)).show(getSupportFragmentManager(), "dialog1");
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": There is no supported app to open the file");

						}
				} else {
							MyAlertDilogFragment.newInstance(false, getString(R.string.open_file_error)).show(getSupportFragmentManager(), "dialog1");
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": There is no supported app to open the file");

						}
					
					}
					
				} else {
					MyAlertDilogFragment.newInstance(false, getString(R.string.open_file_error)).show(getSupportFragmentManager(), "dialog1");
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": There is no supported app to open the file");

				}
		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
		}
	}

	/**
	 * Hide, Yes and No from the alert fragment need no handling on this screen.
	 */
	@Override
	public void onHideMessage() {
		
	}

	@Override
	public void onOkay() {
		// Acknowledging a dialog closes the screen only after fnTimeOutError has recorded an
		// error; other dialogs leave it open.
		if(isError == true){
			this.finish();
		}
		
	}

	@Override
	public void onYes() {
		
	}

	@Override
	public void onNo() {
	
	}


	
	/**
	 * Widens a dialog's window to full screen width while its height still fits the content. The
	 * current attributes are copied first, so the other window settings are kept.
	 */
	private static void doKeepDialog(Dialog d) {
		  WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		  lp.copyFrom(d.getWindow().getAttributes());
		  lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		  lp.height=WindowManager.LayoutParams.WRAP_CONTENT;
		  d.getWindow().setAttributes(lp);
		}
	
	
	//3. Activity life cycle 2
	@Override
	protected void onResume() {
		
		super.onResume();
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// screen is in the foreground.
		registerReceiver(mConnReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		
		try {
			TelnobexApp app = (TelnobexApp) this.getApplicationContext();
			KIdentity identity = app.mCurrentSelectedIdentity;
			// check if password timeout
			if (app.fnIsSessionTimeout()) {
				String nowEmailId = identity.getEmailId();
				if(!nowEmailId.equals(lastLoginUser))
				{
					Intent intent = new Intent(this,ActivityTelnobexDashboard.class);
					intent.putExtra("ShowEmailWriter", 0);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
				else {
					// password is valid, do nothing
				}
			} else {
				// Session not valid: the user must log in again, and this screen stays in the back
				// stack.
				Intent i = new Intent(this, ActivityAuthentication.class);
				i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
				startActivity(i);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is logged and ignored.
			if (mConnReceiver != null) {
				unregisterReceiver(mConnReceiver);
			}
			
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
		}

	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		try {
			TelnobexApp app = (TelnobexApp) this.getApplicationContext();
			// Empties both user lists held by the app-wide GXK object when this screen is
			// destroyed.
			app.mObjGxk.getGXK().muserList.clear();
			app.mObjGxk.getGXK().userList.clear();

		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
		}
	}
		//5. Broadcast receiver which will listen to NW changes
		private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
			// Reacts to every connectivity broadcast. TelnobexApp.isConnection is static and
			// shared across the app, so only a change from disconnected to connected does the
			// reconnect work; repeated connected broadcasts are ignored.
			@Override
			public void onReceive(Context context, Intent intent) {
				
					if (NetworkConnection.getConnectivityStatus(ActivityEmailReader.this) == NetworkConnection.TYPE_NOT_CONNECTED) {
						LinearLayout linearLayout = (LinearLayout) findViewById(R.id.parentLayout);
						// The banner stays up until the network returns; the snackbar field keeps
						// it so the connected branch can dismiss it.
						snackbar = Snackbar.make(linearLayout, getString(R.string.no_connection_bar),
							    Snackbar.LENGTH_INDEFINITE);
						View view = snackbar.getView();
						TextView txtv = (TextView) view.findViewById(R.id.snackbar_text);
						txtv.setTextColor(getResources().getColor(R.color.yellow_msg));
						txtv.setGravity(Gravity.CENTER);
						snackbar.show();
						TelnobexApp.isConnection=false;

					} else {
						if(TelnobexApp.isConnection)//this means the network was already in connected state
						{
							//do nothing
						}
						else
						{
							TelnobexApp.isConnection=true;
							if(snackbar != null)
							snackbar.dismiss();
							
							TelnobexApp a=(TelnobexApp) getApplicationContext();
							//Call service to load identity
						    try
						    {
						    	// Identity loading restarts in the background with the stored
						    	// login id and password, unless that service is already running.
						    	if (!a.isServiceRunning( ServiceLoadIdentity.class)){
						    	LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Call the ServiceLoadIdentity for background upload");
								Intent msgIntent = new Intent(ActivityEmailReader.this, ServiceLoadIdentity.class);
								msgIntent.putExtra("LoginId", a.mLastLoginId);
						        msgIntent.putExtra("Password", a.mLastPasswordUsed);
						        startService(msgIntent);
						    	}
						    }
						    catch(Exception ex)
						    {
						    	ex.printStackTrace();
								LoggerTelnobex.fnLogException(ActivityEmailReader.this, DEBUG_STRING, ex);
						    }
						}
						}
			}
			
		};
		
		/**
		 * Called after a permission request was sent. It closes the request form and, when
		 * forwarding is restricted, runs the check again with reqCheck 0, so the stored request
		 * list is refreshed without starting a forward.
		 */
		@Override
		public void onRMSSuccess(String result) {
			
				Toast.makeText(ActivityEmailReader.this, "Request sent", Toast.LENGTH_LONG).show();
				Log.d("RMS Request 200",  "Response=" + result);

				if (alertDialog != null) {
					alertDialog.dismiss();
				}

				KIdentity objSelectedUser = ((TelnobexApp) this.getApplicationContext()).mCurrentSelectedIdentity;
				GXKFileHandler myGxk = new GXKFileHandler(ActivityAuthentication.mContext);

				if (RMS_Auth == 1 || RMS_Auth == 3) {

					if (NetworkConnection.getConnection(this, true)) {
						reqCheck = 0;

						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							new AsyncTaskCheckRMSRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXK().muserList.get(0).getGXKID(), null, originalSender, objSelectedUser.getEmailId());
						} else
							new AsyncTaskCheckRMSRequest(this).execute(myGxk.getGXK().muserList.get(0).getGXKID(), null, originalSender, objSelectedUser.getEmailId());
					}
				}

		}

		@Override
		public void onRMSErrorOccured(String error) {
			Toast.makeText(ActivityEmailReader.this, "Request sent failed, Please try again", Toast.LENGTH_LONG).show();
		}

		/**
		 * Stores every request node from the check result in the local database, then continues
		 * according to reqCheck: 1 decides whether to send a new request from the form, and -1
		 * goes on into the forward. Each child node is cast to Element and must contain all ten
		 * tags, or the cast or item(0) throws and the rest is skipped.
		 */
		@Override
		public void onRMSCheckSuccess(Node result) {
			Log.d("RMS Request 200",  "Response OK");
			
			KIdentity objSelectedUser;
			GXKFileHandler myGxk;
			TelnobexDataSource source = new TelnobexDataSource(ActivityEmailReader.this);	
			
			try {
				
				//get all the RMS Node
				NodeList nodeList = result.getChildNodes();
				
				if (nodeList != null) {
					for (int i = 0; i < nodeList.getLength(); i++) {

						Element req = (Element) nodeList.item(i);
						source.createRMSRequest(req.getElementsByTagName("requester").item(0).getTextContent(),
                                req.getElementsByTagName("requestid").item(0).getTextContent(),
                                req.getElementsByTagName("gxkid").item(0).getTextContent(),
                                req.getElementsByTagName("emails").item(0).getTextContent(),
                                req.getElementsByTagName("reasonforrequest").item(0).getTextContent(),
                                req.getElementsByTagName("status").item(0).getTextContent(),
                                req.getElementsByTagName("reasonfordeny").item(0).getTextContent(),
                                req.getElementsByTagName("created").item(0).getTextContent(),
                                req.getElementsByTagName("modified").item(0).getTextContent(),
                                req.getElementsByTagName("sender").item(0).getTextContent());
					}
				}
				
				
				if (reqCheck == 1)
				{
					objSelectedUser = ((TelnobexApp) this.getApplicationContext()).mCurrentSelectedIdentity;
					myGxk = new GXKFileHandler(ActivityAuthentication.mContext);
					// The form is validated again before its values are used; validate also
					// lower-cases and trims them in place.
					if (validate(edt_recipients, edt_reason) == true) {
						String recipients = edt_recipients.getText().toString().trim();
						// A trailing comma left by the comma tokenizer is removed, e.g. the text
						// "p, q," becomes "p, q". validate has already ensured the text is not
						// empty, so charAt stays in range.
						if (!(recipients.charAt(recipients.length() - 1) == ','))
						{
				            recipients = edt_recipients.getText().toString().trim();
						}
						else {
				            recipients = edt_recipients.getText().toString().trim().substring( 0, recipients.length() - 1 );
						}
						
						 // perm true means forwarding to these recipients is already allowed.
						 // Otherwise p_Status holds the stored request state as text, with the
						 // string null meaning that no request exists yet.
						 Bundle RMSDetails = source.CheckRMSStatus(myGxk.getGXK().muserList.get(0).getGXKID(), objSelectedUser.getEmailId(), recipients, originalSender);
						if (!RMSDetails.getBoolean("perm")) {
							if (!RMSDetails.getString("p_Status").toString().equals("null")) {
								// REQUESTED only informs the user and DENIED sends a new request;
								// any other status does nothing.
								if (RMSDetails.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
									ShowRMS("Request Status", "You are already requested for this recipients.", false, "OK");
								} else {
									if (RMSDetails.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
										if (NetworkConnection.getConnection(this, true)) {

                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                                new AsyncTaskSendRMSRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXK().muserList.get(0).getGXKID(),
																edt_recipients.getText().toString().trim(),
																objSelectedUser.getEmailId(),
																edt_reason.getText().toString().trim(),
																originalSender,
																extras.getString("Subject"),
																extras.getString("Sent"));
											}
                                            else
                                                new AsyncTaskSendRMSRequest(this).execute(myGxk.getGXK().muserList.get(0).getGXKID(),
																edt_recipients.getText().toString().trim(),
																objSelectedUser.getEmailId(),
																edt_reason.getText().toString().trim(),
																originalSender,
																extras.getString("Subject"),
																extras.getString("Sent"));
										}
									}
								}
							} else {
								// No earlier request: a new one is sent with the recipients,
								// reason, original sender and the email's subject and sent date.
								if (NetworkConnection.getConnection(this, true)) {
									new AsyncTaskSendRMSRequest(this).execute(myGxk.getGXK().muserList.get(0).getGXKID(),
											edt_recipients.getText().toString().trim(),
											objSelectedUser.getEmailId(),
											edt_reason.getText().toString().trim(),
											originalSender,
											extras.getString("Subject"),
											extras.getString("Sent"));
								}
							}
						} else {

							// Already granted: the form is closed and reqCheck becomes -1, so the
							// forward block just below runs within this same callback.
							if (alertDialog != null) {
								alertDialog.dismiss();
							}

							Toast.makeText(ActivityEmailReader.this, "It seems your request has been granted, please proceed further", Toast.LENGTH_LONG).show();
							reqCheck = -1;
						}
					}
				}
				
				if (reqCheck == -1)
				{
					
					myGxk = new GXKFileHandler(ActivityAuthentication.mContext);
					TelnobexApp Application = (TelnobexApp) getApplicationContext();
					objSelectedUser = Application.mCurrentSelectedIdentity;
					// Re-read from the extras because the permission level and sender drive the
					// forward that follows.
					RMS_Auth=getIntent().getExtras().getInt("ForwardPermission");
					originalSender=getIntent().getExtras().getString("originalSender");
							
					LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Password valid packing intent for forword/reply/replyall");
					
					Intent a = new Intent(this, ActivityEmailComposer.class);
					a.putExtra("From", getIntent().getExtras().getString("From"));
					a.putExtra("Sent", getIntent().getExtras().getString("Sent"));
					a.putExtra("To", getIntent().getExtras().getString("To"));
					a.putExtra("CC", getIntent().getExtras().getString("ccList"));
					a.putExtra("Subject", getIntent().getExtras().getString("Subject"));
					a.putExtra("Body", getIntent().getExtras().getString("Body"));
					a.putExtra("ForwardPermission", getIntent().getExtras().getInt("ForwardPermission"));
					a.putExtra("originalSender", getIntent().getExtras().getString("originalSender"));
					
					// Put the html body and also create the files in system.
					String htmlData = getIntent().getExtras().getString("HtmlBody");
					// Same draft preparation as in onOptionsItemSelected: the HTML page and its
					// EmailData files are copied into AttachmentsForDraft.
					if (htmlData!=null && htmlData.length()>0) {

						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Preparing html body");
						a.putExtra("HtmlBody", htmlData);

						File dir = new File(this.getApplicationInfo().dataDir
								+ "/AttachmentsForDraft");
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Creating AttachmentsForDraft dir");
						dir.mkdir();
						String dirPath = dir.getAbsolutePath() + "/";
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Copying telnobex.html to AttachmentsForDraft dir");
						Application.copyFile(this.getCacheDir().getAbsolutePath()
								+ "/telnobex.html", dirPath + "telnobex.html");

						File innerDir = new File(dirPath + "EmailData");
						innerDir.mkdir();

						// Copy files from EmailData dir
						File mainListDir = new File(this.getCacheDir()
								.getAbsolutePath() + "/EmailData");
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Copying files from EmailData dir to /AttachmentsForDraft/EmailData dir");
						for (File file : mainListDir.listFiles()) {
							Application.copyFile(file.getAbsolutePath(), this
									.getApplicationInfo().dataDir
									+ "/AttachmentsForDraft/EmailData/"
									+ file.getName());
						}
					}
					
					// Check if user s blocked using GXKID
					myGxk.getGXK();
					// A false result means forwarding is blocked for this GXK id and identity. The
					// Yes/No dialog then offers to open the request form, since sendFor is true.
					if (!source.CheckRMSGXKStatus(myGxk.getGXK().muserList.get(0).getGXKID(), objSelectedUser.getEmailId())) {
						ShowRMS(getResources().getString(R.string.lbl_d_blocked), getResources().getString(R.string.permission_denied_forward), true, "YesNo");
					} else {
						
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": forward button tapped");

						// 2 asks the composer for a forward, with the attachment names attached.
						a.putExtra("ForwordReplyReplyAll", 2);
						a.putExtra("Attachments", m_arrAttachments);

						if(m_arrAttachments != null)
						{
							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Attachments are present so copying them to AttachmentsForDraft dir");
							// Attachments are copied from the cache into AttachmentsForDraft,
							// replacing stale copies, before the composer starts.
							String dirPath = this.getCacheDir() + "/Attachments/";
							File dir = new File(this.getApplicationInfo().dataDir + "/AttachmentsForDraft");
							dir.mkdir();

							String dirPath2 = dir.getAbsolutePath() + "/";

							// Read all files sorted into the values-array
							for (String mFileName : m_arrAttachments) {
								File checkFile = new File(dirPath2 + mFileName);
								if (checkFile.exists()) {
									checkFile.delete();
								}
								Application.copyFile(dirPath + mFileName, dirPath2 + mFileName);
							}

							LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Starting activity for forword/reply/replyall");
							startActivity(a);
						}
					}
						
				}

			} catch (Exception e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
			}
		}

		@Override
		public void onRMSCheckError(String error) {
			
		}

		/**
		 * Builds one of two dialogs. With a message, it is a simple dialog whose buttons are
		 * Yes/No or OK according to form. With a null message, it is the permission-request form,
		 * whose Send, Cancel and Clear buttons get their listeners after show, so pressing them
		 * does not close the dialog automatically.
		 */
		public void ShowRMS(String Title, String Message, boolean sendFor, String form){

			TelnobexApp app = (TelnobexApp) getApplicationContext();
			// With a login timeout of 0, every button below skips the relogin redirect.
			int nLoginTimeOut = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();

			AlertDialog.Builder adb = new AlertDialog.Builder(ActivityEmailReader.this);
			// Not cancelable, so the dialog closes only through its buttons.
			adb.setTitle(Title).setCancelable(false);

			if (Message != null)
				adb.setMessage(Message);
			else {
				LayoutInflater inflater = (LayoutInflater) ActivityEmailReader.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View layout = inflater.inflate(R.layout.dialog_request_permission, null, false);
				edt_recipients = (MultiAutoCompleteTextView) layout.findViewById(R.id.edt_recipients);
				edt_reason = (EditText) layout.findViewById(R.id.edt_reason);

				adapter = new ArrayAdapter<String>(ActivityEmailReader.this,
						android.R.layout.simple_dropdown_item_1line, app.mListEmailContacts);
				edt_recipients.setAdapter(adapter);
				// CommaTokenizer makes the suggestions complete each comma-separated address
				// separately.
				edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
				edt_recipients.setAdapter(adapter);
				edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

				edt_recipients.addTextChangedListener(new TextWatcher() {
					// Live hint only: the error appears once a second token without '@' is found,
					// so "p@q, r" passes but "r, s" is flagged. The full check happens in validate
					// when Send is pressed.
					public void afterTextChanged(Editable e) {
						// Split recipients by comma. Check if there is more than one
						// token without @ character, then show error
						
						String[] emails = e.toString().split(",");
						Boolean oneAtIsVaild = false;
						int countOfInvalid = 0;
						
						for (String email : emails) {
							if (!email.contains("@")) {
								
								if (countOfInvalid > 0)
									oneAtIsVaild = true;
								countOfInvalid++;
							}
						}

						if (oneAtIsVaild)
							edt_recipients.setError(getString(R.string.error_SomeEmailAddressInvalid));
						else
							edt_recipients.setError(null);
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

				});

				TelnobexDataSource source = new TelnobexDataSource(ActivityEmailReader.this);

				adb.setView(layout);

				// Buttons are added with null listeners and bound after show, because a listener
				// passed to the builder would dismiss the dialog on every press.
				adb.setPositiveButton(getString(R.string.lbl_d_send), null);
				adb.setNegativeButton(getString(R.string.lbl_d_cancel), null);
				adb.setNeutralButton(getString(R.string.lbl_d_clear), null);
				alertDialog = adb.create();

				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog.show();
				// alert dialog button
				Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) b.getLayoutParams();
				// Weight 10 stretches the button across the button bar.
				params.weight = 10;
				b.setLayoutParams(params);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Send: if the form validates and the network is up, a check starts with
						// reqCheck 1 and onRMSCheckSuccess decides whether to send a request. The
						// form stays open meanwhile.
						if (!app.fnIsSessionTimeout()
								&& nLoginTimeOut != 0) {
							// Autologout persion not valid, so flick to
							// password validator activity
							Intent i = new Intent(
									ActivityEmailReader.this,
									ActivityAuthentication.class);
							i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
							startActivity(i);
						} else {
							
							TelnobexApp Application = (TelnobexApp) getApplicationContext();
							KIdentity objSelectedUser = Application.mCurrentSelectedIdentity;

							GXKFileHandler myGxk = new GXKFileHandler(ActivityAuthentication.mContext);
							TelnobexDataSource source = new TelnobexDataSource(ActivityEmailReader.this);
							if (validate(edt_recipients, edt_reason) == true) {
								if (NetworkConnection.getConnection(ActivityEmailReader.this, true)) {
									reqCheck = 1;

                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                        new AsyncTaskCheckRMSRequest(ActivityEmailReader.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myGxk.getGXK().muserList.get(0).getGXKID(), null, originalSender, objSelectedUser.getEmailId());
                                    }
                                    else
                                        new AsyncTaskCheckRMSRequest(ActivityEmailReader.this).execute(myGxk.getGXK().muserList.get(0).getGXKID(), null, originalSender, objSelectedUser.getEmailId());
								}
							}
						}
					}

				});

				Button c = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				LinearLayout.LayoutParams cParam = (LinearLayout.LayoutParams) c.getLayoutParams();
				cParam.weight = 10;
				b.setLayoutParams(cParam);
				c.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (!app.fnIsSessionTimeout()
								&& nLoginTimeOut != 0) {
							// Autologout persion not valid, so flick to
							// password validator activity
							Intent i = new Intent(ActivityEmailReader.this, ActivityAuthentication.class);
							i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
							startActivity(i);
						} else {
							// Cancel closes the form only while the session is valid.
							alertDialog.dismiss();
						}
					}

				});

				Button d = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				LinearLayout.LayoutParams dParam = (LinearLayout.LayoutParams) d.getLayoutParams();
				dParam.weight = 10;
				b.setLayoutParams(dParam);
				d.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!app.fnIsSessionTimeout()
								&& nLoginTimeOut != 0) {
							// Autologout persion not valid, so flick to
							// password validator activity
							Intent i = new Intent(ActivityEmailReader.this, ActivityAuthentication.class);
							i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
							startActivity(i);
						} else {
							// Clear empties both fields and enables them again.
							edt_recipients.setText(null);
							edt_recipients.setEnabled(true);
							edt_reason.setText(null);
							edt_reason.setEnabled(true);
						}
					}

				});

			}

			// Buttons for message dialogs only
			if (Message != null) {
			// Yes with sendFor opens the request form by calling ShowRMS again with a null
			// message. No only performs the session check.
			if (form.equals("YesNo")) {
				
				adb.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int item) {

								if (!app.fnIsSessionTimeout()
										&& nLoginTimeOut != 0) {
									Intent i = new Intent(ActivityEmailReader.this, ActivityAuthentication.class);
									i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
									startActivity(i);
								} else {
									if (sendFor) {
										ShowRMS(getString(R.string.permission_request_popup_title), null, true, "SendCancelClear");
									}
								}
							}
						}).setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int item) {
								if (!app.fnIsSessionTimeout()
										&& nLoginTimeOut != 0) {
									// Autologout persion not valid, so flick to
									// password validator activity
									Intent i = new Intent(ActivityEmailReader.this, ActivityAuthentication.class);
									i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
									startActivity(i);
								}
							}
						}).setIcon(R.drawable.ic_launcher).show();
			} else if (form.equals("OK")) {
				// OK only performs the session check; the builder's default handling closes the
				// dialog.
				adb.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								
								if (!app.fnIsSessionTimeout()
										&& nLoginTimeOut != 0) {
									Intent i = new Intent(ActivityEmailReader.this,
											ActivityAuthentication.class);
									i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
									startActivity(i);
								}
							}
						}).setIcon(R.drawable.ic_launcher).show();
			}
			}

		}

		private boolean validate(MultiAutoCompleteTextView email, EditText reason)
		{
			email.setText(email.getText().toString().toLowerCase().trim());
			reason.setText(reason.getText().toString().trim());

			String[] emails = ((String) email.getText().toString()).split(",");
			Boolean oneAtIsVaild = false;
			for(String e : emails)
			{
				e = e.trim();
				// Each entry must be non-empty and match the platform's email pattern. The loop
				// stops at the first entry that does not, leaving the flag false.
				oneAtIsVaild = !TextUtils.isEmpty(e) && Patterns.EMAIL_ADDRESS.matcher(e).matches();
				if(!oneAtIsVaild) //break at first false.
				{
					break;
				}
			}//end for

			email.setText(email.getText().toString().toLowerCase().trim());

			if (email.getText().toString().length() <= 0)
			{
				email.setError(getString(R.string.error_field_required));
				return false;
			}
			else{
				if(!oneAtIsVaild)//some invalid
				{
					email.setError(getString(R.string.error_SomeEmailAddressInvalid));
					return false;
				}else{
					email.setError(null);

					// Reset errors
					reason.setText(reason.getText().toString().trim());
					if (reason.getText().toString().length() <= 0) {
						reason.setError(getString(R.string.error_field_required));
						return  false;
					} else {
						reason.setError(null);
						return true;
					}
				}
			}
		}

	/**
	 * Callback method defined in DeleteCallbacks used to inform the Activity ActivityEmailReader regarding
	 * the success case of the task task_deleteEmail.class.
	 */
	@Override
	public void onDeleteSuccess(String ms, String emailId, String strFolder) {
		// Removes the cached .gxk copy named after emailId, deletes the database row under the
		// loginId_authmode key and folder, sets isRevokedORDeleted on the app and closes the
		// reader.
		try {
			File f = new File(Environment.getExternalStorageDirectory()+"/TelnobexRestoredFile/GXKFileHandler/"+emailId+".gxk");
			if(f.exists()){
				f.delete();
			}
			SharedPreferences Pref = getSharedPreferences("auth",
					Activity.MODE_PRIVATE);
			int currentAuthmode = Pref.getInt("authmode", 0);
			TelnobexApp Application = (TelnobexApp) getApplicationContext();
			source.fnDbDeleteEmail(Application.mLastLoginId + "_"
					+ currentAuthmode, strFolder, emailId);
			Application.isRevokedORDeleted = true;
			Toast.makeText(ActivityEmailReader.this,
					"Email removed successfully", Toast.LENGTH_LONG).show();
			this.finish();
		} catch (Exception exRevoke) {
			exRevoke.printStackTrace();
			LoggerTelnobex.fnLogException(ActivityEmailReader.this, DEBUG_STRING,
					exRevoke);
		}
	}

	/**
	 * Callback method defined in DeleteCallbacks used to inform the Activity ActivityEmailReader regarding
	 * the error occured in running task_DeleteEmail.class.
	 */
	@Override
	public void onDeleteErrorOccured(String ms) {
		// Shows the task's message in a dialog; the reader stays open so the user can retry.
		AlertDialog alertDialog = new AlertDialog.Builder(ActivityEmailReader.this).setTitle(this.getResources().getString(R.string.telnobex)).setMessage(ms).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(R.drawable.ic_launcher).show();
	}

	/**
	 * Callback method defined in RevokeCallbacks used to inform the Activity ActivityEmailReader regarding
	 * the success case of the task task_RevokeEmail.class.
	 */
	@Override
	public void onRevokeSuccess(String ms, String im) {
		// Removes the cached .gxk copy named after the returned id, marks the email revoked in the
		// database by that id alone, sets isRevokedORDeleted and closes the reader.
		try {
			File f = new File(Environment.getExternalStorageDirectory()+"/TelnobexRestoredFile/GXKFileHandler/"+im+".gxk");
			if(f.exists()){
				f.delete();
			}
			TelnobexApp Application = (TelnobexApp) getApplicationContext();
			source.fnDbRevokeEmail(im);
			Application.isRevokedORDeleted = true;
			Toast.makeText(ActivityEmailReader.this, "Email revoked successfully", Toast.LENGTH_LONG).show();
			this.finish();
		} catch (Exception exRevoke) {
			exRevoke.printStackTrace();
			LoggerTelnobex.fnLogException(ActivityEmailReader.this, DEBUG_STRING, exRevoke);
		}
	}
	
	/**
	 * Callback method defined in RevokeCallbacks used to inform the Activity ActivityEmailReader regarding
	 * the error occured in running task_RevokeEmail.class.
	 */
	@Override
	public void onRevokeErrorOccured(String ms) {
		// Shows the task's message in a dialog; the reader stays open.
		AlertDialog alertDialog = new AlertDialog.Builder(ActivityEmailReader.this).setTitle(this.getResources().getString(R.string.telnobex)).setMessage(ms).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(R.drawable.ic_launcher).show();
	}

	

	/**
	 * Reloads the encrypted email from m_strFilePath with the app's service point and base path,
	 * then restores it with the logged-in identity, the last password used and the server time. An
	 * empty extension from restoreFile means failure: isError is set and the handler's error
	 * message is returned. Any exception is logged and finishes the activity, and the method then
	 * returns an empty string.
	 */
	public String fnTimeOutError() {
		try {
			
			TelnobexApp app = (TelnobexApp) getApplicationContext();
			
			Date serverDT = app.m_ServerDateTime;
			
			GXKFileHandler myGXKFileHandler = new GXKFileHandler(ActivityAuthentication.mContext);
			// Assign the SP to GXK
			myGXKFileHandler.setServicePoint(app.mObjGxk.getServicePoint());
			myGXKFileHandler
					.setAppDataPath(m_strBasePath);
			myGXKFileHandler.getGXK().loadGXK(
					m_strFilePath);
			
			KIdentity loggedInUser = app.mCurrentSelectedIdentity;
			String strLoggedInUser = loggedInUser.getEmailId();

			//Decrypt file and return the extension name
			
			String strExtension = myGXKFileHandler.restoreFile(loggedInUser , app.mLastPasswordUsed, m_strBasePath, true, serverDT, true);
			
			if(strExtension.isEmpty()){
				isError = true;
				return myGXKFileHandler.getErrorMessage();
			}
			else
				return "";
			
		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, ex);
			
			finish();
		}
		return "";
	}
	
}
