/*
 * Talks to the account and key server for the mail client. It builds XML command payloads, often
 * encrypted with Symm and Base64-encoded, sends them through AndroidCommunication.executeCommand,
 * and reads the XML replies with XPath. Most methods catch their own exceptions, record a message
 * in the instance error field or the static strError, and return a sentinel such as -1, null or an
 * empty string. Account identities live in the static identities list, which is loaded from and
 * saved to an encrypted telnobex.dat file, while recipients' public keys are cached as .gpk files
 * under Telnobex/Public. Endpoints are resolved per login id and cached in a static map, and
 * parseIdentity copies the instance endpoints into each new identity, so fnLoadEndPoints should
 * run before identities are parsed. License and classification settings from the server are
 * decoded into static flags shared by every instance.
 */
package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeycorelib.LocalizationFormatter;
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
import java.util.Iterator;
import org.w3c.dom.Document;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.zip.GZIPOutputStream;
import org.w3c.dom.NamedNodeMap;
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.util.Log;
import com.telnobex.galaxkeycorelib.GXK;
import java.io.DataOutputStream;
import java.util.Date;
import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import android.os.Build;
import android.os.Bundle;
import com.telnobex.galaxkeyandroid.ActivityAuthentication;



public class KSecure {
    /**
     * Static settings shared by every instance. This flag and the next are set by the
     * classification keys L8F7 and L8F6 in setClassificationConfigurationsFromLicensingModel, and
     * the initializer value holds until a license names them.
     */
    public static boolean addClassificationInEmailBody = true;
    /**
     * Set from classification key L8F6. It is true until a license turns it off.
     */
    public static boolean addClassificationInSubject = true;
    /**
     * Set from the general key GF5 of the extended license data. It defaults to true.
     */
    public static boolean bAllowAccessMobileDevices = true;
    /**
     * Set from license feature L10. Like the other flags declared without an initializer, it is
     * false until a license enables it.
     */
    public static boolean bAllowAuthorizedDataDistribution;
    /**
     * Set from license feature L8, the classification feature.
     */
    public static boolean bAllowClassification;
    /**
     * Set from license feature L9.
     */
    public static boolean bAllowDigitalDocumentSigning;
    /**
     * Set from license feature L5, and true until a license names that code.
     */
    public static boolean bAllowDigitalSign = true;
    /**
     * Set from license feature L3, and true until a license names that code.
     */
    public static boolean bAllowEmailRovoke = true;
    /**
     * Set from license feature L17.
     */
    public static boolean bAllowFreeUser;
    /**
     * Set from license feature L13, and true until a license names that code.
     */
    public static boolean bAllowGeofence = true;
    /**
     * Set from license feature L4, and true until a license names that code.
     */
    public static boolean bAllowNotification = true;
    /**
     * Set from license feature L1, and true until a license names that code.
     */
    public static boolean bAllowSecureSendEmail = true;
    /**
     * Both date flags come from license feature L2 and always receive the same value.
     */
    public static boolean bAllow_valid_from;
    public static boolean bAllow_valid_till;
    /**
     * Decoded UTF-8 text of classification key L8F5.
     */
    public static String classificationConfiguration;
    /**
     * Integer from classification key L8F4. A non-numeric value leaves it unchanged.
     */
    public static int classificationLocation;
    /**
     * One identity shared by all instances. parseIdentity and fnAuthenticateLocallyForUsername
     * replace it, and the instance getter and setter read and write this same static field.
     */
    public static KIdentity currentIdentity;
    /**
     * Set from classification key L8F1.
     */
    public static boolean forceUserToClassify;
    /**
     * Decoded UTF-8 text of classification key L8F2. The next field holds L8F3 the same way.
     */
    public static String htmlTemplate1;
    public static String htmlTemplate2;
    /**
     * Integer from the general key GF1 of the extended license data.
     */
    public static int iNewConfigTimeout;
    /**
     * Raw text of extended key L5F1. It replaces any earlier prefix.
     */
    public static String prefixDigitallySigned;
    /**
     * Raw text of extended key L6F1.
     */
    public static String secondaryPasswordRequestMessage;
    /**
     * Set from extended key L1F5, and true until a license names it.
     */
    public static boolean showConfirmationDialogWhenSendingEmail = true;
    /**
     * Set from extended key L1F4, and true until a license names it.
     */
    public static boolean storeSentEmailsWebAccess = true;
    /**
     * Absolute path of the copy kept in app-private storage when fnUploadGXKToLocalStorage could
     * not finish an upload.
     */
    public static String strPendFilePath;
    /**
     * Static error text written by fnGetRevocable and by the download, revoke, delete, sign-in
     * token and OTP methods. It is separate from the per-instance error field that getError
     * returns.
     */
    public static String strError;
    /**
     * The latest encrypted licensing text taken from an lm element in parseIdentity. It outlives
     * the object that parsed it.
     */
    public static String strUpdatedLicenceEncrypted = "";
    /**
     * Raw GET_SERVICE_POINT replies keyed by login id, shared by getServicePoint and
     * fnLoadEndPoints. An empty reply is stored too, but both readers treat it as a miss.
     */
    public static Map<String, String> tempServicePointForIdentity = new HashMap<>();
    /**
     * Account identities for the whole process. They are loaded from and saved to telnobex.dat,
     * and getIdentities returns a filtered copy.
     */
    public static ArrayList<KIdentity> identities = new ArrayList<>();
    /**
     * Collects address,null; pairs in inviteUsers, which empties it again in its finally block.
     * getAllPublicIdentities and getPublicIdentity use local variables of the same name instead.
     */
    public static String strEmails = "";


    /**
     * Owner address sent as strInviteEmail by inviteUsers. It must be set with setDocOwner before
     * inviting, or the text null is sent.
     */
    private String docOwner;
    /**
     * Log prefix taken from the runtime class name.
     */
    String DEBUG_STRING = this.getClass().getName();
    // error string
    private String error = "";
    /**
     * Base directory for telnobex.dat and the Telnobex/Public key cache. When it is empty and a
     * context exists, it is filled from the context's data directory.
     */
    private String appDataPath = "";
    private String appDataPath_alw ="";
    /**
     * Endpoint used by most commands. It starts from ServicePoint.getServicePoint() and is
     * replaced by parseServicePoint, setApplicationServicePoint, authenticateIDIndividually and a
     * successful local authentication.
     */
    public String servicePoint=ServicePoint.getServicePoint();
    /**
     * Endpoint for fnCallWebServiceOnGMS. It is replaced by gm_sp entries in
     * setApplicationServicePoint and by a successful local authentication.
     */
    public String servicePointGms=ServicePoint.getGsmServicePoint();

    /**
     * When true, parseIdentity chooses the current identity by exact email match only.
     */
    public Boolean bIsDecrypting= false;
    /**
     * Per-instance cache of secured identity replies for loadSecuredIdentities. The key is the
     * user id followed by the saved password.
     */
    private Map<String, String> tempSecuredIdentitiesResult = new HashMap<>();

    /**
     * Recipient public identities for the current operation. loadPublicIdentitiesFromFile rebuilds
     * the list and parsePublicIdentity updates it.
     */
    ArrayList<PublicIdentity> publicIdentities = new ArrayList<PublicIdentity>();
    /**
     * May be null. The constructor and the identity file helpers check it before reading the data
     * directory.
     */
    Context mContext;


    /**
     * appDataPath always starts empty, so with a context the path becomes the context's data
     * directory, without a trailing slash.
     */
    public KSecure(Context context) {
        mContext = context;
        if(mContext!=null) if (TextUtils.isEmpty(appDataPath)) appDataPath = mContext.getApplicationInfo().dataDir;
    }
    public void setAppDataPath(String path) {

        // Adds a trailing slash when it is missing, so /data/x becomes /data/x/. A null path
        // throws NullPointerException.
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

    /**
     * Lets callers reset or replace the text that getError returns. Several methods also clear it
     * themselves when they start.
     */
    public void setError(String value) {
        error = value;
    }


    /**
     * Get Current Identity
     */
    public KIdentity getCurrentIdentity() {
        // Returns the static field, so every instance sees the same identity.
        return currentIdentity;
    }

    /**
     * set Current Identity
     */
    public void setCurrentIdentity(KIdentity value) {

        // Writes the static field, which changes the current identity for all instances.
        currentIdentity = value;

    }



    /**
     * Get all public identities
     */
    public int getAllPublicIdentities() {


        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting all public identities");
        // This local shadows the static strEmails field, so the shared accumulator used by
        // inviteUsers is left untouched.
        String strEmails = "";
        AndroidCommunication communication = new AndroidCommunication(mContext);
        // Stays -1 when no cached key files exist, the reply is empty or not accepted, or anything
        // throws. Otherwise it takes parsePublicIdentity's result.
        int iRetVal = -1;

        try {
            // Uses the endpoint this instance currently holds. It is not resolved for each cached
            // address.
            communication.mStrUrl = servicePoint;

            Boolean bIdentityPendingToLoad = false;
            // Every file in the cache directory is treated as a cached key, whatever its
            // extension.
            File directory = new File(appDataPath + "/Telnobex/Public");
            // listFiles returns null when the directory is missing. That leaves nothing to
            // refresh, so the method returns -1 without a request.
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

            // With no files there is no request, and the result stays -1.
            if (bIdentityPendingToLoad) {
                String strData = "<parameters><strEmailAddressDatePair>".concat(strEmails).concat("</strEmailAddressDatePair></parameters>");

                // The reply is read twice: getResult checks the gwp result flag, then
                // parsePublicIdentity reads the key elements and rewrites the cache files.
                String strRetvalue = communication.executeCommand("KEYS", "GET_ENCRYPTION_KEYS", strData);

                // A null or empty reply keeps -1 without copying the transport error, unlike
                // getPublicIdentity.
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

        // This local shadows the static strEmails field.
        String strEmails = "";
        AndroidCommunication communication = new AndroidCommunication(mContext);
        int iRetVal = -1;

        try {
            // Uses the endpoint this instance currently holds.
            communication.mStrUrl = servicePoint;

            int iIdentityPendingToLoad = 0;
            // Rebuilds publicIdentities from strReceiver and the .gpk cache before pairing. The
            // list then holds one entry per non-trailing receiver token, and its return value is
            // not checked.
            loadPublicIdentitiesFromFile(strReceiver);
            for (int i = 0; i < publicIdentities.size(); i++) {
                PublicIdentity identity = publicIdentities.get(i);
                // Empty tokens, such as the middle one in a;;b, stay in the list but are never
                // sent.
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

            // The server is asked only when at least one receiver has no cached key. When every
            // key is cached, the method returns 0 without a request.
            if (iIdentityPendingToLoad > 0) {
                String strData = "<parameters><strEmailAddressDatePair>".concat(strEmails).concat("</strEmailAddressDatePair></parameters>");

                // Unlike inviteUsers, this command only returns keys and sends no invitations.
                String strRetvalue = communication.executeCommand("KEYS", "GET_ENCRYPTION_KEYS", strData);

                // A null reply would throw here and reach the catch. An empty one copies the
                // transport error into error and keeps -1.
                if (strRetvalue.length()>0) {

                    Boolean bResult = getResult(strRetvalue);
                    if (bResult) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully got public identities");
                        // Success returns whatever parsePublicIdentity returns, which is the cache
                        // writer's 0 or -1.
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
            // The transport error replaces any exception message, and iRetVal stays -1.
            error = communication.getError();
        }
        return iRetVal;
    }

    /**
     * Invite user
     */
    public int inviteUsers() {

        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Inviting users");

        // Cleared first, so on the early -1 returns error holds only what this call set.
        error = "";
        AndroidCommunication communication = new AndroidCommunication(mContext);
        int iRetVal = -1;

        try {

            communication.mStrUrl = servicePoint;
            String emailreqsent = "";
            // Relies on publicIdentities from an earlier getPublicIdentity call. Only entries
            // still not loaded are invited.
            for (int i = 0; i < publicIdentities.size(); i++) {

                PublicIdentity identity = publicIdentities.get(i);
                if (!identity.getIsLoaded()) {
                    // Appends to the static strEmails, which the finally block resets.
                    strEmails = strEmails.concat(identity.getEmailId());
                    strEmails = strEmails.concat(",").concat("null").concat(";");
                    emailreqsent = emailreqsent.concat(identity.getEmailId()).concat(";");
                }
            }

            // With no unloaded identities nothing is sent, and the method returns 0.
            if (strEmails.length() > 0) {

                strEmails = strEmails.substring(0, strEmails.length() - 1);
                String strData = "<parameters><strEmailAddressDatePair>".concat(strEmails).concat("</strEmailAddressDatePair>");
                // docOwner is inserted as is, so a null owner becomes the text null.
                strData = strData.concat("<strInviteEmail>").concat(docOwner).concat("</strInviteEmail>");
                strData = strData.concat("</parameters>");
                String strRetvalue = communication.executeCommand("KEYS", "GET_NEW_ENCRYPTION_KEYS", strData);

                // A null or empty reply keeps -1 and takes the transport error.
                if (strRetvalue == null || strRetvalue.length() == 0) {
                    error = communication.getError();
                    return iRetVal;
                }

                // A false result leaves the server message in error through getResult.
                Boolean bResult = getResult(strRetvalue);
                if (!bResult) {
                    return iRetVal;
                }
                // A reply with key data is parsed into publicIdentities and the cache. The method
                // returns 0 whatever parsePublicIdentity returns.
                if (strRetvalue.contains("RSAKeyValue")) {
                    parsePublicIdentity(strRetvalue);
                } else if (strRetvalue.contains("invitationsnotallowed")) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Could not send invite");
                    // Removing the exact wrapper text leaves only the inner content of
                    // invitationsnotallowed, which is formatted into the localized error. Any
                    // other spelling of the wrapper leaves the tags inside the message.
                    strRetvalue = strRetvalue.replace("<gwp><result>true</result><message>ok</message><data><keys><invitationsnotallowed>", "");
                    strRetvalue = strRetvalue.replace("</invitationsnotallowed></keys></data></gwp>", "");
                    error = LocalizationFormatter.fnGetString(mContext, R.string.error_cannot_send_invite_corporate, strRetvalue);
                    return iRetVal;
                }
            }
            // Reached when no invites were needed, when keys were parsed, or when the reply held
            // neither marker.
            iRetVal = 0;

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            // On an exception the localized message replaces error and the result stays -1.
            error = e.getLocalizedMessage();
        } finally {
            // Runs on every path, including the early returns, so the next call starts with an
            // empty accumulator.
            strEmails = "";
        }

        return iRetVal;
    }

    /**
     * Get Result fo response xml
     */
    private Boolean getResult(String strValue) {

        // Starts false, so a reply without a gwp element returns false and leaves error unchanged.
        Boolean retValue = false;
        String strResult = "";
        Node node = null;
        try {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            String strExp = "//gwp";
            // //gwp finds the first gwp element anywhere in the reply.
            node = (Node) xpath.evaluate(strExp, new InputSource(new StringReader(strValue)), XPathConstants.NODE);

            if (node != null) {
                NodeList nodeList = node.getChildNodes();
                // Only direct children of gwp are read. If result or message is repeated, the last
                // one wins.
                for (int x = 0; x < nodeList.getLength(); x++) {

                    Node node1 = nodeList.item(x);
                    String strNodeName = node1.getNodeName();
                    String strNodeValue = node1.getTextContent();
                    if (strNodeName.equalsIgnoreCase("result")) {
                        // The comparison ignores case, so True and TRUE also count. Any other text
                        // is false.
                        retValue = strNodeValue.equalsIgnoreCase("true");
                    }
                    if (strNodeName.equalsIgnoreCase("message")) {
                        strResult = strNodeValue;
                    }
                }

                // The message is stored only for a failed result.
                // <result>false</result><message>Denied</message> sets error to Denied.
                if (!retValue) {
                    error = strResult;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
            // A null reply or one that is not XML lands here. It returns false with the parser or
            // exception message as error.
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
        // Linear search of publicIdentities that ignores case in the address. The first match
        // wins.
        for (int i = 0; i < publicIdentities.size(); i++) {
            PublicIdentity identity = publicIdentities.get(i);
            if (identity.getEmailId().equalsIgnoreCase(emailID)) {

                retValue = identity.getKey();
                break;
            }
        }
        // Empty when no entry matches.
        return retValue;
    }

    /**
     * Write Public Identities data to file.
     */
    private int WritePublicIdentitiesToFile() {

        // -1 only when the cache directory cannot be used or an outer exception occurs. Failures
        // on single files are logged and skipped, and 0 is still returned.
        int iRetVal = -1;
        FileWriter fw = null;

        try {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Writing public keys to cache");

            System.out.print("Writing public keys to cache" + "\r\n");
            File appDir = new File(appDataPath, "Telnobex");
            // The isDirectory check below decides whether the cache is usable, not mkdir's return
            // value.
            appDir.mkdir();

            File publicDir = new File(appDataPath + "/Telnobex", "Public");
            publicDir.mkdir();

            if (publicDir.isDirectory()) {

                for (int i = 0; i < publicIdentities.size(); i++) {
                    PublicIdentity identity = publicIdentities.get(i);
                    // Only identities whose key was loaded are written. nokey entries stay in
                    // memory only.
                    if (identity.getIsLoaded()) {
                        String strData = identity.getXML();
                        StringBuilder sbFilePath = new StringBuilder();
                        // The file name is the lower-cased address plus .gpk, the same form
                        // loadPublicIdentitiesFromFile looks up.
                        sbFilePath.append(identity.getEmailId().toLowerCase()).append(".gpk").toString();
                        sbFilePath.insert(0, publicDir.getAbsolutePath() + "/");
                        System.out.print("Path = " + sbFilePath.toString() + "\r\n");
                        File file = new File(sbFilePath.toString());
                        // An address containing path parts such as ../x resolves outside the cache
                        // directory and is skipped.
                        if (!isInDirectory(publicDir, file)) {
                            continue;
                        }
                        fw = null;

                        try {
                            // FileWriter replaces any existing file for that address.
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

        // Stays -1 when the reply cannot be parsed. Otherwise it becomes the cache writer's
        // result.
        int iRetVal = -1;

        try {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();
            String strExp = "//key";
            // Every key element anywhere in the reply becomes one candidate identity.
            NodeList nodeList = (NodeList) xpath.evaluate(strExp, new InputSource(new StringReader(strValue)), XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {

                Node node = nodeList.item(i);
                if (node != null) {
                    PublicIdentity identity = new PublicIdentity();

                    NodeList nodeList1 = node.getChildNodes();
                    String strStatus = "";
                    String strNodeName = "";
                    String strNodeValue = "";

                    // Marked loaded up front. Only a nokey status turns it back off below.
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
                        // modifieddate becomes the timestamp that getPublicIdentity later sends
                        // for cached keys.
                        if (strNodeName.equalsIgnoreCase("modifieddate")) {
                            identity.setTimeStamp(strNodeValue);
                        }
                        if (strNodeName.equalsIgnoreCase("email")) {
                            identity.setEmailId(strNodeValue);
                        }
                        // keydata is rebuilt as
                        // <RSAKeyValue><Modulus>…</Modulus><Exponent>…</Exponent></RSAKeyValue>.
                        // With no RSAKeyValue child the key is set to an empty string.
                        if (strNodeName.equalsIgnoreCase("keydata")) {
                            String strKeyData = "";
                            NodeList nodeList2 = node1.getChildNodes();
                            if (nodeList2 != null) {
                                for (int k = 0; k < nodeList2.getLength(); k++) {
                                    Node node2 = nodeList2.item(k);
                                    strNodeName = node2.getNodeName();
                                    if (strNodeName.equalsIgnoreCase("RSAKeyValue")) {
                                        // The modulus and exponent are taken by position, as the
                                        // first and second children, not by element name.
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

                        // Any type other than email, including an empty one, marks the identity as
                        // a domain key.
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

                    // Looks for an existing entry with the same address, ignoring case. It is
                    // removed unless the status is nochange, so a nochange reply keeps the cached
                    // entry and adds nothing.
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


                    // new and changed add the parsed identity. Any status outside new, changed,
                    // nokey and nochange removes the old entry and adds nothing, leaving no entry
                    // for that address.
                    if (strStatus.equalsIgnoreCase("new")) {
                        publicIdentities.add(identity);
                    }

                    if (strStatus.equalsIgnoreCase("changed")) {
                        publicIdentities.add(identity);
                    }

                    // A nokey entry stays in the list as not loaded, so inviteUsers can pick it
                    // up. It is never written to a file.
                    if (strStatus.equalsIgnoreCase("nokey")) {
                        identity.setIsLoaded(false);
                        publicIdentities.add(identity);
                    }
                }
            }

            // The cache is rewritten after every parse, so this method returns the writer's
            // result.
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

        // On a read failure the error field is set, and the result is still built from chArray.
        char[] chArray = null;

        File file2 = new File(strFileName);
        try {

            BufferedReader br = new BufferedReader(new FileReader(file2));
            // The buffer is sized by the file length in bytes and filled one char at a time.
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

        // Returns -1 only when something throws. Missing cache files are not errors.
        int iRetVal = 0;

        try {
            // Empties the shared list in place before rebuilding it from the receiver string.
            publicIdentities.removeAll(publicIdentities);
            // split drops trailing empty tokens, so a;b; yields two receivers, while a;;b yields
            // three with an empty middle one.
            String[] as = strReceiver.split(";");
            for (int i = 0; i < as.length; i++) {
                // All whitespace is removed, so a token with leading or trailing spaces matches
                // the same cache file as the bare address.
                String strEmail = as[i].replaceAll("\\s", "");
                String strPath = "";
                StringBuilder sbFilePath = new StringBuilder();
                sbFilePath.append(strEmail.toLowerCase()).append(".gpk").toString();
                strPath = sbFilePath.toString();
                strPath = appDataPath + "/Telnobex/Public/" + strPath;
                File file = new File(strPath);

                // The file must exist and pass the directory check. Otherwise the receiver is
                // added as an unloaded placeholder carrying only its address.
                if (file.exists() && isInDirectory(new File(appDataPath + "/Telnobex/Public"), file)) {
                    PublicIdentity identity = new PublicIdentity();
                    identity.setIsLoaded(true);
                    // The address of a loaded identity comes from the cached XML itself, not from
                    // strReceiver.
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
        // Canonical paths resolve .. segments and symbolic links before the comparison.
        // Public/../x.gpk, for example, has the parent Telnobex and fails.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    /**
     * Use to decrypt the sensitive data
     */

    public byte[] AESDecryptForSensi(byte[] buffer, String password) {
        // Stays null when decryption fails, and callers treat null as a failed password.
        byte[] plain = null;
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": In AESDecrypt for sensitive password");
        try {

            Symm symm = new Symm();

            // Both hashes are the same Symm.sha512 value, so the 16-character IV string is a
            // prefix of the 32-character key string.
            String hashPassKey = symm.sha512(password);
            String hashIVKey = symm.sha512(password);
            hashPassKey = hashPassKey.substring(0, 32);
            hashIVKey = hashIVKey.substring(0, 16);
            // getBytes uses the platform default charset.
            byte[] key = hashPassKey.getBytes();

            byte[] iv = hashIVKey.getBytes();


            // The key spec is given the full transformation name as its algorithm label.
            SecretKey secretKey = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // A padding error or a wrong key size throws here. The catch logs it, sets error and
            // returns null.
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

        // Stays -1 unless the account reply is accepted and parseIdentity succeeds.
        int iRetVal = -1;
        Symm symm = new Symm();
        try {
            // Loads the saved identities first, so parseIdentity merges the server reply into the
            // existing list rather than an empty one.
            loadIdentitiesFromFile();
            AndroidCommunication communication = new AndroidCommunication(mContext);
            // The saved password is encrypted with Symm.AESEncrypt, Base64-encoded and stripped of
            // line breaks before it is placed in the request.
            String strPassword = SharedPrefManager.getPassword();


            String strData = "<parameters><userid>" + strReceiver + "</userid><password>" + Base64.encodeToString(symm.AESEncrypt(strPassword.getBytes(Charset.forName("UTF-8")), "REPLACE_WITH_KEY"), Base64.DEFAULT).replace("\n", "") + "</password></parameters>";

            communication.mStrUrl = servicePoint;

            // Uses the instance endpoint as it stands.
            String strRetvalue = communication.executeCommand("CONFIG", "GET_ACCOUNT_DETAILS", strData);

            if (strRetvalue.length() > 0) {

                Boolean bFound = false;

                // getResult leaves the server message in error when the result is not true.
                bFound = getResult(strRetvalue);


                if (!bFound) {
                    return iRetVal;
                }

                // The password is read from SharedPrefManager again. parseIdentity copies it into
                // each identity's rawPass when the reply's login element has a password.
                if (!parseIdentity(strRetvalue, strReceiver, SharedPrefManager.getPassword())) {
                    return iRetVal;
                } else {

                    iRetVal = 0;
                }
            } else {

                // An empty reply keeps -1 and reports the transport error.
                error = communication.getError();
            }

        } catch (Exception e) {

            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            // A null reply throws on the length check and ends here with -1.
            error = e.getMessage();
            iRetVal = -1;

        }

        return iRetVal;
    }

    /**
     * Returns the decrypted payload of an authenticated reply, or null with error set.
     */
    public String getActualResponseFromService(String sResult)
    {
        // Cleared first. loadSecuredIdentities and authenticateIDIndividually read error
        // afterwards to decide what happened.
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

            // The reply is parsed once into a document, so every later query reuses it.
            doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

            String sXpathExpression = "//result";
            // A reply without a result or message element throws here, and the method returns null
            // with the exception message as error.
            String sWebServiceResult = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

            sXpathExpression = "//message";

            String sWebServiceErrorMessage = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());


            // Only a result of true, after trimming and lower-casing, is decoded.
            if (Boolean.parseBoolean(sWebServiceResult.toLowerCase().trim()))
            {
                String serverResult = null, key = null, response = null;
                sXpathExpression = "//name";
                // name, token and response are each the first matching element anywhere in the
                // reply.
                serverResult = ((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent();

                sXpathExpression = "//token";
                key = ((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent();

                sXpathExpression = "//response";
                response = ((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent();

                // Two layers: the Base64 token is decrypted with the name text as key, and the
                // resulting text is then the key for the Base64 response.
                byte[] keyAesResult = Symm.AESDecrypt(Base64.decode(key, Base64.DEFAULT), serverResult);
                String AESKeyresult = new String(keyAesResult);
                byte [] aesResult = Symm.AESDecrypt(Base64.decode(response, Base64.DEFAULT), AESKeyresult);
                // The decrypted bytes are turned into text with the platform default charset.
                result = new String(aesResult);
            }
            else
            {
                // A false result returns null with the server message in error.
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

    /**
     * Decodes a reply to the password-free details call. Failures return null with error set.
     */
    public String getActualResponseFromDoNotAuthenticateService(String sResult)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Getting actual response for service for DoNotAuthenticateUser");
        // Cleared first, because both callers test error right after this call.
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
                // Only the response element under data and an inner gwp is decrypted. The key is a
                // fixed string, not a value sent in the reply.
                sXpathExpression = "//data//gwp//response";
                serverResult = ((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent();

                // The decrypted bytes become text with the platform default charset.
                byte[] keyAesResult = Symm.AESDecrypt(Base64.decode(serverResult, Base64.DEFAULT), "KEY_PLACEHOLDER_");
                result = new String(keyAesResult);
            }
            else
            {
                // The message set here is what loadSecuredIdentities and
                // authenticateIDIndividually search for their retry markers.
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

    /**
     * Sends a log bundle and returns a text result: the reply message, the transport error or the
     * exception message.
     */
    public String fnCallWebServiceToSendLogs(String sClientMessage, String sLogDetails, String sSenderEmailId)
    {
        error = "";
        try
        {
            Document doc;
            String xmlResult = "";
            String sResult = "";

            // All three values are escaped as XML text, and a null value becomes the text null
            // inside its element.
            sResult = "<parameters><logdata>" + xmlText(sLogDetails) + "</logdata><sendersemail>" + xmlText(sSenderEmailId) +"</sendersemail><additionalinfo>" + xmlText(sClientMessage) + "</additionalinfo></parameters>";

            AndroidCommunication gcomm = new AndroidCommunication(mContext);
            gcomm.mStrUrl = servicePoint;
            // Uses the instance endpoint.
            xmlResult = gcomm.executeCommand("ios_CLIENT", "SEND_LOGS", sResult);

            // The reply's message is returned whatever its result flag. An empty reply returns the
            // transport error.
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

        // Reached only on an exception, and returns its message.
        return error;

    }

    /**
     * Returns 0 on success or -1 with error set.
     */
    public int fnCallWebServiceOnGMS(String sParameter, int sWebServiceTimeOut, String sCommandName, String sService)
    {
        error = "";
        int hResult = -1;
        Document doc;
        String xmlResult;
        try
        {
            AndroidCommunication gcomm = new AndroidCommunication(mContext);
            // This call goes to the GMS endpoint, with its own SOAP action and the caller's
            // timeout.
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

                // The result and message are read under a gms element, not the gwp element used
                // elsewhere.
                String sXpathExpression = "//gms/result";
                xmlResult = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());

                sXpathExpression = "//gms/message";
                String sMessage = (String)(((Node)xpath.evaluate(sXpathExpression, doc, XPathConstants.NODE)).getTextContent());


                // Only the word false, in any case, fails. Any other text, such as true or an
                // empty result, counts as success.
                if (xmlResult.compareToIgnoreCase("false") == 0)
                {
                    if (sMessage != null && sMessage.length() > 0)
                    {
                        error = sMessage;
                    }
                    else
                    {
                        // A fixed fallback message is used when the server gave none.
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
        // Stays -1 unless an accepted reply parses. The cached path also returns -1 when parsing
        // fails.
        int intFinalValue = -1;
        String sResult = "";
        Symm Symm = new Symm();
        AndroidCommunication gcomm = null;
        try
        {
            // Loads the saved identities only when none are in memory, so the later parse merges
            // into them.
            if (identities.size() == 0){

                loadIdentitiesFromFile();
            }

            sResult = "";
            // The cache key is the user id followed by the saved password, so alice with pw1 gives
            // alicepw1. A password change therefore misses the cache.
            if(tempSecuredIdentitiesResult.get(sUserID+SharedPrefManager.getPassword()) == null) {
                // The password is encrypted now, but it is sent only if the first call asks for
                // authentication.
                byte[] encryptedPwdBytes = Symm.AESEncrypt(SharedPrefManager.getPassword().getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");

                String sTransmitPassword = Base64.encodeToString(encryptedPwdBytes, Base64.DEFAULT);

                //Call DoNotAuthenticate and get details and if it fails authenticate user and get details.
                sResult = "<parameters><userid>" + sUserID + "</userid></parameters>";

                gcomm = new AndroidCommunication(mContext);
                gcomm.mStrUrl = servicePoint;
                // The first attempt sends only the user id. No password is sent unless the reply's
                // error carries one of the retry markers.
                sResult = gcomm.executeCommand("ios_CLIENT", "DO_NOT_AUTHENTICATE_AND_GET_DETAILS", sResult);
                LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Call for Do not authenticate the user is successful");

                if (sResult.length() > 0) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Successfully loaded identities from DoNotAuthenticate");
                    // This sets error, and the branch below reads error rather than the returned
                    // value.
                    String actualResponseFromDoNotAuthenticate = getActualResponseFromDoNotAuthenticateService(sResult);
                    // Either marker in the message triggers the password call. Any other message
                    // is treated as final.
                    if(error.contains("NEED_AUTHENTICATION") || error.contains("Command not recognised.")){

                        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": DoNotAuthenticate was unsuccessful. So, Authenticate user and get details");
                        sResult = "<parameters><userid>" + sUserID + "</userid><password>" + sTransmitPassword + "</password></parameters>";

                        // A second client object carries the password request to the same instance
                        // endpoint.
                        gcomm = new AndroidCommunication(mContext);
                        gcomm.mStrUrl = servicePoint;
                        sResult = gcomm.executeCommand("ios_CLIENT", "AUTHENTICATE_AND_GET_DETAILS_WITH_CLOUD_SETTINGS", sResult);
                        if(sResult.length() > 0){
                            // On failure getActualResponseFromService returns null with error set.
                            // The length check below then throws, and the catch returns -1.
                            sResult = getActualResponseFromService(sResult);
                        }

                    }
                    // DoNotAuthenticate did not ask for authentication.
                    else {
                        if (error.length() > 0) {
                            // A different error message becomes sResult. The non-empty error below
                            // then keeps the result at -1, and nothing is cached.
                            sResult = error;
                        } else {
                            sResult = actualResponseFromDoNotAuthenticate;
                        }
                    }
                }
            }
            else{
                // A cache hit skips the network and parses the stored text again.
                sResult = tempSecuredIdentitiesResult.get(sUserID+SharedPrefManager.getPassword());
            }

            // Only replies that leave error empty are cached, so failures are retried on the next
            // call.
            if(sResult.length() > 0) {
                if (error.length() <= 0) {
                    // The reply is cached before parsing, so a reply that later fails to parse
                    // stays cached for this instance.
                    tempSecuredIdentitiesResult.put(sUserID+SharedPrefManager.getPassword(), sResult);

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
            return -1;
        }

        // Reached only when the first call returned an empty string. gcomm is non-null then,
        // because that call created it.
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

    /**
     * Like loadSecuredIdentities but without the reply cache, and it returns an auth mode instead
     * of 0.
     */
    public int authenticateIDIndividually(String sUserID)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Loading secured identities");
        error = "";
        // -2 means nothing valid was parsed, and a valid parse returns the auth mode. An exception
        // returns 0, the same value a valid parse with auth mode 0 gives.
        int intFinalValue = -2;
        String sResult = "";
        Symm Symm = new Symm();
        AndroidCommunication gcomm = null;
        try
        {
            if(identities.size() == 0){
                // Loads the saved identities only when none are in memory.
                loadIdentitiesFromFile();
            }
            byte[] encryptedPwdBytes = Symm.AESEncrypt(SharedPrefManager.getPassword().getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");

            String sTransmitPassword = Base64.encodeToString(encryptedPwdBytes, Base64.DEFAULT);

            //Call DoNotAuthenticate and get details and if it fails authenticate user and get details.
            sResult = "<parameters><userid>" + sUserID + "</userid></parameters>";

            gcomm = new AndroidCommunication(mContext);
            // Resolves the endpoint for this user and stores it in the instance servicePoint
            // before the request is built.
            servicePoint = getServicePoint(sUserID);

            GXKFileHandler fileHandler = new GXKFileHandler(mContext);
            fileHandler.setServicePoint(servicePoint);

            // The request URL is read back from the file handler after it is set.
            gcomm.mStrUrl = fileHandler.getServicePoint();

            sResult = gcomm.executeCommand("ios_CLIENT", "DO_NOT_AUTHENTICATE_AND_GET_DETAILS", sResult);

            LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Call for Do not authenticate the user is successful");

            if (sResult.length() > 0) {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Successfully loaded identities from DoNotAuthenticate");
                String actualResponseFromDoNotAuthenticate = getActualResponseFromDoNotAuthenticateService(sResult);
                // The same retry markers as in loadSecuredIdentities decide whether the password
                // call is made.
                if(error.contains("NEED_AUTHENTICATION") || error.contains("Command not recognised.") || error.contains("Command not recognised.")){

                    LoggerTelnobex.fnLogProgress(DEBUG_STRING +": DoNotAuthenticate was unsuccessful. So, Authenticate user and get details");
                    sResult = "<parameters><userid>" + sUserID + "</userid><password>" + sTransmitPassword + "</password></parameters>";

                    gcomm = new AndroidCommunication(mContext);
                    // The endpoint is looked up again, and getServicePoint reuses the cached reply
                    // for this user.
                    gcomm.mStrUrl = getServicePoint(sUserID);
                    sResult = gcomm.executeCommand("ios_CLIENT", "AUTHENTICATE_AND_GET_DETAILS_WITH_CLOUD_SETTINGS", sResult);
                    if(sResult.length() > 0){
                        String actualResponseFromService = getActualResponseFromService(sResult);
                        // Unlike loadSecuredIdentities, a null or empty decoded reply falls back
                        // to the error text or an empty string instead of throwing.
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

                    // Parsed identities are merged into the list and saved even if the result is
                    // later discarded.
                    Boolean isValid = parseIdentity(sResult, sUserID, SharedPrefManager.getPassword());

                    // The auth mode of the last active identity is returned.
                    int authMode = 0;
                    // With active identities whose auth modes are 1 and then 3, the loop ends on
                    // 3. An empty filtered list leaves 0.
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
            // Reached only when the first call returned an empty string.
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

       // A new list on each call, so removing from it does not change the static identities.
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
        // Returns the reply's data text, an empty string for an empty reply, or the raw reply when
        // parsing throws.
        error = "";

        String sResult = "";
        try
        {
            AndroidCommunication gcomm = new AndroidCommunication(mContext);
            gcomm.mStrUrl = servicePoint;
            // The request has no parameters. The templates come back as the text of the data
            // element.
            sResult = gcomm.executeCommand("ios_CLIENT", "GET_STANDARD_EMAIL_TEMPLATES", "<parameters></parameters>");

            if (sResult.length() > 0)
            {
                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();
                StringReader sr = new StringReader(sResult);
                InputSource reponseDoc = new InputSource(sr);

                Document doc = (Document)xpath.evaluate("/", reponseDoc, XPathConstants.NODE);

                String sXpathExpression = "//data";
                // getTextContent joins all nested text under data and drops the tags.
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

    /**
     * Returns a six-slot array. The server message goes into slot 5 on failure.
     */
    public String[] fnGetAwsSettingsOfIdentity(String sIdentityID, String sToken)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING +": Getting AWS settings for identity- " + sIdentityID);
        // Slots are 0 bucket, 1 awslid, 2 awsp, 3 region, 4 always empty and 5 the server message.
        // All stay null when the reply is empty or an exception comes first.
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
            // The password and the token are encrypted separately and Base64-encoded with line
            // breaks kept.
            byte[] encryptedPwdBytes = Symm.AESEncrypt(SharedPrefManager.getPassword().getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");

            String gPasswordTransmit = Base64.encodeToString(encryptedPwdBytes, Base64.DEFAULT);

            // Carriage returns are removed from the token before it is encrypted.
            byte[] encryptedEmailBytes = Symm.AESEncrypt(sToken.replace("\r", "").getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");

            String eToken = Base64.encodeToString(encryptedEmailBytes, Base64.DEFAULT);
            // The sequence of a comma followed by a carriage return is removed from the identity
            // id.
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


                // Any non-empty message means failure, so a successful reply must carry an empty
                // message.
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
                    // The reply is decoded by getActualResponseFromService. A null from it makes
                    // the StringReader constructor throw, and every slot stays null.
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
        // Returns the data text, an empty string for an empty reply, or the raw reply if parsing
        // throws.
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
            // Asks for the server time with empty parameters. The data element's text is returned
            // as sent.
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

    /**
     * The servicePoint parameter shadows the instance field. con is used both for the transport
     * and for the resource strings.
     */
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

            // The header XML and the email token are each encrypted and Base64-encoded into the g
            // and e elements.
            byte[] encryptedGxkh = Symm.AESEncrypt(sgxkhXML.getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");
            byte[] encryptedEmail = Symm.AESEncrypt(eToken.getBytes(Charset.forName("UTF-8")), "KEY_PLACEHOLDER_");
            sResult = "<parameters><g>" + Base64.encodeToString(encryptedGxkh, Base64.DEFAULT)+"</g>";
            sResult += "<e>" + Base64.encodeToString(encryptedEmail, Base64.DEFAULT)+"</e>";
            sResult += "</parameters>";

            AndroidCommunication gcomm = new AndroidCommunication(con);
            gcomm.mStrUrl = servicePoint;
            // An empty reply is returned as the empty string.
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
                    // data must be an integer. Text such as abc throws, and the catch returns an
                    // empty string.
                    int revokeStatus = Integer.parseInt(data);
                    // Only values 2 and 4 mean revoked. Data 4 returns the localized revoke
                    // message, while 1 or 3 return an empty string.
                    if (revokeStatus == RevokeStatus.FILE_EXISTS_IN_GWA_AND_IS_REVOKED.getValue() || revokeStatus == RevokeStatus.FILE_EXISTS_IN_GEOFENCE_AND_IS_REVOKED.getValue()) {
                        sResult = con.getString(R.string.error_revoke_mail);

                        // The same message is also kept in the static strError for callers that
                        // read it later.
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

    /**
     * Integer codes carried in REVOKE_GET_STATUS replies. fnGetRevocable compares the reply with
     * getValue().
     */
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

    public String fnRegisterUser(String in_strEmailID, Context context)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Registering new user");

        String strRegisterResult = "";
        error = "";

        Symm symCrypto = new Symm();
        try {
            // Builds a language tag from the default locale, so en and GB give en-GB. An empty
            // country gives en-.
            String lang = java.util.Locale.getDefault().getLanguage()+ "-" + java.util.Locale.getDefault().getCountry();
            // The address and language are escaped before the whole XML is encrypted.
            String strRegisterXML = "<gwp><parameters><identity_email>"+ TextUtils.htmlEncode(in_strEmailID) +"</identity_email><language>" + TextUtils.htmlEncode(lang) +"</language></parameters></gwp>";
            byte[] encXMLBytes = symCrypto.AESEncrypt(strRegisterXML.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            strRegisterXML = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);
            // Only the Base64 ciphertext is sent, wrapped in a parameters element.
            strRegisterXML = "<parameters>" + strRegisterXML + "</parameters>";

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            androidCommunication.mStrUrl = servicePoint;
            String strCmdResponse = androidCommunication.executeCommand("CLIENT", "REGISTER_ME", strRegisterXML);

            if (strCmdResponse.length() > 0) {
                XPath xPath = XPathFactory.newInstance().newXPath();

                InputSource inXMLSource1 = new InputSource(new StringReader(strCmdResponse));
                Node resultsRoot = (Node) xPath.evaluate("/", inXMLSource1, XPathConstants.NODE);

                Node resultNode = (Node) xPath.evaluate("//data", resultsRoot, XPathConstants.NODE);

                // data 0 means registered and returns the localized success string from the
                // caller's context. Any other data returns the server message.
                if (resultNode.getTextContent().equals("0")) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully registered new user");

                    strRegisterResult = context.getString(R.string.success);
                } else {
                    Node errorMsgNode = (Node) xPath.evaluate("//message", resultsRoot, XPathConstants.NODE);

                    strRegisterResult = errorMsgNode.getTextContent();
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error- " + strRegisterResult);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

            error = e.getMessage();
            // An exception returns an empty string, which an empty reply also returns. error tells
            // the two apart.
            strRegisterResult = "";
        }
        return strRegisterResult;
    }

    /**
     * Uploads a file in compressed chunks, or keeps a local copy when the server refuses a chunk.
     */
    public String fnUploadGXKToLocalStorage(String strGssFilePath, String strIdentityEmail, Context activity, String TrackingCode, boolean fnSignature)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Uploading GSS file to local storage");

        // Returns success when every chunk was accepted, the server's data text for the first
        // refused chunk, or an empty string.
        Symm symCrypto = new Symm();
        String strResponseFile = "";
        try {
            File in_fileToUpload = new File(strGssFilePath);

            long lngFileSize = in_fileToUpload.length();
            long lngFileSizeProcessed = 0;

            boolean bIsError = false;
            String fileName = in_fileToUpload.getName();

            FileInputStream fis = null;
            fis = new FileInputStream(in_fileToUpload);
            // 512 KiB chunks: a 1,300,000-byte file goes up as 524288, 524288 and 251424 bytes.
            byte[] buffer = new byte[512 * 1024];

            int cnt = 0;

            // An empty file reads -1 at once, so nothing is sent and the method returns an empty
            // string without the local copy.
            while ((cnt = fis.read(buffer, 0, buffer.length)) > 0)
            {
                lngFileSizeProcessed += cnt;

                ByteArrayOutputStream bosCompress = new ByteArrayOutputStream();
                // Each chunk is gzip-compressed on its own and Base64-encoded with line breaks.
                GZIPOutputStream gos = new GZIPOutputStream(bosCompress);
                gos.write(buffer, 0, cnt);

                gos.close();

                String strMessage = Base64.encodeToString(bosCompress.toByteArray(), Base64.DEFAULT);

                String strXMLParam = "<parameters>";
                // The target path /identity/filename is encrypted. Only the file's name is used,
                // not its directory.
                strXMLParam += "<fn>" + Base64.encodeToString(symCrypto.AESEncrypt(("/" + strIdentityEmail + "/" + fileName).getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER"), Base64.DEFAULT) + "</fn>";
                // ds holds this chunk's byte count before compression, encrypted.
                strXMLParam += "<ds>" + Base64.encodeToString(symCrypto.AESEncrypt((cnt + "").getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER"), Base64.DEFAULT) + "</ds>";
                strXMLParam += "<d>" + strMessage + "</d>";

                // The running total decides the last packet, so a short read in the middle of the
                // file does not end the upload early.
                if (lngFileSizeProcessed == lngFileSize)
                {
                    strXMLParam += "<lp>True</lp>";
                }
                else
                {
                    strXMLParam += "<lp>False</lp>";
                }

                // The signature flag is sent as an encrypted 1 or 0.
                strXMLParam += "<m>" + Base64.encodeToString(symCrypto.AESEncrypt(((fnSignature ? 1 : 0) + "").getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER"), Base64.DEFAULT) + "</m>";
                // The tracking code is only escaped, not encrypted.
                strXMLParam += "<ref>" + TextUtils.htmlEncode(TrackingCode) + "</ref>";
                strXMLParam += "</parameters>";
                String returnString = "";

                AndroidCommunication androidCommunication = new AndroidCommunication(mContext);

                // Resolves and applies the endpoints for this identity before each chunk. After
                // the first call the cached reply is reused.
                fnLoadEndPoints(strIdentityEmail);
                androidCommunication.mStrUrl = servicePoint;
                returnString = androidCommunication.executeCommand("GSS", "UPLOAD_GSS_FILE", strXMLParam);

                // A null reply is treated like an empty one.
                if (returnString == null) returnString = "";

                if (returnString.length() > 0) {
                    // Only a non-empty reply is parsed.
                    strResponseFile = fnGetResultGorUploadGSSFilesLocally(returnString);
                }
                if (strResponseFile == null) strResponseFile = "";
                if (strResponseFile.equals("success")) {
                    bIsError = false;
                } else {
                    bIsError = true;
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error in uploading GSS file to local storage. So we save it in our app");
                    // The first refused chunk stops the upload, and later chunks are not sent.
                    break;
                }

            }
            if (bIsError) {
                try {
                    File dir = activity.getDir("Appliance", Context.MODE_PRIVATE);
                    File out_dir = new File(dir, strIdentityEmail);
                    out_dir.mkdir();

                    try {
                        InputStream in = null;
                        OutputStream out = null;
                        File out_file = new File(out_dir, in_fileToUpload.getName());
                        // Copying is skipped when the source already is that target file.
                        if (!in_fileToUpload.getAbsolutePath().equals(out_file.getAbsolutePath())) {
                            in = new FileInputStream(in_fileToUpload);
                            out = new FileOutputStream(out_file);
                            byte[] buffer1 = new byte[1024];
                            int read;
                            while ((read = in.read(buffer1)) > 0) {
                                out.write(buffer1, 0, read);
                            }
                            in.close();
                            in = null;

                            out.close();
                            out = null;
                            System.out.println("File is copied successful!");
                            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error while uploading file, file saved in local storage");
                            // The static strPendFilePath records the copy's absolute path.
                            strPendFilePath = out_file.getAbsolutePath();
                            if (in_fileToUpload.getAbsolutePath().equals(strPendFilePath)) {
                                // dont delete
                            } else {
                                if (in_fileToUpload.exists()) {
                                    // The original is deleted only after the copy completed.
                                    in_fileToUpload.delete();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                    }
                    // Gss_Ref.txt beside the copy holds the tracking code. It is created or
                    // overwritten even when copying failed.
                    File gss_Ref = new File(out_dir, "Gss_Ref.txt");
                    gss_Ref.createNewFile();
                    FileWriter fw = new FileWriter(gss_Ref.getPath());
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(TrackingCode);
                    bw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

            strResponseFile = "";
        }
        return strResponseFile;
    }


    /**
     * Maps an upload reply to success, the server's data text, or null.
     */
    public String fnGetResultGorUploadGSSFilesLocally(String in_strCmdResponse) {
        error = "";

        try {
            XPath xPath = XPathFactory.newInstance().newXPath();

            InputSource inXMLSource = new InputSource(new StringReader(in_strCmdResponse));
            Node resultsRoot = (Node) xPath.evaluate("/", inXMLSource, XPathConstants.NODE);

            Node resultNode = (Node) xPath.evaluate("//result", resultsRoot, XPathConstants.NODE);

            Node resultData = (Node) xPath.evaluate("//data", resultsRoot, XPathConstants.NODE);

            String strResult = resultNode.getTextContent();
            String strData = resultData.getTextContent();

            // contentEquals is case-sensitive, so only lower-case true counts. True returns the
            // data text instead.
            if (strResult.contentEquals("true")) {
                return "success";
            } else {
                return strData;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
        }

        // null when the reply cannot be parsed or lacks a result or data element.
        return null;
    }

    /**
     * Signs a file with the RSA private key given as XML and returns a Base64 signature, or an
     * empty string on failure.
     */
    public String fnSign(String in_strPrivateKeyXML, String in_strFilePath)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":  In fnSign.");
        try {

            XPath xPath = XPathFactory.newInstance().newXPath();

            InputSource inXMLSource = new InputSource(new StringReader(in_strPrivateKeyXML));
            // Two sources are needed because each StringReader can be consumed by only one
            // evaluation.
            InputSource inXMLSource1 = new InputSource(new StringReader(in_strPrivateKeyXML));

            Node n_node = (Node) xPath.evaluate("//Modulus", inXMLSource, XPathConstants.NODE);
            Node d_node = (Node) xPath.evaluate("//D", inXMLSource1, XPathConstants.NODE);

            // Only the private exponent D and the modulus are used. Any other RSA parts in the XML
            // are not read.
            String expString = d_node.getTextContent();
            final byte[] exponentBytes = Base64.decode(expString.trim(), Base64.DEFAULT);

            String modString = n_node.getTextContent();
            final byte[] modulus = Base64.decode(modString.trim(), Base64.DEFAULT);

            // Signum 1 reads the Base64 bytes as an unsigned big-endian number, so a leading byte
            // of 0x80 or more does not make the value negative.
            BigInteger modules = new BigInteger(1, modulus);
            BigInteger Exponent = new BigInteger(1, exponentBytes);

            RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modules, Exponent);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            PrivateKey privvateKey = kf.generatePrivate(rsaPrivateKeySpec);

            File in_uploadFile = new File(in_strFilePath);

            // SHA1withRSA over the bytes of the whole file.
            Signature RsaSig = Signature.getInstance("SHA1withRSA");
            RsaSig.initSign(privvateKey);

            byte[] bytesOfMessage = readContentIntoByteArray(in_uploadFile);
            RsaSig.update(bytesOfMessage);
            byte[] sig_bytes = RsaSig.sign();

            // Base64.DEFAULT wraps the text every 76 characters and ends it with a line break.
            String signatureKey = Base64.encodeToString(sig_bytes, Base64.DEFAULT);

            return signatureKey;
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
            // Any failure, such as a missing D element, returns an empty string.
            return "";
        }
    }

    /**
     * Checks a Base64 SHA1withRSA signature of a file against a public key given as XML.
     */
    public boolean fnVerifySign(String in_strFilePath, String in_strSignKey, String in_strPublicKeyXML)
    {
        // Logs the public key and the signature text.
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ":  In fnVerify. Public key is- " + in_strPublicKeyXML + ". Signature is- " + in_strSignKey);
        try {

            XPath xPath = XPathFactory.newInstance().newXPath();

            InputSource inXMLSource = new InputSource(new StringReader(in_strPublicKeyXML));
            InputSource inXMLSource1 = new InputSource(new StringReader(in_strPublicKeyXML));

            Node n_node = (Node) xPath.evaluate("//Modulus", inXMLSource, XPathConstants.NODE);
            // The public exponent is read from the Exponent element.
            Node d_node = (Node) xPath.evaluate("//Exponent", inXMLSource1, XPathConstants.NODE);

            String modString = n_node.getTextContent();
            final byte[] modBytes = Base64.decode(modString.trim(), Base64.DEFAULT);

            String expString = d_node.getTextContent();
            final byte[] exponentBytes = Base64.decode(expString.trim(), Base64.DEFAULT);

            BigInteger modules = new BigInteger(1, modBytes);
            BigInteger Exponent = new BigInteger(1, exponentBytes);

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modules, Exponent);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pubvateKey = kf.generatePublic(rsaPublicKeySpec);

            File in_uploadFile = new File(in_strFilePath);

            Signature RsaSig = Signature.getInstance("SHA1withRSA");
            RsaSig.initVerify(pubvateKey);

            byte[] bytesOfMessage = readContentIntoByteArray(in_uploadFile);
            RsaSig.update(bytesOfMessage);

            // DEFAULT decoding accepts the line breaks that fnSign's encoding adds.
            byte[] sig_bytes_out = Base64.decode(in_strSignKey, Base64.DEFAULT);

            return RsaSig.verify(sig_bytes_out);
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
            // Any failure, including a malformed key, returns false, the same value as a signature
            // that does not match.
            return false;
        }
    }

    private static byte[] readContentIntoByteArray(File file)
    {
        // Sized from the file length before the file is opened, so the array length is fixed even
        // if reading fails.
        byte[] bufResp = new byte[(int)file.length()];

        try {
            FileInputStream fileInputStream = null;
            fileInputStream = new FileInputStream(file);
            // A single read call fills the buffer.
            fileInputStream.read(bufResp);
            fileInputStream.close();
            for (int i = 0; i < bufResp.length; i++) {
                // Writes every byte to standard output as a character.
                System.out.print((char)bufResp[i]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // On an exception the buffer is still returned, zero-filled where nothing was read.
        return bufResp;
    }

    /**
     * Returns nothing. The server reply is not examined, and only an exception sets error.
     */
    public void fnSendTwoFactorInfo(String in_strServiceProvider, String in_strLoginID, String in_strSecretCode, String in_strDeviceID, String in_strDeviceName)
    {
        Symm symCrypto = new Symm();
        try {
            // Each value is escaped before the XML is encrypted.
            String strPairDeviceRequestXML = "<parameters><service>" + TextUtils.htmlEncode(in_strServiceProvider) + "</service>";
            strPairDeviceRequestXML += "<lid>" + TextUtils.htmlEncode(in_strLoginID) + "</lid>";
            strPairDeviceRequestXML += "<secret>" + TextUtils.htmlEncode(in_strSecretCode) + "</secret>";
            strPairDeviceRequestXML += "<devicename>" + TextUtils.htmlEncode(in_strDeviceName) + "</devicename>";
            strPairDeviceRequestXML += "<deviceid>" + TextUtils.htmlEncode(in_strDeviceID) + "</deviceid></parameters>";

            byte[] encXMLBytes = symCrypto.AESEncrypt(strPairDeviceRequestXML.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            // The Base64 ciphertext is sent bare, without a parameters wrapper.
            strPairDeviceRequestXML = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);

            // The endpoint is resolved for the login id through getServicePoint, which also
            // updates the instance servicePoint.
            androidCommunication.mStrUrl = getServicePoint(in_strLoginID);

            String strCmdResponse = androidCommunication.executeCommand("CLIENT", "PAIR_DEVICE", strPairDeviceRequestXML);

            if (strCmdResponse.length() > 0) {
                strCmdResponse.toLowerCase();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getMessage();
        }
    }


    public int isDevicePaired(String in_strLoginID, String in_strDeviceID)
    {
        Symm symCrypto = new Symm();
        String strResultXML = "";
        // Stays 0 on an empty reply, a failure result, non-numeric data or an exception. Otherwise
        // it is the integer from data.
        int response = 0;
        try {
            String strIsDevicePaired = "<parameters><lid>" + TextUtils.htmlEncode(in_strLoginID) + "</lid>";
            strIsDevicePaired += "<deviceid>" + TextUtils.htmlEncode(in_strDeviceID) + "</deviceid></parameters>";

            byte[] encXMLBytes = symCrypto.AESEncrypt(strIsDevicePaired.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            strIsDevicePaired = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            androidCommunication.mStrUrl = getServicePoint(in_strLoginID);
            // The encrypted request is sent bare, and the reply is plain XML.
            String strCmdResponse = androidCommunication.executeCommand("ios_CLIENT", "IS_PAIRED", strIsDevicePaired);

            if (strCmdResponse.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();

                InputSource inXMLSource = new InputSource(new StringReader(strCmdResponse));
                Node resultsRoot = (Node) xPath.evaluate("/", inXMLSource, XPathConstants.NODE);

                Node resultNode = (Node) xPath.evaluate("//result", resultsRoot, XPathConstants.NODE);
                strResultXML = resultNode.getTextContent();

                // true in any case counts as success.
                if (strResultXML.toLowerCase().equals("true")) {

                    Node dataNode = (Node) xPath.evaluate("//data", resultsRoot, XPathConstants.NODE);
                    strResultXML = dataNode.getTextContent();
                    response = Integer.parseInt(strResultXML);
                } else {
                    Node errorMsgNode = (Node) xPath.evaluate("//message", resultsRoot, XPathConstants.NODE);
                    error = errorMsgNode.getTextContent();
                }
            } else {
                // An empty reply gets a fixed message.
                error = "Something went wrong, Please try again.";
                response = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getMessage();
            response = 0;
        }
        return response;
    }

    /**
     * Returns the decrypted gp text on success, or an empty string with error set.
     */
    public String fnADAuthentication(String in_strServiceProvider, String in_strLoginID) {
        String strResultXML = "";
        Symm symCrypto = new Symm();
        try {
            // The login id and the saved password are each encrypted with one key and placed in l
            // and p. The whole XML is then encrypted again with another key.
            byte[] encXMLBytesU = symCrypto.AESEncrypt(in_strLoginID.getBytes(Charset.forName("UTF-8")), "AUTH_AES_KEY_PLACEHOLDER");
            byte[] encXMLBytesP = symCrypto.AESEncrypt(SharedPrefManager.getPassword().getBytes(Charset.forName("UTF-8")), "AUTH_AES_KEY_PLACEHOLDER");

            String strEncXMLBytesU = Base64.encodeToString(encXMLBytesU, Base64.DEFAULT);
            String strEncXMLBytesP = Base64.encodeToString(encXMLBytesP, Base64.DEFAULT);

            String strADAuthenticate = "<parameters><l>" + strEncXMLBytesU + "</l>";
            strADAuthenticate += "<p>" + strEncXMLBytesP + "</p>";
            strADAuthenticate += "</parameters>";

            byte[] encXMLBytes = symCrypto.AESEncrypt(strADAuthenticate.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            String strADAuthenticateDetails = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);
            strADAuthenticateDetails = "<parameters>" + strADAuthenticateDetails + "</parameters>";

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            // The endpoint is looked up for the provider address, which must also match the
            // decrypted email in the reply.
            androidCommunication.mStrUrl = getServicePoint(in_strServiceProvider);
            String strCmdResponse = androidCommunication.executeCommand("ios_AD", "AUTH", strADAuthenticateDetails);

            if (strCmdResponse.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();

                InputSource senvNodeInXMLSource = new InputSource(new StringReader(strCmdResponse));
                Node resultsRoot = (Node) xPath.evaluate("/", senvNodeInXMLSource, XPathConstants.NODE);

                Node resultNode = (Node) xPath.evaluate("//result", resultsRoot, XPathConstants.NODE);

                String strResult = resultNode.getTextContent();

                if (strResult.toLowerCase().equals("true")) {
                    Node resultNodeGP = (Node) xPath.evaluate("//data/addata/gp", resultsRoot, XPathConstants.NODE);
                    String resultNodeGPStr = resultNodeGP.getTextContent();

                    Node resultNodeEmail = (Node) xPath.evaluate("//data/addata/email", resultsRoot, XPathConstants.NODE);
                    String resultNodeEmailStr = resultNodeEmail.getTextContent();

                    // gp is decoded here, before the email check.
                    byte[] decodeGP = Base64.decode(resultNodeGPStr, Base64.DEFAULT);

                    byte[] decodeEmail = Base64.decode(resultNodeEmailStr, Base64.DEFAULT);

                    // The email is decrypted with the same key that encrypted the outer request.
                    decodeEmail = symCrypto.AESDecrypt(decodeEmail, "AES_KEY_PLACEHOLDER");

                    String finalEmail = new String(decodeEmail);
                    // A mismatch, ignoring case, returns an empty string with a fixed message.
                    if (!finalEmail.equalsIgnoreCase(in_strServiceProvider)) {
                        error = "Make sure email id, username and password are correct.";
                        return "";
                    }

                    // The key for gp is the Base64 email text as received, followed by Symm.sha512
                    // of that same text.
                    String key = resultNodeEmailStr + symCrypto.sha512(resultNodeEmailStr);
                    byte[] decGP = symCrypto.AESDecrypt(decodeGP, key);

                    // The decrypted bytes become text with the platform default charset.
                    strResultXML = new String(decGP);
                } else {
                    Node errorMsgNode = (Node) xPath.evaluate("//message", resultsRoot, XPathConstants.NODE);
                    error = errorMsgNode.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

            error = e.getMessage();
            strResultXML = "";
        }
        return strResultXML;
    }

    /**
     * The same exchange as fnADAuthentication, but it uses the caller's password and its own
     * service name, and checks the email before gp is decoded.
     */
    public String fnOKTAAuthentication(String in_strServiceProvider, String in_strLoginID, String in_strPassword) {
        String strResultXML = "";
        Symm symCrypto = new Symm();
        try {
            byte[] encXMLBytesU = symCrypto.AESEncrypt(in_strLoginID.getBytes(Charset.forName("UTF-8")), "AUTH_AES_KEY_PLACEHOLDER");
            // The caller's password is used here instead of the saved one.
            byte[] encXMLBytesP = symCrypto.AESEncrypt(in_strPassword.getBytes(Charset.forName("UTF-8")), "AUTH_AES_KEY_PLACEHOLDER");

            String strEncXMLBytesU = Base64.encodeToString(encXMLBytesU, Base64.DEFAULT);
            String strEncXMLBytesP = Base64.encodeToString(encXMLBytesP, Base64.DEFAULT);

            String strADAuthenticate = "<parameters><l>" + strEncXMLBytesU + "</l>";
            strADAuthenticate += "<p>" + strEncXMLBytesP + "</p>";
            strADAuthenticate += "</parameters>";

            byte[] encXMLBytes = symCrypto.AESEncrypt(strADAuthenticate.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");

            String strADAuthenticateDetails = Base64.encodeToString(encXMLBytes, Base64.DEFAULT);
            strADAuthenticateDetails = "<parameters>" + strADAuthenticateDetails + "</parameters>";

            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            androidCommunication.mStrUrl = getServicePoint(in_strServiceProvider);
            String strCmdResponse = androidCommunication.executeCommand("ios_OKTA", "AUTH", strADAuthenticateDetails);

            if (strCmdResponse.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();

                InputSource senvNodeInXMLSource = new InputSource(new StringReader(strCmdResponse));
                Node resultsRoot = (Node) xPath.evaluate("/", senvNodeInXMLSource, XPathConstants.NODE);

                Node resultNode = (Node) xPath.evaluate("//result", resultsRoot, XPathConstants.NODE);

                String strResult = resultNode.getTextContent();

                if (strResult.toLowerCase().equals("true")) {
                    Node resultNodeGP = (Node) xPath.evaluate("//data/addata/gp", resultsRoot, XPathConstants.NODE);
                    String resultNodeGPStr = resultNodeGP.getTextContent();

                    Node resultNodeEmail = (Node) xPath.evaluate("//data/addata/email", resultsRoot, XPathConstants.NODE);
                    String resultNodeEmailStr = resultNodeEmail.getTextContent();

                    byte[] decodeEmail = Base64.decode(resultNodeEmailStr, Base64.DEFAULT);

                    // The email is decrypted with the outer request key and compared, ignoring
                    // case, with the provider address.
                    decodeEmail = symCrypto.AESDecrypt(decodeEmail, "AES_KEY_PLACEHOLDER");

                    String finalEmail = new String(decodeEmail);
                    if (!finalEmail.equalsIgnoreCase(in_strServiceProvider)) {
                        error = "Make sure email id, username and password are correct.";
                        return "";
                    }

                    byte[] decodeGP = Base64.decode(resultNodeGPStr, Base64.DEFAULT);

                    // The key for gp is the received Base64 email text followed by its Symm.sha512
                    // value.
                    String key = resultNodeEmailStr + symCrypto.sha512(resultNodeEmailStr);
                    byte[] decGP = symCrypto.AESDecrypt(decodeGP, key);

                    strResultXML = new String(decGP);
                } else {
                    Node errorMsgNode = (Node) xPath.evaluate("//message", resultsRoot, XPathConstants.NODE);
                    error = errorMsgNode.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getMessage();
        }
        return strResultXML;
    }

    public String getServicePoint(String in_strLoginID)
    {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading endpoints for " + in_strLoginID);
        // Cleared first. It is set again only by a transport or parse failure.
        error = "";
        String strServicePoint = "";
        try {
            // The cache holds raw reply XML, not the parsed URL, so each call parses it again.
            strServicePoint = tempServicePointForIdentity.get(in_strLoginID);
            if (strServicePoint == null) strServicePoint = "";

            AndroidCommunication androidCommunication;
            if (strServicePoint.length() == 0) {
                String strRequestXML = "<parameters><loginid>" + TextUtils.htmlEncode(in_strLoginID) + "</loginid></parameters>";
                androidCommunication = new AndroidCommunication(mContext);
                // The login id is escaped in this request.
                strServicePoint = androidCommunication.executeCommand("CLIENT", "GET_SERVICE_POINT", strRequestXML);
                // the raw response is cached per identity and parsed again on each call
                tempServicePointForIdentity.put(in_strLoginID, strServicePoint);
            } else {
                androidCommunication = null;
            }

            if (strServicePoint.length() > 0) {
                // parseServicePoint also overwrites the instance servicePoint, so this call
                // changes the endpoint used by later commands on this object.
                String strParsedServicePoint = parseServicePoint(strServicePoint);
                // If parseServicePoint returns null, the raw reply text is kept as the result.
                if (strParsedServicePoint != null) {
                    strServicePoint = strParsedServicePoint;
                }
            } else {
                // Reached only on the fetch path with an empty reply, so the client object is set.
                error = androidCommunication.getError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            error = e.getMessage();
        }
        // On an exception this is whatever was assigned last, possibly the raw reply or an empty
        // string.
        return strServicePoint;
    }

	/**
	 * Returns the instance servicePoint. That is the last registered sp in the response, or the
	 * value it already held when every entry is NOT_REGISTERED, the result is not true, or parsing
	 * fails.
	 */
	private String parseServicePoint(String xml) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading server points");
		// Clears error, so a message after this call can only come from this parse.
		error = "";

		try {
			String sp_result = "";

			XPath xPath = XPathFactory.newInstance().newXPath();
			StringReader sReader = new StringReader(xml);
			InputSource inputSource = new InputSource(sReader);
			Node doc = (Node) xPath.evaluate("/", inputSource, XPathConstants.NODE);

			// result and message are both required. Either one missing throws, and the catch
			// records the message.
			sp_result = ((Node) xPath.evaluate("//result", doc,
					XPathConstants.NODE)).getTextContent();

			String sp_message = ((Node) xPath.evaluate("//message", doc,
					XPathConstants.NODE)).getTextContent();

			if (Boolean.parseBoolean(sp_result.toLowerCase().trim())) {

				// reset returns the XPath object to its initial state before the node-set query.
				xPath.reset();
				NodeList nodeSpEmails = (NodeList) xPath.evaluate(
						"//service_points/service_point", doc,
						XPathConstants.NODESET);
				if (nodeSpEmails != null) {// email nodes
					for (int j = 0; j < nodeSpEmails.getLength(); j++) {
						Node nodeSpEmail = nodeSpEmails.item(j);
						NodeList nodeChildEmails = nodeSpEmail.getChildNodes();
						if (nodeChildEmails != null) {// email child nodes
							KIdentity identity = new KIdentity();

							for (int i = 0; i < nodeChildEmails.getLength(); i++) {
								Node node = nodeChildEmails.item(i);
								// Only sp is read here. gm_sp and loginid are handled by
								// setApplicationServicePoint.
								if (node.getNodeName().compareToIgnoreCase("sp") == 0) {
									if (node.getTextContent().equalsIgnoreCase(
											"NOT_REGISTERED")) {
										identity.servicePoint = ServicePoint
												.getServicePoint();
									} else {
										identity.servicePoint = node
												.getTextContent();
										servicePoint = node.getTextContent();
									}
								}

							}
						}
					}
				} else
					error = sp_message;

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING , ex);
			error = ex.getLocalizedMessage();
		}

		return servicePoint;
	}

	/**
	 * Applies the service points in a GET_SERVICE_POINT response to the stored identities. The
	 * list is always written back in the finally block, even when parsing throws.
	 */
	private void setApplicationServicePoint(String xml) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading server points");
		error = "";

		try {
			// The stored identities must be loaded first, because the matching below searches the
			// static list and the finally block saves whatever it holds.
			loadIdentitiesFromFile();

			String sp_result = "";

			XPath xPath = XPathFactory.newInstance().newXPath();
			StringReader sReader = new StringReader(xml);
			InputSource inputSource = new InputSource(sReader);
			Node doc = (Node) xPath.evaluate("/", inputSource, XPathConstants.NODE);

			// A response without a result or message element makes getTextContent fail on null,
			// and the catch records that as the error.
			sp_result = ((Node) xPath.evaluate("//result", doc,
					XPathConstants.NODE)).getTextContent();

			String sp_message = ((Node) xPath.evaluate("//message", doc,
					XPathConstants.NODE)).getTextContent();

			// Only a result of "true" (any case, surrounding spaces ignored) applies the service
			// points.
			if (Boolean.parseBoolean(sp_result.toLowerCase().trim())) {

				// reset returns the XPath object to its initial state before the node-set query.
				xPath.reset();

				NodeList nodeSpEmails = (NodeList) xPath.evaluate(
						"//service_points/service_point", doc,
						XPathConstants.NODESET);
				if (nodeSpEmails != null) {// email nodes
					for (int j = 0; j < nodeSpEmails.getLength(); j++) {
						Node nodeSpEmail = nodeSpEmails.item(j);
						NodeList nodeChildEmails = nodeSpEmail.getChildNodes();
						if (nodeChildEmails != null) {// email child nodes
							// A new identity collects the loginid, sp and gm_sp of one
							// service_point entry. It is never added to the list and only serves
							// as the source for the matching below.
							KIdentity identity = new KIdentity();

							for (int i = 0; i < nodeChildEmails.getLength(); i++) {
								Node node = nodeChildEmails.item(i);
								if (node.getNodeName().compareToIgnoreCase(
										"loginid") == 0) {
									// loginid fills both emailId and username, so the match below
									// works whether the stored identity is keyed by email or by
									// username.
									identity.emailId = node.getTextContent();
									identity.username = node.getTextContent();

								}

								if (node.getNodeName().compareToIgnoreCase("sp") == 0) {
									// NOT_REGISTERED falls back to the default endpoint for this
									// identity only. The instance-wide servicePoint keeps its
									// previous value, so the last registered point in the response
									// wins.
									if (node.getTextContent().equalsIgnoreCase(
											"NOT_REGISTERED")) {
										identity.servicePoint = ServicePoint
												.getServicePoint();
									} else {
										identity.servicePoint = node
												.getTextContent();
										servicePoint = node.getTextContent();
									}
								}

								if (node.getNodeName().compareToIgnoreCase(
										"gm_sp") == 0) {
									// gm_sp follows the same rule as sp. NOT_REGISTERED falls back
									// to the default GMS endpoint for this entry only, and any
									// other value also replaces the instance servicePointGms.
									if (node.getTextContent().equalsIgnoreCase(
											"NOT_REGISTERED")) {
										identity.servicePointGms = ServicePoint
												.getGsmServicePoint();
									} else {
										identity.servicePointGms = node
												.getTextContent();
										servicePointGms = node.getTextContent();
									}
								}
							}

							// The first stored identity whose username or email equals the login
							// id supplies a username. Every stored identity with that username
							// then gets the new points. If none match, temp stays empty and only
							// identities with an empty username are updated.
							String temp = "";
							// Suppose the loginid is alice@x and the stored identities are (alice,
							// alice@x) and (alice, alice@y). The first match gives temp alice, and
							// both identities get the new points.
							for (KIdentity id : KSecure.identities) {
								if (id.getUsername().compareToIgnoreCase(
										identity.getUsername()) == 0
										|| id.getEmailId().compareToIgnoreCase(
										identity.getEmailId()) == 0) {
									temp = id.getUsername();
									break;
								}
							}
							// Comparison ignores case, so usernames Alice and alice are updated
							// alike.
							for (KIdentity id : KSecure.identities) {
								if (id.getUsername().compareToIgnoreCase(temp) == 0) {
									id.servicePoint = identity.servicePoint;
									id.servicePointGms = identity.servicePointGms;
								}
							}

						}
					}
				} else
					error = sp_message;

			}
		} catch (Exception ex) {
			// A parse failure sets error here. fnLoadEndPoints reads that error and returns -1,
			// although the finally block still saves the list.
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING , ex);
			error = ex.getLocalizedMessage();
		}
		finally {
			// persist the updated identities
			saveIdentities();
		}
	}

	/**
	 * Returns 0 only when a non-empty service-point response was parsed and left no error,
	 * otherwise -1. A cached response is reused, so the server is asked at most once per login id
	 * unless the cached value is empty.
	 */
	public int fnLoadEndPoints(String loginId) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading endpoints for " + loginId);

		error = "";
		int nResult = -1;
		try {

			String xml = tempServicePointForIdentity.get(loginId);

			// A missing cache entry and a cached empty response are both treated as a miss, so an
			// empty reply is fetched again on the next call.
			if (xml == null)
				xml = "";

			AndroidCommunication telnobexCommunication;
			if (xml.length() == 0) {
				String requestXml = "<parameters><loginid>" + loginId
						+ "</loginid></parameters>";

				telnobexCommunication = new AndroidCommunication(mContext);

				xml = telnobexCommunication.executeCommand("CLIENT",
						"GET_SERVICE_POINT", requestXml);

				// Save the temp service point in memory
				tempServicePointForIdentity.put(loginId, xml);
			} else {
				// The client object is created only on the fetch path. The error branch below is
				// reached only when the fetch returned empty, so it is never read through this
				// null.
				telnobexCommunication = null;
			}

			if (xml.length() > 0) {

				// setApplicationServicePoint reloads the identities from telnobex.dat, applies the
				// points and saves the file again. Each call therefore reads and writes the whole
				// file.
				setApplicationServicePoint(xml);
				// Success is judged only by the error text that setApplicationServicePoint leaves
				// behind, since that method returns nothing.
				Boolean bEndParsed = error.length() <= 0;
				if (bEndParsed) {
					nResult = 0;
				}

			} else
				error = telnobexCommunication.getError();

		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING , ex);
			error = ex.getMessage();
		}
		return nResult;
	}

	// Builds identities from the identity xml returned by the server
	private Boolean parseIdentity(String xml, String sEmail,
			String DecryptPassword) {
		LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Parsing identity from identity xml");

		// Starts true and only an exception makes it false. A reply with no usable identities
		// still returns true when its unregisteredlist element exists.
		Boolean bIsCreateIdentity = true;
		String rawPassword = "";
		try {

			XPath xPath = XPathFactory.newInstance().newXPath();
			StringReader sReader = new StringReader(xml);
			InputSource inputSource = new InputSource(sReader);
			Node doc = (Node) xPath.evaluate("/", inputSource,
					XPathConstants.NODE);
			// //login finds the first login element anywhere. Its id and password are copied into
			// every email entry.
			Node nodeLogin = (Node) xPath.evaluate("//login", doc,
					XPathConstants.NODE);

			String sUserName = "";
			String sPassword = "";
			if (nodeLogin != null) {
				NodeList nodeLogins = nodeLogin.getChildNodes();
				if (nodeLogins != null) {

					for (int i = 0; i < nodeLogins.getLength(); i++) {
						Node nodeProp = nodeLogins.item(i);
						// id becomes the username shared by every parsed identity.
						if (nodeProp.getNodeName().compareToIgnoreCase("id") == 0)
							sUserName = nodeProp.getTextContent();

						if (nodeProp.getNodeName().compareToIgnoreCase(
								"password") == 0) {
							// The password text is copied into every identity's password field.
							sPassword = nodeProp.getTextContent();
							// rawPass is filled only when the login element has a password child.
							// Otherwise each identity gets an empty string.
							rawPassword = DecryptPassword;
						}

					}
				}
			}

			xPath.reset();
			// Each emaillist/email element is one identity candidate.
			NodeList nodeEmails = (NodeList) xPath.evaluate("//emaillist/email",
					doc, XPathConstants.NODESET);
			if (nodeEmails != null) {// email nodes
				for (int j = 0; j < nodeEmails.getLength(); j++) {
					// Username, password and raw password from the login element are copied into
					// every email entry.
					KIdentity identity = new KIdentity();
					identity.username = sUserName;
					identity.password = sPassword;
					identity.rawPass = rawPassword;
					Node nodeEmail = nodeEmails.item(j);
					NodeList nodeChildEmails = nodeEmail.getChildNodes();
					if (nodeChildEmails != null) {// email child nodes

						for (int i = 0; i < nodeChildEmails.getLength(); i++) {
							Node node = nodeChildEmails.item(i);
							// The id of an email entry becomes emailId. It must come before key,
							// because the key branch uses emailId for replacement and for choosing
							// the current identity.
							if (node.getNodeName().compareToIgnoreCase("id") == 0) {
								identity.emailId = node.getTextContent();
							}
							// An identity is added to the static list only from inside a key
							// element. An email without one is parsed but never stored.
							if (node.getNodeName().compareToIgnoreCase("key") == 0) {// key

								NodeList nodeChildKeys = node.getChildNodes();
								if (nodeChildKeys != null) {// key child nodes

									for (int k = 0; k < nodeChildKeys
											.getLength(); k++) {
										Node nodeKey = nodeChildKeys.item(k);
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"decryptionkeybysymmios") == 0) {
											// decryptionkeybysymmios becomes privateKey.
											// fnAuthenticateLocallyForUsername decrypts it with
											// the entered password when there is no sensi key.
											identity.privateKey = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("status") == 0) {
											// status is what getIdentities filters on, and only
											// Active identities are returned there.
											identity.status = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("mode") == 0) {
											identity.mode = nodeKey
													.getTextContent();
										}
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"decryptionkeybysymmiossensi") == 0) {
											// fnAuthenticateLocallyForUsername uses the sensi key
											// whenever it is non-empty.
											identity.m_strDecryptionKeyBySymmIosSensi = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("key_type") == 0) {
											// A non-numeric key_type, reseller_id, auth_mode, port
											// or timeout throws. The rest of the response is
											// skipped and false is returned.
											identity.keyType = Integer
													.parseInt(nodeKey
															.getTextContent());
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase(
														"validfrom") == 0) {
											// The validity dates are stored as text, without
											// parsing.
											identity.validFrom = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("validto") == 0) {
											identity.validTo = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("modified") == 0) {
											// modified is stored as createdOn.
											identity.createdOn = nodeKey
													.getTextContent();
										}

										if (nodeKey.getNodeName()
												.compareToIgnoreCase("keymode") == 0) {
											// keymode is stored as text.
											identity.keyMode = nodeKey
													.getTextContent();
										}
										
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"reseller_id") == 0) {
											identity.resellerId = Integer
													.parseInt(nodeKey
															.getTextContent());
										}
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"reseller_addin_logo") == 0) {
											identity.resellerLogo = nodeKey
													.getTextContent();
										}
										if (nodeKey.getNodeName()
												.compareToIgnoreCase(
														"addons_allow_notifications") == 0) {
											// True only for the text true, in any case.
											identity.allowNotification = Boolean.parseBoolean(nodeKey.getTextContent().toLowerCase());
										}

										// Email content for the signature
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"email_signature") == 0) {
											if (nodeKey.getTextContent()
													.toString() != null) {
												identity.emailBodySignature = nodeKey
														.getTextContent()
														.toString();
											}
										}

										// 2FA
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("twofa") == 0) {
											if (nodeKey.getTextContent()
													.toString() != null) {
												// twofa text is stored as received.
												identity.str2FA = nodeKey
														.getTextContent()
														.toString();
											}

										}

										// Mail account details
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("gwa") == 0) {

											// The account fields are read from the children of the
											// first child of gwa, not from gwa itself.
											Node nodeParent = nodeKey
													.getFirstChild();
											NodeList nodeChildGWAs = nodeParent
													.getChildNodes();

												if (nodeChildGWAs != null) {

												for (int i_child = 0; i_child < nodeChildGWAs
														.getLength(); i_child++) {
													Node nodeKeyChild = nodeChildGWAs
															.item(i_child);
													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"type") == 0) {
														String sTempEmail = nodeKeyChild
																.getTextContent();
														// An empty type gives -1; an empty port or smtpport
														// gives 0.
														identity.mailType = -1;
														if (sTempEmail.length() > 0)
															identity.mailType = Integer
																	.parseInt(sTempEmail);
													}

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"lid") == 0)
														identity.mailLoginId = nodeKeyChild
																.getTextContent();

													// The mail account password is stored as received.
													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"secured_email_account_password") == 0)
														identity.mailPWD = nodeKeyChild
																.getTextContent();

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"exchangeurl") == 0)
														identity.exchangeURL = nodeKeyChild
																.getTextContent();

													// server becomes the IMAP server name and smtpserver
													// the SMTP server name.
													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"server") == 0)
														identity.imapServer = nodeKeyChild
																.getTextContent();

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"smtpserver") == 0)
														identity.smtpServer = nodeKeyChild
																.getTextContent();

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"port") == 0) {
														String sTempEmail = nodeKeyChild
																.getTextContent();
														// A port text of 993 gives imapPort 993.
														identity.imapPort = 0;
														if (sTempEmail.length() > 0)
															identity.imapPort = Integer
																	.parseInt(sTempEmail);
													}

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"smtpport") == 0) {
														String sTempEmail = nodeKeyChild
																.getTextContent();
														if (sTempEmail
																.length() == 0)
															identity.smtpPort = 0;
														else
															identity.smtpPort = Integer
																	.parseInt(sTempEmail);
													}

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"ssl") == 0) {
														// ssl, tls and smtpissecured are true only for the
														// text true, in any case.
														identity.useSSL = Boolean
																.parseBoolean(nodeKeyChild
																		.getTextContent()
																		.toLowerCase());
													}
													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"tls") == 0) {
														identity.useTls = Boolean
																.parseBoolean(nodeKeyChild
																		.getTextContent()
																		.toLowerCase());
													}

													if (nodeKeyChild
															.getNodeName()
															.compareToIgnoreCase(
																	"smtpissecured") == 0) {
														identity.isSMTPSecured = Boolean
																.parseBoolean(nodeKeyChild
																		.getTextContent()
																		.toLowerCase());
													}

												}
											}

										}

									}

									// We have to check if identity already exists,
									// then replace old identity with latest one ,
									for (int L = 0; L < identities.size(); L++) {
										// Only the first entry with the same address, ignoring
										// case, is removed, and the new entry is then appended at
										// the end.
										KIdentity ident = identities.get(L);
										if (ident != null) {
											if (ident.emailId
													.compareToIgnoreCase(identity.emailId) == 0) {
												identities.remove(L);
												break;
											}
										}
									}

									// Each new identity takes the instance endpoints that
									// fnLoadEndPoints set, so endpoints should be loaded before
									// parsing.
									identity.servicePoint = servicePoint;
									identity.servicePointGms = servicePointGms;
									// An email with two key elements removes and re-adds the same
									// object, so it appears only once.
									identities.add(identity);

									// While decrypting, the current identity is chosen by exact
									// email match only, and revoked addresses are not excluded.
									// Otherwise a username match also counts, and any email
									// containing "revoked" is skipped.
									if (bIsDecrypting) {
										if (sEmail
												.compareToIgnoreCase(identity.emailId) == 0) {
											currentIdentity = identity;
										}
									} else if (sEmail
											.compareToIgnoreCase(identity.emailId) == 0
											|| sEmail
											.compareToIgnoreCase(identity.username) == 0) {

										// This will check if user is revoked
										// or not

										if (!identity.emailId.contains("revoked")) {
											currentIdentity = identity;
										}

									}
								}

							}
							// Config values are written to the identity object already added
							// above. The stored entry therefore sees them, whichever order key and
							// telnobex_config appear in.
							if (node.getNodeName().compareToIgnoreCase(
									"telnobex_config") == 0) {// key
								// telnobex_config values are written to the identity object of the
								// current email entry.
								NodeList nodeChildKeys = node.getChildNodes();
								if (nodeChildKeys != null) {// key child nodes

									for (int k = 0; k < nodeChildKeys
											.getLength(); k++) {
										Node nodeKey = nodeChildKeys.item(k);
										// login_timeout_on_clients_in_mins must be numeric. The
										// else-if chain sets at most one field per config element,
										// and lm and lmc are tested separately below it.
										if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"login_timeout_on_clients_in_mins") == 0)
											identity.login_timeout_on_clients_in_mins = Integer
													.parseInt(nodeKey
															.getTextContent());
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"digital_sign") == 0)
											identity.bShould_Digitally_sign = Boolean
													.parseBoolean(nodeKey
															.getTextContent()
															.toLowerCase());
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"digital_sign_subject_prefix") == 0)
											identity.m_StrSignSubject = nodeKey
													.getTextContent();

										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"signed_body_text") == 0)
											identity.m_str_SignedBodyText = nodeKey
													.getTextContent();

										// Property to decide
										// whether to store files to gss
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"store_email_to_gss_folder") == 0)
											identity.bStore_Email_To_Gss_Folder = Boolean
													.parseBoolean(nodeKey
															.getTextContent()
															.toLowerCase());
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"gss_sync_enabled") == 0)
											identity.bGssEnabled = Boolean
													.parseBoolean(nodeKey
															.getTextContent()
															.toLowerCase());

										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"templates") == 0) {
											// Templates are taken by position: the first child is
											// the HTML template and the second the plain one.
											NodeList nodeChildKeys1 = nodeKey
													.getChildNodes();
											if (nodeChildKeys1 != null) {// key
												// child
												// nodes

												identity.m_strCustomEncryptionEmailHtml = nodeChildKeys1.item(0).getTextContent();
												identity.m_strCustomEncryptionEmail = nodeChildKeys1.item(1).getTextContent();
											}
										}
										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"clouddetails") == 0) {
											// clouddetails fills region, bucket, login id,
											// password, store mode and the private key reference
											// from its direct children.
											NodeList nodeChildKeys1 = nodeKey
													.getChildNodes();
											if (nodeChildKeys1 != null) {// key
												// child
												// nodes

												for (int i1 = 0; i1 < nodeChildKeys1
														.getLength(); i1++) {
													Node nodeCloudGroups = nodeChildKeys1
															.item(i1);
													if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"region") == 0)
														identity.strRegion = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"bucket") == 0)
														identity.strBucket = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"awslid") == 0)
														identity.strAwsLoginId = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"awsp") == 0)
														identity.strAwsPassword = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"mode") == 0)
														identity.m_strStoreGSSFiles = nodeCloudGroups
																.getTextContent();

													else if (nodeCloudGroups
															.getNodeName()
															.compareToIgnoreCase(
																	"privategsskeyvalueref") == 0)
														identity.m_strPrivateGssKeyValueRef = nodeCloudGroups
																.getTextContent();
												}

											}
										}

										else if (nodeKey
												.getNodeName()
												.compareToIgnoreCase(
														"auth_mode") == 0)
											identity.m_AuthMode = Integer
													.parseInt(nodeKey
															.getTextContent());
										
										nodeKey.getNodeName().toString();

										// Licensing model
										if (nodeKey.getNodeName()
												.compareToIgnoreCase("lm") == 0) {
											// The encrypted licence text is kept in a static field
											// before it is applied, so it outlives this instance.
											strUpdatedLicenceEncrypted = nodeKey
													.getTextContent()
													.toString();
											// The licence is applied at once, so later elements in
											// the same reply see the new static flags.
											setConfigurationsFromLicensingModel(strUpdatedLicenceEncrypted);
										}

										if (nodeKey.getNodeName()
												.compareToIgnoreCase("lmc") == 0) {
											// The lmc text is passed straight through and is not
											// kept in a field.
											setClassificationConfigurationsFromLicensingModel(
													nodeKey.getTextContent()
															.toString());
										}

									}

								}
							}
						}
					}
				}
			}


			// Unregistered Users
			Node NodeUnReg = (Node) xPath.evaluate("//unregisteredlist", doc,
					XPathConstants.NODE);

			// A response without an unregisteredlist element fails here. The method then returns
			// false, even though the registered identities above were already added and are still
			// saved.
			NodeList nodes = NodeUnReg.getChildNodes();
			if (nodes != null) {// child nodes of unregistered list

				// A single identity object is used for the whole list. At most one entry, the one
				// matching sEmail, is ever filled in and added.
				KIdentity identity = new KIdentity();
				for (int i = 0; i < nodes.getLength(); i++) {

					Node childnode = nodes.item(i);

					if (childnode.getNodeName().compareToIgnoreCase(
							"email") == 0) {
						String sEmail1 = childnode.getTextContent();

						// Only the entry that matches sEmail, ignoring case, is used. Others are
						// skipped.
						if (sEmail1.compareToIgnoreCase(sEmail) == 0) {

							NamedNodeMap NodeAttibutes = childnode
									.getAttributes();
							// The unregistered reason is read from the first attribute of the
							// email element and must be an integer.
							Node NodeAttribute = NodeAttibutes.item(0);

							String temp = NodeAttribute.getTextContent();

							// The address from the reply is stored, which can differ in case from
							// sEmail.
							identity.emailId = sEmail1;
							identity.status = "unregistered";
							// unregReason is the code that fnGetNotRegisteredText turns into a
							// message. 0, 1 and 2 have their own text, and any other value gets
							// the generic one.
							identity.unregReason = Integer.parseInt(temp);

							identities.add(identity);

							// This early return still runs the finally block, so the unregistered
							// entry is saved.
							return bIsCreateIdentity;

						}

					}
				}

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			LoggerTelnobex.fnLogException(mContext, DEBUG_STRING , ex);
			error = ex.getLocalizedMessage();
			// Identities added before an exception are still saved by the finally block, while
			// this call returns false.
			bIsCreateIdentity = false;
		} finally {

			// persist the parsed identities
			if (identities != null && identities.size() > 0)
				saveIdentities();
		}

		return bIsCreateIdentity;
	}

    /**
     * Sets Configurations from a Licensing Module, returned by server information notified to client
     *
     * @param licensingModel takes {@link String} of licensingModel
     */
    public void setConfigurationsFromLicensingModel(String licensingModel) {
        // Failures are logged and swallowed, so the caller gets no signal and keeps whatever
        // settings were applied before the failure.
        try {
            // Decoding, decryption and JSON parsing all happen before any flag changes, so a bad
            // license leaves every flag as it was.
            Symm kSymm = new Symm();

            // Flag 2 is Base64.NO_WRAP. The license is Base64 text that is decoded, decrypted with
            // Symm.AESDecrypt, and decoded again to reach the JSON.
            byte[] decode = android.util.Base64.decode(licensingModel, 2);

            // The decrypted bytes are themselves Base64 text, decoded with NO_WRAP on the next
            // line.
            byte[] license = kSymm.AESDecrypt(decode, "LICENSE_KEY_PLACEHOLDER");
            byte[] decodedData = android.util.Base64.decode(license, 2);
            String mudulesXML = new String(decodedData, "UTF-8");
            JSONObject mainLicenseModel = new JSONObject(mudulesXML);

            // The extended settings are a separate Base64 JSON object carried as a string. It is
            // keyed by feature code, plus an optional "G" entry for general settings.
            String featureEncodedExtendedXml = mainLicenseModel.getString("feature_extended_conf_data");
            byte[] decodeExtendedFeatureXml = android.util.Base64.decode(featureEncodedExtendedXml, 2);
            String featureExtendedXML = new String(decodeExtendedFeatureXml, "UTF-8");

            JSONObject extendedFJsonObject = new JSONObject(featureExtendedXML);

            // A missing products array throws and no flag is changed.
            JSONArray jsonArray = mainLicenseModel.getJSONArray("products");
            // Only the first entry of "products" is read. Further products are ignored, and an
            // empty array throws.
            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
            JSONArray features = jsonObject1.getJSONArray("features");

            // Any exception outside the inner try blocks, such as a missing "code" or a
            // non-numeric GF1, ends the whole loop. Flags set for earlier features keep their new
            // values and later ones keep their old values.
            for (int i = 0; i < features.length(); i++) {
                // getString throws for a missing code or bEnabledForTheGroup, which ends the loop.
                JSONObject jsonObject = features.getJSONObject(i);
                String code = jsonObject.getString("code");
                String enabledForTheGroup = jsonObject.getString("bEnabledForTheGroup");
                boolean bEnabledForTheGroup;
                try {
                    // Boolean.parseBoolean yields true only for "true" in any case. Anything else,
                    // including "1" or "yes", disables the feature.
                    bEnabledForTheGroup = Boolean.parseBoolean(enabledForTheGroup.toLowerCase());
                } catch (Exception e) {
                    bEnabledForTheGroup = false;
                    e.printStackTrace();
                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                }

                // Codes not listed here leave their flag unchanged, so the field initializer
                // defaults stay in force until a license names that code.
                if (code.equals("L1")) {
                    //sec email
                    bAllowSecureSendEmail = bEnabledForTheGroup;
                }
                // One code sets both date-range flags together.
                if (code.equals("L2")) {
                    //valid dates
                    bAllow_valid_from = bEnabledForTheGroup;
                    bAllow_valid_till = bEnabledForTheGroup;
                }
                if (code.equals("L3")) {
                    //revoke
                    bAllowEmailRovoke = bEnabledForTheGroup;
                }
                if (code.equals("L4")) {
                    //notifications
                    bAllowNotification = bEnabledForTheGroup;
                }
                if (code.equals("L5")) {
                    //digital sign
                    bAllowDigitalSign = bEnabledForTheGroup;
                }
                if (code.equals("L8")) {
                    //Classification
                    bAllowClassification = bEnabledForTheGroup;
                }
                if (code.equals("L9")) {
                    //Digital Document Signing
                    bAllowDigitalDocumentSigning = bEnabledForTheGroup;
                }
                if (code.equals("L10")) {
                    //Authorised Data Distribution
                    bAllowAuthorizedDataDistribution = bEnabledForTheGroup;
                }
                if (code.equals("L13")) {
                    //Geofence
                    bAllowGeofence = bEnabledForTheGroup;
                }
                if (code.equals("L17")) {
                    //Free User
                    bAllowFreeUser = bEnabledForTheGroup;
                }


                // Extended settings are looked up under the same feature code, so a feature absent
                // from products never has its extended keys applied.
                if (extendedFJsonObject.has(code)) {
                    for (int p = 0; p < extendedFJsonObject.length(); p++) {
                        JSONObject extendedInnerJsonObject = extendedFJsonObject.getJSONObject(code);
                        Iterator iterator = extendedInnerJsonObject.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            //pick configuration variables from extended data
                            if (code.equals("L1")) {
                                // Parsing errors for L1 settings are caught per key, so the
                                // remaining keys are still read.
                                try {
                                    if (key.equals("L1F4")) {
                                        // Only the text true, in any case, enables the setting.
                                        storeSentEmailsWebAccess = Boolean.parseBoolean(extendedInnerJsonObject.getString(key));
                                    }
                                    if (key.equals("L1F5")) {
                                        showConfirmationDialogWhenSendingEmail = Boolean.parseBoolean(extendedInnerJsonObject.getString(key));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
                                }
                            }

                            if (code.equals("L5")) {
                                if (key.equals("L5F1")) {
                                    // The value is stored as text and replaces any earlier prefix.
                                    prefixDigitallySigned = extendedInnerJsonObject.getString(key);
                                }
                            }
                            // L6 has no feature flag above. Only its extended key L6F1 is read.
                            if (code.equals("L6")) {
                                if (key.equals("L6F1")) {
                                    secondaryPasswordRequestMessage = extendedInnerJsonObject.getString(key);
                                }
                            }
                        }
                        // The general "G" settings are applied only while handling a feature code
                        // that has extended data, never on their own.
                        if (extendedFJsonObject.has("G")) {
                            JSONObject generalObject = extendedFJsonObject.getJSONObject("G");
                            Iterator gController = generalObject.keys();
                            while (gController.hasNext()) {
                                String gKey = (String) gController.next();
                                //pick configuration variables from extended data
                                if (gKey.equals("GF1")) {
                                    // A non-numeric value throws NumberFormatException and aborts
                                    // the rest of the license processing.
                                    iNewConfigTimeout = Integer.parseInt(generalObject.getString(gKey));
                                }
                                if (gKey.equals("GF5")) {
                                    // Only the text true, in any case, keeps mobile access
                                    // allowed.
                                    bAllowAccessMobileDevices = Boolean.parseBoolean(generalObject.getString(gKey));
                                }

                            }
                        }
                    }
                }

            }
        } catch (Exception e1) {
            e1.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e1);
        }
    }

    /**
     * Sets Classification Configuration from a Licensing Module, returned by server information notified to client
     *
     * @param licensingModel takes {@link String} of licensingModule
     */
    public void setClassificationConfigurationsFromLicensingModel(String licensingModel) {
        try {
            // Null or empty input changes nothing, and every setting below keeps its current
            // value.
            if (!TextUtils.isEmpty(licensingModel)) {
                Symm kSymm = new Symm();
                byte[] decode = android.util.Base64.decode(licensingModel, 2);
                byte[] license = kSymm.AESDecrypt(decode, "LICENSE_KEY_PLACEHOLDER");
                byte[] decodedData = android.util.Base64.decode(license, 2);
                String mudulesXML = new String(decodedData, "UTF-8");

                if (!TextUtils.isEmpty(mudulesXML)) {
                    JSONObject mainLicenseModel = new JSONObject(mudulesXML);

                    // Only the L8 object of the decoded JSON is read.
                    if (mainLicenseModel.has("L8")) {
                        for (int i = 0; i < mainLicenseModel.length(); i++) {
                            JSONObject classificationJSON = mainLicenseModel.getJSONObject("L8");
                            Iterator classObject = classificationJSON.keys();
                            while (classObject.hasNext()) {
                                String key = (String) classObject.next();


                                // True only for the text true, in any case.
                                if (key.equals("L8F1")) {
                                    forceUserToClassify = Boolean.parseBoolean(classificationJSON.getString(key));
                                }
                                if (key.equals("L8F2")) {
                                    if (classificationJSON.getString(key) != null) {
                                        // The templates and configuration arrive Base64 encoded
                                        // (NO_WRAP) and are stored as UTF-8 text.
                                        byte[] htmlDecoded = android.util.Base64.decode(classificationJSON.getString(key), 2);
                                        htmlTemplate1 = new String(htmlDecoded, "UTF-8");
                                    }
                                }
                                if (key.equals("L8F3")) {
                                    if (classificationJSON.getString(key) != null) {
                                        byte[] htmlDecoded = android.util.Base64.decode(classificationJSON.getString(key), 2);
                                        htmlTemplate2 = new String(htmlDecoded, "UTF-8");
                                    }
                                }
                                if (key.equals("L8F4")) {
                                    // A non-numeric value throws and skips any L8 keys not yet
                                    // processed, leaving settings already applied in place.
                                    classificationLocation = Integer.parseInt(classificationJSON.getString(key));
                                }
                                if (key.equals("L8F5")) {
                                    if (classificationJSON.getString(key) != null) {
                                        byte[] textDecoded = android.util.Base64.decode(classificationJSON.getString(key), 2);
                                        classificationConfiguration = new String(textDecoded, "UTF-8");
                                    }
                                }
                                if (key.equals("L8F6")) {
                                    if (classificationJSON.getString(key) != null) {
                                        // True only for the text true, in any case. L8F7 below
                                        // sets the body flag the same way.
                                        addClassificationInSubject = Boolean.parseBoolean(classificationJSON.getString(key));
                                    }
                                }
                                if (key.equals("L8F7")) {
                                    if (classificationJSON.getString(key) != null) {
                                        addClassificationInEmailBody = Boolean.parseBoolean(classificationJSON.getString(key));
                                    }
                                }


                            }
                        }
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        } catch (JSONException e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }


    }


    /**
     * Notify the sender for eventName
     *
     * @param StrNotificationToEmail   Email ID to which the notification is to be sent to
     * @param StrNotificationFromEmail Email ID from which the notification is sent from
     * @param StrRefId                 Telnobex refId of the particular string for which the notification is sent
     * @param StrName                  Name of user as returned by the KUser
     * @param StrEvent                 Event for which notification needs to be sent
     * @return Integer code, 0 stands for Success<br>
     * -1 stands for Error in notifying the sender
     */
    public int notifySender(String StrNotificationToEmail,
                            String StrNotificationFromEmail,
                            String StrRefId,
                            String StrName,
                            String StrEvent) {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notifying sender");

        int iRet = -1;
        try {
            // The machine name is the model, manufacturer and product joined by spaces.
            String StrMachineName = android.os.Build.MODEL + " " + android.os.Build.MANUFACTURER + " " + android.os.Build.PRODUCT;
            // Holds the build codename, which is sent as the operating system field.
            String StrPrivateIP = android.os.Build.VERSION.CODENAME;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Timestamps are sent in UTC, not the device's time zone.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String dateTime = simpleDateFormat.format(Calendar.getInstance().getTime());

            // A null name is written as the text null.
            String details = "Name = " + StrName + " Machine Name = " + StrMachineName + " Operating System = " + StrPrivateIP;
            // Escape the values placed inside the XML parameters
            String toEmail = StrNotificationToEmail == null ? null : TextUtils.htmlEncode(StrNotificationToEmail);
            String fromEmail = StrNotificationFromEmail == null ? null : TextUtils.htmlEncode(StrNotificationFromEmail);
            String refId = StrRefId == null ? null : TextUtils.htmlEncode(StrRefId);
            String event = StrEvent == null ? null : TextUtils.htmlEncode(StrEvent);
            // The whole details string is escaped after assembly, so the name and device strings
            // are covered too.
            details = TextUtils.htmlEncode(details);
            // A null address, reference or event is concatenated as the text null.
            String StrparamString = "<parameters><notification_to_email_identity>" + toEmail + "</notification_to_email_identity>" +
                    "<notification_from_email_identity>" + fromEmail + "</notification_from_email_identity><refid>" + refId +
                    "</refid><notification_datetime>" + dateTime + "</notification_datetime><details>" + details +
                    "</details><event>" + event + "</event></parameters>";


            AndroidCommunication androidCommunication = new AndroidCommunication(mContext);
            // Requests go to the service point captured when this object was built.
            androidCommunication.mStrUrl = servicePoint;
            // A null reply makes getResult's parse fail, which it reports as false.
            String returnedResponse = androidCommunication.executeCommand("ADDONS", "NOTIFICATION_CONFIRMATION", StrparamString);

            // iRet stays -1 unless getResult accepts the response. error is updated only on an
            // exception.
            if (getResult(returnedResponse)) {
                iRet = 0;
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Successfully notified the sender");
            } else {
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Error in notifying the sender");
            }
        } catch (
                Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);
            iRet = -1;
            error = ex.getLocalizedMessage();
        }

        return iRet;

    }

    /**
     * Load and configure Application Data from  .dat file
     *
     * @return int code -1 stands for exception<br>
     * 0 stands for success
     */
    private int loadIdentitiesFromFile() {
        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Loading identities from file");
        String filePath;
        Symm kSymm = new Symm();
        FileInputStream fileInputStream = null;
        DataInputStream dataInputStream = null;
        String loadError = null;
        boolean loaded = false;
        try {
            // An appDataPath already set is kept. The app's data directory is used only when the
            // path is empty and a context is present.
            if (mContext != null && TextUtils.isEmpty(appDataPath)) {
                appDataPath = mContext.getApplicationInfo().dataDir;
            }

            // telnobex.dat lies directly under appDataPath.
            filePath = appDataPath + "/" + "telnobex.dat";
            File fl = new File(filePath);
            if (!fl.exists()) {
                // A missing file counts as success with nothing loaded.
                return 0;
            }

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": loadIdentitiesFromFile(), .dat file size = " + fl.length() + " in bytes.");
            // The list is cleared only after the file is found, so a missing file leaves
            // previously loaded identities in place.
            if (identities == null) {
                identities = new ArrayList();
            }
            identities.clear();
            int count;
            fileInputStream = new FileInputStream(fl);
            dataInputStream = new DataInputStream(fileInputStream);


            byte[] bMagicNumber = new byte[6];
            // The first six bytes must be the marker written by saveIdentities.
            dataInputStream.read(bMagicNumber, 0, 6);

            String sMagicNumber = new String(bMagicNumber);

            // File layout is the 6-byte marker, a 4-byte big-endian entry count, then for each
            // entry a 4-byte length followed by that many bytes of Base64 text. A wrong marker
            // sets error but still returns 0 with identities emptied.
            if (sMagicNumber.compareTo("#GKDF#") == 0) {

                // A 4-byte big-endian count, as written by writeInt in saveIdentities.
                count = dataInputStream.readInt();

                // Each entry is a length-prefixed, Base64-encoded and encrypted identity XML
                for (int i = 0; i < count; i++) {
                    // Reading stops once the stream is exhausted, so a count larger than the
                    // stored entries loads only the entries actually present.
                    if (dataInputStream.available() > 0) {
                        int sz = dataInputStream.readInt();

                        // sz comes from the file, and the array is allocated at that size before
                        // its content is checked. A very large value ends in the OutOfMemoryError
                        // branch.
                        byte[] bEncryptedIdentity = new byte[sz];
                        dataInputStream.read(bEncryptedIdentity, 0, sz);
                        char[] EncryptedIdentity1 = new String(bEncryptedIdentity).toCharArray();

                        // Flag 0 is Base64.DEFAULT here, unlike the NO_WRAP (2) used for license
                        // data.
                        byte[] de = android.util.Base64.decode(new String(EncryptedIdentity1), android.util.Base64.DEFAULT);
                        // The decrypted bytes are the identity XML, turned into text with the
                        // default charset.
                        byte[] decryptedData1 = kSymm.AESDecrypt(de, "<IDENTITY_FILE_KEY>");

                        // Entries that fail to decrypt, or whose XML setXML rejects, are skipped
                        // without setting error.
                        if (decryptedData1 != null) {
                            String identityxml = new String(decryptedData1);
                            KIdentity kIdentity = new KIdentity();
                            // setXML decides whether the entry is usable. A false result drops it
                            // without a message.
                            if (kIdentity.setXML(identityxml)) {
                                // Identities are matched by email. A later entry for the same
                                // email replaces the earlier one and moves to the end, so file
                                // order a, b, a gives the list b, a.
                                if (identities.size() == 0) {
                                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + kIdentity.getEmailId() + " added in identities 0th position");
                                    identities.add(kIdentity);
                                } else {
                                    int existingIndex = -1;
                                    for (int k = 0; k < identities.size(); k++) {
                                        // This email comparison is case-sensitive, unlike the
                                        // match in parseIdentity, which ignores case.
                                        if (identities.get(k).getEmailId().equals(kIdentity.getEmailId())) {
                                            existingIndex = k;
                                            break;
                                        }
                                    }
                                    if (existingIndex >= 0) {
                                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + kIdentity.getEmailId() + " replacing existing added identity in identities");
                                        identities.remove(existingIndex);
                                        identities.add(kIdentity);
                                    } else {
                                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + kIdentity.getEmailId() + " added in identities");
                                        identities.add(kIdentity);
                                    }
                                }
                            }
                        }
                    }


                }
            } else {
                error = filePath + " is not a valid telnobex data file";
            }

            dataInputStream.close();
            // These are nulled after closing so the finally block does not close them again.
            dataInputStream = null;
            fileInputStream.close();
            fileInputStream = null;
            loaded = true;
            return 0;


        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, ex);

            // error is what callers see. loadError only tells the finally block that a failure was
            // recorded.
            error = ex.getLocalizedMessage();
            loadError = ex.getLocalizedMessage();
            return -1;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            error = ex.getLocalizedMessage();
            loadError = ex.getLocalizedMessage();
            return -1;
        } finally {
            // Remove the data file when it could not be read
            try {
                // Runs only when reading stopped before the success path and no error message was
                // recorded, for example an exception whose message is null or an Error other than
                // OutOfMemoryError. A missing file also reaches this check but has nothing to
                // delete.
                if (!loaded && TextUtils.isEmpty(loadError)) {
                    // The path here is built from the context's data directory, not from
                    // appDataPath.
                    String appdata = mContext.getApplicationInfo().dataDir;
                    String filepath = appdata + "/" + "telnobex.dat";
                    File fl1 = new File(filepath);
                    if (fl1.exists()) {
                        LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Deleting telnobex.dat while reading loadIdentitiesFromFile() and exception catch.");
                        fl1.delete();
                        // The in-memory list is emptied too, so it matches the deleted file.
                        identities.clear();
                    }
                }
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
            // On the success path these are already null, so this only closes streams left open by
            // an exception.
            try {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
        }


    }

    /**
     * Writes the layout that loadIdentitiesFromFile reads: the #GKDF# marker, a big-endian count,
     * then for each identity a length and the Base64 text of its encrypted XML. It always returns
     * 0, and an empty list writes nothing and keeps any existing file.
     */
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
                // The 6-byte marker in the default charset.
                byte[] byToken = "#GKDF#".getBytes();
                file = new File(strFilePath);

                // The old file is deleted before the new one is created, so a failure while
                // writing leaves a partial or empty file.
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
                        // The count is the list size even when entries with empty XML are skipped.
                        // The loader then stops early because the stream runs out.
                        oDataOutputStream.writeInt(identities.size());

                        for (int i = 0; i < identities.size(); i++) {
                            if (identities != null) {
                                String strXml = identities.get(i).getXML();
                                if (!TextUtils.isEmpty(strXml)) {
                                    // getBytes uses the default charset.
                                    byte[] cyphertext = gksymm.AESEncrypt(strXml.getBytes(), "<IDENTITY_FILE_KEY>");
                                    String base64Enc = Base64.encodeToString(cyphertext, Base64.DEFAULT);

                                    // Base64 text is ASCII, so its length equals the bytes
                                    // written. The line breaks from Base64.DEFAULT are counted,
                                    // and the loader's DEFAULT decoding accepts them.
                                    oDataOutputStream.writeInt(base64Enc.length());
                                    oDataOutputStream.write(base64Enc.getBytes());
                                }
                            }
                        }
                    }

                    // Closed here on success. The finally block closes the streams again.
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

    /**
     * Maps unregReason codes to localized messages with the address filled in. An exception
     * returns an empty string.
     */
    public String fnGetNotRegisteredText(int nError, String strEmail) {
        // This local shadows the static strError field.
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
            // Reads telnobex.dat only when nothing is in memory.
            if (identities.size() == 0) // nothing loaded yet
            {
                loadIdentitiesFromFile();
            }

            boolean bFound = false;

            for (KIdentity oKIdentity : identities) {
                // Only the first identity that matches by email or username, ignoring case, is
                // tried.
                if (oKIdentity.emailId.equalsIgnoreCase(strUsername) == true || oKIdentity.username.equalsIgnoreCase(strUsername) == true) {
                    bFound = true;
                    String strBase64Key = oKIdentity.password;
                    // Remove any whitespace.
                    strBase64Key = strBase64Key.replaceAll("\\s", "");

                    byte[] byKeyAESByLocalPassword = null;

                    // A non-empty sensi key is decrypted with AESDecryptForSensi. Otherwise
                    // privateKey is decrypted with Symm.AESDecrypt, and both use the entered
                    // password.
                    if(oKIdentity.m_strDecryptionKeyBySymmIosSensi.length() > 0)
                        byKeyAESByLocalPassword = AESDecryptForSensi(Base64.decode(oKIdentity.m_strDecryptionKeyBySymmIosSensi.getBytes(), Base64.DEFAULT), strPassword);
                    else
                        byKeyAESByLocalPassword = gksymm.AESDecrypt(Base64.decode(oKIdentity.privateKey.getBytes(), Base64.DEFAULT), strPassword);

                    // A wrong password can still end in valid padding; only the private key XML counts.
                    if (byKeyAESByLocalPassword != null && new String(byKeyAESByLocalPassword).contains("RSAKeyValue")) {
                        // A successful check also switches this object's endpoints to the
                        // identity's endpoints.
                        servicePoint = oKIdentity.servicePoint;
                        servicePointGms = oKIdentity.servicePointGms;
                        // An address containing revoked still authenticates but is not made
                        // current.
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
                // -2 when no identity matched. An exception also leaves -2 unless a match had
                // already set another value.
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
            // Every value is encrypted and Base64-encoded with line breaks. The optional values
            // are encrypted only when they are non-null.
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
            // The endpoint is resolved for the static GXK.gxkOwnerid, not for the sender.
            oAndroidCommunication.mStrUrl = ServicePoint.fnGetServicePointforEmail(GXK.gxkOwnerid, mContext);

            //server request
            String strReturn = oAndroidCommunication.executeCommand("GSS", "RMS_GET_STATUS", strXMLData);

            if (strReturn.length() > 0) {

                XPathFactory oXPathFactory = XPathFactory.newInstance();
                XPath oXPath = oXPathFactory.newXPath();

                StringReader oStringReader = new StringReader(strReturn);
                Node oNode = (Node) oXPath.evaluate("/", new InputSource(oStringReader), XPathConstants.NODE);
                oNode = (Node) oXPath.evaluate("//data", oNode, XPathConstants.NODE);
                // As with the other // queries, gwp_data is searched across the whole reply. The
                // result is the first gwp_data element, or null.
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
            // strSentOn must match E, dd MMM yyyy HH:mm:ss zz, with day and month names in the
            // default locale. Anything else throws, and the method returns null.
            SimpleDateFormat sdf = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zz");

            Date d = sdf.parse(strSentOn);

            SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            dt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The date is rewritten in UTC as yyyy/MM/dd HH:mm:ss before it is encrypted.
            strSentOn  = dt.format(d);

            String encrypttext = "";
            // All seven values are encrypted and Base64-encoded. A null value throws, and the
            // method returns null.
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

            // Logs the raw reply.
            Log.d("Secured Email", "XML=" + strReturn);

            if (strReturn.length() > 0) {

                XPathFactory oXPathFactory = XPathFactory.newInstance();
                XPath oXPath = oXPathFactory.newXPath();

                StringReader oStringReader = new StringReader(strReturn);
                Node oNode = (Node) oXPath.evaluate("/", new InputSource(oStringReader), XPathConstants.NODE);
                oNode = (Node) oXPath.evaluate("//data", oNode, XPathConstants.NODE);
                // A missing data element throws, and null is returned.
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

    /**
     * strAuditLogXML is sent exactly as given.
     */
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

                // Each query starts with //, so it searches the whole reply although it is given
                // the previous node.
                oNode = (Node) oXPath.evaluate("//message", oNode, XPathConstants.NODE);
                String strMessage = oNode.getTextContent();

                oNode = (Node) oXPath.evaluate("//result", oNode, XPathConstants.NODE);
                String strResult = oNode.getTextContent();

                // A non-empty data value is only logged.
                if (strErrorCode.length() > 0) {
                    LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": " + "Unable to Add Audit log due to Server returning error: " + strErrorCode);
                }

                // Returns the result text, such as true or false. An empty reply or an exception
                // returns null.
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

            // The owner id is inserted as given.
            strXMLData += "<lid>" + strOwnerId + "</lid>";

            strXMLData += "</parameters>";

            AndroidCommunication oAndroidCommunication = new AndroidCommunication(oActivity);
            // The endpoint is resolved for the owner id.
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
                // Returns the first gwp_data element in the reply, or null.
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

            // The reference and login id are inserted as given.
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
                // Returns the data text as received. An empty reply or an exception returns null.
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
        // The file is stored on the server under the reference plus .gxk.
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
                // The whole file is read again on each pass, and only the slice from loffset of
                // length boffset is compressed.
                GZIPOutputStream gzipStream =
                        new GZIPOutputStream(byteStream);


                gzipStream.write(b, (int) loffset, boffset);
                gzipStream.close();

                //into byte array
                byte[] compressed = byteStream.toByteArray();
                //base64encode
                String strResult = Base64.encodeToString(compressed, Base64.NO_WRAP);
                byteStream.close();

                // The file name is encrypted again for every chunk.
                String encrypttext = Base64.encodeToString(gksymm.AESEncrypt(strFileName.getBytes(Charset.forName("UTF-8")), "<SERVER_PARAM_KEY>"), Base64.DEFAULT);
                String strFileNameEnc = encrypttext;

                strXMLData += "<fn>" + strFileNameEnc + "</fn>";
                strXMLData += "<d>" + strResult + "</d>";

                strXMLData += "<referenceno>" + strStrRef + "</referenceno>";
                strXMLData += "<lid>" + strLid + "</lid>";
                // The last chunk reports its own size in ds. Earlier chunks report the full chunk
                // size.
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
                    // strError ends up holding the result text of the last chunk sent. Earlier
                    // chunk results are overwritten.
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

    /**
     * Reads the whole file through a 4 KiB buffer. An I/O error propagates after both streams are
     * closed.
     */
    public byte[] read(File file) throws IOException {

        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            try {

                if (ous != null) {
                    ous.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }

            try {

                if (ios != null) {
                    ios.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still works here.
        return ous.toByteArray();
    }

    public String fnGetSignedImage(Context context, String email) {
        error = "";
        String str_image_data = null;
        String stPath = "";

        Node root;
        Symm file = new Symm();

        try {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting Signed Image File: DocRefID= ");

            final String key = "YOUR_AES_KEY_16B";

            String strParameters = "";
            String stFn = "";
            strParameters = "<parameters>";

            stFn = email;

            // The address is encrypted and sent as idn.
            byte[] fianalresult = file.AESEncrypt(stFn.getBytes(Charset.forName("UTF-8")), key);

            String docnext1 = Base64.encodeToString(fianalresult, Base64.DEFAULT);

            strParameters += "<idn>" + docnext1 + "</idn>";
            strParameters += "</parameters>";


            AndroidCommunication communication = new AndroidCommunication(context);


            String stServ = ServicePoint.fnGetServicePointforEmail(email, mContext);
            communication.mStrUrl = stServ;

            String serviceResult = communication.executeCommand("ios_TOOLS", "GET_WET_SIGN_FOR_IDENTITY", strParameters);

            if (serviceResult.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                InputSource inStream = new InputSource();
                stPath = "//data";
                StringReader stString = new StringReader(serviceResult);
                inStream.setCharacterStream(stString);
                root = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                root = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                // Returns the data text, or null for an empty reply or an exception.
                str_image_data = root.getTextContent();
            }


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return str_image_data;
    }

    public String fnPutSignImgFile(Context context, String emailId, String pathOfSigndImage, String idGuid, String listDate) {

        error = "";

        String strfilename = idGuid + ".gxk";
        Symm file = new Symm();
        Node root;
        String mydata = null;
        final String key = "YOUR_AES_KEY_16B";
        int dataLength;
        String strParameters = "";
        ByteArrayOutputStream bytearrayoutputstream = null;
        try {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Putting sigbed image file");


            File sourcefile = new File(pathOfSigndImage);
            byte[] buffer = new byte[(int) sourcefile.length()];

            int x = 0;
            // Chunks of 500000 bytes. A 1,100,000-byte file is sent as 500000 and 500000 bytes
            // with lp False, then 100000 bytes with lp True.
            while (x <= sourcefile.length()) {

                int t = 0;
                byte[] bufferfragment = null;

                if ((500000) < ((sourcefile.length() - x))) {
                    t = 500000;
                } else {
                    t = (int) sourcefile.length() - x;
                }

                // dataLength is the full chunk size, sent as ds only for chunks that are not last.
                dataLength = 500000;

                byte j[] = read(sourcefile);


                bytearrayoutputstream = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bytearrayoutputstream);
                gzip.write(j, x, t);
                gzip.close();

                bufferfragment = bytearrayoutputstream.toByteArray();

                // NO_WRAP keeps the data on one line.
                String encodedData = android.util.Base64.encodeToString(bufferfragment, android.util.Base64.NO_WRAP);
                bytearrayoutputstream.close();

                String docname = Base64.encodeToString(file.AESEncrypt(strfilename.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
                String emailid = Base64.encodeToString(file.AESEncrypt(emailId.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);

                strParameters = "<parameters><fn>" + docname + "</fn>";
                strParameters += "<d>" + encodedData + "</d>";
                strParameters += "<idn>" + emailid + "</idn>";
                // listDate is escaped and sent as lid.
                strParameters += "<lid>" + xmlText(listDate) + "</lid>";

                if ((500000) < ((sourcefile.length() - x))) {
                    String lastpacket = "False";
                    String datasize = String.valueOf(dataLength);
                    datasize = Base64.encodeToString(file.AESEncrypt(datasize.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
                    strParameters += "<lp>" + lastpacket + "</lp>";
                    strParameters += "<ds>" + datasize + "</ds>";

                } else {
                    long temp = sourcefile.length() - x;
                    String lastpacket = "True";
                    String datasize = String.valueOf(temp);
                    datasize = Base64.encodeToString(file.AESEncrypt(datasize.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
                    strParameters += "<lp>" + lastpacket + "</lp>";
                    strParameters += "<ds>" + datasize + "</ds>";

                }


                strParameters += "</parameters>";


                AndroidCommunication communication = new AndroidCommunication(context);

                String stServ = ServicePoint.fnGetServicePointforEmail(emailId, mContext);
                communication.mStrUrl = stServ;

                String serviceResult = communication.executeCommand("ios_TOOLS", "SAVE_WET_SIGN_FOR_IDENTITY", strParameters);

                if (serviceResult.length() > 0) {


                    String stPath = "//result";
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    InputSource inStream = new InputSource();
                    StringReader stString = new StringReader(serviceResult);
                    inStream.setCharacterStream(stString);
                    root = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                    root = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    // Holds the result text of the last chunk sent.
                    mydata = root.getTextContent();

                }

                x = x + 500000;

            }


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

        }
        return mydata;
    }

    public Node fnGetEmailList(Context context, String emailId, String key, String fromIndex, String endIndex) {

        error = "";
        Node rootNode = null;
        String stPath = "";
        Symm smm = new Symm();


        try {


            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting email list= ");

            final String chek_key = "YOUR_AES_KEY_16B";

            String strParameters = "";

            // Each value is escaped, and a null one becomes the text null.
            strParameters = "<parameters><email>" + xmlText(emailId) + "</email>";

            strParameters += "<folder>" + xmlText(key) + "</folder>";

            strParameters += "<start>" + xmlText(fromIndex) + "</start>";

            strParameters += "<end>" + xmlText(endIndex) + "</end>";


            strParameters += "</parameters>";

            String temp = strParameters;

            // The whole parameter XML is encrypted, Base64-encoded and wrapped in a parameters
            // element.
            byte[] fianalresult = smm.AESEncrypt(temp.getBytes(Charset.forName("UTF-8")), chek_key);

            String doc_param = Base64.encodeToString(fianalresult, Base64.DEFAULT);

            strParameters = "";

            strParameters += "<parameters>" + doc_param + "</parameters>";


            AndroidCommunication communication = new AndroidCommunication(context);

            String stServ = ServicePoint.fnGetServicePointforEmail(emailId, mContext);
            communication.mStrUrl = stServ;

            String serviceResult = communication.executeCommand("ios_CLIENT", "GET_MAILDATA_FOLDER_INDEXES", strParameters);

            if (serviceResult.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                InputSource inStream = new InputSource();
                stPath = "//data";
                StringReader stString = new StringReader(serviceResult);
                inStream.setCharacterStream(stString);
                rootNode = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                // Returns the first data element, or null.
                rootNode = (Node) xPath.evaluate(stPath, rootNode, XPathConstants.NODE);
            }


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

            rootNode = null;

        }
        return rootNode;
    }

    public byte[] fnGetEmailGXKFile(Context context, String searchDate, String emailFileName, String emailId) {

        // Both error fields are reset, and failures below set the static strError.
        strError = null;
        error = "";


        Node root;
        String stPath;
        int recordLength;
        byte[] emailFileData = null;
        Symm file = new Symm();
        final String key = "YOUR_AES_KEY_16B";
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting gxk file of selected email list item");

            String stFn = Base64.encodeToString(file.AESEncrypt(emailFileName.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
            // m carries an encrypted 0 in both requests.
            String stm = Base64.encodeToString(file.AESEncrypt(String.valueOf(0).getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);


            String strParameters = "<parameters><fn>" + stFn + "</fn>";
            strParameters += "<m>" + stm + "</m>";
            strParameters += "</parameters>";

            AndroidCommunication communication = new AndroidCommunication(context);

            String stServ = ServicePoint.fnGetServicePointforEmail(emailId, mContext);
            communication.mStrUrl = stServ;

            // The first request reads the file info. Its Length decides how many bytes to
            // download.
            String serviceResult = communication.executeCommand("ios_GSS", "GET_FILE_INFO", strParameters);

            if (serviceResult.length() > 0) {

                XPath xpath = XPathFactory.newInstance().newXPath();
                InputSource inputSource = new InputSource();
                StringReader reader = new StringReader(serviceResult);
                inputSource.setCharacterStream(reader);
                root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);

                stPath = "//result";
                Node result_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);

                if (result_node.getTextContent().toLowerCase().equals("true")) {
                    stPath = "//data";
                    Node data_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);

                    stPath = "//info";
                    Node info_node = (Node) xpath.evaluate(stPath, data_node, XPathConstants.NODE);
                    String str_info = info_node.getTextContent();
                    // The info is decoded with NO_WRAP, then decrypted with the same key.
                    byte[] bFile_info = Base64.decode(str_info, Base64.NO_WRAP);
                    byte[] base64de_info_decrpted = file.AESDecrypt(bFile_info, key);
                    String strinfo = new String(base64de_info_decrpted, "UTF-8");
                    // CDATA markers are removed as text, so the inner XML can be parsed again.
                    strinfo = strinfo.replace("<![CDATA[", "");
                    strinfo = strinfo.replace("]]>", "");
                    inputSource = new InputSource();
                    reader = new StringReader(strinfo);
                    inputSource.setCharacterStream(reader);
                    root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);
                    stPath = "//Length";
                    Node length = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                    String result_length = length.getTextContent();
                    if (result_length.length() > 0) {
                        // An empty Length gives 0, and then no download is made and null is
                        // returned.
                        recordLength = Integer.parseInt(result_length);
                    } else
                        recordLength = 0;

                    int ds = 5 * 100000;

                    // always true: the whole file is requested as one chunk
                    if (recordLength <= recordLength) {
                        ds = recordLength;
                    }
                    String stdataSize = Base64.encodeToString(file.AESEncrypt(String.valueOf(ds).getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
                    int n2 = 0;
                    // A Length of 750000 sets ds to 750000, so one DOWNLOAD_FILE request at start
                    // 0 is made, n2 becomes 750000 and remaining drops to 0.
                    int remaining = recordLength;
                    while (remaining > 0) {


                        String startPositon = String.valueOf(n2);
                        startPositon = Base64.encodeToString(file.AESEncrypt(startPositon.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);


                        strParameters = "<parameters><fn>" + stFn + "</fn>";
                        strParameters += "<ds>" + stdataSize + "</ds>";
                        strParameters += "<sp>" + startPositon + "</sp>";
                        strParameters += "<m>" + stm + "</m>";
                        strParameters += "</parameters>";

                        communication = new AndroidCommunication(context);
                        communication.mStrUrl = ServicePoint.fnGetServicePointforEmail(emailId, mContext);

                        serviceResult = communication.executeCommand("ios_GSS", "DOWNLOAD_FILE", strParameters);

                        if (serviceResult.length() > 0) {

                            reader = new StringReader(serviceResult);
                            // The same InputSource is reused with a new reader.
                            inputSource.setCharacterStream(reader);
                            root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);

                            stPath = "//result";
                            result_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);

                            if (result_node.getTextContent().toLowerCase().equals("true")) {
                                stPath = "//data";
                                data_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                                stPath = "//f";
                                Node xNode = (Node) xpath.evaluate(stPath, data_node, XPathConstants.NODE);
                                String result_data = xNode.getTextContent();

                                if (result_data != null && result_data.length() > 0) {
                                    // Each accepted chunk replaces emailFileData with its
                                    // decompressed bytes.
                                    emailFileData = decompress(Base64.decode(result_data, Base64.DEFAULT));
                                    n2 += ds;

                                    int temp = recordLength - n2;

                                    if (temp >= ds) {
                                    } else {
                                        ds = temp;
                                    }

                                    remaining = temp;
                                } else {
                                    stPath = "//message";
                                    Node message_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                                    String result_message = message_node.getTextContent();
                                    strError = result_message;
                                    // An empty f element returns what was downloaded so far, with
                                    // the server message in strError.
                                    return emailFileData;
                                }

                            } else {
                                stPath = "//message";
                                Node message_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                                String result_message = message_node.getTextContent();
                                strError = result_message;
                                return emailFileData;
                            }

                        } else {
                            return emailFileData;
                        }

                    }


                } else {
                    stPath = "//message";
                    Node message_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                    String result_message = message_node.getTextContent();
                    strError = result_message;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            strError = null;

        }
        return emailFileData;
    }

    private static String xmlText(String value) {
        if (value == null) {
            return null;
        }
        return TextUtils.htmlEncode(value);
    }

    private byte[] decompress(byte[] data) throws IOException {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            // GZIPInputStream with a 32-byte internal buffer.
            GZIPInputStream gZIPInputStream = new GZIPInputStream(byteArrayInputStream, 32);
            byte[] arrbyte = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int n2;
            while ((n2 = gZIPInputStream.read(arrbyte)) > 0) {
                byteArrayOutputStream.write(arrbyte, 0, n2);
            }
            gZIPInputStream.close();
            byteArrayOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }

        // null when the data is not valid gzip.
        return null;
    }

    public String fnRevokeEmail(Context context, String emailFileNameWithoutExtension, String sender) {
        strError = null;
        error = "";

        String revokeResult = null;
        String serviceResult = null;
        String ststatus;
        String gxkFileId;
        String encryptedSender;
        Node emailData;
        String stPath;
        Symm smm = new Symm();
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending email status as revoked");
            //Get ID of the Email
            byte[] byteEncryptedGxkId = smm.AESEncrypt(emailFileNameWithoutExtension.getBytes(Charset.forName("UTF-8")), "YOUR_AES_KEY_16B");
            gxkFileId = Base64.encodeToString(byteEncryptedGxkId, Base64.DEFAULT);
            //Encrypt Sender Email
            byte[] byteEncryptedSender = smm.AESEncrypt(sender.getBytes(Charset.forName("UTF-8")), "YOUR_AES_KEY_16B");
            encryptedSender = Base64.encodeToString(byteEncryptedSender, Base64.DEFAULT);
            byte[] byteEncryptedStatus = smm.AESEncrypt(String.valueOf("revoke").getBytes(Charset.forName("UTF-8")), "YOUR_AES_KEY_16B");
            ststatus = Base64.encodeToString(byteEncryptedStatus, Base64.DEFAULT);

            String strParameters = "";
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder =
                        documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.newDocument();
                // Creating root Element.
                Element rootElement = document.createElement("parameters");

                // add rootElement to document.
                document.appendChild(rootElement);

                Element element1 = document.createElement("g");
                // Values go into CDATA sections, so their Base64 text is not escaped.
                CDATASection cdataSection = document.createCDATASection(gxkFileId);
                element1.appendChild(cdataSection);
                rootElement.appendChild(element1);

                Element element2 = document.createElement("e");
                cdataSection = document.createCDATASection(encryptedSender);
                element2.appendChild(cdataSection);
                rootElement.appendChild(element2);

                Element element3 = document.createElement("s");
                cdataSection = document.createCDATASection(ststatus);
                element3.appendChild(cdataSection);
                rootElement.appendChild(element3);


                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(document);
                // The Transformer writes the document as text. If building it fails, an empty
                // parameter string is sent.
                transformer.transform(source, result);
                strParameters = sw.toString();
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }

            AndroidCommunication communication = new AndroidCommunication(context);
            // The endpoint is resolved for the sender.
            String stServ = ServicePoint.fnGetServicePointforEmail(sender, mContext);
            communication.mStrUrl = stServ;
            String type = "CLIENT";
            String command = "REVOKE_EMAIL";
            String szDataSend = strParameters;
            serviceResult = communication.executeCommand(type, command, szDataSend);
            if (serviceResult.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                InputSource inStream = new InputSource();
                StringReader stString = new StringReader(serviceResult);
                inStream.setCharacterStream(stString);
                Node root = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                stPath = "//result";
                Node result_node = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);

                String result_Value = result_node.getTextContent();
                if (result_Value.toLowerCase().equals("true")) {
                    stPath = "//data";
                    emailData = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    revokeResult = emailData.getTextContent();
                } else {
                    stPath = "//message";
                    emailData = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    strError = emailData.getTextContent();

                }


            }


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            revokeResult = null;
            strError = null;
        }

        // When no result came back and no message was set, strError takes the raw reply. After an
        // exception before the call, that is null.
        if (revokeResult == null) {
            if (strError == null) {
                strError = serviceResult;
            }
        }

        return revokeResult;

    }

    public String fnDeleteEmail(Context context, String userId, String typeOfEmail, String fileNameWithouExtension) {
        strError = null;
        error = "";
        String serviceResult = null;
        String strParameters;
        String deleteResult = null;
        Node deleteEmailIndoNode;
        String stPath;
        Symm smm = new Symm();

        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": deleting email");

            strParameters = "";
            try {


                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder =
                        documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.newDocument();
                // Creating root Element.
                Element rootElement = document.createElement("parameters");

                // add rootElement to document.
                document.appendChild(rootElement);

                Element element1 = document.createElement("email");
                // The address, folder and id go into CDATA sections unencrypted. The whole XML is
                // encrypted afterwards.
                CDATASection cdataSection = document.createCDATASection(userId);
                element1.appendChild(cdataSection);
                rootElement.appendChild(element1);

                Element element2 = document.createElement("folder");
                cdataSection = document.createCDATASection(typeOfEmail);
                element2.appendChild(cdataSection);
                rootElement.appendChild(element2);

                Element element3 = document.createElement("gxkid");
                cdataSection = document.createCDATASection(fileNameWithouExtension);
                element3.appendChild(cdataSection);
                rootElement.appendChild(element3);


                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(document);
                transformer.transform(source, result);
                strParameters = sw.toString();
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }


            String temp = strParameters;

            // The serialized XML is encrypted, Base64-encoded and wrapped in a parameters element.
            String st_att = Base64.encodeToString
                    (smm.AESEncrypt(temp.getBytes(Charset.forName("UTF-8")), "YOUR_AES_KEY_16B"), Base64.DEFAULT);

            st_att = "<parameters>" + st_att + "</parameters>";


            AndroidCommunication communication = new AndroidCommunication(context);
            String stServ = ServicePoint.fnGetServicePointforEmail(userId, mContext);
            communication.mStrUrl = stServ;
            String type = "CLIENT";
            String command = "DELETE_EMAIL";
            String szDataSend = st_att;
            serviceResult = communication.executeCommand(type, command, szDataSend);
            if (serviceResult.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                InputSource inStream = new InputSource();
                StringReader stString = new StringReader(serviceResult);
                inStream.setCharacterStream(stString);
                Node root = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                stPath = "//result";
                Node result_node = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);

                String result_Value = result_node.getTextContent();
                if (result_Value.toLowerCase().equals("true")) {
                    stPath = "//data";
                    deleteEmailIndoNode = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    // Returns the data text on success. A failure leaves the server message in
                    // strError and returns null.
                    deleteResult = deleteEmailIndoNode.getTextContent();


                } else {
                    stPath = "//message";
                    deleteEmailIndoNode = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    strError = deleteEmailIndoNode.getTextContent();


                }


            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            deleteResult = null;
            // An exception clears strError and returns null.
            strError = null;

        }
        return deleteResult;
    }


    /**
     * Returns a Bundle holding either emailid, pwd and yotiid, or a single "error" entry. It never
     * throws; exceptions become the error text.
     */
    public Bundle fnYotiUser(Context context, String strEmailID, String yotiToken) {


        Bundle bundle = new Bundle();
        Document dom = null;
        String xmlUserXml = "";

        String clientparam = "";
        strError = null;
        error = "";
        Symm aes = new Symm();

        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": sending YOTI token to telnobex server.");

            try {
                DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = df.newDocumentBuilder();
                dom = db.newDocument();

                // Top Most Element
                Element topmostelement = dom.createElement("parameters");
                dom.appendChild(topmostelement);

                Element askencrypted = dom.createElement("token");
                // Values go into CDATA sections, so characters such as < and & in the token or
                // email are not turned into entities.
                askencrypted.appendChild(dom.createCDATASection(yotiToken));
                topmostelement.appendChild(askencrypted);

                Element ask2 = dom.createElement("emailid");
                ask2.appendChild(dom.createCDATASection(strEmailID));
                topmostelement.appendChild(ask2);


                Transformer tr = TransformerFactory.newInstance().newTransformer();
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                tr.transform(new DOMSource(dom), result);

                xmlUserXml = writer.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, ex);
            }

            // If building the XML failed above, xmlUserXml is still the empty string, and that is
            // what gets encrypted and sent.
            byte[] encrypted = aes.AESEncrypt(xmlUserXml.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");
            // Base64 text with line breaks, sent without a parameters wrapper.
            clientparam = Base64.encodeToString(encrypted, Base64.DEFAULT);

            // Send the request to the server
            AndroidCommunication connection = new AndroidCommunication(context);
            // The endpoint is resolved for the given address.
            connection.mStrUrl = ServicePoint.fnGetServicePointforEmail(strEmailID, mContext);
            String strResult = connection.executeCommand("ios_CLIENT", "YOTI_PROFILE_DETAILS", clientparam);


            // Only a non-empty reply is parsed; an empty one maps to the generic error below.
            if (strResult.length() > 0) {

                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPath xpath = xPathFactory.newXPath();
                StringReader reader = new StringReader(strResult);
                InputSource inputSource = new InputSource(reader);
                // The reply is parsed once into a root node, because the reader behind the
                // InputSource can only be consumed once; every later query runs against this node.
                Node root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);
                Node rescode = (Node) xpath.evaluate("//result", root, XPathConstants.NODE);

                // The result is compared case-insensitively, so "True" and "TRUE" also count as
                // success. A reply with no result element throws here and ends in the outer catch.
                String strRes = rescode.getTextContent().toLowerCase();
                if (strRes.equals("true")) {
                    Node data = (Node) xpath.evaluate("//data", root, XPathConstants.NODE);
                    Node gwdata = (Node) xpath.evaluate("//gwp_data", data, XPathConstants.NODE);


                    // Every "//name" expression searches the whole document no matter which
                    // context node is passed, so the data and gwdata nodes do not narrow these
                    // lookups; the first matching element anywhere in the reply wins.
                    Node emailNode = (Node) xpath.evaluate("//emailid", gwdata, XPathConstants.NODE);
                    String emailFetched = emailNode.getTextContent();

                    Node encryptedPasswordNode = (Node) xpath.evaluate("//pwd", gwdata, XPathConstants.NODE);
                    String encryptedPassword = encryptedPasswordNode.getTextContent();


                    Node yotiNode = (Node) xpath.evaluate("//yotiid", gwdata, XPathConstants.NODE);
                    String yotiKey = yotiNode.getTextContent();


                    // All three values must be non-empty before decrypting, because the returned
                    // yotiid is also the key used to decrypt the password.
                    if (!TextUtils.isEmpty(emailFetched) && !TextUtils.isEmpty(encryptedPassword) && !TextUtils.isEmpty(yotiKey)) {
                        byte[] data2 = Base64.decode(encryptedPassword, Base64.DEFAULT);
                        // The yotiid from the reply is the decryption key for the password.
                        byte[] bb = aes.AESDecrypt(data2, yotiKey);

                        // This uses the platform default charset, which is UTF-8 on Android.
                        String passwordString = new String(bb);
                        if (!TextUtils.isEmpty(passwordString)) {
                            bundle.putString("emailid", emailFetched);
                            bundle.putString("pwd", passwordString);
                            bundle.putString("yotiid", yotiKey);

                        } else {
                            strError = "Unable parse details.";
                            bundle.putString("error", strError);
                        }
                    } else {
                        // Email and yotiid present but no password means the account has no Yoti
                        // set up; every other combination of missing fields gets the generic
                        // message.
                        if (!TextUtils.isEmpty(emailFetched) && TextUtils.isEmpty(encryptedPassword) && !TextUtils.isEmpty(yotiKey)) {
                            strError = "Yoti is not configured for '" + emailFetched + "'";
                            bundle.putString("error", strError);
                        } else {
                            strError = "Unable to authenticate Yoti, cannot get details.";
                            bundle.putString("error", strError);
                        }
                    }

                } else {
                    Node strMessageNode = (Node) xpath.evaluate("//message", root, XPathConstants.NODE);
                    strError = strMessageNode.getTextContent();
                    bundle.putString("error", strError);
                }
            } else {
                strError = "Something went wrong, unable to authenticate Yoti";
                bundle.putString("error", strError);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, ex);

            // The error entry holds the exception message, which can be null, while strError is
            // cleared so callers reading it see null.
            bundle.putString("error", ex.getMessage());
            strError = null;
        }
        return bundle;
    }

    /**
     * Returns the text of otpmatched from a successful reply. It returns null when the reply is
     * empty, when result is not true (strError then holds the server message), or when any
     * exception occurs.
     */
    public String fnValidate2FAOTP(Context context, String strEmailID, String strOTP, String strpairType, String strphone) {

        Document dom = null;
        String xmlUserXml = "";

        String clientparam = "";
        strError = null;
        error = "";
        Symm aes = new Symm();

        String userOTPMatched = null;

        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Validating otp");

            try {
                DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = df.newDocumentBuilder();
                dom = db.newDocument();

                // Top Most Element
                Element topmostelement = dom.createElement("parameters");
                dom.appendChild(topmostelement);

                Element askencrypted = dom.createElement("lid");
                // Each value goes into a CDATA section without escaping.
                askencrypted.appendChild(dom.createCDATASection(strEmailID));
                topmostelement.appendChild(askencrypted);

                Element ask2 = dom.createElement("OTP");
                ask2.appendChild(dom.createCDATASection(strOTP));
                topmostelement.appendChild(ask2);

                Element ask3 = dom.createElement("pairtype");
                ask3.appendChild(dom.createCDATASection(strpairType));
                topmostelement.appendChild(ask3);

                Element ask4 = dom.createElement("Phone");
                ask4.appendChild(dom.createCDATASection(strphone));
                topmostelement.appendChild(ask4);

                Transformer tr = TransformerFactory.newInstance().newTransformer();
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                tr.transform(new DOMSource(dom), result);

                xmlUserXml = writer.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, ex);
            }

            byte[] encrypted = aes.AESEncrypt(xmlUserXml.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");
            clientparam = Base64.encodeToString(encrypted, Base64.DEFAULT);

            // Send the request to the server
            AndroidCommunication connection = new AndroidCommunication(context);
            // The endpoint is resolved for the given address.
            connection.mStrUrl = ServicePoint.fnGetServicePointforEmail(strEmailID, mContext);
            String strResult = connection.executeCommand("ios_CLIENT", "VALIDATE_OTP", clientparam);


            if (strResult.length() > 0) {

                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPath xpath = xPathFactory.newXPath();
                StringReader reader = new StringReader(strResult);
                InputSource inputSource = new InputSource(reader);
                Node root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);
                Node rescode = (Node) xpath.evaluate("//result", root, XPathConstants.NODE);

                String strRes = rescode.getTextContent().toLowerCase();
                if (strRes.equals("true")) {
                    Node data = (Node) xpath.evaluate("//data", root, XPathConstants.NODE);
                    Node otpvalid = (Node) xpath.evaluate("//otpmatched", data, XPathConstants.NODE);
                    // The otpmatched text is returned exactly as sent.
                    userOTPMatched = otpvalid.getTextContent();

                } else {
                    Node strMessageNode = (Node) xpath.evaluate("//message", root, XPathConstants.NODE);
                    strError = strMessageNode.getTextContent();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, ex);

            strError = null;
        }
        return userOTPMatched;
    }

    /**
     * Despite the name, this overload only asks the server to send a login OTP by SMS. The reply
     * is ignored and the method always returns null.
     */
    public String fnValidate2FAOTP(Context context, String strEmailID) {

        Document dom = null;
        String xmlUserXml = "";

        String clientparam = "";
        strError = null;
        error = "";
        Symm aes = new Symm();

        String userOTPMatched = null;

        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": sms otp sending for " + strEmailID);

            try {
                DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = df.newDocumentBuilder();
                dom = db.newDocument();

                // Top Most Element
                Element topmostelement = dom.createElement("parameters");
                dom.appendChild(topmostelement);

                Element askencrypted = dom.createElement("lid");
                // Only the login id is sent, in a CDATA section.
                askencrypted.appendChild(dom.createCDATASection(strEmailID));
                topmostelement.appendChild(askencrypted);

                Transformer tr = TransformerFactory.newInstance().newTransformer();
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                tr.transform(new DOMSource(dom), result);

                xmlUserXml = writer.toString();

            } catch (Exception ex) {
                ex.printStackTrace();
                LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, ex);
            }

            byte[] encrypted = aes.AESEncrypt(xmlUserXml.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");
            clientparam = Base64.encodeToString(encrypted, Base64.DEFAULT);

            // Ask the server to send the OTP by SMS
            AndroidCommunication connection = new AndroidCommunication(context);
            connection.mStrUrl = ServicePoint.fnGetServicePointforEmail(strEmailID, mContext);
            // The reply is discarded, so a failed send is not reported.
            connection.executeCommand("ios_CLIENT", "SEND_OTP_ON_MOBILE_FOR_LOGIN", clientparam);


        } catch (Exception ex) {
            ex.printStackTrace();
            LoggerTelnobex.fnLogException(mContext,DEBUG_STRING, ex);

            strError = null;
        }
        return userOTPMatched;
    }

    /**
     * Sends an exception report, tagged with platform and site name, to the server. It returns
     * nothing and never throws.
     */
    public void fnLogException(Context context, String strEmailID, String strException) {

        Document dom = null;
        String xml = "";
        String clientparam = "";
        strError = null;
        error = "";
        Symm aes = new Symm();


        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending exception to server");

            // The SDK name is the VERSION_CODES field found at index SDK_INT, giving a string
            // shaped like "TelnobexForAndroid(NAME) (release)". Any exception here, including an
            // index past the end of the field array, skips the whole report through the outer
            // catch.
            String strOSVERSION = "TelnobexForAndroid("+Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName()+") (" + Build.VERSION.RELEASE + ")";

            // The file handler is built from the static ActivityAuthentication.mContext, not from
            // the context argument.
            GXKFileHandler gxkFileHandler = new GXKFileHandler(ActivityAuthentication.mContext);
            gxkFileHandler.getServicePoint();
            String strURL = gxkFileHandler.getServicePoint();
            String strSiteName = "Live";
            // A service point URL containing "gwp1" is reported as the Test site; any other URL is
            // reported as Live.
            if (strURL.contains("gwp1")) {
                strSiteName = "Test";
            } else {
                strSiteName = "Live";
            }

            try {
                DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = df.newDocumentBuilder();
                dom = db.newDocument();

                // Top Most Element
                Element topmostelement = dom.createElement("parameters");
                dom.appendChild(topmostelement);

                // Process Id
                Element processid = dom.createElement("process_id");
                // process_id is always 1.
                String strProcessId = "1";
                processid.appendChild(dom.createCDATASection(String.valueOf(strProcessId)));
                topmostelement.appendChild(processid);

                // Platform
                Element platform = dom.createElement("platform");
                platform.appendChild(dom.createCDATASection(strOSVERSION));
                topmostelement.appendChild(platform);

                // Site Name
                Element sitename = dom.createElement("sitename");
                sitename.appendChild(dom.createCDATASection(strSiteName));
                topmostelement.appendChild(sitename);

                // Exception
                Element emailid = dom.createElement("exception");
                emailid.appendChild(dom.createCDATASection(strException));
                topmostelement.appendChild(emailid);


                Transformer tr = TransformerFactory.newInstance().newTransformer();
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);
                tr.transform(new DOMSource(dom), result);

                xml = writer.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            byte[] encrypted = aes.AESEncrypt(xml.getBytes(Charset.forName("UTF-8")), "AES_KEY_PLACEHOLDER");
            String encodeString = Base64.encodeToString(encrypted, Base64.DEFAULT);
            // Unlike the other requests, this payload is wrapped in a parameters element after
            // Base64 encoding.
            clientparam = "<parameters>" + encodeString + "</parameters>";

            // Send the report to the server
            AndroidCommunication connection = new AndroidCommunication(context);
            // The report goes to the servicePoint captured when this object was created, not to a
            // per-email service point.
            connection.mStrUrl = servicePoint;
            // The payload is encrypted with a fixed key and sent as REPORT_EXCEPTION.
            connection.executeCommand("CLIENT", "REPORT_EXCEPTION", clientparam);

        } catch (Exception ex) {
            strError = null;
            ex.printStackTrace();
        }


    }

    /**
     * Parses the identity only when getResult accepts the reply, using the stored address and the
     * saved password. setStrEmailAddress must be called before the reply arrives, or the empty
     * default is used.
     */
    public class FetchIDentityCallback implements OnWSDone {
        public String getStrEmailAddress() {
            return strEmailAddress;
        }

        public void setStrEmailAddress(String strEmailAddress) {
            this.strEmailAddress = strEmailAddress;
        }

        /**
         * With the empty default, parseIdentity makes no identity current unless its address or
         * username is empty.
         */
        String strEmailAddress = "";

        @Override
        public void onWebServiceDone(String strToDecrypt) {

            // A reply that getResult rejects is dropped, and only error is updated.
            if (getResult(strToDecrypt)) {
                // The parse result is not passed on, because the callback returns nothing.
                parseIdentity(strToDecrypt, strEmailAddress, SharedPrefManager.getPassword());


            }

        }
    }

    /**
     * Called with the raw reply text once a web service call completes.
     */
    public interface OnWSDone {

        public void onWebServiceDone(String strToDecrypt);
    }

}
