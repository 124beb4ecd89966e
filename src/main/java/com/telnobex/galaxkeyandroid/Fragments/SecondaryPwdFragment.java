/*
 * Shows a modal dialog asking for a secondary password and passes it, together with values taken
 * unchanged from the fragment arguments, to the host Activity through AlertDialogSecPwdCallbacks.
 * onCreateDialog reads the message and the "emlpath", "sskey" and "key" values from the arguments,
 * builds the password field, and replaces the button handlers after show() so blank input keeps
 * the dialog open. The typed password is saved under "pwd" in onSaveInstanceState and put back
 * into the field in onActivityCreated.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telnobex.galaxkeyandroid.R;

public class SecondaryPwdFragment extends DialogFragment {

    /**
     * Latest password text, taken from the "pwd" argument, saved state, or the field when OK is
     * pressed.
     */
    String m_strEditTextPwd;
    EditText medittextPwd;
    String mMessage;

    public interface AlertDialogSecPwdCallbacks {
        public void onSecPwdOK(String pwd, String emlPath, String message, String Skey, String dkey);

        public void onSecPwdCancel();
    }
    AlertDialogSecPwdCallbacks mAlertDialogSecPwdCallbacks;
    AlertDialog mAlertDialog;

    Context mContext;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity() ;
        // On first creation arguments are required and their absence throws
        // IllegalArgumentException; when restoring, onCreateDialog has already run before
        // onActivityCreated, so medittextPwd exists to receive the saved text.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                m_strEditTextPwd = args.getString("pwd");
            } else {
                throw new IllegalArgumentException("Bundle args required");
            }
        } else {
            m_strEditTextPwd = savedInstanceState.getString("pwd");
            medittextPwd.setText(m_strEditTextPwd);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved "msg" is not read back; onCreateDialog takes the message again from the "SPP"
        // argument.
        outState.putString("msg", mMessage);
        outState.putString("pwd", medittextPwd.getText().toString());
    }

    String DEBUG_STRING = this.getClass().getName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement AlertDialogSecPwdCallbacks makes this cast throw
        // ClassCastException.
        mAlertDialogSecPwdCallbacks = (AlertDialogSecPwdCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAlertDialogSecPwdCallbacks = null;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The four argument keys used here are "SPP" for the message, "emlpath", "sskey" and
        // "key"; the last three are only forwarded to onSecPwdOK.
        Bundle args = getArguments();
        mMessage = args.getString("SPP");
        final String strResult = args.getString("emlpath");
        final String strSSKey = args.getString("sskey");
        final String strKey = args.getString("key");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        medittextPwd = new EditText(getContext());

            // The password variation masks the typed characters.
            medittextPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        medittextPwd.setBackgroundResource(R.drawable.edittext_style);
        medittextPwd.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_key, 0, 0, 0);
        medittextPwd.setCompoundDrawablePadding(10);
        medittextPwd.setHint("Enter Password");

        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, 50 on the left and right.
        lp.setMargins(50, 0, 50, 0);

        container.addView(medittextPwd, lp);

        builder.setMessage(mMessage);
        builder.setTitle("Authentication");
        builder.setView(container);
        builder.setCancelable(false);
        // Empty listeners make the builder create both buttons; their real handlers are attached
        // after show().
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final AlertDialog dialog = builder.create();

        // getButton returns null until the dialog has been shown, so show() must come before the
        // buttons are fetched below.
        dialog.show();
        dialog.setCancelable(false);
        // Replace the default button handlers so the dialog stays open on empty input
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_strEditTextPwd = medittextPwd.getText().toString();
                medittextPwd.setError(null);
                // Input of "   " trims to length 0 and shows the required-field error; accepted
                // input is passed on untrimmed.
                if (m_strEditTextPwd.trim().length() > 0) {
                    dialog.dismiss();
                    // The dialog is dismissed before the host is told, so the host's handling runs
                    // with the dialog already closed.
                    mAlertDialogSecPwdCallbacks.onSecPwdOK(m_strEditTextPwd, strResult, mMessage, strSSKey, strKey);
                } else {
                    medittextPwd.setError(SecondaryPwdFragment.this.getString(R.string.error_field_required));
                }
            }
        });

        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed whether or not a host is attached.
                if (mAlertDialogSecPwdCallbacks != null)
                    mAlertDialogSecPwdCallbacks.onSecPwdCancel();
                dialog.dismiss();
            }
        });
        mAlertDialog = dialog;
        return mAlertDialog;
    }

}
