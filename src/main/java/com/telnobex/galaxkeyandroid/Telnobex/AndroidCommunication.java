/*
 * Sends one SOAP 1.1 call, fnExecuteCommand, carrying an object name, a command and an XML
 * parameter string to the service point URL read at construction, and returns the response text.
 * executeCommand runs the CallWebService AsyncTask and blocks on get() until it finishes, so
 * callers receive the result synchronously. Failures surface as an empty result, and a readable
 * reason is left in the shared error field, read afterwards through getError.
 */
package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AndroidCommunication {

    private KSecure.OnWSDone WSListener;

    /**
     * Implement Debugging strings
     */
    String DEBUG_STRING = getClass().getName();

    // Set global variables
    public String mStrUrl;
    public String mStrSoapAction;
    public int nTimeout;
    Context mContext;

    /**
     * Written by the background task and by executeCommand; holds the reason for the latest
     * failure and is not cleared on success.
     */
    private String error = "";

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public AndroidCommunication(Context aContext) {
        // The URL is read once here; CallWebService returns an empty result and sets error when it
        // is empty.
        mStrUrl = ServicePoint.getServicePoint();
        mStrSoapAction = "https://soap.vendor.example";
        nTimeout = 0;
        mContext = aContext;
    }

    public String executeCommand(String strOobjectName, String strCommand,
                                 String strXMLParameters) {
        String strResult = "";
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // get() blocks the calling thread until doInBackground returns; if the wait is
                // interrupted, the result stays empty and error is left unchanged.
                strResult = new CallWebService().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strOobjectName, strCommand, strXMLParameters).get();
            } else {
                strResult = new CallWebService().execute(strOobjectName, strCommand, strXMLParameters).get();
            }

        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getLocalizedMessage();
            strResult = "";
        }
        return strResult;
    }

    class CallWebService extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Expects three parameters in order: object name, command and XML parameters. They become
         * the SOAP properties strObjectName, strCommand and strXMLParameters.
         */
        protected String doInBackground(String... strParams) {
            String strResult = "";
            try {
                // If the service point is null then return.
                if (TextUtils.isEmpty(mStrUrl) == true) {
                    error = "Unable to get service point.";
                    LoggerTelnobex.fnLogProgress("AndroidCommunication: Unable to get service point, while calling ObjectName = " + strParams[0] + " and Command = " + strParams[1]);
                    return strResult;
                }
                LoggerTelnobex.fnLogProgress("AndroidCommunication: Calling telnobex web service");
                final String NAMESPACE = mStrSoapAction;
                // The SOAP action header is the namespace joined to the method name with a slash.
                final String SOAP_ACTION = NAMESPACE + "/" + "fnExecuteCommand";
                SoapObject request = new SoapObject(NAMESPACE, "fnExecuteCommand");
                request.addProperty("strObjectName", strParams[0]);
                request.addProperty("strCommand", strParams[1]);
                request.addProperty("strXMLParameters", strParams[2]);
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Serializes the envelope in the form that .NET web services expect.
                soapEnvelope.dotNet = true;
                soapEnvelope.setOutputSoapObject(request);

                // Fixes the timeout at 30000 ms for every call, overriding the constructor's
                // value, so the timed transport constructor is used.
                nTimeout = 30000;
                HttpTransportSE mHTTPTS;
                if (nTimeout > 0) {
                    mHTTPTS = new HttpTransportSE(mStrUrl, nTimeout);
                } else {
                    mHTTPTS = new HttpTransportSE(mStrUrl);
                }

                mHTTPTS.call(SOAP_ACTION, soapEnvelope);
                strResult = soapEnvelope.getResponse().toString();
            } catch (SSLHandshakeException e) {
                // A TLS handshake failure gets its own certificate message; every other exception
                // is reported as a connection failure.
                error = "Certificate Error. Please contact your administrator.";
                strResult = "";
                System.out.println("Certificate Error. Please contact your administrator: " + mStrUrl);
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            } catch (Exception e) {
                strResult = "";
                System.out.println("Unable to connect to the Telnobex Server: " + mStrUrl);
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                error = "Unable to connect to the Telnobex Server.";
            }

            return strResult;
        }

    }

    /**
     * Callback contract for a string result; Callback below implements it with an empty body.
     */
    public interface OnTaskCompleted {
        public void onTaskCompleted(String strvalue); // This is our callback method for listeners
    }

    public void setWSListener(KSecure.OnWSDone onWSDone) {
    }

    public KSecure.OnWSDone getWSListener() {
        return WSListener;
    }

    public class Callback implements OnTaskCompleted {
        public void onTaskCompleted(String strvalue) {
        }
    }
}
