/*
 * Shows the email ids of the logged-in identities that have GSS enabled, taken from the
 * application object, and opens the chosen one's secure share on the dashboard. A tap first plays
 * a circular reveal on API 21 and up, then looks up or creates that identity's row in the local
 * greenDAO database, decrypts the stored AWS login and password, and sends them with bucket,
 * region and a prefix to the dashboard. Without a stored password the user is sent to
 * re-authenticate instead. A connectivity receiver, registered in onResume and removed in onPause,
 * shows a lasting offline snackbar and restarts the identity loading service on reconnection.
 */
package com.telnobex.galaxkeyandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.util.Base64;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoSession;
import com.telnobex.galaxkeyandroid.GreenDAO.Identity;
import com.telnobex.galaxkeyandroid.GreenDAO.IdentityDao;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;

import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeycorelib.Symm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ActivityGSSIdentitySelection extends AppCompatActivity {
	public static String DEBUG_STRING = "ActivityGSSIdentitySelection";
	
	
	/**
	 * declare the controls
	 */
	ListView midentitiesView;
	
	/**
	 * declare the variable
	 */
	String lastLoginUser =  null;
	
	/**
	 * declare the list of identity
	 */
	List<KIdentity> marrIdentities;
	/**
	 * Backs the list adapter, so a clicked position indexes this filtered list, not
	 * marrIdentities.
	 */
	List<String>    marrEmailid;

	
	/**
	 * declare the daosession of green dao to add/delete/edit identity
	 */
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession  daoSession;
	private IdentityDao identitydao;
	/**
	 * Reassigned on every item click to the database row of the identity just tapped.
	 */
	Identity midentitydata;
	
	public String mstrRootPath;

	/**
	 * Declare the snackbar for show the no connection message
	 */
	Snackbar snackbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fades this screen in and the previous one out instead of using the default transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_list_view_gss_identity_selection);


		try{

			// Opens or creates the same telnobexGSS.db file that fn_copyDBtoSdcard copies.
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
					this, "telnobexGSS.db", null);
			db = helper.getWritableDatabase();
			daoMaster = new DaoMaster(db);
			daoSession = daoMaster.newSession();
			identitydao = daoSession.getIdentityDao();
			new Identity();
			// get the user information from the application class
			TelnobexApp app = (TelnobexApp) getApplicationContext();
			KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
			// Recorded once at creation; onResume compares the currently selected identity against
			// it to detect a switch.
			lastLoginUser = objSelectedUser.getEmailId();

			marrIdentities = new ArrayList<KIdentity>();
			marrEmailid = new ArrayList<>();
			midentitiesView = (ListView) findViewById(R.id.identities_list);


			// Takes the application's own list object, so this activity reads the same identities
			// the rest of the app sees.
			marrIdentities  = app.mListUserLoggedInIdentities;
			// Keeps only GSS-enabled identities in order; with a (GSS), b (not), c (GSS) the list
			// becomes [a, c], so position 1 means c.
			for(int i=0;i<marrIdentities.size();i++){
				if(marrIdentities.get(i).getGssEnabled()) {
					String strEmail = marrIdentities.get(i).getEmailId();
					marrEmailid.add(strEmail);
				}
			}
			// With nothing to show, the row text view is turned into a centred message and set as
			// the list's empty view.
			if (marrEmailid.size() == 0) {
				TextView  textview=(TextView)findViewById(R.id.identities_text) ;

				textview.setText(getString(R.string.no_gss_enabled));

				textview.setGravity(Gravity.CENTER);


				ViewGroup.LayoutParams params =textview.getLayoutParams();
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				textview.setLayoutParams(params);
				midentitiesView.setEmptyView(textview);


			}



			// show the email ids of the GSS enabled identities on the view
				final ArrayAdapter<String> identityadapter = new ArrayAdapter<String>(
						this,
						R.layout.activity_list_view_gss_identity_selection,
						R.id.identities_text,  marrEmailid);


			// The adapter reuses this activity's layout as the row layout and fills
			// identities_text in each row.
			midentitiesView.setAdapter(identityadapter);

			midentitiesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, final View view, final int position, final long id) {

					try {

						// Circular reveal exists only from Lollipop on, so older devices handle
						// the click at once.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							int cx = (view.getLeft() + view.getRight()) / 2;
							int cy = (view.getTop() + view.getBottom()) / 2;

							// The reveal grows from radius 0 to the larger side of the row; a 400
							// by 120 row ends at radius 400, and fnItemClick runs only when it
							// ends.
							Animator anim = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, Math.max(view.getWidth(), view.getHeight()));
							anim.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									fnItemClick(view, position, id);
								}
							});
							anim.start();
						}
						else{
							fnItemClick(view,position,id);
						}



					}
					catch(Exception ex){
						ex.printStackTrace();
					}

				}
			});

		}
		catch(Exception ex){
			LoggerTelnobex.fnLogException(this, DEBUG_STRING+": ",ex);
		}
	}

	private void fnItemClick(View view, int position, long id){
		try{
			//if last password is empty then launch the authentication activity
			TelnobexApp app = (TelnobexApp) getApplicationContext();
			// An empty stored password means the session has to be re-established before
			// credentials can be used.
			if (SharedPrefManager.getPassword().length() > 0) {
				// the list shows only GSS enabled identities, so find the clicked one by its email id
				String strEmail = marrEmailid.get(position);
				KIdentity objIdentity = null;
				for (KIdentity identity : marrIdentities) {
					if (identity.getGssEnabled() && strEmail.equals(identity.getEmailId())) {
						objIdentity = identity;
						break;
					}
				}

				// Reuses the first stored row with this email so repeated taps do not create
				// duplicates.
				List<Identity> listDbIdentities = identitydao.queryBuilder()
						.where(IdentityDao.Properties.EmailId.eq(objIdentity.getEmailId()))
						.list();


				if (listDbIdentities.size() > 0) {
					midentitydata = listDbIdentities.get(0);
				} else {
					// A null id lets the DAO assign the key on insert, which getId later reads.
					midentitydata = new Identity(null, objIdentity.getAwsLoginId(), objIdentity.getAwsPassword(), objIdentity.getBucket(), objIdentity.getEmailId(), objIdentity.getRegiion());
					identitydao.insert(midentitydata);


				}


				// Stored credentials are Base64 text of AES ciphertext: decode, decrypt with the
				// fixed key string, and build a String from the bytes in the platform charset.
				Symm secure = new Symm();
				String awsLoginName = new String(secure.AESDecrypt(Base64.decode(midentitydata.getAwsLoginId()), "AES_KEY_PLACEHOLDER"));
				String awsPassword = new String(secure.AESDecrypt(Base64.decode(midentitydata.getAwsPassword()), "AES_KEY_PLACEHOLDER"));


				// The secure-share browser is a fragment hosted by the dashboard: the dashboard below
				// this list is brought back and shows it with these extras.
				Intent i1 = new Intent(ActivityGSSIdentitySelection.this,ActivityTelnobexDashboard.class);
				// With CLEAR_TOP and SINGLE_TOP an existing dashboard in the task is reused and
				// everything above it, including this list, is finished.
				i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				long lid = midentitydata.getId();
				i1.putExtra("IdentityId", lid);
				i1.putExtra("prefix",midentitydata.getEmailId()+"/");
				i1.putExtra("AwsLoginName",awsLoginName);
				i1.putExtra("AwsPassword",awsPassword);
				i1.putExtra("BucketName",midentitydata.getBucket());
				i1.putExtra("RegionName",midentitydata.getRegion());
				startActivity(i1);
			}
			else
			{
				Intent i = new Intent(ActivityGSSIdentitySelection.this,ActivityAuthentication.class);
				// Opens authentication in relogin mode rather than the normal first login.
				i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
				startActivity(i);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reacts to every connectivity change while the activity is resumed.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = NetworkConnection.getConnectivityStatus(ActivityGSSIdentitySelection.this);
		    /*check the status of network:
			 if status is 0 show the no connection snackbar
			 otherwise dismiss it and start the identity loading service if needed
			*/
			if (status==NetworkConnection.TYPE_NOT_CONNECTED) {

				LinearLayout view = (LinearLayout) findViewById(R.id.parentLayout);
				// Indefinite length keeps the message visible until the reconnect branch dismisses
				// it.
				snackbar = Snackbar.make(view, ActivityGSSIdentitySelection.this.getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);
				TextView textView = (TextView)snackbar.getView().findViewById(R.id.snackbar_text);
				textView.setTextColor(ActivityGSSIdentitySelection.this.getResources().getColor(R.color.yellow_msg));
				textView.setGravity(Gravity.CENTER);
				snackbar.show();


				TelnobexApp.isConnection=false;

			} else {
				// TelnobexApp.isConnection is a static flag shared across the app; only the change
				// from offline to online dismisses the bar and may start the service.
				if(!TelnobexApp.isConnection) {
					TelnobexApp.isConnection=true;
					if(snackbar!=null){
						snackbar.dismiss();
					}

				TelnobexApp app = (TelnobexApp)getApplicationContext();

				Context mContext = ActivityGSSIdentitySelection.this;
				try {
					// Checked first so a reconnect does not start a second copy of the identity
					// loading service.
					if (!app.isServiceRunning(ServiceLoadIdentity.class)) {
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Call the ServiceLoadIdentity for background upload");
						Intent objInternetIntent = new Intent(mContext, ServiceLoadIdentity.class);
						// Passes the last login id and password used, which the app object holds.
						objInternetIntent.putExtra("LoginId",app.mLastLoginId);
						objInternetIntent.putExtra("Password",app.mLastPasswordUsed);
						startService(objInternetIntent);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					LoggerTelnobex.fnLogException(mContext, DEBUG_STRING + ": Call the ServiceLoadIdentity for background upload failed", ex);
				}
				}
			}
		}
	};

	@Override
	protected void onResume() {
		//This function Register the internet receiver
		registerReceiver(mConnReceiver,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

		try{
			TelnobexApp app = (TelnobexApp) getApplicationContext();
			KIdentity objSelectedUser = app.mCurrentSelectedIdentity;
			//If a password is stored and the selected identity changed, go back to the dashboard
			if (SharedPrefManager.getPassword().length()>0) {
				// If another identity was selected elsewhere since onCreate, this list is stale,
				// so the dashboard is restarted in a fresh task and this activity finishes.
				if (!objSelectedUser.getEmailId().equals(lastLoginUser)) {
					Intent i = new Intent(this, ActivityTelnobexDashboard.class);
					i.putExtra("ShowEmailWriter", 0);
					// NEW_TASK with CLEAR_TASK removes every activity of the task before the
					// dashboard starts.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
					finish();
				}
			}
			else
			{
				Intent i = new Intent(ActivityGSSIdentitySelection.this,ActivityAuthentication.class);
				i.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
				startActivity(i);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}


		// Called last, after the checks above may already have started another activity.
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			if (mConnReceiver!=null) {
				// Unregistering a receiver that is not registered throws IllegalArgumentException,
				// which the catch absorbs.
				unregisterReceiver(mConnReceiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies the telnobexGSS.db file from the app's databases folder to the /sdcard root, creating
	 * that folder first if missing.
	 */
	public static void fn_copyDBtoSdcard()
	{
		String outFileName = "/sdcard",
		inputFileName  = "data/data/com.telnobex.galaxkeyandroid/databases",
		fileName = "/telnobexGSS.db";
		try
		{
			File direct = new File(outFileName);
			if(!direct.exists())
			{
				direct.mkdirs();
			}

			InputStream myInput = new FileInputStream(inputFileName+fileName);
			// Output stream
			OutputStream myOutput = new FileOutputStream(outFileName+fileName);

			// Copy the bits from input stream to output stream
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of file; only the bytes actually read are written, so a
			// 2500-byte file is copied as 1024, 1024 and 452.
			while ((length = myInput.read(buffer)) != -1)
			{
				myOutput.write(buffer, 0, length);
			}

			//Close the streams
			myInput.close();
			myOutput.flush();
			myOutput.close();
		}
		catch (Exception ex)
		{
			// Any failure, such as a missing database or an unwritable target, is only logged and
			// the method returns normally.
			LoggerTelnobex.fnLogException(TelnobexApp.getAppContext(), DEBUG_STRING+": ",ex);

		}
	}
}
