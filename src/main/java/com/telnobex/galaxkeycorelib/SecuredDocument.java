package com.telnobex.galaxkeycorelib;

import android.text.TextUtils;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SecuredDocument {
    String documentName = "";
    String documentNameAsSubject;
    String gxkId;
    String sourcePath = "";
    long securedSize = 0;
    long offsetInFile = 0;
    private GXKFILETYPE fileType = GXKFILETYPE.OTHER;

    public String getDocumentNameAsSubject() {
        return this.documentNameAsSubject;
    }

    public void setDocumentNameAsSubject(String documentNameAsSubject) {
        this.documentNameAsSubject = documentNameAsSubject;
    }

    public String getGxkId() {
        return this.gxkId;
    }

    public void setGxkId(String gxkId) {
        this.gxkId = gxkId;
    }

    public String getDocumentName() {
        return this.documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getSourcePath() {
        return this.sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public long getSecuredSize() {
        return this.securedSize;
    }

    public void setSecuredSize(long securedSize) {
        this.securedSize = securedSize;
    }

    public long getOffsetInFile() {
        return this.offsetInFile;
    }

    public void setOffsetInFile(long offsetInFile) {
        this.offsetInFile = offsetInFile;
    }

    public GXKFILETYPE getFileType() {
        return this.fileType;
    }

    public void setFileType(GXKFILETYPE fileType) {
        this.fileType = fileType;
    }

    public int LoadFromXML(String str_xml) {
        int i_status = -1;
        try {
            XPathFactory xPathFactory = XPathFactory.newInstance();
            XPath xpath = xPathFactory.newXPath();
            InputSource inputSource = new InputSource(new StringReader(str_xml));
            Node node_RootNode = (Node) xpath.evaluate("//document", inputSource, XPathConstants.NODE);
            if (node_RootNode != null) {
                NodeList nodeList_DetailChildren = node_RootNode.getChildNodes();
                if (nodeList_DetailChildren != null) {

                    for (int index = 0; index < nodeList_DetailChildren.getLength(); index++) {
                        Node item = nodeList_DetailChildren.item(index);
                        String str_nodeName = item.getNodeName();
                        String str_Value = item.getTextContent();

                        if (str_nodeName.equalsIgnoreCase("name")) {

                            this.documentName = str_Value;
                        }
                        if (str_nodeName.equalsIgnoreCase("type")) {
                            for (GXKFILETYPE fileType1 : GXKFILETYPE.values()) {
                                if (fileType1.getGxkType() == Integer.parseInt(str_Value)) {
                                    this.fileType = fileType1;
                                }
                            }
                        }

                        if (str_nodeName.equalsIgnoreCase("size")) {
                            this.securedSize = Long.parseLong(str_Value);
                        }
                        if (str_nodeName.equalsIgnoreCase("gxkid")) {
                            setGxkId(str_Value);
                        }
                    }
                    i_status = 0;
                }
            }
        } catch (Exception e) {
        }
        return i_status;
    }

    public String getXML() {

        String str_xml = "";
        str_xml = str_xml.concat("<document>")
                .concat("<name>")
                .concat("<![CDATA[");
        int extPos = this.sourcePath.lastIndexOf(".");
        int namePos = this.sourcePath.lastIndexOf("/");
        this.documentName = this.sourcePath.substring(namePos + 1, extPos);
        String encodedString = this.getDocumentNameAsSubject();
        try {
            encodedString = TextUtils.htmlEncode(encodedString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        str_xml = str_xml.concat(encodedString).concat("]]>").concat("</name>").concat("<type>")
                .concat(Integer.toString(this.fileType.getGxkType()))
                .concat("</type>").concat("<size>").concat(Long.toString(this.securedSize))
                .concat("</size>")
                .concat("<gxkid>").concat("</gxkid>")
                .concat("</document>");

        return str_xml;
    }

    public enum GXKFILETYPE {
        EML(1),
        MSG(2),
        OTHER(3),
        MULTITYPE(4);

        private int gxkType;

        GXKFILETYPE(int gxkType) {
            setGxkType(gxkType);
        }

        public int getGxkType() {
            return this.gxkType;
        }

        public void setGxkType(int gxkType) {
            this.gxkType = gxkType;
        }

    }
}
