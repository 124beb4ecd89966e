/*
 * Collects SMTP server settings (host, port, security mode, sign-in flag, identity, sender address
 * and password) and proves them by sending a test email before saving them. onCreate fills the
 * form from settings that SMTPManager has stored under app.mLastLoginId. The listeners and
 * fnValidate copy the form into the static Config fields, and AuthenticateSMTP later reads those
 * fields on a background thread. So fnValidate must run before the task starts. A successful send
 * stores every value back through SMTPManager, resets the form and closes the screen, while a
 * failure shows the error text that the task returned.
 */
package com.telnobex.galaxkeyandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeyandroid.util.SMTPManager;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class ActivityEmailClient extends AppCompatActivity {
    /**
     * Holds the runtime class name, which prefixes every progress and exception log line from this
     * screen.
     */
    String DEBUG_STRING = getClass().getName();
    /**
     * Set in onCreate from the application context; its mLastLoginId is the key for every
     * SMTPManager read, write and delete here.
     */
    TelnobexApp app;
    SMTPManager smtpManager;
    /**
     * Holds the running test task so the progress dialog's Cancel button and onPostExecute can
     * reach it.
     */
    AuthenticateSMTP smTask;
    private EditText editTextPort, editEmail, editIdentity, editPassword;
    private AutoCompleteTextView editTextHost;
    private Switch swt_isSignIn;
    private Spinner spnSecurityType;
    private ArrayAdapter suggestionArrayAdapter, sectypeArrayAdapter;
    private TextView tv_disclaimer, tv_disclaimer_desc, tv_gmail_setting;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smtpsettings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.nav_smtp));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        tv_disclaimer = (TextView)findViewById(R.id.tv_disclaimer);
        tv_disclaimer_desc = (TextView)findViewById(R.id.tv_disclaimer_desc);
        tv_gmail_setting = (TextView)findViewById(R.id.tv_gmail_setting);
        editTextHost = (AutoCompleteTextView) findViewById(R.id.editTextHost);
        editTextPort = (EditText) findViewById(R.id.editTextPort);
        editIdentity = (EditText) findViewById(R.id.editIdentity);
        editEmail = (EditText) findViewById(R.id.editEmail);
        editPassword = (EditText) findViewById(R.id.editPassword);
        swt_isSignIn = (Switch) findViewById(R.id.swt_isSignIn);
        spnSecurityType = (Spinner) findViewById(R.id.spnSecurityType);

        // The spinner's position indexes straight into item_security_type in onItemSelected. The
        // prefill below assumes position 1 is TLS, position 2 is SSL and position 0 is anything
        // else, so the array order must match.
        sectypeArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.item_security_type));
        spnSecurityType.setAdapter(sectypeArrayAdapter);
        suggestionArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.item_host_suggestion));
        editTextHost.setAdapter(suggestionArrayAdapter);
        // A threshold of 1 makes host suggestions appear after the first typed character.
        editTextHost.setThreshold(1);

        // On picking a suggestion, the host text is matched by substring against the first three
        // entries of item_host_selection, in order. The first match replaces the host with that
        // entry and the port with the entry at the same index of item_port_selection. Both arrays
        // must therefore be parallel and hold at least three items. If nothing matches, the picked
        // text stays and the port is left unchanged.
        editTextHost.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
             String[] Host = getResources().getStringArray(R.array.item_host_selection);
                String[] Port = getResources().getStringArray(R.array.item_port_selection);
                if (editTextHost.getText().toString().contains(Host[0])) {
                    editTextHost.setText(Host[0]);
                    editTextPort.setText(Port[0]);
                } else if (editTextHost.getText().toString().contains(Host[1])) {
                    editTextHost.setText(Host[1]);
                    editTextPort.setText(Port[1]);
                } else if (editTextHost.getText().toString().contains(Host[2])) {
                    editTextHost.setText(Host[2]);
                    editTextPort.setText(Port[2]);
                }
                // Resetting the text moves the cursor, so it is placed back at the end of the
                // host.
                editTextHost.setSelection(editTextHost.getText().toString().length());

            }
        });

        editTextHost.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Runs after every edit and uses a case-sensitive substring test. For example,
                // "smtp.gmail.com" shows the clickable hint row, while "SMTP.GMAIL.COM" hides it.
                if(editable.toString().contains("gmail"))
                {
                    tv_gmail_setting.setText(Html.fromHtml("If you are configuring Gmail account please make sure your google account setting \"Allow apps\" is ON. <font color=\"#0000FF\">Click Here</font> for goto settings."));
                    tv_gmail_setting.setVisibility(View.VISIBLE);
                }
                else
                    {
                        tv_gmail_setting.setVisibility(View.GONE);
                    }

            }
        });

        spnSecurityType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // This is the only place Config.SECURITYTYPE is written, so the background task
                // uses whatever the spinner last reported, including the selection restored in
                // onCreate.
                Config.SECURITYTYPE = getResources().getStringArray(R.array.item_security_type)[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        swt_isSignIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Config.SIGNIN follows the switch only when its checked state actually changes. A
                // setChecked call that leaves the state as it was does not pass through here.
                Config.SIGNIN = b;
            }
        });


        tv_disclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the disclaimer panel. A visible panel is made transparent, slid up by
                // its own height and, when the animation ends, set to GONE with a down arrow. A
                // hidden panel is slid back to zero and faded in, and it becomes VISIBLE with an
                // up arrow only when that animation ends.
                if(tv_disclaimer_desc.getVisibility()==View.VISIBLE)
                {
                    tv_disclaimer_desc.setAlpha(0.0f);
                    tv_disclaimer_desc.animate()
                            .translationY(-tv_disclaimer_desc.getHeight())
                            .alpha(0.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    tv_disclaimer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disclaimer,0,R.drawable.ic_down_drop,0);
                                    tv_disclaimer_desc.setVisibility(View.GONE);
                                }
                            });
                }else
                {
                    tv_disclaimer_desc.animate()
                            .translationY(0)
                            .alpha(1.0f)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    tv_disclaimer.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disclaimer,0,R.drawable.ic_up,0);
                                    tv_disclaimer_desc.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }
        });

        tv_gmail_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fnGotoGmail();
            }
        });
        // When a login id is known it fills both address fields. The identity field is then
        // locked, with white background and black text so it stays readable while disabled.
        app = (TelnobexApp)getApplicationContext();
        if(!TextUtils.isEmpty(app.mLastLoginId)) {
                editEmail.setText(app.mLastLoginId);
                editIdentity.setText(app.mLastLoginId);
                editIdentity.setEnabled(false);
                editIdentity.setBackgroundColor(Color.WHITE);
                editIdentity.setTextColor(Color.BLACK);
        }

        smtpManager = new SMTPManager();
        // A non-empty stored identity for this login id means saved settings exist, so every field
        // is loaded from them. The security type is compared ignoring case against the TLS and SSL
        // strings, so for example "tls" selects position 1.
        if(!TextUtils.isEmpty(smtpManager.getIDENTITY(app.mLastLoginId))) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+"; Showing saved smtp settings");
            editTextHost.setText(smtpManager.getHOST(app.mLastLoginId));
            editTextPort.setText(smtpManager.getPORT(app.mLastLoginId));
            if (smtpManager.getSECURITYTYPE(app.mLastLoginId).equalsIgnoreCase(getResources().getString(R.string.secTypeTLS)))
                spnSecurityType.setSelection(1);
            else if(smtpManager.getSECURITYTYPE(app.mLastLoginId).equalsIgnoreCase(getResources().getString(R.string.secTypeSSL)))
                spnSecurityType.setSelection(2);
            else
                spnSecurityType.setSelection(0);

            if (smtpManager.getSIGNIN(app.mLastLoginId))
                swt_isSignIn.setChecked(true);
            else
                swt_isSignIn.setChecked(false);
            editIdentity.setText(smtpManager.getIDENTITY(app.mLastLoginId));
            editEmail.setText(smtpManager.getEMAIL(app.mLastLoginId));
            editPassword.setText(smtpManager.getPASSWORD(app.mLastLoginId));
            // Focus is moved to the identity field here, and the keyboard opened by that focus is
            // hidden just below.
            editEmail.clearFocus();
            editIdentity.requestFocus();
        }
        // Hides the soft keyboard for whichever view holds focus; nothing is done when no view has
        // focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getCurrentFocus()!=null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_smtp_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id)
        {
            // Delete goes ahead only when app.fnIsSessionTimeout() returns true; otherwise the
            // user is sent to log in again. After confirmation, the stored settings for this login
            // id are removed and the form is reset.
            case R.id.action_delete:
                if (app.fnIsSessionTimeout()) {
                    new AlertDialog.Builder(this)
                            .setTitle("Delete configuration?")
                            .setMessage("Are you sure you want to delete SMTP configuration for " + app.mLastLoginId + " identity?")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    smtpManager = new SMTPManager();
                                    smtpManager.deleteConfig(app.mLastLoginId);
                                    fnClear();
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(R.drawable.ic_launcher)
                            .show();
                } else {
                   fnTimeOut();
                }
                return true;
            // Save needs the same session check plus a true result from
            // NetworkConnection.getConnection before the validation and test-send flow starts.
            case R.id.action_save:
                if (app.fnIsSessionTimeout()) {
                    if(NetworkConnection.getConnection(this,true))
                        fnSendEmail();
                } else {
                    fnTimeOut();
                }
                return true;
            // The Up arrow closes this screen without saving anything.
            case android.R.id.home:
                LoggerTelnobex.fnLogProgress(DEBUG_STRING+"; finishing smtp screen");
                finish();

               return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Opens the authentication screen in re-login mode through the "ShowEmailWriter" extra. This
     * activity is left on the stack underneath.
     */
    private void fnTimeOut() {
        LoggerTelnobex.fnLogProgress( DEBUG_STRING +": Timeout");
        Intent intent = new Intent(this, ActivityAuthentication.class);
        intent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
        startActivity(intent);
    }
    /**
     * Only a form that passes validation reaches the confirmation dialog, which names the
     * Config.EMAIL just set as the test recipient. "Send" creates a new task, keeps it in smTask
     * so it can be cancelled, and starts it. The dialog has no other button, so closing it sends
     * nothing.
     */
    private void fnSendEmail() {
        if(fnValidate()) {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING+"; showing dialog for check email sent.");
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.telnobex))
                    .setMessage(Html.fromHtml("Make sure you test your email sending any time you change the email settings. Send the test to <b><u>" + Config.EMAIL + "</u></b>. Confirm that the message is received."))
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING+"; Clicked dialog ok");
                            smTask = new AuthenticateSMTP(ActivityEmailClient.this);
                            smTask.execute();
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();


        }
    }

    /**
     * Opens a chooser to view the settings web page; any failure to start it is printed and logged
     * instead of crashing the screen.
     */
    private void fnGotoGmail() {
        try {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://myaccount.google.com/lesssecureapps")), "Go to"));
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
        }
    }


    /**
     * Trims every text field in place and copies the five values into Config. Each check runs
     * independently, so every empty field gets its own "Required" error at once. The result is
     * false if any one of them is empty. Security type and sign-in are not touched here because
     * the listeners keep those Config fields current.
     */
    private boolean fnValidate() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + "; ");
        boolean result = true;
        editTextHost.setText(editTextHost.getText().toString().trim());
        editTextPort.setText(editTextPort.getText().toString().trim());
        editEmail.setText(editEmail.getText().toString().trim());
        editIdentity.setText(editIdentity.getText().toString().trim());
        editPassword.setText(editPassword.getText().toString().trim());
        Config.HOST = editTextHost.getText().toString().trim();
        Config.PORT = editTextPort.getText().toString().trim();
        Config.EMAIL = editEmail.getText().toString().trim();
        Config.IDENTITY = editIdentity.getText().toString().trim();
        Config.PASSWORD = editPassword.getText().toString().trim();

        if(TextUtils.isEmpty(Config.PASSWORD))
        {
            editPassword.setError("Required");
            editPassword.setSelection(0);
            result = false;
        }
        if(TextUtils.isEmpty(Config.IDENTITY))
        {
            editIdentity.setError("Required");
            editIdentity.setSelection(0);
            result = false;
        }
        if(TextUtils.isEmpty(Config.EMAIL))
        {
            editEmail.setError("Required");
            editEmail.setSelection(0);
            result = false;
        }
        if(TextUtils.isEmpty(Config.PORT))
        {
            editTextPort.setError("Required");
            editTextPort.setSelection(0);
            result = false;
        }
        if(TextUtils.isEmpty(Config.HOST))
        {
            editTextHost.setError("Required");
            editTextHost.setSelection(0);
            result = false;
        }

        return result;
    }

    /**
     * Clears the five text values in Config and resets the form to its defaults. The address
     * fields return to the login id, security goes to position 0 and sign-in is turned on.
     */
    private void fnClear() {
        Config.HOST = null;
        Config.PORT = null;
        Config.EMAIL = null;
        Config.IDENTITY  = null;
        Config.PASSWORD = null;

        editTextHost.setText(null);
        editTextPort.setText(null);
        editIdentity.setText(app.mLastLoginId);
        editEmail.setText(app.mLastLoginId);
        editPassword.setText(null);

        spnSecurityType.setSelection(0);
        swt_isSignIn.setChecked(true);
    }
    /**
     * Sends one test message on a background thread using the values in Config and returns either
     * the success marker "connected" or a message for the user.
     */
    class AuthenticateSMTP extends AsyncTask<Void, Void, String> {
        private Context context;
        private ProgressDialog progressDialog;
        private Session session;
        /**
         * Field initializers run when the task is constructed, which is after fnValidate, so the
         * recipient is the validated sender address; the test mail goes to oneself.
         */
        private String recipients = Config.EMAIL;
        private String subject = "Android SMTP configuration";
        private String message = "<p style=\"color:#cf3535;\">This is test email being sent via Telnobex Android platform.</p>";


        /**
         * The context is the activity; it owns the progress and error dialogs and supplies the
         * security-type strings.
         */
        public AuthenticateSMTP(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setTitle("Authenticating");
            progressDialog.setMessage("Please wait...");
            // Back cannot dismiss the dialog, so its Cancel button is the only way out. It calls
            // cancel(true), and a cancelled AsyncTask skips onPostExecute, so nothing is saved.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (smTask != null) {
                        smTask.cancel(true);
                        dialog.dismiss();
                    } else
                        dialog.dismiss();
                }
            });
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... arg0) {

            try {
                // Builds the SMTP properties from Config. A TLS match enables STARTTLS, an SSL
                // match enables SSL, and any other value sets neither. mail.smtp.auth is set from
                // the sign-in flag.
                Properties props = new Properties();
                props.put("mail.smtp.host", Config.HOST);
                props.put("mail.smtp.port", Config.PORT);

                if (Config.SECURITYTYPE.equalsIgnoreCase(context.getResources().getString(R.string.secTypeTLS)))
                    props.put("mail.smtp.starttls.enable", "true");
                else if (Config.SECURITYTYPE.equalsIgnoreCase(context.getResources().getString(R.string.secTypeSSL)))
                    props.put("mail.smtp.ssl.enable", "true");

                if (Config.SIGNIN) {
                    props.put("mail.smtp.auth", "true");

                } else {
                    props.put("mail.smtp.auth", "false");
                }
                props.put("mail.smtp.debug", "true");
                props.put("mail.smtp.socketFactory.port", "587");
                props.put("mail.smtp.socketFactory.fallback", "false");
                props.put("mail.smtps.timeout", "1000");
                props.put("mail.smtps.connectiontimeout", "1000");
                // This session's authenticator answers with the Config address and password; here
                // the session is used only to build the message.
                session = Session.getDefaultInstance(props,
                        new Authenticator() {
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(Config.EMAIL, Config.PASSWORD);
                            }
                        });

                // The message goes from and to the same address, with the HTML body as the single
                // part of a multipart.
                MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(Config.EMAIL));
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipients));
                message.setSubject(subject);

                Multipart mp = new MimeMultipart();
                MimeBodyPart bp2 = new MimeBodyPart();
                bp2.setContent(this.message,"text/html");
                mp.addBodyPart(bp2);
                message.setContent(mp);
                message.saveChanges();
                // Sending uses a second session from the same properties but with no
                // authenticator. The host, the port parsed as an int and the credentials are
                // passed straight to connect.
                Transport tr = Session.getInstance(props, null).getTransport("smtp");
                tr.connect((String)props.get("mail.smtp.host"), Integer.parseInt(props.get("mail.smtp.port").toString()), Config.EMAIL, Config.PASSWORD);
                tr.sendMessage(message, message.getRecipients(Message.RecipientType.TO));
                tr.close();
                session = null;
                // "connected" is the success marker that onPostExecute compares ignoring case; any
                // other returned string is shown as an error.
                return "connected";
            } catch (AuthenticationFailedException ex) {
                ex.printStackTrace();
                session = null;
                return "Authentication failed. Invalid Username, Password or configuration setting.\n\nFor more details about smtp configuration contact your administrator.";
            } catch (MessagingException ex) {
                ex.printStackTrace();
                session = null;
                return "Invalid settings, make sure your smtp configuration setting is valid and try again.\n\nFor more details about smtp configuration contact your administrator.";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                progressDialog.dismiss();
                // On success, all seven settings are stored under the login id before fnClear
                // wipes Config, because the stored values are read from Config. On failure, the
                // returned text is shown in a dialog that only its OK button can close.
                if (result.equalsIgnoreCase("connected")) {
                    Toast.makeText(context,"Email configuration succeeded", Toast.LENGTH_LONG).show();
                    SMTPManager manager = new SMTPManager();
                    manager.setIDENTITY(app.mLastLoginId);
                    manager.setEMAIL(app.mLastLoginId, Config.EMAIL);
                    manager.setPASSWORD(app.mLastLoginId, Config.PASSWORD);
                    manager.setHOST(app.mLastLoginId, Config.HOST);
                    manager.setPORT(app.mLastLoginId, Config.PORT);
                    manager.setSECURITYTYPE(app.mLastLoginId, Config.SECURITYTYPE);
                    manager.setSIGNIN(app.mLastLoginId, Config.SIGNIN);
                    fnClear();
                }
                else {
                    new AlertDialog.Builder(context)
                            .setTitle("Error")
                            .setMessage(result)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(R.drawable.ic_launcher)
                            .setCancelable(false)
                            .show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Runs even if showing the result threw. The screen closes only after a successful
                // test, so on failure the user can correct the form and save again.
                if (result.equalsIgnoreCase("connected")) {
                    ActivityEmailClient.this.finish();
                }
                ActivityEmailClient.this.smTask.cancel(true);
            }
            }
        }
}
