package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.telnobex.galaxkeyandroid.ActivityAuthentication;
import com.telnobex.galaxkeyandroid.util.SharedPrefManager;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class KSecure {
    private String error = "";

    String DEBUG_STRING = getClass().getName();

    Context mContext;

    /**
     * Shared by all instances. Each call clears it at the start, sets it to a server message or
     * fixed text when it fails, and resets it to null if an exception is thrown.
     */
    public static String strError;

    public String servicePoint = ServicePoint.getServicePoint();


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
            clientparam = Base64.encodeToString(encrypted, Base64.DEFAULT);

            // Send the request to the server
            AndroidCommunication connection = new AndroidCommunication(context);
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

        String strEmailAddress = "";

        @Override
        public void onWebServiceDone(String strToDecrypt) {

            if (getResult(strToDecrypt)) {
                parseIdentity(strToDecrypt, strEmailAddress, SharedPrefManager.getPassword());


            }

        }
    }

    /**
     * getValue gives -1 for a failed lookup and 0 when the file is found nowhere. Codes 1 and 3
     * mean the file exists and is not revoked; 2 and 4 mean it exists and is revoked.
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

    /**
     * Called with the raw reply text once a web service call completes.
     */
    public interface OnWSDone {

        public void onWebServiceDone(String strToDecrypt);
    }
}
