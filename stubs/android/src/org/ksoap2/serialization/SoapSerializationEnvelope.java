// Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android (not served
// by any registry). Writes the SoapObject in bodyOut as the body (each property as an
// i:type="d:string" element; with dotNet the method element carries xmlns="<namespace>") and reads
// the response body the way ksoap2 does: an element with text becomes a SoapPrimitive, an element
// with child elements (or an empty one) a SoapObject of type "anyType".
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public Object getResponse() throws SoapFault {
        if (bodyIn == null) {
            return null;
        }
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        if (body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        return new Vector<Object>(body.propertyValues);
    }

    @Override
    public void writeBody(Writer writer) throws IOException {
        if (bodyOut == null) {
            return;
        }
        SoapObject method = (SoapObject) bodyOut;
        String ns = escape(method.getNamespace()).replace("\"", "&quot;");
        String tag = dotNet ? method.getName() : "n0:" + method.getName();
        if (dotNet) {
            writer.write("<" + tag + " xmlns=\"" + ns + "\" id=\"o0\" c:root=\"1\">");
        } else {
            writer.write("<" + tag + " id=\"o0\" c:root=\"1\" xmlns:n0=\"" + ns + "\">");
        }
        for (int i = 0; i < method.getPropertyCount(); i++) {
            String name = method.propertyNames.get(i);
            Object value = method.getProperty(i);
            if (value == null) {
                writer.write("<" + name + " i:null=\"true\"/>");
            } else {
                // Every non-null value goes out as xsd:string text from toString, so an Integer or
                // Boolean is sent as a string and a nested SoapObject as its "name{...}" text;
                // ksoap2 writes xsd:int, xsd:boolean and nested elements instead.
                writer.write("<" + name + " i:type=\"d:string\">" + escape(value.toString()) + "</" + name + ">");
            }
        }
        writer.write("</" + tag + ">");
    }

    @Override
    public void parseBody(Element body) throws IOException {
        for (Element e = firstElement(body); e != null; e = nextElement(e)) {
            Object o = read(e, e.getNamespaceURI(), e.getLocalName());
            if ("1".equals(e.getAttributeNS(ENC, "root")) || bodyIn == null) {
                bodyIn = o;
            }
        }
    }

    /**
     * href and id references (multiRef) are not followed here, unlike ksoap2, which resolves them;
     * an empty element carrying only an href becomes an empty SoapObject.
     */
    private Object read(Element e, String typeNamespace, String typeName) {
        if ("true".equals(e.getAttributeNS(XSI, "null")) || "true".equals(e.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        String type = e.getAttributeNS(XSI, "type");
        if (type.length() > 0) {
            typeName = type.substring(type.indexOf(':') + 1);
            typeNamespace = e.lookupNamespaceURI(type.indexOf(':') < 0 ? null : type.substring(0, type.indexOf(':')));
        }
        if (firstElement(e) != null || !e.hasChildNodes()) {
            SoapObject so = new SoapObject(typeNamespace, typeName);
            for (Element child = firstElement(e); child != null; child = nextElement(child)) {
                so.addProperty(child.getLocalName(), read(child, XSD, "anyType"));
            }
            return so;
        }
        StringBuilder text = new StringBuilder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        return new SoapPrimitive(typeNamespace, typeName, text.toString());
    }
}
