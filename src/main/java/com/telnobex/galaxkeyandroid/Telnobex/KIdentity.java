/*
 * Holds one identity's account, key, mail server and configuration values in package-visible
 * fields and converts them to and from a flat XML document. getXML builds a DOM with one text
 * element per field and serializes it with a plain Transformer. setXML finds the /identity root
 * with XPath and maps each child element name, ignoring case, back to its field. Numbers and
 * booleans are stored as their String.valueOf text and read back with Integer.parseInt and
 * Boolean.parseBoolean. Both methods catch every exception, log it through LoggerTelnobex and
 * report failure as an empty string or false instead of throwing.
 */
package com.telnobex.galaxkeyandroid.Telnobex;

import java.io.StringReader;
import java.io.StringWriter;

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
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One identity (email account) of the logged-in user. KSecure fills the fields from the server's
 * identity xml and keeps the list in telnobex.dat, one getXML() document per identity, read back
 * with setXML().
 */
public class KIdentity {

    /**
     * Tag passed to LoggerTelnobex; it holds the fully qualified class name and is set for each
     * instance.
     */
    String DEBUG_STRING = getClass().getName();

    // Login of the account the identity belongs to
    String username = "";
    /**
     * String fields start as "", so getXML writes empty elements and getters return "" rather than
     * null before anything fills them.
     */
    String password = "";
    String rawPass = "";

    // Key details
    String emailId = "";
    String privateKey = "";
    String status = "";
    String mode = "";
    String m_strDecryptionKeyBySymmIosSensi = "";
    /**
     * int and boolean fields default to 0 and false, and they stay so when setXML finds no element
     * for them.
     */
    int keyType;
    String validFrom = "";
    String validTo = "";
    String createdOn = "";
    String keyMode = "";
    int resellerId;
    String resellerLogo = "";
    boolean allowNotification;
    String emailBodySignature = "";
    String str2FA = "";

    // Mail account details
    int mailType;
    String mailLoginId = "";
    String mailPWD = "";
    String exchangeURL = "";
    String imapServer = "";
    String smtpServer = "";
    int imapPort;
    int smtpPort;
    boolean useSSL;
    boolean useTls;
    boolean isSMTPSecured;

    // Configuration
    int login_timeout_on_clients_in_mins;
    boolean bShould_Digitally_sign;
    String m_StrSignSubject = "";
    String m_str_SignedBodyText = "";
    boolean bStore_Email_To_Gss_Folder;
    boolean bGssEnabled;
    String m_strCustomEncryptionEmailHtml = "";
    String m_strCustomEncryptionEmail = "";
    String strRegion = "";
    String strBucket = "";
    String strAwsLoginId = "";
    String strAwsPassword = "";
    String m_strStoreGSSFiles = "";
    String m_strPrivateGssKeyValueRef = "";
    int m_AuthMode;

    // Unregistered identities only
    int unregReason;

    // Endpoints the identity was loaded from
    String servicePoint = "";
    String servicePointGms = "";

    public KIdentity() {
    }

    public String getUsername() {
        return username;
    }

    public String getRawPass() {
        return rawPass;
    }

    public String getEmailId() {
        return emailId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getStatus() {
        return status;
    }

    public int keyType() {
        return keyType;
    }

    public boolean getAllowNotification() {
        return allowNotification;
    }

    /**
     * Only a few fields have setters; the rest are assigned directly from this package or restored
     * by setXML.
     */
    public void setAllowNotification(boolean allowNotification) {
        this.allowNotification = allowNotification;
    }

    public String geteMailBodySignature() {
        return emailBodySignature;
    }

    public String get2FA() {
        return str2FA;
    }

    public void set2FA(String str2FA) {
        this.str2FA = str2FA;
    }

    /**
     * There is no getter for mailPWD in this class; it goes to storage through getXML like every
     * other field.
     */
    public void setMailPWD(String mailPWD) {
        this.mailPWD = mailPWD;
    }

    public int getLoginTimeoutOnClients() {
        return login_timeout_on_clients_in_mins;
    }

    public boolean getShould_Digitally_Sign() {
        return bShould_Digitally_sign;
    }

    public String getSignSubject() {
        return m_StrSignSubject;
    }

    public String getSignBodyText() {
        return m_str_SignedBodyText;
    }

    public boolean getStore_Email_To_Gss_Folder() {
        return bStore_Email_To_Gss_Folder;
    }

    public boolean getGssEnabled() {
        return bGssEnabled;
    }

    public String getRegiion() {
        return strRegion;
    }

    public String getBucket() {
        return strBucket;
    }

    public String getAwsLoginId() {
        return strAwsLoginId;
    }

    public String getAwsPassword() {
        return strAwsPassword;
    }

    public String getStoreGSSFiles() {
        return m_strStoreGSSFiles;
    }

    public String getPrivateGssKeyValueRef() {
        return m_strPrivateGssKeyValueRef;
    }

    public int getUnregReason() {
        return unregReason;
    }

    public String getServicePoint() {
        return servicePoint;
    }

    /**
     * The email id is the label of the identity in lists, and pickers hand it back as the chosen
     * identity.
     */
    @Override
    public String toString() {
        return emailId;
    }

    /**
     * Writes every field as one child element of an <identity> root, named after the field.
     * Values are written as text, so markup in them (signature or template html) is escaped and
     * comes back unchanged through setXML. Returns "" if the document cannot be built.
     */
    public String getXML() {
        // Remains "" when any step below throws, so callers must treat an empty result as failure.
        String strXML = "";
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // The builder here only creates an empty document and parses nothing.
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document xmlIdentity = documentBuilder.newDocument();
            // The root name must stay "identity", because setXML looks only for /identity.
            Element rootElement = xmlIdentity.createElement("identity");
            xmlIdentity.appendChild(rootElement);

            // Each element name must match the name setXML compares against; a name renamed here
            // alone would be skipped on reading, and its field would silently keep its default.
            fnAddNode(xmlIdentity, rootElement, "username", username);
            fnAddNode(xmlIdentity, rootElement, "password", password);
            fnAddNode(xmlIdentity, rootElement, "rawPass", rawPass);
            fnAddNode(xmlIdentity, rootElement, "emailId", emailId);
            fnAddNode(xmlIdentity, rootElement, "privateKey", privateKey);
            fnAddNode(xmlIdentity, rootElement, "status", status);
            fnAddNode(xmlIdentity, rootElement, "mode", mode);
            fnAddNode(xmlIdentity, rootElement, "m_strDecryptionKeyBySymmIosSensi", m_strDecryptionKeyBySymmIosSensi);
            // Numbers are written as decimal text, for example keyType 2 as "2", which
            // Integer.parseInt in setXML reads back.
            fnAddNode(xmlIdentity, rootElement, "keyType", String.valueOf(keyType));
            fnAddNode(xmlIdentity, rootElement, "validFrom", validFrom);
            fnAddNode(xmlIdentity, rootElement, "validTo", validTo);
            fnAddNode(xmlIdentity, rootElement, "createdOn", createdOn);
            fnAddNode(xmlIdentity, rootElement, "keyMode", keyMode);
            fnAddNode(xmlIdentity, rootElement, "resellerId", String.valueOf(resellerId));
            fnAddNode(xmlIdentity, rootElement, "resellerLogo", resellerLogo);
            // Booleans are written as "true" or "false"; on reading, Boolean.parseBoolean turns
            // any other text into false.
            fnAddNode(xmlIdentity, rootElement, "allowNotification", String.valueOf(allowNotification));
            fnAddNode(xmlIdentity, rootElement, "emailBodySignature", emailBodySignature);
            fnAddNode(xmlIdentity, rootElement, "str2FA", str2FA);

            fnAddNode(xmlIdentity, rootElement, "mailType", String.valueOf(mailType));
            fnAddNode(xmlIdentity, rootElement, "mailLoginId", mailLoginId);
            fnAddNode(xmlIdentity, rootElement, "mailPWD", mailPWD);
            fnAddNode(xmlIdentity, rootElement, "exchangeURL", exchangeURL);
            fnAddNode(xmlIdentity, rootElement, "imapServer", imapServer);
            fnAddNode(xmlIdentity, rootElement, "smtpServer", smtpServer);
            fnAddNode(xmlIdentity, rootElement, "imapPort", String.valueOf(imapPort));
            fnAddNode(xmlIdentity, rootElement, "smtpPort", String.valueOf(smtpPort));
            fnAddNode(xmlIdentity, rootElement, "useSSL", String.valueOf(useSSL));
            fnAddNode(xmlIdentity, rootElement, "useTls", String.valueOf(useTls));
            fnAddNode(xmlIdentity, rootElement, "isSMTPSecured", String.valueOf(isSMTPSecured));

            fnAddNode(xmlIdentity, rootElement, "login_timeout_on_clients_in_mins", String.valueOf(login_timeout_on_clients_in_mins));
            fnAddNode(xmlIdentity, rootElement, "bShould_Digitally_sign", String.valueOf(bShould_Digitally_sign));
            fnAddNode(xmlIdentity, rootElement, "m_StrSignSubject", m_StrSignSubject);
            fnAddNode(xmlIdentity, rootElement, "m_str_SignedBodyText", m_str_SignedBodyText);
            fnAddNode(xmlIdentity, rootElement, "bStore_Email_To_Gss_Folder", String.valueOf(bStore_Email_To_Gss_Folder));
            fnAddNode(xmlIdentity, rootElement, "bGssEnabled", String.valueOf(bGssEnabled));
            fnAddNode(xmlIdentity, rootElement, "m_strCustomEncryptionEmailHtml", m_strCustomEncryptionEmailHtml);
            fnAddNode(xmlIdentity, rootElement, "m_strCustomEncryptionEmail", m_strCustomEncryptionEmail);
            fnAddNode(xmlIdentity, rootElement, "strRegion", strRegion);
            fnAddNode(xmlIdentity, rootElement, "strBucket", strBucket);
            fnAddNode(xmlIdentity, rootElement, "strAwsLoginId", strAwsLoginId);
            fnAddNode(xmlIdentity, rootElement, "strAwsPassword", strAwsPassword);
            fnAddNode(xmlIdentity, rootElement, "m_strStoreGSSFiles", m_strStoreGSSFiles);
            fnAddNode(xmlIdentity, rootElement, "m_strPrivateGssKeyValueRef", m_strPrivateGssKeyValueRef);
            fnAddNode(xmlIdentity, rootElement, "m_AuthMode", String.valueOf(m_AuthMode));

            fnAddNode(xmlIdentity, rootElement, "unregReason", String.valueOf(unregReason));

            fnAddNode(xmlIdentity, rootElement, "servicePoint", servicePoint);
            fnAddNode(xmlIdentity, rootElement, "servicePointGms", servicePointGms);

            TransformerFactory tf = TransformerFactory.newInstance();
            // A Transformer created without a stylesheet copies the tree unchanged; no output
            // properties are set, so the text keeps the default XML declaration and has no
            // indentation.
            Transformer transformer = tf.newTransformer();

            StringWriter writer = new StringWriter();
            // Elements appear in the order they were added, which setXML does not depend on
            // because it matches by name.
            transformer.transform(new DOMSource(xmlIdentity), new StreamResult(writer));
            strXML = writer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are only logged here, and the caller sees nothing but the empty return
            // value.
            LoggerTelnobex.fnLogException(null, DEBUG_STRING, e);
        }
        return strXML;
    }

    // A null value is written as an empty element
    private void fnAddNode(Document document, Element parent, String strName, String strValue) {
        Element element = document.createElement(strName);
        element.appendChild(document.createTextNode(strValue == null ? "" : strValue));
        parent.appendChild(element);
    }

    /**
     * Reads a document written by getXML. Returns false if there is no <identity> root or a value
     * cannot be read (for example a non-numeric number field); fields whose elements are absent
     * keep their defaults.
     */
    public boolean setXML(String sXML) {
        // Becomes true only after every child has been read, so one unreadable value fails the
        // whole call even though fields read before it have already been overwritten.
        boolean bResult = false;
        try {
            // A new XPath is made for each call, because XPath objects are not thread-safe.
            XPath xpath = XPathFactory.newInstance().newXPath();
            // XPath parses sXML itself: malformed or empty text throws, and a null sXML throws in
            // StringReader, so each of these ends in the catch and returns false.
            Node identityNode = (Node) xpath.evaluate("/identity", new InputSource(new StringReader(sXML)), XPathConstants.NODE);
            // A well-formed document with a different root element gives null here.
            if (identityNode == null) {
                return false;
            }

            // Only direct children of the root are visited; elements nested deeper are never
            // mapped to fields.
            NodeList childList = identityNode.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++) {
                Node childNode = childList.item(i);
                // getChildNodes also returns whitespace text and comments between elements, which
                // must not be taken as field values.
                if (childNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String sKey = childNode.getNodeName();
                // getTextContent joins all the text below the element, so an empty element gives
                // "" and any nested markup is flattened to its text.
                String sValue = childNode.getTextContent();

                // The chain stops at the first match; element names no branch matches are ignored,
                // and a repeated element overwrites the earlier value. Integer.parseInt throws on
                // empty or non-numeric text, such as an empty imapPort element, which ends the
                // loop and makes the call return false.
                if (sKey.equalsIgnoreCase("username")) username = sValue;
                else if (sKey.equalsIgnoreCase("password")) password = sValue;
                else if (sKey.equalsIgnoreCase("rawPass")) rawPass = sValue;
                else if (sKey.equalsIgnoreCase("emailId")) emailId = sValue;
                else if (sKey.equalsIgnoreCase("privateKey")) privateKey = sValue;
                else if (sKey.equalsIgnoreCase("status")) status = sValue;
                else if (sKey.equalsIgnoreCase("mode")) mode = sValue;
                else if (sKey.equalsIgnoreCase("m_strDecryptionKeyBySymmIosSensi")) m_strDecryptionKeyBySymmIosSensi = sValue;
                else if (sKey.equalsIgnoreCase("keyType")) keyType = Integer.parseInt(sValue);
                else if (sKey.equalsIgnoreCase("validFrom")) validFrom = sValue;
                else if (sKey.equalsIgnoreCase("validTo")) validTo = sValue;
                else if (sKey.equalsIgnoreCase("createdOn")) createdOn = sValue;
                else if (sKey.equalsIgnoreCase("keyMode")) keyMode = sValue;
                else if (sKey.equalsIgnoreCase("resellerId")) resellerId = Integer.parseInt(sValue);
                else if (sKey.equalsIgnoreCase("resellerLogo")) resellerLogo = sValue;
                else if (sKey.equalsIgnoreCase("allowNotification")) allowNotification = Boolean.parseBoolean(sValue);
                else if (sKey.equalsIgnoreCase("emailBodySignature")) emailBodySignature = sValue;
                else if (sKey.equalsIgnoreCase("str2FA")) str2FA = sValue;

                else if (sKey.equalsIgnoreCase("mailType")) mailType = Integer.parseInt(sValue);
                else if (sKey.equalsIgnoreCase("mailLoginId")) mailLoginId = sValue;
                else if (sKey.equalsIgnoreCase("mailPWD")) mailPWD = sValue;
                else if (sKey.equalsIgnoreCase("exchangeURL")) exchangeURL = sValue;
                else if (sKey.equalsIgnoreCase("imapServer")) imapServer = sValue;
                else if (sKey.equalsIgnoreCase("smtpServer")) smtpServer = sValue;
                else if (sKey.equalsIgnoreCase("imapPort")) imapPort = Integer.parseInt(sValue);
                else if (sKey.equalsIgnoreCase("smtpPort")) smtpPort = Integer.parseInt(sValue);
                else if (sKey.equalsIgnoreCase("useSSL")) useSSL = Boolean.parseBoolean(sValue);
                else if (sKey.equalsIgnoreCase("useTls")) useTls = Boolean.parseBoolean(sValue);
                else if (sKey.equalsIgnoreCase("isSMTPSecured")) isSMTPSecured = Boolean.parseBoolean(sValue);

                else if (sKey.equalsIgnoreCase("login_timeout_on_clients_in_mins")) login_timeout_on_clients_in_mins = Integer.parseInt(sValue);
                else if (sKey.equalsIgnoreCase("bShould_Digitally_sign")) bShould_Digitally_sign = Boolean.parseBoolean(sValue);
                else if (sKey.equalsIgnoreCase("m_StrSignSubject")) m_StrSignSubject = sValue;
                else if (sKey.equalsIgnoreCase("m_str_SignedBodyText")) m_str_SignedBodyText = sValue;
                else if (sKey.equalsIgnoreCase("bStore_Email_To_Gss_Folder")) bStore_Email_To_Gss_Folder = Boolean.parseBoolean(sValue);
                else if (sKey.equalsIgnoreCase("bGssEnabled")) bGssEnabled = Boolean.parseBoolean(sValue);
                else if (sKey.equalsIgnoreCase("m_strCustomEncryptionEmailHtml")) m_strCustomEncryptionEmailHtml = sValue;
                else if (sKey.equalsIgnoreCase("m_strCustomEncryptionEmail")) m_strCustomEncryptionEmail = sValue;
                else if (sKey.equalsIgnoreCase("strRegion")) strRegion = sValue;
                else if (sKey.equalsIgnoreCase("strBucket")) strBucket = sValue;
                else if (sKey.equalsIgnoreCase("strAwsLoginId")) strAwsLoginId = sValue;
                else if (sKey.equalsIgnoreCase("strAwsPassword")) strAwsPassword = sValue;
                else if (sKey.equalsIgnoreCase("m_strStoreGSSFiles")) m_strStoreGSSFiles = sValue;
                else if (sKey.equalsIgnoreCase("m_strPrivateGssKeyValueRef")) m_strPrivateGssKeyValueRef = sValue;
                else if (sKey.equalsIgnoreCase("m_AuthMode")) m_AuthMode = Integer.parseInt(sValue);

                else if (sKey.equalsIgnoreCase("unregReason")) unregReason = Integer.parseInt(sValue);

                else if (sKey.equalsIgnoreCase("servicePoint")) servicePoint = sValue;
                else if (sKey.equalsIgnoreCase("servicePointGms")) servicePointGms = sValue;
            }

            // Reached only when no value failed to parse, even if the root had no recognised
            // children at all.
            bResult = true;
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(null, DEBUG_STRING, e);
        }
        return bResult;
    }
}
