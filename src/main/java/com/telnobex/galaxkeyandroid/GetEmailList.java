/*
 * Runs in the background to ask KSecure for a range of emails in one folder for one identity and
 * passes the resulting DOM Node to the hosting Context through ListEmailCallbacks. The four
 * parameters are identity, folder, start and end, all as strings.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.os.AsyncTask;

import telnobex.KSecure;

import org.w3c.dom.Node;

/**
 * Retrieves a list of emails inside a folder.
 */

class GetEmailList extends AsyncTask<String, Void, Boolean> {

    Context mContext;
    private ListEmailCallbacks mCallbacks;
    String identity;
    String folder;
    String start;
    String end;

    public GetEmailList(Context context) {
        mContext = context;
    }

    Node gwp_data = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        identity = params[0];
        folder = params[1];
        start = params[2];
        end = params[3];
        KSecure kSecure = new KSecure(mContext);
        gwp_data = kSecure.fnGetEmailList(mContext, identity, folder, start, end);

        // Any non-null Node counts as success; its content is not checked here.
        if (gwp_data != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mCallbacks = (ListEmailCallbacks) mContext;
        if (result) {
            // start is parsed back to an int and passed as the list position, so "20" gives
            // position 20; a non-numeric start throws NumberFormatException on the UI thread.
            mCallbacks.onEmailListSuccess(gwp_data, Integer.parseInt(start));

        } else {
            // Failure is reported with a null message, not KSecure.strError.
            mCallbacks.onEmailListError(null);
        }
    }

    public interface ListEmailCallbacks {
        void onEmailListSuccess(Node gwp_data, int pos);

        void onEmailListError(String errorString);
    }
}
