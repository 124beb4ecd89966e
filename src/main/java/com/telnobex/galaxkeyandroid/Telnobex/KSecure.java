package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeyandroid.Utility.LocalizationFormatter;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.Symm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class KSecure {
    public static boolean addClassificationInEmailBody = true;
    public static boolean addClassificationInSubject = true;
    public static boolean bAllowAccessMobileDevices = true;
    public static boolean bAllowAuthorizedDataDistribution;
    public static boolean bAllowClassification;
    public static boolean bAllowDigitalDocumentSigning;
    public static boolean bAllowDigitalSign = true;
    public static boolean bAllowEmailRovoke = true;
    public static boolean bAllowFreeUser;
    public static boolean bAllowGeofence = true;
    public static boolean bAllowNotification = true;
    public static boolean bAllowSecureSendEmail = true;
    public static boolean bAllow_valid_from;
    public static boolean bAllow_valid_till;
    public static String classificationConfiguration;
    public static int classificationLocation;
    public static KIdentity currentIdentity;
    public static boolean forceUserToClassify;
    public static String htmlTemplate1;
    public static String htmlTemplate2;
    public static int iNewConfigTimeout;
    public static String prefixDigitallySigned;
    public static String secondaryPasswordRequestMessage;
    public static boolean showConfirmationDialogWhenSendingEmail = true;
    public static boolean storeSentEmailsWebAccess = true;
    public static String strPendFilePath;
    public static String strError;
    public static String strUpdatedLicenceEncrypted = "";
    public static Map<String, String> tempServicePointForIdentity = new HashMap<>();
    public static ArrayList<KIdentity> identities = new ArrayList<>();
    public static String strEmails = "";


    private String docOwner;
    String DEBUG_STRING = this.getClass().getName();
    // error string
    private String error = "";
    private String appDataPath = "";
    private String appDataPath_alw ="";
    public String servicePoint=ServicePoint.getServicePoint();
    public String servicePointGms=ServicePoint.getGsmServicePoint();

    public Boolean bIsDecrypting= false;
    private Map<String, String> tempSecuredIdentitiesResult = new HashMap<>();

    ArrayList<PublicIdentity> publicIdentities = new ArrayList<PublicIdentity>();
    Context mContext;


    public KSecure(Context context) {
        mContext = context;
        if(mContext!=null) if (TextUtils.isEmpty(appDataPath)) appDataPath = mContext.getApplicationInfo().dataDir;
    }
    public void setAppDataPath(String path) {

        appDataPath = path.endsWith("/") ? path : path + "/";
        appDataPath_alw = path.endsWith("/") ? path  :  path  + "/" ;

    }

    public String getDocOwner() {
        return docOwner;
    }

    public void setDocOwner(String emailID) {
        docOwner = emailID;
    }

    /**
     * Error string
     */
    public String getError() {
        return error;
    }

    public void setError(String value) {
        error = value;
    }


    /**
     * Get Current Identity
     */
    public KIdentity getCurrentIdentity() {
        return currentIdentity;
    }

    /**
     * set Current Identity
     */
    public void setCurrentIdentity(KIdentity value) {

        currentIdentity = value;

    }



    /**
     * Get all public identities
     */
    public int getAllPublicIdentities() {


        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting all public identities");
        String strEmails = "";
        AndroidCommunication communication = new AndroidCommunication(mContext);
        int iRetVal = -1;

        try {
            communication.mStrUrl = servicePoint;

            Boolean bIdentityPendingToLoad = false;
            File directory = new File(appDataPath + "/Telnobex/Public");
            File[] fList = directory.listFiles();
            if (fList != null) {
                for (File file : fList) {

                    StringBuilder sbIdentity = new StringBuilder();
                    sbIdentity.append(file.getName());
                    sbIdentity.replace(sbIdentity.lastIndexOf(".gpk"), sbIdentity.lastIndexOf(".gpk") + 4, "");
                    strEmails = strEmails.concat(sbIdentity.toString());
                    strEmails = strEmails.concat(",").concat("null").concat(";");
                    bIdentityPendingToLoad = true;
                }
            }

            if (bIdentityPendingToLoad) {
                String strData = "<parameters><strEmailAddressDatePair>".concat(strEmails).concat("</strEmailAddressDatePair></parameters>");

                String strRetvalue = communication.executeCommand("KEYS", "GET_ENCRYPTION_KEYS", strData);

                if (strRetvalue != null && !strRetvalue.isEmpty()) {
                    Boolean bResult = getResult(strRetvalue);
                    if (bResult) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully got all public identities");
                        iRetVal = parsePublicIdentity(strRetvalue);
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            iRetVal = -1;
        }

        return iRetVal;
    }

    /**
     * Get public identities of the receivers
     *
     * @param strReceiver semicolon separated receiver emails
     */
    public int getPublicIdentity(String strReceiver) {

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting public identities");

        String strEmails = "";
        AndroidCommunication communication = new AndroidCommunication(mContext);
        int iRetVal = -1;

        try {
            communication.mStrUrl = servicePoint;

            int iIdentityPendingToLoad = 0;
            loadPublicIdentitiesFromFile(strReceiver);
            for (int i = 0; i < publicIdentities.size(); i++) {
                PublicIdentity identity = publicIdentities.get(i);
                if (identity.getEmailId().length() > 0) {
                    strEmails = strEmails.concat(identity.getEmailId()).concat(",");
                    if (!identity.getIsLoaded()) {
                        strEmails = strEmails.concat("null").concat(";");
                        iIdentityPendingToLoad++;
                    } else {
                        strEmails = strEmails.concat(identity.getTimeStamp()).concat(";");
                    }
                }
            }

            if (iIdentityPendingToLoad > 0) {
                String strData = "<parameters><strEmailAddressDatePair>".concat(strEmails).concat("</strEmailAddressDatePair></parameters>");

                String strRetvalue = communication.executeCommand("KEYS", "GET_ENCRYPTION_KEYS", strData);

                if (strRetvalue.length()>0) {

                    Boolean bResult = getResult(strRetvalue);
                    if (bResult) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully got public identities");
                        iRetVal = parsePublicIdentity(strRetvalue);
                    }

                }
                else{

                    error = communication.getError();

                }
            } else {
                iRetVal = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = communication.getError();
        }
        return iRetVal;
    }

    /**
     * Invite user
     */
    public int inviteUsers() {

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Inviting users");

        error = "";
        AndroidCommunication communication = new AndroidCommunication(mContext);
        int iRetVal = -1;

        try {

            communication.mStrUrl = servicePoint;
            String emailreqsent = "";
            for (int i = 0; i < publicIdentities.size(); i++) {

                PublicIdentity identity = publicIdentities.get(i);
                if (!identity.getIsLoaded()) {
                    strEmails = strEmails.concat(identity.getEmailId());
                    strEmails = strEmails.concat(",").concat("null").concat(";");
                    emailreqsent = emailreqsent.concat(identity.getEmailId()).concat(";");
                }
            }

            if (strEmails.length() > 0) {

                strEmails = strEmails.substring(0, strEmails.length() - 1);
                String strData = "<parameters><strEmailAddressDatePair>".concat(strEmails).concat("</strEmailAddressDatePair>");
                strData = strData.concat("<strInviteEmail>").concat(docOwner).concat("</strInviteEmail>");
                strData = strData.concat("</parameters>");
                String strRetvalue = communication.executeCommand("KEYS", "GET_NEW_ENCRYPTION_KEYS", strData);

                if (strRetvalue == null || strRetvalue.length() == 0) {
                    error = communication.getError();
                    return iRetVal;
                }

                Boolean bResult = getResult(strRetvalue);
                if (!bResult) {
                    return iRetVal;
                }
                if (strRetvalue.contains("RSAKeyValue")) {
                    parsePublicIdentity(strRetvalue);
                } else if (strRetvalue.contains("invitationsnotallowed")) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Could not send invite");
                    strRetvalue = strRetvalue.replace("<gwp><result>true</result><message>ok</message><data><keys><invitationsnotallowed>", "");
                    strRetvalue = strRetvalue.replace("</invitationsnotallowed></keys></data></gwp>", "");
                    error = LocalizationFormatter.fnGetString(mContext, R.string.error_cannot_send_invite_corporate, strRetvalue);
                    return iRetVal;
                }
            }
            iRetVal = 0;

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getLocalizedMessage();
        } finally {
            strEmails = "";
        }

        return iRetVal;
    }

    /**
     * Get Result fo response xml
     */
    private Boolean getResult(String strValue) {

        Boolean retValue = false;
        String strResult = "";
        Node node = null;
        try {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            String strExp = "//gwp";
            node = (Node) xpath.evaluate(strExp, new InputSource(new StringReader(strValue)), XPathConstants.NODE);

            if (node != null) {
                NodeList nodeList = node.getChildNodes();
                for (int x = 0; x < nodeList.getLength(); x++) {

                    Node node1 = nodeList.item(x);
                    String strNodeName = node1.getNodeName();
                    String strNodeValue = node1.getTextContent();
                    if (strNodeName.equalsIgnoreCase("result")) {
                        retValue = strNodeValue.equalsIgnoreCase("true");
                    }
                    if (strNodeName.equalsIgnoreCase("message")) {
                        strResult = strNodeValue;
                    }
                }

                if (!retValue) {
                    error = strResult;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
            error = ex.getLocalizedMessage();
        }

        return retValue;
    }

    /**
     * Get public key for email id.
     */
    public String getPubliKeyForEmail(String emailID) {

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting public key for " + emailID);
        String retValue = "";
        for (int i = 0; i < publicIdentities.size(); i++) {
            PublicIdentity identity = publicIdentities.get(i);
            if (identity.getEmailId().equalsIgnoreCase(emailID)) {

                retValue = identity.getKey();
                break;
            }
        }
        return retValue;
    }

    /**
     * Write Public Identities data to file.
     */
    private int WritePublicIdentitiesToFile() {

        int iRetVal = -1;
        FileWriter fw = null;

        try {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Writing public keys to cache");

            System.out.print("Writing public keys to cache" + "\r\n");
            File appDir = new File(appDataPath, "Telnobex");
            appDir.mkdir();

            File publicDir = new File(appDataPath + "/Telnobex", "Public");
            publicDir.mkdir();

            if (publicDir.isDirectory()) {

                for (int i = 0; i < publicIdentities.size(); i++) {
                    PublicIdentity identity = publicIdentities.get(i);
                    if (identity.getIsLoaded()) {
                        String strData = identity.getXML();
                        StringBuilder sbFilePath = new StringBuilder();
                        sbFilePath.append(identity.getEmailId().toLowerCase()).append(".gpk").toString();
                        sbFilePath.insert(0, publicDir.getAbsolutePath() + "/");
                        System.out.print("Path = " + sbFilePath.toString() + "\r\n");
                        File file = new File(sbFilePath.toString());
                        if (!isInDirectory(publicDir, file)) {
                            continue;
                        }
                        fw = null;

                        try {
                            fw = new FileWriter(file);

                            fw.write(strData);
                            fw.close();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
                            if (fw != null) {
                                fw.flush();
                                fw.close();
                            }
                        }
                    }
                }
                iRetVal = 0;

            } else {
                error = "Unable to create Directory for public keys";
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getLocalizedMessage();
        }
        return iRetVal;
    }

    /**
     * Parse Public Identity data from xml
     */
    private int parsePublicIdentity(String strValue) {

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Parsing public identities from xml");

        int iRetVal = -1;

        try {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            String strExp = "//key";
            NodeList nodeList = (NodeList) xpath.evaluate(strExp, new InputSource(new StringReader(strValue)), XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {

                Node node = nodeList.item(i);
                if (node != null) {
                    PublicIdentity identity = new PublicIdentity();

                    NodeList nodeList1 = node.getChildNodes();
                    String strStatus = "";
                    String strNodeName = "";
                    String strNodeValue = "";

                    identity.setIsLoaded(true);

                    for (int j = 0; j < nodeList1.getLength(); j++) {
                        Node node1 = nodeList1.item(j);
                        strNodeName = node1.getNodeName();
                        strNodeValue = node1.getTextContent();

                        if (strNodeName.equalsIgnoreCase("email")) {
                            identity.setEmailId(strNodeValue);
                        }
                        if (strNodeName.equalsIgnoreCase("mode")) {
                            identity.setMode(strNodeValue);
                        }
                        if (strNodeName.equalsIgnoreCase("modifieddate")) {
                            identity.setTimeStamp(strNodeValue);
                        }
                        if (strNodeName.equalsIgnoreCase("email")) {
                            identity.setEmailId(strNodeValue);
                        }
                        if (strNodeName.equalsIgnoreCase("keydata")) {
                            String strKeyData = "";
                            NodeList nodeList2 = node1.getChildNodes();
                            if (nodeList2 != null) {
                                for (int k = 0; k < nodeList2.getLength(); k++) {
                                    Node node2 = nodeList2.item(k);
                                    strNodeName = node2.getNodeName();
                                    if (strNodeName.equalsIgnoreCase("RSAKeyValue")) {
                                        String strModulus = node2.getChildNodes().item(0).getTextContent();
                                        String strExponent = node2.getChildNodes().item(1).getTextContent();
                                        strKeyData = "<RSAKeyValue><Modulus>".concat(strModulus).concat("</Modulus>");
                                        strKeyData = strKeyData.concat("<Exponent>").concat(strExponent).concat("</Exponent></RSAKeyValue>");

                                    }
                                }
                            }
                            identity.setKey(strKeyData);
                        }

                        if (strNodeName.equalsIgnoreCase("status")) {
                            strStatus = strNodeValue;
                        }

                        if (strNodeName.equalsIgnoreCase("keymode")) {
                            identity.setKeyStatus(strNodeValue);
                        }

                        if (strNodeName.equalsIgnoreCase("type")) {
                            if (strNodeValue.equalsIgnoreCase("email")) {
                                identity.setIsDomain(false);
                            } else {
                                identity.setIsDomain(true);
                            }
                        }

                        if (strNodeName.equalsIgnoreCase("gwa")) {
                            identity.setGWAUrl(strNodeValue);
                        }
                    }

                    Boolean bFound = false;
                    int iCount = 0;
                    PublicIdentity tempIdentity;
                    while (iCount < publicIdentities.size()) {
                        tempIdentity = publicIdentities.get(iCount);
                        if (tempIdentity.getEmailId().equalsIgnoreCase(identity.getEmailId())) {
                            bFound = true;
                            if (!strStatus.equalsIgnoreCase("nochange")) {
                                publicIdentities.remove(iCount);
                            }
                            break;
                        }
                        iCount++;
                    }


                    if (strStatus.equalsIgnoreCase("new")) {
                        publicIdentities.add(identity);
                    }

                    if (strStatus.equalsIgnoreCase("changed")) {
                        publicIdentities.add(identity);
                    }

                    if (strStatus.equalsIgnoreCase("nokey")) {
                        identity.setIsLoaded(false);
                        publicIdentities.add(identity);
                    }
                }
            }

            iRetVal = WritePublicIdentitiesToFile();

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getLocalizedMessage();
        }
        return iRetVal;
    }

    /**
     * Read file data
     */
    private String readFile(String strFileName) {

        char[] chArray = null;

        File file2 = new File(strFileName);
        try {

            BufferedReader br = new BufferedReader(new FileReader(file2));
            chArray = new char[(int) file2.length()];
            int ch;
            int i = 0;
            ch = br.read();
            while (ch != -1) {
                chArray[i] = (char) ch;
                ch = br.read();
                i++;
            }


        } catch (Exception e) {

            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getLocalizedMessage();

        }

        return new String(chArray);
    }

    /**
     * Load public identities from file.
     *
     * @param strReceiver semicolon separated receiver emails
     */
    private int loadPublicIdentitiesFromFile(String strReceiver) {

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading public identites from file");

        int iRetVal = 0;

        try {
            publicIdentities.removeAll(publicIdentities);
            String[] as = strReceiver.split(";");
            for (int i = 0; i < as.length; i++) {
                String strEmail = as[i].replaceAll("\\s", "");
                String strPath = "";
                StringBuilder sbFilePath = new StringBuilder();
                sbFilePath.append(strEmail.toLowerCase()).append(".gpk").toString();
                strPath = sbFilePath.toString();
                strPath = appDataPath + "/Telnobex/Public/" + strPath;
                File file = new File(strPath);

                if (file.exists() && isInDirectory(new File(appDataPath + "/Telnobex/Public"), file)) {
                    PublicIdentity identity = new PublicIdentity();
                    identity.setIsLoaded(true);
                    identity.LoadFromXML(readFile(strPath));
                    publicIdentities.add(identity);
                } else {
                    PublicIdentity identity = new PublicIdentity();
                    identity.setEmailId(strEmail);
                    identity.setIsLoaded(false);
                    publicIdentities.add(identity);
                }
            }

        } catch (Exception e) {
            iRetVal = -1;
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getLocalizedMessage();
        }

        return iRetVal;
    }

    /**
     * Check that a file lies directly inside the given directory.
     */
    private static boolean isInDirectory(File dir, File file) throws IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Use to decrypt the sensitive data
     */

    public byte[] AESDecryptForSensi(byte[] buffer, String password) {
        byte[] plain = null;
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": In AESDecrypt for sensitive password");
        try {

            Symm symm = new Symm();

            String hashPassKey = symm.sha512(password);
            String hashIVKey = symm.sha512(password);
            hashPassKey = hashPassKey.substring(0, 32);
            hashIVKey = hashIVKey.substring(0, 16);
            byte[] key = hashPassKey.getBytes();

            byte[] iv = hashIVKey.getBytes();


            SecretKey secretKey = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            plain = cipher.doFinal(buffer);

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);

            error = ex.getLocalizedMessage();
        }
        return plain;
    }

    /**
     * Load identity data from server.
     *
     * @param strReceiver user id of the account
     */
    public int loadIdentity(String strReceiver) {

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading identities");

        int iRetVal = -1;
        Symm symm = new Symm();
        try {
            loadIdentitiesFromFile();
            AndroidCommunication communication = new AndroidCommunication(mContext);
            String strPassword = SharedPrefManager.getPassword();


            String strData = "<parameters><userid>" + strReceiver + "</userid><password>" + Base64.encodeToString(symm.AESEncrypt(strPassword.getBytes(Charset.forName("UTF-8")), "REPLACE_WITH_KEY"), Base64.DEFAULT).replace("\n", "") + "</password></parameters>";

            communication.mStrUrl = servicePoint;

            String strRetvalue = communication.executeCommand("CONFIG", "GET_ACCOUNT_DETAILS", strData);

            if (strRetvalue.length() > 0) {

                Boolean bFound = false;

                bFound = getResult(strRetvalue);


                if (!bFound) {
                    return iRetVal;
                }

                if (!parseIdentity(strRetvalue, strReceiver, SharedPrefManager.getPassword())) {
                    return iRetVal;
                } else {

                    iRetVal = 0;
                }
            } else {

                error = communication.getError();
            }

        } catch (Exception e) {

            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getMessage();
            iRetVal = 0;

        }

        return iRetVal;
    }

}
