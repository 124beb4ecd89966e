package com.telnobex.galaxkeyandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.telnobex.galaxkeyandroid.Adapters.ClassificationAdapter;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.NotifySenderList.GXKEmailStatusAdapter;
import com.telnobex.galaxkeycorelib.GXKEmailStatus;
import com.telnobex.galaxkeycorelib.TelnobexUser;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks, MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter, ListdialogFragment.ListCallBacks, View.OnClickListener, AsyncTaskSendRMSRequest.RequestPermissionCallbacks, AsyncTaskCheckRMSRequest.CheckRequestCallbacks {


    String DEBUG_STRING = this.getClass().getName();
    public static LinearLayout confirmationDialog;

    EditText mEditTextFrom;
    /**
     * Static send options that the dialog sets. Cancel and the no-dialog path reset them to false.
     */
    public static boolean geofence, bShouldSign;
    public static ArrayList<String> objNotifySet = new ArrayList<>();
    public static ArrayList<String> objFwdBlkSet = new ArrayList<>();
    public static ArrayList<String> objRplyBlkSet = new ArrayList<>();

    String datetimePattern = "dd-MMM-yyyy HH:mm";
    ClassificationAdapter classificationAdapter;
    /**
     * Holds the spinner position, which carries over between dialog shows in this activity.
     */
    int classifySelectedId = 0;
    /**
     * Static, so these values outlive the dialog. null means the date is not set.
     */
    public static Date dt_valid_from = null, dt_valid_till = null;
    MultiAutoCompleteTextView mMultiAutoCompletTextViewTO, mMultiAutoCompleteTextViewCC;
    /**
     * elapsedRealtime of the last tap on each date field, used for the 1-second debounce.
     */
    long lValidFromLastClickTime = 0,lValidTillLastClickTime=0;



    /**
     * Shows the send confirmation dialog with signing, geofence, classification and
     * validity-date controls, applying the licensing limits, and sends or cancels the
     * email. Without the confirmation dialog the email is sent directly.
     */
    @Override
    public void onGettingEmailStatus() {
        final TelnobexApp app = (TelnobexApp) getApplicationContext();
        // This flag is cleared while the dialog is open and set again only by Send or Cancel.
        TelnobexApp.isClearmObjGxk = false;
        FragmentManager fm = getSupportFragmentManager();
        GetEmailStatusFragment mTaskFragment = (GetEmailStatusFragment) fm.findFragmentByTag("task");
        if (mTaskFragment != null) {

            // commitAllowingStateLoss lets the task fragment be removed even if this callback
            // arrives after the activity state was saved, where commit() would throw.
            fm.beginTransaction().remove(mTaskFragment).commitAllowingStateLoss();
        }

        // The sending identity is the one whose address equals the From field, ignoring case. If
        // none matches, mCurrentSelectedIdentity keeps its earlier value.
        for (KIdentity iden : app.mObjGxk.getIdentities()) {
            if (iden.getEmailId().compareToIgnoreCase(mEditTextFrom.getText().toString()) == 0) {
                app.mCurrentSelectedIdentity = iden;
                break;
            }
        }

        if (KSecure.showConfirmationDialogWhenSendingEmail) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEmailComposer.this);
            LayoutInflater inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialog = inflater.inflate(R.layout.dialog_show_emails_to_notify, null);
            // This static field holds the dialog layout only while the dialog is shown. It is set
            // back to null on send, on cancel, and when no dialog is used.
            confirmationDialog = dialog.findViewById(R.id.confirmationDialog);
            ScrollView scrollBaseView = dialog.findViewById(R.id.bottom_lay);
            final Switch sw_sign = dialog.findViewById(R.id.sw_sign);
            final Switch sw_valid_from = dialog.findViewById(R.id.sw_caption_valid_from);
            final Switch sw_valid_till = dialog.findViewById(R.id.sw_caption_valid_till);
            final Switch sw_geofence = dialog.findViewById(R.id.sw_geofence);
            final Spinner spn_classfication = dialog.findViewById(R.id.spn_classification);
            TextView tv_caption_classi = dialog.findViewById(R.id.tv_caption_classi);
            if (!KSecure.bAllowClassification) {
                classifySelectedId = 0;
                // With classification off, position 0 is kept in the tag so that Send still parses
                // a value.
                spn_classfication.setTag(classifySelectedId);
                spn_classfication.setEnabled(false);
                spn_classfication.setVisibility(View.GONE);
                tv_caption_classi.setVisibility(View.GONE);
            } else {
                spn_classfication.setVisibility(View.VISIBLE);
                spn_classfication.setTag(classifySelectedId);
            }

            // A failure here is logged, and the dialog still opens without the adapter or
            // selection.
            try {
                classificationAdapter.notifyDataSetChanged();
                spn_classfication.setAdapter(classificationAdapter);
                spn_classfication.setSelection(classifySelectedId, true);
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
            }
            spn_classfication.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    spn_classfication.setTag(position);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            KIdentity iden = app.mCurrentSelectedIdentity;
            String StoreGSSFile = iden.getStoreGSSFiles();
            // Cloud storage hides the geofence switch and appliance storage shows it. Any other
            // value keeps the layout's default. The licensing check further down makes the switch
            // visible again when geofence is not allowed.
            if (StoreGSSFile.contentEquals("cloud") ) {
                sw_geofence.setVisibility(View.GONE);
            } else if (StoreGSSFile.contentEquals("appliance") ) {
                sw_geofence.setVisibility(View.VISIBLE);
            }
            final EditText edt_valid_from = dialog.findViewById(R.id.edt_valid_from);
            final EditText edt_valid_till = dialog.findViewById(R.id.edt_valid_till);
            sw_sign.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (app.fnIsSessionTimeout()) {
                            bShouldSign = isChecked;
                            if (bShouldSign)
                                AnalyticsApplication.getInstance().trackEvent("UI","buttonpress","Email digitally signed on");
                            else
                                AnalyticsApplication.getInstance().trackEvent("UI","buttonpress","Email digitally signed off");
                        }
                        else {
                            // When fnIsSessionTimeout returns false, the toggle is undone and
                            // fnTimeOutAction takes over. The field is left unchanged.
                            buttonView.setChecked(!isChecked);
                            fnTimeOutAction();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });
            sw_valid_from.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {


                        if (app.fnIsSessionTimeout()) {
                            if (isChecked) {
                                edt_valid_from.setEnabled(true);
                                edt_valid_from.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender, 0, 0, 0);
                                // The display pattern uses the default locale and time zone.
                                SimpleDateFormat sdf = new SimpleDateFormat(datetimePattern);
                                edt_valid_from.setText(sdf.format(new Date()));
                                // The start date is now. The end date is then checked against it
                                // so the window is not left in the past.
                                dt_valid_from = new Date();

                                if (sw_valid_till.isChecked()) {
                                    Calendar c1 = Calendar.getInstance();
                                    c1.setTime(dt_valid_till);

                                    // If the end time is less than 5 minutes (300 s) after now, it
                                    // is pushed to now plus 30 minutes (1800 s). This relies on
                                    // dt_valid_till being set whenever the till switch is on.
                                    if (c1.getTimeInMillis() < (System.currentTimeMillis() + (300 * 1000))) {
                                        dt_valid_till = new Date(Calendar.getInstance().getTimeInMillis() + (1800 * 1000));
                                        edt_valid_till.setText(sdf.format(dt_valid_till));
                                    }

                                }
                            } else {
                                edt_valid_from.setEnabled(false);
                                edt_valid_from.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender_disabled, 0, 0, 0);
                                // Turning a date off clears both the text and the static date, so
                                // a null date means "not set" when sending.
                                edt_valid_from.setText(null);
                                dt_valid_from = null;
                            }
                        } else {
                            buttonView.setChecked(!isChecked);
                            fnTimeOutAction();

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });
            sw_valid_till.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (app.fnIsSessionTimeout()) {
                            if (isChecked) {
                                edt_valid_till.setEnabled(true);
                                edt_valid_till.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender, 0, 0, 0);
                                SimpleDateFormat sdf = new SimpleDateFormat(datetimePattern);
                                if (sw_valid_from.isChecked()) {
                                    Calendar c1 = Calendar.getInstance();
                                    if (dt_valid_from != null) {
                                        c1.setTime(dt_valid_from);
                                        // The end defaults to 30 minutes after the start, or 30
                                        // minutes after now when no start date is held.
                                        dt_valid_till = new Date(c1.getTimeInMillis() + (1800 * 1000));
                                        edt_valid_till.setText(sdf.format(dt_valid_till));
                                    } else {
                                        dt_valid_till = new Date(Calendar.getInstance().getTimeInMillis() + (1800 * 1000));
                                        edt_valid_till.setText(sdf.format(dt_valid_till));
                                    }

                                } else {
                                    dt_valid_till = new Date(Calendar.getInstance().getTimeInMillis() + (1800 * 1000));
                                    edt_valid_till.setText(sdf.format(dt_valid_till));
                                }
                            } else {
                                edt_valid_till.setEnabled(false);
                                edt_valid_till.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calender_disabled, 0, 0, 0);
                                edt_valid_till.setText(null);
                                dt_valid_till = null;
                            }
                        } else {
                            buttonView.setChecked(!isChecked);
                            fnTimeOutAction();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });

            sw_geofence.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (app.fnIsSessionTimeout())
                        geofence = isChecked;
                    else {
                        buttonView.setChecked(!isChecked);
                        fnTimeOutAction();
                    }
                }
            });

            edt_valid_from.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - lValidFromLastClickTime < 1000) {
                        return;
                    }
                    lValidFromLastClickTime = SystemClock.elapsedRealtime();
                    if (app.fnIsSessionTimeout())
                        fnDatePicker(edt_valid_from, 0);
                    else
                        fnTimeOutAction();
                }
            });
            edt_valid_till.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - lValidTillLastClickTime < 1000) {
                        return;
                    }
                    lValidTillLastClickTime = SystemClock.elapsedRealtime();
                    if (app.fnIsSessionTimeout())
                        fnDatePicker(edt_valid_till, 1);
                    else
                        fnTimeOutAction();
                }
            });

            builder.setTitle(getResources().getString(R.string.confirmation));
            builder.setView(dialog);
            // A null listener here, with the real click listener set after show(), stops the
            // dialog from closing by itself. It then stays open when validation fails or the list
            // is empty.
            builder.setPositiveButton(getString(R.string.lbl_d_send), null);
            builder.setNegativeButton(getString(R.string.lbl_d_cancel), null);

            final AlertDialog showEmailsToSendAlertDialog = builder.create();
            // Touching outside does not close the dialog, so state is reset only through the Send
            // and Cancel buttons.
            showEmailsToSendAlertDialog.setCanceledOnTouchOutside(false);
            showEmailsToSendAlertDialog.setIcon(R.drawable.ic_launcher);
            ListView lv = dialog.findViewById(R.id.list_secured_emails);
            String tempEmailId;


            for (int index = 0; index < objNotifySet.size(); index++) {
                tempEmailId = objNotifySet.get(index);
                // Matching here is exact and case-sensitive, unlike the pruning below.
                for (GXKEmailStatus es : app.mObjGxk.getGXK().listEmailStatus) {

                    if (es.getEmailId().equals(tempEmailId)) {
                        es.setShouldNotify(true);
                    }
                }

            }


            for (int index = 0; index < objFwdBlkSet.size(); index++) {
                tempEmailId = objFwdBlkSet.get(index);
                for (GXKEmailStatus es : app.mObjGxk.getGXK().listEmailStatus) {

                    if (es.getEmailId().equals(tempEmailId)) {
                        es.setShouldFwdBlock(true);
                    }
                }

            }
            for (int index = 0; index < objRplyBlkSet.size(); index++) {
                tempEmailId = objRplyBlkSet.get(index);
                for (GXKEmailStatus es : app.mObjGxk.getGXK().listEmailStatus) {

                    if (es.getEmailId().equals(tempEmailId)) {
                        es.setShouldRplyBlock(true);
                    }
                }

            }


            final ArrayList<GXKEmailStatus> listEmailStatus = app.mObjGxk.getGXK().listEmailStatus;
            String SendEmails = mMultiAutoCompletTextViewTO.getText().toString().trim() + ","+ mMultiAutoCompleteTextViewCC.getText().toString().trim();
            SendEmails = SendEmails.replaceAll(" ","");
            List<String> sendEmailsList = null;
            if (SendEmails != null) {
                sendEmailsList = new ArrayList<>(Arrays.asList(SendEmails.split(",")));
            }
            // Drop statuses of addresses that are no longer in To or CC, restarting the scan after each removal
            int i = 0;
            while (true)
            {
                try {
                    if (i >= listEmailStatus.size()) break;

                    if (!sendEmailsList.toString().toLowerCase().contains(listEmailStatus.get(i).getEmailId().toString().toLowerCase().trim())) {
                        listEmailStatus.get(i).setShouldNotify(false);
                        listEmailStatus.get(i).setShouldFwdBlock(false);
                        listEmailStatus.get(i).setShouldRplyBlock(false);
                        listEmailStatus.remove(i);
                        // Set to -1 so the i++ below brings the scan back to 0 after a removal,
                        // because removing shifts the later entries down.
                        i = -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
                    // Any failure ends the pruning, and the remaining statuses are kept as they
                    // are.
                    break;
                }
                i++;
            }
            // Features not allowed by the licence stay visible but are forced off, disabled and
            // greyed. If the switch was on, setChecked(false) runs its listener, which clears the
            // matching date.
            if (!KSecure.bAllow_valid_from) {

                sw_valid_from.setVisibility(View.VISIBLE);
                sw_valid_from.setChecked(false);
                sw_valid_from.setEnabled(false);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": valid_from status under licensing model is- " + KSecure.bAllow_valid_from);
                // Switch.getThumbDrawable needs API 16, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    int color = ResourcesCompat.getColor(getResources(), R.color.light_gray, null);
                    sw_valid_from.getThumbDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
            if (!KSecure.bAllow_valid_till) {

                sw_valid_till.setVisibility(View.VISIBLE);
                sw_valid_till.setChecked(false);
                sw_valid_till.setEnabled(false);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": valid_till status under licensing model is- " + KSecure.bAllow_valid_till);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sw_valid_till.getThumbDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.light_gray, null), PorterDuff.Mode.MULTIPLY);
                }
            }
            if (!KSecure.bAllowGeofence) {

                sw_geofence.setVisibility(View.VISIBLE);
                sw_geofence.setChecked(false);
                sw_geofence.setEnabled(false);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Geofence status under licensing model is- " + KSecure.bAllowGeofence);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sw_geofence.getThumbDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.light_gray, null), PorterDuff.Mode.MULTIPLY);
                }
            }
            if (!KSecure.bAllowDigitalSign) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Digital Sign status under licensing model is- " + KSecure.bAllowDigitalSign);
                sw_sign.setChecked(false);
                sw_sign.setEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sw_sign.getThumbDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.light_gray, null), PorterDuff.Mode.MULTIPLY);
                }
            } else {
                // With signing allowed, the switch always starts off and enabled, whatever
                // getShould_Digitally_Sign returns.
                bShouldSign = false;
                sw_sign.setChecked(bShouldSign);
                if (app.mCurrentSelectedIdentity.getShould_Digitally_Sign()) {
                    sw_sign.setEnabled(true);
                } else {
                    sw_sign.setEnabled(true);
                }
            }

            // The adapter shows the list after pruning, so it contains only addresses still in To
            // or CC.
            GXKEmailStatusAdapter emailStatusAdapter = new GXKEmailStatusAdapter(this, listEmailStatus);
            lv.setAdapter(emailStatusAdapter);


            showEmailsToSendAlertDialog.show();

            doKeepDialog(showEmailsToSendAlertDialog);

            // getButton returns the button only after show() has run, so this must stay below it.
            Button btn_send = showEmailsToSendAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn_send.getLayoutParams();

            // Equal weights give Send and Cancel the same width.
            layoutParams.weight = 10;

            btn_send.setLayoutParams(layoutParams);

            btn_send.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {

                    try {

                        if (app.fnIsSessionTimeout()) {
                            TelnobexApp.isClearmObjGxk = true;

                            // The spinner tag holds the selected position as an Integer, set at
                            // setup and on every selection, so parsing its text gives that
                            // position back.
                            classifySelectedId = Integer.parseInt(spn_classfication.getTag().toString());

                            // An empty status list only shows a toast and leaves the dialog open.
                            if (app.mObjGxk.getGXK().listEmailStatus.size() > 0) {
                                // When fnValidateDates rejects the dates, nothing is stored and
                                // the dialog stays open.
                                if (fnValidateDates(dt_valid_from, dt_valid_till)) {
                                    // Validity dates are stored in UTC with dashes in the time
                                    // part. For example, 09:05:30 UTC is written as "09-05-30".
                                    // The on-screen text uses the default time zone instead.
                                    SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
                                    f.setTimeZone(TimeZone.getTimeZone("UTC"));

                                    // With no users yet, the selected identity is added as owner
                                    // so that get(0) below has an entry. Validity dates go only on
                                    // the first user.
                                    if (app.mObjGxk.getGXK().muserList.size() == 0) {
                                        TelnobexUser user = new TelnobexUser();
                                        user.setEmailId(app.mCurrentSelectedIdentity.getEmailId());
                                        user.setOwner(true);
                                        user.setForceConfirm(false);
                                        app.mObjGxk.getGXK().muserList.add(user);

                                    }
                                    if (dt_valid_from != null) {
                                        app.mObjGxk.getGXK().muserList.get(0).setValid_from(f.format(dt_valid_from));
                                    } else {
                                        app.mObjGxk.getGXK().muserList.get(0).setValid_from(null);
                                    }

                                    if (dt_valid_till != null) {
                                        app.mObjGxk.getGXK().muserList.get(0).setValid_till(f.format(dt_valid_till));
                                    } else {
                                        app.mObjGxk.getGXK().muserList.get(0).setValid_till(null);
                                    }


                                    fnAddClassifyTag(spn_classfication);

                                    // The static layout reference is released before the dialog
                                    // closes and the send starts.
                                    confirmationDialog = null;
                                    showEmailsToSendAlertDialog.dismiss();
                                    fnSecureAndSend();

                                }
                            } else {
                                Toast.makeText(ActivityEmailComposer.this, "Something went wrong, please try again", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            fnTimeOutAction();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });
            Button btn_cancel = showEmailsToSendAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) btn_cancel.getLayoutParams();
            layoutParams2.weight = 10;
            btn_cancel.setLayoutParams(layoutParams2);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        if (app.fnIsSessionTimeout()) {
                            TelnobexApp.isClearmObjGxk = true;
                            confirmationDialog = null;
                            // Cancel resets all static send options and empties the status list,
                            // so the next compose starts clean.
                            objNotifySet.clear();
                            objFwdBlkSet.clear();
                            objRplyBlkSet.clear();
                            bShouldSign = false;
                            dt_valid_from = null;
                            dt_valid_till = null;
                            geofence = false;
                            app.mObjGxk.getGXK().listEmailStatus.clear();


                            showEmailsToSendAlertDialog.dismiss();
                        } else {
                            fnTimeOutAction();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                    }
                }
            });
        } else {
            // Without the dialog, the same options are reset to their defaults before sending, but
            // the status list is left as it is.
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Show Confirmation Dialog When Sending Email status under licensing model is- " + KSecure.showConfirmationDialogWhenSendingEmail);
            confirmationDialog = null;
            objNotifySet.clear();
            objFwdBlkSet.clear();
            objRplyBlkSet.clear();
            bShouldSign = false;
            dt_valid_from = null;
            dt_valid_till = null;
            geofence = false;

            fnSecureAndSend();
        }

    }

}
