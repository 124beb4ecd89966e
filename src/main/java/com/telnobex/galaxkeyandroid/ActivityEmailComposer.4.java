package com.telnobex.galaxkeyandroid;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Sqlite.TelnobexDataSource;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;

/**
 * Email composer screen that also hosts the forward-permission request dialog and receives the
 * results of sending and checking those requests.
 */
public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks, MyAlertDilogFragment.AlertDialogCallbacks,
        Html.ImageGetter, ListdialogFragment.ListCallBacks, View.OnClickListener, AsyncTaskSendRMSRequest.RequestPermissionCallbacks, AsyncTaskCheckRMSRequest.CheckRequestCallbacks {




    ArrayAdapter<String> adapter = null;
    String mailSubject = "";
    String mailSenton = "";

    /**
     * Sent with every status check and permission request; it stays "" unless set elsewhere.
     */
    String originalSender = "";

    /**
     * Only the values 1 and 3 lead to a status check after a successful request.
     */
    int RMS_Auth = 0;
    int reqCheck = 0;






    /**
     * With a non-null message this shows an info dialog whose buttons are chosen by buttons
     * ("YesNo" or "OK"; any other value shows nothing). With a null message it shows the
     * permission request form with Send, Cancel and Clear. Every button first checks the session.
     * When fnIsSessionTimeout() is false and the login timeout is non-zero, it opens
     * ActivityAuthentication with ShowEmailWriter = 4 instead of acting.
     */
    public void ShowRMS(String title, String message, final boolean sendForReq, String buttons) {
        final TelnobexApp app = ((TelnobexApp) getApplicationContext());
        final KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
        // Read once when the dialog is built, so later clicks use this value, not a fresh one.
        final int nLoginTimeOut = app.mCurrentSelectedIdentity.getLoginTimeoutOnClients();
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setTitle(title).setCancelable(false);
        if (message != null) {

            dlgAlert.setMessage(message);
            // buttons must be non-null whenever message is non-null.
            if (buttons.equals("YesNo")) {
                dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                            Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                            intent.putExtra("ShowEmailWriter", 4);
                            ActivityEmailComposer.this.startActivity(intent);
                        } else if (sendForReq) {
                            // A null message makes this call build the request form; the buttons
                            // argument is not read on that path.
                            ShowRMS(getString(R.string.permission_request_popup_title), null, true, "SendCancelClear");
                        }
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                            Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                            intent.putExtra("ShowEmailWriter", 4);
                            ActivityEmailComposer.this.startActivity(intent);
                        }
                    }
                }).setIcon(R.drawable.ic_launcher).show();
            } else if (buttons.equals("OK")) {
                dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                            Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                            intent.putExtra("ShowEmailWriter", 4);
                            ActivityEmailComposer.this.startActivity(intent);
                        }

                    }
                }).setIcon(R.drawable.ic_launcher).show();
            }
        } else {
            LayoutInflater myLayout = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = myLayout.inflate(R.layout.dialog_request_permission, null, false);
            final MultiAutoCompleteTextView edt_recipients = (MultiAutoCompleteTextView) view.findViewById(R.id.edt_recipients);
            final EditText edt_reason = (EditText) view.findViewById(R.id.edt_reason);
            String str = mMultiAutoCompletTextViewTO.getText().toString().trim();

            // The trimmed TO text must hold at least one character here, since its last character
            // is read.
            char lastChar = str.charAt(str.length() - 1);
            if (lastChar == ',') {
                edt_recipients.setText(str + "" + mMultiAutoCompleteTextViewCC.getText().toString().trim());
            } else {
                edt_recipients.setText(str + "," + mMultiAutoCompleteTextViewCC.getText().toString().trim());
            }

            // Suggestions come from app.mListEmailContacts, and the comma tokenizer completes each
            // comma-separated entry on its own.
            adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, app.mListEmailContacts);
            edt_recipients.setAdapter(adapter);
            edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());


            edt_recipients.setAdapter(adapter);
            edt_recipients.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());


            edt_recipients.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Flags the field once more than one entry lacks an '@'
                    String[] emails = editable.toString().split(",");
                    Boolean bool = false;
                    int i = 0;
                    for (String mail : emails) {
                        if (!mail.contains("@")) {
                            if (i > 0) {
                                bool = true;
                            }
                            i = i + 1;
                        }
                    }
                    if (bool) {
                        edt_recipients.setError((getString(R.string.error_SomeEmailAddressInvalid)));
                    } else {
                        edt_recipients.setError(null);
                    }
                }
            });


            TelnobexDataSource ds = new TelnobexDataSource(this);


            dlgAlert.setView(view);


            // Null listeners here and real ones set after show() keep the dialog open on a click,
            // because listeners given to the builder always dismiss it. getButton() only returns
            // the buttons once show() has run, so this order must stay.
            dlgAlert.setPositiveButton(getString(R.string.lbl_d_send), null);
            dlgAlert.setNegativeButton(getString(R.string.lbl_d_cancel), null);
            dlgAlert.setNeutralButton(getString(R.string.lbl_d_clear), null);

            alertDialog = dlgAlert.create();


            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.show();
            Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            layoutParams.weight = 10;
            okButton.setLayoutParams(layoutParams);

            okButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {

                    if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                        Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                        intent.putExtra("ShowEmailWriter", 4);
                        ActivityEmailComposer.this.startActivity(intent);
                    } else {
                        // Assumes the GXK user list holds at least one entry; entry 0 supplies the
                        // id.
                        GXKFileHandler gxkf = new GXKFileHandler(ActivityAuthentication.mContext);
                        TelnobexApp gApp = ((TelnobexApp) getApplicationContext());
                        TelnobexDataSource dslocal = new TelnobexDataSource(ActivityEmailComposer.this);
                        // validate() rewrites both fields in place, so the text read below is
                        // already trimmed and lowercased.
                        if (validate(edt_recipients, edt_reason)) {
                            String stringedt_recipient = edt_recipients.getText().toString().trim();
                            // "perm" true means the recipients may already receive a forward.
                            // Otherwise "p_Status" decides: the literal text "null" sends a first
                            // request, REQUESTED only informs, and DENIED sends again. Any other
                            // status does nothing.
                            Bundle bRMSStatus = dslocal.CheckRMSStatus(gxkf.getGXK().muserList.get(0).getGXKID(), objSelectedUser.getEmailId(), stringedt_recipient, originalSender);
                            if (!bRMSStatus.getBoolean("perm")) {
                                if (!bRMSStatus.getString("p_Status").toString().equals("null")) {
                                    if (bRMSStatus.getString("p_Status").toString().toUpperCase().equals("REQUESTED")) {
                                        ShowRMS("Request Status", "You are already requested for this recipients.", false, "OK");
                                    } else if (bRMSStatus.getString("p_Status").toString().toUpperCase().equals("DENIED")) {
                                        // The request is sent only when getConnection returns
                                        // true; otherwise the click has no visible effect here.
                                        if (NetworkConnection.getConnection(ActivityEmailComposer.this, true)) {
                                            // From API 11, execute() runs tasks one at a time on a
                                            // single background thread. The thread pool lets this
                                            // request run alongside other AsyncTasks.
                                            if (Build.VERSION.SDK_INT >= 11) {
                                                AsyncTaskSendRMSRequest atest = new AsyncTaskSendRMSRequest(ActivityEmailComposer.this);
                                                // The values are passed by position: GXK id,
                                                // recipients, sender identity email, reason,
                                                // original sender, subject, sent-on. Keep the same
                                                // order in all four request call sites.
                                                atest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                                                        gxkf.getGXK().muserList.get(0).getGXKID(),
                                                        edt_recipients.getText().toString().trim(),
                                                        objSelectedUser.getEmailId(),
                                                        edt_reason.getText().toString().trim(),
                                                        originalSender,
                                                        mailSubject,
                                                        mailSenton
                                                });
                                            } else {
                                                AsyncTaskSendRMSRequest atest = new AsyncTaskSendRMSRequest(ActivityEmailComposer.this);
                                                atest.execute(new String[]{
                                                        gxkf.getGXK().muserList.get(0).getGXKID(),
                                                        edt_recipients.getText().toString().trim(),
                                                        objSelectedUser.getEmailId(),
                                                        edt_reason.getText().toString().trim(),
                                                        originalSender,
                                                        mailSubject,
                                                        mailSenton
                                                });
                                            }
                                        }
                                    }
                                } else {
                                    if (NetworkConnection.getConnection(ActivityEmailComposer.this, true)) {
                                        if (Build.VERSION.SDK_INT >= 11) {
                                            AsyncTaskSendRMSRequest atest = new AsyncTaskSendRMSRequest(ActivityEmailComposer.this);
                                            atest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                                                    gxkf.getGXK().muserList.get(0).getGXKID(),
                                                    edt_recipients.getText().toString().trim(),
                                                    objSelectedUser.getEmailId(),
                                                    edt_reason.getText().toString().trim(),
                                                    originalSender,
                                                    mailSubject,
                                                    mailSenton
                                            });
                                        } else {
                                            AsyncTaskSendRMSRequest atest = new AsyncTaskSendRMSRequest(ActivityEmailComposer.this);
                                            atest.execute(new String[]{
                                                    gxkf.getGXK().muserList.get(0).getGXKID(),
                                                    edt_recipients.getText().toString().trim(),
                                                    objSelectedUser.getEmailId(),
                                                    edt_reason.getText().toString().trim(),
                                                    originalSender,
                                                    mailSubject,
                                                    mailSenton
                                            });
                                        }
                                    }
                                }
                            } else {
                                // Concatenation keeps only the text of the Spanned, so the
                                // recipient appears without bold.
                                ShowRMS("Request Status", "The " + android.text.Html.fromHtml("<b> " + stringedt_recipient + " </b>") + " have a permission to forward email.", false, "OK");
                            }
                        }

                    }
                }
            });

            Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
            layoutParams1.weight = 10;
            okButton.setLayoutParams(layoutParams1);
            cancelButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {


                    if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                        Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                        intent.putExtra("ShowEmailWriter", 4);
                        ActivityEmailComposer.this.startActivity(intent);
                    } else {
                        // Cancel closes the form only when no re-authentication is started.
                        alertDialog.dismiss();
                    }
                }
            });

            Button clearButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) clearButton.getLayoutParams();
            layoutParams2.weight = 10;
            okButton.setLayoutParams(layoutParams2);
            clearButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {

                    if (!app.fnIsSessionTimeout() && nLoginTimeOut != 0) {
                        Intent intent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
                        intent.putExtra("ShowEmailWriter", 4);
                        ActivityEmailComposer.this.startActivity(intent);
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
    }


    /**
     * Trims and lowercases the recipients, trims the reason, and writes both back into the fields.
     * Returns true only when every comma-separated recipient matches EMAIL_ADDRESS and the reason
     * is non-empty. Otherwise it sets an error on the first failing field.
     */
    private boolean validate(MultiAutoCompleteTextView edt_recipients, EditText edt_reason) {

        edt_recipients.setText(edt_recipients.getText().toString().toLowerCase().trim());
        edt_reason.setText(edt_reason.getText().toString().trim());
        String[] emails = edt_recipients.getText().toString().split(",");
        Boolean bool = false;
        for (String mail : emails) {
            mail = mail.trim();
            bool = !TextUtils.isEmpty(mail) && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches();
            if (!bool) {
                break;
            }
        }
        edt_recipients.setText(edt_recipients.getText().toString().toLowerCase().trim());
        // An empty field also leaves bool false, so the length test comes first and reports
        // "required" rather than "invalid".
        if (edt_recipients.getText().toString().length() <= 0) {
            edt_recipients.setError(getString(R.string.error_field_required));
        } else if (!bool) {
            edt_recipients.setError((getString(R.string.error_SomeEmailAddressInvalid)));
        } else {
            edt_recipients.setError(null);
            edt_reason.setText(edt_reason.getText().toString().trim());
            if (edt_reason.getText().toString().length() <= 0) {
                edt_reason.setError(getString(R.string.error_field_required));
            } else {
                edt_reason.setError(null);
                return true;
            }
        }
        return false;
    }


    /**
     * Checks the fields in a fixed order and stops at the first failure with an error on that
     * field. The first field is required, TO may be empty only when CC is filled, CC is optional,
     * and the subject is required last.
     */
    private boolean validateAllEmails(EditText edt_EmailTO, MultiAutoCompleteTextView mMultiAutoCompletTextViewTO, MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC) {

        Boolean bool = false;

        edt_EmailTO.setText(edt_EmailTO.getText().toString().trim());
        mMultiAutoCompletTextViewTO.setText(mMultiAutoCompletTextViewTO.getText().toString().trim());
        mMultiAutoCompleteTextViewCC.setText(mMultiAutoCompleteTextViewCC.getText().toString().trim());

        // Only space characters are removed, so entries need no trim before matching. Unlike TO
        // and CC, this field is not lowercased.
        edt_EmailTO.setText(edt_EmailTO.getText().toString().replaceAll(" ", ""));
        String[] emails = edt_EmailTO.getText().toString().split(",");
        for (String mail : emails) {
            bool = !TextUtils.isEmpty(mail) && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches();
            if (!bool) {
                break;
            }
        }
        if (edt_EmailTO.getText().toString().length() <= 0) {
            edt_EmailTO.setError(getString(R.string.error_field_required));
            return false;
        } else if (!bool) {
            edt_EmailTO.setError((getString(R.string.error_SomeEmailAddressInvalid)));
            return false;
        } else {
            edt_EmailTO.setError(null);
        }

        mMultiAutoCompletTextViewTO.setText(mMultiAutoCompletTextViewTO.getText().toString().toLowerCase().replaceAll(" ", ""));
        String[] emailsTO = mMultiAutoCompletTextViewTO.getText().toString().split(",");
        for (String mail : emailsTO) {
            bool = !TextUtils.isEmpty(mail) && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches();
            if (!bool) {
                break;
            }
        }
        // An empty second field is accepted as long as the third one is filled
        if (mMultiAutoCompletTextViewTO.getText().toString().length() <= 0) {
            if (mMultiAutoCompleteTextViewCC.getText().toString().length() <= 0) {
                mMultiAutoCompletTextViewTO.setError(getString(R.string.error_field_required));
                return false;
            }
        } else if (!bool) {
            mMultiAutoCompletTextViewTO.setError((getString(R.string.error_SomeEmailAddressInvalid)));
            return false;
        } else {
            mMultiAutoCompletTextViewTO.setError(null);
        }

        mMultiAutoCompleteTextViewCC.setText(mMultiAutoCompleteTextViewCC.getText().toString().toLowerCase().replaceAll(" ", ""));
        String[] emailsCC = mMultiAutoCompleteTextViewCC.getText().toString().split(",");
        // An empty CC skips the check entirely, so a blank CC never sets an error.
        if (mMultiAutoCompleteTextViewCC.getText().toString().length() > 0) {
            for (String mail : emailsCC) {
                bool = !TextUtils.isEmpty(mail) && android.util.Patterns.EMAIL_ADDRESS.matcher(mail).matches();
                if (!bool) {
                    break;
                }
            }
            if (!bool) {
                mMultiAutoCompleteTextViewCC.setError((getString(R.string.error_SomeEmailAddressInvalid)));
                return false;
            } else {
                mMultiAutoCompleteTextViewCC.setError(null);
            }
        }

        // The subject is the only field that takes focus on failure.
        if (mEditTextSubject.getText().toString().length() <= 0) {
            mEditTextSubject.setError("Please enter a subject");
            mEditTextSubject.requestFocus();
            return false;

        }

        return true;
    }


    AlertDialog alertDialog;
    EditText mEditTextSubject;
    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO;
    MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC;

    /**
     * On success the request dialog is closed. The request status is then checked again, but only
     * for RMS_Auth modes 1 and 3.
     */
    @Override
    public void onRMSSuccess(String message) {
        Toast.makeText(this, "Request sent", Toast.LENGTH_LONG).show();
        Log.d("RMS Request 200", "Response=" + message);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }

        TelnobexApp app = ((TelnobexApp) getApplicationContext());
        KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
        GXKFileHandler gxkf = new GXKFileHandler(ActivityAuthentication.mContext);
        // The request status is only re-checked for RMS_Auth modes 1 and 3
        gxkf.getGXK();
        if (RMS_Auth != 1) {
            gxkf.getGXK();
            if (RMS_Auth != 3) {
                return;
            }
        }
        if (NetworkConnection.getConnection(this, true)) {
            // Cleared before each new status check starts.
            reqCheck = 0;
            if (Build.VERSION.SDK_INT >= 11) {
                AsyncTaskCheckRMSRequest atest = new AsyncTaskCheckRMSRequest(ActivityEmailComposer.this);
                atest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{
                        gxkf.getGXK().muserList.get(0).getGXKID(),
                        null,
                        originalSender,
                        objSelectedUser.getEmailId()
                });
            } else {
                AsyncTaskCheckRMSRequest atest = new AsyncTaskCheckRMSRequest(ActivityEmailComposer.this);
                atest.execute(new String[]{
                        gxkf.getGXK().muserList.get(0).getGXKID(),
                        null,
                        originalSender,
                        objSelectedUser.getEmailId()
                });
            }
        }
    }

    @Override
    public void onRMSErrorOccured(String message) {
        Log.d("RMS Request Error", "Response Error" + message);

        // The request dialog is not dismissed on failure, so the entered recipients and reason
        // stay for another try.
        Toast.makeText(this, "Request sent failed, Please try again", Toast.LENGTH_LONG).show();
    }

}
