package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.Utility.LocalizationFormatter;
import com.telnobex.galaxkeycorelib.GXK;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class KSecure {

    String DEBUG_STRING = getClass().getName();

    public static ArrayList<KIdentity> identities = new ArrayList<>();
    public static KIdentity currentIdentity;

    private String error = "";
    private String appDataPath = "";

    public String servicePoint = ServicePoint.getServicePoint();
    public String servicePointGms = ServicePoint.getGsmServicePoint();

    Context mContext;

    private int saveIdentities() {
        DataOutputStream oDataOutputStream = null;
        FileOutputStream oFileOutputStream = null;
        File file = null;

        try {
            Symm gksymm = new Symm();

            if (identities != null &&
                    identities.size() > 0) {
                if (mContext != null
                        && TextUtils.isEmpty(appDataPath)) {
                    appDataPath = mContext.getApplicationInfo().dataDir;
                }
                String strAppPath = appDataPath;
                String strFilePath = strAppPath + "/" + "telnobex.dat";
                byte[] byToken = "#GKDF#".getBytes();
                file = new File(strFilePath);

                if (file.exists()) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Already exist .dat file, deleting.");
                    file.delete();
                    file = new File(strFilePath);
                }

                file.createNewFile();

                if (file.exists()) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "New .dat file created");
                    oFileOutputStream = new FileOutputStream(file);
                    oDataOutputStream = new DataOutputStream(oFileOutputStream);

                    if (byToken != null) {
                        oDataOutputStream.write(byToken, 0, 6);
                        oDataOutputStream.writeInt(identities.size());

                        for (int i = 0; i < identities.size(); i++) {
                            if (identities != null) {
                                String strXml = identities.get(i).getXML();
                                if (!TextUtils.isEmpty(strXml)) {
                                    byte[] cyphertext = gksymm.AESEncrypt(strXml.getBytes(), "<IDENTITY_FILE_KEY>");
                                    String base64Enc = Base64.encodeToString(cyphertext, Base64.DEFAULT);

                                    oDataOutputStream.writeInt(base64Enc.length());
                                    oDataOutputStream.write(base64Enc.getBytes());
                                }
                            }
                        }
                    }

                    oDataOutputStream.close();
                    oFileOutputStream.close();
                } else {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Failed to create new .dat file, identities. not saved local");
                }
            }
        } catch (Exception oException) {
            oException.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
        } finally {
            try {
                if (oDataOutputStream != null) {
                    oDataOutputStream.close();
                }

                if (oFileOutputStream != null) {
                    oFileOutputStream.close();
                }
            } catch (Exception oException) {
                oException.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
            }
        }

        return 0;
    }

    public String fnGetNotRegisteredText(int nError, String strEmail) {
        String strError = "";

        try {
            switch (nError) {
                case 0:
                    strError = LocalizationFormatter.fnGetString(mContext, R.string.error_invalid_id, strEmail);
                    break;
                case 1:
                    strError = LocalizationFormatter.fnGetString(mContext, R.string.error_identity_not_accepted, strEmail);
                    break;
                case 2:
                    strError = LocalizationFormatter.fnGetString(mContext, R.string.error_identity_not_activated_by_corporate, strEmail);
                    break;
                default:
                    strError = LocalizationFormatter.fnGetString(mContext, R.string.error_id_not_registered, strEmail);
                    break;
            }
        } catch (Exception oException) {
            oException.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
        }

        return strError;
    }

    public int fnAuthenticateLocallyForUsername(String strUsername, String strPassword) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Authenticating locally for " + strUsername);
        Symm gksymm = new Symm();

        // -2: identity not found, -1: authentication failure, 0: success
        int nReturnValue = -2;

        try {
            if (identities.size() == 0) // nothing loaded yet
            {
                loadIdentitiesFromFile();
            }

            boolean bFound = false;

            for (KIdentity oKIdentity : identities) {
                if (oKIdentity.emailId.equalsIgnoreCase(strUsername) == true || oKIdentity.username.equalsIgnoreCase(strUsername) == true) {
                    bFound = true;
                    String strBase64Key = oKIdentity.password;
                    // Remove any whitespace.
                    strBase64Key = strBase64Key.replaceAll("\\s", "");

                    byte[] byKeyAESByLocalPassword = null;

                    if(oKIdentity.m_strDecryptionKeyBySymmIosSensi.length() > 0)
                        byKeyAESByLocalPassword = AESDecryptForSensi(Base64.decode(oKIdentity.m_strDecryptionKeyBySymmIosSensi.getBytes(), Base64.DEFAULT), strPassword);
                    else
                        byKeyAESByLocalPassword = gksymm.AESDecrypt(Base64.decode(oKIdentity.privateKey.getBytes(), Base64.DEFAULT), strPassword);

                    if (byKeyAESByLocalPassword != null) {
                        servicePoint = oKIdentity.servicePoint;
                        servicePointGms = oKIdentity.servicePointGms;
                        if(oKIdentity.emailId.contains("revoked") == false)
                            currentIdentity = oKIdentity;
                        nReturnValue = 0;
                    } else {
                        nReturnValue = -1;
                        if (mContext != null) {
                            error = mContext.getString(R.string.error_authentication_failure);
                        } else {
                            error = "Authentication Failure. Please try again.";
                        }
                    }

                    break;
                }
            }

            if (!bFound) {
                nReturnValue = -2;
            }
        } catch (Exception oException) {
            oException.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
        }
        return nReturnValue;
    }

    public Node fnGetRMSCheckStatus(String strRMSGXKID, String strRequestId,
                                            Context oActivity, String strSenderEmail,
                                            String strRequesterEmail) {
        error = "";

        Symm gksymm = new Symm();
        Node oGetStatus = null;
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "checking RMS status");
            String encrypttext = "";
            encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strRMSGXKID.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
            String strRMSGXKIDEnc = encrypttext;
            encrypttext = (strRequestId != null) ? Base64.encodeToString(gksymm.AESEncrypt(strRequestId.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT) : null;
            String strRequestIdEnc = encrypttext;
            encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strSenderEmail.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
            String strSenderEmailEnc = encrypttext;
            encrypttext = (strRequesterEmail != null) ? Base64.encodeToString(gksymm.AESEncrypt(strRequesterEmail.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT) : null;
            String strRequesterEmailEnc = encrypttext;

            String strXMLData = "<parameters><gxkid>" + strRMSGXKIDEnc + "</gxkid>";

            if (strRequestId != null)
                strXMLData += "<requestid>" + strRequestIdEnc + "</requestid>";

            strXMLData += "<sender>" + strSenderEmailEnc + "</sender>";
            if (strRequesterEmail != null)
                strXMLData += "<requester>" + strRequesterEmailEnc + "</requester>";

            strXMLData += "</parameters>";

            AndroidCommunication oAndroidCommunication = new AndroidCommunication(oActivity);
            oAndroidCommunication.mStrUrl = ServicePoint.fnGetServicePointforEmail(GXK.gxkOwnerid, mContext);

            //server request
            String strReturn = oAndroidCommunication.executeCommand("GSS", "RMS_GET_STATUS", strXMLData);

            if (strReturn.length() > 0) {

                XPathFactory oXPathFactory = XPathFactory.newInstance();
                XPath oXPath = oXPathFactory.newXPath();

                StringReader oStringReader = new StringReader(strReturn);
                Node oNode = (Node) oXPath.evaluate("/", new InputSource(oStringReader), XPathConstants.NODE);
                oNode = (Node) oXPath.evaluate("//data", oNode, XPathConstants.NODE);
                oGetStatus = (Node) oXPath.evaluate("//gwp_data", oNode, XPathConstants.NODE);
            }

        } catch (Exception oException) {
            oException.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
            error = oException.getMessage();
        }
        return oGetStatus;
    }

    /*
     * Returns null when the server response holds no data, otherwise an empty string
     */
    public String fnRMSRequest(Context oActivity, String strRMSGXKID, String strEmails,
                                       String strRequester, String strReasonForRequest,
                                       String strFrom, String strSubject, String strSentOn) {
        error = "";

        Symm gksymm = new Symm();

        String strError = null;

        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "sending RMS Request");
            SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zz");

            Date d = sdf.parse(strSentOn);

            SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            dt.setTimeZone(TimeZone.getTimeZone("UTC"));
            strSentOn  = dt.format(d);

            String encrypttext = "";
            encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strRMSGXKID.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
            String strRMSGXKIDEnc = encrypttext;
            encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strEmails.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
            String strEmailsEnc = encrypttext;
            encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strRequester.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
            String strRequesterEnc = encrypttext;
            encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strReasonForRequest.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
            String strReasonForRequestEnc = encrypttext;
            encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strFrom.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
            String strFromEnc = encrypttext;
            encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strSubject.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
            String strSubjectEnc = encrypttext;
            encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strSentOn.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
            String strSentOnEnc = encrypttext;

            String strXMLData = "<parameters><gxkid>" + strRMSGXKIDEnc + "</gxkid>";

            strXMLData += "<emails>" + strEmailsEnc + "</emails>";
            strXMLData += "<requester>" + strRequesterEnc + "</requester>";
            strXMLData += "<reasonforrequest>" + strReasonForRequestEnc + "</reasonforrequest>";
            strXMLData += "<sender>" + strFromEnc + "</sender>";
            strXMLData += "<subject>" + strSubjectEnc + "</subject>";
            strXMLData += "<senton>" + strSentOnEnc + "</senton>";

            strXMLData += "</parameters>";

            AndroidCommunication oAndroidCommunication = new AndroidCommunication(oActivity);
            oAndroidCommunication.mStrUrl = ServicePoint.fnGetServicePointforEmail(GXK.gxkOwnerid, mContext);

            //server request
            String strReturn = oAndroidCommunication.executeCommand("GSS", "RMS_SEND_REQUEST", strXMLData);

            Log.d("Secured Email", "XML=" + strReturn);

            if (strReturn.length() > 0) {

                XPathFactory oXPathFactory = XPathFactory.newInstance();
                XPath oXPath = oXPathFactory.newXPath();

                StringReader oStringReader = new StringReader(strReturn);
                Node oNode = (Node) oXPath.evaluate("/", new InputSource(oStringReader), XPathConstants.NODE);
                oNode = (Node) oXPath.evaluate("//data", oNode, XPathConstants.NODE);
                String strErrorMessage = oNode.getTextContent();
                if (strErrorMessage.length() > 0) {
                    strError = "";
                }
            }

        } catch (Exception oException) {
            oException.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
        }
        return strError;
    }

    public String fnSendAuditLog(Context oActivity, String strAuditLogXML) {
        error = "";
        String strError = null;
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "sending Audit log to server");

            AndroidCommunication oAndroidCommunication = new AndroidCommunication(oActivity);
            oAndroidCommunication.mStrUrl = ServicePoint.fnGetServicePointforEmail(GXK.gxkOwnerid, mContext);

            //server request
            String strReturn = oAndroidCommunication.executeCommand("ios_AUDIT", "LOG", strAuditLogXML);

            Log.d("Audit Log Response", "XML=" + strReturn);

            if (strReturn.length() > 0) {
                XPathFactory oXPathFactory = XPathFactory.newInstance();
                XPath oXPath = oXPathFactory.newXPath();

                StringReader oStringReader = new StringReader(strReturn);
                Node oNode = (Node) oXPath.evaluate("/", new InputSource(oStringReader), XPathConstants.NODE);
                oNode = (Node) oXPath.evaluate("//data", oNode, XPathConstants.NODE);
                String strErrorCode = oNode.getTextContent();

                oNode = (Node) oXPath.evaluate("//message", oNode, XPathConstants.NODE);
                String strMessage = oNode.getTextContent();

                oNode = (Node) oXPath.evaluate("//result", oNode, XPathConstants.NODE);
                String strResult = oNode.getTextContent();

                if (strErrorCode.length() > 0) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Unable to Add Audit log due to Server returning error: " + strErrorCode);
                }

                if (strResult.length() > 0) {
                    strError = strResult;
                }
            }

        } catch (Exception oException) {
            oException.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
        }
        return strError;
    }

    public Node fnSecSignList(Context oActivity, String strOwnerId) {
        error = "";
        Node oNode = null;

        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "fetching Secure Sign List");

            String strXMLData = "<parameters>";

            strXMLData += "<lid>" + strOwnerId + "</lid>";

            strXMLData += "</parameters>";

            AndroidCommunication oAndroidCommunication = new AndroidCommunication(oActivity);
            oAndroidCommunication.mStrUrl = ServicePoint.fnGetServicePointforEmail(strOwnerId, mContext);

            //server request
            String strReturn = oAndroidCommunication.executeCommand("SECURESIGNDOCUMENT", "LIST_DOCUMENTS_TO_BE_SIGNED", strXMLData);

            Log.d("Secured Email", "XML=" + strReturn);

            if (strReturn.length() > 0) {
                XPathFactory oXPathFactory = XPathFactory.newInstance();
                XPath oXPath = oXPathFactory.newXPath();

                StringReader oStringReader = new StringReader(strReturn);
                Node oNode1 = (Node) oXPath.evaluate("/", new InputSource(oStringReader), XPathConstants.NODE);
                Node oNode2 = (Node) oXPath.evaluate("//data", oNode1, XPathConstants.NODE);
                oNode = (Node) oXPath.evaluate("//gwp_data", oNode2, XPathConstants.NODE);
            }
        } catch (Exception oException) {
            oException.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
        }
        return oNode;
    }

    public String fnSecSignDocFile(Context oActivity, String strGXKId, String strStrRef, String strLid) {
        error = "";
        String fileContent = null;

        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "fetting Secure Sign Document File: DocRefID= " + strStrRef);

            String strXMLData = "<parameters>";

            strXMLData += "<strref>" + strStrRef + "</strref>";
            strXMLData += "<lid>" + strLid + "</lid>";
            strXMLData += "</parameters>";

            AndroidCommunication oAndroidCommunication = new AndroidCommunication(oActivity);
            oAndroidCommunication.mStrUrl = ServicePoint.fnGetServicePointforEmail(strGXKId, mContext);

            //server request
            String strReturn = oAndroidCommunication.executeCommand("SECURESIGNDOCUMENT", "GET_DOCUMENT", strXMLData);

            Log.d("Secured Email", "XML=" + strReturn);

            if (strReturn.length() > 0) {
                XPathFactory oXPathFactory = XPathFactory.newInstance();
                XPath oXPath = oXPathFactory.newXPath();

                StringReader oStringReader = new StringReader(strReturn);
                Node oNode1 = (Node) oXPath.evaluate("/", new InputSource(oStringReader), XPathConstants.NODE);
                Node oNode2 = (Node) oXPath.evaluate("//data", oNode1, XPathConstants.NODE);
                fileContent = oNode2.getTextContent();
            }
        } catch (Exception oException) {
            oException.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
        }
        return fileContent;
    }

    public String fnSecSignPutDocFile(Context oActivity, String strGXKId, String strFilePath, String strStrRef, String strLid) {
        error = "";
        String strError = null;
        Symm gksymm = new Symm();
        String strFileName = strStrRef + ".gxk";
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Putting Secure Sign Document File: DocRefID= " + strStrRef);
            String strXMLData;

            File file = new File(strFilePath);
            byte[] byFileBuffer = new byte[(int) file.length()];

            int Buffersize = 500000;
            long loffset = 0;
            int boffset = 0;

            long lLastPacketSize = 0;
            // upload the file in chunks of Buffersize bytes
            while (loffset <= file.length()) {
                if ((long) Buffersize >= file.length() - loffset) {
                    boffset = (int) file.length() - (int) loffset;
                } else {
                    boffset = Buffersize;
                }

                strXMLData = "<parameters>";

                //read file to get byte array
                byte b[] = read(file);
                //compress
                ByteArrayOutputStream byteStream =
                        new ByteArrayOutputStream();
                GZIPOutputStream googin =
                        new GZIPOutputStream(byteStream);


                googin.write(b, (int) loffset, boffset);
                googin.close();

                //into byte array
                byte[] compressed = byteStream.toByteArray();
                //base64encode
                String strResult = Base64.encodeToString(compressed, Base64.NO_WRAP);
                byteStream.close();

                String encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strFileName.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
                String strFileNameEnc = encrypttext;

                strXMLData += "<fn>" + strFileNameEnc + "</fn>";
                strXMLData += "<d>" + strResult + "</d>";

                strXMLData += "<referenceno>" + strStrRef + "</referenceno>";
                strXMLData += "<lid>" + strLid + "</lid>";
                if ((long) Buffersize >= file.length() - loffset) {
                    lLastPacketSize = file.length() - loffset;
                    strXMLData += "<lp>True</lp>";

                    String encrypttext1 = Base64.encodeToString(gksymm.AESEncrypt(String.valueOf(lLastPacketSize).getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
                    String strBufferSizeEnc = encrypttext1;
                    strXMLData += "<ds>" + strBufferSizeEnc + "</ds>";
                } else {
                    encrypttext = Base64.encodeToString(gksymm.AESEncrypt(String.valueOf(Buffersize).getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
                    String strBufferSizeEnc = encrypttext;
                    strXMLData += "<lp>False</lp>";
                    strXMLData += "<ds>" + strBufferSizeEnc + "</ds>";
                }
                strXMLData += "</parameters>";

                AndroidCommunication oAndroidCommunication = new AndroidCommunication(oActivity);
                oAndroidCommunication.mStrUrl = ServicePoint.fnGetServicePointforEmail(strGXKId, mContext);

                //server request
                String strReturn = oAndroidCommunication.executeCommand("SECURESIGNDOCUMENT", "PUT_DOCUMENT", strXMLData);

                if (strReturn.length() > 0) {
                    XPathFactory oXPathFactory = XPathFactory.newInstance();
                    XPath oXPath = oXPathFactory.newXPath();

                    StringReader oStringReader = new StringReader(strReturn);
                    Node oNode = (Node) oXPath.evaluate("/", new InputSource(oStringReader), XPathConstants.NODE);
                    oNode = (Node) oXPath.evaluate("//result", oNode, XPathConstants.NODE);
                    strError = oNode.getTextContent();
                }

                loffset += Buffersize;
            }
        } catch (Exception oException) {
            oException.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, oException);
        }
        return strError;

    }



}
