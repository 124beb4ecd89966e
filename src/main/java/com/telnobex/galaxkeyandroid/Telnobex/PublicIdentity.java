/*
 * Holds a public identity record of string fields plus two flags. getXML writes the string fields
 * as a flat root XML document, and LoadFromXML reads such a document back. The public key is kept
 * as an XML fragment: LoadFromXML rebuilds it as an RSAKeyValue element holding Modulus and
 * Exponent, and getXML inserts it as it is inside publickey, so a loaded key is written back with
 * the same nested structure. isDomain and isLoaded are not part of the XML.
 */
package com.telnobex.galaxkeyandroid.Telnobex;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PublicIdentity {

    /**
     * Tag passed with caught exceptions to LoggerTelnobex.fnLogException.
     */
    String DEBUG_STRING = getClass().getName();

    private String emailId        = "";
    private String timeStamp      = "";
    private String mode           = "";
    private String GWAUrl         = "";
    private String keyStatus      = "";
    private String Key            = "";
    private Boolean isDomain      = false;
    private Boolean isLoaded      = false;


    public Boolean isLoaded() {
        return  isLoaded;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getGWAUrl() {
        return GWAUrl;
    }

    public void setGWAUrl(String GWAUrl) {
        this.GWAUrl = GWAUrl;
    }

    public String getKeyStatus() {
        return keyStatus;
    }

    public void setKeyStatus(String keyStatus) {
        this.keyStatus = keyStatus;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }

    public Boolean getIsDomain() {
        return isDomain;
    }

    public void setIsDomain(Boolean isDomain) {
        this.isDomain = isDomain;
    }

    public Boolean getIsLoaded() {
        return isLoaded;
    }

    public void setIsLoaded(Boolean isLoaded) {
        this.isLoaded = isLoaded;
    }



    /**
     * Every string field must be non-null here, since String.concat throws NullPointerException on
     * a null argument.
     */
    public String getXML()
    {
        String sRet = "";

        sRet = sRet.concat("<root>");
        sRet = sRet.concat("<emailid>").
                concat(emailId).
                concat("</emailid>");
        sRet = sRet.concat("<timestamp>").
                concat(timeStamp).
                concat("</timestamp>");
        sRet = sRet.concat("<mode>").
                concat(mode).
                concat("</mode>");
        sRet = sRet.concat("<publickey>").
                concat(Key).
                concat("</publickey>");
        sRet = sRet.concat("<keystatus>").
                concat(keyStatus).
                concat("</keystatus>");
        sRet = sRet.concat("<gwaurl>").
                concat(GWAUrl).
                concat("</gwaurl>");
        sRet = sRet.concat("</root>");

        return sRet;
    }

    /**
     * Returns 0 when the root element is found and its children are walked without an exception,
     * and -1 otherwise. Only tags present in sXML overwrite fields. Fields are assigned as the
     * loop goes, so an exception midway leaves the earlier fields updated while still returning
     * -1. Example:
     * <root><mode>m</mode><publickey><RSAKeyValue><Modulus>M</Modulus><Exponent>E</Exponent></RSAKeyValue></publickey></root>
     * sets mode to "m" and Key to
     * "<RSAKeyValue><Modulus>M</Modulus><Exponent>E</Exponent></RSAKeyValue>", then returns 0. It
     * leaves emailId and isLoaded as they were.
     */
    public int LoadFromXML(String sXML) {
        LoggerTelnobex.fnLogProgress("PublicIdentity: LoadFromXML");

        int hResult = -1;
        XPathFactory xpFactory = null;
        XPath xpath = null;
        String sNodeValue   = "";

        try {
            xpFactory = XPathFactory.newInstance();
            xpath = xpFactory.newXPath();

            // Get the root of the XML
            Node PublicIdentityNode = (Node) xpath.evaluate("//root", new InputSource(new StringReader(sXML)), XPathConstants.NODE);
            if(PublicIdentityNode == null) { return hResult;}

            NodeList ChildList = PublicIdentityNode.getChildNodes();

            if(ChildList == null)
            {
                return hResult;
            }

            String sKey = "";
            String sValue = "";

            for (int i = 0; i < ChildList.getLength(); i++) {
                Node ChildNode = ChildList.item(i);
                // Text and whitespace nodes between elements have names such as #text, so they
                // match none of the branches below.
                sKey  = ChildNode.getNodeName();

                // getTextContent joins the text of all descendants; the publickey branch ignores
                // it and builds its value from the child elements instead.
                sValue = ChildNode.getTextContent();

                if(sKey.equalsIgnoreCase("emailid")) {
                    emailId = sValue;
                }
                if(sKey.equalsIgnoreCase("timestamp")) {
                    timeStamp = sValue;
                }
                if(sKey.equalsIgnoreCase("mode")) {
                    mode = sValue;
                }
                if (sKey.equalsIgnoreCase("publickey")) {
                    // RSAKeyValue node is the child of Publickey node
                    sNodeValue = "";

                    NodeList PublickeyChildList = ChildNode.getChildNodes();
                    if(PublickeyChildList != null)
                    {
                        for (int j = 0; j < PublickeyChildList.getLength(); j++) {
                            Node PublickeyChildNode = PublickeyChildList.item(j);
                            sKey  = PublickeyChildNode.getNodeName();

                            // RSAKeyValue child of Publickey
                            if (sKey.equalsIgnoreCase("RSAKeyValue")) {
                                sNodeValue = "<RSAKeyValue>";

                                // Modulus and exponent are taken by position, as the first and
                                // second child nodes, not by tag name, so whitespace between the
                                // RSAKeyValue children would shift them. A missing child throws,
                                // which ends in the -1 path.
                                String sModulus = PublickeyChildNode.getChildNodes().item(0).getTextContent();
                                String sExponent = PublickeyChildNode.getChildNodes().item(1).getTextContent();

                                sNodeValue = sNodeValue.concat("<Modulus>")
                                        .concat(sModulus).concat("</Modulus>");

                                sNodeValue = sNodeValue.concat("<Exponent>")
                                        .concat(sExponent).concat("</Exponent>");

                                sNodeValue = sNodeValue.concat("</RSAKeyValue>");
                            }
                        }
                    }

                    Key = sNodeValue;
                }
                if(sKey.equalsIgnoreCase("keystatus")) {
                    keyStatus = sValue;
                }
                if(sKey.equalsIgnoreCase("gwaurl")) {
                    GWAUrl = sValue;
                }

            }

            hResult = 0;

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(null,DEBUG_STRING,e);
        }

        return hResult;
    }

}
