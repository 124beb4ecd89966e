/*
 * Restores a secured file on a background thread while the fragment is retained across
 * configuration changes, then reports the outcome to the host activity through TaskCallbacks.
 * onActivityCreated can show a progress dialog, then starts a worker that authenticates the user
 * (first locally, then over the network after loading end points). The worker then loads the file,
 * and either notifies the sender of a rejection or restores the document and keeps its key
 * strings. The worker and the UI thread share outcome fields such as m_bErrorOccured and
 * m_strResult, and callbacks go through runWhenReady, which queues them while the fragment is not
 * ready. The static weakup flag lets onResume deliver a success a second time, once.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.telnobex.galaxkeyandroid.ActivityAuthentication;
import com.telnobex.galaxkeyandroid.ActivityAuthenticationIntentFilter;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.Telnobex.ServicePoint;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.util.NetworkConnection;
import com.telnobex.galaxkeycorelib.SecuredDocument;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Restores a secured file: authenticates the user, loads the identities and decrypts the file.
 */

@SuppressLint("ValidFragment") public class RestoreFileFragment extends Fragment {

	/**
	 * Runtime class name, used as the prefix of every log line.
	 */
	String DEBUG_STRING = this.getClass().getName();
	Context mContext;
	public RestoreFile mTask;

	/**
	 * mbSendRejectionNotification becomes true only through the four-argument constructor;
	 * mbSendNotification stays null unless the five-argument constructor sets it.
	 */
	Boolean mbSendRejectionNotification = false, mbSendNotification;
	boolean isProgress = true;
	ProgressDialog m_progressDialog = null;
	/**
	 * Filled only after restoreFile succeeds with a non-null user; otherwise they stay empty when
	 * passed to onSuccess.
	 */
	String m_strSPP = "", m_strSS_SymKey = "", m_strSymKey = "";
	/**
	 * Starts true, so callbacks run at once before any lifecycle change; onDestroyView and
	 * onDetach clear it, and onAttach and onResume set it again.
	 */
	boolean mBReady = true;
	/**
	 * Callbacks queued while the fragment is not ready; they run on the next resume.
	 */
	List<Runnable> mListPendingCallBacks = new LinkedList<>();

	/**
	 * Host activity; onDetach clears it, and delivery code re-reads it from getActivity() when it
	 * is null.
	 */
	private TaskCallbacks mCallbacks;
	SecuredDocument m_secDoc;
	/**
	 * Static, so all instances share it: 0 means a success was just delivered, and the next
	 * onResume delivers it once more and resets it to 1.
	 */
	public static int weakup = 1;

	public interface TaskCallbacks {
		void onSuccess(String result, String SPP, String SS_SymKey, String SymKey, String GXKID);

		void onErrorOccured(String result_msg, String DocName);

		void onError(String result);
	}

	/**
	 * m_strResult ends up as an error message, "REJECTION_NOTIFIED", or the string returned by
	 * restoreFile; gxkId comes from the first document of the file.
	 */
	String m_strResult = "", gxkId = "";

	String m_strLoginId, m_strPassword, m_strFilePath, m_strBasePath;

	/**
	 * Stays null until a worker runs, which is why onResume checks it for null before unboxing it.
	 */
	Boolean m_bErrorOccured;

	/**
	 * Public no-argument form, which leaves every restore input (paths, login, password) null.
	 */
	public RestoreFileFragment() {
	}

	/**
	 * Restore file constructor; sends a rejection notification to the sender instead of restoring.
	 */
	public RestoreFileFragment(String argFilePath, String argLoginId, String argPassword, String argBasePath) {
		m_strLoginId = argLoginId;
		m_strPassword = argPassword;
		m_strFilePath = argFilePath;
		m_strBasePath = argBasePath;
		mbSendRejectionNotification = true;
		// getActivity() returns null before the fragment is attached, so this stores null;
		// onAttach assigns the real host.
		mCallbacks = (TaskCallbacks) getActivity();
	}
	
	/**
	 * Restore file constructor with the notification flag passed on to the restore.
	 */
	public RestoreFileFragment(String argFilePath, String argLoginId, String argPassword, String argBasePath, Boolean argSendNotification) {
		m_strFilePath = argFilePath;
		m_strLoginId = argLoginId;
		m_strPassword = argPassword;
		m_strBasePath = argBasePath;
		mbSendNotification = argSendNotification;
		mCallbacks = (TaskCallbacks) getActivity();
	}

	/**
	 * Created in onActivityCreated; onDestroyView interrupts it unless the activity is changing
	 * configuration.
	 */
	Thread worker;

	/**
	 * Runs the callback on the UI thread now, or queues it until the fragment is ready.
	 */
	public void runWhenReady(Runnable argRunnable) {
		if (mBReady) {
			getActivity().runOnUiThread(argRunnable);
		} else {
			// Runs in insertion order on the next onResume.
			mListPendingCallBacks.add(argRunnable);
		}
	}

	@Override
	public void onAttach(Activity argActivity) {
		super.onAttach(argActivity);
		try {
			// A host that does not implement TaskCallbacks throws ClassCastException here, so
			// mBReady is not set and mCallbacks keeps its earlier value.
			mCallbacks = (TaskCallbacks) argActivity;
			mBReady = true;
		} catch (Exception e) {
			e.printStackTrace();
            // On the first attach mContext is still null, because onCreate assigns it afterwards.
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getActivity();
		// A new restore: an earlier fragment's delivered success must not be re-delivered by
		// this one's onResume while its worker is still running (onCreate is not called again
		// when the retained fragment is re-attached).
		weakup = 1;
		try {
			mCallbacks = (TaskCallbacks) getActivity();

			// Keeps fields and the worker alive across configuration changes; onCreate is then not
			// called again for this instance.
			setRetainInstance(true);

			LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Initiated");

			try {
				Bundle args = getArguments();
				if (args != null) {
					// Controls whether onActivityCreated shows the progress dialog; a missing
					// bundle or key means true.
					isProgress = args.getBoolean("isProgress", true);
				} else {
					isProgress = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
			}
		} catch (Exception e) {
			e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mBReady = true;

		// The count is taken once and the head is removed on each pass, so three queued callbacks
		// run in their queued order, emptying the list.
		for (int nIndex = mListPendingCallBacks.size(); nIndex > 0; --nIndex) {
			getActivity().runOnUiThread(mListPendingCallBacks.remove(0));
		}

		try {
			// Only a success sets weakup to 0, so this repeats onSuccess for a host that was
			// re-created after delivery.
			if (weakup == 0) {
				if (m_bErrorOccured != null) {
					if (!m_bErrorOccured) {
						runWhenReady(new Runnable() {
							@Override
							public void run() {

								if (mCallbacks != null) {
									mCallbacks.onSuccess(m_strResult, m_strSPP, m_strSS_SymKey, m_strSymKey, gxkId);
								}
							}
						});
					}
				}

				// Reset even when no success is re-sent, so repeated resumes deliver nothing more.
				weakup = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
		}
	}

	@Override
	public void onDestroyView() {
		try {
			if (worker != null) {
				// On a configuration change the retained worker keeps running; otherwise the
				// interrupt stops it from posting results.
				if (!getActivity().isChangingConfigurations()) {
					worker.interrupt();
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e1);
		}
		try {
			LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Destroyed");

			// Callbacks passed to runWhenReady from now on are queued instead of run.
			mBReady = false;

			// Dismissed together with the view's activity; the reference is cleared so
			// onActivityCreated shows a new dialog.
			if (m_progressDialog != null && m_progressDialog.isShowing()) {
				m_progressDialog.dismiss();
				m_progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
		}

		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			if (isProgress) {
				// The dialog is indeterminate and cannot be cancelled by the user.
				m_progressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.loading), getActivity().getString(R.string.please_wait), true, false, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
		}

		// A new worker is started only when none exists or the previous one was interrupted, so a
		// retained fragment keeps its restore across a configuration change; onDestroyView
		// interrupts the worker otherwise, but the interrupt flag is only checked before posting
		// results, not during authentication or decryption.
		if (worker != null && !worker.isInterrupted()) {
			return;
		}
		worker = new Thread(new Runnable() {
			// Runs after the restore steps and, when the error flag is set, sends onErrorOccured
			// with the document name (empty if no document was read); updateUI then sends the
			// final outcome.
			private void progressUpdate() {
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Progress update: ");
				try {
					// An interrupted worker posts nothing, so a destroyed view gets no callbacks.
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								if (m_bErrorOccured) {
									runWhenReady(new Runnable() {
										@Override
										public void run() {
											if (mCallbacks == null) {
												mCallbacks = (TaskCallbacks) getActivity();
											}
											if (mCallbacks != null) {
												String strDocName = "";
												if (m_secDoc != null) {
													strDocName = m_secDoc.getDocumentName();
												}
												// This changes the shared m_strResult, so if this
												// runnable runs before updateUI's post, the later
												// onError also receives the replacement text.
												if (m_strResult.contains("PKCS_DECODING_ERROR")) {
													m_strResult = "Failed to open Telnobex secure file";
												}
												mCallbacks.onErrorOccured(m_strResult, strDocName);
											}
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
								LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
				}
			}

			// Posts the final outcome to the main thread from the fields: on success it sets
			// weakup and calls onSuccess; on error it dismisses the dialog and calls onError.
			private void updateUI(final String strResult) {
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": restore task done");
				try {
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							try {
								if (!m_bErrorOccured) {
									if (mCallbacks == null) {
										mCallbacks = (TaskCallbacks) getActivity();
									}
									if (mCallbacks != null) {
										// Set before onSuccess so that a host re-created later can
										// get the same result again through onResume.
										weakup = 0;
										mCallbacks.onSuccess(m_strResult, m_strSPP, m_strSS_SymKey, m_strSymKey, gxkId);
									} else {
										m_strResult = "Callback timeout";
										mCallbacks.onError(m_strResult);
									}
								} else {
									// Only the error path dismisses the dialog here.
									if (m_progressDialog != null) {
										m_progressDialog.dismiss();
									}

									// For a null or empty message, such as after an exception that
									// set only the flag, a generic message is used instead.
									if (m_strResult == null || m_strResult.isEmpty()) {
										m_strResult = "Failed to open Telnobex secure file";
									}
									mCallbacks.onError(m_strResult);
								}
							} catch (Exception e) {
								e.printStackTrace();
								LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

								// Adds the exception text to the generic message before reporting
								// it.
								m_strResult = "Failed to open Telnobex secure file: " + e.getMessage();
								try {
									mCallbacks.onError(m_strResult);
								} catch (Exception e1) {
									e1.printStackTrace();
									LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e1);
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
				}
			}

			@Override
			public void run() {
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Started restoring file");
				try {
					// Cleared at the start of each run, so the outcome of an earlier run does not
					// carry over.
					m_bErrorOccured = false;
					TelnobexApp appGxkGlobal = (TelnobexApp) getActivity().getApplicationContext();
					// The handler uses a static context from one authentication activity, or from
					// the other when the first one is null.
					Context mMainActivity = ActivityAuthentication.mContext;
					if (mMainActivity == null) {
						mMainActivity = ActivityAuthenticationIntentFilter.mContext;
					}

					GXKFileHandler gxkFileHandler = new GXKFileHandler(mMainActivity);

					// When the session has timed out, authentication is skipped and the identities
					// already loaded in TelnobexApp are used as they are.
					boolean bReconnect = appGxkGlobal.fnIsSessionTimeout();
					if (!bReconnect) {

						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got the password, now we are authenticating the user to decrypt the gxk file");

						m_bErrorOccured = false;
						StringBuilder strBuilderErrorMsg = new StringBuilder("");
						// Clears application state before authenticating.
						appGxkGlobal.fnReset();
						StringBuilder msg = new StringBuilder("");

						// First attempt with the last argument true; its message builder is
						// discarded, so only the second attempt or the offline text can supply an
						// error message.
						boolean fLocalAuthenticateResult = appGxkGlobal.fnAuthenticateUserAndLoadIdentities(m_strLoginId, m_strPassword, msg, true);

						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Result got while local authenticating- " + fLocalAuthenticateResult);

						if (!fLocalAuthenticateResult) {
							if(NetworkConnection.getConnection(mMainActivity,false)){
								appGxkGlobal.fnLoadEndPoints(m_strLoginId);
								fLocalAuthenticateResult = appGxkGlobal.fnAuthenticateUserAndLoadIdentities(m_strLoginId, m_strPassword, strBuilderErrorMsg, false);

								LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Result got while authenticating- " + fLocalAuthenticateResult);

							}else{
								strBuilderErrorMsg.setLength(0);
								strBuilderErrorMsg.append(getResources().getString(R.string.authentication_failure_error_msg));

							}
						}

						// If both attempts fail, the error is stored and the application state is
						// cleared again, so no identities remain loaded.
						if (!fLocalAuthenticateResult) {
							m_bErrorOccured = true;
							m_strResult = strBuilderErrorMsg.toString();
							LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error occurred while authenticating- " + m_strResult);
							appGxkGlobal.fnReset();
						}
					}

					if (!m_bErrorOccured) {
						// The handler takes its service points from the application's loaded
						// object, and the base path for its data.
						gxkFileHandler.setServicePoint(appGxkGlobal.mObjGxk.getServicePoint());
						gxkFileHandler.setServicePointGms(appGxkGlobal.mObjGxk.getServicePointGms());
						gxkFileHandler.setAppDataPath(m_strBasePath);


						try {
							File dfile = new File(m_strFilePath);
							if (dfile.exists()) {
								// Integer division, so 1536 bytes logs as 1 KB; this block only
								// logs and does not stop a missing file.
								long size_in_kb = dfile.length() / 1024;
								LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Restoring file : " + m_strFilePath);
								LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Restoring file size in KB : " + size_in_kb);
							} else {
								LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Restoring file not exist : " + m_strFilePath);
							}
						} catch (Exception e) {
							e.printStackTrace();
							LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
						}

						// A return of 0 means the file loaded; any other value reports the
						// handler's error message.
						if (gxkFileHandler.getGXK().loadGXK(m_strFilePath) == 0) {
							if (mbSendRejectionNotification) {
								// -1 means the notification failed; otherwise "REJECTION_NOTIFIED"
								// is the result, and it is delivered through onSuccess because the
								// error flag stays false.
								if (gxkFileHandler.notifyRejectionToSender(m_strLoginId, m_strPassword) == -1) {
									m_bErrorOccured = true;
									m_strResult = gxkFileHandler.getErrorMessage();
								} else {
									LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sent rejection notification");
									m_strResult = "REJECTION_NOTIFIED";
								}
							} else {
								// Only the first document in the file is restored.
								m_secDoc = (SecuredDocument) gxkFileHandler.getGXK().getDocumentList().get(0);
								gxkId = m_secDoc.getGxkId();

								Date serverUtcTime = null;

								// Server time is cached statically; otherwise, when online, it is
								// fetched and parsed as UTC "yyyy-MM-dd HH:mm:ss". When offline or
								// given an empty string it stays null, and a parse failure falls
								// into the outer catch.
								if (TelnobexApp.m_ServerDateTime != null) {
									serverUtcTime = TelnobexApp.m_ServerDateTime;
								} else {
									if(NetworkConnection.getConnection(getActivity(),false)){
										String serverTime = appGxkGlobal.mObjGxk.getServerTime();
										if (!serverTime.isEmpty()) {
											Calendar c = Calendar.getInstance();
											SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											dt.setTimeZone(TimeZone.getTimeZone("UTC"));
											c.setTime(dt.parse(serverTime));
											TelnobexApp.m_ServerDateTime = c.getTime();
											serverUtcTime = TelnobexApp.m_ServerDateTime;
										}
									}
								}

								// Tells restoreFile whether a notification for this document and
								// login was already recorded.
								boolean alreadyNotified = appGxkGlobal.fnCheckIfNotifiedStringExists(getActivity(), m_secDoc.getDocumentName(), m_strLoginId);
								m_strResult = gxkFileHandler.restoreFile(appGxkGlobal.mCurrentSelectedIdentity, m_strPassword, m_strBasePath, mbSendNotification, serverUtcTime, alreadyNotified);
								try {
									// A null user after restoreFile means the file was not secured
									// for the logged-in user, which overrides the result.
									if (gxkFileHandler.m_gUser == null) {
										m_bErrorOccured = true;
										m_strResult = "File is not secured for " + appGxkGlobal.mLoggedInUserName;
									} else {
										m_strSS_SymKey = gxkFileHandler.m_gUser.m_str_ss_SymKey;
										m_strSPP = gxkFileHandler.getGXK().SPP;
										m_strSymKey = gxkFileHandler.m_gUser.getSymmetricKey();
									}
								} catch (Exception e) {
									e.printStackTrace();
									LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
								}

								// Files owned by someone other than the last login need a network
								// check: a non-empty revocation string becomes the error, and
								// offline opening is refused.
								if (!gxkFileHandler.getGXK().getGxkOwner().equalsIgnoreCase(appGxkGlobal.mLastLoginId)) {
									if (NetworkConnection.getConnection(mMainActivity, false)) {
										GXKFileHandler revocableFileHandler = new GXKFileHandler(getActivity());
										String strSP = ServicePoint.fnGetServicePointforEmail(gxkFileHandler.getGXK().getGxkOwner(), getActivity());
										String revocable = revocableFileHandler.getRevocable(gxkFileHandler.m_gUser.getGXKID(), gxkFileHandler.getGXK().getGxkOwner(), strSP);
										if (revocable.length() > 0) {
											if (!gxkFileHandler.getGXK().getGxkOwner().equalsIgnoreCase(appGxkGlobal.mLastLoginId)) {
												m_bErrorOccured = true;
												m_strResult = revocable;
											}
										}
									} else {
										m_bErrorOccured = true;
										m_strResult = "You're offline, please make sure you're connected with internet to open this file.";
									}
								}

								// An empty result from restoreFile counts as failure and uses the
								// handler's message.
								if (m_strResult.isEmpty()) {
									m_bErrorOccured = true;
									m_strResult = gxkFileHandler.getErrorMessage();
								}
							}
						} else {
							m_bErrorOccured = true;
							m_strResult = gxkFileHandler.getErrorMessage();
							LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are not able to load gxk file " + m_strResult);
						}
					}

					// Skipped when an exception is thrown above; updateUI below still runs in
					// either case.
					progressUpdate();

				} catch (Exception e) {
					// m_strResult keeps whatever it held before the exception, and updateUI
					// replaces it when it is empty.
					m_bErrorOccured = true;
					e.printStackTrace();
					LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
				}
				updateUI(m_strResult);
			}
		});
		worker.start();
	}

	/**
	 * AsyncTask form of the same steps. It uses only the cached server time and has no null-user
	 * or revocation checks. On an exception it stores the exception message without setting the
	 * error flag.
	 */
	class RestoreFile extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... msg) {
			try {
				m_bErrorOccured = false;
				TelnobexApp appGxkGlobal = (TelnobexApp) getActivity().getApplicationContext();
				Context mMainActivity = ActivityAuthentication.mContext;
				if (mMainActivity == null) {
					mMainActivity = ActivityAuthenticationIntentFilter.mContext;
				}

				GXKFileHandler gxkFileHandler = new GXKFileHandler(mMainActivity);

				boolean bReconnect = appGxkGlobal.fnIsSessionTimeout();
				if (!bReconnect) {

					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Got the password, now we are authenticating the user to decrypt the gxk file");

					m_bErrorOccured = false;
					StringBuilder strBuilderErrorMsg = new StringBuilder("");
					appGxkGlobal.fnReset();
					StringBuilder msg1 = new StringBuilder("");

					boolean fLocalAuthenticateResult = appGxkGlobal.fnAuthenticateUserAndLoadIdentities(m_strLoginId, m_strPassword, msg1, true);

					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Result got while local authenticating- " + fLocalAuthenticateResult);

					if (!fLocalAuthenticateResult) {
						if(NetworkConnection.getConnection(mMainActivity,false)){

							appGxkGlobal.fnLoadEndPoints(m_strLoginId);
							fLocalAuthenticateResult = appGxkGlobal.fnAuthenticateUserAndLoadIdentities(m_strLoginId, m_strPassword, strBuilderErrorMsg, false);

							LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Result got while authenticating- " + fLocalAuthenticateResult);

						}else{
							strBuilderErrorMsg.setLength(0);
							strBuilderErrorMsg.append(getResources().getString(R.string.authentication_failure_error_msg));
						}

					}

					if (!fLocalAuthenticateResult) {
						m_bErrorOccured = true;
						m_strResult = strBuilderErrorMsg.toString();
						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error occurred while authenticating- " + m_strResult);
						appGxkGlobal.fnReset();
					}
				}

				if (!m_bErrorOccured) {
					gxkFileHandler.setServicePoint(appGxkGlobal.mObjGxk.getServicePoint());
					gxkFileHandler.setServicePointGms(appGxkGlobal.mObjGxk.getServicePointGms());
					gxkFileHandler.setAppDataPath(m_strBasePath);

					if (gxkFileHandler.getGXK().loadGXK(m_strFilePath) == 0) {
						if (mbSendRejectionNotification) {
							if (gxkFileHandler.notifyRejectionToSender(m_strLoginId, m_strPassword) == -1) {
								m_bErrorOccured = true;
								m_strResult = gxkFileHandler.getErrorMessage();
							} else {
								LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sent rejection notification");
								m_strResult = "REJECTION_NOTIFIED";
							}
						} else {
							m_secDoc = (SecuredDocument) gxkFileHandler.getGXK().getDocumentList().get(0);
							gxkId = m_secDoc.getGxkId();

							Date serverUtcTime = TelnobexApp.m_ServerDateTime;

							boolean alreadyNotified = appGxkGlobal.fnCheckIfNotifiedStringExists(getActivity(), m_secDoc.getDocumentName(), m_strLoginId);
							m_strResult = gxkFileHandler.restoreFile(appGxkGlobal.mCurrentSelectedIdentity, m_strPassword, m_strBasePath, mbSendNotification, serverUtcTime, alreadyNotified);

							Log.d("m_strResult", "m_strResult=" + m_strResult);
							m_strSS_SymKey = gxkFileHandler.m_gUser.m_str_ss_SymKey;
							m_strSPP = gxkFileHandler.getGXK().SPP;
							m_strSymKey = gxkFileHandler.m_gUser.getSymmetricKey();

							if (m_strResult.isEmpty()) {
								m_bErrorOccured = true;
								m_strResult = gxkFileHandler.getErrorMessage();
							}
						}
					} else {
						m_bErrorOccured = true;
						m_strResult = gxkFileHandler.getErrorMessage();
						LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": We are not able to load gxk file " + m_strResult);
					}
				}

				// Publishing with no values makes onProgressUpdate run on the UI thread before
				// onPostExecute.
				publishProgress();

			} catch (Exception e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
				// m_bErrorOccured keeps its earlier value here, so onPostExecute picks its branch
				// from whatever the steps above had set.
				m_strResult = e.getMessage();
			}
			return m_strResult;
		}

		/**
		 * Same error report as the worker's progressUpdate, except that no PKCS message is
		 * replaced.
		 */
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			try {
				if (m_bErrorOccured) {
					runWhenReady(new Runnable() {
						@Override
						public void run() {
							if (mCallbacks == null) {
								mCallbacks = (TaskCallbacks) getActivity();
							}
							if (mCallbacks != null) {
								String strDocName = "";
								if (m_secDoc != null) {
									strDocName = m_secDoc.getDocumentName();
								}
								mCallbacks.onErrorOccured(m_strResult, strDocName);
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (!m_bErrorOccured) {
					if (mCallbacks == null) {
						mCallbacks = (TaskCallbacks) getActivity();
					}
					if (mCallbacks != null) {
						weakup = 0;
						mCallbacks.onSuccess(m_strResult, m_strSPP, m_strSS_SymKey, m_strSymKey, gxkId);
					} else {
						m_strResult = "Callback timeout";
						mCallbacks.onError(m_strResult);
					}
				} else {
					if (m_progressDialog != null) {
						m_progressDialog.dismiss();
					}

					// Only null is replaced here, so an empty message is passed to onError
					// unchanged.
					if (m_strResult == null) {
						m_strResult = "Failed to open Telnobex secure file";
					}
					mCallbacks.onError(m_strResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

				m_strResult = "Failed to open Telnobex secure file: " + e.getMessage();
				mCallbacks.onError(m_strResult);
			}
		}
	}

	@Override
	public void onDetach() {
		try {
			super.onDetach();
			// Callbacks delivered after this read getActivity() again; mBReady is false, so
			// runWhenReady queues them until onResume.
			mCallbacks = null;

			mBReady = false;
		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
		}
	}
}
