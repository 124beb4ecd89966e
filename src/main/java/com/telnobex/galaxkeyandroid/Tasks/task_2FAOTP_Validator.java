/*
 * Checks a user-entered one-time password on a background thread while a non-cancelable progress
 * dialog is shown. doInBackground Base64-decodes and AES-decrypts the 2FA value held in
 * TelnobexApp into XML and reads the method type from it, plus the mobile number for "sms". It
 * then asks KSecure.fnValidate2FAOTP to check the OTP for the last login id. onPostExecute closes
 * the dialog and reports to the context, which must implement Validator2FACallbacks. A non-empty
 * reply becomes a boolean status, while an empty or null reply becomes an error.
 */
package com.telnobex.galaxkeyandroid.Tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeycorelib.Symm;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class task_2FAOTP_Validator extends AsyncTask<String,Void,String> {

	String DEBUG_STRING = this.getClass().getName();

	Context mContext;
	private Validator2FACallbacks mCallbacks;

	/**
	 * Callback {@link Validator2FACallbacks} used to capture events from this AsyncTask.
	 */
	public interface Validator2FACallbacks {
		/**
		 * Callback invoked with the outcome of the 2FA validation.
		 * @param result The result returned by the 2FA validator.
		 */
		void on2FAValidateStatus(boolean result);

		/**
		 * Callback invoked when the 2FA validation returned no result.
		 * @param errorMessage The (empty) result of the validation.
		 */
		void on2FAValidateErrorOccured(String errorMessage);
	};

	/**
	 * Created in onPreExecute, and stays null if building it throws, which is why onPostExecute
	 * checks it before dismissing.
	 */
	ProgressDialog progressDialog=null;
	String strValidate=null;
	String OTP=null;

	public task_2FAOTP_Validator(Context context){
		this.mContext=context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try{
			progressDialog=new ProgressDialog(mContext);
			progressDialog.setIcon(R.drawable.ic_launcher);
			progressDialog.setTitle(mContext.getString(R.string.telnobex));
			progressDialog.setMessage(mContext.getResources().getString(R.string.validating));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(String... param) {

		try {
			// Reset so that a leftover value is never returned; it stays null whenever validation
			// is skipped or fails.
			strValidate=null;

			KSecure sec = new KSecure(mContext);

			TelnobexApp globalVariable = (TelnobexApp)mContext.getApplicationContext();
			String TwoFA=globalVariable.mTwoFA;
			// Copies the application's 2FA value onto the shared KSecure.currentIdentity before
			// any check, so it is updated even when the OTP is empty.
			KSecure.currentIdentity.set2FA(globalVariable.mTwoFA);
			OTP=param[0];

			// Both the OTP and the stored 2FA value must be non-empty. Otherwise null is returned
			// and the error callback fires.
			if(!TextUtils.isEmpty(OTP) && !TextUtils.isEmpty(TwoFA)) {

				Symm sym = new Symm();
				byte[] dec = sym.AESDecrypt(Base64.decode(TwoFA, Base64.NO_WRAP), "AES_KEY_16_CHARS");

				String xtwoFA = new String(dec, "UTF-8");
				String strtype = "";
				String strmobileno = "";
				// Parse the decrypted 2FA XML to read the type and mobile number
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				InputSource inStream = new InputSource();
				inStream.setCharacterStream(new StringReader(xtwoFA));
				Document gxkioDoc = builder.parse(inStream);

				// Reads the first type element. The comparison ignores case, so "SMS" also reads
				// mobno, and any other type leaves the number as "".
				strtype = gxkioDoc.getElementsByTagName("type").item(0).getTextContent();
				if(strtype.equalsIgnoreCase("sms")) {
					strmobileno = gxkioDoc.getElementsByTagName("mobno").item(0).getTextContent();
				}
				strValidate = sec.fnValidate2FAOTP(mContext, globalVariable.mLastLoginId, OTP, strtype, strmobileno);

			}
		}catch (ParserConfigurationException ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING,ex);

		}catch (IOException ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING,ex);

		}catch (SAXException ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING,ex);

		}

		return strValidate;
	}


	@Override
	protected void onPostExecute(final String file) {
		super.onPostExecute(file);
		if(progressDialog!=null) {
			progressDialog.dismiss();
		}
		mCallbacks = (Validator2FACallbacks)mContext;
		// Boolean.parseBoolean gives true only for "true" in any letter case. For example, "yes"
		// or "1" is reported as a false status, not as an error.
		if (!TextUtils.isEmpty(file))
		{
			// A result was returned: report the validation status.
			mCallbacks.on2FAValidateStatus(Boolean.parseBoolean(file));
		} else {
			// No result was returned: report an error.
			mCallbacks.on2FAValidateErrorOccured(file);
		}
	}
}
