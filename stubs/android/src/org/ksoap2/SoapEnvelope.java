// Stand-in for org.ksoap2.SoapEnvelope of ksoap2-android (not served by any registry).
// Writes a SOAP 1.1 envelope around the body and reads the envelope of a response (a <Fault>
// becomes a SoapFault in bodyIn); SoapSerializationEnvelope writes and reads the body itself.
package org.ksoap2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public Object bodyIn;
    public Object bodyOut;
    /**
     * Only stored: the envelope is always written and read in the SOAP 1.1 namespace, whereas
     * ksoap2 picks the namespace from the version (VER12 gives SOAP 1.2).
     */
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(Writer writer) throws IOException {
        writer.write("<v:Envelope xmlns:v=\"" + ENV + "\" xmlns:i=\"" + XSI + "\" xmlns:d=\"" + XSD + "\" xmlns:c=\"" + ENC + "\">");
        writer.write("<v:Header/><v:Body>");
        writeBody(writer);
        writer.write("</v:Body></v:Envelope>");
    }

    /**
     * Empty here, so a plain SoapEnvelope writes an empty Body; ksoap2's writeBody writes bodyOut
     * as a kdom Node through an XmlSerializer.
     */
    public void writeBody(Writer writer) throws IOException {
    }

    /**
     * Parses the whole stream into a DOM rather than taking an XmlPullParser as ksoap2 does, and
     * skips the Header, so nothing like ksoap2's headerIn is filled.
     */
    public void parse(InputStream in) throws IOException {
        Element envelope;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException(e.toString());
        } catch (SAXException e) {
            throw new IOException(e.toString());
        }
        if (!ENV.equals(envelope.getNamespaceURI()) || !"Envelope".equals(envelope.getLocalName())) {
            throw new IOException("Not a SOAP 1.1 envelope: <" + envelope.getNodeName() + ">");
        }
        bodyIn = null;
        for (Element e = firstElement(envelope); e != null; e = nextElement(e)) {
            if (ENV.equals(e.getNamespaceURI()) && "Body".equals(e.getLocalName())) {
                Element first = firstElement(e);
                if (first != null && ENV.equals(first.getNamespaceURI()) && "Fault".equals(first.getLocalName())) {
                    bodyIn = new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"), childText(first, "faultactor"));
                } else {
                    parseBody(e);
                }
            }
        }
    }

    public void parseBody(Element body) throws IOException {
    }

    protected static Element firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    protected static Element nextElement(Node node) {
        Node n = node.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
            n = n.getNextSibling();
        }
        return (Element) n;
    }

    private static String childText(Element parent, String localName) {
        for (Element e = firstElement(parent); e != null; e = nextElement(e)) {
            if (localName.equals(e.getLocalName())) {
                return e.getTextContent();
            }
        }
        return null;
    }

    /** Escapes text for element content (as kxml does: &amp;, &lt;, &gt;). */
    protected static String escape(String text) {
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
