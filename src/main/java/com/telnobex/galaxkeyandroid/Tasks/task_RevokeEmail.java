package com.telnobex.galaxkeyandroid.Tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.ServicePoint;
import com.telnobex.galaxkeyandroid.R;

/**
 * Revokes an email for a gxk id after checking that it is revocable. The context must implement
 * RevokeCallbacks.
 */
public class task_RevokeEmail extends AsyncTask<String,Void,String> {

    String DEBUG_STRING = "task_RevokeEmail";

    Context mContext;
    ProgressDialog progressDialog=null;
    String gxkid = "";
    String emails = "";
    String gxkOwner = "";
    private RevokeCallbacks mCallbacks;

	/**
	 * Callback {@link RevokeCallbacks} used to capture events from this AsyncTask.
	 */
    public interface RevokeCallbacks {
        /**
         * Callback invoked when email revocation succeeded.
         * @param result The result returned by the email revocation webservice.
         * @param gxkid The gxk id of the fileAsset.
         */
        void onRevokeSuccess(String result, String gxkid);

        /**
         * Callback invoked when an error occurred during the email revocation process.
         * @param errorMessage The detailed error message that describes the error occurrence.
         */
        void onRevokeErrorOccured(String errorMessage);
	};

    public task_RevokeEmail(Context context){
        this.mContext=context;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try{
            progressDialog=new ProgressDialog(mContext);
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setTitle(mContext.getString(R.string.telnobex));
            progressDialog.setMessage("Revoking email");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    @Override
    protected String doInBackground(String... param) {
        String file = null;

        // Params are expected in the order gxk id, emails, owner. gxkid is kept for the success
        // callback.
        gxkid = param[0];
        emails = param[1];
        gxkOwner = param[2];
        GXKFileHandler handler = new GXKFileHandler(mContext);
        // The service point is looked up from the owner and used for the revocable check.
        String point = ServicePoint.fnGetServicePointforEmail(gxkOwner, mContext);
        // getRevocable must return non-null for the length check. Exceptions in this method are
        // not caught.
        String revocable = handler.getRevocable(gxkid,gxkOwner,point);
        // Revoke only when the revocable check returns an empty result
        if(revocable.length()==0) {
            file = handler.revokeEmail(gxkid, emails);
        }

        // Null when the revocable check returned text or revokeEmail returned null. Both cases
        // lead to the error callback with KSecure.strError.
        return file;
    }

    @Override
    protected void onPostExecute(final String file) {
        super.onPostExecute(file);
        progressDialog.dismiss();
        mCallbacks = (RevokeCallbacks)mContext;
        if(file!=null) {
            mCallbacks.onRevokeSuccess(file, gxkid);
        }else{
            mCallbacks.onRevokeErrorOccured(KSecure.strError);
        }
    }
}
