/*
 * Represents one audit record as twelve public string fields and turns it into an encrypted
 * payload. The constructor sets every field to an empty string except the agent, which gets a
 * fixed name, and the timestamp, taken at construction in UTC. Callers fill in the fields they
 * need and then call getXml. getXml writes each field into its own CDATA element under a
 * parameters root, serializes the document, encrypts its UTF-8 bytes with Symm.AESEncrypt and
 * Constants.ENCRYPTION_KEY, and returns the ciphertext as Base64.
 */
package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.util.Base64;

import com.telnobex.galaxkeycorelib.Symm;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

// Object for Telnobex Audit Entry
public class GXKAuditEntry {

    String DEBUG_STRING = getClass().getName();

    public String strLoggedInUser;
    public String strOwnerIdentity;
    public String strAction;
    public String strAgent;
    public String strRecipients;
    public String strSecuredObject;
    public String strDetails;
    public String strOldValue;
    public String strNewValue;
    public String strDateTime;
    public String strAffectedIdentity;
    /**
     * Passed through as text in the LOGTOSQL element; this class gives it no meaning.
     */
    public String strLogToSql;

    public GXKAuditEntry() {
        strLoggedInUser = "";
        strOwnerIdentity = "";
        strAction = "";
        strAgent = "Telnobex Android";
        strRecipients = "";
        strSecuredObject = "";
        strDetails = "";
        strOldValue = "";
        strNewValue = "";
        strAffectedIdentity = "";
        strLogToSql = "";

        // The format is "yyyy-MM-dd HH:mm:ss" with a 24-hour clock and no zone suffix, so the UTC
        // zone on this formatter is what makes the text UTC.
        DateFormat dateFormat_ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat_.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date_ = new Date();
        // The Calendar round trip returns the same instant it was given; the zone that affects the
        // output is the one set on the formatter above.
        Calendar calendar_ = Calendar.getInstance();
        calendar_.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar_.setTime(date_);
        date_ = calendar_.getTime();
        strDateTime = dateFormat_.format(date_);
    }

    /**
     * The context is used only for exception logging.
     */
    public String getXml(Context aContext) {

        String strXMLParameters = "";
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // Defining the XML document
            Document AddXMLParameters = documentBuilder.newDocument();
            Element RootElement = AddXMLParameters.createElement("parameters");
            AddXMLParameters.appendChild(RootElement);

            Element LoggedinUser = AddXMLParameters.createElement("LOGGEDINUSER");
            // CDATA sections let field text contain characters such as < and & without escaping.
            LoggedinUser.appendChild(AddXMLParameters.createCDATASection(strLoggedInUser));
            RootElement.appendChild(LoggedinUser);

            Element OwnerIdentity = AddXMLParameters.createElement("OWNERIDENTITY");
            OwnerIdentity.appendChild(AddXMLParameters.createCDATASection(strOwnerIdentity));
            RootElement.appendChild(OwnerIdentity);

            Element Action = AddXMLParameters.createElement("ACTION");
            Action.appendChild(AddXMLParameters.createCDATASection(strAction));
            RootElement.appendChild(Action);

            Element Agent = AddXMLParameters.createElement("AGENT");
            Agent.appendChild(AddXMLParameters.createCDATASection(strAgent));
            RootElement.appendChild(Agent);

            Element Recipients = AddXMLParameters.createElement("RECIPIENTS");
            Recipients.appendChild(AddXMLParameters.createCDATASection(strRecipients));
            RootElement.appendChild(Recipients);

            Element SecuredObject = AddXMLParameters.createElement("SECUREDOBJECT");
            SecuredObject.appendChild(AddXMLParameters.createCDATASection(strSecuredObject));
            RootElement.appendChild(SecuredObject);

            Element Details = AddXMLParameters.createElement("DETAILS");
            Details.appendChild(AddXMLParameters.createCDATASection(strDetails));
            RootElement.appendChild(Details);

            Element OldValue = AddXMLParameters.createElement("OLDVALUE");
            OldValue.appendChild(AddXMLParameters.createCDATASection(strOldValue));
            RootElement.appendChild(OldValue);

            Element NewValue = AddXMLParameters.createElement("NEWVALUE");
            NewValue.appendChild(AddXMLParameters.createCDATASection(strNewValue));
            RootElement.appendChild(NewValue);

            Element DateTime = AddXMLParameters.createElement("DATETIME");
            DateTime.appendChild(AddXMLParameters.createCDATASection(strDateTime));
            RootElement.appendChild(DateTime);

            Element AffectedIdentity = AddXMLParameters.createElement("AFFECTEDIDENTITY");
            AffectedIdentity.appendChild(AddXMLParameters.createCDATASection(strAffectedIdentity));
            RootElement.appendChild(AffectedIdentity);

            Element LogToSql = AddXMLParameters.createElement("LOGTOSQL");
            LogToSql.appendChild(AddXMLParameters.createCDATASection(strLogToSql));
            RootElement.appendChild(LogToSql);

            // A default Transformer writes the DOM out as it is, so child elements appear in the
            // order they were appended above.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();

            StringWriter writer = new StringWriter();
            StreamResult streamResult = new StreamResult(writer);
            transformer.transform(new DOMSource(AddXMLParameters), streamResult);
            strXMLParameters = writer.toString();
        } catch (Exception e) {
            // If building or serializing fails, strXMLParameters stays empty, and that empty
            // string is still encrypted and returned.
            e.printStackTrace();
            LoggerTelnobex.fnLogException(aContext, DEBUG_STRING, e);
        }
        // Encryption of the XML string
        Symm objSymm = new Symm();
        // Encryption sits outside the try block, so it runs whether or not the XML was built; the
        // plaintext is the UTF-8 encoding of the serialized XML.
        byte[] encrypted_bytes = objSymm.AESEncrypt(strXMLParameters.getBytes((Charset.forName("UTF-8"))), Constants.ENCRYPTION_KEY);
        // Base64.DEFAULT inserts newline characters into longer output, so the returned string can
        // span several lines.
        return Base64.encodeToString(encrypted_bytes, Base64.DEFAULT);
    }
}
