package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.Spinner;
import com.telnobex.galaxkeyandroid.Adapters.ClassificationAdapter;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.POJO.pojo_Classification;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wasabeef.richeditor.RichEditor;

/**
 * Email Composer Activity to allow the user to compose secure emails
 */
public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks, MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter, ListdialogFragment.ListCallBacks, View.OnClickListener, AsyncTaskSendRMSRequest.RequestPermissionCallbacks, AsyncTaskCheckRMSRequest.CheckRequestCallbacks {

    String DEBUG_STRING = getClass().getName();
    ArrayList<String> mArrAttachments = new ArrayList<>();
    String originalSender = "";
    ClassificationAdapter classificationAdapter;
    EditText mEditTextFrom;
    EditText mEditTextSubject;
    private RichEditor mEditor;
    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO;
    MultiAutoCompleteTextView mMultiAutoCompleteTextViewCC;
    String htmlEditorCode = "";
    /**
     * These HTML comments mark where the classification block starts and ends in the body, without
     * showing up in the rendered mail.
     */
    String tagStart = "<!--classify start-->";
    String tagEnd = "<!--classify end-->";
    boolean bShouldNotify = false;
    boolean isDraft = false;
    int RMS_Auth = 0;
    int mailEditFor = 0;
    int reqCheck = 0;

    /**
     * This is static and shared across instances. fnShowClassification declares a local of the
     * same name, so that method never sets this field.
     */
    public static LinearLayout confirmationDialog;
    int classifySelectedId = 0;
    /**
     * This is the index of the classification whose name is currently written in the body.
     * fnAddClassifyTag uses it to find the text to replace.
     */
    int mostLastSelected = 0;
    public ArrayList<pojo_Classification> lstClassifyType = new ArrayList<>();
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(confirmationDialog != null) {
            // In landscape, the scroll area takes weight 1 so it shares the row. In portrait,
            // weight 0 lets it keep its own height.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                confirmationDialog.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams ly2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                ((ScrollView) confirmationDialog.findViewById(R.id.bottom_lay)).setLayoutParams(ly2);
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                confirmationDialog.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams ly2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
                ((ScrollView) confirmationDialog.findViewById(R.id.bottom_lay)).setLayoutParams(ly2);
            }
            confirmationDialog.invalidate();
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // getCurrentFocus() is null when no view has focus. The resulting exception is only
            // logged so the menu action still runs.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);

        }
        TelnobexApp globalApplication = (TelnobexApp) getApplicationContext();
        KIdentity kIdentity = globalApplication.mCurrentSelectedIdentity;
        // Menu actions run only while fnIsSessionTimeout returns true. Otherwise the draft is
        // saved and the user is sent back to authentication.
        if(globalApplication.fnIsSessionTimeout()) {
            try{
                switch (item.getItemId()) {

                    case android.R.id.home:
                        String htmlText = mEditor.getHtml();
                        if (htmlText == null) {
                            htmlText = "";
                        }
                        // Nothing typed: leave (or discard the draft), otherwise offer to save it
                        if (mMultiAutoCompletTextViewTO.getText().toString().trim().isEmpty()
                                && mMultiAutoCompleteTextViewCC.getText().toString().trim().isEmpty()
                                && mEditTextSubject.getText().toString().trim().isEmpty()
                                && htmlText.trim().isEmpty()) {
                            if (isDraft) {
                                fnAskForDiscardDraft();
                            } else {
                                finish();
                            }
                        } else {
                            fnAskForSaveDraft();
                        }
                        return true;

                    case R.id.action_cancel:
                        return true;
                    case R.id.action_attachment:

                        AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Add Attachment");

                        String items[];

                        if (mArrAttachments.size() > 0) {

                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Attachment exists");
                            items = new String[]{this.getString(R.string.view_attach), this.getString(R.string.add_attach), this.getString(R.string.remove_attach) };

                        } else {
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": No Attachment exists. Adding new");
                            items = new String[]{this.getString(R.string.add_attach)};

                        }

                        android.support.v4.app.DialogFragment dialogFragment = ListdialogFragment.newInstance(items, this.getString(R.string.attachments), true);
                        dialogFragment.show(getSupportFragmentManager(), "dialog1");

                        return true;

                    case R.id.action_classification:
                        fnShowClassification();
                        return true;

                    case R.id.action_send:
                        boolean isValid = ActivityEmailComposer.this.validateAllEmails(mEditTextFrom, mMultiAutoCompletTextViewTO, mMultiAutoCompleteTextViewCC);

                        if (isValid) {
                            GXKFileHandler gxkFileHandler = new GXKFileHandler(ActivityAuthentication.mContext);
                            // Only mailEditFor 2 goes through the RMS check. Every other mode
                            // sends directly.
                            if (mailEditFor != 2) {
                                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending secured mail ");

                                AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Send Secured Mail");
                                bShouldNotify = false;
                                fnCheckAndSendEmail();
                            } else {

                                // RMS states 1 and 3 need the owner's permission checked before sending
                                gxkFileHandler.getGXK();
                                if (RMS_Auth != 1) {
                                    gxkFileHandler.getGXK();
                                    if (RMS_Auth != 3) {

                                        AnalyticsApplication.getInstance().trackEvent("UI", "buttonpress", "Send Secured Mail");
                                        bShouldNotify = false;
                                        fnCheckAndSendEmail();
                                        return true;

                                    }
                                }
                                // Without a connection nothing is sent and no request is made.
                                if (NetworkConnection.getConnection(this, true)) {
                                    // This is set before the check starts so the callback can tell
                                    // which request it answers.
                                    reqCheck = 1;
                                    // From API 11 the thread pool executor is used so this task
                                    // does not queue behind other AsyncTasks.
                                    if (Build.VERSION.SDK_INT >= 11) {
                                        new AsyncTaskCheckRMSRequest(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                gxkFileHandler.getGXK().muserList.get(0).getGXKID(), null, originalSender, kIdentity.getEmailId());

                                    } else {
                                        // An empty muserList throws here. The catch below logs it
                                        // and the item is still reported as handled.
                                        new AsyncTaskCheckRMSRequest(this).execute(gxkFileHandler.getGXK().muserList.get(0).getGXKID(), null, originalSender, kIdentity.getEmailId());
                                    }

                                }


                            }
                        }
                        return true;
                }
            }catch (Exception e){
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                // Returning true here keeps a failed action from falling through to the default
                // handling.
                return true;
            }
        }else{
            fnTimeOutAction();
            return true;
        }

        // Only item ids not matched above reach the default handling.
        return super.onOptionsItemSelected(item);
    }
    private void fnTimeOutAction() {
        TelnobexApp globalApplication = (TelnobexApp) getApplicationContext();
        // The draft is saved before fnReset so the text typed so far is kept.
        fnSaveDraft();
        globalApplication.fnReset();
        Intent theIntent = new Intent(ActivityEmailComposer.this, ActivityAuthentication.class);
        theIntent.putExtra("ShowEmailWriter", 4);
        startActivity(theIntent);
    }

    private void fnShowClassification() {
        // When classification is not allowed, an error naming the last login id is shown instead
        // of the picker.
        if (KSecure.bAllowClassification) {
            classificationAdapter.notifyDataSetChanged();

            LayoutInflater inflater =  (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
            final View mView = inflater.inflate(R.layout.dialog_show_emails_to_notify, null);
            final LinearLayout confirmationDialog = (LinearLayout)mView.findViewById(R.id.confirmationDialog);

            // The shared notify layout is reused, so every part except the classification spinner
            // is hidden.
            mView.findViewById(R.id.list_secured_emails).setVisibility(View.GONE);
            mView.findViewById(R.id.sw_caption_valid_from).setVisibility(View.GONE);
            mView.findViewById(R.id.sw_caption_valid_till).setVisibility(View.GONE);
            mView.findViewById(R.id.edt_valid_from).setVisibility(View.GONE);
            mView.findViewById(R.id.edt_valid_till).setVisibility(View.GONE);

            mView.findViewById(R.id.sw_sign).setVisibility(View.GONE);
            mView.findViewById(R.id.sw_geofence).setVisibility(View.GONE);

            final Spinner spn_classification = (Spinner )mView.findViewById(R.id.spn_classification);
            spn_classification.setAdapter(classificationAdapter);
            spn_classification.setTag(classifySelectedId);
            // The picker opens on the current classification.
            spn_classification.setSelection(classifySelectedId, true);

            spn_classification.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    spn_classification.setTag(position);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });



            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getResources().getString(R.string.classify));
            alertDialog.setView(mView);
            // add a button
            alertDialog.setPositiveButton("OK", null);
            alertDialog.setNegativeButton(getString(R.string.lbl_d_cancel), null);

            final AlertDialog dialog = alertDialog.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setIcon(R.drawable.ic_launcher);
            dialog.show();
            // Buttons exist only after show(), so they are looked up and restyled after this call.
            doKeepDialog(dialog);
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)theButton.getLayoutParams();
            // Both buttons get weight 10 so they share the row equally.
            layoutParams.weight = 10;
            theButton.setLayoutParams(layoutParams);

            // Replacing the click listener after show() removes the builder's automatic dismiss.
            // That is why each handler calls cancel itself.
            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    fnAddClassifyTag(spn_classification);
                    dialog.cancel();
                }
            });
            Button theButton2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams)theButton2.getLayoutParams();
            layoutParams2.weight = 10;
            theButton2.setLayoutParams(layoutParams2);

            theButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

        }else {

            TelnobexApp globalApplication = (TelnobexApp) this.getApplicationContext();


            // The login id is wrapped in a font tag so Html.fromHtml shows it in colour inside the
            // message.
            String mostViewedTemplate = "<font color=\"#cf3535\">" + globalApplication.mLastLoginId + "</font>";
            String message = LocalizationFormatter.fnGetString(ActivityEmailComposer.this.getApplicationContext(), R.string.error_config, mostViewedTemplate);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(getResources().getString(R.string.telnobex));
            alertDialog.setMessage(Html.fromHtml(message));
            // add a button
            alertDialog.setPositiveButton("OK", null);

            final AlertDialog dialog = alertDialog.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.setIcon(R.drawable.ic_launcher);
            dialog.show();
            doKeepDialog(dialog);
            Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) theButton.getLayoutParams();
            layoutParams.weight = 10;
            theButton.setLayoutParams(layoutParams);

            theButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }
    }

    private void fnAddClassifyTag(Spinner spinner) {
        try {
            if (KSecure.bAllowClassification) {
                boolean isOccurance = false;
                boolean isOccuranceHtml = false;
                String subject = mEditTextSubject.getText().toString();
                // The spinner tag holds the last picked position, so OK applies the current
                // choice. Cancel leaves classifySelectedId as it was.
                classifySelectedId =Integer.parseInt(spinner.getTag().toString());
                // An index outside lstClassifyType throws here and is only logged.
                pojo_Classification objCurrentClassification = lstClassifyType.get(classifySelectedId);


                if (KSecure.addClassificationInEmailBody	 ) {
                    String classifyString = KSecure.htmlTemplate1.replace(getString(R.string.classifytag), "CLASSIFICATION : " + objCurrentClassification.getStrName());
                    classifyString = tagStart + classifyString + tagEnd;
                    htmlEditorCode = mEditor.getHtml();
                    if (htmlEditorCode == null) {
                        htmlEditorCode = "";
                    }
                    int startPosition;
                    int endPosition;
                    // Location 1 puts the block at the top, 2 at the bottom and 3 at both. Any
                    // other value leaves the body unchanged but still writes it back.
                    switch (KSecure.classificationLocation) {
                        case 1:
                            if (htmlEditorCode.contains(tagStart)) {
                                startPosition = 0;
                                endPosition = 0;
                                // The tags contain no regex metacharacters, so this finds the
                                // literal text. The break keeps only the first match.
                                Pattern p = Pattern.compile(tagStart);
                                Matcher m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    startPosition = m.start();
                                    break;
                                }
                                p = Pattern.compile(tagEnd);
                                m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    endPosition = m.end();
                                    break;
                                }
                                // If a start tag has no end tag after it, endPosition stays 0 and
                                // substring throws for any start above 0. The catch below logs it
                                // and the editor keeps its old HTML.
                                String orig = htmlEditorCode.substring(startPosition, endPosition);
                                // Only the previous classification's name inside the first
                                // start-to-end block is swapped. The rest of the body is left as
                                // it is.
                                String newstr = orig.replace(lstClassifyType.get(mostLastSelected).getStrName(), objCurrentClassification.getStrName());
                                htmlEditorCode = htmlEditorCode.replace(orig, newstr);
                            } else {
                                htmlEditorCode = classifyString + htmlEditorCode;
                            }

                            break;
                        case 2:
                            if (htmlEditorCode.contains(tagStart)) {
                                startPosition = 0;
                                endPosition = 0;
                                Pattern p = Pattern.compile(tagStart);
                                Matcher m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    startPosition = m.start();
                                    break;
                                }
                                p = Pattern.compile(tagEnd);
                                m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    endPosition = m.end();
                                    break;
                                }
                                String orig = htmlEditorCode.substring(startPosition, endPosition);
                                String newstr = orig.replace(lstClassifyType.get(mostLastSelected).getStrName(), objCurrentClassification.getStrName());
                                htmlEditorCode = htmlEditorCode.replace(orig, newstr);
                            } else {
                                htmlEditorCode = htmlEditorCode + classifyString;
                            }

                            break;
                        case 3:
                            if (htmlEditorCode.contains(tagStart)) {
                                startPosition = 0;
                                endPosition = 0;
                                isOccurance = false;
                                isOccuranceHtml = false;

                                Pattern p = Pattern.compile(tagStart);
                                Matcher m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    startPosition = m.start();
                                    if (!isOccurance) {
                                        isOccurance = true;
                                        break;
                                    }
                                }
                                p = Pattern.compile(tagEnd);
                                m = p.matcher(htmlEditorCode);
                                while (m.find()) {
                                    endPosition = m.end();
                                    if (!isOccuranceHtml) {
                                        isOccuranceHtml = true;
                                        break;
                                    }
                                }

                                for (int position = 0; position < 1; position++) {

                                    String orig = htmlEditorCode.substring(startPosition, endPosition);
                                    // replaceAll reads the previous name as a regular expression,
                                    // while cases 1 and 2 use a plain literal replace.
                                    String newstr = orig.replaceAll(lstClassifyType.get(mostLastSelected).getStrName(), objCurrentClassification.getStrName());
                                    // String.replace swaps every copy of the old block, not just
                                    // the first. In location 3 the top and bottom blocks are built
                                    // from the same string, so both copies change even though the
                                    // loop runs once.
                                    htmlEditorCode = htmlEditorCode.replace(orig, newstr);
                                }

                            } else {
                                htmlEditorCode = classifyString + htmlEditorCode + classifyString;
                            }
                            break;
                    }

                    mEditor.setHtml(htmlEditorCode);

                    // This must follow the body update. The next call finds the old block by this
                    // index, so on the first call an existing block is assumed to hold entry 0's
                    // name.
                    mostLastSelected = classifySelectedId;

                    // This is reset so the subject scan below alone decides whether a bracketed
                    // tag already exists.
                    isOccurance = false;

                    for (int j = 0; j < lstClassifyType.size(); j++) {
                        // Only the first bracketed classification found is replaced. For example,
                        // "Hello [Secret]" becomes "Hello [Public]" when Public is chosen.
                        if (subject.contains("[" + lstClassifyType.get(j).getStrName() + "]")) {
                            isOccurance = true;
                            subject = subject.replace("[" + lstClassifyType.get(j).getStrName() + "]", "[" + objCurrentClassification.getStrName() + "]");
                            break;
                        }
                    }
                }

                if (KSecure.addClassificationInSubject ) {

                    // The subject scan runs only when the body option is on. With the body option
                    // off, isOccurance stays false and every call appends another tag, e.g. "Hello
                    // [Secret] [Public]".
                    if (!isOccurance) {
                        subject = subject + " [" + objCurrentClassification.getStrName() + "]";
                    }

                    mEditTextSubject.setText(subject);
                    // Moves the cursor to the end of the rewritten subject.
                    mEditTextSubject.setSelection(mEditTextSubject.getText().toString().length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
        }
    }

}
