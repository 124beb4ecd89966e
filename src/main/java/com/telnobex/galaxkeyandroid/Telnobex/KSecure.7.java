package com.telnobex.galaxkeyandroid.Telnobex;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import com.telnobex.galaxkeycorelib.Symm;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class KSecure {

    Context mContext;
    String DEBUG_STRING = getClass().getName();
    private String error = "";
    public static String strError;

    public byte[] read(File file) throws IOException {

        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            try {

                if (ous != null) {
                    ous.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }

            try {

                if (ios != null) {
                    ios.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }
        }
        return ous.toByteArray();
    }

    public String fnGetSignedImage(Context context, String email) {
        error = "";
        String str_image_data = null;
        String stPath = "";

        Node root;
        Symm file = new Symm();

        try {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting Signed Image File: DocRefID= ");

            final String key = "YOUR_AES_KEY_16B";

            String strParameters = "";
            String stFn = "";
            strParameters = "<parameters>";

            stFn = email;

            byte[] fianalresult = file.AESEncrypt(stFn.getBytes(Charset.forName("UTF-8")), key);

            String docnext1 = Base64.encodeToString(fianalresult, Base64.DEFAULT);

            strParameters += "<idn>" + docnext1 + "</idn>";
            strParameters += "</parameters>";


            AndroidCommunication communication = new AndroidCommunication(context);


            String stServ = ServicePoint.fnGetServicePointforEmail(email, mContext);
            communication.mStrUrl = stServ;

            String serviceResult = communication.executeCommand("ios_TOOLS", "GET_WET_SIGN_FOR_IDENTITY", strParameters);

            if (serviceResult.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                InputSource inStream = new InputSource();
                stPath = "//data";
                StringReader stString = new StringReader(serviceResult);
                inStream.setCharacterStream(stString);
                root = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                root = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                str_image_data = root.getTextContent();
            }


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }
        return str_image_data;
    }

    public String fnPutSignImgFile(Context context, String emailId, String pathOfSigndImage, String idGuid, String listDate) {

        error = "";

        String strfilename = idGuid + ".gxk";
        Symm file = new Symm();
        Node root;
        String mydata = null;
        final String key = "YOUR_AES_KEY_16B";
        int dataLength;
        String strParameters = "";
        ByteArrayOutputStream bytearrayoutputstream = null;
        try {

            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Putting sigbed image file");


            File sourcefile = new File(pathOfSigndImage);
            byte[] buffer = new byte[(int) sourcefile.length()];

            int x = 0;
            while (x <= sourcefile.length()) {

                int t = 0;
                byte[] bufferfragment = null;

                if ((500000) < ((sourcefile.length() - x))) {
                    t = 500000;
                } else {
                    t = (int) sourcefile.length() - x;
                }

                dataLength = 500000;

                byte j[] = read(sourcefile);


                bytearrayoutputstream = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(bytearrayoutputstream);
                gzip.write(j, x, t);
                gzip.close();

                bufferfragment = bytearrayoutputstream.toByteArray();

                String encodedData = android.util.Base64.encodeToString(bufferfragment, 2);
                bytearrayoutputstream.close();

                String docname = Base64.encodeToString(file.AESEncrypt(strfilename.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
                String emailid = Base64.encodeToString(file.AESEncrypt(emailId.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);

                strParameters = "<parameters><fn>" + docname + "</fn>";
                strParameters += "<d>" + encodedData + "</d>";
                strParameters += "<idn>" + emailid + "</idn>";
                strParameters += "<lid>" + xmlText(listDate) + "</lid>";

                if ((500000) < ((sourcefile.length() - x))) {
                    String lastpacket = "False";
                    String datasize = String.valueOf(dataLength);
                    datasize = Base64.encodeToString(file.AESEncrypt(datasize.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
                    strParameters += "<lp>" + lastpacket + "</lp>";
                    strParameters += "<ds>" + datasize + "</ds>";

                } else {
                    long temp = sourcefile.length() - x;
                    String lastpacket = "True";
                    String datasize = String.valueOf(temp);
                    datasize = Base64.encodeToString(file.AESEncrypt(datasize.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
                    strParameters += "<lp>" + lastpacket + "</lp>";
                    strParameters += "<ds>" + datasize + "</ds>";

                }


                strParameters += "</parameters>";


                AndroidCommunication communication = new AndroidCommunication(context);

                String stServ = ServicePoint.fnGetServicePointforEmail(emailId, mContext);
                communication.mStrUrl = stServ;

                String serviceResult = communication.executeCommand("ios_TOOLS", "SAVE_WET_SIGN_FOR_IDENTITY", strParameters);

                if (serviceResult.length() > 0) {


                    String stPath = "//result";
                    XPath xPath = XPathFactory.newInstance().newXPath();
                    InputSource inStream = new InputSource();
                    StringReader stString = new StringReader(serviceResult);
                    inStream.setCharacterStream(stString);
                    root = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                    root = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    mydata = root.getTextContent();

                }

                x = x + 500000;

            }


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

        }
        return mydata;
    }

    public Node fnGetEmailList(Context context, String emailId, String key, String fromIndex, String endIndex) {

        error = "";
        Node rootNode = null;
        String stPath = "";
        Symm smm = new Symm();


        try {


            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting email list= ");

            final String chek_key = "YOUR_AES_KEY_16B";

            String strParameters = "";

            strParameters = "<parameters><email>" + xmlText(emailId) + "</email>";

            strParameters += "<folder>" + xmlText(key) + "</folder>";

            strParameters += "<start>" + xmlText(fromIndex) + "</start>";

            strParameters += "<end>" + xmlText(endIndex) + "</end>";


            strParameters += "</parameters>";

            String temp = strParameters;

            byte[] fianalresult = smm.AESEncrypt(temp.getBytes(Charset.forName("UTF-8")), chek_key);

            String doc_param = Base64.encodeToString(fianalresult, Base64.DEFAULT);

            strParameters = "";

            strParameters += "<parameters>" + doc_param + "</parameters>";


            AndroidCommunication communication = new AndroidCommunication(context);

            String stServ = ServicePoint.fnGetServicePointforEmail(emailId, mContext);
            communication.mStrUrl = stServ;

            String serviceResult = communication.executeCommand("ios_CLIENT", "GET_MAILDATA_FOLDER_INDEXES", strParameters);

            if (serviceResult.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                InputSource inStream = new InputSource();
                stPath = "//data";
                StringReader stString = new StringReader(serviceResult);
                inStream.setCharacterStream(stString);
                rootNode = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                rootNode = (Node) xPath.evaluate(stPath, rootNode, XPathConstants.NODE);
            }


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);

            rootNode = null;

        }
        return rootNode;
    }

    public byte[] fnGetEmailGXKFile(Context context, String searchDate, String emailFileName, String emailId) {

        strError = null;
        error = "";


        Node root;
        String stPath;
        int recordLength;
        byte[] emailFileData = null;
        Symm file = new Symm();
        final String key = "YOUR_AES_KEY_16B";
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Getting gxk file of selected email list item");

            String stFn = Base64.encodeToString(file.AESEncrypt(emailFileName.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
            String stm = Base64.encodeToString(file.AESEncrypt(String.valueOf(0).getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);


            String strParameters = "<parameters><fn>" + stFn + "</fn>";
            strParameters += "<m>" + stm + "</m>";
            strParameters += "</parameters>";

            AndroidCommunication communication = new AndroidCommunication(context);

            String stServ = ServicePoint.fnGetServicePointforEmail(emailId, mContext);
            communication.mStrUrl = stServ;

            String serviceResult = communication.executeCommand("ios_GSS", "GET_FILE_INFO", strParameters);

            if (serviceResult.length() > 0) {

                XPath xpath = XPathFactory.newInstance().newXPath();
                InputSource inputSource = new InputSource();
                StringReader reader = new StringReader(serviceResult);
                inputSource.setCharacterStream(reader);
                root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);

                stPath = "//result";
                Node result_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);

                if (result_node.getTextContent().toLowerCase().equals("true")) {
                    stPath = "//data";
                    Node data_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);

                    stPath = "//info";
                    Node info_node = (Node) xpath.evaluate(stPath, data_node, XPathConstants.NODE);
                    String str_info = info_node.getTextContent();
                    byte[] bFile_info = Base64.decode(str_info, Base64.NO_WRAP);
                    byte[] base64de_info_decrpted = file.AESDecrypt(bFile_info, key);
                    String strinfo = new String(base64de_info_decrpted, "UTF-8");
                    strinfo = strinfo.replace("<![CDATA[", "");
                    strinfo = strinfo.replace("]]>", "");
                    inputSource = new InputSource();
                    reader = new StringReader(strinfo);
                    inputSource.setCharacterStream(reader);
                    root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);
                    stPath = "//Length";
                    Node length = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                    String result_length = length.getTextContent();
                    if (result_length.length() > 0) {
                        recordLength = Integer.parseInt(result_length);
                    } else
                        recordLength = 0;

                    int ds = 5 * 100000;

                    // always true: the whole file is requested as one chunk
                    if (recordLength <= recordLength) {
                        ds = recordLength;
                    }
                    String stdataSize = Base64.encodeToString(file.AESEncrypt(String.valueOf(ds).getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);
                    int n2 = 0;
                    int remaining = recordLength;
                    while (remaining > 0) {


                        String startPositon = String.valueOf(n2);
                        startPositon = Base64.encodeToString(file.AESEncrypt(startPositon.getBytes(Charset.forName("UTF-8")), key), Base64.DEFAULT);


                        strParameters = "<parameters><fn>" + stFn + "</fn>";
                        strParameters += "<ds>" + stdataSize + "</ds>";
                        strParameters += "<sp>" + startPositon + "</sp>";
                        strParameters += "<m>" + stm + "</m>";
                        strParameters += "</parameters>";

                        communication = new AndroidCommunication(context);
                        communication.mStrUrl = ServicePoint.fnGetServicePointforEmail(emailId, mContext);

                        serviceResult = communication.executeCommand("ios_GSS", "DOWNLOAD_FILE", strParameters);

                        if (serviceResult.length() > 0) {

                            reader = new StringReader(serviceResult);
                            inputSource.setCharacterStream(reader);
                            root = (Node) xpath.evaluate("/", inputSource, XPathConstants.NODE);

                            stPath = "//result";
                            result_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);

                            if (result_node.getTextContent().toLowerCase().equals("true")) {
                                stPath = "//data";
                                data_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                                stPath = "//f";
                                Node xNode = (Node) xpath.evaluate(stPath, data_node, XPathConstants.NODE);
                                String result_data = xNode.getTextContent();

                                if (result_data != null && result_data.length() > 0) {
                                    emailFileData = decompress(Base64.decode(result_data, 0));
                                    n2 += ds;

                                    int temp = recordLength - n2;

                                    if (temp >= ds) {
                                    } else {
                                        ds = temp;
                                    }

                                    remaining = temp;
                                } else {
                                    stPath = "//message";
                                    Node message_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                                    String result_message = message_node.getTextContent();
                                    strError = result_message;
                                    return emailFileData;
                                }

                            } else {
                                stPath = "//message";
                                Node message_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                                String result_message = message_node.getTextContent();
                                strError = result_message;
                            }

                        }

                    }


                } else {
                    stPath = "//message";
                    Node message_node = (Node) xpath.evaluate(stPath, root, XPathConstants.NODE);
                    String result_message = message_node.getTextContent();
                    strError = result_message;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            strError = null;

        }
        return emailFileData;
    }

    private static String xmlText(String value) {
        if (value == null) {
            return null;
        }
        return TextUtils.htmlEncode(value);
    }

    private byte[] decompress(byte[] data) throws IOException {
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            GZIPInputStream gZIPInputStream = new GZIPInputStream(byteArrayInputStream, 32);
            byte[] arrbyte = new byte[1024];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int n2;
            while ((n2 = gZIPInputStream.read(arrbyte)) > 0) {
                byteArrayOutputStream.write(arrbyte, 0, n2);
            }
            gZIPInputStream.close();
            byteArrayOutputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
        }

        return null;
    }

    public String fnRevokeEmail(Context context, String emailFileNameWithoutExtension, String sender) {
        strError = null;
        error = "";

        String revokeResult = null;
        String serviceResult = null;
        String ststatus;
        String gxkFileId;
        String encryptedSender;
        Node emailData;
        String stPath;
        Symm smm = new Symm();
        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Sending email status as revoked");
            //Get ID of the Email
            byte[] byteEncryptedGxkId = smm.AESEncrypt(emailFileNameWithoutExtension.getBytes(Charset.forName("UTF-8")), "YOUR_AES_KEY_16B");
            gxkFileId = Base64.encodeToString(byteEncryptedGxkId, Base64.DEFAULT);
            //Encrypt Sender Email
            byte[] byteEncryptedSender = smm.AESEncrypt(sender.getBytes(Charset.forName("UTF-8")), "YOUR_AES_KEY_16B");
            encryptedSender = Base64.encodeToString(byteEncryptedSender, Base64.DEFAULT);
            byte[] byteEncryptedStatus = smm.AESEncrypt(String.valueOf("revoke").getBytes(Charset.forName("UTF-8")), "YOUR_AES_KEY_16B");
            ststatus = Base64.encodeToString(byteEncryptedStatus, Base64.DEFAULT);

            String strParameters = "";
            try {
                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder =
                        documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.newDocument();
                // Creating root Element.
                Element rootElement = document.createElement("parameters");

                // add rootElement to document.
                document.appendChild(rootElement);

                Element element1 = document.createElement("g");
                CDATASection cdataSection = document.createCDATASection(gxkFileId);
                element1.appendChild(cdataSection);
                rootElement.appendChild(element1);

                Element element2 = document.createElement("e");
                cdataSection = document.createCDATASection(encryptedSender);
                element2.appendChild(cdataSection);
                rootElement.appendChild(element2);

                Element element3 = document.createElement("s");
                cdataSection = document.createCDATASection(ststatus);
                element3.appendChild(cdataSection);
                rootElement.appendChild(element3);


                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(document);
                transformer.transform(source, result);
                strParameters = sw.toString();
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }

            AndroidCommunication communication = new AndroidCommunication(context);
            String stServ = ServicePoint.fnGetServicePointforEmail(sender, mContext);
            communication.mStrUrl = stServ;
            String type = "CLIENT";
            String command = "REVOKE_EMAIL";
            String szDataSend = strParameters;
            serviceResult = communication.executeCommand(type, command, szDataSend);
            if (serviceResult.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                InputSource inStream = new InputSource();
                StringReader stString = new StringReader(serviceResult);
                inStream.setCharacterStream(stString);
                Node root = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                stPath = "//result";
                Node result_node = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);

                String result_Value = result_node.getTextContent();
                if (result_Value.toLowerCase().equals("true")) {
                    stPath = "//data";
                    emailData = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    revokeResult = emailData.getTextContent();
                } else {
                    stPath = "//message";
                    emailData = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    strError = emailData.getTextContent();

                }


            }


        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            revokeResult = null;
            strError = null;
        }

        if (revokeResult == null) {
            if (strError == null) {
                strError = serviceResult;
            }
        }

        return revokeResult;

    }

    public String fnDeleteEmail(Context context, String userId, String typeOfEmail, String fileNameWithouExtension) {
        strError = null;
        error = "";
        String serviceResult = null;
        String strParameters;
        String deleteResult = null;
        Node deleteEmailIndoNode;
        String stPath;
        Symm smm = new Symm();

        try {
            LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": deleting email");

            strParameters = "";
            try {


                DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder =
                        documentBuilderFactory.newDocumentBuilder();
                Document document = documentBuilder.newDocument();
                // Creating root Element.
                Element rootElement = document.createElement("parameters");

                // add rootElement to document.
                document.appendChild(rootElement);

                Element element1 = document.createElement("email");
                CDATASection cdataSection = document.createCDATASection(userId);
                element1.appendChild(cdataSection);
                rootElement.appendChild(element1);

                Element element2 = document.createElement("folder");
                cdataSection = document.createCDATASection(typeOfEmail);
                element2.appendChild(cdataSection);
                rootElement.appendChild(element2);

                Element element3 = document.createElement("gxkid");
                cdataSection = document.createCDATASection(fileNameWithouExtension);
                element3.appendChild(cdataSection);
                rootElement.appendChild(element3);


                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();

                StringWriter sw = new StringWriter();
                StreamResult result = new StreamResult(sw);
                DOMSource source = new DOMSource(document);
                transformer.transform(source, result);
                strParameters = sw.toString();
            } catch (Exception e) {
                e.printStackTrace();
                LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            }


            String temp = strParameters;

            String st_att = Base64.encodeToString
                    (smm.AESEncrypt(temp.getBytes(Charset.forName("UTF-8")), "YOUR_AES_KEY_16B"), Base64.DEFAULT);

            st_att = "<parameters>" + st_att + "</parameters>";


            AndroidCommunication communication = new AndroidCommunication(context);
            String stServ = ServicePoint.fnGetServicePointforEmail(userId, mContext);
            communication.mStrUrl = stServ;
            String type = "CLIENT";
            String command = "DELETE_EMAIL";
            String szDataSend = st_att;
            serviceResult = communication.executeCommand(type, command, szDataSend);
            if (serviceResult.length() > 0) {

                XPath xPath = XPathFactory.newInstance().newXPath();
                InputSource inStream = new InputSource();
                StringReader stString = new StringReader(serviceResult);
                inStream.setCharacterStream(stString);
                Node root = (Node) xPath.evaluate("/", inStream, XPathConstants.NODE);
                stPath = "//result";
                Node result_node = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);

                String result_Value = result_node.getTextContent();
                if (result_Value.toLowerCase().equals("true")) {
                    stPath = "//data";
                    deleteEmailIndoNode = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    deleteResult = deleteEmailIndoNode.getTextContent();


                } else {
                    stPath = "//message";
                    deleteEmailIndoNode = (Node) xPath.evaluate(stPath, root, XPathConstants.NODE);
                    strError = deleteEmailIndoNode.getTextContent();


                }


            }

        } catch (Exception e) {
            e.printStackTrace();
            LoggerTelnobex.fnLogException(mContext, DEBUG_STRING, e);
            deleteResult = null;
            strError = null;

        }
        return deleteResult;
    }

}
