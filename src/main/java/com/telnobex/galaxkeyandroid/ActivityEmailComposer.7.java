package com.telnobex.galaxkeyandroid;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.util.SMTPManager;
import com.telnobex.galaxkeycorelib.GXK;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks,TelnobexSecureAndSendFragment.SecuredAndSendCallBacks,MyAlertDilogFragment.AlertDialogCallbacks,Html.ImageGetter ,ListdialogFragment.ListCallBacks ,View.OnClickListener, AsyncTaskSendRMSRequest.RequestPermissionCallbacks, AsyncTaskCheckRMSRequest.CheckRequestCallbacks {

    String strBody;
    String strGxkFilepath;
    String DEBUG_STRING = getClass().getName();
    String datetimePattern = "dd-MMM-yyyy HH:mm";

    /**
     * datetimeFor 0 edits dt_valid_from and 1 edits dt_valid_till. Any other value still opens the
     * picker, but the selection stores nothing.
     */
    private void fnDatePicker(final EditText editView, final int datetimeFor ) {
        Calendar mcurrentDate=Calendar.getInstance();
        if(datetimeFor==0) {
            if (dt_valid_from != null) {
                mcurrentDate.setTime(dt_valid_from);
            }
        }else if(datetimeFor==1) {
            if (dt_valid_till != null) {
                mcurrentDate.setTime(dt_valid_till);
            }
        }
        int mYear=mcurrentDate.get(Calendar.YEAR);
        int mMonth=mcurrentDate.get(Calendar.MONTH);
        int mDay=mcurrentDate.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog mDatePicker=new DatePickerDialog(ActivityEmailComposer.this, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                try {

                    mcurrentDate.set(selectedyear, selectedmonth, selectedday);

                    if (datetimeFor == 0) {
                        // Formatting with a pattern that has no seconds and parsing back truncates
                        // to the whole minute, e.g. 10:15:42.318 becomes 10:15:00.000, so stored
                        // dates compare in minutes only.
                        dt_valid_from = new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mcurrentDate.getTime()));
                        editView.setText(new SimpleDateFormat(datetimePattern).format(mcurrentDate.getTime()));
                        // The date is stored before the time is chosen, so dt_valid_from or
                        // dt_valid_till already holds the new day even if the time step is then
                        // rejected or cancelled.
                        fnTimePicker(editView, datetimeFor);
                    } else if (datetimeFor == 1) {
                        dt_valid_till = new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mcurrentDate.getTime()));
                        editView.setText(new SimpleDateFormat(datetimePattern).format(mcurrentDate.getTime()));
                        fnTimePicker(editView, datetimeFor);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
                }
            }
        },mYear, mMonth, mDay);
        if (datetimeFor == 0) {
            if (dt_valid_till != null) {
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(dt_valid_till);
                // The lower bound is one second before now so that today stays selectable. The
                // upper bound sits one second before dt_valid_till, which keeps the from date on
                // or before the till date.
                mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis()-1000);
                mDatePicker.getDatePicker().setMaxDate(calendar.getTimeInMillis()-1000);
            }else {
                mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis()-1000);
            }
        }else {
            if (dt_valid_from != null) {

                Calendar calendar=Calendar.getInstance();
                calendar.setTime(dt_valid_from);
                // The till date cannot be earlier than the stored from date.
                mDatePicker.getDatePicker().setMinDate(calendar.getTimeInMillis()-1000);
            }else {
                mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis()-1000);
            }
        }
        mDatePicker.show();

    }

    private void fnTimePicker(final EditText editView, final int datetimeFor) {
        Calendar mCurrentTime=Calendar.getInstance();
        if(datetimeFor==0) {
            if (dt_valid_from != null) {
                mCurrentTime.setTime(dt_valid_from);
            }
        }else if(datetimeFor==1) {
            if (dt_valid_till != null) {
                mCurrentTime.setTime(dt_valid_till);
            }
        }
        int hour=mCurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute=mCurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(ActivityEmailComposer.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                try {
                    // Keeps the day already in mCurrentTime, which is the stored date when one
                    // exists, and replaces only hour and minute; the leftover seconds are dropped
                    // by the format and parse round trip.
                    mCurrentTime.set(mCurrentTime.get(Calendar.YEAR), mCurrentTime.get(Calendar.MONTH), mCurrentTime.get(Calendar.DAY_OF_MONTH), selectedHour, selectedMinute);

                    if (datetimeFor == 0) {
                        // The new time is stored only if it passes validation; on failure
                        // dt_valid_from and the field keep the value set by the date step.
                        if (fnValidateDates(new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime())), dt_valid_till)) {
                            dt_valid_from = new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime()));
                            editView.setText(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime()));
                        }

                    } else if (datetimeFor == 1) {
                        if (fnValidateDates(dt_valid_from, new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime())))) {
                            dt_valid_till = new SimpleDateFormat(datetimePattern).parse(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime()));
                            editView.setText(new SimpleDateFormat(datetimePattern).format(mCurrentTime.getTime()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(ActivityEmailComposer.this,DEBUG_STRING,e);
                }
            }
        }, hour, minute, DateFormat.is24HourFormat(this));
        mTimePicker.show();
    }

    /**
     * Returns true when the range is acceptable, and otherwise shows an alert and returns false.
     * With both dates, from must be before till, the gap must exceed 4 minutes (240000 ms), from
     * may be at most 5 minutes in the past, and till must be more than 4 minutes ahead of now.
     * With one date, only that date's check applies. With neither, it passes.
     */
    private boolean fnValidateDates(Date first,Date second) {
        String msg="";
        Calendar calendar1= Calendar.getInstance();
        Calendar calendar2= Calendar.getInstance();
        boolean canProceed=false;
        if(first!=null && second!=null) {
            calendar1.setTime(first);
            calendar2.setTime(second);
            if (calendar1.getTimeInMillis() > calendar2.getTimeInMillis()) {
                msg = getString(R.string.datetime_msg1);
            } else if (calendar2.getTimeInMillis() == calendar1.getTimeInMillis()) {
                msg = getString(R.string.datetime_msg1);
            } else if (((calendar2.getTimeInMillis() - calendar1.getTimeInMillis()) <= ((60 * 1000 * 4)))) {
                msg = getString(R.string.datetime_msg2);
            } else if (calendar1.getTimeInMillis() < (System.currentTimeMillis() - (60 * 1000 * 5))) {
                msg = getString(R.string.datetime_msg3);
            } else if ((calendar2.getTimeInMillis() - System.currentTimeMillis()) <= ((60 * 1000 * 4))) {
                msg = getString(R.string.datetime_msg2);
            } else {
                canProceed=true;
            }
        }else if(first!=null) {
            calendar1.setTime(first);
            if (calendar1.getTimeInMillis() < (System.currentTimeMillis() - (60 * 1000 * 5))) {
                msg = getString(R.string.datetime_msg3);
            } else {
                canProceed=true;
            }
        }else if(second!=null){
            calendar2.setTime(second);
             if ((calendar2.getTimeInMillis() - System.currentTimeMillis()) <= ((60 * 1000 * 4))) {
                msg = getString(R.string.datetime_msg2);
            } else {
                 canProceed=true;
            }
        }else {
            canProceed=true;
        }
        if(!canProceed)
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityEmailComposer.this);
            alertDialogBuilder.setTitle(getString(R.string.telnobex))
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface v, int id) {
                        }
                    })
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        }


        return canProceed;
    }


    /**
     * These are static, so they are shared by every instance and outlive the activity; a later
     * composer sees the previous values until they are reset.
     */
    public static boolean bShouldSign = false;
    public static Date dt_valid_from = null;
    public static Date dt_valid_till = null;

    private static void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the current attributes so that only width and height change.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // sending a screen view to the tracker
        AnalyticsApplication.getInstance().trackScreenView("New Email");

        // Registered here and unregistered in onPause, so the receiver is active only while the
        // activity is in the foreground.
        registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mConnReceiver != null) {
                unregisterReceiver(mConnReceiver);
            }
        }catch (IllegalArgumentException e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
        }
    }
    @Override
    protected void onDestroy() {
        try {
            final TelnobexApp _TelnobexApp = (TelnobexApp) getApplicationContext();
            _TelnobexApp.mObjGxk.getGXK();
            // Clears the shared static user list when this screen is destroyed. Any failure is
            // logged so that super.onDestroy still runs.
            GXK.muserList.clear();

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
        }
        super.onDestroy();
    }

    /**
     * Called once the secured file for an email sent without GMS has been created.
     */
    @Override
    public void onGxkFileCreatedForNonGmsEmail(String FileSecureneldpath, String substrrem, String EmailIdentifier,String StrDigitalSignature,String StrUserEmailDetailLine) {
        try {
            FragmentManager fmncOfSecuredFragment=getSupportFragmentManager();
            TelnobexSecureAndSendFragment frgmntnSecureAndSend = (TelnobexSecureAndSendFragment) fmncOfSecuredFragment.findFragmentByTag("secureAndSendTask");
            if (frgmntnSecureAndSend != null){
                // This callback can arrive after the activity state is saved. A plain commit would
                // then throw IllegalStateException, while this variant removes the task fragment
                // anyway.
                fmncOfSecuredFragment.beginTransaction().remove(frgmntnSecureAndSend).commitAllowingStateLoss();
            }
            // The draft is deleted before the hand-off in onOkay happens.
            fnDeleteDraft();//would be sent successfully
            strGxkFilepath=FileSecureneldpath;
            strBody=substrrem;
            SharedPreferences prefOpenDialog=getSharedPreferences("MyPref", 0);
            // Defaults to true, so the warning shows until the preference is set to false.
            boolean shoulOpenDialogAgain=prefOpenDialog.getBoolean("ShowDialogAgain", true);// if from setting, user has opted not to show open in mail again dialog
            KSecure kSecureObj=new KSecure(getApplicationContext());
            File file=new File(FileSecureneldpath);
            String strFileName=file.getName();

           if(bShouldSign){
               String strSignedLine = StrUserEmailDetailLine + ", Digitally Signed by : " + EmailIdentifier;
            }
           SMTPManager smtpManagerobj=new SMTPManager();
            String strIdentity=smtpManagerobj.getIDENTITY(((TelnobexApp)getApplicationContext()).mLastLoginId);

           // An empty identity means the secured file goes through the mail app, preceded by a
           // one-time warning unless it has been turned off. Otherwise onOkay runs directly.
           if(TextUtils.isEmpty(strIdentity)){
               if(shoulOpenDialogAgain){
                   MyAlertDilogFragment frgmnt= MyAlertDilogFragment.newOnetimeWarningMessage(getString(R.string.transfer_to_mail_app_msg));
                   frgmnt.show(getSupportFragmentManager(),"dialog1");
               }
               else {
                   onOkay();
               }
           }else {

                  onOkay();
           }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(ActivityEmailComposer.this, DEBUG_STRING, e);
        }
    }

}
