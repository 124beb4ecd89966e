/*
 * Shows a non-cancelable download prompt built around a file name and passes the user's answer to
 * the hosting activity. The activity must implement AlertDialogCallbacks. onAttach casts it and
 * onDetach drops the reference, so clicks reach whichever activity is attached at the time. The
 * message and yes/no flag are written to the bundle in onSaveInstanceState and read back in
 * onCreate, before onCreateDialog builds the dialog from them.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

@SuppressLint("ValidFragment")
public class MyAlertDialogFragment extends DialogFragment {
    String DEBUG_STRING = getClass().getName();
    AlertDialogCallbacks mCallbacks;
    private static final String TAG = "AlertFragment";
    private boolean bYesNo = false;
    private String mstrMessage = "";
    Context mContext;
    /**
     * This is the factory for normal use. The flag decides whether Yes and Not Now buttons are
     * added, and the string is put into the prompt text.
     */
    public static MyAlertDialogFragment newInstance(boolean yesNo, String a_strMessage) {
        MyAlertDialogFragment frag = new MyAlertDialogFragment(yesNo, a_strMessage);
        return frag;
    }

    /**
     * Constructor used when the fragment is recreated. The message and yes/no flag then come back
     * from the saved state in onCreate.
     */
    public MyAlertDialogFragment() {
        super();
    }

    public MyAlertDialogFragment(boolean yesNo, String a_strMessage) {
        super();
        this.bYesNo = yesNo;
        mstrMessage = a_strMessage;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.i(TAG,"In MyAlertDialogFragment onAttach");
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // AlertDialogCallbacks, and nothing here catches it.
        mCallbacks = (AlertDialogCallbacks) activity;
    }

    @Override
    public void onDetach() {
        Log.i(TAG,"In MyAlertDialogFragment onDetach");
        super.onDetach();
        mCallbacks = null;
    }

    public interface AlertDialogCallbacks {
        void onYes();
        void onNo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            outState.putString("Message", mstrMessage);
            outState.putBoolean("yesNo", bYesNo);
        }catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
        }
    }

    @Override
    public void onDestroyView() {
        // When the instance is retained, clearing the dismiss message stops the dialog from
        // sending it as the view is torn down during a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void onCreate(Bundle savedInstanceState) {
        mContext = getActivity();

        try {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps bYesNo and mstrMessage across configuration changes;
            // after the process is ended they come back from the bundle.
            setRetainInstance(true);
            if (savedInstanceState != null) {
                mstrMessage = savedInstanceState.getString("Message");
                bYesNo = savedInstanceState.getBoolean("yesNo");
            }
        }catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // For example, a value of report.pdf gives the prompt Do you want to download report.pdf
        // file?
        alertDialogBuilder.setMessage("Do you want to download "+ mstrMessage+" file?");
        alertDialogBuilder.setTitle("Download File");
        // Back presses and outside touches do not close the dialog. When bYesNo is false, no
        // buttons are added either.
        alertDialogBuilder.setCancelable(false);
        // set positive button: Yes message
        if(bYesNo)
        {
            alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    // The attached activity is told first, and only then is the dialog dismissed.
                    mCallbacks.onYes();
                    dialog.dismiss();
                }
            });

            // set negative button: No message
            alertDialogBuilder.setNegativeButton("Not Now",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    mCallbacks.onNo();
                    dialog.dismiss();
                }
            });
        }

// create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.show();
        return alertDialog;
    }
}
