package com.telnobex.galaxkeycorelib;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TelnobexUser {
    public boolean bRevocable;
    public int i_brf;
    public Date m_ValidFrom;
    public Date m_ValidTill;
    public String m_str_ss_SymKey = "";
    public String gxkid = "";
    public String oo = "";
    public int userType = 0;
    String emailId = "";
    String securedDataNode = "";
    String symmetricKey = "";
    String privateKey = "";
    String publicKey = "";
    Boolean forceConfirm = false;
    Boolean owner = false;
    Boolean openConfirmed = false;

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getSecuredDataNode() {
        return securedDataNode;
    }

    public void setSecuredDataNode(String securedDataNode) {
        this.securedDataNode = securedDataNode;
    }

    public String getSymmetricKey() {
        return symmetricKey;
    }

    public void setSymmetricKey(String symmetricKey) {
        this.symmetricKey = symmetricKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public Boolean getForceConfirm() {
        return forceConfirm;
    }

    public void setForceConfirm(Boolean forceConfirm) {
        this.forceConfirm = forceConfirm;
    }

    public Boolean getOwner() {
        return owner;
    }

    public void setOwner(Boolean owner) {
        this.owner = owner;
    }

    public Boolean getOpenConfirmed() {
        return openConfirmed;
    }

    public void setOpenConfirmed(Boolean openConfirmed) {
        this.openConfirmed = openConfirmed;
    }

    public String getSymKey() {
        return this.m_str_ss_SymKey;
    }

    public void setSymKey(String str_ss_SymKey) {
        this.m_str_ss_SymKey = str_ss_SymKey;
    }

    public Boolean getRevocable() {
        return this.bRevocable;
    }

    public void setRevocable(Boolean revocable) {
        if (revocable != null) {
            bRevocable = revocable;
        }
    }

    public int getBRF() {
        return this.i_brf;
    }

    public void setBRF(int brf) {
        this.i_brf = brf;
    }

    public String getGXKID() {
        return this.gxkid;
    }

    public void setGXKID(String gxkid) {
        this.gxkid = gxkid;
    }

    public String getOO() {
        return this.oo;
    }

    public void setOO(String oo) {
        this.oo = oo;
    }

    public String getValid_till() {
        try {
            if(this.m_ValidTill != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.format(this.m_ValidTill);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setValid_till(String datetime_validtill) {
        try {
            if (datetime_validtill != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date_tmp = sdf.parse(datetime_validtill);
                this.m_ValidTill = date_tmp;
            } else {
                this.m_ValidTill = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getValid_from() {
        try {
            if (this.m_ValidFrom != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.format(this.m_ValidFrom);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setValid_from(String datetime_validfrom) {
        try {
            if (datetime_validfrom != null) {

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date_tmp = sdf.parse(datetime_validfrom);
                this.m_ValidFrom = date_tmp;
            } else {
                this.m_ValidFrom = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getUserType() {
        return this.userType;
    }

    public void setUserType(int type) {
        this.userType = type;
    }

    public String getXML() {
        String str_xml = "";
        str_xml = str_xml.concat("<attributes>")
                .concat("<emailid>")
                .concat(escapeXml(emailId))
                .concat("</emailid>")
                .concat("<key>")
                .concat(escapeXml(symmetricKey))
                .concat("</key>")
                .concat("<force-confirm-open>")
                .concat(forceConfirm ? "true" : "false")
                .concat("</force-confirm-open>")
                .concat("<owner>")
                .concat(owner ? "true" : "false")
                .concat("</owner>")
                .concat("<open_confirmed>")
                .concat(openConfirmed ? "true" : "false")
                .concat("</open_confirmed>")
                .concat("<brf>")
                .concat(String.valueOf(i_brf))
                .concat("</brf>")
                .concat("<oo>")
                .concat(escapeXml(oo))
                .concat("</oo>")
                .concat("<gxkid>")
                .concat(escapeXml(gxkid))
                .concat("</gxkid>")
                .concat("<valid_till>");
        if (m_ValidTill != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            str_xml = str_xml.concat(sdf.format(m_ValidTill));
        }
        str_xml = str_xml.concat("</valid_till>").concat("<valid_from>");

        if (m_ValidFrom != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            str_xml = str_xml.concat(sdf.format(m_ValidFrom));
        }
        str_xml = str_xml.concat("</valid_from>").concat("</attributes>");
        return str_xml;
    }

    private static String escapeXml(String s) {
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    public int LoadFromXML(String str_xml) {
        int i_status = -1;
        GXK.muserList.clear();
        try {
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();
            InputSource inputSource = new InputSource(new StringReader(str_xml));
            Node node_RootNode = (Node) xpath.evaluate("//attributes",
                    inputSource, XPathConstants.NODE);
            if (node_RootNode != null) {
                NodeList nodeList_DetailChildren = node_RootNode.getChildNodes();
                if (nodeList_DetailChildren != null) {
                    TelnobexUser su = new TelnobexUser();
                    for (int index = 0; index < nodeList_DetailChildren.getLength(); index++) {
                        Node item = nodeList_DetailChildren.item(index);
                        String str_nodeName = item.getNodeName();
                        String str_Value = item.getTextContent();
                        if (str_nodeName.equalsIgnoreCase("emailid")) {
                            emailId = str_Value;
                            su.setEmailId(str_Value);
                        }

                        if (str_nodeName.equalsIgnoreCase("key")) {
                            symmetricKey = str_Value;
                            su.setSymmetricKey(str_Value);
                        }
                        if (str_nodeName.equalsIgnoreCase("force-confirm-open")) {
                            forceConfirm = str_Value.equalsIgnoreCase("true") ? true : false;
                            su.setForceConfirm(forceConfirm);
                        }
                        if (str_nodeName.equalsIgnoreCase("owner")) {
                            owner = str_Value.equalsIgnoreCase("true") ? true : false;
                            su.setOwner(owner);
                        }
                        if (str_nodeName.equalsIgnoreCase("open_confirmed")) {
                            openConfirmed = str_Value.equalsIgnoreCase("true") ? true : false;
                            su.setOpenConfirmed(openConfirmed);
                        }
                        if (str_nodeName.equalsIgnoreCase("valid_till") && str_Value != null && str_Value.length() > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date_tmp = sdf.parse(str_Value);
                            this.m_ValidTill = date_tmp;
                            su.setValid_till(str_Value);
                        }
                        if (str_nodeName.equalsIgnoreCase("ss")) {
                            this.m_str_ss_SymKey = str_Value;
                            su.setSymKey(str_Value);
                        }

                        if (str_nodeName.equalsIgnoreCase("valid_from") && str_Value != null && str_Value.length() > 0) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.getDefault());
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date_tmp = sdf.parse(str_Value);
                            this.m_ValidFrom = date_tmp;
                            su.setValid_from(str_Value);
                        }
                        if (str_nodeName.equalsIgnoreCase("rev")) {
                            this.bRevocable = str_Value.equalsIgnoreCase("true") ? true : false;
                            su.setRevocable(this.bRevocable);
                        }
                        if (str_nodeName.equalsIgnoreCase("brf")) {
                            this.i_brf = Integer.parseInt(str_Value);
                            su.setBRF(this.i_brf);
                        }
                        if (str_nodeName.equalsIgnoreCase("oo")) {
                            this.oo = str_Value;
                            su.setOO(this.oo);
                        }
                        if (str_nodeName.equalsIgnoreCase("gxkid")) {
                            this.gxkid = str_Value;
                            su.setGXKID(this.gxkid);

                        }
                    }
                    if (su.getEmailId().toString().length() > 0) {
                        GXK.muserList.add(su);
                    }
                    i_status = 0;
                }
            }
        } catch (Exception e) {
        }

        return i_status;
    }
}
