package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.util.Base64;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class KSecure
{
    Context mContext;
    String DEBUG_STRING = this.getClass().getName();
    private String error = "";
    public static String strError;
    public String servicePoint = ServicePoint.getServicePoint();
    public String servicePointGms = ServicePoint.getGsmServicePoint();
    public static ArrayList<KIdentity> identities = new ArrayList<KIdentity>();
    private Map<String, String> tempSecuredIdentitiesResult = new HashMap<>();

    public String getActualResponseFromService(String sResult)
    {
        error = "";
        Symm Symm = new Symm();
        String result = null;

        try
        {
            Document doc;
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            StringReader sr = new StringReader(sResult);
            InputSource reponseDoc = new InputSource(sr);

            doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

            String sXpathExpression = "//result";
            String sWebServiceResult = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

            sXpathExpression = "//message";

            String sWebServiceErrorMessage = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());


            if (Boolean.parseBoolean(sWebServiceResult.toLowerCase().trim()))
            {
                String serverResult = null, key = null, response = null;
                sXpathExpression = "//name";
                serverResult = ((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent();

                sXpathExpression = "//token";
                key = ((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent();

                sXpathExpression = "//response";
                response = ((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent();

                byte[] keyAesResult = Symm.AESDecrypt(Base64.decode(key, Base64.DEFAULT), serverResult);
                String AESKeyresult = new String(keyAesResult);
                byte [] aesResult = Symm.AESDecrypt(Base64.decode(response, Base64.DEFAULT), AESKeyresult);
                result = new String(aesResult);
            }
            else
            {
                error = sWebServiceErrorMessage;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getLocalizedMessage();
        }

        return result;
    }

    public String getActualResponseFromDoNotAuthenticateService(String sResult)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Getting actual response for service for DoNotAuthenticateUser");
        error = "";
        Symm Symm = new Symm();
        String result = null;

        try
        {
            Document doc;
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            StringReader sr = new StringReader(sResult);
            InputSource reponseDoc = new InputSource(sr);

            doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

            String sXpathExpression = "//result";
            String sWebServiceResult = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

            sXpathExpression = "//message";

            String sWebServiceErrorMessage = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

            if (Boolean.parseBoolean(sWebServiceResult.toLowerCase().trim()))
            {
                String serverResult = null;
                sXpathExpression = "//data//gwp//response";
                serverResult = ((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent();

                byte[] keyAesResult = Symm.AESDecrypt(Base64.decode(serverResult, Base64.DEFAULT), "KEY_PLACEHOLDER_");
                result = new String(keyAesResult);
            }
            else
            {
                error = sWebServiceErrorMessage;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getLocalizedMessage();
        }

        return result;
    }

    public String fnCallWebServiceToSendLogs(String sClientMessage, String sLogDetails, String sSenderEmailId)
    {
        error = "";
        try
        {
            Document doc;
            String xmlResult = "";
            String sResult = "";

            sResult = "<parameters><logdata>" + sLogDetails + "</logdata><sendersemail>" +sSenderEmailId +"</sendersemail><additionalinfo>" + sClientMessage + "</additionalinfo></parameters>";

            AndroidCommunication gcomm = new AndroidCommunication(mContext);
            gcomm.mStrUrl = servicePoint;
            xmlResult = gcomm.executeCommand("ios_CLIENT", "SEND_LOGS", sResult);

            if (xmlResult.length() > 0)
            {
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();
                StringReader sr = new StringReader(xmlResult);
                InputSource reponseDoc = new InputSource(sr);

                doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

                String sXpathExpression = "//message";

                xmlResult = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

            }
            else
            {
                xmlResult = gcomm.getError();
            }

            return xmlResult;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getMessage();
        }

        return error;

    }

    public int fnCallWebServiceOnGMS(String sParameter, int sWebServiceTimeOut, String sCommandName, String sService)
    {
        error = "";
        int hResult = -1;
        Document doc;
        String xmlResult;
        try
        {
            AndroidCommunication gcomm = new AndroidCommunication(mContext);
            gcomm.mStrUrl = servicePointGms;
            gcomm.mStrSoapAction = "https://gms.example";
            gcomm.nTimeout = sWebServiceTimeOut;
            xmlResult = gcomm.executeCommand(sService, sCommandName, sParameter);

            if (xmlResult == null || xmlResult.length() == 0){
                error = gcomm.getError();

            }
            else
            {
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();
                StringReader sr = new StringReader(xmlResult);
                InputSource reponseDoc = new InputSource(sr);

                doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

                String sXpathExpression = "//gms/result";
                xmlResult = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

                sXpathExpression = "//gms/message";
                String sMessage = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());


                if (xmlResult.compareToIgnoreCase("false") == 0)
                {
                    if (sMessage != null && sMessage.length() > 0)
                    {
                        error = sMessage;
                    }
                    else
                    {
                        error = "Error while updating telnobex account please try again.";
                    }
                }
                else
                {
                    hResult = 0;
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getMessage();
        }

        return hResult;
    }

    public int loadSecuredIdentities(String sUserID)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Loading secured identities");
        error = "";
        int intFinalValue = -1;
        String sResult = "";
        Symm Symm = new Symm();
        AndroidCommunication gcomm = null;
        try
        {
            if (identities.size() == 0){

                loadIdentitiesFromFile();
            }

            sResult = "";
            if(tempSecuredIdentitiesResult.get(sUserID+SharedPrefManager.getPassword()) == null) {
                byte[] encryptedPwdBytes = Symm.AESEncrypt(SharedPrefManager.getPassword().getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");

                String sTransmitPassword = Base64.encodeToString(encryptedPwdBytes, Base64.DEFAULT);

                //Call DoNotAuthenticate and get details and if it fails authenticate user and get details.
                sResult = "<parameters><userid>" + sUserID + "</userid></parameters>";

                gcomm = new AndroidCommunication(mContext);
                gcomm.mStrUrl = servicePoint;
                sResult = gcomm.executeCommand("ios_CLIENT", "DO_NOT_AUTHENTICATE_AND_GET_DETAILS", sResult);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Call for Do not authenticate the user is successful");

                if (sResult.length() > 0) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Successfully loaded identities from DoNotAuthenticate");
                    String actualResponseFromDoNotAuthenticate = getActualResponseFromDoNotAuthenticateService(sResult);
                    if(error.contains("NEED_AUTHENTICATION") || error.contains("Command not recognised.")){

                        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": DoNotAuthenticate was unsuccessful. So, Authenticate user and get details");
                        sResult = "<parameters><userid>" + sUserID + "</userid><password>" + sTransmitPassword + "</password></parameters>";

                        gcomm = new AndroidCommunication(mContext);
                        gcomm.mStrUrl = servicePoint;
                        sResult = gcomm.executeCommand("ios_CLIENT", "AUTHENTICATE_AND_GET_DETAILS_WITH_CLOUD_SETTINGS", sResult);
                        if(sResult.length() > 0){
                            sResult = getActualResponseFromService(sResult);
                        }

                    }
                    // DoNotAuthenticate did not ask for authentication.
                    else {
                        if (error.length() > 0) {
                            sResult = error;
                        } else {
                            sResult = actualResponseFromDoNotAuthenticate;
                        }
                    }
                }
            }
            else{
                sResult = tempSecuredIdentitiesResult.get(sUserID+SharedPrefManager.getPassword());
            }

            if(sResult.length() > 0) {
                tempSecuredIdentitiesResult.put(sUserID+SharedPrefManager.getPassword(), sResult);
                if (error.length() <= 0) {

                    if (parseIdentity(sResult, sUserID, SharedPrefManager.getPassword())) {
                            intFinalValue = 0;
                    }
                }
                return intFinalValue;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getMessage();
            return 0;
        }

        try
        {
            error = gcomm.getError();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getMessage();
        }

        return intFinalValue;

    }

    public int authenticateIDIndividually(String sUserID)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Loading secured identities");
        error = "";
        int intFinalValue = -2;
        String sResult = "";
        Symm Symm = new Symm();
        AndroidCommunication gcomm = null;
        try
        {
            if(identities.size() == 0){
                loadIdentitiesFromFile();
            }
            byte[] encryptedPwdBytes = Symm.AESEncrypt(SharedPrefManager.getPassword().getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");

            String sTransmitPassword = Base64.encodeToString(encryptedPwdBytes, Base64.DEFAULT);

            //Call DoNotAuthenticate and get details and if it fails authenticate user and get details.
            sResult = "<parameters><userid>" + sUserID + "</userid></parameters>";

            gcomm = new AndroidCommunication(mContext);
            servicePoint = getServicePoint(sUserID);

            GXKFileHandler fileHandler = new GXKFileHandler(mContext);
            fileHandler.setServicePoint(servicePoint);

            gcomm.mStrUrl = fileHandler.getServicePoint();

            sResult = gcomm.executeCommand("ios_CLIENT", "DO_NOT_AUTHENTICATE_AND_GET_DETAILS", sResult);

            LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Call for Do not authenticate the user is successful");

            if (sResult.length() > 0) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Successfully loaded identities from DoNotAuthenticate");
                String actualResponseFromDoNotAuthenticate = getActualResponseFromDoNotAuthenticateService(sResult);
                if(error.contains("NEED_AUTHENTICATION") || error.contains("Command not recognised.") || error.contains("Command not recognised.")){

                    LoggerTelnobex.fnLogProgress(DEBUG_STRING +": DoNotAuthenticate was unsuccessful. So, Authenticate user and get details");
                    sResult = "<parameters><userid>" + sUserID + "</userid><password>" + sTransmitPassword + "</password></parameters>";

                    gcomm = new AndroidCommunication(mContext);
                    gcomm.mStrUrl = getServicePoint(sUserID);
                    sResult = gcomm.executeCommand("ios_CLIENT", "AUTHENTICATE_AND_GET_DETAILS_WITH_CLOUD_SETTINGS", sResult);
                    if(sResult.length() > 0){
                        String actualResponseFromService = getActualResponseFromService(sResult);
                        if (actualResponseFromService != null && !actualResponseFromService.isEmpty()) {
                            sResult = actualResponseFromService;
                        } else if (error.length() > 0) {
                            sResult = error;
                        } else {
                            sResult = "";
                        }
                    }

                }
                // DoNotAuthenticate did not ask for authentication.
                else {
                    if (error.length() > 0) {
                        sResult = error;
                    } else {
                        sResult = actualResponseFromDoNotAuthenticate;
                    }
                }
            }

            if(sResult.length() > 0) {
                if (error.length() <= 0) {

                    Boolean isValid = parseIdentity(sResult, sUserID, SharedPrefManager.getPassword());

                    // The auth mode of the last active identity is returned.
                    int authMode = 0;
                    for(KIdentity idenEntity : getIdentities()) {
                        authMode = idenEntity.m_AuthMode;
                    }

                    if (isValid) {
                        intFinalValue = authMode;
                    }
                }
                return intFinalValue;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getMessage();
            return 0;
        }

        try
        {
            error = gcomm.getError();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getMessage();
        }

        return intFinalValue;

    }

    public ArrayList<KIdentity> getIdentities(){

       ArrayList<KIdentity> nonRevokedIdentities = new ArrayList<KIdentity>();
        Iterator<KIdentity> it = identities.iterator();
        while(it.hasNext()){
            KIdentity iden = it.next();
            if (iden != null && iden.getEmailId() != null && !iden.getEmailId().contains(".revoked.") && iden.getStatus().equalsIgnoreCase("Active")){

                nonRevokedIdentities.add(iden);
            }

        }

        return nonRevokedIdentities;
    }

    public String fnGetCustomEncryptionEmail()
    {
        error = "";

        String sResult = "";
        try
        {
            AndroidCommunication gcomm = new AndroidCommunication(mContext);
            gcomm.mStrUrl = servicePoint;
            sResult = gcomm.executeCommand("ios_CLIENT", "GET_STANDARD_EMAIL_TEMPLATES", "<parameters></parameters>");

            if (sResult.length() > 0)
            {
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();
                StringReader sr = new StringReader(sResult);
                InputSource reponseDoc = new InputSource(sr);

                Document doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

                String sXpathExpression = "//data";
                sResult = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getMessage();
        }

        return sResult;
    }

    public String[] fnGetAwsSettingsOfIdentity(String sIdentityID, String sToken)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Getting AWS settings for identity- " + sIdentityID);
        String[] sSettings = new String[6];
        error = "";
        String sResult = "";
        Document doc;
        XPathFactory factory;
        Symm Symm = new Symm();
        XPath xpath;
        StringReader sr;
        InputSource reponseDoc;
        try
        {
            AndroidCommunication gcomm = new AndroidCommunication(mContext);
            gcomm.mStrUrl = servicePoint;
            byte[] encryptedPwdBytes = Symm.AESEncrypt(SharedPrefManager.getPassword().getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");

            String gPasswordTransmit = Base64.encodeToString(encryptedPwdBytes, Base64.DEFAULT);

            byte[] encryptedEmailBytes = Symm.AESEncrypt(sToken.replace("\r", "").getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");

            String eToken = Base64.encodeToString(encryptedEmailBytes, Base64.DEFAULT);
            String method = "<parameters><userid>" + sIdentityID.replace(",\r","") + "</userid><password>" + gPasswordTransmit + "</password><email>" + eToken + "</email></parameters>";
            sResult = gcomm.executeCommand("CLIENT", "AUTHENTICATE_USER_ACCOUNT_AND_GET_AWS_DETAILS", method);
            if (sResult.length() > 0)
            {
                factory = XPathFactory.newInstance();
                xpath = factory.newXPath();
                sr = new StringReader(sResult);
                reponseDoc = new InputSource(sr);

                doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

                String sXpathExpression = "//message";

                String sWebServiceErrorMessage = (String) (((Node) xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());


                if (!sWebServiceErrorMessage.isEmpty())
                {
                    sSettings[0] = "";
                    sSettings[1] = "";
                    sSettings[2] = "";
                    sSettings[3] = "";
                    sSettings[4] = "";
                    sSettings[5] = sWebServiceErrorMessage;

                }
                else
                {
                    String actualResponseFromService = getActualResponseFromService(sResult);

                    factory = XPathFactory.newInstance();
                    xpath = factory.newXPath();

                    sr = new StringReader(actualResponseFromService);
                    reponseDoc = new InputSource(sr);

                    doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);
                    sXpathExpression = "//bucket";
                    String sBucket =(String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

                    sXpathExpression = "//region";
                    String sRegion =(String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

                    sXpathExpression = "//awslid";
                    String sLID =(String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

                    sXpathExpression = "//awsp";
                    String sPass =(String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

                    sSettings[0] = sBucket;
                    sSettings[1] = sLID;
                    sSettings[2] = sPass;
                    sSettings[3] = sRegion;
                    sSettings[4] = "";
                    sSettings[5] = "";
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getMessage();
        }

        return sSettings;
    }

    public String fnGetServerTime()
    {
        error = "";
        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Getting server time");
        String sResult = "";
        Document doc;
        XPathFactory factory;
        XPath xpath;
        StringReader sr;
        InputSource reponseDoc;
        try
        {
            AndroidCommunication gcomm = new AndroidCommunication(mContext);
            gcomm.mStrUrl = servicePoint;
            sResult = gcomm.executeCommand("CLIENT", "GETT", "<parameters></parameters>");

            if (sResult.length() > 0)
            {
                factory = XPathFactory.newInstance();
                xpath = factory.newXPath();
                sr = new StringReader(sResult);
                reponseDoc = new InputSource(sr);

                doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

                String sXpathExpression = "//data";
                sResult = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING , e);
            error = e.getMessage();
        }

        return sResult;
    }

    public String fnGetRevocable(String sgxkhXML, String eToken, Context con, String servicePoint)
    {
        error = "";
        String sResult = "";
        Symm Symm = new Symm();
        Document doc;
        XPathFactory factory;
        XPath xpath;
        StringReader sr;
        InputSource reponseDoc;
        try
        {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING +": checking if Email is revocable");

            byte[] encryptedGxkh = Symm.AESEncrypt(sgxkhXML.getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");
            byte[] encryptedEmail = Symm.AESEncrypt(eToken.getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");
            sResult = "<parameters><g>" + Base64.encodeToString(encryptedGxkh, Base64.DEFAULT)+"</g>";
            sResult += "<e>" + Base64.encodeToString(encryptedEmail, Base64.DEFAULT)+"</e>";
            sResult += "</parameters>";

            AndroidCommunication gcomm = new AndroidCommunication(con);
            gcomm.mStrUrl = servicePoint;
            sResult = gcomm.executeCommand("ios_GSS", "REVOKE_GET_STATUS", sResult);

            if (sResult.length() > 0)
            {
                factory = XPathFactory.newInstance();
                xpath = factory.newXPath();
                sr = new StringReader(sResult);
                reponseDoc = new InputSource(sr);

                doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

                String sXpathExpression = "//data";
                String data = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

                sXpathExpression = "//message";
                ((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent();

                if(data.length() > 0){
                    int revokeStatus = Integer.parseInt(data);
                    if (revokeStatus == RevokeStatus.FILE_EXISTS_IN_GWA_AND_IS_REVOKED.getValue() || revokeStatus == RevokeStatus.FILE_EXISTS_IN_GEOFENCE_AND_IS_REVOKED.getValue()) {
                        sResult = con.getString(R.string.error_revoke_mail);

                        strError= con.getString(R.string.error_revoke_mail);
                    }
                    else {
                        sResult = "";
                    }
                }else{
                    sResult = "";
                }

            }


        }
        catch (Exception e)
        {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING ,e);
            error = e.getMessage();
            sResult = "";
        }

        return sResult;
    }

    public enum RevokeStatus {
        FAILURE_GETTING_THE_FILE_STATUS(-1),
        FILE_DOES_NOT_EXISTS_ANYWHERE(0),
        FILE_EXISTS_IN_GWA_AND_IS_NOT_REVOKED(1),
        FILE_EXISTS_IN_GWA_AND_IS_REVOKED(2),
        FILE_EXISTS_IN_GEOFENCE_AND_IS_NOT_REVOKED(3),
        FILE_EXISTS_IN_GEOFENCE_AND_IS_REVOKED(4);

        private int value;

        RevokeStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


}
