/*
 * Shows one level of a remote file listing and keeps a local greenDAO copy of it in step with the
 * server. The list is first built from the database, either from an identity's shared files or
 * from a folder's children, and shown at once. A headless AWSWrapperFragment tagged "AWSTag" then
 * fetches the current listing, and onGetList merges it into the database by path and redraws.
 * Tapping a folder pushes a new instance of this fragment onto the back stack. Tapping a file, or
 * a folder whose path holds "#", goes through a FileDownloadFragment tagged "AWSDownload", whose
 * callbacks save the local path and open a viewer activity. The helper fragments are found again
 * by tag, so after a configuration change they report to the new instance.
 */
package com.telnobex.galaxkeyandroid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.Fragments.AWSWrapperFragment;
import com.telnobex.galaxkeyandroid.Fragments.FileDownloadFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoMaster;
import com.telnobex.galaxkeyandroid.GreenDAO.DaoSession;
import com.telnobex.galaxkeyandroid.GreenDAO.File;
import com.telnobex.galaxkeyandroid.GreenDAO.FileDao;
import com.telnobex.galaxkeyandroid.GreenDAO.Identity;
import com.telnobex.galaxkeyandroid.GreenDAO.IdentityDao;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeyandroid.util.ThreeDotsLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The class implements three callback interfaces so that the headless listing and download
 * fragments, and the alert dialog, can report their results back to it.
 */
public class ActivityTelnobexSecureShare extends Fragment
implements AWSWrapperFragment.TaskCallback,MyAlertDilogFragment.AlertDialogCallbacks,FileDownloadFragment.DownloadTaskCallback
{


	/**
	 * Runtime class name, used as the prefix of every log line written here.
	 */
	String DEBUG_STRING = getClass().getName();

	/**
	 * The database handles are opened again in onCreateView and in onGetList, so these fields
	 * always hold the most recently opened session.
	 */
	private SQLiteDatabase db;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private FileDao mObjFileDao;
	private IdentityDao identitydao;


	EditText inputSearch;
	AdapterGSSList customListAdapter;
	ListView mListViewForAwsKeys;
	Snackbar snackbar;


	/**
	 * Backs the adapter. It is either the identity's shared-files list or the parent folder's
	 * files list, taken straight from the DAO relation, and fnDisplayKeyList removes hidden
	 * entries from it in place.
	 */
	List<File> mListOfFiles;
	SwipeRefreshLayout mSwipeRefreshLayout;
	AWSWrapperFragment mAWSWrapper;
	RelativeLayout  loaderLayout;
	ThreeDotsLoader loader;
	Button btnCancelProcess;
	FileDownloadFragment mDownload;
	/**
	 * At most one of this field and mObjGssOwner is loaded, decided in onCreateView by which id is
	 * non-zero.
	 */
	private File mObjParentFolder;
	/**
	 * The entry last tapped. The download callbacks read and update this object, so it has to stay
	 * pointing at the row the download was started for.
	 */
	File mObjListItem;
	Identity mObjGssOwner;
	File mObjBackItem;
	MenuItem refresh;


	/*********** Our Main Container *************/

	public View layout=null;

	/************** To Remember user current path **************/

	long m_nIdentityId =0 , m_nParentFolderId=0;
	/**
	 * Remote path prefix of this level. A child folder's prefix is this value followed by the
	 * child's path.
	 */
	String mStrCurrentPrefix = "";
	String mStrAwsLoginName="";
	String mStrAwsPassword="";
	String mStrBucketName="";
	String mStrSharedBy="";
	String mStrRegionName="";
	/**
	 * Id of mObjListItem. Zero means nothing has been tapped; onResume reloads the entity from the
	 * database by this id.
	 */
	long m_nObjListItemId;

	/**
	 * Packs all navigation state into the arguments bundle. A non-zero identityId lists that
	 * identity's shared files, otherwise fileId selects the parent folder; folder navigation calls
	 * this as (childId, 0, prefix + childPath, ...).
	 */
	public static ActivityTelnobexSecureShare newInstance(long fileId,long identityId,String currentPrefix
			,String awsLoginName,String awsPassword,
			String bucketName,String regionName,String sharedBy) {

		ActivityTelnobexSecureShare f = new ActivityTelnobexSecureShare();
		Bundle args = new Bundle();
		args.putLong("ParentId", fileId);
		args.putLong("IdentityId",identityId);
		args.putString("prefix",currentPrefix);

		args.putString("AwsLoginName",awsLoginName);
		args.putString("AwsPassword",awsPassword);
		args.putString("BucketName",bucketName);
		args.putString("RegionName",regionName);
		args.putString("SharedBy",sharedBy);

		f.setArguments(args);
		return f;
	}
	String lastLoginUser= null;
	Cursor cursor;
	boolean isNetwork = true;
	Context mContext;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the fragment is not offered onOptionsItemSelected.
		setHasOptionsMenu(true);

	}
	/**
	 * Row view of the last tap. onFileDownload inspects its tick icon when the device is offline.
	 */
	View item = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try
		{

			layout=inflater.inflate(R.layout.activity_view_list, container,false);

			// The container supplies the context used for logging, so a null container throws here
			// and ends up in the catch block below.
			mContext = container.getContext();
			loaderLayout = (RelativeLayout)layout.findViewById(R.id.loaderLayout);
			loader= (ThreeDotsLoader) layout.findViewById(R.id.loader);
			btnCancelProcess = (Button)layout.findViewById(R.id.btnCancelProcess);
			mSwipeRefreshLayout = (SwipeRefreshLayout)layout.findViewById(R.id.swipeRefreshLayout);
			mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor
					(R.color.telnobex_red), getResources().getColor(R.color.telnobex_red_light), getResources().getColor(R.color.telnobex_red));

			lastLoginUser =  ((TelnobexApp)getActivity().getApplicationContext()).mCurrentSelectedIdentity.getEmailId();

			// Opens the "telnobexGSS.db" database through the generated DevOpenHelper, then builds
			// the DAOs used by everything below.
			DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(), "telnobexGSS.db", null);
			db = helper.getWritableDatabase();
			daoMaster = new DaoMaster(db);
			daoSession = daoMaster.newSession();
			mObjFileDao = daoSession.getFileDao();
			identitydao = daoSession.getIdentityDao();
			// Arguments are present whenever the fragment was made through newInstance; the keys
			// match the ones written there.
			if(getArguments() !=null)
			{
				m_nIdentityId = getArguments().getLong("IdentityId");
				m_nParentFolderId = getArguments().getLong("ParentId");
				mStrAwsLoginName = getArguments().getString("AwsLoginName");
				mStrAwsPassword = getArguments().getString("AwsPassword");
				mStrBucketName = getArguments().getString("BucketName");
				mStrRegionName = getArguments().getString("RegionName");
				mStrSharedBy = getArguments().getString("SharedBy");
				String prefix = getArguments().getString("prefix");
				mStrCurrentPrefix = prefix;


			}
			ActivityTelnobexDashboard mActivity = (ActivityTelnobexDashboard)getActivity();


			// The title comes from the last path segment. "a/b/" splits to ["a","b"], giving "b".
			// "a/" splits to ["a"], and since the last segment equals the first the title is
			// "GSS". "" splits to [""] and also gives "GSS". A last segment containing "~GShare"
			// shows the shared_for_me string.
			String [] strarrprefix = mStrCurrentPrefix.split("/");
			if(strarrprefix[strarrprefix.length - 1].contains("~GShare"))
			{
				mActivity.setTitle(getString(R.string.shared_for_me));

			}
			else if(!strarrprefix[strarrprefix.length - 1].equals(strarrprefix[0]))
			{
				mActivity.setTitle(strarrprefix[strarrprefix.length - 1]);
			}
			else
			{
				mActivity.setTitle("GSS");
			}
			mListViewForAwsKeys = (ListView)layout.findViewById(R.id.listView1);

			// The identity id wins when both ids are set. get(0) assumes a row with that id
			// exists; if it does not, the catch block handles the failure.
			if(m_nIdentityId !=0)
			{
				mObjGssOwner = identitydao.queryBuilder().where(IdentityDao.Properties.Id.eq(m_nIdentityId)).list().get(0);
				mListOfFiles = mObjGssOwner.getSharedFiles();
			}
			else if(m_nParentFolderId !=0)
			{
				mObjParentFolder = mObjFileDao.queryBuilder().where(FileDao.Properties.Id.eq(m_nParentFolderId)).list().get(0);
				mListOfFiles = mObjParentFolder.getFiles();
			}


			// The cached rows are shown before any network call, so the user sees the last known
			// list right away.
			if(mListOfFiles !=null && mListOfFiles.size() > 0)
			{
				fnDisplayKeyList();
			}


			boolean isListEmpty =  (mListOfFiles == null || mListOfFiles.size() <= 0);
			// Only when this check passes is a listing fetch started or re-attached.
			if(NetworkConnection.getConnection(getActivity(),isListEmpty))
			{
				FragmentManager fm = getActivity().getSupportFragmentManager();
				// Looking the fragment up by tag lets a fetch that is still running survive a
				// configuration change instead of a second fetch being started.
				mAWSWrapper = (AWSWrapperFragment) fm.findFragmentByTag("AWSTag");
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Fetching GSS files and folders from fragment");
				if (mAWSWrapper == null) {
					// We are creating a new task
					boolean showLoader = (mListOfFiles.size() <= 0);
					if(showLoader)
					{
						mSwipeRefreshLayout.setRefreshing(true);
					}
					mAWSWrapper = new AWSWrapperFragment(mStrBucketName,mStrCurrentPrefix,
							"/",mStrAwsLoginName,mStrAwsPassword,mStrRegionName,getActivity(),false,this);
					// commitAllowingStateLoss lets the add go through even if the activity has
					// already saved its state.
					fm.beginTransaction().add(mAWSWrapper, "AWSTag").commitAllowingStateLoss();


				} else if (savedInstanceState != null) {
					// Re-created by a configuration change while the fetch runs: it reports here.
					mAWSWrapper.setTaskCallback(this);
				}

			}
			// Re-attaches this new instance to a download that was started before the
			// configuration change.
			FileDownloadFragment download = (FileDownloadFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AWSDownload");
			if (download != null && savedInstanceState != null) {
				// Re-created by a configuration change while a file downloads: it reports here.
				download.setDownloadCallback(this);
			}


		}
		catch(Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

		}

		// Pull-to-refresh always asks for a full refresh.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {

				fnRefresh(true);

			}
		});

		// Cancelling removes the download fragment and restores the list UI. The click does
		// nothing when no download fragment is attached.
		btnCancelProcess.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				FragmentManager fm = getActivity().getSupportFragmentManager();
				mDownload = (FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
				if (mDownload != null) {
					fm.beginTransaction().remove(mDownload).commitAllowingStateLoss();

					RelativeLayout progressContainer = (RelativeLayout) layout.findViewById(R.id.layoutPanel);
					progressContainer.setVisibility(View.GONE);
					inputSearch.setEnabled(true);
					clickableItem = true;
					fnShowHideMenu(true);
				}

			}
		});

		return layout;
	}
	/**
	 * Set by fnRefresh and cleared at the end of onGetList.
	 */
	boolean isRefresh = false;
	@Override
	public void onResume() {

		super.onResume();

		try {

			AnalyticsApplication.getInstance().trackScreenView("GSS");
		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);

		}


		// Registered here and unregistered in onPause, so network change events arrive only while
		// the fragment is resumed.
		getActivity().registerReceiver(mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		getConnection();

		try
		{
			// Reapplies the search text after a resume. resetData restores the full data so that
			// the filter runs over every item.
			String strSearch = inputSearch.getText().toString().trim();
			int NumberInSearch = strSearch.length();
			if(NumberInSearch > 0)
			{
				customListAdapter.resetData();

				if(customListAdapter != null && customListAdapter.getCount() > 0)
				{
					customListAdapter.getFilter().filter(inputSearch.getText().toString().trim());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
		try
		{
			// Reloads the tapped entity by id, so the download callbacks have an entity from the
			// current session after the fragment is re-created.
			if(m_nObjListItemId !=0)
			{
				mObjListItem = mObjFileDao.queryBuilder().where(FileDao.Properties.Id.eq(m_nObjListItemId)).list().get(0);
			}



			TelnobexApp context = (TelnobexApp) getActivity().getApplicationContext();

			ActivityTelnobexDashboard mActivity = (ActivityTelnobexDashboard)getActivity();

			// Same title rule as in onCreateView, run again because another fragment may have
			// changed the activity title in the meantime.
			String [] strarrprefix = mStrCurrentPrefix.split("/");

			if(strarrprefix[strarrprefix.length - 1].contains("~GShare"))
			{
				mActivity.setTitle(getString(R.string.shared_for_me));

			}
			else if(!strarrprefix[strarrprefix.length - 1].equals(strarrprefix[0]))
			{
				mActivity.setTitle(strarrprefix[strarrprefix.length - 1]);
			}
			else
			{
				mActivity.setTitle("GSS");
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}




	}

	@Override
	public void onPause() {

		super.onPause();

		try{

			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered; that exception is caught and logged.
			getActivity().unregisterReceiver(mConnReceiver);

		}catch (IllegalArgumentException e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try
		{

			// These keys differ from the argument keys (for example "currentPath" rather than
			// "prefix"), and onActivityCreated reads these ones. SharedBy is not saved here.
			outState.putString("currentPath",mStrCurrentPrefix);
			outState.putLong("IdentityId",m_nIdentityId);
			outState.putLong("ParentFolderId",m_nParentFolderId);
			outState.putString("LoginName",mStrAwsLoginName);
			outState.putString("AWSPassword",mStrAwsPassword);
			outState.putString("Region",mStrRegionName);
			outState.putString("BucketName",mStrBucketName);
			outState.putLong("ListItem",m_nObjListItemId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try
		{

			// The list is drawn first, then the navigation fields are taken from the saved state
			// written by onSaveInstanceState.
			if (mListOfFiles != null) {
				fnDisplayKeyList();
			}
			mStrCurrentPrefix = savedInstanceState.getString("currentPath");
			m_nIdentityId = savedInstanceState.getLong("IdentityId");
			m_nParentFolderId = savedInstanceState.getLong("ParentFolderId");
			mStrAwsLoginName=savedInstanceState.getString("LoginName");
			mStrAwsPassword=savedInstanceState.getString("AWSPassword");
			mStrBucketName=savedInstanceState.getString("BucketName");
			mStrRegionName=savedInstanceState.getString("Region");

			m_nObjListItemId=savedInstanceState.getLong("ListItem");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}

	}


	/**
	 * Called after every change to mListOfFiles. It removes the hidden entries, sorts the list,
	 * binds a new adapter when the list is non-empty, and attaches the click and search listeners.
	 */
	public void fnDisplayKeyList() {



		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Displaying list");
		// Hide internal entries from the list
		for (int nPosition = 0; nPosition < mListOfFiles.size(); nPosition++) {
			// Removing an entry shifts the later ones left, so nPosition is stepped back to test
			// the entry that moved into this slot. For [~lm, groups.dat, x], index 0 is removed,
			// then groups.dat is found at index 0 again, leaving [x].
			if(mListOfFiles.get(nPosition).getPath().equals("~lm")) {
				mListOfFiles.remove(nPosition);
				nPosition--;
			}
			else if(mListOfFiles.get(nPosition).getPath().equals("groups.dat"))
			{
				mListOfFiles.remove(nPosition);
				nPosition--;
			}
			else if(mListOfFiles.get(nPosition).getPath().equals("Emails/") || mListOfFiles.get(nPosition).getPath().equals("Emails"))
			{
				mListOfFiles.remove(nPosition);
				nPosition--;
			}

		}

		// The ordering comes from File's compareTo.
		Collections.sort(mListOfFiles);

		// When the list is empty only the empty-state text is shown, and any adapter set earlier
		// is left in place.
		if(mListOfFiles.size()  > 0)
		{
			TextView empty = (TextView) layout.findViewById(R.id.empty_check);
			empty.setVisibility(View.GONE);
			Collections.sort(mListOfFiles);
			customListAdapter = new AdapterGSSList(getActivity(), mListOfFiles,mStrSharedBy);
			mListViewForAwsKeys.setAdapter(customListAdapter);

		}
		else
		{
			TextView empty = (TextView) layout.findViewById(R.id.empty_check);
			empty.setVisibility(View.VISIBLE);
		}




		// On API 21 and above, a circular reveal starts at the midpoint of the row's edges with a
		// radius equal to its larger side, so a row 1080 wide and 150 tall at left 0 uses x 540
		// and radius 1080. The item action runs only when the animation ends.
		mListViewForAwsKeys.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

				try {

					if (Build.VERSION.SDK_INT >= 21) {
						Animator mAnimator = ViewAnimationUtils.createCircularReveal(view,
								(view.getLeft() + view.getRight()) / 2,
								(view.getTop() + view.getBottom()) / 2,
								0,
								Math.max(view.getWidth(), view.getHeight()));
						mAnimator.addListener(new AnimatorListenerAdapter() {

							@Override
							public void onAnimationEnd(Animator animation) {
								fnItemClick(view, position, id);

							}

						});

						mAnimator.start();
					} else {
						fnItemClick(view, position, id);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
				}

			}



		});

		// inputSearch is first assigned here, so code that reads it depends on this method having
		// run at least once.
		inputSearch =  (EditText) layout.findViewById(R.id.inputSearch);
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

				try {
					// count < before means characters were deleted (for example "abc" to "ab"
					// gives before 1, count 0). The full data is restored first so the shorter
					// query is matched against every item, not only the already filtered ones.
					if(arg3 < arg2)
					{
						customListAdapter.resetData();
					}
					if(customListAdapter != null && customListAdapter.getCount() > 0)
					{
						customListAdapter.getFilter().filter(cs.toString().trim());
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
										  int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

				Collections.sort(mListOfFiles);
				if(customListAdapter != null)
				customListAdapter.notifyDataSetChanged();


			}
		});


		Collections.sort(mListOfFiles);
		if(customListAdapter != null)
		customListAdapter.notifyDataSetChanged();

	}

	/**
	 * Reads the entry from the adapter's mlistofItems at the tapped position, so a filtered list
	 * maps positions to the rows actually shown. When fnIsSessionTimeout returns false, a re-login
	 * is started instead of any action.
	 */
	private void fnItemClick(View view, int position, long id) {

		try {
			item = view;
			TelnobexApp context = (TelnobexApp) getActivity().getApplicationContext();


			boolean hasSessionExpired = context.fnIsSessionTimeout();

			if (hasSessionExpired) {

				mObjListItem =  customListAdapter.mlistofItems.get(position);
				LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Got the keys- "+mObjListItem);
				if(mObjListItem.getIsDirectory())
				{

					// Folders whose path holds "#" are not opened as folders; they are downloaded,
					// and the download fragment can answer through onDownloadRedirectionFile.
					if (!mObjListItem.getPath().contains("#")) {

						ActivityTelnobexDashboard.CURRENT_TAG = "gss";
						ActivityTelnobexDashboard.navItemIndex = ActivityTelnobexDashboard.navItemIndex_GSS;
						// The child instance gets identity id 0 and the child's own id, so it
						// lists that folder's files. Its prefix is the current prefix plus the
						// child's path, and sharedBy is empty.
						ActivityTelnobexSecureShare fragment = ActivityTelnobexSecureShare.newInstance(mObjListItem.getId(), 0, mStrCurrentPrefix+mObjListItem.getPath(), mStrAwsLoginName, mStrAwsPassword, mStrBucketName, mStrRegionName, "");
						FragmentManager mfragmentManager = getActivity().getSupportFragmentManager();
						FragmentTransaction transaction = mfragmentManager.beginTransaction();
						transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
						transaction.replace(R.id.frame, fragment,ActivityTelnobexDashboard.CURRENT_TAG);
						// The back stack entry name joins the tag and the bucket name.
						transaction.addToBackStack(ActivityTelnobexDashboard.CURRENT_TAG + "_" + mStrBucketName);
						transaction.commitAllowingStateLoss();


					}
					else
					{
						LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Start Downloading Redirection file");
						// The id is stored so that onResume can reload this entity if the fragment
						// is re-created during the download.
						m_nObjListItemId = mObjListItem.getId();
						fnDownloadFile();
					}

				}

				else {

					m_nObjListItemId = mObjListItem.getId();
					fnDownloadFile();

				}
			}
			else
			{
				sessionTimeOut();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}


	}




	@Override
	public void onGetList(List<File> lstFiles) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Got the list of GSS files and folders successfully ");
		inputSearch.setEnabled(true);


		try {

			mSwipeRefreshLayout.setRefreshing(false);
		}
		catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);

		}
		FragmentManager fm = getActivity().getSupportFragmentManager();
		AWSWrapperFragment mAWSWrapper_Refresh = (AWSWrapperFragment) fm.findFragmentByTag("AWSTag");
		if(mAWSWrapper_Refresh !=null)
		{
			fm.beginTransaction().remove(mAWSWrapper_Refresh).commitAllowingStateLoss();

		}
		boolean isAdded = false;



		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Storing GSS values in DAO DB");
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(getActivity(),"telnobexGSS.db", null);
		db = helper.getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		mObjFileDao = daoSession.getFileDao();

		// Entries are matched by path alone. Cached {a,b} with fresh {b,c} deletes a and inserts
		// c, while b is kept as stored even if its other fields differ on the server.
		if(mObjGssOwner !=null)
		{
			for (File item : (ArrayList<File>) mObjGssOwner.getSharedFiles()) {
				boolean isExists = true;
				for(File objFile : lstFiles)
				{
					if(item.getPath().equals(objFile.getPath()))
					{
						isExists = false;
						break;
					}
				}
				if(isExists)
				{
					isAdded = true;
					mObjFileDao.delete(item);
				}
			}


			for(File objFile : lstFiles)
			{
				boolean isExists = true;
				for(File item : mObjGssOwner.getSharedFiles())
				{
					if(item.getPath().equals(objFile.getPath()))
					{
						isExists = false;
						break;
					}
				}
				if(isExists)
				{
					isAdded = true;
					// Setting the identity foreign key makes the inserted row part of this
					// identity's shared files the next time it is read.
					objFile.setIdentity(mObjGssOwner.getId());
					mObjGssOwner.getSharedFiles().add(objFile);
					mObjFileDao.insert(objFile);
				}
			}
			if(isAdded)
			{
				// Read again by id, as the folder branch does, so the rows deleted above leave the list.
				mObjGssOwner = daoSession.getIdentityDao().queryBuilder().where(IdentityDao.Properties.Id.eq(m_nIdentityId)).list().get(0);
				mListOfFiles = (ArrayList<File>) mObjGssOwner.getSharedFiles();
			}

		}
		else if(mObjParentFolder !=null)
		{
			// Same two-pass merge as above, keyed to the parent folder and linked through
			// setBelongs_to.
			for (File item : (ArrayList<File>) mObjParentFolder.getFiles()) {
				boolean isExists = true;
				for(File objFile : lstFiles)
				{
					if(item.getPath().equals(objFile.getPath()))
					{
						isExists = false;
						break;
					}
				}
				if(isExists)
				{
					isAdded = true;
					mObjFileDao.delete(item);
				}
			}


			for(File objFile : lstFiles)
			{
				boolean isExists = true;
				for(File item : mObjParentFolder.getFiles())
				{
					if(item.getPath().equals(objFile.getPath()))
					{
						isExists = false;
						break;
					}
				}
				if(isExists)
				{
					isAdded = true;
					objFile.setBelongs_to(mObjParentFolder.getId());
					mObjParentFolder.getFiles().add(objFile);
					mObjFileDao.insert(objFile);
				}
			}
			if(isAdded)
			{
				// Reloads the folder by id and takes its child list for display.
				mObjParentFolder = mObjFileDao.queryBuilder().where(FileDao.Properties.Id.eq(m_nParentFolderId)).list().get(0);
				mListOfFiles = mObjParentFolder.getFiles();
			}

		}

		// Redraws even when nothing changed, so the first fetch over an empty cache still fills
		// the screen.
		fnDisplayKeyList();
		isRefresh = false;

	}


	@Override
	public void onNetworkError(String strMsg) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Error while getting list from GSS"+strMsg);
		inputSearch.setEnabled(true);

		try
		{
			mSwipeRefreshLayout.setRefreshing(false);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}

		try
		{
			FragmentManager fm = getActivity().getSupportFragmentManager();
			AWSWrapperFragment mAWSWrapper_Refresh =(AWSWrapperFragment) fm.findFragmentByTag
					("AWSTag");
			if(mAWSWrapper_Refresh !=null)
			{
				fm.beginTransaction().remove(mAWSWrapper_Refresh).commitAllowingStateLoss();

			}

			if(mListOfFiles.size() == 0) {
				MyAlertDilogFragment dialog = MyAlertDilogFragment.newInstance(false,
						strMsg);
				dialog.show(getActivity().getSupportFragmentManager(), "dialog1");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}


	}


	/**
	 * The local target is the item's path inside the app-private "GSS" directory. A missing local
	 * copy starts a download fragment; an existing LocationOnDisk opens that file directly.
	 */
	void fnDownloadFile()
	{
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Downloading the file to view");
		java.io.File path =  mContext.getDir("GSS", Context.MODE_PRIVATE);

		// The item path comes from the server and may hold separators or "..", so the resolved
		// file is checked to stay inside the folder before it is created.
		java.io.File localfile = new java.io.File(path,mObjListItem.getPath());
		if (!isInsideFolder(path, localfile)) {
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": File name does not resolve inside the GSS folder- "+mObjListItem.getPath());
			return;
		}
		try {
			localfile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);

		}


		FragmentManager fm = getActivity().getSupportFragmentManager();
		mDownload = (FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
		// Setting mDownload to null means the branch below always runs, whatever the tag lookup
		// returned.
		mDownload = null;
		if(mDownload ==null)
		{
			boolean isDownloadFile = (mObjListItem.getLocationOnDisk() == null);
			if (isDownloadFile) {
				mDownload = new FileDownloadFragment(mStrCurrentPrefix+mObjListItem.getPath(), localfile, mStrAwsLoginName,
						mStrAwsPassword, mStrBucketName, mStrRegionName, isDownloadFile, this);
				// The blocking progress panel, which also disables search and hides the menu,
				// appears only for files; directory downloads show just the swipe spinner.
				if (!mObjListItem.getIsDirectory()) {
					final RelativeLayout progressContainer = (RelativeLayout) layout.findViewById(R.id.layoutPanel);
					progressContainer.clearAnimation();
					inputSearch.setEnabled(false);
					clickableItem = false;
					fnShowHideMenu(false);
					progressContainer.setVisibility(View.VISIBLE);

				}
				mSwipeRefreshLayout.setRefreshing(true);
				Bundle bundle = new Bundle();
				// Passed to the download fragment under "isShowProgress" with the value false.
				bundle.putBoolean("isShowProgress", false);
				mDownload.setArguments(bundle);
				// We are creating a new task
				fm.beginTransaction().add(mDownload, "AWSDownload").commitAllowingStateLoss();
			}
			else {
				// The viewer activity gets the path under "ViewDownloadedFile" and this class's
				// simple name under "classname".
				Intent mIntent = new Intent(getActivity(), ActivityAuthenticationIntentFilter.class);
				mIntent.putExtra("ViewDownloadedFile", mObjListItem.getLocationOnDisk());
				mIntent.putExtra("isClearTask", false);
				mIntent.putExtra("classname", getClass().getSimpleName());


				startActivity(mIntent);
			}
		}

	}


	/**
	 * Both paths are canonicalised, which resolves "." and ".." and symbolic links. The file must
	 * then start with the base plus a separator, so the base itself and a sibling such as "GSS2"
	 * fail. If canonicalisation throws, the answer is false.
	 */
	private static boolean isInsideFolder(java.io.File base, java.io.File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + java.io.File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onFileDownload(String localFileName) {

		if(mSwipeRefreshLayout.isRefreshing())
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}

		boolean isNetwrok = true;
		try
		{
			isNetwrok	= NetworkConnection.getConnection(getActivity(),false);
			if(!isNetwrok && item !=null) {
				if (item.findViewById(R.id.icon_tick) !=null) {
					if (item.findViewById(R.id.icon_tick).getVisibility() == View.VISIBLE) {
						if (((ImageView) item.findViewById(R.id.icon_tick)).getDrawable() == getResources().getDrawable(R.drawable.ic_green_tick)) {
							isNetwrok = true;
						}
						else {
							isNetwrok = false;
						}
					} else {
						isNetwrok = false;
					}
				}
				else {
					isNetwrok = false;
				}
			}
			else {
				isNetwrok = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
			isNetwrok = true;
		}

		if(isNetwrok) {
			LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully downloaded GSS file and stored in location- " + localFileName);
			final RelativeLayout progressContainer = (RelativeLayout) layout.findViewById(R.id.layoutPanel);
			progressContainer.setVisibility(View.GONE);
			inputSearch.setEnabled(true);
			clickableItem = true;
			fnShowHideMenu(true);
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FileDownloadFragment download =
					(FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
			if (download != null) {
				fm.beginTransaction().remove(download).commitAllowingStateLoss();
			}
			// The file is renamed to "<random UUID>.gxk" in the same directory, so report.pdf
			// inside the GSS folder becomes a UUID-named .gxk file; the stored location refers to
			// the new name.
			String newName = UUID.randomUUID().toString() + ".gxk";
			java.io.File existingFile = new java.io.File(localFileName);

			java.io.File newFile = new java.io.File(existingFile.getParent() + "/" + newName);
			existingFile.renameTo(newFile);
			existingFile.delete();
			String mStrFileLocation = newFile.getAbsolutePath();
			try {

				// Saving the location means a later tap on this item opens the local copy instead
				// of downloading again, because fnDownloadFile checks this field.
				mObjListItem.setLocationOnDisk(mStrFileLocation);
				mObjFileDao.update(mObjListItem);

			} catch (Exception e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);

			}

			// The list is taken again from the relation and redrawn so the row reflects the saved
			// location.
			if(mObjGssOwner !=null)
			{
				mListOfFiles = mObjGssOwner.getSharedFiles();
			}
			else if(mObjParentFolder !=null)
			{
				mListOfFiles =  mObjParentFolder.getFiles();
			}
			fnDisplayKeyList();

			String mStrFilePath = newFile.getAbsolutePath();

			Intent mIntent = new Intent(getActivity(), ActivityAuthenticationIntentFilter.class);
		/* Put extra details*/
			mIntent.putExtra("ViewDownloadedFile", newFile.getAbsolutePath());
			mIntent.putExtra("isClearTask", false);
			mIntent.putExtra("classname", getClass().getSimpleName());
			startActivity(mIntent);
		}
		else
		{
			// When the download does not count as done, the UI is unlocked without saving a
			// location or opening the viewer.
			final RelativeLayout progressContainer = (RelativeLayout) layout.findViewById(R.id.layoutPanel);
			progressContainer.setVisibility(View.GONE);
			inputSearch.setEnabled(true);
			clickableItem = true;
			fnShowHideMenu(true);
			NetworkConnection.getConnection(getActivity(),true);

		}
	}

	@Override
	public void onDownloadNetworkError(String strMsg) {

		final RelativeLayout progressContainer = (RelativeLayout) layout.findViewById(R.id.layoutPanel);
		progressContainer.setVisibility(View.GONE);
		inputSearch.setEnabled(true);
		clickableItem = true;
		fnShowHideMenu(true);
		if(mSwipeRefreshLayout.isRefreshing())
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Downloading GSS file error- "+strMsg);
		try
		{

			FragmentManager fm = getActivity().getSupportFragmentManager();
			FileDownloadFragment download =
					(FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
			if (download != null) {
				fm.beginTransaction().remove(download).commitAllowingStateLoss();
			}
			if(mObjListItem.getLocationOnDisk() !=null)
			{
				Intent mIntent = new Intent(getActivity(), ActivityAuthenticationIntentFilter.class);
		/* Put extra details*/
				mIntent.putExtra("ViewDownloadedFile", mObjListItem.getLocationOnDisk());
				mIntent.putExtra("isClearTask", false);
				mIntent.putExtra("classname", getClass().getSimpleName());

				startActivity(mIntent);
			}
			else {
				MyAlertDilogFragment dialog = MyAlertDilogFragment.newInstance(false,
						strMsg);
				dialog.show(getActivity().getSupportFragmentManager(), "dialog1");
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}


	}

	@Override
	public void onDownloadRedirectionFile(String urlPrefix,String awsAccessKey,String awsSecretKey,String userBucketName,String userregion,
										  String strSharedBy) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Downloading redirection file");

		final RelativeLayout progressContainer = (RelativeLayout) layout.findViewById(R.id.layoutPanel);
		layout.setVisibility(View.GONE);
		inputSearch.setEnabled(true);
		clickableItem = true;
		fnShowHideMenu(true);
		if(mSwipeRefreshLayout.isRefreshing())
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}
		try
		{
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FileDownloadFragment download =
					(FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
			if (download != null) {
				fm.beginTransaction().remove(download).commitAllowingStateLoss();
			}


			final String [] strArr_shared_by = urlPrefix.split("/");
			ActivityTelnobexDashboard.CURRENT_TAG = "gss";
			ActivityTelnobexDashboard.navItemIndex = ActivityTelnobexDashboard.navItemIndex_GSS;
			// The redirection entry's own id is passed as the parent id, so the new instance first
			// shows the stored children of that entry.
			ActivityTelnobexSecureShare fragment  = newInstance(mObjListItem.getId(),0,urlPrefix.replace("\r",""),awsAccessKey,
					awsSecretKey,userBucketName,userregion,strArr_shared_by[0]);
			FragmentManager mfragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = mfragmentManager.beginTransaction();
			transaction.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
			transaction.replace(R.id.frame, fragment,ActivityTelnobexDashboard.CURRENT_TAG);
			transaction.addToBackStack(ActivityTelnobexDashboard.CURRENT_TAG);
			transaction.commitAllowingStateLoss();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}

	}

	@Override
	public void onAWSSettingsError(String strMsg) {
		final RelativeLayout progressContainer = (RelativeLayout) layout.findViewById(R.id.layoutPanel);
		progressContainer.setVisibility(View.GONE);
		inputSearch.setEnabled(true);
		clickableItem = true;
		fnShowHideMenu(true);
		if(mSwipeRefreshLayout.isRefreshing())
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}
		MyAlertDilogFragment dialog = MyAlertDilogFragment.newInstance(false,
				strMsg);
		dialog.show(getActivity().getSupportFragmentManager(), "dialog1");
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FileDownloadFragment download =
				(FileDownloadFragment) fm.findFragmentByTag("AWSDownload");
		if (download != null) {
			fm.beginTransaction().remove(download).commit();
		}

	}

	/**
	 * The alert dialog callbacks need no action here; the dialogs only show messages.
	 */
	@Override
	public void onOkay() {

	}

	@Override
	public void onYes() {

	}

	@Override
	public void onNo() {

	}

	@Override
	public void onHideMessage() {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		TelnobexApp context = (TelnobexApp) getActivity().getApplicationContext();

		boolean hasSessionExpired = context.fnIsSessionTimeout();

		if (hasSessionExpired) {

			switch (id) {

				case android.R.id.home:

					return true;
			}

			return super.onOptionsItemSelected(item);
		}
		else
		{
			sessionTimeOut();
			return true;
		}
	}
	/**
	 * Set false while the download panel blocks the list and set true again each time it is
	 * hidden.
	 */
	boolean clickableItem = true;
	/**
	 * Does nothing while refresh is null. Otherwise it sets the item's visibility and invalidates
	 * the activity's options menu so the menu is rebuilt.
	 */
	private void fnShowHideMenu(boolean isShow)
	{
		try
		{
			if(refresh !=null) {
				if (isShow) {
					refresh.setVisible(true);

				} else {
					refresh.setVisible(false);

				}
				getActivity().invalidateOptionsMenu();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}

	}




	/**
	 * Restarts the listing fetch. Any running listing fragment is removed, and a new one is added
	 * with the given refresh flag. While the fetch runs, search is cleared and disabled; onGetList
	 * or onNetworkError enables it again.
	 */
	private void fnRefresh(boolean isRefreshAll)
	{
		boolean isNetwork = NetworkConnection.getConnection(getActivity(),true);

		if(isNetwork) {
			LoggerTelnobex.fnLogProgress(DEBUG_STRING+": Selected to refresh the GSS list");

			FragmentManager fm = getActivity().getSupportFragmentManager();
			mAWSWrapper = (AWSWrapperFragment) fm.findFragmentByTag("AWSTag");
			if (mAWSWrapper != null) {
				fm.beginTransaction().remove(mAWSWrapper).commit();
			}
			// Clearing the reference makes the following branch always run, so a new fetch always
			// starts once the device is online.
			mAWSWrapper = null;

			if (mAWSWrapper == null) {
				mSwipeRefreshLayout.setRefreshing(true);
				// Clearing the text fires the search watcher, which resets the adapter filter
				// before the new list arrives.
				inputSearch.setText(null);
				inputSearch.setEnabled(false);

				isRefresh = true;
				mAWSWrapper = new AWSWrapperFragment(mStrBucketName, mStrCurrentPrefix, "/",
						mStrAwsLoginName, mStrAwsPassword, mStrRegionName,
						getActivity(), isRefreshAll,
						this);
				fm.beginTransaction().add(mAWSWrapper, "AWSTag").commit();

			}
		}
		else
		{
			mSwipeRefreshLayout.setRefreshing(false);
		}


	}

	/**
	 * Starts the authentication activity in re-login mode; this fragment stays where it is on the
	 * back stack.
	 */
	public void sessionTimeOut() {
		Intent intent = new Intent(getActivity(), ActivityAuthentication.class);
		intent.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
		startActivity(intent);
	}
	//receive network change status
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try
			{
				switch (NetworkConnection.getConnectivityStatus(getActivity()))
				{
					case NetworkConnection.TYPE_NOT_CONNECTED:
					{
						// An indefinite snackbar stays on screen until the reconnect branch
						// dismisses it.
						CoordinatorLayout coordinatorLayout = (CoordinatorLayout) layout.findViewById(R.id.coordinatorLayout);
						snackbar = Snackbar
								.make(coordinatorLayout, getString(R.string.no_connection_bar), Snackbar.LENGTH_INDEFINITE);


						View view = snackbar.getView();
						TextView txtv = (TextView) view.findViewById(R.id.snackbar_text);
						txtv.setTextColor(getResources().getColor(R.color.yellow_msg));
						txtv.setGravity(Gravity.CENTER);

						snackbar.show();
						TelnobexApp.isConnection = false;
					}
					break;
					default:
					{
						if(!TelnobexApp.isConnection) {
							TelnobexApp.isConnection = true;
							if(snackbar!=null) {
								snackbar.dismiss();
							}
							TelnobexApp mApplicationContext = (TelnobexApp) getActivity().getApplicationContext();
							try {
								boolean isServiceRunning = mApplicationContext.isServiceRunning(ServiceLoadIdentity.class);
								if (!isServiceRunning) {

									LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Call the ServiceLoadIdentity for background upload");

									Intent iService = new Intent(mContext, ServiceLoadIdentity.class);
									iService.putExtra("LoginId", mApplicationContext.mLastLoginId);
									iService.putExtra("Password", mApplicationContext.mLastPasswordUsed);
									getActivity().startService(iService);

								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
							}
						}
						break;
					}

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
			}


		}
	};

	/**
	 * Updates the online/offline label and the isNetwork field. A network that is still connecting
	 * is counted as online.
	 */
	public void getConnection() {
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean val = ni != null && ni.isConnectedOrConnecting();
		TextView status = (TextView) layout.findViewById(R.id.network_status);
		if(val) {
			status.setText(getString(R.string.online));
			isNetwork = true;
			status.setTextColor(Color.parseColor("#00AF43"));
		} else {
			status.setText(getString(R.string.offline));
			isNetwork = false;
			status.setTextColor(Color.RED);
		}
	}

}
