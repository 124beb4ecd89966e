/*
 * Reads a binary container file into a list of users and a list of secured-document headers.
 * loadGXK checks the "#GSS#" tag and reads a length-prefixed version string. It then reads the
 * user XML block, which loadUserData parses, followed by repeated document headers, each followed
 * by a payload that is skipped. Every length is stored least-significant byte first. For version
 * "3.0" the user list sits inside an encrypted users element; fnGetPlainUserXML decrypts it with a
 * key built from the owner read just before. Any failure returns -1 or a nonzero code and leaves
 * the reason in errorMessage. clearLists resets the instance state.
 */
package com.telnobex.galaxkeycorelib;

import android.content.Context;
import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.kobjects.base64.Base64;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GXK {
    /**
     * Set from the decoded text of the first "spp" element, or from the raw text when Base64
     * decoding fails.
     */
    public String SPP;
    private String gxkPath; // Path of the gxk
    private String gxkVersion;
    private String gxkOwner;
    private String errorMessage;
    private Boolean forceDownload;
    private Boolean gxkLoaded;

    private String signature;
    private String appDataPath = "";
    Context mContext;

    public ArrayList<TelnobexUser> userList = new ArrayList<TelnobexUser>();
    public ArrayList<SecuredDocument> documentList = new ArrayList<SecuredDocument>();
    public ArrayList<GXKEmailStatus> listEmailStatus = new ArrayList<GXKEmailStatus>();
    public TelnobexUser m_gUser;
    /**
     * Static, so it keeps the owner of the most recent load by any instance. clearLists does not
     * reset it.
     */
    public static String gxkOwnerid;

    public static ArrayList<TelnobexUser> muserList = new ArrayList<TelnobexUser>();


    public static final int MODE_ALLOW_EVERYTHING = 0;
    public static final int MODE_BLOCK_FORWARD = 1;
    public static final int MODE_BLOCK_REPLY = 2;
    public static final int MODE_BLOCK_EVERYTHING = 3;


    Symm symm = new Symm();

    public GXK(Context p_context) {
        mContext = p_context;

    }

    public void setAppDataPath(String p_appDataPath) {
        appDataPath = p_appDataPath;
    }


    public String getAppDataPath() {
        return appDataPath;
    }

    public String getSignature() {
        return signature;
    }

    public String getGxkPath() {
        return this.gxkPath;
    }

    public void setGxkPath(String p_gxkPath) {
        this.gxkPath = p_gxkPath;
    }

    public String getGxkVersion() {
        return this.gxkVersion;
    }

    public void setGxkVersion(String p_gxkVersion) {
        this.gxkVersion = p_gxkVersion;
    }

    public String getGxkOwner() {
        return this.gxkOwner;
    }

    public void setGxkOwner(String p_gxkOwner) {
        this.gxkOwner = p_gxkOwner;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public void setErrorMessage(String p_errorMessage) {
        this.errorMessage = p_errorMessage;
    }

    public ArrayList<TelnobexUser> getUserList() {
        return this.userList;
    }

    public void setUserList(ArrayList<TelnobexUser> p_userList) {
        this.userList = p_userList;
    }

    public ArrayList<SecuredDocument> getDocumentList() {
        return this.documentList;
    }

    public void setDocumentList(ArrayList<SecuredDocument> p_documentList) {
        this.documentList = p_documentList;
    }

    public Boolean getForceDownload() {
        return this.forceDownload;
    }

    public void setForceDownload(Boolean p_forceDownload) {
        this.forceDownload = p_forceDownload;
    }

    public Boolean getGxkLoaded() {
        return this.gxkLoaded;
    }

    public void setGxkLoaded(Boolean p_gxkLoaded) {
        this.gxkLoaded = p_gxkLoaded;
    }



    /**
     * Returns 0 on success. It returns -1, or the nonzero code from SecuredDocument.LoadFromXML,
     * on failure. The lists are cleared first, so after a failure they hold whatever was read
     * before it.
     */
    public int loadGXK(String p_path) {
        FileInputStream cis = null;
        DataInputStream dis = null;
        int nreturnValue = -1;
        try {
            userList.clear();
            documentList.clear();
            errorMessage = "";
            gxkPath = p_path;
            File fFile = new File(p_path);
            if (!fFile.exists()) {
                errorMessage = LocalizationFormatter.fnGetString(mContext,
                        R.string.error_file_not_exists, p_path);
                return -1;
            }
            cis = new FileInputStream(fFile);
            dis = new DataInputStream(cis);
            long fileLength = fFile.length();
            if (fileLength <= 0) {
                errorMessage = LocalizationFormatter.fnGetString(mContext,
                        R.string.error_file_not_exists, p_path);
                return -1;
            }
            byte[] initialTag = new byte[5];
            int num = 0;
            // num tracks the current byte offset in the file, using the counts the reads actually
            // return. It later marks where each document payload begins.
            num = num + dis.read(initialTag, 0, 5);
            String initTag = new String(initialTag);
            if (initTag.compareTo("#GSS#") != 0) {
                errorMessage = LocalizationFormatter.fnGetString(mContext,
                        R.string.error_invalid_gxk, p_path);
                return -1;
            }
            num = num + 4;
            int version_size = dis.readInt();
            // readInt assembles the bytes most-significant first, so reversing them decodes the
            // stored value. For example, bytes 03 00 00 00 read as 0x03000000 and reverse to 3.
            version_size = Integer.reverseBytes(version_size);
            // A version string of 20 bytes or more is rejected before any buffer is allocated for
            // it.
            if (version_size >= 20) {
                errorMessage = LocalizationFormatter.fnGetString(mContext,
                        R.string.error_invalid_gxk_for_supported_version,
                        p_path);
                return -1;
            }
            byte[] version = new byte[version_size];
            num += dis.read(version, 0, version_size);
            String xmlVersion = new String(version);
            // For "1.0" this message is set, but "1.0" is not in the accepted list below. That
            // check then replaces the message with error_old_version and returns -1.
            if (xmlVersion.compareTo("1.0") == 0) {
                errorMessage = "Version 1.0 GXK files are not supported.";
            } else {
                nreturnValue = 0;
            }
            if ((xmlVersion.compareTo("2.0") == 0)
                    || (xmlVersion.compareTo("2.1") == 0)
                    || (xmlVersion.compareTo("2.2") == 0)
                    || (xmlVersion.compareTo("2.3") == 0)
                    || (xmlVersion.compareTo("2.4") == 0)
                    || (xmlVersion.compareTo("2.5") == 0)
                    || (xmlVersion.compareTo("3.0") == 0)) {
            } else {
                errorMessage = mContext.getString(R.string.error_old_version);
                return -1;
            }
            int usersData_Size = dis.readInt();
            usersData_Size = Integer.reverseBytes(usersData_Size);
            num = num + 4;
            byte[] usersdata = new byte[usersData_Size];
            num = num + dis.read(usersdata, 0, usersData_Size);
            // Fills userList and sets gxkOwner. On failure it has already set errorMessage.
            Boolean bret = loadUserData(usersdata, xmlVersion);
            if (!bret) {
                return -1;
            }
            // Read the secured documents until the end of the file
            do {
                // Each record is a 4-byte length, that many bytes of header XML, then securedSize
                // payload bytes. For example, with num at 200 and a 50-byte header, num becomes
                // 254 and is saved as the offset. With securedSize 1000, num becomes 1254, and the
                // loop goes on while 1254 < fileLength - 1.
                int securedDocumentSize = dis.readInt();
                securedDocumentSize = Integer
                        .reverseBytes(securedDocumentSize);
                num = num + 4;
                byte[] SecuredDocs = new byte[securedDocumentSize];
                num = num + dis.read(SecuredDocs, 0, securedDocumentSize);

                String selluserdocsString = new String(SecuredDocs);
                SecuredDocument selluserdoc = new SecuredDocument();

                nreturnValue = selluserdoc.LoadFromXML(selluserdocsString);

                if (nreturnValue != 0) {
                    errorMessage = mContext
                            .getString(R.string.error_loading_secure_doc);
                    return nreturnValue;
                }
                selluserdoc.setOffsetInFile(num);
                documentList.add(selluserdoc);
                // The amount actually skipped is added, so num stays in step with the stream even
                // if fewer bytes are skipped.
                num = num + (int) dis.skip(selluserdoc.securedSize);
            } while (num < (fileLength - 1));
            dis.close();
            cis.close();
            dis = null;
            cis = null;
            return nreturnValue;
        } catch (Exception ex) {
            // A file that ends in the middle of a length field makes readInt throw an
            // EOFException, which lands here.
            nreturnValue = -1;
            errorMessage = "Exception loading the secured file, Exception = "
                    + ex.getLocalizedMessage();
        } finally {
            // On success both streams were already closed and set to null, so only the failure
            // paths close them here.
            if (dis != null)
                try {
                    dis.close();
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            if (cis != null)
                try {
                    cis.close();
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
        }
        return nreturnValue;
    }

    // Load the data from the xml string, set it to the userList
    private Boolean loadUserData(byte[] userData, String version) {
        try {
            String strXML = new String(userData);
            StringReader svStringReader = new StringReader(strXML);
            InputSource svInputSource = new InputSource(svStringReader);
            XPath xPath = XPathFactory.newInstance().newXPath();

            // The whole block is parsed once into a root node, and each query below searches it
            // from there.
            Node svReceiverNode = (Node) xPath.evaluate("/", svInputSource,
                    XPathConstants.NODE);

            // "//securedby" takes the first match at any depth. Its text sets both the instance
            // owner and the static gxkOwnerid.
            Node ndGXKOwners = (Node) xPath.evaluate("//securedby",
                    svReceiverNode, XPathConstants.NODE);
            if (ndGXKOwners != null) {
                gxkOwner = ndGXKOwners.getTextContent();
                gxkOwnerid = ndGXKOwners.getTextContent();
            }
            Node ndGXKSignature = (Node) xPath.evaluate("//signature",
                    svReceiverNode, XPathConstants.NODE);
            if (ndGXKSignature != null) {

                signature = ndGXKSignature.getTextContent();
            }


            Node ndGXKSPP = (Node) xPath.evaluate("//spp",
                    svReceiverNode, XPathConstants.NODE);
            if (ndGXKSPP != null) {
                try {
                    byte[] decodedByte = Base64.decode(ndGXKSPP.getTextContent());
                    SPP = new String(decodedByte, "UTF-8");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SPP = ndGXKSPP.getTextContent();
                }
            }


            // This is the plain list of email elements in the block. For "3.0" it is replaced
            // below only when decryption yields non-empty text.
            NodeList nlEmail = (NodeList) xPath.evaluate("//email",
                    svReceiverNode, XPathConstants.NODESET);


            if (version.compareTo("3.0") == 0) {

                Node ndGXKUserid = (Node) xPath.evaluate("//users", svReceiverNode,
                        XPathConstants.NODE);
                if (ndGXKUserid != null) {

                    // Decrypt the users node and read the emails from it


                    try {
                        // The decrypted text is a run of email elements with no single root.
                        // Wrapping it in <users> makes it a well-formed document that can be
                        // queried. If decryption fails or yields nothing, the plain list is kept.
                        String decrypteduserobject = fnGetPlainUserXML(ndGXKUserid.getTextContent(), gxkOwner);
                        if (!TextUtils.isEmpty(decrypteduserobject)) {
                            String xml = "<users>"+decrypteduserobject+"</users>";
                            StringReader svXMLStringReader = new StringReader(xml);
                            InputSource svXMLInputSource = new InputSource(svXMLStringReader);

                            Node root = (Node) xPath.evaluate("/", svXMLInputSource,
                                    XPathConstants.NODE);
                            nlEmail = (NodeList) xPath.evaluate("//email",
                                    root, XPathConstants.NODESET);

                        }

                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }


                }
            }


            if (nlEmail != null) {


                if (version.compareTo("3.0") == 0) {
                    // Version 3.0 entries also carry a "ut" child. Text that is not a number is
                    // logged, and the user keeps its default userType.
                    for (int i = 0; i <nlEmail.getLength();
                         i++) {
                        Node node = nlEmail.item(i);

                        TelnobexUser gUser = new TelnobexUser();
                        NodeList email_list = node.getChildNodes();
                        for (int j = 0; j < email_list.getLength(); j++) {
                            {
                                Node userNode = (Node) email_list.item(j);
                                String nodeName = userNode.getNodeName();
                                // Child names are compared ignoring case. Any other child,
                                // including whitespace text nodes, is skipped.
                                if (nodeName.compareToIgnoreCase("id") == 0) {
                                    gUser.emailId = userNode.getTextContent();
                                }
                                if (nodeName.compareToIgnoreCase("data") == 0) {
                                    gUser.securedDataNode = userNode
                                            .getTextContent();
                                }
                                if (nodeName.compareToIgnoreCase("ut") == 0) {
                                    String y = userNode.getTextContent();
                                    try {
                                        gUser.userType = Integer.parseInt(y);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        userList.add(gUser);
                    }
                } else {

                    // Before 3.0, only the "id" and "data" children are read.
                    for (int i = 0; i < nlEmail.getLength(); i++) {
                        Node node = nlEmail.item(i);

                        TelnobexUser gUser = new TelnobexUser();
                        NodeList email_list = node.getChildNodes();
                        for (int j = 0; j < email_list.getLength(); j++) {
                            {
                                Node userNode = (Node) email_list.item(j);
                                String nodeName = userNode.getNodeName();
                                if (nodeName.compareToIgnoreCase("id") == 0) {
                                    gUser.emailId = userNode.getTextContent();
                                }
                                if (nodeName.compareToIgnoreCase("data") == 0) {
                                    gUser.securedDataNode = userNode
                                            .getTextContent();
                                }
                            }
                        }
                        userList.add(gUser);
                    }
                }
            } else {

                errorMessage = mContext
                        .getString(R.string.error_invalid_document);
                return false;
            }

            return true;
        } catch (Exception ex) {
            // Any XPath or parsing exception ends the load with this message, and loadGXK returns
            // -1.
            errorMessage = "Could not load the user list from document.Exception = "
                    + ex.getLocalizedMessage();
            return false;
        }
    }

    /**
     * Returns the decrypted text, or an empty string on any failure, with the exception's message
     * left in errorMessage. That message stays set even when the caller goes on to load
     * successfully.
     */
    private String fnGetPlainUserXML(String userobject, String keyUser) {
        String plainText = "";
        try {

            Symm symm = new Symm();
            // The owner is lower-cased before hashing, so owners that differ only in letter case
            // give the same key. The first 20 characters of the sha512 result are used as the key.
            // A null owner throws here and ends in the catch.
            String key = symm.sha512(keyUser.toLowerCase()).substring(0, 20);
            // The element text is decoded with the platform Base64 DEFAULT flags. This is a
            // different decoder from the one used for "spp" above.
            plainText = new String(symm.AESDecrypt(android.util.Base64.decode(userobject.getBytes(), android.util.Base64.DEFAULT), key));

        } catch (Exception exx) {
            errorMessage = exx.getMessage();
        }
        return plainText;

    }

    /**
     * Empties both lists and resets the error, loaded flag and owner. It does not touch SPP, the
     * signature, the version or the static fields.
     */
    public void clearLists() {
        if (userList != null)
            userList.clear();
        if (documentList != null)
            documentList.clear();
        errorMessage = "";
        gxkLoaded = false;
        gxkOwner = "";
    }
}
