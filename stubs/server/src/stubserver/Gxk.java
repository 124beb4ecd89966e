/*
 * Stand-in for the vendor's server, GXK part: reads the plain header of the
 * .gxk files the app uploads (owner, user ids, first document name) and writes GXK files in the
 * client's format (corelib GXK / GXKFileHandler.SecureDocument) for Secure Sign requests.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class Gxk {

    /** What the server reads of a GXK: securedby, every //email/id, the first document name. */
    static final class Header {
        String owner = "";
        final List<String> users = new ArrayList<>();
        String subject = "";
    }

    private Gxk() {
    }

    /** The plain header of a v2.x GXK; the content is never decrypted. */
    static Header readHeader(byte[] gxk) throws Exception {
        ByteBuffer in = ByteBuffer.wrap(gxk).order(ByteOrder.LITTLE_ENDIAN);
        byte[] tag = new byte[5];
        in.get(tag);
        if (!"#GSS#".equals(new String(tag, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("not a GXK file");
        }
        byte[] version = new byte[in.getInt()];
        in.get(version);
        byte[] users = new byte[in.getInt()];
        in.get(users);
        Header h = new Header();
        Document u = parse(new String(users, StandardCharsets.UTF_8));
        NodeList owner = u.getElementsByTagName("securedby");
        if (owner.getLength() > 0) {
            h.owner = owner.item(0).getTextContent();
        }
        NodeList emails = u.getElementsByTagName("email");
        for (int i = 0; i < emails.getLength(); i++) {
            NodeList id = ((org.w3c.dom.Element) emails.item(i)).getElementsByTagName("id");
            if (id.getLength() > 0) {
                h.users.add(id.item(0).getTextContent());
            }
        }
        if (in.remaining() >= 4) {
            byte[] doc = new byte[in.getInt()];
            in.get(doc);
            NodeList name = parse(new String(doc, StandardCharsets.UTF_8)).getElementsByTagName("name");
            if (name.getLength() > 0) {
                h.subject = htmlDecode(name.item(0).getTextContent());
            }
        }
        return h;
    }

    /**
     * A v2.0 GXK as GXKFileHandler.SecureDocument writes it: each user gets its attributes
     * RSA-encrypted with its public key, the document is AES-encrypted with one random 20-character
     * key. users: {email, public key XML}; the owner must be one of them.
     */
    static byte[] write(List<String[]> users, String owner, String gxkid, String documentName, int type, byte[] content) throws Exception {
        String symmKey = Crypto.randomString(20);
        StringBuilder security = new StringBuilder("<security>");
        for (String[] user : users) {
            boolean isOwner = user[0].equalsIgnoreCase(owner);
            String attributes = "<attributes><emailid>" + user[0] + "</emailid><key>" + symmKey
                    + "</key><force-confirm-open>false</force-confirm-open><owner>" + isOwner
                    + "</owner><open_confirmed>false</open_confirmed><brf>0</brf><oo>" + owner
                    + "</oo><gxkid>" + gxkid + "</gxkid><valid_till></valid_till><valid_from></valid_from></attributes>";
            security.append("<email><id>").append(user[0]).append("</id><data>")
                    .append(Crypto.rsaEncrypt(user[1], attributes)).append("</data></email>");
        }
        security.append("<securedby>").append(owner).append("</securedby></security>");
        byte[] secured = Crypto.aesEncrypt(content, symmKey);
        String document = "<document><name><![CDATA[" + htmlEncode(documentName) + "]]></name><type>" + type
                + "</type><size>" + secured.length + "</size><gxkid></gxkid></document>";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("#GSS#".getBytes(StandardCharsets.US_ASCII));
        writeBlock(out, "2.0".getBytes(StandardCharsets.US_ASCII));
        writeBlock(out, security.toString().getBytes(StandardCharsets.UTF_8));
        writeBlock(out, document.getBytes(StandardCharsets.UTF_8));
        out.write(secured);
        return out.toByteArray();
    }

    private static void writeBlock(ByteArrayOutputStream out, byte[] data) {
        out.writeBytes(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        out.writeBytes(data);
    }

    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** android.text.TextUtils.htmlEncode. */
    static String htmlEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '\'': sb.append("&#39;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    static String htmlDecode(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
