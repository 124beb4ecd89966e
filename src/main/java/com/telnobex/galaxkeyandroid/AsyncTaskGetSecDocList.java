/*
 * Fetches the secure-sign document list for one identity email in the background, with no progress
 * dialog. The resulting XML Node goes to the creating Context, which must implement
 * ListResponseCallbacks. A null Node is reported as onListError(null), and anything else as
 * onListSuccess.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;

import org.w3c.dom.Node;

class AsyncTaskGetSecDocList extends AsyncTask<String , Void, Boolean> {

    public interface ListResponseCallbacks{
        void onListSuccess(Node gwp_data);
        void onListError(String errorMessage);
    }
    Node gwp_data = null;

    Context mContext;
    private ListResponseCallbacks mCallbacks;


    public AsyncTaskGetSecDocList(Context context) {
        mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only params[0], the identity email, is read.
        String identity = params[0];
        GXKFileHandler myGxk = new GXKFileHandler(ActivityAuthentication.mContext);
        gwp_data = myGxk.getSecureSignList(identity);
        return gwp_data != null ? true : false;
    }

    @Override
    protected void onPostExecute(Boolean s) {
        super.onPostExecute(s);
        // The cast happens here, after the fetch, so a Context without the interface fails only at
        // this point with ClassCastException.
        mCallbacks = (ListResponseCallbacks) mContext;
        if(s){
            mCallbacks.onListSuccess(gwp_data);
        }else {
            mCallbacks.onListError(null);
        }
    }
}
