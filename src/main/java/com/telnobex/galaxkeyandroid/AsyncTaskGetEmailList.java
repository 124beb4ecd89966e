/*
 * Fetches one page of an email folder listing in the background and hands the returned XML node to
 * the caller's callback. doInBackground stores the node in gwp_data and returns whether it is
 * non-null. onPostExecute then passes gwp_data plus the numeric start offset on success, or a null
 * message on failure.
 */
package com.telnobex.galaxkeyandroid;

import android.content.Context;
import android.os.AsyncTask;

import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;

import org.w3c.dom.Node;

class AsyncTaskGetEmailList extends AsyncTask<String, Void, Boolean> {

	private String DEBUGSTRING = "AsyncTaskGetEmailList: ";
	Node gwp_data = null;
	Context mContext;
	String identity,folder,start,end;
	private ListEmailCallbacks mCallbacks;

	public interface ListEmailCallbacks {
		public void onEmailListSuccess(Node gwp_data, int start);
		public void onEmailListError(String result);

	}


	public AsyncTaskGetEmailList(Context context, ListEmailCallbacks mCallbacks) {
		this.mContext = context;
		this.mCallbacks = mCallbacks;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		identity = params[0];
		// The folder name is upper-cased before the request; String.valueOf turns a null folder
		// into "NULL" rather than throwing.
		folder = String.valueOf(params[1]).toUpperCase();
		start = params[2];
		end = params[3];

		KSecure kSecure = new KSecure(mContext);
		gwp_data = kSecure.fnGetEmailList(mContext, identity, folder, start, end);


		if(gwp_data != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if(mCallbacks != null)
		{
			if(result == true)
			{
				// start must be a decimal integer string because it is parsed here on the UI
				// thread; for example "20" is passed on as 20.
				mCallbacks.onEmailListSuccess(gwp_data,Integer.parseInt(start));
			}
			else
			{
				mCallbacks.onEmailListError(null);
			}
		}
		else
		{
			LoggerTelnobex.fnLogProgress(DEBUGSTRING + "Exception AsyncTaskGetEmailList mCallbacks listner instance getting null");
		}
	}

}
