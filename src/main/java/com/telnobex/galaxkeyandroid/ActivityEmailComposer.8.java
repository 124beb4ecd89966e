package com.telnobex.galaxkeyandroid;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.telnobex.galaxkeyandroid.Fragments.TelnobexSecureAndSendFragment;
import com.telnobex.galaxkeyandroid.Fragments.GetEmailStatusFragment;
import com.telnobex.galaxkeyandroid.Fragments.ListdialogFragment;
import com.telnobex.galaxkeyandroid.Fragments.MyAlertDilogFragment;
import com.telnobex.galaxkeyandroid.Telnobex.KIdentity;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.Tasks.smtpEmailSend;
import com.telnobex.galaxkeyandroid.util.SMTPManager;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.kobjects.base64.Base64;

public class ActivityEmailComposer extends AppCompatActivity implements GetEmailStatusFragment.TaskCallbacks, TelnobexSecureAndSendFragment.SecuredAndSendCallBacks, MyAlertDilogFragment.AlertDialogCallbacks, Html.ImageGetter , ListdialogFragment.ListCallBacks, View.OnClickListener, AsyncTaskSendRMSRequest.RequestPermissionCallbacks ,AsyncTaskCheckRMSRequest.CheckRequestCallbacks{

	public static boolean bShouldSign;
	public static boolean geofence;
	public static ArrayList<String> objNotifySet = new ArrayList<>();
	public static ArrayList<String> objFwdBlkSet = new ArrayList<>();
	public static ArrayList<String> objRplyBlkSet = new ArrayList<>();
	public static Date dt_valid_from = null;
	public static Date dt_valid_till = null;
	String DEBUG_STRING = this.getClass().getName();

	EditText mEditTextFrom;
	EditText mEditTextSubject;
	ArrayList<String> mListToAdressess = new ArrayList<>();
	ArrayList<String> mListCCAdressess = new ArrayList<>();
	Dialog mobjDialogMoreOptions = null;
	boolean m_bNotConfiguredMailApp=false;
	public static LinearLayout confirmationDialog;
	String strBody;
	String strGxkFilepath;
	boolean bShouldNotify = false;

	void fnCreateIntentAndSend()
	{
		try {
			TelnobexApp mActivityTelnobexApp = (TelnobexApp) getApplicationContext();
			Bundle bundle = new Bundle();
			boolean mBoolDefaultSMTPaccount = false;
			SMTPManager mObjectSMTPmanager = new SMTPManager();
			String mStringIdentity = mObjectSMTPmanager.getIDENTITY(mActivityTelnobexApp.mLastLoginId);
			mBoolDefaultSMTPaccount = !TextUtils.isEmpty(mStringIdentity);
			final Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			String strSign = "" ;
			if(bShouldSign)
			{
				String mStringTempBase64 = KSecure.prefixDigitallySigned;
				if (mStringTempBase64 == null)
					mStringTempBase64 = "";
				if (mStringTempBase64.isEmpty()) {
					mStringTempBase64 = mActivityTelnobexApp.mCurrentSelectedIdentity.getSignSubject();
				}
				byte[] ds = android.util.Base64.decode(mStringTempBase64.getBytes(), android.util.Base64.DEFAULT);
				strSign = new String(ds);
			}
			String strTempDate = "";
			try {
				if (mActivityTelnobexApp.mObjGxk.getGXK().muserList.size() > 0) {

					String strFromDate = mActivityTelnobexApp.mObjGxk.getGXK().muserList.get(0).getValid_from();
					String strToDate = mActivityTelnobexApp.mObjGxk.getGXK().muserList.get(0).getValid_till();

					/*
					* Getting the dates from the userlist and putting it into Date objects.
					* */
					SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
					sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

					Date dt_val_tempFrom = null;
					Date dt_val_tempTo = null;
					if (strFromDate != null) {
						dt_val_tempFrom = sdf.parse(strFromDate);
					}
					if (strToDate != null) {
						dt_val_tempTo = sdf.parse(strToDate);
					}

					TimeZone tz = TimeZone.getDefault();
					SimpleDateFormat sdfTz = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
					sdfTz.setTimeZone(tz);
					if (dt_val_tempFrom != null)
						strFromDate = sdfTz.format(dt_val_tempFrom);
					if (dt_val_tempTo != null)
						strToDate = sdfTz.format(dt_val_tempTo);
					if (strFromDate != null && strToDate != null) {
						strTempDate = "[Secured email valid from: " + strFromDate + " to: " + strToDate + " " + tz.getDisplayName(false, TimeZone.LONG) + "]";
					} else if (strFromDate != null) {
						strTempDate = "[Secured email valid from: " + strFromDate + " " + tz.getDisplayName(false, TimeZone.LONG) + "]";
					} else if (strToDate != null) {
						strTempDate = "[Secured email expires: " + strToDate + " " + tz.getDisplayName(false, TimeZone.LONG) + "]";
					} else {
						strTempDate = "";
					}
				}
			}catch (Exception e){
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}

			if(mBoolDefaultSMTPaccount){
				bundle.putString(getResources().getString(R.string.smtp_Subject),strSign + " " + mEditTextSubject.getText().toString()+ " "+strTempDate);
				String sendTo[] = new String[mListToAdressess.size()];
				sendTo = mListToAdressess.toArray(sendTo);
				bundle.putStringArray(getResources().getString(R.string.smtp_To), sendTo);
				String Cc[] = new String[mListCCAdressess.size()];
				Cc = mListCCAdressess.toArray(Cc);
				bundle.putStringArray(getResources().getString(R.string.smtp_Cc), Cc);
			}else {
				//email intent
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, strSign + " " + mEditTextSubject.getText().toString()+ " "+strTempDate);
				
				
				//Set the recipient and CC addresses
				
				String mList[] = new String[mListToAdressess.size()];
				mList = mListToAdressess.toArray(mList);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, mList);
				String mListCC[] = new String[mListCCAdressess.size()];
				mListCC = mListCCAdressess.toArray(mListCC);
				emailIntent.putExtra(Intent.EXTRA_CC, mListCC);
				
			}

			
			StringBuilder stringBuilderListTo = new StringBuilder("");
			boolean bFlag = false;

			for( String str : mListToAdressess )
			{
				if( bFlag )
					stringBuilderListTo.append(";");

				stringBuilderListTo.append(str);
				bFlag = true;
				
			}
			for( String str : mListCCAdressess )
			{
				if( bFlag )
					stringBuilderListTo.append(";");

				stringBuilderListTo.append(str);
				bFlag = true;
				
			}
			Symm objSymm = new Symm();
			String strSignBody = "";
			if(bShouldSign) {
				strSignBody = mActivityTelnobexApp.mCurrentSelectedIdentity.getSignBodyText();
				strSignBody = new String(objSymm.AESDecrypt(Base64.decode(strSignBody), "YOUR_AES_KEY_16B")) + "\n\n";
			}
			if(strSignBody == null)
			{
				strSignBody = "";
			}
			if(strBody == null)
			{
				strBody = "";
			}
			if(mBoolDefaultSMTPaccount){
				bundle.putString(getResources().getString(R.string.smtp_body),String.valueOf(strSignBody+strBody));
			}else {
				emailIntent.putExtra(Intent.EXTRA_TEXT, String.valueOf(strSignBody +strBody));
			}
			
			TelnobexApp mObjTelnobex = (TelnobexApp) getApplicationContext();

			File f = new File(strGxkFilepath);

			String strAppDirectoryName = "TelnobexTempFiles";
			File imageRoot = new File(Environment.getExternalStorageDirectory()
					.toString()
					+ "/" + strAppDirectoryName);
			imageRoot.mkdir();
			File file = new File(imageRoot.getAbsolutePath()+"/"+f.getName());
			mObjTelnobex.copyFile(strGxkFilepath,file.getAbsolutePath());
			KIdentity mCurrentSelectedIdentity = mObjTelnobex.mCurrentSelectedIdentity;
			File file_toUpload = f;


			if(KSecure.storeSentEmailsWebAccess || geofence) {

				String awsPassword = mCurrentSelectedIdentity.getAwsPassword();
				String awsLoginId = mCurrentSelectedIdentity.getAwsLoginId();
				String bucket = mCurrentSelectedIdentity.getBucket();
				String folderName = mCurrentSelectedIdentity.getEmailId();


					GXKFileUploadTask aTaskUpload = new GXKFileUploadTask();
					if (Build.VERSION.SDK_INT >= 11) {
						aTaskUpload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bucket, awsLoginId, awsPassword, file_toUpload, folderName);
					} else {
						aTaskUpload.execute(bucket, awsLoginId, awsPassword, file_toUpload, folderName);
					}
			}else{
				f.delete();

			}


			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Old config value for store sent emails WebAccess"+mCurrentSelectedIdentity.getStore_Email_To_Gss_Folder());
			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": New config value for store sent emails WebAccess"+KSecure.storeSentEmailsWebAccess);
			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Build.VERSION.SDK_INT"+Build.VERSION.SDK_INT);
			Uri fileUri = null;

			if (Build.VERSION.SDK_INT >= 24) {
				fileUri = GenericFileProvider.getUriForFile(getApplicationContext(), "com.telnobex.galaxkeyandroid.com.telnobex.TelnobexAndroid.FileProvider", file);
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fileUri" + fileUri);
			} else {
				fileUri = Uri.fromFile(file);
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": fileUri" + fileUri);
			}


			LoggerTelnobex.fnLogProgress(DEBUG_STRING +": fileUri"+fileUri);
			File test_out = new File(file.toString());

			double dblfileSize =0.0;
			try{
				dblfileSize = Double.parseDouble(String.format("%.2f",((test_out.length()/1024.0)/1024.0)));
			}catch(NumberFormatException e){
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}catch(Resources.NotFoundException e){
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}catch(Exception e){
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}
			if (!geofence) {
				if (dblfileSize <= 5)
				{
					if(mBoolDefaultSMTPaccount) {
						bundle.putString(getResources().getString(R.string.smtp_gxkfile), test_out.getAbsolutePath());
					}else{
						emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					}

				} else {
					LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": File Name: " + test_out.getName() + ", Subject: " + strSign + " " + mEditTextSubject.getText().toString() + ", File Size: " + dblfileSize + ", Geofence=false, GXKFileHandler file is more than 5 MB, GXKFileHandler attchment restricted to send email app.");
				}
			}
			else
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": File Name: " + test_out.getName() + ", Subject: " + strSign + " " + mEditTextSubject.getText().toString() + ", File Size: " + dblfileSize + ", Geofence=true, GXKFileHandler attchment restricted to send email app.");
			}


			if(!m_bNotConfiguredMailApp) 
				{

					// Open the email client directly
					// Also search in the account manager if the user is using gmail and set the intent to gmail

					boolean setGmail = false;
					Account[] accounts = AccountManager.get(this).getAccounts();
					final List<ResolveInfo> list = getPackageManager().queryIntentActivities(emailIntent, 0);
					for (Account account : accounts) {

						LoggerTelnobex.fnLogProgress(DEBUG_STRING +": account"+account.name);
						if (account.name.equalsIgnoreCase(mEditTextFrom.getText().toString().trim()) && account.type.equalsIgnoreCase("com.google")) {

							emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
							setGmail = true;
							
							for( ResolveInfo info : list )
								{
									if( info.activityInfo.packageName.compareToIgnoreCase("com.google.android.gm") == 0)
									{
										emailIntent.setClassName("com.google.android.gm", info.activityInfo.name);
										break;
									}
								}
							
							break;
							}
						
						}
			
					if (setGmail == false) {
						emailIntent.setClassName("com.android.email", "com.android.email.activity.MessageCompose");
						for( ResolveInfo info : list )
							{
								if( info.activityInfo.packageName.compareToIgnoreCase("com.android.email") == 0)
								{
									emailIntent.setClassName("com.android.email", info.activityInfo.name);
									break;
								}
							}
						}
					if(!mBoolDefaultSMTPaccount) {
						startActivity(emailIntent);
					}
			}
			else{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING +": m_bNotConfiguredMailApp"+m_bNotConfiguredMailApp);
				if(!mBoolDefaultSMTPaccount) {
					startActivity(Intent.createChooser(emailIntent, getString((R.string.choose_mail_client))));
				}
			}


				if(mBoolDefaultSMTPaccount){
					LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Email sent request through smtp config");
					smtpEmailSend mSMTPEmailSend = new smtpEmailSend(this,bundle);
					if (Build.VERSION.SDK_INT >= 11) {
						mSMTPEmailSend.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						mSMTPEmailSend.execute();
					}
				}
			
				setResult(RESULT_OK);
			
				finish();
		}
		catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
		}

		finally {
			try {
				final TelnobexApp mObjTelnobex = (TelnobexApp) getApplicationContext();
				mObjTelnobex.isClearmObjGxk = true;
				ActivityEmailComposer.confirmationDialog = null;
				ActivityEmailComposer.objNotifySet.clear();
				ActivityEmailComposer.objFwdBlkSet.clear();
				ActivityEmailComposer.objRplyBlkSet.clear();
				ActivityEmailComposer.bShouldSign =false;
				ActivityEmailComposer.dt_valid_from = null;
				ActivityEmailComposer.dt_valid_till = null;
				ActivityEmailComposer.geofence = false;
			} catch (Exception e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
			}
		}
		}

	@Override
	public void onClick(View v) {
		mobjDialogMoreOptions.dismiss();
		try
		{
			if( v.getId() == R.id.textViewNotify )
			{
				LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": View users to notify");
				bShouldNotify = true;
				fnCheckAndSendEmail();
			}
		}
		catch( Exception e)
		{
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this,DEBUG_STRING,e);
		}

	}

	@Override
	public void onOkay() {
		File file = new File(strGxkFilepath);
		double dblfileSize = 0.0;
		try {
			dblfileSize = Double.parseDouble(String.format("%.2f", ((file.length() / 1024.0) / 1024.0)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		} catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(this, DEBUG_STRING, e);
		}

		if(dblfileSize >= 5){

			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEmailComposer.this);
			builder.setMessage(getResources().getString(R.string.exceeds_size))
					.setTitle(getString(R.string.warning))
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									fnCreateIntentAndSend();
									dialog.dismiss();
								}
							});
			AlertDialog alert11 = builder.create();
			alert11.show();
			doKeepDialog(alert11);

		}
		else
		{
			fnCreateIntentAndSend();
			return;
		}
		}
	
	}
