/*
 * Fetches the Secure Sign list for one identity address through GXK in the background and returns
 * the DOM Node to the hosting Context, which must implement ListResponseCallbacks. Only params[0]
 * is read. A null Node leads to onListError with a null message, and any other Node leads to
 * onListSuccess.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.os.AsyncTask;

import telnobex.GXK;

import org.w3c.dom.Node;

/**
 * Retrieves a list of Secure Signs for the given identity.
 */
    class GetSecDocList extends AsyncTask<String, Void, Boolean> {

    Context mContext;
    private ListResponseCallbacks mCallbacks;
    Node gwp_data = null;

    public GetSecDocList(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        String identitaddr = params[0];

        // GXK is built with the static AuthenticationMailwriter.mContext rather than mContext.
        GXK myGxk = new GXK(AuthenticationMailwriter.mContext);
        gwp_data = myGxk.getSecureSignList(identitaddr);

        if (gwp_data != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        mCallbacks = (ListResponseCallbacks) mContext;
        if (result) {
            mCallbacks.onListSuccess(gwp_data);
        } else {
            mCallbacks.onListError(null);
        }
    }

    public interface ListResponseCallbacks {
        void onListSuccess(Node gwp_data);
        void onListError(String errorString);
    }
}
