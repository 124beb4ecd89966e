/*
 * Builds a titled, non-cancelable alert whose buttons depend on the mode a factory chose, and
 * routes each press to the hosting activity through AlertDialogCallbacks. newInstance gives
 * Yes/No, newOnetimeWarningMessage gives Okay/Hide, and closeActivity gives one Okay that reports
 * back. Any other combination shows a plain Okay with no callback. The activity is held only
 * between onAttach and onDetach. The message and all three flags go through the saved-instance
 * bundle, so a recreated fragment rebuilds the same dialog.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.R;

@SuppressLint("ValidFragment")
public class MyAlertDilogFragment extends DialogFragment {
    String DEBUG_STRING = getClass().getName();
    AlertDialogCallbacks m_Callbacks;
    private boolean bYesNo = false;
    private boolean bOneTimeWarning = false;
    private boolean bCloseActivity = false;
    private String strMessage = "";
    public AlertDialog mAlertDialog;
    Context mContext;


    /**
     * The framework uses this public no-argument constructor when it recreates the fragment. The
     * fields are then filled from the bundle in onCreate.
     */
    public MyAlertDilogFragment() {
        super();
    }

    /**
     * The private constructors keep creation behind the named factories, and each sets at most one
     * mode flag.
     */
    private MyAlertDilogFragment(String a_strMessage) {
        super();
        bOneTimeWarning = true;
        strMessage = a_strMessage;
    }

    private MyAlertDilogFragment(String a_strMessage, boolean a_bCloseActivity) {
        super();
        bCloseActivity = a_bCloseActivity;
        strMessage = a_strMessage;
    }

    private MyAlertDilogFragment(boolean all, final String value) {
        super();
        bYesNo = all;
        strMessage = value;
    }

    public static MyAlertDilogFragment newInstance(boolean all, final String value) {
        MyAlertDilogFragment frag = new MyAlertDilogFragment(all, value);
        return frag;
    }

    public static MyAlertDilogFragment newOnetimeWarningMessage(String a_strMessage) {
        MyAlertDilogFragment frag = new MyAlertDilogFragment(a_strMessage);
        return frag;
    }

    /**
     * Passing false sets no mode, so the dialog falls through to the plain Okay button without a
     * callback.
     */
    public static MyAlertDilogFragment closeActivity(String a_strMessage, boolean a_bCloseActivity) {
        MyAlertDilogFragment frag = new MyAlertDilogFragment(a_strMessage, a_bCloseActivity);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the activity does not implement
        // AlertDialogCallbacks.
        m_Callbacks = (AlertDialogCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_Callbacks = null;
    }

    /**
     * Yes/No mode uses onYes and onNo, warning mode uses onOkay and onHideMessage, and close mode
     * uses only onOkay.
     */
    public interface AlertDialogCallbacks {
        void onYes();

        void onNo();

        void onOkay();

        void onHideMessage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // These keys must match the ones read in onCreate. All four values are saved so the
            // chosen mode survives recreation.
            outState.putString("Message", strMessage);
            outState.putBoolean("yesNo", bYesNo);
            outState.putBoolean("isWarning", bOneTimeWarning);
            outState.putBoolean("closeActivity", bCloseActivity);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // The bundle is read only on recreation. On first creation the values set by the factory
        // constructor are kept.
        if (savedInstanceState != null) {
            try {
                strMessage = savedInstanceState.getString("Message");
                bYesNo = savedInstanceState.getBoolean("yesNo");
                bOneTimeWarning = savedInstanceState.getBoolean("isWarning");
                bCloseActivity = savedInstanceState.getBoolean("closeActivity");
            }catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.telnobex);
        alertDialogBuilder.setMessage(strMessage);
        alertDialogBuilder.setIcon(R.drawable.ic_launcher);
        alertDialogBuilder.setCancelable(false);
        // set positive button: Yes message
        if (bYesNo) {
            alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    m_Callbacks.onYes();
                    dialog.dismiss();
                }
            });

            // set negative button: No message
            alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    m_Callbacks.onNo();
                    dialog.dismiss();
                }
            });
        } else if (bOneTimeWarning) {
            alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    m_Callbacks.onOkay();
                    dialog.dismiss();
                }
            });

            // set negative button: hide message
            alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.hide_msg), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    m_Callbacks.onHideMessage();
                    dialog.dismiss();
                }
            });
        } else if (bCloseActivity) {
            alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.okay), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    m_Callbacks.onOkay();
                    dialog.dismiss();
                }
            });
        } else {
            // set positive button: Okay message
            alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.okay), null);
        }


        // The shown dialog is kept in the public mAlertDialog field so other code can reach it,
        // and it is also returned to the framework.
        mAlertDialog = alertDialogBuilder.show();
        return mAlertDialog;

    }


}
