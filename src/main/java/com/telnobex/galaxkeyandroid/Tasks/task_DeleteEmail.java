package com.telnobex.galaxkeyandroid.Tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.R;

/**
 * Deletes emails from a folder for a gxk id behind a non-cancellable progress dialog. The context
 * must implement DeleteCallbacks.
 */
public class task_DeleteEmail extends AsyncTask<String,Void,String> {

    String DEBUG_STRING = this.getClass().getName();

    Context mContext;
    ProgressDialog progressDialog=null;
    String gxkid = "";
    String emails = "";
    String folder = "";
    private DeleteCallbacks mCallbacks;


    /**
     * Callback {@link DeleteCallbacks} used to capture events from this AsyncTask.
     */
    public interface DeleteCallbacks {
        /**
         * Callback invoked when email deletion succeeded.
         * @param result The result returned by the email deletion webservice.
         * @param gxkid The gxk id of the fileAsset.
         * @param folderName The folder name.
         */
		void onDeleteSuccess(String result, String gxkid, String folderName);

        /**
         * Callback invoked when an error occurred during the email deletion process.
         * @param errorMessage The detailed error message that describes the error occurrence.
         */
        void onDeleteErrorOccured(String errorMessage);
	};

    /**
     * Constructor
     * @param context the calling context
     */
    public task_DeleteEmail(Context context){
        this.mContext=context;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try{
            progressDialog=new ProgressDialog(mContext);
            progressDialog.setIcon(R.drawable.ic_launcher);
            progressDialog.setTitle(mContext.getString(R.string.telnobex));
            progressDialog.setMessage("Deleting email");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }catch(Exception ex){
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING,ex);
        }
    }


    @Override
    protected String doInBackground(String... param) {
        String file = null;
        try {

            // Params are expected in the order gxk id, emails, folder. gxkid and folder are kept
            // in fields so onPostExecute can pass them back.
            gxkid = param[0];
            emails = param[1];
            folder = param[2];


            GXKFileHandler handler = new GXKFileHandler(mContext);
            // A null return or any exception leaves file null, which is reported as an error.
            file = handler.deleteEmail(emails, folder, gxkid);



        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING,ex);

        }

        return file;
    }

    @Override
    protected void onPostExecute(final String file) {
        super.onPostExecute(file);
        // Assumes onPreExecute created the dialog.
        progressDialog.dismiss();
        mCallbacks = (DeleteCallbacks)mContext;
        if(file!=null) {
            mCallbacks.onDeleteSuccess(file, gxkid, folder);
        }else{
            // The message is read from the static KSecure.strError, not from anything this task
            // returned.
            mCallbacks.onDeleteErrorOccured(KSecure.strError);
        }
    }
}
